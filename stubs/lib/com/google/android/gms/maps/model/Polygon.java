// Stand-in for Google Maps' com.google.android.gms.maps.model.Polygon: a polygon that a map holds
// until it is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outline and colours are fixed here, where the public Polygon can change them with setPoints,
 * setStrokeColor, setFillColor and others.
 */
public final class Polygon {

    /** Told when a polygon is removed, so that its map lets go of it. */
    public interface RemoveListener {
        void onRemoved(Polygon polygon);
    }

    private final RemoveListener owner;
    private final List<LatLng> points;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    public Polygon(PolygonOptions options, RemoveListener owner) {
        this.owner = owner;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public void remove() {
        owner.onRemoved(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}

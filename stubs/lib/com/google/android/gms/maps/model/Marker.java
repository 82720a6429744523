// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker that a map holds
// until it is removed.
package com.google.android.gms.maps.model;

/**
 * Position, icon and title are fixed here, where the public Marker can change them with
 * setPosition, setIcon and setTitle.
 */
public final class Marker {

    /** Told when a marker is removed, so that its map lets go of it. */
    public interface RemoveListener {
        void onRemoved(Marker marker);
    }

    private final RemoveListener owner;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private Object tag;
    private boolean removed = false;

    public Marker(MarkerOptions options, RemoveListener owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.onRemoved(this);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}

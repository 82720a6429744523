/*
 * Draws a GL marker for one fixed Location on the map view. The constructor picks a random color,
 * builds a centered dot texture and looks up the map's georeferencing. On each frame, render
 * converts the location to map coordinates and then to view coordinates, and draws a circle and
 * the dot at that point.
 */
package com.Allabex.Tools.PlacemarkAveraging;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import com.Allabex.AllabexMaps;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.MapView;
import com.Allabex.MapView.OffsetBitmapTexture;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.R;
import com.Allabex.Utilities.GraphicsUtils;
import com.android.gallery3d.ui.GLCanvas;
import com.android.gallery3d.ui.GLView;
import com.android.gallery3d.ui.PositionController;

import java.util.Random;

public final class LocationView extends GLView {
    private final Location location;
    private final ViewMapActivity mapActivity;
    private OffsetBitmapTexture dotBitmap;
    private Georeferencing georeferencing;
    /**
     * A random int, so it can be any ARGB value, alpha included. The circle and the tinted dot
     * texture share it.
     */
    private final int dotColor;

    public LocationView(ViewMapActivity mViewMapActivity, Location mLocation) {
        this.mapActivity = mViewMapActivity;
        this.location = mLocation;

        //  Pick a random color for the location dot
        this.dotColor = new Random().nextInt();

        // If the app instance is null, dotBitmap and georeferencing both stay null.
        AllabexMaps app = AllabexMaps.getCurrentInstance();

        if (app != null) {
            Drawable icon = ContextCompat.getDrawable(app, R.drawable.circle_white);
            Bitmap bitmap = GraphicsUtils.colorBitmap(GraphicsUtils.drawableToBitmap(icon), this.dotColor);
            // The offsets put the bitmap's center on the point; for example, a 32 by 32 bitmap
            // gets offsets 16 and 16.
            int offsetX = bitmap.getWidth() / 2;
            int offsetY = bitmap.getHeight() / 2;
            this.dotBitmap = new OffsetBitmapTexture(bitmap, offsetX, offsetY);

            if (!mapActivity.isFinishing()) {
                // Looked up once here and reused by every render call.
                this.georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(mapActivity.getMap());
            }
        }
    }

    @Override
    public final void render(GLCanvas canvas) {
        super.render(canvas);
        if (!this.mapActivity.isFinishing() && !this.mapActivity.isDestroyed()) {
            Georeferencing currentGeoreferencing = this.georeferencing;
            // Without georeferencing, a null map point is passed to mapToView.
            MapPoint mapPoint = currentGeoreferencing != null ? currentGeoreferencing.convertLocationToMapPoint(this.location) : null;
            MapView mapView = this.mapActivity.getMapView();
            PositionController positionController = mapView.getPositionController();
            float[] viewCoordinates = new float[2];
            if (positionController.mapToView(mapPoint, viewCoordinates)) {
                // Adding 0.5 before truncating rounds positive coordinates; for example, 10.6
                // becomes 11.1, which becomes 11.
                int x = (int) (viewCoordinates[0] + 0.5F);
                int y = (int) (viewCoordinates[1] + 0.5F);
                // The circle radius scales with zoom; for example, a scale of 300 gives a radius
                // of 3.
                canvas.drawCircle(x, y, 0.01F * positionController.getScale(), this.dotColor, 0.01F);
                OffsetBitmapTexture currentDotBitmap = this.dotBitmap;
                currentDotBitmap.draw(canvas, x, y, 0.7F, 0.7F);
            }
        }
    }

}

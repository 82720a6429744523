/*
 * Replaces the edge-distance call under Robolectric with plain Java: corners are projected onto a
 * flat metre grid centred on the point, an even-odd ray test decides inside, and the closest
 * clamped segment projection gives distance and bearing.
 */
package standin;

import com.Allabex.Utilities.GeometryUtils;
import com.Allabex.Utilities.GeometryUtilsMeasurements;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native map-edge measurement: corners come as lon/lat pairs in the callers'
 * order (lower-left, upper-left, upper-right, lower-right), the point as lon/lat. It fills in
 * whether the point lies within the quadrilateral, the distance in metres to its nearest edge (0
 * on the map) and the bearing in degrees from the point to that nearest edge point.
 */
@Implements(GeometryUtils.class)
public class ShadowGeometryUtils {

    private static final double EARTH_RADIUS = 6371008.8;

    @Implementation
    protected static boolean jniDistanceToMapEdgeForPoint(double[] coords, double[] point, GeometryUtilsMeasurements out) {
        if (coords == null || coords.length < 8 || point == null || point.length < 2 || out == null) {
            return false;
        }
        double lon = point[0];
        double lat = point[1];
        double k = Math.cos(Math.toRadians(lat));
        // local plane around the point, in metres
        double[] xs = new double[4];
        double[] ys = new double[4];
        for (int i = 0; i < 4; i++) {
            xs[i] = Math.toRadians(coords[2 * i] - lon) * k * EARTH_RADIUS;
            ys[i] = Math.toRadians(coords[2 * i + 1] - lat) * EARTH_RADIUS;
        }
        boolean inside = false;
        for (int i = 0, j = 3; i < 4; j = i++) {
            if ((ys[i] > 0) != (ys[j] > 0) && 0 < (xs[j] - xs[i]) * (0 - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                inside = !inside;
            }
        }
        double best = Double.MAX_VALUE;
        double bx = 0;
        double by = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            double dx = xs[j] - xs[i];
            double dy = ys[j] - ys[i];
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(xs[i] * dx + ys[i] * dy) / len));
            double px = xs[i] + t * dx;
            double py = ys[i] + t * dy;
            double d = Math.hypot(px, py);
            if (d < best) {
                best = d;
                bx = px;
                by = py;
            }
        }
        out.isOnMap = inside;
        out.distance = inside ? 0 : best;
        double angle = Math.toDegrees(Math.atan2(bx, by));
        out.angle = angle < 0 ? angle + 360 : angle;
        return true;
    }
}

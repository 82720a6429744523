package standin;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.TrackPath;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.Features.Generated.VertexPath;
import com.Allabex.Api.MapDrawer.Generated.MapDrawer;
import com.Allabex.Geofencing.Generated.GeofenceApproachFlags;
import com.Allabex.Geofencing.Generated.GeofenceBreachRecord;
import com.Allabex.Geofencing.Generated.GeofenceListRecord;
import com.Allabex.Geofencing.Generated.GeofenceUpdateResultRecord;
import com.Allabex.Geofencing.Generated.GeofencingToolsService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the native geofencing tools. Each geofence is its feature's geometry (in
 * ShadowBinaryGeometry's byte format: a point, a line or track, or an area) widened by its radius in
 * metres; a fix is inside a point or line geofence within the radius of it, inside an area geofence
 * within the area or within the radius of its edge. Each fix reports only the transitions since the
 * fix before (a fence not yet seen counts as outside): entering when the fix is newly inside,
 * leaving when newly outside, each only where the geofence monitors it, with the distance in metres
 * from the fix to the geometry (0 inside an area). A fix that stays inside or outside reports
 * nothing.
 */
@Implements(GeofencingToolsService.class)
public class ShadowGeofencingToolsService {

    /** The state of one geofencing tools object. */
    public static final class State {
        final ArrayList<GeofenceListRecord> fences = new ArrayList<>();
        final HashMap<String, Boolean> inside = new HashMap<>();
        MapDrawer drawer;
        Color lineColor;
    }

    @Implementation
    protected static GeofencingToolsService create() {
        return Natives.proxy("com.Allabex.Geofencing.Generated.GeofencingToolsService$CppProxy", new State());
    }

    @Implements(className = "com.Allabex.Geofencing.Generated.GeofencingToolsService$CppProxy")
    public static class Proxy {
        private static State s(long ref) {
            return Natives.state(ref);
        }

        @Implementation
        protected void native_attachDrawer(long ref, MapDrawer drawer) {
            s(ref).drawer = drawer;
        }

        @Implementation
        protected void native_detachDrawer(long ref) {
            s(ref).drawer = null;
        }

        @Implementation
        protected void native_setLineColor(long ref, Color lineColor) {
            s(ref).lineColor = lineColor;
        }

        @Implementation
        protected void native_beginGeofencingFromLocation(long ref, ArrayList<GeofenceListRecord> fences, Vertex currentLocation) {
            State s = s(ref);
            s.fences.clear();
            s.inside.clear();
            s.fences.addAll(fences);
            if (currentLocation != null) {
                for (GeofenceListRecord fence : s.fences) {
                    double distance = distance(fence, currentLocation);
                    s.inside.put(key(fence), distance <= fence.getFenceRadius());
                }
            }
        }

        @Implementation
        protected void native_updateGeofenceList(long ref, ArrayList<GeofenceListRecord> fences) {
            State s = s(ref);
            HashMap<String, Boolean> kept = new HashMap<>();
            for (GeofenceListRecord fence : fences) {
                Boolean was = s.inside.get(key(fence));
                if (was != null) {
                    kept.put(key(fence), was);
                }
            }
            s.fences.clear();
            s.fences.addAll(fences);
            s.inside.clear();
            s.inside.putAll(kept);
        }

        @Implementation
        protected GeofenceUpdateResultRecord native_updateCurrentLocation(long ref, Vertex currentLocation) {
            State s = s(ref);
            ArrayList<GeofenceBreachRecord> breaches = new ArrayList<>();
            for (GeofenceListRecord fence : s.fences) {
                double distance = distance(fence, currentLocation);
                if (Double.isNaN(distance)) {
                    continue;
                }
                boolean inside = distance <= fence.getFenceRadius();
                boolean was = Boolean.TRUE.equals(s.inside.put(key(fence), inside));
                GeofenceApproachFlags approach = inside && !was ? GeofenceApproachFlags.ENTERING
                        : !inside && was ? GeofenceApproachFlags.LEAVING : null;
                if (approach != null && fence.getApproachMonitors().contains(approach)) {
                    breaches.add(new GeofenceBreachRecord(fence.getFenceFeature().getId(), fence.getGeofenceUuid(),
                            EnumSet.of(approach), distance));
                }
            }
            return new GeofenceUpdateResultRecord(breaches);
        }

        @Implementation
        protected void native_endGeofencing(long ref) {
            State s = s(ref);
            s.fences.clear();
            s.inside.clear();
        }

        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }
    }

    private static String key(GeofenceListRecord fence) {
        return fence.getGeofenceUuid() + "/" + fence.getFenceFeature().getId();
    }

    /** Metres from the position to the fence's geometry (0 inside an area), NaN without geometry. */
    static double distance(GeofenceListRecord fence, Vertex at) {
        byte[] data = fence.getFenceFeature().getGeometryData();
        switch (ShadowBinaryGeometry.typeOf(data)) {
            case ShadowBinaryGeometry.VERTEX: {
                Vertex v = ShadowBinaryGeometry.decodeVertex(data);
                return v == null ? Double.NaN
                        : ShadowBinaryGeometry.distance(at.getLatitude(), at.getLongitude(), v.getLatitude(), v.getLongitude());
            }
            case ShadowBinaryGeometry.LINE: {
                List<VertexPath> paths = ShadowBinaryGeometry.decodePaths(ShadowBinaryGeometry.LINE, data);
                return paths == null ? Double.NaN : toPaths(at, paths, false);
            }
            case ShadowBinaryGeometry.POLYGON: {
                List<VertexPath> paths = ShadowBinaryGeometry.decodePaths(ShadowBinaryGeometry.POLYGON, data);
                return paths == null ? Double.NaN : toPaths(at, paths, true);
            }
            case ShadowBinaryGeometry.TRACK: {
                List<TrackPath> tracks = ShadowBinaryGeometry.decodeTrack(data);
                if (tracks == null) {
                    return Double.NaN;
                }
                ArrayList<VertexPath> paths = new ArrayList<>();
                for (TrackPath track : tracks) {
                    ArrayList<Vertex> vertices = new ArrayList<>();
                    for (TrackPoint point : track.getVertices()) {
                        vertices.add(point.getPosition());
                    }
                    paths.add(new VertexPath(vertices));
                }
                return toPaths(at, paths, false);
            }
            default:
                return Double.NaN;
        }
    }

    /**
     * Distance to the nearest segment (closing each ring of an area), on a local plane around the
     * position (x east, y north, metres); 0 for a position inside an area's outer ring and outside
     * its holes.
     */
    private static double toPaths(Vertex at, List<VertexPath> paths, boolean area) {
        double best = Double.POSITIVE_INFINITY;
        boolean inside = false;
        for (int p = 0; p < paths.size(); p++) {
            List<Vertex> v = paths.get(p).getVertices();
            int n = v.size();
            if (n == 1) {
                best = Math.min(best, ShadowBinaryGeometry.distance(at.getLatitude(), at.getLongitude(),
                        v.get(0).getLatitude(), v.get(0).getLongitude()));
                continue;
            }
            boolean inRing = false;
            int segments = area ? n : n - 1;
            for (int i = 0; i < segments; i++) {
                double[] a = local(at, v.get(i));
                double[] b = local(at, v.get((i + 1) % n));
                best = Math.min(best, segmentDistance(a, b));
                if ((a[1] > 0) != (b[1] > 0) && 0 < a[0] + (0 - a[1]) * (b[0] - a[0]) / (b[1] - a[1])) {
                    inRing = !inRing;
                }
            }
            if (area && inRing) {
                inside = p == 0;
            }
        }
        return area && inside ? 0 : best;
    }

    private static double[] local(Vertex origin, Vertex v) {
        double dLon = v.getLongitude() - origin.getLongitude();
        dLon = (dLon + 540) % 360 - 180;
        double x = Math.toRadians(dLon) * Math.cos(Math.toRadians(origin.getLatitude())) * ShadowBinaryGeometry.EARTH_RADIUS;
        double y = Math.toRadians(v.getLatitude() - origin.getLatitude()) * ShadowBinaryGeometry.EARTH_RADIUS;
        return new double[] { x, y };
    }

    /** Distance from the origin to the segment a-b. */
    private static double segmentDistance(double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double length2 = dx * dx + dy * dy;
        double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / length2));
        double x = a[0] + t * dx;
        double y = a[1] + t * dy;
        return Math.hypot(x, y);
    }
}

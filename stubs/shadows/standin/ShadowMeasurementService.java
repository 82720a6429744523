package standin;

import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.Features.Generated.VertexPath;
import com.Allabex.Api.MapServices.Generated.MeasurementService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native measurement service: great-circle bearings, distances and destinations on
 * the sphere that ShadowBinaryGeometry measures on, lengths, areas and self-crossing of feature
 * geometry in ShadowBinaryGeometry's byte format, and whether a position or feature lies within a
 * map's extent given by its corners (upper-left, upper-right, lower-left, lower-right, the order
 * the callers pass them).
 */
@Implements(MeasurementService.class)
public class ShadowMeasurementService {

    @Implementation
    protected static double getBearing(double latitude1, double longitude1, double latitude2, double longitude2) {
        return bearing(latitude1, longitude1, latitude2, longitude2);
    }

    @Implementation
    protected static double getDistance(double sourceLatitude, double sourceLongitude,
                                        double destinationLatitude, double destinationLongitude) {
        return ShadowBinaryGeometry.distance(sourceLatitude, sourceLongitude, destinationLatitude, destinationLongitude);
    }

    @Implementation
    protected static double getPointBearing(Vertex point1, Vertex point2) {
        return bearing(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude());
    }

    @Implementation
    protected static double getPointDistance(Vertex source, Vertex destination) {
        return ShadowBinaryGeometry.distance(source.getLatitude(), source.getLongitude(),
                destination.getLatitude(), destination.getLongitude());
    }

    // DrawAndMeasureTool passes: source, distance in metres, heading in degrees.
    @Implementation
    protected static Vertex getLocation(Vertex source, double distance, double heading) {
        return destination(source, heading, distance);
    }

    // The fourth corner is taken, as the on-map checks' callers pass it, as the lower-right one.
    @Implementation
    protected static Vertex getBestFeatureLocation(Feature feature, Vertex topLeft, Vertex topRight,
                                                   Vertex bottomLeft, Vertex bottomRight) {
        List<VertexPath> paths = paths(feature);
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        List<Vertex> extent = extent(topLeft, topRight, bottomLeft, bottomRight);
        Vertex center = centroid(extent);
        Vertex bestInside = null;
        Vertex bestAny = null;
        double bestInsideDistance = Double.MAX_VALUE;
        double bestAnyDistance = Double.MAX_VALUE;
        boolean ring = ShadowBinaryGeometry.typeOf(feature.getGeometryData()) == ShadowBinaryGeometry.POLYGON;
        for (VertexPath path : paths) {
            List<Vertex> v = path.getVertices();
            int segments = ring ? v.size() : v.size() - 1;
            List<Vertex> candidates = new ArrayList<>(v);
            for (int i = 0; i < segments; i++) {
                candidates.add(nearestOnSegment(v.get(i), v.get((i + 1) % v.size()), center));
            }
            for (Vertex candidate : candidates) {
                double d = ShadowBinaryGeometry.distance(candidate.getLatitude(), candidate.getLongitude(),
                        center.getLatitude(), center.getLongitude());
                if (d < bestAnyDistance) {
                    bestAnyDistance = d;
                    bestAny = candidate;
                }
                if (d < bestInsideDistance && inside(candidate, extent)) {
                    bestInsideDistance = d;
                    bestInside = candidate;
                }
            }
        }
        // A polygon that covers the map's center is best shown there.
        if (ring && inside(center, paths.get(0).getVertices())) {
            return center;
        }
        return bestInside != null ? bestInside : bestAny;
    }

    // Callers pass the location, then the upper-left, upper-right, lower-left and lower-right corners.
    @Implementation
    protected static boolean isLocationOnMap(Vertex location, Vertex topLeft, Vertex topRight,
                                             Vertex bottomLeft, Vertex bottomRight) {
        return location != null && inside(location, extent(topLeft, topRight, bottomLeft, bottomRight));
    }

    // A feature is on the map when any of its vertices lies within the extent, a segment crosses the
    // extent's edge, or (an area) it covers the extent.
    @Implementation
    protected static boolean isOnMap(Feature feature, Vertex topLeft, Vertex topRight,
                                     Vertex bottomLeft, Vertex bottomRight) {
        List<VertexPath> paths = paths(feature);
        if (paths == null) {
            return false;
        }
        List<Vertex> extent = extent(topLeft, topRight, bottomLeft, bottomRight);
        boolean ring = ShadowBinaryGeometry.typeOf(feature.getGeometryData()) == ShadowBinaryGeometry.POLYGON;
        for (VertexPath path : paths) {
            List<Vertex> v = path.getVertices();
            for (Vertex vertex : v) {
                if (inside(vertex, extent)) {
                    return true;
                }
            }
            int segments = ring ? v.size() : v.size() - 1;
            for (int i = 0; i < segments && v.size() > 1; i++) {
                for (int e = 0; e < 4; e++) {
                    if (intersects(v.get(i), v.get((i + 1) % v.size()), extent.get(e), extent.get((e + 1) % 4))) {
                        return true;
                    }
                }
            }
        }
        return ring && !paths.isEmpty() && inside(centroid(extent), paths.get(0).getVertices());
    }

    // Length of a line or track; perimeter of an area (every ring, closed); 0 for a point.
    @Implementation
    protected static double getFeatureDistance(Feature first) {
        List<VertexPath> paths = paths(first);
        if (paths == null) {
            return 0;
        }
        boolean ring = ShadowBinaryGeometry.typeOf(first.getGeometryData()) == ShadowBinaryGeometry.POLYGON;
        double total = ShadowBinaryGeometry.length(paths);
        if (ring) {
            for (VertexPath path : paths) {
                List<Vertex> v = path.getVertices();
                if (v.size() > 1) {
                    Vertex a = v.get(v.size() - 1);
                    Vertex b = v.get(0);
                    total += ShadowBinaryGeometry.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
                }
            }
        }
        return total;
    }

    // Area of an area feature (outer ring less holes); 0 for any other geometry.
    @Implementation
    protected static double getFeatureArea(Feature first) {
        if (first == null || ShadowBinaryGeometry.typeOf(first.getGeometryData()) != ShadowBinaryGeometry.POLYGON) {
            return 0;
        }
        List<VertexPath> paths = ShadowBinaryGeometry.decodePaths(ShadowBinaryGeometry.POLYGON, first.getGeometryData());
        return paths == null ? 0 : ShadowBinaryGeometry.area(paths);
    }

    // A line, track or ring whose own segments cross or overlap (segments that share a vertex in
    // the path's order excepted).
    @Implementation
    protected static boolean isFeatureComplex(Feature feature) {
        List<VertexPath> paths = paths(feature);
        if (paths == null) {
            return false;
        }
        boolean ring = ShadowBinaryGeometry.typeOf(feature.getGeometryData()) == ShadowBinaryGeometry.POLYGON;
        for (VertexPath path : paths) {
            if (selfCrossing(path.getVertices(), ring)) {
                return true;
            }
        }
        return false;
    }

    // region geometry on the sphere

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        if (x == 0 && y == 0) {
            return 0;
        }
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** The position reached from source on the given heading (degrees) after distance metres. */
    public static Vertex destination(Vertex source, double heading, double distance) {
        double d = distance / ShadowBinaryGeometry.EARTH_RADIUS;
        double h = Math.toRadians(heading);
        double p1 = Math.toRadians(source.getLatitude());
        double l1 = Math.toRadians(source.getLongitude());
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(h));
        double l2 = l1 + Math.atan2(Math.sin(h) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        double longitude = (Math.toDegrees(l2) + 540) % 360 - 180;
        return new Vertex(longitude, Math.toDegrees(p2), source.getAltitude(), source.getIs3d());
    }

    private static List<VertexPath> paths(Feature feature) {
        if (feature == null || feature.getGeometryData() == null) {
            return null;
        }
        byte[] data = feature.getGeometryData();
        switch (ShadowBinaryGeometry.typeOf(data)) {
            case ShadowBinaryGeometry.VERTEX: {
                Vertex v = ShadowBinaryGeometry.decodeVertex(data);
                if (v == null) {
                    return null;
                }
                ArrayList<Vertex> one = new ArrayList<>();
                one.add(v);
                ArrayList<VertexPath> paths = new ArrayList<>();
                paths.add(new VertexPath(one));
                return paths;
            }
            case ShadowBinaryGeometry.LINE:
            case ShadowBinaryGeometry.POLYGON:
                return ShadowBinaryGeometry.decodePaths(ShadowBinaryGeometry.typeOf(data), data);
            case ShadowBinaryGeometry.TRACK: {
                ArrayList<com.Allabex.Api.Features.Generated.TrackPath> track = ShadowBinaryGeometry.decodeTrack(data);
                if (track == null) {
                    return null;
                }
                ArrayList<VertexPath> paths = new ArrayList<>();
                for (com.Allabex.Api.Features.Generated.TrackPath path : track) {
                    ArrayList<Vertex> vertices = new ArrayList<>();
                    for (com.Allabex.Api.Features.Generated.TrackPoint point : path.getVertices()) {
                        vertices.add(point.getPosition());
                    }
                    paths.add(new VertexPath(vertices));
                }
                return paths;
            }
            default:
                return null;
        }
    }

    private static List<Vertex> extent(Vertex topLeft, Vertex topRight, Vertex bottomLeft, Vertex bottomRight) {
        List<Vertex> ring = new ArrayList<>();
        ring.add(topLeft);
        ring.add(topRight);
        ring.add(bottomRight);
        ring.add(bottomLeft);
        return ring;
    }

    private static Vertex centroid(List<Vertex> ring) {
        double lat = 0;
        double lon = 0;
        for (Vertex v : ring) {
            lat += v.getLatitude();
            lon += v.getLongitude();
        }
        return new Vertex(lon / ring.size(), lat / ring.size(), 0, false);
    }

    /** Point in polygon (even-odd) in longitude/latitude; a point on the edge counts as inside. */
    private static boolean inside(Vertex p, List<Vertex> ring) {
        int n = ring.size();
        if (n < 3) {
            return false;
        }
        double x = p.getLongitude();
        double y = p.getLatitude();
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = ring.get(i).getLongitude(), yi = ring.get(i).getLatitude();
            double xj = ring.get(j).getLongitude(), yj = ring.get(j).getLatitude();
            if (onSegment(x, y, xi, yi, xj, yj)) {
                return true;
            }
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    private static boolean onSegment(double x, double y, double x1, double y1, double x2, double y2) {
        double cross = (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
        double scale = Math.max(1e-12, Math.abs(x2 - x1) + Math.abs(y2 - y1));
        return Math.abs(cross) <= 1e-12 * scale
                && x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
    }

    /** The point of segment ab nearest to p, in a local plane scaled by the cosine of latitude. */
    private static Vertex nearestOnSegment(Vertex a, Vertex b, Vertex p) {
        double k = Math.cos(Math.toRadians(p.getLatitude()));
        double ax = a.getLongitude() * k, ay = a.getLatitude();
        double bx = b.getLongitude() * k, by = b.getLatitude();
        double px = p.getLongitude() * k, py = p.getLatitude();
        double dx = bx - ax, dy = by - ay;
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len));
        return new Vertex(a.getLongitude() + t * (b.getLongitude() - a.getLongitude()),
                a.getLatitude() + t * (b.getLatitude() - a.getLatitude()), 0, false);
    }

    private static double orientation(Vertex a, Vertex b, Vertex c) {
        return (b.getLongitude() - a.getLongitude()) * (c.getLatitude() - a.getLatitude())
                - (b.getLatitude() - a.getLatitude()) * (c.getLongitude() - a.getLongitude());
    }

    private static boolean within(Vertex a, Vertex b, Vertex p) {
        return p.getLongitude() >= Math.min(a.getLongitude(), b.getLongitude())
                && p.getLongitude() <= Math.max(a.getLongitude(), b.getLongitude())
                && p.getLatitude() >= Math.min(a.getLatitude(), b.getLatitude())
                && p.getLatitude() <= Math.max(a.getLatitude(), b.getLatitude());
    }

    /** Whether segments ab and cd share any point (crossing, touching or overlapping). */
    private static boolean intersects(Vertex a, Vertex b, Vertex c, Vertex d) {
        double o1 = Math.signum(orientation(a, b, c));
        double o2 = Math.signum(orientation(a, b, d));
        double o3 = Math.signum(orientation(c, d, a));
        double o4 = Math.signum(orientation(c, d, b));
        if (o1 != o2 && o3 != o4) {
            return true;
        }
        return (o1 == 0 && within(a, b, c)) || (o2 == 0 && within(a, b, d))
                || (o3 == 0 && within(c, d, a)) || (o4 == 0 && within(c, d, b));
    }

    private static boolean same(Vertex a, Vertex b) {
        return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude();
    }

    private static boolean selfCrossing(List<Vertex> vertices, boolean ring) {
        // repeated positions in a row (and a ring's closing repeat) make no segment
        List<Vertex> v = new ArrayList<>();
        for (Vertex vertex : vertices) {
            if (v.isEmpty() || !same(v.get(v.size() - 1), vertex)) {
                v.add(vertex);
            }
        }
        if (ring && v.size() > 1 && same(v.get(0), v.get(v.size() - 1))) {
            v.remove(v.size() - 1);
        }
        int n = v.size();
        int segments = ring ? n : n - 1;
        if (segments < 2 || (ring && n < 3)) {
            return false;
        }
        for (int i = 0; i < segments; i++) {
            Vertex a = v.get(i);
            Vertex b = v.get((i + 1) % n);
            for (int j = i + 1; j < segments; j++) {
                Vertex c = v.get(j);
                Vertex d = v.get((j + 1) % n);
                boolean adjacent = j == i + 1 || (ring && i == 0 && j == segments - 1);
                if (adjacent) {
                    // neighbours share one vertex; they are complex only where they fold back on each other
                    Vertex shared = j == i + 1 ? b : a;
                    Vertex p = j == i + 1 ? a : b;
                    Vertex q = j == i + 1 ? d : c;
                    if (orientation(shared, p, q) == 0 && (within(shared, p, q) || within(shared, q, p))) {
                        return true;
                    }
                } else if (intersects(a, b, c, d)) {
                    return true;
                }
            }
        }
        return false;
    }

    // endregion
}

/*
 * Every encoder sizes its buffer exactly: 21 bytes per vertex, 51 per track point, plus 4 per path
 * and 5 for the type byte and path count. So a line with one two-vertex path takes 5 + 4 + 42 = 51
 * bytes. Decoders check only the leading type byte and ignore trailing bytes. The line decoder
 * also accepts track data and keeps only the positions. Short data, or a source-type byte outside
 * the enum's range, gives null rather than an exception. Lengths sum great-circle distances
 * between consecutive vertices, using a radius of 6371008.8 m. Polygon area is the first ring's
 * area less every later ring's, floored at zero.
 */
package standin;

import com.Allabex.Api.Features.Generated.BinaryGeometry;
import com.Allabex.Api.Features.Generated.LineComponent;
import com.Allabex.Api.Features.Generated.Polygon;
import com.Allabex.Api.Features.Generated.TrackComponent;
import com.Allabex.Api.Features.Generated.TrackPath;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.TrackPointSourceType;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.Features.Generated.VertexPath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the native geometry codec: the one byte format that feature geometry is stored in.
 * Little-endian: a type byte (1 vertex, 2 line, 3 polygon, 4 track), then for a vertex its
 * longitude, latitude (doubles), altitude (float) and 3-D flag (byte); for a line or polygon a path
 * count and per path a vertex count and the vertices; for a track the same with, before each
 * point's vertex, its time in ms (-1 for none), course, pitch, roll (floats), horizontal and
 * vertical accuracy (shorts), source type (byte), speed flag (byte) and speed (float).
 * Decoding a line or track also gives its geodesic length in metres, a polygon its area in
 * square metres (outer ring less holes); malformed data decodes to null.
 */
@Implements(BinaryGeometry.class)
public class ShadowBinaryGeometry {
    public static final byte VERTEX = 1;
    public static final byte LINE = 2;
    public static final byte POLYGON = 3;
    public static final byte TRACK = 4;

    @Implementation
    protected static BinaryGeometry create() {
        return Natives.proxy("com.Allabex.Api.Features.Generated.BinaryGeometry$CppProxy", new Object());
    }

    @Implements(className = "com.Allabex.Api.Features.Generated.BinaryGeometry$CppProxy")
    public static class Proxy {
        @Implementation
        protected byte[] native_getVertexBinaryGeometry(long ref, Vertex vertex) {
            return encodeVertex(vertex);
        }

        @Implementation
        protected Vertex native_getVertexSerialGeometry(long ref, byte[] data) {
            return decodeVertex(data);
        }

        @Implementation
        protected byte[] native_getLineBinaryGeometry(long ref, LineComponent line) {
            return encodePaths(LINE, line.getPaths());
        }

        @Implementation
        protected LineComponent native_getLineSerialGeometry(long ref, byte[] data) {
            // A track reads as a line too (GeometryData reads every non-polygon type this way).
            ArrayList<VertexPath> paths = typeOf(data) == TRACK ? trackVertexPaths(decodeTrack(data)) : decodePaths(LINE, data);
            return paths == null ? null : new LineComponent(length(paths), count(paths), paths);
        }

        @Implementation
        protected byte[] native_getPolygonBinaryGeometry(long ref, Polygon polygon) {
            return encodePaths(POLYGON, polygon.getPaths());
        }

        @Implementation
        protected Polygon native_getPolygonSerialGeometry(long ref, byte[] data) {
            ArrayList<VertexPath> paths = decodePaths(POLYGON, data);
            return paths == null ? null : new Polygon(area(paths), count(paths), paths);
        }

        @Implementation
        protected byte[] native_getTrackBinaryGeometry(long ref, TrackComponent track) {
            return encodeTrack(track.getPaths());
        }

        @Implementation
        protected TrackComponent native_getTrackSerialGeometry(long ref, byte[] data) {
            ArrayList<TrackPath> paths = decodeTrack(data);
            if (paths == null) {
                return null;
            }
            ArrayList<VertexPath> vertexPaths = trackVertexPaths(paths);
            return new TrackComponent(length(vertexPaths), count(vertexPaths), paths);
        }
    }

    /** A track's paths as vertex paths; null for null. */
    static ArrayList<VertexPath> trackVertexPaths(List<TrackPath> paths) {
        if (paths == null) {
            return null;
        }
        ArrayList<VertexPath> vertexPaths = new ArrayList<>();
        for (TrackPath path : paths) {
            ArrayList<Vertex> vertices = new ArrayList<>();
            for (TrackPoint point : path.getVertices()) {
                vertices.add(point.getPosition());
            }
            vertexPaths.add(new VertexPath(vertices));
        }
        return vertexPaths;
    }

    // region codec

    public static byte[] encodeVertex(Vertex vertex) {
        ByteBuffer buffer = buffer(1 + 21);
        buffer.put(VERTEX);
        putVertex(buffer, vertex);
        return buffer.array();
    }

    public static Vertex decodeVertex(byte[] data) {
        try {
            ByteBuffer buffer = wrap(data, VERTEX);
            return buffer == null ? null : getVertex(buffer);
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    public static byte[] encodePaths(byte type, List<VertexPath> paths) {
        int size = 5;
        for (VertexPath path : paths) {
            size += 4 + 21 * path.getVertices().size();
        }
        ByteBuffer buffer = buffer(size);
        buffer.put(type).putInt(paths.size());
        for (VertexPath path : paths) {
            buffer.putInt(path.getVertices().size());
            for (Vertex vertex : path.getVertices()) {
                putVertex(buffer, vertex);
            }
        }
        return buffer.array();
    }

    public static ArrayList<VertexPath> decodePaths(byte type, byte[] data) {
        try {
            ByteBuffer buffer = wrap(data, type);
            if (buffer == null) {
                return null;
            }
            int pathCount = buffer.getInt();
            ArrayList<VertexPath> paths = new ArrayList<>();
            for (int p = 0; p < pathCount; p++) {
                int vertexCount = buffer.getInt();
                ArrayList<Vertex> vertices = new ArrayList<>();
                for (int v = 0; v < vertexCount; v++) {
                    vertices.add(getVertex(buffer));
                }
                paths.add(new VertexPath(vertices));
            }
            return paths;
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] encodeTrack(List<TrackPath> paths) {
        int size = 5;
        for (TrackPath path : paths) {
            size += 4 + (8 + 12 + 4 + 2 + 4 + 21) * path.getVertices().size();
        }
        ByteBuffer buffer = buffer(size);
        buffer.put(TRACK).putInt(paths.size());
        for (TrackPath path : paths) {
            buffer.putInt(path.getVertices().size());
            for (TrackPoint point : path.getVertices()) {
                buffer.putLong(point.getDateTime() == null ? -1 : point.getDateTime().getTime());
                buffer.putFloat(point.getCourse()).putFloat(point.getPitch()).putFloat(point.getRoll());
                buffer.putShort(point.getHAccuracy()).putShort(point.getVAccuracy());
                buffer.put((byte) point.getSourceType().ordinal()).put((byte) (point.getHasSpeed() ? 1 : 0));
                buffer.putFloat(point.getSpeed());
                putVertex(buffer, point.getPosition());
            }
        }
        return buffer.array();
    }

    public static ArrayList<TrackPath> decodeTrack(byte[] data) {
        try {
            ByteBuffer buffer = wrap(data, TRACK);
            if (buffer == null) {
                return null;
            }
            int pathCount = buffer.getInt();
            ArrayList<TrackPath> paths = new ArrayList<>();
            for (int p = 0; p < pathCount; p++) {
                int pointCount = buffer.getInt();
                ArrayList<TrackPoint> points = new ArrayList<>();
                for (int i = 0; i < pointCount; i++) {
                    long time = buffer.getLong();
                    float course = buffer.getFloat();
                    float pitch = buffer.getFloat();
                    float roll = buffer.getFloat();
                    short hAccuracy = buffer.getShort();
                    short vAccuracy = buffer.getShort();
                    TrackPointSourceType source = TrackPointSourceType.values()[buffer.get()];
                    boolean hasSpeed = buffer.get() != 0;
                    float speed = buffer.getFloat();
                    Vertex position = getVertex(buffer);
                    points.add(new TrackPoint(time < 0 ? null : new Date(time), course, pitch, roll, hAccuracy, vAccuracy,
                            source, hasSpeed, speed, position));
                }
                paths.add(new TrackPath(points));
            }
            return paths;
        } catch (BufferUnderflowException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /** The type byte of an encoded geometry, or 0 where there is none. */
    public static byte typeOf(byte[] data) {
        return data == null || data.length == 0 ? 0 : data[0];
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer wrap(byte[] data, byte type) {
        if (data == null || data.length == 0 || data[0] != type) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buffer.get();
        return buffer;
    }

    private static void putVertex(ByteBuffer buffer, Vertex vertex) {
        buffer.putDouble(vertex.getLongitude()).putDouble(vertex.getLatitude()).putFloat(vertex.getAltitude())
                .put((byte) (vertex.getIs3d() ? 1 : 0));
    }

    private static Vertex getVertex(ByteBuffer buffer) {
        double longitude = buffer.getDouble();
        double latitude = buffer.getDouble();
        float altitude = buffer.getFloat();
        boolean is3d = buffer.get() != 0;
        return new Vertex(longitude, latitude, altitude, is3d);
    }

    // endregion

    // region measures

    static final double EARTH_RADIUS = 6371008.8;

    /** Great-circle distance in metres between two WGS84 positions. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double length(List<VertexPath> paths) {
        double total = 0;
        for (VertexPath path : paths) {
            List<Vertex> v = path.getVertices();
            for (int i = 1; i < v.size(); i++) {
                total += distance(v.get(i - 1).getLatitude(), v.get(i - 1).getLongitude(), v.get(i).getLatitude(), v.get(i).getLongitude());
            }
        }
        return total;
    }

    static int count(List<VertexPath> paths) {
        int count = 0;
        for (VertexPath path : paths) {
            count += path.getVertices().size();
        }
        return count;
    }

    /** Area in square metres of a ring on the sphere. */
    public static double ringArea(List<Vertex> ring) {
        int n = ring.size();
        if (n < 3) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            Vertex a = ring.get(i);
            Vertex b = ring.get((i + 1) % n);
            sum += Math.toRadians(b.getLongitude() - a.getLongitude())
                    * (2 + Math.sin(Math.toRadians(a.getLatitude())) + Math.sin(Math.toRadians(b.getLatitude())));
        }
        return Math.abs(sum * EARTH_RADIUS * EARTH_RADIUS / 2);
    }

    static double area(List<VertexPath> paths) {
        double area = 0;
        for (int i = 0; i < paths.size(); i++) {
            double ring = ringArea(paths.get(i).getVertices());
            area += i == 0 ? ring : -ring;
        }
        return Math.max(0, area);
    }

    // endregion
}

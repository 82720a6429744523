package standin;

import com.Allabex.Api.Features.Generated.GeometryType;
import com.Allabex.Api.Features.Generated.TrackPath;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.Features.Generated.VertexPath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native reader over the parts of a mixed geometry (a KML MultiGeometry of
 * different kinds): hasNext tells whether a current part is left, getNextGeometryType and the
 * getNextAs* readers give that part in ShadowBinaryGeometry's format, moveNext steps on.
 */
@Implements(className = "com.Allabex.ImportExport.Generated.DAggregatedMixed$CppProxy")
public class ShadowDAggregatedMixed {

    /** The parts and the reader's position. */
    public static final class Parts {
        final List<FeatureFiles.Part> parts;
        int index;

        Parts(List<FeatureFiles.Part> parts) {
            this.parts = new ArrayList<>(parts);
        }

        FeatureFiles.Part current() {
            return index < parts.size() ? parts.get(index) : null;
        }
    }

    private static FeatureFiles.Part current(long ref) {
        return ((Parts) Natives.state(ref)).current();
    }

    private static byte[] as(long ref, byte type) {
        FeatureFiles.Part part = current(ref);
        if (part == null) {
            return null;
        }
        if (part.type == type) {
            return part.data;
        }
        if (type == ShadowBinaryGeometry.LINE && part.type == ShadowBinaryGeometry.TRACK) {
            // a track part is read as the line through its points
            List<VertexPath> paths = new ArrayList<>();
            for (TrackPath path : ShadowBinaryGeometry.decodeTrack(part.data)) {
                ArrayList<Vertex> vertices = new ArrayList<>();
                for (TrackPoint p : path.getVertices()) {
                    vertices.add(p.getPosition());
                }
                paths.add(new VertexPath(vertices));
            }
            return ShadowBinaryGeometry.encodePaths(ShadowBinaryGeometry.LINE, paths);
        }
        return null;
    }

    @Implementation
    protected boolean native_hasNext(long ref) {
        return current(ref) != null;
    }

    @Implementation
    protected void native_moveNext(long ref) {
        ((Parts) Natives.state(ref)).index++;
    }

    @Implementation
    protected GeometryType native_getNextGeometryType(long ref) {
        FeatureFiles.Part part = current(ref);
        return part == null ? GeometryType.UNKNOWN : ShadowDImporter.geometryType(part.type);
    }

    @Implementation
    protected byte[] native_getNextAsPoint(long ref) {
        return as(ref, ShadowBinaryGeometry.VERTEX);
    }

    @Implementation
    protected byte[] native_getNextAsLineComponent(long ref) {
        return as(ref, ShadowBinaryGeometry.LINE);
    }

    @Implementation
    protected byte[] native_getNextAsTrack(long ref) {
        return as(ref, ShadowBinaryGeometry.TRACK);
    }

    @Implementation
    protected byte[] native_getNextAsPolygon(long ref) {
        return as(ref, ShadowBinaryGeometry.POLYGON);
    }

    @Implementation
    protected void nativeDestroy(long ref) {
        Natives.release(ref);
    }
}

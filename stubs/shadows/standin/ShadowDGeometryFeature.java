package standin;

import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.GeometryType;
import com.Allabex.Api.Features.Generated.SegmentType;
import com.Allabex.ImportExport.Generated.DAggregatedMixed;
import com.Allabex.ImportExport.Generated.DGeometryFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/**
 * Stand-in for the native geometry feature that passes one feature between the app and the
 * importer/exporter: the feature (geometry in ShadowBinaryGeometry's format), its geometry and
 * segment type, and for a mixed geometry the reader over its parts.
 */
@Implements(DGeometryFeature.class)
public class ShadowDGeometryFeature {

    public static final class State {
        Feature feature;
        GeometryType type = GeometryType.UNKNOWN;
        SegmentType segment = SegmentType.PATH;
        ShadowDAggregatedMixed.Parts mixed;
        DAggregatedMixed mixedProxy;
    }

    @Implementation
    protected static DGeometryFeature create() {
        return Natives.proxy("com.Allabex.ImportExport.Generated.DGeometryFeature$CppProxy", new State());
    }

    /** The stand-in state behind a DGeometryFeature made by create(). */
    static State stateOf(Object proxy) {
        try {
            Field field = proxy.getClass().getDeclaredField("nativeRef");
            field.setAccessible(true);
            return Natives.state(field.getLong(proxy));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(className = "com.Allabex.ImportExport.Generated.DGeometryFeature$CppProxy")
    public static class Proxy {
        private static void set(long ref, Feature feature, GeometryType type, SegmentType segment) {
            State state = Natives.state(ref);
            state.feature = feature;
            state.type = type;
            state.segment = segment;
        }

        @Implementation
        protected void native_setPointFeature(long ref, Feature feature) {
            set(ref, feature, GeometryType.POINT, SegmentType.PATH);
        }

        @Implementation
        protected void native_setLineComponentFeature(long ref, Feature feature) {
            set(ref, feature, GeometryType.LINE_COMPONENT, SegmentType.PATH);
        }

        @Implementation
        protected void native_setPolygonComponentFeature(long ref, Feature feature) {
            set(ref, feature, GeometryType.POLYGON, SegmentType.PATH);
        }

        @Implementation
        protected void native_setTrack(long ref, Feature feature) {
            set(ref, feature, GeometryType.TRACK, SegmentType.TRACKPATH);
        }

        @Implementation
        protected Feature native_getFeature(long ref) {
            return ((State) Natives.state(ref)).feature;
        }

        @Implementation
        protected GeometryType native_getGeometryType(long ref) {
            return ((State) Natives.state(ref)).type;
        }

        @Implementation
        protected SegmentType native_getSegmentType(long ref) {
            return ((State) Natives.state(ref)).segment;
        }

        @Implementation
        protected DAggregatedMixed native_getAggregatedMixed(long ref) {
            State state = Natives.state(ref);
            if (state.mixed == null) {
                return null;
            }
            if (state.mixedProxy == null) {
                state.mixedProxy = Natives.proxy("com.Allabex.ImportExport.Generated.DAggregatedMixed$CppProxy", state.mixed);
            }
            return state.mixedProxy;
        }

        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }
    }
}

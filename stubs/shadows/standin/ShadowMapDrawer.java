/*
 * Under Robolectric, the Proxy methods replace the generated proxy's native calls, so each
 * drawer's features, selection, matrix and render count live in a Java State that the methods look
 * up by the proxy's ref handle, from create until nativeDestroy releases it.
 */
package standin;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.TrackPath;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.Features.Generated.VertexPath;
import com.Allabex.Api.MapDrawer.Generated.MapDrawer;
import com.Allabex.Api.MapDrawer.Generated.MapDrawerCallback;
import com.Allabex.Api.MapDrawer.Generated.MapDrawerError;
import com.Allabex.Api.MapDrawer.Generated.MapDrawerHitTestData;
import com.Allabex.Api.MapDrawer.Generated.MapDrawerPoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the native map drawer, which renders features' lines and areas with GL: it draws
 * nothing, but keeps the features that it is given (in the order given, which is their order on
 * the map), turns their geometry (ShadowBinaryGeometry's byte format) into map points through the
 * MapDrawerCallback, answers hitTest with the features within the touch radius of a map point,
 * nearest first (a point inside an area is at distance 0), and keeps the selection: a selected
 * feature's popup is visible, placed at the touch point it was selected at, else at its first
 * vertex.
 */
@Implements(MapDrawer.class)
public class ShadowMapDrawer {

    /** The state of one drawer. */
    public static final class State {
        final MapDrawerCallback callback;
        final LinkedHashMap<String, Feature> features = new LinkedHashMap<>();
        final LinkedHashMap<String, MapDrawerPoint> selected = new LinkedHashMap<>();
        ArrayList<Float> matrix;
        Color selectionColor;
        float selectionWidth;
        int renders;

        State(MapDrawerCallback callback) {
            this.callback = callback;
        }
    }

    @Implementation
    protected static MapDrawer create(MapDrawerCallback callback) {
        return Natives.proxy("com.Allabex.Api.MapDrawer.Generated.MapDrawer$CppProxy", new State(callback));
    }

    @Implements(className = "com.Allabex.Api.MapDrawer.Generated.MapDrawer$CppProxy")
    public static class Proxy {
        private static State s(long ref) {
            return Natives.state(ref);
        }

        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }

        @Implementation
        protected MapDrawerError native_addOrUpdateFeature(long ref, Feature feature) {
            if (feature == null || feature.getId() == null) {
                return MapDrawerError.SYSTEM_ERROR;
            }
            s(ref).features.put(feature.getId(), feature);
            return MapDrawerError.NONE;
        }

        @Implementation
        protected MapDrawerError native_removeFeature(long ref, Feature feature) {
            return feature == null ? MapDrawerError.SYSTEM_ERROR : native_removeFeatureById(ref, feature.getId());
        }

        @Implementation
        protected MapDrawerError native_removeFeatureById(long ref, String featureId) {
            State state = s(ref);
            state.selected.remove(featureId);
            return state.features.remove(featureId) != null ? MapDrawerError.NONE : MapDrawerError.UNKNOWN;
        }

        @Implementation
        protected MapDrawerError native_removeAllFeatures(long ref) {
            s(ref).features.clear();
            s(ref).selected.clear();
            return MapDrawerError.NONE;
        }

        @Implementation
        protected MapDrawerError native_setMatrix(long ref, ArrayList<Float> matrix) {
            s(ref).matrix = new ArrayList<>(matrix);
            return MapDrawerError.NONE;
        }

        @Implementation
        protected MapDrawerError native_render(long ref, float width, float height) {
            if (width <= 0 || height <= 0) {
                return MapDrawerError.INVALID_RENDERER;
            }
            s(ref).renders++;
            return MapDrawerError.NONE;
        }

        @Implementation
        protected ArrayList<MapDrawerHitTestData> native_hitTest(long ref, MapDrawerPoint pos, float touchRadius) {
            State state = s(ref);
            ArrayList<MapDrawerHitTestData> hits = new ArrayList<>();
            int order = 0;
            for (Feature feature : state.features.values()) {
                float[] nearest = nearest(state, feature, pos.getVx(), pos.getVy());
                if (nearest != null && nearest[2] <= touchRadius) {
                    hits.add(new MapDrawerHitTestData(feature.getId(), order, nearest[2],
                            new MapDrawerPoint(nearest[0], nearest[1])));
                }
                order++;
            }
            hits.sort(Comparator.comparingDouble(MapDrawerHitTestData::getDistance));
            return hits;
        }

        @Implementation
        protected MapDrawerError native_select(long ref, String featureId, MapDrawerPoint touchPoint) {
            State state = s(ref);
            if (!state.features.containsKey(featureId)) {
                return MapDrawerError.UNKNOWN;
            }
            state.selected.clear();
            state.selected.put(featureId, touchPoint);
            return MapDrawerError.NONE;
        }

        @Implementation
        protected MapDrawerError native_deselectAll(long ref) {
            s(ref).selected.clear();
            return MapDrawerError.NONE;
        }

        @Implementation
        protected MapDrawerPoint native_viewToMap(long ref, MapDrawerPoint viewPoint) {
            float[] m = affine(s(ref));
            if (m == null) {
                return viewPoint;
            }
            // Inverse of the 2-D part of the matrix.
            float det = m[0] * m[4] - m[1] * m[3];
            if (det == 0) {
                return null;
            }
            float x = viewPoint.getVx() - m[2];
            float y = viewPoint.getVy() - m[5];
            return new MapDrawerPoint((m[4] * x - m[1] * y) / det, (-m[3] * x + m[0] * y) / det);
        }

        @Implementation
        protected MapDrawerPoint native_mapToView(long ref, MapDrawerPoint mapPoint) {
            float[] m = affine(s(ref));
            if (m == null) {
                return mapPoint;
            }
            return new MapDrawerPoint(m[0] * mapPoint.getVx() + m[1] * mapPoint.getVy() + m[2],
                    m[3] * mapPoint.getVx() + m[4] * mapPoint.getVy() + m[5]);
        }

        @Implementation
        protected MapDrawerPoint native_getPopupOnMap(long ref, String featureId) {
            State state = s(ref);
            Feature feature = state.features.get(featureId);
            if (feature == null) {
                return null;
            }
            MapDrawerPoint touch = state.selected.get(featureId);
            if (touch != null) {
                return touch;
            }
            List<List<MapDrawerPoint>> parts = parts(state, feature);
            for (List<MapDrawerPoint> part : parts) {
                if (!part.isEmpty()) {
                    return part.get(0);
                }
            }
            return null;
        }

        @Implementation
        protected HashMap<String, Boolean> native_getPopupVisibility(long ref) {
            State state = s(ref);
            HashMap<String, Boolean> visibility = new HashMap<>();
            for (String id : state.features.keySet()) {
                visibility.put(id, state.selected.containsKey(id));
            }
            return visibility;
        }

        @Implementation
        protected MapDrawerError native_beginBatch(long ref) {
            return MapDrawerError.NONE;
        }

        @Implementation
        protected MapDrawerError native_commitBatch(long ref) {
            return MapDrawerError.NONE;
        }

        @Implementation
        protected void native_setSelectionColor(long ref, Color color) {
            s(ref).selectionColor = color;
        }

        @Implementation
        protected void native_setSelectionWidth(long ref, float width) {
            s(ref).selectionWidth = width;
        }
    }

    /** The features that a drawer holds, in map order. */
    public static List<Feature> features(MapDrawer drawer) {
        return new ArrayList<>(stateOf(drawer).features.values());
    }

    private static State stateOf(MapDrawer drawer) {
        try {
            java.lang.reflect.Field field = drawer.getClass().getDeclaredField("nativeRef");
            field.setAccessible(true);
            return Natives.state(field.getLong(drawer));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row-major 3x3 affine part of the 4x4 matrix given (view = m * map), or null. */
    private static float[] affine(State state) {
        ArrayList<Float> m = state.matrix;
        if (m == null || m.size() < 16) {
            return null;
        }
        // Column-major 4x4 as OpenGL takes it: x' = m0 x + m4 y + m12, y' = m1 x + m5 y + m13.
        return new float[] { m.get(0), m.get(4), m.get(12), m.get(1), m.get(5), m.get(13) };
    }

    /** The feature's geometry as map points: one list per path (one list with one point for a point). */
    private static List<List<MapDrawerPoint>> parts(State state, Feature feature) {
        List<List<MapDrawerPoint>> parts = new ArrayList<>();
        byte[] data = feature.getGeometryData();
        if (data == null || data.length == 0) {
            return parts;
        }
        byte type = ShadowBinaryGeometry.typeOf(data);
        if (type == ShadowBinaryGeometry.VERTEX) {
            Vertex vertex = ShadowBinaryGeometry.decodeVertex(data);
            List<MapDrawerPoint> part = new ArrayList<>();
            addPoint(state, part, vertex);
            parts.add(part);
        } else if (type == ShadowBinaryGeometry.LINE || type == ShadowBinaryGeometry.POLYGON) {
            List<VertexPath> paths = ShadowBinaryGeometry.decodePaths(type, data);
            if (paths != null) {
                for (VertexPath path : paths) {
                    List<MapDrawerPoint> part = new ArrayList<>();
                    for (Vertex vertex : path.getVertices()) {
                        addPoint(state, part, vertex);
                    }
                    parts.add(part);
                }
            }
        } else if (type == ShadowBinaryGeometry.TRACK) {
            List<TrackPath> paths = ShadowBinaryGeometry.decodeTrack(data);
            if (paths != null) {
                for (TrackPath path : paths) {
                    List<MapDrawerPoint> part = new ArrayList<>();
                    for (TrackPoint point : path.getVertices()) {
                        addPoint(state, part, point.getPosition());
                    }
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    private static void addPoint(State state, List<MapDrawerPoint> part, Vertex vertex) {
        if (vertex == null) {
            return;
        }
        MapDrawerPoint point = state.callback.convertLatLong(vertex);
        if (point != null) {
            part.add(point);
        }
    }

    /** {x, y, distance} of the feature's point nearest to (x, y), or null when it has no points. */
    private static float[] nearest(State state, Feature feature, float x, float y) {
        List<List<MapDrawerPoint>> parts = parts(state, feature);
        boolean area = ShadowBinaryGeometry.typeOf(feature.getGeometryData()) == ShadowBinaryGeometry.POLYGON;
        if (area && !parts.isEmpty() && inside(parts, x, y)) {
            return new float[] { x, y, 0f };
        }
        float[] best = null;
        for (List<MapDrawerPoint> part : parts) {
            int n = part.size();
            int segments = area ? n : n - 1;
            if (n == 1) {
                best = closer(best, part.get(0).getVx(), part.get(0).getVy(), x, y);
            }
            for (int i = 0; i < segments; i++) {
                MapDrawerPoint a = part.get(i);
                MapDrawerPoint b = part.get((i + 1) % n);
                float dx = b.getVx() - a.getVx();
                float dy = b.getVy() - a.getVy();
                float len2 = dx * dx + dy * dy;
                float t = len2 == 0 ? 0 : ((x - a.getVx()) * dx + (y - a.getVy()) * dy) / len2;
                t = Math.max(0, Math.min(1, t));
                best = closer(best, a.getVx() + t * dx, a.getVy() + t * dy, x, y);
            }
        }
        return best;
    }

    private static float[] closer(float[] best, float px, float py, float x, float y) {
        float d = (float) Math.hypot(px - x, py - y);
        return best == null || d < best[2] ? new float[] { px, py, d } : best;
    }

    /** Even-odd rule over all rings, so holes are outside. */
    private static boolean inside(List<List<MapDrawerPoint>> rings, float x, float y) {
        boolean in = false;
        for (List<MapDrawerPoint> ring : rings) {
            int n = ring.size();
            for (int i = 0, j = n - 1; i < n; j = i++) {
                MapDrawerPoint a = ring.get(i);
                MapDrawerPoint b = ring.get(j);
                if ((a.getVy() > y) != (b.getVy() > y)
                        && x < (b.getVx() - a.getVx()) * (y - a.getVy()) / (b.getVy() - a.getVy()) + a.getVx()) {
                    in = !in;
                }
            }
        }
        return in;
    }
}

package standin;

import com.Allabex.Api.Features.Generated.BuiltInPin;
import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.GeometryType;
import com.Allabex.Api.Features.Generated.Icon;
import com.Allabex.Api.Features.Generated.SegmentType;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.Features.Generated.VertexPath;
import com.Allabex.Api.MapDrawer.Generated.MapDrawer;
import com.Allabex.MapTools.Generated.MeasureTool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the native measure tool: the points of a line, an area (its ring closes from the
 * last point back to the first) or a circle (its first point is the center, its second a point on
 * the circle), measured on the sphere that ShadowBinaryGeometry measures on, and its geometry as a
 * line or area feature in ShadowBinaryGeometry's byte format. Each change hands that feature to the
 * MapDrawer the tool was made for (under one id; clear removes it).
 */
@Implements(MeasureTool.class)
public class ShadowMeasureTool {
    /** Vertices of the polygon that stands for a circle. */
    static final int CIRCLE_VERTICES = 72;

    /** The stand-in's state of one MeasureTool object. */
    public static final class State {
        final MapDrawer drawer;
        final String id;
        final List<Vertex> points = new ArrayList<>();
        float strokeWidth = 1;
        Color strokeColor = new Color(0, 0, 0, 255);
        Color fillColor = new Color(0, 0, 0, 255);
        boolean areaMode;
        boolean circleMode;

        State(MapDrawer drawer, String id) {
            this.drawer = drawer;
            this.id = id;
        }
    }

    @Implementation
    protected static MeasureTool create(MapDrawer drawer) {
        return Natives.proxy("com.Allabex.MapTools.Generated.MeasureTool$CppProxy",
                new State(drawer, UUID.randomUUID().toString()));
    }

    @Implements(className = "com.Allabex.MapTools.Generated.MeasureTool$CppProxy")
    public static class Proxy {
        @Implementation
        protected void native_setStrokeWidth(long ref, float width) {
            state(ref).strokeWidth = width;
        }

        @Implementation
        protected float native_getStrokeWidth(long ref) {
            return state(ref).strokeWidth;
        }

        @Implementation
        protected void native_setStrokeColor(long ref, Color color) {
            state(ref).strokeColor = color;
        }

        @Implementation
        protected Color native_getStrokeColor(long ref) {
            return state(ref).strokeColor;
        }

        @Implementation
        protected void native_setFillColor(long ref, Color color) {
            state(ref).fillColor = color;
        }

        @Implementation
        protected Color native_getFillColor(long ref) {
            return state(ref).fillColor;
        }

        @Implementation
        protected Feature native_getFeature(long ref) {
            return feature(state(ref));
        }

        @Implementation
        protected int native_addEndPoint(long ref, Vertex end) {
            State s = state(ref);
            if (canAdd(s) && end != null) {
                s.points.add(end);
                draw(s);
            }
            return s.points.size();
        }

        @Implementation
        protected boolean native_canAddEndPoint(long ref) {
            return canAdd(state(ref));
        }

        @Implementation
        protected int native_removeEndPoint(long ref) {
            State s = state(ref);
            if (!s.points.isEmpty()) {
                s.points.remove(s.points.size() - 1);
                // a circle needs its center and a point on it
                if (s.points.size() < 2) {
                    s.circleMode = false;
                }
                draw(s);
            }
            return s.points.size();
        }

        @Implementation
        protected void native_moveEndPoint(long ref, Vertex end) {
            State s = state(ref);
            if (!s.points.isEmpty() && end != null) {
                s.points.set(s.points.size() - 1, end);
                draw(s);
            }
        }

        @Implementation
        protected int native_getPointCount(long ref) {
            return state(ref).points.size();
        }

        // Line: the length of the path; area: its perimeter; circle: its circumference.
        @Implementation
        protected double native_getTotalDistance(long ref) {
            State s = state(ref);
            if (s.circleMode) {
                return 2 * Math.PI * ShadowBinaryGeometry.EARTH_RADIUS * Math.sin(radius(s) / ShadowBinaryGeometry.EARTH_RADIUS);
            }
            double total = 0;
            for (int i = 1; i < s.points.size(); i++) {
                total += distance(s.points.get(i - 1), s.points.get(i));
            }
            if (s.areaMode && s.points.size() > 2) {
                total += distance(s.points.get(s.points.size() - 1), s.points.get(0));
            }
            return total;
        }

        // -1 while there is no segment; in circle mode the radius.
        @Implementation
        protected double native_getLastSegmentDistance(long ref) {
            State s = state(ref);
            int n = s.points.size();
            return n < 2 ? -1 : distance(s.points.get(n - 2), s.points.get(n - 1));
        }

        // Initial bearing of the last segment in degrees from north, 0 while there is none.
        @Implementation
        protected double native_getCurrentBearing(long ref) {
            State s = state(ref);
            int n = s.points.size();
            if (n < 2) {
                return 0;
            }
            Vertex a = s.points.get(n - 2);
            Vertex b = s.points.get(n - 1);
            return ShadowMeasurementService.bearing(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        }

        // Square metres enclosed by the area's ring or the circle; 0 for a line.
        @Implementation
        protected double native_getArea(long ref) {
            State s = state(ref);
            if (s.circleMode) {
                double angle = radius(s) / ShadowBinaryGeometry.EARTH_RADIUS;
                return 2 * Math.PI * ShadowBinaryGeometry.EARTH_RADIUS * ShadowBinaryGeometry.EARTH_RADIUS * (1 - Math.cos(angle));
            }
            return s.areaMode ? ShadowBinaryGeometry.ringArea(s.points) : 0;
        }

        // The points go; the modes and style stay.
        @Implementation
        protected void native_clear(long ref) {
            State s = state(ref);
            s.points.clear();
            if (s.drawer != null) {
                s.drawer.removeFeatureById(s.id);
            }
        }

        @Implementation
        protected Vertex native_getEndPoint(long ref) {
            State s = state(ref);
            return s.points.isEmpty() ? null : s.points.get(s.points.size() - 1);
        }

        @Implementation
        protected boolean native_isLineMode(long ref) {
            State s = state(ref);
            return !s.areaMode && !s.circleMode;
        }

        @Implementation
        protected void native_enableAreaMode(long ref, boolean operation) {
            State s = state(ref);
            s.areaMode = operation;
            if (operation) {
                s.circleMode = false;
            }
            draw(s);
        }

        @Implementation
        protected boolean native_isAreaMode(long ref) {
            return state(ref).areaMode;
        }

        @Implementation
        protected void native_enableCircleMode(long ref, boolean operation) {
            State s = state(ref);
            if (operation && !canCircle(s)) {
                return;
            }
            s.circleMode = operation;
            if (operation) {
                s.areaMode = false;
            }
            draw(s);
        }

        @Implementation
        protected boolean native_isCircleMode(long ref) {
            return state(ref).circleMode;
        }

        @Implementation
        protected boolean native_canEnableCircleMode(long ref) {
            return canCircle(state(ref));
        }

        @Implementation
        protected void native_update(long ref) {
            draw(state(ref));
        }

        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }
    }

    private static State state(long ref) {
        return Natives.state(ref);
    }

    private static boolean canAdd(State s) {
        return !s.circleMode;
    }

    // A circle is a center and one point on it: exactly two points.
    private static boolean canCircle(State s) {
        return s.points.size() == 2;
    }

    private static double distance(Vertex a, Vertex b) {
        return ShadowBinaryGeometry.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    private static double radius(State s) {
        return s.points.size() < 2 ? 0 : distance(s.points.get(0), s.points.get(1));
    }

    /** The drawn geometry: a line, or an area for area and circle modes; repeats in a row dropped. */
    static Feature feature(State s) {
        ArrayList<Vertex> vertices = new ArrayList<>();
        if (s.circleMode) {
            Vertex center = s.points.get(0);
            double r = radius(s);
            for (int i = 0; i < CIRCLE_VERTICES; i++) {
                vertices.add(ShadowMeasurementService.destination(center, i * 360.0 / CIRCLE_VERTICES, r));
            }
        } else {
            for (Vertex v : s.points) {
                Vertex last = vertices.isEmpty() ? null : vertices.get(vertices.size() - 1);
                if (last == null || last.getLatitude() != v.getLatitude() || last.getLongitude() != v.getLongitude()) {
                    vertices.add(v);
                }
            }
        }
        boolean area = s.areaMode || s.circleMode;
        ArrayList<VertexPath> paths = new ArrayList<>();
        paths.add(new VertexPath(vertices));
        byte[] geometry = ShadowBinaryGeometry.encodePaths(area ? ShadowBinaryGeometry.POLYGON : ShadowBinaryGeometry.LINE, paths);
        return new Feature(s.id, "", "", new Date(), new ArrayList<>(), new ArrayList<>(),
                new Icon(BuiltInPin.INVALID, "", 0.5f, 0.5f, "", ""), s.strokeWidth, s.strokeColor, s.fillColor,
                area, geometry, SegmentType.PATH, 0, area ? GeometryType.POLYGON : GeometryType.LINE_COMPONENT);
    }

    private static void draw(State s) {
        if (s.drawer == null) {
            return;
        }
        if (s.points.isEmpty()) {
            s.drawer.removeFeatureById(s.id);
        } else {
            s.drawer.addOrUpdateFeature(feature(s));
        }
    }
}

package standin;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.GeometryType;
import com.Allabex.Api.Features.Generated.SegmentType;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.Features.Generated.VertexPath;
import com.Allabex.Api.MapDrawer.Generated.MapDrawer;
import com.Allabex.Navigation.Generated.NavigationToolsService;
import com.Allabex.Navigation.Generated.NavigationUpdateRecord;
import com.Allabex.Navigation.Generated.NavigationUpdateResultRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in for the native navigation tools: navigation to one target on the sphere that
 * ShadowBinaryGeometry measures on. Each fix gives the great-circle distance (m) and initial bearing
 * (degrees from north) to the target, the course (the fix's own when it has a speed, else the
 * bearing from the previous fix, else the last known), the running average speed (m/s) over the
 * last fixes (the fix's speed, else the distance from the previous fix over the time between them),
 * and, once that average is above zero, the seconds to the target at that speed and the arrival
 * time counted from the fix's time; both stay null while not known. While a drawer is attached the
 * line from the last fix to the target is drawn on it as a line feature in the line colour.
 * projectLocation takes, in the callers' order, the location, the bearing (degrees) and the distance
 * (m) and gives the great-circle destination, longitude in [-180, 180).
 */
@Implements(NavigationToolsService.class)
public class ShadowNavigationToolsService {

    static final int SPEED_SAMPLES = 10;
    static final String LINE_ID = "navigation-line";

    /** The state of one navigation tools object. */
    public static final class State {
        Vertex target;
        TrackPoint last;
        double course;
        final ArrayDeque<Double> speeds = new ArrayDeque<>();
        MapDrawer drawer;
        Color lineColor = new Color(0, 0, 255, 255);
    }

    @Implementation
    protected static NavigationToolsService create() {
        return Natives.proxy("com.Allabex.Navigation.Generated.NavigationToolsService$CppProxy", new State());
    }

    @Implements(className = "com.Allabex.Navigation.Generated.NavigationToolsService$CppProxy")
    public static class Proxy {
        private static State s(long ref) {
            return Natives.state(ref);
        }

        @Implementation
        protected void native_attachDrawer(long ref, MapDrawer drawer) {
            State s = s(ref);
            if (s.drawer != null && s.drawer != drawer) {
                s.drawer.removeFeatureById(LINE_ID);
            }
            s.drawer = drawer;
            draw(s);
        }

        @Implementation
        protected void native_detachDrawer(long ref) {
            State s = s(ref);
            if (s.drawer != null) {
                s.drawer.removeFeatureById(LINE_ID);
            }
            s.drawer = null;
        }

        @Implementation
        protected void native_setLineColor(long ref, Color color) {
            State s = s(ref);
            s.lineColor = color;
            draw(s);
        }

        @Implementation
        protected NavigationUpdateResultRecord native_startNavigationFromLocation(long ref, NavigationUpdateRecord update) {
            State s = s(ref);
            start(s, update.getTargetLocation());
            return update.getCurrentLocation() == null ? null : update(s, update.getCurrentLocation());
        }

        @Implementation
        protected void native_startNavigation(long ref, Vertex location) {
            start(s(ref), location);
        }

        @Implementation
        protected NavigationUpdateResultRecord native_updateCurrentLocation(long ref, TrackPoint location) {
            return update(s(ref), location);
        }

        @Implementation
        protected NavigationUpdateResultRecord native_stoppedMoving(long ref) {
            State s = s(ref);
            if (s.target == null || s.last == null) {
                return null;
            }
            s.speeds.clear();
            return result(s, s.last);
        }

        @Implementation
        protected void native_endNavigation(long ref) {
            State s = s(ref);
            if (s.drawer != null) {
                s.drawer.removeFeatureById(LINE_ID);
            }
            s.target = null;
            s.last = null;
            s.speeds.clear();
        }

        // NavigationService.projectPlacemark passes: location, bearing in degrees, distance in metres.
        @Implementation
        protected Vertex native_projectLocation(long ref, TrackPoint location, float bearing, double distance) {
            Vertex from = location.getPosition();
            double[] to = destination(from.getLatitude(), from.getLongitude(), bearing, distance);
            return new Vertex(to[1], to[0], from.getAltitude(), false);
        }

        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }
    }

    private static void start(State s, Vertex target) {
        s.target = target;
        s.last = null;
        s.course = 0;
        s.speeds.clear();
        draw(s);
    }

    private static NavigationUpdateResultRecord update(State s, TrackPoint fix) {
        if (s.target == null || fix == null) {
            return null;
        }
        TrackPoint previous = s.last;
        Vertex here = fix.getPosition();
        double moved = 0;
        if (previous != null) {
            Vertex there = previous.getPosition();
            moved = ShadowBinaryGeometry.distance(there.getLatitude(), there.getLongitude(), here.getLatitude(), here.getLongitude());
        }

        if (fix.getHasSpeed()) {
            sample(s, fix.getSpeed());
        } else if (previous != null && previous.getDateTime() != null && fix.getDateTime() != null
                && fix.getDateTime().getTime() > previous.getDateTime().getTime()) {
            sample(s, moved / ((fix.getDateTime().getTime() - previous.getDateTime().getTime()) / 1000.0));
        }

        if (fix.getHasSpeed() && fix.getSpeed() > 0) {
            s.course = fix.getCourse();
        } else if (previous != null && moved > 0) {
            Vertex there = previous.getPosition();
            s.course = bearing(there.getLatitude(), there.getLongitude(), here.getLatitude(), here.getLongitude());
        } else if (previous == null) {
            s.course = fix.getCourse();
        }

        s.last = fix;
        draw(s);
        return result(s, fix);
    }

    private static void sample(State s, double speed) {
        s.speeds.addLast(speed);
        while (s.speeds.size() > SPEED_SAMPLES) {
            s.speeds.removeFirst();
        }
    }

    private static NavigationUpdateResultRecord result(State s, TrackPoint fix) {
        Vertex here = fix.getPosition();
        double distance = ShadowBinaryGeometry.distance(here.getLatitude(), here.getLongitude(),
                s.target.getLatitude(), s.target.getLongitude());
        double bearing = bearing(here.getLatitude(), here.getLongitude(), s.target.getLatitude(), s.target.getLongitude());
        double speed = 0;
        for (double v : s.speeds) {
            speed += v;
        }
        speed = s.speeds.isEmpty() ? 0 : speed / s.speeds.size();
        Long seconds = null;
        Date eta = null;
        if (speed > 0) {
            seconds = Math.round(distance / speed);
            long from = fix.getDateTime() != null ? fix.getDateTime().getTime() : System.currentTimeMillis();
            eta = new Date(from + seconds * 1000);
        }
        return new NavigationUpdateResultRecord(distance, bearing, s.course, speed, seconds, eta);
    }

    private static void draw(State s) {
        if (s.drawer == null || s.target == null || s.last == null) {
            return;
        }
        Vertex here = s.last.getPosition();
        ArrayList<VertexPath> paths = new ArrayList<>();
        paths.add(new VertexPath(new ArrayList<>(Arrays.asList(
                new Vertex(here.getLongitude(), here.getLatitude(), 0f, false),
                new Vertex(s.target.getLongitude(), s.target.getLatitude(), 0f, false)))));
        s.drawer.addOrUpdateFeature(new Feature(LINE_ID, "", "", new Date(), new ArrayList<>(), new ArrayList<>(), null,
                3f, s.lineColor, null, false, ShadowBinaryGeometry.encodePaths(ShadowBinaryGeometry.LINE, paths),
                SegmentType.PATH, 0f, GeometryType.LINE_COMPONENT));
    }

    /** Initial great-circle bearing in degrees [0, 360) from the first position to the second. */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** {latitude, longitude} reached from a position along a bearing (degrees) for a distance (m). */
    public static double[] destination(double lat, double lon, double bearing, double distance) {
        double d = distance / ShadowBinaryGeometry.EARTH_RADIUS;
        double b = Math.toRadians(bearing);
        double p1 = Math.toRadians(lat);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(b));
        double l2 = Math.toRadians(lon) + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(p1),
                Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        double longitude = (Math.toDegrees(l2) + 540) % 360 - 180;
        return new double[] { Math.toDegrees(p2), longitude };
    }
}

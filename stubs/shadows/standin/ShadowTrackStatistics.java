/*
 * A State object holds the cached results. create wraps its State in a proxy through Natives, and
 * each Proxy method finds that State again from its ref. native_setTrack only replaces the paths,
 * so the cached results stay stale until native_compute runs. native_addTrackPoint appends the
 * point to the last path, starting one if there are none, and then recomputes at once. compute
 * clears every result before walking the points, so each run starts from scratch. The getters only
 * read the cached fields, except the two averages, which divide a distance by a duration in
 * seconds and give 0 when that duration is 0. The plot comes back as a copy of the list.
 */
package standin;

import com.Allabex.Api.Features.Generated.TrackPath;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Tracking.Generated.TrackPlotPoint;
import com.Allabex.Tracking.Generated.TrackStatistics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the native track statistics. The track (ShadowBinaryGeometry's track format, or
 * points added one by one to the last path) is walked segment by segment within each path:
 * distance is the sum of great-circle segment lengths; duration runs from the first point's time
 * to the last one's; a segment whose speed (length / time) is at least the moving threshold (m/s)
 * counts towards the moving duration and moving distance; the maximum speed is the fastest
 * segment. Elevations (vertex altitudes) give the minimum and maximum; the gain adds each rise of
 * at least the elevation gain threshold above the lowest point since the last counted rise, over
 * elevations averaged with their neighbours when smoothing is on. Each plot point holds the
 * distance along the track so far, the speed of the segment that reaches it (0 for a path's first
 * point) and the point's elevation.
 */
@Implements(TrackStatistics.class)
public class ShadowTrackStatistics {

    static final class State {
        final double elevationGainThreshold;
        final double movingThreshold;
        final boolean smooth;
        final List<List<TrackPoint>> paths = new ArrayList<>();
        Date start;
        Date end;
        long duration;
        long movingDuration;
        double distance;
        double movingDistance;
        double maximumSpeed;
        double gain;
        double minimumElevation;
        double maximumElevation;
        final ArrayList<TrackPlotPoint> plot = new ArrayList<>();

        State(double elevationGainThreshold, double movingThreshold, boolean smooth) {
            this.elevationGainThreshold = elevationGainThreshold;
            this.movingThreshold = movingThreshold;
            this.smooth = smooth;
        }
    }

    @Implementation
    protected static TrackStatistics create(double calculatedHorizontalAccuracy, double elevationGainThreshold, double movingThreshold,
            boolean smoothData) {
        return Natives.proxy("com.Allabex.Tracking.Generated.TrackStatistics$CppProxy",
                new State(elevationGainThreshold, movingThreshold, smoothData));
    }

    static void compute(State s) {
        s.start = null;
        s.end = null;
        s.duration = s.movingDuration = 0;
        s.distance = s.movingDistance = s.maximumSpeed = s.gain = 0;
        s.minimumElevation = s.maximumElevation = 0;
        s.plot.clear();
        List<Double> elevations = new ArrayList<>();
        boolean first = true;
        for (List<TrackPoint> path : s.paths) {
            for (int i = 0; i < path.size(); i++) {
                TrackPoint p = path.get(i);
                double elevation = p.getPosition().getAltitude();
                elevations.add(elevation);
                if (first) {
                    s.minimumElevation = s.maximumElevation = elevation;
                    first = false;
                } else {
                    s.minimumElevation = Math.min(s.minimumElevation, elevation);
                    s.maximumElevation = Math.max(s.maximumElevation, elevation);
                }
                if (p.getDateTime() != null) {
                    if (s.start == null || p.getDateTime().before(s.start)) {
                        s.start = p.getDateTime();
                    }
                    if (s.end == null || p.getDateTime().after(s.end)) {
                        s.end = p.getDateTime();
                    }
                }
                double speed = 0;
                if (i > 0) {
                    TrackPoint q = path.get(i - 1);
                    double d = ShadowBinaryGeometry.distance(q.getPosition().getLatitude(), q.getPosition().getLongitude(),
                            p.getPosition().getLatitude(), p.getPosition().getLongitude());
                    s.distance += d;
                    long dt = q.getDateTime() == null || p.getDateTime() == null ? 0
                            : p.getDateTime().getTime() - q.getDateTime().getTime();
                    if (dt > 0) {
                        speed = d / (dt / 1000.0);
                        s.maximumSpeed = Math.max(s.maximumSpeed, speed);
                        if (speed >= s.movingThreshold) {
                            s.movingDuration += dt;
                            s.movingDistance += d;
                        }
                    }
                }
                s.plot.add(new TrackPlotPoint(speed, elevation, s.distance));
            }
        }
        if (s.start != null) {
            s.duration = s.end.getTime() - s.start.getTime();
        }
        s.gain = gain(s.smooth ? smoothed(elevations) : elevations, s.elevationGainThreshold);
    }

    private static List<Double> smoothed(List<Double> values) {
        List<Double> out = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            double sum = 0;
            int n = 0;
            for (int j = Math.max(0, i - 1); j <= Math.min(values.size() - 1, i + 1); j++) {
                sum += values.get(j);
                n++;
            }
            out.add(sum / n);
        }
        return out;
    }

    private static double gain(List<Double> elevations, double threshold) {
        if (elevations.isEmpty()) {
            return 0;
        }
        double gain = 0;
        double low = elevations.get(0);
        for (double e : elevations) {
            if (e < low) {
                low = e;
            } else if (e - low >= threshold) {
                gain += e - low;
                low = e;
            }
        }
        return gain;
    }

    private static State state(long ref) {
        return Natives.state(ref);
    }

    @Implements(className = "com.Allabex.Tracking.Generated.TrackStatistics$CppProxy")
    public static class Proxy {
        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }

        @Implementation
        protected void native_setTrack(long ref, byte[] data) {
            State s = state(ref);
            s.paths.clear();
            ArrayList<TrackPath> paths = ShadowBinaryGeometry.decodeTrack(data);
            if (paths != null) {
                for (TrackPath path : paths) {
                    s.paths.add(new ArrayList<>(path.getVertices()));
                }
            }
        }

        @Implementation
        protected void native_compute(long ref) {
            compute(state(ref));
        }

        @Implementation
        protected void native_addTrackPoint(long ref, TrackPoint point) {
            State s = state(ref);
            if (s.paths.isEmpty()) {
                s.paths.add(new ArrayList<>());
            }
            s.paths.get(s.paths.size() - 1).add(point);
            compute(s);
        }

        @Implementation
        protected Date native_startTime(long ref) {
            return state(ref).start;
        }

        @Implementation
        protected Date native_endTime(long ref) {
            return state(ref).end;
        }

        @Implementation
        protected long native_duration(long ref) {
            return state(ref).duration;
        }

        @Implementation
        protected long native_movingDuration(long ref) {
            return state(ref).movingDuration;
        }

        @Implementation
        protected double native_averageSpeed(long ref) {
            State s = state(ref);
            return s.duration > 0 ? s.distance / (s.duration / 1000.0) : 0;
        }

        @Implementation
        protected double native_averageMovingSpeed(long ref) {
            State s = state(ref);
            return s.movingDuration > 0 ? s.movingDistance / (s.movingDuration / 1000.0) : 0;
        }

        @Implementation
        protected double native_maximumSpeed(long ref) {
            return state(ref).maximumSpeed;
        }

        @Implementation
        protected double native_distance(long ref) {
            return state(ref).distance;
        }

        @Implementation
        protected double native_estimatedElevationGain(long ref) {
            return state(ref).gain;
        }

        @Implementation
        protected double native_maximumElevation(long ref) {
            return state(ref).maximumElevation;
        }

        @Implementation
        protected double native_minimumElevation(long ref) {
            return state(ref).minimumElevation;
        }

        @Implementation
        protected ArrayList<TrackPlotPoint> native_plotPoints(long ref) {
            return new ArrayList<>(state(ref).plot);
        }
    }
}

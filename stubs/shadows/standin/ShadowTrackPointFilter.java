package standin;

import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.TrackPointSourceType;
import com.Allabex.Tracking.Generated.TrackPointCallback;
import com.Allabex.Tracking.Generated.TrackPointFilter;
import com.Allabex.Tracking.Generated.TrackPointFilterResult;
import com.Allabex.Tracking.Generated.TrackSatellite;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the native track point filter. Each fix is judged against the last accepted one, in
 * this order: a non-satellite fix when only satellite fixes are wanted; a horizontal accuracy that
 * is unknown or worse than the threshold (metres); a fix older than the last accepted one (out of
 * sequence); one closer than the distance threshold (metres); one sooner than the time threshold
 * (seconds); and, when suspicious fixes are ignored, one whose implied speed from the last accepted
 * fix exceeds MAX_SPEED or whose change of speed exceeds MAX_ACCELERATION. An accepted fix goes to
 * the callback's trackPointPublished. With a diagnostics folder set, every fix and its result is
 * appended to track_filter.csv there.
 */
@Implements(TrackPointFilter.class)
public class ShadowTrackPointFilter {
    /** Implied speed (m/s) above which a fix is taken for a jump. */
    public static final double MAX_SPEED = 100.0;
    /** Change of implied speed (m/s per s) above which a fix is taken for a jump. */
    public static final double MAX_ACCELERATION = 10.0;

    static final class State {
        final double horizontalAccuracy;
        final double distance;
        final int time;
        final boolean satelliteOnly;
        final boolean ignoreSuspicious;
        final TrackPointCallback callback;
        TrackPoint last;
        double lastSpeed = -1;
        int total;
        int filtered;
        String diagnostics;

        State(double horizontalAccuracy, double distance, int time, boolean satelliteOnly, boolean ignoreSuspicious,
                TrackPointCallback callback) {
            this.horizontalAccuracy = horizontalAccuracy;
            this.distance = distance;
            this.time = time;
            this.satelliteOnly = satelliteOnly;
            this.ignoreSuspicious = ignoreSuspicious;
            this.callback = callback;
        }
    }

    @Implementation
    protected static TrackPointFilter create(double horizontalAccuracyThreshold, double distanceThreshold, int timeThreshold,
            boolean satelliteOnly, boolean ignoreSuspiciousFixes, TrackPointCallback callback) {
        return Natives.proxy("com.Allabex.Tracking.Generated.TrackPointFilter$CppProxy", new State(horizontalAccuracyThreshold,
                distanceThreshold, timeThreshold, satelliteOnly, ignoreSuspiciousFixes, callback));
    }

    static TrackPointFilterResult judge(State s, TrackPoint point) {
        if (s.satelliteOnly && point.getSourceType() != TrackPointSourceType.ESATELLITE) {
            return TrackPointFilterResult.REJECTED_SATELLITE_ONLY;
        }
        if (point.getHAccuracy() < 0 || point.getHAccuracy() > s.horizontalAccuracy) {
            return TrackPointFilterResult.REJECTED_HORIZONTAL_ACCURACY_THRESHOLD;
        }
        if (s.last == null) {
            return TrackPointFilterResult.OK;
        }
        long dtMs = time(point) - time(s.last);
        if (dtMs < 0) {
            return TrackPointFilterResult.REJECTED_OUT_OF_SEQUENCE;
        }
        double d = ShadowBinaryGeometry.distance(s.last.getPosition().getLatitude(), s.last.getPosition().getLongitude(),
                point.getPosition().getLatitude(), point.getPosition().getLongitude());
        if (d < s.distance) {
            return TrackPointFilterResult.REJECTED_DISTANCE_THRESHOLD;
        }
        if (dtMs < s.time * 1000L) {
            return TrackPointFilterResult.REJECTED_TIME_THRESHOLD;
        }
        if (s.ignoreSuspicious && dtMs > 0) {
            double speed = d / (dtMs / 1000.0);
            if (speed > MAX_SPEED
                    || (s.lastSpeed >= 0 && Math.abs(speed - s.lastSpeed) / (dtMs / 1000.0) > MAX_ACCELERATION)) {
                return TrackPointFilterResult.REJECTED_ACCELERATION;
            }
        }
        return TrackPointFilterResult.OK;
    }

    private static long time(TrackPoint point) {
        return point.getDateTime() == null ? 0 : point.getDateTime().getTime();
    }

    @Implements(className = "com.Allabex.Tracking.Generated.TrackPointFilter$CppProxy")
    public static class Proxy {
        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }

        @Implementation
        protected void native_setDiagnosticsFolder(long ref, String folder) {
            State s = Natives.state(ref);
            s.diagnostics = folder;
        }

        @Implementation
        protected TrackPointFilterResult native_addTrackPoint(long ref, TrackPoint point, ArrayList<TrackSatellite> satellites) {
            State s = Natives.state(ref);
            s.total++;
            TrackPointFilterResult result = judge(s, point);
            if (s.diagnostics != null) {
                try (FileWriter out = new FileWriter(new File(s.diagnostics, "track_filter.csv"), true)) {
                    out.write(time(point) + "," + point.getPosition().getLatitude() + "," + point.getPosition().getLongitude()
                            + "," + point.getHAccuracy() + "," + (satellites == null ? 0 : satellites.size()) + "," + result + "\n");
                } catch (IOException e) {
                    // Diagnostics are best effort, as logging is.
                }
            }
            if (result != TrackPointFilterResult.OK) {
                s.filtered++;
                return result;
            }
            if (s.last != null) {
                long dtMs = time(point) - time(s.last);
                s.lastSpeed = dtMs <= 0 ? s.lastSpeed : ShadowBinaryGeometry.distance(s.last.getPosition().getLatitude(),
                        s.last.getPosition().getLongitude(), point.getPosition().getLatitude(),
                        point.getPosition().getLongitude()) / (dtMs / 1000.0);
            }
            s.last = point;
            if (s.callback != null) {
                s.callback.trackPointPublished(point);
            }
            return result;
        }

        @Implementation
        protected int native_totalFixes(long ref) {
            return ((State) Natives.state(ref)).total;
        }

        @Implementation
        protected int native_filteredFixes(long ref) {
            return ((State) Natives.state(ref)).filtered;
        }
    }
}

package standin;

import com.Allabex.Api.Features.Generated.TrackPath;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Tracking.Generated.TrackGeneration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

/**
 * Stand-in for the native track builder: startTrack opens a new path, updateTrack appends a point
 * to the open path (opening one if none is), and saveTrack encodes all paths in ShadowBinaryGeometry's
 * track format.
 */
@Implements(TrackGeneration.class)
public class ShadowTrackGeneration {

    @Implementation
    protected static TrackGeneration create() {
        return Natives.proxy("com.Allabex.Tracking.Generated.TrackGeneration$CppProxy", new ArrayList<TrackPath>());
    }

    @Implements(className = "com.Allabex.Tracking.Generated.TrackGeneration$CppProxy")
    public static class Proxy {
        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }

        @Implementation
        protected void native_startTrack(long ref) {
            ArrayList<TrackPath> paths = Natives.state(ref);
            paths.add(new TrackPath(new ArrayList<>()));
        }

        @Implementation
        protected void native_updateTrack(long ref, TrackPoint point) {
            ArrayList<TrackPath> paths = Natives.state(ref);
            if (paths.isEmpty()) {
                paths.add(new TrackPath(new ArrayList<>()));
            }
            paths.get(paths.size() - 1).getVertices().add(point);
        }

        @Implementation
        protected byte[] native_saveTrack(long ref) {
            ArrayList<TrackPath> paths = Natives.state(ref);
            return ShadowBinaryGeometry.encodeTrack(paths);
        }
    }
}

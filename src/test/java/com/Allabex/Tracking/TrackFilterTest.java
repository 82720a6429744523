/*
 * Checks the fix filter that TrackService applies while recording, using the GPS settings
 * thresholds. setUp stores an accuracy limit of 10, a distance of 20 and a time of 5 in default
 * preferences. It does this before the service starts the track, then feeds fixes and reads the
 * seconds of the points kept on the map's single line.
 */
package com.Allabex.Tracking;

import android.preference.PreferenceManager;

import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Tools.Tracks.TrackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.Allabex.Tracking.TrackFixes.T0;
import static com.Allabex.Tracking.TrackFixes.feed;
import static com.Allabex.Tracking.TrackFixes.fix;
import static org.junit.Assert.assertEquals;

/** The GPS settings' thresholds decide which fixes the recording keeps. */
@RunWith(RobolectricTestRunner.class)
public class TrackFilterTest {
    private Map map;
    private TrackService service;

    @Before
    public void setUp() {
        TrackFixes.startApp();
        // The thresholds are stored as strings, and commit writes them before the service is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("horizontal_accuracy_setting", "10")
                .putString("distance_threshold_setting", "20")
                .putString("time_threshold_setting", "5")
                .commit();
        map = TrackFixes.map();
        service = Robolectric.buildService(TrackService.class).create().get();
        // The track is started on the service directly, without the map activity.
        service.startTrackForMap(map);
    }

    @After
    public void tearDown() {
        TrackService.isStarted = false;
        TrackService.mapId = null;
        TrackFixes.resetStatistics();
    }

    @Test
    public void aFixLessAccurateThanTheSettingIsLeftOutAndShownAsInaccurate() {
        // Accuracy 15 exceeds the limit of 10, so this fix is left out and the state becomes
        // INACCURATE_FIX.
        feed(fix(0, 0, 5, 0), fix(100, 30, 15, 0));
        assertEquals(TrackService.TrackServiceState.INACCURATE_FIX, service.state());

        feed(fix(100, 60, 8, 0));
        assertEquals(TrackService.TrackServiceState.TRACKING, service.state());
        // The accurate fix at 60 s resumes tracking; only 0 and 60 s are kept.
        assertEquals(List.of(0L, 60L), recordedSeconds());
    }

    @Test
    public void fixesTooCloseOrTooSoonAfterTheLastKeptOneAreLeftOutWhileStillTracking() {
        feed(fix(0, 0, 5, 0),
                fix(40, 2, 5, 0),    // 2 s after the last kept fix: sooner than 5 s
                fix(55, 30, 5, 0),
                fix(65, 60, 5, 0),   // 10 m from the last kept fix: closer than 20 m
                fix(100, 90, 5, 0));
        assertEquals(TrackService.TrackServiceState.TRACKING, service.state());
        // Traced: 0 s is kept; 2 s is too soon; 30 s is 55 m away and kept; 60 s is 10 m away and
        // dropped; 90 s is 45 m and 60 s away and kept.
        assertEquals(List.of(0L, 30L, 90L), recordedSeconds());
    }

    private List<Long> recordedSeconds() {
        List<MapFeatureGeometry> lines = Map.getMapById(map.mapId).getDefaultLayer()
                .getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemLine);
        assertEquals(1, lines.size());
        List<Long> seconds = new ArrayList<>();
        for (TrackPoint p : lines.get(0).getTrackPoints()) {
            // Subtracting T0 and dividing by 1000 turns each point's timestamp into seconds,
            // matching fix's seconds argument.
            seconds.add((p.getDateTime().getTime() - T0) / 1000);
        }
        return seconds;
    }
}

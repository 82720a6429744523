/*
 * Records GPS tracks through the tracking panel's buttons and checks the service state, the
 * notifications, the saved line feature, its statistics and the panel layout. setUp starts the
 * app, imports a map, creates a TrackService and opens the Record track tool with it. feed and fix
 * from TrackFixes supply locations; their first three arguments read as metres north, seconds and
 * accuracy. tearDown clears TrackService's static flags and the statistics, because they outlive
 * one test.
 */
package com.Allabex.Tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

import com.Allabex.Features.FeatureTestSupport;
import com.Allabex.Folders.FolderItem;
import com.Allabex.MapView.MapViewing;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.R;
import com.Allabex.TestMaps;
import com.Allabex.Tools.Tracks.TrackService;
import com.Allabex.Tracking.Generated.TrackStatistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.Allabex.Tracking.TrackFixes.click;
import static com.Allabex.Tracking.TrackFixes.feed;
import static com.Allabex.Tracking.TrackFixes.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tools -> Record GPS tracks on a georeferenced map, driven from the bottom panel's buttons. */
@RunWith(RobolectricTestRunner.class)
public class RecordTrackTest {
    private Map map;
    private TrackService service;
    /**
     * The three fields are set in setUp and are shared by every test.
     */
    private ViewMapActivity activity;

    @Before
    public void setUp() {
        TrackFixes.startApp();
        map = TestMaps.importMap();
        // The service is created by Robolectric and handed to the tool, so its state can be
        // checked directly.
        service = Robolectric.buildService(TrackService.class).create().get();
        activity = TrackFixes.openRecordTrack(map, service);
    }

    @After
    public void tearDown() {
        // isStarted and mapId are static and would leak into the next test if left set.
        TrackService.isStarted = false;
        TrackService.mapId = null;
        TrackFixes.resetStatistics();
        TestMaps.reset();
    }

    @Test
    public void recordedTrackBecomesAFeatureOfTheLayerWithItsStatistics() {
        click(activity, R.id.playPauseButton);
        // Play alone does not track; the service waits until the first fix arrives.
        assertEquals(TrackService.TrackServiceState.WAITING_FOR_FIX, service.state());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification must use a channel that has been registered with the
        // notification manager.
        assertNotNull(notifications.getNotificationChannel(ongoing.getChannelId()));
        assertEquals(service.getString(R.string.recording_track_),
                ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // 100 m north in 60 s; the last fix stands still, so it only refreshes the panel.
        feed(fix(0, 0, 5, 400), fix(50, 30, 5, 410), fix(100, 60, 5, 420), fix(100, 62, 5, 420));
        assertEquals(TrackService.TrackServiceState.TRACKING, service.state());
        List<String> panel = FeatureTestSupport.texts(activity);
        // 100 m in 60 s gives 0.10 km, 1.667 m/s shown as 6.00 km/h, and 00:01:00.
        assertTrue(panel.toString(), panel.containsAll(List.of("0.10", "6.00", "00:01:00")));

        click(activity, R.id.stopButton);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(TrackService.isStarted);
        List<MapFeatureGeometry> lines = Map.getMapById(map.mapId).getDefaultLayer()
                .getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemLine);
        assertEquals(1, lines.size());
        MapFeatureGeometry track = lines.get(0);
        // The standing-still fix is not kept, so only three of the four fixes become points.
        assertEquals(3, track.getTrackPoints().size());
        assertEquals(List.of("0.10 km, 00:01:00"), track.getDescription(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPauseDropsItsFixesAndCountsAsTimeNotMoving() {
        click(activity, R.id.playPauseButton);
        // Two fixes 50 m and 30 s apart are recorded before the pause.
        feed(fix(0, 0, 5, 0), fix(50, 30, 5, 0));
        click(activity, R.id.playPauseButton);
        assertEquals(TrackService.TrackServiceState.PAUSED, service.state());
        assertEquals(service.getString(R.string.recording_track_paused),
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // This fix arrives while paused and is dropped.
        feed(fix(500, 60, 5, 0));
        click(activity, R.id.playPauseButton);
        // Resuming goes back to waiting for a fix rather than straight to tracking.
        assertEquals(TrackService.TrackServiceState.WAITING_FOR_FIX, service.state());
        feed(fix(60, 600, 5, 0), fix(110, 630, 5, 0));
        click(activity, R.id.stopButton);

        MapFeatureGeometry track = Map.getMapById(map.mapId).getDefaultLayer()
                .getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemLine).get(0);
        // The kept points are at 0, 30, 600 and 630 s; the paused fix is gone.
        assertEquals(4, track.getTrackPoints().size());
        TrackStatistics stats = TrackStatisticsManager.instance(RuntimeEnvironment.getApplication())
                .statisticsForLine(track.geometryFeatureId);
        // The 110 m is made of 50 m, 10 m across the pause from 50 to 60, and then 50 m.
        assertEquals(110, stats.distance(), 0.01);
        assertEquals(630_000, stats.duration());
        // Only the two 30 s stretches count as moving; the gap from 30 to 600 s does not.
        assertEquals(60_000, stats.movingDuration());
        // The moving speed is 100 m over 60 s; the 10 m across the pause is counted in distance
        // but not here.
        assertEquals(100 / 60.0, stats.averageMovingSpeed(), 1e-6);
    }

    @Test
    public void collapsedPanelShowsTheMiniDashboardUnderTheToolbarAndItsStopEndsTheTrack() {
        click(activity, R.id.playPauseButton);
        feed(fix(0, 0, 5, 400), fix(50, 30, 5, 410), fix(100, 60, 5, 420));
        // As the track starts, the collapsed peek becomes the strip and the place under the toolbar.
        Resources res = activity.getResources();
        // The collapsed peek is the mini dashboard plus the running-service strip, truncated to
        // whole pixels.
        assertEquals((int) (res.getDimension(R.dimen.minimized_dashboard_height) + res.getDimension(R.dimen.bottom_panel_running_service_height)),
                BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getPeekHeight());
        // A swipe down on the handle collapses the expanded panel.
        View screen = activity.getWindow().getDecorView();
        MapViewing.swipe(screen, activity.findViewById(R.id.handleDownImage), 150);

        // This array is reused for every screen position read below.
        int[] at = new int[2];
        View toolbar = activity.findViewById(R.id.map_viewer_toolBar);
        toolbar.getLocationOnScreen(at);
        int toolbarBottom = at[1] + toolbar.getHeight();
        View panel = activity.mBottomPanel.getTrackingFragment().getView();
        // The strip starts right under the toolbar, which covers the faded tabs.
        panel.findViewById(R.id.peekLayout).getLocationOnScreen(at);
        // The strip's top must line up exactly with the toolbar's bottom edge.
        assertEquals(toolbarBottom, at[1]);
        for (int id : new int[] { R.id.miniStopButton, R.id.miniPlayPauseButton, R.id.miniData1Value, R.id.miniData2Value,
                R.id.miniData3Value, R.id.miniData4Value }) {
            View view = panel.findViewById(id);
            view.getLocationOnScreen(at);
            String name = view.getResources().getResourceEntryName(id) + " at " + at[1] + ", toolbar ends at " + toolbarBottom;
            // Each mini control must be shown and must lie fully between the toolbar's bottom and
            // the screen's bottom.
            assertTrue(name, view.isShown() && at[1] >= toolbarBottom && at[1] + view.getHeight() <= screen.getHeight());
        }

        View miniStop = panel.findViewById(R.id.miniStopButton);
        MapViewing.tap(screen, miniStop);
        assertFalse(TrackService.isStarted);
        // The stopped track gives the peek back: the strip goes below the screen.
        miniStop.getLocationOnScreen(at);
        // Once stopped, the peek goes, so the mini stop button's top is at or below the screen's
        // bottom.
        assertTrue(at[1] >= screen.getHeight());
    }
}

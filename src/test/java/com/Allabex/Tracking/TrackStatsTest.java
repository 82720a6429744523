/*
 * Robolectric tests of a recorded track's feature page. Each test starts from setUp, which starts
 * the app, records five fixes on a fresh map and opens EditFeatureActivity on the track's feature
 * id. The first two tests follow the details button to TrackStatsActivity: one checks its
 * distance, time, moving time and chart series, the other changes the moving threshold on the
 * settings screen and checks the moving time again. The third taps convert-to-area and expects the
 * pro-only dialog and no new polygon. tearDown clears TrackService's static fields and the
 * statistics singleton so the next test starts clean.
 */
package com.Allabex.Tracking;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Features.EditFeatureUI.EditFeatureFragment;
import com.Allabex.Features.Tracks.TrackStatsActivity;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Preferences.TrackStatisticsSettingsActivity;
import com.Allabex.R;
import com.Allabex.Tools.Tracks.TrackService;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import standin.Start;

import static com.Allabex.Tracking.TrackFixes.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A recorded track's feature page: its graph and figures, and its conversion to an area. */
@RunWith(RobolectricTestRunner.class)
public class TrackStatsTest {
    private Map map;
    private MapFeatureGeometry track;
    private EditFeatureActivity editor;

    @Before
    public void setUp() {
        TrackFixes.startApp();
        map = TrackFixes.map();
        // North at 2 m/s, 60 s nearly still, then on at 1 m/s, climbing 420 -> 470 m and down to 450 m.
        track = TrackFixes.record(map, fix(0, 0, 5, 420), fix(60, 30, 5, 440), fix(120, 60, 5, 470),
                fix(123, 120, 5, 470), fix(153, 150, 5, 450));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditFeatureActivity.class);
        ArrayList<String> ids = new ArrayList<>();
        // A list holding a single id opens the editor on this track alone.
        ids.add(track.geometryFeatureId.toString());
        intent.putStringArrayListExtra(EditFeatureFragment.FEATURE_ID_TAG_LIST, ids);
        editor = Robolectric.buildActivity(EditFeatureActivity.class, intent).setup().get();
        Start.settle();
    }

    @After
    public void tearDown() {
        // These static fields outlive each test's service and activities, so they are cleared here
        // along with the statistics singleton.
        TrackService.isStarted = false;
        TrackService.mapId = null;
        TrackFixes.resetStatistics();
    }

    @Test
    public void showGraphOpensTheSpeedAndElevationGraphsWithTheTracksFigures() {
        // Robolectric records the started activity instead of showing it, so the test builds
        // TrackStatsActivity from the captured intent.
        editor.findViewById(R.id.details_view).performClick();
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(TrackStatsActivity.class.getName(), next.getComponent().getClassName());
        TrackStatsActivity stats = Robolectric.buildActivity(TrackStatsActivity.class, next).setup().get();

        // The fixes lie at 0, 60, 120, 123 and 153 m, so the 153 m in total, in the metric units
        // startApp set, reads 0.15 km.
        assertEquals("0.15 km", text(stats, R.id.distance));
        // 150 s from the first fix to the last.
        assertEquals("00:02:30", text(stats, R.id.time));
        // 90 s: the 60 s leg from 120 m to 123 m (0.05 m/s) is left out of the moving time, since
        // 150 − 60 = 90.
        assertEquals("00:01:30", text(stats, R.id.movingTime));
        LinearLayout chart = stats.findViewById(R.id.chart);
        GraphicalView graph = (GraphicalView) chart.getChildAt(0);
        // The test relies on the series order: elevation first, then speed.
        XYSeries elevation = graph.getDataset().getSeriesAt(0);
        XYSeries speed = graph.getDataset().getSeriesAt(1);
        // One point per fix.
        assertEquals(5, speed.getItemCount());
        // x runs in km along the track, so the last point sits at 153 m = 0.153 km.
        assertEquals(0.153, speed.getMaxX(), 1e-9);       // km along the track
        // Point 1 has the speed of the leg ending at it: 60 m in 30 s = 2 m/s = 7.2 km/h.
        assertEquals(2 * 3.6, speed.getY(1), 1e-6);      // km/h
        // 3 m in 60 s = 0.05 m/s = 0.18 km/h.
        assertEquals(3 / 60.0 * 3.6, speed.getY(3), 1e-9);
        // The altitudes run 420, 440, 470, 470, 450, giving a maximum of 470 and a minimum of 420.
        assertEquals(470, elevation.getMaxY(), 1e-6);
        assertEquals(420, elevation.getMinY(), 1e-6);
    }

    @Test
    public void aMovingThresholdPickedInTheSettingsCountsTheSlowStretchAsMoving() {
        editor.findViewById(R.id.details_view).performClick();
        TrackStatsActivity stats = Robolectric.buildActivity(TrackStatsActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        assertEquals("00:01:30", text(stats, R.id.movingTime));

        // Calling onOptionsItemSelected with item 99 stands in for tapping that menu item; true
        // means the activity handled it, and the test expects it to start the settings screen.
        assertTrue(stats.onOptionsItemSelected(new RoboMenuItem(99)));
        Intent settingsIntent = shadowOf(stats).getNextStartedActivity();
        TrackStatisticsSettingsActivity settings = Robolectric.buildActivity(TrackStatisticsSettingsActivity.class,
                settingsIntent).setup().get();
        // The second key is looked up in whichever fragment the first click left showing.
        click(settings, "moving_threshold_setting");
        click(settings, "moving_threshold_all");
        settings.finish();
        // The result is a cancel with no data, so the new moving time checked below cannot come
        // from the result's extras.
        shadowOf(stats).receiveResult(settingsIntent, android.app.Activity.RESULT_CANCELED, null);

        // With the slow stretch counted as moving, the moving time equals the whole 150 s.
        assertEquals("00:02:30", text(stats, R.id.movingTime));
    }

    private static void click(TrackStatisticsSettingsActivity settings, String key) {
        // Runs pending transactions so the fragment in settings_content is current before the
        // lookup, and again after the click so any fragment it switches in is in place.
        settings.getFragmentManager().executePendingTransactions();
        PreferenceFragment shown = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
        Preference preference = shown.findPreference(key);
        // Calls the listener directly; this throws if the preference has no click listener.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        settings.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void convertingTheTrackToAnAreaStopsAtTheProLicence() {
        editor.findViewById(R.id.convert_to_area_view).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.track_to_area_pro_only_message), shadowOf(dialog).getMessage().toString());
        // Counts the polygons of the map fetched again by id, so the check sees the saved layer,
        // not the editor's state.
        assertEquals(0, Map.getMapById(map.mapId).getDefaultLayer()
                .getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemPolygon).size());
    }

    private static String text(TrackStatsActivity activity, int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

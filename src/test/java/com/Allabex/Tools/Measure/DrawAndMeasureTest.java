/*
 * Tests the draw-and-measure tool of the map screen on the test map. Vertices are placed by
 * panning the crosshair and tapping. The tests check the live total, the line, area and circle
 * modes, undo, the tool's style settings, and what is saved to the map's active layer. Expected
 * values are computed independently with a haversine distance on a sphere of radius R_EARTH and
 * compared with the tool's labels and the saved vertices. startTool must run first in each test
 * because it sets activity, and tearDown resets the singletons left by the import.
 */
package com.Allabex.Tools.Measure;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Allabex.Api.Features.Generated.BinaryGeometry;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Features.Lines.StyleSettingsActivity;
import com.Allabex.Features.Lines.StyleSettingsFragment;
import com.Allabex.Folders.FolderItem;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.CustomUnit;
import com.Allabex.Model.GeometryData;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.TestMaps;
import com.Allabex.Tools.MapTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawAndMeasureTest {
    /**
     * Mean earth radius in metres, used by the test's own distance and leg computations.
     */
    private static final double R_EARTH = 6371008.8;
    // corners of a right triangle inside the test map (50.0..50.01 N, 10.0..10.02 E)
    private static final double[] A = {50.002, 10.004};
    /**
     * A and B share a parallel and A and C share a meridian, so the angle at A is right, and D
     * completes the rectangle. AB spans 0.012 degrees of longitude (about 858 m) and AC spans
     * 0.006 degrees of latitude (about 667 m).
     */
    private static final double[] B = {50.002, 10.016};
    private static final double[] C = {50.008, 10.004};
    private static final double[] D = {50.008, 10.016};

    private ViewMapActivity activity;

    @After
    public void tearDown() {
        TestMaps.reset();
    }

    @Test
    public void aLineTappedOutOnTheMapIsMeasuredAndSavedInTheMapsLayer() {
        startTool();
        // the bar's buttons that the code gives no image of its own still draw one
        for (int id : new int[]{R.id.save_button, R.id.current_location, R.id.cancel_button}) {
            assertNotNull(((ImageButton) activity.findViewById(id)).getDrawable());
        }
        vertexAt(A);
        // After panning to B but before tapping, the heading already totals the distance up to the
        // crosshair, about 858 m.
        MapTools.panTo(activity, B[0], B[1]);
        // Builds the expected label from the same format string and default distance unit, so the
        // check holds whatever that unit is.
        String expectedTotal = String.format(activity.getString(R.string.total_s),
                CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE).getDisplayValueForMeters(distance(A, B)));
        assertEquals(expectedTotal, text(R.id.measure_tool_heading));
        vertexAt(B);

        // Saving must show measure_line_saved and store one line whose vertices are A and B within
        // 1e-6 degrees, with a length within 1 cm of the haversine distance.
        click(R.id.save_button);

        assertEquals(activity.getString(R.string.measure_line_saved), ShadowToast.getTextOfLatestToast());
        List<MapFeatureGeometry> lines = layer().getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemLine);
        assertEquals(1, lines.size());
        List<Vertex> saved = BinaryGeometry.create().getLineSerialGeometry(GeometryData.getBinaryDataForFeature(lines.get(0)))
                .getPaths().get(0).getVertices();
        assertEquals(2, saved.size());
        assertAt(A, saved.get(0));
        assertAt(B, saved.get(1));
        assertEquals(distance(A, B), lineLength(saved), 0.01);
    }

    @Test
    public void theStyleChosenInTheToolsSettingsIsTheSavedLinesStyle() {
        startTool();
        vertexAt(A);
        vertexAt(B);
        // Performing the action-mode item with id 3511 must start StyleSettingsActivity for a
        // result, as the next assert checks.
        DrawAndMeasureTool tool = (DrawAndMeasureTool) activity.getFragmentManager().findFragmentById(R.id.mainLayout);
        tool.actionMode.getMenu().performIdentifierAction(3511, 0);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StyleSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

        // Builds the settings activity from the captured intent and finds its fragment by the
        // LINE_SETTINGS_TAG tag.
        StyleSettingsActivity styleActivity = Robolectric.buildActivity(StyleSettingsActivity.class, settings.intent).setup().get();
        StyleSettingsFragment style = (StyleSettingsFragment) styleActivity.getFragmentManager().findFragmentByTag("LINE_SETTINGS_TAG");
        // as the colour and stroke pickers hand their choices back
        style.setSelectedLineStrokeColorString("#FF1E90FF");
        style.setSelectedLineStrokeWidth(9f);
        // The result of the back press is delivered to the map screen before saving; the saved
        // line's colour and width are checked against it.
        styleActivity.onBackPressed();
        shadowOf(activity).receiveResult(settings.intent, shadowOf(styleActivity).getResultCode(), shadowOf(styleActivity).getResultIntent());
        click(R.id.save_button);

        List<MapFeatureGeometry> lines = layer().getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemLine);
        assertEquals(1, lines.size());
        assertEquals("#FF1E90FF", lines.get(0).colorString);
        assertEquals(9f, lines.get(0).strokeWidth, 0);
    }

    @Test
    public void aLongPressPlacesTheNextVertexAtTheHeadingAndDistanceTyped() {
        startTool();
        vertexAt(A);
        // A long press after the first vertex must open the course-and-distance panel.
        MapTools.longPress(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.course_and_distance_view).getVisibility());
        CustomUnit unit = CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE);
        ((EditText) activity.findViewById(R.id.heading_input)).setText("90");
        ((EditText) activity.findViewById(R.id.distance_input)).setText(String.format("%.2f", unit.convertFromMeters(600)));

        click(R.id.course_and_distance_save);
        click(R.id.save_button);

        List<Vertex> saved = savedLine();
        assertEquals(2, saved.size());
        assertAt(A, saved.get(0));
        assertEquals(600, distance(A, new double[]{saved.get(1).getLatitude(), saved.get(1).getLongitude()}), 0.5);
        assertTrue(saved.get(1).getLongitude() > A[1]);
        assertEquals(A[0], saved.get(1).getLatitude(), 1e-5);
    }

    @Test
    public void anAreaOfAKnownTriangleIsSavedWithItsArea() {
        startTool();
        vertexAt(A);
        vertexAt(B);
        vertexAt(C);
        // With three vertices, the button that switches to area mode is enabled.
        assertTrue(activity.findViewById(R.id.change_measure_mode_button).isEnabled());
        click(R.id.change_measure_mode_button);
        // legs along the parallel and the meridian through A
        double east = R_EARTH * Math.toRadians(B[1] - A[1]) * Math.cos(Math.toRadians(A[0]));
        double north = R_EARTH * Math.toRadians(C[0] - A[0]);
        assertEquals(east * north / 2, metres(text(R.id.measure_tool_heading), CustomUnit.CustomUnitType.AREA), east * north / 2 * 0.002);

        click(R.id.save_button);

        assertEquals(activity.getString(R.string.measure_area_saved), ShadowToast.getTextOfLatestToast());
        List<MapFeatureGeometry> areas = layer().getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemPolygon);
        assertEquals(1, areas.size());
        // The ring holds the three tapped vertices in tap order, without repeating A at the end.
        List<Vertex> ring = BinaryGeometry.create().getPolygonSerialGeometry(GeometryData.getBinaryDataForFeature(areas.get(0)))
                .getPaths().get(0).getVertices();
        assertEquals(3, ring.size());
        assertAt(A, ring.get(0));
        assertAt(B, ring.get(1));
        assertAt(C, ring.get(2));
    }

    @Test
    public void circleModeNeedsACenterAndOneRadiusPointAndSavesTheCircleAsAnArea() {
        startTool();
        vertexAt(A);
        // With one vertex placed and the crosshair at C, circle mode is available: A is the center
        // and the crosshair sets the radius.
        MapTools.panTo(activity, C[0], C[1]);
        assertTrue(activity.findViewById(R.id.circle_mode_button).isEnabled());

        click(R.id.circle_mode_button);
        // The radius AC is about 667 m, so the expected area is π·r² ≈ 1.40 million m², checked to
        // 0.01 %.
        double radius = distance(A, C);
        assertEquals(Math.PI * radius * radius, metres(text(R.id.measure_tool_heading), CustomUnit.CustomUnitType.AREA),
                Math.PI * radius * radius * 1e-4);
        click(R.id.save_button);

        assertEquals(activity.getString(R.string.measure_area_saved), ShadowToast.getTextOfLatestToast());
        List<MapFeatureGeometry> areas = layer().getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemPolygon);
        assertEquals(1, areas.size());
        List<Vertex> ring = BinaryGeometry.create().getPolygonSerialGeometry(GeometryData.getBinaryDataForFeature(areas.get(0)))
                .getPaths().get(0).getVertices();
        // The circle is saved as a polygon of more than eight vertices, each within 0.5 m of the
        // radius from A.
        assertTrue(ring.size() > 8);
        for (Vertex v : ring) {
            assertEquals(radius, distance(A, new double[]{v.getLatitude(), v.getLongitude()}), 0.5);
        }
    }

    @Test
    public void circleModeIsOffWithMoreThanOneSegment() {
        startTool();
        vertexAt(A);
        vertexAt(B);
        // A to B plus B to the crosshair is more than one segment, so circle mode must be
        // disabled.
        MapTools.panTo(activity, C[0], C[1]);
        assertFalse(activity.findViewById(R.id.circle_mode_button).isEnabled());
    }

    @Test
    public void undoingEveryVertexLeavesNothingToSaveOrUndo() {
        startTool();
        vertexAt(A);
        vertexAt(B);
        MapTools.panTo(activity, C[0], C[1]);

        // The first delete removes B and the second removes A; the button stays enabled while a
        // vertex remains.
        click(R.id.delete_point_button);
        assertTrue(activity.findViewById(R.id.delete_point_button).isEnabled());
        click(R.id.delete_point_button);

        assertFalse(activity.findViewById(R.id.delete_point_button).isEnabled());
        assertFalse(activity.findViewById(R.id.save_button).isEnabled());
        assertFalse(activity.findViewById(R.id.circle_mode_button).isEnabled());
        assertEquals(activity.getString(R.string.tap_the_button_start_measuring), text(R.id.measure_tool_message_text));
    }

    @Test
    public void aSelfCrossingAreaIsRefusedAndNothingIsSaved() {
        startTool();
        // The taps A, D, B, C give the edges A to D and B to C, the rectangle's diagonals, which
        // cross, so the area is self-crossing.
        vertexAt(A);
        vertexAt(D);
        vertexAt(B);
        vertexAt(C);
        click(R.id.change_measure_mode_button);

        click(R.id.save_button);

        // The save is refused with the complex_polygon_error dialog, and no polygon is stored in
        // the layer.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.complex_polygon_error), shadowOf(dialog).getMessage().toString());
        assertTrue(layer().getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemPolygon).isEmpty());
    }

    private void startTool() {
        activity = MapTools.openTestMap();
        // Opens the test map and picks tools item 200, which the tests rely on to start the
        // draw-and-measure tool.
        MapTools.pick(activity, 200);
    }

    /** Pans the crosshair to the position and taps. */
    private void vertexAt(double[] position) {
        MapTools.panTo(activity, position[0], position[1]);
        MapTools.tap(activity);
    }

    /** A click on a button of the tool's bar, a moment after the last action. */
    private void click(int id) {
        // Idles again after the click, so its effects are done before the caller reads the UI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.findViewById(id).performClick();
        MapTools.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private PlacemarkFolder layer() {
        return PlacemarkFolder.getOrCreateActiveLayerForMap(activity.getMap());
    }

    private List<Vertex> savedLine() {
        List<MapFeatureGeometry> lines = layer().getMapFeatureGeometryOfType(FolderItem.EFolderItemType.eFolderItemLine);
        assertEquals(1, lines.size());
        return BinaryGeometry.create().getLineSerialGeometry(GeometryData.getBinaryDataForFeature(lines.get(0)))
                .getPaths().get(0).getVertices();
    }

    /** The measure in metres (or square metres) of a label "Total: 1,234.56 unit" in the default unit. */
    private static double metres(String label, CustomUnit.CustomUnitType type) {
        // Takes the text after the first colon up to the first space and parses it in the default
        // locale; "Total: 1,234.56 m" gives 1234.56 under an English locale. The result is then
        // converted from the default unit to metres or square metres. A label without a colon is
        // read from its start.
        String number = label.substring(label.indexOf(':') + 1).trim().split(" ")[0];
        try {
            return CustomUnit.getDefaultUnitForType(type).convertToMeters(NumberFormat.getInstance().parse(number).doubleValue());
        } catch (ParseException e) {
            throw new AssertionError(label, e);
        }
    }

    /**
     * Compares to 1e-6 degrees, about 0.11 m of latitude.
     */
    private static void assertAt(double[] expected, Vertex v) {
        assertEquals(expected[0], v.getLatitude(), 1e-6);
        assertEquals(expected[1], v.getLongitude(), 1e-6);
    }

    /**
     * Sums the haversine distances of consecutive vertices; fewer than two vertices give 0.
     */
    private static double lineLength(List<Vertex> v) {
        double total = 0;
        for (int i = 1; i < v.size(); i++) {
            total += distance(new double[]{v.get(i - 1).getLatitude(), v.get(i - 1).getLongitude()},
                    new double[]{v.get(i).getLatitude(), v.get(i).getLongitude()});
        }
        return total;
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius R_EARTH; for A to B it is
     * about 858 m.
     */
    private static double distance(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * R_EARTH * Math.asin(Math.sqrt(h));
    }
}

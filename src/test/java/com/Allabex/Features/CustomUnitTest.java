/*
 * Follows a custom distance unit from its creation to its storage on a line feature. A one-line
 * KML file is written to a temporary folder and imported through ImportFeatureActivity's device
 * preference, and the imported line is found by its title. The line's editor is then walked
 * through style settings to the unit picker, where a new unit is added and then picked. Each child
 * screen is opened with FeatureTestSupport.follow, and its result is handed back to its parent by
 * hand, innermost first, so the unit reaches the saved MapFeatureGeometry.
 */
package com.Allabex.Features;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Features.Lines.EditCustomUnitActivity;
import com.Allabex.Features.Lines.StyleSettingsActivity;
import com.Allabex.ImportExport.ImportFeatureActivity;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.UnitPickerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomUnitTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One LineString placemark titled Fence with two longitude,latitude points; the title is how
     * the test finds the imported line again.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Fences</name>\n"
            + "<Placemark><name>Fence</name><LineString><coordinates>8.5,47.2 8.51,47.21</coordinates></LineString></Placemark>\n"
            + "</Document></kml>\n";

    @Test
    public void customUnitMadeInTheLinesUnitPickerBecomesTheLinesUnit() throws Exception {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        File kml = new File(temp.getRoot(), "fences.kml");
        Files.write(kml.toPath(), KML.getBytes(StandardCharsets.UTF_8));
        // The import targets the first map returned by Map.getAllMaps.
        Intent open = new Intent(root, ImportFeatureActivity.class).putExtra("MAP_ID", com.Allabex.Model.Map.getAllMaps().get(0).mapId);
        ImportFeatureActivity importer = Robolectric.buildActivity(ImportFeatureActivity.class, open).setup().get();
        PreferenceFragment screen = (PreferenceFragment) importer.getFragmentManager().findFragmentById(R.id.import_feature_content);
        Preference fromDevice = screen.findPreference("importPlacemarksSdCard");
        // The preference's click listener is called directly; it starts a picker for a result,
        // answered below with a URI extra that points at the temporary file.
        fromDevice.getOnPreferenceClickListener().onPreferenceClick(fromDevice);
        Intent picker = shadowOf(importer).getNextStartedActivityForResult().intent;
        shadowOf(importer).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("URI", Uri.fromFile(kml)));
        // The import is given ten Start.settle rounds before the database is searched for the
        // line.
        for (int i = 0; i < 10; i++) {
            Start.settle();
        }
        MapFeatureGeometry fence = null;
        // Every stored line is scanned; if several are titled Fence, the last one wins.
        for (MapFeatureGeometry line : DatabaseHelper.getAll(MapFeatureGeometry.class)) {
            if ("Fence".equals(line.title)) {
                fence = line;
            }
        }
        assertNotNull(fence);

        // Editor, its style row, the unit row, the add button of the custom units.
        EditFeatureActivity editor = FeatureTestSupport.openEditor(root, fence.geometryFeatureId).get();
        editor.findViewById(R.id.symbol_view).performClick();
        StyleSettingsActivity style = FeatureTestSupport.follow(editor, StyleSettingsActivity.class).get();
        style.findViewById(R.id.unit_diplay).performClick();
        UnitPickerActivity units = FeatureTestSupport.follow(style, UnitPickerActivity.class).get();
        ListView list = units.findViewById(android.R.id.list);
        int last = list.getAdapter().getCount() - 1;
        android.view.View addButton = null;
        // Rows are built through the adapter one by one, and the first row with a visible
        // add_button supplies the button to click.
        for (int i = 0; i <= last && addButton == null; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            android.view.View button = row.findViewById(R.id.add_button);
            if (button != null && button.getVisibility() == android.view.View.VISIBLE) {
                addButton = button;
            }
        }
        addButton.performClick();
        EditCustomUnitActivity edit = FeatureTestSupport.follow(units, EditCustomUnitActivity.class).get();
        ((EditText) edit.findViewById(R.id.nameText)).setText("Chain");
        ((EditText) edit.findViewById(R.id.speedText)).setText("20.5");
        // Back on the custom unit screen returns its result; 20.5 is the speed factor checked at
        // the end.
        edit.onBackPressed();
        shadowOf(units).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        // Pick it.
        int chain = -1;
        // The rows are rebuilt from the adapter after the new unit arrives, and the last row whose
        // visible text contains "Chain" is chosen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Start.visibleTexts(list.getAdapter().getView(i, null, list)).toString().contains("Chain")) {
                chain = i;
            }
        }
        // Clicking the row picks the unit and finishes the picker; the results then flow back from
        // picker to style to editor, and back on the editor saves the line.
        list.performItemClick(list.getAdapter().getView(chain, null, list), chain, chain);
        assertTrue(units.isFinishing());
        shadowOf(style).receiveResult(units.getIntent(), shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
        style.onBackPressed();
        shadowOf(editor).receiveResult(style.getIntent(), shadowOf(style).getResultCode(), shadowOf(style).getResultIntent());
        editor.onBackPressed();

        MapFeatureGeometry saved = DatabaseHelper.getForId(MapFeatureGeometry.class, fence.geometryFeatureId);
        assertEquals("Chain", saved.distanceUnit.name);
        // speedFactor is a double parsed from "20.5", so it is compared within 1e-9.
        assertEquals(20.5, saved.distanceUnit.speedFactor, 1e-9);
    }
}

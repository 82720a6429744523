/*
 * Checks that deleting an imported, non-built-in symbol in the symbol picker removes it from the
 * database and puts its placemark back on the built-in red_pin icon. The test writes a KML whose
 * style points at a PNG beside it and imports it through ImportFeatureActivity's device option. It
 * then opens the placemark's editor, follows it into SelectSymbolActivity, deletes the symbol's
 * row through the list's action mode and hands the picker's result back to the editor. The
 * database is checked only after the editor's back press.
 */
package com.Allabex.Symbology;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ActionMode;

import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Features.FeatureTestSupport;
import com.Allabex.ImportExport.ImportFeatureActivity;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeleteUserSymbolTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One placemark "Pump" styled by id p, whose icon href is the relative name pump.png; the test
     * writes a PNG of that name next to the KML.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Pumps</name>\n"
            + "<Style id=\"p\"><IconStyle><Icon><href>pump.png</href></Icon></IconStyle></Style>\n"
            + "<Placemark><name>Pump</name><styleUrl>#p</styleUrl><Point><coordinates>8.5,47.2,0</coordinates></Point></Placemark>\n"
            + "</Document></kml>\n";

    @Test
    public void userSymbolDeletedInThePickerLeavesItsPlacemarkOnTheDefaultPin() throws Exception {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        // The image is blank; it only has to exist under the name the KML's href gives.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", new File(temp.getRoot(), "pump.png"));
        File kml = new File(temp.getRoot(), "pumps.kml");
        Files.write(kml.toPath(), KML.getBytes(StandardCharsets.UTF_8));

        // Import from the device, as the Layers tab's import button opens it.
        Intent open = new Intent(root, ImportFeatureActivity.class).putExtra("MAP_ID", com.Allabex.Model.Map.getAllMaps().get(0).mapId);
        ImportFeatureActivity importer = Robolectric.buildActivity(ImportFeatureActivity.class, open).setup().get();
        PreferenceFragment screen = (PreferenceFragment) importer.getFragmentManager().findFragmentById(R.id.import_feature_content);
        Preference fromDevice = screen.findPreference("importPlacemarksSdCard");
        // Calls the preference's click listener directly, as a tap would; this starts the file
        // picker for a result, which is captured next.
        fromDevice.getOnPreferenceClickListener().onPreferenceClick(fromDevice);
        Intent picker = shadowOf(importer).getNextStartedActivityForResult().intent;
        // Answers that picker as if the user chose the KML, passing its file Uri in the URI extra.
        shadowOf(importer).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("URI", Uri.fromFile(kml)));
        // Settles repeatedly so the import's queued work has run before the database is read.
        for (int i = 0; i < 10; i++) {
            Start.settle();
        }
        Placemark pump = null;
        // Keeps the last placemark titled Pump; assertNotNull fails the test if the import made
        // none.
        for (Placemark p : DatabaseHelper.getAll(Placemark.class)) {
            if ("Pump".equals(p.title)) {
                pump = p;
            }
        }
        assertNotNull(pump);
        PlacemarkIcon userIcon = pump.getIcon();
        // The import must have made a user icon rather than reusing a built-in one, or there would
        // be nothing to delete.
        assertEquals(false, userIcon.isBuiltIn);

        EditFeatureActivity editor = FeatureTestSupport.openEditor(root, pump.geometryFeatureId).get();
        editor.findViewById(R.id.symbol_view).performClick();
        SelectSymbolActivity symbols = FeatureTestSupport.follow(editor, SelectSymbolActivity.class).get();
        // Switches the picker to its list layout and idles the main looper so the rows exist
        // before they are scanned.
        shadowOf(symbols).clickMenuItem(R.id.toggle_view);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v7.widget.RecyclerView list = symbols.findViewById(R.id.list);
        FeatureTestSupport.textsOfRows(list);
        // the row of its set (the last one that shows its name)
        android.view.View row = null;
        // Keeps the last child that shows the icon's name, which is the row of its set; if none
        // does, row stays null and performLongClick throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Start.visibleTexts(list.getChildAt(i)).contains(userIcon.name)) {
                row = list.getChildAt(i);
            }
        }
        // The long press starts the fragment's action mode, which actionMode reads by reflection.
        row.performLongClick();
        ActionMode mode = actionMode(symbols);
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        // The picker reports deleted icon ids in its result intent under DELETED_ICON_ID_LIST;
        // exactly one is expected, the user icon's id.
        ArrayList<Integer> deleted = shadowOf(symbols).getResultIntent().getIntegerArrayListExtra(SelectSymbolFragment.DELETED_ICON_ID_LIST);
        assertEquals(1, deleted.size());
        assertEquals(userIcon.id, (int) deleted.get(0));
        symbols.finish();
        // Finishes the picker and delivers its result code and intent to the editor, as the
        // framework would on return.
        shadowOf(editor).receiveResult(symbols.getIntent(), shadowOf(symbols).getResultCode(), shadowOf(symbols).getResultIntent());
        editor.onBackPressed();

        // Both checks read the database after the editor has closed: the icon row is gone, and the
        // reloaded placemark uses red_pin.
        assertNull(DatabaseHelper.getForId(PlacemarkIcon.class, userIcon.id));
        assertEquals("red_pin", Placemark.getPlacemarkForId(pump.geometryFeatureId).getIcon().resourceId);
    }

    /**
     * Returns the private actionMode field of the first SelectSymbolFragment among the picker's
     * fragments. It fails the test when there is no such fragment or the field cannot be read, and
     * returns null if the field holds none.
     */
    private static ActionMode actionMode(SelectSymbolActivity symbols) {
        try {
            for (android.support.v4.app.Fragment f : symbols.getSupportFragmentManager().getFragments()) {
                if (f instanceof SelectSymbolFragment) {
                    java.lang.reflect.Field field = SelectSymbolFragment.class.getDeclaredField("actionMode");
                    field.setAccessible(true);
                    return (ActionMode) field.get(f);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no symbol list");
    }
}

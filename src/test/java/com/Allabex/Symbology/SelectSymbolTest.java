/*
 * Exercises SelectSymbolActivity, the symbol picker. The tests pick a symbol from its list for a
 * placemark being edited, search the list after its delay, and check which toolbar items appear
 * without a licence. Each test starts from the Layers tab through FeatureTestSupport, and switches
 * the picker to its list form with the toggle_view item before reading rows.
 */
package com.Allabex.Symbology;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Features.FeatureTestSupport;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectSymbolTest {

    /**
     * The picker's RecyclerView, whose rows the tests read as text.
     */
    private static RecyclerView symbols(SelectSymbolActivity picker) {
        return picker.findViewById(R.id.list);
    }

    /**
     * Clicking toggle_view switches the picker to its list; idling the main looper lets the list
     * lay out its rows before they are read.
     */
    private static void showAsList(SelectSymbolActivity picker) {
        shadowOf(picker).clickMenuItem(R.id.toggle_view);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void symbolPickedFromTheListIsSavedWithThePlacemark() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Wells");
        Placemark well = FeatureTestSupport.addPlacemark(root, layer, 46.5, 7.25, "North well");

        EditFeatureActivity editor = FeatureTestSupport.openEditor(root, well.geometryFeatureId).get();
        editor.findViewById(R.id.symbol_view).performClick();
        SelectSymbolActivity picker = FeatureTestSupport.follow(editor, SelectSymbolActivity.class).get();
        showAsList(picker);
        // Clicks the row showing the archery string; the pick alone must finish the picker, as the
        // next assert checks.
        FeatureTestSupport.row(symbols(picker), root.getString(R.string.archery)).performClick();
        assertTrue(picker.isFinishing());
        // Hands the picker's result to the editor as the framework would, so the editor shows the
        // chosen symbol's title before the placemark is saved.
        shadowOf(editor).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(root.getString(R.string.archery), ((android.widget.TextView) editor.findViewById(R.id.symbol_title)).getText().toString());
        // The asserts below read the well after the editor's back press and a refresh, so they see
        // the stored icon's resource id and name.
        editor.onBackPressed();

        well.refresh();
        assertEquals("archery", well.getIcon().resourceId);
        assertEquals(root.getString(R.string.archery), well.getIcon().name);

        // The next pick lists it first, under the recently used symbols.
        SelectSymbolActivity again = Robolectric.buildActivity(SelectSymbolActivity.class,
                new Intent(root, SelectSymbolActivity.class)).setup().get();
        List<String> rows = FeatureTestSupport.textsOfRows(symbols(again));
        assertEquals(root.getString(R.string.recently_used_icons), rows.get(0));
        assertEquals(root.getString(R.string.archery), rows.get(1));
    }

    @Test
    public void searchIgnoresAccentsAfterItsDelayAndShowsNothingWithoutAMatch() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        SelectSymbolActivity picker = Robolectric.buildActivity(SelectSymbolActivity.class,
                new Intent(root, SelectSymbolActivity.class)).setup().get();
        showAsList(picker);
        SearchView search = findSearch(picker);
        String archery = root.getString(R.string.archery);

        // Replaces every e with é and upper-cases the archery name, so it matches only if the
        // search folds accents and case; for example "Archery" would become "ARCHÉRY".
        search.setQuery(archery.replace('e', 'é').toUpperCase(), false);
        // Right after typing, the list is still unfiltered and blue_pin still shows, because the
        // filter waits for its delay.
        assertTrue(FeatureTestSupport.textsOfRows(symbols(picker)).contains(root.getString(R.string.blue_pin)));
        // Advancing the looper by 400 ms lets the delayed filter run; afterwards archery shows and
        // blue_pin does not.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        List<String> rows = FeatureTestSupport.textsOfRows(symbols(picker));
        assertTrue(rows.contains(archery));
        assertFalse(rows.contains(root.getString(R.string.blue_pin)));

        // A query that matches nothing leaves the adapter with no items after the same delay.
        search.setQuery("zzqx", false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, symbols(picker).getAdapter().getItemCount());
    }

    @Test
    public void managingSymbolSetsStopsAtTheLicenceGate() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        SelectSymbolActivity picker = Robolectric.buildActivity(SelectSymbolActivity.class,
                new Intent(root, SelectSymbolActivity.class)).setup().get();
        android.support.v7.widget.Toolbar toolbar = picker.findViewById(R.id.toolbar);

        // Without the pro-icons licence, the toolbar offers the list toggle but no item for adding
        // symbol sets.
        assertFalse(com.Allabex.Licensing.LicensingManager.canImportProIcons());
        assertTrue(toolbar.getMenu().findItem(R.id.toggle_view) != null);
        assertTrue(toolbar.getMenu().findItem(R.id.add_new_symbol_set) == null);
    }

    /**
     * Expands the toolbar's search item so that its action view is the SearchView the test types
     * into.
     */
    private static SearchView findSearch(SelectSymbolActivity picker) {
        android.support.v7.widget.Toolbar toolbar = picker.findViewById(R.id.toolbar);
        android.view.MenuItem item = toolbar.getMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView view = (SearchView) item.getActionView();
        return view;
    }
}

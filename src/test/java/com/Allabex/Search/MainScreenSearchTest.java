/*
 * Starts the app through its introduction and tests search from the main screen's tabs. It checks
 * what each tab's search lists for a query, where tapping a row leads, and how search history is
 * kept and cleared. The helpers read the search fragment's private search view and adapter by
 * reflection. They also turn the adapter's items into short strings, so each test compares the
 * whole list in one assertion. After each test, the current map folder and the test maps are
 * reset.
 */
package com.Allabex.Search;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.Allabex.Features.FeatureTestSupport;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.SearchHistory;
import com.Allabex.Preferences.SettingsActivity;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.UI.IntroductionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search from the main screen (RootViewActivity): its tabs' search buttons, results, history. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSearchTest {

    @After
    public void reset() {
        MapFolder.setCurrentMapFolder(null);
        TestMaps.reset();
    }

    private static RootViewActivity startApp() {
        // Clears receivers left by earlier tests, then finishes the introduction. The second
        // activity recorded in Start.started is the main screen it opens.
        FeatureTestSupport.forgetEarlierReceivers();
        Activity intro = Start.launch(null);
        ((IntroductionActivity) intro).onIntroDoneClicked(null);
        return (RootViewActivity) Start.started.get(1).get();
    }

    /** Taps the current tab's search button and returns the search fragment. */
    private static SearchFragment openSearch(RootViewActivity root) {
        // Clicks the current tab's search item and settles; the search must then be showing.
        shadowOf(root).clickMenuItem(R.id.search_button);
        Start.settle();
        assertTrue(root.isShowingSearch());
        return (SearchFragment) root.getSupportFragmentManager().findFragmentById(R.id.search_results);
    }

    private static SearchView searchView(SearchFragment fragment) throws Exception {
        Field field = SearchFragment.class.getDeclaredField("searchView");
        field.setAccessible(true);
        return (SearchView) field.get(fragment);
    }

    private static List<SearchResultItem> items(SearchFragment fragment) throws Exception {
        Field field = SearchFragment.class.getDeclaredField("adapter");
        field.setAccessible(true);
        return ((SearchFragmentRecyclerAdapter) field.get(fragment)).items;
    }

    private static List<String> submit(SearchFragment fragment, String query) throws Exception {
        // Passing true submits the query, and settling lets the results load before they are read.
        searchView(fragment).setQuery(query, true);
        Start.settle();
        return shown(fragment);
    }

    /** The list as "# header", "map/folder/layer/feature title", "goto" and "history text". */
    private static List<String> shown(SearchFragment fragment) throws Exception {
        List<String> out = new ArrayList<>();
        for (SearchResultItem item : items(fragment)) {
            if (item instanceof SearchFragment.SearchResultHeader) {
                out.add("# " + ((SearchFragment.SearchResultHeader) item).getTitle());
            } else if (item instanceof Map) {
                out.add("map " + ((Map) item).title);
            } else if (item instanceof MapFolder) {
                out.add("folder " + ((MapFolder) item).getTitle());
            } else if (item instanceof PlacemarkFolder) {
                out.add("layer " + ((PlacemarkFolder) item).title);
            } else if (item instanceof GeometryFeature) {
                out.add("feature " + ((GeometryFeature) item).title);
            } else if (item instanceof SearchHistory) {
                out.add("history " + ((SearchHistory) item).searchString);
            } else {
                // Any other item type is the "search features" row, written as goto.
                out.add("goto");
            }
        }
        return out;
    }

    /** Taps the row of the list item with the given description. */
    private static void tap(SearchFragment fragment, String description) throws Exception {
        // Finds the row by its description in the list as shown. If it is missing, the failure
        // message includes the whole list.
        int position = shown(fragment).indexOf(description);
        assertTrue(description + " not in " + shown(fragment), position >= 0);
        RecyclerView list = fragment.recyclerView;
        // A detached RecyclerView creates no row views until it is measured and laid out. A
        // 480×8000 px area is tall enough for every row here to get a view holder, so
        // findViewHolderForAdapterPosition does not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Start.settle();
    }

    @Test
    public void mapsTabSearchFindsMapsAndFoldersWithoutAccentsAndOpensThem() throws Exception {
        RootViewActivity root = startApp();
        Map map = TestMaps.importMap();
        map.title = "Zürich Altstadt";
        map.update();
        MapFolder folder = (MapFolder) MapFolder.getMapListRootFolder().createNewSubFolder("Zürich Touren");

        SearchFragment search = openSearch(root);
        // The features header is always followed by the goto row. The history header closes the
        // results and is followed by the query just submitted.
        String features = "# " + root.getString(R.string.search_feature_result_header) + ", goto";
        String history = "# " + root.getString(R.string.search_history_result_header);
        // ZURICH matches Zürich in both the folder and the map title, and each group's header
        // carries its count. History keeps the query as typed.
        assertEquals("[# Folders (1), folder Zürich Touren, # Maps (1), map Zürich Altstadt, " + features + ", " + history + ", history ZURICH]",
                submit(search, "ZURICH").toString());

        tap(search, "map Zürich Altstadt");
        // Opening a map must start the map viewer for a result, carrying the map's id.
        Intent viewer = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(ViewMapActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(map.mapId, viewer.getSerializableExtra("MAP_ID"));

        // a folder opens in the map list, and the search closes
        tap(search, "folder Zürich Touren");
        assertFalse(root.isShowingSearch());
        assertEquals(folder.folderId, MapFolder.getCurrentMapFolder().folderId);
    }

    @Test
    public void layersTabSearchFindsLayersThenTheirFeaturesAndOpensALayer() throws Exception {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Hütten");
        PlacemarkFolder huts = FeatureTestSupport.rootLayer("Hütten");
        // Two placemarks, of which only Hüttenweg matches the later query.
        com.Allabex.Model.Placemark way = FeatureTestSupport.addPlacemark(root, huts, 47.1, 8.4, "Hüttenweg");
        FeatureTestSupport.addPlacemark(root, huts, 47.2, 8.5, "Brunnen");

        String history = "# " + root.getString(R.string.search_history_result_header);
        String features = "# " + root.getString(R.string.search_feature_result_header) + ", goto";
        SearchFragment search = openSearch(root);
        // The Layers tab lists matching layers only; features appear only after goto.
        assertEquals("[# Layers (1), layer Hütten, " + features + ", " + history + ", history hutten]", submit(search, "hutten").toString());

        // a layer opens in the Layers tab, and the search closes
        tap(search, "layer Hütten");
        assertFalse(root.isShowingSearch());
        // folderDecorator is read by reflection, and its getCurrentFolder is also invoked
        // reflectively.
        Object folders = field(FeatureTestSupport.layersFragment(root), "folderDecorator");
        assertEquals(huts.folderId, ((com.Allabex.Model.Folder) folders.getClass().getMethod("getCurrentFolder").invoke(folders)).folderId);

        // "search features" lists the matching features under their layer's name
        search = openSearch(root);
        submit(search, "HUTTEN");
        tap(search, "goto");
        // Brunnen is left out, and the history header still closes the list.
        assertEquals("[# Hütten, feature Hüttenweg, " + history + "]", shown(search).toString());

        // a feature on no map opens in the feature editor
        tap(search, "feature Hüttenweg");
        Intent editor = shadowOf(root).getNextStartedActivity();
        assertEquals(com.Allabex.Features.EditFeatureUI.EditFeatureActivity.class.getName(), editor.getComponent().getClassName());
        // The editor must receive a list holding only this feature's id.
        assertEquals("[" + way.geometryFeatureId + "]", editor.getStringArrayListExtra(
                com.Allabex.Features.EditFeatureUI.EditFeatureFragment.FEATURE_ID_TAG_LIST).toString());
    }

    @Test
    public void historyIsKeptPerTabUpToTenEntriesAndClearedInSettings() throws Exception {
        RootViewActivity root = startApp();
        SearchFragment search = openSearch(root);
        // Eleven queries are submitted, from place 0 to place 10.
        for (int i = 0; i < 11; i++) {
            submit(search, "place " + i);
        }
        // An empty query that is not submitted shows the history instead of results.
        searchView(search).setQuery("", false);
        Start.settle();
        List<String> history = shown(search);
        assertEquals(history.toString(), 11, history.size());  // the header and the ten newest
        // The newest entry must be among them.
        assertTrue(history.contains("history place 10"));

        // a tapped entry is searched again
        tap(search, "history place 7");
        // Tapping an entry puts its text back into the search view.
        assertEquals("place 7", searchView(search).getQuery().toString());

        // the Layers tab keeps a history of its own
        root.onSupportNavigateUp();
        Start.settle();
        List<Runnable> held = new ArrayList<>();
        // While the Layers tab is being selected, AsyncTasks go to the held list and never run.
        // The finally block restores the normal executor even if the selection throws.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            ((BottomNavigationView) root.findViewById(R.id.root_bottom_nav_bar)).setSelectedItemId(R.id.layer_list_bottom_nav);
            Start.settle();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        search = openSearch(root);
        // The Layers tab starts with only the history header: the maps-tab queries do not appear
        // here.
        assertEquals("[# " + root.getString(R.string.search_history_result_header) + "]", shown(search).toString());
        submit(search, "wells");

        // General settings' "clear search history" drops every tab's history
        shadowOf(root).clickMenuItem(R.id.settings);
        Intent settingsIntent = shadowOf(root).getNextStartedActivityForResult().intent;
        // The settings activity is built from the intent the main screen started, then opened at
        // General settings the same way a user would reach it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragment home = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
        home.findPreference("general_settings").performClick(home.getPreferenceScreen());
        settings.getFragmentManager().executePendingTransactions();
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("GeneralSettingsFragment");
        general.findPreference("clear_history").performClick(general.getPreferenceScreen());
        assertEquals(root.getString(R.string.search_history_cleared), ShadowToast.getTextOfLatestToast());
        // Both the map-list and the feature-list history must end up empty.
        assertTrue(SearchHistory.getHistoryForType(SearchHistory.ESearchHistoryType.eMapListSearch).isEmpty());
        assertTrue(SearchHistory.getHistoryForType(SearchHistory.ESearchHistoryType.eFeatureListSearch).isEmpty());
    }

    /**
     * Reads a private field declared on the target's own runtime class; inherited fields are not
     * found.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}

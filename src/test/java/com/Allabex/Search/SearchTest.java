/*
 * Drives the map screen's search fragment under Robolectric: it opens the test map, adds one
 * placemark to a new top-level layer, submits queries through the fragment's SearchView and reads
 * back what the results adapter holds. Private fields of SearchFragment are read by reflection.
 * Start.settle runs after each query so the results are in place before they are read.
 */
package com.Allabex.Search;

import android.support.v7.widget.SearchView;

import com.Allabex.Model.Map;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.SearchHistory;
import com.Allabex.R;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Placemark;
import com.Allabex.Tools.MapTools;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.Start;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Reads a declared field of SearchFragment by reflection, so the name must match a field of
     * that class exactly; a wrong name throws NoSuchFieldException and fails the test.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = SearchFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The titles of the maps, layers and history entries that the list shows, in order. */
    private static List<String> shown(SearchFragment fragment) throws Exception {
        List<String> titles = new ArrayList<>();
        // Items of any other type are skipped, so the result names only maps, placemarks and
        // history entries, in adapter order.
        for (SearchResultItem item : ((SearchFragmentRecyclerAdapter) field(fragment, "adapter")).items) {
            if (item instanceof Map) {
                titles.add("map " + ((Map) item).title);
            } else if (item instanceof Placemark) {
                titles.add("feature " + ((Placemark) item).title);
            } else if (item instanceof SearchHistory) {
                titles.add("history " + ((SearchHistory) item).searchString);
            }
        }
        return titles;
    }

    /**
     * Sorts a copy so the caller's list keeps its order; used where the test does not pin the
     * order of rows.
     */
    private static String sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy.toString();
    }

    @Test
    public void searchOnTheMapIgnoresAccentsAndCaseAndKeepsSubmittedQueriesAsHistory() throws Exception {
        ViewMapActivity activity = MapTools.openTestMap();
        PlacemarkFolder huts = PlacemarkFolder.createTopLevelLayerOnMap("Hütten", activity.getMap());
        Placemark bridge = new Placemark();
        bridge.title = "Brücke";
        bridge.note = "bei der alten Mühle";
        Location where = new Location("test");
        where.setLatitude(50.005);
        where.setLongitude(10.01);
        // The point lies inside the test map's extent (50.0 to 50.01 N, 10.0 to 10.02 E), so the
        // feature belongs to the opened map.
        Placemark.create(bridge, huts, where, true);

        activity.showSearchFragment();
        Start.settle();
        SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_results);
        SearchView searchView = (SearchView) field(fragment, "searchView");

        // the map screen lists features (found by title or note) and history
        searchView.setQuery("BRUCKE", true);
        Start.settle();
        assertEquals("[feature Brücke, history BRUCKE]", shown(fragment).toString());

        // "muhle" matches the note rather than the title, so the same feature shows; the history
        // now holds both queries, and sorting keeps the check independent of their order.
        searchView.setQuery("muhle", true);
        Start.settle();
        assertEquals("[feature Brücke, history BRUCKE, history muhle]", sorted(shown(fragment)));

        // An empty, unsubmitted query leaves only the history: no feature rows and no entry for
        // the empty string, hence exactly two items.
        searchView.setQuery("", false);
        Start.settle();
        List<String> history = shown(fragment);
        assertEquals(2, history.size());
        assertEquals("[history BRUCKE, history muhle]", sorted(history));
    }
}

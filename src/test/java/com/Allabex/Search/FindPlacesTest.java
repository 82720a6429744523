/*
 * Robolectric tests that drive the search fragment's "find places" action on the test map and
 * check which place results it keeps. They also check the toast it shows and the placemarks and
 * attributes it creates when results are tapped. findPlaces submits a query, triggers the search
 * and polls until the answer arrives. The private adapter and search view are reached through
 * reflection, and places and titles read the results back from the adapter's items.
 */
package com.Allabex.Search;

import android.support.v7.widget.SearchView;

import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.Tools.MapTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FindPlacesTest {

    /** Opens the search on the test map, submits the query and taps "find places". */
    private static SearchFragment findPlaces(ViewMapActivity activity, String query) throws Exception {
        activity.showSearchFragment();
        Start.settle();
        // The fragment is looked up by its container id only after the settle, so the transaction
        // started by showSearchFragment has already run.
        SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_results);
        // searchView is private, so it is read by reflection; setQuery with true also submits the
        // query, as a user pressing search would.
        Field field = SearchFragment.class.getDeclaredField("searchView");
        field.setAccessible(true);
        ((SearchView) field.get(fragment)).setQuery(query, true);
        fragment.onGotoFindPlacesClicked(null);
        String attribution = activity.getString(R.string.open_street_maps_attribution);
        // The loop polls for at most 20 settle rounds. If the attribution header never appears,
        // the loop simply ends and the assertions see whatever items are present, so a stalled
        // search fails an assertion instead of hanging the test.
        for (int round = 0; round < 20 && !done(fragment, attribution); round++) {
            Start.settle();
        }
        return fragment;
    }

    /**
     * Keeps only the place results, in adapter order, and drops headers and any other item types.
     */
    private static List<OpenStreetMapsSearchResult> places(SearchFragment fragment) throws Exception {
        List<OpenStreetMapsSearchResult> list = new ArrayList<>();
        for (SearchResultItem item : adapter(fragment).items) {
            if (item instanceof OpenStreetMapsSearchResult) {
                list.add((OpenStreetMapsSearchResult) item);
            }
        }
        return list;
    }

    /** The search has answered once the list ends with the places attribution. */
    private static boolean done(SearchFragment fragment, String attribution) throws Exception {
        List<SearchResultItem> items = adapter(fragment).items;
        // An empty list counts as not done. Otherwise the last item must be a header whose title
        // equals the attribution text.
        return !items.isEmpty() && items.get(items.size() - 1) instanceof SearchFragment.SearchResultHeader
                && attribution.equals(((SearchFragment.SearchResultHeader) items.get(items.size() - 1)).getTitle());
    }

    private static SearchFragmentRecyclerAdapter adapter(SearchFragment fragment) throws Exception {
        Field field = SearchFragment.class.getDeclaredField("adapter");
        field.setAccessible(true);
        return (SearchFragmentRecyclerAdapter) field.get(fragment);
    }

    /**
     * The TreeMap orders entries by title, so the toString comparisons do not depend on result
     * order; two results with the same title would collapse into one entry.
     */
    private static TreeMap<String, String> titles(SearchFragment fragment) throws Exception {
        TreeMap<String, String> map = new TreeMap<>();
        for (OpenStreetMapsSearchResult r : places(fragment)) {
            map.put(r.mTitle, r.mAddress);
        }
        return map;
    }

    @Test
    public void placesNearTheMapAreFoundAndATappedOneBecomesAPlacemarkInTheOsmResultsLayer() throws Exception {
        ViewMapActivity activity = MapTools.openTestMap();

        // accents and case don't matter; the Vienna café lies outside the map
        SearchFragment fragment = findPlaces(activity, "CAFE");
        // "Cafe am See" sorts first because at index 3 'e' (U+0065) is lower than 'é' (U+00E9).
        assertEquals("{Cafe am See=Seeufer 7, Testdorf, Café Müller=Hauptstraße 3, Testdorf}", titles(fragment).toString());

        // The test relies on exactly two results, so any result not titled Café Müller is taken as
        // the lake café.
        OpenStreetMapsSearchResult muller = null, lake = null;
        for (OpenStreetMapsSearchResult r : places(fragment)) {
            if (r.mTitle.equals("Café Müller")) {
                muller = r;
            } else {
                lake = r;
            }
        }
        fragment.onOsmResultItemClicked(null, muller);
        Start.settle();

        // The layer is found by its name, taken from the osm_results_folder string.
        PlacemarkFolder layer = PlacemarkFolder.getNamedLayerForMap(activity.getMap(), activity.getString(R.string.osm_results_folder));
        List<Placemark> placemarks = layer.getPlacemarks();
        assertEquals(1, placemarks.size());
        Placemark placemark = placemarks.get(0);
        assertEquals("Café Müller", placemark.title);
        TreeMap<String, String> attributes = new TreeMap<>();
        for (Attribute a : Attribute.getAttributesForFolder(layer)) {
            attributes.put(a.name, AttributeValue.getValueForFeatureAttribute(placemark.geometryFeatureId, a.attributeId));
        }
        assertEquals("{Address=Hauptstraße 3, Testdorf, PlaceId=1001, Type=amenity=cafe}", attributes.toString());
        assertNotNull(placemark.icon);
        assertTrue(placemark.icon.url, placemark.icon.url.endsWith("/icons/cafe.png"));

        // a second place in the same layer gets its values under the attributes already there
        fragment.onOsmResultItemClicked(null, lake);
        Start.settle();
        // The count stays at 3 after the second tap, which shows that the existing attributes were
        // reused rather than added again.
        assertEquals(3, Attribute.getAttributesForFolder(layer).size());
        Placemark second = layer.getPlacemarks().get(1);
        assertEquals("Cafe am See", second.title);
        // Index 0 being Address depends on the order getAttributesForFolder returns.
        Attribute address = Attribute.getAttributesForFolder(layer).get(0);
        assertEquals("Address", address.name);
        assertEquals("Seeufer 7, Testdorf", AttributeValue.getValueForFeatureAttribute(second.geometryFeatureId, address.attributeId));
    }

    @Test
    public void noMatchAPlaceOutsideTheMapAndASecondSearchReplacingTheFirst() throws Exception {
        ViewMapActivity activity = MapTools.openTestMap();

        SearchFragment fragment = findPlaces(activity, "Nowhere at all");
        assertTrue(places(fragment).isEmpty());
        // The expected toast is the _d_results format filled with a count of 0.
        assertEquals(String.format(activity.getString(R.string._d_results), 0), ShadowToast.getTextOfLatestToast());

        // the server has a tower, but far from the map
        assertTrue(places(findPlaces(activity, "Far Tower")).isEmpty());

        // two inns share a name; only the one on the map is kept, and it replaces the earlier results
        findPlaces(activity, "cafe");
        // Only the results of this last search are checked, which shows that the cafe results from
        // the previous search were replaced.
        fragment = findPlaces(activity, "gasthof linde");
        assertEquals("{Gasthof Linde=Lindenweg 1, Testdorf}", titles(fragment).toString());
    }
}

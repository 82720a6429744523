/*
 * Filters the app's local data against the text typed into a toolbar search box and shows the
 * matches as sections with header rows in a list: folders, maps, layers and features, plus saved
 * search history. It can also start an OpenStreetMap place search and turn a chosen result into a
 * placemark on the current map. onViewCreated builds the list adapter and onCreateOptionsMenu
 * wires the search box, whose listeners call search(). search() picks a general feature search or
 * a search shaped by displayFlags, builds the result list, and hands it to the adapter.
 * searchQuery, gotoFeatureSearch and currentMap are shared across these calls, and the host must
 * call setCallbackListener before any result can be clicked.
 */
package com.Allabex.Search;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.MapViewUtils;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Folder;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;
import com.Allabex.Model.MapFeature;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.SearchHistory;
import com.Allabex.R;
import com.Allabex.UI.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SearchFragment extends Fragment implements OpenStreetMapsSearch.OsmSearchCompleteListener, SearchHistoryItemViewHolder.HistoryItemClickListener, SearchResultFolderItemViewHolder.FolderItemClickListener, SearchResultGotoFeaturesViewHolder.GotoFeaturesSearchClickListener, SearchResultOsmResultViewHolder.OsmResultItemClickListener, SearchResultsGotoFindPlacesViewHolder.GotoFindPlacesClickListener {
    /**
     * Each flag is a single bit, so flags combine with OR; for example SHOW_MAPS | SHOW_HISTORY is
     * 3. The order of sections on screen is fixed by buildResults, not by the flag values, which
     * is why SHOW_GOTO_FIND_PLACES (16) can be declared last.
     */
    public static final int SHOW_HISTORY = 1;
    public static final int SHOW_MAPS = 2;
    public static final int SHOW_MAP_FOLDERS = 4;
    public static final int SHOW_GOTO_MAP_FEATURES = 8;
    public static final int SHOW_MAP_FEATURES = 32;
    public static final int SHOW_MAP_LAYERS = 64;
    public static final int SHOW_GOTO_FIND_PLACES = 16;

    /**
     * This is used without a null check in openItem, notifySearchBack and onPlacemarkCreated, so
     * it has to be set through setCallbackListener before the user can interact.
     */
    private ISearchableActivity callbackListener;
    private SearchFragmentRecyclerAdapter adapter;
    /**
     * Kept so that starting a new find-places request can cancel one that is still running.
     */
    private OpenStreetMapsSearch findPlacesSearch = null;

    /**
     * Starts as history only. It is replaced by the layout attribute in onInflate or by
     * setDisplayFlags.
     */
    private int displayFlags = SHOW_HISTORY;
    /**
     * Holds the last text passed to a search method. The add*Results methods filter against it,
     * and it is saved under "CURRENT_SEARCH_QUERY_KEY" across recreation.
     */
    private String searchQuery = "";
    private SearchView searchView;
    private SearchHistory.ESearchHistoryType historyType = SearchHistory.ESearchHistoryType.eMapListSearch;

    /**
     * A null value means layers and features are searched across every stored record; a map limits
     * them to that map or its collection. A map is also needed before a find-places result can
     * become a placemark.
     */
    private Map currentMap = null;
    private MapViewUtils.Bounds<MapPoint> findPlacesBoundary;
    /**
     * When true, search() uses searchGeneral and saveHistory records under eGeneralSearch. It is
     * set by the goto-features row and cleared when the fragment is hidden.
     */
    private boolean gotoFeatureSearch = false;

    RecyclerView recyclerView = null;
    /**
     * Held so onPause can cancel a placemark creation that is still running; onPlacemarkCreated
     * clears it.
     */
    OpenStreetMapsSearchResult.CreatePlacemarkOnMapAsyncTask createPlacemarkTask = null;

    /**
     * Both strings have their accents stripped before a case-insensitive contains test, so "Café"
     * matches "cafe". With commons-lang an empty query matches any non-null text, and a null title
     * never matches.
     */
    public static boolean containsIgnoreCaseAndAccent(String str, String strToSearch) {
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(org.apache.commons.lang3.StringUtils.stripAccents(str), org.apache.commons.lang3.StringUtils.stripAccents(strToSearch));
    }

    /**
     * The displayFlags parameter hides the field, so searchGeneral can pass its own set. Each
     * section is checked with a bit mask, and sections always come out as folders, maps, layers,
     * goto-features row, features, find-places row, then history. For example, flags 3 yield a
     * maps header and its maps, followed by a history header and the history.
     */
    @SuppressWarnings("RedundantTypeArguments")
    private List<SearchResultItem> buildResults(int displayFlags, boolean useFeatureHeaders, SearchHistory.ESearchHistoryType historyType) {
        List<SearchResultItem> resultsList = new ArrayList<SearchResultItem>();

        if((displayFlags & SHOW_MAP_FOLDERS) == SHOW_MAP_FOLDERS) {
            addFolderResults(resultsList);
        }

        if((displayFlags & SHOW_MAPS) == SHOW_MAPS) {
            addMapResults(resultsList);
        }

        if((displayFlags & SHOW_MAP_LAYERS) == SHOW_MAP_LAYERS) {
            addLayerResults(resultsList);
        }

        if((displayFlags & SHOW_GOTO_MAP_FEATURES) == SHOW_GOTO_MAP_FEATURES) {
            // Unlike the other sections, this one does not depend on the query: it is always one
            // header plus one row that switches into feature search.
            String headerString = getActivity().getString(R.string.search_feature_result_header);
            resultsList.add(new SearchResultHeader(headerString));
            resultsList.add(new SearchResultGotoFeaturesItem(getActivity()));
        }

        if((displayFlags & SHOW_MAP_FEATURES) == SHOW_MAP_FEATURES) {
            addFeatureResults(resultsList, useFeatureHeaders);
        }

        if((displayFlags & SHOW_GOTO_FIND_PLACES) == SHOW_GOTO_FIND_PLACES) {
            String headerString = getActivity().getString(R.string.find_places_header);
            resultsList.add(new SearchResultHeader(headerString));
            resultsList.add(new SearchResultsGotoFindPlacesItem(getActivity()));
        }

        if((displayFlags & SHOW_HISTORY) == SHOW_HISTORY) {
            addHistoryResults(resultsList, historyType);
        }

        return resultsList;
    }

    /**
     * Loads every map from the database and keeps those whose title matches searchQuery. The
     * header is still added when nothing matches, showing a count of 0.
     */
    @SuppressWarnings("RedundantTypeArguments")
    private void addMapResults(List<SearchResultItem> resultsList) {
        List<SearchResultItem> mapsList = new ArrayList<SearchResultItem>();

        List<Map> totalMapsList = DatabaseHelper.getAll(Map.class);
        if(totalMapsList != null) {
            for(Map map:totalMapsList) {
                if(containsIgnoreCaseAndAccent(map.title,searchQuery)) {
                    mapsList.add(map);
                }
            }
        }

        // The header format takes the match count; with 3 matching maps it is formatted with 3.
        String headerString = String.format(getActivity().getString(R.string.search_map_result_header),mapsList.size());
        resultsList.add(new SearchResultHeader(headerString));
        resultsList.addAll(mapsList);
    }

    /**
     * Where the candidate layers come from depends on currentMap: with no map, every stored layer;
     * with a map in a collection, the layers of each map in that collection joined together;
     * otherwise only the current map's layers. Null lists are skipped, and the header with its
     * count is always added.
     */
    @SuppressWarnings("RedundantTypeArguments")
    private void addLayerResults(List<SearchResultItem> resultsList) {
        List<SearchResultItem> layerList;

        List<PlacemarkFolder> totalLayersList;
        if(currentMap==null) {
            totalLayersList = DatabaseHelper.getAll(PlacemarkFolder.class);
        } else {
            totalLayersList = new ArrayList<PlacemarkFolder>();
            // A null return falls back below to the current map's own layers.
            List<Map> mapsInCollection = MapCollections.mapsInCollection(currentMap);
            if(mapsInCollection!=null) {
                for(Map map:mapsInCollection) {
                    List<PlacemarkFolder> layersForMap = PlacemarkFolder.getAllLayersForMap(map);
                    if(layersForMap!=null) {
                        totalLayersList.addAll(layersForMap);
                    }
                }
            } else {
                totalLayersList = PlacemarkFolder.getAllLayersForMap(currentMap);
            }
        }


        layerList = new ArrayList<SearchResultItem>();
        if(totalLayersList!=null) {
            for(PlacemarkFolder layer:totalLayersList) {
                if(containsIgnoreCaseAndAccent(layer.title,searchQuery)) {
                    layerList.add(layer);
                }
            }
        }


        String headerString =  String.format(getActivity().getString(R.string.search_layer_result_header),layerList.size());
        resultsList.add(new SearchResultHeader(headerString));
        resultsList.addAll(layerList);
    }

    /**
     * A plain section-title row; its HEADER_ITEM_TYPE lets the adapter tell it apart from data
     * rows.
     */
    class SearchResultHeader implements SearchResultItem {
        private String title;
        SearchResultHeader(String title) {
            this.title = title;
        }
        public String getTitle() {
            return title;
        }

        @Override
        public int getSearchResultItemType() {
            return HEADER_ITEM_TYPE;
        }
    }

    /**
     * The row typed GOTO_FEATURES_ITEM_TYPE; its title and subtitle are read from string resources
     * when it is built.
     */
    class SearchResultGotoFeaturesItem implements SearchResultItem {
        String title;
        String subtitle;

        SearchResultGotoFeaturesItem(Context context) {
            this.title = context.getString(R.string.goto_feature_search_item);
            this.subtitle = context.getString(R.string.goto_feature_search_subtitle);
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        @Override
        public int getSearchResultItemType() {
            return GOTO_FEATURES_ITEM_TYPE;
        }
    }

    /**
     * The row typed GOTO_FIND_PLACES_ITEM_TYPE; its text is read from string resources when it is
     * built.
     */
    class SearchResultsGotoFindPlacesItem  implements SearchResultItem {
        String title;
        String subtitle;

        SearchResultsGotoFindPlacesItem(Context context) {
            this.title = context.getString(R.string.goto_feature_search_item);
            this.subtitle = context.getString(R.string.find_places_subtitle);
        }

        @Override
        public int getSearchResultItemType() {
            return GOTO_FIND_PLACES_ITEM_TYPE;
        }
    }

    /**
     * Gathers placemarks, then lines and polygons, keeping those accepted by matchesFeature. They
     * are then shown either as one section per layer or as one flat section with a count.
     */
    @SuppressWarnings("RedundantTypeArguments")
    private void addFeatureResults(List<SearchResultItem> resultsList, boolean useFeatureHeaders) {
        List<SearchResultItem> totalItemList = new ArrayList<SearchResultItem>();

        Folder.FolderItemsByType mapGeometricFeatures = new Folder.FolderItemsByType();

        List<Map> mapsInCollection = null;
        if(currentMap!=null) {
            mapsInCollection = MapCollections.mapsInCollection(currentMap);
        }

        // With a current map, features come from the whole collection when the map belongs to one,
        // and otherwise from that map's id. With no map, mapGeometricFeatures stays empty and the
        // database-wide queries below are used.
        if(currentMap!=null) {
            if(mapsInCollection != null) {
                mapGeometricFeatures = MapCollections.getAllFeaturesForMapCollection(currentMap);
            } else {
                mapGeometricFeatures = GeometryFeature.getAllGeometryFeaturesForMapId(currentMap.mapId);
            }
        }

        List<Placemark> placemarks;
        if(currentMap==null) {
            placemarks = DatabaseHelper.getAll(Placemark.class);
        } else {
            placemarks = mapGeometricFeatures.mPlacemarks;
        }
        if(placemarks!=null) {
            for(Placemark placemark:placemarks) {
                if (matchesFeature(placemark)) {
                    totalItemList.add(placemark);
                }
            }
        }

        // Starts as an empty list so the addAll calls work. When there is no map it is replaced by
        // the database result, which may be null, hence the check that follows.
        List<MapFeatureGeometry> geometries = new ArrayList<MapFeatureGeometry>();
        if(currentMap==null) {
            geometries = DatabaseHelper.getAll(MapFeatureGeometry.class);
        } else {
            geometries.addAll(mapGeometricFeatures.mLines);
            geometries.addAll(mapGeometricFeatures.mPolygons);
        }
        if(geometries!=null) {
            for(MapFeatureGeometry result:geometries) {
                if(matchesFeature(result)) {
                    totalItemList.add(result);
                }
            }
        }

        // Groups matches by the id of their layer, and features with no layer are left out.
        // Because a HashMap is used, the order of the layer sections is not defined. Within a
        // layer, items keep the order they were gathered in: placemarks, then lines, then
        // polygons. If no feature has a layer, nothing at all is added.
        if(useFeatureHeaders) {
            java.util.Map<UUID, List<SearchResultItem>> featuresGroupedByLayer = new HashMap<>();
            for(SearchResultItem result:totalItemList) {
                PlacemarkFolder layer = PlacemarkFolder.getLayerForMapFeature((FolderItem) result);
                if(layer != null) {
                    List<SearchResultItem> layerItems = featuresGroupedByLayer.get(layer.folderId);
                    if(layerItems == null) {
                        layerItems = new ArrayList<>();
                        featuresGroupedByLayer.put(layer.folderId,layerItems);
                    }

                    if(result instanceof Placemark) {
                        layerItems.add(result);
                    } else if(result instanceof MapFeatureGeometry) {
                        layerItems.add(result);
                    }
                }
            }

            if(featuresGroupedByLayer.size() > 0 ) {
                String headerStringFormat = getActivity().getString(R.string.feature_search_header);

                for(java.util.Map.Entry<UUID, List<SearchResultItem>> entry:featuresGroupedByLayer.entrySet()) {
                    // The layer is reloaded by id to get its title for the header, and a layer
                    // that cannot be found is skipped along with its items.
                    PlacemarkFolder layer = DatabaseHelper.getForId(PlacemarkFolder.class,entry.getKey());
                    if(layer!=null) {
                        String headerTitle = String.format(headerStringFormat,layer.title);
                        List<SearchResultItem> layerResults = entry.getValue();
                        resultsList.add(new SearchResultHeader(headerTitle));
                        resultsList.addAll(layerResults);
                    }
                }
            }
        } else {
            // One flat section whose header carries the total number of matching features.
            String headerString = String.format(getActivity().getString(R.string.search_feature_result_this_map_header),totalItemList.size());
            resultsList.add(new SearchResultHeader(headerString));
            resultsList.addAll(totalItemList);
        }
    }

    /**
     * Called from the Cancel button. Only the dialog is dismissed; the other parameters are
     * ignored.
     */
    private static void dismissDialog(AlertDialog alertDialog, DialogInterface dialogInterface, int i) {
        alertDialog.dismiss();
    }

    /**
     * Loads the saved history for the given type with no query filtering. The header is added even
     * when there is no history.
     */
    private void addHistoryResults(List<SearchResultItem> resultsList, SearchHistory.ESearchHistoryType type) {
        List<SearchResultItem> historyList = new ArrayList<>();

        List<SearchHistory> historyResultList = SearchHistory.getHistoryForType(type);
        if(historyResultList!=null) {
            historyList.addAll(historyResultList);
        }

        String headerString = getActivity().getString(R.string.search_history_result_header);
        resultsList.add(new SearchResultHeader(headerString));
        resultsList.addAll(historyList);
    }

    /**
     * Root folders are skipped, and only folders whose title matches searchQuery are kept. The
     * header shows their count, even when that count is 0.
     */
    private void addFolderResults(List<SearchResultItem> resultsList) {
        List<MapFolder> totalFolderList = DatabaseHelper.getAll(MapFolder.class);
        List<SearchResultItem> folderList = new ArrayList<>();
        if(totalFolderList!=null) {
            for(MapFolder mapFolder:totalFolderList) {
                if(mapFolder.isRoot) {continue;}
                if(containsIgnoreCaseAndAccent(mapFolder.title,searchQuery)) {
                    folderList.add(mapFolder);
                }
            }
        }

        String headerString = String.format(getActivity().getString(R.string.search_folder_result_header),folderList.size());
        resultsList.add(new SearchResultHeader(headerString));
        resultsList.addAll(folderList);
    }

    /**
     * Reads displayFlags from the layout attribute, where a missing, zero or negative value falls
     * back to SHOW_HISTORY, and recycles the TypedArray afterwards. The Activity overload below
     * does the same work, so both must be changed together.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchFragment, 0, 0);
        displayFlags = a.getInteger(R.styleable.SearchFragment_displayFlags,0);
        if(displayFlags<=0) {
            displayFlags = SHOW_HISTORY;
        }
        a.recycle();

        if(savedInstanceState!=null) {
            searchQuery = savedInstanceState.getString("CURRENT_SEARCH_QUERY_KEY", ""); //Restore the fragment's state here
        }
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.SearchFragment, 0, 0);
        displayFlags  = a.getInteger(R.styleable.SearchFragment_displayFlags,0);
        if(displayFlags<=0) {
            displayFlags = SHOW_HISTORY;
        }
        a.recycle();

        if(savedInstanceState!=null) {
            searchQuery = savedInstanceState.getString("CURRENT_SEARCH_QUERY_KEY", ""); //Restore the fragment's state here
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(getActivity()==null) {return;}
        inflater.inflate(R.menu.search_fragment_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconified(false);
        // A very large maximum width lets the search box take all the room the toolbar gives it.
        searchView.setMaxWidth(10000);
        searchView.clearFocus();

        searchItem.expandActionView();

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                notifySearchBack();
                // Returning true lets the collapse go ahead after the host has been told.
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                saveHistory(s);
                searchView.clearFocus();
                search(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                search(s);
                return true;
            }
        });

        // An empty query is searched directly, which shows history. A restored query is put back
        // with submit set to true, which fires both the change and the submit listeners and so
        // saves it to history again.
        if(searchQuery.isEmpty()) {
            search(searchQuery);
        } else {
            searchView.setQuery(searchQuery, true);
        }

        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.search_fragment, container, false);

        // Without this, onCreateOptionsMenu is never called and the search box is never set up.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("CURRENT_SEARCH_QUERY_KEY", ""); //Restore the fragment's state here
        }

        return view;
    }

    @Override
    public void onFolderItemClicked(View view, final FolderItem folderItem) {
        if (folderItem instanceof GeometryFeature && !folderItem.isVisible()) {
            final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(R.string.feature_not_visible_title)
                    .setMessage(R.string.feature_not_visible_message)
                    .setIcon(R.drawable.warningyellow)
                    .create();

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(alertDialog, dialog, which);
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmShowFeature(folderItem, dialog, which);
                }
            });
            alertDialog.show();
        } else {
            openItem(folderItem);
        }
    }

    /**
     * Marks the feature visible and saves that change before opening it.
     */
    private void confirmShowFeature(FolderItem folderItem, DialogInterface dialog, int which) {
        GeometryFeature geometryFeature = (GeometryFeature) folderItem;
        geometryFeature.isVisible = true;
        geometryFeature.update(true);

        openItem(folderItem);
    }

    /**
     * Saves the current query to history, then hands the item to the host according to its type.
     * Opening a folder or layer also sends a back action to leave search, but opening a map or
     * feature does not. An item of any other type only saves history.
     */
    private void openItem(FolderItem folderItem) {
        saveHistory(searchQuery);
        if(folderItem instanceof Map) {
            callbackListener.onSearchMapClicked((Map) folderItem);
        } else if(folderItem instanceof MapFolder) {
            callbackListener.onSearchFolderClicked((MapFolder) folderItem);
            notifySearchBack();
        } else if(folderItem instanceof PlacemarkFolder) {
            callbackListener.onSearchFolderClicked((PlacemarkFolder) folderItem);
            notifySearchBack();
        } else if(folderItem instanceof MapFeature) {
            callbackListener.onSearchMapFeatureClicked(folderItem);
        }
    }

    /**
     * Switches later searches into general feature mode and reruns the current query right away,
     * so the list changes with no new typing.
     */
    @Override
    public void onGotoFeatureSearchClicked(View view) {
        gotoFeatureSearch = true;

        search(searchQuery);
    }

    /**
     * selectedItems is never filled, so the array passed to the search is always empty. A previous
     * request is cancelled first, and the list is replaced by a single "searching" header until
     * onOsmSearchCompleteListener delivers results.
     */
    @Override
    public void onGotoFindPlacesClicked(View view) {
        java.util.Map<String,String> selectedItems = new HashMap<>();
        
        if(findPlacesSearch!=null) {
            findPlacesSearch.cancel();
        }
        findPlacesSearch = new OpenStreetMapsSearch(this,searchQuery,selectedItems.values().toArray(new String[0]),currentMap,findPlacesBoundary);
        findPlacesSearch.start();

        String searchingHeader = String.format(getActivity().getString(R.string.searching_message),searchQuery);
        SearchResultHeader header = new SearchResultHeader(searchingHeader);
        List<SearchResultItem> loadingItem = new ArrayList<>();
        loadingItem.add(header);

        adapter.updateList(loadingItem,searchQuery);
    }

    /**
     * Hiding empties the list and resets feature mode, so the next time it is shown it starts in
     * the mode set by displayFlags. Showing runs an empty search, which lists history only if
     * SHOW_HISTORY is set, and reports an analytics event.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden) {
            adapter.items.clear();
            adapter.notifyDataSetChanged();
            gotoFeatureSearch = false;
        } else {
            search("");
            AnalyticEvents.Companion.reportInAppSearch();
        }
    }

    /**
     * Submitting the history text fires both listeners, so it is searched and saved to history
     * once more.
     */
    @Override
    public void onHistoryItemClicked(View view, SearchHistory item) {
        searchView.setQuery(item.searchString, true);
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Does nothing without a current map. The creation task runs on the thread pool executor
     * rather than AsyncTask's serial default.
     */
    @Override
    public void onOsmResultItemClicked(View view, OpenStreetMapsSearchResult item) {
        if(currentMap==null){return;}
        createPlacemarkTask = item.getCreatePlacemarkAsyncTask(currentMap, placemark -> onPlacemarkCreated(placemark));
        createPlacemarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called when the creation task finishes; a null placemark means creation failed and shows a
     * short message.
     */
    private void onPlacemarkCreated(Placemark placemark) {
        if(placemark==null) {
            Toast.makeText(getActivity(),getString(R.string.osm_create_failed),Toast.LENGTH_SHORT).show();
        }
        callbackListener.onSearchMapFeatureClicked(placemark);
        createPlacemarkTask = null;
    }

    /**
     * Results come first and the attribution header is added last. A message with the count, which
     * is always 0 at that point, appears only when nothing was found.
     */
    @Override
    public void onOsmSearchCompleteListener(String searchTerms, ArrayList<OpenStreetMapsSearchResult> items) {
        List<SearchResultItem> adapterUpdateList = new ArrayList<>();
        adapterUpdateList.addAll(items);

        String attributionHeader = getActivity().getString(R.string.open_street_maps_attribution);
        adapterUpdateList.add(new SearchResultHeader(attributionHeader));

        adapter.updateList(adapterUpdateList,searchTerms);

        if(items.size() == 0) {
            String toastMessage = String.format(getActivity().getString(R.string._d_results),items.size());
            Toast.makeText(getActivity(),toastMessage,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels any pending placemark creation, with interruption, so it does not finish after the
     * fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(createPlacemarkTask !=null){createPlacemarkTask.cancel(true);}
    }

    /**
     * Passes this fragment for each of the five click-listener roles the adapter needs. The
     * adapter must exist before any search runs, because every search method ends in
     * adapter.updateList.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        adapter = new SearchFragmentRecyclerAdapter(getActivity(),this, this, this,this, this);
        recyclerView.setLayoutManager(new LinearLayoutManagerSmoothScroller(getActivity()));
        // vertical list dividers
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        if(savedInstanceState!=null) {
            searchQuery = savedInstanceState.getString("CURRENT_SEARCH_QUERY_KEY", ""); //Restore the fragment's state here
        }
    }


    private void notifySearchBack() {
        callbackListener.onBackDuringSearch();
    }

    /**
     * Saves the query so that onInflate, onCreateView and onViewCreated can read it back after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("CURRENT_SEARCH_QUERY_KEY",searchQuery);
    }

    /**
     * Of displayFlags, this checks only the history bit. A non-empty query searches features,
     * grouped into sections by layer, and appends general-search history; an empty query shows
     * that history alone.
     */
    private void searchGeneral(String s) {
        SearchHistory.ESearchHistoryType type = SearchHistory.ESearchHistoryType.eGeneralSearch;
        searchQuery = s;
        List<SearchResultItem> resultsList = new ArrayList<SearchResultItem>();
        if(s.equals("")) {
            if((displayFlags & SHOW_HISTORY) == SHOW_HISTORY) {
                addHistoryResults(resultsList, type);
            }
        } else {
            resultsList = buildResults(SHOW_MAP_FEATURES | SHOW_HISTORY, true, type);
        }

        adapter.updateList(resultsList,searchQuery);
    }

    /**
     * The mode flag picks between feature-only searching and searching shaped by displayFlags.
     */
    private void search(String s) {
        if(gotoFeatureSearch) {
            searchGeneral(s);
        } else {
            searchByHistoryType(s);
        }
    }

    /**
     * An empty query gives history only, or an empty list when SHOW_HISTORY is not set. Any other
     * text builds every section enabled in displayFlags, with features in one flat section.
     */
    private void searchByHistoryType(String s) {
        searchQuery = s;
        List<SearchResultItem> resultsList = new ArrayList<SearchResultItem>();
        if(s.equals("")) {
            if((displayFlags & SHOW_HISTORY) == SHOW_HISTORY) {
                addHistoryResults(resultsList, historyType);
            }
        } else {
            resultsList = buildResults(displayFlags, false, historyType);
        }

        adapter.updateList(resultsList,searchQuery);
    }

    public void setCallbackListener(ISearchableActivity callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * Takes effect on the next search; the current list is not rebuilt.
     */
    public void setCurrentMap(Map currentMap) {
        this.currentMap = currentMap;
    }

    /**
     * The area is passed to the next find-places search that starts.
     */
    public void setFindPlacesSeachBoundary(MapViewUtils.Bounds<MapPoint> boundary){
        this.findPlacesBoundary = boundary;
    }

    public void setHistoryType(SearchHistory.ESearchHistoryType historyType) {
        this.historyType = historyType;
    }

    /**
     * Checks the title, then the note. Only when neither matches are the feature's attribute
     * values loaded from the database and tested one by one, stopping at the first hit. For
     * example, query "quer" fails on the title "Oak" but matches through an attribute value
     * "Quercus".
     */
    private boolean matchesFeature(GeometryFeature feature) {
        boolean matchesSearch = containsIgnoreCaseAndAccent(feature.title, searchQuery) || containsIgnoreCaseAndAccent(feature.note, searchQuery);

        if(!matchesSearch){
            List<AttributeValue> featureValues = AttributeValue.getValuesForFeatureId(feature.geometryFeatureId);
            for(AttributeValue attributeValue:featureValues){
                if(containsIgnoreCaseAndAccent(attributeValue.getValue(), searchQuery)){
                    matchesSearch = true;
                    break;
                }
            }
        }

        return matchesSearch;
    }

    /**
     * In feature mode, history is stored as general search so it stays apart from the history of
     * the configured type.
     */
    private void saveHistory(String searchString) {
        SearchHistory.ESearchHistoryType type = historyType;
        if(gotoFeatureSearch) {
            type = SearchHistory.ESearchHistoryType.eGeneralSearch;
        }
        SearchHistory.updateHistory(searchString, type);
    }

    /**
     * Takes effect on the next search. Unlike onInflate, 0 is kept as it is, so a non-empty query
     * then builds an empty list.
     */
    public void setDisplayFlags(int displayFlags) {
        this.displayFlags = displayFlags;
    }
}

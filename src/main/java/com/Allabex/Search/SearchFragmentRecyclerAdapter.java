/*
 * Feeds the search screen's RecyclerView from one mixed list of SearchResultItem objects: section
 * headers, folder items, search history entries, OpenStreetMap results and two kinds of "go to"
 * rows. getItemViewType reports each item's own type code. onCreateViewHolder maps that code to a
 * layout and to a view holder wired to one of the five click listeners given at construction.
 * onBindViewHolder then picks the binding by the item's runtime class. The item list and the query
 * text are shared state that updateList replaces together; the query drives highlighting and the
 * match lookup for geometry features.
 */
package com.Allabex.Search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.SearchHistory;
import com.Allabex.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFragmentRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context = null;

    /**
     * Package-visible and changed in place by updateList; RecyclerView positions index straight
     * into this list, so changing it without a notify call leaves the view's idea of positions
     * stale.
     */
    List<SearchResultItem> items = new ArrayList<>();
    /**
     * Last query passed to updateList, empty until the first call; folder and "go to" rows read it
     * on every bind for highlighting and matching.
     */
    private String searchText = "";
    private SearchResultFolderItemViewHolder.FolderItemClickListener folderItemClickListener = null;
    private SearchHistoryItemViewHolder.HistoryItemClickListener historyItemClickListener = null;
    private SearchResultGotoFeaturesViewHolder.GotoFeaturesSearchClickListener gotoFeaturesClickListener = null;
    private SearchResultsGotoFindPlacesViewHolder.GotoFindPlacesClickListener gotoFindPlacesClickListener = null;
    private SearchResultOsmResultViewHolder.OsmResultItemClickListener osmResultClickListener = null;

    /**
     * Keeps the listeners so onCreateViewHolder can hand each new holder the one for its row kind;
     * the context is kept for string resources and colours used while binding.
     */
    SearchFragmentRecyclerAdapter(Context context,
                                  SearchResultFolderItemViewHolder.FolderItemClickListener folderItemClickListener,
                                  SearchHistoryItemViewHolder.HistoryItemClickListener historyItemClickListener,
                                  SearchResultGotoFeaturesViewHolder.GotoFeaturesSearchClickListener gotoFeaturesClickListener,
                                  SearchResultsGotoFindPlacesViewHolder.GotoFindPlacesClickListener gotoFindPlacesClickListener,
                                  SearchResultOsmResultViewHolder.OsmResultItemClickListener osmResultClickListener
                                  ) {
        super();

        this.context = context;
        this.folderItemClickListener = folderItemClickListener;
        this.historyItemClickListener = historyItemClickListener;
        this.gotoFeaturesClickListener = gotoFeaturesClickListener;
        this.gotoFindPlacesClickListener = gotoFindPlacesClickListener;
        this.osmResultClickListener = osmResultClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The code comes from the item itself, so the code an item reports must agree with the
        // holder its class is bound with in onBindViewHolder, otherwise the cast there throws
        // ClassCastException.
        return items.get(position).getSearchResultItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets each layout take LayoutParams from the
        // RecyclerView while leaving attachment to RecyclerView itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = null;

        switch (viewType)
        {
            case SearchResultItem.FOLDER_ITEM_TYPE:
                // Folder, "go to" and OpenStreetMap rows share this one layout with a title and a
                // type line; only the holder class differs, and with it binding and click
                // handling.
                view = inflater.inflate(R.layout.search_results_map_item_view, parent, false);
                return new SearchResultFolderItemViewHolder(view, folderItemClickListener);

            case SearchResultItem.HEADER_ITEM_TYPE:
                view = inflater.inflate(R.layout.search_results_header_item, parent, false);
                return new SearchResultHeaderViewHolder(view);

            case SearchResultItem.HISTORY_ITEM_TYPE:
                view = inflater.inflate(R.layout.search_history_item_view, parent, false);
                return new SearchHistoryItemViewHolder(view, historyItemClickListener);

            case SearchResultItem.GOTO_FEATURES_ITEM_TYPE:
                view = inflater.inflate(R.layout.search_results_map_item_view, parent, false);
                return new SearchResultGotoFeaturesViewHolder(view, gotoFeaturesClickListener);

            case SearchResultItem.GOTO_FIND_PLACES_ITEM_TYPE:
                view = inflater.inflate(R.layout.search_results_map_item_view, parent, false);
                return new SearchResultsGotoFindPlacesViewHolder(view, gotoFindPlacesClickListener);
            case SearchResultItem.FIND_PLACES_ITEM_TYPE:
                view = inflater.inflate(R.layout.search_results_map_item_view, parent, false);
                return new SearchResultOsmResultViewHolder(view, osmResultClickListener);

            // FEATURE_ITEM_TYPE has no case of its own and falls through to here, as does any
            // unknown code.
            default:
                Toast.makeText(context, "Only maps Implemented", Toast.LENGTH_SHORT).show();
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchResultItem item = items.get(position);

        // Binding dispatches on the item's class, not on the holder's view type, and casts the
        // holder to match; the checks run in this order, and an item matching none of them is left
        // unbound.
        if (item instanceof SearchFragment.SearchResultHeader)
        {
            SearchFragment.SearchResultHeader header = (SearchFragment.SearchResultHeader) item;
            SearchResultHeaderViewHolder headerViewHolder = (SearchResultHeaderViewHolder) holder;
            headerViewHolder.bindHeader(header);
        }
        else if (item instanceof FolderItem)
        {
            FolderItem folderItem = (FolderItem) item;
            SearchResultFolderItemViewHolder mapItemViewHolder = (SearchResultFolderItemViewHolder) holder;

            // Stays empty for folder item kinds that have no case below, so highlightMatch then
            // works on an empty title.
            String mapTitleText = "";

            String searchText = this.searchText;

            Context context = this.context;

            // Stored on the holder so its click handler can pass the bound item on to the
            // listener.
            mapItemViewHolder.folderItem = folderItem;

            switch (folderItem.getFolderItemType()) {
                case eFolderItemMap:
                    mapTitleText = ((Map) folderItem).title;
                    mapItemViewHolder.showType(context.getString(R.string.map));
                    break;
                case eFolderItemMapFolder:
                    mapTitleText = ((MapFolder) folderItem).title;
                    mapItemViewHolder.showType(context.getString(R.string.folder));
                    break;
                case eFolderItemPlacemarkFolder:
                    mapTitleText = ((PlacemarkFolder) folderItem).title;
                    mapItemViewHolder.showType(context.getString(R.string.layer));
                    break;
                case eFolderItemLine:
                case eFolderItemPolygon:
                case eFolderItemPlacemark:
                    GeometryFeature geometryFeature = (GeometryFeature) folderItem;
                    mapTitleText = geometryFeature.title;

                    // findMatches returns a label and a value for the first field that contains
                    // the query, so exactly two entries means a labelled match. For example, a
                    // note containing "oak" with query "oak" gives the description label and the
                    // note, shown as "label: note". An empty or one-entry list hides the type line
                    // instead.
                    List<String> searchResultMatch = SearchResultFolderItemViewHolder.findMatches(context, geometryFeature, searchText);

                    if (searchResultMatch.size() == 2)
                    {
                        SpannableStringBuilder builder = new SpannableStringBuilder(searchResultMatch.get(0));
                        builder.append(": ");
                        builder.append(SearchResultFolderItemViewHolder.highlightMatch(context, searchResultMatch.get(1), searchText));

                        mapItemViewHolder.showType(builder.toString());
                    }
                    else
                    {
                        // Hidden explicitly because a recycled holder can still show the type line
                        // left over from an earlier item.
                        mapItemViewHolder.typeView.setVisibility(View.GONE);
                    }

                    break;
                default:
            }

            // The title is highlighted for every folder item kind, with the same
            // accent-insensitive lookup used for the match value above.
            SpannableString styledString = SearchResultFolderItemViewHolder.highlightMatch(context, mapTitleText,
                    searchText);

            mapItemViewHolder.titleView.setText(styledString);
        }
        else if (item instanceof SearchHistory)
        {
            SearchHistory history = (SearchHistory) item;
            SearchHistoryItemViewHolder historyItemViewHolder = (SearchHistoryItemViewHolder) holder;
            historyItemViewHolder.bindHistoryItem(history);
        }
        else if (item instanceof SearchFragment.SearchResultGotoFeaturesItem)
        {
            SearchFragment.SearchResultGotoFeaturesItem gotoFeaturesItem = (SearchFragment.SearchResultGotoFeaturesItem) item;
            SearchResultGotoFeaturesViewHolder gotoFeaturesViewHolder = (SearchResultGotoFeaturesViewHolder) holder;
            gotoFeaturesViewHolder.bindGotoFeaturesItem(gotoFeaturesItem, searchText, context);
        }
        else if (item instanceof SearchFragment.SearchResultsGotoFindPlacesItem)
        {
            SearchFragment.SearchResultsGotoFindPlacesItem gotoFindPlacesItem = (SearchFragment.SearchResultsGotoFindPlacesItem) item;
            SearchResultsGotoFindPlacesViewHolder gotoFindPlacesViewHolder = (SearchResultsGotoFindPlacesViewHolder) holder;
            gotoFindPlacesViewHolder.bindGotoFindPlacesItem(gotoFindPlacesItem, searchText, context);
        }
        else if (item instanceof OpenStreetMapsSearchResult)
        {
            OpenStreetMapsSearchResult result = (OpenStreetMapsSearchResult) item;
            SearchResultOsmResultViewHolder osmResultViewHolder = (SearchResultOsmResultViewHolder) holder;
            osmResultViewHolder.bindFindPlacesResult(result);
        }
    }

    /**
     * Replaces the contents of the existing list rather than swapping the reference.
     * ArrayList.addAll copies the element references, so later changes to the caller's list do not
     * reach the adapter; notifyDataSetChanged then asks for a full rebind.
     */
    public void updateList(List<SearchResultItem> newItems, String searchText)
    {
        items.clear();
        items.addAll(newItems);

        notifyDataSetChanged();

        // notifyDataSetChanged only requests a new layout pass, so the binds that follow still
        // read the query stored here.
        this.searchText = searchText;
    }
}

/*
 * Backs the map list screen with a RecyclerView adapter over one folder's contents. updateFolder
 * stores the grouped folder contents and the displayed folder, then refreshItems filters them by
 * the current EFilterOption, sorts them with FolderItemAdapterComparator under the current
 * ESortOption, wraps them in toolbar, rating, folder and trailing rows, and tells the view to
 * redraw. The toolbar row calls back into this adapter through MapListToolbarListener; each
 * callback saves the new option to SharedPreferences and rebuilds the list. Map rows are re-read
 * from the database on every bind and get a ProgressReceiver registered for their import job,
 * tracked in a map that updateFolder empties. updateFolder must run before any refresh or bind,
 * since both read the folder fields it sets.
 */
package com.Allabex.MapList;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Folders.FolderItemViewHolder;
import com.Allabex.Licensing.ActiveMap;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Folder;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.ProductUpdates;
import com.Allabex.R;
import com.Allabex.Tools.Tracks.TrackService;
import com.Allabex.UI.MapListClickableViewHolder;
import com.Allabex.UI.ProgressReceiver;
import com.Allabex.UI.RecyclerViewSelectionSupport;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.GeometryUtils;
import com.Allabex.Utilities.GeometryUtilsMeasurements;
import com.Allabex.Utilities.IconUtils;
import com.Allabex.Utilities.RateUsUtils;
import com.Allabex.Utilities.UnitsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * After a refresh the rows are, in order: the toolbar, an optional rating prompt, the current
 * folder when it is not the root, the filtered and sorted folder contents, and then one message or
 * spacer row. The toolbar view holder is passed this adapter in bind, which routes its sort and
 * filter choices to the MapListToolbarListener methods below.
 */
class MapListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MapListToolbarListener {
    /**
     * Local copy of Map List items used to generate the Recycler View.
     * This Map List has additional metadata beyond what's in the database
     */
    protected List<FolderItem> items = new ArrayList<>();

    /**
     * Dictionary of ProgressBar to receiver used to check if a progress receiver is
     * already registered for a map in the progress update loop.
     */
    protected Map<ProgressBar, ProgressReceiver> progressReceivers = new HashMap<>();
    /**
     * Used to read and write the default SharedPreferences, to look up the LocalBroadcastManager
     * in clearProgressReceivers, and as the context for the rating, toolbar and map rows.
     */
    protected Context context;
    /**
     * Selection is looked up by adapter position in onBindViewHolder, so any change to the row
     * order has to clear it first, as setSortOption and setFilterOption do.
     */
    protected RecyclerViewSelectionSupport selectionSupport;
    /**
     * May be null. When it is null, map rows show only the file size, and the distance sort gets
     * whatever distanceToCurrentLocation returns for a null location.
     */
    protected Location location;

    /**
     * Handed to the map, folder and message view holders when they are created, so their clicks
     * reach the owner of this adapter.
     */
    private MapListClickableViewHolder.MapListViewClickedCallback clickedCallback;
    /**
     * Null until updateFolder is called. addHeaderItems reads isRoot from it, so refreshItems
     * cannot run before the first updateFolder.
     */
    private Folder currentFolder;
    /**
     * The grouped folder contents. rebuildItems draws the rows from these lists, and the toolbar
     * counts are computed from them again on each bind.
     */
    private Folder.FolderItemsByType folderItems;
    /**
     * Read by FolderItemAdapterComparator at compare time, so a change takes effect on the next
     * sortItems call.
     */
    private ESortOption sortOption;
    /**
     * Picks which of the folderItems lists rebuildItems copies into the rows.
     */
    private EFilterOption filterOption;

    /**
     * Leaves the row list empty, so getItemCount returns 0 until updateFolder supplies content.
     */
    MapListRecyclerAdapter(Context context, MapListClickableViewHolder.MapListViewClickedCallback clickedCallback,
                           RecyclerViewSelectionSupport selectionSupport, Location location) {
        this.context = context;
        this.clickedCallback = clickedCallback;
        this.selectionSupport = selectionSupport;
        this.location = location;

        // Set initial sort and filter options from the shared preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference holds the enum constant's name. A missing key defaults to "eName", and a
        // stored string that no constant matches also falls back to eName through toESortOption.
        this.sortOption = ESortOption.toESortOption(sharedPreferences.getString("MAP_LIST_CURRENT_SORT_METHOD", ESortOption.eName.toString()));
        // Parsed the same way as the sort option, falling back to eAllItems when the key is
        // missing or its value is not a constant name.
        this.filterOption = EFilterOption.toEFilterOption(sharedPreferences.getString("MAP_LIST_CURRENT_FILTER_METHOD", EFilterOption.eAllItems.toString()));
    }

    /**
     * Set the current sort option in the class instance and in the SharedPreferences,
     * clear out current selections
     *
     * @param sortOption ESortOption that maps will be sorted by
     */
    private void setSortOption(ESortOption sortOption) {
        // Choices are cleared because selection is tracked by position, and the re-sort that
        // follows moves items to new positions.
        this.sortOption = sortOption;
        selectionSupport.clearChoices();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes the preference asynchronously. The stored name is what the constructor
        // parses back on the next launch.
        sharedPreferences.edit().putString("MAP_LIST_CURRENT_SORT_METHOD", this.sortOption.toString()).apply();
    }

    /**
     * Set the current filter option in the class instance and in the SharedPreferences,
     * clear out current selections
     *
     * @param filterOption EFilterOption that maps will be filtered by
     */
    private void setFilterOption(EFilterOption filterOption) {
        // Cleared for the same reason as in setSortOption: a new filter changes both which items
        // exist and where they sit.
        this.filterOption = filterOption;
        selectionSupport.clearChoices();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("MAP_LIST_CURRENT_FILTER_METHOD", this.filterOption.toString()).apply();
    }

    /**
     * Tell the recycler adapter what the current folder contents are plus
     * which folder we are displaying.
     *
     * @param items         list of items in the folder
     * @param currentFolder folder being displayed
     */
    final void updateFolder(Folder.FolderItemsByType items, Folder currentFolder) {
        // Both folder fields are set before refreshItems runs, because rebuildItems reads
        // folderItems and addHeaderItems reads currentFolder.
        this.currentFolder = currentFolder;
        // Unregisters every receiver bound to the previous folder's rows, so bindMapItem registers
        // fresh ones for the new rows.
        this.clearProgressReceivers();
        this.folderItems = items;
        this.refreshItems();
    }

    /**
     * Empties the rows and refills them from the group lists chosen by filterOption. Every filter
     * except eFolders, eActiveMaps and the default leaves folders out.
     */
    private void rebuildItems() {
        this.items.clear();

        //Based on the filter method set the relevant items in the folder to be displayed
        switch (this.filterOption) {
            case eStoreMaps:
                this.items.addAll(folderItems.mStoreMaps);
                break;
            case eImportedMaps:
                this.items.addAll(folderItems.mCustomMaps);
                break;
            case eFolders:
                this.items.addAll(folderItems.mMapFolders);
                break;
            // Store maps are added before imported maps, but sortItems reorders them afterwards.
            case eAllMaps:
                this.items.addAll(folderItems.mStoreMaps);
                this.items.addAll(folderItems.mCustomMaps);
                break;
            case eActiveMaps:
                // The active filter also brings in every folder, since getMapsByActiveState(true)
                // appends them.
                List<FolderItem> activeMapsInList = this.getMapsByActiveState(true);
                this.items.addAll(activeMapsInList);
                break;
            case eInActiveMaps:
                List<FolderItem> inActiveMapsInList = this.getMapsByActiveState(false);
                this.items.addAll(inActiveMapsInList);
                break;
            default:
                // Reached for eAllItems. The field is assigned the list that call returns rather
                // than filled from it, so the later sorting and header insertion act on that
                // returned list.
                this.items = folderItems.getFolderChildrenAsSingleList();
                break;
        }
    }

    /**
     * Compile all active or all not-active maps and folders from the current folder
     *
     * @param getActiveItems boolean flag that indicates if active or inactive list should be returned
     * @return List of active or not-active maps and folders
     */
    private List<FolderItem> getMapsByActiveState(boolean getActiveItems) {
        // Only store and imported maps are tested. Folders never go through the active check.
        List<com.Allabex.Model.Map> allMaps = new ArrayList<>();
        allMaps.addAll(this.folderItems.mStoreMaps);
        allMaps.addAll(this.folderItems.mCustomMaps);

        List<FolderItem> itemsMatchingActive = new ArrayList<>();
        // When the singleton is null, no map counts as georeferenced. The active list then holds
        // only folders, and the inactive list holds every map.
        MapGeometry mapGeometry = MapGeometry.getInstance();
        for (com.Allabex.Model.Map map : allMaps) {
            // A map only counts as active if it is also georeferenced
            boolean isGeoreferenced = false;
            if (mapGeometry != null) {
                MapGeometry.MapGeometryItem geometryItem = mapGeometry.getGeometryForMap(map);
                if (geometryItem != null && geometryItem.getGeoreferencing() != null) {
                    isGeoreferenced = true;
                }
            }

            boolean isActive = ActiveMap.isActive(map);
            // For one map state the two conditions are complements, so each map lands in exactly
            // one list. For example, an active map with no georeferencing goes to the inactive
            // list. This is why the toolbar's active and inactive counts add up to the map count.
            if (getActiveItems && isActive && isGeoreferenced) {
                itemsMatchingActive.add(map);
            } else if (!getActiveItems && (!isGeoreferenced || !isActive)) {
                itemsMatchingActive.add(map);
            }
        }

        // Folders are only included in the active list
        if(getActiveItems) {
            // Folders are appended after the maps. Their final position is decided later by
            // sortItems.
            itemsMatchingActive.addAll(this.folderItems.mMapFolders);
        }
        return itemsMatchingActive;
    }

    /**
     * Collections.sort is stable, so items the comparator calls equal stay in the order
     * rebuildItems produced. Under the distance sort, for example, non-folder items with no
     * distance keep their group order: store maps before imported maps.
     */
    private void sortItems() {
        //Based on the sort method set how the items should be sorted in the adapter
        FolderItemAdapterComparator itemComparator = new FolderItemAdapterComparator();
        Collections.sort(this.items, itemComparator);
    }

    /**
     * Header rows are added after sorting, so the toolbar, rating and folder rows stay at the top
     * and the spacer or message stays last, whatever the sort order.
     */
    private void refreshItems() {
        this.rebuildItems();
        this.sortItems();
        this.addHeaderItems();
        this.notifyDataSetChanged();
    }

    private void addHeaderItems() {
        // If there are no maps in the root list there should be an empty info item added to the list
        boolean emptyMessageNeeded = false;
        // Emptiness is judged on the whole folder, not on the filtered rows. A filter that hides
        // everything in a non-empty root therefore shows the spacer, not the message. The message
        // is only ever shown at the root.
        if (this.currentFolder.isRoot && this.folderItems.getFolderChildrenAsSingleList().size() == 0) {
            emptyMessageNeeded = true;
        }

        // Add folder item to top of list - don't add this item to root
        if (!this.currentFolder.isRoot) {
            // Each header is inserted at index 0, and later insertions push earlier ones down. For
            // a non-root folder with the rating prompt on, the result is [toolbar, rating, current
            // folder, ...contents, spacer].
            this.items.add(0, this.currentFolder);
        }

        // Add rating prompt item if necessary
        if (RateUsUtils.shouldShowRatingPrompt(context)) {
            // removeRatingItem depends on this row ending up at index 1, directly below the
            // toolbar.
            this.items.add(0, new MapListRatingItem());
        }

        // Add map type filter section at top
        this.items.add(0, new MapListToolBarItem());

        // Exactly one trailing row is added, so after any refresh the list holds at least two
        // rows: the toolbar and this row.
        if (emptyMessageNeeded) {
            this.items.add(new MapListMessageItem());
        } else {
            // Add spacer at the end of the folder contents
            this.items.add(new MapListSpacerItem());
        }
    }

    /**
     * Swaps the selection source without clearing choices or redrawing. The next bind reads from
     * the new object.
     */
    final void setSelectionSupport(RecyclerViewSelectionSupport selectionSupport) {
        this.selectionSupport = selectionSupport;
    }

    /**
     * Returns null for an out-of-range position instead of throwing. getItemViewType and
     * onBindViewHolder index the list directly.
     */
    public FolderItem getItem(int position) {
        if ((position < 0) || (position >= items.size())) return null;
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Clean up progress receiver resources
     */
    void clearProgressReceivers() {
        // Each receiver is unregistered from the local broadcast manager and told to stop
        // displaying progress. The map is then emptied, so the next bindMapItem call finds no
        // receiver for the bar and registers a new one.
        for (ProgressBar key : this.progressReceivers.keySet()) {
            ProgressReceiver receiver = this.progressReceivers.get(key);
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
            receiver.setDisplayProgress(false);
        }
        this.progressReceivers.clear();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return this.location;
    }

    @Override
    public int getItemViewType(int position) {
        // The type codes returned here, 0 to 6, must match the cases in onCreateViewHolder. An
        // unknown item type falls back to 0 and is inflated as a map row.
        FolderItem item = this.items.get(position);

        switch (item.getFolderItemType()) {
            case eFolderItemMap:
                return 0;

            case eFolderItemMapFolder:
                return 1;

            case eFolderItemHeader:
                return 2;

            case eFolderItemSpacer:
                return 3;

            case eFolderItemRatingItem:
                return 4;

            case eFolderItemToolbarItem:
                return 5;

            case eFolderItemMessageItem:
                return 6;

            default:
                return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Type 3 and any code not listed here produce a disabled spacer row.
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.map_list_item_view, parent, false);
                holder = new MapItemViewHolder(view, this.clickedCallback);
                break;

            case 1:
                view = inflater.inflate(R.layout.folder_item_view, parent, false);
                holder = new FolderItemViewHolder(view, this.clickedCallback);
                break;

            case 2:
                view = inflater.inflate(R.layout.map_list_header_item_view, parent, false);
                //disable the section headers to prevent selection of the view
                view.setEnabled(false);
                holder = new MapListHeaderViewHolder(view);
                break;

            case 4:
                view = inflater.inflate(R.layout.map_list_rating_item_view, parent, false);
                // The rating holder is given this adapter along with the context.
                holder = new MapListRatingViewHolder(view, this.context, this);
                break;

            case 5:
                view = inflater.inflate(R.layout.map_list_toolbar_item_view, parent, false);
                // The toolbar holder gets no listener here. Its counts, options and this adapter
                // as listener arrive in onBindViewHolder.
                holder = new MapListToolbarViewHolder(view, this.context);
                break;

            case 6:
                view = inflater.inflate(R.layout.map_list_message_item_view, parent, false);
                holder = new MapListMessageViewHolder(view, this.context, this.clickedCallback);
                break;

            case 3:
            default:
                view = inflater.inflate(R.layout.map_list_spacer_item_view, parent, false);
                //disable the spacer to prevent selection of the view
                view.setEnabled(false);
                holder = new MapListSpacerViewHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Selection is looked up by position, which is why a change to the row order has to clear
        // choices first.
        FolderItem item = this.items.get(position);
        boolean isSelected = this.selectionSupport.isItemSelected(position);

        switch (item.getFolderItemType()) {
            case eFolderItemMap:
                // The map is re-read from the database by id on every bind. If no record is found,
                // the holder is not touched and keeps whatever its previous binding showed.
                com.Allabex.Model.Map nextMap = DatabaseHelper.getForId(com.Allabex.Model.Map.class, item.getFolderItemID());
                MapItemViewHolder mapViewHolder = (MapItemViewHolder) holder;
                if (nextMap != null) {
                    this.bindMapItem(mapViewHolder, nextMap, isSelected);
                }
                break;

            case eFolderItemMapFolder:
                // True for the current-folder row that addHeaderItems inserts, which lets the
                // folder holder tell that row from the child folders listed below it.
                boolean itemIsCurrentFolder = item.getFolderItemID().equals(this.currentFolder.getFolderItemID());
                MapFolder mapFolder = DatabaseHelper.getForId(MapFolder.class, item.getFolderItemID());

                if (mapFolder != null) {
                    ((FolderItemViewHolder) holder).bindFolderItem(mapFolder, this.context, itemIsCurrentFolder, isSelected, this.location);
                }
                break;

            case eFolderItemHeader:
                ((MapListHeaderViewHolder) holder).bind(item.getTitle());
                break;

            case eFolderItemSpacer:
                ((MapListSpacerViewHolder) holder).bind(item.getTitle());
                break;

            // There is no rating case here, so rating rows receive no bind call after they are
            // created.
            case eFolderItemToolbarItem:
                // Compile the values for how many maps, folders, and etc are available and then assign those values to the holder
                int numberOfCustomMaps = this.folderItems.mCustomMaps.size();
                int numberOfMapStoreMaps = this.folderItems.mStoreMaps.size();
                int numberOfFolders = this.folderItems.mMapFolders.size();
                // Each toolbar bind walks all maps twice, once for the active list and once for
                // the inactive list.
                int numberOfActiveMaps = this.getMapsByActiveState(true).size();
                int numberOfInActiveMaps = this.getMapsByActiveState(false).size();
                // For example, 3 store maps, 2 imported maps and 4 folders give 5 for all maps and
                // 9 for all items.
                int numberOfAllMaps = numberOfCustomMaps + numberOfMapStoreMaps;
                int numberOfAllItems = numberOfAllMaps + numberOfFolders;

                MapListToolbarViewHolder toolbarViewHolder = (MapListToolbarViewHolder) holder;
                toolbarViewHolder.bind(numberOfMapStoreMaps, numberOfCustomMaps, numberOfFolders,
                        numberOfActiveMaps, numberOfInActiveMaps, numberOfAllMaps, numberOfAllItems,
                        this.sortOption, this.filterOption, this);

                break;
            case eFolderItemMessageItem:
                ((MapListMessageViewHolder) holder).bind();
                break;

        }
    }

    /**
     * Fill a map row with the map's title, details, thumbnail, update badge and import progress
     */
    private void bindMapItem(MapItemViewHolder mapViewHolder, com.Allabex.Model.Map map, boolean isSelected) {
        // The holder's context is set first, because every string, drawable and broadcast lookup
        // below goes through mapViewHolder.context.
        mapViewHolder.context = this.context;
        // The publisher line and the import status share the same TextView. When an import job is
        // active, the "waiting" or "paused" text set further down replaces the publisher name.
        TextView publishedByText = mapViewHolder.progressText;

        if (mapViewHolder.nameView != null) {
            mapViewHolder.nameView.setText(map.title);
        }

        if (mapViewHolder.infoView != null) {
            // The details line stays empty unless the map is ready to view.
            String details = "";
            if (map.getState() == com.Allabex.Model.Map.EMapState.eMapStateReadyToView) {
                // Without a location the active and distance checks are skipped, and the line
                // shows only the file size.
                if (this.location != null) {
                    if (ActiveMap.isActive(map)) {
                        GeometryUtilsMeasurements measurements = new GeometryUtilsMeasurements();
                        // A false return means no distance could be measured. The details then
                        // stay empty, and the georeferencing check below decides whether a message
                        // appears instead.
                        if (GeometryUtils.DistanceToMapEdgeFromPoint(map, this.location, measurements)) {
                            if (measurements.isOnMap) {
                                details = mapViewHolder.context.getString(R.string.on_map);
                            } else {
                                String distanceTemplate = mapViewHolder.context.getString(R.string.distance_unt_direction_template);
                                boolean useImperialUnits = UnitsUtils.useImperialUnits();
                                String floatTemplate = mapViewHolder.context.getString(R.string.float_template);
                                // The distance is divided by 1000 to give kilometres. For example,
                                // 12500 becomes 12.5 km, or about 7.77 mi once multiplied by the
                                // miles factor below.
                                String distanceValue = String.format(floatTemplate, Double.valueOf(measurements.distance / 1000.0));
                                String unitName = mapViewHolder.context.getString(R.string.km);
                                if (useImperialUnits) {
                                    unitName = mapViewHolder.context.getString(R.string.mi);
                                    // Kilometres to miles
                                    distanceValue = String.format(floatTemplate,
                                            Double.valueOf(measurements.distance / 1000.0 * 0.6213709712028503));
                                }
                                details = String.format(distanceTemplate, distanceValue, unitName);
                            }
                        } else {
                            details = "";
                        }

                        // The "not referenced" message is shown only when no distance text was
                        // produced and the map has no georeferencing. Otherwise the line falls
                        // through with just the file size.
                        if (details.isEmpty()) {
                            MapGeometry.MapGeometryItem geometryItem = MapGeometry.getInstance().getGeometryForMap(map);
                            if (geometryItem == null || geometryItem.getGeoreferencing() == null) {
                                details = mapViewHolder.context.getString(R.string.map_not_referenced_message);
                            }
                        }
                    } else {
                        details = mapViewHolder.context.getString(R.string.not_active);
                    }
                }

                // When details exist, they are merged with the size through the template. When
                // they do not, the size stands alone. Maps that are not ready to view get an empty
                // line.
                String fileSizeString = FileUtils.getFileSizeString(map.getSize());
                if (!details.isEmpty()) {
                    details = String.format(mapViewHolder.context.getString(R.string.file_distance_size_template), details, fileSizeString);
                } else {
                    details = fileSizeString;
                }
            }
            mapViewHolder.infoView.setText(details);
        }

        if (publishedByText != null) {
            String publishedBy = map.publishedBy;
            publishedByText.setText(publishedBy);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not a publisher
            // is shown.
            if (publishedBy != null && !publishedBy.isEmpty()) {
                publishedByText.setVisibility(View.VISIBLE);
            } else {
                publishedByText.setVisibility(View.INVISIBLE);
            }
        }

        if (mapViewHolder.thumbnail != null) {
            Bitmap thumbnail = null;
            File thumbnailFile;
            if (map.thumbnailPath != null && !map.thumbnailPath.isEmpty()) {
                thumbnailFile = new File(map.thumbnailPath);
            } else {
                thumbnailFile = null;
            }

            // A missing path, a missing file or a zero-length file all go straight to the default
            // thumbnail.
            if (thumbnailFile != null && thumbnailFile.exists() && thumbnailFile.length() != 0L) {
                Bitmap decodedThumbnail = null;
                try {
                    // BitmapFactory.decodeFile returns null when the data cannot be decoded. In
                    // that case thumbnail stays null, and the check after the try block shows the
                    // default image.
                    decodedThumbnail = BitmapFactory.decodeFile(thumbnailFile.getPath());
                    if (decodedThumbnail != null) {
                        mapViewHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // Badge the thumbnail of the map that is currently being tracked
                        if (TrackService.mapId != null && TrackService.mapId.equals(map.mapId)) {
                            Bitmap trackingBadge = ((BitmapDrawable) ContextCompat.getDrawable(mapViewHolder.context,
                                    R.drawable.tracking_badge)).getBitmap();
                            IconUtils.IconBuilder iconBuilder = new IconUtils.IconBuilder(decodedThumbnail);
                            iconBuilder.addOverlayIcon(trackingBadge, 0.75F, 255, IconUtils.EIconPosition.eTopRight);
                            decodedThumbnail = iconBuilder.create().compositeIcons();
                        }
                        mapViewHolder.thumbnail.setImageBitmap(decodedThumbnail);
                    }
                    thumbnail = decodedThumbnail;
                } catch (OutOfMemoryError ex) {
                    Log.e("MapItemViewHolder", "Error loading thumbnail image.", ex);
                    FileUtils.testImageFileExtents(thumbnailFile);
                    Log.e("MapItemViewHolder", String.format("Map dateCreated=%s", map.dateCreated.toString()));
                    Log.e("MapItemViewHolder", String.format("Map backupImagePath=%s", map.backupImagePath));
                    Log.e("MapItemViewHolder", String.format("Map fileName=%s", map.fileName));
                    Log.e("MapItemViewHolder", String.format("Map mapStoreProductNumber=%s", map.mapStoreProductNumber));
                    Log.e("MapItemViewHolder", String.format("Map sourceURI=%s", map.sourceURI));
                    Log.e("MapItemViewHolder", String.format("Map tempFilePath=%s", map.tempFilePath));
                    Log.e("MapItemViewHolder", String.format("Map thumbnailPath=%s", map.thumbnailPath));
                    Log.e("MapItemViewHolder", String.format("Map title=%s", map.title));
                    try {
                        if (!thumbnailFile.delete()) {
                            Log.e("MapItemViewHolder", "Error deleting bad thumbnail file");
                        }
                    } catch (Exception deleteEx) {
                        Log.e("MapItemViewHolder", "Error deleting bad thumbnail file", deleteEx);
                    }
                    UsageReporting.reportNonFatalExceptionSilently(ex);
                    if (decodedThumbnail != null) {
                        decodedThumbnail.recycle();
                    }
                }

                // Covers both a null decode and the out-of-memory path. In both cases thumbnail is
                // still null here.
                if (thumbnail == null) {
                    Log.e("MapItemViewHolder", String.format("Error decoding thumbnail. Using default image instead. file=%s",
                            thumbnailFile.getPath()));
                    mapViewHolder.thumbnail.setImageBitmap(AllabexMaps.getCurrentInstance().getDefaultThumbnail());
                }
            } else {
                mapViewHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mapViewHolder.thumbnail.setImageBitmap(AllabexMaps.getCurrentInstance().getDefaultThumbnail());
            }
        }

        // Show the update badge for store maps that have a newer version available
        mapViewHolder.updatePanel.setVisibility(View.GONE);
        // Only maps with a store product number are checked for updates, so imported maps never
        // show the update panel.
        if (map.mapStoreProductNumber != null && map.mapStoreProductNumber.length() > 0) {
            ProductUpdates productUpdates = ProductUpdates.Companion.getProductUpdates(map);
            if (productUpdates != null && productUpdates.getNotifyUser()
                    && !productUpdates.getCurrentIsLatestAvailable() && !productUpdates.isArchived()) {
                // The panel is shown only when the user should be notified, the current version is
                // not the latest available, and the product is not archived.
                mapViewHolder.updatePanel.setVisibility(View.VISIBLE);
                productUpdates.isBundle();
                mapViewHolder.updateButton.setText(R.string.update_available);
                mapViewHolder.noUpdateButton.setVisibility(View.VISIBLE);
            }
        }

        // Register a progress receiver for this row unless one is already registered for this map
        ProgressReceiver existingReceiver = this.progressReceivers.get(mapViewHolder.conversionProgress);
        // Receivers are keyed by ProgressBar, and ProgressBars belong to recycled holders. When a
        // holder is rebound to a different map, the old receiver's job id no longer matches, so
        // that receiver is unregistered and replaced. Rebinding the same map reuses its receiver.
        boolean needsNewReceiver = existingReceiver == null || !existingReceiver.getJobId().equals(map.mapId);
        if (needsNewReceiver) {
            if (existingReceiver != null) {
                LocalBroadcastManager.getInstance(mapViewHolder.context).unregisterReceiver(existingReceiver);
            }
            ProgressReceiver newReceiver = new ProgressReceiver(mapViewHolder.context, mapViewHolder.conversionProgress,
                    mapViewHolder.progressText, mapViewHolder.pauseImage, map.mapId);
            // Every receiver listens for the same broadcast action. Each one is built with its own
            // map id, which is the job id checked when the row is rebound.
            LocalBroadcastManager.getInstance(mapViewHolder.context).registerReceiver(newReceiver,
                    new IntentFilter("com.Allabex.UI.ProgressReceiver.IN_PROGRESS"));
            // put replaces any previous entry for this bar, which keeps one receiver per
            // ProgressBar.
            this.progressReceivers.put(mapViewHolder.conversionProgress, newReceiver);
        }

        // The import job is looked up by the map's id, so a map and its import job share that
        // identifier.
        ImportJob importJob = ImportJob.getJobForId(map.mapId);
        TextView progressText = mapViewHolder.progressText;
        ProgressBar progressBar = mapViewHolder.conversionProgress;
        ImageView pauseIcon = mapViewHolder.pauseImage;
        TextView detailsText = mapViewHolder.infoView;
        // Both the determinate and indeterminate drawables are tinted on every bind, because the
        // bar may switch between the two modes.
        progressBar.getProgressDrawable()
                .setColorFilter(TintUtilities.getIconColorFilterById(R.color.AllabexMapsPrimary, mapViewHolder.context));
        progressBar.getIndeterminateDrawable()
                .setColorFilter(TintUtilities.getIconColorFilterById(R.color.AllabexMapsPrimary, mapViewHolder.context));

        if (pauseIcon != null && progressBar != null && progressText != null) {
            if (importJob != null) {
                ProgressReceiver receiver = this.progressReceivers.get(progressBar);
                // Progress display is turned off first. Only the downloading, processing and
                // unzipping states turn it back on, so stopped jobs and other states leave the
                // receiver quiet.
                receiver.setDisplayProgress(false);
                switch (importJob.state) {
                    case eJobStateDownloading:
                    case eJobStateProcessing:
                    case eJobStateUnzipping:
                        // The bar starts out invisible and non-indeterminate, while the text shows
                        // a waiting message that depends on whether the job is downloading or
                        // processing.
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setIndeterminate(false);
                        progressText.setVisibility(View.VISIBLE);
                        if (ImportJob.EJobState.eJobStateDownloading.equals(importJob.state)) {
                            progressText.setText(R.string.waiting_to_download);
                        } else {
                            progressText.setText(R.string.waiting_to_process);
                        }
                        detailsText.setText("");
                        // Running jobs show the pause drawable, and stopped jobs show the restart
                        // drawable, both tinted in the accent color.
                        pauseIcon.setImageDrawable(TintUtilities.getDrawableInAccentColor(R.drawable.pause, mapViewHolder.context));
                        pauseIcon.setVisibility(View.VISIBLE);
                        receiver.setDisplayProgress(true);
                        break;
                    case eJobStateDownloadStopped:
                    case eJobStateProcessingStopped:
                    case eJobStateUnzipStopped:
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setIndeterminate(false);
                        progressText.setVisibility(View.VISIBLE);
                        if (ImportJob.EJobState.eJobStateDownloadStopped.equals(importJob.state)) {
                            progressText.setText(R.string.download_paused);
                        } else {
                            progressText.setText(R.string.process_paused);
                        }
                        detailsText.setText("");
                        pauseIcon.setImageDrawable(TintUtilities.getDrawableInAccentColor(R.drawable.restart2, mapViewHolder.context));
                        pauseIcon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        // Any other job state, or no job at all, hides the progress bar and pause
                        // icon through the holder's helper.
                        MapItemViewHolder.hideConversionViews(progressBar, pauseIcon);
                        break;
                }
            } else {
                MapItemViewHolder.hideConversionViews(progressBar, pauseIcon);
            }
        } else {
            // The message lists each of the three views that could not be found in the row layout,
            // so the log shows which one is absent.
            StringBuilder message = new StringBuilder("View not found: ");
            if (pauseIcon == null) {
                message.append("pause Icon ");
            }
            if (progressBar == null) {
                message.append("progessBar ");
            }
            if (progressText == null) {
                message.append("progress Text");
            }
            Log.e("MapItemViewHolder", message.toString());
        }

        // Whenever the progress bar is showing, the details line is cleared so it does not appear
        // alongside the progress.
        if (mapViewHolder.conversionProgress != null && mapViewHolder.conversionProgress.getVisibility() == View.VISIBLE) {
            mapViewHolder.infoView.setText("");
        }
        // The row's selected state follows the position-based selection looked up at the start of
        // onBindViewHolder.
        mapViewHolder.itemView.setSelected(isSelected);
    }

    /**
     * Reads index 1 without a bounds check. That is only guaranteed to exist after a refresh,
     * which always leaves at least the toolbar and trailing rows. The type check makes this a
     * no-op when the prompt is not at that index.
     */
    final void removeRatingItem() {
        FolderItem item = this.items.get(1);

        if (item.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemRatingItem) {
            this.items.remove(1);
            notifyDataSetChanged();
        }
    }

    @Override
    public void sortByName() {
        // Each toolbar callback saves the option, clears selection, and then runs a full refresh.
        // The filter and sort are reapplied, and the header rows, including the rating prompt
        // check, are rebuilt.
        this.setSortOption(ESortOption.eName);
        this.refreshItems();
    }

    @Override
    public void sortByDistance() {
        this.setSortOption(ESortOption.eDistance);
        this.refreshItems();
    }

    @Override
    public void sortByDate() {
        this.setSortOption(ESortOption.eDate);
        this.refreshItems();
    }

    @Override
    public void sortByStorage() {
        this.setSortOption(ESortOption.eStorage);
        this.refreshItems();
    }

    @Override
    public void filterByMapStoreMaps() {
        this.setFilterOption(EFilterOption.eStoreMaps);
        this.refreshItems();
    }

    @Override
    public void filterByImportedMaps() {
        this.setFilterOption(EFilterOption.eImportedMaps);
        this.refreshItems();
    }

    @Override
    public void filterByFolders() {
        this.setFilterOption(EFilterOption.eFolders);
        this.refreshItems();
    }

    @Override
    public void filterByMaps() {
        this.setFilterOption(EFilterOption.eAllMaps);
        this.refreshItems();
    }

    @Override
    public void filterByActiveMaps() {
        this.setFilterOption(EFilterOption.eActiveMaps);
        this.refreshItems();
    }

    @Override
    public void filterByInActiveMaps() {
        this.setFilterOption(EFilterOption.eInActiveMaps);
        this.refreshItems();
    }

    @Override
    public void showAllItems() {
        this.setFilterOption(EFilterOption.eAllItems);
        this.refreshItems();
    }

    /**
     * Determine which sort method should be used to compare the FolderItems based on user preference.
     * Null items are ordered first.
     * <p>
     * Sort by Name will return the compare result of the two name strings
     * Sort by Date will return the compare result of the two dates
     * Sort by Distance will return the compare result of the two distances
     * Sort by Storage will return the compare result of the two storage values
     */
    class FolderItemAdapterComparator implements Comparator<FolderItem> {

        /**
         * Null items sort before everything else, and two nulls compare equal, before the sort
         * option is consulted.
         */
        @Override
        public int compare(FolderItem first, FolderItem second) {
            // Allow null items to be first
            if (first == null && second != null) {
                return -1;
            } else if (first != null && second == null) {
                return 1;
            } else if (first == null && second == null) {
                return 0;
            }

            switch (sortOption) {
                case eDistance:
                    // The distance comes from the item itself for the current location. Inactive
                    // maps then have theirs set to null, so they sort like items with unknown
                    // distance.
                    Double distanceToFirstMapCenter = first.distanceToCurrentLocation(location);
                    if ((first instanceof com.Allabex.Model.Map) && !ActiveMap.isActive((com.Allabex.Model.Map) first)) {
                        // Treat inactive maps as if they have unknown distance, even if they have location information
                        distanceToFirstMapCenter = null;
                    }
                    Double distanceToSecondMapCenter = second.distanceToCurrentLocation(location);
                    if ((second instanceof com.Allabex.Model.Map) && !ActiveMap.isActive((com.Allabex.Model.Map) second)) {
                        // Treat inactive maps as if they have unknown distance, even if they have location information
                        distanceToSecondMapCenter = null;
                    }
                    // Example: map A at 2.0, map B at 5.0, folder F with no distance and inactive
                    // map C sort as A, B, F, C. Known distances come first in ascending order,
                    // then folders, then other items with unknown distance.
                    Boolean isFirstFolder = first instanceof MapFolder;
                    Boolean isSecondFolder = second instanceof MapFolder;
                    Boolean isBothFolders = isFirstFolder && isSecondFolder;

                    // Items with a known distance come before unknown ones and sort ascending
                    // among themselves. Among unknowns, folders come before other items and sort
                    // by title; other unknowns compare equal.
                    if (distanceToFirstMapCenter == null && distanceToSecondMapCenter != null) {
                        //Favor maps with distances
                        return 1;
                    } else if (distanceToFirstMapCenter != null && distanceToSecondMapCenter == null) {
                        // Returns -1 when only the first item has a known distance, mirroring the
                        // branch above so that items with a known distance come first.
                        return -1;
                    } else if (distanceToFirstMapCenter == null) {
                        // Reached only when both distances are unknown, since the earlier branches
                        // handle a known distance on either side.
                        if (isBothFolders) {
                            return compareByTitle(first, second);
                        } else if (isFirstFolder || isSecondFolder) {
                            return isFirstFolder ? -1 : 1;
                        } else {
                            //Leave the items unsorted
                            return 0;
                        }
                    } else {
                        // Neither item is null, compare the distances
                        return distanceToFirstMapCenter.compareTo(distanceToSecondMapCenter);
                    }

                case eDate:
                    // The comparison is negated so that newer items come first. For example, if
                    // the first item's date is later, compareTo returns a positive value, which
                    // becomes negative and puts that item first.
                    int dateResult = first.getDate().compareTo(second.getDate());
                    if(dateResult != 0) {
                        dateResult = dateResult * -1;
                    }
                    return dateResult;

                case eStorage:
                    // Two folders are ordered by title. A folder against a map, or two maps, is
                    // ordered by getSize, largest first, through the same negation used for dates.
                    if ((first instanceof MapFolder && second instanceof MapFolder)) {
                        // If the items are both folders then sort by the folder name
                        return compareByTitle(first, second);
                    } else {
                        int sizeResult = first.getSize().compareTo(second.getSize());
                        if(sizeResult != 0) {
                            sizeResult = sizeResult * -1;
                        }
                        return sizeResult;
                    }

                case eName:
                default:
                    return compareByTitle(first, second);
            }
        }

        private int compareByTitle(FolderItem first, FolderItem second) {
            String firstName = first.getTitle();
            String secondName = second.getTitle();
            // Compares titles without regard to case, so "alpine" and "Alpine" compare equal and
            // stay in their existing order under the stable sort.
            return firstName.compareToIgnoreCase(secondName);
        }
    }

    /**
     * Constant names are stored as strings in SharedPreferences, so renaming a constant makes
     * saved values fall back to eName.
     */
    enum ESortOption {
        eName,
        eDate,
        eDistance,
        eStorage;

        /**
         * Enum.valueOf throws for an unknown name and for null. Either exception is caught, and
         * eName is returned.
         */
        public static ESortOption toESortOption(String stringValue) {
            try {
                return valueOf(stringValue);
            } catch (Exception ex) {
                return eName;
            }
        }
    }

    /**
     * Stored by name just like ESortOption. eAllItems is the fallback, and in rebuildItems it
     * takes the default branch.
     */
    enum EFilterOption {
        eAllItems,
        eAllMaps,
        eStoreMaps,
        eImportedMaps,
        eFolders,
        eActiveMaps,
        eInActiveMaps;

        /**
         * Any string that is not a constant name, including null, maps to eAllItems.
         */
        public static EFilterOption toEFilterOption(String stringValue) {
            try {
                return valueOf(stringValue);
            } catch (Exception ex) {
                return eAllItems;
            }
        }
    }
}

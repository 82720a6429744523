/*
 * Feeds a RecyclerView with the contents of one placemark folder: subfolders, placemarks, lines
 * and polygons, each drawn by its own view holder type. `updateList` replaces the items, sorts
 * them so that the current folder comes first, then folders, then titles, and refreshes the view.
 * Binding a folder row also registers a local broadcast receiver that drives the row's import
 * progress views; these receivers are kept in a map keyed by progress bar, so a recycled row
 * replaces its receiver and `updateList` releases them all. The current folder appears as a "back
 * to parent" row with an up arrow instead of its own contents. Feature rows are configured by the
 * placemark holder, with selection taken from the shared selection support and the trash state
 * from `actionMode`.
 */
package com.Allabex.Features.Layers;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.ProgressReceiver;
import com.Allabex.UI.RecyclerViewSelectionSupport;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.IconUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no items until `updateList` is called, so `getItemCount` is zero until then.
 */
class FeatureListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    //region Constructor

    FeatureListRecyclerAdapter(Context context, ClickableViewHolder.ViewClickedCallback clickCallback, RecyclerViewSelectionSupport selectionSupport,
                               boolean showAttachedMaps, List<com.Allabex.Model.Map> maps)
    {
        super();

        this.context = context;
        this.clickCallback = clickCallback;
        this.selectionSupport = selectionSupport;

        this.showAttachedMaps = showAttachedMaps;
        // The list of maps is passed to each holder when it is created, and `updateList` replaces
        // it later. Holders made before an update keep the list they were created with.
        this.maps = maps;
    }

    //endregion

    //region RecyclerView.Adapter Methods

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The codes returned by `getItemViewType` select the layout and holder class for each row.
        switch (viewType)
        {
            case LAYER_VIEW_HOLDER:
            {
                View layerItemView = inflater.inflate(R.layout.feature_list_layer_item_view, parent, false);
                return new LayerItemViewHolder(layerItemView, clickCallback, maps);
            }
            case LINE_VIEW_HOLDER:
            {
                View lineItemView = inflater.inflate(R.layout.feature_list_line_item_view, parent, false);
                return new LineItemViewHolder(lineItemView, clickCallback, maps);
            }
            case POLYGON_VIEW_HOLDER:
            {
                View polygonItemView = inflater.inflate(R.layout.feature_list_polygon_item_view, parent, false);
                return new PolygonItemViewHolder(polygonItemView, clickCallback, maps);
            }
            // Any unknown view type also falls back to a placemark row.
            case PLACEMARK_VIEW_HOLDER:
            default:
            {
                // item is a placemark
                View placemarkItemView = inflater.inflate(R.layout.feature_list_placemark_item_view, parent, false);
                return new PlacemarkItemViewHolder(placemarkItemView, clickCallback, maps);
            }
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        FolderItem item = items.get(position);

        int type;

        // Lines and polygons get their own holder types even though their binding matches
        // placemarks. Every other item type, including both map folders and placemark folders, is
        // drawn as a layer row.
        switch(item.getFolderItemType())
        {
            case eFolderItemPlacemark:
            {
                type = PLACEMARK_VIEW_HOLDER;
                break;
            }
            case eFolderItemLine:
            {
                type = LINE_VIEW_HOLDER;
                break;
            }
            case eFolderItemPolygon:
            {
                type = POLYGON_VIEW_HOLDER;
                break;
            }
            default:
            {
                type = LAYER_VIEW_HOLDER;
                break;
            }
        }

        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        FolderItem item = items.get(position);

        // Selection is looked up by adapter position, so it tracks positions, not items, when the
        // list is re-sorted.
        boolean selected = selectionSupport.isItemSelected(position);
        // An active action mode means the list is in edit mode; feature rows use this to stay
        // clickable even when the feature is off every map.
        boolean showTrash = (actionMode != null);

        // Exact class equality is used instead of `instanceof` because `LineItemViewHolder`
        // extends `PlacemarkItemViewHolder`; with `instanceof` line rows would be taken by the
        // placemark branch.
        if (viewHolder.getClass().equals(PlacemarkItemViewHolder.class))
        {
            PlacemarkItemViewHolder placemarkItemViewHolder = (PlacemarkItemViewHolder)viewHolder;
            // The cast relies on `getItemViewType` giving placemark rows only to items of type
            // placemark, so the item at this position must be a `Placemark`.
            Placemark placemark = (Placemark)item;

            placemarkItemViewHolder.configureView(placemark, selected, context, showTrash);
        }
        else if (viewHolder.getClass().equals(LayerItemViewHolder.class))
        {
            LayerItemViewHolder layerItemViewHolder = (LayerItemViewHolder)viewHolder;
            // Layer rows are created for every type not matched in `getItemViewType`, so this cast
            // assumes those items are placemark folders.
            PlacemarkFolder placemarkFolder = (PlacemarkFolder)item;

            // we hide the placemark folder in the list that represents the current folder
            // so we can display a 'go to parent back item in the list
            boolean isCurrentLayer = false;

            Context context = this.context;
            Map<ProgressBar, ProgressReceiver> progressReceivers = this.progressReceivers;
            PlacemarkFolder currentFolder = this.currentFolder;
            boolean showAttachedMaps = this.showAttachedMaps;

            if (currentFolder != null)
            {
                // The current folder is matched by folder item ID, not by reference, so a fresh
                // instance of the same folder is still recognised.
                isCurrentLayer = placemarkFolder.getFolderItemID().equals(currentFolder.getFolderItemID());
            }

            // Receivers are keyed by the progress bar view. A recycled holder brings back the same
            // bar, so the old receiver is released and a new one is created for this folder.
            ProgressReceiver oldReceiver = progressReceivers.get(layerItemViewHolder.progressBar);
            if (oldReceiver != null)
            {
                // The old receiver is unregistered and its progress display turned off before a
                // new receiver takes over this bar, so two receivers never update the same views.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(oldReceiver);
                oldReceiver.setDisplayProgress(false);
            }

            layerItemViewHolder.context = context;

            // The current folder's row is the back-to-parent entry, so it never shows an attached
            // maps line. An empty list of attached maps hides the view instead of leaving a blank
            // line.
            if (showAttachedMaps & !isCurrentLayer)
            {
                String mapsList = placemarkFolder.getAttachedMapsList(layerItemViewHolder.context);

                if (!mapsList.isEmpty())
                {
                    layerItemViewHolder.attachedMapsView.setVisibility(View.VISIBLE);
                    layerItemViewHolder.attachedMapsView.setText(mapsList);
                }
                else
                {
                    layerItemViewHolder.attachedMapsView.setVisibility(View.GONE);
                }
            }
            else
            {
                layerItemViewHolder.attachedMapsView.setVisibility(View.GONE);
            }

            // Long press is disabled on the back-to-parent row and enabled on every other folder
            // row, and it is set each time because holders are reused.
            layerItemViewHolder.itemView.setLongClickable(!isCurrentLayer);

            // A new receiver is registered for the IN_PROGRESS broadcast. It stays registered
            // until the bar is bound again (the new receiver replaces the old one in the map) or
            // updateList unregisters every receiver, as it does when the list's view is destroyed.
            ProgressReceiver receiver = new ProgressReceiver(layerItemViewHolder.context, layerItemViewHolder.progressBar, layerItemViewHolder.progressText,
            null, placemarkFolder.folderId);
            // show progress views by default, update if there is an actual import job
            receiver.setDisplayProgress(true);

            IntentFilter filter = new IntentFilter("com.Allabex.UI.ProgressReceiver.IN_PROGRESS");
            LocalBroadcastManager.getInstance(layerItemViewHolder.context).registerReceiver(receiver, filter);
            // Stored under the same bar used as the lookup key above, so the next bind of this
            // holder or the next `updateList` can find and release it.
            progressReceivers.put(layerItemViewHolder.progressBar, receiver);

            layerItemViewHolder.itemView.setSelected(selected);

            // set color to default, check maps later
            layerItemViewHolder.titleView.setTextColor(ContextCompat.getColor(layerItemViewHolder.context, R.color.AllabexMapsSecondaryText));

            if (isCurrentLayer)
            {
                // this folder is the current layer
                if (layerItemViewHolder.titleView != null)
                {
                    // When the current folder has no parent record, or the record has no parent
                    // ID, the row falls back to the top-level list title. For example, a folder at
                    // the top level gets the formatted prefix around the top-level list title.
                    FolderChild parentInfo = FolderChild.getFolderChildForItem(currentFolder);
                    String parentName;

                    if ((parentInfo != null) && (parentInfo.parentFolderId != null))
                    {
                        // The parent is assumed to be a placemark folder; its title fills the
                        // "navigate to parent" format string.
                        PlacemarkFolder parentFolder = (PlacemarkFolder)parentInfo.getFolderItemForParent();
                        parentName = parentFolder.title;
                    }
                    else
                    {
                        parentName = layerItemViewHolder.context.getString(R.string.placemarks_list_title);
                    }

                    String text = String.format(layerItemViewHolder.context.getString(R.string.navigate_to_parent_folder_prefix), parentName);
                    layerItemViewHolder.titleView.setText(text);
                }
                if (layerItemViewHolder.itemsView != null)
                {
                    layerItemViewHolder.itemsView.setVisibility(View.GONE);
                }
                if (layerItemViewHolder.thumbnailView != null)
                {
                    layerItemViewHolder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    Drawable drawable = TintUtilities.getDrawableInPrimaryColor(R.drawable.up_arrow_large, layerItemViewHolder.context);
                    layerItemViewHolder.thumbnailView.setImageDrawable(drawable);
                }
                if (layerItemViewHolder.progressLayout != null)
                {
                    // The back-to-parent row never shows import progress, so the progress layout
                    // and pause icon are hidden. The pause image is assumed to exist whenever the
                    // progress layout does.
                    layerItemViewHolder.progressLayout.setVisibility(View.GONE);
                    layerItemViewHolder.pauseImage.setVisibility(View.GONE);
                }
            }
            else
            {
                // this is not the current layer
                if (layerItemViewHolder.titleView != null)
                {
                    layerItemViewHolder.titleView.setText(placemarkFolder.getName());

                    // With no maps, the colour set above stays as the secondary text colour.
                    if (layerItemViewHolder.maps != null)
                    {
                        boolean isDisplayedOnAnyMap = false;

                        for (com.Allabex.Model.Map map : layerItemViewHolder.maps)
                        {
                            // The flag is overwritten on each pass and the loop stops at the first
                            // map for which this folder is a default layer, so the flag ends true
                            // if any map matches. For example, with maps A and B where only B
                            // matches, it is false after A and true after B.
                            isDisplayedOnAnyMap = placemarkFolder.isDefaultLayerForMap(map);

                            if (isDisplayedOnAnyMap)
                            {
                                // found matching map, we can stop searching
                                break;
                            }
                        }

                        if (isDisplayedOnAnyMap)
                        {
                            layerItemViewHolder.titleView.setTextColor(ContextCompat.getColor(layerItemViewHolder.context, R.color.AllabexMapsHeaderColor));
                        }
                        else
                        {
                            layerItemViewHolder.titleView.setTextColor(ContextCompat.getColor(layerItemViewHolder.context, R.color.AllabexMapsSecondaryText));
                        }
                    }
                }
                if (layerItemViewHolder.itemsView != null)
                {
                    // An empty contents description hides the items line, so rows without contents
                    // take up no extra space.
                    String contentDescription = placemarkFolder.getContentsDescription(context);
                    if (contentDescription.isEmpty())
                    {
                        layerItemViewHolder.itemsView.setVisibility(View.GONE);
                    }
                    else
                    {
                        layerItemViewHolder.itemsView.setVisibility(View.VISIBLE);
                        layerItemViewHolder.itemsView.setText(contentDescription);
                    }
                }
                if (layerItemViewHolder.thumbnailView != null)
                {
                    layerItemViewHolder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    // get the default layer thumbnail
                    Bitmap bitmap = BitmapFactory.decodeResource(layerItemViewHolder.context.getResources(), R.drawable.layer_no_pin);

                    IconUtils.IconBuilder iconBuilder = new IconUtils.IconBuilder(bitmap);

                    // tint with the primary color
                    iconBuilder.setTargetIconColor(R.color.AllabexMapsPrimary, layerItemViewHolder.context);

                    // get the default layer icon
                    PlacemarkIcon iconEntity = PlacemarkIcon.getBuiltInIcon(PlacemarkIcon.BuiltInIconIndex.RedPin);
                    // The folder's own icon only decides whether an overlay is drawn; the overlay
                    // image is always the built-in red pin.
                    if ((placemarkFolder.getIcon() != null) && (iconEntity != null))
                    {
                        Bitmap overlayBitmap = iconEntity.createBitmap();

                        // The pin is scaled so its width is the base image width divided by 3.25.
                        // The pin's hotspot is passed as the anchor.
                        float scaleValue = LayerItemViewHolder.getScaleFactor(overlayBitmap, bitmap);
                        float anchorX = iconEntity.hotspotX;
                        float anchorY = iconEntity.hotspotY;

                        iconBuilder.addOverlayIcon(overlayBitmap, scaleValue, 255, IconUtils.EIconPosition.eCenter, anchorX, anchorY);
                    }
                    // Locked folders get the lock image drawn over the bottom-left corner.
                    if (placemarkFolder.locked)
                    {
                        iconBuilder.addOverlayIcon(R.drawable.lock, layerItemViewHolder.context, 0.25f, 154, IconUtils.EIconPosition.eBottomLeft);
                    }
                    Bitmap compositeBitmap = iconBuilder.create().compositeIcons();

                    // If compositing returns null, the image view keeps whatever bitmap it had
                    // before.
                    if (compositeBitmap != null)
                    {
                        layerItemViewHolder.thumbnailView.setImageBitmap(compositeBitmap);
                    }

                    // Alpha is set on both branches because a reused holder may still carry the
                    // faded alpha of a hidden folder.
                    if (!placemarkFolder.isVisible)
                    {
                        // semi-transparent image
                        layerItemViewHolder.thumbnailView.setAlpha(0.25f);
                    }
                    else
                    {
                        layerItemViewHolder.thumbnailView.setAlpha(1.0f);
                    }

                    if (layerItemViewHolder.progressLayout != null)
                    {
                        UUID folderId = placemarkFolder.folderId;
                        TextView text = layerItemViewHolder.progressText;
                        ProgressBar bar = layerItemViewHolder.progressBar;
                        ImageView imageView = layerItemViewHolder.pauseImage;
                        TextView tv = layerItemViewHolder.itemsView;

                        // All three progress views are needed for the states below; if one is
                        // missing, the error is logged and the progress views are left as they
                        // were.
                        if ((imageView == null) || (bar == null) || (text == null))
                        {
                            Log.e("LayerItemViewHolder", "setProgressStateForFolder: one or more view items missing");
                        }
                        else
                        {
                            // This is the receiver registered earlier in this same bind for this
                            // bar, so the lookup cannot miss. It is turned off here and turned
                            // back on only for an active job.
                            ProgressReceiver actualReceiver = progressReceivers.get(bar);
                            actualReceiver.setDisplayProgress(false);

                            // Import jobs are looked up by folder ID. With no job, the progress
                            // views are hidden.
                            ImportJob job = ImportJob.getJobForId(folderId);
                            if (job != null)
                            {
                                // a job exists for this folder item
                                switch (job.state)
                                {
                                    // Downloading, processing and unzipping all count as active:
                                    // the bar and a waiting message are shown, the items line is
                                    // cleared, a pause icon is shown, and only this case turns the
                                    // receiver's display back on.
                                    case eJobStateDownloading:
                                    case eJobStateProcessing:
                                    case eJobStateUnzipping:
                                    {
                                        layerItemViewHolder.progressLayout.setVisibility(View.VISIBLE);
                                        bar.setVisibility(View.VISIBLE);
                                        bar.setIndeterminate(false);
                                        text.setVisibility(View.VISIBLE);

                                        // The message only tells downloading apart from the other
                                        // two active states, so unzipping shares the "waiting to
                                        // process" text.
                                        if (ImportJob.EJobState.eJobStateDownloading.equals(job.state))
                                        {
                                            text.setText(R.string.waiting_to_download);
                                        }
                                        else
                                        {
                                            text.setText(R.string.waiting_to_process);
                                        }

                                        tv.setText("");

                                        Drawable pauseDrawable = TintUtilities.getDrawableInAccentColor(R.drawable.pause, layerItemViewHolder.context);
                                        imageView.setImageDrawable(pauseDrawable);
                                        imageView.setVisibility(View.VISIBLE);

                                        actualReceiver.setDisplayProgress(true);

                                        break;
                                    }

                                    // Stopped jobs show the bar, a paused message and a restart
                                    // icon. The receiver's display stays off, so broadcasts do not
                                    // replace the paused state.
                                    case eJobStateDownloadStopped:
                                    case eJobStateUnzipStopped:
                                    case eJobStateProcessingStopped:
                                    {
                                        layerItemViewHolder.progressLayout.setVisibility(View.VISIBLE);
                                        bar.setVisibility(View.VISIBLE);
                                        bar.setIndeterminate(false);
                                        text.setVisibility(View.VISIBLE);

                                        if (ImportJob.EJobState.eJobStateDownloadStopped.equals(job.state))
                                            text.setText(R.string.download_paused);
                                        else
                                            text.setText(R.string.process_paused);

                                        tv.setText("");

                                        Drawable restartDrawable = TintUtilities.getDrawableInAccentColor(R.drawable.restart2, layerItemViewHolder.context);
                                        imageView.setImageDrawable(restartDrawable);
                                        imageView.setVisibility(View.VISIBLE);

                                        break;
                                    }

                                    // Any other job state, such as a finished or failed job, hides
                                    // the progress views the same way as having no job.
                                    default:
                                    {
                                        layerItemViewHolder.hideProgressState(bar, text, imageView);
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                // no import job exists, display nothing
                                layerItemViewHolder.hideProgressState(bar, text, imageView);
                            }
                        }
                    }
                }
            }
        }
        else if (viewHolder.getClass().equals(LineItemViewHolder.class))
        {
            LineItemViewHolder lineItemViewHolder = (LineItemViewHolder) viewHolder;
            MapFeatureGeometry lineFeature = (MapFeatureGeometry)item;

            // Line and polygon features share the placemark holder's binding; only the layout
            // inflated for them differs.
            lineItemViewHolder.configureView(lineFeature, selected, this.context, showTrash);
        }
        else if (viewHolder.getClass().equals(PolygonItemViewHolder.class))
        {
            PolygonItemViewHolder polygonItemViewHolder = (PolygonItemViewHolder)viewHolder;
            MapFeatureGeometry polygonFeature = (MapFeatureGeometry) item;

            polygonItemViewHolder.configureView(polygonFeature, selected, this.context, showTrash);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    //endregion

    //region Public Methods

    final FolderItem getItem(int index)
    {
        // Out-of-range indexes, including -1, return null, so callers must check the result.
        if ((index >= 0) && (index < items.size()))
        {
            return items.get(index);
        }
        else
        {
            // null object reference
            return null;
        }
    }

    /**
     * Replaces the adapter's data, using the given list directly instead of a copy. The list is
     * sorted in place, so the caller's list is reordered and must be modifiable.
     */
    public void updateList(List<FolderItem> folderItems, PlacemarkFolder currentFolder, List<com.Allabex.Model.Map> maps)
    {
        // release old progress receivers
        for (ProgressBar key : progressReceivers.keySet())
        {
            ProgressReceiver value = progressReceivers.get(key);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(value);
            value.setDisplayProgress(false);
        }

        progressReceivers.clear();

        this.maps = maps;
        this.items = folderItems;
        this.currentFolder = currentFolder;

        // The current folder is passed as the pinned item, so the back-to-parent row sorts to the
        // top.
        Collections.sort(this.items, new FolderItemAdapterComparator(this.currentFolder));

        // A full refresh rebinds every visible row, and each bind registers a new receiver in the
        // now empty map.
        notifyDataSetChanged();
    }

    //endregion

    //region Members

    ActionMode actionMode = null;
    private Context context;
    private List<FolderItem> items = new ArrayList<>();
    private PlacemarkFolder currentFolder = null;
    private ClickableViewHolder.ViewClickedCallback clickCallback;
    RecyclerViewSelectionSupport selectionSupport;
    private boolean showAttachedMaps;
    private List<com.Allabex.Model.Map> maps;
    /**
     * Keyed by progress bar view, so each bound folder row has at most one receiver, and a
     * recycled row replaces its own receiver.
     */
    private Map<ProgressBar, ProgressReceiver> progressReceivers = new HashMap<>();

    //endregion

    //region FolderItemAdapterComparator

    class FolderItemAdapterComparator implements Comparator<FolderItem>
    {
        private FolderItem pinnedItem;

        FolderItemAdapterComparator(FolderItem itemToPin)
        {
            pinnedItem = itemToPin;
        }

        @Override
        public int compare(FolderItem itemA, FolderItem itemB)
        {
            // handle case of file pinned to top of the list
            boolean aIsFolder = ((itemA.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder) ||
                    (itemA.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemPlacemarkFolder));
            boolean bIsFolder = ((itemB.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder) ||
                    (itemB.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemPlacemarkFolder));

            // The pinned check comes before the folder check, so the current folder stays first
            // even though other folders are also folders. A null pinned item matches no item here.
            if (itemA.equals(pinnedItem))
            {
                return -1;
            }

            if (itemB.equals(pinnedItem))
            {
                return 1;
            }

            // if neither is pinned then evaluate by other rules
            if (aIsFolder && !bIsFolder)
            {
                return -1;
            }
            else if (!aIsFolder && bIsFolder)
            {
                return 1;
            }

            // handle base case of ordering, by title

            String titleA = itemA.getTitle();
            String titleB = itemB.getTitle();

            // A null title sorts after any non-null title, and two null titles compare equal, so
            // their relative order is kept.
            if ((titleA != null) && (titleB != null))
            {
                return titleA.compareToIgnoreCase(titleB);
            }
            else if (titleA != null)
            {
                return -1;
            }
            else if (titleB != null)
            {
                return 1;
            }

            // neither item has a title
            return 0;
        }
    }

    //endregion

    //region Constants

    private final static int LAYER_VIEW_HOLDER = 0;
    private final static int PLACEMARK_VIEW_HOLDER = 1;
    private final static int LINE_VIEW_HOLDER = 2;
    private final static int POLYGON_VIEW_HOLDER = 3;

    //endregion
}

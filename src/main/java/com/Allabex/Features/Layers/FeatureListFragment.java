/*
 * Shows layers (placemark folders) and their features as a browsable list, and lets the user open,
 * select, delete or unlink, hide, move and edit them. The list covers one map's layers when the
 * host passes a map, or every root layer otherwise. onViewCreated builds the adapter and the
 * floating menu, and refreshList reloads rows from the database for the folder that
 * folderDecorator currently points at. Outside action mode, row clicks open layers or features; a
 * long click starts an action mode whose callback acts on the rows marked in selectionSupport.
 * Receivers registered in onResume and removed in onPause refresh the list or show job errors.
 */
package com.Allabex.Features.Layers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.ClearableEditText;
import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Features.Layers.EditLayerUI.EditLayerActivity;
import com.Allabex.Features.Layers.LinkLayer.LinkLayersActivity;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Folders.FolderItemInfo;
import com.Allabex.Folders.ListFolderDecorator;
import com.Allabex.Folders.MoveItemActivity;
import com.Allabex.ImportExport.ExportFeatureActivity;
import com.Allabex.ImportExport.ImportFeatureActivity;
import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.Licensing.ActiveMap;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Folder;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Geofence;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.Search.ISearchableActivity;
import com.Allabex.Search.LinearLayoutManagerSmoothScroller;
import com.Allabex.UI.AllabexFloatingActionMenu;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.UI.BottomNavigationFragment;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.DividerItemDecoration;
import com.Allabex.UI.MapArrayList;
import com.Allabex.UI.RecyclerViewSelectionSupport;
import com.Allabex.UI.TintUtilities;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The host activity must implement ISearchableActivity, because isSearchShowing and the search
 * menu item cast to it. Row clicks arrive through ViewClickedCallback as onItemClicked and
 * onItemLongClicked.
 */
public class FeatureListFragment extends BottomNavigationFragment implements ClickableViewHolder.ViewClickedCallback {
    /**
     * Holds the stack of opened folders, which is saved and restored across instance state. Every
     * getCurrentFolder result is cast to PlacemarkFolder. It is created in onViewCreated, so the
     * methods that use it expect the view to exist.
     */
    private ListFolderDecorator folderDecorator;
    /**
     * Set only in onViewCreated and reloaded from the database in onResume; a null value selects
     * the all-layers behaviour in every method that tests it.
     */
    private Map currentMap;
    /**
     * Filled from currentMap by initializeFromMap and left empty when there is no map. refreshList
     * lists the layers of each map in it, and import and export pass the first entry's id.
     */
    private final MapArrayList maps = new MapArrayList();
    private FeatureListRecyclerAdapter adapter;
    /**
     * Non-null while the contextual action mode is running. It switches onItemClicked from
     * navigation to selection and is mirrored into adapter.actionMode.
     */
    private ActionMode actionMode = null;
    /**
     * Flipped by each press of select_all and reset in onCreateActionMode, so the first press in a
     * new action mode selects rather than clears.
     */
    private boolean selectAllToggled = false;
    private AllabexFloatingActionMenu fabMenu = null;
    private RelativeLayout container = null;
    /**
     * Despite its name, this holds the action mode's menu, captured in onPrepareActionMode and
     * used again in onDestroyActionMode to re-enable items.
     */
    private Menu optionsMenu = null;
    /**
     * Shared with the adapter so both see the same checked rows; the keys are adapter positions,
     * which become stale whenever refreshList changes the rows.
     */
    private final RecyclerViewSelectionSupport selectionSupport = new RecyclerViewSelectionSupport();
    /**
     * Both receivers are non-null only between onResume and onPause.
     */
    private UpdateMapListReceiver updateListReceiver = null;
    private ShowErrorMessageReceiver errorMessageReceiver = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feature_list_fragment, container, false);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would never be called for
        // this fragment.
        this.setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        // The "MAP_ID" extra is optional. When it is absent, currentMap stays null, and every
        // later branch on currentMap takes the "all layers" path. Only FeatureListActivity's
        // extra is the list's map: the main screen's tab ignores the MAP_ID of a map opened there.
        Bundle args = activity.getIntent().getExtras();
        if (args != null && activity instanceof FeatureListActivity) {
            if (args.containsKey("MAP_ID")) {
                // The extra must hold a UUID; a value of any other type makes this cast throw
                // ClassCastException.
                UUID mapId = (UUID) args.get("MAP_ID");
                currentMap = DatabaseHelper.getForId(Map.class, mapId);
            }
        }

        container = view.findViewById(R.id.fragment_container);

        // Get a reference to the RecyclerView
        RecyclerView layerList = view.findViewById(R.id.list);
        layerList.setHasFixedSize(true);
        layerList.setLongClickable(true);
        layerList.setLayoutManager(new LinearLayoutManagerSmoothScroller(getActivity()));
        layerList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // Browses placemark folders. onCreate restores the folder stack that onSaveInstanceState
        // stored, so a recreated fragment reopens the same folder.
        folderDecorator = new ListFolderDecorator(FolderItem.EFolderItemType.eFolderItemPlacemarkFolder);
        folderDecorator.onCreate(savedInstanceState);
        // Hides the folder title at root, or shows the restored folder's title.
        updateFolderTitle();

        if (currentMap != null) {
            maps.initializeFromMap(currentMap);
            // Protected layers are shown only when the map belongs to a collection. Without a map
            // the adapter always shows them and gets no map list.
            boolean showProtectedLayers = MapCollections.mapsInCollection(currentMap) != null;
            adapter = new FeatureListRecyclerAdapter(getActivity(), this, selectionSupport, showProtectedLayers, maps);
            layerList.setAdapter(adapter);
        } else {
            adapter = new FeatureListRecyclerAdapter(getActivity(), this, selectionSupport, true, null);
            layerList.setAdapter(adapter);
        }

        fabMenu = view.findViewById(R.id.feature_frag_fab_menu);
        if (fabMenu != null) {
            fabMenu.setClosedOnTouchOutside(true);
            // True only when a map is given, that map is active, and it has referencing; a map
            // given but not active counts as unreferenced.
            boolean isMapReferenced = (currentMap != null) && ActiveMap.isActive(currentMap) && currentMap.hasReferencing();

            // Two layouts: for an unreferenced map the main button exports and the separate export
            // item is hidden; otherwise the main button imports and export stays available as a
            // menu item.
            if (currentMap != null && !isMapReferenced) {
                fabMenu.setOpenCloseIcons(R.drawable.upload_light, R.drawable.list);
                fabMenu.setMenuButtonLabelText(getString(R.string.placemarks_export_activity_title));
                fabMenu.setOnMenuButtonClickListener(this::onExportMenuClick);
                FloatingActionButton exportItem = view.findViewById(R.id.export_data_fab_item);
                exportItem.setVisibility(View.GONE);

            } else {
                fabMenu.setOpenCloseIcons(R.drawable.download,R.drawable.list);
                fabMenu.setOnMenuButtonClickListener(this::onImportMenuClick);

                FloatingActionButton exportItem = view.findViewById(R.id.export_data_fab_item);
                exportItem.setOnClickListener(this::onExportItemClick);
            }
        }

        // Runs after the adapter is attached, because refreshList writes straight into it.
        refreshList();
    }

    /**
     * Called with true while an action mode runs or the fragment is hidden, and with false when
     * either ends.
     */
    private void setFabHidden(boolean hidden) {
        if (fabMenu != null) {
            int visibility = hidden ? View.GONE : View.VISIBLE;
            fabMenu.setVisibility(visibility);
        }
    }

    /**
     * The first tap on a closed menu only opens it; the export starts when the main button is
     * tapped while the menu is already open.
     */
    private void onExportMenuClick(View v) {
        if (fabMenu.isOpened()) {
            startExport();
            fabMenu.close(false);
        }
        fabMenu.open(true);
    }

    /**
     * Works like onExportMenuClick, but starts the import screen. The first map's id is passed so
     * the import targets that map; with no map the extra is omitted.
     */
    private void onImportMenuClick(View v) {
        if (fabMenu.isOpened()) {
            Intent startImport = new Intent(getActivity(), ImportFeatureActivity.class);
            if (maps.size() > 0) {
                startImport.putExtra("MAP_ID", maps.get(0).mapId);
            }

            startActivity(startImport);
        }
        fabMenu.open(true);
    }

    /**
     * The export item sits inside the open menu, so one tap exports and the menu closes without
     * animation.
     */
    private void onExportItemClick(View v) {
        startExport();
        fabMenu.close(false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the folder stack that folderDecorator.onCreate reads back in onViewCreated.
        folderDecorator.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The list keeps no scroll position, so there is nothing to restore.
     */
    @Override
    public void restoreListPosition() {
    }

    // Reloads the layers and items from the database and updates the adapter
    private void refreshList() {
        // Without an attached activity the list is left unchanged.
        Activity activity = getActivity();

        if (activity != null) {
            Log.i("FeatureListFragment", "begin updating layer list adapter");

            PlacemarkFolder currentFolder = (PlacemarkFolder) folderDecorator.getCurrentFolder();

            List<FolderItem> availableItems = new ArrayList<>();

            // Inside a folder, that folder becomes the first row. Clicking it goes back (see
            // onItemClicked), it is excluded from selection by isCurrentFolderItem, and it makes
            // getItemCount at least 1 even for an empty folder.
            if (!folderDecorator.atRootFolder()) {
                availableItems.add(currentFolder);
            }

            if (folderDecorator.atRootFolder()) {
                List<FolderItem> rootItems = new ArrayList<>();

                // At root, layers are concatenated map by map in the order of maps. With no map,
                // every root layer in the database is listed.
                if (maps.size() > 0) {
                    for (Map aMap : maps) {
                        List<PlacemarkFolder> items = MapLayer.getLayersForMap(aMap);
                        rootItems.addAll(items);
                    }
                } else {
                    rootItems.addAll(PlacemarkFolder.getAllRootLayers());
                }

                availableItems.addAll(rootItems);
            } else if (currentFolder != null) {
                availableItems.addAll(currentFolder.getLayerItems());
            }

            // The adapter receives the current folder, which is null at root, and the maps.
            // invalidateOptionsMenu reruns onPrepareOptionsMenu so the link and add items match
            // the folder just shown.
            adapter.updateList(availableItems, currentFolder, maps);
            activity.invalidateOptionsMenu();

            Log.i("FeatureListFragment", "end updating adapter");
        }
    }

    /**
     * Returns false while detached or finishing, so the menu callbacks can run during teardown
     * without touching the activity.
     */
    private boolean isSearchShowing() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        return ((ISearchableActivity) activity).isShowingSearch();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While search is showing, this fragment adds no menu items at all.
        if (!isSearchShowing()) {
            inflater.inflate(R.menu.feature_list_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (isSearchShowing()) {
            menu.removeItem(R.id.search_button);
        } else {
            PlacemarkFolder currentFolder = (PlacemarkFolder) folderDecorator.getCurrentFolder();

            // Linking layers is offered only for a given map with no folder open.
            if (currentMap == null || currentFolder != null) {
                menu.removeItem(R.id.link_layers);
            }

            // At root (null folder) adding is always allowed. In a locked folder the add item
            // stays visible but is disabled and drawn in translucent grey.
            boolean isFolderUnlocked = (currentFolder == null) || !currentFolder.locked;
            MenuItem addItem = menu.findItem(R.id.add_layer);
            if (addItem != null) {
                if (isFolderUnlocked) {
                    addItem.setEnabled(true);
                    addItem.setIcon(R.drawable.content_new);
                } else {
                    addItem.setEnabled(false);
                    addItem.setIcon(TintUtilities.getDrawableInColor(R.drawable.content_new, R.color.AllabexMapsGreyTransparent, getActivity()));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registrations in onResume, so no broadcast reaches this fragment while it
        // is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateListReceiver);
        updateListReceiver = null;

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(errorMessageReceiver);
        errorMessageReceiver = null;

        // Closed without animation so the menu is shut when the fragment comes back.
        if (fabMenu.isOpened()) {
            fabMenu.close(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the map and rebuilds maps before refreshList, so layers linked or unlinked while
        // the fragment was paused appear in the list.
        if (currentMap != null) {
            currentMap.refresh();
            maps.initializeFromMap(currentMap);
        }

        refreshList();

        updateListReceiver = new UpdateMapListReceiver();
        // Both filters are JobProcessor broadcasts: one asks for a reload, the other carries an
        // error for ShowErrorMessageReceiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateListReceiver, new IntentFilter("com.Allabex.JobProcessor.UPDATE_LIST_ITEMS"));

        errorMessageReceiver = new ShowErrorMessageReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(errorMessageReceiver, new IntentFilter("com.Allabex.JobProcessor.DISPLAY_ERROR_MESSAGE"));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A one-shot notice. The flag is cleared before the dialog is built, so the warning
        // appears once even if the dialog is never dismissed. An absent key reads as false.
        Boolean needsMergeWarning = preferences.getBoolean("WARN_ABOUT_DEFAULT_LAYER_MERGE", false);
        if (needsMergeWarning) {

            preferences.edit().putBoolean("WARN_ABOUT_DEFAULT_LAYER_MERGE", false).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.ok, null);
            builder.setTitle(R.string.default_layer_change_title);
            builder.setMessage(R.string.default_layer_change_message);
            builder.show();
        }
    }

    @Override
    public void onDestroyView() {
        // An empty list unregisters the rows' progress receivers with the views they update; a
        // new view gets a new adapter, which registers its own.
        adapter.updateList(new ArrayList<>(), null, null);
        // Runs after the adapter has been emptied so the old rows let go of their receivers first.
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The floating menu follows the fragment's visibility, for example when another bottom tab
        // is selected.
        setFabHidden(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow closes the whole host activity, not just the current folder.
        if (id == android.R.id.home) {
            getActivity().finish();
            return true;
        } else if (id == R.id.search_button) {
            ((ISearchableActivity) getActivity()).showSearchFragment();
            return true;
        } else if (id == R.id.add_layer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The name field starts with the default layer name fully selected, so typing replaces
            // it and OK alone keeps it.
            builder.setTitle(R.string.add_layer);

            final ClearableEditText input = new ClearableEditText(getActivity());
            input.setText(getString(R.string.layer));
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSelected(true);
            input.selectAll();

            // The FrameLayout wrapper gives the field a parent, which its margin layout params
            // need to take effect inside the dialog.
            FrameLayout container = new FrameLayout(getActivity());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            int padding = (int) getResources().getDimension(R.dimen.activity_margin_padding);
            params.setMarginEnd(padding);
            params.setMarginStart(padding);
            input.setLayoutParams(params);
            container.addView(input);
            builder.setView(container);
            // OK creates the layer from the field's text; Cancel only cancels the dialog.
            builder.setPositiveButton(R.string.ok,  (di, which) ->
                            createLayer(input, di, which));
            builder.setNegativeButton(R.string.cancel, (di, which) ->
                            onCancelClicked(di, which));

            AlertDialog dialog = builder.create();

            Window window = dialog.getWindow();
            if (window != null) {
                // Set before show so the keyboard opens with the dialog; getWindow can return
                // null, hence the check.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

            dialog.show();

            return true;
        } else if (id == R.id.link_layers) {
            Intent manageLinkedLayers = new Intent(getActivity(), LinkLayersActivity.class);
            // onPrepareOptionsMenu removes this item when currentMap is null, so a map is set
            // whenever this branch runs.
            manageLinkedLayers.putExtra("MAP_ID", currentMap.mapId);
            getActivity().startActivity(manageLinkedLayers);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inside a folder the count includes the folder's own row, so the export screen opens even for
     * an empty folder; the "nothing to export" dialog appears only for an empty root list.
     */
    private void startExport() {
        if (adapter.getItemCount() > 0) {
            Intent exportIntent = new Intent(getActivity(), ExportFeatureActivity.class);

            if (maps.size() > 0) {
                exportIntent.putExtra("MAP_ID", maps.get(0).mapId);
            }

            startActivity(exportIntent);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.nothing_to_export_title)
                    .setMessage(R.string.nothing_to_export_message).create();

            // The dialog's only button is a neutral OK that dismisses it.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
                    (di, i) -> dismissDialog(dialog, di, i));

            dialog.show();
        }
    }

    private static void dismissDialog(AlertDialog dialog, DialogInterface di, int i) {
        dialog.dismiss();
    }

    private void createLayer(ClearableEditText input, DialogInterface dialog, int rsp) {
        String enteredName = input.getText().toString();
        // An empty entry falls back to the default layer name; any other text, including only
        // spaces, is used as typed.
        String folderName = enteredName.isEmpty() ? getString(R.string.layer) : enteredName;

        // At root the layer is created at the top level of currentMap, which is null in all-layers
        // mode. Inside a folder it becomes a subfolder of the current folder.
        if (folderDecorator.atRootFolder()) {
            PlacemarkFolder.createTopLevelLayerOnMap(folderName, currentMap);
        } else {
            folderDecorator.getCurrentFolder().createNewSubFolder(folderName);
        }
        UsageReporting.reportEvent("Features List", "Folder created");
        AnalyticEvents.Companion.reportLayerCreated();

        // Reloads so the new layer shows without waiting for a broadcast.
        refreshList();
    }

    private static void onCancelClicked(DialogInterface dialog, int rsp) {
        dialog.cancel();
    }

    /**
     * Each press handles one step in priority order: an open floating menu closes first, then one
     * folder level is popped. Returning false at root lets the host handle Back.
     */
    @Override
    public boolean onBackButton() {
        if (fabMenu != null && fabMenu.isOpened()) {
            fabMenu.close(true);

        } else if (folderDecorator != null && folderDecorator.goBack()) {
            // The folder changed, so both the title and the rows are reloaded.
            updateFolderTitle();
            refreshList();

        } else {
            // we're already at root folder, so propagate the back button
            return false;
        }
        return true;
    }

    public void onLayerClicked(PlacemarkFolder newLayer) {
        // The stack depth before the push; every ancestor found below is inserted at this index.
        int oldStackSize = folderDecorator.getFolderStackSize();

        folderDecorator.pushFolder(newLayer.getFolderItemID());

        // Walks up the clicked layer's parent chain so the ancestors between the open folder and
        // the clicked layer sit on the stack, and Back then steps through them. Because each
        // ancestor goes in at the same index, higher ancestors end up first. Example: with stack
        // [X] (size 1), clicking C whose parent is B, whose parent is A, gives [X, C] after the
        // push, then [X, B, C], then [X, A, B, C]. The walk stops at the folder that
        // getCurrentFolder returns or where there is no parent.
        FolderChild child = FolderChild.getFolderChildForItem(newLayer.getFolderItemID());
        if (child.parentFolderId != null) {
            FolderChild parentFolderChild = FolderChild.getFolderChildForItem(child.parentFolderId);
            while (parentFolderChild != null) {
                // stop once this parent is the current folder
                UUID parentId = parentFolderChild.childItemId;
                Folder currentFolder = folderDecorator.getCurrentFolder();
                UUID currentFolderId = (currentFolder != null) ? currentFolder.folderId : null;
                // A null-safe comparison that also matches when both ids are null.
                if (parentId == null ? currentFolderId == null : parentId.equals(currentFolderId)) {
                    break;
                }

                // otherwise, put this parent folder at the base of the edit stack
                folderDecorator.insertFolderAt(parentFolderChild.childItemId, oldStackSize);

                // check for its parent
                if (parentFolderChild.parentFolderId != null) {
                    parentFolderChild = FolderChild.getFolderChildForItem(parentFolderChild.parentFolderId);
                } else {
                    parentFolderChild = null;
                }
            }
        }

        // The clicked layer becomes current only after the stack is rebuilt.
        folderDecorator.setCurrentFolder(newLayer.getFolderItemID());
        updateFolderTitle();
        refreshList();
    }

    @Override
    public void onItemClicked(int position, View view) {
        // Positions can point past the rows (getItem may return null), and such clicks are
        // ignored.
        FolderItem clickedItem = adapter.getItem(position);

        if (clickedItem == null) return;

        if (actionMode == null) {
            // Outside action mode: the current folder's own row acts as Back. A layer that has an
            // ImportJob toggles that job's processing instead of opening. Any other layer opens.
            // Other item types are ignored.
            if (clickedItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemPlacemarkFolder) {
                PlacemarkFolder clickedLayer = DatabaseHelper.getForId(PlacemarkFolder.class, clickedItem.getFolderItemID());

                if (!folderDecorator.atRootFolder() && clickedItem.getFolderItemID().equals(folderDecorator.getCurrentFolder().getFolderItemID())) {
                    onBackButton();
                } else {
                    ImportJob clickedJob = ImportJob.getJobForId(clickedItem.getFolderItemID());
                    if (clickedJob != null) {
                        JobProcessor.instance().toggleProcessingForJob(clickedJob);
                    } else {
                        onLayerClicked(clickedLayer);
                    }
                }
            } else if (clickedItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemPlacemark ||
                    clickedItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemLine ||
                    clickedItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemPolygon) {

                // Placemarks, lines and polygons all go to onMapFeatureClicked.
                onMapFeatureClicked(clickedItem, view);
            }
        } else {
            // In action mode, the current folder's own row can never be selected.
            if (isCurrentFolderItem(clickedItem)) {
                return;
            }

            selectionSupport.setItemSelected(position, !selectionSupport.isItemSelected(position));

            // Deselected positions can stay in the array with value false, so only true entries
            // are counted.
            SparseBooleanArray selectedItems = selectionSupport.getCheckedItemPositions();
            int numCheckedItems = 0;
            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.valueAt(i)) {
                    ++numCheckedItems;
                }
            }

            Menu actionModeMenu = actionMode.getMenu();
            if (actionModeMenu != null) {
                MenuItem details = actionModeMenu.findItem(R.id.details);
                if (details != null) {
                    // Details works on exactly one item. For example, with two rows checked it is
                    // disabled and its icon drawn in translucent grey.
                    if (numCheckedItems != 1) {
                        details.setEnabled(false);
                        details.setIcon(TintUtilities.getDrawableInColor(R.drawable.editwhite, R.color.AllabexMapsGreyTransparent, getActivity()));
                    } else {
                        details.setEnabled(true);
                        details.setIcon(R.drawable.editwhite);
                    }
                }
            }

            // Unchecking the last row ends the action mode, and onDestroyActionMode then clears
            // the selection.
            if (numCheckedItems == 0) {
                actionMode.finish();
            }

            // Only the toggled row is rebound to show its new checked state.
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public boolean onItemLongClicked(int position, View view) {
        // The host activity must be an AllabexMapsActionBarActivity. The long-pressed row becomes
        // the first selection.
        actionMode = ((AllabexMapsActionBarActivity) getActivity()).getToolbar()
                .startActionMode(new FeatureListActionModeCallback());

        // The long-pressed row is selected after the mode has started. Assigning the same
        // selectionSupport and rebinding every row makes all rows draw their checkboxes.
        selectionSupport.setItemSelected(position, true);
        adapter.selectionSupport = selectionSupport;
        adapter.notifyDataSetChanged();

        return true;
    }

    public void onMapFeatureClicked(FolderItem clickedItem, View view) {
        Activity activity = getActivity();

        // With a map, the list acts as a picker: the feature id goes back to the caller as the
        // result and the activity finishes.
        if (currentMap != null) {
            Intent mapReturnIntent = new Intent();
            mapReturnIntent.putExtra("SELECTED_FEATURE_ID", clickedItem.getFolderItemID());
            activity.setResult(Activity.RESULT_OK, mapReturnIntent);
            activity.finish();

            // A disabled row is a feature that is not on the map, so explain that in a dialog.
            if (view != null && !view.isEnabled()) {
                String failureMessage = getActivity().getString(R.string.feature_not_on_map_message);
                // The message has one placeholder. It is filled with the word for line when a line
                // is clicked, and with the word for placemark for placemarks and polygons alike.
                String formattedFailureMessage = (clickedItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemLine)
                        ? String.format(failureMessage, getString(R.string.line)) : String.format(failureMessage, getString(R.string.placemark));

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.feature_not_on_map)
                        .setMessage(formattedFailureMessage)
                        .setIcon(R.drawable.warningyellow)
                        .setPositiveButton(R.string.ok, (di, i) ->
                                dismissFeatureNotOnMapDialog(di, i)).show();
            }

        } else {
            // Without a map, the feature opens for editing as a one-element list of id strings.
            Intent editIntent = new Intent(activity, EditFeatureActivity.class);
            ArrayList<String> featureList = new ArrayList<>();
            featureList.add(clickedItem.getFolderItemID().toString());
            editIntent.putExtra("FEATURE_ID_TAG_LIST", featureList);
            activity.startActivity(editIntent);
        }
    }

    private static void dismissFeatureNotOnMapDialog(DialogInterface di, int i) {
        di.dismiss();
    }

    /**
     * Works only once the view exists and only if the layout has a title view. The title is hidden
     * at root and shows the current folder's title otherwise.
     */
    private void updateFolderTitle() {
        View view = getView();
        if (view != null) {
            TextView folderTitleTextView = view.findViewById(R.id.current_folder_title);
            if (folderTitleTextView != null) {
                if (folderDecorator.atRootFolder()) {
                    folderTitleTextView.setVisibility(View.GONE);
                } else {
                    folderTitleTextView.setText(folderDecorator.getCurrentFolder().title);
                    folderTitleTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Holds the last array read from selectionSupport; collectSelectedIds and getSelectedItems
     * each overwrite it.
     */
    private SparseBooleanArray checkedPositions;

    /**
     * Intent string-list extras can't hold UUIDs directly, so each id is passed as its string
     * form.
     */
    private static ArrayList<String> uuidsToStrings(List<UUID> uuidList) {
        ArrayList<String> stringList = new ArrayList<>();
        for (UUID uuid : uuidList) {
            stringList.add(uuid.toString());
        }
        return stringList;
    }

    /**
     * Handles both dialog choices: isUnlinking true detaches the selected layers from currentMap,
     * and false deletes them. In both modes, placemarks and other features are deleted, an update
     * broadcast is fired, the list is reloaded, and the action mode ends.
     */
    private void deleteSelectedItems(boolean isUnlinking) {
        ArrayList<UUID> selectedPlacemarkIds = new ArrayList<>();
        ArrayList<UUID> selectedFeatureIds = new ArrayList<>();
        List<UUID> selectedFolderIds = new ArrayList<>();

        collectSelectedIds(selectedPlacemarkIds, selectedFeatureIds, selectedFolderIds);

        // At root every row is a layer, so in unlink mode (offered only at root) these two lists
        // are empty.
        Placemark.deletePlacemarksById(selectedPlacemarkIds, false);
        MapFeatureGeometry.deleteFeatureById(selectedFeatureIds, false);

        JobProcessor processor = null;
        // For deletion, the processor is paused and any import job for a selected layer is halted
        // before the layers are removed. The processor is resumed once they are gone.
        if (!isUnlinking) {
            processor = JobProcessor.instance();
            processor.pauseProcessor(true);

            for (UUID folderId : selectedFolderIds) {
                ImportJob job = ImportJob.getJobForId(folderId);
                if (job != null) {
                    processor.haltProcessingForJob(job, true);
                }
            }
        }

        // A map in a collection has its layers unlinked from the collection, otherwise from the
        // map itself. Geofence linkage is then updated for the same layer ids.
        if (isUnlinking && currentMap != null) {
            boolean isMapReferenced = (MapCollections.mapsInCollection(currentMap) != null);
            for (UUID id : selectedFolderIds) {
                if (isMapReferenced) {
                    MapLayer.unlinkLayerFromCollection(currentMap.mapId, id);
                } else {
                    MapLayer.unlinkLayerFromMap(currentMap.mapId, id);
                }
            }
            Geofence.Companion.updateLayerLinkage(currentMap, selectedFolderIds);
        } else {
            // The current folder's id is null at root and is passed on with the layers to delete.
            PlacemarkFolder currentFolder = (PlacemarkFolder) folderDecorator.getCurrentFolder();
            UUID currentFolderId = (currentFolder != null) ? currentFolder.getFolderItemID() : null;

            PlacemarkFolder.deleteLayersForIds(selectedFolderIds, currentFolderId);
        }

        if (processor != null) {
            processor.pauseProcessor(false);
        }

        // Notifies listeners once for the whole batch rather than per item, then reloads the rows.
        GeometryFeature.fireMultipleFeaturesUpdated();
        refreshList();

        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Returns null in all-layers mode.
     */
    public Map getCurrentMap() {
        return currentMap;
    }

    /**
     * Clears the three lists, then sorts the checked rows by type: placemarks, lines and polygons
     * together, and layers; other types are skipped. The current folder's own row is left out.
     * Example: inside folder F with rows 0 (F), 2 (a placemark) and 3 (a line) checked, the lists
     * become [id2], [id3] and [].
     */
    private void collectSelectedIds(List<UUID> selectedPlacemarkIds, List<UUID> selectedFeatureIds, List<UUID> selectedFolderIds) {
        checkedPositions = selectionSupport.getCheckedItemPositions();
        int numPositions = checkedPositions.size();
        PlacemarkFolder currentFolder = (PlacemarkFolder) folderDecorator.getCurrentFolder();
        selectedPlacemarkIds.clear();
        selectedFeatureIds.clear();
        selectedFolderIds.clear();

        for (int i = 0; i < numPositions; ++i) {
            if (checkedPositions.valueAt(i)) {
                FolderItem item = adapter.getItem(checkedPositions.keyAt(i));

                if (folderDecorator.atRootFolder() || (item != null && !item.getFolderItemID().equals(currentFolder.getFolderItemID()))) {
                    switch (item.getFolderItemType()) {
                        case eFolderItemPlacemark:
                            selectedPlacemarkIds.add(item.getFolderItemID());
                            break;
                        case eFolderItemLine:
                        case eFolderItemPolygon:
                            selectedFeatureIds.add(item.getFolderItemID());
                            break;
                        case eFolderItemPlacemarkFolder:
                            selectedFolderIds.add(item.getFolderItemID());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Like collectSelectedIds, but returns the checked FolderItems themselves, in position order.
     * A null item from the adapter is kept in the result, and the current folder's row is left
     * out.
     */
    private List<FolderItem> getSelectedItems() {
        checkedPositions = selectionSupport.getCheckedItemPositions();

        List<FolderItem> selectedItems = new ArrayList<>();
        PlacemarkFolder currentFolder = (PlacemarkFolder) folderDecorator.getCurrentFolder();

        for (int i = 0; i < checkedPositions.size(); ++i) {
            if (checkedPositions.valueAt(i)) {
                FolderItem item = adapter.getItem(checkedPositions.keyAt(i));

                if (folderDecorator.atRootFolder() || (item == null) || !item.getFolderItemID().equals(currentFolder.getFolderItemID())) {
                    selectedItems.add(item);
                } else {
                    checkedPositions.put(i, false);
                }
            }
        }

        return selectedItems;
    }

    /**
     * OK or Yes deletes, the neutral Unlink button (shown only at root with a map) unlinks, and
     * Cancel or No does nothing.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                deleteSelectedItems(false);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                deleteSelectedItems(true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    /**
     * Runs the contextual toolbar. Starting it hides the floating menu and shares the mode with
     * the adapter, and finishing it clears every selection.
     */
    class FeatureListActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stores the mode here as well as from the return of startActionMode. It resets
            // select-all so the first press selects, and hides the floating menu.
            mode.getMenuInflater().inflate(R.menu.feature_list_action_mode_menu, menu);
            actionMode = mode;
            adapter.actionMode = actionMode;
            selectAllToggled = false;
            setFabHidden(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Delete is disabled inside a locked folder or when any selected layer is locked. A
            // disabled item's icon is drawn at alpha 130 and an enabled one at 255.
            optionsMenu = menu;

            PlacemarkFolder currentFolder = (PlacemarkFolder) folderDecorator.getCurrentFolder();

            if (currentFolder != null && currentFolder.locked) {

                if (optionsMenu != null) {
                    MenuItem deleteItem = optionsMenu.findItem(R.id.delete_items);
                    if (deleteItem != null) {
                        deleteItem.setEnabled(false);
                        deleteItem.getIcon().setAlpha(130);
                    }
                }
            } else {
                // Check for locked folder enabling/disabling delete
                List<FolderItem> items = getSelectedItems();
                // Returns at the first locked layer, leaving delete disabled.
                for (FolderItem item : items) {
                    if (item.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemPlacemarkFolder) {
                        PlacemarkFolder folder = DatabaseHelper.getForId(PlacemarkFolder.class, item.getFolderItemID());
                        if (folder != null && folder.locked) {
                            if (optionsMenu != null) {
                                MenuItem deleteItem = optionsMenu.findItem(R.id.delete_items);
                                if (deleteItem != null) {
                                    deleteItem.setEnabled(false);
                                    deleteItem.getIcon().setAlpha(130);
                                }
                            }
                            return true;
                        }
                    }
                }

                // No locked layer was found, so delete is enabled again.
                if (optionsMenu != null) {
                    MenuItem deleteItem = optionsMenu.findItem(R.id.delete_items);
                    if (deleteItem != null) {
                        deleteItem.setEnabled(true);
                        deleteItem.getIcon().setAlpha(255);
                    }
                }
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.select_all: {
                    // Alternates between checking every row and clearing every row, always
                    // skipping the current folder's own row. Example: inside a folder showing the
                    // folder row plus three items, the first press checks rows 1 to 3 and the
                    // second clears them.
                    int numItems = adapter.getItemCount();

                    selectAllToggled = !selectAllToggled;

                    int currentFolderIndex = -1;
                    for (int i = 0; i < numItems; ++i) {
                        if (isCurrentFolderItem(adapter.getItem(i))) {
                            currentFolderIndex = i;
                        } else {
                            selectionSupport.setItemSelected(i, selectAllToggled);
                        }
                    }

                    // The current folder's row is also unchecked explicitly, in case it was
                    // checked earlier.
                    if (currentFolderIndex >= 0 && currentFolderIndex < numItems) {
                        selectionSupport.setItemSelected(currentFolderIndex, false);
                    }
                    adapter.notifyDataSetChanged();
                    return true;
                }
                case R.id.delete_items: {
                    List<FolderItem> selectedItems = getSelectedItems();
                    final int numItems = selectedItems.size();
                    // With nothing selected, the action mode just ends.
                    if (numItems == 0) {
                        if (actionMode != null) {
                            actionMode.finish();
                        }

                    } else {
                        DialogInterface.OnClickListener clickListener = (di, which) ->
                                onDeleteConfirmed(di, which);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setIcon(R.drawable.warningyellow);

                        // At root with a map, the dialog offers Delete, Unlink and Cancel, with a
                        // title pluralised by the number of selected items. Elsewhere it asks Yes
                        // or No to delete.
                        if (folderDecorator.atRootFolder() && currentMap != null) {
                            String cancel = getResources().getString(R.string.cancel);
                            String delete = getResources().getString(R.string.delete);
                            String unlink = getResources().getString(R.string.unlink);
                            String title = getResources().getQuantityString(R.plurals.unlink_layers_title_plural, numItems);
                            builder.setNeutralButton(unlink, clickListener);
                            builder.setPositiveButton(delete, clickListener);
                            builder.setNegativeButton(cancel, clickListener);
                            builder.setTitle(title);
                            builder.setMessage(getString(R.string.delete_unlink_features_confirmation_message));
                        } else {
                            String title = getString(R.string.delete_features_confirmation_title);
                            String no = getResources().getString(R.string.no_button_text);
                            builder.setPositiveButton(getResources().getString(R.string.yes_button_text), clickListener);
                            builder.setNegativeButton(no, clickListener);
                            builder.setTitle(title);
                            builder.setMessage(getString(R.string.delete_features_confirmation_message));
                        }
                        builder.show();
                    }
                    return true;
                }
                case R.id.details: {
                    // Placemarks and other features are edited together in EditFeatureActivity.
                    // Layers go to EditLayerActivity only when no feature is selected, so in a
                    // mixed selection only the features are edited.
                    Intent editIntent = null;
                    ArrayList<UUID> selectedPlacemarkIds = new ArrayList<>();
                    ArrayList<UUID> selectedFeatureIds = new ArrayList<>();
                    ArrayList<UUID> selectedFolderIds = new ArrayList<>();

                    collectSelectedIds(selectedPlacemarkIds, selectedFeatureIds, selectedFolderIds);

                    if (!selectedFeatureIds.isEmpty() || !selectedPlacemarkIds.isEmpty()) {
                        selectedPlacemarkIds.addAll(selectedFeatureIds);
                        editIntent = new Intent(getActivity(), EditFeatureActivity.class);
                        editIntent.putStringArrayListExtra("FEATURE_ID_TAG_LIST", uuidsToStrings(selectedPlacemarkIds));
                        if (currentMap != null) {
                            editIntent.putExtra("MAP_ID", currentMap.mapId);
                        }

                    } else if (!selectedFolderIds.isEmpty()) {
                        editIntent = new Intent(getActivity(), EditLayerActivity.class);
                        editIntent.putStringArrayListExtra("PLACEMARK_FOLDER_ID_LIST", uuidsToStrings(selectedFolderIds));
                        if (currentMap != null) {
                            editIntent.putExtra("MAP_ID", currentMap.mapId);
                        }
                    }

                    // Ending the mode clears the selection before the edit screen starts.
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    if (editIntent != null) {
                        startActivity(editIntent);
                    }

                    return true;
                }
                case R.id.toggle_visible: {
                    // Each selected placemark, feature and layer flips its own visibility, so a
                    // mixed selection is not forced to one state.
                    List<UUID> selectedPlacemarks = new ArrayList<>();
                    List<UUID> selectedFeatures = new ArrayList<>();
                    List<UUID> selectedFolders = new ArrayList<>();

                    collectSelectedIds(selectedPlacemarks, selectedFeatures, selectedFolders);

                    // Only one usage event is reported per press, with layers taking precedence
                    // over features.
                    if (!selectedFolders.isEmpty()) {
                        UsageReporting.reportEvent("Features List", "Visibility of folder changed");
                    } else if (!selectedFeatures.isEmpty() || !selectedPlacemarks.isEmpty()) {
                        UsageReporting.reportEvent("Features List", "Visibility of feature changed");
                    }

                    GeometryFeature.toggleVisibility(selectedPlacemarks, Placemark.class);
                    GeometryFeature.toggleVisibility(selectedFeatures, MapFeatureGeometry.class);

                    for (UUID id : selectedFolders) {
                        PlacemarkFolder folder = DatabaseHelper.getForId(PlacemarkFolder.class, id);
                        if (folder != null) {
                            folder.setVisible(!folder.isVisible, true);
                        }
                    }

                    // The broadcast lets listeners elsewhere redraw the changed features before
                    // the list reloads.
                    Intent intent = new Intent("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED");
                    LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(intent);

                    refreshList();

                    PlacemarkFolder currentFolder = (PlacemarkFolder) folderDecorator.getCurrentFolder();

                    // The open folder's visibility is then recomputed from its items: hidden when
                    // none is visible, shown when at least one is. For example, hiding the only
                    // two visible items also hides the folder.
                    if (currentFolder != null) {
                        List<FolderItem> items = currentFolder.getFolderItems();
                        int numVisibleItems = 0;

                        for (FolderItem folderItem : items) {
                            if (folderItem.isVisible()) {
                                ++numVisibleItems;
                            }
                        }

                        if (numVisibleItems == 0) {
                            currentFolder.setVisible(false, false);
                            currentFolder.update();
                        } else {
                            currentFolder.setVisible(true, false);
                            currentFolder.update();
                        }
                    }

                    mode.finish();
                    return true;
                }
                case R.id.moveToFolder: {
                    // The selected items go to MoveItemActivity. At root the move type is
                    // placemark folder, otherwise the current folder's type, and the map id is
                    // sent as the root folder id when a map is set.
                    List<FolderItem> selectedItems = getSelectedItems();

                    if (selectedItems.size() > 0) {
                        Intent moveIntent = new Intent(getActivity(), MoveItemActivity.class);
                        moveIntent.putExtra("com.Allabex.Folders.SELECTED_ITEMS", new FolderItemInfo(selectedItems));
                        FolderItem.EFolderItemType moveType = folderDecorator.atRootFolder() ? FolderItem.EFolderItemType.eFolderItemPlacemarkFolder :
                                folderDecorator.getCurrentFolder().getFolderItemType();
                        moveIntent.putExtra("com.Allabex.Folders.folderType", moveType);

                        if (currentMap != null) {
                            moveIntent.putExtra("com.Allabex.Folders.rootFolderId", currentMap.mapId);
                        }

                        startActivity(moveIntent);
                    }

                    // The mode ends even when nothing was selected.
                    mode.finish();
                    return true;
                }
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every exit: finish(), Back, or the toolbar's close. It detaches the mode
            // from the fragment and adapter and clears all choices.
            actionMode = null;
            adapter.actionMode = actionMode;
            selectionSupport.clearChoices();
            adapter.notifyDataSetChanged();

            // Restores the move and delete items to enabled and fully opaque.
            if (optionsMenu != null) {
                MenuItem moveItem = optionsMenu.findItem(R.id.moveToFolder);
                if (moveItem != null) {
                    moveItem.setEnabled(true);
                    moveItem.getIcon().setAlpha(255);
                }
            }
            if (optionsMenu != null) {
                MenuItem deleteItem = optionsMenu.findItem(R.id.delete_items);
                if (deleteItem != null) {
                    deleteItem.setEnabled(true);
                    deleteItem.getIcon().setAlpha(255);
                }
            }

            // The floating menu returns only after the selection is cleared.
            setFabHidden(false);
        }
    }

    /**
     * True only away from the root, for a layer row whose id matches the open folder. The item
     * must be non-null.
     */
    private boolean isCurrentFolderItem(FolderItem folderItem) {
        PlacemarkFolder currentFolder = (PlacemarkFolder) folderDecorator.getCurrentFolder();
        return !folderDecorator.atRootFolder() && folderItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemPlacemarkFolder
                && folderItem.getFolderItemID().equals(currentFolder.getFolderItemID());
    }

    @Override
    public void onShown() {
        if (container != null) {
            // Fades the list back in and rebinds all rows when this tab is shown again.
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            container.startAnimation(fadeInAnimation);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHidden() {
        // Leaving the tab ends any action mode, closes the floating menu and fades the list out.
        if (actionMode != null) {
            actionMode.finish();
        }

        if (container != null) {
            if (fabMenu.isOpened()) {
                fabMenu.close(false);
            }

            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            container.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Each update broadcast from the job processor reloads the whole list.
     */
    class UpdateMapListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    }

    /**
     * Shows a job processor error in a dialog, but only while the fragment is attached, its
     * activity is not finishing, and it is visible to the user.
     */
    class ShowErrorMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // The message is read with the prefixed key, while the optional title uses a
                // separate unprefixed key.
                String errorMessage = extras.getString("com.Allabex.JobProcessor.ERROR_MESSAGE_EXTRA");
                String errorTitle = null;

                if (intent.hasExtra("ERROR_MESSAGE_TITLE_EXTRA")) {
                    errorTitle = intent.getStringExtra("ERROR_MESSAGE_TITLE_EXTRA");
                }

                Activity callingActivity = getActivity();
                if (callingActivity != null && !callingActivity.isFinishing() && getUserVisibleHint()) {
                    AlertDialog dialog = new AlertDialog.Builder(callingActivity)
                            .setPositiveButton(R.string.ok, null)
                            .create();

                    dialog.setIcon(R.drawable.warningyellow);
                    // Without a title extra, the generic error title is used.
                    dialog.setTitle(errorTitle == null ? callingActivity.getString(R.string.error) : errorTitle);
                    dialog.setMessage(errorMessage);

                    dialog.show();
                }
            }
        }
    }
}

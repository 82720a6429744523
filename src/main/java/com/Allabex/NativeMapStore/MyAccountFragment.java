/*
 * Shows the signed-in user's map store maps in a paged list, lets the user open a map's details or
 * download one map, and lets them select several maps in an action mode and download them all in
 * one run. Batches of 100 are fetched on AsyncTask's thread pool through MapStoreAsyncTask and
 * added to mapItems, which is copied into MyAccountListAdapter after each load. The scroll
 * listener asks for the next batch once the last row is visible. The selection lives in
 * selectionSupport, which is shared with the adapter and read by the action mode callback,
 * updateSelectAllItem and the download-all steps. A successful download closes the account screen
 * and, when a map was imported, opens it in RootViewActivity.
 */
package com.Allabex.NativeMapStore;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.AllabexMaps;
import com.Allabex.FileImportManager;
import com.Allabex.Model.Map;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.NativeMapStore.Generated.ProductDetailsRequestSourceEnum;
import com.Allabex.NativeMapStore.Generated.UserMapItemRecord;
import com.Allabex.NativeMapStore.Generated.UserMapResultsRecord;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.Search.LinearLayoutManagerSmoothScroller;
import com.Allabex.UI.DividerItemDecoration;
import com.Allabex.UI.RecyclerViewSelectionSupport;
import com.Allabex.Utilities.ConfigurationUtils;
import com.Allabex.Utilities.DeviceId;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Passed to the adapter as the row listener, so each row's taps, long presses and download button
 * presses come back here with the row's product id and position.
 */
public class MyAccountFragment extends Fragment implements MyAccountMapItemViewHolder.OnMyAccountMapItemClickedListener {
    /**
     * Page size for each GetUserMaps request. A returned batch of exactly this size is also taken
     * as the sign that more maps may follow.
     */
    private static final int MAP_STORE_USER_MAPS_BATCH_SIZE = 100;

    private RelativeLayout progressBar;
    private RecyclerView userMapsList = null;
    private RecyclerViewSelectionSupport selectionSupport = new RecyclerViewSelectionSupport();
    private ActionMode actionMode = null;
    private LinearLayoutManager layoutManager = null;
    private MyAccountListAdapter mapsAdapter = null;
    /**
     * Master list of loaded rows. The adapter only holds a copy refreshed by updateList, so
     * positions here and in the adapter line up after each load.
     */
    private ArrayList<MapItem> mapItems = new ArrayList<>();
    /**
     * Cleared when a batch returns fewer than 100 items, which stops the scroll listener from
     * requesting more.
     */
    private boolean hasMoreMaps = true;
    /**
     * Set by the scroll listener before a fetch and cleared at the end of onUserMapsLoaded, so
     * scrolling starts only one page request at a time.
     */
    private boolean loadingMaps = false;
    private MyAccountEventListener eventListener = null;
    private MyAccountActionModeCallback         actionModeCallback  = new MyAccountActionModeCallback();
    /**
     * Set by the Stop button. downloadSelectedMaps checks it before each purchase, and
     * onDownloadAllFinished does nothing when it is set.
     */
    private boolean                             downloadCancelled   = false;
    private MapStoreAsyncTask< UUID >           downloadTask        = null;
    /**
     * The download dialog's progress label, updated on the UI thread after each purchased map.
     */
    private TextView                            progressText        = null;
    /**
     * Set from each newly imported purchase in a download-all run, and the value left at the end
     * is the map that gets opened. It is null when nothing was imported, and then no map is
     * opened.
     */
    private UUID                                downloadedMapId     = null;

    /**
     * Implemented by the host activity, which onResume casts to this type. The password, email and
     * logout menu items are forwarded through it.
     */
    interface MyAccountEventListener
    {
        void onLogoutComplete();
        void onChangeEmail();
        void onChangePassword();
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so the loaded mapItems, the
        // paging flags and a running download task survive when the activity is recreated.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.mapstore_my_account_fragment, container, false);
        setHasOptionsMenu(true);

        // Display the user's name in the activity title
        MapStoreInterface   mapStoreInterface = AllabexMaps.getMapStoreInterface();
        String              userName          = mapStoreInterface.GetAuthenticatedUserName();
        // Leaves the existing title in place when the store reports an empty user name.
        if (!userName.isEmpty())
            getActivity().setTitle(userName);

        return view;
    }

    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (RelativeLayout)view.findViewById(R.id.progress_bar);
        userMapsList = (RecyclerView)view.findViewById(R.id.user_maps_list);
        // This manager is replaced just below by the plain LinearLayoutManager stored in
        // layoutManager, which is the one the scroll listener queries.
        userMapsList.setLayoutManager( new LinearLayoutManagerSmoothScroller(getActivity()) );
        userMapsList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));              // Add a line between list items
        // The list stays hidden, with the progress bar showing, until the first onUserMapsLoaded
        // call swaps them.
        userMapsList.setVisibility(View.GONE);
        // The adapter shares selectionSupport with this fragment, so selection changes made here
        // appear on the next rebind.
        mapsAdapter = new MyAccountListAdapter(this, selectionSupport);
        userMapsList.setAdapter(mapsAdapter);

        layoutManager = new LinearLayoutManager(this.getContext());
        userMapsList.setLayoutManager(layoutManager);
        userMapsList.setLongClickable(true);
        userMapsList.addOnScrollListener( new UserMapsScrollListener() );                                                   // Set up a custom scroll listener so we can make our own decisions about whether to load more items.
        // Starts at offset 0. Later batches are requested by UserMapsScrollListener, which uses
        // the current item count as the offset.
        fetchUserMaps( 0, MAP_STORE_USER_MAPS_BATCH_SIZE );                                                                 // Load the initial batch of user's maps

        // Scroll to top of maps list when the headings text is clicked
        TextView    mapsHeader = (TextView)view.findViewById(R.id.maps_header);
        if (mapsHeader != null)
            mapsHeader.setOnClickListener( (View v) -> { scrollToTop(v); } );
    }

    @SuppressWarnings("unused")
    private void scrollToTop(View v)                                                                                                                                        // Triggered by mapsHeader.setOnClickListener()
    {
        userMapsList.scrollToPosition(0);
    }


    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Without this menu, none of the change password, change email or logout cases in
        // onOptionsItemSelected can be reached.
        if (ConfigurationUtils.showAccountManagementOptions())
            inflater.inflate(R.menu.mapstore_my_account_menu, menu);
    }


    public void onPause()
    {
        super.onPause();
        // Dropped while paused, so menu events reach the activity only while this fragment is
        // resumed.
        eventListener   = null;

    }


    public void onResume()
    {
        super.onResume();
        // Throws ClassCastException if the host activity does not implement
        // MyAccountEventListener.
        eventListener = (MyAccountEventListener) getActivity();
    }


    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled case returns true even when no listener is set, so the event is consumed
        // rather than passed to super.
        switch (item.getItemId())
        {
            case R.id.change_password:
                if (eventListener != null)
                    eventListener.onChangePassword();
                return true;

            case R.id.change_email:
                if (eventListener != null)
                    eventListener.onChangeEmail();
                return true;

            case R.id.logout:
                // Logs out first, then reports the analytics event, then tells the listener. The
                // listener call is skipped while the fragment is paused.
                MapStoreInterface   mapStoreInterface = AllabexMaps.getMapStoreInterface();
                // Logout
                mapStoreInterface.Logout();
                // Report event to Analytics
                AnalyticEvents.Companion.reportMapStoreLogout();
                // Inform the listener of success
                if (eventListener != null)
                    eventListener.onLogoutComplete();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onMyAccountMapItemClicked(int productId, int position)
    {
        // Outside action mode a tap opens the product details for the row. Inside action mode a
        // tap toggles that row's selection, then refreshes the select-all button and the row.
        if (actionMode == null) {
            MapItem mapItem = mapItems.get(position);

            Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
            // The details screen receives the product id, the request source EXTERNAL and the
            // MapItem itself as extras.
            intent.putExtra("PRODUCT_ID_EXTRA", mapItem.getProductId());
            intent.putExtra("REQUEST_SOURCE_EXTRA", ProductDetailsRequestSourceEnum.EXTERNAL);
            intent.putExtra("PRODUCT_ITEM_EXTRA", mapItem);
            startActivity(intent);
        }
        else {
            // A selected row becomes unselected and vice versa. updateSelectAllItem then decides
            // whether the menu offers select all or deselect all.
            selectionSupport.setItemSelected(position, !selectionSupport.isItemSelected(position));
            updateSelectAllItem();
            mapsAdapter.notifyItemChanged(position);
        }
    }


    public void onMyAccountMapItemDownloadClicked(int productId)
    {
        // prompt if map is already downloaded
        if (Map.productExists(productId)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.map_exists_title);
            builder.setMessage(R.string.map_exists_message);
            builder.setNegativeButton(R.string.no, MyAccountFragment::ignoreDialogClick);
            builder.setPositiveButton(R.string.yes, ((dialog, which) -> confirmDownload(productId, dialog, which)));
            builder.create().show();
            return;
        }

        // purchase
        purchaseMap(productId);
    }

    private void confirmDownload(int productId, DialogInterface dialog, int which)
    {
        purchaseMap(productId);
    }

    static private void ignoreDialogClick(DialogInterface dialog, int which)
    {
        // do nothing
    }


    public boolean onMyAccountMapItemLongClicked(int productId, int position)
    {
        // Starts the action mode on the toolbar of the host, which must be an AccountActivity.
        // onCreateActionMode also stores the mode in actionMode.
        actionMode = ((AccountActivity)getActivity()).getToolbar().startActionMode(actionModeCallback);

        selectionSupport.setItemSelected(position, true);
        // Handing the selection back sets the adapter's selectionChanged flag, which hides every
        // row's download button while selecting.
        mapsAdapter.setSelectionSupport(selectionSupport);
        return true;
    }


    @SuppressWarnings("ConstantConditions")
    private void purchaseMap(int productId)
    {
        // Runs the purchase on the calling thread. It counts as successful only when a result, its
        // record, non-empty file contents and PURCHASE_OK are all present; any other outcome shows
        // an error toast.
        NativePurchaseManager purchaseManager = new NativePurchaseManager(getActivity());
        PurchaseResult result = purchaseManager.purchaseFromMapStore(Integer.toString(productId), null, null, null);
        if ((result != null) && (result.resultsRecord != null) &&
            !result.resultsRecord.getAllabexMapsFileContents().isEmpty() &&
            (PurchaseResult.ResultCode.PURCHASE_OK == result.resultCode))
        {
            // The account activity is finished before the import. If the file yields at least one
            // map, the first one is opened in RootViewActivity through the OPEN_MAP action with
            // its MAP_ID.
            getActivity().finish();
            List<Map> importedMaps = FileImportManager.allabexMapsImportFile(result.resultsRecord.getAllabexMapsFileContents(), Integer.toString(productId), null);
            if( importedMaps != null && importedMaps.size() > 0 ) {
                // Report event to Analytics
                AnalyticEvents.Companion.reportAccountDownloadMap();
                Map map = importedMaps.get(0);
                Intent intent = new Intent(AllabexMaps.getAppContext(), RootViewActivity.class);
                intent.setAction("com.Allabex.OpenFileWithAllabexMapsActivity.OPEN_MAP");
                intent.putExtra("MAP_ID", map.mapId);
                startActivity(intent);
            }
        }
        else
            Toast.makeText(getActivity(), R.string.error_downloading_map_, Toast.LENGTH_SHORT).show();

    }

    private void fetchUserMaps(int offset, int count)
    {
        MapStoreInterface   mapStoreInterface = AllabexMaps.getMapStoreInterface();
        // When the user is not authenticated no task starts, so onUserMapsLoaded never runs for
        // this request.
        if (mapStoreInterface.IsAuthenticated())
        {
            final String    deviceId = DeviceId.getDeviceId(getActivity());
            // The authenticated user name is passed as the token argument of GetUserMaps.
            final String    token    = mapStoreInterface.GetAuthenticatedUserName();

            // The request runs in fetchUserMapsRecord. The completion lambda carries the same
            // offset into onUserMapsLoaded, so the batch is inserted where it was requested.
            MapStoreAsyncTask<UserMapResultsRecord> getUserMapsTask = new MapStoreAsyncTask<>( () -> fetchUserMapsRecord(token, deviceId, offset, count), (UserMapResultsRecord mapsRecord, Integer completedTaskId, boolean wasCancelled) -> onUserMapsLoaded(offset, mapsRecord, completedTaskId, wasCancelled) );
            getUserMapsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null );
        }
    }

    /**
     * Static, so the background call touches no fragment state; it only asks the map store for
     * count maps starting at offset.
     */
    private static UserMapResultsRecord fetchUserMapsRecord(String token, String deviceId, int offset, int count)
    {
        MapStoreInterface   mapStoreInterface = AllabexMaps.getMapStoreInterface();
        UserMapResultsRecord userMapsRecord = mapStoreInterface.GetUserMaps(token, deviceId, offset, count);
        String resultLabel = String.format("GetUserMaps: %s, %s", token, deviceId);
        return userMapsRecord;
    }



    private void onUserMapsLoaded(int offset, UserMapResultsRecord usersMaps, Integer completedTaskId, boolean wasCancelled)
    {
        // Only an OK error code adds rows. Any other code leaves mapItems unchanged, and the
        // failure is shown only as an error row when the list is empty.
        boolean     succeeded = usersMaps.getErrorCode() == MapStoreErrorCodeEnum.OK;
        if (succeeded) {
            ArrayList<UserMapItemRecord> userItems = usersMaps.getResults();
            // Example: if 100 items come back this is true and the next scroll fetches from offset
            // 100; if 37 come back it is false and no further requests are made.
            hasMoreMaps = userItems.size() == MAP_STORE_USER_MAPS_BATCH_SIZE;

            if (userItems.size() > 0) {
                for (int i = 0; (i < userItems.size()) && (i < MAP_STORE_USER_MAPS_BATCH_SIZE); ++i) {
                    UserMapItemRecord userMapItemRecord = userItems.get(i);
                    // Rows are inserted one after another from the requested offset, so a batch
                    // fetched at offset 100 fills positions 100, 101 and onward. The loop also
                    // stops at 100 rows whatever the server returns.
                    mapItems.add(offset++, new MapItem(userMapItemRecord.getTitle(), userMapItemRecord.getProductDescription(), userMapItemRecord.getProductId(), userMapItemRecord.getSku(), userMapItemRecord.getSmallThumbUrl(), null, null, 0, userMapItemRecord.getVersionNumber()));
                }
            }
        }

        // The UI is touched only while the fragment is attached to an activity. When it is
        // detached, the loaded rows stay in mapItems and only loadingMaps is reset.
        if (getActivity() != null) {
            // Clear the progress bar and display the list instead
            Activity activity = getActivity();
            if (activity != null) {  // We could have been destroyed while doing post execute stuff above
                progressBar.setVisibility(View.GONE);
                userMapsList.setVisibility(View.VISIBLE);

                // Show the 'empty maps list' item if there aren't any maps to show
                if (mapItems.size() == 0) {
                    if (succeeded)
                    {
                        String emptyHeading = activity.getString( R.string.no_maps );
                        String emptyDescription = activity.getString( R.string.no_maps_message );
                        mapItems.add(new MapItem(emptyHeading, emptyDescription, 0, null, null, null, null, 0, 0));
                    }
                    else
                    {
                        String emptyHeading = activity.getString( R.string.error_downloading_user_maps_title );
                        String emptyDescription = activity.getString(R.string.error_downloading_user_maps_description);
                        mapItems.add(new MapItem(emptyHeading, emptyDescription, 0, null, null, null, null, 0, 0));
                    }
                }

                // Update the adapter and rebuild the view
                mapsAdapter.updateList(mapItems);
            }
        }

        // Reset even when the fragment is detached, so that scrolling can request the next page.
        loadingMaps = false;
    }

    /**
     * Requests the next page when the user scrolls down and the last loaded row has come into
     * view.
     */
    class UserMapsScrollListener extends RecyclerView.OnScrollListener
    {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            if (dy > 0 && hasMoreMaps) { //check for scroll down
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount    = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (loadingMaps == false)
                {
                    // Example: with first visible position 92, 8 rows visible and 100 rows in
                    // total, 92 + 8 >= 100, so a progress row is added and the batch at offset 100
                    // is requested.
                    if ( (pastVisibleItems + visibleItemCount) >= totalItemCount)
                    {
                        loadingMaps = true;
                        mapsAdapter.addProgressItem();
                        fetchUserMaps(totalItemCount, MAP_STORE_USER_MAPS_BATCH_SIZE);
                    }
                }
            }
        }
    }

    /**
     * Drives the multi-select action mode. selectAll holds what the select-all button does next
     * (true selects every row, false clears them) and is flipped by updateSelectAllItem.
     */
    class MyAccountActionModeCallback implements ActionMode.Callback{
        MenuItem selectAllItem = null;
        boolean selectAll = true;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.my_account_action_menu, menu);
            selectAllItem = menu.findItem(R.id.selectAll);
            actionMode = mode;
            // Each new action mode starts by offering select all.
            selectAll = true;
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            switch(id) {
                case R.id.selectAll: {
                    if(selectAll) {
                        // Select all marks every position in mapItems. Either branch then
                        // refreshes the button state and rebinds the rows through
                        // setSelectionSupport.
                        for (int i = 0; i < mapItems.size(); i++) {
                            selectionSupport.setItemSelected(i, true);
                        }
                        updateSelectAllItem();
                        mapsAdapter.setSelectionSupport(selectionSupport);
                    }
                    else
                    {
                        selectionSupport.clearChoices();
                        updateSelectAllItem();
                        mapsAdapter.setSelectionSupport(selectionSupport);
                    }

                    return true;
                }
                case R.id.download: {

                    // The context is captured here on the UI thread, for use by the background
                    // work and the toasts it posts.
                    final Context context = getActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.mapstore_my_account_get_all_dialog, null);

                    progressText = (TextView)dialogLayout.findViewById(R.id.progressText);

                    builder.setView(dialogLayout);
                    // The dialog cannot be dismissed with back or an outside tap, so the Stop
                    // button is the only way to end it early.
                    builder.setCancelable(false);
                    builder.setTitle( R.string.map_store_get_all_waiting_title );
                    builder.setMessage(R.string.map_store_get_all_waiting_message);
                    builder.setNegativeButton(R.string.stop, (DialogInterface dialog, int which) -> cancelDownloadAll(dialog, which) );

                    final AlertDialog dlg = builder.create();
                    dlg.show();
                    // Reset before each run so that a Stop from an earlier run does not abort this
                    // one.
                    downloadCancelled = false;

                    // downloadSelectedMaps runs on the thread pool, and its result goes to
                    // onDownloadAllFinished, which closes the dialog.
                    downloadTask = new MapStoreAsyncTask<>( () -> downloadSelectedMaps(context), (UUID arg, Integer progress, boolean done) -> onDownloadAllFinished(dlg, arg, progress, done) );
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null );

                    return true;
                }
            }
            // Any other menu id is not handled here.
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving action mode clears all choices and the adapter's selectionChanged flag, so
            // download buttons return on the rebind. It also drops the menu item, so
            // updateSelectAllItem stops styling it.
            selectionSupport.clearChoices();
            mapsAdapter.selectionChanged = false;
            mapsAdapter.notifyDataSetChanged();
            actionMode = null;
            selectAllItem = null;
        }

    }

    /**
     * Offers deselect all only when the checked positions cover every row in mapItems and none of
     * them is stored as false. Example: with three rows and positions {0 true, 1 true, 2 false},
     * the sizes match but one value is false, so the button shows select all and the next tap
     * selects every row.
     */
    private void updateSelectAllItem() {
        SparseBooleanArray positions = selectionSupport.getCheckedItemPositions();
        boolean selectAll = positions.size() == mapItems.size();
        for(int i = 0; i < positions.size(); i++) {
            if(positions.valueAt(i) == false) {
                selectAll = false;
                break;
            }
        }
        if(selectAll) {
            if(actionModeCallback.selectAllItem != null) {
                Drawable icon = getResources().getDrawable(R.drawable.unselect_all);
                actionModeCallback.selectAllItem.setIcon(icon);
                actionModeCallback.selectAllItem.setTitle(getString(R.string.deselect_all_maps));
            }
            actionModeCallback.selectAll = false;
        }
        else {
            if(actionModeCallback.selectAllItem != null) {
                Drawable icon = getResources().getDrawable(R.drawable.select_all);
                actionModeCallback.selectAllItem.setIcon(icon);
                actionModeCallback.selectAllItem.setTitle(getString(R.string.select_all_maps));
            }
            actionModeCallback.selectAll = true;
        }
    }

    // Called when the user presses 'Stop' button
    private void cancelDownloadAll(DialogInterface dialog, int which)
    {
        // Sets the flag so that downloadSelectedMaps stops before its next purchase, and asks the
        // task to cancel with interruption.
        downloadCancelled = true;
        if (downloadTask != null)
            downloadTask.cancel(true);      // Attempt to stop the current purchase attempt from continuing
    }

    /**
     * Purchases the checked rows one at a time in ascending position order, and returns null if
     * downloadCancelled is set before any purchase. The first failed purchase posts an error toast
     * and returns null, so later rows are left undone: with positions 2, 5 and 9 checked and 5
     * failing, only 2 is imported. Each success is handed to onSelectedMapPurchased on the UI
     * thread along with the running count.
     */
    private UUID downloadSelectedMaps(Context context) {
        SparseBooleanArray positions = selectionSupport.getCheckedItemPositions();
        int mapCount = 0;
        for(int i = 0; i < positions.size(); i++) {
            if(positions.valueAt(i) == true) {
                if (downloadCancelled)
                    return null;
                int position = positions.keyAt(i);
                int productId = mapItems.get(position).getProductId();
                mapCount++;
                NativePurchaseManager purchaseManager = new NativePurchaseManager(getActivity());
                final PurchaseResult result = purchaseManager.purchaseFromMapStore(Integer.toString(productId), null, null, null);
                if ((result != null) && (result.resultsRecord != null) &&
                        !result.resultsRecord.getAllabexMapsFileContents().isEmpty() &&
                        (PurchaseResult.ResultCode.PURCHASE_OK == result.resultCode)) {
                    final int count = mapCount;                     // Avoid "local variable is accessed from within inner class; needs to be declared final" error
                    getActivity().runOnUiThread( () -> onSelectedMapPurchased( productId, result, context, count ) );
                }
                else {
                    getActivity().runOnUiThread( () -> Toast.makeText(context, R.string.error_downloading_map_, Toast.LENGTH_SHORT).show() );
                    return null;
                }
            }
        }
        // The returned id is read from the shared field that onSelectedMapPurchased sets on the UI
        // thread.
        return downloadedMapId;
    }

    /**
     * Skips the import when the product is already installed, leaving downloadedMapId as it was.
     * Otherwise the first map from the file becomes the one to open, or downloadedMapId becomes
     * null when nothing was imported.
     */
    private void onSelectedMapPurchased(int productId, PurchaseResult purchaseResult, Context context, int mapCount)
    {
        // Import the map
        if( !Map.productExists(productId) ) {
            List<Map> importedMaps = FileImportManager.allabexMapsImportFile(purchaseResult.resultsRecord.getAllabexMapsFileContents(), Integer.toString(productId), null);
            if( importedMaps != null && importedMaps.size() > 0 ) {
                // We'll only be storing id of one of the imported maps so that we can display it if the user wishes to do so
                downloadedMapId = importedMaps.get(0).mapId;
            }
            else
                downloadedMapId = null;     // We didn't successfully download anything. So if the user wants to close the download dialog, don't open the map view at all.
        }

        // Update the 'downloading X maps...' message
        if (progressText != null) {
            // Formats the progress message with the number of maps attempted so far, for example 3
            // after the third purchase.
            String message = String.format(context.getString(R.string.map_store_get_all_progress_message), mapCount);
            progressText.setText(message);
        }
    }


    /**
     * After a Stop nothing happens here. Otherwise the dialog is dismissed, the account activity
     * is finished and, when downloadedMapId is set, that map is opened in RootViewActivity.
     */
    private void onDownloadAllFinished(AlertDialog dlg, UUID arg, Integer progress, boolean done)
    {
        if (!downloadCancelled) {
            // Dismiss the 'downloading X maps...' progress dialog
            dlg.dismiss();

            UUID mapIdToOpen = downloadedMapId;

            getActivity().finish();     // close the Account page
            if (mapIdToOpen != null) {
                Intent intent = new Intent(AllabexMaps.getAppContext(), RootViewActivity.class);
                intent.setAction("com.Allabex.OpenFileWithAllabexMapsActivity.OPEN_MAP");
                intent.putExtra("MAP_ID", mapIdToOpen);
                startActivity(intent);
            }
        }
    }
}

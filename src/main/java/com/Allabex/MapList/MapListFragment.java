/*
 * Shows the maps and folders of the current map folder in a RecyclerView and lets the user open
 * maps, move through folders, create folders or collections, import maps from URIs, and delete,
 * move or inspect a multi-selection through a contextual action bar. A FolderStack of folder IDs
 * records the path from the root, and its top is kept in step with MapFolder's static current
 * folder. refreshAdapter reloads the current folder's items and scrolls to the saved position.
 * triggerProcessor runs the JobProcessor only after app startup has completed; before that it sets
 * processorPending, and a global-layout listener retries later. Receivers registered in onResume
 * and removed in onPause reload the list, show job errors and scroll to a finished import file,
 * and location fixes are passed into the adapter.
 */
package com.Allabex.MapList;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.AllabexMapsImportFile.AllabexMapsImportFile;
import com.Allabex.ClearableEditText;
import com.Allabex.FileImportManager;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Folders.FolderItemInfo;
import com.Allabex.Folders.FolderStack;
import com.Allabex.Folders.MoveItemActivity;
import com.Allabex.GPS.LocationUpdater;
import com.Allabex.ImportMap.ImportMapActivity;
import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Folder;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.ProductUpdates;
import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.NativeMapStore.Generated.ProductDetailsRequestSourceEnum;
import com.Allabex.NativeMapStore.MapStoreUtils;
import com.Allabex.NativeMapStore.ProductDetailsActivity;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.Search.LinearLayoutManagerSmoothScroller;
import com.Allabex.UI.AllabexFloatingActionMenu;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.UI.BottomNavigationFragment;
import com.Allabex.UI.DividerItemDecoration;
import com.Allabex.UI.MapListClickableViewHolder;
import com.Allabex.UI.RecyclerViewSelectionSupport;
import com.Allabex.UI.ViewPagerChangedListener;
import com.Allabex.Utilities.CheckUrlHeaderAsyncTask;
import com.Allabex.Utilities.DeleteMapsUtils;
import com.Allabex.Utilities.ProductUpdatesUtils;
import com.github.clans.fab.FloatingActionButton;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/** This fragment shows the list of maps and folders
 *
 */
public class MapListFragment extends BottomNavigationFragment implements MapListClickableViewHolder.MapListViewClickedCallback, ViewPagerChangedListener
{
	/**
	 * Measured against lastClickTime with SystemClock.elapsedRealtime, so changes to the wall
	 * clock do not affect the debounce.
	 */
	private static final Long CLICK_DELAY_MS = 150L; // don't allow item selection for this long after the last click
	// Member vars
	private Map selectedMap;     // The map in the list the last item was clicked on.  This will be pass to the map viewer
	private JobProcessor jobProcessor;
	private MapListRecyclerAdapter adapter;
	private AllabexMapsBaseApplication mapsApp;
	public static final String MAP_MULTIPLE_URIS = "MapMultipleUris";  // array of uris from import Map Activity
	/**
	 * Saved and restored with the instance state, and parsed as a URI in onActivityResult when
	 * request code 4 returns RESULT_OK.
	 */
	private String licenseBlockedUri = ""; // Opened when a license check request returns OK.
	private Folder currentFolder = null;
	/**
	 * Holds folder IDs from the root down to the folder being shown. onBackButton pops only while
	 * more than one entry remains, so the bottom entry is never removed there.
	 */
	private FolderStack folderStack = null;
	/**
	 * Pixel top of the row at scrollPosition. It is saved under CURRENT_LIST_ITEM_POSITION while
	 * scrollPosition uses CURRENT_LIST_INDEX_KEY, and onCreateView reads the keys back the same
	 * crossed way.
	 */
	private int scrollOffset = 0;
	/**
	 * Adapter index that refreshAdapter scrolls to on every reload, together with scrollOffset.
	 */
	private int scrollPosition = 0;
	private LinearLayoutManagerSmoothScroller layoutManager;
	/**
	 * Saved and restored with the instance state, and reset to empty when either folder dialog is
	 * cancelled.
	 */
	private String newFolderName = "";
	/**
	 * Set in onViewCreated, and by triggerProcessor while startup is unfinished. Cleared in
	 * triggerPendingProcessor before the processor is run.
	 */
	private boolean processorPending = false;  // flag to cause the processor to be triggered when the list is set up.
	/**
	 * Non-null only while the contextual action bar is showing. onItemClicked uses it to switch
	 * between opening items and toggling their selection.
	 */
	private ActionMode actionMode = null;
	private LocationUpdater locationUpdater = null;
	/**
	 * Last known location. Each adapter created here is given it, so a new adapter starts with the
	 * latest fix.
	 */
	private Location lastLocation = null;
	private RelativeLayout fragmentContainer = null;
	private AllabexFloatingActionMenu fabMenu = null;
	private FloatingActionButton collectionFab = null;
	private RecyclerView recyclerView = null;
	/**
	 * Shared by the fragment and every adapter it creates, so a selection keeps its positions when
	 * refreshAdapter builds or updates an adapter.
	 */
	private final RecyclerViewSelectionSupport selectionSupport = new RecyclerViewSelectionSupport();
	private UpdateMapListReceiver updateReceiver = null;
	private ShowErrorMessageReceiver errorReceiver = null;
	private DownloadListFileReadyReceiver downloadReceiver = null;
	/**
	 * Initialised when the fragment is constructed, so clicks within 150 ms of creation are
	 * dropped as well.
	 */
	private Long lastClickTime = SystemClock.elapsedRealtime();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The list, adapter and floating menu are wired up only while the activity is alive and
		// not finishing. Otherwise recyclerView, layoutManager, adapter and fabMenu stay null.
		super.onViewCreated(view, savedInstanceState);

		//Get application pointer
		mapsApp = AllabexMaps.getCurrentInstance();

		// Set up the action bar to show the title
		AppCompatActivity activity = (AppCompatActivity)getActivity();

		if (activity != null && !activity.isFinishing())
		{
			ActionBar ab = activity.getSupportActionBar();
			if(ab != null)
			{
				ab.setTitle(R.string.my_maps_header);
			}

			fragmentContainer = (RelativeLayout)view.findViewById(R.id.fragment_container);

			recyclerView = (RecyclerView) view.findViewById(R.id.list);
			recyclerView.setHasFixedSize(true);
			recyclerView.setLongClickable(true);
			recyclerView.addOnScrollListener(new MapListScrollListener());

			// The same layout manager is read by saveListPosition and used by refreshAdapter to
			// scroll.
			layoutManager = new LinearLayoutManagerSmoothScroller(activity);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.addItemDecoration(new DividerItemDecoration(activity, 1));

			// lastLocation may still be null at this point. startLocationUpdates and
			// onLocationUpdated pass in a fix later.
			adapter = new MapListRecyclerAdapter(activity, this, selectionSupport, lastLocation);

			recyclerView.setAdapter(adapter);

			// Startup has completed, so trigger the processor once the list is laid out
			if (mapsApp.hasStartupCompleted())
			{
				// This only marks the run. process() is called from the global-layout listener
				// added in onActivityCreated.
				processorPending = true;
			}

			fabMenu = (AllabexFloatingActionMenu) view.findViewById(R.id.fab_menu);
			// Sets the two icons the menu button switches between as the menu opens and closes.
			fabMenu.setOpenCloseIcons(R.drawable.download, R.drawable.fab_add);
			fabMenu.setClosedOnTouchOutside(true);
			fabMenu.setOnMenuButtonClickListener(this::onFabMenuClicked);

			FloatingActionButton addFolder = (FloatingActionButton) view.findViewById(R.id.add_folder_fab_item);
			addFolder.setOnClickListener(this::onAddFolderClicked);

			collectionFab = (FloatingActionButton) view.findViewById(R.id.add_collection_fab_item);
			// currentFolder may still be null here, which hides the collection button until
			// refreshAdapter works out its visibility again.
			updateCollectionFabVisibility();
			collectionFab.setOnClickListener(this::onAddCollectionClicked);
		}
	}

	/**
	 * The first press of the main button opens the menu. A second press while it is open starts
	 * ImportMapActivity with request code 1, which onActivityResult handles. Either way the menu
	 * is toggled afterwards.
	 */
	private void onFabMenuClicked(View v) {
		if (fabMenu.isOpened()) {
			Intent intent = new Intent(getActivity(), ImportMapActivity.class);
			startActivityForResult(intent, 1);

			AnalyticEvents.Companion.reportMapListImportClicked();
		}
		else {
			AnalyticEvents.Companion.reportMapListAddClicked();
		}

		fabMenu.toggle(true);
	}

	/**
	 * The menu is closed first so it is not left open behind the dialog.
	 */
	private void onAddFolderClicked(View v) {
		fabMenu.close(true);
		showNewFolderDialog(false);
	}

	private void onAddCollectionClicked(View v) {
		fabMenu.close(true);
		showNewFolderDialog(true);
	}

	/**
	 * Outside action mode, a map that is ready opens in the viewer, and a map that is not ready
	 * pauses or resumes its import job. A folder is entered, and a message item switches to the
	 * map store. Inside action mode, the tap toggles the row's selection, and action mode ends
	 * once nothing remains selected.
	 */
	@Override
	public void onItemClicked(int position, View v)
	{
		// debounce this click
		if(SystemClock.elapsedRealtime() - lastClickTime < CLICK_DELAY_MS) {
			return;
		}
		// Only accepted clicks update the time. For taps at 0, 100 and 200 ms, the first is
		// accepted, the second is dropped (100 < 150), and the third is accepted (200 ≥ 150).
		lastClickTime = SystemClock.elapsedRealtime();

		FolderItem item = adapter.getItem(position);
		if (item == null)
		{
			return;
		}

		if (actionMode == null)
		{
			switch (item.getFolderItemType())
			{
				case eFolderItemMap:
				{
					// The row holds only an ID, so the map is loaded from the database each time.
					// A null result is logged and nothing else happens.
					selectedMap = DatabaseHelper.getForId(Map.class, item.getFolderItemID());
					fabMenu.close(true);

					if (selectedMap != null)
					{
						if (selectedMap.isReadyToView())
						{
							RootViewActivity activity = (RootViewActivity) getActivity();
							if (activity != null)
							{
								activity.viewMap(selectedMap);
							}
						}
						else if (jobProcessor != null)
						{
							// The import job is looked up by the map's own ID.
							ImportJob job = ImportJob.getJobForId(selectedMap.mapId);
							jobProcessor.toggleProcessingForJob(job);
						}
					}
					else
					{
						Log.e("MapList Fragment", "Selected map could not be found within map list adapter - try deleting the map and re-importing");
					}
					break;
				}
				case eFolderItemMapFolder:
				{
					fabMenu.close(true);
					onFolderClicked((MapFolder) item);
					break;
				}
				// The switch to the map store falls through into default, which only breaks.
				case eFolderItemMessageItem:
					((RootViewActivity) getActivity()).switchToMapStore();
				default:
					break;
			}
		}
		else
		{
			// If actionMode is not null, select or deselect the item
			selectionSupport.setItemSelected(position, !selectionSupport.isItemSelected(position));

			// If there are now no items selected, exit ActionMode
			SparseBooleanArray checkedItems = selectionSupport.getCheckedItemPositions();
			// The loop stops at the first true entry. The array can hold false values, so its size
			// alone does not show that anything is selected.
			boolean itemChecked = false;
			for (int index = 0; index < checkedItems.size(); index++) {
				itemChecked = checkedItems.valueAt(index);
				if (itemChecked) break;
			}
			if (!itemChecked) {
				// finish() calls onDestroyActionMode, which clears every choice and redraws the
				// whole list.
				actionMode.finish();
			}

			adapter.notifyItemChanged(position);
		}
	}

	@Override
	public boolean onItemLongClicked(int position, View v) {

		// Start contextual action bar (CAB)
		Activity activity = getActivity();
		// Starts the contextual action bar on the activity's toolbar. onCreateActionMode also
		// stores the mode in actionMode.
		actionMode = ((RootViewActivity) activity).getToolbar().startActionMode(new MapListActionModeCallback());

		// Mark this item as selected
		selectionSupport.setItemSelected(position, true);
		adapter.setSelectionSupport(selectionSupport);
		adapter.notifyItemChanged(position);

		// Returning true reports the long click as handled.
		return true;
	}

	/**
	 * Opens the product details screen for the newest product in an update, and passes the current
	 * map's ID under REQUEST_UPDATE_MAP_ID. Nothing happens when updates is null, has no current
	 * map, is already the latest, or is archived.
	 */
	private void openProductUpdateDetails(ProductUpdates updates)
	{
		if (updates != null && updates.getCurrentMap() != null &&
			!updates.getCurrentIsLatestAvailable()) // don't show details screen if current is latest, or if it is archived
		{
			if (updates.isArchived() == false)
			{

				Activity activity = MapListFragment.this.getActivity();
				Intent intent = new Intent(activity, ProductDetailsActivity.class);
				// Pass in the product ID and request source so that we can move activities.
				intent.putExtra("PRODUCT_ID_EXTRA", Integer.parseInt(String.valueOf(updates.getLatestProductId())));
				intent.putExtra("REQUEST_SOURCE_EXTRA", ProductDetailsRequestSourceEnum.EXTERNAL);

				intent.putExtra("REQUEST_UPDATE_MAP_ID", updates.getCurrentMap().mapId);
				startActivity(intent);
			}
		}
	}

	/**
	 * Handles the update buttons inside a row, told apart by viewType. A map row acts only when
	 * its update info asks to notify the user. A folder row checks its bundle updates instead, and
	 * when nothing is pending the tap is handled as an ordinary folder click.
	 */
	@Override
	public void onItemInnerButtonClicked(int position, View v, int viewType)
	{
		FolderItem requestedFolderItem = adapter.getItem(position);
		if (requestedFolderItem == null)
		{
			return;
		}

		switch (requestedFolderItem.getFolderItemType())
		{
			case eFolderItemMap:
			{
				Map targetMap = DatabaseHelper.getForId(Map.class, requestedFolderItem.getFolderItemID());
				if (targetMap != null)
				{
					// get update info if available
					ProductUpdates updates = ProductUpdates.Companion.getProductUpdates(targetMap);
					// Boxed Boolean. A null updates object gives false, so rows without update
					// info ignore the buttons.
					Boolean shouldNotify = updates != null && updates.getNotifyUser();
					if (shouldNotify)
					{
						// 1: update details button, 2: dismiss update button
						if (viewType == 1)
						{
							openProductUpdateDetails(updates);
						}
						else if (viewType == 2 && updates != null)
						{
							// The dismissal is saved through update(), and only this row is
							// redrawn.
							updates.setNotifyUser(false);
							updates.update();

							adapter.notifyItemChanged(position);
						}
					}
				}
				break;
			}
			case eFolderItemMapFolder:
			{
				MapFolder targetFolder = DatabaseHelper.getForId(MapFolder.class, requestedFolderItem.getFolderItemID());
				if (targetFolder != null)
				{
					// get update info if available
					ProductUpdates updates = ProductUpdates.Companion.getBundleUpdates(targetFolder);
					Boolean shouldNotify = updates != null && updates.getNotifyUser();
					if (shouldNotify)
					{
						// 3: collection update details button, 4: collection dismiss update button
						if (viewType == 3)
						{
							openProductUpdateDetails(updates);
						}
						else if (viewType == 4)
						{
							if (targetFolder != null)
							{
								// Dismissing a collection update clears the flag on each valid
								// bundle map whose own update is still notifying. The bundle's
								// updates object is not changed, and the row is then redrawn.
								List<Map> maps = targetFolder.getValidBundleMaps();
								for (Map map : maps)
								{
									ProductUpdates mapUpdates = ProductUpdates.Companion.getProductUpdates(map);
									Boolean mapShouldNotify = mapUpdates != null && mapUpdates.getNotifyUser();
									if (mapShouldNotify)
									{
										mapUpdates.setNotifyUser(false);
										mapUpdates.update();
									}
								}
								adapter.notifyItemChanged(position);
							}
						}
						// Any folder with a pending notification ends here, so a viewType other
						// than 3 or 4 does nothing and does not enter the folder.
						break;
					}
					// else, process as regular folder click
					fabMenu.close(true);
					onFolderClicked((MapFolder) requestedFolderItem);
					break;
				}
			}
			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Builds the view and restores the scroll position, folder stack and license URI. The
		// stack is created only when null, so a view rebuilt on the same fragment instance keeps
		// its folder path.
		View rootView = inflater.inflate(R.layout.map_list_fragment, container, false);

		// Tell the system to call onCreateOptionsMenu.
		setHasOptionsMenu(true);

		// Initialize folderstack
		if (folderStack == null)
		{
			folderStack = new FolderStack();
		}

		// Restore last view position from bundle
		if (savedInstanceState != null)
		{
			scrollOffset = savedInstanceState.getInt("CURRENT_LIST_ITEM_POSITION");
			scrollPosition = savedInstanceState.getInt("CURRENT_LIST_INDEX_KEY");
			newFolderName = savedInstanceState.getString("NEW_FOLDER_NAME");

			// Restore folder stack, and set the current folder.
			String[] stackContents = savedInstanceState.getStringArray("CURRENT_FOLDER_STACK");
			if (stackContents != null)
			{
				// The stack comes back from the UUID strings written in onSaveInstanceState, and
				// its top becomes the current folder.
				folderStack.fromStringArray(stackContents);
				if (folderStack.size() > 0)
				{
					setCurrentFolderById(folderStack.peek());
				}
			}

			licenseBlockedUri = savedInstanceState.getString("LICENSE_BLOCKED_URI");
		}

		// Get a pointer to the job processor
		jobProcessor = JobProcessor.instance();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Makes sure there is a current folder. With none, the list root is used and pushed as the
		// stack's first entry. Otherwise MapFolder's static current folder takes over if it
		// differs, so a folder chosen elsewhere through gotoFolder is shown.
		super.onActivityCreated(savedInstanceState);
		
		// If we don't have a current folder set, then set this to be the root folder
		if (currentFolder == null)
		{
			setCurrentFolder(MapFolder.getMapListRootFolder());
			if (currentFolder != null) {
				folderStack.add(currentFolder.folderId);
			}
		} else {
			if (!currentFolder.folderId.equals(MapFolder.getCurrentMapFolder().folderId)) {
				currentFolder = MapFolder.getCurrentMapFolder();
			}
			setCurrentFolder(currentFolder);
		}

		// refresh the location if it exists
		if (mapsApp.hasStartupCompleted()) {
			startLocationUpdates();

			updateAdapterFromDatabase();
		}

		// once the list is laid out, trigger a pending processor run
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> triggerPendingProcessor());

		// Acts on the intent that started the activity, such as opening a map or an import file.
		openFromIntent( getActivity().getIntent());
	}

	private void triggerPendingProcessor()
	{
		if (processorPending)
		{
			// Clearing the flag before triggerProcessor matters. If startup is still unfinished,
			// triggerProcessor sets the flag again and a later layout pass retries.
			processorPending = false;
			triggerProcessor();
		}
	}
	
	/**
	 * OPEN_MAP loads the map named by the MAP_ID extra and, if no FolderChild record exists for
	 * it, adds it to the current folder or the list root. The list is then refreshed and scrolled
	 * to the map, and the processor is started. The import-file action sends its source URI to
	 * openUri. Any other action is ignored.
	 */
	public void openFromIntent(Intent intent)
	{
		// If the intent was provided, fix up the adapter and open the selected map.
		if (intent == null)
		{
			return;
		}

		if (intent.getAction() != null && intent.getAction().equals("com.Allabex.OpenFileWithAllabexMapsActivity.OPEN_MAP"))
		{
			Bundle extras = intent.getExtras();
			UUID mapID = null;
			Map newMap = null;

			if (extras != null && extras.containsKey("MAP_ID"))
			{
				mapID = (UUID) extras.get("MAP_ID");
				newMap = (Map) DatabaseHelper.getForId(Map.class, mapID);
			}
			else
			{
				Log.e("MapList Fragment", "openFromIntent: no MAP_ID extra found");
			}

			if (newMap != null)
			{
				if (FolderChild.getFolderChildForItem(newMap) == null)
				{
					(currentFolder != null ? currentFolder : MapFolder.getMapListRootFolder()).addChild(newMap);
				}
				refreshAdapter(newMap.getFolderItemID());
				triggerProcessor();
			} else {
				Log.e("MapList Fragment", "Could not open new map From intent.  Action= " + intent.getAction() + " MapID=" + mapID);
			}

		}
		else if (intent.getAction() != null && intent.getAction().equals("com.Allabex.OpenFileWithAllabexMapsActivity.OPEN_AVENZAMAPS_IMPORT_FILE"))
		{
			Bundle extras = intent.getExtras();

			if (extras != null && extras.containsKey("com.Allabex.AllabexMapsImportFile.AVENZAMAPS_IMPORT_FILE_SOURCE_URI"))
			{
				Uri uri = (Uri) extras.get("com.Allabex.AllabexMapsImportFile.AVENZAMAPS_IMPORT_FILE_SOURCE_URI");
				openUri(uri);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if(locationUpdater != null) {
			// Stops location updates, removes the three receivers created in onResume, closes the
			// menu without animation, and saves the scroll position that the next refresh scrolls
			// back to.
			locationUpdater.stopUpdatingLocation();
		}

		Activity activity = getActivity();
		// Receivers are unregistered whenever the activity is available. onResume always
		// creates and registers fresh ones.
		if(activity != null) {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);

			localBroadcastManager.unregisterReceiver(updateReceiver);
			updateReceiver = null;

			localBroadcastManager.unregisterReceiver(errorReceiver);
			errorReceiver = null;

			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (fabMenu.isOpened()) {
			fabMenu.close(false);
		}

		saveListPosition();
	}

	private void saveListPosition()
	{
		// The offset changes only when the first fully visible row's view is found. Otherwise the
		// earlier offset is kept.
		scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		View v = layoutManager.findViewByPosition(scrollPosition);
		if(v != null) {
			scrollOffset = v.getTop();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// If the license is accepted, show permission request dialog if not showing the map list help screen
		RootViewActivity rootViewActivity = (RootViewActivity) getActivity();
		// The fine-location permission is requested with request code 1 only after the license has
		// been accepted and when the help screen is not due. The answer arrives in
		// onRequestPermissionsResult.
		if (rootViewActivity.licenseAccepted() && !AllabexMaps.getCurrentInstance().showMapListHelpScreen()) {
			((AllabexMapsActionBarActivity) getActivity()).acquirePermission(Manifest.permission.ACCESS_FINE_LOCATION, 1, R.string.gps_rationale_title, R.string.gps_rationale_message);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		// The rows' progress receivers go with the views they update; a new view gets a new
		// adapter, which registers its own.
		if (adapter != null)
		{
			adapter.clearProgressReceivers();
		}
		super.onDestroyView();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, matching the single permission requested in onStart.
		if (requestCode == 1 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// attempt to enable location updates
			startLocationUpdates();
		}
	}

	@Override
	public void onResume()
	{
		// Restarts location updates, reloads the list and registers the receivers. It then brings
		// the folder stack back in line with MapFolder's static current folder.
		super.onResume();

		// make sure location updates are enabled
		startLocationUpdates();

		// Initialize the adapter with the latest list of maps
		if (mapsApp.hasStartupCompleted())
		{
			updateAdapterFromDatabase();
		}

		// register the broadcast receivers
		updateReceiver = new UpdateMapListReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
				new IntentFilter( "com.Allabex.JobProcessor.UPDATE_LIST_ITEMS" ));

		errorReceiver = new ShowErrorMessageReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(errorReceiver,
				new IntentFilter( "com.Allabex.JobProcessor.DISPLAY_ERROR_MESSAGE" ));

		downloadReceiver = new DownloadListFileReadyReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver,
				new IntentFilter( "com.Allabex.AllabexMapsImportFile.IMPORT_FILE_READY" ));

		//Ensure folderstack is reset here.
		if (folderStack.size() > 0)
		{
			// These two calls discard their results. The comparison below repeats them.
			folderStack.peek();
			MapFolder.getCurrentMapFolder();

			if (!folderStack.peek().equals(MapFolder.getCurrentMapFolder().folderId))
			{
				// When the stack's top differs from the static current folder, the stack is
				// rebuilt from that folder and the current folder is set from the new top.
				folderStack.resetToMapFolder(MapFolder.getCurrentMapFolder());
				setCurrentFolderById(folderStack.peek());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("CURRENT_LIST_INDEX_KEY", scrollPosition);
		outState.putInt("CURRENT_LIST_ITEM_POSITION", scrollOffset);
		outState.putString("NEW_FOLDER_NAME", newFolderName);
		outState.putString("LICENSE_BLOCKED_URI", licenseBlockedUri);

		// Copy folder stack into Bundle
		if(folderStack != null) {
			// Note: Converting UUID to string
			UUID[] folderIDs = new UUID[folderStack.size()];
			folderStack.toArray(folderIDs);
			String[] folderIDStrs = new String[folderStack.size()];
			for(int i = 0; i < folderStack.size(); i++)
				folderIDStrs[i] = folderIDs[i].toString();

			outState.putStringArray("CURRENT_FOLDER_STACK", folderIDStrs);
		}

	}

	private void setCurrentFolderById(UUID currentFolderId)
	{
		Folder selectedFolder = DatabaseHelper.getForId(MapFolder.class, currentFolderId);
		setCurrentFolder(selectedFolder);
	}

	private void setCurrentFolder(Folder selectedFolder)
	{
		// Updates the static MapFolder current folder and this field together, so
		// onActivityCreated and onResume can compare them. The title view is looked up in the
		// activity's layout; it is hidden at the root and shows the folder title otherwise.
		MapFolder.setCurrentMapFolder((MapFolder)selectedFolder);
		currentFolder = selectedFolder;

		TextView title = (TextView)getActivity().findViewById(R.id.current_folder_title);
		if(title != null) {
			if(currentFolder.isRoot) {
				title.setVisibility(View.GONE);
			} else {
				title.setText(currentFolder.title);
				title.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reloads without choosing a map, so the list returns to the saved scrollPosition and
	 * scrollOffset.
	 */
	public void updateAdapterFromDatabase() {
		UUID id = null;
		refreshAdapter(id);
	}

	private void refreshAdapter(UUID maybeMapID)
	{
		// Nothing happens before the view exists or after the activity is gone.
		if(getActivity() == null || recyclerView == null) {
			// We don't need to update the list view if it does not exist.
			return;
		}

		// Create a new adapter if one does not exist yet.
		if (adapter == null)
		{
			adapter = new MapListRecyclerAdapter(getActivity(), this, selectionSupport, lastLocation);
		}

		// Loads the current folder's items without hidden maps, then scrolls. When maybeMapID
		// matches an item, that index becomes scrollPosition. The offset is taken from the item's
		// on-screen view, or the earlier offset is kept. For example, a map at index 12 that is
		// off screen, with an earlier offset of 40, gives scrollToPositionWithOffset(12, 40).
		adapter.updateFolder(currentFolder.getFolderItemsByType(
				EnumSet.of(Folder.EFilterFlag.ignoreHiddenMaps)), currentFolder);

		// If maybeMapID is not null, scroll to that map
		if(maybeMapID != null && recyclerView != null) {
			for(int i = 0; i < adapter.getItemCount(); i++) {
				FolderItem item = adapter.getItem(i);
				if(maybeMapID.equals(item.getFolderItemID())) {
					scrollPosition = i;

					// Keep the offset of that item if it is currently visible
					View v = layoutManager.findViewByPosition(scrollPosition);
					if(v != null) {
						scrollOffset = v.getTop();
					}
					break;
				}
			}
		}

		layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset);

		Activity activity = getActivity();
		if (activity != null)
		{
			// Rebuilding the menu makes onPrepareOptionsMenu recheck the sign-in icon and the
			// debug entries.
			activity.invalidateOptionsMenu();
			updateCollectionFabVisibility();
		}
	}

	private void updateCollectionFabVisibility() {
		// The collection button shows only in a folder that is neither a collection nor part of
		// one. A null current folder hides it.
		boolean visible = currentFolder != null && !((MapFolder) currentFolder).isCollection && !((MapFolder) currentFolder).isPartOfCollection();

		int visibility = visible ? View.VISIBLE : View.GONE;
		if (collectionFab != null) {
			collectionFab.setVisibility(visibility);
		}
	}

	@Override
	public boolean onBackButton()
	{
		// Returns true when the back press is used up. An open menu is closed first. Otherwise one
		// folder level is popped while the stack is deeper than one entry. For a stack of root, A,
		// B, the back press removes B and shows A. Returning false leaves the press to the caller.
		if(fabMenu != null && fabMenu.isOpened()) {
			fabMenu.close(true);
			return true;
		} else {
			if (folderStack != null && folderStack.size() > 1)
			{
				folderStack.pop();
				setCurrentFolderById(folderStack.peek());
				updateAdapterFromDatabase();

				return true;
			}
		}

		return false;
	}

	public void triggerProcessor()
	{
		// A null mapsApp, as before onViewCreated, also defers the run through processorPending.
		if (mapsApp != null && mapsApp.hasStartupCompleted())
		{
			jobProcessor.process();
		}
		else
		{
			processorPending = true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The menu is not inflated while search is showing.
		if(!isSearchShowing()) {
			inflater.inflate(R.menu.map_list_menu, menu);
		}
	}

	private boolean isSearchShowing() {
		boolean result = false;
		RootViewActivity activity = (RootViewActivity)getActivity();
		if(activity != null && !activity.isFinishing()) {
			result = activity.isShowingSearch();
		}
		return result;
	}

	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		// Shows the signed-in icon when the user is authenticated, and removes the search button
		// while search is showing. Four debug entries are removed unless a debugger is attached.
		// Removing an item that is not in the menu does nothing.
		super.onPrepareOptionsMenu(menu);

		if (!isSearchShowing()) {
			// Set the sign in button icon
			if (AllabexMaps.getMapStoreInterface().IsAuthenticated()) {
				MenuItem signInButton = menu.findItem(R.id.sign_in_button);
				signInButton.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.signed_in));
			}

		}
		else {
			// remove the search button if in search mode
			menu.removeItem(R.id.search_button);
		}

		// remove debug options when no debugger is connected
		if (Debug.isDebuggerConnected() == false) {
			menu.removeItem(R.id.backupdb);
			menu.removeItem(R.id.printMapDetails);
			menu.removeItem(R.id.import_1k_getting_started);
			menu.removeItem(R.id.backupAllMaps);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.backupAllMaps:
				try
				{
					// The backup actions check the debugger again, so they do nothing once it has
					// been detached.
					if (Debug.isDebuggerConnected()) {

						com.Allabex.Model.DatabaseHelper.CopyMapsToSdCard();
						Toast.makeText(this.getActivity(), "Map Backup complete",
								Toast.LENGTH_LONG).show();
					}
				} catch (IOException e)
				{
					Toast.makeText(this.getActivity(), getString(R.string.database_backup_failed_), Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.backupdb:
				try
				{
					if (Debug.isDebuggerConnected()) {
					com.Allabex.Model.DatabaseHelper.CopyDatabaseToSdCard();
					Toast.makeText(this.getActivity(), getString(R.string.database_backup_complete_),
							Toast.LENGTH_LONG).show();
					}
				} catch (IOException e)
				{
					Toast.makeText(this.getActivity(), getString(R.string.database_backup_failed_), Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.import_1k_getting_started:
			{
				Activity a = this.getActivity();
				if (a != null && !a.isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(a);

					builder.setTitle("Are you sure you want to import Getting started 1000 times?!");
					builder.setPositiveButton(R.string.ok, (dialogInterface, integer) -> {importGettingStartedMaps(dialogInterface, integer);});
					// Cancel reuses the folder dialog's cancel handler, which also resets
					// newFolderName.
					builder.setNegativeButton(R.string.cancel, (dialogInterface, integer)->{onNewFolderDialogCancelled(dialogInterface, integer);});

					AlertDialog dialog = builder.create();
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					dialog.show();

				}
				return true;
			}
			case R.id.printMapDetails:
				Map.printMapDebuggingDetails();
				return true;
			case R.id.query_all_maps_update_info:
				ProductUpdatesUtils.Companion.updateAllMaps(true);
				return true;
			case R.id.sign_in_button:
				Intent intent = new Intent(getActivity(), AccountActivity.class);
				startActivity(intent);
				return true;
			case R.id.search_button:
				RootViewActivity rootViewActivity = (RootViewActivity) getActivity();
				fabMenu.close(true);
				rootViewActivity.showSearchFragment();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void onNewFolderDialogCancelled(DialogInterface dialogInterface, int integer)
	{
		newFolderName = "";
		dialogInterface.cancel();
	}

	private void showNewFolderDialog(boolean isCollection)
	{
		Activity a = this.getActivity();
		if (a != null && !a.isFinishing())
		{
			// The name field is prefilled with the default name and fully selected, so typing
			// replaces it. It sits inside a FrameLayout so its start and end margins apply, and
			// the soft keyboard is forced open when the dialog shows.
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			if (isCollection) {
				builder.setTitle(R.string.add_map_collection);
			} else {
				builder.setTitle(R.string.add_map_folder);
			}

			final EditText input = new ClearableEditText(getActivity());

			String newFolderDefaultName = isCollection ? getString(R.string.new_collection) : getString(R.string.new_folder);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			input.setText(newFolderDefaultName);
			input.setSelected(true);
			input.selectAll();
			FrameLayout containerView = new FrameLayout(getActivity());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int paddingInPixels = (int) getResources().getDimension(R.dimen.activity_margin_padding);
			params.setMarginEnd(paddingInPixels);
			params.setMarginStart(paddingInPixels);
			input.setLayoutParams(params);
			containerView.addView(input);
			builder.setView(containerView);

			builder.setPositiveButton(R.string.ok, (dialogInterface, integer) -> {createFolder(isCollection, input, dialogInterface, integer);});
			builder.setNegativeButton(R.string.cancel, (dialogInterface, integer)->{onNewFolderDialogCancel(dialogInterface, integer);});

			AlertDialog dialog = builder.create();
			Window w = dialog.getWindow();
			if(w != null)
			{
				w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}

			dialog.show();
		}
	}

	private void createFolder(boolean isCollection, EditText input, DialogInterface dialogInterface, int integer)
	{
		UsageReporting.reportEvent("Map List", "Folder created");
		AnalyticEvents.Companion.reportMapListFolderCreated(isCollection);

		String folderName = input.getText().toString();
		// The typed text is used as the folder name as it stands. The collection flag is applied
		// only when the current folder is not part of a collection, so such folders get only plain
		// subfolders. The list is then scrolled to the new folder.
		MapFolder folder = (MapFolder) currentFolder.createNewSubFolder(folderName);
		if (!((MapFolder)currentFolder).isPartOfCollection()) {
			folder.isCollection = isCollection;
			folder.update();

		}
		refreshAdapter(folder.getFolderItemID());
	}

	private void onNewFolderDialogCancel(DialogInterface dialogInterface, int integer)
	{
		newFolderName = "";
		dialogInterface.cancel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		switch (requestCode)
		{

			// This is an import request.  If the resultCode is RESULT_OK, then a new map should be selected
			case 1:
				// Request code 1 comes from ImportMapActivity. A list of URIs is opened one at a
				// time; otherwise an INITIAL_VIEW_ON_LAUNCH of MAP_STORE switches to the map
				// store.
				if (resultCode == Activity.RESULT_OK)
				{
					if (data.hasExtra(MAP_MULTIPLE_URIS))
					{
						List<Uri> uriList = data.getParcelableArrayListExtra(MAP_MULTIPLE_URIS);
						if(uriList != null)
						{
							for (Uri uri : uriList) {
								openUri(uri);
							}
						}
					}
					else if (data.hasExtra("INITIAL_VIEW_ON_LAUNCH"))
					{
						// the import button was clicked from the MapStore, so switch to that view
						String initialView = data.getStringExtra("INITIAL_VIEW_ON_LAUNCH");
						if (initialView != null && initialView.equals("MAP_STORE"))
						{
							RootViewActivity rootViewActivity = (RootViewActivity) getActivity();
							if (rootViewActivity != null)
							{
								rootViewActivity.switchToMapStore();
							}
						}
					}
				}
				break;

			// This is a license check request.  If the resultCode is RESULT_OK, then a map should be opened from license blocked Url
			case 4:
				if (resultCode == Activity.RESULT_OK)
				{
					openUri(Uri.parse(licenseBlockedUri));
				}
				break;
		}
	}

	@Override
	public void restoreListPosition()
	{
		// scroll to the bottom of the list
		if (adapter != null)
		{
			// This sets the saved position to the last row rather than scrolling; the next
			// refreshAdapter applies it. With 8 items, scrollPosition becomes 7.
			scrollPosition = adapter.getItemCount() - 1;
			View v = layoutManager.findViewByPosition(scrollPosition);
			if(v != null) {
				scrollOffset = v.getTop();
			}
		}
	}

	private void openUri(Uri uri) {
		// http and https URIs have their headers checked first. Any other scheme, including none,
		// goes straight to handleUri with an empty content type.
		if (uri.getScheme() != null  && (uri.getScheme().equalsIgnoreCase("http")
				|| uri.getScheme().equalsIgnoreCase("https"))) {
			checkUrlAndOpen(uri);
		} else {
			// No http(s), just try and import
			handleUri("", uri);
		}
	}

	private void handleUri(String contentType, Uri uri) {
		Activity activity = getActivity();
		// Checks run in this order: import file, map store URI, HTML content (opened in the
		// browser), then map import. An empty content type never contains text/html, so URIs that
		// are not web addresses never open the browser.
		if(activity != null && !activity.isFinishing()) {
			// Check the content type
			if(AllabexMapsImportFile.isAllabexMapsImportFile(uri)) {
				AllabexMapsImportFile.downloadAllabexMapsImportFile(uri);
				return;
			}
			else if (MapStoreUtils.isMapStoreUri(activity, uri)) {
				Intent new_intent = new Intent(Intent.ACTION_VIEW, uri, activity,
						ProductDetailsActivity.class);
				new_intent.putExtra("START_MAP_LIST_ON_INSTALL", false);
				startActivity(new_intent);
			}
			else if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(contentType, "text/html")) {
				openInBrowser(uri);
			} else {
				importMapFromUri(uri);
			}
		}
	}

	private void checkUrlAndOpen(final Uri uri) {

		try
		{

			// The header check runs on the thread-pool executor. Its callback passes on the
			// content type and a possibly different URL. A malformed URL is logged and reported in
			// a toast.
			CheckUrlHeaderAsyncTask checkUrlHeaderAsyncTask = new CheckUrlHeaderAsyncTask(
					(contentType, newUrl, response) -> onUrlHeaderChecked(uri, contentType, newUrl, response));

			URL urlTemplate = new URL(uri.toString());
			checkUrlHeaderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlTemplate);
		} catch (MalformedURLException e)
		{
			Log.e("MapList Fragment", "Error reading url:" + e.getMessage() + "url is: " + uri.toString());
			Toast.makeText(getActivity(), getString(R.string.bad_url_message), Toast.LENGTH_LONG).show();
		}
	}

	private void onUrlHeaderChecked(Uri originalUri, String contentType, String newUrl, String response) {

		Uri uri = originalUri;
		// A new URL, when one is returned, replaces the original URI.
		if (newUrl != null) {
			uri = Uri.parse(newUrl);
		}

		handleUri(contentType, uri);
	}


	private void openInBrowser(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		getActivity().startActivity(intent);
	}

	private void importMapFromUri(Uri uri) {
		// Import the map
		ArrayList<Map> listOfNewMaps = new ArrayList<>();
		// Imports one map and adds it to the current folder, so the list holds at most one entry.
		// The processor is triggered even when the import returns null.
		Map newMap = FileImportManager.importMapFromUri(uri, null);
		if (newMap != null) {
			listOfNewMaps.add(newMap);
			currentFolder.addChild(newMap);
		}

		// Update the list
		if (listOfNewMaps.size() > 0) {
			refreshAdapter(listOfNewMaps.get(listOfNewMaps.size() - 1).mapId);
		}

		// update the UI and kick off the processor
		triggerProcessor();
	}

	public void onFolderClicked(MapFolder requestedFolder)
	{
		// Tapping the folder that is already current works like the back button. Otherwise the
		// folder is loaded and made current before its ID is pushed onto the stack.
		if (requestedFolder.getFolderItemID().equals(currentFolder.getFolderItemID())) {
			onBackButton();

		} else {
			setCurrentFolderById(requestedFolder.getFolderItemID());
			folderStack.push(currentFolder.getFolderItemID());
			updateAdapterFromDatabase();
		}
	}

	class MapListActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_action_mode_menu, menu);
			actionMode = mode;
			// The floating menu stays hidden while the contextual action bar is showing, and
			// onDestroyActionMode shows it again.
			fabMenu.setVisibility(View.GONE);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu needs no change after it is created.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int itemId = item.getItemId();
			switch (itemId) {
				case R.id.deletemap:
					final List<FolderItem> items = getSelectedItems();
					if (!items.isEmpty()) {
						// refreshAfterAction is passed as the callback. It reloads the list and
						// ends action mode, which stays open until the callback runs.
						DeleteMapsUtils.deleteMapsAndFolders(getActivity(), items, MapListFragment.this::refreshAfterAction);
					}

					return true;
				case R.id.moveToFolder:
					List<FolderItem> selectedItems = getSelectedItems();

					if(selectedItems.size() > 0) {
						Intent moveToFolderIntent = new Intent(getActivity(), MoveItemActivity.class);
						moveToFolderIntent.putExtra("com.Allabex.Folders.SELECTED_ITEMS", new FolderItemInfo(selectedItems));
						moveToFolderIntent.putExtra("com.Allabex.Folders.folderType", FolderItem.EFolderItemType.eFolderItemMapFolder);
						moveToFolderIntent.putExtra("com.Allabex.Folders.rootFolderId", MapFolder.getMapListRootFolder().getFolderItemID());
						startActivity(moveToFolderIntent);
					}
					// Action mode ends right away, whether or not anything was selected.
					mode.finish();
					return true;
				case R.id.details:
					List<FolderItem> folderItems = getSelectedItems();

					if(folderItems.size() > 0) {
						Intent detailsIntent = new Intent(getActivity(), MapDetailsActivity.class);
						final ArrayList<String> mapIdList = new ArrayList<>();
						final ArrayList<String> folderIdList = new ArrayList<>();

						// Selected maps and folders go into separate ID string lists. Each list is
						// attached only when it is non-empty, and the activity starts only if at
						// least one list has IDs.
						for (int i = 0; i < folderItems.size(); i++) {
							if (folderItems.get(i).getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMap) {
								mapIdList.add(folderItems.get(i).getFolderItemID().toString());
							}
							else if (folderItems.get(i).getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder) {
								folderIdList.add(folderItems.get(i).getFolderItemID().toString());
							}
						}
						if (mapIdList.size() > 0) {
							detailsIntent.putStringArrayListExtra("MAP_ID_ARRAY", mapIdList);
						}
						if (folderIdList.size() > 0) {
							detailsIntent.putStringArrayListExtra("MAP_FOLDER_ID_ARRAY", folderIdList);
						}
						if (mapIdList.size() > 0 || folderIdList.size() > 0) {
							startActivity(detailsIntent);
						}
						if (actionMode != null) {
							actionMode.finish();
						}
					}

					return true;
				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectionSupport.clearChoices();
			adapter.notifyDataSetChanged();   // This will reset the background colour of all of the list items
			fabMenu.setVisibility(View.VISIBLE);
			actionMode = null;
		}
	}

	private void refreshAfterAction() {
		updateAdapterFromDatabase();
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	private List<FolderItem> getSelectedItems() {
		// Turns checked positions into items. False entries, positions outside the adapter, and
		// position 0 when the current folder is not the root are skipped. In a subfolder with 4
		// items and positions 0, 2 and 5 checked, only the item at 2 is returned.
		SparseBooleanArray checked = selectionSupport.getCheckedItemPositions();
		List<FolderItem> checkedItems = new ArrayList<>();

		if(checked != null) {
			int n = checked.size();

			for (int i = 0; i < n; i++) {
				if (checked.valueAt(i)) {
					int pos = checked.keyAt(i);

					boolean isRoot = (!currentFolder.isRoot && pos == 0);
					if (!isRoot && pos >= 0 && pos < adapter.getItemCount()) {
						checkedItems.add(adapter.getItem(pos));
					}
				}
			}
		}

		return checkedItems;
	}

	class MapListScrollListener extends RecyclerView.OnScrollListener {
		@Override
		public void onScrollStateChanged (RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// Saves the position each time scrolling comes to rest.
			if(newState == RecyclerView.SCROLL_STATE_IDLE) {
				saveListPosition();
			}
		}
	}

	class ShowErrorMessageReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// The title falls back to the error string. The dialog is shown only while the
			// fragment is visible to the user and its activity is alive.
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				if (extras.containsKey("com.Allabex.JobProcessor.ERROR_MESSAGE_EXTRA"))
				{
					String message = extras.getString("com.Allabex.JobProcessor.ERROR_MESSAGE_EXTRA");

					Context appContext = AllabexMaps.getCurrentInstance();
					String title = appContext.getString(R.string.error);
					if (intent.hasExtra("ERROR_MESSAGE_TITLE_EXTRA"))
					{
						title = intent.getStringExtra("ERROR_MESSAGE_TITLE_EXTRA");

					}

					RootViewActivity rootViewActivity = (RootViewActivity)getActivity();
					if(rootViewActivity != null && !rootViewActivity.isFinishing() && MapListFragment.this.getUserVisibleHint()) {
						rootViewActivity.showErrorDialog(title, message);
					}
				}
			}
		}
	}

	class UpdateMapListReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			updateAdapterFromDatabase();
		}
	}


	class DownloadListFileReadyReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				if (extras.containsKey("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID"))
				{
					// The job object ID is used as the item to scroll to once the list is
					// reloaded.
					UUID id = (UUID)extras.get("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID");

					refreshAdapter(id);
				}
			}
		}
	}

	private void startLocationUpdates() {
		// Nothing happens without the fine-location permission; onRequestPermissionsResult calls
		// this again once it is granted. The updater is created once with the low-power strategy
		// and seeds lastLocation from its last fix. Later calls only restart it.
		AllabexMapsActionBarActivity activity = (AllabexMapsActionBarActivity)getActivity();
		if(activity != null) {
			if (activity.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				if(locationUpdater == null) {
					locationUpdater =
							LocationUpdater.create(LocationUpdater.Strategy.LOW_POWER_FIX,
									this::onLocationUpdated);
					locationUpdater.startUpdatingLocation();

					lastLocation = locationUpdater.getLastLocation();

					if(adapter != null) {
						adapter.setLocation(lastLocation);
					}
				} else {
					locationUpdater.startUpdatingLocation();
				}
			}
		}
	}

	private void onLocationUpdated(Location updatedLocation, ArrayList providers) {
		// Fixes that arrive before an adapter exists are dropped, and lastLocation is not updated
		// for them. The first fix given to an adapter that had no location reloads the whole list.
		if(adapter != null) {
			lastLocation = updatedLocation;
			boolean locationExists = (adapter.getLocation() != null);
			adapter.setLocation(lastLocation);

			// Refresh the list when the first location arrives
			if(!locationExists) {
				updateAdapterFromDatabase();
			}
		}
	}

	@Override
	public void onShown() {
		if(fragmentContainer != null) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			fragmentContainer.startAnimation(animation);
		}
	}

	@Override
	public void onHidden() {
		// Hiding the page ends action mode, closes the menu without animation, and fades the
		// container out.
		if(actionMode != null) {
			actionMode.finish();
		}

		if(fragmentContainer != null) {
			if (fabMenu.isOpened()) {
				fabMenu.close(false);
			}
			Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
			fragmentContainer.startAnimation(animation);
		}
	}

	/**
	 * Sends the same broadcast that UpdateMapListReceiver listens for, so a resumed fragment
	 * reloads. A paused fragment has no receiver registered and misses it.
	 */
	public static void refreshList() {
		Context cxt = AllabexMaps.getAppContext();

		Intent broadcastIntent = new Intent( "com.Allabex.JobProcessor.UPDATE_LIST_ITEMS" );
		LocalBroadcastManager.getInstance(cxt).sendBroadcast(broadcastIntent);
	}

	/**
	 * Only sets the static current folder, using the root when given null. A fragment shows it in
	 * onActivityCreated or onResume.
	 */
	public static void gotoFolder(MapFolder folderToGoTo) {
		if(folderToGoTo == null) {
			folderToGoTo = MapFolder.getMapListRootFolder();
		}
		MapFolder.setCurrentMapFolder(folderToGoTo);
	}

	private void importGettingStartedMaps(DialogInterface dialogInterface, int integer)
	{
		// Debug action that imports the getting-started map 1000 times in a row on the calling
		// thread, then triggers the processor once.
		for(int i = 0; i < 1000; i++)
		{
			FileImportManager.ImportGettingStartedMap(false);
			String myStr = String.format("Imported %d of 1000",i);
			((RootViewActivity)getActivity()).getSupportActionBar().setTitle("Imported ");
		}
		triggerProcessor();
	}
}

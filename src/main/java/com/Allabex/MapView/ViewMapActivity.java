/*
 * Shows one stored map, chosen by the MAP_ID intent extra, and wires the map surface, bottom
 * panel, coordinate button, search fragment and collection inset around it. loadMap builds a
 * MapView whose callback sends touches, center moves and over-pull or over-scale gestures back
 * here. Those gestures can swap in a neighbouring, finer or coarser map of the same collection
 * through checkForMapCollectionChange, which destroys the old views and calls loadMap again.
 * Pausing and resuming take the GL root view's render lock around the map, feature and view-mode
 * controllers. The view position is written back to the map's database row on state save and on
 * destroy.
 */
package com.Allabex.MapView;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.AllabexMaps;
import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Features.Layers.FeatureListActivity;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Geofencing.GeofencingService;
import com.Allabex.ImportExport.ImportExportConverter;
import com.Allabex.Licensing.ActiveMap;
import com.Allabex.Licensing.LicensingUtils;
import com.Allabex.Location.CoordinateFormatMenuManager;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapList.MapDetailsActivity;
import com.Allabex.MapView.Features.FeatureViewController;
import com.Allabex.MapView.Features.GLDrawerManager;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Folder;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.SearchHistory;
import com.Allabex.Preferences.CrosshairPickerActivity;
import com.Allabex.R;
import com.Allabex.Search.ISearchableActivity;
import com.Allabex.Search.SearchFragment;
import com.Allabex.Tools.Navigation.NavigationService;
import com.Allabex.Tools.PlacemarkAveraging.PlacemarkAveragingTool;
import com.Allabex.Tools.PlotPhotos.PlotPhotoTool;
import com.Allabex.Tools.ToolMenuManager;
import com.Allabex.Tools.Tracks.TrackService;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.UI.CollectionInset.CollectionInsetGridView;
import com.Allabex.UI.CollectionInset.CollectionInsetScaleView;
import com.Allabex.UI.Navigation.CompassView;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.GraphicsUtils;
import com.Allabex.Utilities.GuiUtils;
import com.Allabex.Utilities.RateUsUtils;
import com.Allabex.Utilities.ThumbnailManager;
import com.android.gallery3d.ui.GLRootView;
import com.android.gallery3d.ui.PositionController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements the search callbacks so the embedded SearchFragment reports result taps here, and
 * supplies the decoded compass bitmaps to compass views.
 */
public class ViewMapActivity extends AllabexMapsActionBarActivity implements ISearchableActivity, CompassView.CompassViewActivity
{
	/**
	 * Static, so it is shared by every instance; onCreate reloads it from the
	 * "display_calibration_message" preference, and setDisplayCalibrationMessage changes it and
	 * persists it together.
	 */
	private static boolean displayCalibrationMessage = true;

	/**
	 * Local broadcast action sent after checkForMapCollectionChange has loaded a different map of
	 * the collection.
	 */
	public static final String NEW_MAP_OPENED = "NEW_MAP_OPENED";

	//broadcast when snapping to a point is cancelled
	public static final String SNAP_TO_POINT_CANCELLED = "SNAP_TO_POINT_CANCELLED";

	/**
	 * Extra key for a feature UUID to select; read from the launching intent in onCreate and from
	 * the feature list's result data in onActivityResult.
	 */
	public static final String SELECTED_FEATURE_ID = "SELECTED_FEATURE_ID";
	
	/**
	 * Replaced by a new instance on every loadMap call, so a collection change leaves any
	 * reference that other code holds to the old one pointing at a destroyed view.
	 */
	MapView mapView;
	CollectionInsetGridView collectionInsetGrid;
	
	//The map object that the activity is displaying
	private Map map;

    public BottomPanel mBottomPanel;
    public BottomPanelToolbarView mBottomPanelToolbar;
	
	private CollectionInsetScaleView collectionInsetScale;
	private LinearLayout insetView;
	/**
	 * Shows the formatted coordinates of the view center; tapping it opens the coordinate format
	 * popup through showPopup.
	 */
	private Button coordButton;

    //The PlotPhotoTool object that is currently plotting photos, if any
    public PlotPhotoTool mPlotPhotoTool = null;

    //The PlacemarkAveragingTool object that is in active placemark averaging mode, if any
    public PlacemarkAveragingTool mPlacemarkAveragingTool = null;

    //This is a sanity check that tells us whether the coordButton contains multi-line text
	private boolean coordTextMultiline = false;
	
	//This is a second sanity check that tells us whether the coordButton's text was measured yet
	private boolean coordTextMeasured = false;

	//Compass mode and GPS follow mode
	private ViewModeController viewModeController = null;
	
	//This controller handles selection of features on the map
	private FeatureViewController featureViewController = null;
	
	//True if the loaded map belongs to a collection
	private boolean inMapCollection = false;
	
	//The ID of a feature that should be selected when the view is restored
	private UUID selectedFeatureId = null;
		
    //The fragment used to display search
	private SearchFragment searchFragment = null;
	/**
	 * Starts true so the block near the end of onCreate hides the fragment and shows the map
	 * exactly once; afterwards it records whether search covers the map.
	 */
	private boolean showingSearch = true;

    /**
     * Only stored here; other code reads it through isFeatureSelectionEnabled.
     */
    private boolean featureSelectionEnabled = true;
	
	/**
	 * Optional tool hook; it gets a touch only after featureViewController has declined it, and
	 * gets center moves after the coordinate button is updated.
	 */
	private ToolEventListener tapListener = null;

    /**
     * Both flags are set in loadMap; the toolbar, coordinate text, search item, navigation drawer
     * and view-mode controller all need both to be true.
     */
    private boolean mapActive = false;
    private boolean mapReferenced = false;

	/**
	 * Lets a tool take over touches and follow the view center without subclassing the activity.
	 */
	public interface ToolEventListener
	{
		boolean handleTouchEvent(MotionEvent event);
		void handleViewCenterMoved(MapPoint mapPoint);
	}

	/**
	 * Hands the layout resource to the base activity.
	 */
	public ViewMapActivity()
	{
		super(R.layout.view_map_activity_coordinater);
	}

    /**
     * Decoded once in onCreate and shared by every compass view through setCompassImages, rather
     * than decoded per view.
     */
    private Bitmap compassDialBitmap = null;
    private Bitmap compassBearingBitmap = null;
    private Bitmap compassCourseBitmap = null;

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		/// Do call the onCreate() method of the parent class. If this 
		/// method calls setContentView() then it must come before all other 
		/// commands below.
		super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        compassDialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_compass_dial);
        compassBearingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_compass_bearing);
        compassCourseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_compass_course);

		// KEEP_SCREEN_ON defaults to false, so the flag is added only when the user turned it on.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if(settings.getBoolean("KEEP_SCREEN_ON", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mBottomPanel = (BottomPanel) findViewById(R.id.bottom_sheet);
        mBottomPanelToolbar = (BottomPanelToolbarView) findViewById(R.id.bottom_sheet_toolbar);
        coordButton = (Button) findViewById(R.id.coordButton);

        mBottomPanel.onAttachedToParent();
        mBottomPanelToolbar.setBottomPanel(mBottomPanel);

		// Without a MAP_ID extra, or with an id that has no database row, a toast is shown and the
		// activity finishes; the early return matters because the lines below use map and mapView,
		// which only loadMap creates.
		if(getIntent().hasExtra("MAP_ID"))
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null) 
			{
				UUID id = (UUID) extras.get("MAP_ID");
				Map localMap = DatabaseHelper.getForId(Map.class, id);

				if(localMap == null)
				{
					if(id != null)
						Log.e("ViewMapActivity", "couldn't find map with id:" + id.toString());
                    Toast.makeText(this, R.string.unable_to_open_map, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				loadMap(localMap);
			}			
		}
		else
		{
			Log.e("ViewMapActivity", "No map specified in intent!");
            Toast.makeText(this, R.string.unable_to_open_map, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

        // The event label is picked in order: a map whose title equals the getting-started string
        // counts as that, otherwise a store map, otherwise a custom map.
        UsageReporting.reportEvent("Map Viewing",
                getString(R.string.getting_started).equals(map.title) ? "Getting Started Map Viewed" :
                        (map.isMapStoreMap() ? "Map Store Map Viewed" :
                                "Custom Map Viewed"));

        AnalyticEvents.Companion.reportMapViewed(map);
        
		// For a collection the event value is the number of maps in it, falling back to 1 when the
		// list is null.
		if(inMapCollection)
		{
			List<Map> mapsInCollection = MapCollections.mapsInCollection(map);
			UsageReporting.reportEvent("Map Collections", "Map Collection Opened",
                    (mapsInCollection != null ? mapsInCollection.size() : 1));
		}

		// Restores the pan and zoom that saveMapState stored the last time this map was closed.
		mapView.setInitialView(map.lastPanX, map.lastPanY, map.lastZoom);
        if(collectionInsetScale != null)
            collectionInsetScale.updateCurrentScale(map.lastZoom);

        // Applies the orientation-dependent toolbar height and clears the coordinate text metrics
        // so they are measured again.
        updateToolbarHeight(getResources().getConfiguration());

        // Restarts the tracking panel only when the running track service is recording into this
        // same map.
        if(TrackService.isStarted && map.mapId.equals(TrackService.mapId))
            mBottomPanel.getTrackingFragment().start();

        //hook up the listener for the layout completion event, that can be used to tell whether two-line coords are needed
		final ViewMapActivity activity = this;
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.view_map_activity_view);
        // Every layout pass re-measures whether the coordinate text wrapped, so
        // updateMapViewCenterLocation knows whether to split it over two lines.
        rl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				activity.measureCoordText();
			}
		});

        ImageView crossHairView = (ImageView)findViewById(R.id.crossHair);
        int crossHairColorValue = CrosshairPickerActivity.getCrosshairColorValue(this);
        // A crosshair color equal to the Invisible resource color hides the crosshair with zero
        // alpha instead of tinting it.
        if( ContextCompat.getColor(this, R.color.Invisible) == crossHairColorValue )
        {
            crossHairView.setAlpha(0.0f);
        }
        else
            crossHairView.setColorFilter(TintUtilities.getIconColorFilterByValue(crossHairColorValue));


        // The id is only stored here; it is selected when MapView reports that layout is complete,
        // since selecting earlier would happen before the map has a size.
        if(getIntent().hasExtra(SELECTED_FEATURE_ID))
        {
            Bundle extras = getIntent().getExtras();
            selectedFeatureId = (UUID)extras.get(SELECTED_FEATURE_ID);
        }

        //hook up the search results
        searchFragment = (SearchFragment)getSupportFragmentManager().findFragmentById(R.id.search_results);
        // The fragment reports results to this activity, searches the current map and keeps its
        // history under the map-view search type.
        searchFragment.setCallbackListener(this);
        searchFragment.setCurrentMap(map);
        searchFragment.setHistoryType(SearchHistory.ESearchHistoryType.eMapViewSearch);

        // Because showingSearch starts true this always runs on create; the hide is not added to
        // the back stack, so a first back press finishes the activity rather than reopening
        // search.
        if(showingSearch)
        {
            mapView.setVisibility(View.VISIBLE);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.hide(searchFragment);
            trans.commitAllowingStateLoss();
            showingSearch = false;
            invalidateOptionsMenu();
            mBottomPanel.setVisibility(View.VISIBLE);
        }

		// Overwrites the static flag with the stored preference, replacing whatever an earlier
		// instance left in memory.
		displayCalibrationMessage = settings.getBoolean("display_calibration_message", true);
        // Defaults to true, so the warning appears on each open until the user confirms it.
        if(settings.getBoolean("NO_COMPASS_WARNING", true))
            showNoCompassWarning();
	}

	/**
	 * A line count above 1 means the text wrapped at the current width; for example a one-line
	 * result sets the multiline flag false, and marking it measured lets the next center update
	 * make the button visible.
	 */
	private void measureCoordText()
	{
		if(coordButton.getLineCount() > 1)
			coordTextMultiline = true;
		else
			coordTextMultiline = false;
		
		coordTextMeasured = true;
	}

    /**
     * viewModeController exists only for an active, referenced map, so the warning is never shown
     * for other maps; "remind me again" leaves the preference set so it reappears on the next
     * open.
     */
    public void showNoCompassWarning()
    {
        if(viewModeController != null && !viewModeController.hasCompass())
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.no_compass);
            alert.setMessage(R.string.no_compass_message);
            final ViewMapActivity activity = this;
            alert.setPositiveButton(R.string.ok_got_it, (di, whichButton) -> activity.disableCompassWarning(di, whichButton));
            alert.setNegativeButton(R.string.remind_me_again, null);
            alert.show();
        }
    }

    /**
     * Persists the choice so the check in onCreate skips the warning from then on.
     */
    private void disableCompassWarning(DialogInterface dialog, int whichButton)
    {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
        settings.putBoolean("NO_COMPASS_WARNING", false);
        settings.apply();
    }

    /**
     * Hands out the same three bitmaps to every compass view instead of decoding them again.
     */
    @Override
    public void setCompassImages(ImageView dial, ImageView bearing, ImageView course)
    {
        dial.setImageBitmap(compassDialBitmap);
        bearing.setImageBitmap(compassBearingBitmap);
        course.setImageBitmap(compassCourseBitmap);
    }

    /**
     * Dereferences viewModeController directly, so callers must only use this while the map is
     * active and referenced; otherwise loadMap leaves it null.
     */
    public void setCurrentLocationViewLocation(Location l)
	{
        viewModeController.setLocation(l);
    }

    public void currentLocationViewProvidedExternally(boolean provided)
    {
        viewModeController.currentLocationViewProvidedExternally(provided);
    }

    public boolean isMapActive()
    {
        return mapActive;
    }

    public boolean isMapReferenced()
    {
        return mapReferenced;
    }

    //show the full screen search fragment when the search button on the action bar is pressed
    @Override
    public void showSearchFragment()
    {
        if(!showingSearch)
        {
            pauseViews();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            searchFragment.setFindPlacesSeachBoundary(MapViewUtils.getMapPointBoundsForCurrentMapViewPosition(mapView));
            trans.show(searchFragment);
            trans.addToBackStack(null);
            trans.commitAllowingStateLoss();
            showingSearch = true;
            invalidateOptionsMenu();
            mBottomPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isShowingSearch()
    {
        return showingSearch;
    }

    private void updateActionBarTitle(Map map)
    {
        ActionBar ab = getSupportActionBar();
        if(ab != null)
        {
            ab.setTitle(map.title);
        }
    }

	/**
	 * Order matters here: mapActive and mapReferenced must be computed before the toolbar, the
	 * status dialog and inMapCollection read them, and the view-mode controller is built only
	 * after the new MapView exists.
	 */
	private void loadMap(Map map)
	{
        this.map = map;
        updateActionBarTitle(map);

		//check whether the map is active (licensed) and referenced (has georeferencing data)
        mapActive = ActiveMap.isActive(this.map);
        MapGeometry.MapGeometryItem geometryInfo = MapGeometry.getInstance().getGeometryForMap(this.map);
        mapReferenced = (geometryInfo != null && geometryInfo.getGeoreferencing() != null);

        if(mapReferenced && mapActive)
        {
            mBottomPanelToolbar.enable(true, null);
            mBottomPanel.setEnabled(true);
        }
        else
        {
            // A missing georeference wins over inactivity, so a map that is both unreferenced and
            // inactive shows the not-referenced text.
            String inactiveText = (!mapReferenced ? getString(R.string.map_not_referenced) : getString(R.string.inactive));
            mBottomPanelToolbar.enable(false, inactiveText);
            mBottomPanel.setEnabled(false);
        }

		//notify the user if this map is not referenced, or not active
        showMapStatusDialog();

		// Collection browsing is offered only for active maps that belong to a collection folder.
		inMapCollection = (mapActive && MapCollections.collectionFolder(this.map) != null);

		mapView = new MapView(this, this.map, new MapView.Callback()
		{
			@Override
			public void onUnableToOpenMap()
			{
				// The dialog closes the whole activity when dismissed, since there is no map left
				// to show.
				AlertDialog.Builder builder = new AlertDialog.Builder(ViewMapActivity.this);
				builder.setPositiveButton(R.string.ok, null);
				builder.setTitle(R.string.unable_to_open_map);
				builder.setMessage(R.string.try_again1);
				builder.setIcon(R.drawable.warningyellow);
				AlertDialog warning = builder.create();
                warning.setOnDismissListener((dialogInterface) -> finishOnDismiss(dialogInterface));
				warning.show();
			}
			
			private void finishOnDismiss(DialogInterface dialogInterface)
			{
				//Close the ViewMapActivity once the warning is dismissed
				ViewMapActivity.this.finish();
			}

			@Override
			public void onSnapToPointCancelled()
			{
	            // Sent through the application context so receivers hear it regardless of which
	            // activity registered them.
	            Intent intent = new Intent(SNAP_TO_POINT_CANCELLED);
	            LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(intent); 
			}

			@Override
			public boolean onOverPull(MapPoint mapPoint)
			{
				// Pulling past the map edge converts the point to a geographic location through
				// the current map's georeferencing and asks for the neighbouring map there; it
				// returns false when not in a collection or without a georeference.
				final ViewMapActivity.ECollectionChangeType type = ECollectionChangeType.eCollectionChangeNeighbour;
				if(inMapCollection && ViewMapActivity.this.map != null)
				{
					Georeferencing georef = MapGeometry.getInstance().getGeoreferencingForMap(ViewMapActivity.this.map);
					if(georef != null)
					{
						Location geoLocation = georef.convertMapPointToLocation(mapPoint);
						return checkForMapCollectionChange(geoLocation, type, true);
					}
				}
				return false;
			}

			@Override
			public boolean onOverScale(MapPoint mapPoint)
			{
				// Zooming in past the limit asks for a more detailed map of the collection at that
				// point.
				final ViewMapActivity.ECollectionChangeType type = ECollectionChangeType.eCollectionChangeZoomIn;
				if(inMapCollection && ViewMapActivity.this.map != null)
				{
					Georeferencing georef = MapGeometry.getInstance().getGeoreferencingForMap(ViewMapActivity.this.map);
					if(georef != null)
					{
						Location geoLocation = georef.convertMapPointToLocation(mapPoint);
						return checkForMapCollectionChange(geoLocation, type, true);
					}
				}
				return false;
			}

			@Override
			public boolean onUnderScale(MapPoint mapPoint)
			{
				// Zooming out past the limit asks for a coarser map of the collection at that
				// point.
				final ViewMapActivity.ECollectionChangeType type = ECollectionChangeType.eCollectionChangeZoomOut;
				if(inMapCollection && ViewMapActivity.this.map != null)
				{
					Georeferencing georef = MapGeometry.getInstance().getGeoreferencingForMap(ViewMapActivity.this.map);
					if(georef != null)
					{
						Location geoLocation = georef.convertMapPointToLocation(mapPoint);
						return checkForMapCollectionChange(geoLocation, type, true);
					}
				}
				return false;
			}

			@Override
			public void onViewRotatedManually()
			{
		        // A manual rotation turns compass mode off and marks the view as rotated, and the
		        // current location view is shown again.
		        if(viewModeController != null)
		        {
		        	viewModeController.currentLocationView.setVisibility(View.VISIBLE);
		        	viewModeController.setCompassMode(false);
		        	viewModeController.setViewRotated(true);
		        }
			}

			@Override
			public void onViewCenterMoved(MapPoint mapPoint)
			{
		        // When the map has no georeference the location stays null, and
		        // updateMapViewCenterLocation then clears the coordinate text.
		        Location currentLocation = null;
		        MapGeometry.MapGeometryItem geometryInfo = MapGeometry.getInstance().getGeometryForMap(ViewMapActivity.this.map);
		        Georeferencing georeferencing = null;
		        if(geometryInfo != null)
		            georeferencing = geometryInfo.getGeoreferencing();
		        if(georeferencing != null)
		        	currentLocation = georeferencing.convertMapPointToLocation(mapPoint);
		        updateMapViewCenterLocation(currentLocation);	
				if(tapListener != null)
					tapListener.handleViewCenterMoved(mapPoint);
			}

			@Override
			public boolean handleTouchEvent(MotionEvent event)
			{
				//This lets subclasses overlay other views on top of the map to handle touch events
				boolean handled = false;
				// The feature controller gets the first chance at each touch; the tool listener
				// sees it only when the controller returns false.
				if(featureViewController != null)
					handled = featureViewController.handleTouchEvent(event);
				if(handled == false && tapListener != null)
					handled = tapListener.handleTouchEvent(event);
				return handled;
			}

			@Override
			public Bitmap getBackgroundImage()
			{
				// The map's screen-sized thumbnail is drawn behind tiles that have not loaded yet.
				return ThumbnailManager.instance().getScreenNailForMap(ViewMapActivity.this.map);
			}

            @Override
            public void onScale(double scale) {
                if(collectionInsetScale != null)
                    collectionInsetScale.updateCurrentScale(scale);
            }

            @Override
            public void onLayoutComplete() {
                // Posted to the UI thread; the pending id is cleared after use so later layout
                // passes do not select it again.
                if(selectedFeatureId != null)
                {
                    runOnUiThread(() -> selectPendingFeature());
                }
            }

            private void selectPendingFeature() {
                selectFeatureLater(selectedFeatureId);
                selectedFeatureId = null;
            }
		});


        insetView = (LinearLayout)findViewById(R.id.inset_view);
        collectionInsetGrid = (CollectionInsetGridView) findViewById(R.id.collection_inset);
        collectionInsetScale = (CollectionInsetScaleView) findViewById(R.id.collection_inset_scale);

		// The grid shares the scale view's callback, and the scale view learns the map's minimum
		// scale so both insets follow zoom changes together.
		if(inMapCollection)
		{
            insetView.setVisibility(View.VISIBLE);
            collectionInsetGrid.updateMap(map);
            collectionInsetScale.updateMap(map);

            double minScale = mapView.getPositionController().getMinScale();
            collectionInsetScale.updateMinScale(minScale);
            collectionInsetGrid.mCallback = collectionInsetScale.mCallback;
		}
        else
        {
            //put the view in the view hierarchy but pushed out of site
            insetView.setVisibility(View.INVISIBLE);
        }

		// The map view becomes the content of the GL root view, which does the rendering.
		GetGLRootView().setContentPane(mapView);

		// Follow and compass modes need a georeference, so the controller exists only for active,
		// referenced maps.
		if(mapReferenced && mapActive)
		{
	        viewModeController = new ViewModeController(this);
	        viewModeController.attachToLayer(mapView);
		}
		else
			viewModeController = null;

        // The selection color is set on the shared drawer manager before the feature controller is
        // created for this map.
        applySelectionColor();
		featureViewController = new FeatureViewController(this);
		mapView.addComponent(featureViewController.getView());
	}

	/**
	 * An unreferenced map gets its own dialog with cancel and store buttons; a referenced but
	 * inactive map gets the pro-only alert; a referenced, active map gets nothing.
	 */
	private void showMapStatusDialog()
	{
        AlertDialog warningDialog = null;

        if(!mapReferenced)
        {
            final ViewMapActivity callback = this;
            warningDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.unreferenced_map_opened)
                    .create();
            warningDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialogInterface, i) -> dismissDialog(dialogInterface, i));
            warningDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.go_to_store), (dialogInterface, i) -> callback.onGoToStoreClicked(dialogInterface, i));
        }
        else if(!mapActive)
        {
            LicensingUtils.showProOnlyAlertWithMessage(getString(R.string.inactive_map_opened), this, AnalyticEvents.Companion::reportInactiveMapLearnMore);
        }

        if(warningDialog != null)
            warningDialog.show();
	}

    private static void dismissDialog(DialogInterface dialog, int id)
    {
        dialog.dismiss();
    }

    /**
     * Returns RESULT_OK with INITIAL_VIEW_ON_LAUNCH set to MAP_STORE so the launching activity can
     * open the store, then finishes this one.
     */
    private void onGoToStoreClicked(DialogInterface dialog, int id)
    {
        Intent intent = new Intent();
        intent.putExtra("INITIAL_VIEW_ON_LAUNCH", "MAP_STORE");
        setResult(RESULT_OK, intent);
        finish();
        dialog.dismiss();
    }

    /**
     * The SELECTION_COLOR preference defaults to blue and is converted like a stroke color before
     * being set globally on the GL drawer manager.
     */
    private void applySelectionColor()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String colorPref = prefs.getString("SELECTION_COLOR", MapFeatureGeometry.BLUE_COLOR);
        Color selectionColor = ImportExportConverter.convertStrokeColor(colorPref);
        GLDrawerManager.getManager().setSelectionColor(selectionColor);
    }

	/**
	 * Fields are not cleared here; loadMap replaces them on a collection change and onDestroy
	 * nulls them.
	 */
	private void destroyViews()
	{
		if(mapView != null)
			mapView.destroy();
		if(viewModeController != null)
			viewModeController.destroy();
		if(featureViewController != null)
			featureViewController.destroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	  super.onSaveInstanceState(savedInstanceState); 
	  saveMapState();
	}

    /**
     * Re-centers on the last map point at the current scale so the same spot stays centered after
     * the size change; below API 26 an open tools popup is dismissed because it is not moved with
     * the layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(mapView != null)
        {
            MapPoint mapPoint = mapView.getLastMapPoint();
            if(mapPoint != null)
                mapView.setInitialView(mapPoint.x, mapPoint.y, mapView.getPositionController().getScale());
        }
        if(featureViewController != null)
        {
            featureViewController.deviceRotated();
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && toolsPopupMenu != null)
            toolsPopupMenu.dismiss();

        updateToolbarHeight(newConfig);
    }

    /**
     * The height is given in dp and scaled by density; for example with a density of 2.0 landscape
     * gets 40 × 2.0 = 80 px and portrait 48 × 2.0 = 96 px.
     */
    private void updateToolbarHeight(Configuration newConfig)
    {
        resetCoordinateTextMetrics();
        RelativeLayout toolbar = (RelativeLayout)findViewById(R.id.map_viewer_toolBar);
        if(toolbar != null)
        {
            //set the toolbar's height based on the current orientation
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                toolbar.getLayoutParams().height = (int)(40.0 * GraphicsUtils.SCREEN_DENSITY);
            else
                toolbar.getLayoutParams().height = (int)(48.0 * GraphicsUtils.SCREEN_DENSITY);
        }
    }

	/* After a configuration change the map coordinate layout may no longer be correct. So reset the text/button size and
	 * position, and make a note that they need to be measured again.
	 */
	public void resetCoordinateTextMetrics()
	{
		coordTextMultiline = false;
		coordTextMeasured = false;
        if(mapReferenced && mapActive)
		    coordButton.setText("");
	}
	
	/**
	 * Returns null after onDestroy, which clears the map, so callers can still get null here.
	 */
	public Map getMap()
	{
		if(map == null)
			Log.e("ViewMapActivity", "ViewMapActivity asked for null map");
		return map;
	}
	
	/**
	 * The details item is hidden while search is open; the search item is also disabled and drawn
	 * in transparent grey when the map is not active and referenced.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.details).setVisible(!showingSearch);

        boolean mapLoaded = mapActive && mapReferenced;
        MenuItem item = menu.findItem(R.id.search_button);
        if(item != null)
        {
            item.setVisible(!showingSearch);
            item.setEnabled(!showingSearch && mapLoaded);
            if(mapLoaded)
                item.setIcon(R.drawable.action_search);
            else
                item.setIcon(TintUtilities.getDrawableInColor(R.drawable.action_search, R.color.AllabexMapsGreyTransparent, this));
        }

        return true;
    }

	/**
	 * The row is refreshed before the position fields are set, so the update writes these values
	 * over the latest stored row; lastViewed is stamped even when no center point is known.
	 */
	private void saveMapState()
	{
		if(map != null && mapView != null && mapView.getPositionController() != null)
		{
			//merge the current view position into the map database table
			map.refresh();
			MapPoint lastCenter = mapView.getLastMapPoint();
            if(lastCenter != null)
            {
                map.lastPanX = (float)lastCenter.x;
                map.lastPanY = (float)lastCenter.y;
                map.lastZoom = mapView.getPositionController().getScale();
            }
            map.lastViewed = new Date();
			map.update();
		}
	}

    /**
     * The map state is saved before the views are destroyed, because saveMapState reads the
     * position from mapView.
     */
    @Override
	public void onDestroy()
	{
		saveMapState();
		destroyViews();
        mBottomPanel.saveState();
        mapView = null;
		viewModeController = null;
		featureViewController = null;
        Log.i("ViewMapActivity", "Destroying ViewMapActivity, clearing Map object");
        map = null;
		super.onDestroy();
	}

    @Override
	public void onPause()
	{
        super.onPause();
        pauseViews();
    }

	/**
	 * Also called when search opens. The navigation drawer is detached and the GL root paused
	 * first, then each controller is paused under the render lock so the render thread is not
	 * drawing while they stop.
	 */
	private void pauseViews()
	{
        NavigationService.Companion.detachMapDrawer();
        GetGLRootView().onPause();

        //Pause the views while holding the GL root view's render lock
        GetGLRootView().renderLock.lock();
        try
        {
            mapView.pause();
            featureViewController.pause();
            if(viewModeController != null)
            {
            	viewModeController.pause();
            }
        }
        finally
        {
            GetGLRootView().renderLock.unlock();
        }
	}

    /**
     * Request code 1 is the location permission asked for in onStart: when granted, a running
     * track is restarted, and when denied, it is stopped. Code 3 is forwarded to the active photo
     * plotting tool.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    //if a track is running, re-try the start track operation.
                    if(mBottomPanel.getTrackingFragment().isTrackRunning())
                        mBottomPanel.getTrackingFragment().start();
                }
                //user denied the location permission request
                else
                {
                    //if a track is running, stop it
                    if(mBottomPanel.getTrackingFragment().isTrackRunning())
                        mBottomPanel.getTrackingFragment().stop();
                }
                break;
            }
            case 3:
            {
                if(mPlotPhotoTool != null && grantResults.length > 0)
                    mPlotPhotoTool.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

	@Override
	public void onResume()
	{
		super.onResume();
		resumeViews();
	}

	/**
	 * Mirrors pauseViews in reverse: the controllers resume under the render lock before the GL
	 * root resumes, the navigation drawer is attached only for an active, referenced map, and the
	 * geofencing service is told the current map on each resume.
	 */
	private void resumeViews()
	{
        //Resume the views while holding the GL root view's render lock
        GetGLRootView().renderLock.lock();
        try
        {
            mapView.resume();
            featureViewController.resume();
            if(viewModeController != null)
            {
                viewModeController.resume();
            }
        }
        finally
        {
            GetGLRootView().renderLock.unlock();
        }
		GetGLRootView().onResume();

        if(mapActive && mapReferenced)
            NavigationService.Companion.attachMapDrawer();

		setGeofencingMap();
	}

	@Override
    public void onStart()
    {
        super.onStart();

        // Asked on every start under request code 1, which onRequestPermissionsResult handles.
        acquirePermission(Manifest.permission.ACCESS_FINE_LOCATION, 1, R.string.gps_rationale_title, R.string.gps_rationale_message);
    }
	
	/**
	 * Looked up by id on each call rather than cached.
	 */
	public GLRootView GetGLRootView() 
	{
		return (GLRootView) findViewById(R.id.tiledMapView);
	}
	
    /**
     * Kept for the coordinate format popup and for getCenterLocation; stays null until a
     * georeferenced center is reported.
     */
    private Location centerLocation = null;  // the latest updated map view center geo-location

    //Shows the geo-coordinates of the map view center in the coordinate button
    public void updateMapViewCenterLocation(Location location)
	{
        if(!mapActive || !mapReferenced)
            return;

        centerLocation = location;
        if(collectionInsetGrid != null)
            collectionInsetGrid.updateCrossHairLocation(location);
        MapGeometry.MapGeometryItem geometryInfo = MapGeometry.getInstance().getGeometryForMap(map);
        Georeferencing georeferencing = null;
        if(geometryInfo != null)
            georeferencing = geometryInfo.getGeoreferencing();
		if(location != null && georeferencing != null)
		{
            String coordText = georeferencing.formattedCoordinateFromLocation(location);
            if (coordText != null)
            {
                if (coordTextMultiline)
                    coordText = coordText.replace(",", "\n");
                coordText = coordText.replace(" ", "\u00a0"); //don't wrap the text on spaces
            }
            coordButton.setText(coordText);

            if(!coordTextMeasured)
            {
                //Make the button invisible the first time it is set until it is measured, then it
                // will stay visible
                coordButton.setVisibility(View.INVISIBLE);
            }
            else
                coordButton.setVisibility(View.VISIBLE);
		}
		else
			coordButton.setText("");
	}

    /**
     * The request codes match the startActivityForResult calls: 1 for map details, 2 for the
     * feature list and 3 for the new placemark editor. Codes 2 and 3 reload the map row before
     * using the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            // Code 1 is map details. All maps deleted closes the viewer, and any other result
            // reloads the map so a changed title is shown.
            case 1:
            {
                if(resultCode == MapDetailsActivity.RESULT_ALL_MAPS_DELETED)
                    finish();
                else
                {
                    map = DatabaseHelper.getForId(Map.class, map.mapId);
                    if(map == null)
                    {
                        Log.e("ViewMapActivity", "map was null, closing ViewMapActivity");
                        finish();
                        return;
                    }
                    updateActionBarTitle(map);
                }
                return;
            }
            case 2:
            {
                map = DatabaseHelper.getForId(Map.class, map.mapId);
                if(map == null)
                {
                    Log.e("ViewMapActivity", "map was null, closing ViewMapActivity");
                    finish();
                }

                //If the feature list returned a feature ID, select the feature now
                if(resultCode == RESULT_OK && data.hasExtra(SELECTED_FEATURE_ID))
                {
                    Bundle extras = data.getExtras();
                    if (extras != null)
                    {
                        UUID fId = (UUID) extras.get(SELECTED_FEATURE_ID);
                        selectFeatureLater(fId);
                    }
                }
                return;
            }
            case 3:
            {
                map = DatabaseHelper.getForId(Map.class, map.mapId);
                if(map == null)
                {
                    Log.e("ViewMapActivity", "map was null, closing ViewMapActivity");
                    finish();
                }

                if (resultCode == RESULT_OK)
                {
                    Bundle extras = data.getExtras();

                    if(extras != null)
                    {
                        UUID fId = (UUID) extras.get("SAVED_FEATURE_ID");
                        Placemark  placemark = Placemark.getPlacemarkForId(fId);

                        // The placemark saved in the editor is animated onto the map as it is
                        // added.
                        featureViewController.doAddPlacemarkAnimation(placemark);
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Selection is deferred with runLater instead of run now; a null id is ignored.
     */
    private void selectFeatureLater(final UUID featureId)
    {
        if(featureId != null)
        {
            final ViewMapActivity activity = this;
            GuiUtils.runLater(() -> activity.selectFeatureNow(featureId));
        }
    }

    private void selectFeatureNow(final UUID featureId)
    {
        selectFeatureById(featureId);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.view_map_menu, menu);
		return true;
    }

    /**
     * Dispatched by the id of the tapped view; the coordinate popup opens only once a center
     * location is known.
     */
    public void showPopup(View v)
    {
        int viewId = v.getId();
        switch(viewId)
        {
            case R.id.coordButton:
                if(centerLocation != null)
                    CoordinateFormatMenuManager.showPopupMenu(this, v, map, centerLocation);
                break;
            case R.id.toolsButton:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    //Below API level 26 keep a reference to the PopupMenu so it can be dismissed on configuration changes.
                    toolsPopupMenu = ToolMenuManager.showToolsPopupMenu(this, v);
                    toolsPopupMenu.show();
                }
                else
                {
                    ToolMenuManager.showToolsPopupMenu(this, v).show();
                }
                break;
        }
    }

    //Opens the feature list for the map that is loaded into the local map variable.
    public void ShowFeatureList(View v)
    {
    	if(map != null) 
    	{
            Intent intent = new Intent(this, FeatureListActivity.class);
            intent.putExtra("MAP_ID", map.mapId);
            startActivityForResult(intent, 2);
            AnalyticEvents.Companion.reportFeatureListViewed();
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {    	
    	switch (item.getItemId()) 
		{
			case android.R.id.home:
                finish();
                return true;

            // Request code 1, so onActivityResult closes the viewer when all maps were deleted and
            // otherwise refreshes the title.
            case R.id.details:
				if(map != null) 
				{
					Intent intent = new Intent(this, MapDetailsActivity.class);
					
					//MapDetailsActivity takes an array of map IDs
					ArrayList<String> mapIDArray = new ArrayList<String>();
				    
					mapIDArray.add(map.getFolderItemID().toString());
					
					if(mapIDArray.size() > 0) 
					{
						intent.putStringArrayListExtra("MAP_ID_ARRAY", mapIDArray);
						startActivityForResult(intent, 1);
						
					}
				}
				return true;

            case R.id.search_button:
                showSearchFragment();
                return true;

			default:
				return super.onOptionsItemSelected(item);
        }
    }

    /**
     * While search is showing, back pops the search transaction and resumes the map only when the
     * back stack has an entry, and otherwise does nothing; outside search it finishes the
     * activity.
     */
    @Override
    public void onBackPressed()
    {
        if(searchFragment != null && showingSearch)
        {
            if(getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                showingSearch = false;
                getSupportFragmentManager().popBackStack();
                resumeViews();
                mBottomPanel.setVisibility(View.VISIBLE);
            }
        }
        else
            finish();
    }

    /**
     * Uses the geographic location under the view center; the map's default layer is chosen as
     * destination only when it is not locked, and request code 3 makes onActivityResult animate
     * the saved placemark.
     */
    public void addPlacemark(View v)
    {
        if (featureViewController != null)
        {
            RateUsUtils.setToolUsedFlag("DROP_PLACEMARK_USED", this);

            Location location = featureViewController.getLocationAtViewCenter();
            if (location != null)
            {
                Intent intent = new Intent(this, EditFeatureActivity.class);
                intent.putExtra("PLACEMARK_LOCATION_LONGITUDE", location.getLongitude());
                intent.putExtra("PLACEMARK_LOCATION_LATITUDE", location.getLatitude());
                PlacemarkFolder defaultLayer = map.getDefaultLayer();
                if (defaultLayer != null && !defaultLayer.locked)
                    intent.putExtra("DESTINATION_LAYER", defaultLayer.folderId);
                intent.putExtra("DESTINATION_MAP_ID", map.mapId);
                intent.putExtra("MAP_ID", map.mapId);
                startActivityForResult(intent, 3);
            }
        }
    }

    public MapView getMapView()
    {
        return mapView;
    }

    public Location getCenterLocation()
    {
        return centerLocation;
    }

    /**
     * GONE removes the panel and toolbar from layout rather than just hiding them.
     */
    public void showBottomSheet(boolean show)
    {
        int visibility = (show ? View.VISIBLE : View.GONE);
        if(mBottomPanel != null)
        {
            mBottomPanel.setVisibility(visibility);
            mBottomPanelToolbar.setVisibility(visibility);
        }
    }

	public void displayCrossHair(boolean show)
	{
		View cross = findViewById(R.id.crossHair);

		if(cross != null)
			cross.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The crosshair is hidden while the updating view is shown and returns when it goes away.
	 */
	public void displayUpdatingView(boolean show)
	{
		View updatingView = findViewById(R.id.updatingView);
		if (updatingView != null)
		{
			updatingView.setVisibility(show ? View.VISIBLE : View.GONE);
			displayCrossHair(!show);
		}
	}
	
	/**
	 * The feature controller tries first. Outside a collection that is the end. For a placemark,
	 * an accepted selection also ends it; otherwise its WGS84 location is used. Other geometry
	 * uses its first vertex. The matching neighbour map is then loaded without animation, and
	 * selection is retried on its new controller.
	 */
	public void selectFeatureById(UUID featureID)
	{
		if (featureViewController != null)
		{
			boolean drawerAcceptedSelection = featureViewController.selectFeatureById(featureID);
			
			if (inMapCollection == false)
				return;
			
			Location point = null;
			Placemark placemark = DatabaseHelper.getForId(Placemark.class, featureID);
			if(placemark != null)
			{
				if(drawerAcceptedSelection)
					return;
				point = placemark.getWgs84Location();
			}
			else if(placemark == null)
			{
				MapFeatureGeometry geom = DatabaseHelper.getForId(MapFeatureGeometry.class, featureID);
				if(geom != null && geom.getVertices().size() > 0)
				{
					Vertex vertex = (Vertex) geom.getVertices().get(0);
					point = ImportExportConverter.LocationFromVertex(vertex);
				}
			}
			if(point == null)
				return;
			//the feature may be on another map of the collection
			if(checkForMapCollectionChange(point, ECollectionChangeType.eCollectionChangeNeighbour, false))
				featureViewController.selectFeatureById(featureID);
		}
	}
	
	public void hideAllPopups()
	{
		if (featureViewController != null)
			featureViewController.hideAllPopups();
	}

    public void startGPS()
    {
        if(viewModeController != null)
        {
            viewModeController.setFollowMode(true, true);
        }
    }

    @Override
    public void onBackDuringSearch() {
        onBackPressed();
    }

    /**
     * Throws NotImplementedException for folder results, which the map-view search history type is
     * not expected to return.
     */
    @Override
    public void onSearchFolderClicked(Folder folder) {
        //we should never see this
        throw new org.apache.commons.lang3.NotImplementedException("Folder search not supported from ViewMapActivity");
    }

    @Override
    public void onSearchMapClicked(Map map) {
        //we should never see this
        throw new org.apache.commons.lang3.NotImplementedException("Map search not supported from ViewMapActivity");
    }

    /**
     * Closes search before selecting, and the selection is deferred so it runs after the map views
     * have resumed.
     */
    @Override
    public void onSearchMapFeatureClicked(FolderItem folderItem) {
        //when a result is tapped in search, dismiss it
        if(showingSearch)
            onBackDuringSearch();
        if(folderItem != null)
            selectFeatureLater(folderItem.getFolderItemID());
    }

	/**
	 * Picks which collection lookup checkForMapCollectionChange uses: same-scale neighbour, more
	 * detailed map or coarser map.
	 */
	public static enum ECollectionChangeType
	{
		eCollectionChangeNeighbour,
		eCollectionChangeZoomIn,
		eCollectionChangeZoomOut
	}
	
	/**
	 * Switches only when a target map exists, has a georeference and the current map has a
	 * view-mode controller; the current scale is kept. Follow and compass modes carry over only
	 * when animate is true, so the switch from selectFeatureById turns both off. Returns false and
	 * keeps the current map otherwise.
	 */
	public boolean checkForMapCollectionChange(Location geoLocation, ECollectionChangeType type, boolean animate)
	{
		if(inMapCollection && map != null)
		{
			Map newMap = null;
			switch(type)
			{
				case eCollectionChangeNeighbour:
					newMap = MapCollections.neighbourForLocation(map, geoLocation);
					break;
				case eCollectionChangeZoomIn:
					newMap = MapCollections.zoomInForLocation(map, geoLocation);
					break;
				case eCollectionChangeZoomOut:
					newMap = MapCollections.zoomOutForLocation(map, geoLocation);
					break;
			}
			if(newMap != null)
			{
				Georeferencing georef = MapGeometry.getInstance().getGeoreferencingForMap(newMap);
				if(georef != null && viewModeController != null)
				{
					MapPoint mapPoint = georef.convertLocationToMapPoint(geoLocation);  // the geoLocation as a point on the new map
					double scale = mapView.getPositionController().getScale();
					boolean isGpsEnabled = animate && viewModeController.followMode;
					boolean isCompassActive = animate && viewModeController.compassMode;
					// The old views are destroyed before loadMap replaces them, and the saved
					// point is then placed at the center of the new map.
					destroyViews();
					loadMap(newMap);
					mapView.setInitialView(mapPoint.x, mapPoint.y, scale);
                    if(collectionInsetScale != null)
                        collectionInsetScale.updateCurrentScale(scale);
					if(viewModeController != null)
					{
						viewModeController.setFollowMode(isGpsEnabled, false);
						viewModeController.setCompassMode(isCompassActive);
					}

                    Intent intent = new Intent(NEW_MAP_OPENED);
					LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(intent); 					
					
					// The new views are resumed here, unless search is open, in which case they
					// stay paused until back is pressed.
					if(showingSearch == false)
						resumeViews();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The feature controller's state is invalidated after the base finish has run.
	 */
	@Override
	public void finish()
	{
		super.finish();
		if(featureViewController != null)
			featureViewController.invalidateState();
	}

	private void setGeofencingMap()
	{
		GeofencingService.Companion.setCurrentMap(map);
	}

	public void removeTapListener()
	{
		tapListener = null;
	}
	
	public void setTapListener(ToolEventListener listener)
	{
		tapListener = listener;
	}
	
	public void setCompassButton(ImageButton compassButton)
	{
		if(viewModeController != null)
			viewModeController.setCompassButton(compassButton);
	}
	
	/**
	 * Does nothing outside a collection; hiding uses GONE, while loadMap uses INVISIBLE to keep
	 * the inset in the layout.
	 */
	public void setCollectionGridVisible(boolean visible)
	{
		if(inMapCollection)
		{
            if(visible)
                insetView.setVisibility(View.VISIBLE);
			else
                insetView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Dereferences mapView, so it must be called only after loadMap has run.
	 */
	public void enableDoubleTapGesture(boolean enable)
	{
		mapView.enableDoubleTapGesture(enable);
	}

    public void enableFeatureSelection(boolean enable)
    {
        featureSelectionEnabled = enable;
    }

    public boolean isFeatureSelectionEnabled()
    {
        return featureSelectionEnabled;
    }

    public void invalidateView()
    {
        mapView.invalidate();
    }

    /**
     * Converts the last known fix to a map point; a point off the map shows a toast instead of
     * moving, otherwise the view is centered on it. It does nothing without a controller or a fix.
     */
    public void goToCurrentLocation()
    {
        if(this.viewModeController != null)
        {
            ViewModeController controller = this.viewModeController;
            Location lastLocation = null;
            if(controller.locationUpdater != null)
                lastLocation = controller.locationUpdater.getLastLocation();
            if(lastLocation != null)
            {
                MapPoint mapPoint = controller.georeferencing.convertLocationToMapPoint(lastLocation);
                if(mapPoint != null)
                {
                    PositionController positionController = controller.activity.getMapView().getPositionController();
                    if(ViewModeController.isPointOffMap(mapPoint, positionController))
                    {
                        Toast.makeText(controller.activity, R.string.not_currently_on_map_, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    positionController.setFocusPoint(mapPoint);
                }
            }
        }
    }

    /**
     * The SHOW_MAXIMUM_FEATURES_WARNING_PREF preference defaults to true, so the warning appears
     * until the user turns it off.
     */
    public void warnAboutMaxFeatureLimit()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        //show the warning unless the user turned it off
        if (settings.getBoolean("SHOW_MAXIMUM_FEATURES_WARNING_PREF", true) == true)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.max_feature_warning_message);
            builder.setIcon(R.drawable.warningyellow);
            builder.setPositiveButton(R.string.ok, null);
            final ViewMapActivity activity = this;
            builder.setNegativeButton(R.string.dont_tell_me_again, (di, whichButton) -> activity.openAppSettings(di, whichButton));
            builder.show();
        }
    }

    /**
     * Only persists SHOW_MAXIMUM_FEATURES_WARNING_PREF as false so the warning stops appearing; no
     * settings screen is opened.
     */
    private void openAppSettings(DialogInterface dialog, int whichButton)
    {
        Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SHOW_MAXIMUM_FEATURES_WARNING_PREF", false);
        editor.apply();
    }

	/**
	 * Shows a figure-eight image below the message with 20 px of bottom padding; "got it" turns
	 * the reminder off and "remind me again" leaves it on.
	 */
	final void showCalibrationDialog()
	{
        if(displayCalibrationMessage)
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.calibrate_compass);
            builder.setMessage(R.string.to_get_a_better_heading_from_your_device);
            builder.setPositiveButton(R.string.ok_got_it, (dialog, id) -> stopCalibrationReminder(dialog, id));
            builder.setNegativeButton(R.string.remind_me_again, null);
        	
        	AlertDialog dialog = builder.create();
            ImageView content = new ImageView(this);
            content.setImageResource(R.drawable.figure_eight);
        	dialog.setView(content, 0, 0, 0, 20);
        	dialog.show();
        }
	}

    private static void stopCalibrationReminder(DialogInterface dialog, int id)
    {
        setDisplayCalibrationMessage(false);
    }

	/**
	 * Uses the application context because it is static and is also called from the static dialog
	 * callback, where no activity is at hand.
	 */
	public static void setDisplayCalibrationMessage(boolean display)
	{
		displayCalibrationMessage = display;
		Context context = AllabexMaps.getAppContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("display_calibration_message", display);
        editor.apply();
	}

    /**
     * Kept only below API 26 so onConfigurationChanged can dismiss the open tools menu.
     */
    private PopupMenu toolsPopupMenu = null;
}

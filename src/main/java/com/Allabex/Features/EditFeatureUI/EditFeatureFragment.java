/*
 * Lets the user edit one or more existing map features (lines, tracks, areas or placemarks), or
 * create a placemark at given coordinates. onViewCreated builds the feature list from the host
 * activity's intent extras. onStart then picks the current feature and sets the title, and
 * updateDisplay fills every row from that feature. Edits go into the selected feature object and
 * are stored by saveChanges, which also returns the feature ID to the caller. Child screens for
 * symbol, style, location, layer, description and folder moves report back through
 * onActivityResult by request code. Closing saves an existing feature, or in create mode deletes
 * the new placemark.
 */
package com.Allabex.Features.EditFeatureUI;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.MapServices.Generated.ConverterService;
import com.Allabex.Features.Layers.EditLayerUI.EditLayerActivity;
import com.Allabex.Features.Lines.StyleSettingsActivity;
import com.Allabex.Features.Tracks.TrackStatsActivity;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Folders.FolderItemInfo;
import com.Allabex.Folders.MoveItemActivity;
import com.Allabex.ImportExport.ImportExportConverter;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Licensing.LicensingUtils;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.CustomUnit;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MediaItem;
import com.Allabex.Model.NavigationDestination;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.Model.RecentlyUsedIcon;
import com.Allabex.R;
import com.Allabex.Symbology.SelectSymbolActivity;
import com.Allabex.Tools.Navigation.NavigationService;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.UI.HorizontalScrollingGalleryView;
import com.Allabex.UI.ImageGalleryView;
import com.Allabex.UI.RecentSymbolGalleryView;
import com.Allabex.Utilities.PlatformUtils;
import com.Allabex.Utilities.ThumbnailManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The instance is retained, so these fields outlive activity recreation; onViewCreated only
 * rebuilds the feature list while it is still empty.
 */
public class EditFeatureFragment extends Fragment {
    /**
     * Intent extra holding a string list of feature UUIDs; each ID is looked up first as a line
     * geometry, then as a placemark.
     */
    public static final String FEATURE_ID_TAG_LIST = "FEATURE_ID_TAG_LIST";
    /**
     * Found in the layout by ID in onViewCreated; it is handed the current feature on every
     * display update and saved together with it in saveChanges.
     */
    private AttributeListFragment attributeListFragment;

    /**
     * Create-mode extra keys; the latitude and longitude keys are also read back from the location
     * editor's result in onActivityResult.
     */
    public static final String PLACEMARK_LOCATION_LONGITUDE = "PLACEMARK_LOCATION_LONGITUDE";
    public static final String PLACEMARK_LOCATION_LATITUDE = "PLACEMARK_LOCATION_LATITUDE";
    /**
     * Holds a UUID as a Serializable extra, which is why it is read with get() and cast.
     */
    public static final String DESTINATION_MAP_ID = "DESTINATION_MAP_ID";
    public static final String DESTINATION_LAYER = "DESTINATION_LAYER";
    public static final String PLACEMARK_DESCRIPTION = "PLACEMARK_DESCRIPTION";

    /**
     * Result extra under which saveChanges returns the saved feature's geometryFeatureId.
     */
    public static final String SAVED_FEATURE_ID = "SAVED_FEATURE_ID";

    /**
     * Shares the value 1 with the location permission code below, but the two go to different
     * callbacks (onActivityResult and onRequestPermissionsResult).
     */
    public static final int GET_PLACEMARK_ICON_REQUEST_CODE = 1;

    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Icon shown for the placemark; updateSymbolView reloads it from the placemark, pickers
     * overwrite it, and saveChanges adds it to the recently used list.
     */
    private PlacemarkIcon selectedIcon;

    /**
     * Assigned in updateDisplay; symbolGallery is only assigned when creating a placemark, and the
     * create-mode calls on it depend on that.
     */
    private ImageGalleryView imageGallery;
    private RecentSymbolGalleryView symbolGallery;

    /**
     * Set only by setExtras from a "MAP_ID" entry; while null, the location row is hidden,
     * navigation opens the placemark's map afterwards, and moves are not limited to a map's
     * folders.
     */
    private Map map;
    /**
     * Copied from the feature in updateDisplay; it disables the title, symbol, image and
     * description controls and dims the delete menu item.
     */
    private boolean parentLayerLocked = false;
    /**
     * Order of this list sets the order that next and previous cycle through.
     */
    private final List<GeometryFeature> features = new ArrayList<>();
    /**
     * Currently displayed feature; null until selectFeature finds a feature or create mode builds
     * a placemark.
     */
    private GeometryFeature feature = null;
    private int featureIndex = 0;
    /**
     * True when opened with coordinates instead of IDs; it swaps the symbol row for the gallery,
     * changes the menu, and makes closing delete the new placemark.
     */
    private boolean creatingPlacemark = false;
    /**
     * True when the layer came from the map's active layer rather than DESTINATION_LAYER;
     * cancelEdit then deletes that parent folder as well.
     */
    private boolean createdLayer = false;
    /**
     * Layer icon captured at creation; compared by reference with selectedIcon after a layer edit
     * to tell whether the user kept the default symbol.
     */
    private PlacemarkIcon layerDefaultIcon = null;

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance keeps features and the create flags, so a rotation neither reloads
        // the list nor creates a second placemark.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_feature_fragment, container, false);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        if(activity != null) {
            // Input comes from the hosting activity's intent, not from fragment arguments.
            Bundle arguments = activity.getIntent().getExtras();

            // The isEmpty check skips loading when a retained instance already holds features.
            if (arguments != null && features.isEmpty()) {
                //First, get the list of features to process
                features.clear();
                ArrayList<String> featureIdsAsStrings = arguments.getStringArrayList(FEATURE_ID_TAG_LIST);
                if (featureIdsAsStrings != null) {
                    for (String idString : featureIdsAsStrings) {
                        UUID featureId = UUID.fromString(idString);
                        if (featureId != null) {
                            //see if the ID represents a line
                            MapFeatureGeometry line = DatabaseHelper.getForId(MapFeatureGeometry.class, featureId);
                            if (line != null) {
                                features.add(line);
                                continue;
                            }

                            //see if the ID represents a placemark
                            Placemark placemark = DatabaseHelper.getForId(Placemark.class, featureId);
                            if (placemark != null) {
                                features.add(placemark);
                            }
                        }
                    }
                } else if ((arguments.containsKey(PLACEMARK_LOCATION_LONGITUDE)) &&
                        (arguments.containsKey(PLACEMARK_LOCATION_LATITUDE)) &&
                        (arguments.containsKey(DESTINATION_MAP_ID))) {
                    creatingPlacemark = true;
                    UUID destinationMapId = (UUID)arguments.get(DESTINATION_MAP_ID);
                    double latitude = arguments.getDouble(PLACEMARK_LOCATION_LATITUDE);
                    double longitude = arguments.getDouble(PLACEMARK_LOCATION_LONGITUDE);
                    // The Location only carries the coordinates into Placemark.create; the
                    // provider string is just a label.
                    Location location = new Location("EDIT_FEATURE_TEMP_PROVIDER");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);

                    Placemark placemark = new Placemark();

                    Map destinationMap = Map.getMapById(destinationMapId);

                    PlacemarkFolder parentFolder = null;

                    // An explicit layer is used as is and createdLayer stays false, so cancelling
                    // leaves the layer in place.
                    if (arguments.containsKey(DESTINATION_LAYER)){
                        createdLayer = false;

                        UUID layerId = (UUID)arguments.get(DESTINATION_LAYER);
                        parentFolder = PlacemarkFolder.getLayerById(layerId);

                        if (parentFolder != null) {
                            layerDefaultIcon = parentFolder.getIcon();
                        }
                    } else {
                        // With no layer given, the map's active layer is fetched or created; if
                        // the map ID is unknown, parentFolder stays null.
                        createdLayer = true;
                        if (destinationMap != null) {
                            parentFolder = PlacemarkFolder.getOrCreateActiveLayerForMap(destinationMap);
                        }
                    }

                    // If no folder was found, no placemark is created, feature stays null and the
                    // list stays empty.
                    if (parentFolder != null) {
                        feature = Placemark.create(placemark, parentFolder, location, false);

                        if (arguments.containsKey(PLACEMARK_LOCATION_LONGITUDE)) {
                            feature.note = arguments.getString(PLACEMARK_DESCRIPTION);
                        }


                        // Set again here from the folder actually used, so the active-layer case
                        // also gets a default icon.
                        layerDefaultIcon = parentFolder.getIcon();
                        features.add(feature);
                    }

                } else {
                    // Neither IDs nor a complete set of coordinates arrived, so the screen closes.
                    Log.e("EditFeatureFragment", "Attempted to create Placemark was missing required data");
                    if(activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                }

                if (features.size() > 0) {
                    // Only the first feature is reported, even when several are loaded.
                    AnalyticEvents.Companion.reportEditFeature(features.get(0));
                }
            }
        }

        attributeListFragment = (AttributeListFragment)getChildFragmentManager().findFragmentById(R.id.attribute_list_fragment);

        //wire up click listeners for our button bar functionality
        EditText titleField = view.findViewById(R.id.title);
        // Each edit writes the title into the current feature at once, so switching features keeps
        // typed text before saveChanges reads the field again.
        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //This method is intentionally blank
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //This method is intentionally blank
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (feature != null) {
                    feature.title = s.toString();
                }
            }
        });

        View symbolLayout = view.findViewById(R.id.symbol_view);
        symbolLayout.setOnClickListener(this::editSymbol);
        View symbolDivider = view.findViewById(R.id.symbol_view_divider);

        View descriptionLayout = view.findViewById(R.id.description_view);
        descriptionLayout.setOnClickListener(this::editDescription);

        View layerLayout = view.findViewById(R.id.layer_view);
        layerLayout.setOnClickListener(this::editLayer);

        View symbolGallery = view.findViewById(R.id.symbol_gallery_view);
        View symbolGalleryDivider = view.findViewById(R.id.symbol_gallery_divider);

        // Create mode shows the inline recent-symbol gallery instead of the symbol row that opens
        // the full picker.
        if (creatingPlacemark) {
            //Set Up symbol Gallery
            symbolDivider.setVisibility(View.GONE);
            symbolLayout.setVisibility(View.GONE);
            symbolGallery.setVisibility(View.VISIBLE);
            symbolGalleryDivider.setVisibility(View.VISIBLE);
        } else {
            symbolDivider.setVisibility(View.VISIBLE);
            symbolLayout.setVisibility(View.VISIBLE);
            symbolGallery.setVisibility(View.GONE);
            symbolGalleryDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();

        if (view != null) {
            TextView textField = view.findViewById(R.id.convert_to_area_header);

            // Checked on every resume, so a license change made while another screen was open
            // shows when the user returns.
            if (!LicensingManager.isProLicense()) {
                CharSequence proText = LicensingUtils.getProOnlyString(getString(R.string.convert_track_to_area));
                textField.setText(proText);
            } else {
                textField.setText(getString(R.string.convert_track_to_area));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cast assumes the host is an AllabexMapsActionBarActivity.
        AllabexMapsActionBarActivity activity = (AllabexMapsActionBarActivity)getActivity();

        // The action bar is only forced visible in create mode.
        if (creatingPlacemark && activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    /**
     * Host-called hook that reads only "MAP_ID"; if it runs after onStart, the location row stays
     * hidden until the next updateDisplay.
     */
    public void setExtras(Bundle savedInstanceState) {
        //fetch the map the feature is being edited on
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("MAP_ID")) {
                map = Map.getMapById((UUID) savedInstanceState.get("MAP_ID"));
            }
        }
    }
    //endregion

    //region Options Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_feature_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Next and previous are removed every time the menu is prepared, whatever the number of
        // features.
        menu.removeItem(R.id.previous);
        menu.removeItem(R.id.next);
        // Edit mode: delete is disabled and its icon dimmed to alpha 130 of 255 while the parent
        // layer is locked, and save is removed because closing already saves.
        if (!creatingPlacemark) {
            MenuItem deleteItem = menu.findItem(R.id.delete);

            if (deleteItem != null) {
                deleteItem.setEnabled(!parentLayerLocked);
                if (parentLayerLocked) {
                    deleteItem.getIcon().setAlpha(130);
                } else {
                    deleteItem.getIcon().setAlpha(255); 
                }
            }

            menu.removeItem(R.id.save_button);

            //Only placemarks support navigation
            if (feature.geometryType != GeometryFeature.EGeometryFeatureType.ePlacemark) {
                menu.removeItem(R.id.navigate_button);
            }

        } else {
            // Create mode has nothing to delete, move or navigate to yet, but keeps the save
            // button.
            menu.removeItem(R.id.delete);
            menu.removeItem(R.id.moveToFolder);
            menu.removeItem(R.id.navigate_button);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final Activity activity = getActivity();

        switch (item.getItemId()) {
            // Both dialog buttons go to onDeleteConfirmed, which acts only on the positive one.
            case R.id.delete: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String title = getResources().getString(R.string.warning);
                builder.setIcon(R.drawable.warningyellow);
                // Quantity 1 selects the singular wording, because only the current feature is
                // deleted.
                String message = getResources().getQuantityString(R.plurals.delete_features_confirmation_title_plural, 1);
                String negativeButton = getResources().getString(R.string.no_button_text);
                String positiveButton = getResources().getString(R.string.yes_button_text);
                DialogInterface.OnClickListener onClickListener = this::onDeleteConfirmed;
                builder.setTitle(title).setMessage(message).setPositiveButton(positiveButton, onClickListener).setNegativeButton(negativeButton, onClickListener);
                builder.show();
                return true;
            }

            case android.R.id.home:
                // Home goes through the same close path as the back key.
                closeEditor();
                return true;

            case R.id.navigate_button: {
                if (activity == null || activity.isFinishing()) {
                    return true;
                }

                // Set when there is nothing more to do now: either no usable host, or a permission
                // request is pending and onRequestPermissionsResult continues the flow.
                boolean attemptedPermissionsRequest = false;
                AllabexMapsActionBarActivity allabexActivity = (AllabexMapsActionBarActivity)getActivity();
                if (allabexActivity == null || allabexActivity.isFinishing()) {
                    attemptedPermissionsRequest = true;
                } else if (!allabexActivity.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    allabexActivity.acquirePermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
                            R.string.gps_rationale_title, R.string.gps_rationale_message);
                    attemptedPermissionsRequest = true;
                }


                // When location services are off, the tap does nothing further.
                if (!attemptedPermissionsRequest && PlatformUtils.Companion.isLocationServiceEnabled(activity)) {
                    saveChanges();
                    confirmNavigation();
                }

                return true;
            }

            // Saves before moving on; the index wraps, e.g. with 3 features index 2 becomes 3 and
            // then 0.
            case R.id.next:
                saveChanges();
                featureIndex++;
                if (featureIndex >= features.size()) {
                    featureIndex = 0;
                }

                selectFeature(featureIndex);
                updateDisplay();
                attributeListFragment.updateFeature(feature);
                return true;

            // Wraps the other way: index 0 becomes -1 and then size - 1.
            case R.id.previous:
                saveChanges();
                featureIndex--;
                if (featureIndex < 0) {
                    featureIndex = features.size() - 1;
                }

                selectFeature(featureIndex);
                updateDisplay();
                attributeListFragment.updateFeature(feature);
                return true;

            case R.id.save_button:
                saveChanges();
                if(activity != null && !activity.isFinishing()) {
                    activity.finish();
                }

                return true;

            // Moves only the current feature, into placemark folders, and limits the tree to the
            // current map when one is known; an OK result refreshes the feature.
            case R.id.moveToFolder:
                Intent moveToIntent = new Intent(getActivity(), MoveItemActivity.class);
                List<FolderItem> items = new ArrayList<>();

                if (feature instanceof Placemark) {
                    items.add((Placemark)feature);
                }
                else if (feature instanceof MapFeatureGeometry) {
                    items.add((MapFeatureGeometry)feature);
                }
                moveToIntent.putExtra("com.Allabex.Folders.SELECTED_ITEMS", new FolderItemInfo(items));
                moveToIntent.putExtra("com.Allabex.Folders.folderType", FolderItem.EFolderItemType.eFolderItemPlacemarkFolder);
                if (map != null) {
                    moveToIntent.putExtra("com.Allabex.Folders.rootFolderId", map.mapId);
                }

                startActivityForResult(moveToIntent, MOVE_ITEM_REQUEST_CODE);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the permission request code
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                saveChanges();
                confirmNavigation();
            }
        }
    }

    /**
     * Saving happens before this is called, so the destination reflects the latest edits.
     */
    private void confirmNavigation() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // An existing destination needs confirmation to replace; choosing No keeps it and does
        // nothing more.
        if (NavigationDestination.Companion.getHasDestination()) { //if already navigating
            //alert that they will be navigating away from their current destination
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.already_navigation_title));
            builder.setMessage(getString(R.string.already_navigation_message));
            builder.setPositiveButton(R.string.yes_button_text, this::replaceNavigationDestination);
            builder.setNegativeButton(R.string.no_button_text, null);
            builder.show();
        } else {
            startNavigation();
        }
    }

    /**
     * Bound only to the positive button, so the old destination is deleted only after Yes.
     */
    private void replaceNavigationDestination(DialogInterface dialogInterface, int yesButton) {
        NavigationDestination.Companion.deleteDestination();
        startNavigation();
    }

    /**
     * Guards again because this is also reached from the replace dialog and the permission
     * callback.
     */
    private void startNavigation() {
        if (feature == null || feature.geometryType != GeometryFeature.EGeometryFeatureType.ePlacemark) {
            return;
        }

        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Placemark destinationPlacemark = (Placemark)feature;

            //record to which map the navigation destination belongs
            UUID mapId;

            // With a map, navigation began on a map screen; without one, the placemark's first
            // matching map is looked up so it can be opened afterwards.
            if (map != null) {
                mapId = map.mapId;
                UsageReporting.reportEvent("Tools Usage", "Navigation - Started from Edit Placemark Screen");
            } else {
                Map placemarkParentMap = destinationPlacemark.findFirstMatchingMap();
                mapId = (placemarkParentMap != null) ? placemarkParentMap.mapId : null;
                UsageReporting.reportEvent("Tools Usage", "Navigation - Started from Layers Tab");
            }

            NavigationService.Companion.startNavigationToPlacemark(destinationPlacemark, activity);

            //if started from Layers Tab, open the map the destination placemark is located on
            if (map == null && mapId != null) {
                Intent mapIntent = new Intent(activity, ViewMapActivity.class);
                mapIntent.putExtra("MAP_ID", mapId);
                startActivity(mapIntent);
            }
            // The editor always closes once navigation starts.
            activity.finish();
        }
    }


    /**
     * Only reached in create mode: deletes the new placemark, plus its folder when createdLayer is
     * set, and returns RESULT_CANCELED.
     */
    private void cancelEdit() {
        //delete the placemark
        if (creatingPlacemark) {
            if (createdLayer) {
                PlacemarkFolder parentFolder = feature.getParentFolder();
                if (parentFolder != null) {
                    parentFolder.delete();
                }
            }
            feature.delete();
        }
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
    //endregion

    @Override
    public void onStart() {
        // Runs on every start, so the title and all rows are redrawn after returning from a child
        // screen.
        super.onStart();

        Activity activity = getActivity();
        // featureIndex is 0 on first start and keeps its value on a retained instance.
        selectFeature(featureIndex);

        if (activity != null && !activity.isFinishing()) {
            String title = getString(R.string.edit_feature);

            //Set the title of the ActionBar based on the types of features being edited.
            if (features.size() > 1) {
                if (feature != null && feature.geometryType == GeometryFeature.EGeometryFeatureType.ePlacemark) {
                    title = getString(R.string.edit_placemarks);
                } else {
                    title = getString(R.string.edit_features);
                }
            } else {
                if (feature != null) {
                    switch (feature.geometryType) {
                        case eLine:
                            title = getString(R.string.edit_line);
                            break;

                        case eTrack:
                            title = getString(R.string.edit_track);
                            break;

                        case ePolygon:
                            title = getString(R.string.edit_area);
                            break;

                        case ePlacemark:
                            if (creatingPlacemark) {
                                title = getString(R.string.add_placemark);
                            } else {
                                title = getString(R.string.edit_placemark);
                            }
                            break;
                    }
                }
            }

            // Falls back to the generic edit title when feature is null.
            activity.setTitle(title);
        }

        updateDisplay();
    }

    /**
     * Reloads every listed feature from storage after a layer edit reports that all its features
     * changed.
     */
    private void refreshFeatures() {
        for (GeometryFeature feature : features) {
            feature.refresh();
        }
    }

    //Sets the active feature to the item in features specified by index
    private void selectFeature(int index) {
        if (!features.isEmpty()) {
            GeometryFeature selectedFeature = features.get(index);
            if (!selectedFeature.equals(feature)) {
                feature = selectedFeature;
            }
        }
    }

    //updates all related UI to reflect the current feature
    private void updateDisplay() {

        View view = getView();
        if (feature != null && view != null) {

            // Keeps the attribute list pointed at the same feature the other rows show.
            attributeListFragment.updateFeature(feature);

            View parentLayerLockedWarning = view.findViewById(R.id.locked_layer_warning);
            parentLayerLocked = feature.isParentLayerLocked();
            parentLayerLockedWarning.setVisibility(parentLayerLocked ? View.VISIBLE : View.GONE);

            //set up title field
            TextView titleField = view.findViewById(R.id.title);

            // Setting the text also fires the TextWatcher, which writes the same title back into
            // the feature.
            titleField.setText(feature.title);
            titleField.setEnabled(!parentLayerLocked);

            updateConvertToAreaView();

            //set up symbol selector
            View symbolViewGroup = view.findViewById(R.id.symbol_view);
            symbolViewGroup.setEnabled(!parentLayerLocked);

            updateSymbolView();

            // Create mode only: the gallery's default is the parent folder's icon, and each tap
            // sets the new placemark's icon at once.
            if (feature instanceof Placemark && creatingPlacemark) {
                symbolGallery = view.findViewById(R.id.symbol_selector);
                symbolGallery.setLayerDefaultIcon(feature.getParentFolder().getIcon());
                symbolGallery.setSelectedIcon(selectedIcon);

                symbolGallery.setGalleryItemClickedListener(new HorizontalScrollingGalleryView.GalleryItemClickedListener() {
                    @Override
                    public void onItemClicked(int galleryIndex, View view) {
                        selectedIcon = symbolGallery.getSelectedIcon();
                        ((Placemark)feature).icon = selectedIcon;
                        updateSymbolView();

                        AnalyticEvents.Companion.reportSymbologySymbolSelected(selectedIcon);
                    }

                    @Override
                    public boolean onItemLongClicked(int galleryIndex, View view) {
                        //deleting icons in this context is meaningless, do nothing
                        return true;
                    }
                });

                // Puts the current icon at the front of the gallery.
                symbolGallery.moveToFrontOfList(selectedIcon);

            }

            //set up Image Gallery
            imageGallery = view.findViewById(R.id.image_selector);
            // The gallery shows the feature's media; taps open a viewer, and long taps return
            // false so nothing consumes them.
            imageGallery.setFeature(feature);
            imageGallery.setEnabled(!parentLayerLocked);
            imageGallery.setGalleryItemClickedListener(new HorizontalScrollingGalleryView.GalleryItemClickedListener() {
                @Override
                public void onItemClicked(int galleryIndex, View view) {
                    MediaItem mediaItem = imageGallery.getItem(galleryIndex);
                    if (mediaItem != null) {
                        mediaItem.launchViewerForItem(getActivity());
                    }
                }

                @Override
                public boolean onItemLongClicked(int galleryIndex, View view) {
                    //Long click a placemark attachment in the view placemark screen - no action currently assigned
                    return false;
                }
            });

            View descriptionViewGroup = view.findViewById(R.id.description_view);
            descriptionViewGroup.setEnabled(!parentLayerLocked);

            //set up description field
            TextView descriptionField = view.findViewById(R.id.description);
            descriptionField.setText(feature.note);
            updateDetailsView();

            // Date and time are formatted with the device's locale and 12/24-hour setting, or left
            // blank when there is no date.
            Date date = feature.dateCreated;
            DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(getActivity());
            DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(getActivity());

            String displayDateString;
            if (date != null && dateFormatter != null && timeFormatter != null) {
                displayDateString = dateFormatter.format(date) + " " + timeFormatter.format(date);
            } else {
                displayDateString = "";
            }

            TextView dateView = view.findViewById(R.id.date);
            dateView.setText(displayDateString);

            // Relies on every feature having a parent folder.
            PlacemarkFolder parentFolder = feature.getParentFolder();
            String parentName = parentFolder.getTitle();
            TextView layerNameTextView = view.findViewById(R.id.layer_name);
            layerNameTextView.setText(parentName);

        }
    }

    /**
     * Thumbnail is drawn at alpha 130 when locked, else 255; for placemarks selectedIcon is reset
     * from the placemark, so later saves record the icon actually shown.
     */
    private void updateSymbolView() {
        View view = getView();
        if (view != null) {
            ImageView imageView = view.findViewById(R.id.thumbnail);
            if (!parentLayerLocked) {
                imageView.setImageAlpha(255);
            } else {
                imageView.setImageAlpha(130);
            }

            imageView.setImageBitmap(ThumbnailManager.instance().getThumbnail(getActivity(), feature));

            TextView symbolNameTextView = view.findViewById(R.id.symbol_title);
            TextView symbolHeaderTextView = view.findViewById(R.id.symbol_header);

            if (feature instanceof Placemark) {
                symbolHeaderTextView.setText(getString(R.string.symbol));

                selectedIcon = ((Placemark) feature).getIcon();

                symbolNameTextView.setVisibility(View.VISIBLE);
                symbolNameTextView.setText(selectedIcon.name);
            } else if (feature instanceof MapFeatureGeometry) {
                // Geometry features have no symbol name, so the name line is hidden and the header
                // names the type.
                switch (feature.geometryType) {
                    case eLine:
                        symbolHeaderTextView.setText(getString(R.string.line));
                        symbolNameTextView.setVisibility(View.GONE);
                        break;

                    case eTrack:
                        symbolHeaderTextView.setText(getString(R.string.track));
                        symbolNameTextView.setVisibility(View.GONE);
                        break;

                    case ePolygon:
                        symbolHeaderTextView.setText(getString(R.string.area));
                        symbolNameTextView.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    private void updateDetailsView() {
        View view = getView();
        if (view != null) {
            View locationViewGroup = view.findViewById(R.id.details_view);
            TextView detailsField = view.findViewById(R.id.details);
            TextView detailsHeaderField = view.findViewById(R.id.details_header);
            View detailsDivider = view.findViewById(R.id.divider4);

            locationViewGroup.setEnabled(!parentLayerLocked);
            // The old listener is cleared first, so a row set up for a previous feature does not
            // keep its click action.
            locationViewGroup.setOnClickListener(null);

            // Placemark coordinates are only shown with a map, because formatLocation needs that
            // map's georeferencing.
            if (feature instanceof Placemark) {
                if (map != null) {
                    locationViewGroup.setVisibility(View.VISIBLE);
                    detailsDivider.setVisibility(View.VISIBLE);
                    detailsHeaderField.setText(getString(R.string.location));
                    detailsField.setVisibility(View.VISIBLE);
                    detailsField.setText(formatLocation());

                    locationViewGroup.setOnClickListener(this::editLocation);
                } else {
                    locationViewGroup.setVisibility(View.GONE);
                    detailsDivider.setVisibility(View.GONE);
                }
            } else if (feature instanceof MapFeatureGeometry) {
                MapFeatureGeometry line = (MapFeatureGeometry)feature;
                // Tracks open the stats graph; other geometries get a disabled row that only shows
                // their description.
                if (line.geometryType == GeometryFeature.EGeometryFeatureType.eTrack) {
                    detailsHeaderField.setText(getString(R.string.show_graph));
                    locationViewGroup.setOnClickListener(this::showTrackStats);
                } else {
                    detailsHeaderField.setText(getString(R.string.details));
                    locationViewGroup.setEnabled(false);
                }
                detailsField.setText(line.getDescriptionAsString(getActivity()));
                detailsField.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called before next/previous, navigation, save and close; it writes the title, stores the
     * feature, then the attributes, then sets RESULT_OK.
     */
    private void saveChanges() {
        View view = getView();
        if (view != null) {
            TextView titleField = view.findViewById(R.id.title);

            if (feature instanceof Placemark) {
                Placemark placemark = (Placemark)feature;
                // The title is read from the field again rather than trusting the TextWatcher
                // alone.
                placemark.title = titleField.getText().toString();
                // Rewrites the placemark's stored position from its own WGS84 location before
                // update().
                placemark.setPositionFromLocation(placemark.getWgs84Location());
                placemark.update();

                if (creatingPlacemark) {
                    // Reported on every save in create mode, not once per placemark.
                    AnalyticEvents.Companion.reportPlacemarkCreated();
                }
            } else if (feature instanceof MapFeatureGeometry) {
                MapFeatureGeometry line = (MapFeatureGeometry)feature;
                line.title = titleField.getText().toString();
                line.update();
            } else {
                Log.e("EditFeatureFragment", String.format("saveChanges - could not determine type of feature %s", feature));
            }

            attributeListFragment.saveChanges();
        }

        //save changes to recently used icons list
        if (feature instanceof Placemark) {
            // Runs even without a view, so the icon is recorded whenever a placemark is saved.
            RecentlyUsedIcon.addIconToRecentlyUsedList(selectedIcon);
        }

        //return the ID of the saved feature to the calling Activity
        Intent intent = new Intent();
        // Each save replaces the result, so the caller receives the last saved feature's ID.
        intent.putExtra(SAVED_FEATURE_ID, feature.geometryFeatureId);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.setResult(Activity.RESULT_OK, intent);
        }
    }

    private void updateConvertToAreaView(){
        View view = getView();
        if (view != null) {
            View convertViewGroup = view.findViewById(R.id.convert_to_area_view);

            View convertViewDivider = view.findViewById(R.id.convert_to_area_divider);
            // Hidden first so non-track features never show a leftover row from a previous
            // feature.
            convertViewGroup.setVisibility(View.GONE);
            convertViewDivider.setVisibility(View.GONE);
            convertViewGroup.setEnabled(!parentLayerLocked);

            if (feature instanceof MapFeatureGeometry) {
                //Add Convert to area view if feature is track
                if (((MapFeatureGeometry) feature).geometryType == GeometryFeature.EGeometryFeatureType.eTrack) {
                    convertViewGroup.setVisibility(View.VISIBLE);
                    convertViewDivider.setVisibility(View.VISIBLE);
                    convertViewDivider.setVisibility(View.VISIBLE);

                    convertViewGroup.setOnClickListener(this::showConvertToAreaDialog);
                }
            }
        }
    }

    /**
     * Pro users need more than 2 track points, e.g. a 2-point track only shows a toast; others get
     * the pro-only alert.
     */
    private void showConvertToAreaDialog(final View v) {
        //Don't show Pro Only dialog if already Pro user
        if (LicensingManager.isProLicense()) {
            final MapFeatureGeometry track = (MapFeatureGeometry)feature;

            if (track.getTrackPoints().size() > 2) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.convert_track_to_area_message);

                // The order of these options is the index matched in onConvertOptionSelected;
                // Cancel, index 3, has no case and does nothing.
                CharSequence[] options = {
                        getString(R.string.convert),
                        getString(R.string.convert_hide_track),
                        getString(R.string.convert_hide_area),
                        getString(R.string.cancel)};

                dialogBuilder.setItems(options, this::onConvertOptionSelected);

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.need_3_or_more_track_points), Toast.LENGTH_LONG).show();
            }

        } else {
            Activity activity = getActivity();

            if (activity != null && !activity.isFinishing()) {
                LicensingUtils.showProOnlyAlertWithMessage(getString(R.string.track_to_area_pro_only_message), activity, AnalyticEvents.Companion::reportTrackToAreaLearnMore);
            }
        }
    }

    private void onConvertOptionSelected(DialogInterface dialogInterface, int optionIndex) {
        switch (optionIndex) {
            case 0:// Convert for 'Convert'
                convertTrackToArea();
                break;

            case 1:// Convert & hide track for 'Convert & Hide Track'
                convertTrackToArea();
                // Convert and hide track: the area is created, then the original track is hidden
                // and stored.
                feature.isVisible = false;
                feature.update();
                break;

            case 2: // Convert & hide area for 'Convert & Hide Area'
                // Convert and hide area: only the new area is hidden; conversion failure returns
                // null and nothing is hidden.
                MapFeatureGeometry area = convertTrackToArea();

                if (area != null) {
                    area.isVisible = false;
                    area.update();
                }
                break;
        }
    }

    /**
     * The track goes to the API feature format and through ConverterService; empty geometry means
     * failure, otherwise a new area is created in the same folder.
     */
    private MapFeatureGeometry convertTrackToArea() {
        MapFeatureGeometry convertedFeature = null;

        Feature areaFeature = ConverterService.getAreaFromTrack(ImportExportConverter.convertFeature(null, feature));

        if (areaFeature.getGeometryData().length > 0) {
            convertedFeature = MapFeatureGeometry.createFromFeature(areaFeature, feature.getParentFolder());
        }

        if (convertedFeature != null) {
            PlacemarkFolder parentFolder = feature.getParentFolder();
            convertedFeature.note = feature.note;
            // Fill colour comes from the parent folder, while note, attributes and media are
            // copied from the track.
            convertedFeature.fillColorString = parentFolder.fillColorString; //use style of parent folder for new area
            convertedFeature.update();
            convertedFeature.copyAttributesFromFeature(feature);
            convertedFeature.copyMediaItemsFromFeature(feature);

            Toast.makeText(getActivity(), R.string.area_created_message, Toast.LENGTH_LONG).show();

            AnalyticEvents.Companion.reportTrackToArea();
        } else {
            Toast.makeText(getActivity(), getString(R.string.can_not_convert_track_into_area), Toast.LENGTH_LONG).show();
        }

        return convertedFeature;
    }

    /**
     * Returns "" unless a map, a placemark location, the reloaded map and its georeferencing are
     * all present.
     */
    private String formatLocation() {
        String formattedStr = null;
        if (map != null) {
            if (feature instanceof Placemark) {
                Placemark placemark = (Placemark)feature;
                Location loc = placemark.getWgs84Location();
                if (loc != null) {
                    // Reloads the map from the database by ID instead of using the cached field.
                    Map map = DatabaseHelper.getForId(Map.class, this.map.mapId);
                    Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
                    if (map != null && georeferencing != null) {
                        formattedStr = georeferencing.formattedCoordinateFromLocation(loc);
                    }
                }
            }
        }
        return formattedStr != null ? formattedStr : "";
    }

    private void editDescription(View v) {
        Activity activity = getActivity();
        // A disabled row (locked layer) ignores the tap; the request is started from the activity
        // with the current note.
        if (v.isEnabled() && activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, EditDescriptionActivity.class);
            intent.putExtra("FEATURE_DESCRIPTION", feature.note);
            activity.startActivityForResult(intent, EDIT_DESCRIPTION_REQUEST_CODE);
        }
    }

    /**
     * Reached only through the location row, which is wired only when map is set, so map.mapId is
     * available here.
     */
    private void editLocation(View v) {
        if (feature instanceof Placemark) {
            TextView locationField = v.findViewById(R.id.details);

            Intent locationEditorIntent = new Intent(getActivity(), EditFeatureLocationActivity.class);
            // Passes the shown coordinate text so the editor starts from what the user sees.
            locationEditorIntent.putExtra("PLACEMARK_ID", feature.geometryFeatureId);
            locationEditorIntent.putExtra("LOCATION_STRING", locationField.getText().toString());
            locationEditorIntent.putExtra("MAP_ID", map.mapId);

            startActivityForResult(locationEditorIntent, EDIT_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Request codes for child screens; each result is handled by the matching case in
     * onActivityResult.
     */
    private static final int EDIT_STYLE_REQUEST_CODE = 2;
    private static final int EDIT_SHAPE_STYLE_REQUEST_CODE = 3;
    private static final int EDIT_LOCATION_REQUEST_CODE = 4;
    private static final int EDIT_LAYER_REQUEST_CODE = 5;
    private static final int EDIT_DESCRIPTION_REQUEST_CODE = 6;
    private static final int MOVE_ITEM_REQUEST_CODE = 7;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The deleted-icon check runs whatever the result code, reloading the placemark from
            // the database to pick up the icon it now has.
            case GET_PLACEMARK_ICON_REQUEST_CODE:
                    if(data != null) {
                        if(data.hasExtra("DELETED_ICON_ID_LIST")) {
                            //if symbol that is currently selected was deleted
                            Placemark placemark = DatabaseHelper.getForId(Placemark.class, feature.geometryFeatureId);
                            if (placemark != null) {
                                selectedIcon = placemark.icon;
                                ((Placemark)feature).icon = selectedIcon;
                                updateSymbolView();

                                if (creatingPlacemark) {
                                    symbolGallery.refreshList();
                                }
                            }
                        }
                    }

                    // Only an OK result with SELECTED_ICON_ID changes the icon; an unknown ID
                    // changes nothing.
                    if(resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            if (data.hasExtra("SELECTED_ICON_ID")) {
                                int iconID = data.getIntExtra("SELECTED_ICON_ID", 0);
                                PlacemarkIcon icon = DatabaseHelper.getForId(PlacemarkIcon.class, iconID);

                                if (icon != null) {
                                    selectedIcon = icon;
                                    ((Placemark)feature).icon = selectedIcon;

                                    updateSymbolView();

                                    UsageReporting.reportEvent("Edit Feature Screen",
                                            String.format("Placemark icon changed to %s", (icon.isBuiltIn) ? icon.name : "custom"));

                                    // In create mode the picked icon is moved to the front of the
                                    // gallery so it shows first.
                                    if (creatingPlacemark) {
                                        symbolGallery.moveToFrontOfList(selectedIcon);
                                        symbolGallery.refreshList();
                                    }

                                    AnalyticEvents.Companion.reportSymbologySymbolSelected(icon);
                                }
                            }
                        }
                    }
                    break;

            // Style changes are only applied in memory here; they are stored by the update() call
            // in saveChanges.
            case EDIT_STYLE_REQUEST_CODE:
                if(data != null) {
                    if (feature instanceof MapFeatureGeometry) {
                        MapFeatureGeometry mapFeatureGeometry = (MapFeatureGeometry)feature;

                        String lineStrokeColor = data.getStringExtra("StyleSettingsFragment.LINE_STROKE_COLOR");
                        if (lineStrokeColor != null) {
                            mapFeatureGeometry.colorString = lineStrokeColor;
                        }

                        // Stroke width falls back to 1 when the result omits it.
                        mapFeatureGeometry.strokeWidth = data.getFloatExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", 1f);

                        // -1 marks a unit not returned, so the current unit is kept.
                        int linearUnitId = data.getIntExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", -1);
                        if (linearUnitId >= 0) {
                            mapFeatureGeometry.distanceUnit = CustomUnit.getUnitById(linearUnitId);
                        }

                        int areaUnitId = data.getIntExtra("UnitPickerFragment.CUSTOM_AREA_UNIT", -1);
                        if (areaUnitId >= 0) {
                            mapFeatureGeometry.areaUnit = CustomUnit.getUnitById(areaUnitId);
                        }
                        updateDisplay();
                    }
                }
                break;

            case EDIT_SHAPE_STYLE_REQUEST_CODE:
                if (data != null) {
                    if (feature instanceof MapFeatureGeometry) {
                        MapFeatureGeometry mapFeatureGeometry = (MapFeatureGeometry)feature;

                        String lineStrokeColor = data.getStringExtra("StyleSettingsFragment.LINE_STROKE_COLOR");
                        if (lineStrokeColor != null) {
                            mapFeatureGeometry.colorString = lineStrokeColor;
                        }

                        mapFeatureGeometry.strokeWidth = data.getFloatExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", 1f);
                        // Unlike stroke colour, the fill colour is assigned even when the extra is
                        // absent.
                        mapFeatureGeometry.fillColorString = data.getStringExtra("StyleSettingsFragment.FILL_COLOR");

                        int linearUnitId = data.getIntExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", -1);
                        if (linearUnitId >= 0) {
                            mapFeatureGeometry.distanceUnit = CustomUnit.getUnitById(linearUnitId);
                        }
                        int areaUnitId = data.getIntExtra("UnitPickerFragment.CUSTOM_AREA_UNIT", -1);
                        if (areaUnitId >= 0) {
                            mapFeatureGeometry.areaUnit = CustomUnit.getUnitById(areaUnitId);
                        }
                        updateDisplay();
                    }
                }
                break;

            // Requires RESULT_OK and both coordinates; the vertex is built as longitude, latitude
            // with elevation 0.
            case EDIT_LOCATION_REQUEST_CODE:
                if (data != null) {
                    if (feature instanceof Placemark && resultCode == Activity.RESULT_OK) {
                        Placemark placemark = (Placemark)feature;
                        if (data.hasExtra(PLACEMARK_LOCATION_LATITUDE) &&
                            data.hasExtra(PLACEMARK_LOCATION_LONGITUDE)) {
                            double latitude = data.getDoubleExtra(PLACEMARK_LOCATION_LATITUDE, 0);
                            double longitude = data.getDoubleExtra(PLACEMARK_LOCATION_LONGITUDE, 0);

                            Vertex pt = new Vertex(longitude, latitude, 0.0f, false);
                            placemark.setGpsPoint(pt);
                        }
                    }
                }
                break;

            case EDIT_LAYER_REQUEST_CODE:
                // The attribute list is refreshed whatever the result code.
                attributeListFragment.update();

                boolean changedAllFeatures = false;
                if ((data != null) && (data.hasExtra("CHANGED_ALL_FEATURES"))) {
                    changedAllFeatures = data.getBooleanExtra("CHANGED_ALL_FEATURES", false);
                }
                if (creatingPlacemark) {
                    if (feature instanceof Placemark) {
                        // Reference comparison: a placemark still on the layer's default icon
                        // follows the layer's new icon.
                        if (selectedIcon == layerDefaultIcon) {
                            //If user is still using the Symbol that belongs to the layer,
                            //update default symbol to use the new default symbol selected in layer.
                            Placemark placemark = (Placemark)feature;
                            placemark.icon = feature.getParentFolder().getIcon();
                        } else if (changedAllFeatures) {
                            refreshFeatures();
                        }
                        // The gallery's default is reset from the placemark's current icon.
                        symbolGallery.setLayerDefaultIcon(((Placemark)feature).getIcon());
                        symbolGallery.refreshList();
                    }
                } else if (changedAllFeatures) {
                    refreshFeatures();
                }
                break;

            case EDIT_DESCRIPTION_REQUEST_CODE:
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    if (data.hasExtra("FEATURE_DESCRIPTION")) {
                        // Only the in-memory note changes; saveChanges stores it.
                        feature.note = data.getStringExtra("FEATURE_DESCRIPTION");
                    }
                }
                break;

            case MOVE_ITEM_REQUEST_CODE:
                if(resultCode == Activity.RESULT_OK) {
                    // Reloads the feature so its new parent folder is picked up.
                    feature.refresh();
                }
        }
    }

    /**
     * Deleting the only feature closes the screen; otherwise the index steps back, e.g. deleting B
     * at index 1 of [A,B,C] leaves [A,C] with index 0 showing A.
     */
    private void onDeleteConfirmed(DialogInterface dialogInterface, int buttonResponse) {
        if (buttonResponse == DialogInterface.BUTTON_POSITIVE) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (feature != null) {
                    feature.delete();

                    if (features.size() == 1) {
                        activity.finish();
                    } else {
                        features.remove(feature);
                        featureIndex--;
                        if (featureIndex < 0) {
                            featureIndex = features.size() - 1;
                        }
                        // Re-prepares the menu so delete reflects the new feature's lock state.
                        activity.invalidateOptionsMenu();
                        selectFeature(featureIndex);
                        updateDisplay();
                    }
                }
            }
        }
    }

    /**
     * In create mode, attached images trigger a warning; the Yes label sits on the negative button
     * and discards, No does nothing. Without images the placemark is discarded directly. Edit mode
     * saves and closes.
     */
    private void closeEditor() {
        if (creatingPlacemark) {
            if (imageGallery.getImageCount() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.drawable.warningyellow);
                builder.setTitle(R.string.are_you_sure);
                builder.setMessage(R.string.feature_data_loss_warning);
                builder.setNegativeButton(R.string.yes, this::onDiscardConfirmed);
                builder.setPositiveButton(R.string.no, null);
                builder.show();
            } else {
                cancelEdit();
            }
        } else {
            saveChanges();
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    private void onDiscardConfirmed(DialogInterface dialogInterface, int buttonResponse) {
        cancelEdit();
    }

    /**
     * Lets the host route the back key through the same close logic as Home.
     */
    public void onBackPressed() {
        closeEditor();
    }

    private void showTrackStats(View view) {
            Intent intent = new Intent(getActivity(), TrackStatsActivity.class);
            // The stats screen gets the line ID as a string.
            intent.putExtra("LINE_ID", feature.geometryFeatureId.toString());
            startActivity(intent);
    }

    /**
     * Opens the layer editor for the parent folder only, as a one-item ID list; nothing happens
     * without a parent folder.
     */
    private void editLayer(View view) {
        Intent intent = new Intent(getActivity(), EditLayerActivity.class);

        PlacemarkFolder parentFolder = feature.getParentFolder();

        if (parentFolder != null) {
            ArrayList<String> layerIds = new ArrayList<>();
            layerIds.add(parentFolder.getFolderItemID().toString());
            intent.putExtra("PLACEMARK_FOLDER_ID_LIST", layerIds);

            if (map != null) {
                intent.putExtra("MAP_ID", map.mapId);
            }

            startActivityForResult(intent, EDIT_LAYER_REQUEST_CODE);
        }
    }

    /**
     * Placemarks open the symbol picker with the current icon; lines open line styles, while other
     * geometries open area styles with fill colour and area unit.
     */
    private void editSymbol(View view) {
        if (feature instanceof Placemark) {
            Intent intent = new Intent(getActivity(), SelectSymbolActivity.class);
            intent.putExtra("SELECTED_ICON_ID", selectedIcon.id);
            startActivityForResult(intent, GET_PLACEMARK_ICON_REQUEST_CODE);
        } else if (feature instanceof MapFeatureGeometry) {
            MapFeatureGeometry mapFeatureGeometry = (MapFeatureGeometry)feature;

            Intent intent = new Intent(getActivity(), StyleSettingsActivity.class);
            intent.putExtra("UnitPickerFragment.ALLOW_EDIT_CUSTOM_UNITS", true);

            // Tracks are not given a linear unit to preselect.
            if (mapFeatureGeometry.geometryType != GeometryFeature.EGeometryFeatureType.eTrack) {
                intent.putExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", mapFeatureGeometry.distanceUnit.id);
            }
            if (mapFeatureGeometry.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemLine) {
                intent.putExtra("StyleSettingsFragment.DISPLAY_MODE", "StyleSettingsFragment.LINE_STYLES");

                intent.putExtra("StyleSettingsFragment.LINE_STROKE_COLOR", (mapFeatureGeometry.colorString));
                intent.putExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", mapFeatureGeometry.strokeWidth);

                startActivityForResult(intent, EDIT_STYLE_REQUEST_CODE);
            } else {
                intent.putExtra("StyleSettingsFragment.DISPLAY_MODE", "StyleSettingsFragment.AREA_STYLES");
                intent.putExtra("StyleSettingsFragment.LINE_STROKE_COLOR", (mapFeatureGeometry.colorString));
                intent.putExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", mapFeatureGeometry.strokeWidth);
                intent.putExtra("StyleSettingsFragment.FILL_COLOR", mapFeatureGeometry.fillColorString);

                intent.putExtra("UnitPickerFragment.CUSTOM_AREA_UNIT", mapFeatureGeometry.areaUnit.id);
                startActivityForResult(intent, EDIT_SHAPE_STYLE_REQUEST_CODE);
            }
        } else {
            Log.e("EditFeatureFragment", "editIcon - Could not determine type of feature");
        }
    }

}

package com.Allabex.Tools.Measure;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.MapServices.Generated.MeasurementService;
import com.Allabex.ClearableEditText;
import com.Allabex.Features.Lines.StyleSettingsActivity;
import com.Allabex.ImportExport.ImportExportConverter;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapTools.Generated.MeasureTool;
import com.Allabex.MapView.Features.GLDrawerManager;
import com.Allabex.MapView.MapView;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.CustomUnit;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Preferences.DisplayAndSoundSettingsFragment;
import com.Allabex.R;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.EventUtils;
import com.Allabex.Utilities.GraphicsUtils;
import com.Allabex.Utilities.RateUsUtils;
import com.android.gallery3d.ui.PositionController;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Action mode tool for drawing lines, areas and circles on the map and measuring them.
 */
public class DrawAndMeasureTool extends ActionModeBasedTool
{
    public final static String LINE_COLOR_STRING = "MEASURE_TOOL_LINE_COLOR_STRING";
    public final static String FILL_COLOR_STRING = "MEASURE_TOOL_FILL_COLOR_STRING";
    public final static String LINE_STOKE_WIDTH = "MEASURE_TOOL_LINE_STROKE";
    public final static String AREA_STROKE_COLOR_STRING = "MEASURE_TOOL_AREA_STROKE_COLOR_STRING";
    public final static String AREA_STROKE_WIDTH = "MEASURE_TOOL_AREA_STROKE_WIDTH";
    private ImageButton changeModeButton = null;
    private ImageButton circleModeButton = null;
    private CustomUnit measureUnit = null;
    private CustomUnit distanceUnit = null;
    private ImageButton saveButton = null;
    private ImageButton deleteButton = null;
    private TextView messageText = null;
    private TextView headingText = null;
    private TextView subheadingText = null;
    private View messageView = null;
    private View pointByPointView = null;
    private View courseAndDistanceView = null;
    private ClearableEditText headingInput = null;
    private ClearableEditText distanceInput = null;
    private TextView distanceLabel = null;
    private ClearableEditText coordinateInput = null;
    String lineColor = MapFeatureGeometry.ORANGE_COLOR;
    String fillColor = MapFeatureGeometry.ORANGE_COLOR;
    float strokeWidth = 4.0f; // line width used for features created with the tool
    GestureDetector gestureDetector = null;
    MeasureTool measureTool = null;
    private Vertex anchorVertex = null;   // The vertex at the current map center
    private Vertex lastAddedVertex = null;   // The most recent vertex actually added to the tool
    private boolean endPointAdded = false;
    private Vibrator vibrator = null;

    /// This broadcast receiver is notified when a new map is opened and that represents a new context for the tool so it should reset and start over
    private final BroadcastReceiver newMapReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            // The action string must match the one registered in createToolView. A new map clears
            // the drawing and ends the tool.
            if (intentAction != null && intentAction.equals("NEW_MAP_OPENED"))
            {
                resetMeasurement(actionMode);
            }
        }
    };

    //region Tool Life Cycle

    /**
     * Gesture detector class that handles all of the touches on the the map display that not captured by the control buttons.
     */
    class TapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public void onLongPress(MotionEvent e)
        {
            UsageReporting.reportEvent("Tools Usage", "Tap and hold to enter specific coordinates or heading and distance");
            if (getActivity() != null)
            {
                // The last input view the user opened is remembered, because
                // showCourseAndDistanceInput and showCoordinateInput store it. Course and distance
                // is the default.
                String preferredInputMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("MEASURE_TOOL_INPUT_DIALOG_PREFERENCE", "MEASURE_TOOL_COURSE_DISTANCE_INPUT_PREFERENCE");
                if (measureTool.getPointCount() == 0)
                {
                    // With no points, heading and distance need an origin, so the current map
                    // center is used as the anchor.
                    anchorVertex = getMapCenterVertex(); // no points yet, so anchor at the map center
                }
                messageView.requestFocus();
                if (preferredInputMode.equalsIgnoreCase("MEASURE_TOOL_COURSE_DISTANCE_INPUT_PREFERENCE"))
                {
                    showCourseAndDistanceInput();
                }
                else
                {
                    showCoordinateInput();
                }
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            UsageReporting.reportEvent("Tools Usage", "Tap to add a vertex");
            boolean vertexAdded = addMapCenterVertex();

            // Haptic feedback fires only when a vertex was really added. The preference defaults
            // to the system haptic setting, and the vibration lasts 50 ms.
            if (getActivity() != null && vertexAdded)
            {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (preferences.getBoolean("USE_HAPTIC_FEEDBACK", DisplayAndSoundSettingsFragment.getSystemHapticFeedbackSetting(getActivity().getContentResolver())))
                {
                    if (vibrator != null && vibrator.hasVibrator())
                    {
                        vibrator.vibrate(50);
                    }
                }
            }

            return true;
        }
    }

    /**
     * Resource relating to the map view, including any references to generated code, should be disposed of in this function
     */
    @Override
    protected final void releaseResources()
    {
        ViewMapActivity mapActivity = getMapActivity();
        mapActivity.removeTapListener();
        // A negative value means createToolView never saved an alpha, so there is nothing to
        // restore.
        if (crossHairAlpha >= 0)
        {
            // Restore the cross hair alpha to its original value!
            ImageView crossHair = (ImageView)mapActivity.findViewById(R.id.crossHair);
            if (crossHair != null)
            {
                crossHair.setAlpha(crossHairAlpha);
            }
        }
        LocalBroadcastManager.getInstance(mapActivity).unregisterReceiver(newMapReceiver);
        // Clears the drawn geometry without finishing an action mode, since the tool is already
        // being released. This must happen before measureTool is nulled.
        resetMeasurement(null);
        measureTool = null;
        super.releaseResources();
    }

    @Override
    protected final Callback createActionModeCallback(final ViewMapActivity activity)
    {
        return new Callback()
        {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                Map map = activity.getMap();
                mode.setTitle(map.getTitle());
                gestureDetector = new GestureDetector(activity, new TapListener(), null);
                activity.setTapListener(new ViewMapActivity.ToolEventListener()
                {
                    @Override
                    public boolean handleTouchEvent(MotionEvent event)
                    {
                        return gestureDetector.onTouchEvent(event);
                    }


                    @Override
                    public void handleViewCenterMoved(MapPoint mapPoint)
                    {
                        onMapCenterMoved();
                    }
                });

                // The menu id 3511 must match the check in onActionItemClicked.
                MenuItem settings = menu.add(Menu.NONE, 3511, Menu.NONE, R.string.settings);
                settings.setIcon(R.drawable.ic_action_settings);
                settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                if (getActivity() == null)
                {
                    return false;
                }
                if (3511 == item.getItemId())
                {
                    UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Settings button");
                    Intent styleIntent = new Intent(getActivity(), StyleSettingsActivity.class);
                    if (measureTool.isLineMode())
                    {
                        styleIntent.putExtra("StyleSettingsFragment.DISPLAY_MODE", "StyleSettingsFragment.LINE_STYLES");
                    }
                    else
                    {
                        styleIntent.putExtra("StyleSettingsFragment.DISPLAY_MODE", "StyleSettingsFragment.BOTH_STYLES");
                    }
                    styleIntent.putExtra("StyleSettingsFragment.LINE_STROKE_COLOR", lineColor);
                    styleIntent.putExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", strokeWidth);

                    styleIntent.putExtra("UnitPickerFragment.ALLOW_EDIT_CUSTOM_UNITS", true);
                    styleIntent.putExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE).id);
                    styleIntent.putExtra("UnitPickerFragment.CUSTOM_AREA_UNIT", CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.AREA).id);

                    styleIntent.putExtra("StyleSettingsFragment.FILL_COLOR", fillColor);
                    // Request code 101 must match the check in onActivityResult.
                    startActivityForResult(styleIntent, 101);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Handles the result of the style settings activity.
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // handle the request to style the draw tool
        if (requestCode == 101 && data != null && resultCode == Activity.RESULT_OK)
        {
            fillColor = data.getStringExtra("StyleSettingsFragment.FILL_COLOR");
            lineColor = data.getStringExtra("StyleSettingsFragment.LINE_STROKE_COLOR");
            // Defaults to 1.0 when the result carries no width.
            strokeWidth = data.getFloatExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", 1.0f);

            // save the style for both lines and areas
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getMapActivity());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LINE_COLOR_STRING, lineColor);
            editor.putFloat(LINE_STOKE_WIDTH, strokeWidth);
            // Lines and areas share one stroke style, so the line color and width are stored under
            // both sets of keys.
            editor.putString(AREA_STROKE_COLOR_STRING, lineColor);
            editor.putFloat(AREA_STROKE_WIDTH, strokeWidth);
            editor.putString(FILL_COLOR_STRING, fillColor);
            // commit() writes synchronously, so the saved style is on disk before the tool is
            // restyled below.
            editor.commit();

            // read data from intent
            int selectedUnitId = data.getIntExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", -1);
            // -1 means no unit was returned, and the current default is kept.
            if(selectedUnitId >= 0)
            {
                // update the default distance unit
                CustomUnit.setDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE, selectedUnitId);
            }

            selectedUnitId = data.getIntExtra("UnitPickerFragment.CUSTOM_AREA_UNIT", -1);
            if(selectedUnitId >= 0)
            {
                // update the default area unit
                CustomUnit.setDefaultUnitForType(CustomUnit.CustomUnitType.AREA, selectedUnitId);
            }

            measureTool.setFillColor(ImportExportConverter.convertStrokeColor(fillColor));
            measureTool.setStrokeColor(ImportExportConverter.convertStrokeColor(lineColor));
            measureTool.setStrokeWidth(strokeWidth);
            measureTool.update();

            // Units are reloaded before the labels and fields are refreshed, so they show values
            // in the newly chosen units.
            updateUnits();
            updateMeasurementLabels();
            // update distance values and units
            updateDistanceFields();
        }
    }

    // region UI FUNCTIONS

    private void showHeadingAndSubheading(String upperString, String subheadingString)
    {
        // Before createToolView has run, these views are null and the call does nothing.
        if (headingText == null || subheadingText == null || messageText == null)
        {
            return;
        }

        courseAndDistanceView.setVisibility(View.GONE);
        pointByPointView.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);

        headingText.setVisibility(View.VISIBLE);
        subheadingText.setVisibility(View.VISIBLE);
        headingText.setText(upperString);
        subheadingText.setText(subheadingString);
    }
    private void showHeading(String upperString)
    {
        if (headingText == null || subheadingText == null || messageText == null)
        {
            return;
        }

        courseAndDistanceView.setVisibility(View.GONE);
        pointByPointView.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);

        headingText.setVisibility(View.GONE);
        subheadingText.setVisibility(View.GONE);
        messageText.setText(upperString);
    }

    /**
     * Create and return a toolbar view.
     *
     * @param inflater  This can be used to inflate the custom views for your tool.
     * @param container Parent container that is the current actionbar host.
     * @return Custom view to be used in the actionbar for Draw logic.
     */
    @Override
    protected final View createToolView(LayoutInflater inflater, ViewGroup container)
    {
        View toolbarView = inflater.inflate(R.layout.measure_tool_toolbar, container, false);

        // initialize and start measuring with this tool!
        if (measureTool == null)
        {
            // need a map to start
            ViewMapActivity activity = getMapActivity();
            Map map = activity.getMap();
            RateUsUtils.setToolUsedFlag("MEASURE_TOOL_USED", activity);
            if (map != null)
            {
                PlacemarkFolder activeLayer = map.getDefaultLayer();
                if (activeLayer == null)
                {
                    activeLayer = PlacemarkFolder.getOrCreateActiveLayerForMap(map);
                }
                else
                {
                    // Drawn features are saved to the active layer. A hidden default layer is
                    // replaced by a new visible top-level layer that becomes the default, so saved
                    // features are not invisible.
                    if (!activeLayer.isVisible())
                    {
                        // the default layer is hidden, so create a new layer and make it the default
                        activeLayer = PlacemarkFolder.createTopLevelLayerOnMap(getString(R.string.layer), map);
                        map.setDefaultLayer(activeLayer);
                    }
                }

                // use the line and fill colors of the selected layer
                if (activeLayer.lineColorString != null)
                {
                    lineColor = activeLayer.lineColorString;
                }
                if (activeLayer.fillColorString != null)
                {
                    fillColor = activeLayer.fillColorString;
                }
                // The tool starts with the active layer's stroke width, and with its colors where
                // they are set. Otherwise the orange defaults stay.
                strokeWidth = activeLayer.lineStrokeWidth;

                measureTool = MeasureTool.create(GLDrawerManager.getManager().getMapDrawer());
                measureTool.setFillColor(ImportExportConverter.convertStrokeColor(fillColor));
                measureTool.setStrokeColor(ImportExportConverter.convertStrokeColor(lineColor));
                measureTool.setStrokeWidth(strokeWidth);
                updateUnits();
            }

            // setup the view map activity's broadcast receiver so we can keep up with when the user opens a new map
            IntentFilter filter = new IntentFilter();
            filter.addAction("NEW_MAP_OPENED");
            LocalBroadcastManager.getInstance(activity).registerReceiver(newMapReceiver, filter);

            vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }

        // messaging to provide hints and messages to user.
        messageView = toolbarView.findViewById(R.id.message_view);
        messageText = toolbarView.findViewById(R.id.measure_tool_message_text);
        headingText = toolbarView.findViewById(R.id.measure_tool_heading);
        subheadingText = toolbarView.findViewById(R.id.measure_tool_subheading);
        messageView.setVisibility(View.VISIBLE);

        // input area to enter heading and distance to place next point
        courseAndDistanceView = toolbarView.findViewById(R.id.course_and_distance_view);
        courseAndDistanceView.setVisibility(View.GONE);
        Button switchToCoordinateButton = (Button)toolbarView.findViewById(R.id.course_and_distance_button);
        switchToCoordinateButton.setOnClickListener(this::onBackToCoordinatesClicked);
        // Show a next arrow icon on the right side of the button
        Drawable nextArrowDrawable = TintUtilities.getDrawableInColor(R.drawable.next_item, R.color.AllabexMapsSecondary, getActivity());
        switchToCoordinateButton.setCompoundDrawablesWithIntrinsicBounds(null, null, nextArrowDrawable, null);

        ImageButton cancelCoordinateButton = (ImageButton)toolbarView.findViewById(R.id.point_by_point_close);
        cancelCoordinateButton.setOnClickListener(this::onCoordinateCancelClicked);
        ImageButton courseAndDistanceSaveButton = (ImageButton)toolbarView.findViewById(R.id.course_and_distance_save);
        courseAndDistanceSaveButton.setOnClickListener(this::onCourseAndDistanceSaveClicked);

        // point by point positioning
        ImageButton coordinateSaveButton = (ImageButton)toolbarView.findViewById(R.id.point_by_point_save);
        coordinateSaveButton.setOnClickListener(this::onCoordinateSaveClicked);

        TextView.OnEditorActionListener headingDistanceEditorListener = this::onHeadingDistanceEditorAction;

        headingInput = toolbarView.findViewById(R.id.heading_input);
        headingInput.setOnEditorActionListener(headingDistanceEditorListener);
        distanceInput = toolbarView.findViewById(R.id.distance_input);
        distanceInput.setOnEditorActionListener(headingDistanceEditorListener);
        distanceLabel = toolbarView.findViewById(R.id.distance_label);

        pointByPointView = toolbarView.findViewById(R.id.point_by_point_view);
        courseAndDistanceView.setVisibility(View.GONE);
        Button switchToCourseDistanceButton = (Button)toolbarView.findViewById(R.id.point_by_point_button);
        switchToCourseDistanceButton.setOnClickListener(this::onSwitchToCourseDistanceClicked);
        switchToCourseDistanceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, nextArrowDrawable, null);
        ImageButton cancelCourseAndDistanceButton = (ImageButton)toolbarView.findViewById(R.id.course_and_distance_close);
        cancelCourseAndDistanceButton.setOnClickListener(this::onCourseAndDistanceCancelClicked);

        // Point by point input
        coordinateInput = toolbarView.findViewById(R.id.coordinate_input);
        coordinateInput.setOnEditorActionListener(this::onCoordinateEditorAction);

        // Buttons to manage the tool
        deleteButton = (ImageButton)toolbarView.findViewById(R.id.delete_point_button);
        deleteButton.setOnClickListener(this::onUndoClicked);
        deleteButton.setEnabled(measureTool.getPointCount() > 0);

        saveButton = (ImageButton)toolbarView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(this::onSaveClicked);

        changeModeButton = (ImageButton)toolbarView.findViewById(R.id.change_measure_mode_button);
        changeModeButton.setOnClickListener(this::onChangeModeClicked);

        ImageButton cancelButton = (ImageButton)toolbarView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this::onCancelClicked);

        circleModeButton = (ImageButton)toolbarView.findViewById(R.id.circle_mode_button);
        circleModeButton.setOnClickListener(this::onCircleModeClicked);

        ImageButton currentLocationButton = (ImageButton)toolbarView.findViewById(R.id.current_location);
        currentLocationButton.setOnClickListener(this::onCurrentLocationClicked);

        // Each new toolbar view starts in line mode.
        setAreaMode(false);

        // save the cross hair alpha so we can restore it when the tool is closed,
        // and make the cross hair fully opaque for the tool
        ImageView crossHair = (ImageView)getMapActivity().findViewById(R.id.crossHair);
        if (crossHair != null)
        {
            // The original alpha is kept so releaseResources can restore it. It stays at -1 when
            // no cross hair was found, and then nothing is restored.
            crossHairAlpha = crossHair.getAlpha();
            crossHair.setAlpha(1.0f);
        }

        updateToolbarHeight(getResources().getConfiguration());
        showMessageView();
        updateButtonStates();

        return toolbarView;
    }

    /**
     * Switch from heading and distance back to entering coordinates.
     * @param view Button that was clicked to start entering coordinates
     */
    private void onBackToCoordinatesClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Switch back from Heading and Distance to Enter Coordinates");
        showCoordinateInput();
    }

    /**
     * User canceled inputting a coordinate.
     * @param view
     */
    private void onCoordinateCancelClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Enter Coordinates, Cancel button");
        showMessageView();
    }

    /**
     * Add a point at the heading and distance entered.
     * @param view
     */
    private void onCourseAndDistanceSaveClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Heading and Distance, OK/Enter button");
        boolean shouldAddVertex = true;
        if (measureTool.getPointCount() == 0)
        {
            // Put the vertex on the map first when no lines or areas have been started before.
            shouldAddVertex = addMapCenterVertex();
        }

        if (shouldAddVertex)
        {
            Vertex vertexFromHeadingAndDistance = vertexFromHeadingDistance();
            if (vertexFromHeadingAndDistance != null)
            {
                addVertex(vertexFromHeadingAndDistance, false);
            }
        }
    }

    /**
     * Save this coordinate and add a point to the location.
     * @param view
     */
    private void onCoordinateSaveClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Enter Coordinates, OK/Enter button");
        Vertex vertex = vertexFromCoordinateInput();
        if (vertex != null)
        {
            addVertex(vertex, false);
        }
    }

    /**
     * Enter pressed in the heading or distance field: centers the map on the resulting location.
     */
    private boolean onHeadingDistanceEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (EventUtils.enterWasPressed(actionId, event))
        {
            try
            {
                // The returned vertex is discarded. Pressing enter in these fields only pans the
                // map to the computed location and adds no point.
                vertexFromHeadingDistance();
            }
            catch (java.lang.NumberFormatException exc)
            {
                Log.e("DrawAndMeasureTool", "Measure Tool, exception:" + exc.getMessage());
            }
            return true;
        }

        return false;
    }

    /**
     * Opens the heading and distance view.
     * @param view
     */
    private void onSwitchToCourseDistanceClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Switch from Enter Coordinates to Heading and Distance");
        showCourseAndDistanceInput();
    }

    /**
     * Cancel out of editing the heading and distance without making a change.
     * @param view
     */
    private void onCourseAndDistanceCancelClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Heading and Distance, Cancel button");
        showMessageView();
    }

    /**
     * Enter pressed or marked done in the text editor for entering a single coordinate
     */
    private boolean onCoordinateEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (EventUtils.enterWasPressed(actionId, event))
        {
            // As with heading and distance, enter only centers the map on the parsed coordinate.
            // Adding the point is left to the save button.
            vertexFromCoordinateInput();
            return true;
        }

        return false;
    }

    /**
     * Remove the last point added to a feature. If this is the last point of the feature just remove
     * the feature.
     * @param view
     */
    private void onUndoClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Undo");
        int pointsLeft = measureTool.removeEndPoint();
        lastAddedVertex = null;

        // A count of 1 means only the fixed start vertex from the first tap remains, with no
        // trailing end. It is removed too, so undo never leaves a lone point behind.
        if (pointsLeft == 1)
        {
            // only the anchor is left, so remove it too
            pointsLeft = measureTool.removeEndPoint();
        }
        if (pointsLeft == 0)
        {
            // no points remain: reset the anchor and show the start message
            anchorVertex = null;
            deleteButton.setEnabled(false);
            showMessageView();
        }

        // An area needs more than two points. This threshold matches updateButtonStates, which
        // enables the mode toggle only above 2 points. Either branch refreshes the button states,
        // because setAreaMode calls updateButtonStates itself.
        if (measureTool.isAreaMode() && pointsLeft <= 2)
        {
            // too few points for an area, switch back to line mode
            setAreaMode(false);
        }
        else
        {
            updateButtonStates();
        }

        // Update the UI with the new anchor and measurements.
        onMapCenterMoved();
    }

    /**
     * Toggle between line and area mode.
     * @param view
     */
    private void onChangeModeClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Draw Line mode");
        setAreaMode(!measureTool.isAreaMode());
    }

    /**
     * Cancel the editing with the measure tool. Ends the tool mode and nothing is saved.
     * @param view
     */
    private void onCancelClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Cancel");
        // Without an action mode, there is nothing to end and the drawing is left as is.
        if (actionMode != null)
        {
            resetMeasurement(actionMode);
        }
    }

    /**
     * Toggle circle mode.
     * @param view
     */
    private void onCircleModeClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Draw Circle Mode");
        measureTool.enableCircleMode(!measureTool.isCircleMode());
        invalidateMapView();
        updateUnits();
        updateMeasurementLabels();
        updateButtonStates();
    }

    /**
     * Center the map on the current location.
     * @param view
     */
    private void onCurrentLocationClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Centre Map");
        getMapActivity().goToCurrentLocation();
    }

    /**
     * Create a vertex from the coordinate being entered by the user. If the coordinate
     * is properly formatted and on the map, the map is centered on it.
     * @return Position of a point created from the coordinate entered.
     */
    private Vertex vertexFromCoordinateInput()
    {
        String coordinateEntry = coordinateInput.getText().toString();
        ViewMapActivity activity = (ViewMapActivity) this.getActivity();
        Map map = activity.getMap();
        Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
        if (georeferencing == null)
        {
            return null;
        }

        Location coordinateLocation = georeferencing.locationFromFormattedCoordinate(coordinateEntry);

        if (coordinateLocation == null)
        {
            // try entering 2 float values even when the projection is not in this format
            coordinateLocation = georeferencing.locationFromFormattedCoordinate(coordinateEntry, Georeferencing.CoordinateFormat.eWgs84DegreesSigned);
        }

        Vertex vertex = null;
        if (coordinateLocation != null)
        {
            // The vertex is only returned when the location lies on the map. centerMapOn shows its
            // own toast otherwise, so no second message is needed here.
            if (centerMapOn(coordinateLocation))
            {
                vertex = ImportExportConverter.LocationToVertex(coordinateLocation);
            }
        }
        else
        {
            Toast.makeText(activity, this.getActivity().getResources().getString(R.string.find_coordinate_error_invalid_format),
                    Toast.LENGTH_SHORT).show();
        }

        return vertex;
    }

    /**
     * Create a vertex from the heading and distance. Uses the last vertex plotted by the measure tool.
     * @return A vertex for the last point set by the measure tool and the heading and distance
     */
    private Vertex vertexFromHeadingDistance()
    {
        // delta and bearing
        String headingText = headingInput.getText().toString();
        ViewMapActivity activity = getMapActivity();

        if (headingText.isEmpty() && activity != null)
        {
            // message user and stay on this view
            Toast.makeText(activity, getString(R.string.invalid_heading), Toast.LENGTH_SHORT).show();
            return null;
        }

        String distanceText = distanceInput.getText().toString();
        if (distanceText.isEmpty() && activity != null)
        {
            // message user and stay on this view
            Toast.makeText(activity, getString(R.string.invalid_distance), Toast.LENGTH_SHORT).show();
            return null;
        }

        // NumberFormat uses the default locale, matching the "%.2f" with Locale.getDefault() in
        // updateDistanceFields, so prefilled values parse back. For example, "12,50" is read as
        // 12.5 in a comma-decimal locale. parse() reads only the leading number, so trailing text
        // is ignored.
        NumberFormat format = NumberFormat.getInstance();
        float heading = 0.0f;
        try
        {
            heading = format.parse(headingText).floatValue();
        }
        catch (ParseException e)
        {
            Toast.makeText(activity, getString(R.string.invalid_heading), Toast.LENGTH_SHORT).show();
            return null;
        }
        float distance = 0.0f;
        try
        {
            distance = format.parse(distanceText).floatValue();
        }
        catch (ParseException e)
        {
            Toast.makeText(activity, getString(R.string.invalid_distance), Toast.LENGTH_SHORT).show();
            return null;
        }

        // The distance field is in the current display unit and is converted to meters here. For
        // example, 1.5 entered with kilometres as the unit becomes 1500 m.
        float distanceInMeters = (float)distanceUnit.convertToMeters(distance);  // specified in the text field as the units.
        // Heading and distance are measured from the last vertex actually added. If none has been
        // added since the last undo or reset, they start from the anchor (map center), which
        // onLongPress sets when the tool is empty.
        Vertex lastVertex = (lastAddedVertex != null ? lastAddedVertex : anchorVertex);
        Vertex nextVertex = MeasurementService.getLocation(lastVertex, distanceInMeters, heading);
        // centerMapOn pans the map as a side effect. A destination outside the map extent shows a
        // toast and yields null instead of a vertex.
        if (nextVertex != null && !centerMapOn(ImportExportConverter.LocationFromVertex(nextVertex)))
        {
            // vertex is not on the map, so don't use it.
            return null;
        }
        return nextVertex;
    }

    /**
     * Removes the line or area plotted on the map and finishes the given action mode, if any.
     */
    private void resetMeasurement(ActionMode actionMode)
    {
        // remove all of the vertices that could be displayed
        if (measureTool != null)
        {
            measureTool.clear();
        }
        lastAddedVertex = null;

        // finalize the current tool.
        if (actionMode != null)
        {
            actionMode.finish();
        }

        // if anything was removed from the display, then update it.
        invalidateMapView();
    }

    /**
     * Shows the message view and hides the input views. Shows the start message when no points
     * have been added.
     */
    private void showMessageView()
    {
        messageView.setVisibility(View.VISIBLE);
        messageView.requestFocus();
        courseAndDistanceView.setVisibility(View.GONE);
        pointByPointView.setVisibility(View.GONE);

        // if the message is being updated before any points have been added then set the default
        // message for creating new lines and areas.
        if (measureTool.getPointCount() == 0)
        {
            showHeading(getString(R.string.tap_the_button_start_measuring));
        }
    }

    /**
     * Show the heading and distance input to the user
     */
    private void showCourseAndDistanceInput()
    {
        messageView.setVisibility(View.GONE);
        courseAndDistanceView.setVisibility(View.VISIBLE);
        courseAndDistanceView.requestFocus();
        pointByPointView.setVisibility(View.GONE);

        updateDistanceFields();

        if (getActivity() != null)
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putString("MEASURE_TOOL_INPUT_DIALOG_PREFERENCE", "MEASURE_TOOL_COURSE_DISTANCE_INPUT_PREFERENCE");
            editor.apply();
        }
    }

    /**
     * Show the coordinate input to the user.
     */
    private void showCoordinateInput()
    {
        messageView.setVisibility(View.GONE);
        courseAndDistanceView.setVisibility(View.GONE);
        pointByPointView.setVisibility(View.VISIBLE);
        pointByPointView.requestFocus();

        if (getActivity() != null)
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putString("MEASURE_TOOL_INPUT_DIALOG_PREFERENCE", "MEASURE_TOOL_COORDINATE_INPUT_PREFERENCE");
            editor.apply();
        }

        updateCoordinateField();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateToolbarHeight(newConfig);
    }

    /** Sets default toolbar heights for the configuration given */
    private void updateToolbarHeight(Configuration newConfig)
    {
        if (getActivity() == null)
        {
            return;
        }
        RelativeLayout actionbar = getActivity().findViewById(R.id.measureToolBar);
        if (actionbar == null)
            return;


        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Heights are in dp scaled to pixels: 40 dp in landscape, 48 dp otherwise. For
            // example, a density of 2.0 gives 80 or 96 px.
            actionbar.getLayoutParams().height = (int)(GraphicsUtils.SCREEN_DENSITY * 40.0);
        }
        else
        {
            actionbar.getLayoutParams().height = (int)(GraphicsUtils.SCREEN_DENSITY * 48.0);
        }

    }

    /**
     * Measure tool supports displays units displays for area and distance. This should be called
     * when changing to area mode or explicitly set the default unit.
     */
    private void updateUnits()
    {
        distanceUnit = CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE);
        // distanceUnit is always a distance unit, used for segments, perimeter and the distance
        // field. measureUnit follows the mode, so this must run after every change to line, area
        // or circle mode and before labels are refreshed.
        measureUnit = CustomUnit.getDefaultUnitForType(measureTool.isLineMode() ? CustomUnit.CustomUnitType.DISTANCE : CustomUnit.CustomUnitType.AREA);
    }

    /**
     * Change the area mode for the measure to either an area or distance setting.
     * @param enable
     */
    private void setAreaMode(boolean enable)
    {
        measureTool.enableAreaMode(enable);
        if (changeModeButton != null)
        {
            changeModeButton.setImageResource(enable ? R.drawable.measure_area : R.drawable.measure_distance);
        }
        invalidateMapView();
        updateButtonStates();
        updateUnits();
        updateMeasurementLabels();
    }

    /**
     * Get the view map activity and invalidate it if it is active.
     */
    private void invalidateMapView()
    {
        ViewMapActivity currentMapActivity = getMapActivity();
        if (currentMapActivity != null)
        {
            currentMapActivity.invalidateView();
        }
    }

    private long lastUpdateTime = 0;

    /**
     * Update the measurements displayed for the change in the current measurement.
     */
    private void updateMeasurementLabels()
    {
        long currentTime = System.currentTimeMillis();
        // update at most 12 times per second
        if (currentTime - lastUpdateTime < 1000.0/12.0)
        {
            return;
        }
        lastUpdateTime = currentTime;
        String currentDistance = "";
        double distance = measureTool.getLastSegmentDistance();
        // A negative distance means no current segment, and the current value is left empty.
        if (distance >= 0)
        {
            currentDistance = distanceUnit.getDisplayValueForMeters(distance);
        }

        double totalMeasurement = measureTool.isLineMode() ? measureTool.getTotalDistance() : measureTool.getArea();
        String totalDisplay = measureUnit.getDisplayValueForMeters(totalMeasurement);
        // Labels are only written while the message view is shown. While an input view is open,
        // they are skipped here but still throttled.
        if (messageView.getVisibility() == View.VISIBLE)
        {
            String totalString = String.format(getMapActivity().getString(R.string.total_s), totalDisplay);

            String headingString;
            // Area mode shows the perimeter in the distance unit, while the total uses the area
            // unit. Line mode shows the current segment length and bearing.
            if (!measureTool.isLineMode())
            {
                headingString = String.format(getMapActivity().getString(R.string.perimeter_1_s_2_1f_), distanceUnit.getDisplayValueForMeters(measureTool.getTotalDistance()));
            }
            else
            {
                headingString = String.format(getMapActivity().getString(R.string.current_1_s_2_1f_), currentDistance, measureTool.getCurrentBearing());
            }
            showHeadingAndSubheading(totalString, headingString);
        }
    }

    /**
     * Get the center of the view as a point on the map. Null is returned if the center point is
     * not on the map.
     * @return Center of the view in the current orientation.
     */
    private MapPoint getMapCenterPoint()
    {
        MapView mapView = getMapActivity().getMapView();
        PositionController positionController = mapView.getPositionController();
        MapPoint mapPoint = new MapPoint();
        // Uses the view's pixel center, for example (540, 960) on a 1080×1920 view. A false result
        // means the center is off the map, and callers treat null as "do nothing".
        if (!positionController.viewToMap(mapView.getWidth() / 2.0f, mapView.getHeight() / 2.0f, mapPoint))
        {
            // Center point is not over the map so return null and don't do anything
            return null;
        }
        return mapPoint;
    }

    /**
     * Get a vertex located at the map center.
     * @return A vertex of the location centered in the view.
     */
    private Vertex getMapCenterVertex()
    {
        MapPoint center = getMapCenterPoint();
        if (center == null)
        {
            return null;
        }
        Map map = getMapActivity().getMap();
        Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
        if (georeferencing == null)
        {
            return null;
        }
        Location centerLocation = georeferencing.convertMapPointToLocation(center);
        if (centerLocation == null)
        {
            return null;
        }

        return ImportExportConverter.LocationToVertex(centerLocation);
    }

    /**
     * Fill the heading and distance fields with the current bearing and last segment distance.
     */
    private void updateDistanceFields()
    {
        // Values are not overwritten while the user is typing in either field. Otherwise every map
        // center move would replace the entry being edited.
        if (headingInput.hasFocus() || distanceInput.hasFocus())
        {
            return;
        }

        // transform the measurement
        double distance = measureTool.getLastSegmentDistance();
        double displayValue = 0;
        // A negative last segment distance means there is no segment yet, so the field shows 0.00.
        if (distance >= 0)
        {
            displayValue = distanceUnit.convertFromMeters(distance);
        }

        String distanceLabelString = String.format(getString(R.string.distance_label_template), distanceUnit.getDisplayName());
        distanceLabel.setText(distanceLabelString);
        headingInput.setText(String.format(Locale.getDefault(), "%.2f", measureTool.getCurrentBearing()));
        distanceInput.setText(String.format(Locale.getDefault(), "%.2f", displayValue));
    }

    /**
     * Add the current anchor point as a formatted string for the user to see the real-time position.
     */
    private void updateCoordinateField()
    {
        // Same rule as the heading and distance fields: a focused coordinate entry is left as
        // typed.
        if (coordinateInput.hasFocus())
        {
            return;
        }

        String coordinateString = "";

        if (anchorVertex != null)
        {
            Location coordinateLocation = new Location("Example_Georeferencing");
            coordinateLocation.setLatitude(anchorVertex.getLatitude());
            coordinateLocation.setLongitude(anchorVertex.getLongitude());
            Map map = getMapActivity().getMap();
            Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
            if (georeferencing != null)
            {
                coordinateString = georeferencing.formattedCoordinateFromLocation(coordinateLocation);
            }
        }
        coordinateInput.setText(coordinateString);
    }

    /**
     * Disable and enable appropriate buttons in the tool.
     */
    private void updateButtonStates()
    {
        if (getActivity() == null)
        {
            return;
        }
        int tapCount = measureTool.getPointCount();
        boolean circleEnabled = measureTool.canEnableCircleMode();
        // Saving needs at least a segment (2 points), and undo needs any point. The line/area
        // toggle needs more than 2 points, matching the area check in onUndoClicked.
        saveButton.setEnabled(tapCount > 1);
        deleteButton.setEnabled(tapCount > 0);
        changeModeButton.setEnabled(tapCount > 2);
        circleModeButton.setEnabled(circleEnabled);
        if (circleEnabled)
        {
            Drawable circleDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.draw_circle, getActivity().getTheme());
            circleModeButton.setImageDrawable(circleDrawable);
        }
        else
        {
            Drawable circleDrawable = TintUtilities.getDrawableInColor(R.drawable.draw_circle, R.color.AllabexMapsGrey, getActivity());
            circleModeButton.setImageDrawable(circleDrawable);
        }

        if (measureTool.getPointCount() > 0)
        {
            Drawable undoDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.undo, getActivity().getTheme());
            deleteButton.setImageDrawable(undoDrawable);
        }
        else
        {
            Drawable undoDrawable = TintUtilities.getDrawableInColor(R.drawable.undo, R.color.AllabexMapsGrey, getActivity());
            deleteButton.setImageDrawable(undoDrawable);
        }
    }

    /**
     * Place a vertex at the map center.
     * @return True if the vertex was added
     */
    private boolean addMapCenterVertex()
    {
        boolean vertexCreated = false;
        Vertex v = getMapCenterVertex();

        if (v != null)
        {
            vertexCreated = addVertex(v, true);
        }

        return vertexCreated;
    }

    /**
     * Add the vertex to the tool if it is considered a valid position. A vertex equal to the end
     * point that was just added is not added again.
     * @param v
     * @param ensureNearMapCenter
     * @return True if the vertex is added
     */
    private boolean addVertex(Vertex v, boolean ensureNearMapCenter) {
        if (v == null) {
            // bail if vertex can't be created
            return false;
        }

        if (ensureNearMapCenter && !isVertexNearMapCenter(v)) {
            // do not add a vertex not near the map center when requested
            return false;
        }

        // endPointAdded is true only between an add and the next map center move. The duplicate
        // check therefore only stops a second tap at an unchanged center from stacking an
        // identical vertex. Coordinates are compared with exact double equality.
        if (endPointAdded) {
            // Only add a point to the tool if the last point is not the same as what is being added now
            Vertex lastVertex = measureTool.getEndPoint();
            if (lastVertex != null &&
                    lastVertex.getLatitude() == v.getLatitude() &&
                    lastVertex.getLongitude() == v.getLongitude()) {
                return false;
            }
        }

        // Add a vertex!
        if (measureTool.getPointCount() == 0) {
            // The first vertex is added twice: one copy stays fixed as the start, and the other
            // becomes the trailing end point that follows the map center in onMapCenterMoved.
            // After the first tap the point count is therefore 2.
            measureTool.addEndPoint(v);
            measureTool.addEndPoint(v);
        } else if (measureTool.getPointCount() > 1) {
            // With points already present, the trailing end point is pinned at v and a new
            // trailing end point is appended at the same spot. Each later tap adds one fixed
            // vertex while keeping exactly one moving end. A count of exactly 1 matches neither
            // branch, so nothing is added to the tool, yet v is still recorded and true is
            // returned.
            measureTool.moveEndPoint(v);
            measureTool.addEndPoint(v);
        }

        lastAddedVertex = v;
        endPointAdded = true;

        return true;
    }

    /**
     * Move the end point to the map center and update the measurements.
     */
    final void onMapCenterMoved()
    {
        Vertex v = getMapCenterVertex();
        if (v == null)
        {
            // The map center is not on the map, ignore these events and don't update anything
            return;
        }
        measureTool.moveEndPoint(v);
        // Moving the center clears the duplicate guard in addVertex, so the next tap may add a
        // vertex again. The anchor becomes the new center, which is the origin heading and
        // distance use when nothing has been added yet.
        endPointAdded = false;
        anchorVertex = v;

        updateCoordinateField();
        updateDistanceFields();
        updateMeasurementLabels();
        updateButtonStates();
        deleteButton.setEnabled(measureTool.getPointCount()>0);
    }

    /**
     * Center the map on the given location. Return true if successfully centered and
     * false if not.
     * @param location
     * @return True is the location is successfully centered in the display
     */
    private boolean centerMapOn(Location location)
    {
        ViewMapActivity activity = getMapActivity();
        Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(activity.getMap());
        if (georeferencing == null)
        {
            return false;
        }

        // check to see if the point is in the current extent of the map.
        MapPoint coordinatePoint = georeferencing.convertLocationToMapPoint(location);
        PositionController positionController = activity.getMapView().getPositionController();
        // Points that cannot be converted or fall outside the map's extent are rejected with a
        // toast, and the map is not panned.
        if (coordinatePoint == null || coordinatePoint.x < 0 || coordinatePoint.x > positionController.getImageWidth() ||
                coordinatePoint.y < 0 || coordinatePoint.y >= positionController.getImageHeight())
        {
            // notify user that the coordinate doesn't exist on the map
            Toast.makeText(activity, this.getActivity().getResources().getString(R.string.find_coordinate_error_not_on_map),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // pan the map to the coordinate
        positionController.setPosition(coordinatePoint.x, coordinatePoint.y, positionController.getScale(), false);
        return true;
    }

    private boolean isVertexNearMapCenter(Vertex v)
    {
        MapPoint center = getMapCenterPoint();
        if (center == null)
        {
            return false;
        }

        // see where this ends up on the map
        Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(getMapActivity().getMap());
        if (georeferencing == null)
        {
            return false;
        }
        Location location = ImportExportConverter.LocationFromVertex(v);

        MapPoint mapPoint = georeferencing.convertLocationToMapPoint(location);
        double dx = Math.abs(mapPoint.x - center.x);
        double dy = Math.abs(mapPoint.y - center.y);
        // A vertex counts as near the center when it lies within 1 map unit of it on both axes.
        // For example, dx 0.4 and dy 1.0 is near, while dx 1.2 is not.
        return !(dx > 1.0) && !(dy > 1.0);
    }

    /**
     * Save the geometry created by the measure tool as a feature to the map and end the tool.
     * @param view
     */
    private void onSaveClicked(View view)
    {
        UsageReporting.reportEvent("Draw and Measure \u2013 Map View - Measure Tool", "Line Saved");

        if (measureTool.getPointCount() > 1)
        {

            Feature feature = measureTool.getFeature();

            // A geometry that MeasurementService reports as complex is not saved. The dialog
            // leaves the tool open so the user can undo points.
            if (MeasurementService.isFeatureComplex(feature))
            {
                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error)
                    .setMessage(R.string.complex_polygon_error)
                    .setIcon(R.drawable.warningyellow)
                    .setPositiveButton(R.string.ok, null)
                    .show();
                return;
            }

            ViewMapActivity mapActivity = getMapActivity();
            Map map = mapActivity.getMap();
            PlacemarkFolder activeLayer = PlacemarkFolder.getOrCreateActiveLayerForMap(map);
            MapFeatureGeometry.createFromFeature(feature, activeLayer);
            // The tool is cleared and the action mode finished before the analytics and toast
            // below, which still read the tool's line mode.
            resetMeasurement(actionMode);
            if (measureTool.isLineMode())
            {
                AnalyticEvents.Companion.reportLineCreated();
            }
            else
            {
                AnalyticEvents.Companion.reportAreaCreated();
            }

            if (getActivity() != null)
            {
                String messageString = getString(measureTool.isLineMode() ? R.string.measure_line_saved : R.string.measure_area_saved);
                Toast.makeText(getActivity(), messageString, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //endregion

    /** Original cross hair alpha, restored when the tool is released. Negative when it was not saved.*/
    private float crossHairAlpha = -1.0f;
}

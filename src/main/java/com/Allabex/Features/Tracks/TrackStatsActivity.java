/*
 * Shows the statistics of one recorded track, identified by a UUID string extra, as a line chart
 * of speed and elevation against distance, plus text labels. onCreate builds a two-tab header in
 * code, restores the selected tab, reads the track id and calls refreshChart, which loads the
 * statistics, rebuilds the chart and fills the labels. Returning from the settings screen repeats
 * refreshChart. Both series are always drawn on two y axes. Switching tabs only changes which axis
 * has visible titles, labels and grid, and which line is drawn thicker, then repaints.
 * showElevation keeps that choice across state saves.
 */
package com.Allabex.Features.Tracks;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.Allabex.Preferences.TrackStatisticsSettingsActivity;
import com.Allabex.R;
import com.Allabex.Tracking.Generated.TrackPlotPoint;
import com.Allabex.Tracking.Generated.TrackStatistics;
import com.Allabex.Tracking.TrackStatisticsManager;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.UnitsUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Activity which displays track statistics for a track, including various graphs
 */
public class TrackStatsActivity extends AllabexMapsActionBarActivity
{
	/**
	 * Intent extra key whose value must be the string form of a UUID, because onCreate parses it
	 * with UUID.fromString.
	 */
	public static final String LINE_ID = "LINE_ID";

	private XYMultipleSeriesRenderer chartRenderer;
	private GraphicalView chartView;
	/**
	 * Starts empty, so the chart is built with no points when no statistics load.
	 */
	private ArrayList<TrackPlotPoint> plotPoints = new ArrayList<TrackPlotPoint>();
	private TrackStatistics statistics;
	private XYSeriesRenderer speedRenderer;
	private XYSeriesRenderer elevationRenderer;
	private XYSeriesRenderer.FillOutsideLine elevationFill;
	/**
	 * True while the elevation tab is selected. It is saved under SHOW_ELEVATION_IN_GRAPH and read
	 * back in onCreate.
	 */
	private boolean showElevation = false;
	private UUID lineId = null;
	private boolean imperialUnits = false;
	/**
	 * The axis bounds keep their previous values, initially 0, whenever loadStatistics returns
	 * before setting them.
	 */
	private int maxSpeedValue = 0;
	private int minElevation = 0;
	private int maxElevation = 0;
	
	public TrackStatsActivity()
	{
		super(R.layout.track_stats_activity);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(savedInstanceState != null)
		{
			showElevation = savedInstanceState.getBoolean("SHOW_ELEVATION_IN_GRAPH", false);
		}	
		
		final LinearLayout tabs = (LinearLayout)findViewById(R.id.tabs);
		
		// setup() finds the tab strip and the content frame by the android.R.id.tabs and
		// android.R.id.tabcontent ids, so those ids must be set before it is called.
		final TabHost tabHost = new TabHost(this, null);
		tabHost.setId(android.R.id.tabhost);
		TabWidget tabWidget = new TabWidget(this);
		tabWidget.setId(android.R.id.tabs);
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setId(android.R.id.tabcontent);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(tabWidget);
		linearLayout.addView(frameLayout);
		tabHost.addView(linearLayout);
		
	    tabHost.setup();
	    // Adding speed first and elevation second gives the tab indices 0 and 1 that
	    // setCurrentTab(1) relies on. Each swatch colour matches its series colour in buildChart.
	    addTab(tabHost, "SPEED_TAB_ID", getString(R.string.speed), -29696);
	    addTab(tabHost, "ELEVATION_TAB_ID", getString(R.string.elevation), -7829368);
	    frameLayout.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
	    // The tab contents are empty placeholder views, so the frame takes no height and only the
	    // tab strip is visible. The chart lives in a separate layout.
	    frameLayout.getLayoutParams().height = 0;
	    tabWidget.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
	    tabWidget.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		linearLayout.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
		linearLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    
	    for (int i = 0; i < tabWidget.getChildCount(); i++)
	    {
	    	View childTab = tabWidget.getChildTabViewAt(i);
	    	LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	// A zero width with weight 1 makes the two indicators split the strip's width equally.
	    	childParams.weight = 1;
	    	childTab.setLayoutParams(childParams);
	    	childTab.setBackgroundResource(R.drawable.track_stats_tab_indicator_background);
	    }
	    
	    if(showElevation)
	    {
	    	// The host's current tab and its indicator change here; the chart's axis state comes
	    	// from showElevation in buildChart. The listener is attached afterwards, so this does
	    	// not fire onTabSelected.
	    	tabHost.setCurrentTab(1);
	    }
	    
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
	    {
	        public void onTabChanged(String tabId) 
	        {
	        	onTabSelected(tabId);
	        }
	    });
		
		tabs.addView(tabHost, new ViewGroup.LayoutParams(
			    ViewGroup.LayoutParams.FILL_PARENT,
			    ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// get the line id
		Bundle extras = getIntent().getExtras();
		// Without extras or LINE_ID, lineId stays null and loadStatistics returns at once, so the
		// chart is drawn with no data and the labels keep their layout text.
		if(extras != null)
		{
			String lineIdString = extras.getString(LINE_ID);
			if(lineIdString != null)
			{
				lineId = UUID.fromString(lineIdString);
			}
		}
		
		refreshChart();
	}
	
	/**
	 * Stores the tab choice so that a recreated activity reopens on the same graph emphasis.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("SHOW_ELEVATION_IN_GRAPH", showElevation);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		// Refreshes for any result code, so unit changes made in settings are applied even when
		// the user backs out.
		if(requestCode == SETTINGS_REQUEST_CODE)
		{
			refreshChart();
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	   switch (item.getItemId()) 
	   {
	        case SETTINGS_MENU_ITEM:
	        	startActivityForResult(new Intent(this, TrackStatisticsSettingsActivity.class), SETTINGS_REQUEST_CODE);
	        	return true;
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, SETTINGS_MENU_ITEM, 0, R.string.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}
	
	private void refreshChart()
	{
		// Must run before buildChart and updateStatLabels, which read the units flag, axis bounds,
		// plot points and statistics it sets. removeAllViews keeps repeated refreshes from
		// stacking charts.
		loadStatistics();
		final LinearLayout chart = (LinearLayout)findViewById(R.id.chart);
		chart.removeAllViews();
		GraphicalView view = buildChart();
		chart.addView(view, new ViewGroup.LayoutParams(
			    ViewGroup.LayoutParams.FILL_PARENT,
			    ViewGroup.LayoutParams.FILL_PARENT));
		updateStatLabels();
	}
	
	private void loadStatistics()
	{
		if(lineId == null)
		{
			return;
		}
		
		TrackStatisticsManager manager = TrackStatisticsManager.instance(this);
		statistics = manager.statisticsForLine(lineId);
		
		if(statistics == null)
		{
			return;
		}
		
		// When there are no plot points, the units flag and bounds are not refreshed, although
		// statistics is already set and the labels still show it.
		plotPoints = statistics.plotPoints();
		
		if(plotPoints.size() == 0)
		{
			return;
		}
		
		imperialUnits = UnitsUtils.useImperialUnits();
		
		// Maxima are rounded up and the minimum truncated toward zero, so 8.2 m/s gives 9 and a
		// lowest elevation of 12.9 gives 12, keeping each extreme inside the axis.
		maxSpeedValue = (int)Math.ceil(statistics.maximumSpeed());
		maxElevation = (int)Math.ceil(statistics.maximumElevation());
		minElevation = (int)statistics.minimumElevation();
	}
	
	private GraphicalView buildChart()
	{
		double distanceToUnit = UnitsUtils.SCALE_METERS_TO_KILOMETERS;
		double msToUnit = UnitsUtils.SCALE_METERS_PER_SECOND_TO_KM_PER_HOUR;
		// Elevation is stored in metres, so metric needs no scaling and only imperial converts to
		// feet.
		double metreToUnit = 1;
		if(imperialUnits)
		{
			distanceToUnit = UnitsUtils.SCALE_METERS_TO_MILES;
			msToUnit = UnitsUtils.SCALE_METERS_PER_SECOND_TO_MI_PER_HOUR;
			metreToUnit = UnitsUtils.SCALE_METERS_TO_FEET;
		}
		
		// Two scales: ELEVATION_AXIS is 0 and SPEED_AXIS is 1. Renderers and series are added in
		// that same order, elevation then speed, so each series gets its renderer by position.
		chartRenderer = new XYMultipleSeriesRenderer(2);
		chartRenderer.setYAxisMin(minElevation * metreToUnit, ELEVATION_AXIS);
		chartRenderer.setYAxisMax(maxElevation * metreToUnit, ELEVATION_AXIS);
		chartRenderer.setYAxisAlign(Paint.Align.RIGHT, ELEVATION_AXIS);
		
		elevationRenderer = new XYSeriesRenderer();
		elevationRenderer.setColor(-7829368);
		elevationFill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
		elevationRenderer.addFillOutsideLine(elevationFill);
		chartRenderer.addSeriesRenderer(elevationRenderer);
		
		chartRenderer.setYAxisMin(0, SPEED_AXIS);
		// The speed axis bound is scaled by the same factor as the plotted speeds, so it is in
		// km/h or mph like the data.
		chartRenderer.setYAxisMax(maxSpeedValue * msToUnit, SPEED_AXIS);
		chartRenderer.setYAxisAlign(Paint.Align.RIGHT, SPEED_AXIS);
		
		speedRenderer = new XYSeriesRenderer();
		speedRenderer.setColor(-29696);
		chartRenderer.addSeriesRenderer(speedRenderer);
		
		chartRenderer.setXLabels(6);
		chartRenderer.setXTitle(getString(R.string.distance_unit_, (imperialUnits ? "mi" : "km")));
		chartRenderer.setYLabels(6);
		chartRenderer.setShowGrid(true);
		chartRenderer.setMargins(new int[]{30, 70, 5, 70});
		chartRenderer.setAxisTitleTextSize(20);
		chartRenderer.setLabelsTextSize(20);
		chartRenderer.setXLabelsColor(Color.DKGRAY);
		chartRenderer.setAxesColor(Color.DKGRAY);
		chartRenderer.setYLabelsPadding(10);
		chartRenderer.setAntialiasing(true);
		chartRenderer.setApplyBackgroundColor(true);
		chartRenderer.setBackgroundColor(Color.WHITE);
		chartRenderer.setMarginsColor(Color.WHITE);
		// The chart is static: no panning, zooming, clicks or legend.
		chartRenderer.setPanEnabled(false, false);
		chartRenderer.setZoomEnabled(false, false);
		chartRenderer.setShowLegend(false);
		chartRenderer.setZoomButtonsVisible(false);
		chartRenderer.setClickEnabled(false);
		
		XYSeries speedDataset = new XYSeries(getString(R.string.speed), SPEED_AXIS);
		XYSeries elevationDataset = new XYSeries(getString(R.string.elevation), ELEVATION_AXIS);
		
		for(final TrackPlotPoint p : plotPoints)
		{
			// Distance, speed and elevation are each converted with the same factors as their
			// axes, so points and bounds use one unit system.
			double distance = p.getDistance() * distanceToUnit;
			double speed = p.getSpeed() * msToUnit;
			double elevation = p.getElevation();
			speedDataset.add(distance, speed);
			elevationDataset.add(distance, elevation * metreToUnit);
		}
		
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(elevationDataset);
		dataset.addSeries(speedDataset);
		
		// The axis styling is set before the view is created. Each helper also sets showElevation
		// to the branch taken.
		if(showElevation)
		{
			showElevationUnits();
		}
		else
		{
			showSpeedUnits();
		}
		
		chartView = ChartFactory.getLineChartView(this, dataset, chartRenderer);
		
		return chartView;
	}
	
	/**
	 * Gives the speed axis the visible title, labels and grid. A colour of 0 hides the elevation
	 * grid, the speed line is drawn at width 5 and elevation at width 2, and the elevation fill
	 * changes colour.
	 */
	private void showSpeedUnits()
	{
		showElevation = false;
		chartRenderer.setYTitle((imperialUnits ? "mph" : "km/h"), SPEED_AXIS);
		chartRenderer.setYTitle("", ELEVATION_AXIS);
		chartRenderer.setYLabelsColor(ELEVATION_AXIS, Color.TRANSPARENT);
		chartRenderer.setGridColor(0, ELEVATION_AXIS);
		chartRenderer.setYLabelsColor(SPEED_AXIS, Color.DKGRAY);
		chartRenderer.setGridColor(570425344, SPEED_AXIS);
		speedRenderer.setLineWidth(5);
		elevationRenderer.setLineWidth(2);
		elevationFill.setColor(1140850688);
	}
	
	/**
	 * Mirror of showSpeedUnits: the elevation axis gets the title, labels and grid, and its line
	 * and fill are emphasised.
	 */
	private void showElevationUnits()
	{
		showElevation = true;
		chartRenderer.setYTitle((imperialUnits ? "ft" : "m"), ELEVATION_AXIS);
		chartRenderer.setYTitle("", SPEED_AXIS);
		chartRenderer.setYLabelsColor(ELEVATION_AXIS, Color.DKGRAY);
		chartRenderer.setGridColor(570425344, ELEVATION_AXIS);
		chartRenderer.setYLabelsColor(SPEED_AXIS, Color.TRANSPARENT);
		chartRenderer.setGridColor(0, SPEED_AXIS);
		speedRenderer.setLineWidth(2);
		elevationRenderer.setLineWidth(5);
		elevationFill.setColor(-7829368);
	}
	
	private void updateStatLabels()
	{
		if(statistics == null)
		{
			return;
		}
		String.format("duration=%d", statistics.duration());
		String.format("movingDuration=%d", statistics.movingDuration());
		String.format("startTime=%s", statistics.startTime().toString());
		String.format("endTime=%s", statistics.endTime().toString());
		String.format("averageSpeed=%f", statistics.averageSpeed());
		String.format("averageMovingSpeed=%f", statistics.averageMovingSpeed());
		String.format("maximumSpeed=%f", statistics.maximumSpeed());
		String.format("distance=%f", statistics.distance());
		String.format("estimatedElevationGain=%f", statistics.estimatedElevationGain());
		String.format("maximumElevation=%f", statistics.maximumElevation());
		String.format("minimumElevation=%f", statistics.minimumElevation());
		
		TextView distance = (TextView)findViewById(R.id.distance);
		double distanceValue = statistics.distance();
		// A negative distance is shown as zero, and the speed values below are clamped the same
		// way.
		if(distanceValue < 0)
		{
			distanceValue = 0;
		}
		distance.setText(UnitsUtils.formatDistance(distanceValue, imperialUnits));
		
		TextView duration = (TextView)findViewById(R.id.time);
		// Both durations are divided by 1000 before formatting, so 90000 becomes 90.
		duration.setText(UnitsUtils.formatTime(statistics.duration() / 1000));
		
		TextView movingDuration = (TextView)findViewById(R.id.movingTime);
		movingDuration.setText(UnitsUtils.formatTime(statistics.movingDuration() / 1000));
		
		TextView avgSpeed = (TextView)findViewById(R.id.avgSpeed);
		double avgSpeedValue = statistics.averageSpeed();
		if(avgSpeedValue < 0)
		{
			avgSpeedValue = 0;
		}
		// Speeds are converted from metres per second to km/h and passed with the units flag.
		// Elevations below are passed unconverted and unclamped.
		avgSpeed.setText(UnitsUtils.formatSpeed(avgSpeedValue * UnitsUtils.SCALE_METERS_PER_SECOND_TO_KM_PER_HOUR, imperialUnits));
		
		TextView movingAvgSpeed = (TextView)findViewById(R.id.avgMovingSpeed);
		double movingAvgSpeedValue = statistics.averageMovingSpeed();
		if(movingAvgSpeedValue < 0)
		{
			movingAvgSpeedValue = 0;
		}
		movingAvgSpeed.setText(UnitsUtils.formatSpeed(movingAvgSpeedValue * UnitsUtils.SCALE_METERS_PER_SECOND_TO_KM_PER_HOUR, imperialUnits));
		
		TextView topSpeed = (TextView)findViewById(R.id.topSpeed);
		double topSpeedValue = statistics.maximumSpeed();
		if(topSpeedValue < 0)
		{
			topSpeedValue = 0;
		}
		topSpeed.setText(UnitsUtils.formatSpeed(topSpeedValue * UnitsUtils.SCALE_METERS_PER_SECOND_TO_KM_PER_HOUR, imperialUnits));
		
		TextView minElevation = (TextView)findViewById(R.id.elevationMin);
		minElevation.setText(UnitsUtils.formatElevation(statistics.minimumElevation(), imperialUnits));
		
		TextView maxElevation = (TextView)findViewById(R.id.elevationMax);
		maxElevation.setText(UnitsUtils.formatElevation(statistics.maximumElevation(), imperialUnits));
	}
	
    /**
     * Any tab id other than SPEED_TAB_ID selects elevation. repaint redraws the existing view with
     * the changed renderer settings, without rebuilding data, which relies on chartView having
     * been created in onCreate.
     */
    private void onTabSelected(String tabId)
    {
    	if("SPEED_TAB_ID".equals(tabId))
    	{
    		showSpeedUnits();
    	}
    	else
    	{
    		showElevationUnits();
    	}
    	
    	chartView.repaint();
    }
	
	/**
	 * These scale indices are the ones passed to the XYSeries constructors and renderer axis
	 * setters, and they must agree with the order in which renderers are added.
	 */
	private static final int SPEED_AXIS = 1;
	private static final int ELEVATION_AXIS = 0;
	private static final int SETTINGS_MENU_ITEM = 99;
	private static final int SETTINGS_REQUEST_CODE = 3;
	    
    /**
     * Builds a tab whose indicator is an inflated row with the title and a colour swatch. The
     * content factory returns an empty, non-focusable View because the chart sits outside the tab
     * host.
     */
    private void addTab(TabHost tabHost, final String id, final String title, final int color)
    {
        TabHost.TabSpec spec = tabHost.newTabSpec(id);
        
        LayoutInflater inflater = LayoutInflater.from(this);
		// Inflating with the tab widget as parent but without attaching lets the row take the
		// widget's layout parameters, and the host attaches it when the tab is added.
		View rowView = inflater.inflate(R.layout.track_stats_tab_indicator, tabHost.getTabWidget(), false);
		final TextView tabText = (TextView)rowView.findViewById(R.id.tabText);
		tabText.setText(title);
		View colourView = rowView.findViewById(R.id.colourView);
		colourView.setBackgroundColor(color);
        
        spec.setIndicator(rowView);
        spec.setContent(new TabHost.TabContentFactory()
		{
            public View createTabContent(String tag)
            {
            	View v = new View(TrackStatsActivity.this);
                v.setFocusable(false);
                v.setFocusableInTouchMode(false);
                return v;
            }
        });
        
        tabHost.addTab(spec);
    }
}

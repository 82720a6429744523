/*
 * Runs the app's root screen: a view pager with three tab pages (map list, layers, map store), a
 * bottom navigation bar, and a search fragment that covers them. Every tab change goes through
 * selectTab into handleNavItem, which switches the page, reconfigures search, notifies the
 * outgoing and incoming tabs and records navHistory. goBack then unwinds this, after the search
 * overlay and the current tab get their turn. Intents arriving through onNewIntent wait in
 * pendingIntent until onResume, which routes them to the map list or to ViewMapActivity. onResume
 * also shows one-time dialogs and restarts navigation and geofencing when location permission is
 * granted.
 */
package com.Allabex.RootView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.Analytics;
import com.Allabex.Analytics.MapStoreAnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.Features.Layers.FeatureListFragment;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Geofencing.GeofencingService;
import com.Allabex.Licensing.ActiveMap;
import com.Allabex.Licensing.LicensingUtils;
import com.Allabex.MapList.MapListFragment;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.MemoryMonitor;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Folder;
import com.Allabex.Model.Geofence;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.NavigationDestination;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.SearchHistory;
import com.Allabex.NativeMapStore.Generated.MapStoreStatusRecord;
import com.Allabex.Preferences.SettingsActivity;
import com.Allabex.R;
import com.Allabex.Search.ISearchableActivity;
import com.Allabex.Search.SearchFragment;
import com.Allabex.Tools.Navigation.NavigationService;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.UI.BottomNavigationFragment;
import com.Allabex.UI.IntroductionActivity;
import com.Allabex.Utilities.ConfigurationUtils;
import com.Allabex.Utilities.GuiUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class RootViewActivity extends AllabexMapsActionBarActivity implements ISearchableActivity
{
    /**
     * Values for the INITIAL_VIEW_ON_LAUNCH result extra; onActivityResult acts only when the
     * value equals MAP_STORE.
     */
    public static final String LAYER_LIST = "LAYER_LIST";
    public static final String MAP_STORE = "MAP_STORE";
    public static final String MAP_LIST = "MAP_LIST";
    /**
     * Extra key that ViewMapActivity's result may carry, naming which root tab to show on return.
     */
    public static final String INITIAL_VIEW_ON_LAUNCH = "INITIAL_VIEW_ON_LAUNCH";

    private SearchFragment searchFragment = null;
    /**
     * True while the search fragment covers the pager and nav bar. Saved as RESTORE_SEARCH so a
     * recreated activity can show search again.
     */
    private boolean searchShown = false;
    private String startupErrorMessage = null;
    /**
     * Intent from onNewIntent, kept until the next onResume and cleared there whether or not it
     * was handled.
     */
    private Intent pendingIntent = null;
    private BottomNavigationView bottomNavView = null;
    private RootViewFragmentPagerAdapter pagerAdapter = null;
    private ViewPager viewPager = null;
    private final BottomNavigationHistory navHistory = new BottomNavigationHistory();
    /**
     * Kept only so onDestroy can unregister it; it stays null when startup had already finished at
     * creation.
     */
    private StartupTaskFinishedReceiver startupReceiver = null;

    public RootViewActivity()
    {
        super(R.layout.root_view);
    }

    public static Intent createViewMapIntent(Context context, UUID mapUUID)
    {
        return createViewMapIntent(context, mapUUID, null);
    }

    /**
     * Builds the intent that handleViewMapIntent reads back. It needs VIEW_MAP true and a MAP_ID
     * UUID, and adds SELECTED_FEATURE_ID only when a feature is given, so the map opens with
     * nothing selected otherwise.
     */
    public static Intent createViewMapIntent(Context context, UUID mapUUID, UUID maybeFeatureUUID)
    {
        Intent intent = new Intent(context, RootViewActivity.class);
        intent.putExtra("VIEW_MAP", true);
        intent.putExtra("MAP_ID", mapUUID);
        if(maybeFeatureUUID != null)
        {
            intent.putExtra("SELECTED_FEATURE_ID", maybeFeatureUUID);
        }
        return intent;
    }

    @Override
    public void onBackDuringSearch()
    {
        goBack();
    }

    private void goBack()
    {
        // While search is open, back only closes it: the pager and nav bar are shown again and the
        // back-stack entry added by showSearchFragment is popped. The method returns even if the
        // back stack is empty.
        if(searchFragment != null && searchShown)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if(fragmentManager != null)
            {
                if(fragmentManager.getBackStackEntryCount() > 0)
                {
                    viewPager.setVisibility(View.VISIBLE);
                    bottomNavView.setVisibility(View.VISIBLE);
                    searchShown = false;
                    fragmentManager.popBackStack();
                }
            }
            return;
        }

        // The order of events here is:
        // 1. The current tab gets the first chance to handle back
        // 2. Check if we have history (this implies we've navigated between tabs)
        //    a. if we have, pop the back item off and go to the previous index
        //    b. if there is no previous index left, pick tab 0, or do a normal back if tab 0 was the last one
        boolean tabHandledBack = ((BottomNavigationFragment)pagerAdapter.getItem(viewPager.getCurrentItem())).onBackButton();
        if(!tabHandledBack)
        {
            if(navHistory.size() > 0)
            {
                // Drops the entry for the tab being left; the entry now at the end is the tab to
                // go back to.
                Integer navHistoryItem = navHistory.pop();
                int navHistorySize = navHistory.size();
                if(navHistorySize > 0)
                {
                    Integer nextItem = navHistory.get(navHistory.size() - 1);
                    // This goes through the nav listener and handleNavItem, which calls
                    // navHistory.add again whenever the page actually changes.
                    selectTab(nextItem);
                }
                else
                {
                    // Comparison after unboxing the Integer. If the only entry left was another
                    // tab, back lands on the map list before it can leave the activity.
                    if(navHistoryItem != RootViewFragmentPagerAdapter.MAP_LIST_FRAGMENT)
                    {
                        selectTab(RootViewFragmentPagerAdapter.MAP_LIST_FRAGMENT);
                    }
                    else
                    {
                        // Previous item selected was the map list, so we hit at the end of our history, so
                        // do a normal back.
                        super.onBackPressed();
                    }
                }
            }
            else
            {
                // No tab changes were recorded, so back leaves the activity in the usual way.
                super.onBackPressed();
            }
        }
    }

    public void switchToMapStore()
    {
        selectTab(RootViewFragmentPagerAdapter.MAP_STORE_FRAGMENT);
    }

    public void switchToMapList()
    {
        selectTab(RootViewFragmentPagerAdapter.MAP_LIST_FRAGMENT);
    }

    public void switchToLayersList()
    {
        selectTab(RootViewFragmentPagerAdapter.LAYER_LIST_FRAGMENT);
    }

    /**
     * Takes the adapter's page constants. Setting the selected item runs the nav listener, so the
     * tab switch, search setup and history entry all happen in handleNavItem.
     */
    private void selectTab(Integer index)
    {
        switch(index)
        {
            case RootViewFragmentPagerAdapter.LAYER_LIST_FRAGMENT:
                bottomNavView.setSelectedItemId(R.id.layer_list_bottom_nav);
                break;
            case RootViewFragmentPagerAdapter.MAP_STORE_FRAGMENT:
                bottomNavView.setSelectedItemId(R.id.map_store_bottom_nav);
                break;
            default: // any other index selects the map list tab
                bottomNavView.setSelectedItemId(R.id.map_list_bottom_nav);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array (for example when the request was interrupted) is ignored.
        // Otherwise the result is forwarded only when the visible tab is the map list; other tabs
        // never receive it.
        if (grantResults.length > 0)
        {
            BottomNavigationFragment item = (BottomNavigationFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
            if(item instanceof MapListFragment)
            {
                ((MapListFragment)item).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Writes only to the log: each non-null app-specific external files directory when storage is
     * mounted, then the SECONDARY_STORAGE environment variable, which may log as null.
     */
    private void logStorageInfo() {
        final String LOG_TAG = "RootViewActivity";
        Log.i(LOG_TAG, "Android Version at least 4.4");

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The array can hold null entries for volumes that are unavailable, hence the check
            // per element.
            File[] files = getExternalFilesDirs(null);
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        Log.i(LOG_TAG, "external Dir:" + file.getAbsolutePath());
                    }
                }
            } else {
                Log.i(LOG_TAG, "Could not retrieve any external Dirs");
            }

        } else {
            Log.i(LOG_TAG, "External Storage not mounted!");
        }
        Log.i(LOG_TAG, "Secondary Storage is:" + System.getenv("SECONDARY_STORAGE"));
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (ConfigurationUtils.shouldAllowCrashReporting())
        {
            Analytics.Companion.updateCrashReports(this);
        }

        String.format("onCreate %s", getIntent().toString());

        setTitle(R.string.maps);

        UsageReporting.registerDynamicLinks(this.getIntent(),this);

        // Restores tab history from the saved bundle before any tab selection can add to it.
        navHistory.onCreate(savedInstanceState);

        // Set up the fragment for the nav bar
        FragmentManager fragmentManager = getSupportFragmentManager();
        viewPager = findViewById(R.id.fragment_pager);
        pagerAdapter = new RootViewFragmentPagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        // Map list is the starting page without animation, so on a fresh launch nothing goes
        // through handleNavItem and navHistory gets no entry for it.
        viewPager.setCurrentItem(RootViewFragmentPagerAdapter.MAP_LIST_FRAGMENT, false);

        // Change the title when the user goes to a different fragment with the nav bar
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {
                // do nothing
            }

            @Override
            public void onPageSelected(int i)
            {
                // Only the toolbar title follows the page; any index other than layers or store
                // gets the map list title.
                switch(i)
                {
                    case RootViewFragmentPagerAdapter.LAYER_LIST_FRAGMENT:
                        getToolbar().setTitle(R.string.layers_list_title);
                        break;
                    case RootViewFragmentPagerAdapter.MAP_STORE_FRAGMENT:
                        getToolbar().setTitle(R.string.map_store);
                        break;
                    default:
                        getToolbar().setTitle(R.string.my_maps_header);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
                // do nothing
            }
        });

        searchFragment = (SearchFragment) fragmentManager.findFragmentById(R.id.search_results);
        if (searchFragment != null)
        {
            searchFragment.setCallbackListener(this);
            searchFragment.setHistoryType(SearchHistory.ESearchHistoryType.eMapListSearch);
            // Retained so the fragment and its state survive configuration changes with the
            // activity.
            searchFragment.setRetainInstance(true);
        }

        bottomNavView = (BottomNavigationView) findViewById(R.id.root_bottom_nav_bar);
        // Each bar tap, and each selectTab call, ends up in handleNavItem.
        bottomNavView.setOnNavigationItemSelectedListener( item -> this.handleNavItem(item));

        boolean searchRestored = false;
        // A fresh launch marks search as shown only so the hide step below runs and hides the
        // fragment declared in the layout.
        if (savedInstanceState == null)
        {
            searchShown = true;
        }
        else
        {
            // Inverted on purpose: if search was open when saved (RESTORE_SEARCH true),
            // searchShown becomes false so showSearchFragment's guard passes and it shows search
            // again, ending true. If search was closed, searchShown becomes true and the hide
            // block below runs.
            searchShown = !savedInstanceState.getBoolean("RESTORE_SEARCH", false);
            if (!searchShown)
            {
                showSearchFragment();
                searchRestored = true;
            }
        }

        // Hide the search fragment unless it was restored from the saved state
        if (!searchRestored && searchShown)
        {
            viewPager.setVisibility(View.VISIBLE);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(searchFragment);
            ft.commit();
            if (bottomNavView != null)
            {
                bottomNavView.setVisibility(View.VISIBLE);
            }
            searchShown = false;
        }

        final AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();
        // Only if the application's startup task hasn't finished is a local receiver registered;
        // its broadcast makes the map list reload once data is ready.
        if (app != null && !app.hasStartupCompleted())
        {
            final IntentFilter startupFilter = new IntentFilter("com.Allabex.StartupAsyncTask.STARTUP_COMPLETE");
            final StartupTaskFinishedReceiver onComplete = new StartupTaskFinishedReceiver();
            startupReceiver = onComplete;
            LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance())
                    .registerReceiver(onComplete, startupFilter);
        }

        logStorageInfo();

        // An error passed in at launch is kept here and shown as a dialog in onResume.
        if (getIntent().getAction() != null && getIntent().getAction().equals("DISPLAY_ERROR_INTENT"))
        {
            startupErrorMessage = getIntent().getStringExtra("DISPLAY_ERROR_MESSAGE");
        }

        // Deferred until after creation. This handles a view-map launch intent and checks the
        // external directory. savedInstanceState is passed through so the intent is handled and the
        // warning appears only on a fresh launch.
        GuiUtils.runLater(() -> checkExternalMapDirectory(savedInstanceState) );
    }

    private boolean handleNavItem(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.layer_list_bottom_nav:
                // Reselecting the current tab does nothing. A real switch sets which result types
                // search shows and which history it uses for this tab.
                if(viewPager.getCurrentItem() != RootViewFragmentPagerAdapter.LAYER_LIST_FRAGMENT)
                {
                    searchFragment.setDisplayFlags(SearchFragment.SHOW_HISTORY | SearchFragment.SHOW_GOTO_MAP_FEATURES | SearchFragment.SHOW_MAP_LAYERS);
                    searchFragment.setHistoryType(SearchHistory.ESearchHistoryType.eFeatureListSearch);

                    // Hidden is sent before the page changes so it reaches the outgoing tab; shown
                    // is sent after, so it reaches the incoming one.
                    notifyTabHidden();
                    viewPager.setCurrentItem(RootViewFragmentPagerAdapter.LAYER_LIST_FRAGMENT, false);
                    notifyTabShown();
                    navHistory.add(RootViewFragmentPagerAdapter.LAYER_LIST_FRAGMENT);
                    AnalyticEvents.Companion.reportLayerListViewed();
                }
                break;
            case R.id.map_list_bottom_nav:
                if(viewPager.getCurrentItem() != RootViewFragmentPagerAdapter.MAP_LIST_FRAGMENT)
                {
                    searchFragment.setDisplayFlags(SearchFragment.SHOW_HISTORY | SearchFragment.SHOW_MAPS | SearchFragment.SHOW_MAP_FOLDERS | SearchFragment.SHOW_GOTO_MAP_FEATURES);
                    searchFragment.setHistoryType(SearchHistory.ESearchHistoryType.eMapListSearch);

                    notifyTabHidden();
                    viewPager.setCurrentItem(RootViewFragmentPagerAdapter.MAP_LIST_FRAGMENT, false);
                    notifyTabShown();

                    navHistory.add(RootViewFragmentPagerAdapter.MAP_LIST_FRAGMENT);
                }
                break;
            case R.id.map_store_bottom_nav:
                // When configured, the map store status is checked before opening: HARD shows the
                // message and leaves the page unchanged, SOFT shows it and then opens the store,
                // and any other state opens the store directly.
                if (ConfigurationUtils.shouldCheckMapstoreStatus())
                {
                    final MapStoreStatusRecord record = AllabexMaps.getMapStoreInterface().GetMapStoreStatus();
                    switch (record.getState())
                    {
                        case HARD:
                            showErrorDialog("Maps Store Status", record.getMessage());
                            // Returning true still marks the store item as selected in the bar
                            // even though the pager stays on its current page.
                            return true;
                        case SOFT:
                            showErrorDialog("Maps Store Status", record.getMessage());
                            // After a soft warning the map store is still shown
                        default:
                            showMapStoreTab();
                    }
                }
                else
                {
                    showMapStoreTab();
                }

                break;
            default:
                break;
        }

        // Every id returns true, so the bar always shows the tapped item as selected.
        return true;
    }

    /**
     * On a fresh launch it also handles a view-map launch intent first, since this runs once after
     * onCreate.
     */
    private void checkExternalMapDirectory(Bundle savedInstanceState)
    {
        // A recreated activity skips this, so a launch intent that opens a map opens it once, not
        // again after each rotation.
        if (savedInstanceState == null)
        {
            handleViewMapIntent(getIntent());
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());

        boolean externalFolderIsValid = true;

        // Valid unless the external directory option is on and its path is empty, doesn't exist,
        // or can't be listed. File.list returns null for something that isn't a directory or can't
        // be read.
        if(preferences.getBoolean("USE_EXTERNAL_MAP_DIRECTORY", false))
        {
            String dir = preferences.getString("EXTERNAL_MAP_DIRECTORY", "");
            if(dir.isEmpty())
            {
                externalFolderIsValid = false;
            }
            else
            {
                File file = new File(dir);
                if (!file.exists() || file.list() == null)
                {
                    externalFolderIsValid = false;
                }
            }
        }

        // Warns only on a fresh launch, so rotations don't show the dialog again.
        if (!externalFolderIsValid && savedInstanceState == null)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setPositiveButton(R.string.ok, null).create();
            alertDialog.setIcon(R.drawable.warningyellow);
            alertDialog.setTitle(getString(R.string.missing_external_folder_title));
            alertDialog.setMessage(getString(R.string.missing_external_folder_message));
            alertDialog.show();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        String.format("onNewIntent %s", intent.toString());

        // An error intent only sets the message for onResume and is never treated as a map or file
        // intent.
        if (intent.getAction() != null && intent.getAction().equals("DISPLAY_ERROR_INTENT"))
        {
            startupErrorMessage = intent.getStringExtra("DISPLAY_ERROR_MESSAGE");
            return;
        }

        // onResume follows onNewIntent, so the intent is handled there against a resumed activity.
        pendingIntent = intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.root_view_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean retVal;
        switch(id)
        {
            case R.id.action_search:
                showSearchFragment();
                retVal = true;
                break;

            case R.id.settings:
                Intent launchSettingsActivity = new Intent(this, SettingsActivity.class);
                // Request code 3 is handled in onActivityResult, which asks the current tab to
                // restore its list position after OK.
                startActivityForResult(launchSettingsActivity, 3);
                retVal = true;
                break;

            case android.R.id.home:
                // The toolbar home/up button goes through the same back logic as the hardware back
                // key.
                goBack();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        navHistory.onSaveInstanceState(outState);
        // Read back inverted in onCreate.
        outState.putBoolean("RESTORE_SEARCH", searchShown);
    }

    @Override
    public void onDestroy()
    {
        // Unregisters only the receiver registered in onCreate; nulling it keeps a second
        // onDestroy from unregistering twice.
        if (startupReceiver != null)
        {
            LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).unregisterReceiver(startupReceiver);
            startupReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());
        if (!prefs.getBoolean("WARNED_ABOUT_LOW_RAM", false))
        {
            // We only want to warn the user about this the very first time this Activity gets placed into focus, so
            // we need to set a preference and hide the dialog if it's shown later on.

            SharedPreferences.Editor editor = prefs.edit();
            // The flag is saved before RAM is checked, so the check happens at most once per
            // install, even on devices with enough memory.
            editor.putBoolean("WARNED_ABOUT_LOW_RAM", true);
            editor.apply();

            long totalRamInKb = MemoryMonitor.getTotalRamInKb();
            // 1024 * 600 = 614,400 KB. A reported total of 0 or less is taken as unknown and gives
            // no warning.
            final int MINIMUM_1_GB_RAM = 1024 * 600;

            if (totalRamInKb > 0 && totalRamInKb < MINIMUM_1_GB_RAM)
            {
                Log.e("RootViewActivity", String.format("Warning user about low memory on %d Kb", totalRamInKb));

                final String APP_NAME_TM = getString(R.string.app_name_tm);
                final String APP_LOW_RAM_MESSAGE = getString(R.string.this_device_appears_to_have_less_than_1_gb_of_ram);

                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(APP_NAME_TM);
                alertDialog.setMessage(APP_LOW_RAM_MESSAGE);
                alertDialog.setIcon(R.drawable.warningyellow);

                final String OK = getString(R.string.ok);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, OK, (dialog, which) -> dismissDialog(alertDialog, dialog, which));
                alertDialog.show();
            }
        }

        AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();
        if (app != null && app.showMapListHelpScreen())
        {
            Intent i = new Intent(this, IntroductionActivity.class);
            // Request code 1 has no case in onActivityResult, so nothing happens when the
            // introduction screen returns.
            startActivityForResult(i, 1);
        }

        LicensingUtils.checkForExpiry(this);

        if (startupErrorMessage != null && !startupErrorMessage.isEmpty())
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            Log.i("RootViewActivity", "showStartupErrorMessage: " + startupErrorMessage);
            alertDialog.setTitle(getString(R.string.app_name_tm));
            alertDialog.setMessage(startupErrorMessage);
            alertDialog.setIcon(R.drawable.warningyellow);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), (dialog, which) -> dismissStartupErrorDialog(alertDialog, dialog, which));
            alertDialog.show();

            // Cleared after showing so later resumes don't show the same error again.
            startupErrorMessage = null;
        }

        ActiveMap.showActiveMapsMigrationMessageIfNeeded(this);

        // There may be a pending intent to handle after a config change
        if(pendingIntent != null)
        {
            // A view-map intent (VIEW_MAP plus a MAP_ID that finds a stored map) opens the map;
            // otherwise the two file-open actions are passed to the map list tab.
            boolean handled = handleViewMapIntent(pendingIntent);
            if(!handled)
            {
                // Files opened with the app are handed to the map list
                if (pendingIntent != null &&
                        pendingIntent.getAction() != null &&
                        (pendingIntent.getAction().equals("com.Allabex.OpenFileWithAllabexMapsActivity.OPEN_MAP") ||
                                pendingIntent.getAction().equals("com.Allabex.OpenFileWithAllabexMapsActivity.OPEN_AVENZAMAPS_IMPORT_FILE")))
                {
                    selectTab(RootViewFragmentPagerAdapter.MAP_LIST_FRAGMENT);
                    // Relies on selectTab having made the map list current, so the cast holds.
                    MapListFragment fragment = (MapListFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
                    if(fragment != null)
                    {
                        fragment.openFromIntent(pendingIntent);
                    }
                    handled = true;
                }
            }

            // Cleared whether handled or not, so an unrecognised intent is dropped rather than
            // retried on the next resume.
            pendingIntent = null;
            Log.i("RootViewActivity", "onNewIntent, handled: " + Boolean.toString(handled));
        }

        // Both services need fine location, so nothing is resumed without that permission. A
        // missing permission doesn't stop a running service; it only skips restarting it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // Resume navigation to the current destination if the service is not running
            Boolean serviceRunning = NavigationService.Companion.isRunning();
            // Restarts guidance only when a destination is stored and the service isn't already
            // running, so resuming never starts a second run.
            if(NavigationDestination.Companion.getHasDestination() && !serviceRunning)
            {
                NavigationService.Companion.resumeNavigationToCurrentDestination(this);
            }

            // Restart geofencing if there are geofences and the service is not running
            List<Geofence> activeGeofences = Geofence.Companion.getAllGeofencesForMap(null,true);
            Boolean geofencingServiceRunning = GeofencingService.Companion.isRunning();
            if(activeGeofences.size() > 0 && !geofencingServiceRunning)
            {
                GeofencingService.Companion.startGeofencing();
            }
        }
    }

    @Override
    public void onSearchFolderClicked(Folder folder)
    {
        // The folder goes to the current tab: a map folder is passed to it as the map list, a
        // placemark folder as the feature list. Each cast holds only if search results come from
        // the matching tab.
        if(folder instanceof MapFolder)
        {
            MapListFragment mapListFragment = (MapListFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            mapListFragment.onFolderClicked((MapFolder)folder);
        }
        else if(folder instanceof PlacemarkFolder)
        {
            FeatureListFragment featureListFragment = (FeatureListFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            featureListFragment.onLayerClicked((PlacemarkFolder) folder);
        }
    }


    @Override
    public void onSearchMapClicked(Map map)
    {
        viewMap(map);
    }

    @Override
    public void onSearchMapFeatureClicked(FolderItem item)
    {
        if(item instanceof GeometryFeature)
        {
            GeometryFeature geometryFeature = (GeometryFeature) item;
            // A feature on at least one map opens the first such map with the feature selected. A
            // feature on no map is handed to the layers page by its fixed index, without switching
            // tabs.
            List<Map> maps = geometryFeature.getMapsForFeature();
            if(maps.size() > 0)
            {
                openMap(maps.get(0), geometryFeature.geometryFeatureId);
            }
            else
            {
                FeatureListFragment featureListFragment = (FeatureListFragment) pagerAdapter.getItem(RootViewFragmentPagerAdapter.LAYER_LIST_FRAGMENT);
                featureListFragment.onMapFeatureClicked(item, null);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        goBack();
        return true;
    }

    /**
     * A missing ACCEPT_LICENSE key counts as not accepted, as does a stored false.
     */
    public boolean licenseAccepted()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());
        if (prefs.contains("ACCEPT_LICENSE"))
        {
            return prefs.getBoolean("ACCEPT_LICENSE", false);
        }
        else
        {
            return false;
        }
    }

    private static void dismissDialog(AlertDialog alertDialog, DialogInterface dialog, int which)
    {
        alertDialog.dismiss();
    }

    private static void dismissStartupErrorDialog(AlertDialog alertDialog, DialogInterface dialog, int which)
    {
        alertDialog.dismiss();
    }

    /**
     * Store counterpart of the handleNavItem branches: does nothing if already on the store,
     * otherwise logs the load, switches with hidden/shown notifications around the page change,
     * and records history.
     */
    private void showMapStoreTab()
    {
        if (viewPager.getCurrentItem() != RootViewFragmentPagerAdapter.MAP_STORE_FRAGMENT)
        {
            MapStoreAnalyticEvents.Companion.logMapStoreLoaded();
            notifyTabHidden();
            viewPager.setCurrentItem(RootViewFragmentPagerAdapter.MAP_STORE_FRAGMENT, false);
            notifyTabShown();
            navHistory.add(RootViewFragmentPagerAdapter.MAP_STORE_FRAGMENT);
        }
    }

    private void notifyTabShown()
    {
        // Looks up the tab by the pager's current index, so whether the outgoing or incoming tab
        // is notified depends only on whether the call comes before or after setCurrentItem.
        BottomNavigationFragment frag = (BottomNavigationFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
        if(frag != null)
        {
            frag.onShown();
        }
    }
    private void notifyTabHidden()
    {
        BottomNavigationFragment frag = (BottomNavigationFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
        if(frag != null)
        {
            frag.onHidden();
        }
    }

    @Override
    public boolean isShowingSearch()
    {
        return searchShown;
    }

    @Override
    public void showSearchFragment()
    {
        // Opening again while already shown does nothing, so the back stack never gets more than
        // one search entry from here; goBack pops that entry.
        if (!searchShown)
        {
            viewPager.setVisibility(View.GONE);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.show(searchFragment);
            ft.addToBackStack(null);
            ft.commit();
            bottomNavView.setVisibility(View.GONE);
            searchShown = true;
        }
    }

    private boolean handleViewMapIntent(Intent intent)
    {
        boolean handled = false;
        // Needs both VIEW_MAP and MAP_ID. The map list tab is selected before lookup, so a map id
        // that is missing or not found still leaves the user on the map list, but the method
        // returns false.
        if (intent.getBooleanExtra("VIEW_MAP", false) && intent.hasExtra("MAP_ID"))
        {
            selectTab(RootViewFragmentPagerAdapter.MAP_LIST_FRAGMENT);

            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                UUID mapUUID = (UUID) extras.get("MAP_ID");
                UUID maybeSelectedPlacemarkId =  (UUID) extras.get("SELECTED_FEATURE_ID");
                if(mapUUID != null)
                {
                    // A UUID with no stored map gives null here, and the intent is reported as not
                    // handled.
                    final Map map = DatabaseHelper.getForId(Map.class, mapUUID);
                    if(map != null)
                    {
                        openMap(map, maybeSelectedPlacemarkId);
                        handled = true;
                    }
                }
            }
        }

        return handled;
    }

    public void showErrorDialog(String title, String message)
    {
        if (!isFinishing())
        {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).setPositiveButton(R.string.ok, null).create();
            alertDialog.setIcon(R.drawable.warningyellow);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.show();
        }
    }

    public void viewMap(Map map)
    {
        // Checked again inside openMap; here it just makes a map that isn't ready do nothing.
        if (map.isReadyToView())
        {
            openMap(map, null);
        }
    }

    private void openMap(Map map, UUID selectedFeatureId)
    {
        if (map != null && map.isReadyToView())
        {
            // External maps keep their files outside the app; if the map data manager can't find
            // them, an error dialog is shown instead of opening the viewer.
            if (map.external && !AllabexMaps.getCurrentInstance().getMapDataManager().confirmSupportFilesExist(map))
            {
                showErrorDialog(getString(R.string.cannot_view_map), getString(R.string.the_files_for_this_map_cannot_be_found));
                return;
            }

            Intent intent = new Intent(this, ViewMapActivity.class);
            if (selectedFeatureId != null)
            {
                intent.putExtra("SELECTED_FEATURE_ID", selectedFeatureId);
            }
            intent.putExtra("MAP_ID", map.mapId);

            // Request code 4 is matched in onActivityResult, where the viewer can ask for the map
            // store tab on return.
            startActivityForResult(intent, 4);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 3:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Settings (request 3) returned OK: the current tab restores its saved list
                    // position.
                    BottomNavigationFragment fragment = (BottomNavigationFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
                    fragment.restoreListPosition();
                }
                break;

            case 4:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The viewer (request 4) may name a tab to return to, and only MAP_STORE is
                    // acted on; any other value leaves the current tab.
                    if (data.hasExtra(INITIAL_VIEW_ON_LAUNCH))
                    {
                        String initialViewOnLaunch = data.getStringExtra(INITIAL_VIEW_ON_LAUNCH);
                        if (initialViewOnLaunch != null && initialViewOnLaunch.equals(MAP_STORE))
                        {
                            switchToMapStore();
                        }
                    }
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showHomeButton(boolean enabled)
    {
        setHomeAsUpEnabled(enabled);
    }

    class StartupTaskFinishedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Startup has finished, so the map list can now load its contents
            BottomNavigationFragment frag = (BottomNavigationFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
            if(frag instanceof MapListFragment)
            {
                MapListFragment mapListFrag = (MapListFragment)frag;
                mapListFrag.updateAdapterFromDatabase();
                mapListFrag.triggerProcessor();
            }
        }
    }
}

/*
 * Top-level settings list: each row opens a sub-screen or another activity, and a licensing
 * section is rebuilt to match the current license. Sub-screens replace this fragment in
 * settings_content and go on the back stack, so the host's Back handling returns here.
 * refreshLicensingState rebuilds the licensing rows on creation, on every resume and on each local
 * LICENSING_CHANGED broadcast, and also refreshes the symbol-sets row. The receiver is registered
 * in onCreate and unregistered in onDestroy through the same stored application context.
 */
package com.Allabex.Preferences;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Licensing.Generated.License;
import com.Allabex.Licensing.LicenseEntryActivity;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Licensing.LicensingPreferencesActivity;
import com.Allabex.Licensing.LicensingUtils;
import com.Allabex.Licensing.UpgradeActivity;
import com.Allabex.R;
import com.Allabex.Symbology.ManageSymbolSetsActivity;
import com.Allabex.Utilities.ConfigurationUtils;

public class SettingsHomeFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept in a field so onDestroy unregisters through the same context and onVersionClick can
        // show toasts.
        context = getActivity().getApplicationContext();
        addPreferencesFromResource(R.xml.settings_home_fragment);

        // version
        Preference version = findPreference("version_preference");

        // Each row lookup is null-checked, so a key missing from settings_home_fragment just
        // leaves that row without a click action.
        if (version != null)
        {
            version.setSummary(String.format(context.getString(R.string.version_build_string), AllabexMaps.getVersionName()));
            version.setOnPreferenceClickListener(preference -> onVersionClick(preference));
        }

        // display + sound settings
        Preference displayAndSoundSettingsPreference = findPreference("display_and_sound_settings");

        if (displayAndSoundSettingsPreference != null)
        {
            displayAndSoundSettingsPreference.setOnPreferenceClickListener(preference -> openDisplayAndSoundSettings(preference));
        }

        // units settings
        Preference unitSettingsPreference = findPreference("unit_settings");

        if (unitSettingsPreference != null)
        {
            unitSettingsPreference.setOnPreferenceClickListener(preference -> openUnitSettings(preference));
        }

        // map view settings
        Preference mapViewSettingsPreference = findPreference("map_view_settings");

        if (mapViewSettingsPreference != null)
        {
            mapViewSettingsPreference.setOnPreferenceClickListener(preference -> openMapViewSettings(preference));
        }

        // gps settings
        Preference gpsSettingsPreference = findPreference("gps_settings");

        if (gpsSettingsPreference != null)
        {
            gpsSettingsPreference.setOnPreferenceClickListener(preference -> openGpsSettings(preference));
        }

        // geofencing settings
        Preference geofencingPreference = findPreference("geofencing_settings");

        if (geofencingPreference != null)
        {
            geofencingPreference.setOnPreferenceClickListener(preference -> openGeofencingSettings(preference));
        }

        // general settings
        Preference generalSettingsPreference = findPreference("general_settings");

        if (generalSettingsPreference != null)
        {
            generalSettingsPreference.setOnPreferenceClickListener(preference -> openGeneralSettings(preference));
        }

        // symbol settings
        updateSymbolSettings();

        // help
        Preference helpPreference = findPreference("help");

        if (helpPreference != null)
        {
            helpPreference.setOnPreferenceClickListener(preference -> openHelp(preference));
        }


        // From here until onDestroy, each LICENSING_CHANGED local broadcast calls
        // refreshLicensingState.
        LocalBroadcastManager.getInstance(context).registerReceiver(licensingReceiver, new IntentFilter("LICENSING_CHANGED"));

        refreshLicensingState();
    }

    /**
     * Counts taps in a field that is only ever incremented: tap 3 forces usage-report dispatch,
     * taps 10 and 15 show a toast, and tap 20 logs and then throws a NullPointerException by
     * calling charAt on a null string, crashing the app. Taps past 20 do nothing extra.
     */
    private boolean onVersionClick(Preference preference)
    {
        clickCount++;

        if (clickCount == 3)
        {
            // Force the dispatch of usage reporting events
            UsageReporting.dispatchNow();

            Toast.makeText(context, "Dispatched usage reporting events", Toast.LENGTH_SHORT).show();
        }

        if (clickCount == 10 || clickCount == 15)
        {
            Toast.makeText(context, "ouch! ...quit it!", Toast.LENGTH_SHORT).show();
        }
        else if (clickCount == 20)
        {
            Log.e("Help Screen", "Deliberately Crashing" + getActivity().getString(R.string.app_name_tm));
            String sCrash = null;
            sCrash.charAt(0);
        }

        return true;
    }

    private boolean openDisplayAndSoundSettings(Preference preference)
    {
        // Replacing rather than adding keeps one screen in settings_content, and addToBackStack
        // lets Back bring this list back; the tag makes the fragment findable with
        // findFragmentByTag.
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.settings_content, new DisplayAndSoundSettingsFragment(), "DisplayAndSoundSettingsFragment");
        fragmentTransaction.addToBackStack("DisplayAndSoundSettingsAdded");
        fragmentTransaction.commit();

        return true;
    }

    private boolean openUnitSettings(Preference preference)
    {
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        // Added without a tag, so this screen can be found only by its container id, not by
        // findFragmentByTag.
        fragmentTransaction.replace(R.id.settings_content, new UnitSettingsFragment());
        fragmentTransaction.addToBackStack("unitSettingsFragmentAdded");
        fragmentTransaction.commit();

        return true;
    }

    private boolean openMapViewSettings(Preference preference)
    {
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.settings_content, new MapViewSettingsFragment());
        fragmentTransaction.addToBackStack("MapViewSettingsFragmentAdded");
        fragmentTransaction.commit();

        return true;
    }

    private boolean openGpsSettings(Preference preference)
    {
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.settings_content, new GPSSettingsFragment());
        fragmentTransaction.addToBackStack("GPSSettingsFragmentAdded");
        fragmentTransaction.commit();

        return true;
    }

    private boolean openGeofencingSettings(Preference preference)
    {
        Activity currentActivity = getActivity();
        // When the fragment is detached or its activity is finishing, no transaction is made, yet
        // true is still returned so the click counts as handled.
        if (currentActivity != null && !currentActivity.isFinishing())
        {
            FragmentTransaction fragmentTransaction = currentActivity.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.settings_content, new GeofencingSettingsFragment());
            fragmentTransaction.addToBackStack("GeofencingSettingsFragmentAdded");
            fragmentTransaction.commit();
        }

        return true;
    }

    private boolean openGeneralSettings(Preference preference)
    {
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        // The tag "GeneralSettingsFragment" has to match
        // SettingsActivity.onRequestPermissionsResult, which looks the fragment up by this tag to
        // forward request code 3.
        fragmentTransaction.replace(R.id.settings_content, new GeneralSettingsFragment(), "GeneralSettingsFragment");
        fragmentTransaction.addToBackStack("MainSettingsAdded");
        fragmentTransaction.commit();

        return true;
    }

    private boolean openHelp(Preference preference)
    {
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.settings_content, new HelpFragment());
        fragmentTransaction.addToBackStack("HelpFragmentAdded");
        fragmentTransaction.commit();

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes on every return to the foreground as well as on the broadcast, so the
        // licensing rows match the license whenever the list becomes visible.
        refreshLicensingState();
    }

    /**
     * Sets the manage symbols UI state to reflect the current license.
     */
    private void updateSymbolSettings()
    {
        Preference symbolPreference = findPreference("symbol_settings");

        if (symbolPreference != null)
        {
            // With pro icons allowed, the row opens ManageSymbolSetsActivity and its summary is
            // cleared; otherwise the title is wrapped by getProOnlyString and a click shows the
            // pro-only alert. Setting a listener replaces the previous one, so repeated calls
            // leave one action.
            if (LicensingManager.canImportProIcons())
            {
                symbolPreference.setTitle(R.string.manage_symbol_sets);
                symbolPreference.setOnPreferenceClickListener(preference -> openManageSymbolSets(preference));
                symbolPreference.setSummary("");
            }
            else
            {
                symbolPreference.setTitle(LicensingUtils.getProOnlyString(getString(R.string.manage_symbol_sets)));
                symbolPreference.setOnPreferenceClickListener(preference -> showProOnlyMessage(preference));
            }
        }
    }

    private boolean openManageSymbolSets(Preference preference)
    {
        if(getActivity() != null)
        {
            Intent intent = new Intent(getActivity(), ManageSymbolSetsActivity.class);
            getActivity().startActivity(intent);
        }
        return true;
    }

    private boolean showProOnlyMessage(Preference preference)
    {
        Activity currentActivity = getActivity();
        if(currentActivity != null && !currentActivity.isFinishing())
        {
            LicensingUtils.showProOnlyAlertWithMessage(getString(R.string.manage_symbols_pro_only_message), currentActivity, AnalyticEvents.Companion::reportManageSymbolsLearnMore);
        }
        // Returns false, so this click is reported as not handled, unlike the other click handlers
        // in this fragment.
        return false;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Goes through the context stored in onCreate, so the receiver registered there is
        // removed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(licensingReceiver);
    }

    /**
     * Updates the licensing UI to reflect current license state.
     */
    final void refreshLicensingState()
    {
        // This can run from the broadcast receiver; without an activity there is no context for
        // the new Preference rows, so it returns early.
        if (getActivity() == null)
        {
            return;
        }
        Preference licensingPreference = findPreference("licensing");

        // instanceof also rejects null, so a missing or wrongly typed "licensing" key only logs an
        // error and returns before the symbol row is refreshed.
        if (!(licensingPreference instanceof PreferenceCategory))
        {
            Log.e("SettingsHomeFragment", "Could not find licensing category");
            return;
        }
        PreferenceCategory licensingCategory = (PreferenceCategory) licensingPreference;
        // The category is emptied first so repeated refreshes rebuild the rows instead of
        // appending duplicates.
        licensingCategory.removeAll();

        // Rows by license: NONE gets enter-subscription and upgrade; PRO gets subscription details
        // only; any other license gets all three. alwaysShowSubscriptionDetails also adds the
        // details row for NONE.
        if (LicensingManager.licensing().license() != License.PRO)
        {
            addEnterSubscriptionIdPreference(licensingCategory);
            addUpgradeAccountPreference(licensingCategory);
        }

        if (ConfigurationUtils.alwaysShowSubscriptionDetails() || LicensingManager.licensing().license() != License.NONE)
        {
            addSubscriptionDetailsPreference(licensingCategory);
        }
        updateSymbolSettings();
    }

    /**
     * Each add method builds a new Preference in the activity's context, gives it a title and a
     * click action, and appends it to the category, so the call order in refreshLicensingState
     * sets the row order.
     */
    private void addSubscriptionDetailsPreference(PreferenceCategory licensingCategory)
    {
        Preference subscriptionPreference = new Preference(getActivity());
        subscriptionPreference.setTitle(R.string.subscription_details);
        subscriptionPreference.setOnPreferenceClickListener(preference -> openLicensingPreferences(preference));
        licensingCategory.addPreference(subscriptionPreference);
    }

    private boolean openLicensingPreferences(Preference preference)
    {
        if(getActivity() != null)
        {
            Intent intent = new Intent(getActivity(), LicensingPreferencesActivity.class);
            getActivity().startActivity(intent);
        }
        return true;
    }

    private void addEnterSubscriptionIdPreference(PreferenceCategory licensingCategory)
    {
        Preference enterNewSubscriptionPreference = new Preference(getActivity());
        enterNewSubscriptionPreference.setTitle(R.string.enter_subscription_id);
        enterNewSubscriptionPreference.setOnPreferenceClickListener(preference -> openLicenseEntry(preference));
        licensingCategory.addPreference(enterNewSubscriptionPreference);
    }

    private boolean openLicenseEntry(Preference preference)
    {
        if(getActivity() != null)
        {
            Intent intent = new Intent(getActivity(), LicenseEntryActivity.class);
            getActivity().startActivity(intent);
        }
        return true;
    }

    private void addUpgradeAccountPreference(PreferenceCategory licensingCategory)
    {
        Preference upgradeNewSubscriptionPreference = new Preference(getActivity());
        upgradeNewSubscriptionPreference.setTitle(R.string.upgrade_account);
        upgradeNewSubscriptionPreference.setOnPreferenceClickListener(preference -> openUpgrade(preference));
        licensingCategory.addPreference(upgradeNewSubscriptionPreference);
    }

    private boolean openUpgrade(Preference preference)
    {
        Intent intent = new Intent(getActivity(), UpgradeActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * Anonymous receiver that keeps a reference to this fragment; onReceive ignores the intent's
     * contents and just rebuilds the licensing rows.
     */
    private BroadcastReceiver licensingReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshLicensingState();
        }
    };

    /**
     * Application context set in onCreate; null until then.
     */
    Context context = null;
    /**
     * Tap count for the version row, read and updated by onVersionClick.
     */
    int clickCount = 0;
}

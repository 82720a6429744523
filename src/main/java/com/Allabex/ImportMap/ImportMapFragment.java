/*
 * This fragment builds the preference screen of import sources and gives each entry an icon and an
 * action. The local picker and the legacy Dropbox list are started from the host activity with
 * GET_MAP_FILE_REQUEST, so their results reach its onActivityResult. A web URL is validated and
 * then passed to the host's importMaps. The map-store entry finishes the host with a request for
 * the store, and the request entry opens a mail link. The code casts getActivity() to
 * ImportMapActivity, so this fragment depends on that host. The legacy Dropbox entry is removed
 * unless a preference, which defaults to the Dropbox login state, turns it on.
 */
package com.Allabex.ImportMap;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AutoCompletePreference;
import com.Allabex.AllabexMaps;
import com.Allabex.ImportMap.Dropbox.DropboxActivity;
import com.Allabex.ImportMap.Dropbox.DropboxFileListFragment;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Model.RecentlyUsed;
import com.Allabex.R;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.UrlUtils;

import java.util.Arrays;
import java.util.List;

public class ImportMapFragment extends PreferenceFragment {

    /**
     * Event category used in the analytics reports for legacy Dropbox.
     */
    public static final String LEGACY_DROPBOX_CATEOGRY = "Legacy Dropbox";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.import_map_activity);
        // The URL typed last is stored under this same key as the preference's value, so the title
        // shows it, or the hint if nothing was saved.
        findPreference("importMapFromWeb").setTitle(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("importMapFromWeb", getActivity().getString(R.string.from_web_url_hint)));

        Preference importFromSdcard = findPreference("importMapSdCard");
        importFromSdcard.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.folder_large, getActivity()));
        // Click listeners here return true to mark the click as handled.
        importFromSdcard.setOnPreferenceClickListener(preference -> openMapPicker(preference));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());
        // If the user never set this preference, the entry is shown only while logged in to
        // Dropbox.
        boolean dropboxEnabledPref = prefs.getBoolean("enable_legacy_dropbox", DropboxActivity.isLoggedIn());

        Preference importFromDropbox = findPreference("importMapDropbox");
        if(!dropboxEnabledPref) {
            // The entry can only be removed through its parent category; if the category is not
            // found, the entry stays but has no icon or listener.
            PreferenceCategory customMapCategory = (PreferenceCategory) findPreference("custom_map_pref_category");
            if (customMapCategory != null) {
                customMapCategory.removePreference(importFromDropbox);
            }
        }
        else {
            importFromDropbox.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.dropbox, getActivity()));
            importFromDropbox.setOnPreferenceClickListener(preference -> openLegacyDropbox(preference));
        }

        Preference importFromCloud = findPreference("importMapOtherClouds");
        importFromCloud.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.from_storage_location, getActivity()));
        importFromCloud.setOnPreferenceClickListener(preference -> onOtherCloudsClicked(preference));

        EditTextPreference webUrlPresference = (EditTextPreference)findPreference("importMapFromWeb");
        // The lambda passes the typed preference along so onWebUrlChanged can set its title.
        webUrlPresference.setOnPreferenceChangeListener((preference, newValue) -> onWebUrlChanged(webUrlPresference, preference, newValue));

        // This is the same preference as webUrlPresference, so the object must be an instance of
        // both classes.
        AutoCompletePreference webPreference = (AutoCompletePreference) findPreference("importMapFromWeb");
        webPreference.setDialogIcon(TintUtilities.getDrawableInColor(R.drawable.web_site, R.color.AllabexMapsGrey, getActivity()));
        webPreference.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.web_site_large, getActivity()));
        // These suggestions are the recent map-file strings that onWebUrlChanged adds to.
        List<String> suggestionList = RecentlyUsed.getRecentUsedStringsForType(RecentlyUsed.ERecentlyUsedType.eMapFile);
        webPreference.setSuggestionList(suggestionList);

        Preference importFromMapStore = findPreference("import_from_map_store");
        importFromMapStore.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.store_large, getActivity()));
        importFromMapStore.setOnPreferenceClickListener(preference -> openMapStore(preference));

        Preference requestMap = findPreference("request_a_map");
        requestMap.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.request, getActivity()));
        requestMap.setOnPreferenceClickListener(preference -> requestMap(preference));
    }

    private boolean openMapPicker(Preference preference) {
        Intent openMapPickerIntent = new Intent(getActivity(), MapPickerActivity.class);
        // Starting from the activity routes the result to that branch of its onActivityResult.
        getActivity().startActivityForResult(openMapPickerIntent, ImportMapActivity.GET_MAP_FILE_REQUEST);
        return true;
    }

    private boolean openMapStore(Preference preference) {
        ImportMapActivity activity = (ImportMapActivity) getActivity();

        // The null and finishing checks skip the action when the fragment has no live host.
        if(activity != null && !activity.isFinishing()) {
            Intent returnIntent = new Intent();
            // No maps are imported here: the caller gets RESULT_OK with this extra and no
            // "MapMultipleUris" list.
            returnIntent.putExtra("INITIAL_VIEW_ON_LAUNCH", "MAP_STORE");
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }

        return true;
    }

    private boolean openLegacyDropbox(Preference preference) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());
        // The flag is cleared before the dialog is shown, so the dialog appears only once, even if
        // it is closed without a choice.
        boolean firstrun = prefs.getBoolean("firstrun_legacy_dropbox", true);

        if (firstrun) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstrun_legacy_dropbox", false);
            editor.apply();

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.firstrun_legacy_dropbox_popup_title);
            dialog.setMessage(R.string.firstrun_legacy_dropbox_popup_message);

            // "Go to" sends the user to the other-clouds picker, and the negative button continues
            // to the Dropbox list.
            dialog.setPositiveButton(R.string.firstrun_legacy_dropbox_popup_goto,
                    (arg0, arg1) -> queryOtherCloudsFromDialog(arg0, arg1) );

            dialog.setNegativeButton(R.string.firstrun_legacy_dropbox_popup_cont,
                    (arg0, arg1) -> openDropboxFromDialog(arg0, arg1) );


            dialog.show();
        } else {
            // After the first run, the list opens directly with no dialog.
            openDropboxFileList();
        }

        return  true;
    }

    private void queryOtherCloudsFromDialog(DialogInterface dialog, int which) {
        queryOtherClouds();
    }

    private void openDropboxFromDialog(DialogInterface dialog, int which) {
        openDropboxFileList();
    }

    private void openDropboxFileList() {
        Intent choseMapIntent = new Intent(getActivity(), ImportMapDropboxActivity.class);
        // The filter extra limits the Dropbox list to map files.
        choseMapIntent.putExtra("com.Allabex.ImportMap.Dropbox.FILTER_TYPE", DropboxFileListFragment.EFilterType.eMAP_FILE_FILTER);
        // The chosen Dropbox map goes through the same handling as the local picker's.
        getActivity().startActivityForResult(choseMapIntent, ImportMapActivity.GET_MAP_FILE_REQUEST);
        // The event is reported on both the first-run path and the direct path.
        UsageReporting.reportEvent(LEGACY_DROPBOX_CATEOGRY, "Add Map");
    }

    private boolean onOtherCloudsClicked(Preference preference) {
        queryOtherClouds();
        return true;
    }

    private void queryOtherClouds(){
        ((ImportMapActivity)getActivity()).queryOtherClouds();
    }

    private boolean onWebUrlChanged(EditTextPreference preference, Preference preference1, Object newValue) {
        String webUrl = newValue.toString();
        // The title is updated before validation, so an invalid URL is still shown.
        preference.setTitle(webUrl);

        // The URL is recorded as recently used whether or not it proves valid.
        RecentlyUsed.addRecentItem(webUrl, RecentlyUsed.ERecentlyUsedType.eMapFile);
        UrlUtils.EValidationResult result = UrlUtils.isValidUrl(getActivity(), webUrl);

        switch (result) {
            case eInvalidUrl:
                String dialogTitle = getResources().getString(R.string.bad_url_title);
                String dialogMsg = getResources().getString(R.string.bad_url_message);
                ((ImportMapActivity)getActivity()).showWarningDialog(dialogTitle, dialogMsg);
                break;
            case eUnsupportedUrl:
                dialogTitle = getResources().getString(R.string.url_not_supported_title);
                dialogMsg = getResources().getString(R.string.url_not_supported_message);
                ((ImportMapActivity)getActivity()).showWarningDialog(dialogTitle, dialogMsg);
                break;
            default:
                // Create a Uri with the HTTP URL scheme if no scheme was provided
                webUrl = UrlUtils.appendHttpSchemeIfNeeded(webUrl);
                // A URL that passed validation goes through the same licence check as the other
                // sources.
                Uri mapUri = Uri.parse(webUrl);
                ImportMapActivity importParent = (ImportMapActivity) getActivity();
                importParent.importMaps(Arrays.asList(mapUri));
        }

        return true; //Returning true from a Preference listener is important to have the value being bound to the preference
    }

    private boolean requestMap(Preference preference) {
    	// request_map_url is a format template filled in argument order: subject, email, name,
    	// Android version, app version, licence name, default text, platform and licence code.
    	// Changing the order of the arguments changes the mail.
    	String recipient = getString(R.string.request_map_url);
    	String subject = getString(R.string.request_map_subject);
    	String userEmail = LicensingManager.licensing().userEmail();

        // Falls back to the map store account name, otherwise to an empty string, so String.format
        // does not print "null".
        if(userEmail == null || userEmail.isEmpty()) {
            if(AllabexMaps.getMapStoreInterface().IsAuthenticated()) {
                userEmail = AllabexMaps.getMapStoreInterface().GetAuthenticatedUserName();
            }
            else {
                userEmail = "";
            }
        }

    	String userName = LicensingManager.licensing().userName();
    	String androidVersion = Build.VERSION.RELEASE;
    	String appVersion = AllabexMaps.getVersionName();
        String[] licenseNames = this.getActivity().getResources().getStringArray(R.array.license_names_array);
    	String licenseName;

        // PRO and PRO_FREE_TRIAL map to index 2, PLUS to index 1 and everything else to index 0,
        // so the array needs at least three entries.
        switch(LicensingManager.licensing().license()){
    		case PRO:
            case PRO_FREE_TRIAL:
    			licenseName = licenseNames[2];
    		break;
    		case PLUS:
    			licenseName = licenseNames[1];
    		break;
    		default:
    			licenseName = licenseNames[0];
    	}

    	String mapRequestDefaultText = getString(R.string.map_request);
    	String platform = getString(R.string.platform);
    	String licenseCode = LicensingManager.licensing().licenseCode();
    	String mailtoUrl = String.format(recipient, subject, userEmail, userName, androidVersion, appVersion, licenseName, mapRequestDefaultText, platform, licenseCode);
    	// ACTION_VIEW with the formatted mailto URI hands the message to a mail app.
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mailtoUrl));
    	startActivity(intent);

        return true;
    }
}

/*
 * Builds the list of import sources for the hosting ImportFeatureActivity and reads and writes
 * that activity's public fields (importSymbolsOnly, importSchemaOnly, replaceExisting, linkedMap,
 * mSelectedMaps) as shared state. onCreate removes entries that don't fit the current mode, sets
 * icons and summaries, and attaches a handler to each source. Most source handlers go through
 * runWhenMapsLinked, which runs the action at once for symbol imports or when maps are already
 * linked. Otherwise it parks the action in pendingImportAction and asks the user, and
 * onActivityResult resumes it after linking. Pickers launched from the activity report results
 * there; geofence settings and dialog-driven linking report back to this fragment.
 */
package com.Allabex.ImportExport;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AutoCompletePreference;
import com.Allabex.AllabexMaps;
import com.Allabex.Features.Layers.LinkLayer.LinkMapsActivity;
import com.Allabex.Geofencing.ConfigureGeofenceImportActivity;
import com.Allabex.Geofencing.GeofenceSettings;
import com.Allabex.ImportMap.Dropbox.DropboxActivity;
import com.Allabex.ImportMap.Dropbox.DropboxFileListFragment;
import com.Allabex.Model.Geofence;
import com.Allabex.Model.Map;
import com.Allabex.Model.RecentlyUsed;
import com.Allabex.R;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.UrlUtils;

import java.util.UUID;

public class ImportFeatureFragment extends PreferenceFragment {

    public static final String TAG = "ImportFeatureFragment";

    /**
     * Root screen cached in onCreate; used to remove the whole settings category in symbol mode.
     */
    private PreferenceScreen preferenceScreen;

    /**
     * Mode label sent with the legacy Dropbox usage event; onCreate overwrites it to match
     * importSymbolsOnly.
     */
    private String importTitle;

    /**
     * A deferred import step, held while the user decides whether to link maps and run once that
     * is settled.
     */
    public interface ImportActionDelegate {
        void runImportAction();
    }

    /**
     * Set by runWhenMapsLinked before any prompt so the action survives the round trip through map
     * linking; cleared after it runs in onUnlinkedImportConfirmed, onActivityResult or
     * runWhenMapsLinked itself.
     */
    private ImportActionDelegate pendingImportAction = null;

    public ImportFeatureFragment() {
        this.pendingImportAction = null;
        this.importTitle = "Import Data";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call below, since every lookup searches the screen
        // inflated here.
        addPreferencesFromResource(R.xml.import_placemarks);
        preferenceScreen = getPreferenceScreen();

        // set url from sharedpreferences summary
        Preference webImportPref = findPreference("importPlacemarksFromWeb");
        if (webImportPref != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The preference key doubles as the storage key, so the title shows the last URL the
            // user entered, or the default string on first use.
            webImportPref.setTitle(sharedPref.getString("importPlacemarksFromWeb", getActivity().getResources().getString(R.string.import_placemarks_url_default_value)));
        }

        // if we're importing symbols, no need to show the settings category. no schema import possible
        ImportFeatureActivity ifa = (ImportFeatureActivity) getActivity();
        if (ifa.importSymbolsOnly) {
            // Symbol imports drop the whole settings category (schema-only, geofence and
            // link-to-maps rows) since none of them apply.
            PreferenceCategory settingsCategory = (PreferenceCategory) findPreference("importFeaturesSettingsCategory");
            if (settingsCategory != null) {
                preferenceScreen.removePreference(settingsCategory);
            }
            importTitle = "Import Symbols";
        } else {
            // remove support placemarks section when not importing symbols
            Preference supportPlacemarksPref = findPreference("importPlacemarksFromSupport");
            PreferenceCategory supportPlacemarksCategory = (PreferenceCategory) findPreference("importPlacemarksFromWebCategory");
            if (supportPlacemarksPref != null && supportPlacemarksCategory != null) {
                supportPlacemarksCategory.removePreference(supportPlacemarksPref);
            }
            importTitle = "Import Data";
        }

        //to make sure the schema only check box always starts unchecked
        CheckBoxPreference schemaOnlyPref = (CheckBoxPreference) findPreference("importSchemaOnly");
        if (schemaOnlyPref != null) {
            // The checked state is persisted, so it is reset here to keep a previous session's
            // choice from carrying into a new import.
            schemaOnlyPref.setChecked(false);
        }

        // Initial pass that derives the geofence rows' enabled, checked and summary state from the
        // activity fields.
        updateGeofencePreferences();

        schemaOnlyPref = (CheckBoxPreference) findPreference("importSchemaOnly");
        if (schemaOnlyPref != null) {
            // Stores the choice on the activity and refreshes the geofence rows, which are
            // disabled while schema-only is on.
            schemaOnlyPref.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
                    ((ImportFeatureActivity) getActivity()).importSchemaOnly = ((boolean)newValue);
                    updateGeofencePreferences();
                    return true;
            });
        }

        CheckBoxPreference addGeofencePref = (CheckBoxPreference) findPreference("addGeofenceToFeatures");
        if (addGeofencePref != null) {
            // Accepts the change only when the activity is live and layer geofences are permitted;
            // otherwise the upsell message is shown and returning false keeps the checkbox
            // unchanged. On acceptance the new value goes into the activity's replaceExisting flag
            // and the settings row is enabled to match.
            addGeofencePref.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
                Activity activity = getActivity();
                boolean settingShouldChange = false;
                if (activity != null && !activity.isFinishing()) {
                    // Make sure the user has permission to add geofences first
                    if (Geofence.Companion.canAddLayerGeofence()) {
                        ((ImportFeatureActivity)getActivity()).replaceExisting = ((boolean)newValue);
                        settingShouldChange = true;
                    } else {
                        Geofence.Companion.showLayerGeofencesProMessage(activity);
                    }

                }
                if (settingShouldChange) {
                    Preference geofenceImportSettingsPref = findPreference("geofenceImportSettings");
                    if (geofenceImportSettingsPref != null) {
                        geofenceImportSettingsPref.setEnabled((boolean)newValue);
                    }
                }

                return settingShouldChange;
            });
        }

        Preference geofenceImportSettingPref = findPreference("geofenceImportSettings");
        if (geofenceImportSettingPref != null) {
            // Launched from the fragment, so its result reaches this fragment's onActivityResult,
            // which refreshes the geofence summary.
            geofenceImportSettingPref.setOnPreferenceClickListener(preference -> onGeofenceSettingsClick(preference));
        }

        // figure out what the "Link to maps" summary says
        Preference linkLayersPref = findPreference("linkLayersToMaps");
        if (linkLayersPref != null) {
            // Linking layers to maps is offered only for data imports with no linkedMap; in
            // every other case the entry is removed.
            if (!((ImportFeatureActivity) getActivity()).importSymbolsOnly && ((ImportFeatureActivity) getActivity()).linkedMap == null) {
                linkLayersPref.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.layer, getActivity()));
                // The summary lists currently linked maps; updateLinkMapsSummaryString refreshes
                // it after the selection changes.
                linkLayersPref.setSummary(buildLinkMapsSummary());
                linkLayersPref.setOnPreferenceClickListener(preference -> onLinkLayersClick(preference));
            } else {
                PreferenceCategory importFeaturesSettingsCategory = (PreferenceCategory) findPreference("importFeaturesSettingsCategory");
                if (importFeaturesSettingsCategory != null) {
                    importFeaturesSettingsCategory.removePreference(linkLayersPref);
                }
            }
        }

        Preference recentlyUsedPlacemarkPref = findPreference("importPlacemarksRecentlyUsed");
        if (recentlyUsedPlacemarkPref != null) {
            recentlyUsedPlacemarkPref.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.recently_used_large, getActivity()));
            if ((ImportFeatureActivity)getActivity() != null) {
                recentlyUsedPlacemarkPref.setOnPreferenceClickListener(preference -> onRecentlyUsedClick(preference));
            }
        }

        Preference sdCardPref = findPreference("importPlacemarksSdCard");
        if (sdCardPref != null) {
            sdCardPref.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.folder_large, getActivity()));
            if (ifa.importSymbolsOnly) {
                // Only the summary text differs in symbol mode; the picker itself receives the
                // mode through intent extras.
                sdCardPref.setSummary(getString(R.string.import_symbols_from_sdcard_summary));
            }
            sdCardPref.setOnPreferenceClickListener(preference -> onSdCardClick(preference));
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());
        // The stored switch wins when present; without it the legacy Dropbox row appears only for
        // users already logged in.
        boolean showLegacyDropbox = sharedPreferences.getBoolean("enable_legacy_dropbox", DropboxActivity.isLoggedIn());

        Preference dropboxPref = findPreference("importPlacemarksDropbox");
        if (!showLegacyDropbox) {
            PreferenceCategory importFeaturesPreferencesCategory = (PreferenceCategory) findPreference("importFeaturesPreferencesCategory");
            if (importFeaturesPreferencesCategory != null) {
                importFeaturesPreferencesCategory.removePreference(dropboxPref);
            }
        } else {
            dropboxPref.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.dropbox, getActivity()));
            dropboxPref.setOnPreferenceClickListener(preference -> onDropboxClick(preference));
        }

        Preference otherCloudsPref = findPreference("importPlacemarksOtherClouds");
        if (otherCloudsPref != null) {
            otherCloudsPref.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.from_storage_location, getActivity()));
            otherCloudsPref.setOnPreferenceClickListener(preference -> onOtherCloudsClick(preference));
        }

        // import from the URL the user entered
        EditTextPreference webPlacemarksETP = (EditTextPreference) findPreference("importPlacemarksFromWeb");
        if (webPlacemarksETP != null) {
            // Returning true from the handler stores the typed URL even when the import itself is
            // deferred behind the linking prompt.
            webPlacemarksETP.setOnPreferenceChangeListener((preference, newValue) -> onWebUrlChanged(webPlacemarksETP, preference, newValue));
        }

        // The same key is looked up a second time as AutoCompletePreference to attach icons and
        // suggestions.
        AutoCompletePreference webPlacemarksPref = (AutoCompletePreference) findPreference("importPlacemarksFromWeb");
        if (webPlacemarksPref != null) {
            webPlacemarksPref.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.web_site_large, getActivity()));
            webPlacemarksPref.setDialogIcon(TintUtilities.getDrawableInColor(R.drawable.web_site, R.color.AllabexMapsGrey, getActivity()));
            // Suggestions come from the recently-used placemark list, which applyWebUrl adds to on
            // every entry.
            webPlacemarksPref.setSuggestionList(RecentlyUsed.getRecentUsedStringsForType(RecentlyUsed.ERecentlyUsedType.ePlacemarkFile));
        }

        Preference supportPlacemarksPref = findPreference("importPlacemarksFromSupport");
        if (supportPlacemarksPref != null) {
            supportPlacemarksPref.setOnPreferenceClickListener(this::onSupportHelpClick);
        }

    }

    /**
     * Recomputes both geofence rows from activity state. The checkbox is enabled unless
     * schema-only and checked from replaceExisting. The settings row is enabled only when both
     * hold, e.g. importSchemaOnly false and replaceExisting true enables it, while either flag off
     * disables it.
     */
    private void updateGeofencePreferences() {
        CheckBoxPreference geofencePref = (CheckBoxPreference) findPreference("addGeofenceToFeatures");
        if (geofencePref != null) {
            geofencePref.setEnabled(!((ImportFeatureActivity) getActivity()).importSchemaOnly);

            geofencePref.setChecked(((ImportFeatureActivity) getActivity()).replaceExisting);

            Integer numLayerGeofencesRemaining = Geofence.Companion.getNumLayerGeofencesRemaining();
            // A null count leaves the summary unchanged, with no remaining-count line.
            if (numLayerGeofencesRemaining != null) {
                String numLayerGeofencesString = String.format(getString(R.string.remaining_layer_geofences_template), numLayerGeofencesRemaining);
                String summaryString = getString(R.string.import_add_geofences_to_features_summary) + "\n" + numLayerGeofencesString;
                geofencePref.setSummary(summaryString);
            }
        }

        Preference geofenceImportSettingsPref = findPreference("geofenceImportSettings");
        if (geofenceImportSettingsPref != null) {
            geofenceImportSettingsPref.setEnabled(!((ImportFeatureActivity) getActivity()).importSchemaOnly && ((ImportFeatureActivity) getActivity()).replaceExisting);
            updateGeofenceSummary(geofenceImportSettingsPref);
        }
    }

    private void updateGeofenceSummary(Preference geofenceImportSettingsPref) {
        // Set the summary to be the current geofence import settings
        GeofenceSettings.Companion companion = GeofenceSettings.Companion;
        // Builds a Geofence from the stored import settings purely to format its radius, approach
        // and run-context text into the summary template.
        Geofence importGeofence = companion.getGeofenceObjectFromImportSettings();

        String geofenceSummaryString = String.format(getString(R.string.import_geofence_settings_template),
                importGeofence.getRadiusString(),
                importGeofence.getApproachString(),
                importGeofence.getRunContextString()
        );
        geofenceImportSettingsPref.setSummary(geofenceSummaryString);
    }

    private boolean onRecentlyUsedClick(Preference preference) {
        // Gated so a data import without linked maps prompts first.
        runWhenMapsLinked(() ->
            startRecentFeatureActivity()
        );
        return true;
    }

    private void startRecentFeatureActivity()
    {
        ImportFeatureActivity ifa = (ImportFeatureActivity) getActivity();
        if (ifa != null) {
            boolean symbolsOnly = ifa.importSymbolsOnly;
            Intent recentlyUsedIntent = new Intent(getActivity(), RecentFeatureActivity.class);
            if (symbolsOnly) {
                // The extra tells the recent list which kind of entries to show, symbol sets or
                // data files.
                recentlyUsedIntent.putExtra("RECENT_FEATURE_TYPES", "IMPORT_SYMBOLS");
            } else {
                recentlyUsedIntent.putExtra("RECENT_FEATURE_TYPES", "IMPORT_DATA");
            }
            // Started from the activity, so the result goes to the activity's onActivityResult, not
            // this fragment's.
            ifa.startActivityForResult(recentlyUsedIntent, ImportFeatureActivity.GET_RECENT_FILE);
        }
    }

    private boolean onSdCardClick(Preference preference) {
        runWhenMapsLinked(() ->
            startKmlFilePicker()
        );
        return true;
    }

    /**
     * The mode flags travel as extras so KmlFilePicker can filter files for schema-only or symbol
     * imports.
     */
    private void startKmlFilePicker()
    {
        Intent kfpIntent = new Intent(getActivity(), KmlFilePicker.class);
        kfpIntent.putExtra(KmlFilePicker.SCHEMA_ONLY, ((ImportFeatureActivity) getActivity()).importSchemaOnly);
        kfpIntent.putExtra(KmlFilePicker.SYMBOLS_ONLY, ((ImportFeatureActivity) getActivity()).importSymbolsOnly);
        // Started from the activity, so the result is handled there.
        getActivity().startActivityForResult(kfpIntent, ImportFeatureActivity.GET_PLACEMARK_FILE_REQUEST);
    }

    private boolean onGeofenceSettingsClick(Preference preference) {
        Intent geofenceSettingIntent = new Intent(getActivity(), ConfigureGeofenceImportActivity.class);
        startActivityForResult(geofenceSettingIntent, ImportFeatureActivity.GET_GEOFENCE_SETTINGS_REQUEST);
        return true;
    }

    private boolean onLinkLayersClick(Preference preference) {
        ImportFeatureActivity ifa = (ImportFeatureActivity) getActivity();
        // The current selection is passed so the linking screen opens with it; the activity
        // receives the result.
        Intent linkMapsIntent = new Intent((ImportFeatureActivity) getActivity(), LinkMapsActivity.class);
        linkMapsIntent.putExtra("SELECTED_MAPS_EXTRA", ifa.mSelectedMaps);
        ((ImportFeatureActivity) getActivity()).startActivityForResult(linkMapsIntent, ImportFeatureActivity.LINK_MAPS_REQUEST_CODE);
        return true;
    }

    /**
     * Public so the host activity can refresh the summary after it receives a new map selection.
     */
    public void updateLinkMapsSummaryString() {
        Preference linkLayersToMapsPref = findPreference("linkLayersToMaps");
        if (linkLayersToMapsPref != null) {
            linkLayersToMapsPref.setSummary(buildLinkMapsSummary());
        }
    }

    /**
     * Joins the titles of maps flagged true that still resolve by id. For pairs (A,true),
     * (B,false), (C,true) where only A and C exist with titles "Farm" and "Trail", the result is
     * the attached-maps template filled with "Farm, Trail". If no title is collected, the
     * not-linked string is returned; a detached fragment yields an empty string.
     */
    private String buildLinkMapsSummary() {
        ImportFeatureActivity ifa = (ImportFeatureActivity) getActivity();
        if (ifa == null) {
            return "";
        }
        
        String linkMapsSummary = getString(R.string.not_linked_to_any_map);
        StringBuilder linkedMapsString = new StringBuilder();
        if (ifa.hasLinkedMaps()) {
            boolean shouldPrependComma = false;
            for (Pair<UUID, Boolean> selectedMapInfo : ifa.mSelectedMaps.mSelectedMaps) {
                if (selectedMapInfo.second) {
                    Map selectedMap = Map.getMapById(selectedMapInfo.first);
                    if (selectedMap != null) {
                        if (shouldPrependComma) {
                            linkedMapsString.append(", ");
                        }
                        // Set only after a map is actually appended, so skipped or deleted maps
                        // never leave a leading or doubled separator.
                        shouldPrependComma = true;
                        linkedMapsString.append(selectedMap.title);
                    }
                }
            }
            if (!linkedMapsString.toString().isEmpty()) {
                linkMapsSummary = String.format(getString(R.string.attached_maps_template), linkedMapsString.toString());
            }
        }

        return linkMapsSummary;
    }

    private boolean onDropboxClick(Preference preference) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());

        // Here we drop the first popup
        boolean isFirstTime = sharedPreferences.getBoolean("firstrun_legacy_dropbox", true);
        if (isFirstTime) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("firstrun_legacy_dropbox", false);
            editor.apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.firstrun_legacy_dropbox_popup_title);
            builder.setMessage(R.string.firstrun_legacy_dropbox_popup_message);

            // "Go to" sends the user to the other-cloud import instead; "continue" opens legacy
            // Dropbox.
            builder.setPositiveButton(R.string.firstrun_legacy_dropbox_popup_goto, this::onLegacyDropboxGotoClick);
            builder.setNegativeButton(R.string.firstrun_legacy_dropbox_popup_cont, this::onLegacyDropboxContinueClick);
            builder.show();
        } else {
            openLegacyDropbox();
        }

        return true;
    }

    private void onLegacyDropboxGotoClick(DialogInterface dialog, int idx)
    {
        startOtherCloudsImport();
    }

    private void onLegacyDropboxContinueClick(DialogInterface dialog, int idx)
    {
        openLegacyDropbox();
    }

    private void openLegacyDropbox()
    {
        ImportFeatureActivity ifa = (ImportFeatureActivity) getActivity();
        if (ifa != null) {
            // Routed through runWhenMapsLinked so the linking prompt can come first; the captured
            // activity is reused by the deferred launch.
            runWhenMapsLinked(() -> launchDropboxActivity(ifa));
        }
    }

    private void launchDropboxActivity(ImportFeatureActivity ifa)
    {
        Intent dropboxIntent = new Intent(ifa, ImportFeatureDropboxActivity.class);
        // Schema-only takes precedence over symbols-only, and placemark filtering is the fallback
        // when neither flag is set.
        DropboxFileListFragment.EFilterType filterType = ((ImportFeatureActivity) getActivity()).importSchemaOnly ? DropboxFileListFragment.EFilterType.eSCHEMA_ONLY_FILTER :
                ((ImportFeatureActivity) getActivity()).importSymbolsOnly ? DropboxFileListFragment.EFilterType.eSYMBOL_FILES_FILTER :
                        DropboxFileListFragment.EFilterType.ePLACEMARK_FILTER;
        dropboxIntent.putExtra("com.Allabex.ImportMap.Dropbox.FILTER_TYPE", filterType);
        getActivity().startActivityForResult(dropboxIntent, ImportFeatureActivity.GET_PLACEMARK_FILE_DOWNLOAD_REQUEST);
        UsageReporting.reportEvent("Legacy Dropbox", importTitle);
    }

    private boolean onOtherCloudsClick(Preference preference) {
        startOtherCloudsImport();

        return true;
    }

    private void startOtherCloudsImport()
    {
        ImportFeatureActivity ifa = (ImportFeatureActivity) getActivity();
        if (ifa != null) {
            // The activity performs the other-cloud query; the fragment only gates it behind the
            // linking check.
            runWhenMapsLinked(() -> runQueryOtherClouds(ifa));
        }
    }

    private static void runQueryOtherClouds(ImportFeatureActivity ifa)
    {
        ifa.queryOtherClouds();
    }

    /**
     * Runs the action immediately when maps are linked or when importing symbols, which need no
     * maps, and clears the pending slot. Otherwise the action stays pending and a confirmation
     * dialog decides. Nothing runs while the activity is missing or finishing.
     */
    private void runWhenMapsLinked(ImportActionDelegate importAction)
    {
        ImportFeatureActivity ifa = (ImportFeatureActivity)getActivity();
        pendingImportAction = importAction;
        if (ifa != null && !ifa.isFinishing()) {
            if (ifa.hasLinkedMaps() || ifa.importSymbolsOnly) { // symbol imports don't need linked maps
                pendingImportAction.runImportAction();
                pendingImportAction = null;
            } else {
                confirmUnlinkedImport(pendingImportAction);
            }
        }
    }

    /**
     * The two preference parameters refer to the same entry; only the typed one is passed on,
     * together with the raw new value.
     */
    private boolean onWebUrlChanged(EditTextPreference preference, Preference preference1, Object newValue) {

        runWhenMapsLinked(() -> applyWebUrl(newValue, preference));
        return true;
    }

    private void applyWebUrl(Object newValue, EditTextPreference preference)
    {
        String url = newValue.toString();
        //update title of preference
        preference.setTitle(url);
        // Recorded before validation, so even rejected URLs become suggestions.
        RecentlyUsed.addRecentItem(url, RecentlyUsed.ERecentlyUsedType.ePlacemarkFile);

        UrlUtils.EValidationResult urlValidity = UrlUtils.isValidUrl(getActivity(), url);

        // report invalid or unsupported URLs, otherwise import from the URL
        switch(urlValidity) {
            case eInvalidUrl: {
                String errorTitle = getResources().getString(R.string.bad_url_title);
                String errorMessage = getResources().getString(R.string.bad_url_message);
                ((ImportFeatureActivity)getActivity()).showWarningDialog(errorTitle, errorMessage);
                return;
            }
            case eUnsupportedUrl: {
                String errorTitle = getResources().getString(R.string.url_not_supported_title);
                String errorMessage = getResources().getString(R.string.url_not_supported_message);
                ((ImportFeatureActivity)getActivity()).showWarningDialog(errorTitle, errorMessage);
                return;
            }
        }

        Uri uri = Uri.parse(UrlUtils.appendHttpSchemeIfNeeded(url));
        ((ImportFeatureActivity)getActivity()).importFromUri(uri);
    }

    private boolean onSupportHelpClick(Preference preference) {
        // Opens a help page in whatever app handles ACTION_VIEW for the link.
        Intent supportPlacemarksIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.maps.example/help/app/fire-symbols"));
        startActivity(supportPlacemarksIntent);

        return true;
    }

    /**
     * Shows the warning for importing without linked maps; the pending action runs only through
     * one of the two button handlers.
     */
    private void confirmUnlinkedImport(ImportActionDelegate importAction) {
        ImportFeatureActivity ifa = (ImportFeatureActivity) getActivity();
        if (ifa != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder((ImportFeatureActivity) getActivity());
            builder.setTitle(getString(R.string.warning));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(getString(R.string.importing_unlinked_warning_message));
            // "Yes" opens map linking from the fragment, so the linking result comes back here and
            // the pending action runs. "No" runs the import without linking.
            builder.setPositiveButton(getString(R.string.yes_button_text), (dialog, id) -> onLinkMapsConfirmed(ifa, dialog, id));
            builder.setNegativeButton(getString(R.string.no), (dialog, id) -> onUnlinkedImportConfirmed(importAction, dialog, id));
            builder.show();
        }
    }

    private void onLinkMapsConfirmed(ImportFeatureActivity ifa, DialogInterface dialog, int id)
    {
        // Opened without the current selection extra, and from the fragment, so onActivityResult
        // here resumes the pending import.
        Intent linkMapsIntent = new Intent(ifa, LinkMapsActivity.class);
        startActivityForResult(linkMapsIntent, ImportFeatureActivity.LINK_MAPS_REQUEST_CODE);
    }

    private void onUnlinkedImportConfirmed(ImportActionDelegate importAction, DialogInterface dialog, int id) {
        // Runs the action without linking and clears the slot so a later linking result cannot
        // replay it.
        importAction.runImportAction();
        pendingImportAction = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == ImportFeatureActivity.LINK_MAPS_REQUEST_CODE) {
            // update our link maps summary string
            if (resultCode == Activity.RESULT_OK) {
                ImportFeatureActivity ifa = (ImportFeatureActivity) getActivity();
                if (ifa != null) {
                    // The returned selection replaces the activity's selection before the summary
                    // is rebuilt, so the summary reflects it.
                    ifa.mSelectedMaps = data.getParcelableExtra("SELECTED_MAPS_EXTRA");
                    updateLinkMapsSummaryString();
                    if (pendingImportAction != null) {
                        // The deferred import runs exactly once here, after maps have been linked.
                        pendingImportAction.runImportAction();
                    }
                    pendingImportAction = null;
                }
            }
        } else if (requestCode == ImportFeatureActivity.GET_GEOFENCE_SETTINGS_REQUEST) {
            // Refreshed on any result code, so cancelling the settings screen still leaves the
            // summary in step with stored settings.
            updateGeofencePreferences();
        }
    }
}

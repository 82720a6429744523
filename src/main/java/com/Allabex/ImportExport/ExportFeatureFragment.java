/*
 * Builds the export settings screen from an XML preference resource and fills the image-size,
 * spatial-reference and format lists from enums. It forwards every user action to the hosting
 * activity, which it casts to ExportFeatureActivity throughout. onCreate wires icons and listeners
 * and shows the image-size category only for KML or Shapefile. onResume refills the format list
 * and marks Shapefile as Pro-only when the licence lacks it. Format changes update the title, the
 * file-name extension, the summary warnings and the category visibility through the activity. The
 * show methods add or remove whole categories rather than hiding single items.
 */
package com.Allabex.ImportExport;

import android.app.Activity;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.util.Log;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.ImportExport.Generated.ConverterTimeFormat;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Licensing.LicensingUtils;
import com.Allabex.Model.ExporterOptions;
import com.Allabex.R;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.FileNameFilter;

import java.util.ArrayList;

public class ExportFeatureFragment extends PreferenceFragment {
    private PreferenceScreen preferenceScreen = null;
    /**
     * Held as a field so showSchemaPreference can add back the same object it removed from the
     * export actions category.
     */
    private Preference schemaPreference = null;
    private PreferenceCategory spatialReferenceCategory = null;
    /**
     * Package-private because onSpatialReferenceChanged reaches it through
     * exportActivity.featureFragment rather than through this.
     */
    ListPreference spatialReferencePreference = null;

    /**
     * Kept so showMediaSizePreference can re-add the same category to preferenceScreen after
     * removing it.
     */
    private PreferenceCategory imageSizeCategory = null;
    private ListPreference imageSizePreference = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference below, because the preference tree does not exist
        // until the resource is inflated.
        addPreferencesFromResource(R.xml.export_placemark_activity);
        schemaPreference = findPreference("exportSchemaOnly");
        preferenceScreen = (PreferenceScreen) findPreference(getString(R.string.export_placemark_preference_screen_key));

        spatialReferenceCategory = (PreferenceCategory) findPreference(getString(R.string.export_placemark_spatial_reference_preference_category_key));
        // Looked up inside its category, so a later removal of the category takes this list
        // preference with it.
        spatialReferencePreference = (ListPreference) spatialReferenceCategory.findPreference(getString(R.string.spatial_reference_settings_key));

        imageSizeCategory = (PreferenceCategory) findPreference(getString(R.string.export_image_size_preference_category_key));
        imageSizePreference = (ListPreference) imageSizeCategory.findPreference(getString(R.string.export_image_size_settings_key));
        // Every getActivity() cast in this class requires the host to be an ExportFeatureActivity,
        // or it throws ClassCastException.
        imageSizePreference.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.ic_image_white_36dp, (ExportFeatureActivity)getActivity()));
        ExporterOptions.EExportMediaSize[] mediaSizes = ExporterOptions.EExportMediaSize.values();
        String[] mediaSizeEntries = new String[mediaSizes.length];
        String[] mediaSizeEntryValues = new String[mediaSizes.length];
        // Entries and entry values share index i: the visible text comes from the enum's display
        // resource, and the stored value is the constant's name(), so it can later be parsed back.
        for(int i=0; i < mediaSizes.length; i++)
        {
            mediaSizeEntries[i] = getResources().getString(mediaSizes[i].displayName());
            mediaSizeEntryValues[i] = mediaSizes[i].name();
        }
        imageSizePreference.setEntries(mediaSizeEntries);
        imageSizePreference.setEntryValues(mediaSizeEntryValues);
        imageSizePreference.setDefaultValue(ExporterOptions.EExportMediaSize.eSmall);
        imageSizePreference.setTitle(ExporterOptions.EExportMediaSize.eSmall.displayName());
        // The activity receives the stored entry value, an EExportMediaSize constant name;
        // returning true lets the ListPreference keep the selection.
        imageSizePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            ((ExportFeatureActivity)getActivity()).onImageSizePreferenceChanged(newValue.toString());
            return true;
        });

        //Export legacy date/time with positive GMT when the user's preference is selected
        boolean exportLegacyTimeFormat = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("LEGACY_DATE_TIME_POSITIVE_GMT_EXPORT_FORMAT", false);
        // Applied on every onCreate, so the converter's time format follows the stored flag each
        // time the screen is built; it is false when the key has never been set.
        ConverterTimeFormat.useOldTimeFormat(exportLegacyTimeFormat);

        if(exportLegacyTimeFormat) {
            UsageReporting.reportEvent("Export", "With Date/Time Legacy +'ve GMT");
        }

        { // Export placemark button
            Preference exportFile = (Preference) findPreference("exportFile");
            exportFile.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.upload_large, (ExportFeatureActivity)getActivity()));
            // Returning true marks the click as handled, so no further click processing happens
            // for this preference.
            exportFile.setOnPreferenceClickListener((Preference preference) ->{
                return onExportFileClicked(preference);
            });
        }

        { // Export placemark schema button
            Preference exportSchema = (Preference) findPreference("exportSchemaOnly");
            exportSchema.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.upload_large, (ExportFeatureActivity)getActivity()));
            exportSchema.setOnPreferenceClickListener((Preference preference) -> {
                return onExportSchemaClicked(preference);
            });
        }

        ListPreference exportFormatPref = getExportFormatPreference();
        exportFormatPref.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.file_large, (ExportFeatureActivity)getActivity()));
        exportFormatPref.setOnPreferenceChangeListener((Preference preference, Object newValue) ->{
            return onFormatChanged(preference, newValue);
        });
        // The stored format must be one of the EExportedFileType names; this call has no fallback,
        // unlike onFormatChanged.
        ExporterOptions.EExportedFileType fileType = ExporterOptions.EExportedFileType.valueOf(exportFormatPref.getValue());
        // For example, a stored "eKmlFormat" or "eShpFormat" keeps the image-size category, while
        // "eCsvFormat" or "eGpxFormat" removes it.
        if (fileType == ExporterOptions.EExportedFileType.eKmlFormat || fileType == ExporterOptions.EExportedFileType.eShpFormat) {
            showMediaSizePreference(true);
        }
        else {
            showMediaSizePreference(false);
        }

        //The format change listener also sets the export file name
        EditTextPreference exportFileNamePref = (EditTextPreference) findPreference("exportFileName");
        exportFileNamePref.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.file_large, (ExportFeatureActivity)getActivity()));
        FileNameFilter fileNameFilter = new FileNameFilter();
        // Replaces the EditText's filter array with just FileNameFilter, so it rejects characters
        // as they are typed rather than after the value is saved.
        exportFileNamePref.getEditText().setFilters(new InputFilter[] { fileNameFilter });
        exportFileNamePref.setOnPreferenceChangeListener((Preference preference, Object newValue) ->{
            return onFileNameChanged(preference, newValue);
        });

        //Spatial reference pref
        spatialReferencePreference.setIcon(TintUtilities.getDrawableInPrimaryColor(R.drawable.coordinates, (ExportFeatureActivity)getActivity()));
        // Same index pairing as the media sizes: display text from the resource id, and the enum
        // name as the stored value for ESpatialReference.valueOf.
        ESpatialReference[] spatialReferenceValues = ESpatialReference.values();
        String[] spatialReferenceDisplayNames = new String[spatialReferenceValues.length];
        String[] spatialReferenceValueStrings = new String[spatialReferenceValues.length];
        for(int i = 0; i < spatialReferenceValues.length; i++)
        {
            spatialReferenceDisplayNames[i] = getResources().getString(spatialReferenceValues[i].displayName());
            spatialReferenceValueStrings[i] = spatialReferenceValues[i].name();
        }
        spatialReferencePreference.setEntries(spatialReferenceDisplayNames);
        spatialReferencePreference.setEntryValues(spatialReferenceValueStrings);
        spatialReferencePreference.setDefaultValue(ESpatialReference.eWgs84);
        spatialReferencePreference.setTitle(ESpatialReference.eWgs84.displayName());
        spatialReferencePreference.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            return onSpatialReferenceChanged(preference, newValue);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The four formats are listed in a fixed order: KML, CSV, GPX, Shapefile. Because this
        // runs on each resume, a licence change shows up in the labels when the screen returns.
        ArrayList<ExporterOptions.EExportedFileType> availableTypes = new ArrayList<>();
        availableTypes.add(ExporterOptions.EExportedFileType.eKmlFormat);
        availableTypes.add(ExporterOptions.EExportedFileType.eCsvFormat);
        availableTypes.add(ExporterOptions.EExportedFileType.eGpxFormat);
        availableTypes.add(ExporterOptions.EExportedFileType.eShpFormat);

        int formatCount = availableTypes.size();
        CharSequence[] formatEntries = new CharSequence[formatCount];
        CharSequence[] formatEntryValues = new CharSequence[formatCount];

        for(int i = 0; i < formatCount; i++)
        {
            // Only the label changes for a Shapefile without the licence; the entry value stays
            // eShpFormat, so choosing it still reaches onFormatChanged, which vetoes it.
            if(availableTypes.get(i) == ExporterOptions.EExportedFileType.eShpFormat && !LicensingManager.canUseShapeFiles()) {
                formatEntries[i] = LicensingUtils.getProOnlyString(getString(availableTypes.get(i).displayName()));
            }
            else {
                formatEntries[i] = getResources().getString(availableTypes.get(i).displayName());
            }
            formatEntryValues[i] = availableTypes.get(i).name();
        }

        ListPreference exportFormatPref = getExportFormatPreference();
        exportFormatPref.setEntries(formatEntries);
        exportFormatPref.setEntryValues(formatEntryValues);
    }

    /**
     * Adds or removes the schema-only export button in the category keyed "export_actions".
     */
    public void showSchemaPreference(boolean show) {
        if (show) {
            getExportActionsCategory().addPreference(this.schemaPreference);
        }
        else {
            getExportActionsCategory().removePreference(this.schemaPreference);
        }
    }

    public void showSpatialReferencePreference(boolean show) {
        if (show) {
            preferenceScreen.addPreference(spatialReferenceCategory);
        }
        else {
            preferenceScreen.removePreference(spatialReferenceCategory);
        }
    }

    public void showMediaSizePreference(boolean show) {
        if (show) {
            preferenceScreen.addPreference(imageSizeCategory);
        }
        else {
            preferenceScreen.removePreference(imageSizeCategory);
        }
    }

    /**
     * Looked up by key on each call instead of cached, so callers always get the preference
     * currently in the tree.
     */
    final EditTextPreference getExportFileNamePreference() {
        return (EditTextPreference) findPreference("exportFileName");
    }

    final ListPreference getExportFormatPreference() {
        return (ListPreference) findPreference("exportFormat");
    }

    private PreferenceCategory getExportActionsCategory() {
        return (PreferenceCategory) findPreference("export_actions");
    }

    /**
     * schemaOnly is set before onExport so that the activity sees which export mode was requested.
     */
    private boolean onExportFileClicked(Preference preference)
    {
        ( (ExportFeatureActivity)getActivity() ).schemaOnly = false;
        ( (ExportFeatureActivity)getActivity() ).onExport();
        return true;
    }

    private boolean onExportSchemaClicked(Preference preference)
    {
        ( (ExportFeatureActivity)getActivity() ).schemaOnly = true;
        ( (ExportFeatureActivity)getActivity() ).onExport();
        return true;
    }

    /**
     * The change listener runs before the ListPreference stores newValue, so everything here works
     * from the new fileType and not from getExportFormatPreference().getValue().
     */
    private boolean onFormatChanged(Preference preference, Object newValue)
    {
        //Prevent selection of .shp format if user does not have Pro feature.
        if(newValue.equals(ExporterOptions.EExportedFileType.eShpFormat.toString()) && !LicensingManager.canUseShapeFiles())
        {
            Activity activity = getActivity();
            if(activity != null && !activity.isFinishing())
            {
                LicensingUtils.showProOnlyAlertWithMessage(getString(R.string.shape_pro_only_message), activity, AnalyticEvents.Companion::reportSHPExportLearnMore);
                // Returning false vetoes the change, so the previously stored format stays
                // selected.
                return false;
            }
        }

        ExportFeatureActivity exportActivity = (ExportFeatureActivity) getActivity();
        String value = newValue.toString();
        ExporterOptions.EExportedFileType fileType;
        try {
            // An unrecognised entry name falls back to eKmlFormat, and the rest of the method
            // proceeds with KML.
            fileType = ExporterOptions.EExportedFileType.valueOf(value);
        } catch (IllegalArgumentException e) {
            Log.e("ExportPlacemarkActivity",
                    "Failed to convert list entry to destination enumerated type.  Using SDCard as default");
            fileType = ExporterOptions.EExportedFileType.eKmlFormat;
        }
        exportActivity.featureFragment.getExportFormatPreference().setTitle(exportActivity.getFileTypeName(fileType));
        // Switching format keeps the typed name and swaps in that format's extension.
        exportActivity.setExportFileName(exportActivity.getExportFileNameWithExtension(fileType));
        // This first summary refresh runs before the format summary is replaced below.
        exportActivity.updateSummaries();

        // CSV and GPX exports append a warning to the format summary
        String summary = exportActivity.getResources().getString(R.string.choose_the_format);
        // For example, with eCsvFormat the summary becomes the choose_the_format text immediately
        // followed by the CSV warning; no separator is inserted here.
        switch (fileType) {
            case eCsvFormat:
            {
                String warning = exportActivity.getResources().getString(R.string.export_csv_warning);
                exportActivity.featureFragment.getExportFormatPreference().setSummary(summary + warning);
                break;
            }
            case eGpxFormat:
            {
                String warning = exportActivity.getString(R.string.export_gpx_warning);
                exportActivity.featureFragment.getExportFormatPreference().setSummary(summary + warning);
                break;
            }
            default:
                exportActivity.featureFragment.getExportFormatPreference().setSummary(summary);
                break;
        }
        // updateSummaries runs a second time below, after the file type is applied and image
        // size visibility has changed.
        exportActivity.updatePreferenceVisibility(fileType);
        // Same rule as in onCreate: the image-size category is shown only for KML and Shapefile
        // exports.
        if (fileType == ExporterOptions.EExportedFileType.eKmlFormat || fileType == ExporterOptions.EExportedFileType.eShpFormat) {
            exportActivity.featureFragment.showMediaSizePreference(true);
        }
        else {
            exportActivity.featureFragment.showMediaSizePreference(false);
        }
        exportActivity.updateSummaries();
        // Returning true lets the ListPreference store the new format after all dependent
        // preferences have been updated.
        return true;
    }

    private boolean onFileNameChanged(Preference preference, Object newValue) {
        ( (ExportFeatureActivity)getActivity() ).setExportFileName(newValue.toString());
        return true;
    }

    /**
     * An unknown name only changes which title is shown (WGS84); returning true still stores the
     * raw value.
     */
    private boolean onSpatialReferenceChanged(Preference preference, Object newValue) {
        ExportFeatureActivity exportActivity = (ExportFeatureActivity) getActivity();
        String value = newValue.toString();
        ESpatialReference spatialReference;
        try {
            spatialReference = ESpatialReference.valueOf(value);
        } catch (IllegalArgumentException e) {
            Log.e("ExportPlacemarkActivity",
                    "Failed to convert list entry to spatial reference enumerated type. Using `eWgs84` as default");
            spatialReference = ESpatialReference.eWgs84;
        }
        exportActivity.featureFragment.spatialReferencePreference.setTitle(spatialReference.displayName());
        return true;
    }

    /**
     * Returns the cached field that onCreate filled, so this is null before onCreate runs.
     */
    public ListPreference getImageSizePreference() {
        return imageSizePreference;
    }
}

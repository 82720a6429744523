/*
 * Hosts the export screen: a preference fragment collects file name, format, spatial reference,
 * image size and visibility, and this activity turns those into saved ExporterOptions before
 * handing off to an ExportManager. onCreate loads the map from the MAP_ID extra, installs the
 * feature fragment and a progress fragment found by tag or added once, and builds the manager with
 * any file path saved before the activity was killed. A null map means every root layer is
 * exported. onResume fills the preferences from the map's stored options, or from defaults.
 * onExport checks there is something to export for the chosen format, reports analytics, saves the
 * options and starts the export; onActivityResult finishes the share step by uploading to Dropbox
 * or copying to a local folder.
 */
package com.Allabex.ImportExport;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.ImportExport.SAF.ShareWithExtension;
import com.Allabex.ImportMap.Dropbox.SendDropboxFileTask;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.ExporterOptions;
import com.Allabex.Model.Folder;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ExportFeatureActivity extends AllabexMapsActionBarActivity {
    public static final String TAG = "ExportPlacemarkActivity";

    /**
     * Appended by getExportFileNameWithExtension; KML uses an inline literal there instead of a
     * constant.
     */
    public static final String CSV_FILE_EXTENSION = ".csv";
    public static final String GPX_FILE_EXTENSION = ".gpx";

    /**
     * Created in onCreate; onActivityResult reads its export file, progress fragment and
     * destination from it, and onDestroy cancels its exporter.
     */
    private ExportManager exportManager = null;
    /**
     * Null when no MAP_ID extra was given, which selects the export-all-root-layers path
     * throughout the class.
     */
    private Map map = null;
    /**
     * Holds every export preference; each preference read and write in this class goes through it,
     * so it has to exist before onResume runs.
     */
    ExportFeatureFragment featureFragment = null;
    /**
     * Written into the saved options, and in onExport it switches the analytics event from data
     * export to schema export.
     */
    boolean schemaOnly = false;
    /**
     * Stored into the options alongside schemaOnly.
     */
    private boolean symbolsOnly = false;

    public ExportFeatureActivity() {
        super(R.layout.export_feature_activity);
    }
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("MAP_ID")) {
            // The extra must hold a UUID object. An id with no stored map calls finish(), but the
            // rest of onCreate still runs to the end.
            map = DatabaseHelper.getForId(Map.class, (UUID) getIntent().getExtras().get("MAP_ID"));
            if (map == null) {
                finish();
            }
        }
        // check if the activity is being restored after a kill
        String exportFileName = null;
        // A non-null bundle means the activity is being recreated; the saved export file path lets
        // the new ExportManager keep working with the same file.
        if ( savedInstanceState != null ) {
            exportFileName = savedInstanceState.getString( "com.Allabex.Placemarks.ExportPlacemarkActivity.EXPORT_FILE" );
        }

        // Show the Up button in the action bar.
        setHomeAsUpEnabled(true);

        getSupportActionBar().setTitle( getResources().getString( R.string.placemarks_export_activity_title ) );

        FragmentManager fm = getFragmentManager();

        // A fresh feature fragment replaces whatever is in the container on every create, so its
        // preferences are rebuilt each time and onResume refills them.
        featureFragment = new ExportFeatureFragment();
        fm.beginTransaction()
                .replace(R.id.export_feature_content, featureFragment)
                .commit();

        // The progress fragment is looked up by tag first, so a recreated activity reuses the
        // existing instance instead of adding a second one.
        ExportFeatureProgressFragment progressFragment = (ExportFeatureProgressFragment) fm.findFragmentByTag("PROGRESS_FRAGMENT_TAG");
        if (progressFragment == null) {
            progressFragment = new ExportFeatureProgressFragment();
            fm.beginTransaction()
                    .add(progressFragment, "PROGRESS_FRAGMENT_TAG")
                    .commit();
        }


        // Restore the export manager to resume.
       exportManager = new ExportManager( map, this, exportFileName, progressFragment );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any export still running when the screen goes away; the check is needed because
        // the exporter can be null.
        if( exportManager != null && exportManager.exporter != null )
            exportManager.exporter.cancelExport();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the title of the file name pref to the current map name
        EditTextPreference exportFileNamePreference = featureFragment.getExportFileNamePreference();

        // The default name is the localized all-layers string when exporting everything; otherwise
        // it is the map title plus .kml, sanitized, so a map titled Trip gives Trip.kml.
        String fileName = getString( R.string.all_layers );
        if( map != null )
            fileName = FileUtils.sanitizeFileName( map.title + ".kml", "" );

        // When the preference is missing, no stored options are applied and only the summaries are
        // refreshed.
        if( exportFileNamePreference != null ) {
            exportFileNamePreference.setText( fileName );
            exportFileNamePreference.setTitle( fileName );


            ExporterOptions options = ExporterOptions.GetOptionsForMap( map );
            if( options != null ) {
                // A stored non-empty name overrides the default and is sanitized again before it
                // is shown.
                if (!options.exportFileName.isEmpty()) {
                    options.exportFileName = FileUtils.sanitizeFileName(options.exportFileName, "");
                    exportFileNamePreference.setText(options.exportFileName);
                    exportFileNamePreference.setTitle(options.exportFileName);
                }

                // A stored shapefile choice falls back to KML when the license does not allow
                // shapefiles; the change reaches storage only the next time options are saved.
                if ((options.fileType == ExporterOptions.EExportedFileType.eShpFormat) && !LicensingManager.canUseShapeFiles()) {
                    options.fileType = ExporterOptions.EExportedFileType.eKmlFormat;
                }
                updateFileTypePreference(options.fileType);
                setSpatialReferencePreference(options.spatialReference);
                setImageSizePreference( options.mediaSize );
            } else {
                updateFileTypePreference(ExporterOptions.EExportedFileType.eKmlFormat);
                setSpatialReferencePreference(ESpatialReference.eWgs84);
                setImageSizePreference( ExporterOptions.EExportMediaSize.eSmall );
            }
        }
        updateSummaries();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Only the export file path is kept across a kill; onCreate reads it back under the same
        // key.
        if (outState != null && exportManager != null && exportManager.exportFile != null) {
            outState.putString("com.Allabex.Placemarks.ExportPlacemarkActivity.EXPORT_FILE", exportManager.exportFile.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button

            case android.R.id.home:
                // Up and Back both go through finishWithSave, so the options are persisted and the
                // result is RESULT_CANCELED.
                finishWithSave();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishWithSave();
    }

    //------------------------------------------------------------------------------------------------
    //
    //  PREFERENCES
    //
    //------------------------------------------------------------------------------------------------
    private void updateFileTypePreference( ExporterOptions.EExportedFileType fileType ) {
        // Make sure the preference reflects the same file type found in Options
        ListPreference formatPreference = featureFragment.getExportFormatPreference();
        // The list stores enum constant names, which getSelectedFileType parses back with
        // Enum.valueOf.
        formatPreference.setValue(fileType.toString());
        formatPreference.setTitle( getFileTypeName( fileType ) );

        // Show and hide correct options depending on file type
        updatePreferenceVisibility( fileType );
    }

    private void setSpatialReferencePreference( ESpatialReference spatialReference ) {
        ListPreference spatialReferencePreference = featureFragment.spatialReferencePreference;
        // The title shows the localized name, while the value holds the constant name that
        // getSelectedSpatialReference parses.
        spatialReferencePreference.setTitle( spatialReference.displayName() );
        spatialReferencePreference.setValue(spatialReference.toString());
    }

    private void setImageSizePreference( ExporterOptions.EExportMediaSize mediaSize ) {
        ListPreference imageSizePreference = featureFragment.getImageSizePreference();
        // Same title and value split as the other list preferences; getSelectedImageSize parses
        // the value back.
        imageSizePreference.setTitle( mediaSize.displayName() );
        imageSizePreference.setValue(mediaSize.toString());
    }

    final String getFileTypeName( ExporterOptions.EExportedFileType fileType ) {
        String fileTypeName;
        // Any constant not listed here is labeled as KML.
        switch (fileType) {
            case eKmlFormat:
                fileTypeName = getResources().getString( R.string.kml_format_name );
                break;
            case eCsvFormat:
                fileTypeName = getResources().getString( R.string.csv_format_name );

                break;
            case eGpxFormat:
                fileTypeName = getResources().getString( R.string.gpx_format_name );
                break;
            case eShpFormat:
                fileTypeName = getResources().getString( R.string.shp_format_name );
                break;
            default:
                fileTypeName = getResources().getString( R.string.kml_format_name );
        }
        return fileTypeName;
    }

    final void updatePreferenceVisibility( ExporterOptions.EExportedFileType exportedFileType ) {
        // The schema option is shown only for KML. The spatial reference choice is shown only for
        // shapefiles of a specific map, never when exporting all layers.
        boolean isKml =  exportedFileType == ExporterOptions.EExportedFileType.eKmlFormat;
        featureFragment.showSchemaPreference( isKml );
        boolean isShp =  exportedFileType == ExporterOptions.EExportedFileType.eShpFormat && ( map != null );
        featureFragment.showSpatialReferencePreference( isShp );
    }

    final void setExportFileName( String exportFileName ) {
        // Sanitizes with a null replacement argument, unlike the empty string used in onResume,
        // then refreshes the summaries that embed the name.
        String fileName = FileUtils.sanitizeFileName(exportFileName, null);
        featureFragment.getExportFileNamePreference().setTitle( fileName );
        featureFragment.getExportFileNamePreference().setText(fileName);

        updateSummaries();
    }

    public void onImageSizePreferenceChanged( String value ) {
        ExporterOptions.EExportMediaSize imageSize;
        // Only the title changes here; the stored value is read later by getSelectedImageSize. An
        // unparseable value is shown as small.
        try {
            imageSize = Enum.valueOf( ExporterOptions.EExportMediaSize.class, value );
        } catch( IllegalArgumentException e ) {
            Log.e( TAG, "Failed to convert list entry to image size enumerated type. Using 'small' as default" );
            imageSize = ExporterOptions.EExportMediaSize.eSmall;
        }
        featureFragment.getImageSizePreference().setTitle( imageSize.displayName() );
    }

    final String getExportFileNameWithExtension( ExporterOptions.EExportedFileType fileType ) {
        String fileExtension = "";
        // Builds the final name: one recognized trailing extension (.gpx, .csv, .kml, .kmz) is
        // stripped from the typed name and the extension for fileType is appended, with none for
        // shapefiles. For example, Trip.kmz with eGpxFormat gives Trip.gpx, and Trip.txt with
        // eCsvFormat gives Trip.txt.csv.
        String fileName = featureFragment.getExportFileNamePreference().getText();

        switch (fileType) {
            case eGpxFormat:
                fileExtension = GPX_FILE_EXTENSION;
                break;
            case eCsvFormat:
                fileExtension = CSV_FILE_EXTENSION;
                break;
            case eKmlFormat:
                fileExtension = ".kml";
                break;
            case eShpFormat:
                fileExtension = "";
                break;
        }

        // Matching is case-sensitive and removes only one suffix, so Trip.KML keeps its suffix and
        // gets .kml appended as well.
        int extensionIndex = -1;
        if (fileName.endsWith(".gpx")) {
            extensionIndex = fileName.lastIndexOf(".gpx");
        } else if (fileName.endsWith(".csv")) {
            extensionIndex = fileName.lastIndexOf(".csv");
        } else if (fileName.endsWith(".kml")) {
            extensionIndex = fileName.lastIndexOf(".kml");
        } else if (fileName.endsWith(".kmz")) {
            extensionIndex = fileName.lastIndexOf(".kmz");
        }

        String baseFileName = fileName;
        if (extensionIndex >= 0) {
            baseFileName = fileName.substring(0, extensionIndex);
        }

        return baseFileName + fileExtension;
    }

    final void updateSummaries() {

        // Both templates take the file name and then the cloud-services label as format arguments.
        // The schema-only preference may be absent, but the export preference has to exist.
        String exportSummary = getResources().getString(R.string.export_summary_template);
        String schemaOnlySummary = getResources().getString(R.string.export_schema_only_summary_template);
        String email_and_other_clouds = getResources().getString(R.string.email_and_other_clouds);
        String exportFileName = featureFragment.getExportFileNamePreference().getText();
        String exportSummaryMessage = String.format(exportSummary, exportFileName, email_and_other_clouds);
        String schemaOnlySummaryMessage = String.format(schemaOnlySummary, exportFileName, email_and_other_clouds);

        Preference exportPreference = featureFragment.findPreference("exportFile");
        exportPreference.setSummary(exportSummaryMessage);
        Preference exportSchemaOnlyPreference = featureFragment.findPreference("exportSchemaOnly");
        if (exportSchemaOnlyPreference != null) {
            exportSchemaOnlyPreference.setSummary(schemaOnlySummaryMessage);
        }

    }

    //------------------------------------------------------------------------------------------------
    //
    //  COMPILE OPTIONS
    //
    //------------------------------------------------------------------------------------------------
    private ExporterOptions.EExportedFileType getSelectedFileType() {
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant; the
        // catch turns that into KML.
        ListPreference formatPreference = featureFragment.getExportFormatPreference();
        ExporterOptions.EExportedFileType fileType;
        try {
            fileType = Enum.valueOf( ExporterOptions.EExportedFileType.class, formatPreference.getValue() );
        } catch( IllegalArgumentException e ) {
            Log.e( TAG, "Failed to convert list entry to format enumerated type.  Using KML as default" );
            fileType = ExporterOptions.EExportedFileType.eKmlFormat;
        }
        return fileType;
    }

    private ESpatialReference getSelectedSpatialReference() {
        ESpatialReference spatialReference;
        try {
            // Same parse-with-fallback pattern, defaulting to WGS84.
            spatialReference = Enum.valueOf( ESpatialReference.class, featureFragment.spatialReferencePreference.getValue() );
        } catch( IllegalArgumentException e ) {
            Log.e( TAG, "Failed to convert list entry to spatial reference enumerated type. Using WGS84 as default" );
            spatialReference = ESpatialReference.eWgs84;
        }

        return spatialReference;
    }

    private ExporterOptions.EExportMediaSize getSelectedImageSize() {
        ExporterOptions.EExportMediaSize mediaSize;
        try {
            // Same parse-with-fallback pattern, defaulting to small.
            mediaSize = Enum.valueOf( ExporterOptions.EExportMediaSize.class, featureFragment.getImageSizePreference().getValue() );
        } catch( IllegalArgumentException e ) {
            Log.e( TAG, "Failed to convert list entry to image size enumerated type. Using 'small' as default" );
            mediaSize = ExporterOptions.EExportMediaSize.eSmall;
        }

        return mediaSize;
    }

    private boolean isVisibleOnly() {
        // The cast requires the exportVisibleOnly key to be a CheckBoxPreference.
        CheckBoxPreference visibilityPref = (CheckBoxPreference) featureFragment.findPreference("exportVisibleOnly");
        return visibilityPref.isChecked();
    }

    private void saveExporterOptions() {
        // Persists the current screen state as the options for this map, which may be null when
        // exporting all layers. The first save creates a record; later saves overwrite every field
        // and update it. The stored file name already carries the extension for the selected
        // format.
        ExporterOptions options = ExporterOptions.GetOptionsForMap( map );
        String filename = getExportFileNameWithExtension(getSelectedFileType() );
        if( null == options ) {
            options = ExporterOptions.create( new ExporterOptions( map, filename, getSelectedFileType(), isVisibleOnly(), schemaOnly, symbolsOnly, getSelectedSpatialReference(), getSelectedImageSize() ) );
            Log.d( TAG, "Creating new Options: " + options.toString() );
        } else {
            options.exportFileName = filename;
            options.fileType = getSelectedFileType();
            options.visibleOnly = isVisibleOnly();
            options.schemaOnly = schemaOnly;
            options.symbolsOnly = symbolsOnly;
            options.spatialReference = getSelectedSpatialReference();
            options.mediaSize = getSelectedImageSize();
            options.update();
            Log.d( TAG, "Updating Options: " + options.toString() );
        }
    }

    @Override
    public void onActivityResult( int clientId, int resultCode, Intent intent ) {
        // Handles only results for share request codes. Every such result ends the activity with
        // RESULT_OK through exportComplete, except the Dropbox branch, which returns early.
        if (ShareWithExtension.isFromShare(clientId)) {
            if (resultCode == RESULT_OK && intent != null) {
                // A folder path extra means the Dropbox browser was used. The upload is started
                // with execute using the progress fragment, the destination is recorded as a
                // dropbox URI such as dropbox:/Exports/Trip.kml, and the activity is not finished
                // here.
                String dropboxPath = intent.getStringExtra("com.Allabex.ImportMap.Dropbox.FOLDER_PATH");
                if (dropboxPath != null) {
                    // we are exporting to dropbox
                    SendDropboxFileTask task = new SendDropboxFileTask(exportManager.progressFragment, dropboxPath, exportManager);
                    String uploadPath = dropboxPath + "/" + exportManager.exportFile.getName();
                    exportManager.setDestinationUri(new Uri.Builder().scheme("dropbox").path(uploadPath).build());
                    task.execute(new File[]{exportManager.exportFile});
                    UsageReporting.reportEvent("Legacy Dropbox", "Export");
                    return;
                } else {
                    // exporting to android Folder
                    String folderKey = intent.getStringExtra("FOLDER_KEY");
                    if(folderKey != null) {
                        File folder = new File(folderKey);
                        if (!folder.exists()) {
                            folder.mkdir();
                        }
                        File destinationFile = new File(folder + "/" + exportManager.exportFile.getName());
                        if (destinationFile.exists()) {
                            exportManager.confirmOverwrite(destinationFile);
                        } else {
                            exportManager.copyToFile(destinationFile);
                        }
                    }
                }
            }
            // Reached for cancelled results, missing extras and local copies alike.
            exportComplete();
        }
    }

    //------------------------------------------------------------------------------------------------
    //
    //  ACTIONS (FROM XML)
    //
    //------------------------------------------------------------------------------------------------
    public void onExport() {
        // Checks that something can be exported before starting. For a map collection each member
        // map is checked, and export proceeds as soon as one has content; a plain map is treated
        // as a collection of one, and without a map all root layers are checked together.
        boolean nothingToExport = false;
        if( map != null ) {
            List<Map> maps = MapCollections.mapsInCollection( map );
            if ( maps == null ) {          // not a map collection
                maps = new ArrayList<>();
                maps.add( map );
            }

            // The flag stays false after the first map with content. If the collection list is
            // empty the loop never runs, so the flag stays false and the export goes ahead.
            for ( Map m : maps ) {

                List<PlacemarkFolder> layers = MapLayer.getLayersForMap( m );
                nothingToExport = hasNothingToExport( layers );

                if ( nothingToExport == false ) {
                    break;      // there is something in there.
                }
            }

            if ( nothingToExport ) {
                showNothingToExportDialog();
            }
        } else {// all layers are exported

            List<PlacemarkFolder> layers = PlacemarkFolder.getAllRootLayers();
            nothingToExport = hasNothingToExport( layers );

            if ( nothingToExport ) {
                showNothingToExportDialog();
            }
        }

        if ( nothingToExport == false ) {
            // An empty file name blocks the export with a long toast, and nothing is saved in that
            // case.
            if ( !featureFragment.getExportFileNamePreference().getText().isEmpty() ) {

                    ExporterOptions.EExportedFileType fileType = getSelectedFileType();
                    if (fileType != null) {
                        // Produces usage text such as "Export eGpxFormat from custom map", or
                        // "Export eKmlFormat from No Map Source - export all map" when there is no
                        // map.
                        String description = "Export " + (schemaOnly ? "schema" : fileType.name()) + " from " + (map != null ? (map.isMapStoreMap() ? "map store" : "custom") : "No Map Source - export all") + " map";

                        UsageReporting.reportEvent("Export Features II", description);

                        if (schemaOnly) {
                            AnalyticEvents.Companion.reportExportSchema();
                        } else {
                            AnalyticEvents.Companion.reportExportData(fileType);
                        }
                    }

                // Options are saved first, then the manager starts the export.
                saveExporterOptions();
                exportManager.startExport();
            } else {
                String toastMessage = getResources().getString( R.string.no_filename_for_export );
                int length = Toast.LENGTH_LONG;
                Toast notification = Toast.makeText( this, toastMessage, length );

                notification.show();
            }
        }

    }

    public void onExportSymbols() {
        // Same file name check as onExport, but it skips the content check and the analytics.
        if( !featureFragment.getExportFileNamePreference().getText().isEmpty() ) {
            saveExporterOptions();
            exportManager.startExport();
        } else {
            String toastMessage = getResources().getString( R.string.no_filename_for_export );
            int length = Toast.LENGTH_LONG;
            Toast notification = Toast.makeText( this, toastMessage, length );

            notification.show();
        }
    }
    public void exportComplete() {
        // Reached after a share result; it closes the screen with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
    private void finishWithSave() {
        // Options are saved even when leaving without exporting, so the choices persist for the
        // next visit.
        saveExporterOptions();
        setResult(RESULT_CANCELED);
        finish();
    }

    private boolean hasNothingToExport( List<PlacemarkFolder> layers ) {
        // Scans the layers only until both lines and placemarks have been seen, then judges by the
        // selected format. CSV needs placemarks; GPX needs placemarks or lines and non-empty
        // layers; shapefile needs non-empty layers; KML and any other format never count as empty.
        // An empty layer list finds no lines or placemarks.
        boolean nothingToExport = false;
        boolean hasLines = false, hasPlacemarks = false;

        for( PlacemarkFolder layer : layers ) {
            Folder.FolderItemsByType folderItems = layer.getLayerFeaturesByType( true );

            if ( !hasLines ) {
                hasLines = (folderItems.mLines.size() > 0);
            }
            if ( !hasPlacemarks ) {
                hasPlacemarks = (folderItems.mPlacemarks.size() > 0);
            }
            if ( hasPlacemarks && hasLines ) { // break out when we find placemarks and lines
                break;
            }
        }

        // we can't export the file if it contains nothing valid.  Files and Images doesn't count
        ExporterOptions.EExportedFileType exportType = getSelectedFileType();
        if ( exportType == ExporterOptions.EExportedFileType.eCsvFormat ) {
            if ( !hasPlacemarks ) {
                nothingToExport = true;
            }
        } else if ( exportType == ExporterOptions.EExportedFileType.eGpxFormat ) {
            // For example, a layer with only lines passes for GPX but fails for CSV.
            if( !(hasPlacemarks || hasLines) || FolderChild.areLayersEmpty( layers ) ) {
                nothingToExport = true;
            }
        } else if ( exportType == ExporterOptions.EExportedFileType.eShpFormat ) {
            nothingToExport = FolderChild.areLayersEmpty( layers );
        }

        return nothingToExport;
    }

    private void showNothingToExportDialog() {
        // The neutral OK button only dismisses the dialog; the activity stays open so the user can
        // pick another format.
        AlertDialog dialog = new AlertDialog.Builder( this )
                .setTitle( R.string.nothing_to_export_title )
                .setMessage( R.string.nothing_to_export_message )
                .create();
        dialog.setButton( DialogInterface.BUTTON_NEUTRAL, getString( R.string.ok ),
                (dialog1, which) -> dismissDialog( dialog, dialog1, which ) );
        dialog.show();
    }

    private static void dismissDialog( AlertDialog dialog, DialogInterface dialog1, int which ) {
        // Dismisses only the captured dialog; the callback arguments go unused.
        dialog.dismiss();
    }
}

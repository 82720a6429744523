/*
 * Hosts ImportFeatureFragment and takes files picked by the user, from a "URI" or "MapUri" result
 * extra, a scanned QR code or a multi-select document picker, and sends each to importFromUri.
 * http and https addresses get an asynchronous header check first; then importUriWithExtension
 * stores either a SymbolSet or a new data layer plus an ImportJob and runs JobProcessor. The
 * fields linkedMap, mSelectedMaps and the import flags are shared across these steps. A QR import
 * that still needs maps linked is kept in pendingUri until LinkMapsActivity returns. Each finished
 * import, like back and Up, ends the activity through closeWithResult.
 */
package com.Allabex.ImportExport;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Features.Layers.LinkLayer.LinkMapsActivity;
import com.Allabex.Features.Layers.LinkLayer.SelectedMapsParcelable;
import com.Allabex.ImportExport.SAF.GetFileFromSAFCallback;
import com.Allabex.ImportExport.SAF.GetFileFromSAFTask;
import com.Allabex.ImportExport.SAF.SAFUriToFile;
import com.Allabex.ImportExport.SAF.SAFUtils;
import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.RecentlyUsed;
import com.Allabex.Model.SymbolSet;
import com.Allabex.QrCode.ScanQrCodeActivity;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.UI.FileFilters;
import com.Allabex.Utilities.CheckUrlHeaderAsyncTask;
import com.Allabex.Utilities.FileUtils;
import com.google.android.gms.vision.barcode.Barcode;

import org.apache.commons.io.FilenameUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Implements GetFileFromSAFCallback so that the GetFileFromSAFTask started for document picker
 * results reports its copied files back through onGetToSAFFinished.
 */
public class ImportFeatureActivity extends AllabexMapsActionBarActivity  implements GetFileFromSAFCallback {

    public static final String TAG = "ImportPlacemarkActivity";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; codes 3 and
     * 5 share one branch that reads the "URI" extra, while code 4 reads "MapUri".
     */
    public static final int GET_PLACEMARK_FILE_REQUEST = 3;
    public static final int GET_PLACEMARK_FILE_DOWNLOAD_REQUEST = 4;
    public static final int GET_RECENT_FILE = 5;
    public static final int GET_QR_CODE_REQUEST = 6;
    public static final int LINK_MAPS_REQUEST_CODE = 7;
    public static final int GET_CLOUD_FEATURE_REQUEST = 8;
    public static final int GET_GEOFENCE_SETTINGS_REQUEST = 9;
    public static final String IMPORT_SYMBOLS_ONLY = "IMPORT_SYMBOLS_ONLY";
    public static final String IMPORT_SCHEMA_ONLY = "IMPORT_SCHEMA_ONLY";

    /**
     * A scanned QR URI held while LinkMapsActivity runs, imported once that activity returns
     * RESULT_OK.
     */
    private Uri pendingUri;

    /**
     * The map named by the MAP_ID extra, or null when none was given; it is passed to
     * createNewDataLayer and picks the map label in reportImportEvent.
     */
    Map linkedMap = null;
    /**
     * Passed into each ImportJob and used to choose the validation and reporting branches;
     * importSchemaOnly also blocks .zip imports.
     */
    boolean importSchemaOnly = false;
    boolean importSymbolsOnly = false;
    boolean replaceExisting = false;
    private ImportFeatureFragment importFragment = null;

    /**
     * Pairs of map id and flag, where true links the new layer to that map and false unlinks it;
     * seeded from linkedMap in onCreate and replaced wholesale by the LinkMapsActivity result.
     */
    public SelectedMapsParcelable mSelectedMaps = new SelectedMapsParcelable();

    /**
     * Hands the layout to the base activity, which inflates it.
     */
    public ImportFeatureActivity() {
        super(R.layout.import_feature_activity);
    }
    /******************************
     *  Activity Life Cycle
     ******************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeAsUpEnabled(true);

        if (getIntent().hasExtra("MAP_ID")) {
            // The extra must hold a UUID, because the value is cast straight to one.
            linkedMap = DatabaseHelper.getForId(Map.class, (UUID)(getIntent().getExtras().get("MAP_ID")));

            if (linkedMap == null) {
                // finish() does not return, so the rest of onCreate still runs and adds the
                // fragment.
                closeWithResult();
            } else {
                // Marking the caller's map true means importUriWithExtension links the new layer
                // to it without the user having to pick it.
                mSelectedMaps.mSelectedMaps.add(new Pair(linkedMap.mapId, true));
                // warn the user when the map to link to has no referencing
                if (!linkedMap.hasReferencing()) {
                    showWarningDialog(getString(R.string.warning), getString(R.string.link_to_unreferenced_map_message));
                }
            }
        }

        // Defaults to false, so a normal launch imports data layers rather than symbols.
        importSymbolsOnly = getIntent().getBooleanExtra(IMPORT_SYMBOLS_ONLY, false);
        if (importSymbolsOnly) {
            setTitle(getString(R.string.import_symbol_set_title));
        }

        FragmentManager fragmentManager = getFragmentManager();
        importFragment = new ImportFeatureFragment();
        // replace swaps out any fragment already in the container, and the kept importFragment
        // reference is later used to refresh the link summary.
        fragmentManager.beginTransaction()
                .replace(R.id.import_feature_content, importFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        // The QR import item is offered only when the device reports some camera; otherwise the
        // inherited menu is used.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            inflater.inflate(R.menu.import_map_menu, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up navigation leaves the same way as back, with a cancelled result.
            case android.R.id.home:
                closeWithResult();
                return true;
            case R.id.import_with_qr_code:
                Intent qrCodeIntent = new Intent(this, ScanQrCodeActivity.class);
                startActivityForResult(qrCodeIntent, GET_QR_CODE_REQUEST);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        closeWithResult();
    }

    // Closes the activity with a cancelled result
    private void closeWithResult(){
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // NOTE:  This activity starts its own activities for result, which return their results here.
        if(resultCode == RESULT_OK){
            // Only RESULT_OK results reach this switch; all branches except the document picker
            // read extras from data without a null check.
            switch (requestCode) {
                case GET_PLACEMARK_FILE_REQUEST:
                case GET_RECENT_FILE:
                    Uri fileUri = data.getParcelableExtra("URI");
                    importFromUri(fileUri);
                    break;
                case GET_PLACEMARK_FILE_DOWNLOAD_REQUEST:
                    Uri uri = data.getParcelableExtra("MapUri");
                    importFromUri(uri);
                    break;

                case GET_QR_CODE_REQUEST:
                    Barcode barcode = data.getParcelableExtra("BARCODE_OBJECT");
                    // The raw text of the barcode is taken as the URI to import.
                    final Uri scannedBarcodeUri = Uri.parse(barcode.rawValue);
                    // Symbol imports never need links, and a non-empty selection means the user
                    // has already chosen maps, so both import at once. Otherwise the dialog's Yes
                    // button opens map linking with the URI pending, and No imports it unlinked.
                    if(importSymbolsOnly || !mSelectedMaps.mSelectedMaps.isEmpty()) {
                        importFromUri(scannedBarcodeUri);
                    } else {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.warning));
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setMessage(getString(R.string.importing_unlinked_warning_message));
                        builder.setPositiveButton(getString(R.string.yes_button_text), (dialog, which) -> startLinkMapsForUri(scannedBarcodeUri, dialog, which));
                        builder.setNegativeButton(getString(R.string.no), (dialog, which)->importFromUriConfirmed(scannedBarcodeUri, dialog, which));
                        builder.show();
                    }
                    break;
                case LINK_MAPS_REQUEST_CODE:
                    // Replaces the whole selection, including any pair seeded from linkedMap, then
                    // refreshes the fragment's summary before resuming a pending QR import.
                    mSelectedMaps = (SelectedMapsParcelable) data.getParcelableExtra("SELECTED_MAPS_EXTRA");
                    importFragment.updateLinkMapsSummaryString();
                    if (pendingUri != null && !Uri.EMPTY.equals(pendingUri)) {
                        importFromUri(pendingUri);
                    }
                    break;
                case GET_CLOUD_FEATURE_REQUEST:
                    // Several picked documents arrive as ClipData when multiple selection was
                    // used; a single one arrives through getData.
                    List<Uri> listUris = new ArrayList<>();
                    boolean fileTypeNotSupport = false;
                    if (data != null) {
                        if (data.getClipData() != null) {
                            for (int i=0; i<data.getClipData().getItemCount(); i++) {
                                Uri docUri = data.getClipData().getItemAt(i).getUri();
                                if (SAFUtils.checkFeatureFileType(docUri, importSymbolsOnly, importSchemaOnly)) {
                                    listUris.add(docUri);
                                } else {
                                    fileTypeNotSupport = true;
                                }
                            }
                        } else {
                            Uri docUri = data.getData();
                            if (SAFUtils.checkFeatureFileType(docUri, importSymbolsOnly, importSchemaOnly)) {
                                listUris.add(docUri);
                            } else {
                                fileTypeNotSupport = true;
                            }
                        }
                    }
                    // One dialog covers every unsupported document, and the supported ones still
                    // go ahead; for example, picking three files with one unsupported shows the
                    // dialog and copies the other two.
                    if (fileTypeNotSupport) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(R.string.unsupport_file_for_importing);
                        dialogBuilder.setPositiveButton(getString(R.string.ok), ImportFeatureActivity::dismissDialog);
                        dialogBuilder.show();
                    }
                    if (listUris.size() > 0) {
                        // Documents are copied through GetFileFromSAFTask, which reports back
                        // through onGetToSAFFinished instead of importing here.
                        List<SAFUriToFile> listSAFUriFiles = SAFUtils.getSAFFiles(listUris);
                        GetFileFromSAFTask getFileTask = new GetFileFromSAFTask(listSAFUriFiles,
                                null, this, this);
                        getFileTask.execute();
                    }
                    break;
            }
        } else if (requestCode == GET_QR_CODE_REQUEST && data != null && data.hasExtra("BARCODE_SCAN_ERROR_MESSAGE")) {
            String barcodeErrorMessage = data.getStringExtra("BARCODE_SCAN_ERROR_MESSAGE");
            if(barcodeErrorMessage != null && !barcodeErrorMessage.isEmpty()) {
                Toast.makeText(this, barcodeErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    @Override
    public void onGetToSAFFinished(boolean hasNewImport, List<SAFUriToFile> listSAFUriFile) {
        for(SAFUriToFile item : listSAFUriFile) {
            if (item.importResult) {
                Uri fileUri = Uri.fromFile(item.targetFile);
                importFromUri(fileUri);
            }
        }
    }

    private void startLinkMapsForUri(final Uri uri, DialogInterface dialog, int id) {
        // Stored before LinkMapsActivity starts so that the LINK_MAPS_REQUEST_CODE branch can
        // resume the import.
        pendingUri = uri;
        Intent intent = new Intent(this, LinkMapsActivity.class);
        startActivityForResult(intent, LINK_MAPS_REQUEST_CODE);
    }

    private void importFromUriConfirmed(Uri uri, DialogInterface dialog, int id) {
        importFromUri(uri);
    }

    /**
     * Imports a file for the URI.  The URI can be for a local resource file or a URL to a remote resource.
     * If the URI scheme is "http" or "https" then the URL header is checked asynchronously before importing.
     *
     * @param uri A uri to a resource to import
     */
    protected final void importFromUri(Uri uri) {
        // A URI without a scheme, or with any scheme other than http or https, is treated as a
        // local reference and imported straight away.
        String scheme = uri.getScheme();
        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            try {
                final Uri finalUri = uri;
                // check the URL header asynchronously, then import by extension
                CheckUrlHeaderAsyncTask asyncTask = new CheckUrlHeaderAsyncTask((mimeType, resolvedUrl, headerInfo) -> onUrlHeaderChecked(finalUri, mimeType, resolvedUrl, headerInfo));
                // Building the URL can throw MalformedURLException, which is logged and shown as a
                // bad URL toast instead of starting the task.
                URL url = new URL(uri.toString());

                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Error reading url:" + e.getMessage() + "url is: " + uri.toString());
                Toast.makeText(this, getString(R.string.bad_url_message), Toast.LENGTH_LONG).show();
            }
        } else {
            // else, actual file reference here...
            importUriWithExtension(uri, null);
        }
    }

    /**
     * Continues the import once the URL header check has finished.
     *
     * @param uri          The original URI, used when no URL was returned by the check.
     * @param contentType  Not used.
     * @param urlToCheck   The URL to import from, or null to use the original URI.
     * @param finalFileExt The file name or extension to import with.
     */
    private void onUrlHeaderChecked(Uri uri, String contentType, String urlToCheck, String finalFileExt) {
        // A URL returned by the check replaces the original URI, and the returned file name or
        // extension decides the import type.
        importUriWithExtension(urlToCheck != null ? Uri.parse(urlToCheck) : uri, finalFileExt);
    }

    /**
     * The method with the main logic for importing a URI.
     *
     * @param uri  URI of the file to import.
     * @param ext The file name or extension to import with, or null to take it from the URI.
     */
    private void importUriWithExtension(Uri uri, String ext) {
        String fileExtension;
        // ext may be a full file name; getExtension keeps the text after the last dot, so
        // "trail.kmz" gives ".kmz". A name with no dot gives just ".", which matches no special
        // case and leads to a data layer import.
        if (ext != null && !ext.isEmpty()) {
            fileExtension = "." + FilenameUtils.getExtension(ext);
        } else {
            fileExtension = "." + FilenameUtils.getExtension(FileUtils.getFileNameFromUri(uri));
        }

        // A .zip is treated as a shapefile, which cannot be imported as schema only, so a dialog
        // is shown and nothing is imported.
        if (importSchemaOnly && fileExtension.equalsIgnoreCase(".zip")) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.cant_import_shp_schema_title)
                    .setMessage(R.string.cant_import_shp_schema_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
        // shapefile import needs a license that allows it
        else if(fileExtension.equalsIgnoreCase(".zip") && !LicensingManager.canUseShapeFiles()) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_import_layer_required_pro_for_shp)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            // Symbol mode imports only .kml, .kmz or symbol set files as symbols; any other
            // extension in symbol mode falls through to the data layer branch.
            if (importSymbolsOnly && (fileExtension.equalsIgnoreCase(".kml") ||
                    fileExtension.equalsIgnoreCase(".kmz") ||
                    fileExtension.equalsIgnoreCase(FileFilters.SYMBOLS_FILE_EXTENSION))) {
                SymbolSet symbolSet = new SymbolSet(uri);

                // make database objects
                DatabaseHelper.create(symbolSet);

                ImportJob importJob = new ImportJob(symbolSet);
                DatabaseHelper.create(importJob);

                // Processing starts only after the job is in the database, so the processor can
                // pick it up.
                JobProcessor.instance().process();
                reportImportEvent(uri.getScheme());
                addToRecentList(uri, RecentlyUsed.ERecentlyUsedType.eSymbolFile);
                closeWithResult();
            } else {
                // Returns null when no layer can be made for the URI, which leads to the error
                // branch below.
                PlacemarkFolder layer = PlacemarkFolder.createNewDataLayer(linkedMap, uri);

                if (layer != null) {
                    // Every selected map is applied: true pairs link the new layer and false pairs
                    // unlink it, while pairs with a null map id are skipped.
                    if(mSelectedMaps != null) {
                        Iterator<Pair<UUID, Boolean>> iterator = mSelectedMaps.mSelectedMaps.iterator();

                        while(iterator.hasNext()) {
                            Pair<UUID, Boolean> aPair = iterator.next();
                            if(aPair.first != null) {
                                if (aPair.second) {
                                    MapLayer.linkLayerToMap(aPair.first, layer.folderId);
                                } else {
                                    MapLayer.unlinkLayerFromMap(aPair.first, layer.folderId);
                                }
                            }
                        }
                    }

                    // make database objects
                    ImportJob iJob = new ImportJob(layer, importSchemaOnly, replaceExisting);
                    DatabaseHelper.create(iJob);

                    JobProcessor.instance().process();
                    reportImportEvent(uri.getScheme());
                    addToRecentList(uri, RecentlyUsed.ERecentlyUsedType.ePlacemarkFile);
                    closeWithResult();
                } else {

                    String errorString = getString(R.string.could_not_open_file_);

                    // After an earlier import has already called finish(), a dialog is not shown;
                    // the error is broadcast through LocalBroadcastManager on the application
                    // context instead.
                    if (!isFinishing()) {
                        showWarningDialog(getString(R.string.error), errorString);
                    } else {
                        //Going to display our error notification via a broadcast intent
                        Intent errorIntent = new Intent("com.Allabex.JobProcessor.DISPLAY_ERROR_MESSAGE");
                        errorIntent.putExtra("com.Allabex.JobProcessor.ERROR_MESSAGE_EXTRA", errorString);
                        LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).sendBroadcast(errorIntent);
                    }
                }
            }
        }
    }

    /**
     * importType is the URI scheme, for example "https"; the map label is "Unknown" without
     * linkedMap. A schema-only import from https into a map store map reports "Import Schema from
     * https to map store map".
     */
    private void reportImportEvent(String importType) {
        String mapId = "Unknown";
        if(linkedMap != null) {
            if (linkedMap.isMapStoreMap()) {
                mapId = "map store";
            } else {
                mapId = "custom";
            }
        }

        if (importSchemaOnly) {
            UsageReporting.reportEvent("Import Features", String.format("Import Schema from %s to %s map", importType, mapId));
            AnalyticEvents.Companion.reportImportSchema();
        } else if (importSymbolsOnly) {
            UsageReporting.reportEvent("Import Features", String.format("Import Symbols from %s", importType));
            AnalyticEvents.Companion.reportImportSymbols();
        } else {
            UsageReporting.reportEvent("Import Features", String.format("Import KML from %s to %s map", importType, mapId));
            AnalyticEvents.Companion.reportImportData();
        }
    }

    /**
     * Adds a uri and a particular item type to the recently used table
     */
    static void addToRecentList(Uri uri, RecentlyUsed.ERecentlyUsedType eRecentlyUsedType) {
        Log.i(TAG, "addKMLToRecentList:" + uri.toString());
        RecentlyUsed.addRecentItem(uri.toString(), eRecentlyUsedType);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true as soon as one pair is flagged as linked; an empty or null selection gives
     * false.
     */
    final boolean hasLinkedMaps() {
        boolean retVal = false;

        if(mSelectedMaps != null && mSelectedMaps.mSelectedMaps.size() > 0) {
            Iterator<Pair<UUID, Boolean>> iterator = mSelectedMaps.mSelectedMaps.iterator();

            while(iterator.hasNext() && !retVal) {
                Pair<UUID, Boolean> aPair = iterator.next();

                if(aPair.second == true) {
                    retVal = true;
                }
            }
        }

        return retVal;
    }

    /**
     * The OK button has no listener, so pressing it only closes the dialog.
     */
    final void showWarningDialog(String warningMessage, String warningDetails) {
        // display message to users
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, null)
                .create();
        alertDialog.setIcon(R.drawable.warningyellow);
        alertDialog.setTitle(warningMessage);
        alertDialog.setMessage(warningDetails);
        alertDialog.show();
    }

    @Override
    public final void startOtherCloudsPicker() {
        // Opens the system document picker for openable files of any type, with multiple
        // selection; the result returns under GET_CLOUD_FEATURE_REQUEST.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Grant temporary read access to the files selected from other providers
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, GET_CLOUD_FEATURE_REQUEST);
    }


}

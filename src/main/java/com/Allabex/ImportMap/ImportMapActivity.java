/*
 * This activity shows ImportMapFragment and gathers map URIs from the local or Dropbox pickers,
 * the system document picker and the QR scanner, then returns them to its caller. The picker and
 * scanner results all come in through onActivityResult, where each request code has its own
 * branch. URIs from the document picker are first handed to GetFileFromSAFTask, and the task
 * reports back through onGetToSAFFinished. All paths meet in importMaps, which checks the licence
 * or the remaining active-map allowance before returnMapUris sets the result and finishes.
 */
package com.Allabex.ImportMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.ImportExport.SAF.GetFileFromSAFCallback;
import com.Allabex.ImportExport.SAF.GetFileFromSAFTask;
import com.Allabex.ImportExport.SAF.SAFUriToFile;
import com.Allabex.ImportExport.SAF.SAFUtils;
import com.Allabex.Licensing.ActiveMap;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Licensing.UpgradeActivity;
import com.Allabex.QrCode.ScanQrCodeActivity;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImportMapActivity extends AllabexMapsActionBarActivity implements GetFileFromSAFCallback {
    /**
     * Extra key for the single Uri in a GET_MAP_FILE_REQUEST result; MapPickerActivity writes its
     * result under the same literal "MapUri".
     */
    public static final String MAP_URI = "MapUri";
    public static final String IMPORT_MAP_CATEGORY = "Import Map";

    /**
     * Request codes tell onActivityResult which launched activity is returning, so each value must
     * differ from the others.
     */
    public static final int GET_MAP_FILE_REQUEST = 2;
    public static final int GET_QR_CODE_REQUEST = 3;

    public static final int GET_CLOUD_MAP_REQUEST = 4;

    /**
     * The layout given to the base class must contain import_map_content, because onCreate puts
     * the fragment there.
     */
    public ImportMapActivity() {
        super(R.layout.import_map_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace, unlike add, removes any fragment already in the container, so a recreated
        // activity does not stack a second copy.
        getFragmentManager().beginTransaction().replace(R.id.import_map_content, new ImportMapFragment()).commit();
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The up arrow's clicks arrive as android.R.id.home in onOptionsItemSelected, which
        // finishes the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        Log.i("ImportMapActivity", "Activity created");
    }

    /**
     * (Re)Creates the action bar menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

    	// Show a menu with QR code options only on devices with cameras
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            menuInflater.inflate(R.menu.import_map_menu, menu);
            // Returning true makes the inflated menu visible.
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * Handles action bar items being clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // No result is set here, so the caller gets the default RESULT_CANCELED.
                finish();
                return true;

            case R.id.import_with_qr_code:
                Intent qrCodeIntent = new Intent(this, ScanQrCodeActivity.class);
                // The scan result comes back in the GET_QR_CODE_REQUEST branch of
                // onActivityResult.
                startActivityForResult(qrCodeIntent, GET_QR_CODE_REQUEST);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void startOtherCloudsPicker() {
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream. Because
        // multiple selection is allowed, the result may arrive as ClipData instead of a single
        // data Uri.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // all file types
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        startActivityForResult(intent, GET_CLOUD_MAP_REQUEST);
    }

    /**
     * Called after another activity opened from this one finishes
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handle results from the map picker (requestCode), only if it did not end in error (resultCode)
        if (requestCode == GET_MAP_FILE_REQUEST && resultCode == Activity.RESULT_OK) {
            Uri mapUri = intent.getParcelableExtra(MAP_URI);
            // A single Uri is wrapped in a list so it follows the same path as multi-file imports.
            importMaps(Arrays.asList(mapUri));
        }

        if (requestCode == GET_CLOUD_MAP_REQUEST && resultCode == Activity.RESULT_OK){
            // Any URI that fails the type check sets this flag, and the supported URIs are still
            // imported.
            boolean unSupportFileDetected = false;
            List<Uri> mapUris = new ArrayList<>();
            if (intent != null) {
                // Multi-select results come in ClipData, a single pick in getData. For example,
                // three files with one unsupported give two URIs, one warning dialog and one task
                // for the two.
                if (intent.getClipData() != null) {
                    int numberOfFiles = intent.getClipData().getItemCount();
                    for (int i = 0; i < numberOfFiles; i++) {
                        Uri mapUri = intent.getClipData().getItemAt(i).getUri();
                        if (SAFUtils.checkMapFileType(mapUri)) {
                            mapUris.add(mapUri);
                        } else {
                            unSupportFileDetected = true;
                        }
                    }
                } else {
                    if (!SAFUtils.checkMapFileType(intent.getData())) {
                        unSupportFileDetected = true;
                    } else {
                        mapUris.add(intent.getData());
                    }
                }
            }

            // The warning is shown before the task starts, so the warning and the import can run
            // at the same time.
            if (unSupportFileDetected) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.unsupport_file_for_importing);
                builder.setPositiveButton(getString(R.string.ok), ImportMapActivity::dismissDialog);
                builder.show();
            }

            if (mapUris.size() > 0) {
                List<SAFUriToFile> safToFileList = SAFUtils.getSAFFiles(mapUris);
                GetFileFromSAFTask getFileFromSaf = new GetFileFromSAFTask(safToFileList, null, this, this);
                // The task reports its outcome through onGetToSAFFinished on this activity.
                getFileFromSaf.execute();
            }
        }

        // Handle results from the QR code scanner (requestCode), only if it did not end in error (resultCode)
        if (requestCode == GET_QR_CODE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Barcode barcode = intent.getParcelableExtra( "BARCODE_OBJECT" );
                // The scanned raw text is parsed as the map URI as it is, and validity is left to
                // whoever imports it.
                String mapUriAsString = barcode.rawValue;
                Uri mapUri = Uri.parse(mapUriAsString);
                importMaps(Arrays.asList(mapUri));
            }
            // Show the error to the user instead of continuing if that didn't work
            else if (resultCode == Activity.RESULT_CANCELED && intent != null && intent.hasExtra( "BARCODE_SCAN_ERROR_MESSAGE" )) {
                String errorMessage = intent.getStringExtra( "BARCODE_SCAN_ERROR_MESSAGE" );
                // An empty message is skipped so no blank toast appears.
                if(errorMessage != null && !errorMessage.isEmpty()) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Has the DialogInterface.OnClickListener shape, so it can be passed as a method reference.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onGetToSAFFinished(boolean b, List<SAFUriToFile> files) {
        // Only entries whose importResult is true become file URIs of their targetFile; the
        // boolean argument is not read. If none succeeded, nothing happens and the activity stays
        // open.
        List<Uri> mapUris = new ArrayList<>();
        for(SAFUriToFile file : files) {
            if(file.importResult) {
                mapUris.add(Uri.fromFile(file.targetFile));
            }
        }
        if (mapUris.size() > 0) {
            importMaps(mapUris);
        }
    }

    private void returnMapUris(List<Uri> mapUris){
        // Every import path in this activity ends here with the same "MapMultipleUris" list,
        // however many URIs it holds.
        Intent data = new Intent();
        data.putParcelableArrayListExtra("MapMultipleUris", new ArrayList<Uri>(mapUris));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    final void importMaps(List<Uri> mapUris){
    	// Without a licence the count must fit the allowance. For example, with 2 active maps
    	// remaining, importing 2 returns at once, while importing 3 shows the warning.
    	if (LicensingManager.hasValidLicense() || ActiveMap.numberOfActiveMapsRemaining() >= mapUris.size()) {
            returnMapUris(mapUris);
        }
    	else {
    		// Present a warning to the user and confirm if they wish to continue the import
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            		.setMessage(R.string.fourth_map_warning);

            builder.setNegativeButton(getString(R.string.cancel),
            		(dialog, which) -> cancelImport(dialog, which));

            builder.setPositiveButton(getString(R.string.proceed_anyway),
            		(dialog, which) -> proceedWithMaps(mapUris, dialog, which));

            builder.setNeutralButton(getString(R.string.learn_more2),
            		(dialog, which) -> showUpgradeInfo(dialog, which));

            builder.show();
            return;
        }
    }

    private void cancelImport(DialogInterface dialog, int which){
    	dialog.cancel();
    	finish();
    }

    private void proceedWithMaps(List mapUris, DialogInterface dialog, int which){
    	dialog.dismiss();
    	UsageReporting.reportEvent("Active Maps", "Proceeed Anyway From Add Map Screen");
    	returnMapUris(mapUris);
    }

	private void showUpgradeInfo(DialogInterface dialog, int which){
		dialog.dismiss();
		UsageReporting.reportEvent("Active Maps", "Learn More From Add Map Screen");
		// Started without a result, so nothing from UpgradeActivity comes back to this activity.
		startActivity(new Intent(this, UpgradeActivity.class));
	}
	
	/**
	 * Show a warning dialog with details on the error that occurred
	 * @param title for the dialog
	 * @param message the message to show on the dialog
	 */
    final void showWarningDialog(String title, String message){
        // A null listener is enough because the OK button closes the dialog by default.
        // ImportMapFragment uses this method to report URL validation failures.
        AlertDialog msgDialog = new AlertDialog.Builder(this)
            .setPositiveButton(R.string.ok, null).create();
        msgDialog.setIcon(R.drawable.warningyellow);
        msgDialog.setTitle(title);
        msgDialog.setMessage(message);
        msgDialog.show();
    }
}

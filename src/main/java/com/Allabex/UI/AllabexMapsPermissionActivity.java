package com.Allabex.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

import com.Allabex.AllabexMaps;
import com.Allabex.R;

public class AllabexMapsPermissionActivity extends AllabexMapsBaseActivity {
	/**
	 * Convenience function for asking for runtime permissions quickly and easily.
	 * @param permissionString String name of permission being asked for, for example: Manifest.permission.ACCESS_FINE_LOCATION
	 * @param requestCode Request code passed to system to track responses
	 * @param privacyStatementTitleResourceId optional ID for a string to be used as a title in a confirmation dialog before showing the system request.
	 * @param privacyStatementDetailsResourceId optional ID for a string to be used as a detailed description in a confirmation dialog before showing the system request.
	 * @param privacyStatementOnCancel optional handler for cancelling confirmation dialog
     */
	public void acquirePermission(String permissionString, int requestCode, Integer privacyStatementTitleResourceId, Integer privacyStatementDetailsResourceId, DialogInterface.OnCancelListener privacyStatementOnCancel) {
		// Nothing is recorded or shown when the check already returns PERMISSION_GRANTED.
		if( android.support.v4.content.ContextCompat.checkSelfPermission(this, permissionString) != PackageManager.PERMISSION_GRANTED) {
			SharedPreferences mAllabexSharedPrefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());

			// Only the presence of this key matters, and permissionSetToNeverAskAgain reads it. It
			// is written once, before any dialog or system request is shown.
			String permissionRequestedSharePreferencesString = permissionString + "_REQUESTED_SETTING";
			if (!mAllabexSharedPrefs.contains(permissionRequestedSharePreferencesString)) {
				SharedPreferences.Editor editor = mAllabexSharedPrefs.edit();
				editor.putBoolean(permissionRequestedSharePreferencesString, true);
				editor.apply();
			}

			// Show the privacy statement first when a rationale should be shown and one was given
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString) && privacyStatementTitleResourceId != null && privacyStatementDetailsResourceId != null) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(privacyStatementTitleResourceId).setMessage(privacyStatementDetailsResourceId);

				// The system request is only made if the user confirms; dismissing the dialog
				// leaves the permission unrequested.
				adb.setPositiveButton(com.Allabex.R.string.ok, (dialog, which) -> {
						requestPermissionOnConfirm(permissionString, requestCode, dialog, which);
				});

				// If there's a cancel listener given in the parameters, ensure ability to cancel.
				if( privacyStatementOnCancel != null ) {
					adb.setOnCancelListener(privacyStatementOnCancel);
				}
				adb.create().show();
			} else {
				// Ask the system for the permission directly
				ActivityCompat.requestPermissions(this, new String[]{permissionString}, requestCode);
			}
		}
	}

	private void requestPermissionOnConfirm(String permissionString, int requestCode, DialogInterface dialog, int which ) {
		ActivityCompat.requestPermissions(this, new String[]{permissionString}, requestCode);
	}

	public void acquirePermission(String permissionString, int requestCode, Integer privacyStatementTitleResourceId, Integer privacyStatementDetailsResourceId) {
		acquirePermission(permissionString, requestCode, privacyStatementTitleResourceId, privacyStatementDetailsResourceId, null);
	}

	public void acquirePermission(String permissionString, int requestCode) {
		acquirePermission(permissionString, requestCode, null, null, null);
	}
	
	public boolean hasPermission(String permissionString) {
		return android.support.v4.content.ContextCompat.checkSelfPermission(this, permissionString) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Once a user selects "never ask again" for a permission there's no way to
	 * reprompt them for that permission without sending them to Android settings
	 * to re-enable the permission.
	 *
	 * This method checks against shared preferences set when a user is first asked for
	 * a permission.
	 *
	 * @return true if the permission was requested before and no rationale should
	 * be shown for it any more
	 */
	public boolean permissionSetToNeverAskAgain(String permissionString) {
		SharedPreferences mAllabexSharedPrefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());

		// Preference string for permission
		String permissionRequestedSharePreferencesString = permissionString + "_REQUESTED_SETTING";

		// A stored key shows the permission was requested at least once; without it, a false
		// rationale only means the user was never asked.
		boolean permissionRequested =  mAllabexSharedPrefs.contains(permissionRequestedSharePreferencesString);

		boolean shouldDisplayPermissionRequestDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString);

		// If we've requested this permission before, but we shouldn't display the permission
		// request dialog, we should give user explicit instructions on how to re-enable
		// the permission in Android settings.
		return (permissionRequested && !shouldDisplayPermissionRequestDialog);
	}

	public void directUserToSystemSettings(String permissionString) {
		// Ask the user if they want to open App permissions in Android settings
		AlertDialog.Builder directUserToSystemSettingsDialog = new AlertDialog.Builder(this);
		String detailsMessageFormat = getString(com.Allabex.R.string.got_to_system_settings_message);
		// For example, "android.permission.CAMERA" becomes "CAMERA"; the alias is the only
		// argument given to the format string.
		String permissionAlias = permissionString.replace("android.permission.", "");
		String directUserToSystemSettingsMessage = String.format(detailsMessageFormat, permissionAlias);
		directUserToSystemSettingsDialog.setTitle(com.Allabex.R.string.go_to_system_settings_title).setMessage(directUserToSystemSettingsMessage);

		directUserToSystemSettingsDialog.setPositiveButton(com.Allabex.R.string.ok, (dialog, which) -> {
			openAppSettings(dialog, which);
		});

		directUserToSystemSettingsDialog.setNegativeButton(com.Allabex.R.string.no_thanks, (dialog, which) -> {
			dismissDialog(dialog, which);
		});

		directUserToSystemSettingsDialog.create().show();
	}

	private void openAppSettings(DialogInterface dialog, int which) {
		// Open App permissions in Android settings
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setFlags replaces any flags already on the intent, so only NEW_TASK is set and settings
		// opens in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

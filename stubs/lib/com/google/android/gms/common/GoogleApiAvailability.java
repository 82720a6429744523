// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (play-services-base).
// There is no Play services APK on this host; the parts of Play services that the app uses are stand-ins that run
// in-process, so they are always available. The error dialog is a plain AlertDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return getErrorDialog(activity, errorCode, requestCode, null);
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener)
    {
        // Builds a dialog for every code, SUCCESS included, where the real method returns null for
        // a code the user cannot resolve; requestCode is ignored.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (cancelListener != null)
        {
            dialog.setOnCancelListener(cancelListener);
        }
        return dialog;
    }
}

/*
 * Holds one static check that asks the PackageManager whether any activity resolves the intent,
 * for use before startActivity.
 */
package com.Allabex.Utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Helpers for intents sent to other apps.
 */
public class IntentUtils {

    /**
     * @return true when at least one activity on the device can handle the intent, so that
     * starting it will not fail.
     */
    public static boolean isAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        return intent.resolveActivity(packageManager) != null;
    }
}

/*
 * Static helpers for the native map store, with no shared state: a confirm-then-clear flow for
 * stored Purchase records, a debug dump of all Purchase rows to the log, conversion of a store
 * link into a product-details API URL, and a JSON string lookup that tolerates nulls.
 * clearPurchaseHistory only builds and shows the dialog. Deletion happens later in
 * onClearConfirmed, and only when the positive button is chosen.
 */
package com.Allabex.NativeMapStore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Purchase;
import com.Allabex.R;

import java.sql.SQLException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseUtils {

    public static void clearPurchaseHistory(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = context.getResources().getString(R.string.warning);
        String message = context.getResources().getString(R.string.this_will_clear_all_saved_purchase_history);
        String no = context.getResources().getString(R.string.no_button_text);
        String yes = context.getResources().getString(R.string.yes_button_text);

        // One listener serves both buttons, and onClearConfirmed tells them apart by the which
        // argument, so choosing No only dismisses the dialog.
        DialogInterface.OnClickListener onClickListener = (dialog, i) -> onClearConfirmed(context, dialog, i);

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, onClickListener)
                .setNegativeButton(no, onClickListener)
                .setIcon(R.drawable.warningyellow);
        builder.show();
    }

    private static void onClearConfirmed(Context context, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Only BUTTON_POSITIVE reaches this call, so history is deleted just after the user
            // confirms.
            Purchase.deleteAll();
            Toast.makeText(context, R.string.purchase_history_cleared_, Toast.LENGTH_SHORT).show();
        }
    }

    public static void logPurchaseHistory() {
        DatabaseHelper databaseHelper = AllabexMaps.getCurrentInstance().getDBHelper();

        try {
            // Loads every Purchase row through the DAO in one query and writes each one to the log
            // at error level.
            for (Iterator iterator = databaseHelper.getDao(Purchase.class).queryForAll().iterator(); iterator.hasNext();) {
                Purchase p = (Purchase) iterator.next();
                Log.e("PurchaseUtils", p.toString());
            }
        } catch (SQLException e) {
            Log.e("PurchaseUtils", "Error logging all Purchase objects", e);
            // A query failure is logged and reported as non-fatal, so the SQLException never
            // reaches the caller.
            UsageReporting.reportNonFatalExceptionSilently(e);
        }
    }

    /**
     * Takes a Uri with the map store scheme or from a map store host and returns a url that can
     * be used to load the product details from the MapStore API.
     */
    public static String getProductDetailsUrlFromMapStoreUri(Uri uri, Context context) {

        String urlAddress = uri.toString();

        // getScheme() must be non-null here, so the Uri passed in has to be absolute.
        if (uri.getScheme().equalsIgnoreCase(context.getString(R.string.allabex_mapstore_scheme))) {

            urlAddress = urlAddress.replace("allabex-mapstore://", MapStoreUtils.getBaseApiUrl());

        } else if (uri.getHost() != null && MapStoreUtils.isMapStoreHost(context, uri.getHost())) {

            // Web links on a recognised store host are rewritten by MapStoreUtils instead; any
            // other Uri is returned as its own string.
            urlAddress = MapStoreUtils.convertToMapStoreDetailsUrl(context, uri).toString();
        }

        // Runs on the final URL whether or not it was converted; its return value is not used.
        AffiliateUtils.checkUrlForAffiliateInfo(urlAddress, context);

        return urlAddress;
    }

    /**
     * Retrieves the string from the JSON object and returns the default value if it
     * does not exist or is null.
     */
    public static String getStringFromJson(JSONObject jsonObject, String key, String defaultValue)
            throws JSONException {
        // defaultValue is returned as is, null included, when the key is missing or mapped to JSON
        // null; e.g. {"a":null} with key a yields defaultValue.
        String result = defaultValue;
        // If there is a key, retrieve it
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {

            result = jsonObject.getString(key);
        }
        return result;
    }

    private PurchaseUtils() {
        // Non-instantiable class.
    }
}

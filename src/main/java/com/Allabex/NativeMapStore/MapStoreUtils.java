/*
 * Holds the map store's shared settings: a user agent string built once when the class loads, the
 * server address read from default shared preferences with the endpoint URLs built from it, the
 * stored user id and token, and checks that recognise map store links and rewrite them as
 * product-details API URLs. Each URL getter reads the preference again, so a changed server
 * address takes effect on the next call. All preference access goes through the application
 * context.
 */
package com.Allabex.NativeMapStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.R;
import com.Allabex.Utilities.DeviceId;

import java.util.List;
import java.util.Locale;

public class MapStoreUtils {

    public static final String MAP_STORE_USER_LOGIN = "MAP_STORE_USER_LOGIN";

    public static final String USER_AGENT;

    static {
        // Builds USER_AGENT once, when the class loads. The model gets the manufacturer as a
        // prefix unless it already starts with it, so manufacturer X and model Y give "X Y".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        // Used when there is no application instance or the package lookup fails.
        String version = "2013";
        AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();
        if (app != null) {
            try {
                PackageManager manager = app.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        app.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {}
        }
        // The result reads name, version, then in brackets the model, the Android release with
        // codename and SDK level, and the default locale. The inner part uses a fixed locale, so
        // the device's own locale does not change how the SDK number is formatted.
        USER_AGENT = String.format("PDF Maps %s (%s; %s; %s)", version, model,
            String.format(Locale.CANADA, "Android %s '%s' SDK %d", Build.VERSION.RELEASE, Build.VERSION.CODENAME, Build.VERSION.SDK_INT),
                Locale.getDefault().toString());
    }

    public static final String MAP_STORE_SUPPORT_ID                = "SUPPORT_ID";

    /**
     * This is read from resources during class initialisation, so the application context must
     * exist before this class is first used.
     */
    public static final String MAP_STORE_SERVER_ADDRESS_DEFAULT =
            AllabexMapsBaseApplication.getAppContext().getString(R.string.production_map_store_uri);

    public static final String MAP_STORE_SERVER_ADDRESS_KEY = "mapStoreServerAddress";

    private MapStoreUtils() {}

    public static String getDeviceId() {
        String deviceId = DeviceId.getDeviceId(AllabexMaps.getAppContext());
        // A device id equal to this value clears the stored user id and token, and the method
        // returns null for it.
        if (deviceId != null && deviceId.equalsIgnoreCase("a-94c24a0b-c4fb-3d34-af0d-b892a5d39b4a")) {
            setUserIdAndToken(null, null);
            deviceId = null;
        }
        return deviceId;
    }

    public static String getServerHttpAddress() {
        String serverAddr = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext()).getString(MAP_STORE_SERVER_ADDRESS_KEY, MAP_STORE_SERVER_ADDRESS_DEFAULT).toLowerCase(Locale.US);
        if (!serverAddr.startsWith("http://") && !serverAddr.startsWith("https://")) {
            serverAddr = String.format("https://%s", serverAddr);
        }
        return serverAddr;
    }

    public static String getBaseApiUrl() {
        return String.format("%s/api2/", getServerHttpAddress());
    }

    public static String getPurchaseProductUrl() {
        return String.format("%s/api2/product", getServerHttpAddress());
    }

    public static String getDownloadContentUrl() {
        return String.format("%s/api2/content", getServerHttpAddress());
    }

    public static String getBasePublicSiteUrl() {
        return String.format("%s/public/frontpage/entry_point/", getServerHttpAddress());
    }

    public static String getUserAccountUrl() {
        return String.format("%s/accounts/profile/", getServerHttpAddress());
    }

    public static String getUserLoginUrl() {
        return String.format("%s/accounts/login/", getServerHttpAddress());
    }

    public static String getRegisterUrl() {
        return String.format("%s/accounts/register/", getServerHttpAddress());
    }

    public static String getUserLogoutUrl() {
        return String.format("%s/accounts/logout/", getServerHttpAddress());
    }

    public static String getVerifyTokenUrl() {
        return String.format("%s/accounts/verify_token/", getServerHttpAddress());
    }

    public static String getUserPurchasedMapsUrl() {
        return String.format("%s/public/frontpage/products_purchased/", getServerHttpAddress());
    }

    /**
     * getDeviceId passes null for both values here to clear the credentials.
     */
    public static void setUserIdAndToken(String userId, String token) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext()).edit();
        prefsEditor.putString("mapStoreUserId", userId).putString("mapStoreToken", token).apply();
    }

    public static String getUserId() {
        return PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext()).getString("mapStoreUserId", null);
    }

    public static String getToken() {
        return PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext()).getString("mapStoreToken", null);
    }

    public static boolean isLoggedIn() {
        // This asks the map store interface rather than checking the stored token, so a stored
        // token alone does not mean the user is logged in.
        return AllabexMaps.getMapStoreInterface().IsAuthenticated();
    }

    public static boolean isMapStoreUri(Context context, Uri uri) {
        String mapStoreScheme = context.getString(R.string.allabex_mapstore_scheme);
        String host = uri.getHost();
        String scheme = uri.getScheme();
        // A URI matches if its scheme equals the map store scheme, ignoring case, or if its host
        // is non-empty and known to isMapStoreHost.
        if ((scheme != null && scheme.equalsIgnoreCase(mapStoreScheme)) || (host != null && !host.isEmpty() && isMapStoreHost(context, host))) {
            return true;
        }
        return false;
    }

    public static boolean isMapStoreHost(Context context, String host) {
        String firstHost = context.getString(R.string.pdf_maps_host_1);
        String secondHost = context.getString(R.string.pdf_maps_host_2);
        String stagingHost = context.getString(R.string.pdf_maps_staging_host);
        // Compares the host, ignoring case, with the two production hosts and the staging host
        // from resources.
        if (host.equalsIgnoreCase(firstHost) ||
                host.equalsIgnoreCase(secondHost) ||
                host.equalsIgnoreCase(stagingHost)) {
            return true;
        }
        return false;
    }

    public static Uri convertToMapStoreDetailsUrl(Context context, Uri uri) {
        if (isMapStoreUri(context, uri)) {
            // Builds the base API URL plus product_details, followed by the original path segments
            // without any "maps" segment. For example, /maps/123 becomes
            // .../api2/product_details/123. The original query and fragment are not copied.
            // Non-map-store URIs are returned unchanged.
            Uri.Builder builder = Uri.parse(MapStoreUtils.getBaseApiUrl()).buildUpon();
            builder.appendPath("product_details");
            List<String> segmentList = uri.getPathSegments();
            for (String segment : segmentList) {
                if (!segment.equalsIgnoreCase("maps")) {
                    builder.appendPath(segment);
                }
            }
            uri = builder.build();
        }
        return uri;
    }
}

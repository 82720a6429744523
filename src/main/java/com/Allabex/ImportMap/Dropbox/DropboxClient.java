package com.Allabex.ImportMap.Dropbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.R;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;

/**
 * Holds one process-wide client, built from the token kept under "access-token" in the
 * "ALLABEX_DB_PREFS" preferences. All state here is static.
 */
class DropboxClient {

    /**
     * Token given up by the last revokeToken call, so initClient can refuse to store it again. It
     * starts empty.
     */
    private static String revokedToken = "";
    /**
     * The dropbox api client to interact with Dropbox.
     */
    private static DbxClientV2 client = null;


    /**
     * Start the dropbox linking process.
     * A new Activity will be started to present the user with the login for dropbox.
     */
    static void startLinking(final Context context) {
        if (!DropboxClient.isLinked()) {
            final String appKey = context.getString(R.string.dropbox_api_key);
            // Linking only starts when this AuthActivity check passes. Otherwise nothing happens
            // and isLinked stays false.
            if(AuthActivity.checkAppBeforeAuth(context, appKey, true)) {
                Intent intent = AuthActivity.makeIntent(context, appKey, "www.dropbox.com", "1");
                context.startActivity(intent);
            }
        }
    }

    /**
     * If account credentials have been previously stored, create a dropbox client from those credentials.
     * If not, check to see if the authorization linking process has just returned, and if so create a client
     */
    static void initClient() {

        String accessToken = DropboxClient.getStoredToken();
        if(accessToken == null) {
            // Static result left by the auth activity once login returns. It is null if linking
            // has not come back.
            Intent result = AuthActivity.result;

            //Use the static result and set the stored tokens
            if (result != null) {
                String token = result.getStringExtra("ACCESS_TOKEN");
                accessToken = result.getStringExtra("ACCESS_SECRET");
                String uid = result.getStringExtra("UID");
                // All three extras must be present and non-empty, otherwise the login result is
                // ignored.
                if (token == null || token.equals("") || accessToken == null || accessToken.equals("") || uid == null || uid.equals("")) {
                    accessToken = null;
                }
            }

            //Make sure token is not the revoked one.
            if (accessToken != null && accessToken.equalsIgnoreCase(revokedToken)) {
                // If the auth result still holds the token that was just revoked, storing it again
                // would silently relink the account.
                accessToken = null; //make it the same as storedTokens are empty
            }

            if (accessToken == null) {
                return;
            }

            //Only the token passed back as the secret is stored
            SharedPreferences prefs = AllabexMaps.getAppContext().getSharedPreferences("ALLABEX_DB_PREFS", Context.MODE_PRIVATE);
            prefs.edit().putString("access-token", accessToken).apply();
        }

        //By this point we should have a token stored so proceed to setup the dropbox client to avoid re-request.
        if (client == null) {
            // The client is built only once. Later token changes do not rebuild it; only
            // revokeToken resets it to null.
            String userAgent = AllabexMaps.getAppContext().getString(R.string.app_name) + "/" + AllabexMaps.getVersionName();
            if (userAgent == null) {
                throw new NullPointerException("clientIdentifier");
            }
            DbxRequestConfig.Builder configBuilder = DbxRequestConfig.newBuilder(userAgent);
            StandardHttpRequestor requestor = StandardHttpRequestor.INSTANCE;
            if (requestor == null) {
                throw new NullPointerException("httpRequestor");
            }
            configBuilder.withHttpRequestor(requestor);
            DbxRequestConfig requestConfig = configBuilder.build();
            // accessToken is either the stored token or the one saved just above. A "host" kept
            // beside it names the Dropbox host to use; without one the client uses Dropbox's own.
            String host = AllabexMaps.getAppContext().getSharedPreferences("ALLABEX_DB_PREFS", Context.MODE_PRIVATE).getString("host", null);
            client = new DbxClientV2(requestConfig, accessToken, host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host));
        }
    }

    /**
     * Informs whether or not a client has already been created.
     * This is useful so that we don't re-request a token that we've already requested
     */
    public static boolean haveClient() { return client!=null; }

    /**
     * @return the dropbox client that interacts with Dropbox. Can be used for API requests.
     */
    public static DbxClientV2 getDropboxClient() throws IllegalStateException {
        // Callers get a client or an exception, never null.
        if(client==null) {
            DropboxClient.initClient();
            if (client==null) {
                throw new IllegalStateException("Dropbox not initialized");
            }
        }
        return client;
    }

    private static String getStoredToken() {
        SharedPreferences prefs = AllabexMaps.getAppContext().getSharedPreferences("ALLABEX_DB_PREFS", Context.MODE_PRIVATE);
        return prefs.getString("access-token", null);
    }

    /**
     * Only checks for a stored token. A client may not have been built yet.
     */
    static boolean isLinked() {
        SharedPreferences prefs = AllabexMaps.getAppContext().getSharedPreferences("ALLABEX_DB_PREFS", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    private static void clearStoredToken() {
        SharedPreferences prefs = AllabexMaps.getAppContext().getSharedPreferences("ALLABEX_DB_PREFS", Context.MODE_PRIVATE);
        // Putting null removes the key, so getStoredToken and isLinked treat the account as
        // unlinked afterwards.
        prefs.edit().putString("access-token", null).apply();
    }

    static boolean revokeToken() {
        boolean success = false;
        try {
            // Saved before the request, so it is remembered even if the revoke call fails.
            revokedToken = DropboxClient.getStoredToken(); //Remember the token we're relinquishing so it is not reused.
            DbxUserAuthRequests authRoutes = client.auth();
            // An unexpected error response for "token/revoke" comes back as a DbxApiException.
            authRoutes.tokenRevoke();
            success = true;
        }
        catch (DbxException ex) {
            success = false;
            Log.e("UnlinkDropboxTask", "revoke: failed: " + ex.getMessage());
        }
        finally {
            // Runs whether or not the revoke request succeeded, so the app is always unlinked
            // locally. A failure only changes the return value.
            client = null; /*unauthenticate client*/
            DropboxClient.clearStoredToken();
        }

        return success;
    }


}

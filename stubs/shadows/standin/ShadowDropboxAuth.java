// Stands in for Dropbox's sign-in (com.dropbox.core.android.AuthActivity), which is not rebuilt here:
// when the app asks to link, the user is taken as signed in to the Dropbox stand-in on this machine
// (DropboxServer): a token it issued comes back in AuthActivity.result as the SDK's login does
// (ACCESS_TOKEN "oauth2:", ACCESS_SECRET = the token, UID), and the server's host is kept under
// "host" in the app's Dropbox preferences, where DropboxClient reads it.
package standin;

import android.content.Context;
import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AuthActivity.class)
public class ShadowDropboxAuth {

    /** The token handed out by the last sign-in. */
    public static String lastToken;

    @Implementation
    protected static boolean checkAppBeforeAuth(Context context, String appKey, boolean alertUser) {
        // Only the key's presence is checked and alertUser is ignored; the Dropbox SDK also checks
        // the manifest for the key's db- scheme.
        return appKey != null && !appKey.isEmpty();
    }

    @Implementation
    protected static Intent makeIntent(Context context, String appKey, String webHost, String apiType) {
        DropboxServer server = DropboxServer.get();
        lastToken = server.issueToken();
        context.getSharedPreferences("ALLABEX_DB_PREFS", Context.MODE_PRIVATE).edit().putString("host", server.host()).apply();
        Intent result = new Intent();
        result.putExtra("ACCESS_TOKEN", "oauth2:");
        result.putExtra("ACCESS_SECRET", lastToken);
        result.putExtra("UID", "1");
        AuthActivity.result = result;
        return new Intent(context, AuthActivity.class).putExtra("CONSUMER_KEY", appKey);
    }
}

// Stands in for the transport part of the Dropbox SDK's URL building (DbxRequestUtil.buildUri) when the
// host is the Dropbox stand-in on this machine (DropboxServer, "127.0.0.1:port", plain HTTP); every
// other host gets the SDK's own "https://host/path".
package standin;

import com.dropbox.core.DbxRequestUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URI;
import java.net.URISyntaxException;

@Implements(DbxRequestUtil.class)
public class ShadowDbxRequestUtil {

    @Implementation
    public static String buildUri(String host, String path) {
        DropboxServer server = DropboxServer.running();
        if (server != null && server.host().equals(host)) {
            // Unlike the https branch and the SDK, the path here is not percent-encoded by URI.
            return "http://" + host + "/" + path;
        }
        try {
            return new URI("https", host, "/" + path, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

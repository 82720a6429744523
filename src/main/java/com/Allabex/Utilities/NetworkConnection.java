/*
 * Wraps URLConnection with manual redirect handling. openConnection loops, opening one connection
 * per hop, until it gets a non-redirect answer, a non-HTTP connection or the redirect limit, and
 * it leaves the last connection in urlConnection. The getters read that connection, so until
 * openConnection has run they return empty values or the starting URL. resumeOffset is fixed per
 * instance and is sent with every hop.
 */
package com.Allabex.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * Opens a connection to a URL, following redirects (also from http to https), and asks for the
 * bytes from a given offset on so that a partial download can be resumed. After openConnection
 * the resolved URL, the MIME type and the file name that the server gives in its
 * Content-Disposition header can be read.
 */
public class NetworkConnection {

    /**
     * At most 10 redirects are followed; the 11th response is returned as it is, even if it is a
     * redirect.
     */
    private static final int MAX_REDIRECTS = 10;

    /**
     * Package-private so that callers in this package can read the body from it after
     * openConnection.
     */
    URLConnection urlConnection;

    private URL url;
    private final long resumeOffset;

    public NetworkConnection(URL url) {
        this(url, 0);
    }

    public NetworkConnection(URL url, long resumeOffset) {
        this.url = url;
        this.resumeOffset = resumeOffset;
    }

    /**
     * Connects and reads the response headers. The body is left unread, for the caller to take
     * from urlConnection.
     *
     * @return the HTTP response code (-1 when the response is not valid HTTP); 200 for a
     * connection that is not HTTP.
     */
    public int openConnection() throws IOException {
        for (int redirects = 0; ; redirects++) {
            urlConnection = url.openConnection();
            if (resumeOffset > 0) {
                // Each hop is a new connection, so the header is set on every pass of the loop.
                // For example, an offset of 5000 sends "bytes=5000-".
                urlConnection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
            }

            // A redirect to ftp, for example, ends here and is reported as 200 without an HTTP
            // status.
            if (!(urlConnection instanceof HttpURLConnection)) {
                urlConnection.connect();
                return HttpURLConnection.HTTP_OK;
            }

            HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
            // Redirects are followed by hand because HttpURLConnection does not follow them across
            // protocols, such as from http to https.
            httpConnection.setInstanceFollowRedirects(false);
            // This sends the request and reads the status line and headers.
            int responseCode = httpConnection.getResponseCode();

            String location = httpConnection.getHeaderField("Location");
            boolean isRedirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    || responseCode == 307 || responseCode == 308;
            // A redirect with no Location header is returned as it is.
            if (!isRedirect || location == null || redirects >= MAX_REDIRECTS) {
                return responseCode;
            }

            // Resolves a relative Location against the current URL.
            URL target = new URL(url, location);
            String protocol = target.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol) && !"ftp".equalsIgnoreCase(protocol)) {
                throw new IOException("Redirect to an unsupported scheme: " + protocol);
            }
            // The old connection is closed before the next hop.
            httpConnection.disconnect();
            url = target;
        }
    }

    /**
     * @return the URL that the connection ended at, after any redirects.
     */
    public String getUrl() {
        return urlConnection != null ? urlConnection.getURL().toString() : url.toString();
    }

    /**
     * @return the Content-Type of the response, or an empty string when the server sends none.
     */
    public String getMimeType() {
        String contentType = urlConnection != null ? urlConnection.getContentType() : null;
        return contentType != null ? contentType : "";
    }

    /**
     * @return the file name from the Content-Disposition header, or an empty string when there
     * is none.
     */
    public String getHeaderInfo() {
        if (urlConnection == null) {
            return "";
        }
        return fileNameFromContentDisposition(urlConnection.getHeaderField("Content-Disposition"));
    }

    /**
     * @return what the server says of the file being downloaded: the file name it gives, or an
     * empty string.
     */
    public String getInfo() {
        return getHeaderInfo();
    }

    static String fileNameFromContentDisposition(String contentDisposition) {
        if (contentDisposition == null) {
            return "";
        }

        String plainName = "";
        for (String part : contentDisposition.split(";")) {
            String param = part.trim();
            int equals = param.indexOf('=');
            // Skips parts without a key, such as "attachment" or "=x".
            if (equals <= 0) {
                continue;
            }
            String key = param.substring(0, equals).trim();
            String value = param.substring(equals + 1).trim();

            if (key.equalsIgnoreCase("filename*")) {
                // RFC 5987: charset'language'percent-encoded-name
                int firstQuote = value.indexOf('\'');
                // Needs two quotes. For example, UTF-8''a%20b.kml gives the charset UTF-8 and the
                // encoded name a%20b.kml.
                int secondQuote = firstQuote >= 0 ? value.indexOf('\'', firstQuote + 1) : -1;
                if (secondQuote > 0) {
                    String charset = value.substring(0, firstQuote);
                    String encoded = value.substring(secondQuote + 1);
                    try {
                        // URLDecoder turns "+" into a space, so a plus is escaped first to stay a
                        // plus. The first filename* that decodes wins over any filename.
                        return URLDecoder.decode(encoded.replace("+", "%2B"), charset.isEmpty() ? "UTF-8" : charset);
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        // fall back to the plain file name
                    }
                }
            } else if (key.equalsIgnoreCase("filename")) {
                // Strips one pair of surrounding double quotes. A later filename replaces an
                // earlier one.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                plainName = value;
            }
        }
        return plainName;
    }
}

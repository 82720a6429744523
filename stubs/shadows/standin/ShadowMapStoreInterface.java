/*
 * Under Robolectric, the Proxy methods replace the generated client's native calls, and each one
 * finds its Store by the proxy's ref handle; store requests become query-string GETs, and their
 * HTTP status is mapped onto the store's error codes.
 */
package standin;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.NativeMapStore.Generated.BoundsRecord;
import com.Allabex.NativeMapStore.Generated.CategoryItemRecord;
import com.Allabex.NativeMapStore.Generated.CategoryResultsRecord;
import com.Allabex.NativeMapStore.Generated.ContentResultsRecord;
import com.Allabex.NativeMapStore.Generated.MapScopePolicyEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.NativeMapStore.Generated.MapStoreStatusRecord;
import com.Allabex.NativeMapStore.Generated.MapStoreStatusState;
import com.Allabex.NativeMapStore.Generated.PointRecord;
import com.Allabex.NativeMapStore.Generated.ProductDetailsRequestSourceEnum;
import com.Allabex.NativeMapStore.Generated.ProductDetailsResultsRecord;
import com.Allabex.NativeMapStore.Generated.ProductDownloadResultsRecord;
import com.Allabex.NativeMapStore.Generated.ProductUpdateInfo;
import com.Allabex.NativeMapStore.Generated.ProductUpdatesQueryRecord;
import com.Allabex.NativeMapStore.Generated.ProductUpdatesResultRecord;
import com.Allabex.NativeMapStore.Generated.SearchItemRecord;
import com.Allabex.NativeMapStore.Generated.SearchResultsRecord;
import com.Allabex.NativeMapStore.Generated.SignUpResultsRecord;
import com.Allabex.NativeMapStore.Generated.UserMapItemRecord;
import com.Allabex.NativeMapStore.Generated.UserMapResultsRecord;
import com.Allabex.NativeMapStore.MapStoreUtils;
import com.Allabex.Shared.Generated.KeyValueStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native map store client: the factory makes the client object that the app's
 * MapStoreInterface calls go to (Proxy). Account calls are answered by the client's StoreAccounts;
 * store calls go over HTTP to the store server at the app's store-server setting
 * (MapStoreUtils.getServerHttpAddress, the "mapStoreServerAddress" preference) unless
 * SetMapStoreServer named another; standin.StoreServer answers them on this machine. Creating the
 * client starts that server if it isn't running and points the store-server setting at it while
 * the setting still holds its default (an address typed in the debug settings stays). Only a
 * server on this machine (127.0.0.1 / localhost) is contacted: any other address answers
 * COULDNTCONNECTTOMAPSTORE.
 */
@Implements(MapStoreInterface.class)
public class ShadowMapStoreInterface {

    /** The stand-in's state of one map store client. */
    public static final class Store {
        public final KeyValueStorage storage;
        public final StoreAccounts accounts = new StoreAccounts();
        /** Set by SetMapStoreServer; else the app's store-server setting is used. */
        volatile String server;
        volatile java.util.ArrayList<String> headers;

        Store(KeyValueStorage storage) {
            this.storage = storage;
        }
    }

    private static volatile Store last;

    @Implementation
    protected static MapStoreInterface Create(KeyValueStorage keyValueStore) {
        StoreServer server = StoreServer.get();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AllabexMapsBaseApplication.getAppContext());
        String address = settings.getString(MapStoreUtils.MAP_STORE_SERVER_ADDRESS_KEY, MapStoreUtils.MAP_STORE_SERVER_ADDRESS_DEFAULT);
        if (address.replaceFirst("(?i)^https://", "").equalsIgnoreCase(MapStoreUtils.MAP_STORE_SERVER_ADDRESS_DEFAULT)) {
            settings.edit().putString(MapStoreUtils.MAP_STORE_SERVER_ADDRESS_KEY, server.address()).apply();
        }
        last = new Store(keyValueStore);
        return Natives.proxy("com.Allabex.NativeMapStore.Generated.MapStoreInterface$CppProxy", last);
    }

    /** The accounts of the client made last (the running app's). */
    public static StoreAccounts accounts() {
        return last.accounts;
    }

    /** An answer of the store server: HTTP status and JSON body (null when unreachable). */
    static final class Answer {
        final MapStoreErrorCodeEnum code;
        final JSONObject body;
        final String message;

        Answer(MapStoreErrorCodeEnum code, JSONObject body, String message) {
            this.code = code;
            this.body = body;
            this.message = message;
        }
    }

    static Answer call(Store store, String path, String... params) {
        String server = store.server != null ? store.server : MapStoreUtils.getServerHttpAddress();
        try {
            URL base = new URL(server);
            String host = base.getHost();
            if (!host.equals("127.0.0.1") && !host.equalsIgnoreCase("localhost")) {
                return new Answer(MapStoreErrorCodeEnum.COULDNTCONNECTTOMAPSTORE, null, "No store server at " + server);
            }
            StringBuilder url = new StringBuilder(server.replaceAll("/+$", "")).append(path);
            for (int i = 0; i + 1 < params.length; i += 2) {
                url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], StandardCharsets.UTF_8.name()));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(bytes);
                }
            }
            String text = bytes.toString(StandardCharsets.UTF_8.name());
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : null;
            MapStoreErrorCodeEnum code;
            switch (status) {
                case 200: code = MapStoreErrorCodeEnum.OK; break;
                case 401: code = MapStoreErrorCodeEnum.AUTHENTICATIONERROR; break;
                case 402: code = MapStoreErrorCodeEnum.PAYMENTREQUIRED; break;
                case 403: code = MapStoreErrorCodeEnum.UNAUTHORIZED; break;
                case 500: code = MapStoreErrorCodeEnum.INTERNALSERVERERROR; break;
                default: code = MapStoreErrorCodeEnum.UNKNOWNERROR; break;
            }
            return new Answer(code, body, code == MapStoreErrorCodeEnum.OK ? "" : "HTTP " + status + " " + text);
        } catch (IOException | JSONException e) {
            return new Answer(MapStoreErrorCodeEnum.COULDNTCONNECTTOMAPSTORE, null, String.valueOf(e));
        }
    }

    static ArrayList<PointRecord> points(JSONArray ring) {
        ArrayList<PointRecord> points = new ArrayList<>();
        for (int i = 0; ring != null && i < ring.length(); i++) {
            JSONArray xy = ring.optJSONArray(i);
            points.add(new PointRecord(xy.optDouble(0), xy.optDouble(1)));
        }
        return points;
    }

    /** The middle of the points' box. */
    static PointRecord centroid(ArrayList<PointRecord> points) {
        if (points.isEmpty()) {
            return null;
        }
        double w = Double.MAX_VALUE, e = -Double.MAX_VALUE, s = Double.MAX_VALUE, n = -Double.MAX_VALUE;
        for (PointRecord p : points) {
            w = Math.min(w, p.getX());
            e = Math.max(e, p.getX());
            s = Math.min(s, p.getY());
            n = Math.max(n, p.getY());
        }
        return new PointRecord((w + e) / 2, (s + n) / 2);
    }

    static SearchResultsRecord searchResults(Answer answer) {
        ArrayList<SearchItemRecord> results = new ArrayList<>();
        JSONArray list = answer.body == null ? null : answer.body.optJSONArray("results");
        for (int i = 0; answer.code == MapStoreErrorCodeEnum.OK && list != null && i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            ArrayList<PointRecord> extent = points(r.optJSONArray("extent"));
            results.add(new SearchItemRecord(extent, centroid(extent), r.optString("description"), r.optInt("id"),
                    r.optString("sku"), r.optString("thumb"), r.optString("title"), 1));
        }
        return new SearchResultsRecord(results, answer.code, answer.message);
    }

    static String scope(MapScopePolicyEnum scope) {
        return scope == null ? MapScopePolicyEnum.ALLMAPS.name() : scope.name();
    }

    static String ids(ArrayList<Integer> ids) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            b.append(i == 0 ? "" : ",").append(ids.get(i));
        }
        return b.toString();
    }

    /** The client's calls. Callers' argument order is taken where it differs from the declared names. */
    @Implements(className = "com.Allabex.NativeMapStore.Generated.MapStoreInterface$CppProxy")
    public static class Proxy {

        private static Store store(long ref) {
            return Natives.state(ref);
        }

        private static StoreAccounts accounts(long ref) {
            return store(ref).accounts;
        }

        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }

        @Implementation
        protected void native_SetMapStoreServer(long ref, String serverUrl) {
            store(ref).server = serverUrl;
        }

        @Implementation
        protected void native_SetUserIGAPPData(long ref, String serverUrl, String serverApiUrl) {
        }

        @Implementation
        protected void native_SetRequestHeaderData(long ref, java.util.ArrayList<String> headers) {
            store(ref).headers = headers;
        }

        @Implementation
        protected boolean native_IsAuthenticated(long ref) {
            return accounts(ref).isAuthenticated();
        }

        @Implementation
        protected String native_GetAuthenticatedUserName(long ref) {
            return accounts(ref).userName();
        }

        @Implementation
        protected String native_GetAuthenticatedUserId(long ref) {
            return accounts(ref).userId();
        }

        @Implementation
        protected String native_GetAuthenticationToken(long ref) {
            return accounts(ref).token();
        }

        @Implementation
        protected void native_Logout(long ref) {
            accounts(ref).logout();
        }

        @Implementation
        protected MapStoreErrorCodeEnum native_SignIn(long ref, String email, String password, String deviceId) {
            return accounts(ref).signIn(email, password, deviceId);
        }

        @Implementation
        protected SignUpResultsRecord native_SignUp(long ref, String email, String password, String deviceId) {
            return accounts(ref).signUp(email, password, deviceId);
        }

        @Implementation
        protected MapStoreErrorCodeEnum native_ChangeEmail(long ref, String currentEmail, String newEmail, String deviceId) {
            return accounts(ref).changeEmail(currentEmail, newEmail, deviceId);
        }

        @Implementation
        protected MapStoreErrorCodeEnum native_ChangePassword(long ref, String userName, String newPassword, String deviceId) {
            return accounts(ref).changePassword(userName, newPassword, deviceId);
        }

        @Implementation
        protected MapStoreErrorCodeEnum native_ResetPassword(long ref, String email) {
            return accounts(ref).resetPassword(email);
        }

        @Implementation
        protected MapStoreErrorCodeEnum native_SendTrialData(long ref, String login, String deviceId, String fullName, String phone, String address, String organization) {
            return accounts(ref).sendTrialData(login, deviceId, fullName, phone, address, organization);
        }

        @Implementation
        protected String native_GetSupportId(long ref) {
            return accounts(ref).supportId();
        }

        @Implementation
        protected MapStoreStatusRecord native_GetMapStoreStatus(long ref) {
            Answer a = call(store(ref), "/api2/status");
            if (a.code != MapStoreErrorCodeEnum.OK || a.body == null) {
                return new MapStoreStatusRecord(MapStoreStatusState.NORMAL, "");
            }
            return new MapStoreStatusRecord(MapStoreStatusState.valueOf(a.body.optString("state", "NORMAL")), a.body.optString("message"));
        }

        @Implementation
        protected CategoryResultsRecord native_GetCategories(long ref) {
            Answer a = call(store(ref), "/api2/categories");
            ArrayList<CategoryItemRecord> results = new ArrayList<>();
            JSONArray list = a.body == null ? null : a.body.optJSONArray("results");
            for (int i = 0; a.code == MapStoreErrorCodeEnum.OK && list != null && i < list.length(); i++) {
                results.add(new CategoryItemRecord(list.optJSONObject(i).optInt("id"), list.optJSONObject(i).optString("title")));
            }
            return new CategoryResultsRecord(results, a.code, a.message);
        }

        @Implementation
        protected SearchResultsRecord native_PerformNearbySearch(long ref, BoundsRecord bounds, MapScopePolicyEnum scope, ArrayList<Integer> ids, String language) {
            return searchResults(call(store(ref), "/api2/search", "west", String.valueOf(bounds.getWest()), "south", String.valueOf(bounds.getSouth()),
                    "east", String.valueOf(bounds.getEast()), "north", String.valueOf(bounds.getNorth()), "scope", scope(scope), "categories", ids(ids), "lang", language));
        }

        @Implementation
        protected SearchResultsRecord native_PerformKeywordSearch(long ref, String keyword, double latitude, double longitude, MapScopePolicyEnum scope, ArrayList<Integer> ids, String language) {
            return searchResults(call(store(ref), "/api2/search", "keyword", keyword, "lat", String.valueOf(latitude), "lon", String.valueOf(longitude),
                    "scope", scope(scope), "categories", ids(ids), "lang", language));
        }

        @Implementation
        protected SearchResultsRecord native_PerformKeywordSearchNoPosition(long ref, String keyword, MapScopePolicyEnum scope, ArrayList<Integer> ids, String language) {
            return searchResults(call(store(ref), "/api2/search", "keyword", keyword, "scope", scope(scope), "categories", ids(ids), "lang", language));
        }

        // Callers pass (product id, device id, request source).
        @Implementation
        protected ProductDetailsResultsRecord native_GetProductDetails(long ref, int productId, String deviceId, ProductDetailsRequestSourceEnum source) {
            Answer a = call(store(ref), "/api2/product_details/" + productId, "device", deviceId);
            JSONObject d = a.body;
            if (a.code != MapStoreErrorCodeEnum.OK || d == null) {
                return new ProductDetailsResultsRecord(null, null, null, null, null, 0, null, null, productId, null, null, 0,
                        null, null, 0, false, false, null, null, null, null, null, null, false, null, a.code, a.message);
            }
            ArrayList<String> previews = new ArrayList<>();
            JSONArray list = d.optJSONArray("previews");
            for (int i = 0; list != null && i < list.length(); i++) {
                previews.add(list.optString(i));
            }
            ArrayList<PointRecord> extent = points(d.optJSONArray("extent"));
            String sku = d.optString("sku");
            return new ProductDetailsResultsRecord(d.optString("language"), d.optString("thumb"), d.optString("published"),
                    d.optString("publisher"), previews, d.optLong("size"), d.optString("published"), d.optString("description"),
                    d.optInt("id"), d.optString("thumb"), d.optString("title"), 1, extent, centroid(extent), d.optInt("version"),
                    !sku.isEmpty(), true, sku, sku, d.optString("removeReason"), "", d.optString("whatsNew"), d.optString("family"),
                    false, d.optString("latest"), MapStoreErrorCodeEnum.OK, "");
        }

        // Callers pass (product id, device id, receipt, signature, affiliate, affiliate link, sku).
        @Implementation
        protected ProductDownloadResultsRecord native_GetDownloadResult(long ref, int productId, String deviceId, String receipt, String signature,
                                                                        String affiliate, String affiliateLink, String sku) {
            Store store = store(ref);
            Answer a = call(store, "/api2/download/" + productId, "device", deviceId, "receipt", receipt, "signature", signature,
                    "sku", sku, "user", store.accounts.userId());
            JSONObject d = a.body;
            if (a.code == MapStoreErrorCodeEnum.OK && d != null) {
                store.accounts.recordMap(new UserMapItemRecord(d.optString("thumb"), d.optString("sku"),
                        MapStoreUtils.getBaseApiUrl() + "product_details/" + productId, d.optString("sku").isEmpty(),
                        d.optString("description"), productId, d.optString("thumb"), d.optString("title"), d.optInt("version")));
                return new ProductDownloadResultsRecord(d.optString("package"), false, d.optString("family"), false, d.optInt("version"),
                        MapStoreErrorCodeEnum.OK, "");
            }
            return new ProductDownloadResultsRecord(null, a.code == MapStoreErrorCodeEnum.PAYMENTREQUIRED,
                    d == null ? null : d.optString("family"), false, d == null ? 0 : d.optInt("version"), a.code, a.message);
        }

        // Callers pass (content id, device id, receipt, signature).
        @Implementation
        protected ContentResultsRecord native_GetMapStoreContent(long ref, int contentId, String deviceId, String receipt, String signature) {
            Answer a = call(store(ref), "/api2/content/" + contentId, "device", deviceId, "receipt", receipt, "signature", signature);
            JSONObject d = a.body;
            if (a.code != MapStoreErrorCodeEnum.OK || d == null) {
                return new ContentResultsRecord(null, null, contentId, null, null, null, null, null, 0, a.code, a.message);
            }
            return new ContentResultsRecord(d.optString("description"), d.optString("url"), d.optInt("contentId"), d.optString("published"),
                    d.optString("publisher"), d.optString("title"), "", d.optString("family"), d.optInt("version"), MapStoreErrorCodeEnum.OK, "");
        }

        // Callers pass (device id, queries).
        @Implementation
        protected ProductUpdatesResultRecord native_GetProductUpdates(long ref, String deviceId, ArrayList<ProductUpdatesQueryRecord> queries) {
            StringBuilder q = new StringBuilder();
            for (ProductUpdatesQueryRecord query : queries) {
                q.append(q.length() == 0 ? "" : ",").append(query.getProductId()).append(':').append(query.getContentId());
            }
            Answer a = call(store(ref), "/api2/updates", "device", deviceId, "q", q.toString());
            ArrayList<ProductUpdateInfo> infos = new ArrayList<>();
            JSONArray list = a.body == null ? null : a.body.optJSONArray("results");
            for (int i = 0; a.code == MapStoreErrorCodeEnum.OK && list != null && i < list.length(); i++) {
                JSONObject u = list.optJSONObject(i);
                infos.add(new ProductUpdateInfo(u.optInt("id"), u.optInt("contentId"), u.optBoolean("isLatest"), true, true,
                        u.optBoolean("free"), u.optString("removeReason"), false, u.optString("family"), u.optInt("version"),
                        u.optBoolean("latestFree"), u.optInt("latestId"), u.optString("latestPrice"), u.optString("latestPrice")));
            }
            return new ProductUpdatesResultRecord(a.code == MapStoreErrorCodeEnum.OK ? infos : null, a.code, a.message);
        }

        @Implementation
        protected UserMapResultsRecord native_GetUserMaps(long ref, String userName, String deviceId, int offset, int count) {
            return accounts(ref).userMaps(userName, deviceId, offset, count);
        }
    }
}

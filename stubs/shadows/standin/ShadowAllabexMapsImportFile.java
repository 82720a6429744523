/*
 * Walks the JSON items depth-first and, for each folder, URL map or store map, calls the matching
 * private method on the real import object by reflection, using the returned id as the parent of
 * nested items. Each KML layer goes to createKml with its map's id. Relative addresses resolve
 * against the import's own address. Any parse error, thrown exception, unknown item kind or null
 * id stops the walk with false, and objects already created stay in place.
 */
package standin;

import com.Allabex.AllabexMapsImportFile.AllabexMapsImportFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.net.URI;

/**
 * Stand-in for the native import-file parser. The import file is JSON:
 * {"items": [ item, ... ]}, an item being
 * {"folder": "Name", "collection": true|false, "bundleFamilyId": "...", "bundleId": "...", "bundleVersion": 1, "items": [ ... ]},
 * {"map": "Name", "url": "address of the map file (relative to the import file's own address)", "layers": ["address of a KML", ...]} or
 * {"storeMap": "Name", "mapVersionId": "...", "bundleVersionId": "..."}.
 * It calls the import file's createFolder, createUrlMap, createStoreMap and createKml in the order
 * that FileImportManager's callback reads them: createFolder(name, parent folder id (the import's folder at the top
 * level), nested, bundle family id, bundle id, bundle version), createUrlMap(name, parent
 * folder id, url), createStoreMap(name, parent folder id, map version id, bundle version id),
 * createKml(map id, KML address).
 */
@Implements(AllabexMapsImportFile.class)
public class ShadowAllabexMapsImportFile {

    @RealObject
    private AllabexMapsImportFile real;

    // AllabexMapsImportFile.process passes: contents, target folder id, name, source address.
    @Implementation
    protected boolean nativeProcess(String fileContents, String parentFolderId, String name, String url) {
        try {
            JSONObject root = new JSONObject(fileContents);
            JSONArray items = root.getJSONArray("items");
            return items(items, parentFolderId, false, url);
        } catch (JSONException | RuntimeException e) {
            return false;
        }
    }

    private boolean items(JSONArray items, String parentId, boolean nested, String base) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has("folder")) {
                String id = (String) call("createFolder",
                        new Class<?>[]{String.class, String.class, boolean.class, String.class, String.class, int.class},
                        item.getString("folder"), parentId, item.optBoolean("collection", nested),
                        item.optString("bundleFamilyId", ""), item.optString("bundleId", ""), item.optInt("bundleVersion", 0));
                if (id == null) {
                    return false;
                }
                if (item.has("items") && !items(item.getJSONArray("items"), id, true, base)) {
                    return false;
                }
            } else if (item.has("map")) {
                String mapId = (String) call("createUrlMap", new Class<?>[]{String.class, String.class, String.class},
                        item.getString("map"), parentId, resolve(base, item.getString("url")));
                if (mapId == null) {
                    return false;
                }
                JSONArray layers = item.optJSONArray("layers");
                for (int l = 0; layers != null && l < layers.length(); l++) {
                    call("createKml", new Class<?>[]{String.class, String.class}, mapId, resolve(base, layers.getString(l)));
                }
            } else if (item.has("storeMap")) {
                String mapId = (String) call("createStoreMap", new Class<?>[]{String.class, String.class, String.class, String.class},
                        item.getString("storeMap"), parentId, item.optString("mapVersionId", ""), item.optString("bundleVersionId", ""));
                if (mapId == null) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    private static String resolve(String base, String address) {
        try {
            if (base == null || base.isEmpty() || URI.create(address).isAbsolute()) {
                return address;
            }
            return URI.create(base).resolve(address).toString();
        } catch (IllegalArgumentException e) {
            return address;
        }
    }

    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = AllabexMapsImportFile.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(real, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

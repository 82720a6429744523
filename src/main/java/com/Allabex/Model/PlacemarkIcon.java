/*
 * Persists map marker icons with OrmLite and turns them into bitmaps, where each row points either
 * at a drawable resource (resourceId) or at an image file on disk (iconFile). Built-in icons are
 * described once by an in-memory catalog of two named sets, built lazily from string resources.
 * createBuiltInIcons copies that catalog into the table, and only then can getBuiltInIcon and
 * defaultIcon return rows. Lookups go from enum index to catalog entry to the table row with the
 * same resourceId. The file helpers place imported or downloaded icon images in the app's private
 * "map_icons" directory.
 */
package com.Allabex.Model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.util.Log;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.R;
import com.Allabex.Utilities.FileUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents an icon that can be displayed in the UI and displayed on the map as markers.
 * Icons are represented either as an image file on disk or as a drawable stored inside the APK resources.
 */

@DatabaseTable
public class PlacemarkIcon extends BaseModel<Integer> {

    private static final String TAG = "PlacemarkIcon";

    static final String PLACEMARK_ICON_FOLDER = "/placemark_icons/";

    /**
     * Column name constants must match the columnName values in the DatabaseField annotations
     * below. The resourceId field uses the literal "resourceId", which equals
     * RESOURCE_ID_COLUMN_NAME, so the two must change together.
     */
    static final String ID_COLUMN_NAME = "id";
    private static final String NAME_COLUMN_NAME = "name";
    private static final String ICON_FILE_COLUMN_NAME = "iconFile";
    private static final String RESOURCE_ID_COLUMN_NAME = "resourceId";
    private static final String URL_COLUMN_NAME = "url";
    private static final String HOTSPOT_Y_COLUMN_NAME = "hotspotY";
    private static final String HOTSPOT_X_COLUMN_NAME = "hotspotX";
    private static final String SCALE_DYNAMICALLY_COLUMN_NAME = "scaleDynamically";
    static final String IS_BUILT_IN_COLUMN_NAME = "isBuiltIn";

    /**
     * In-memory catalog entry for a built-in icon; it is never stored itself, newBuiltInIcon
     * copies it into a PlacemarkIcon row.
     */
    public static class BuiltInIcon {
        String displayName;
        String resourceId;
        float hotspotX = 0.5f;
        float hotspotY = 0.5f;

        /**
         * The field initializers are always overwritten here; the defaults of 0.5 only mirror the
         * two-argument constructor.
         */
        BuiltInIcon(String name, String resourceId, float hotspotX, float hotspotY) {
            this.resourceId = resourceId;
            this.displayName = name;
            this.hotspotX = hotspotX;
            this.hotspotY = hotspotY;
        }

        /**
         * Used by every recreational symbol, giving each a centered hotspot of 0.5, 0.5.
         */
        BuiltInIcon(String name, String resourceId) {
            this(name, resourceId, 0.5f, 0.5f);
        }
    }

    /**
     * Invalid is the sentinel that getBuiltInIndex returns for non-built-in or unmatched icons,
     * and getBuiltInIcon remaps it to RedPin. Every other constant has exactly one catalog entry:
     * the six pins in the first set and the rest in the second.
     */
    public enum BuiltInIconIndex {
        Invalid,
        RedPin,
        GreenPin,
        BluePin,
        PurplePin,
        OrangePin,
        YellowPin,
        Alert,
        Archery,
        Atm,
        Atv,
        Beach,
        Biking,
        Boating,
        BoatLaunch,
        Canoeing,
        Climbing,
        FirstAid,
        Fishing,
        Food,
        Golfing,
        Hiking,
        HorsebackRiding,
        Hunting,
        Information,
        Motorcycling,
        Parking,
        Picnic_area,
        Poi,
        Rangers,
        Shop,
        Skiing,
        Snowmobiling,
        Snowshoeing,
        Stargazing,
        Swimming,
        Telephone,
        Trash,
        Walking,
        Washroom,
        Water,
        Wheelchair_accessible,
        Wifi,
        Wildlife,
        XCountrySkiing
    }

    /**
     * Null until the first getBuiltInIconSets call, then a list of (localized set name,
     * index-to-entry map) pairs, with the pin set first and the recreational set second. Set order
     * matters because getBuiltInIcon takes the first set containing an index.
     */
    private static ArrayList<Pair<String, HashMap<BuiltInIconIndex, BuiltInIcon>>> sBuiltInIconSets;

    /**
     * Generated by OrmLite on insert, so an unsaved instance keeps 0.
     */
    @DatabaseField(columnName = ID_COLUMN_NAME, generatedId = true)
    public int id;
    @DatabaseField(columnName = NAME_COLUMN_NAME)
    public String name;
    /**
     * Path of an image on disk. createBitmap reads it only when resourceId is null or empty, and
     * getPlacemarkForFilePath uses it as a lookup key.
     */
    @DatabaseField(columnName = ICON_FILE_COLUMN_NAME)
    public String iconFile;
    /**
     * Source URL of the icon, the lookup key for getPlacemarkIconForUrl.
     */
    @DatabaseField(columnName = URL_COLUMN_NAME)
    public String url;
    @DatabaseField(columnName = HOTSPOT_X_COLUMN_NAME)
    public float hotspotX;
    @DatabaseField(columnName = HOTSPOT_Y_COLUMN_NAME)
    public float hotspotY;
    @DatabaseField(columnName = SCALE_DYNAMICALLY_COLUMN_NAME)
    public boolean scaleDynamically;
    /**
     * Name of a drawable resolved at runtime through getIdentifier. For built-in rows it is also
     * the key that matches a row back to its catalog entry.
     */
    @DatabaseField(columnName = "resourceId")
    public String resourceId;
    @DatabaseField(columnName = IS_BUILT_IN_COLUMN_NAME)
    public boolean isBuiltIn;


    /**
     * Callers all receive the same cached list instance, so changes to it affect every later
     * lookup and seeding pass.
     */
    public static ArrayList<Pair<String, HashMap<BuiltInIconIndex, BuiltInIcon>>> getBuiltInIconSets() {
        if (sBuiltInIconSets == null) {
            createBuiltInIconSets(AllabexMaps.getAppContext());
        }

        return sBuiltInIconSets;
    }

    /**
     * Display names come from context.getString at first build and stay cached, so a later locale
     * change does not relabel them. The null check makes repeated calls no-ops.
     */
    private static void createBuiltInIconSets(Context context) {
        if (sBuiltInIconSets != null) {      // sets should only be initiated once
            return;
        }
        sBuiltInIconSets = new ArrayList<Pair<String, HashMap<BuiltInIconIndex, BuiltInIcon>>>();

        HashMap<BuiltInIconIndex, BuiltInIcon> builtInIcons = new HashMap<BuiltInIconIndex, BuiltInIcon>();
        // All six pins share one hotspot pair, unlike the recreational symbols, which use the
        // centered default.
        builtInIcons.put(BuiltInIconIndex.BluePin, new BuiltInIcon(context.getString(R.string.blue_pin), "blue_pin", 0.32258064f, 0.9230769f));
        builtInIcons.put(BuiltInIconIndex.GreenPin, new BuiltInIcon(context.getString(R.string.green_pin), "green_pin", 0.32258064f, 0.9230769f));
        builtInIcons.put(BuiltInIconIndex.RedPin, new BuiltInIcon(context.getString(R.string.red_pin), "red_pin", 0.32258064f, 0.9230769f));
        builtInIcons.put(BuiltInIconIndex.PurplePin, new BuiltInIcon(context.getString(R.string.purple_pin), "purple_pin", 0.32258064f, 0.9230769f));
        builtInIcons.put(BuiltInIconIndex.YellowPin, new BuiltInIcon(context.getString(R.string.yellow_pin), "yellow_pin", 0.32258064f, 0.9230769f));
        builtInIcons.put(BuiltInIconIndex.OrangePin, new BuiltInIcon(context.getString(R.string.orange_pin), "orange_pin", 0.32258064f, 0.9230769f));

        String symbolSetName = context.getString(R.string.allabex_maps_symbols);
        // The localized set name is the first element of each pair; the map is the second, which
        // lookups read as iconSet.second.
        sBuiltInIconSets.add(new Pair<String, HashMap<BuiltInIconIndex, BuiltInIcon>>(symbolSetName, builtInIcons));


        HashMap<BuiltInIconIndex, BuiltInIcon> builtInRecIcons = new HashMap<BuiltInIconIndex, BuiltInIcon>();
        builtInRecIcons.put(BuiltInIconIndex.Alert, new BuiltInIcon(context.getString(R.string.alert), "alert"));
        builtInRecIcons.put(BuiltInIconIndex.Archery, new BuiltInIcon(context.getString(R.string.archery), "archery"));
        builtInRecIcons.put(BuiltInIconIndex.Atm, new BuiltInIcon(context.getString(R.string.atm), "atm"));
        builtInRecIcons.put(BuiltInIconIndex.Atv, new BuiltInIcon(context.getString(R.string.atv), "atv"));
        builtInRecIcons.put(BuiltInIconIndex.Beach, new BuiltInIcon(context.getString(R.string.beach), "beach"));
        builtInRecIcons.put(BuiltInIconIndex.Biking, new BuiltInIcon(context.getString(R.string.biking), "biking"));
        builtInRecIcons.put(BuiltInIconIndex.Boating, new BuiltInIcon(context.getString(R.string.boating), "boating"));
        builtInRecIcons.put(BuiltInIconIndex.BoatLaunch, new BuiltInIcon(context.getString(R.string.boat_launch), "boat_launch"));
        builtInRecIcons.put(BuiltInIconIndex.Canoeing, new BuiltInIcon(context.getString(R.string.canoeing), "canoeing"));
        builtInRecIcons.put(BuiltInIconIndex.Climbing, new BuiltInIcon(context.getString(R.string.climbing), "climbing"));
        builtInRecIcons.put(BuiltInIconIndex.FirstAid, new BuiltInIcon(context.getString(R.string.first_aid), "first_aid"));
        builtInRecIcons.put(BuiltInIconIndex.Fishing, new BuiltInIcon(context.getString(R.string.fishing), "fishing"));
        builtInRecIcons.put(BuiltInIconIndex.Food, new BuiltInIcon(context.getString(R.string.food), "food"));
        builtInRecIcons.put(BuiltInIconIndex.Golfing, new BuiltInIcon(context.getString(R.string.golfing), "golfing"));
        builtInRecIcons.put(BuiltInIconIndex.Hiking, new BuiltInIcon(context.getString(R.string.hiking), "hiking"));
        builtInRecIcons.put(BuiltInIconIndex.HorsebackRiding, new BuiltInIcon(context.getString(R.string.horseback_riding), "horseback_riding"));
        builtInRecIcons.put(BuiltInIconIndex.Hunting, new BuiltInIcon(context.getString(R.string.hunting), "hunting"));
        builtInRecIcons.put(BuiltInIconIndex.Information, new BuiltInIcon(context.getString(R.string.information), "information"));
        builtInRecIcons.put(BuiltInIconIndex.Motorcycling, new BuiltInIcon(context.getString(R.string.motorcycling), "motorcycling"));
        builtInRecIcons.put(BuiltInIconIndex.Parking, new BuiltInIcon(context.getString(R.string.parking), "parking"));
        builtInRecIcons.put(BuiltInIconIndex.Picnic_area, new BuiltInIcon(context.getString(R.string.picnic_area), "picnic_area"));
        builtInRecIcons.put(BuiltInIconIndex.Poi, new BuiltInIcon(context.getString(R.string.poi), "poi"));
        builtInRecIcons.put(BuiltInIconIndex.Rangers, new BuiltInIcon(context.getString(R.string.rangers), "rangers"));
        builtInRecIcons.put(BuiltInIconIndex.Shop, new BuiltInIcon(context.getString(R.string.shop), "shop"));
        builtInRecIcons.put(BuiltInIconIndex.Skiing, new BuiltInIcon(context.getString(R.string.skiing), "skiing"));
        builtInRecIcons.put(BuiltInIconIndex.Snowmobiling, new BuiltInIcon(context.getString(R.string.snowmobiling), "snowmobiling"));
        builtInRecIcons.put(BuiltInIconIndex.Snowshoeing, new BuiltInIcon(context.getString(R.string.snowshoeing), "snowshoeing"));
        builtInRecIcons.put(BuiltInIconIndex.Stargazing, new BuiltInIcon(context.getString(R.string.stargazing), "stargazing"));
        builtInRecIcons.put(BuiltInIconIndex.Swimming, new BuiltInIcon(context.getString(R.string.swimming), "swimming"));
        builtInRecIcons.put(BuiltInIconIndex.Telephone, new BuiltInIcon(context.getString(R.string.telephone), "telephone"));
        builtInRecIcons.put(BuiltInIconIndex.Trash, new BuiltInIcon(context.getString(R.string.trash), "trash"));
        builtInRecIcons.put(BuiltInIconIndex.Walking, new BuiltInIcon(context.getString(R.string.walking), "walking"));
        builtInRecIcons.put(BuiltInIconIndex.Washroom, new BuiltInIcon(context.getString(R.string.washroom), "washroom"));
        builtInRecIcons.put(BuiltInIconIndex.Water, new BuiltInIcon(context.getString(R.string.water), "water"));
        builtInRecIcons.put(BuiltInIconIndex.Wheelchair_accessible, new BuiltInIcon(context.getString(R.string.wheelchair_accessible), "wheelchair_accessible"));
        builtInRecIcons.put(BuiltInIconIndex.Wifi, new BuiltInIcon(context.getString(R.string.wifi), "wifi"));
        builtInRecIcons.put(BuiltInIconIndex.Wildlife, new BuiltInIcon(context.getString(R.string.wildlife), "wildlife"));
        builtInRecIcons.put(BuiltInIconIndex.XCountrySkiing, new BuiltInIcon(context.getString(R.string.x_country_skiing), "x_country_skiing"));
        String recSymbolSetName = context.getString(R.string.allabex_maps_rec_symbols);
        sBuiltInIconSets.add(new Pair<String, HashMap<BuiltInIconIndex, BuiltInIcon>>(recSymbolSetName, builtInRecIcons));

    }

    /**
     * Returns whatever DatabaseHelper.create returns, so callers should keep the returned object
     * rather than the argument.
     */
    public static PlacemarkIcon create(PlacemarkIcon placemarkIcon) {
        return DatabaseHelper.create(placemarkIcon);
    }

    /**
     * Leaves every field at its Java default: resourceId null, isBuiltIn false, hotspot 0, 0.
     */
    public PlacemarkIcon() {
        // nothing to do here, this constructor is used by OrmLite
    }

    /**
     * resourceId stays null, so createBitmap will take the file path for icons built this way.
     */
    public PlacemarkIcon(boolean isBuiltIn, String name, String iconFile, String url, boolean scaleDynamically) {
        this(isBuiltIn, name, iconFile, url, scaleDynamically, 0.5f, 0.5f);
    }

    public PlacemarkIcon(boolean isBuiltIn, String name, String iconFile, String url, boolean scaleDynamically, float hotspotX, float hotspotY) {
        this.isBuiltIn = isBuiltIn;
        this.name = name;
        this.iconFile = iconFile;
        this.url = url;
        this.hotspotY = hotspotY;
        this.hotspotX = hotspotX;
        this.scaleDynamically = scaleDynamically;
    }

    /**
     * Returns the icon stored for the file path, creating and storing a new one if there is none.
     */
    public static PlacemarkIcon createPlacemarkIconFromFile(String iconName, String iconUrl, String filePath, boolean scaleDynamically) {
        // Deduplicates by file path: if a row already has this iconFile, it is returned unchanged
        // and the name, URL and scale flag passed in are ignored. For example, importing the same
        // path twice as "Camp" and then "Tent" yields the row named "Camp" both times.
        PlacemarkIcon icon = PlacemarkIcon.getPlacemarkForFilePath(filePath);
        if (icon == null) {
            icon = new PlacemarkIcon(false, iconName, filePath, iconUrl, scaleDynamically);
            return PlacemarkIcon.create(icon);
        }

        return icon;
    }

    /**
     * Equality depends on the database id alone, so two unsaved icons (both id 0) compare equal
     * whatever their other fields.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof PlacemarkIcon) {
            PlacemarkIcon otherIcon = (PlacemarkIcon)other;
            if (this.id == otherIcon.id) {
                return true;
            }
        }

        return false;
    }

    static PlacemarkIcon getIconForId(int id) {
        return DatabaseHelper.getForId(PlacemarkIcon.class, id);
    }

    @NonNull
    private static Bitmap createBitmapFromResource(Context context, String resource) {
        Resources resources = context.getResources();

        int resId = resources.getIdentifier(resource, "drawable", context.getPackageName());
        if (resId == 0) {
            resId = resources.getIdentifier("red_pin", "drawable", context.getPackageName());
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, resId);
        return bitmapDrawable.getBitmap();
    }

    @Nullable
    private static Bitmap createBitmapFromFile(String filePath) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "createBackgroundBitmapJpegMap", oom);
        }
        return bitmap;
    }

    /**
     * A non-empty resourceId takes precedence even when iconFile is also set. A file that decodes
     * to null or to a zero-width or zero-height bitmap falls back to the red pin drawable, so the
     * result comes from either a drawable or a decoded file.
     */
    public Bitmap createBitmap() {
        Bitmap bitmap;

        if (resourceId != null && !resourceId.isEmpty()) {
            bitmap = createBitmapFromResource(AllabexMaps.getAppContext(), resourceId);
        } else {
            bitmap = createBitmapFromFile(this.iconFile);
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                Log.e(TAG, "Could not generate icon from file, using red pin as default");
                bitmap = createBitmapFromResource(AllabexMaps.getAppContext(), "red_pin");
            }
        }

        return bitmap;
    }

    /**
     * Returns the first row whose iconFile equals the path, or null when the helper returns null
     * or no rows.
     */
    public static PlacemarkIcon getPlacemarkForFilePath(String filePath) {
        List<PlacemarkIcon> result = DatabaseHelper.getForFieldEq(PlacemarkIcon.class, ICON_FILE_COLUMN_NAME, filePath);
        if (result == null || result.isEmpty()) {
            return null;
        }

        return result.get(0);
    }

    /**
     * Builds an unsaved row from a catalog entry; iconFile and url stay null and scaleDynamically
     * stays false, so createBitmap always takes the resource branch for it.
     */
    private static PlacemarkIcon newBuiltInIcon(BuiltInIcon builtInIcon) {
        PlacemarkIcon dbIcon = new PlacemarkIcon();
        dbIcon.name = builtInIcon.displayName;
        dbIcon.hotspotX = builtInIcon.hotspotX;
        dbIcon.hotspotY = builtInIcon.hotspotY;
        dbIcon.resourceId = builtInIcon.resourceId;
        dbIcon.isBuiltIn = true;
        return dbIcon;
    }

    /**
     * Matching is by resourceId alone; only the first matching row is returned, and null means the
     * catalog entry has not been seeded yet. builtInIcon must be non-null, since its resourceId is
     * read directly.
     */
    private static PlacemarkIcon getBuiltInIcon(BuiltInIcon builtInIcon) {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put(IS_BUILT_IN_COLUMN_NAME, true);
        fields.put(RESOURCE_ID_COLUMN_NAME, builtInIcon.resourceId);
        fields.put(NAME_COLUMN_NAME, builtInIcon.displayName);

        List<PlacemarkIcon> result = DatabaseHelper.getForFieldEq(PlacemarkIcon.class, RESOURCE_ID_COLUMN_NAME, builtInIcon.resourceId);
        if (result == null || result.size() <= 0) {
            return null;
        }
        return result.get(0);
    }

    /**
     * Searches the sets in list order and stops at the first map containing the index. The result
     * still goes through the database, so this returns null until createBuiltInIcons has stored
     * the matching row.
     */
    public static PlacemarkIcon getBuiltInIcon(BuiltInIconIndex iconIndex) {
        BuiltInIcon icon = null;

        if (iconIndex == BuiltInIconIndex.Invalid) {
            Log.e(TAG, "getBuiltInIcon: invalid built in icon index, using red pin instead.");
            iconIndex = BuiltInIconIndex.RedPin;
        }

        for (Pair<String, HashMap<BuiltInIconIndex, BuiltInIcon>> iconSet: getBuiltInIconSets()) {
            icon = iconSet.second.get(iconIndex);
            if (icon != null) {
                break;
            }
        }

        return getBuiltInIcon(icon);
    }

    /**
     * Each catalog entry is inserted only if no row with its resourceId exists yet, so running
     * this again adds only missing entries and makes no duplicates. A SQLException stops the
     * remaining inserts and is reported rather than rethrown.
     */
    static void createBuiltInIcons(DatabaseHelper helper) {
        Dao<PlacemarkIcon, Integer> iconDao;
        try {
            iconDao = helper.getDao(PlacemarkIcon.class);

            for (Pair<String, HashMap<BuiltInIconIndex, BuiltInIcon>> iconSet: getBuiltInIconSets()) {
                for (Map.Entry<BuiltInIconIndex, BuiltInIcon> builtInIcon : iconSet.second.entrySet()) {
                    if (getBuiltInIcon(builtInIcon.getValue()) == null) {
                        PlacemarkIcon dbIcon = newBuiltInIcon(builtInIcon.getValue());
                        iconDao.create(dbIcon);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            UsageReporting.reportNonFatalExceptionSilently(e);
        }
    }

    /**
     * Reverse lookup from a row to its enum constant by case-insensitive resourceId comparison.
     * Every entry in every set is scanned without breaking, so a later match overwrites an earlier
     * one. A null resourceId matches nothing, because equalsIgnoreCase(null) is false, and yields
     * Invalid.
     */
    public BuiltInIconIndex getBuiltInIndex() {
        BuiltInIconIndex index = BuiltInIconIndex.Invalid;

        if (!this.isBuiltIn) {
            return index;
        }

        for (Pair<String, HashMap<BuiltInIconIndex, BuiltInIcon>> iconSet: getBuiltInIconSets()) {
            for (Map.Entry<BuiltInIconIndex, BuiltInIcon> builtInIcon : iconSet.second.entrySet()) {
                if (builtInIcon.getValue().resourceId.equalsIgnoreCase(this.resourceId)) {
                    index = builtInIcon.getKey();
                }
            }
        }
        return index;
    }

    /**
     * Dependent records go first: symbol-set entries and recent-use entries for this icon are
     * deleted. Placemarks that used it are moved to the default icon and saved, and the icon row
     * is removed last.
     */
    @Override
    public void delete() {
        SymbolSetIcon.deleteEntriesForPlacemarkIcon(this);
        RecentlyUsedIcon.deleteIcon(this);

        List<Placemark> placemarksWithDeletedIcon = Placemark.getPlacemarksWithIcon(this);
        if (placemarksWithDeletedIcon != null) {
            for (Placemark placemark: placemarksWithDeletedIcon) {
                placemark.icon = defaultIcon();
                placemark.update();
            }
        }

        DatabaseHelper.delete(this);
    }

    /**
     * Resolves to the stored red pin row, so it is null before built-in icons are seeded.
     */
    public static PlacemarkIcon defaultIcon() {
        return PlacemarkIcon.getBuiltInIcon(BuiltInIconIndex.RedPin);
    }

    public static List<PlacemarkIcon> getAllPlacemarkIcons() {
        return DatabaseHelper.getAll(PlacemarkIcon.class);
    }
    /**
     * Gives an empty list, never null, when the application instance or its database helper is
     * missing or the query fails. Otherwise the rows with the given flag come back sorted by name
     * in ascending order.
     */
    public static List<PlacemarkIcon> getAllIconsByBuiltInStatus(boolean isBuiltIn) {
        List<PlacemarkIcon> icons = new ArrayList<>();
        AllabexMapsBaseApplication allabexMapsBaseApplication = AllabexMaps.getCurrentInstance();
        if (allabexMapsBaseApplication == null) {
            return (icons);
        }

        DatabaseHelper helper = allabexMapsBaseApplication.getDBHelper();
        if (helper == null) {
            return(icons);
        }

        try {
            Dao<PlacemarkIcon, Integer> dao = helper.getDao(PlacemarkIcon.class);
            QueryBuilder<PlacemarkIcon, Integer> qb = dao.queryBuilder();
            qb.where().eq(IS_BUILT_IN_COLUMN_NAME, isBuiltIn);
            qb.orderBy(NAME_COLUMN_NAME, true);
            icons = dao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "Could not retrieve icons by builtIn Status");
            UsageReporting.reportNonFatalExceptionSilently(e);
        }

        return icons;
    }

    /**
     * Only computes a target path: the last segment of the URL path inside the private "map_icons"
     * directory. Nothing is downloaded or checked for existence. For example, a URL whose path is
     * /a/b/flag.png maps to map_icons/flag.png, so two URLs ending in the same file name share one
     * local file.
     */
    public static File getLocalFileForIconFromUrl(URL iconUrl) {
        AllabexMapsBaseApplication allabexMapsBaseApplication = AllabexMaps.getCurrentInstance();
        if (allabexMapsBaseApplication == null) {
            return null;
        }

        File iconDirectory = allabexMapsBaseApplication.getDir("map_icons", Context.MODE_PRIVATE);
        if (iconDirectory != null && !iconDirectory.exists()) {
            if (!iconDirectory.mkdir()) {
                Log.e(TAG, "getLocalFileForIconFromUrl: failed to create icon directory");
            }
        }
        File iconFile = new File(iconDirectory, new File(iconUrl.getPath()).getName());

        return iconFile;
    }

    /**
     * First row whose url column equals the string, or null if none.
     */
    public static PlacemarkIcon getPlacemarkIconForUrl(String iconUrl) {
        List<PlacemarkIcon> result = DatabaseHelper.getForFieldEq(PlacemarkIcon.class, URL_COLUMN_NAME, iconUrl);
        if (result == null || result.isEmpty()) {
            return null;
        }

        return result.get(0);
    }

    /**
     * The target name is the MD5 checksum of the file contents joined to the original name with an
     * underscore. The same content under the same name therefore always maps to the same file,
     * while different contents named icon.png get different targets. A copy failure is only
     * logged, and the target File is returned anyway, so it may not exist on disk.
     */
    public static File moveIconFileToIconFolder(File srcIconFile) {
        AllabexMapsBaseApplication allabexMapsBaseApplication = AllabexMaps.getCurrentInstance();
        if (allabexMapsBaseApplication == null) {
            return null;
        }

        String iconFileName = FileUtils.getMD5ChecksumForFile(srcIconFile) + "_" + srcIconFile.getName();
        File iconDirectory = allabexMapsBaseApplication.getDir("map_icons", Context.MODE_PRIVATE);
        File iconFile = new File(iconDirectory, iconFileName);
        try {
            FileUtils.copyFile(srcIconFile, iconFile, false);
        } catch (IOException e) {
            Log.e(TAG, "could not move icon to destination forlder: " + e.getMessage());
        }

        return iconFile;
    }

    /**
     * Returns the display name, which may be null for rows stored without one.
     */
    @Override
    public String toString() {
        return name;
    }
}

/*
 * Links a map image to real-world coordinates through a native transformer handle created from
 * either a ".ref" file or an image with a ".aux.xml" sidecar. createForFile checks the inputs,
 * builds the handle and returns null on any failure. The instance methods then pass that handle to
 * JNI calls that convert between map points, WGS84 locations, formatted coordinate strings, WKT
 * and north offset. For ref-file transformers, map points are halved before they go to native code
 * and doubled when they come back. A static default coordinate format is loaded from shared
 * preferences when the class loads and written back whenever it is changed.
 */
package com.Allabex.Location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.JniCallback;
import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.Allabex.Utilities.TiledMapUtils;

import java.io.File;
import java.util.Locale;

/**
 * Georeferencing is the class that allows conversion from a Map Point to
 * a Location. This uses a Transformer object
 */
@JniCallback
public class Georeferencing {

    /**
     * Shared by every instance. It stays null if no app context exists when the class loads, and
     * is set by setDefaultCoordinateFormat.
     */
    private static CoordinateFormat defaultCoordinateFormat;
    /**
     * Guards startStdErrLogging so that only one native stderr-reading thread is started.
     */
    private static boolean stdErrLoggingStarted = false;
    /**
     * Native handle returned by the jniCreate calls; 0 means no transformer. Every conversion
     * method passes it unchanged to native code.
     */
    private long transformerRef = 0;
    /**
     * When true, native code works at half the map point scale, so coordinates are halved going in
     * and doubled coming out.
     */
    private boolean usesRefFile = false;

    /**
     * Lazily computed north offset in degrees; null until northOffsetInDegrees first runs.
     */
    private Float northOffset = null;
    public static final String ALLABEX_GEOREFERENCING = "Allabex_Georeferencing";

    /**
     * Private so that callers go through createForFile, which rejects a zero handle. The file type
     * is chosen by extension alone.
     */
    private Georeferencing(String filePath) {
        if (Georeferencing.isRefFile(filePath)) {
            transformerRef = jniCreateTransformerFromRefFile(filePath);
            usesRefFile = true;
        } else {
            transformerRef = jniCreateTransformer(filePath);
        }
    }

    /**
     * Rounds the heading to the nearest of eight 45-degree sectors. For example, 100 gives
     * int(2.22 + 0.5) = 2, so "100° " plus the E string; 350 gives int(7.78 + 0.5) = 8, and % 8
     * wraps that to 0, which is N.
     */
    public static String headingToString(Context context, float heading) {
        int cardinalIndex = (int)(((heading / 45.0f) + 0.5)) % 8;
        String[] directions = new String[] { context.getString(R.string.n),
                                             context.getString(R.string.ne),
                                             context.getString(R.string.e),
                                             context.getString(R.string.se),
                                             context.getString(R.string.s),
                                             context.getString(R.string.sw),
                                             context.getString(R.string.w),
                                             context.getString(R.string.nw) };

        // The number shown is the heading truncated to whole degrees, not rounded.
        return String.format(Locale.getDefault(), "%d° %s", (int)heading, directions[cardinalIndex]);
    }

    /**
     * Returns null, with a log line, for a null path, a missing file, a missing sidecar or a
     * failed native create.
     */
    public static Georeferencing createForFile(String filePath) {

        if (filePath == null) {
            Log.e("Georeferencing", "Failed to create referencing: File Path is null");
            return null;
        }

        File file = new File(filePath);

        if (!file.exists()) {
            Log.e("Georeferencing", "Failed to create referencing: reference file does not exist");
            return null;
        }

        // A non-ref file such as "map.jpg" needs "map.jpg.aux.xml" next to it before a transformer
        // is attempted.
        if (!Georeferencing.isRefFile(filePath)) {
            File auxFile = new File(filePath + ".aux.xml");

            if (!auxFile.exists()) {
                Log.e("Georeferencing", "Failed to create referencing: aux reference file does not exist");
                return null;
            }
        }

        Georeferencing georeferencing = new Georeferencing(filePath);

        // A zero handle means native creation failed, so the half-built object is dropped rather
        // than returned.
        if (0 == georeferencing.transformerRef)
        {
            Log.e("Georeferencing", "Failed to create referencing: no transformer");
            return null;
        }

        return georeferencing;
    }

    /**
     * Tiled maps use their ref file path from TiledMapUtils, and other maps use their JPEG file. A
     * null path from either branch ends up as null through createForFile.
     */
    static Georeferencing createForMap(Map map) {

        String refFilePath;

        if (TiledMapUtils.IsTiledMap(map)) {
            refFilePath = TiledMapUtils.GetPathToRefFile(map);
        } else {
            AllabexMapsBaseApplication allabexApp
                    = AllabexMaps.getCurrentInstance();

            if (map.fileName == null)
            {
                return null;
            }

            File file = allabexApp.getMapDataManager().getJPEGFileForMap(map);
            refFilePath = file.getPath();
        }

        return createForFile(refFilePath);
    }

    public static synchronized void intializeGDAL() {
        jniInitializeGDAL();
    }

    /**
     * Case-insensitive with a fixed locale, so "MAP.REF" matches on any device locale.
     */
    private static boolean isRefFile(String refFile) {
        return refFile.toLowerCase(Locale.ENGLISH).endsWith(".ref");
    }

    /**
     * Releases the native transformer and zeroes the handle, so GetTransformerRef reports 0
     * afterwards.
     */
    public void dispose() {
        jniDisposeTransformer(transformerRef);
        transformerRef = 0;
    }

    public long GetTransformerRef() {
        return transformerRef;
    }

    /**
     * NaN or infinite coordinates return null without a native call. A successful result holds
     * latitude in slot 0 and longitude in slot 1.
     */
    public Location convertMapPointToLocation(MapPoint mapPoint) {

        if (Double.isInfinite(mapPoint.x) ||
                Double.isInfinite(mapPoint.y) ||
                Double.isNaN(mapPoint.x) ||
                Double.isNaN(mapPoint.y)) {
            return null;
        }

        double x = (usesRefFile) ? mapPoint.x / 2 : mapPoint.x;
        double y = (usesRefFile) ? mapPoint.y / 2 : mapPoint.y;

        double[] location = new double[2];

        if (jniConvertMapPointToWgs84(transformerRef, x, y, location)) {
            Location loc = new Location(ALLABEX_GEOREFERENCING);
            loc.setLatitude(location[0]);
            loc.setLongitude(location[1]);
            return loc;
        } else {
            return null;
        }
    }

    /**
     * The native output is [x, y] in transformer scale and is doubled for ref files to match the
     * map point scale.
     */
    public MapPoint convertLocationToMapPoint(Location loc) {
        double[] pt = new double[2];

        if (jniConvertWgs84ToMapPoint(transformerRef, loc.getLatitude(), loc.getLongitude(), pt)) {
            double x = pt[0];
            double y = pt[1];

            if (usesRefFile) {
                x *= 2;
                y *= 2;
            }

            return new MapPoint(x, y);
        } else {
            return null;
        }
    }

    /**
     * Passes straight through to native code with no ref-file scaling, unlike the map point
     * conversions.
     */
    public boolean ConvertWgs84ToNorthingEasting (double lat, double lon, double[] easting) {
        return jniConvertWgs84ToNorthingEasting(transformerRef, lat, lon, easting);
    }

    /**
     * Same conversion and scaling as convertLocationToMapPoint, but reading latitude and longitude
     * from a Vertex.
     */
    public MapPoint convertVertexToMapPoint(Vertex vertex)
    {
        double[] mapPtDouble = new double[2];

        if (jniConvertWgs84ToMapPoint(transformerRef, vertex.getLatitude(), vertex.getLongitude(),
                mapPtDouble)) {
            double x = mapPtDouble[0];
            double y = mapPtDouble[1];

            if (usesRefFile) {
                x *= 2;
                y *= 2;
            }

            return new MapPoint(x, y);
        } else {
            return null;
        }
    }

    /**
     * Convert metres into map points.
     *
     * @param metres the distance in metres.
     * @param loc The location to convert the width based on (Larger latitudes will have smaller values in map points)
     * @return the number of map points for the measurement specified given the location passed in.
     */
    public double pointsFromMetresAtLocation(double metres, Location loc) {
        // A degree of longitude spans fewer metres at larger latitudes (because lines of longitude converge),
        // so the degrees per metre are scaled by 1 / cos(lat in radians)
        double EARTH_RADIUS_METRES = 6367449;
        // At latitude 0, one degree spans about 6367449 × π/180 ≈ 111,133 m. At 60°, cos = 0.5, so
        // a degree spans about 55,566 m and each metre covers twice as many degrees.
        double degreesPerMetre = 1.0 / (Math.cos(loc.getLatitude() * (Math.PI / 180)) * EARTH_RADIUS_METRES * (Math.PI / 180));
        double longStart = loc.getLongitude();
        double latStart = loc.getLatitude();
        double longEnd = loc.getLongitude() + degreesPerMetre * metres;
        double latEnd = loc.getLatitude();

        double[] start = new double[2];
        // Either failed conversion makes the whole result 0 rather than a partial distance.
        if (!jniConvertWgs84ToMapPoint(transformerRef, latStart, longStart, start))
        {
            return 0;
        }

        double[] end = new double[2];
        if (!jniConvertWgs84ToMapPoint(transformerRef, latEnd, longEnd, end))
        {
            return 0;
        }

        // Map points of ref file transformers are doubled
        if (usesRefFile) {
            // Only the x values are scaled, because only the horizontal difference is returned.
            start[0] *= 2;
            end[0] *= 2;
        }

        // The span is measured along x between two points on the same latitude; abs keeps it
        // positive whatever the map's x direction.
        return Math.abs(end[0]-start[0]);
    }

    public String formattedCoordinateFromLocation(Location loc)
    {
        return formattedCoordinateFromLocation(loc, defaultCoordinateFormat);
    }

    /**
     * The enum ordinal is the format code the native formatter receives.
     */
    public String formattedCoordinateFromLocation(Location loc, CoordinateFormat format)
    {
        return jniWgs84ToFormattedCoordinate(transformerRef, loc.getLatitude(), loc.getLongitude(),
                format.ordinal());
    }

    public Location locationFromFormattedCoordinate(String str)
    {
        return locationFromFormattedCoordinate(str, defaultCoordinateFormat);
    }

    public Location locationFromFormattedCoordinate(String str, CoordinateFormat format)
    {
        double[] pt = new double[2];

        // A null string returns null without calling native code; otherwise pt is filled with
        // latitude then longitude.
        if (null != str && jniFormattedCoordinateToWgs84(transformerRef, format.ordinal(), str, pt)) {
            Location loc = new Location(ALLABEX_GEOREFERENCING);
            loc.setLatitude(pt[0]);
            loc.setLongitude(pt[1]);
            return loc;
        } else {
            return null;
        }
    }

    public String getWkt()
    {
        return jniGetWktString(transformerRef);
    }

    public String getGeodeticSystemName()
    {
        return jniGetGeodeticSystemName(transformerRef);
    }

    /**
     * Computed only on the first call, from that call's point. Later calls return the cached value
     * whatever mapPoint is passed. The native result is in radians.
     */
    public float northOffsetInDegrees(MapPoint mapPoint) {

        if (null == northOffset) {
            double x = (usesRefFile) ? mapPoint.x / 2 : mapPoint.x;
            double y = (usesRefFile) ? mapPoint.y / 2 : mapPoint.y;
            northOffset = (float)Math.toDegrees(jniNorthOffset(transformerRef, x, y));
        }

        return northOffset.floatValue();
    }

    public static CoordinateFormat getDefaultCoordinateFormat() {
        return defaultCoordinateFormat;
    }

    /**
     * Updates the in-memory default, then stores its ordinal under the same key the static
     * initializer reads. If no app context exists, the change lasts only for this process.
     */
    public static void setDefaultCoordinateFormat(CoordinateFormat defaultCoordinateFormat) {
        Georeferencing.defaultCoordinateFormat = defaultCoordinateFormat;

        Context context = AllabexMaps.getAppContext();
        if (context != null) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putInt("com.Allabex.Location.Georeferencing.DEFAULT_COORDINATE_FORMAT", Georeferencing.defaultCoordinateFormat.ordinal());
            // apply() writes asynchronously, so the in-memory value is current before the store
            // is.
            editor.apply();
        }
        else
        {
            Log.e("Georeferencing", "Could not save new default coordinate format.  App context is null");
        }
    }

    /**
     * Ordinals are both sent to native code and stored in preferences, so inserting or reordering
     * constants changes what existing stored values and native format codes mean.
     */
    public enum CoordinateFormat {
        eMapGeodeticDegreesSigned,
        eMapGeodeticDegreesNamed,
        eMapGeodeticDMSSigned,
        eMapGeodeticDMSNamed,
        eMapGeodeticDegreesMinutesNamed,
        eMapGeodeticDegreesMinutesSigned,
        eWgs84DegreesSigned,
        eWgs84DegreesNamed,
        eWgs84DMSSigned,
        eWgs84DMSNamed,
        eWgs84DegreesMinutesNamed,
        eWgs84DegreesMinutesSigned,
        eEastingNorthing,
        eMGRS,

        // 6 place precision
        eMapGeodeticDegreesNamed6PlacePrecision,
        eMapGeodeticDegreesSigned6PlacePrecision,

        eWgs84DegreesNamed6PlacePrecision,
        eWgs84DegreesSigned6PlacePrecision
    }

    /**
     * Starts one background thread that runs native jniLogStdErr; the flag stops later calls from
     * starting another.
     */
    public static void startStdErrLogging() {
        if (!stdErrLoggingStarted) {
            Thread stdErrThread = new Thread() {
                @Override
                public void run() {
                    jniLogStdErr();
                }
            };
            stdErrThread.start();
            stdErrLoggingStarted = true;
        }
    }

    private static native long jniCreateTransformer(String fileName);

    private static native long jniCreateTransformerFromRefFile(String refFile);

    private static native void jniDisposeTransformer(long transformerRef);

    private static native boolean jniConvertWgs84ToMapPoint(long transformerRef, double latitude,
                                                            double longitude, double[] mapPoint);

    private static native boolean jniConvertMapPointToWgs84(long transformerRef, double x, double y,
                                                            double[] location);

    private static native boolean jniConvertWgs84ToNorthingEasting(long transformerRef, double latitude,
                                                                   double longitude, double[] point);

    private static native String jniWgs84ToFormattedCoordinate(long transformerRef, double latitude, double longitude,
                                                               int format);

    private static native String jniGetWktString(long transformerRef);

    private static native String jniGetGeodeticSystemName(long transformerRef);

    private static native boolean jniFormattedCoordinateToWgs84(long transformerRef, int format, String str, double[] pt);

    private static native double jniNorthOffset(long transformerRef, double x, double y);

    private static native void jniInitializeGDAL();

    private static native void jniLogStdErr();

    static {
        // A missing preference reads as 0, the first enum constant. A stored ordinal past the end
        // of the enum falls back to eEastingNorthing.
        int selection = 0;

        Context context = AllabexMaps.getAppContext();
        if (context != null) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            selection = defaultPrefs.getInt("com.Allabex.Location.Georeferencing.DEFAULT_COORDINATE_FORMAT", 0);

            if (selection < Georeferencing.CoordinateFormat.values().length) {
                defaultCoordinateFormat = Georeferencing.CoordinateFormat.values()[selection];
            } else {
                defaultCoordinateFormat = CoordinateFormat.eEastingNorthing;
            }
        }
        else
        {
            Log.e("Georeferencing", "Could not initialize default coordinate format from shared preferences.  App context is null");
        }

    }
}

/*
 * Holds the string keys under which app settings and usage flags are kept in the default
 * SharedPreferences, so that every reader and writer uses the same key. Each value equals its
 * constant name, except DISPLAY_CALIBRATION_MESSAGE, which is lower case. Changing a value leaves
 * data saved under the old string unreachable, because lookups then use the new one.
 */
package com.Allabex;

/**
 * Set of keys for the app's Shared Preferences.
 */
public class AllabexMapsPreferences {
    public static final String USE_EXTERNAL_MAP_DIRECTORY = "USE_EXTERNAL_MAP_DIRECTORY";
    public static final String EXTERNAL_MAP_DIRECTORY = "EXTERNAL_MAP_DIRECTORY";

    public static final String IMPORT_DPI = "IMPORT_DPI";
    public static final String IMPORT_GEOFENCE_APPROACH = "IMPORT_GEOFENCE_APPROACH";
    public static final String IMPORT_GEOFENCE_RADIUS = "IMPORT_GEOFENCE_RADIUS";
    public static final String IMPORT_GEOFENCE_RUN_CONTEXT = "IMPORT_GEOFENCE_RUN_CONTEXT";

    public static final String CURRENT_LOCATION_INDICATOR_COLOR = "CURRENT_LOCATION_INDICATOR_COLOR";
    public static final String CROSSHAIR_COLOR_PREF = "CROSSHAIR_COLOR_PREF";
    public static final String SELECTION_COLOR = "SELECTION_COLOR";
    public static final String NAVIGATION_LINE_COLOR = "NAVIGATION_LINE_COLOR";
    public static final String FREE_MAPS_ONLY_PREF = "FREE_MAPS_ONLY_PREF";

    public static final String SYMBOL_LAYOUT_STYLE = "SYMBOL_LAYOUT_STYLE";
    /**
     * Seeded from the system haptic setting in AllabexMaps.onCreate when absent, and rewritten
     * each time that system setting changes.
     */
    public static final String USE_HAPTIC_FEEDBACK = "USE_HAPTIC_FEEDBACK";

    public static final String VERSION_RATED = "VERSION_RATED";

    public static final String GPS_TRACKING_USED = "GPS_TRACKING_USED";
    public static final String DROP_PLACEMARK_USED = "DROP_PLACEMARK_USED";

    public static final String FOREGROUND_TIME = "FOREGROUND_TIME";

    public static final String RATE_US_FIRST_PROMPT_DATE = "RATE_US_FIRST_PROMPT_DATE";
    public static final String RATE_US_SECOND_PROMPT_DATE = "RATE_US_SECOND_PROMPT_DATE";
    public static final String RATE_US_THIRD_PROMPT_DATE = "RATE_US_THIRD_PROMPT_DATE";

    public static final String MAP_LIST_CURRENT_SORT_METHOD = "MAP_LIST_CURRENT_SORT_METHOD";
    public static final String MAP_LIST_CURRENT_FILTER_METHOD = "MAP_LIST_CURRENT_FILTER_METHOD";

    public static final String ACCEPT_LICENSE = "ACCEPT_LICENSE";

    public static final String ALLOW_USAGE_REPORTING = "ALLOW_USAGE_REPORTING";

    public static final String USER_RATED_APP = "USER_RATED_APP";

    public static final String MAP_VIEW_UNLIMITED_FEATURES = "MAP_VIEW_UNLIMITED_FEATURES";

    /**
     * Keeping the deprecated constant defined means code that still names it continues to compile.
     */
    @Deprecated
    public static final String RECENTLY_IMPORTED_KML_FILES = "RECENTLY_IMPORTED_KML_FILES";

    public static final String WARN_ABOUT_DEFAULT_LAYER_MERGE = "WARN_ABOUT_DEFAULT_LAYER_MERGE";

    public static final String NO_COMPASS_WARNING = "NO_COMPASS_WARNING";

    public static final String LEGACY_DATE_TIME_POSITIVE_GMT_EXPORT_FORMAT = "LEGACY_DATE_TIME_POSITIVE_GMT_EXPORT_FORMAT";

    public static final String MEASURE_TOOL_USED = "MEASURE_TOOL_USED";

    public static final String WARNED_ABOUT_LOW_RAM = "WARNED_ABOUT_LOW_RAM";

    public static final String MAP_VIEW_BOTTOM_PANEL = "MAP_VIEW_BOTTOM_PANEL";
    public static final String MAP_VIEW_BOTTOM_PANEL_STATE = "MAP_VIEW_BOTTOM_PANEL_STATE";
    /**
     * The only key whose stored string differs from its constant name. Changing it to upper case
     * would point at a different stored entry.
     */
    public static final String DISPLAY_CALIBRATION_MESSAGE = "display_calibration_message";
    public static final String SHOW_MAXIMUM_FEATURES_WARNING_PREF = "SHOW_MAXIMUM_FEATURES_WARNING_PREF";
    public static final String SHOW_MAXIMUM_GEOFENCES_WARNING_PREF = "SHOW_MAXIMUM_GEOFENCES_WARNING_PREF";
    public static final String SYMBOL_SEARCH_STRING = "SYMBOL_SEARCH_STRING";

    public static final String SHOW_COPY_COORDS_HINT = "SHOW_COPY_COORDS_HINT";

    /**
     * Read in AllabexMaps.attachBaseContext, where a value containing
     * java.lang.UnsatisfiedLinkError selects the crash dialog setup. Once that setup succeeds, the
     * value is overwritten with a blank string.
     */
    public static final String CRASH_EXCEPTION_TYPE = "CRASH_EXCEPTION_TYPE";
}

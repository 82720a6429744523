/*
 * Stores measurement units as rows of one database table, each converting to and from metres (or
 * square metres for area) through conversionFactor and, for the walking-minutes unit, speedFactor.
 * createBuiltInUnits seeds the table, and the static queries read it back by type, short name or
 * id. The chosen default for each type is kept as an id in the app's default shared preferences.
 * The display methods map each built-in unit's shortName to localized resource strings, so the
 * shortName values written at seeding are the keys those lookups depend on.
 * getCustomDistanceUnitInfo builds a separate in-memory list of distance and speed descriptions
 * without touching the database.
 */
package com.Allabex.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Allabex.AllabexMaps;
import com.Allabex.R;
import com.Allabex.Utilities.UnitsUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@DatabaseTable
public class CustomUnit extends BaseModel<Integer>
{
    private static final String ID_COLUMN_NAME = "id";
    private static final String NAME_COLUMN_NAME = "name";
    private static final String DESCRIPTION_COLUMN_NAME = "description";
    private static final String TYPE_COLUMN_NAME = "type";
    private static final String BUILT_IN_COLUMN_NAME = "builtIn";
    private static final String SHORT_NAME_COLUMN_NAME = "shortName";
    private static final String CONVERSION_FACTOR_COLUMN_NAME = "conversionFactor";
    private static final String SPEED_FACTOR_COLUMN_NAME = "speedFactor";

    // preference keys holding the ids of the default units
    private static final String DISTANCE_UNIT_ID = "DistanceMeasureUnitId";
    private static final String AREA_UNIT_ID = "AreaMeasureUnitId";

    /**
     * Assigned by the database on insert; setDefaultUnitForType and delete refer to a unit by this
     * value.
     */
    @DatabaseField(columnName = ID_COLUMN_NAME, generatedId = true)
    public int id;

    @DatabaseField(columnName = NAME_COLUMN_NAME)
    public String name;

    // this field is mostly just used by built in units
    @DatabaseField(columnName = DESCRIPTION_COLUMN_NAME)
    public String description;

    /**
     * For built-in units this is the identity key: the localized name, short name and description
     * are all chosen by comparing it against fixed strings, and getDefaultUnitForType searches by
     * it.
     */
    @DatabaseField(columnName = SHORT_NAME_COLUMN_NAME)
    public String shortName;

    @DatabaseField(columnName = TYPE_COLUMN_NAME)
    public CustomUnitType type;

    @DatabaseField(columnName = BUILT_IN_COLUMN_NAME)
    public boolean builtIn;

    /**
     * Units per metre, or per square metre for area: a metre value is multiplied by it (1000 m ×
     * 0.001 = 1 km), and a unit value is divided by it to get back to metres.
     */
    @DatabaseField(columnName = CONVERSION_FACTOR_COLUMN_NAME)
    public double conversionFactor;

    // For built-in units storing the typical speed for the given unit that is used to convert speed values.
    // For example, if CustomUnit is used to hold 'walking' as a speed/distance value. In that case,
    // the speedfactor will store nominal walking speed in m/s and the units conversions will be m <-> min.
    // This field should only be used to hold special built-in unit values when we neeed to keep track of
    // it's speed as a seperate value from the units conversions.
    @DatabaseField(columnName = SPEED_FACTOR_COLUMN_NAME)
    public double speedFactor;

    public enum CustomUnitType { DISTANCE, AREA }

    /**
     * Immutable description of a unit, with a display name taken from resources and a factor
     * relative to metres; toString returns the name, so a list of these shows the names directly.
     */
    public static class CustomDistanceUnitInfo {
        enum CustomDistanceUnitType {
            eMetresPerSecond,
            eFeetPerSecond,
            eKilometresPerHour,
            eMilesPerHour,
            eFeet,
            eKilometres,
            eMetres,
            eMiles
        }
        CustomDistanceUnitInfo(String name, double scalingFactor, String shortName, CustomDistanceUnitType type) {
            this.name = name;
            this.scalingFactor = scalingFactor;
            this.shortName = shortName;
            this.type = type;
        }

        public String toString() {
            return name;
        }
        public final String name;
        public final double scalingFactor;
        public final String shortName;
        public final CustomDistanceUnitType type;

    }
    /**
     * Builds a new list of eight entries on each call, in a fixed order, with names looked up
     * through the application context. The factors scale metre-based values, e.g. 5 m × 3.2808399
     * ≈ 16.4 ft.
     */
    public static List<CustomDistanceUnitInfo> getCustomDistanceUnitInfo() {
        Context context = AllabexMaps.getAppContext();
        List<CustomDistanceUnitInfo> customUnits = new ArrayList<>();
        customUnits.add(new CustomDistanceUnitInfo(context.getString(R.string.meters_per_sec), 1.0, "m/s",CustomDistanceUnitInfo.CustomDistanceUnitType.eMetresPerSecond));
        customUnits.add(new CustomDistanceUnitInfo(context.getString(R.string.feet_per_sec),3.2808399, "ft/s",CustomDistanceUnitInfo.CustomDistanceUnitType.eFeetPerSecond));
        customUnits.add(new CustomDistanceUnitInfo(context.getString(R.string.kilometres_per_hour), .001, "km/h",CustomDistanceUnitInfo.CustomDistanceUnitType.eKilometresPerHour));
        customUnits.add(new CustomDistanceUnitInfo(context.getString(R.string.miles_per_hour), 0.000621371192, "mi/h",CustomDistanceUnitInfo.CustomDistanceUnitType.eMilesPerHour));
        customUnits.add(new CustomDistanceUnitInfo(context.getString(R.string.feet), 3.2808399, "ft",CustomDistanceUnitInfo.CustomDistanceUnitType.eFeet));
        customUnits.add(new CustomDistanceUnitInfo(context.getString(R.string.kilometres), .001, "km",CustomDistanceUnitInfo.CustomDistanceUnitType.eKilometres));
        customUnits.add(new CustomDistanceUnitInfo(context.getString(R.string.metres), 1.0, "m",CustomDistanceUnitInfo.CustomDistanceUnitType.eMetres));
        customUnits.add(new CustomDistanceUnitInfo(context.getString(R.string.miles), 0.000621371192, "mi",CustomDistanceUnitInfo.CustomDistanceUnitType.eMiles));
        return customUnits;
    }

    /**
     * Inserts fifteen built-in rows, seven distance and eight area, each with a null name and
     * description, so their text comes from the localized lookups. A SQLException is logged and
     * not rethrown, and no unit after the failing insert is created. Each call inserts new rows
     * without checking for existing ones.
     */
    static void createBuiltInUnits(DatabaseHelper databaseHelper) {
        final String METRES = "m";
        final String KILOMETRES = "km";
        final String FEET = "ft";
        final String YARDS = "yd";
        final String MINUTES = "min";
        final String MILES = "mi";
        final String NAUTICAL_MILES = "NM";

        final String SQUARE_METRES = "m\u00B2";
        final String HECTARES = "ha";
        final String SQUARE_KILOMETRES = "km\u00B2";
        final String SQUARE_FEET = "ft\u00B2";
        final String SQUARE_YARDS = "yd\u00B2";
        final String SQUARE_MILES = "mi\u00B2";
        final String ACRES = "ac";
        final String SQUARE_NAUTICAL_MILES = "NM\u00B2";

        // distance units
        try {
            Dao<CustomUnit, Integer> customUnitDao = databaseHelper.getDao(CustomUnit.class);
            customUnitDao.create(newBuiltInUnit(CustomUnitType.DISTANCE, null, null, METRES, 1.0, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.DISTANCE, null, null, KILOMETRES, 0.001, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.DISTANCE, null, null, FEET, 3.2808399, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.DISTANCE, null, null, YARDS, 1.0936133, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.DISTANCE, null, null, MILES, 0.000621371192, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.DISTANCE, null, null, NAUTICAL_MILES, 0.000539956803, 1.0));
            // This assumes that walking at 1.3888889 metres per second (5km/h)
            customUnitDao.create(newBuiltInUnit(CustomUnitType.DISTANCE, null, null, MINUTES, 0.01666667, 1.3888889));

            // area units
            customUnitDao.create(newBuiltInUnit(CustomUnitType.AREA, null, null, SQUARE_METRES, 1.0, 1.0));
            // Area factors are per square metre, e.g. 25,000 m² × 1/10000 = 2.5 ha.
            customUnitDao.create(newBuiltInUnit(CustomUnitType.AREA, null, null, HECTARES, 1.0/10000.0, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.AREA, null, null, SQUARE_KILOMETRES, 1.0/1000000.0, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.AREA, null, null, SQUARE_FEET, 10.7639104, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.AREA, null, null, SQUARE_YARDS, 1.19599005, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.AREA, null, null, ACRES, 0.000247105381, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.AREA, null, null, SQUARE_MILES, 0.000000386102159, 1.0));
            customUnitDao.create(newBuiltInUnit(CustomUnitType.AREA, null, null, SQUARE_NAUTICAL_MILES, 0.000000291553350, 1.0));
        } catch (SQLException e) {
            DatabaseHelper.logSQLException("Exception creating built in units", e);
        }
    }

    /**
     * Every seeded unit is built here, and setting builtIn is what makes the localized getters
     * replace its text.
     */
    private static CustomUnit newBuiltInUnit(CustomUnitType type, String name, String description, String shortName, double conversionFactor, double speedFactor) {
        CustomUnit result = new CustomUnit();
        result.type = type;
        result.name = name;
        result.description = description;
        result.shortName = shortName;
        result.conversionFactor = conversionFactor;
        result.speedFactor = speedFactor;
        result.builtIn = true;
        return result;
    }

    /**
     * Deletes all the given ids through one helper call; delete() passes a single id.
     */
    public static void deleteForIds(List<Integer> ids) {
        DatabaseHelper.deleteIds(CustomUnit.class, ids);
    }

    /**
     * Returns every unit of the type, built-in and user-created alike.
     */
    public static List<CustomUnit> getCustomUnitsForType(CustomUnitType type) {
        return DatabaseHelper.getForFieldEq(CustomUnit.class, TYPE_COLUMN_NAME, type);
    }

    /**
     * Resolves the default in three steps: the id stored under the type's preference key, then the
     * first unit whose shortName is ft or m (squared for area) as UnitsUtils.useImperialUnits
     * decides, then the first unit of the type. It returns null only if all three find nothing.
     */
    public static CustomUnit getDefaultUnitForType(CustomUnitType type) {
        // try hardcoded defaults if preference not set or preference points to invalid unit
        String defaultPreferenceKey = (type == CustomUnitType.DISTANCE) ? DISTANCE_UNIT_ID : AREA_UNIT_ID;
        Context context = AllabexMaps.getAppContext();
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks an unset preference, and any negative stored id is also treated as unset.
        int customUnitId = defaultSharedPrefs.getInt(defaultPreferenceKey, -1);
        CustomUnit customUnit = null;
        if (customUnitId >= 0) {
            customUnit = getUnitById(customUnitId);
        }

        // When the lookup gives null, the stored preference is ignored and the locale fallback
        // runs.
        if (null != customUnit) {
            return customUnit;
        }

        // if that fails, look for a unit that is used appropriately for the locale and type
        boolean localeIsImperial = UnitsUtils.useImperialUnits();
        String shortName;

        if (localeIsImperial) {
            shortName = (type == CustomUnitType.DISTANCE) ? "ft" : "ft" + "\u00B2";
        } else {
            shortName = (type == CustomUnitType.DISTANCE) ? "m" : "m" + "\u00B2";
        }

        // Matches on short name alone; the area names carry the squared sign, so distance and area
        // searches look for different strings.
        List<CustomUnit> units = DatabaseHelper.getForFieldEq(CustomUnit.class, SHORT_NAME_COLUMN_NAME, shortName);
        if (null != units && units.size() > 0) {
            customUnit = units.get(0);
        }

        // if that fails, just grab any unit of the correct type
        if (null == customUnit) {
            units = DatabaseHelper.getForFieldEq(CustomUnit.class, TYPE_COLUMN_NAME, type);
            if (null != units && units.size() > 0) {
                customUnit = units.get(0);
            }

        }

        return customUnit;
    }

    /**
     * Stores the id under the type's key with apply(), which updates the in-memory preferences at
     * once and writes to disk asynchronously. The id is not checked against the table here;
     * getDefaultUnitForType falls back if it does not resolve.
     */
    public static void setDefaultUnitForType(CustomUnitType type, int customUnitId) {
        String defaultPreferenceKey = (type == CustomUnitType.DISTANCE) ? DISTANCE_UNIT_ID : AREA_UNIT_ID;
        Context context = AllabexMaps.getAppContext();
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPrefs.edit();
        editor.putInt(defaultPreferenceKey, customUnitId);
        editor.apply();
    }

    public static CustomUnit getUnitById(int id) {
        return DatabaseHelper.getForId(CustomUnit.class, id);
    }

    /**
     * For built-in units, maps the stored shortName to a localized full name, e.g. "min" gives the
     * walking-minutes string; user units and unmatched short names return the stored name. These
     * constants must match the strings written by createBuiltInUnits or the lookup falls through.
     */
    private String getLocalizedName() {
        final String METRES = "m";
        final String KILOMETRES = "km";
        final String FEET = "ft";
        final String YARDS = "yd";
        final String MINUTES = "min";
        final String MILES = "mi";
        final String NAUTICAL_MILES = "NM";

        final String SQUARE_METRES = "m\u00B2";
        final String HECTARES = "ha";
        final String SQUARE_KILOMETRES = "km\u00B2";
        final String SQUARE_FEET = "ft\u00B2";
        final String SQUARE_YARDS = "yd\u00B2";
        final String SQUARE_MILES = "mi\u00B2";
        final String ACRES = "ac";
        final String SQUARE_NAUTICAL_MILES = "NM\u00B2";

        if (builtIn) {
            Context context = AllabexMaps.getAppContext();

            if (METRES.equals(shortName)) {
                return context.getString(R.string.metres);
            }
            if (KILOMETRES.equals(shortName)) {
                return context.getString(R.string.kilometres);
            }
            if (SQUARE_METRES.equals(shortName)) {
                return context.getString(R.string.metres_squared);
            }
            if (HECTARES.equals(shortName)) {
                return context.getString(R.string.hectares);
            }
            if (SQUARE_KILOMETRES.equals(shortName)) {
                return context.getString(R.string.kilometres_squared);
            }
            if (FEET.equals(shortName)) {
                return context.getString(R.string.feet);
            }
            if (YARDS.equals(shortName)) {
                return context.getString(R.string.yards);
            }
            if (MILES.equals(shortName)) {
                return context.getString(R.string.miles);
            }
            if (NAUTICAL_MILES.equals(shortName)) {
                return context.getString(R.string.nautical_miles);
            }
            if (SQUARE_FEET.equals(shortName)) {
                return context.getString(R.string.feet_squared);
            }
            if (SQUARE_YARDS.equals(shortName)) {
                return context.getString(R.string.yards_squared);
            }
            if (ACRES.equals(shortName)) {
                return context.getString(R.string.acres);
            }
            if (SQUARE_MILES.equals(shortName)) {
                return context.getString(R.string.miles_squared);
            }
            if (SQUARE_NAUTICAL_MILES.equals(shortName)) {
                return context.getString(R.string.nautical_miles_squared);
            }
            if (MINUTES.equals(shortName)) {
                return context.getString(R.string.minutes_walking);
            }
        }

        return name;
    }

    /**
     * Same mapping as getLocalizedName, but to localized abbreviations; a user unit returns its
     * stored shortName, which create sets to an empty string.
     */
    private String getLocalizedShortName() {
        final String METRES = "m";
        final String KILOMETRES = "km";
        final String FEET = "ft";
        final String YARDS = "yd";
        final String MINUTES = "min";
        final String MILES = "mi";
        final String NAUTICAL_MILES = "NM";

        final String SQUARE_METRES = "m\u00B2";
        final String HECTARES = "ha";
        final String SQUARE_KILOMETRES = "km\u00B2";
        final String SQUARE_FEET = "ft\u00B2";
        final String SQUARE_YARDS = "yd\u00B2";
        final String SQUARE_MILES = "mi\u00B2";
        final String ACRES = "ac";
        final String SQUARE_NAUTICAL_MILES = "NM\u00B2";

        if (builtIn) {
            Context context = AllabexMaps.getAppContext();
            if (METRES.equals(shortName)) {
                return context.getString(R.string.m);
            }
            if (KILOMETRES.equals(shortName)) {
                return context.getString(R.string.km);
            }
            if (SQUARE_METRES.equals(shortName)) {
                return context.getString(R.string.m_squared);
            }
            if (HECTARES.equals(shortName)) {
                return context.getString(R.string.ha);
            }
            if (SQUARE_KILOMETRES.equals(shortName)) {
                return context.getString(R.string.km_squared);
            }
            if (FEET.equals(shortName)) {
                return context.getString(R.string.ft);
            }
            if (YARDS.equals(shortName)) {
                return context.getString(R.string.yd);
            }
            if (MILES.equals(shortName)) {
                return context.getString(R.string.mi);
            }
            if (NAUTICAL_MILES.equals(shortName)) {
                return context.getString(R.string.nm);
            }
            if (SQUARE_FEET.equals(shortName)) {
                return context.getString(R.string.ft_squared);
            }
            if (SQUARE_YARDS.equals(shortName)) {
                return context.getString(R.string.yd_squared);
            }
            if (ACRES.equals(shortName)) {
                return context.getString(R.string.ac);
            }
            if (SQUARE_MILES.equals(shortName)) {
                return context.getString(R.string.mi_squared);
            }
            if (SQUARE_NAUTICAL_MILES.equals(shortName)) {
                return context.getString(R.string.nm_squared);
            }
            if (MINUTES.equals(shortName)) {
                return context.getString(R.string.min);
            }
        }
        return shortName;
    }

    /**
     * Only the built-in minutes unit gets a localized description; every other unit returns the
     * stored description, which is null for the other built-ins.
     */
    private String getLocalizedDescription() {
        final String MINUTES = "min";
        if (builtIn) {
            Context context = AllabexMaps.getAppContext();
            if (MINUTES.equals(shortName)) {
                return context.getString(R.string.walking);
            }
        }
        return description;
    }

    /**
     * Joins the display name and the localized short name with " - ".
     */
    public String toString() {
        return String.format("%s - %s", getDisplayName(), getLocalizedShortName());
    }

    /**
     * Converts, then formats with grouping and two decimals in the default locale, e.g. 1234.5 m
     * for the feet unit gives 4,050.20 in an English locale, followed by the localized short name.
     * The description is added in parentheses only when the stored description is non-empty, so
     * seeded units, stored with null, show none.
     */
    public String getDisplayValueForMeters(double distanceMeters) {
        double customUnitDistance = convertFromMeters(distanceMeters);
        String displayName;
        if (null == description || 0 == description.length()) {
            displayName = String.format(Locale.getDefault(), "%1$,.2f %2$s", customUnitDistance, getLocalizedShortName());
        } else {
            displayName = String.format(Locale.getDefault(), "%1$,.2f %2$s (%3$s)", customUnitDistance, getLocalizedShortName(), getLocalizedDescription());
        }
        return displayName;
    }

    /**
     * The localized description is added only for built-in units that have a stored non-empty
     * description; seeded units have null descriptions, so for them this is just the localized
     * name.
     */
    public String getDisplayName() {
        StringBuilder sb = new StringBuilder();
        sb.append(getLocalizedName());
        if (builtIn && (null != description)  && (0 != description.length())) {
            sb.append(" (");
            sb.append(getLocalizedDescription());
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * A unit with speedFactor above 1.0 first turns metres into seconds at that speed and then
     * scales: 1000 m / 1.3888889 = 720 s, × 0.01666667 ≈ 12 min. Every other seeded unit stores
     * 1.0 and takes the plain multiply.
     */
    public double convertFromMeters(double meters) {
        if (this.speedFactor > 1.0) {
            return (meters / speedFactor) * conversionFactor;
        } else {
            return meters * conversionFactor;
        }
    }

    /**
     * Inverse of convertFromMeters: 12 min / 0.01666667 ≈ 720 s, × 1.3888889 ≈ 1000 m. Dividing by
     * conversionFactor requires it to be non-zero.
     */
    public double convertToMeters(double distance) {
        if (speedFactor > 1.0) {
            return (distance / conversionFactor) * speedFactor;
        } else {
            return distance / conversionFactor;
        }
    }

    /**
     * Returns the unrounded value through Double.toString, with no grouping or locale formatting,
     * unlike getDisplayValueForMeters.
     */
    public String getValueForMeters(double meters) {
        return Double.toString(convertFromMeters(meters));
    }

    @Override
    public void delete() {
        // Deletes by this row's generated id through the id-list path.
        deleteForIds(Collections.singletonList(id));
    }

    /**
     * Creates and saves a user distance unit whose description repeats the name and whose
     * shortName is empty; builtIn false keeps the localized getters from replacing its text, and
     * speedFactor 1.0 puts it on the plain multiply path of the conversions.
     */
    public static CustomUnit create(String name) {
        CustomUnit unit = new CustomUnit();
        unit.name = name;
        unit.description = name;
        unit.type = CustomUnitType.DISTANCE;
        unit.builtIn = false;
        unit.shortName = "";
        unit.speedFactor = 1.0;
        return DatabaseHelper.create(unit);
    }
}

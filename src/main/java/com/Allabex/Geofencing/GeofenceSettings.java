/*
 * Reads and writes the default geofence settings used for imports: perimeter radius, run context
 * and approach directions. They are kept under three keys in the app's default SharedPreferences.
 * All methods live on the static Companion object. The getters fall back to fixed defaults when a
 * key is missing. getGeofenceObjectFromImportSettings assembles a Geofence from the same reads
 * that getRadiusDistanceMeters, getRunContext and getApproach do one by one. The two save methods
 * write identical keys, one taking a Geofence and the other taking separate values.
 */
package com.Allabex.Geofencing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.CustomUnit;
import com.Allabex.Model.Geofence;

import java.util.EnumSet;

/**
 * Geofence settings
 *
 */
public final class GeofenceSettings {
    /**
     * Single shared instance through which callers reach every method.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Marker-taking constructor that only delegates to the private one, so it is how the
         * static field above builds the instance.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Geofence getGeofenceObjectFromImportSettings() {
            Geofence geofence = new Geofence();
            geofence.setPerimeterDistanceMeters(
                    getSharedPreferences().getFloat("IMPORT_GEOFENCE_RADIUS",
                    (float) Geofence.Companion.getPerimeterRadiusMetersForNonFeature()));
            // The run context is stored as an enum ordinal and decoded by indexing values(). A
            // stored number outside the range of constants throws ArrayIndexOutOfBoundsException,
            // and reordering the enum changes what old stored values mean.
            geofence.setRunContext(Geofence.ERunContext.values()[
                    getSharedPreferences().getInt("IMPORT_GEOFENCE_RUN_CONTEXT",
                    Geofence.ERunContext.EMapSpecific.ordinal())]);
            // The approach directions are stored as one int built from the ordinals of the chosen
            // types and turned back into a set by getApproachTypeSetFromOrdinal. The default
            // combines the entering and leaving ordinals with bitwise OR.
            geofence.setApproachType(Geofence.Companion.getApproachTypeSetFromOrdinal(
                    getSharedPreferences().getInt("IMPORT_GEOFENCE_APPROACH",
                    Geofence.EApproachType.EEnteringGeofence.ordinal() | Geofence.EApproachType.ELeavingGeofence.ordinal())));
            return geofence;
        }

        /**
         * Each key is written through its own editor and apply(), so the three writes are
         * committed asynchronously and separately rather than as one atomic change.
         */
        public final void saveImportSettingsFromGeofence(Geofence geofence) {
            Intrinsics.checkParameterIsNotNull(geofence, "geofence");
            getSharedPreferences().edit().putInt("IMPORT_GEOFENCE_RUN_CONTEXT", geofence.getRunContext().ordinal()).apply();
            getSharedPreferences().edit()
                    .putInt("IMPORT_GEOFENCE_APPROACH", Geofence.Companion.getApproachTypeOrdinalFromSet(geofence.getApproachTypes()))
                    .apply();
            // The radius is narrowed to float for storage, so a value read back later can differ
            // slightly from the double that was saved.
            getSharedPreferences().edit()
                    .putFloat("IMPORT_GEOFENCE_RADIUS", (float) geofence.getPerimeterDistanceMeters())
                    .apply();
        }

        /**
         * Writes the same three keys as saveImportSettingsFromGeofence, from explicit values; null
         * approach or runContext fails the parameter checks before anything is written.
         */
        public final void saveToPreferences(double radiusMeters, EnumSet<Geofence.EApproachType> approach, Geofence.ERunContext runContext) {
            Intrinsics.checkParameterIsNotNull(approach, "approach");
            Intrinsics.checkParameterIsNotNull(runContext, "runContext");
            getSharedPreferences().edit().putInt("IMPORT_GEOFENCE_RUN_CONTEXT", runContext.ordinal()).apply();
            getSharedPreferences().edit()
                    .putInt("IMPORT_GEOFENCE_APPROACH", Geofence.Companion.getApproachTypeOrdinalFromSet(approach))
                    .apply();
            getSharedPreferences().edit()
                    .putFloat("IMPORT_GEOFENCE_RADIUS", (float) radiusMeters)
                    .apply();
        }

        /**
         * Returns the stored float widened to double, or the non-feature default radius when
         * nothing has been saved.
         */
        public final double getRadiusDistanceMeters() {
            return getSharedPreferences().getFloat("IMPORT_GEOFENCE_RADIUS",
                    (float) Geofence.Companion.getPerimeterRadiusMetersForNonFeature());
        }

        /**
         * Not read from preferences: always the default unit for the DISTANCE unit type.
         */
        public final CustomUnit getRadiusUnits() {
            CustomUnit defaultUnitForType = CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE);
            Intrinsics.checkExpressionValueIsNotNull(defaultUnitForType, "CustomUnit.getDefaultUni\u2026.CustomUnitType.DISTANCE)");
            return defaultUnitForType;
        }

        public final Geofence.ERunContext getRunContext() {
            return Geofence.ERunContext.values()[
                    getSharedPreferences().getInt("IMPORT_GEOFENCE_RUN_CONTEXT",
                    Geofence.ERunContext.EMapSpecific.ordinal())];
        }

        public final EnumSet<Geofence.EApproachType> getApproach() {
            return Geofence.Companion.getApproachTypeSetFromOrdinal(
                    getSharedPreferences().getInt("IMPORT_GEOFENCE_APPROACH",
                    Geofence.EApproachType.EEnteringGeofence.ordinal() | Geofence.EApproachType.ELeavingGeofence.ordinal()));
        }

        /**
         * Looks up the default preferences from the application context on each call, so every
         * read sees the current stored values.
         */
        private static SharedPreferences getSharedPreferences() {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext());
            Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef\u2026enzaMaps.getAppContext())");
            return defaultSharedPreferences;
        }
    }
}

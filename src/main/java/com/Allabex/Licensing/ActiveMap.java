/*
 * Decides which maps count as active for users without a valid license, allowing at most three
 * georeferenced custom maps to be active at once. A single lazily built instance listens for local
 * broadcasts about maps being added, becoming ready or reloading, and about licensing changes, and
 * each one triggers updateActiveMaps. That method marks georeferenced candidates from the database
 * as active until the count reaches three. The static helpers answer per-map activity, report how
 * many slots are left and show a one-time alert to users with more than three custom maps.
 */
package com.Allabex.Licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.AllabexMaps;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

//Class used to handle all interactions between maps, the pro license and map readiness
public class ActiveMap {
    /**
     * Created on the first getInstance call and never replaced, so the broadcast receiver below is
     * registered only once.
     */
    private static ActiveMap instance;
    public final static String ACTIVE_MAPS_REPORTING_CATEGORY="Active Maps";
    public final static String ACTIVE_MAPS_APP_STARTED_WITH_INACTIVE_MAPS="Number of Inactive Maps";
    public final static String ACTIVE_MAPS_APP_MAP_VIEW_LEARN_MORE="Learn More From Map View";
    public final static String ACTIVE_MAPS_APP_ADD_MAP_LEARN_MORE="Learn More From Add Map Screen";
    public final static String ACTIVE_MAPS_APP_ADD_MAP_PROCEED_ANYWAY="Proceeed Anyway From Add Map Screen";

    /**
     * Test applied to each candidate map in updateActiveMaps, where it is bound to
     * isGeoreferenced.
     */
    @FunctionalInterface
    interface IsReferenced {
        boolean check(Map map);
    }
    /**
     * Private so that getInstance is the only way to build the object and its receiver.
     */
    private ActiveMap(){
        //Register for all of the events that may require changing active maps
        BroadcastReceiver bc=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every registered action, whatever its extras, leads to the same full
                // recomputation of active maps.
                updateActiveMaps();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.Allabex.MAP_ADDED");
        intentFilter.addAction("com.Allabex.MAP_READY_TO_VIEW");
        intentFilter.addAction("com.Allabex.MAP_RELOAD_ALL");
        intentFilter.addAction("LICENSING_CHANGED");
        // The local broadcast manager delivers only broadcasts sent inside this app's process,
        // through the application context.
        LocalBroadcastManager.getInstance(AllabexMaps.getAppContext()).registerReceiver(bc, intentFilter);
    }

    /**
     * Synchronized so that two threads calling at the same time cannot build two instances. The
     * first call also runs updateActiveMaps once, so maps are activated before any broadcast
     * arrives.
     */
    public synchronized static ActiveMap getInstance(){
        if(instance==null){
            instance=new ActiveMap();
            instance.updateActiveMaps();
        }
        return instance;
    }

    private static boolean isGeoreferenced(Map map) {
        return hasGeoreferencing(map);
    }

    private static boolean hasGeoreferencing(Map map) {
        return MapGeometry.getInstance().getGeoreferencingForMap(map) != null;
    }

    /**
     * A valid license makes every map active. Otherwise the getting-started map, map-store maps
     * and maps without georeferencing are always active, and only the remaining georeferenced
     * custom maps depend on their stored active flag.
     */
    public static boolean isActive(Map map){
        if(LicensingManager.hasValidLicense())
            return true;
        if (map.isGettingStartedMap || map.isMapStoreMap() || !hasGeoreferencing(map))
            return true;
        else
            return map.active;
    }

    public void updateActiveMaps(){
        // With a valid license the stored active flags are left untouched, because isActive
        // ignores them in that case.
        if(LicensingManager.hasValidLicense()) return;
        Dao<Map,UUID>mapDao;
        try  {
            mapDao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(Map.class);
            IsReferenced referenced = map -> isGeoreferenced(map);
            boolean shouldSendImportLimitAnalyticsEvent = false;
            long numberOfActiveMaps = Map.numberOfActiveMaps(mapDao);
            // Nothing is fetched once three or more maps are already active.
            if(numberOfActiveMaps<3){
                //Find unused maps with geometry
                List<Map> mapList = Map.getActiveMapCandidates(mapDao);
                if (mapList != null) {
                    for (Map m : mapList) {
                        // Candidates without georeferencing are skipped and do not use a slot. For
                        // example, with one map active and candidates A, B, C and D, where only B
                        // lacks georeferencing, A makes two and C makes three, the loop stops, and
                        // D stays inactive.
                        if (referenced.check(m)) {
                            m.active = true;
                            m.update(mapDao);
                            //update the number of active maps
                            numberOfActiveMaps++;
                            //If the number of active maps reaches the free limit of active maps
                            //break out of the loop
                            if (numberOfActiveMaps >= 3) {
                                shouldSendImportLimitAnalyticsEvent = true;
                                break;
                            }
                            else {
                                shouldSendImportLimitAnalyticsEvent = true;
                            }
                        }
                    }
                }
            }
            // The flag is set only if this pass activated at least one map, so the event fires
            // when this pass brings the count to three, not on later passes that find the limit
            // already reached.
            if(shouldSendImportLimitAnalyticsEvent && numberOfActiveMaps >= 3){
                AnalyticEvents.Companion.reportMapImportLimitReached();
            }
        } catch (SQLException e) {
            DatabaseHelper.logSQLException("ActiveMap updateActiveMaps error",e);
        }
    }

    /**
     * Example: one active map leaves 2, and three or more leave 0. A database error also returns
     * 0.
     */
    public static long numberOfActiveMapsRemaining() {
        Dao<Map,UUID>mapDao;
        long activeMapsRemaining;
        try  {
            mapDao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(Map.class);
            if (Map.numberOfActiveMaps(mapDao) > 3)
                return 0;
            activeMapsRemaining = 3 - Map.numberOfActiveMaps(mapDao);
            return activeMapsRemaining;

        } catch (SQLException e) {
            DatabaseHelper.logSQLException("ActiveMap numberOfActiveMapsRemaining error",e);
            return 0;
        }
    }

    public static void showActiveMapsMigrationMessageIfNeeded(Context context) {
        if(LicensingManager.hasValidLicense())
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext());
        String key = "com.Allabex.ACTIVE_MAPS_FIRST_TIME_WARNING_HAS_APPEARED";
        boolean migrationWarningHasAppeared = prefs.getBoolean(key,false);
        if(migrationWarningHasAppeared)
            return;
        // The flag is written before the map count is checked, so the alert is considered only on
        // the first unlicensed call. A user with three or fewer custom maps at that time never
        // sees it later.
        prefs.edit().putBoolean(key,true).apply();
        if(Map.numberOfCustomMaps() > 3){
            LicensingUtils.showProOnlyAlertWithMessage(context.getString(R.string.inactive_map_opened),context, AnalyticEvents.Companion::reportInactiveMapLearnMore);
        }
    }
}

/*
 * Rewrites the stored map store server address preference to the default when it holds one
 * specific old host, compared without regard to case. Any other stored value is left unchanged.
 */
package com.Allabex.Utilities;

import android.preference.PreferenceManager;

import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.MapStoreUtils;

import java.util.Locale;

public class Migration {
	public static void MigrateMapStorePreference() {
		String currentAddress = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext())
				.getString("mapStoreServerAddress", MapStoreUtils.MAP_STORE_SERVER_ADDRESS_DEFAULT)
					.toLowerCase(Locale.US);

		if(currentAddress.equalsIgnoreCase("ms1.mapstore.example")) {
			PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext()).edit()
					.putString("mapStoreServerAddress", MapStoreUtils.MAP_STORE_SERVER_ADDRESS_DEFAULT)
					.apply();
		}
	}
}

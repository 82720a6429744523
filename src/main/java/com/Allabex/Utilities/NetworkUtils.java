/*
 * Reports whether the app has an active network that is connected. It returns false when there is
 * no active network at all.
 */
package com.Allabex.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Allabex.AllabexMaps;

public class NetworkUtils {

	public static boolean isNetworkAvailable() {

		ConnectivityManager mgr = (ConnectivityManager) AllabexMaps.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = mgr.getActiveNetworkInfo();

		return (ni != null && ni.isConnected());
	}

}

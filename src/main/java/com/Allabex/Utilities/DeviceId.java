package com.Allabex.Utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.Allabex.AllabexMaps;

import java.util.UUID;

/**
 * Device identification helpers. Based on UUID.
 *
 */

public class DeviceId
{
  /**
   * Fetch the device Id from preferences, or if not present generate one from Android secure settings
   *
   * @param context - the context to get resources
   * @return string representation of the device uuid.
   */
  @SuppressLint("HardwareIds")
  public static String getDeviceId(Context context)
  {
    // Generated once and stored under "deviceId", so later calls return the same value.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String deviceId = prefs.getString("deviceId", null);

    if (deviceId == null)
    {
      String android_id = null;
      try
      {
        // The app context is used here, not the context argument. Any exception falls back to a
        // random UUID.
        android_id = Settings.Secure.getString(AllabexMaps.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      }
      catch (Exception ignored)
      {
        // just use the random fallback
      }
      // A usable android id is hashed consistently to a UUID, otherwise a random UUID is used
      deviceId = "a-" + (android_id != null && android_id.length() >= 8
                         ? UUID.nameUUIDFromBytes(android_id.getBytes()).toString()
                         : UUID.randomUUID().toString());
      // The "a-" prefix is kept in the stored value. apply() writes asynchronously, but later
      // reads see the value at once.
      prefs.edit().putString("deviceId", deviceId).apply();
    }

    return deviceId;
  }


  /**
   * A null manufacturer or model becomes "unknown". The manufacturer is dropped when the model
   * already starts with it (case-sensitive).
   */
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (manufacturer == null) {
      manufacturer = "unknown";
    }
    if (model == null) {
      model = "unknown";
    }
    if (model.startsWith(manufacturer)) {
      return model;
    } else {
      return manufacturer + " " + model;
    }
  }
}

/*
 * Turns accelerometer and magnetometer events into a compass heading in degrees. Each reading is
 * smoothed into its own stored array, and once both arrays exist every event rebuilds a rotation
 * matrix and takes the azimuth from it. Unless the magnetic-north preference, read once at
 * construction, is set, the stored declination (0 until set) is added before negative values are
 * wrapped.
 */
package com.Allabex.Utilities;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.Allabex.AllabexMaps;

@SuppressWarnings("deprecation")
public class CompassSensorEventListener implements SensorEventListener {

    private float[] accelerometerValues;
    private float[] magneticValues;

    // low-pass filter factor for the sensor readings
    public static final float ALPHA = 0.1f;

    private boolean useMagneticNorth;

    private float magneticDeclination;

    public final float getMagneticDeclination() {
        return this.magneticDeclination;
    }

    public final void setMagneticDeclination(float declination) {
        this.magneticDeclination = declination;
    }

    // heading in degrees, from 0 to 360
    protected float heading;

    public CompassSensorEventListener() {
        useMagneticNorth = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext()).getBoolean("COMPASS_USES_MAGNETIC_NORTH", false);
    }

    /**
     * Blends each new reading into the stored array in place, moving it a tenth of the way:
     * previous 10 and new 20 give 10 + 0.1 × 10 = 11. The first reading is returned as is.
     */
    private static float[] lowPass(float[] newSensorInput, float[] previousValue) {
        if (previousValue == null) {
            return newSensorInput;
        }

        int length = newSensorInput.length;
        for (int i = 0; i < length; i++) {
            previousValue[i] = previousValue[i] + (ALPHA * (newSensorInput[i] - previousValue[i]));
        }

        return previousValue;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The clone keeps the stored array apart from the event's own array, since lowPass
            // keeps its first input itself.
            accelerometerValues = lowPass(event.values.clone(), accelerometerValues);
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = lowPass(event.values.clone(), magneticValues);
        }

        if (accelerometerValues != null && magneticValues != null) {
            float[] values = new float[3];
            float[] r = new float[9];
            float[] mI = new float[9];
            // When no matrix can be built the previous heading is kept.
            if (SensorManager.getRotationMatrix(r, mI, accelerometerValues, magneticValues)) {
                SensorManager.getOrientation(r, values);
                float azimuth = (float) Math.toDegrees(values[0]);

                if (!useMagneticNorth) {
                    azimuth += magneticDeclination;
                }

                // Negative azimuths wrap round, so -30 becomes 330.
                if (azimuth >= 0) {
                    heading = azimuth;
                } else {
                    heading = 360 + azimuth;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no-op
    }
}

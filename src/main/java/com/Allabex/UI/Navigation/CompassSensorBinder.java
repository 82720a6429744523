/*
 * Ties compass sensors and location updates to a lifecycle owner's resume and pause. The
 * constructor registers this object as an observer, so ON_RESUME runs addListeners and ON_PAUSE
 * runs removeListeners. On resume the accelerometer and magnetic-field sensors are registered with
 * the given listener when both exist, and location updates start through a LocationUpdater that is
 * created once and reused. On pause both are stopped.
 */
package com.Allabex.UI.Navigation;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.Allabex.AllabexMaps;
import com.Allabex.GPS.LocationUpdater;
import com.Allabex.Tracking.Generated.TrackSatellite;
import com.Allabex.UI.AllabexMapsPermissionActivity;

import java.util.ArrayList;

public final class CompassSensorBinder implements LifecycleObserver
{
  private final LifecycleOwner mLifecycleOwner;
  private final SensorEventListener mSensorEventListener;
  private final LocationUpdater.LocationUpdaterCallback mLocationListener;

  /**
   * Guards against registering the sensor listener twice across repeated resumes.
   */
  private boolean mListening;
  private LocationUpdater mLocationUpdater;
  /**
   * True only when both the accelerometer and the magnetic-field sensor exist; recomputed on each
   * resume.
   */
  private boolean mCanDetectOrientation;
  private SensorManager sensorManager;
  private Sensor accelerometerSensor;
  private Sensor magneticFieldSensor;

  public final boolean getMCanDetectOrientation()
  {
    return this.mCanDetectOrientation;
  }

  public CompassSensorBinder(LifecycleOwner mLifecycleOwner, SensorEventListener mSensorEventListener, LocationUpdater.LocationUpdaterCallback mLocationListener)
  {
    this.mLifecycleOwner = mLifecycleOwner;
    this.mSensorEventListener = mSensorEventListener;
    this.mLocationListener = mLocationListener;
    this.mLifecycleOwner.getLifecycle().addObserver(this);
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  public final void addListeners()
  {
    // The sensor manager and both sensors are looked up again on every resume, from the
    // application context.
    Object systemService = AllabexMaps.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    this.sensorManager = systemService instanceof SensorManager ? (SensorManager) systemService : null;
    this.accelerometerSensor = this.sensorManager != null ? this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    this.magneticFieldSensor = this.sensorManager != null ? this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;

    this.mCanDetectOrientation = this.accelerometerSensor != null && this.magneticFieldSensor != null;
    if (this.mCanDetectOrientation && !this.mListening)
    {
      if (this.sensorManager != null)
      {
        this.sensorManager.registerListener(this.mSensorEventListener, this.accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
      }

      if (this.sensorManager != null)
      {
        this.sensorManager.registerListener(this.mSensorEventListener, this.magneticFieldSensor, SensorManager.SENSOR_DELAY_UI);
      }

      this.mListening = true;
    }

    // Location updates start only when the owner is an AllabexMapsPermissionActivity holding fine
    // location permission. Other owners never get location callbacks.
    if (this.mLifecycleOwner instanceof AllabexMapsPermissionActivity && ((AllabexMapsPermissionActivity)this.mLifecycleOwner).hasPermission("android.permission.ACCESS_FINE_LOCATION"))
    {
      if (this.mLocationUpdater == null)
      {
        // Created once; later resumes reuse the same updater and only restart it.
        this.mLocationUpdater = LocationUpdater.create(LocationUpdater.Strategy.BEST_KNOWN_FIX, this.mLocationListener);
      }

      LocationUpdater locationUpdater = this.mLocationUpdater;
      if (locationUpdater != null)
      {
        locationUpdater.startUpdatingLocation();
      }

      // The listener gets the last known location, or null, with an empty satellite list right
      // away, before any fresh update arrives.
      this.mLocationListener.onLocationUpdated(locationUpdater != null ? locationUpdater.getLastLocation() : null, new ArrayList<TrackSatellite>());
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  public final void removeListeners()
  {
    if (this.mListening)
    {
      if (this.sensorManager != null)
      {
        // One call removes the listener from both sensors.
        this.sensorManager.unregisterListener(this.mSensorEventListener);
      }

      this.mListening = false;
    }

    LocationUpdater locationUpdater = this.mLocationUpdater;
    if (locationUpdater != null)
    {
      // Location updates stop on pause whenever an updater exists, whether or not permission is
      // still held.
      locationUpdater.stopUpdatingLocation();
    }

  }
}

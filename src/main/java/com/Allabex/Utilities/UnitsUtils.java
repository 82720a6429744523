/*
 * Chooses between metric and imperial units and formats distances, speeds, elevations and
 * durations as text. The choice comes from a stored preference when one is set, otherwise from the
 * device locale's country. The format methods take that choice as a flag and format numbers with
 * the default locale.
 */
package com.Allabex.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Allabex.AllabexMaps;
import com.Allabex.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UnitsUtils
{

	// KEY of the preference that describes whether metric units should be used or not
	public static final String USE_METRIC_UNITS_KEY = "USE_METRIC_UNITS";

	public static final double SCALE_KILOMETERS_TO_MILES = 0.6213709712028503;
	public static final double SCALE_METERS_TO_KILOMETERS = 0.001;
	public static final double SCALE_METERS_TO_MILES = 0.0006213709712028503;
	public static final double SCALE_METERS_TO_FEET = 3.2808399200439453;
	public static final double SCALE_METERS_PER_SECOND_TO_KM_PER_HOUR = 3.6;
	public static final double SCALE_METERS_PER_SECOND_TO_MI_PER_HOUR = 2.236936092376709;
	/**
	 * 60 * 60 * 1000 = 3,600,000 milliseconds per hour.
	 */
	public static final double SCALE_HOURS_TO_MILISECONDS = (60 * 60 * 1000);

	/**
	 * Checks whether imperial units should be used or not
	 *
	 * @return True if imperial units should be used
	 */
	public static boolean useImperialUnits()
	{
		// / Check units
		Context context = AllabexMaps.getAppContext();
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored preference wins; it stores "metric", so the value is negated to answer the
		// imperial question.
		if (appPrefs.contains(USE_METRIC_UNITS_KEY))
		{
			return !appPrefs.getBoolean(UnitsUtils.USE_METRIC_UNITS_KEY, true);
		}

		// this key is not set, use default from system
		Locale currentLocale = context.getResources()
				.getConfiguration().locale;
		// Without a stored preference, imperial units are used only when the locale country is US.
		return "US".equalsIgnoreCase(currentLocale.getCountry());
	}

	/**
	 * Takes meters: 1500 gives "0.93 miles" or "1.50 km", with the decimal separator set by the
	 * default locale.
	 */
	public static String formatDistance(double distance, boolean imperial)
	{
		if (imperial)
		{
			return String.format(Locale.getDefault(), "%.2f miles", distance * SCALE_METERS_TO_MILES);
		} else
		{
			return String.format(Locale.getDefault(), "%.2f km", distance * SCALE_METERS_TO_KILOMETERS);
		}
	}

	/**
	 * Takes km/h: metric prints the value unchanged, and imperial converts it, so 100 gives "62.14
	 * mph".
	 */
	public static String formatSpeed(double distance, boolean imperial)
	{
		if (imperial)
		{
			return String.format(Locale.getDefault(), "%.2f mph", distance * SCALE_KILOMETERS_TO_MILES);
		} else
		{
			return String.format(Locale.getDefault(), "%.2f km/h", distance);
		}
	}

	/**
	 * Rounds to a whole number, so 100 m becomes "328 ft" or "100 m".
	 */
	public static String formatElevation(double altitude, boolean imperial)
	{
		if (imperial)
		{
			return String.format(Locale.getDefault(), "%d ft", Math.round((altitude * SCALE_METERS_TO_FEET)));
		} else
		{
			return String.format(Locale.getDefault(), "%d m", Math.round((altitude)));
		}

	}

	/**
	 * A negative value returns the no-ETA string. Otherwise hours are not wrapped at 24, so 3725
	 * gives "01:02:05" and 90000 gives "25:00:00".
	 */
	public static String formatTime(final long secSinceMidnight)
	{
		long seconds = secSinceMidnight;
		if (seconds < 0)
		{
			return AllabexMaps.getAppContext()
					.getString(R.string.navigation_no_eta);
		}

		return String.format(Locale.getDefault(), "%02d:%02d:%02d",
				TimeUnit.SECONDS.toHours(seconds),
				TimeUnit.SECONDS.toMinutes(seconds) % TimeUnit.HOURS.toMinutes(1),
				TimeUnit.SECONDS.toSeconds(seconds) % TimeUnit.MINUTES.toSeconds(1));
	}

}

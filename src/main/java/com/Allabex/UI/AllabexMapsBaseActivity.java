/*
 * Tracks total time spent in the foreground across every activity that extends this class. It
 * keeps one static running total and saves it to the default shared preferences under
 * "FOREGROUND_TIME". onResume loads the total and records the resume moment. onPause adds the time
 * since then and writes the sum back. Each pause therefore depends on the resume that came before
 * it.
 */
package com.Allabex.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The base Activity that Allabex Map activities inherit from.  Logs time
 * spent in app.
 */
public class AllabexMapsBaseActivity extends AppCompatActivity{
	private long resumeTimeMillis;

	/**
	 * -1 means the total has not been loaded yet; getForegroundTime replaces it with the stored
	 * total, or 0 if none is stored.
	 */
	public static long mTotalTimeInApp = -1;

	@Override
	public void onPause() {
		super.onPause();

		long currentTimeMillis = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
		// For example, resuming at 1000 ms and pausing at 4000 ms adds 3000 ms to the total.
		mTotalTimeInApp += currentTimeMillis - resumeTimeMillis;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("FOREGROUND_TIME", mTotalTimeInApp);
		editor.apply();
	}

	@Override
	public void onResume() {
		super.onResume();

		mTotalTimeInApp = getForegroundTime(this);
		resumeTimeMillis = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
	}
	
	public static long getForegroundTime(Context context) {
		if (mTotalTimeInApp == -1) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			mTotalTimeInApp = sharedPreferences.getLong("FOREGROUND_TIME", 0);
		}
		
		return mTotalTimeInApp;
	}
}

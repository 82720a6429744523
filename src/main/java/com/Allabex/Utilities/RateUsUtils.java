/*
 * Decides when to ask the user to rate the app and records the answer in the default
 * SharedPreferences. Three prompt dates are stored as epoch milliseconds, and -1 marks a declined
 * prompt. shouldShowRatingPrompt schedules the dates on first use and then checks them in order,
 * while decline marks the current stage declined and pushes the later dates back. rateTheApp and a
 * third decline store the version name, and a later rise in its major number clears the rating
 * state so the cycle starts over; tool-use flags and foreground time feed the first prompt's
 * conditions.
 */
package com.Allabex.Utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.Map;
import com.Allabex.UI.AllabexMapsBaseActivity;

import java.util.List;

import org.joda.time.DateTime;

public class RateUsUtils {
    private static final String VERSION_RATED = "VERSION_RATED";
    private static final String USER_RATED_APP = "USER_RATED_APP";
    private static final String FOREGROUND_TIME = "FOREGROUND_TIME";

    private static final String RATE_US_FIRST_PROMPT_DATE = "RATE_US_FIRST_PROMPT_DATE";
    private static final String RATE_US_SECOND_PROMPT_DATE = "RATE_US_SECOND_PROMPT_DATE";
    private static final String RATE_US_THIRD_PROMPT_DATE = "RATE_US_THIRD_PROMPT_DATE";
    /**
     * This value is stored in place of a date; a missing key reads as 0, so "never set" and
     * "declined" stay distinct.
     */
    private static final int PROMPT_DECLINED_FLAG = -1;
    private static final String MEASURE_TOOL_USED = "MEASURE_TOOL_USED";
    private static final String GPS_TRACKING_USED = "GPS_TRACKING_USED";
    private static final String DROP_PLACEMARK_USED = "DROP_PLACEMARK_USED";

    public static boolean shouldShowRatingPrompt(Context context) {
        // check if it's a new major version. If so, reset preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPref.contains(VERSION_RATED)) {
            String previouslyRatedVersionNumber = sharedPref.getString(VERSION_RATED, "");
            if (!previouslyRatedVersionNumber.isEmpty()) {
                String currentVersionNumber = AllabexMaps.getVersionName();
                // Both version names must contain a dot with an integer before it, or substring or
                // parseInt throws. For example, a current "4.1" against a stored "3.9" gives 4 >
                // 3, which resets the rating state and removes VERSION_RATED, so the checks below
                // run as on a fresh install.
                String currentVerionMajor = currentVersionNumber.substring(0, currentVersionNumber.indexOf("."));
                String previouslyRatedVersionMajor = previouslyRatedVersionNumber.substring(0, previouslyRatedVersionNumber.indexOf("."));

                if (Integer.parseInt(currentVerionMajor) > Integer.parseInt(previouslyRatedVersionMajor)) {
                    RateUsUtils.resetPrefs(context);
                    sharedPref.edit().remove(RateUsUtils.VERSION_RATED).apply();
                }
            }
        }

        boolean userRated = hasUserRatedApp(context);
        // Only a declined third prompt stops prompting here; earlier declines just move on to the
        // next stage.
        boolean userDeclinedPrompt = isPromptDeclined(RATE_US_THIRD_PROMPT_DATE, context);

        if (userRated || userDeclinedPrompt || ConfigurationUtils.shouldHideRatingsFisher()) {
            return false;
        }
        else if (!PreferenceManager.getDefaultSharedPreferences(context).contains(RATE_US_FIRST_PROMPT_DATE)) {
            // initialize prompt dates
            DateTime first = (new DateTime()).plusDays(3);
            DateTime second = first.plusWeeks(2);
            DateTime third = second.plusWeeks(2);

            setPromptDate(RATE_US_FIRST_PROMPT_DATE, context, first);
            setPromptDate(RATE_US_SECOND_PROMPT_DATE, context, second);
            setPromptDate(RATE_US_THIRD_PROMPT_DATE, context, third);

            return false;
        }
        else {
            // network is available
            if (NetworkUtils.isNetworkAvailable()) {
                // if the first prompt was never declined
                if (!isPromptDeclined(RATE_US_FIRST_PROMPT_DATE, context)) {
                    // if we have passed the first prompt date and conditions are satisfied
                    // conditions: 3+ maps, and they've used all 3 of the features in the
                    //             app or they've been in the app for at least 10 min
                    if (getPromptDate(RATE_US_FIRST_PROMPT_DATE, context).isBeforeNow()) {
                        // A null map list counts as zero maps.
                        List<Map> maps = Map.getAllMaps();
                        int numberOfMaps = (maps != null) ? maps.size() : 0;
                        boolean threeOfflineMaps = numberOfMaps >= 3;

                        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean didUsePin = sharedPref.getBoolean(DROP_PLACEMARK_USED, false);
                        boolean didUseTrack = sharedPref.getBoolean(GPS_TRACKING_USED, false);
                        boolean didUseMeasure = sharedPref.getBoolean(MEASURE_TOOL_USED, false);
                        boolean usedAllThreeFeatures = didUsePin && didUseTrack && didUseMeasure;

                        // Integer division truncates, so 599,999 ms gives 9 minutes and fails the
                        // 10-minute check, while 600,000 ms passes.
                        long totalTime = AllabexMapsBaseActivity.getForegroundTime(context) / 60000;// / 60000 converts ms to min
                        boolean isInAppLongEnough = totalTime >= 10;

                        // Example: four maps and 12 minutes in the foreground return true even if
                        // no tool was used, while two maps return false whatever else holds.
                        return threeOfflineMaps && (usedAllThreeFeatures || isInAppLongEnough);
                    }
                }
                // if the second prompt was never declined
                else if (!isPromptDeclined(RATE_US_SECOND_PROMPT_DATE, context)) {
                    // This stage is reached only once the first prompt is declined, and its date
                    // is the one decline set, two weeks after that decline.
                    return getPromptDate(RATE_US_SECOND_PROMPT_DATE, context).isBeforeNow();
                }
                // if the third prompt was never declined
                else if (!isPromptDeclined(RATE_US_THIRD_PROMPT_DATE, context)) {
                    return getPromptDate(RATE_US_THIRD_PROMPT_DATE, context).isBeforeNow();
                }
            }
        }
        // Also reached when there is no network, or when the first prompt's date has not yet
        // passed.
        return false;
    }

    private static void setPromptDate(String prompt, Context context, DateTime dateTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(prompt, dateTime.getMillis()).apply();
    }

    /**
     * A missing key reads as 0, the epoch, which isBeforeNow treats as already passed; a declined
     * stage reads as one millisecond before the epoch.
     */
    private static DateTime getPromptDate(String prompt, Context context) {
        long mSeconds = PreferenceManager.getDefaultSharedPreferences(context).getLong(prompt, 0);
        return new DateTime(mSeconds);
    }

    private static boolean isPromptDeclined(String prompt, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(prompt, 0) == PROMPT_DECLINED_FLAG;
    }

    /**
     * Declines only the earliest stage not yet declined. The first decline sets the second date to
     * now plus two weeks and the third to now plus four weeks, replacing the original schedule.
     * The second decline sets the third date to now plus two weeks. The third also stores the
     * version name, so prompts stop until the major version rises, and any later call changes
     * nothing.
     */
    public static void decline(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if (!isPromptDeclined(RATE_US_FIRST_PROMPT_DATE, context)) {
            sharedPref.edit().putLong(RATE_US_FIRST_PROMPT_DATE, PROMPT_DECLINED_FLAG).apply();

            DateTime dateTime = DateTime.now().plusWeeks(2);
            setPromptDate(RATE_US_SECOND_PROMPT_DATE, context, dateTime);
            setPromptDate(RATE_US_THIRD_PROMPT_DATE, context, dateTime.plusWeeks(2));
        }
        else if (!isPromptDeclined(RATE_US_SECOND_PROMPT_DATE, context)) {
            sharedPref.edit().putLong(RATE_US_SECOND_PROMPT_DATE, PROMPT_DECLINED_FLAG).apply();
            setPromptDate(RATE_US_THIRD_PROMPT_DATE, context, DateTime.now().plusWeeks(2));
        }
        else if (!isPromptDeclined(RATE_US_THIRD_PROMPT_DATE, context)) {
            sharedPref.edit().putLong(RATE_US_THIRD_PROMPT_DATE, PROMPT_DECLINED_FLAG).apply();
            sharedPref.edit().putString(VERSION_RATED, AllabexMaps.getVersionName()).apply();
        }
    }

    private static boolean hasUserRatedApp(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(USER_RATED_APP, false);
    }

    /**
     * Builds a market-scheme details URI for the app's own package name and starts it with the
     * given context.
     */
    public static void rateTheApp(Context context)
    {
        final String appPackageName = AllabexMaps.getAppContext().getPackageName(); // getPackageName() from Context or Activity object
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appPackageName));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Marked as rated only after launching, so the flags are not written if startActivity
        // throws ActivityNotFoundException because no app handles the market scheme.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return;
        }
        sharedPref.edit().putBoolean(USER_RATED_APP, true).apply();
        sharedPref.edit().putString(VERSION_RATED, AllabexMaps.getVersionName()).apply();
    }

    /**
     * Clears the rated flag and the three dates, but not the tool flags, foreground time or
     * VERSION_RATED; the next shouldShowRatingPrompt call then schedules fresh dates.
     */
    public static void resetPrefs(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean(USER_RATED_APP, false).apply();
        sharedPref.edit().remove(RATE_US_FIRST_PROMPT_DATE).apply();
        sharedPref.edit().remove(RATE_US_SECOND_PROMPT_DATE).apply();
        sharedPref.edit().remove(RATE_US_THIRD_PROMPT_DATE).apply();
    }

    /**
     * Clears the values that the first prompt's usage conditions read, so those conditions must be
     * met again.
     */
    public static void resetTestingPrefs(Context context) {
        // set all Tool Booleans to false
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().remove(DROP_PLACEMARK_USED).apply();
        sharedPref.edit().remove(GPS_TRACKING_USED).apply();
        sharedPref.edit().remove(MEASURE_TOOL_USED).apply();
        // set foreground time to 0
        AllabexMapsBaseActivity.mTotalTimeInApp = -1;
        sharedPref.edit().putLong(FOREGROUND_TIME, 0).apply();
    }

    /**
     * The key constants are private, so callers must pass the same literal string, such as
     * "MEASURE_TOOL_USED", for the flag to count toward the first prompt.
     */
    public static void setToolUsedFlag(String key, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean(key, true).apply();
    }

    /**
     * Builds a multi-line text of the stored state; a declined prompt prints the date read from
     * -1, and the foreground time is shown in milliseconds, unlike the minutes used in the check.
     */
    public static String getFlagSummary(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String statsString = "";
        statsString += "Was rated: " + hasUserRatedApp(context) + "\n";
        statsString += "first prompt: " + getPromptDate(RATE_US_FIRST_PROMPT_DATE, context).toString() + " declined: " + Boolean.toString(isPromptDeclined(RATE_US_FIRST_PROMPT_DATE, context))+ "\n";
        statsString += "second prompt: " + getPromptDate(RATE_US_SECOND_PROMPT_DATE, context).toString() + " declined: " + Boolean.toString(isPromptDeclined(RATE_US_SECOND_PROMPT_DATE, context))+ "\n";
        statsString += "third prompt: " + getPromptDate(RATE_US_THIRD_PROMPT_DATE, context).toString() + " declined: " + Boolean.toString(isPromptDeclined(RATE_US_THIRD_PROMPT_DATE, context))+ "\n";
        statsString += "In-app time (ms): " + Long.toString(AllabexMapsBaseActivity.getForegroundTime(context))+ "\n";
        boolean usedPin = sharedPref.getBoolean(DROP_PLACEMARK_USED, false);
        boolean usedTrack = sharedPref.getBoolean(GPS_TRACKING_USED, false);
        boolean usedMeasure = sharedPref.getBoolean(MEASURE_TOOL_USED, false);
        statsString += "placemarkTool: " + Boolean.toString(usedPin) + "\ntracking tool: " + Boolean.toString(usedTrack) + "\nMeasure tool: " + Boolean.toString(usedMeasure) + "\n";
        statsString += " min number maps: " + Boolean.toString(Map.getAllMaps().size() >= 3);
        return statsString;
    }
}

/*
 * Static licensing helpers for expiry reminders and for Pro-only features. checkForExpiry asks the
 * licensing server about registration, and its callback either shows the server's license-removed
 * message or decides whether to open ExpirationActivity. That decision uses a reminder date kept
 * in default shared preferences under NEXT_LICENSE_REMINDER_DATE. setNextReminderDate moves that
 * date to the first upcoming point in reminderDaysBeforeExpiry, so reminders come more often as
 * expiry nears. The Pro-only helpers add a Pro icon to text and show an alert whose Learn more
 * button reports to analytics and opens UpgradeActivity.
 */
package com.Allabex.Licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Licensing.Generated.LicensingError;
import com.Allabex.Licensing.Generated.LicensingServerResponse;
import com.Allabex.R;

import java.util.Date;

import org.joda.time.DateTime;

public class LicensingUtils {


  /**
   * Given to showProOnlyAlertWithMessage and called once when the user taps Learn more, before
   * UpgradeActivity is started.
   */
  public interface ProLearnMoreAnalyticCallback {
    void reportLearnMoreToAnalytics();
  }


  /**
   * Days before the expiry date on which the user should be reminded that their license expires.
   */
  private static int[] reminderDaysBeforeExpiry =
      new int[]{60, 30, 20, 10, 7, 6, 5, 4, 3, 2, 1, 0};

  /**
   * Does nothing when not licensed. The reminder logic runs in the callback handed to
   * checkRegistrationRequest, so the activity is used whenever that callback fires.
   */
  public static void checkForExpiry(final Activity activity) {
    if (LicensingManager.isLicensed()) {
      LicensingManager.checkRegistrationRequest(licensingServerResponse ->
                                                { checkExpiryAndRemind(activity,
                                                                       licensingServerResponse); }
      );
    }
  }

  private static void checkExpiryAndRemind(Activity activity,
                                           LicensingServerResponse licensingServerResponse) {
    // Report a removed license, otherwise check whether the user should be reminded of the expiry.
    if (licensingServerResponse.getError() != null &&
        licensingServerResponse.getErrorMessage() != null) {
      Log.i("LicensingUtils", String.format("checkForExpiry errorCode=%s errorMessage=%s",
                                            licensingServerResponse.getError().name(),
                                            licensingServerResponse.getErrorMessage()));
    }

    // A removed license with a message only shows that message; no reminder check follows in that
    // case.
    if (licensingServerResponse.getError() == LicensingError.LICENSE_REMOVED &&
        licensingServerResponse.getErrorMessage() != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(licensingServerResponse.getErrorMessage());
      builder.setPositiveButton(R.string.ok, null);
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
    } else if (!LicensingManager.isNotificationExpirationDisabled() &&
               LicensingManager.isLicensed()) {
      // Check if we need to remind the user.
      long expiryMillis = LicensingManager.getExpiryDate().getTime();

      DateTime nextExpirationDateReminder;
      DateTime expiryDate = new DateTime(expiryMillis);

      boolean shouldRemindUserAboutExpiry = false;

      /* if there isn't a reminder date stored yet, the first one is set from the expiry date,
       * otherwise it is reset when the expiry date lies before the stored reminder. */
      if (!PreferenceManager.getDefaultSharedPreferences(activity).contains("NEXT_LICENSE_REMINDER_DATE")) {
        // With no stored reminder and an expiry already past, nothing is stored and no reminder is
        // shown.
        if (expiryDate.isBeforeNow()) {
          Log.i("LicensingUtils", "Expiry is:" + expiryDate.toString() + " and has expired, not reminding.");
          return;
        } else {
          setNextReminderDate(expiryDate, activity);
        }
      } else {
        DateTime nextReminder = getNextReminderDate(activity);
        if (expiryDate.isBefore(nextReminder)) {
          setNextReminderDate(expiryDate, activity);
        }
      }

      //date defaults to epoch if there are no reminders set.
      nextExpirationDateReminder = getNextReminderDate(activity);
      //remind once a stored reminder date has passed:
      if (nextExpirationDateReminder.getMillis() != 0 && nextExpirationDateReminder.isBeforeNow()) {
        shouldRemindUserAboutExpiry = true;
      }
      Log.i("LicensingUtils", "should remind set to: " + shouldRemindUserAboutExpiry + " Next reminder is: " + nextExpirationDateReminder.toString());
      // This method does not move the stored date forward after launching. Each later check with
      // the same stored date launches ExpirationActivity again, until setNextReminderDate runs.
      if (shouldRemindUserAboutExpiry) {
        activity.startActivity(new Intent(activity, ExpirationActivity.class));
      }
    }
  }

  /**
   * Overload for callers that hold the expiry as epoch milliseconds.
   */
  static void setNextReminderDate(long expiryDateMillis, Context context) {
    setNextReminderDate(new DateTime(expiryDateMillis), context);
  }

  /**
   * Walks the offsets from largest to smallest and stores the first expiry-minus-offset date that
   * is still in the future. Example: with expiry 8 days ahead, 60, 30, 20 and 10 give past dates,
   * while 7 gives one day ahead and is stored. If even offset 0, the expiry itself, has passed,
   * the key is removed.
   */
  static void setNextReminderDate(DateTime expiryDate, Context context) {
    Log.i("LicensingUtils", "setNextLicenseReminderDate for expiry" + expiryDate.toString());
    boolean wasSet = false;
    for (int i : reminderDaysBeforeExpiry) {
      DateTime nextReminderDate = expiryDate.minusDays(i);
      if (nextReminderDate.isAfterNow()) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("NEXT_LICENSE_REMINDER_DATE", nextReminderDate.getMillis()).apply();
        Log.i("LicensingUtils", "setNextLicenseReminderDate: set to:" + nextReminderDate.toString());
        wasSet = true;
        break;
      }
    }
    Log.i("LicensingUtils", "setNextLicenseReminderDate: reminder was set:" + wasSet);
    if (!wasSet) {
      clearNextReminderDate(context);
    }
  }

  /**
   * A missing expiry date counts as expired.
   */
  static boolean isLicenseExpired() {
    Date expiryDate = LicensingManager.getExpiryDate();
    if (expiryDate != null) {
      DateTime expiryDateFormatted = new DateTime(expiryDate.getTime());
      return expiryDateFormatted.isBeforeNow();
    }
    return true;
  }

  private static void clearNextReminderDate(Context context) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("NEXT_LICENSE_REMINDER_DATE").apply();
  }

  private static DateTime getNextReminderDate(Context context) {
    // A missing key gives 0, the epoch, which checkExpiryAndRemind treats as having no reminder.
    long date = PreferenceManager.getDefaultSharedPreferences(context).getLong("NEXT_LICENSE_REMINDER_DATE", 0);
    DateTime nextReminderDate = new DateTime(date);
    Log.i("LicensingUtils", "next Reminder date is:" + nextReminderDate.toString());
    return nextReminderDate;
  }

  public static SpannableString getProOnlyString(String stringText) {
    // Three spaces are added so the icon can replace the middle one. For "Map" (length 3) the span
    // covers index 4, leaving a space on each side.
    SpannableString spannableString = new SpannableString(stringText + "   ");

    Drawable proDrawable = ContextCompat.getDrawable(AllabexMaps.getAppContext(), R.drawable.pro_icon);
    // If the drawable cannot be loaded, the padded text is returned without an icon.
    if (proDrawable != null) {
      // ImageSpan draws using the drawable's bounds, so they are set to its natural size first.
      proDrawable.setBounds(
          0,
          0,
          proDrawable.getIntrinsicWidth(),
          proDrawable.getIntrinsicHeight());
      ImageSpan proIconSpan = new ImageSpan(proDrawable, ImageSpan.ALIGN_BOTTOM);
      int proIconPosition = stringText.length() + 1;
      spannableString.setSpan(proIconSpan, proIconPosition, proIconPosition + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return spannableString;
  }

  public static void showProOnlyAlertWithMessage(String messageText, Context context, ProLearnMoreAnalyticCallback analyticsCallback) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    alertDialogBuilder.setTitle(R.string.pro_only_feature_title);
    alertDialogBuilder.setMessage(messageText);
    alertDialogBuilder.setNegativeButton(R.string.cancel, null);
    // Cancel only closes the dialog; the neutral button goes through onProLearnMoreClicked.
    alertDialogBuilder.setNeutralButton(R.string.learn_more2, (dialog, which) -> onProLearnMoreClicked(analyticsCallback, context, dialog, which));
    alertDialogBuilder.show();
  }

  private static void onProLearnMoreClicked(ProLearnMoreAnalyticCallback analyticsCallback, Context context, DialogInterface dialog, int which) {
    dialog.dismiss();

    analyticsCallback.reportLearnMoreToAnalytics();

    // The upgrade screen is started only from an Activity that is not finishing. Other contexts
    // still get the analytics report, but no navigation.
    if (context instanceof Activity && !((Activity) context).isFinishing()) {
      context.startActivity(new Intent(context, UpgradeActivity.class));
    }
  }
}

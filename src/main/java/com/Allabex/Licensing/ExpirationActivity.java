/*
 * Shows the user how long their subscription has left, or that it has expired, from
 * LicensingManager's expiry date. The user can either open UpgradeActivity or postpone, and
 * postponing records the next reminder date through LicensingUtils before closing. Pressing back
 * counts as postponing. A successful upgrade closes the screen without setting a reminder.
 */
package com.Allabex.Licensing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Allabex.R;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

//Class used to display subscription expiring/expired information and allow users to determine whether they want to renew now or later
public class ExpirationActivity extends Activity {
    private DateTime expiryDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_expiration_activity);
        // Converts the stored Date to a Joda DateTime through its epoch milliseconds, so the day
        // arithmetic and formatting below can use it.
        expiryDate = new DateTime(LicensingManager.getExpiryDate().getTime());

        TextView expiryTitle = (TextView) findViewById(R.id.expiry_title);
        String expiryTitleExpiredOversetStrOne = getString(R.string.subscription_expires_in_x_days);
        // Counts whole calendar days between today's local date and the expiry's local date,
        // ignoring the time of day. An expiry at any hour tomorrow gives 1, and a date in the past
        // gives a negative number.
        int daysSince = Days.daysBetween(DateTime.now().toLocalDate(),expiryDate.toLocalDate()).getDays();

        TextView expiryDateTextView = (TextView) findViewById(R.id.expiry_date);
        String date;
        // Four or more M letters make Joda print the full month name.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMMMMMMM dd, yyyy");
        if(daysSince > 0) {
            expiryTitle.setText(String.format(expiryTitleExpiredOversetStrOne, daysSince));
            date = String.format(getString(R.string.expiry_date_template), fmt.print(expiryDate));
        }else{
            // A difference of zero days can still mean the expiry is later today, which this
            // instant comparison tells apart from an expiry already passed.
            if(expiryDate.isAfterNow()) {
                expiryTitle.setText(getString(R.string.subscription_expires_today));
                date = String.format(getString(R.string.expiry_date_template), fmt.print(expiryDate));
            }else{
                expiryTitle.setText(getString(R.string.subscription_expired));
                date = String.format(getString(R.string.expired_date_template), fmt.print(expiryDate));
            }
        }
        Button renewLater = (Button) findViewById(R.id.renew_button);
        // With more than 30 days left, for example 45, the renew_button view is hidden.
        if(daysSince>30){
            renewLater.setVisibility(View.GONE);
        }


        expiryDateTextView.setText(date);
    }

    public void onRenewClicked(View v){
       // Request code 2001 is matched in onActivityResult to detect a completed upgrade.
       startActivityForResult(new Intent(this,UpgradeActivity.class), 2001);
    }

    public void onRenewLaterClicked(View v){
        renewLater();
    }

    private void renewLater() {
        // Postponing stores a reminder date based on the expiry date, then closes the screen.
        LicensingUtils.setNextReminderDate(expiryDate,this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==2001&&resultCode==RESULT_OK){
            //if the user has successfully upgraded their licensing then do not update the expiry date but close
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        renewLater();
    }
}

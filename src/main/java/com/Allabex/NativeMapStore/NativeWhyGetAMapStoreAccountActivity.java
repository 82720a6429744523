/*
 * Shows a screen that explains the map store account and offers three choices through click
 * handlers: open AccountActivity to register or to sign in, each marked by its own boolean extra,
 * or decline.
 */
package com.Allabex.NativeMapStore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsBaseActivity;

public class NativeWhyGetAMapStoreAccountActivity extends com.Allabex.UI.AllabexMapsBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.why_get_a_map_store_account_activity);
    }

    public void onCreateAccount(View view) {
        Intent launchCreateANewAccountIntent = new Intent(this, AccountActivity.class);
        launchCreateANewAccountIntent.putExtra("REGISTER_USER", true);
        startActivity(launchCreateANewAccountIntent);
        // Finishing here removes this screen from the back stack, so Back from the account screen
        // does not return to it.
        finish();
    }

    public void onSignInClicked(View view) {
        Intent launchSignInIntent = new Intent(this, AccountActivity.class);
        launchSignInIntent.putExtra("LOG_IN_USER", true);
        startActivity(launchSignInIntent);
        finish();
    }

    public void onNoThanks(View view) {
        // A caller that started this screen for a result sees RESULT_CANCELED when the user
        // declines.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}

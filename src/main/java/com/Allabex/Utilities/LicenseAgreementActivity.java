/*
 * Shows a page in a WebView, with the page and the action bar title taken from intent extras, and
 * shows the accept button unless the caller turns it off. Leaving by the back key or the up button
 * goes through finishLicenseActivity. When the button is shown, that method closes the screen only
 * once the chosen preference reads true, and otherwise sends the task to the background. onAccept
 * stores true under that preference and then takes the same exit path.
 */
package com.Allabex.Utilities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.Allabex.AllabexMaps;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class LicenseAgreementActivity extends AllabexMapsActionBarActivity {

	public static final String DISPLAY_PAGE = "com.Allabex.Utilities.LicenseAgreementActivity.DISPLAY_PAGE";
	public static final String TITLE = "com.Allabex.Utilities.LicenseAgreementActivity.TITLE";
	public static final String SHOW_ACCEPT_BUTTON = "com.Allabex.Utilities.LicenseAgreementActivity.SHOW_ACCEPT_BUTTON";
	public static final String ACCEPT_SETTING = "com.Allabex.Utilities.LicenseAgreementActivity.ACCEPT_SETTING";

	/**
	 * These defaults apply when the SHOW_ACCEPT_BUTTON extra is absent: the button stays visible
	 * and no preference key is set.
	 */
	boolean showAcceptButton = true;
	String acceptSetting = null;

	public LicenseAgreementActivity() {
		super(R.layout.license_agreement_activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Make sure license asset files are unzipped and ready
		AssetsHandler assets = new AssetsHandler(AllabexMaps.getCurrentInstance());
		// License assets are unpacked before the page is loaded, so the page can point at them.
		assets.unpackLicense();

		//Set up back button and title in the action bar
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		//Set up HTML
		String page = "";

		if (getIntent().hasExtra(DISPLAY_PAGE)) {
			page = getIntent().getExtras().getString(DISPLAY_PAGE);
		}

		// ACCEPT_SETTING is read only when SHOW_ACCEPT_BUTTON is also supplied.
		if (getIntent().hasExtra(SHOW_ACCEPT_BUTTON)) {
			showAcceptButton = getIntent().getExtras().getBoolean(SHOW_ACCEPT_BUTTON);
			acceptSetting = getIntent().getExtras().getString(ACCEPT_SETTING);
		}

		Button acceptButton = (Button) findViewById(R.id.acceptButton);

		if (acceptButton != null) {
			if (showAcceptButton) {
				acceptButton.setVisibility(Button.VISIBLE);
			} else {
				acceptButton.setVisibility(Button.GONE);
			}
		}

		String title = "";

		if (getIntent().hasExtra(TITLE)) {
			title = getIntent().getExtras().getString(TITLE);
		}

		getSupportActionBar().setTitle(title);

		WebView wvLicense = (WebView) findViewById(R.id.licenseWebView);
		// An empty page leaves the WebView blank instead of loading anything.
		if (wvLicense != null && !page.isEmpty()) {
			wvLicense.getSettings().setDefaultTextEncodingName("utf-8");
			wvLicense.loadUrl(page);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finishLicenseActivity();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onBackPressed() {
		finishLicenseActivity();
	}

	public void finishLicenseActivity() {

		// With the button hidden, leaving always finishes the activity.
		boolean accepted = true;

		if (showAcceptButton)  {
			accepted = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(acceptSetting, false);
		}		

		if (accepted) {
			finish();
		} else {
			// Move to background until the user agrees to the license.			
			moveTaskToBack(true);
		}

	}	

	/**
	 * Takes the clicked view, which fits a click-handler signature. The view itself is not used.
	 */
	public void onAccept (View v) {

		if (acceptSetting != null) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			edit.putBoolean(acceptSetting, true);
			edit.apply();
		}

		finishLicenseActivity();
	}


}

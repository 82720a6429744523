/*
 * Builds the help screen from an XML resource and attaches a click handler to each entry found.
 * The rate-us and license entries are removed from their categories instead when the configuration
 * says to hide them. Handlers log an analytics event and open a web page through an ACTION_VIEW
 * intent, or show a license document in LicenseAgreementActivity with its accept button hidden.
 * Two handlers set flags or import the getting-started map and then finish the host activity.
 * OpenSupportForm is static and needs only a Context, with license details filled into the form's
 * query string.
 */
package com.Allabex.Preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.AllabexMaps;
import com.Allabex.FileImportManager;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.R;
import com.Allabex.Utilities.AssetsHandler;
import com.Allabex.Utilities.ConfigurationUtils;
import com.Allabex.Utilities.LicenseAgreementActivity;
import com.Allabex.Utilities.RateUsUtils;

import java.io.File;
import java.util.Objects;

public class HelpFragment extends PreferenceFragment {

    /**
     * Host activity set in onCreate. It serves as the Context for the rate-us call and for the
     * explicit license-viewer intents.
     */
    private Context context = null;

    /**
     * Categories are found by their string-resource keys. Entries are removed from these
     * categories, not from the root, to hide them.
     */
    private PreferenceCategory legalCategory;
    private PreferenceCategory mediaCategory;

    public static void OpenSupportForm(final Context context) {
        final Uri.Builder builder = new Uri.Builder();
        // The query values come from the current license: its code, user name and email.
        // Uri.Builder percent-encodes these values, and the bracketed parameter names as well.
        final Uri uri = builder.scheme("https")
                .authority("www.vendor.example")
                .appendPath("support-request")
                .appendQueryParameter("ticket[custom_device_platform]","Android")
                .appendQueryParameter("ticket[custom_subscription_id]",LicensingManager.licensing().licenseCode())
                .appendQueryParameter("interaction[name]",LicensingManager.licensing().userName())
                .appendQueryParameter("interaction[email]",LicensingManager.licensing().userEmail())
                .build();

        // ACTION_VIEW passes the https URI to whichever installed app handles it.
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        addPreferencesFromResource(R.xml.help_fragment);

        legalCategory = (PreferenceCategory)this.findPreference(getString(R.string.legal));
        mediaCategory = (PreferenceCategory)this.findPreference(getString(R.string.media));

        final Preference rateUsPref = findPreference("rate_us_on_play");
        if (rateUsPref != null) {
            if (ConfigurationUtils.shouldHideHelpScreenRateUs()) {
                // This assumes rate_us_on_play sits inside the media category; the legal-category
                // removal below assumes the same for viewLicenseSetting.
                mediaCategory.removePreference(rateUsPref);
            } else {
                rateUsPref.setOnPreferenceClickListener((Preference preference) -> onRateUsClick(preference));
            }
        }

        Preference viewLicenseSetting = findPreference("viewLicenseSetting");
        if (viewLicenseSetting != null) {
            if(ConfigurationUtils.shouldHideHelpScreenLicense()) {
                legalCategory.removePreference(viewLicenseSetting);
            } else {
                viewLicenseSetting.setOnPreferenceClickListener((Preference preference) -> onViewLicenseClick(preference));
            }
        }

        final Preference view3rdPartyLicenseSetting = findPreference("view3rdPartyLicenseSetting");
        if (view3rdPartyLicenseSetting != null) {
            view3rdPartyLicenseSetting.setOnPreferenceClickListener((Preference preference) -> onViewThirdPartyLicenseClick(preference));
        }

        final Preference resetIntroPref = findPreference("resetIntroduction");
        if (resetIntroPref != null) {
            resetIntroPref.setOnPreferenceClickListener((Preference preference) -> onResetIntroductionClick(preference));
        }

        final Preference reimportGettingStartedPref = findPreference("reimportGettingStarted");
        if (reimportGettingStartedPref != null) {
            reimportGettingStartedPref.setOnPreferenceClickListener((Preference preference) -> onReimportGettingStartedClick(preference));
        }

        final Preference onlineHelpPref = findPreference("onlineHelp");
        if (onlineHelpPref != null) {
            onlineHelpPref.setOnPreferenceClickListener((Preference preference) -> onOnlineHelpClick(preference));
        }

        final Preference contactSupportPref = findPreference("contactSupport");
        if (contactSupportPref != null) {
            contactSupportPref.setOnPreferenceClickListener((Preference preference) -> onContactSupportClick(preference));
        }

        final Preference instagramPref = findPreference("follow_on_instagram");
        if (instagramPref != null) {
            instagramPref.setOnPreferenceClickListener((Preference preference) -> onFollowInstagramClick(preference));
        }

        final Preference twitterPref = findPreference("follow_on_twitter");
        if (twitterPref != null) {
            twitterPref.setOnPreferenceClickListener((Preference preference) -> onFollowTwitterClick(preference));
        }

        final Preference facebookPref = findPreference("like_on_facebook");
        if (facebookPref != null) {
            facebookPref.setOnPreferenceClickListener((Preference preference) -> onLikeFacebookClick(preference));
        }

    }

    private boolean onRateUsClick(final Preference preference) {
        RateUsUtils.rateTheApp(context);
        return true;
    }

    private boolean onViewLicenseClick(final Preference preference) {
        // The asset path becomes a file URI string, which the viewer receives as the page to
        // display.
        final File file = new File(AssetsHandler.getTermsOfServicePath());
        final Intent intent = new Intent(context, LicenseAgreementActivity.class);
        intent.putExtra("com.Allabex.Utilities.LicenseAgreementActivity.DISPLAY_PAGE", Uri.fromFile(file).toString());
        // false hides the accept button, so the agreement is shown for reading only.
        intent.putExtra("com.Allabex.Utilities.LicenseAgreementActivity.SHOW_ACCEPT_BUTTON", false);
        intent.putExtra("com.Allabex.Utilities.LicenseAgreementActivity.TITLE", getResources().getString(R.string.terms_of_service_screen_title));
        startActivity(intent);
        return true;
    }

    private boolean onViewThirdPartyLicenseClick(final Preference preference) {
        final File file = new File(AssetsHandler.getThirdPartyLicenceFilePath());
        final Intent intent = new Intent(context, LicenseAgreementActivity.class);
        intent.putExtra("com.Allabex.Utilities.LicenseAgreementActivity.DISPLAY_PAGE", Uri.fromFile(file).toString());
        intent.putExtra("com.Allabex.Utilities.LicenseAgreementActivity.TITLE", getResources().getString(R.string.third_party_screen_title));
        intent.putExtra("com.Allabex.Utilities.LicenseAgreementActivity.SHOW_ACCEPT_BUTTON", false);

        startActivity(intent);
        return true;
    }

    private boolean onResetIntroductionClick(final Preference preference) {
        // requireNonNull throws if there is no current app instance, instead of silently skipping
        // the reset.
        Objects.requireNonNull(AllabexMaps.getCurrentInstance()).setShowMapListHelpScreen(true);
        ViewMapActivity.setDisplayCalibrationMessage(true);
        // Finishing the activity leaves settings with both flags already set.
        getActivity().finish();
        return true;
    }

    private boolean onReimportGettingStartedClick(final Preference preference) {
        // The cast below requires the host to be SettingsActivity; the result is set before
        // finish() so it goes back with the closing activity.
        FileImportManager.ImportGettingStartedMap();
        ((SettingsActivity)getActivity()).setImportGettingStartedResult();
        getActivity().finish();
        return true;
    }

    /**
     * Handler for when the user clicks the Online Help setting.
     */
    private boolean onOnlineHelpClick(final Preference preference) {
        // Each link handler reports its analytics event before starting the browser intent.
        AnalyticEvents.Companion.reportHelpOnlineHelp();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/help/app")));
        return true;
    }

    /**
     * Handler for when the user selects the 'Contact Support' menu setting.
     */
    private boolean onContactSupportClick(final Preference preference) {
        AnalyticEvents.Companion.reportHelpContactSupport();
        // Reuses the static support-form builder with the host activity as the Context.
        OpenSupportForm(getActivity());
        return true;
    }

    /**
     * Handler for when the user clicks the Follow Twitter setting.
     */
    private boolean onFollowTwitterClick(final Preference preference) {
        AnalyticEvents.Companion.reportHelpFollowTwitter();
        // The address comes from a string resource rather than a literal, unlike the other social
        // links.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_address))));
        return true;
    }

    /**
     * Handler for when the user clicks the Like Facebook setting.
     */
    private boolean onLikeFacebookClick(final Preference preference) {
        AnalyticEvents.Companion.reportHelpLikeFacebook();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplevendor")));
        return true;
    }

    /**
     * Handler for when the user clicks the Follow Instagram setting.
     */
    private boolean onFollowInstagramClick(final Preference preference) {
        AnalyticEvents.Companion.reportHelpFollowInstagram();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplevendor")));
        return true;
    }

}

/*
 * Robolectric tests of how the upgrade offer reaches a user with no licence. The first test goes
 * from the settings screen's licensing row to UpgradeActivity, its Pro page and sign-in, and
 * checks which buttons show before and after signing in. The second installs Play billing through
 * installBilling and checks that a signed-in purchase ends in an error dialog and grants no
 * licence. The third checks that a Pro-only setting stops with a dialog whose neutral button opens
 * the upgrade. The tests share openUpgrade and the settings helpers, and finishStartUp runs after
 * each one.
 */
package com.Allabex.Licensing;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import com.Allabex.Account.Accounts;
import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.Preferences.SettingsActivity;
import com.Allabex.R;
import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner provides the activities, the package manager and the dialog shadows that
 * the tests drive, with no device.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /** The first run's start-up (its Getting Started import included) ends within the test. */
    @After
    public void finishStartUp() {
        // JUnit runs @After methods even when the test fails, so the next test never starts with
        // this start-up work still pending.
        standin.Start.finishStartUp();
    }

    /**
     * Casts whatever sits in settings_content. This is null when no fragment is there, and it
     * throws ClassCastException when that fragment is not a PreferenceFragment.
     */
    private static PreferenceFragment settingsHome(SettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /**
     * Reads only the category's direct children. It appends every title in order, so the caller
     * can assert the whole list. When several rows share the title, the last one is returned; with
     * no match it returns null. A row without a title throws NullPointerException at toString.
     */
    private static Preference row(PreferenceFragment home, PreferenceCategory category, String title, List<String> titles) {
        Preference found = null;
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            titles.add(category.getPreference(i).getTitle().toString());
            if (category.getPreference(i).getTitle().toString().equals(title)) {
                found = category.getPreference(i);
            }
        }
        return found;
    }

    /**
     * setup() runs the activity through create, start and resume. Start.settle then runs, and
     * after it the pending fragment transactions are committed, so the caller can find the first
     * fragment's views at once.
     */
    static ActivityController<UpgradeActivity> openUpgrade(Intent intent) {
        ActivityController<UpgradeActivity> upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup();
        Start.settle();
        upgrade.get().getSupportFragmentManager().executePendingTransactions();
        return upgrade;
    }

    @Test
    public void aFreeUserIsOfferedTheUpgradeAndMustSignInBeforeBuying() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment home = settingsHome(settings);
        List<String> titles = new ArrayList<>();
        Preference upgradeRow = row(home, (PreferenceCategory) home.findPreference("licensing"), settings.getString(R.string.upgrade_account), titles);
        // Asserts the exact rows and their order, so an extra or reordered licensing row fails the
        // test, not only a missing upgrade row.
        assertEquals(List.of(settings.getString(R.string.enter_subscription_id), settings.getString(R.string.upgrade_account)), titles);

        upgradeRow.performClick(home.getPreferenceScreen());
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is checked only once.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        // Opens the screen with the very intent the row started, so any extras it carries reach
        // UpgradeActivity.
        ActivityController<UpgradeActivity> screen = openUpgrade(next);
        UpgradeActivity upgrade = screen.get();

        // no licence, signed out: the offers and their learn-more buttons, no buy buttons, no prices
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.unlock_layout).getVisibility());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.pro_learn_more_button).getVisibility());
        assertEquals(View.GONE, upgrade.findViewById(R.id.pro_upgrade_button).getVisibility());
        assertEquals(View.GONE, upgrade.findViewById(R.id.upgrade_button).getVisibility());
        // This test never calls installBilling, and the price label is expected to show the
        // not-available text instead of a price.
        assertEquals(upgrade.getString(R.string.not_available_untranslated), ((TextView) upgrade.findViewById(R.id.pro_price_label)).getText().toString());

        upgrade.findViewById(R.id.pro_learn_more_button).performClick();
        // The click only queues the fragment change, and it must be committed before the container
        // is inspected.
        upgrade.getSupportFragmentManager().executePendingTransactions();
        assertTrue(upgrade.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UpgradeToProFragment);
        assertEquals(upgrade.getString(R.string.upgrade_to_pro), ((TextView) upgrade.findViewById(R.id.title_label)).getText().toString());
        assertEquals(View.GONE, upgrade.findViewById(R.id.upgrade_button).getVisibility());
        assertEquals(View.GONE, upgrade.findViewById(R.id.free_trial_button).getVisibility());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.sign_in_button).getVisibility());

        upgrade.findViewById(R.id.sign_in_button).performClick();
        // The sign-in must be started for a result. The request code checked below is what routes
        // the answer back to this screen.
        ShadowActivity.IntentForResult signIn = shadowOf(upgrade).getNextStartedActivityForResult();
        assertEquals(AccountActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertTrue(signIn.intent.getBooleanExtra(AccountActivity.LOG_IN_USER, false));
        assertEquals(AccountActivity.SIGN_IN_REQUEST_CODE, signIn.requestCode);

        // signed in there, the Pro page offers the purchase and the free trial instead
        Accounts.make(Accounts.EMAIL, Accounts.PASSWORD, false);
        AccountActivity account = Accounts.open(signIn.intent);
        Accounts.signIn(account, Accounts.EMAIL, Accounts.PASSWORD);
        shadowOf(upgrade).receiveResult(signIn.intent, shadowOf(account).getResultCode(), null);
        // Cycles the screen through onPause and onResume before the buttons are checked again.
        screen.pause().resume();
        assertEquals(View.GONE, upgrade.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.upgrade_button).getVisibility());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.free_trial_button).getVisibility());
    }

    /** Billing as the device offers it: Play's billing service, answered by the billing stand-in. */
    static void installBilling() {
        // The action and the Play package set on the intent are what the package manager matches
        // against the filter registered below.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // addServiceIfNotPresent keeps a second call within the same run from adding the component
        // twice.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(play, new IntentFilter(bind.getAction()));
        // Any bindService with an intent equal to bind connects to this empty binder stub, which
        // plays the part of the billing service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, play, new IInAppBillingService.Stub());
    }

    @Test
    public void buyingProWhenSignedInEndsAtBillingsUnpaidAnswer() {
        // Must come before the screen opens so that the billing binding made during setup finds
        // the service.
        installBilling();
        // Creates an account before the screen opens. The assertions below expect the signed-in
        // layout, with the buy and trial buttons.
        AllabexMaps.getMapStoreInterface().SignUp("ann@example.com", "secret1", "device");
        UpgradeActivity upgrade = openUpgrade(new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class)).get();
        // isReady being true shows that the binding to the service registered by installBilling
        // succeeded.
        assertTrue(upgrade.purchaseManager.isReady());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.pro_free_trial_button).getVisibility());
        View buy = upgrade.findViewById(R.id.pro_upgrade_button);
        assertEquals(View.VISIBLE, buy.getVisibility());

        buy.performClick();

        // The purchase is expected to end in the internal-error dialog, not in a billing activity.
        AlertDialog answer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(upgrade.getString(R.string.an_internal_error_occurred_purchasing_subscription), shadowOf(answer).getMessage().toString());
        assertEquals(upgrade.getString(R.string.subscription_purchase), shadowOf(answer).getTitle().toString());
        // No purchase flow was started for a result, the screen stays open and no licence was
        // granted.
        assertNull(shadowOf(upgrade).getNextStartedActivityForResult());
        assertFalse(upgrade.isFinishing());
        assertFalse(LicensingManager.hasValidLicense());
    }

    @Test
    public void aProOnlySettingStopsAFreeUserAndItsLearnMoreOpensTheUpgrade() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment home = settingsHome(settings);

        // The key names a preference row on the settings home screen, and clicking it as a free
        // user should raise the Pro-only dialog.
        home.findPreference("symbol_settings").performClick(home.getPreferenceScreen());

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.manage_symbols_pro_only_message), shadowOf(alert).getMessage().toString());
        // peek does not remove the intent, so this only confirms that nothing was started before
        // the dialog's button is pressed.
        assertEquals(null, shadowOf(settings).peekNextStartedActivity());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Start.settle();
        // Start.settle has already run, so any activity launch left pending after the click has
        // taken place before the started activity is read.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}

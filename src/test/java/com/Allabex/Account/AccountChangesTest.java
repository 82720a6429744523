/*
 * Drives the account screens under Robolectric through the Accounts helpers. Each test makes an
 * account, opens AccountActivity, types into the fragment shown and waits with Accounts.until for
 * the background store call. Results are checked through toasts, through the fragment left in the
 * container, and through fresh sign-ins on the store interface.
 */
package com.Allabex.Account;

import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.NativeMapStore.AccountLoginFragment;
import com.Allabex.NativeMapStore.ChangeEmailFragment;
import com.Allabex.NativeMapStore.ChangePasswordFragment;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.NativeMapStore.ResetPasswordFragment;
import com.Allabex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountChangesTest {

    /** The first run's start-up (its Getting Started import included) ends within the test. */
    @After
    public void finishStartUp() {
        standin.Start.finishStartUp();
    }

    /**
     * Reads the activity-level warning field, which the forms update as the text changes, before
     * anything is submitted.
     */
    private static String warning(AccountActivity account) {
        return ((TextView) account.findViewById(R.id.warning_field)).getText().toString();
    }

    @Test
    public void resettingThePasswordFromTheLoginScreenSendsTheResetAndReturns() {
        // The account is made signed out, so the LOG_IN_USER extra leads to the login screen.
        Accounts.make(Accounts.EMAIL, Accounts.PASSWORD, false);
        AccountActivity account = Accounts.open(AccountActivity.LOG_IN_USER);
        Accounts.click(Accounts.shown(account), R.id.forgot_password_button);
        ResetPasswordFragment reset = Accounts.shown(account);
        // An incomplete address shows the warning before anything is submitted.
        Accounts.type(reset, R.id.email_input, "ann@");
        assertEquals(account.getString(R.string.invalid_email_address), warning(account));

        Accounts.type(reset, R.id.email_input, Accounts.EMAIL);
        Accounts.click(reset, R.id.submit_button);
        // The reset screen is removed once the store answers.
        Accounts.until(() -> !reset.isAdded());

        // The success toast is formatted with the address that was entered.
        assertEquals(String.format(account.getString(R.string.reset_password_success), Accounts.EMAIL), ShadowToast.getTextOfLatestToast());
        assertTrue(Accounts.shown(account) instanceof AccountLoginFragment);
    }

    @Test
    public void changingThePasswordNeedsTheOldOneAndMatchingNewOnesThenSignsOut() {
        // The account stays signed in and the screen opens without an extra; the change actions
        // are reached through the options menu.
        Accounts.make(Accounts.EMAIL, Accounts.PASSWORD, true);
        AccountActivity account = Accounts.open((String) null);
        shadowOf(account).clickMenuItem(R.id.change_password);
        ChangePasswordFragment form = Accounts.shown(account);
        Accounts.type(form, R.id.old_password_input, "not-the-password");
        Accounts.type(form, R.id.new_password_input, "newpass1");
        // Mismatched new passwords show a warning and keep submit disabled.
        Accounts.type(form, R.id.confirm_password_input, "newpass2");
        assertEquals(account.getString(R.string.passwords_dont_match), warning(account));
        assertFalse(account.findViewById(R.id.submit_button).isEnabled());

        Accounts.type(form, R.id.confirm_password_input, "newpass1");
        Accounts.click(form, R.id.submit_button);
        // Submit is enabled again once the failed request has answered.
        Accounts.until(() -> account.findViewById(R.id.submit_button).isEnabled());
        // A wrong old password is rejected by the store and is shown in error_message, not in the
        // warning field.
        assertEquals(account.getString(R.string.bad_password), ((TextView) account.findViewById(R.id.error_message)).getText().toString());

        Accounts.type(form, R.id.old_password_input, Accounts.PASSWORD);
        Accounts.click(form, R.id.submit_button);
        // With the right old password the form closes.
        Accounts.until(() -> !form.isAdded());

        assertEquals(account.getString(R.string.password_change_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(Accounts.shown(account) instanceof AccountLoginFragment);
        MapStoreInterface store = AllabexMaps.getMapStoreInterface();
        // The change signs the user out, and afterwards only the new password signs in.
        assertFalse(store.IsAuthenticated());
        assertEquals(MapStoreErrorCodeEnum.AUTHENTICATIONERROR, store.SignIn(Accounts.EMAIL, Accounts.PASSWORD, "device"));
        assertEquals(MapStoreErrorCodeEnum.OK, store.SignIn(Accounts.EMAIL, "newpass1", "device"));
    }

    @Test
    public void changingTheEmailNeedsTwoMatchingWellFormedOnesThenSignsOut() {
        Accounts.make(Accounts.EMAIL, Accounts.PASSWORD, true);
        AccountActivity account = Accounts.open((String) null);
        shadowOf(account).clickMenuItem(R.id.change_email);
        ChangeEmailFragment form = Accounts.shown(account);
        // An address the form rejects as invalid.
        Accounts.type(form, R.id.new_email_input, "ann@example");
        assertEquals(account.getString(R.string.new_email_invalid), warning(account));
        Accounts.type(form, R.id.new_email_input, "ann@example.org");
        // Both addresses are well formed but differ.
        Accounts.type(form, R.id.verify_email_input, "ann@example.net");
        assertEquals(account.getString(R.string.emails_do_not_match), warning(account));
        assertFalse(account.findViewById(R.id.submit_button).isEnabled());

        Accounts.type(form, R.id.verify_email_input, "ann@example.org");
        Accounts.click(form, R.id.submit_button);
        Accounts.until(() -> !form.isAdded());

        // The toast is filled with the new address.
        assertEquals(String.format(account.getString(R.string.email_changed_successfully_message), "ann@example.org"), ShadowToast.getTextOfLatestToast());
        assertTrue(Accounts.shown(account) instanceof AccountLoginFragment);
        MapStoreInterface store = AllabexMaps.getMapStoreInterface();
        assertFalse(store.IsAuthenticated());
        // Signing in with the new address and the unchanged password succeeds.
        assertEquals(MapStoreErrorCodeEnum.OK, store.SignIn("ann@example.org", Accounts.PASSWORD, "device"));
    }
}

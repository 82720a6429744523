/*
 * Covers signing in to a map store account and the forms around it. The tests reach the login from
 * the map list, fail and then succeed on a screen opened to log in again, and check the inline
 * e-mail and password checks on both the login and registration forms. They also walk the three
 * exits of the why-get-an-account screen. Accounts.make creates the account a sign-in needs,
 * Accounts.open and Accounts.shown give the activity and its current fragment, and the signed-in
 * state is read back from AllabexMaps.getMapStoreInterface() after each step.
 */
package com.Allabex.Account;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.NativeMapStore.AccountLoginFragment;
import com.Allabex.NativeMapStore.MyAccountFragment;
import com.Allabex.NativeMapStore.NativeWhyGetAMapStoreAccountActivity;
import com.Allabex.NativeMapStore.RegistrationFragment;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.IntroductionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The first run's start-up (its Getting Started import included) ends within the test. */
    @After
    public void finishStartUp() {
        standin.Start.finishStartUp();
    }

    @Test
    public void signingInFromTheMapListOpensMyAccountAndSigningOutReturnsToTheLogin() {
        // The account must exist before any sign-in attempt; Accounts.make creates it up front.
        Accounts.make(Accounts.EMAIL, Accounts.PASSWORD, false);
        ((IntroductionActivity) Start.launch(null)).onIntroDoneClicked(null);
        // Entry 1 of Start.started is cast to RootViewActivity, the same position AppStartTest
        // relies on; a different launch order makes the cast fail.
        RootViewActivity root = (RootViewActivity) Start.started.get(1).get();
        shadowOf(root).clickMenuItem(R.id.sign_in_button);
        // The sign-in menu item only records an intent; Accounts.open builds the account activity
        // from it, which must open on the login fragment.
        AccountActivity account = Accounts.open(shadowOf(root).getNextStartedActivity());
        assertTrue(Accounts.shown(account) instanceof AccountLoginFragment);

        Accounts.signIn(account, Accounts.EMAIL, Accounts.PASSWORD);

        assertTrue(Accounts.shown(account) instanceof MyAccountFragment);
        assertEquals(Accounts.EMAIL, account.getTitle().toString());
        // The login is persisted under the MAP_STORE_USER_LOGIN key of the default shared
        // preferences; the empty default makes a missing key fail the comparison.
        assertEquals(Accounts.EMAIL, PreferenceManager.getDefaultSharedPreferences(account).getString("MAP_STORE_USER_LOGIN", ""));
        assertTrue(AllabexMaps.getMapStoreInterface().IsAuthenticated());

        shadowOf(account).clickMenuItem(R.id.logout);
        assertTrue(Accounts.shown(account) instanceof AccountLoginFragment);
        // Logging out must clear the authenticated state as well as swap the fragment back to the
        // login.
        assertFalse(AllabexMaps.getMapStoreInterface().IsAuthenticated());
        // the login screen offers the last e-mail again
        assertEquals(Accounts.EMAIL, ((TextView) account.findViewById(R.id.email_input)).getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheFailureAndASignInThatExpiredClosesOnceSignedInAgain() {
        Accounts.make(Accounts.EMAIL, Accounts.PASSWORD, false);
        // IS_LOGIN_AGAIN marks a renewed sign-in; as the last assertions check, such a screen
        // finishes itself once authentication succeeds.
        Intent again = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class);
        again.putExtra(AccountActivity.IS_LOGIN_AGAIN, true);
        AccountActivity account = Accounts.open(again);

        Accounts.signIn(account, Accounts.EMAIL, "wrong-password");

        // A failed sign-in shows error_message_layout with login_failed_description and leaves the
        // login button enabled so the user can retry; the activity stays open.
        assertEquals(View.VISIBLE, account.findViewById(R.id.error_message_layout).getVisibility());
        assertEquals(account.getString(R.string.login_failed_description), ((TextView) account.findViewById(R.id.error_message)).getText().toString());
        assertTrue(account.findViewById(R.id.login_button).isEnabled());
        assertFalse(AllabexMaps.getMapStoreInterface().IsAuthenticated());
        assertFalse(account.isFinishing());

        // The retry runs on the same activity instance, so the earlier failure must not block a
        // later success.
        Accounts.signIn(account, Accounts.EMAIL, Accounts.PASSWORD);
        assertTrue(AllabexMaps.getMapStoreInterface().IsAuthenticated());
        assertTrue(account.isFinishing());
    }

    @Test
    public void theFormsRefuseAMalformedEmailAndAnEmptyPassword() {
        AccountActivity login = Accounts.open(AccountActivity.LOG_IN_USER);
        AccountLoginFragment form = Accounts.shown(login);
        TextView warning = form.getView().findViewById(R.id.warning_field);
        // The password is typed first, so once the e-mail is entered the only fault left is its
        // format: "ann@example" has no dot after the at sign. Each edit updates warning_field and
        // the login button at once.
        Accounts.type(form, R.id.password, "secret");
        Accounts.type(form, R.id.email_input, "ann@example");
        assertEquals(login.getString(R.string.invalid_email_address), warning.getText().toString());
        assertFalse(form.getView().findViewById(R.id.login_button).isEnabled());
        Accounts.type(form, R.id.email_input, Accounts.EMAIL);
        assertTrue(form.getView().findViewById(R.id.login_button).isEnabled());
        // With a valid e-mail, clearing the password switches the warning to
        // password_cant_be_empty and disables the button again.
        Accounts.type(form, R.id.password, "");
        assertEquals(login.getString(R.string.password_cant_be_empty), warning.getText().toString());
        assertFalse(form.getView().findViewById(R.id.login_button).isEnabled());

        AccountActivity register = Accounts.open(AccountActivity.REGISTER_USER);
        RegistrationFragment registration = Accounts.shown(register);
        TextView registrationWarning = registration.getView().findViewById(R.id.warning_field);
        // "ann.example.com" has no at sign, so the registration form rejects it with the same
        // invalid_email_address text.
        Accounts.type(registration, R.id.email_input, "ann.example.com");
        assertEquals(register.getString(R.string.invalid_email_address), registrationWarning.getText().toString());
        Accounts.type(registration, R.id.email_input, Accounts.EMAIL);
        // No password was ever typed on this form, so once the e-mail is valid the warning moves
        // on to the empty password and submit stays disabled.
        assertEquals(register.getString(R.string.password_cant_be_empty), registrationWarning.getText().toString());
        assertFalse(registration.getView().findViewById(R.id.submit_button).isEnabled());
    }

    @Test
    public void whyGetAnAccountLeadsToRegisterOrSignInOrDeclines() {
        NativeWhyGetAMapStoreAccountActivity why = Robolectric.buildActivity(NativeWhyGetAMapStoreAccountActivity.class).setup().get();
        // onCreateAccount starts the account screen and finishes itself; the started intent must
        // open on RegistrationFragment.
        why.onCreateAccount(null);
        Intent register = shadowOf(why).getNextStartedActivity();
        assertTrue(why.isFinishing());
        assertTrue(Accounts.shown(Accounts.open(register)) instanceof RegistrationFragment);

        why = Robolectric.buildActivity(NativeWhyGetAMapStoreAccountActivity.class).setup().get();
        why.onSignInClicked(null);
        AccountActivity login = Accounts.open(shadowOf(why).getNextStartedActivity());
        // The account is created after the login activity opens; it only has to exist by the time
        // signIn runs.
        Accounts.make(Accounts.EMAIL, Accounts.PASSWORD, false);
        Accounts.signIn(login, Accounts.EMAIL, Accounts.PASSWORD);
        // Reached from the why-screen, a successful sign-in ends the login with RESULT_OK instead
        // of showing MyAccountFragment.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        why = Robolectric.buildActivity(NativeWhyGetAMapStoreAccountActivity.class).setup().get();
        // Declining ends the why-screen with RESULT_CANCELED and no started activity.
        why.onNoThanks(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(why).getResultCode());
        assertTrue(why.isFinishing());
    }
}

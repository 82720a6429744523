/*
 * Drives account registration under Robolectric. The registration form is filled and submitted,
 * which starts a confirmation screen for a result. The test builds that screen from the recorded
 * intent and passes its result back to the account activity by hand. The first test checks the
 * confirmation's masked password and peek button, then the toast, the result code and the
 * signed-in user name. The second starts at the login screen and checks that the shown fragment
 * becomes MyAccountFragment after sign-up and returns to the login on logout.
 */
package com.Allabex.Account;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.NativeMapStore.AccountLoginFragment;
import com.Allabex.NativeMapStore.ConfirmRegistrationActivity;
import com.Allabex.NativeMapStore.MyAccountFragment;
import com.Allabex.NativeMapStore.RegistrationFragment;
import com.Allabex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** The first run's start-up (its Getting Started import included) ends within the test. */
    @After
    public void finishStartUp() {
        standin.Start.finishStartUp();
    }

    @Test
    public void registeringConfirmsTheDetailsThenSignsUpAndSignsIn() {
        AccountActivity account = Accounts.open(AccountActivity.REGISTER_USER);
        RegistrationFragment form = Accounts.shown(account);
        Accounts.type(form, R.id.email_input, Accounts.EMAIL);
        Accounts.type(form, R.id.password_input, Accounts.PASSWORD);
        Accounts.click(form, R.id.submit_button);

        // Robolectric only records the started activity, so the test takes the intent and builds
        // ConfirmRegistrationActivity from it itself.
        ShadowActivity.IntentForResult confirm = shadowOf(account).getNextStartedActivityForResult();
        ConfirmRegistrationActivity confirmation = Robolectric.buildActivity(ConfirmRegistrationActivity.class, confirm.intent).setup().get();
        assertEquals(Accounts.EMAIL, ((TextView) confirmation.findViewById(R.id.email)).getText().toString());
        TextView password = confirmation.findViewById(R.id.password);
        // The password starts masked; one click on peek_button must remove the
        // PasswordTransformationMethod, and the text underneath stays the typed password.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        confirmation.findViewById(R.id.peek_button).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(Accounts.PASSWORD, password.getText().toString());
        confirmation.findViewById(R.id.ok_button).performClick();
        assertTrue(confirmation.isFinishing());
        // The account activity never sees the confirmation's result on its own, so it is delivered
        // here with the confirmation's own result code and no data intent.
        shadowOf(account).receiveResult(confirm.intent, shadowOf(confirmation).getResultCode(), null);
        // The account activity is not finishing right after receiveResult, so the test waits
        // through Accounts.until before reading the result code, toast and user name.
        Accounts.until(account::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        // The expected toast is the registration_complete format with the e-mail filled in, so
        // changing that resource's placeholder breaks this check.
        assertEquals(String.format(account.getString(R.string.registration_complete), Accounts.EMAIL), ShadowToast.getTextOfLatestToast());
        assertEquals(Accounts.EMAIL, AllabexMaps.getMapStoreInterface().GetAuthenticatedUserName());
    }

    @Test
    public void registeringFromTheLoginScreenShowsMyAccountAndSigningOutShowsTheLoginAgain() {
        // The cast picks the String overload of Accounts.open; with a null action the screen opens
        // on the login fragment, whose sign_up_button is clicked next.
        AccountActivity account = Accounts.open((String) null);
        Accounts.click(Accounts.shown(account), R.id.sign_up_button);
        RegistrationFragment form = Accounts.shown(account);
        Accounts.type(form, R.id.email_input, Accounts.EMAIL);
        Accounts.type(form, R.id.password_input, Accounts.PASSWORD);
        Accounts.click(form, R.id.submit_button);
        ShadowActivity.IntentForResult confirm = shadowOf(account).getNextStartedActivityForResult();
        // The confirmation screen is skipped here: RESULT_OK is fed straight back, just as if the
        // user had accepted it.
        shadowOf(account).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        Accounts.until(() -> Accounts.shown(account) instanceof MyAccountFragment);
        assertTrue(Accounts.shown(account) instanceof MyAccountFragment);

        // Logout from the options menu must swap the shown fragment back to AccountLoginFragment
        // at once, with no wait.
        shadowOf(account).clickMenuItem(R.id.logout);
        assertTrue(Accounts.shown(account) instanceof AccountLoginFragment);
    }
}

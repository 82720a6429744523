package com.Allabex.Licensing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeTrialTest {

    /** The first run's start-up (its Getting Started import included) ends within the test. */
    @After
    public void finishStartUp() {
        standin.Start.finishStartUp();
    }

    static FreeTrialFormActivity openForm() {
        FreeTrialFormActivity form = Robolectric.buildActivity(FreeTrialFormActivity.class).setup().get();
        Start.settle();
        return form;
    }

    static void type(FreeTrialFormActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void aSignedInUsersTrialGoesToTheStoreThenTheLicenceServerRefusesIt() {
        AllabexMaps.getMapStoreInterface().SignUp("ann@example.com", "secret1", "device");
        UpgradeActivity upgrade = UpgradeTest.openUpgrade(new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class)).get();
        upgrade.findViewById(R.id.pro_free_trial_button).performClick();
        ShadowActivity.IntentForResult trial = shadowOf(upgrade).getNextStartedActivityForResult();
        assertEquals(UpgradeToProFragment.FREE_TRIAL_FORM_REQUEST_CODE, trial.requestCode);
        FreeTrialFormActivity form = Robolectric.buildActivity(FreeTrialFormActivity.class, trial.intent).setup().get();
        Start.settle();
        assertEquals("ann@example.com", ((TextView) form.findViewById(R.id.email_input)).getText().toString());
        type(form, R.id.full_name_input, "Ann Example");
        type(form, R.id.organization_input, "Survey Ltd");

        form.findViewById(R.id.submit_button).performClick();
        for (int round = 0; round < 20 && form.findViewById(R.id.error_message_layout).getVisibility() != View.VISIBLE; round++) {
            Start.settle();
        }

        assertEquals(form.getString(R.string.free_trial_expired), ((TextView) form.findViewById(R.id.error_message)).getText().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        assertFalse(form.isFinishing());
        assertFalse(LicensingManager.hasValidLicense());
    }

    @Test
    public void theTrialFormChecksItsFieldsAndNeedsAStoreSignIn() {
        FreeTrialFormActivity form = openForm();
        View submit = form.findViewById(R.id.submit_button);
        type(form, R.id.full_name_input, "Ann Example");
        type(form, R.id.email_input, "ann@example.com");
        assertFalse(submit.isEnabled());
        type(form, R.id.organization_input, "Survey Ltd");
        assertTrue(submit.isEnabled());
        type(form, R.id.email_input, "ann@example");
        assertFalse(submit.isEnabled());
        type(form, R.id.email_input, "ann@example.com");

        submit.performClick();

        assertEquals(View.VISIBLE, form.findViewById(R.id.error_message_layout).getVisibility());
        assertEquals(form.getString(R.string.must_be_logged_in_for_trial), ((TextView) form.findViewById(R.id.error_message)).getText().toString());
        assertFalse(LicensingManager.hasValidLicense());
    }
}

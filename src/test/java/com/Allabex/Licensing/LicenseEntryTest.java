package com.Allabex.Licensing;

import android.app.AlertDialog;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Allabex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ShadowLicensing;
import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LicenseEntryTest {

    /** The first run's start-up (its Getting Started import included) ends within the test. */
    @After
    public void finishStartUp() {
        standin.Start.finishStartUp();
    }

    private static LicenseEntryActivity fill(String code, String name, String email) {
        LicenseEntryActivity activity = Robolectric.buildActivity(LicenseEntryActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.subscription_id_input)).setText(code);
        ((EditText) activity.findViewById(R.id.name_input)).setText(name);
        ((EditText) activity.findViewById(R.id.email_input)).setText(email);
        return activity;
    }

    @Test
    public void aWellFormedLicenceIsSentAndTheServerRefusesIt() {
        LicenseEntryActivity activity = fill("ABCD-EFGH-JKLM-NPQR-STUV", "Ann Example", "ann@example.com");
        Button submit = activity.findViewById(R.id.submit_button);
        assertTrue(submit.isEnabled());

        submit.performClick();
        Start.settle();

        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(refusal);
        assertEquals(ShadowLicensing.REFUSAL, ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(LicensingManager.hasValidLicense());
    }

    @Test
    public void aMalformedCodeOrEmailKeepsSubmitOff() {
        LicenseEntryActivity badCode = fill("ABCD-EFGH-JKLM", "Ann Example", "ann@example.com");
        assertFalse(badCode.findViewById(R.id.submit_button).isEnabled());
        assertEquals(badCode.getString(R.string.invalid_subscription_id), ((TextInputLayout) badCode.findViewById(R.id.subscription_id_layout)).getError().toString());

        LicenseEntryActivity badEmail = fill("ABCDEFGHJKLMNPQRSTUV", "Ann Example", "ann@example");
        assertFalse(badEmail.findViewById(R.id.submit_button).isEnabled());
        assertEquals(badEmail.getString(R.string.work_email_invalid_error_msg), ((TextInputLayout) badEmail.findViewById(R.id.email_layout)).getError().toString());
    }
}

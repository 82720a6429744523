package com.Allabex.Licensing;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /** The first run's start-up (its Getting Started import included) ends within the test. */
    @After
    public void finishStartUp() {
        standin.Start.finishStartUp();
    }

    @Test
    public void withoutALicenceStartUpShowsNoExpiryReminderEvenPastAStoredReminderDate() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("NEXT_LICENSE_REMINDER_DATE", 1000L).commit();

        Start.launch(null);

        for (ActivityController<? extends Activity> started : Start.started) {
            assertFalse(started.get() instanceof ExpirationActivity);
        }
        RootViewActivity root = (RootViewActivity) Start.started.get(1).get();
        assertNull(shadowOf(root).peekNextStartedActivity());
        assertTrue(LicensingUtils.isLicenseExpired());
        assertNull(LicensingManager.getExpiryDate());
    }

    @Test
    public void subscriptionDetailsWithoutALicenceShowNoExpiryAndOfferNoActions() {
        LicensingPreferencesActivity details = Robolectric.buildActivity(LicensingPreferencesActivity.class).setup().get();
        Start.settle();

        String text = ((TextView) details.findViewById(R.id.license_details)).getText().toString();
        assertEquals(String.join("\n", "",
                String.format(details.getString(R.string.name__), ""),
                String.format(details.getString(R.string.organization_template), ""),
                String.format(details.getString(R.string.email__), "")), text);
        PreferenceFragment actions = (PreferenceFragment) details.getFragmentManager().findFragmentById(R.id.settings_content);
        assertEquals(0, actions.getPreferenceScreen().getPreferenceCount());
    }
}

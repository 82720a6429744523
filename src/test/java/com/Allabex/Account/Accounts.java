/*
 * Static helpers shared by the account tests. make creates the account on the store interface, and
 * open builds AccountActivity through Robolectric and settles the looper. shown finds the fragment
 * in the container, type and click act on its views, and until waits for background answers.
 */
package com.Allabex.Account;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.Start;

/** Test helpers for the store account screens. */
public final class Accounts {
    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret1";

    private Accounts() {
    }

    /** An account on the store stand-in (SignUp signs it in); signed out again unless asked. */
    public static void make(String email, String password, boolean stayIn) {
        AllabexMaps.getMapStoreInterface().SignUp(email, password, "device");
        if (!stayIn) {
            // Logging out right after SignUp leaves the account in place but signed out.
            AllabexMaps.getMapStoreInterface().Logout();
        }
    }

    /** Opens the account screen as its callers do, with the given boolean extra (or none). */
    public static AccountActivity open(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class);
        if (extra != null) {
            // The extra's name is passed in and always set to true; null adds none.
            intent.putExtra(extra, true);
        }
        return open(intent);
    }

    public static AccountActivity open(Intent intent) {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        Start.settle();
        return activity;
    }

    /** The screen shown in the account activity's container. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(AccountActivity activity) {
        // Runs queued fragment transactions first, so a screen that was just replaced is found.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The cast is unchecked, so a wrong expected type fails at the caller's assignment.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    public static void click(Fragment screen, int id) {
        // The click listener runs at once, but its background work still needs until.
        screen.getView().findViewById(id).performClick();
    }

    /** Signs in through the login screen shown in the activity. */
    public static void signIn(AccountActivity activity, String email, String password) {
        Fragment login = shown(activity);
        type(login, R.id.email_input, email);
        type(login, R.id.password, password);
        // Looked up before the click, since the screen may be removed afterwards.
        View progress = login.getView().findViewById(R.id.progress_bar);
        click(login, R.id.login_button);
        // Done when the progress bar hides or the login screen leaves.
        until(() -> progress.getVisibility() != View.VISIBLE || !login.isAdded());
    }

    /** Runs the main looper until the background call has answered (a few rounds at most). */
    public static void until(BooleanSupplier done) {
        // Stops after at most 20 rounds without failing, so it is the caller's asserts that catch
        // a condition that never became true.
        for (int round = 0; round < 20 && !done.getAsBoolean(); round++) {
            Start.settle();
        }
        // Settles once more after the condition holds, for work queued by the answer.
        Start.settle();
    }
}

/*
 * Runs the startup walkthrough, a sequence of background images with captions that the user steps
 * through by tapping or flinging. currentScreen indexes the sequence: values below imageCount show
 * an intro image, and any higher value leads to finishIntroduction. finishIntroduction only closes
 * the activity once the application reports that startup is complete. If startup is still running
 * when the activity is created, a local broadcast receiver waits for the completion message and
 * finishes the introduction if the user is already past the images. Sign-in and registration go
 * through AccountActivity under request code 1001, and a successful login jumps straight past the
 * images.
 */
package com.Allabex.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.R;
import com.Allabex.Utilities.AssetsHandler;
import com.Allabex.Utilities.ConfigurationUtils;
import com.Allabex.Utilities.LicenseAgreementActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Activity for the application startup welcome screens.
public class IntroductionActivity extends AllabexMapsBaseActivity
{
    /**
     * Receives every touch through onTouchEvent; GestureListener turns taps and flings into screen
     * changes.
     */
    GestureDetector gestureDetector = null;
    /**
     * Parallel resource arrays: index i gives the image and the caption of screen i.
     */
    private TypedArray introImages;
    private TypedArray introImageTexts;
    private int imageCount;
    /**
     * Index of the screen being shown, saved across recreation under CURRENT_SCREEN_STATE; it has
     * no upper bound, because taps keep incrementing it past the last image.
     */
    private int currentScreen = 0;
    private Button newAccountButton;
    private Button signInButton;
    private TextView termsOfServiceView;
    /**
     * Non-null only while registered, so onDestroy unregisters exactly what onCreate registered.
     */
    private StartupTaskFinishedReceiver startupReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduction_activity);

        gestureDetector = new GestureDetector(this, new GestureListener());

        introImages = getResources().obtainTypedArray(R.array.intro_images);
        introImageTexts = getResources().obtainTypedArray(R.array.intro_images_text);
        imageCount = introImages.length();

        newAccountButton = (Button) findViewById(R.id.im_new_button);
        signInButton = (Button) findViewById(R.id.sign_in_button);
        termsOfServiceView = (TextView) findViewById(R.id.terms_of_service);

        if (ConfigurationUtils.shouldHideIntroScreenButtons())
        {
            newAccountButton.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);
            termsOfServiceView.setVisibility(View.GONE);
        }

        // The receiver is needed only while startup is still running; once startup has completed,
        // finishIntroduction succeeds when it is called directly.
        if (!AllabexMaps.getCurrentInstance().hasStartupCompleted())
        {
            StartupTaskFinishedReceiver r = new StartupTaskFinishedReceiver();
            startupReceiver = r;

            // Registered on the application's LocalBroadcastManager, the same instance that
            // onDestroy unregisters from.
            LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).registerReceiver(r,
                    new IntentFilter("com.Allabex.StartupAsyncTask.STARTUP_COMPLETE"));
        }

        // Restores the screen index and redraws, so a recreated activity resumes on the same
        // screen.
        if (savedInstanceState != null)
            restoreScreenState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("CURRENT_SCREEN_STATE", currentScreen);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        restoreScreenState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        if (startupReceiver != null)
        {
            LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).unregisterReceiver(startupReceiver);
            startupReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Hide the app rather than exiting the activity.
        moveTaskToBack(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request 1001 is handled; resultCode is not read, and the login state is taken from
        // the map store instead.
        switch (requestCode) {
            case 1001:
                MapStoreInterface mapStore = AllabexMaps.getMapStoreInterface();

                if ((mapStore != null) && mapStore.IsAuthenticated()) {
                    // Any value at or above imageCount is past the last image, so imageCount + 1
                    // sends showCurrentScreen to its finishing branch; with three intro images,
                    // currentScreen becomes 4.
                    currentScreen = imageCount + 1;
                    showCurrentScreen();
                }
        }
    }

    private void restoreScreenState(Bundle savedState)
    {
        // Defaults to the first screen when nothing was saved.
        currentScreen = savedState.getInt("CURRENT_SCREEN_STATE", 0);
        showCurrentScreen();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Reports whether the detector handled the event; because onDown returns true, every
        // gesture start counts as handled.
        return gestureDetector.onTouchEvent(event);
    }

    private void showCurrentScreen()
    {
        // The current background becomes the starting frame of the cross-fade.
        final ImageView background = (ImageView) findViewById(R.id.background_image);

        List<Drawable> drawables = new ArrayList<>();
        drawables.add(background.getDrawable());

        // Example with three intro images: screens 0 to 2 show images, and 3 or more goes to the
        // else branch.
        if ((currentScreen >= 0) && (currentScreen < imageCount))
        {
            // Use the correct image in the array.
            Drawable image = ContextCompat.getDrawable(this, introImages.getResourceId(currentScreen, -1));
            drawables.add(image);

            // Update the intro text.
            TextView introText = (TextView) findViewById(R.id.intro_text);
            introText.setText(introImageTexts.getResourceId(currentScreen, -1));
        } else {
            // While startup is still running, this shows the loading background and message and
            // disables the buttons; finishIntroduction below then does nothing, and the broadcast
            // receiver completes the introduction later.
            if (!AllabexMaps.getCurrentInstance().hasStartupCompleted()) {
                Drawable image = ContextCompat.getDrawable(this, R.drawable.intro_screen_3_background);
                drawables.add(image);

                // Update the intro text.
                TextView introText = (TextView) findViewById(R.id.intro_text);
                introText.setText(R.string.loading_screen_message);

                newAccountButton.setEnabled(false);
                signInButton.setEnabled(false);
                termsOfServiceView.setEnabled(false);
            }

            // When startup has completed, this finishes the activity; the list then holds only the
            // original drawable, so no transition runs.
            finishIntroduction();
        }

        // Only bother with a transition if we are changing images.
        if (drawables.size() > 1) {
            int transitionDuration = 500; // ms
            Drawable[] array = new Drawable[drawables.size()];
            drawables.toArray(array);
            // Fades from the previous background to the new one over 500 ms; this
            // TransitionDrawable is then the starting frame for the next change.
            TransitionDrawable transition = new TransitionDrawable(array);
            background.setImageDrawable(transition);
            transition.startTransition(transitionDuration);
        }
    }

    // Click handler for finishing the introduction.
    public void onIntroDoneClicked(View view)
    {
        finishIntroduction();
    }

    private void finishIntroduction()
    {
        // Has an effect only after startup completes; earlier calls do nothing, and the receiver
        // or a later screen change calls it again.
        AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();

        if (app.hasStartupCompleted())
        {
            // Clears the map list help flag and records the license as accepted before closing.
            app.setShowMapListHelpScreen(false);
            saveLicenseAccepted();
            finish();
        }
    }

    public void onSignInClicked(View view)
    {
        Intent intent = new Intent(this, AccountActivity.class);
        intent.putExtra("LOG_IN_USER", true);
        // Both account buttons use request code 1001, so onActivityResult treats login and
        // registration the same way.
        startActivityForResult(intent, 1001);
    }

    public void onImNewClicked(View view)
    {
        Intent intent = new Intent(this, AccountActivity.class);
        intent.putExtra("REGISTER_USER", true);
        startActivityForResult(intent, 1001);
    }

    public void onRegisterLaterClicked(View view)
    {
        // Same effect as onIntroDoneClicked.
        finishIntroduction();
    }

    public void onTermsOfUseClicked(View view)
    {
        Intent intent = new Intent(this, LicenseAgreementActivity.class);
        // LicenseAgreementActivity receives the terms page as a file URI string, with its accept
        // button hidden and a screen title.
        String termsOfServicePage = Uri.fromFile(
                new File(AssetsHandler.getTermsOfServicePath())).toString();
        intent.putExtra("com.Allabex.Utilities.LicenseAgreementActivity.DISPLAY_PAGE", termsOfServicePage);
        intent.putExtra("com.Allabex.Utilities.LicenseAgreementActivity.SHOW_ACCEPT_BUTTON", false);
        intent.putExtra("com.Allabex.Utilities.LicenseAgreementActivity.TITLE", getResources().getString(R.string.terms_of_service_screen_title));

        startActivity(intent);
    }

    private void saveLicenseAccepted()
    {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putBoolean("ACCEPT_LICENSE", true);
        // apply writes the preference asynchronously, so finish() in finishIntroduction does not
        // wait for the disk.
        ed.apply();
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Claims every down event so that the detector goes on to report the taps and flings
            // that follow.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // A negative horizontal velocity, meaning a leftward fling, advances; any other fling
            // goes back, but never below screen 0.
            if (velocityX < 0)
                currentScreen += 1;
            else {
                if (currentScreen > 0)
                    currentScreen -= 1;
            }

            showCurrentScreen();

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Taps only move forward, so repeated taps past the end keep raising currentScreen and
            // call finishIntroduction again.
            currentScreen += 1;
            showCurrentScreen();
            return true;
        }
    }

    class StartupTaskFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes only if the user has already moved past the images; otherwise
            // finishIntroduction runs when the user reaches the end.
            if (currentScreen >= imageCount)
                finishIntroduction();
        }
    }
}

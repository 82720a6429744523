package com.Allabex.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Allabex.R;

import java.util.UUID;

/**
 * Class that receives progress updates from various components in order to update the UI.
 */

public class ProgressReceiver extends BroadcastReceiver {

    /**
     * String that identifies the message type as a progress message
     */
    public static final String IN_PROGRESS = "com.Allabex.UI.ProgressReceiver.IN_PROGRESS";

    /**
     * String that identifies the progress value in the extras of the intent
     */
    public static final String PROGRESS_VALUE = "com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE";

    /**
     * String that identifies the progress text in the extras of the intent
     */
    public static final String PROGRESS_TEXT = "com.Allabex.UI.ProgressReceiver.PROGRESS_TEXT";

    /**
     * String that identifies the jobObjectId in the extras of the intent
     */
    public static final String JOB_OBJECT_ID = "com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID";

    private Context context;

    private ProgressBar progressBar;
    private TextView progressText;
    private UUID jobObjectId;
    private ImageView progressIcon;
    /**
     * Updates are ignored until setDisplayProgress(true) is called.
     */
    private boolean displayProgress = false;

    public ProgressReceiver(Context context, ProgressBar progressBar, TextView progressText, ImageView progressIcon, UUID jobObjectId) {
        this.context = context;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.progressIcon = progressIcon;
        this.jobObjectId = jobObjectId;
    }

    public UUID getJobId() {return this.jobObjectId;}
    public void setDisplayProgress(boolean value) {
        this.displayProgress = value;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Don't do anything unless progress is being shown currently
        if (!displayProgress) {
            return;
        }

        UUID id = (UUID) intent.getExtras().get(JOB_OBJECT_ID);

        String.format("onReceive id: %s msg: %s", id, progressText);
        // Broadcasts with no job id, or for a different job, are ignored.
        if (id == null || !(id.compareTo(jobObjectId) == 0)) {return;}

        // PROGRESS_VALUE must be present as an Integer. -1 means indeterminate, 0 to 100 is a
        // percentage, and any other value hides the bar.
        int value = (Integer) intent.getExtras().get(PROGRESS_VALUE);
        // When no text is sent, the empty default clears any previous text.
        String text = "";
        if (intent.hasExtra(PROGRESS_TEXT)) {
            text = intent.getExtras().getString(PROGRESS_TEXT);
        }

        String.format("updating progress to %d for map %s", value, jobObjectId);

        // The text is shown even when the bar is hidden below.
        if (progressText != null) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(text);
        }

        if (progressBar != null) {
            if (value == -1) {
                //If the value is -1, the sending component wishes to display an indeterminate progress bar.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                if (progressIcon != null) {
                    // The pause icon is shown while progress is running.
                    Drawable pauseIcon = TintUtilities.getDrawableInAccentColor(R.drawable.pause, this.context);
                    progressIcon.setImageDrawable(pauseIcon);
                }
            } else if (value >= 0 && value <= 100) {
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }

                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(value);
                if (progressIcon != null) {
                    Drawable pauseIcon = TintUtilities.getDrawableInAccentColor(R.drawable.pause, this.context);
                    progressIcon.setImageDrawable(pauseIcon);
                }
            } else {
                // Out-of-range values such as 101 or -2 end up here, and clear the icon.
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }
                if (progressIcon != null) {
                    progressIcon.setImageDrawable(null);
                }
                // INVISIBLE keeps the bar's layout space, so surrounding views do not shift.
                progressBar.setVisibility(View.INVISIBLE);
            }


        }
    }
}

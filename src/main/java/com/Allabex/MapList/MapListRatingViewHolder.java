/*
 * Drives the rating card in the map list, a two-step question flow inside one container view. The
 * constructor inflates all three panels and wires their buttons but adds only the "enjoying the
 * app" panel. Yes swaps in the rate-us panel and no swaps in the feedback panel. Each button on
 * those second panels removes the card through the adapter, then records the answer through
 * RateUsUtils.
 */
package com.Allabex.MapList;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Allabex.Preferences.HelpFragment;
import com.Allabex.R;
import com.Allabex.Utilities.RateUsUtils;

class MapListRatingViewHolder extends RecyclerView.ViewHolder
{
    public TextView mTitle;

    private MapListRecyclerAdapter adapter;
    
    private Context context;
    private ViewGroup container;

    private ViewGroup enjoyingLayout;
    private ViewGroup rateUsLayout;
    private ViewGroup feedbackLayout;

    MapListRatingViewHolder(View itemView, Context context, MapListRecyclerAdapter adapter)
    {
        super(itemView);
        this.context = context;
        this.adapter = adapter;

        // The row view itself is disabled; the panel buttons wired below handle the input.
        itemView.setEnabled(false);

        container = itemView.findViewById(R.id.container);
        // Empties the container first so the card starts with exactly one panel, whatever the
        // inflated row layout already held.
        container.removeAllViews();
        
        // Inflated with attachToRoot false, so the container supplies layout params but nothing is
        // attached. This panel is added by hand, and the other two wait until a button swaps them
        // in.
        enjoyingLayout = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.enjoying_the_app_layout, container, false);
        container.addView(enjoyingLayout);

        Button yesButton = enjoyingLayout.findViewById(R.id.enjoying_app_yes_button);
        yesButton.setOnClickListener(this::showRateUsLayout);
        Button noButton = enjoyingLayout.findViewById(R.id.enjoying_app_no_button);
        noButton.setOnClickListener(this::showFeedbackLayout);
        
        rateUsLayout = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.rate_us_on_google_play_layout, container, false);
        Button rateUsYesButton = rateUsLayout.findViewById(R.id.rate_us_yes_button);        
        rateUsYesButton.setOnClickListener(this::onRateUsYes);
        Button rateUsNoButton = rateUsLayout.findViewById(R.id.rate_us_no_button);
        rateUsNoButton.setOnClickListener(this::onRateUsNo);
                
        feedbackLayout = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.provide_feedback_layout, container, false);
        Button feedbackYesButton = feedbackLayout.findViewById(R.id.feedback_yes_button);
        feedbackYesButton.setOnClickListener(this::onFeedbackYes);
        Button feedbackNoButton = feedbackLayout.findViewById(R.id.feedback_no_button);
        feedbackNoButton.setOnClickListener(this::onFeedbackNo);
    }

    private void showRateUsLayout(View v)
    {
        // Removing before adding keeps one panel in the container at a time.
        container.removeView(enjoyingLayout);
        container.addView(rateUsLayout);
    }

    private void showFeedbackLayout(View v)
    {
        container.removeView(enjoyingLayout);
        container.addView(feedbackLayout);
    }

    private void onRateUsYes(View v)
    {
        dismissRatingCard();
        RateUsUtils.rateTheApp(context);
    }

    private void onRateUsNo(View v)
    {
        dismissRatingCard();
        RateUsUtils.decline(context);
    }

    private void onFeedbackYes(View v)
    {
        // Dismisses the card, opens the support form, and then records a decline just as the no
        // buttons do.
        dismissRatingCard();
        HelpFragment.OpenSupportForm(context);
        RateUsUtils.decline(context);
    }

    private void onFeedbackNo(View v)
    {
        dismissRatingCard();
        RateUsUtils.decline(context);
    }

    /**
     * Shared last step of all four answers: clears the panels and asks the adapter to drop the
     * rating entry from the list.
     */
    private void dismissRatingCard()
    {
        container.removeAllViews();
        adapter.removeRatingItem();
    }
}

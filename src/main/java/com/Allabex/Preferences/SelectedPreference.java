/*
 * Preference row that shows an accent-tinted checkmark while selected. The selected flag lives in
 * a field so it can be set before any view exists. onCreateView inflates the custom layout, finds
 * the checkmark and replays the stored flag through setSelected.
 */
package com.Allabex.Preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Allabex.R;
import com.Allabex.UI.TintUtilities;

public class SelectedPreference extends Preference
{
    private ImageView checkmarkView = null;
    private boolean selected = false;

    public SelectedPreference(Context context)
    {
        super(context);
    }

    public SelectedPreference(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
    }

    public SelectedPreference(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // The view built by the superclass is discarded; the row that is shown is the one inflated
        // from selected_preference.
        super.onCreateView(parent);

        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View prefView = layoutInflater.inflate(R.layout.selected_preference, parent, false);

        checkmarkView = (ImageView)prefView.findViewById(R.id.checkmark);
        checkmarkView.setImageDrawable(TintUtilities.getDrawableInAccentColor(R.drawable.accept, getContext()));

        setSelected(selected);

        return prefView;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
        // Before onCreateView runs there is no checkmark view, so only the flag is stored here and
        // onCreateView applies it later.
        if (checkmarkView != null)
        {
            int visibility = (selected ? View.VISIBLE : View.GONE);
            checkmarkView.setVisibility(visibility);
        }
    }

    public boolean isSelected()
    {
        return selected;
    }

}

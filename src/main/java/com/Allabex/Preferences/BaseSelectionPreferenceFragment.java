package com.Allabex.Preferences;

import android.content.Context;
import android.preference.PreferenceFragment;

import com.Allabex.R;

import java.text.DecimalFormat;

public class BaseSelectionPreferenceFragment extends PreferenceFragment
{
	protected final void navigateBack()
	{
		getActivity().getFragmentManager().popBackStack();
	}

    /**
     * Scales by unitsToMeters only when positive and shows at most one decimal: "0.5" × 1609.344 =
     * 804.672 shows "805", "2" × 0.3048 = 0.6096 shows "0.6"; zero or less shows the keep-all
     * string.
     */
    protected static String formatValueWithUnit(String unitString, String units, double unitsToMeters, Context context)
    {
        double value = Double.valueOf(unitString);
        if (unitsToMeters > 0)
        {
            value = value * unitsToMeters;
            if (value >= 1)
            {
                // round converted values of at least one to a whole number
                value = Math.round(value);
            }
        }

        if (value > 0)
        {
            return new DecimalFormat("###.#").format(value) + " " + units;
        }
        else
        {
            return context.getResources().getString(R.string.keep_all);
        }
    }
}

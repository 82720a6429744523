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
     * Scales by metricToUnits only when positive and shows at most one decimal: "200" × 3.28 =
     * 656 shows "656", "0.2" × 3.6 = 0.72 shows "0.7"; zero or less shows the keep-all
     * string.
     */
    protected static String formatValueWithUnit(String valueText, String units, double metricToUnits, Context context)
    {
        double value = Double.valueOf(valueText);
        if (metricToUnits > 0)
        {
            value = value * metricToUnits;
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

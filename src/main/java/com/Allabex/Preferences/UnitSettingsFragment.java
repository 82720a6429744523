/*
 * Shows the unit settings screen: a metric checkbox that mirrors the current unit system, and two
 * entries that open UnitPickerActivity to choose the default linear or area unit. Each entry sends
 * the current default unit id with its own request code, and onActivityResult uses that code to
 * store the returned id as the new default for the matching unit type.
 */
package com.Allabex.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.Allabex.Model.CustomUnit;
import com.Allabex.R;
import com.Allabex.UI.UnitPickerActivity;
import com.Allabex.Utilities.UnitsUtils;

public class UnitSettingsFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.unit_settings);

        CheckBoxPreference metricSystemCheckbox = (CheckBoxPreference)findPreference("USE_METRIC_UNITS");
        if(metricSystemCheckbox != null)
        {
            // Checked means metric, so the box is the inverse of useImperialUnits.
            metricSystemCheckbox.setChecked(!UnitsUtils.useImperialUnits());
        }

        Preference lineUnitsSetting = findPreference("line_units_setting");
        if(lineUnitsSetting != null)
        {
            // Listeners are attached only when the XML resource defines the key, so a missing
            // entry is skipped.
            lineUnitsSetting.setOnPreferenceClickListener(this::onLineUnitsClicked);
        }

        Preference areaUnitsSetting = findPreference("area_units_setting");
        if(areaUnitsSetting != null)
        {
            areaUnitsSetting.setOnPreferenceClickListener(this::onAreaUnitsClicked);
        }
    }

    private boolean onLineUnitsClicked(Preference preference)
    {
        Intent i = new Intent(getActivity() ,UnitPickerActivity.class);
        i.putExtra("UnitPickerFragment.TYPE", "UnitPickerFragment.LINEAR_MODE");
        // Preselects the current default distance unit; the picker returns its choice under the
        // same extra key, which onActivityResult reads back.
        i.putExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE).id);
        i.putExtra("UnitPickerFragment.ALLOW_EDIT_CUSTOM_UNITS", true);
        // Request code 106 routes the result to the DISTANCE branch of onActivityResult, and 107
        // below routes it to the AREA branch.
        startActivityForResult(i, 106);
        return true;
    }

    private boolean onAreaUnitsClicked(Preference preference)
    {
        Intent i = new Intent(getActivity(), UnitPickerActivity.class);
        i.putExtra("UnitPickerFragment.TYPE", "UnitPickerFragment.AREA_MODE");
        i.putExtra("UnitPickerFragment.CUSTOM_AREA_UNIT", CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.AREA).id);
        i.putExtra("UnitPickerFragment.ALLOW_EDIT_CUSTOM_UNITS", true);
        startActivityForResult(i, 107);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves both defaults unchanged.
        if(resultCode != Activity.RESULT_OK)
        {
            return;
        }

        int unitId;
        switch (requestCode)
        {
            case 106:
                // -1 is the fallback when the extra is absent, and the guard below treats any
                // negative id as no selection; a returned id of 3, for example, becomes the new
                // default distance unit.
                unitId = data.getIntExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", -1);
                if(unitId >= 0)
                {
                    CustomUnit.setDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE, unitId);
                }
                break;
            case 107:
                unitId = data.getIntExtra("UnitPickerFragment.CUSTOM_AREA_UNIT", -1);
                if(unitId >= 0)
                {
                    CustomUnit.setDefaultUnitForType(CustomUnit.CustomUnitType.AREA, unitId);
                }
                break;
            default:
                break;
        }
    }
}

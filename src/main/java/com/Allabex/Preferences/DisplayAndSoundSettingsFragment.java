/*
 * Builds the display and sound settings screen from XML and wires each color or style entry to a
 * picker activity. Each picker is started with the value currently stored in default shared
 * preferences. onActivityResult writes the returned value back under the same key, matched by
 * request code: 99 selection, 102 navigation line, 100 current location, 101 measuring tool style.
 * A new picker therefore needs a matching launch code and result branch. The haptic feedback
 * switch is disabled on devices without a vibrator, and onResume re-syncs its checked state,
 * falling back to the system haptic setting when nothing is stored.
 */
package com.Allabex.Preferences;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Features.Lines.StyleSettingsActivity;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.R;
import com.Allabex.Tools.Navigation.NavigationService;
import com.Allabex.Utilities.ColorPickerActivity;
import com.Allabex.Utilities.CurrentLocationColorPickerActivity;
import com.Allabex.Utilities.GraphicsUtils;

public class DisplayAndSoundSettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference hierarchy must be inflated before any findPreference call; each lookup
        // below is null-checked, so a key missing from the XML just leaves that entry without a
        // listener.
        addPreferencesFromResource(R.xml.display_and_sound_settings_fragment);

        final Preference crosshairColorSetting = findPreference("crosshaircolor");
        if (crosshairColorSetting != null) {
            // The crosshair picker is started without a request code, so onActivityResult has no
            // branch for it and nothing is saved here for that choice.
            crosshairColorSetting.setOnPreferenceClickListener(this::openCrosshairPicker);
        }

        final Preference selectionColorSetting = findPreference("SELECTION_COLOR");
        if (selectionColorSetting != null) {
            selectionColorSetting.setOnPreferenceClickListener(this::showSelectionColorPicker);
        }

        final Preference navigationColorSetting = findPreference("NAVIGATION_LINE_COLOR");
        if (navigationColorSetting != null) {
            navigationColorSetting.setOnPreferenceClickListener(this::showNavigationColorPicker);
        }

        final Preference currentLocationIndicatorColorSetting = findPreference("CURRENT_LOCATION_INDICATOR_COLOR");
        if (currentLocationIndicatorColorSetting != null) {
            currentLocationIndicatorColorSetting.setOnPreferenceClickListener(this::showCurrentLocationColorPicker);
        }

        final Preference measuringToolStylePicker = findPreference("global_stlyes");
        if (measuringToolStylePicker != null) {
            measuringToolStylePicker.setOnPreferenceClickListener(this::showMeasureToolStylePicker);
        }

        // The cast requires the XML to declare this key as a SwitchPreference.
        final SwitchPreference vibrateSwitch = (SwitchPreference) findPreference("USE_HAPTIC_FEEDBACK");
        if (null != vibrateSwitch) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Without a vibrator the switch is greyed out and gets no analytics listener; with
            // one, the click is only reported and the switch keeps its normal toggling.
            if (vibrator.hasVibrator()) {
                vibrateSwitch.setOnPreferenceClickListener(DisplayAndSoundSettingsFragment::reportVibrateFeedbackClick);
            } else {
                // device does not have a vibrator - disable the option to use it.
                vibrateSwitch.setEnabled(false);
            }
        }
    }

    private boolean openCrosshairPicker(Preference preference) {
        startActivity(new Intent(getActivity(), CrosshairPickerActivity.class));
        return true;
    }

    /**
     * Seeds the picker with the stored selection color, or the blue default if none was ever
     * saved; request code 99 routes the result to the SELECTION_COLOR branch of onActivityResult.
     */
    private boolean showSelectionColorPicker(Preference preference) {
        UsageReporting.reportEvent("Settings - Display And Sound", "selection color");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String selectionColorString = prefs.getString("SELECTION_COLOR", MapFeatureGeometry.BLUE_COLOR);
        Intent colorPicker = new Intent(getActivity(), ColorPickerActivity.class);
        colorPicker.putExtra("ColorPickerActivity.COLOR", selectionColorString);
        startActivityForResult(colorPicker, 99);

        return true;
    }

    /**
     * Same flow as the selection picker, but under request code 102; that result branch also
     * refreshes the navigation service after saving.
     */
    private boolean showNavigationColorPicker(Preference preference) {
        UsageReporting.reportEvent("Settings - Display And Sound", "navigation color");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String navigationColorString = prefs.getString("NAVIGATION_LINE_COLOR", MapFeatureGeometry.BLUE_COLOR);
        Intent colorPicker = new Intent(getActivity(), ColorPickerActivity.class);
        colorPicker.putExtra("ColorPickerActivity.COLOR", navigationColorString);
        startActivityForResult(colorPicker, 102);

        return true;
    }

    /**
     * The default comes from the app's primary color resource rather than blue, and a dedicated
     * location picker activity is used; request code 100 maps to the
     * CURRENT_LOCATION_INDICATOR_COLOR branch.
     */
    private boolean showCurrentLocationColorPicker(Preference preference) {
        UsageReporting.reportEvent("Settings - Display And Sound", "Location Color");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String locationColorString = prefs.getString("CURRENT_LOCATION_INDICATOR_COLOR", GraphicsUtils.resourceToColorString(R.color.AllabexMapsPrimary));
        Intent colorPicker = new Intent(getActivity(), CurrentLocationColorPickerActivity.class);
        colorPicker.putExtra("ColorPickerActivity.COLOR", locationColorString);
        startActivityForResult(colorPicker, 100);

        return true;
    }

    /**
     * Opens the style editor in both-styles mode with the stored line color, stroke width and fill
     * color; width defaults to 1.0, the same default the result branch uses when the extra is
     * absent.
     */
    private boolean showMeasureToolStylePicker(Preference preference) {
        final Intent intent = new Intent(getActivity(), StyleSettingsActivity.class);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String stroke = prefs.getString("MEASURE_TOOL_LINE_COLOR_STRING", MapFeatureGeometry.ORANGE_COLOR);
        float width = prefs.getFloat("MEASURE_TOOL_LINE_STROKE", 1.0f);
        String fill = prefs.getString("MEASURE_TOOL_FILL_COLOR_STRING", MapFeatureGeometry.ORANGE_COLOR);

        intent.putExtra("StyleSettingsFragment.DISPLAY_MODE", "StyleSettingsFragment.BOTH_STYLES");
        intent.putExtra("StyleSettingsFragment.LINE_STROKE_COLOR", stroke);
        intent.putExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", width);
        intent.putExtra("StyleSettingsFragment.FILL_COLOR", fill);

        startActivityForResult(intent, 101);
        return true;
    }

    /**
     * Static because it touches no fragment state; it only records analytics and returns true.
     */
    private static boolean reportVibrateFeedbackClick(Preference preference) {
        UsageReporting.reportEvent("Settings - Display And Sound", "Vibrate phone when adding a vertex");
        return true;
    }

    /**
     * Reads the system-wide haptic flag, treating a missing setting as 1. It returns true only for
     * exactly 1, so a stored 0 or any other value yields false.
     */
    public static boolean getSystemHapticFeedbackSetting(ContentResolver resolver) {
        return Settings.System.getInt(resolver,
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run while the fragment is not attached; reading preferences needs the
        // activity as context, so it returns early.
        if (null == getActivity()) {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SwitchPreference vibrateSwitch = (SwitchPreference) findPreference("USE_HAPTIC_FEEDBACK");
        if (vibrateSwitch != null) {
            // An explicitly stored user choice wins; the system haptic setting is used only while
            // the key has never been written.
            vibrateSwitch.setChecked(prefs.getBoolean("USE_HAPTIC_FEEDBACK", getSystemHapticFeedbackSetting(getActivity().getContentResolver())));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a non-OK code, so the stored values stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            String newColor;
            SharedPreferences.Editor editor;
            switch (requestCode) {
                case 99:
                    newColor = data.getStringExtra("ColorPickerActivity.COLOR");
                    editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("SELECTION_COLOR", newColor).apply();
                    break;
                case 102:
                    newColor = data.getStringExtra("ColorPickerActivity.COLOR");
                    editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("NAVIGATION_LINE_COLOR", newColor).apply();
                    // The color is applied first, since apply() updates the in-memory preferences
                    // at once; the navigation service is then told to pick up the new line color.
                    NavigationService.Companion.setNavigationLineColor();
                    break;
                case 100:
                    newColor = data.getStringExtra("ColorPickerActivity.COLOR");
                    editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("CURRENT_LOCATION_INDICATOR_COLOR", newColor).apply();
                    break;
                case 101:
                    String fill = data.getStringExtra("StyleSettingsFragment.FILL_COLOR");
                    String stroke = data.getStringExtra("StyleSettingsFragment.LINE_STROKE_COLOR");
                    // Falls back to a width of 1 when the style screen returns no width extra.
                    float width = data.getFloatExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", 1);

                    editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("MEASURE_TOOL_LINE_COLOR_STRING", stroke);
                    editor.putFloat("MEASURE_TOOL_LINE_STROKE", width);
                    // Make the area style match the line style
                    editor.putString("MEASURE_TOOL_AREA_STROKE_COLOR_STRING", stroke);
                    editor.putFloat("MEASURE_TOOL_AREA_STROKE_WIDTH", width);
                    // The fill color has no line counterpart, so it is stored once, and all five
                    // edits land in a single apply().
                    editor.putString("MEASURE_TOOL_FILL_COLOR_STRING", fill);
                    editor.apply();
                    break;
            }
        }

    }
}

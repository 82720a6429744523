/*
 * Shows live GPS readings in a bottom panel. Location updates and bearing changes are stored in
 * fields or in base-class state, and refreshViews then rewrites the current-location text and the
 * altitude, horizontal-accuracy and vertical-accuracy slots in both the full and the mini layouts.
 * Each reading is shown in meters or converted to feet depending on the unit setting, and a
 * missing reading shows a placeholder string. View setup hides the stop and play-pause controls
 * inherited from the base panel. Looked-up views are kept in an id-keyed cache that is emptied
 * when the view hierarchy is destroyed.
 */
package com.Allabex.MapView;

import android.location.Location;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.UI.Navigation.BottomPanelFragment;
import com.Allabex.Utilities.UnitsUtils;

import java.util.Arrays;
import java.util.HashMap;

public final class GPSFragment extends BottomPanelFragment {

    /**
     * Latest altitude in meters; it is null until the first location update, and a null value is
     * shown as the no-value placeholder.
     */
    private Double altitude;
    /**
     * Horizontal accuracy in meters, overwritten on every location update.
     */
    private Double horizontalAccuracy;
    /**
     * Vertical accuracy in meters; it is written only when the platform reports one, so it keeps
     * its last value (or stays null) when a later fix lacks it.
     */
    private Double verticalAccuracy;
    /**
     * Views keyed by resource id, created lazily by findCachedViewById and emptied in
     * onDestroyView.
     */
    private HashMap cachedViews;

    @Override
    public final void updateForCurrentPanelState() {
        // Expanded hides only the peek layout, collapsed hides both layouts, and every other state
        // shows the expanded layout. The peek layout is never made visible here.
        switch(GPSFragment.this.getPanelState()) {
            case BottomSheetBehavior.STATE_EXPANDED:
                ConstraintLayout layout = this.getPeekLayout();
                if(layout != null) {
                    layout.setVisibility(View.INVISIBLE);
                }
                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                layout = this.getExpandedLayout();
                if(layout != null) {
                    layout.setVisibility(View.INVISIBLE);
                }

                layout = this.getPeekLayout();
                if(layout != null) {
                    layout.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                layout = this.getPeekLayout();
                if(layout != null) {
                    layout.setVisibility(View.INVISIBLE);
                }

                layout = this.getExpandedLayout();
                if(layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
        }

    }

    @Override
    public final void configureViews() {
        // After the base setup, hides the full and mini stop and play-pause buttons, then matches
        // layout visibility to the panel state and fills in the readings.
        super.configureViews();
        View view = this.getStopButton();
        if(view != null) {
            view.setVisibility(View.GONE);
        }

        view = this.getPlayPauseButton();
        if(view != null) {
            view.setVisibility(View.GONE);
        }

        ImageButton imageButton = this.getMiniPlayPauseButton();
        if(imageButton != null) {
            imageButton.setVisibility(View.GONE);
        }

        imageButton = this.getMiniStopButton();
        if(imageButton != null) {
            imageButton.setVisibility(View.GONE);
        }

        this.updateForCurrentPanelState();
        this.refreshViews();
    }

    @Override
    public final void onMapLocationUpdated(Location location) {
        // Altitude and accuracies are stored in meters and converted to feet only when displayed;
        // the float speed is widened to double.
        this.setLocation(location);
        this.setSpeed((double)location.getSpeed());
        this.altitude = location.getAltitude();
        this.setCourse(location.getBearing());
        this.horizontalAccuracy = (double)location.getAccuracy();
        // hasVerticalAccuracy and getVerticalAccuracyMeters exist only from API 26, so on older
        // devices this field is never set and keeps showing the placeholder.
        if(android.os.Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()) {
            this.verticalAccuracy = (double)location.getVerticalAccuracyMeters();
        }

        this.refreshViews();
    }

    private final void refreshViews() {
        // Skips all updates while the fragment is not attached, because getString needs a context;
        // readings that arrive then are stored but not shown until the next refresh.
        if(this.isAdded()) {
            this.showBearing();
            this.updateCourse();
            this.updateSpeed();
            this.updateAltitude();
            this.updateHorizontalAccuracy();
            this.updateVerticalAccuracy();
            this.setCurrentLocationText(this.formatLocation(this.getLocation()));
            this.setStatusText(this.getString(R.string.current_location_label));
        }
    }

    private final void updateVerticalAccuracy() {
        // Starts from the stored meters and replaces that value with feet only in imperial mode; a
        // null reading stays null in both modes and is shown as the no-value string.
        Double value = this.verticalAccuracy;
        String label;
        if(UnitsUtils.useImperialUnits()) {
            Double meters = this.verticalAccuracy;
            if(meters != null) {
                // meters to feet
                value = meters.doubleValue() * UnitsUtils.SCALE_METERS_TO_FEET;
            }

            label = this.getString(R.string.vertical_accuracy_label_ft);
        } else {
            label = this.getString(R.string.vertical_accuracy_label_m);
        }

        String strValue;
        if(value != null) {
            String format = this.getString(R.string.two_digit_value);
            Object[] formatArgs = new Object[]{value};
            strValue = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
        } else {
            strValue = this.getString(R.string.no_value);
        }

        // Data slot 4 holds vertical accuracy; the same label and value go to the full and the
        // mini layout, and each view is skipped if it is absent.
        TextView textView = this.getData4Label();
        if(textView != null) {
            textView.setText((CharSequence)label);
        }

        textView = this.getMiniData4Label();
        if(textView != null) {
            textView.setText((CharSequence)label);
        }

        textView = this.getData4Value();
        if(textView != null) {
            textView.setText((CharSequence)strValue);
        }

        textView = this.getMiniData4Value();
        if(textView != null) {
            textView.setText((CharSequence)strValue);
        }

    }

    private final void updateHorizontalAccuracy() {
        Double value = this.horizontalAccuracy;
        String label;
        if(UnitsUtils.useImperialUnits()) {
            Double meters = this.horizontalAccuracy;
            if(meters != null) {
                // meters to feet
                value = meters.doubleValue() * UnitsUtils.SCALE_METERS_TO_FEET;
            }

            label = this.getString(R.string.horizontal_accuracy_label_ft);
        } else {
            label = this.getString(R.string.horizontal_accuracy_label_m);
        }

        String strValue;
        if(value != null) {
            String format = this.getString(R.string.two_digit_value);
            Object[] formatArgs = new Object[]{value};
            strValue = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
        } else {
            strValue = this.getString(R.string.no_value);
        }

        // Data slot 3 holds horizontal accuracy and is written to both layouts in the same way as
        // the other slots.
        TextView textView = this.getData3Label();
        if(textView != null) {
            textView.setText((CharSequence)label);
        }

        textView = this.getMiniData3Label();
        if(textView != null) {
            textView.setText((CharSequence)label);
        }

        textView = this.getData3Value();
        if(textView != null) {
            textView.setText((CharSequence)strValue);
        }

        textView = this.getMiniData3Value();
        if(textView != null) {
            textView.setText((CharSequence)strValue);
        }

    }

    private final void updateAltitude() {
        // Same meters-or-feet pattern as the accuracy fields, written to data slot 2.
        Double value = this.altitude;
        String label;
        if(UnitsUtils.useImperialUnits()) {
            Double meters = this.altitude;
            if(meters != null) {
                // meters to feet
                value = meters.doubleValue() * UnitsUtils.SCALE_METERS_TO_FEET;
            }

            label = this.getString(R.string.altitude_feet);
        } else {
            label = this.getString(R.string.altitude_meters);
        }

        String strValue;
        if(value != null) {
            String format = this.getString(R.string.two_digit_value);
            Object[] formatArgs = new Object[]{value};
            strValue = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
        } else {
            strValue = this.getString(R.string.no_value);
        }

        TextView textView = this.getData2Value();
        if(textView != null) {
            textView.setText((CharSequence)strValue);
        }

        textView = this.getMiniData2Value();
        if(textView != null) {
            textView.setText((CharSequence)strValue);
        }

        textView = this.getMiniData2Label();
        if(textView != null) {
            textView.setText((CharSequence)label);
        }

        textView = this.getData2Label();
        if(textView != null) {
            textView.setText((CharSequence)label);
        }

    }

    public final void updateBearing(Float bearing) {
        // The bearing goes through the base-class setter, and the full refresh that follows
        // redraws every slot, not only the bearing.
        this.setBearing(bearing);
        this.refreshViews();
    }

    public final void clearFindViewByIdCache() {
        if(this.cachedViews != null) {
            this.cachedViews.clear();
        }

    }

    /**
     * Checks the cache first; on a miss it searches the fragment's root view and stores the
     * result.
     */
    public final View findCachedViewById(int i) {
        if(this.cachedViews == null) {
            this.cachedViews = new HashMap();
        }

        View view = (View)this.cachedViews.get(i);
        if(view == null) {
            View root = this.getView();
            // A missing root view means the layout is not created yet or is already destroyed;
            // returns null without caching, so a later call can retry.
            if(root == null) {
                return null;
            }

            view = root.findViewById(i);
            // A null lookup result is stored too, but because get then returns null, the next call
            // searches again.
            this.cachedViews.put(i, view);
        }

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Clears the cache after teardown so that no view from the old layout is returned once a
        // new layout is created.
        this.clearFindViewByIdCache();
    }

}

package com.Allabex.UI;

import com.Allabex.R;

/**
 * This is a handler for user requests to change stroke width.
 * Constructed based off of AllabexMapsActionBarActivity.
 */
public class StrokePickerActivity extends AllabexMapsActionBarActivity {

    /**
     * Only supplies the layout; all behaviour comes from the base activity.
     */
    public StrokePickerActivity(){
        super(R.layout.stroke_width_activity);
    }
}

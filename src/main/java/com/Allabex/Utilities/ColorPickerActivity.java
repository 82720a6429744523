/*
 * Shows the color picker layout by handing its resource to the base activity.
 */
package com.Allabex.Utilities;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class ColorPickerActivity extends AllabexMapsActionBarActivity {

    public ColorPickerActivity() {
        super(R.layout.color_picker_activity);
    }
}

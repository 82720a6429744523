package com.Allabex.UI;

import com.Allabex.R;

/**
 * This is a handler for user requests to change the unit.
 * Constructed based off of AllabexMapsActionBarActivity.
 */
public class UnitPickerActivity extends AllabexMapsActionBarActivity {

    /**
     * Only supplies the layout; all behaviour comes from the base activity.
     */
    public UnitPickerActivity(){
        super(R.layout.unit_picker_activity);
    }
}

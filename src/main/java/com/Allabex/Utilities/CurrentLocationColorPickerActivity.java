/*
 * Activity that only hands the current_location_color_activity layout to its base activity
 * constructor.
 */
package com.Allabex.Utilities;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class CurrentLocationColorPickerActivity extends AllabexMapsActionBarActivity
{
  public CurrentLocationColorPickerActivity()
  {
    super(R.layout.current_location_color_activity);
  }
}

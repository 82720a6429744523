/*
 * Activity that only hands its registration confirmation layout to the
 * AllabexMapsActionBarActivity constructor.
 */
package com.Allabex.NativeMapStore;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class ConfirmRegistrationActivity extends AllabexMapsActionBarActivity
{
    public ConfirmRegistrationActivity(){
        super(R.layout.registration_confirmation_activity);
    };
}

package com.Allabex.Licensing;

import android.os.Bundle;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

//Container class that wraps around the free trial form fragment.
//Will finish with resultcode RESULT_OK if the submit trail is touched correctly
public class FreeTrialFormActivity extends AllabexMapsActionBarActivity {

    public FreeTrialFormActivity() {
        // The layout is passed to the superclass, which sets it up.
        super(R.layout.free_trial_form_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_layout,new FreeTrialFormFragment(),"FREE_TRIAL_FORM_TAG")
                .commit();
        // Any exit without a successful trial reports cancelled. The fragment changes this to
        // RESULT_OK only on approval.
        setResult(RESULT_CANCELED);//default result is cancelled
    }
}

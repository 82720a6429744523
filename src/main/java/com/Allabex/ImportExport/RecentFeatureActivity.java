/*
 * Hosts the recent-files list: the superclass is given the layout, and onCreate adds a
 * RecentFeatureFragment under a fixed tag unless one already exists.
 */
package com.Allabex.ImportExport;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class RecentFeatureActivity extends AllabexMapsActionBarActivity {

    public RecentFeatureActivity(){
        super(R.layout.recent_feature_activity);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        FragmentManager fm = getFragmentManager();
        RecentFeatureFragment fragment = (RecentFeatureFragment)fm.findFragmentByTag("RECENT_FEATURE_TAG");
        // After recreation the framework restores the tagged fragment, so adding another here
        // would stack a second list over the first.
        if (null == fragment) {
            fragment = new RecentFeatureFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.recent_feature_content, fragment, "RECENT_FEATURE_TAG");
            ft.commitAllowingStateLoss();
        }
	}
}

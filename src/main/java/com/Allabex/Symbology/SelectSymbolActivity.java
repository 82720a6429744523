/*
 * Lets the user pick a symbol. It passes its layout to the base activity and shows the action
 * bar's up arrow when an action bar exists.
 */
package com.Allabex.Symbology;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class SelectSymbolActivity extends AllabexMapsActionBarActivity {

    public SelectSymbolActivity() {
        super(R.layout.symbol_selection_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null) {

            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}

/*
 * Hosts the symbol-set management screen. The layout goes to the base activity's constructor, and
 * onCreate enables the up button when an action bar exists.
 */
package com.Allabex.Symbology;

import android.os.Bundle;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class ManageSymbolSetsActivity extends AllabexMapsActionBarActivity {

    public ManageSymbolSetsActivity() {
        super(R.layout.manage_symbol_sets_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}

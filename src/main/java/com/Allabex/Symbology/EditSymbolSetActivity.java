/*
 * Hosts the symbol-set editing screen. The layout goes to the base activity's constructor, and
 * onCreate keeps the keyboard hidden and enables the up button. A back press is forwarded to the
 * embedded fragment so it can store the edited title.
 */
package com.Allabex.Symbology;

import android.os.Bundle;
import android.view.WindowManager;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class EditSymbolSetActivity extends AllabexMapsActionBarActivity {

    EditSymbolSetFragment fragment = null;

    public EditSymbolSetActivity() {
        super(R.layout.edit_symbol_sets_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the input method hidden when navigating to this activity
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The fragment field is only set here, so a back press relies on the layout containing
        // edit_symbol_set_fragment.
        fragment = (EditSymbolSetFragment) getSupportFragmentManager().findFragmentById(R.id.edit_symbol_set_fragment);

        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the base handling, so the fragment saves the title as the screen is being
        // left.
        fragment.onBackPressed();
    }
}

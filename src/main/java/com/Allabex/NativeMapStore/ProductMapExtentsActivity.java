/*
 * Full-screen host for ProductMapExtentsFragment, with an up button that closes the screen. The
 * fragment is added into map_container only on the first creation. After a configuration change,
 * the fragment manager restores it under its tag. The analytics event is logged once per fresh
 * creation, not on each recreation.
 */
package com.Allabex.NativeMapStore;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.Allabex.Analytics.MapStoreAnalyticEvents;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

/**
 * ProductMapExtentsActivity is an Activity with a ProductMapExtentsFragment inside it, which
 * draws the extents of the product passed in PRODUCT_ITEM_EXTRA.
 */
public class ProductMapExtentsActivity extends AllabexMapsActionBarActivity {

    private static final String EXTENTS_FRAGMENT_TAG = "EXTENTS_FRAGMENT_TAG";

    public ProductMapExtentsActivity() {
        // The superclass is handed the layout, which is expected to contain the map_container view
        // used below.
        super(R.layout.product_map_extents_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager restores the fragment under this
        // tag.
        if (fm.findFragmentByTag(EXTENTS_FRAGMENT_TAG) == null) {
            fm.beginTransaction().add(R.id.map_container, new ProductMapExtentsFragment(), EXTENTS_FRAGMENT_TAG).commit();
            // Logged inside the null check, so a rotation that recreates the activity does not
            // count a second view.
            MapStoreAnalyticEvents.Companion.logMapExtentsViewed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar home button only closes this screen.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Hosts a single ProductDetailsFragment in the details frame, adds an Up button that simply closes
 * the screen, and passes activity results on to that fragment.
 */
package com.Allabex.NativeMapStore;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

/**
 * ProductDetailsActivity is an Activity with a ProductDetailsFragment
 * inflated inside it.
 */
public class ProductDetailsActivity extends AllabexMapsActionBarActivity {

    private ProductDetailsFragment detailsFragment = null;

    public ProductDetailsActivity() {
        super(R.layout.product_details_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getFragmentManager();
        // After recreation, such as a rotation, the FragmentManager restores the earlier fragment
        // under this tag; reusing it avoids adding a second copy.
        detailsFragment = (ProductDetailsFragment) fm.findFragmentByTag(DETAILS_FRAGMENT_TAG);

        if (detailsFragment == null)
        {
            // Create and add a new fragment
            detailsFragment = new ProductDetailsFragment();
            // The tag given here is what the lookup above relies on.
            fm.beginTransaction().add(R.id.details_frame, detailsFragment, DETAILS_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch(item.getItemId())
        {
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for requests started from this Activity, such as a purchase flow, arrive here
        // rather than at the fragment, so they are handed on; if the fragment is gone, the result
        // is only logged.
        super.onActivityResult(requestCode, resultCode, data);

        if (null != detailsFragment) {
            detailsFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.e("ProductDetailsActivity", "purchase finished, but Details Fragment no longer present");
        }
    }

    private static final String DETAILS_FRAGMENT_TAG = "DETAILS_FRAGMENT_TAG";

}

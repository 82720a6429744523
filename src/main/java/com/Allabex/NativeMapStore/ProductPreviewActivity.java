/*
 * Shows a swipeable pager of product preview pages, one ProductPreviewFragment for each URL in the
 * PREVIEW_IMAGE_URLS string list extra, with a TabLayout of dots bound to the pager. A help
 * message view stays on screen until a fragment calls removeHelpMessage on the first touch; that
 * call detaches the view and clears the reference.
 */
package com.Allabex.NativeMapStore;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

import java.util.ArrayList;

public class ProductPreviewActivity extends AllabexMapsActionBarActivity {
    public static String PREVIEW_IMAGE_URLS = "PREVIEW_IMAGE_URLS";
    private TextView helpMessageView = null;

    public ProductPreviewActivity() {
        super(R.layout.product_preview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // This extra must be present: getCount and getItem both dereference the list, so the pager
        // fails as soon as it asks for its size if the extra is absent.
        final ArrayList<String> urls = i.getStringArrayListExtra(PREVIEW_IMAGE_URLS);
        helpMessageView = (TextView)findViewById(R.id.productPreviewMessage);
        ViewPager pager = (ViewPager) findViewById(R.id.productPreviewPager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // getItem builds a new fragment for each position the state adapter needs; each
                // fragment keeps its URL across recreation through its own saved state.
                return ProductPreviewFragment.newInstance(urls.get(position));
            }

            @Override
            public int getCount() {
                return urls.size();
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.dots);
        // With false the tabs are not rebuilt when the adapter's data changes; here the URL list
        // is fixed for the activity's lifetime.
        tabLayout.setupWithViewPager(pager, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close this screen
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs only once: the first call detaches the view and nulls the field, so every later touch
     * from any page finds null and does nothing.
     */
    public void removeHelpMessage() {
        if(helpMessageView != null) {
            final ViewGroup parent = (ViewGroup) helpMessageView.getParent();
            parent.removeView(helpMessageView);
            helpMessageView = null;
        }
    }
}

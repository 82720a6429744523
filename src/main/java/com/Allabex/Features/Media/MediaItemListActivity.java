/*
 * Hosts MediaItemListFragment, reusing the instance the FragmentManager restored under
 * "MEDIA_LIST_TAG" so recreation does not add a second copy. It exposes the fragment's ListView
 * for the adapter's checkbox listener and forwards runtime permission results to the fragment.
 */
package com.Allabex.Features.Media;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.ListView;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

/**
 * This activity displays the media items for a feature.
 */
public class MediaItemListActivity extends AllabexMapsActionBarActivity {
    private MediaItemListFragment listFragment = null;

    public MediaItemListActivity() { super(R.layout.media_item_list_activity); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //show back button
        }

        FragmentManager fm = getFragmentManager();
        // After recreation the manager already holds the fragment under this tag, so a new one is
        // only added when the lookup fails.
        listFragment = (MediaItemListFragment)fm.findFragmentByTag("MEDIA_LIST_TAG");
        if(listFragment == null) {
            listFragment = new MediaItemListFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.media_item_list_content, listFragment, "MEDIA_LIST_TAG");
            // commitAllowingStateLoss lets the add go ahead even after the activity's state has
            // been saved.
            ft.commitAllowingStateLoss();
        }
    }

    public ListView getListView() {
        // Relies on listFragment having been set in onCreate.
        return listFragment.getListView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with no grant entries are not forwarded.
        if (grantResults.length > 0) {
            listFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

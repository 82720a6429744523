/*
 * Holds the root screen's three tab pages, created once in constructor order so that
 * MAP_LIST_FRAGMENT, LAYER_LIST_FRAGMENT and MAP_STORE_FRAGMENT double as pager positions.
 */
package com.Allabex.RootView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.Allabex.Features.Layers.FeatureListFragment;
import com.Allabex.MapList.MapListFragment;
import com.Allabex.NativeMapStore.NativeMapStoreHomeFragment;
import com.Allabex.UI.BottomNavigationFragment;

import java.util.Vector;

public class RootViewFragmentPagerAdapter extends FragmentPagerAdapter
{
    public static final int MAP_LIST_FRAGMENT = 0;
    public static final int LAYER_LIST_FRAGMENT = 1;
    public static final int MAP_STORE_FRAGMENT = 2;

    private Vector<BottomNavigationFragment> fragments = new Vector<BottomNavigationFragment>();
    private BottomNavigationFragment currentFragment = null;

    RootViewFragmentPagerAdapter(FragmentManager fm)
    {
        super(fm);

        // Careful not to change the order here, it's hardcoded to map to the
        // tab indices
        fragments.add(new MapListFragment());
        fragments.add(new FeatureListFragment());
        fragments.add(new NativeMapStoreHomeFragment());
    }

    @Override
    public Fragment getItem(int index)
    {
        // Returns the same stored instance each time, which lets the activity cast it and call it
        // directly. An index outside 0–2 makes Vector.get throw.
        return fragments.get(index);
    }

    @Override
    public int getCount()
    {
        return(fragments.size());
    }
}

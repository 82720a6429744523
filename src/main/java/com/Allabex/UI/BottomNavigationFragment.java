package com.Allabex.UI;

import android.support.v4.app.Fragment;

/**
 * Fragment that listens to back button events and view pager changes.
 */
public abstract class BottomNavigationFragment extends Fragment implements BackButtonListener,ViewPagerChangedListener{
}

/*
 * Checks a first cold start. Start.launch brings the app up to the introduction with start-up
 * already reported complete, and dismissing the introduction finishes that screen. The root view
 * then shows three bottom tabs in a fixed order, with the Maps tab selected and a MapListFragment
 * attached.
 */
package com.Allabex;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import com.Allabex.MapList.MapListFragment;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.IntroductionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromItsLauncherToTheMapsTabWithStartupComplete() {
        Activity intro = Start.launch(null);

        // First run: the root view opens the introduction once start-up has finished.
        assertTrue(AllabexMaps.getCurrentInstance().hasStartupCompleted());
        assertTrue(intro instanceof IntroductionActivity);
        ((IntroductionActivity) intro).onIntroDoneClicked(null);
        assertTrue(intro.isFinishing());

        // Entry 1 of Start.started must be the RootViewActivity; a different launch order makes
        // this cast fail.
        RootViewActivity root = (RootViewActivity) Start.started.get(1).get();
        BottomNavigationView tabs = root.findViewById(R.id.root_bottom_nav_bar);
        Menu menu = tabs.getMenu();
        // The tab titles are checked by position, so the order Maps, layers list, map store is
        // part of what is tested.
        assertEquals(3, menu.size());
        assertEquals(root.getString(R.string.maps), menu.getItem(0).getTitle().toString());
        assertEquals(root.getString(R.string.layers_list_title), menu.getItem(1).getTitle().toString());
        assertEquals(root.getString(R.string.map_store), menu.getItem(2).getTitle().toString());
        assertEquals(R.id.map_list_bottom_nav, tabs.getSelectedItemId());
        assertNotNull(findMapList(root));
    }

    /**
     * Scans the root's support fragment manager for the first attached MapListFragment and returns
     * null when there is none, which the assertNotNull above turns into a failure.
     */
    private static MapListFragment findMapList(RootViewActivity root) {
        for (android.support.v4.app.Fragment fragment : root.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapListFragment) {
                return (MapListFragment) fragment;
            }
        }
        return null;
    }
}

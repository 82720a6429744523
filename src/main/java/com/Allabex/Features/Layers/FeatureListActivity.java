/*
 * Runs a screen that shows a feature list fragment and a search fragment in one activity and
 * switches between them with fragment transactions. The `searchShowing` flag records which one is
 * visible, and every show, hide and back-press path reads and updates it. Showing search goes on
 * the back stack, so Back pops it and brings the list back. Search callbacks are passed on to the
 * list fragment as folder or feature clicks. Back presses that search does not handle go to the
 * list fragment first, and the activity finishes only if the fragment declines them.
 */
package com.Allabex.Features.Layers;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.Folder;
import com.Allabex.Model.Map;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.SearchHistory;
import com.Allabex.R;
import com.Allabex.Search.ISearchableActivity;
import com.Allabex.Search.SearchFragment;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class FeatureListActivity extends AllabexMapsActionBarActivity implements ISearchableActivity
{
    //region Constructor

    public FeatureListActivity()
    {
        super(R.layout.feature_list_activity);
    }

    //endregion

    //region Fields

    private FeatureListFragment featureListFragment = null;
    /**
     * Both fragment references come from the layout in `onCreate`, so every other method expects
     * `onCreate` to have run.
     */
    private SearchFragment searchFragment;
    private boolean searchShowing;

    //endregion

    //region Activity Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // display the home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        featureListFragment = (FeatureListFragment)fragmentManager.findFragmentById(R.id.feature_list_fragment);

        searchFragment = (SearchFragment)fragmentManager.findFragmentById(R.id.search_fragment);
        searchFragment.setCallbackListener(this);
        searchFragment.setHistoryType(SearchHistory.ESearchHistoryType.eFeatureListSearch);
        // The flag is set to true first on purpose: `unloadSearchFragment` acts only while the
        // flag is true, so this forces its hide transaction to run and the screen starts on the
        // list.
        searchShowing = true;
        unloadSearchFragment();
    }

    //endregion

    //region ISearchableActivity Interface

    @Override
    public void showSearchFragment()
    {
        // Guarded by the flag, so a second call while search is visible adds no second transaction
        // or back stack entry.
        if (!searchShowing)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction trans = fragmentManager.beginTransaction();

            trans.show(searchFragment);
            trans.hide(featureListFragment);

            // This back stack entry is what `onBackPressed` pops to hide search again; popping
            // reverses the show and hide done here.
            trans.addToBackStack(null);
            trans.commit();

            // Gives the search fragment the map the list is currently showing, so results relate
            // to the same map.
            searchFragment.setCurrentMap(featureListFragment.getCurrentMap());
            searchShowing = true;
        }
    }

    /**
     * Hides search without a back stack entry, so it is not undone by Back; it is used at startup
     * to hide the search fragment from the layout.
     */
    public void unloadSearchFragment()
    {
        if (searchShowing)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction trans = fragmentManager.beginTransaction();

            trans.show(featureListFragment);
            trans.hide(searchFragment);

            trans.commit();

            searchShowing = false;
        }
    }

    @Override
    public void onBackPressed()
    {
        // While search is visible, Back only leaves search; the list fragment's own back handling
        // is not reached.
        if (searchFragment != null && searchShowing)
        {
            final FragmentManager fragmentManager = getSupportFragmentManager();

            // The flag is cleared only when there is an entry to pop; with an empty back stack
            // this press changes nothing.
            if ((fragmentManager != null) && (fragmentManager.getBackStackEntryCount() > 0))
            {
                searchShowing = false;
                fragmentManager.popBackStack();
            }
        }
        else
        {
            // The list fragment gets the first chance to handle Back, for example when it is
            // inside a subfolder; only when it returns false does the activity close.
            boolean handled = featureListFragment.onBackButton();
            if (!handled)
            {
                finish();
            }
        }
    }

    @Override
    public void onBackDuringSearch()
    {
        // Search's own back event goes through the same logic as the hardware Back key.
        onBackPressed();
    }

    @Override
    public void onSearchFolderClicked(Folder folder)
    {
        // The cast requires search to report only placemark folders here; any other folder subtype
        // throws ClassCastException.
        featureListFragment.onLayerClicked((PlacemarkFolder)folder);
    }

    @Override
    public void onSearchMapClicked(Map map)
    {
        // Map results are rejected with an exception, so the search fragment must not offer map
        // results on this screen.
        throw new org.apache.commons.lang3.NotImplementedException("Map search not supported from FeatureListActivity");
    }

    @Override
    public void onSearchMapFeatureClicked(FolderItem selectedFeature)
    {
        // The second argument is null; the list fragment's handling of a missing value decides
        // what that means.
        featureListFragment.onMapFeatureClicked(selectedFeature, null);
    }

    @Override
    public boolean isShowingSearch()
    {
        return searchShowing;
    }

    //endregion
}

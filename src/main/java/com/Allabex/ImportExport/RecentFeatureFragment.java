/*
 * Lists recently used files and returns the chosen one to the calling activity as a "URI" extra
 * with RESULT_OK. onViewCreated builds the type filter, with placemark files always and symbol
 * files when the intent's RECENT_FEATURE_TYPES extra equals IMPORT_SYMBOLS ignoring case, then
 * updateAdapterPreferenceFile loads entries of those types into a new adapter. The clear menu item
 * deletes entries of the same types and reloads the list, while Up finishes with RESULT_CANCELED.
 */
package com.Allabex.ImportExport;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.Allabex.Model.RecentlyUsed;
import com.Allabex.R;

import java.util.ArrayList;
import java.util.List;

public class RecentFeatureFragment extends ListFragment {
    public static final String RECENT_FEAUTURE_TYPES = "RECENT_FEATURE_TYPES";
    public static final String IMPORT_SYMBOLS = "IMPORT_SYMBOLS";
    public static final String IMPORT_DATA = "IMPORT_DATA";

    private RecentFeatureListArrayAdapter listAdapter;
	/**
	 * Shared by loading and clearing, so both act on the same set of types.
	 */
	private List<RecentlyUsed.ERecentlyUsedType> recentlyUsedTypes = new ArrayList<RecentlyUsed.ERecentlyUsedType>();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);

		// Always show placemarks
		recentlyUsedTypes.add(RecentlyUsed.ERecentlyUsedType.ePlacemarkFile);

        //check if intent is to show symbols as well
		Intent intent = getActivity().getIntent();
		// hasExtra is checked first because getStringExtra returns null for a missing extra, and
		// calling equalsIgnoreCase on null would throw.
		if(intent.hasExtra(RECENT_FEAUTURE_TYPES) && intent.getStringExtra(RECENT_FEAUTURE_TYPES).equalsIgnoreCase(IMPORT_SYMBOLS))
			recentlyUsedTypes.add(RecentlyUsed.ERecentlyUsedType.eSymbolFile);

		updateAdapterPreferenceFile();

	}	
	
	/**
	 * Builds a new adapter each time instead of updating the old one, so after clearing the list
	 * shows whatever RecentlyUsed now returns.
	 */
	public void updateAdapterPreferenceFile() {
		Log.i("RecentPlacemarkActivity", "begin updating adapter");
    	
        List<RecentlyUsed> recentMaps = RecentlyUsed.getRecentlyUsedForTypes(recentlyUsedTypes);        
    	listAdapter = new RecentFeatureListArrayAdapter(getActivity(), recentMaps);
        setListAdapter(listAdapter);
        
        Log.i("RecentPlacemarkActivity", "end updating adapter");
	}

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
		
		Intent returnIntent = new Intent();
		// Source is passed through Uri.parse, so the caller receives a Uri object rather than a
		// string under the key "URI".
		RecentlyUsed item = (RecentlyUsed) listAdapter.getItem(position);
		returnIntent.putExtra("URI", Uri.parse(item.Source));
		getActivity().setResult(Activity.RESULT_OK, returnIntent);
		getActivity().finish();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	getActivity().setResult(Activity.RESULT_CANCELED);
        	    getActivity().finish();
                return true;
                
            case R.id.clearList:
            	//Need to clear the list and clear up the file system
            	Log.i("RecentPlacemarkActivity", "clearRecentKMLFiles");
            	RecentlyUsed.deleteAllForTypes(recentlyUsedTypes);
            	updateAdapterPreferenceFile();
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recent_placemark_menu, menu);
    }	
}

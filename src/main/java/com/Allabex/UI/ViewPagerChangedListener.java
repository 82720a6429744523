package com.Allabex.UI;

/**
 * Use this interface to interact with fragments in a ViewPager
 *
 */
public interface ViewPagerChangedListener {
	
	// called when the fragment is shown
	public void onShown();
	
	// called when the fragment is hidden 
	public void onHidden();
	
	// restore the list position when switching to a fragment
	public void restoreListPosition();
}

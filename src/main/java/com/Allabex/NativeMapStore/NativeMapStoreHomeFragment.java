/*
 * Hosts the native map store screen: a search field, a floating action menu, and child fragments
 * for the map, result list, filters and status messages. onViewCreated finds each child by tag or
 * creates it, commits it hidden, and then shows the ones that match the saved view state. On
 * phones one of map, list or filter is visible at a time; on tablets the map sits in its own
 * container beside the list, and the filter takes the list's place. The showingMap and
 * showingFilterList flags drive the show methods and back handling, and they survive rotation
 * through the saved state. Typing starts a delayed search on the map fragment, and a connectivity
 * receiver, registered from onResume to onPause, switches the status fragment between no-network
 * and searching using pendingRequests and networkUnavailable.
 */
package com.Allabex.NativeMapStore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Allabex.Analytics.MapStoreAnalyticEvents;
import com.Allabex.AllabexMaps;
import com.Allabex.ClearableEditText;
import com.Allabex.NativeMapStore.Generated.MapScopePolicyEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.AllabexFloatingActionMenu;
import com.Allabex.UI.BottomNavigationFragment;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.NetworkUtils;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

public class NativeMapStoreHomeFragment extends BottomNavigationFragment implements PurchaseManagerBase.ReadyListener {

  /**
   * Chosen in onViewCreated from the smallest screen width: 600dp or more gives eTablet, and
   * anything narrower gives ePhone.
   */
  enum ELayoutType {
    ePhone,
    eTablet
  }

  /**
   * Whether the connectivity receiver is currently registered.
   */
  private boolean isReceiverRegistered = false;

  /**
   * Broadcast receiver for connectivity changed events.
   */
  private BroadcastReceiver connectivityReceiver = null;

  /**
   * These stay null until onViewCreated finds or creates them by tag, so several show methods
   * check them before use.
   */
  MapStoreListFragment listFragment = null;
  MapStoreMapFragment mapFragment = null;
  private MapStoreFilterFragment filterFragment = null;
  MapStoreStatusFragment statusFragment = null;

  private AllabexFloatingActionMenu fabMenu = null;
  private FloatingActionButton locationFab = null;

  /**
   * Shown by startLoading for the first pending request and hidden in onPause.
   */
  ContentLoadingProgressBar progressBar = null;

  private ELayoutType layoutType = ELayoutType.ePhone;
  private RelativeLayout rootLayout = null;

  /**
   * With these defaults a fresh phone layout shows the map first. Both flags are overwritten from
   * the saved bundle when the fragment is recreated.
   */
  private boolean showingMap = true;
  private boolean showingFilterList = false;

  /**
   * startLoading raises pendingRequests. While networkUnavailable is set, startLoading neither
   * counts nor shows progress; showNoNetworkState sets the flag and the connectivity receiver
   * clears it once the network returns.
   */
  int pendingRequests = 0;
  boolean networkUnavailable = false;

  ClearableEditText searchInput = null;
  /**
   * Holds the last text seen by the watcher, which compares it with each new text to detect a real
   * change or a cleared field. performSearchRunnable reads it when it fires.
   */
  private String searchKeyword = "";
  /**
   * Created on the first edit and reused afterwards. Only the latest searchRunnable is kept, and
   * each later edit removes it.
   */
  private Handler searchHandler = null;
  private Runnable searchRunnable = null;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // onViewCreated reads both flags back, so rotation keeps the filter, list or map on screen.
    if (outState != null) {
      outState.putBoolean("SHOWING_MAP_STATE", showingMap);
      outState.putBoolean("SHOWING_FILTER_LIST_STATE", showingFilterList);
    }
    super.onSaveInstanceState(outState);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.mapstore_native_activity_layout, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Configuration config = getResources().getConfiguration();

    if (getActivity() != null) {
      getActivity().setTitle(R.string.map_store);
    }

    progressBar = view.findViewById(R.id.toolbar_progress);
    searchInput = view.findViewById(R.id.search_keyword_input);
    rootLayout = view.findViewById(R.id.layout_root);

    // restore the saved state, e.g. after rotation
    if (savedInstanceState != null) {
      showingMap = savedInstanceState.getBoolean("SHOWING_MAP_STATE");
      showingFilterList = savedInstanceState.getBoolean("SHOWING_FILTER_LIST_STATE");
    }

    // smallestScreenWidthDp does not change with orientation, so a device keeps one layout in
    // both. For example, 411dp gives ePhone and 800dp gives eTablet.
    layoutType = (config.smallestScreenWidthDp >= 600) ?
            ELayoutType.eTablet : ELayoutType.ePhone;

    View fragmentView = getView();
    if (fragmentView != null) {
      // FAB menu
      fabMenu = fragmentView.findViewById(R.id.fab_menu);
      if (layoutType == ELayoutType.ePhone) {
        // On phones the menu button toggles between map and list. On tablets it opens the filter
        // (see toggleView), so its closed icon is the filter icon.
        fabMenu.setOpenCloseIcons(R.drawable.list, R.drawable.list);
      } else {
        fabMenu.setOpenCloseIcons(R.drawable.filter, R.drawable.list);
      }
      fabMenu.setClosedOnTouchOutside(true);
      fabMenu.setOnMenuButtonClickListener(this::onMenuButtonClicked);

      locationFab = getView().findViewById(R.id.location_fab_item);
      if (locationFab != null) {
        locationFab.setOnClickListener(this::onLocationFabClicked);
      }

      FloatingActionButton filterFabItem = getView().findViewById(R.id.filter_results_fab_item);
      if (filterFabItem != null) {
        filterFabItem.setOnClickListener(this::onFilterFabClicked);
      }
    }

    // On phones each child is committed hidden, and restoreFragmentsForLayout then shows only
    // those the flags call for. Reusing a fragment found by tag avoids adding a second copy after
    // recreation.
    switch (layoutType) {
      default: // phone
      {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft;

        // find or create filter fragment
        filterFragment = (MapStoreFilterFragment) fm.findFragmentByTag("FILTER_FRAGMENT_TAG");
        ft = fm.beginTransaction();
        if (filterFragment == null) {
          filterFragment = new MapStoreFilterFragment();
          ft.add(R.id.fragment_container, filterFragment, "FILTER_FRAGMENT_TAG");
        }
        ft.hide(filterFragment).commit();

        // find or create list fragment
        ft = fm.beginTransaction();
        listFragment = (MapStoreListFragment) fm.findFragmentByTag("LIST_FRAGMENT_TAG");
        if (listFragment == null) {
          listFragment = new MapStoreListFragment();
          ft.add(R.id.fragment_container, listFragment, "LIST_FRAGMENT_TAG");
        }
        ft.hide(listFragment).commit();

        // find or create map fragment
        ft = fm.beginTransaction();
        mapFragment = (MapStoreMapFragment) fm.findFragmentByTag("MAP_FRAGMENT_TAG");
        if (mapFragment == null) {
          mapFragment = new MapStoreMapFragment();
          ft.add(R.id.fragment_container, mapFragment, "MAP_FRAGMENT_TAG");
        }
        ft.hide(mapFragment).commit();

        restoreFragmentsForLayout();
      }
      break;
      // On tablets the map goes into map_container while list and filter share fragment_container.
      // Only the filter is hidden here, so a newly added map and list start visible.
      case eTablet: {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft;

        // find existing fragments
        mapFragment = (MapStoreMapFragment) fm.findFragmentByTag("MAP_FRAGMENT_TAG");
        listFragment = (MapStoreListFragment) fm.findFragmentByTag("LIST_FRAGMENT_TAG");
        filterFragment = (MapStoreFilterFragment) fm.findFragmentByTag("FILTER_FRAGMENT_TAG");

        // find or create filter fragment
        ft = fm.beginTransaction();
        if (filterFragment == null) {
          filterFragment = new MapStoreFilterFragment();
          ft.add(R.id.fragment_container, filterFragment, "FILTER_FRAGMENT_TAG");
        }
        ft.hide(filterFragment).commit();

        // find or create map fragment
        if (mapFragment == null) {
          mapFragment = new MapStoreMapFragment();
          ft = fm.beginTransaction();
          ft.add(R.id.map_container, mapFragment, "MAP_FRAGMENT_TAG");
          ft.commit();
        }

        // find or create list fragment
        if (listFragment == null) {
          listFragment = new MapStoreListFragment();
          ft = fm.beginTransaction();
          ft.add(R.id.fragment_container, listFragment, "LIST_FRAGMENT_TAG");
          ft.commit();
        }

        restoreFragmentsForLayout();
      }
      break;
    }

    // find or create a status fragment
    FragmentManager fm = getChildFragmentManager();
    // The status fragment starts hidden and appears only through showNoNetworkState or
    // showStatusFragment.
    statusFragment = (MapStoreStatusFragment) fm.findFragmentByTag("PROGRESS_FRAGMENT_TAG");
    FragmentTransaction ft = fm.beginTransaction();
    ft.disallowAddToBackStack();
    if (statusFragment == null) {
      statusFragment = new MapStoreStatusFragment();
      ft.add(R.id.progress_frame, statusFragment, "PROGRESS_FRAGMENT_TAG");
    }
    ft.hide(statusFragment).commit();

    // show appropriate status fragment
    if (!NetworkUtils.isNetworkAvailable()) {
      // No network status message
      showNoNetworkState();
    }

    // remember what was entered
    String lastQuery = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("MAP_STORE_LAST_SEARCH_QUERY", "");

    // The saved query is written into the field and handed to the map fragment before the text
    // watcher is attached, so restoring it does not schedule a search.
    searchInput.setText(lastQuery);
    mapFragment.mCurrentSearchKeyword = lastQuery;

    searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

    searchInput.setInputType(InputType.TYPE_CLASS_TEXT);

    Drawable searchIcon = TintUtilities.getDrawableInPrimaryColor(R.drawable.action_search, getActivity());
    searchInput.setCompoundLeftDrawable(searchIcon);

    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String newSearchText = s.toString();
        boolean searchTextWasCleared = false;
        // Going from non-empty to empty searches at once; every other edit is delayed.
        if (!searchKeyword.isEmpty() && newSearchText.isEmpty()) {
          searchTextWasCleared = true;
        }

        // Setting the same text again, for example "lake" replaced by "lake", leaves textChanged
        // false. Any pending search is still removed below, but no new one is posted.
        boolean textChanged = !searchKeyword.equals(newSearchText);

        searchKeyword = newSearchText;
        if (searchTextWasCleared) {
          // search right away with the cleared keyword
          Editable search = searchInput.getText();
          if (search != null) {
            mapFragment.performSearch(search.toString(), true);
          }
        } else {
          if (searchHandler != null) {
            searchHandler.removeCallbacks(searchRunnable);
          } else {
            searchHandler = new Handler();
          }

          // search after a short delay so typing does not trigger a search per key
          if (textChanged) {
            // Each change restarts the 1350 ms wait. For example, typing "r", "i", "v" 300 ms
            // apart removes the first two runnables and searches "riv" 1350 ms after the last key.
            searchRunnable = new performSearchRunnable();
            searchHandler.postDelayed(searchRunnable, 1350);
          }
        }
      }
    });

    searchInput.setOnEditorActionListener(this::handleSearchAction);
  }

  /**
   * Handles the search action button on the keyboard.
   */
  private boolean handleSearchAction(TextView v, int actionId, KeyEvent event) {
    // The keyboard search key skips the delay: the pending search is removed, and the current text
    // is searched and logged right away. The method returns true for every action id, so all
    // editor actions count as handled.
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      // clear focus, cancel any pending delayed search and execute a search
      searchInput.clearFocus();

      if (searchHandler != null) {
        searchHandler.removeCallbacks(searchRunnable);
      }

      Editable search = searchInput.getText();
      if (search != null) {
        mapFragment.performSearch(search.toString(), true);
        MapStoreAnalyticEvents.Companion.logKeywordSearchResultEvent(search.toString());
      }

    }
    return true;
  }

  /**
   * On tablets an open filter replaces only the list, which showFilterFragment hides. Otherwise
   * list and map are both shown, with the map last, so its home-button setting wins.
   */
  private void showTabletFragments() {
    // handle filter fragment in overlay if needed
    if (showingFilterList) {
      showFilterFragment();
    } else {
      showListFragment();
      showMapFragment();
    }
  }

  private void restoreFragmentsForLayout() {
    if (layoutType == ELayoutType.eTablet) {
      showTabletFragments();
    } else {
      restorePhoneFragment();
    }
  }

  /**
   * Filter takes priority over map, and map over list, following the flags restored from the saved
   * state.
   */
  private void restorePhoneFragment() {
    if (showingFilterList) {
      showFilterFragment();
    } else if (showingMap) {
      showMapFragment();
    } else {
      showListFragment();
    }
  }

  /**
   * Counts a pending request and shows the loading progress bar for the first one, unless the
   * network is unavailable.
   */
  final void startLoading() {
    if (!networkUnavailable) {
      // Only the step from 0 to 1 shows the bar. For example, three calls in a row show it once
      // and leave pendingRequests at 3.
      if (pendingRequests == 0) {
        progressBar.show();
      }
      pendingRequests++;
    }
  }

  /**
   * Shows the status fragment.
   */
  private void showStatusFragment() {
    // progress fragment
    if (statusFragment != null) {
      FragmentManager fm = getChildFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.disallowAddToBackStack();
      ft.show(statusFragment).commit();
    }
  }

  /**
   * Handles a request to show the network unavailable message. If there are pending requests (that
   * failed) the status fragment switches to the network unavailable message; otherwise the status
   * fragment is shown first.
   */
  final void showNoNetworkState() {
    // Once networkUnavailable is set, repeat calls do nothing until the connectivity receiver
    // clears the flag.
    if (!networkUnavailable) {
      if (pendingRequests > 0 && statusFragment != null) {  // something for which we have been waiting
        statusFragment.showNoNetwork();
      } else {
        showStatusFragment();
        statusFragment.showNoNetwork();
      }
      networkUnavailable = true;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The map store menu and account icon are skipped while the host activity is showing search.
    // showingSearch returns false when the activity is gone or finishing.
    if (!showingSearch()) {
      inflater.inflate(R.menu.native_map_store_menu, menu);
      updateAccountIcon(menu);
    }
  }

  private void updateAccountIcon(Menu menu) {
    MapStoreInterface mapStoreInterface = AllabexMaps.getMapStoreInterface();
    // Only the signed-in case changes the icon; otherwise the icon from the menu resource stays.
    if (mapStoreInterface.IsAuthenticated()) {
      MenuItem accountItem = menu.findItem(R.id.mapstore_account);
      accountItem.setIcon(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.signed_in));
    }
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.mapstore_account:
        Intent accountIntent = new Intent(getActivity(), AccountActivity.class);
        startActivity(accountIntent);
        return true;
      case android.R.id.home:
        this.onBackButton();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  public boolean showingSearch() {
    // The host is cast to RootViewActivity, so this fragment must live in one. A
    // ClassCastException follows otherwise.
    RootViewActivity fragmentListContainer = (RootViewActivity) getActivity();
    return (fragmentListContainer != null && !fragmentListContainer.isFinishing()) && fragmentListContainer.isShowingSearch();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    if (!showingSearch()) {
      updateAccountIcon(menu);
    }
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onPause() {
    super.onPause();

    // unregister receiver
    Activity fragmentActivity = getActivity();
    // Registering in onResume and unregistering here limits connectivity broadcasts to while the
    // fragment is resumed. The flag prevents a second registration or unregistering a receiver
    // that was never registered.
    if (isReceiverRegistered && fragmentActivity != null) {
      fragmentActivity.unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
      isReceiverRegistered = false;
    }

    if (progressBar != null) {
      progressBar.hide();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // check google play services are installed
    int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AllabexMaps.getAppContext());
    // A Play services problem shows the error dialog with request code 1001. Both dismissing it
    // and receiving 1001 in onActivityResult leave the map store through onBackPressed.
    if (playServicesStatus != ConnectionResult.SUCCESS) {
      // we have a problem with google play services, cannot continue
      FragmentActivity fragmentActivity = getActivity();
      if (fragmentActivity != null) {
        GoogleApiAvailability.getInstance().getErrorDialog(fragmentActivity, playServicesStatus, 1001, this::onErrorDialogDismissed).show();
      }
    }

    // refresh the menu
    getActivity().invalidateOptionsMenu();

    // register receiver
    Activity fragmentActivity = getActivity();
    if (!isReceiverRegistered && fragmentActivity != null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      connectivityReceiver = new ConnectivityChangedReceiver();
      fragmentActivity.registerReceiver(connectivityReceiver, filter);
      isReceiverRegistered = true;
    }
  }

  private void onErrorDialogDismissed(DialogInterface dialog) {
    // leave the map store
    getActivity().onBackPressed();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1001) {
      new StringBuilder().append("onActivityResult() called with: requestCode = [").append(requestCode).append("], resultCode = [").append(resultCode).append("], data = [").append(data).append("]");
      // google play services dialog closed
      // request back button be pressed to close this activity
      Activity fragmentActivity = getActivity();
      if (fragmentActivity != null) {
        fragmentActivity.onBackPressed();
      }
    }
  }

  /**
   * Hides the map or list fragment below and shows the filter fragment.
   */
  private void showFilterFragment() {
    // show the filter fragment
    if (filterFragment != null) {
      FragmentManager fm = getChildFragmentManager();
      // On phones whichever of map or list is showing gets hidden. On tablets only the list is
      // hidden, so the map stays beside the filter.
      if (layoutType == ELayoutType.ePhone) {
        if (showingMap) {
          fm.beginTransaction().hide(mapFragment).commit();
        } else {
          fm.beginTransaction().hide(listFragment).commit();
        }
      } else {
        fm.beginTransaction().hide(listFragment).commit();
      }

      FragmentTransaction ft = fm.beginTransaction();
      ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
              android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      ft.show(filterFragment);
      ft.commit();

      if (fabMenu != null) {
        fabMenu.setVisibility(View.GONE);
      }

      if (searchInput != null) {
        // The search field is hidden only on phones, and onBackButton makes it visible again when
        // the filter closes.
        if (getLayoutType() == ELayoutType.ePhone) {
          searchInput.setVisibility(View.GONE);
        }
      }
      showingFilterList = true;
      setHomeButtonVisible(true);
    }
  }

  /**
   * Shows the search list, hiding the filter fragment and, on phone, the map fragment.
   */
  public void showListFragment() {
    if (listFragment != null) {
      FragmentManager fm = getChildFragmentManager();
      // The filter is hidden only when the flag says it is showing; showingFilterList itself is
      // left unchanged here.
      if (showingFilterList) {
        fm.beginTransaction().hide(filterFragment).commit();   // hide filter fragment
      }
      if (layoutType == ELayoutType.ePhone) {
        if (showingMap) {
          fm.beginTransaction().hide(mapFragment).commit();  // hide map fragment
        }
      }

      FragmentTransaction ft = fm.beginTransaction();
      ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
              android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      ft.show(listFragment);
      ft.commit();

      MapStoreAnalyticEvents.Companion.logMapStoreListAccessed();

      // On phones the FAB now offers switching to the map. The location button is hidden because
      // its handler zooms the map, which is not visible.
      if (fabMenu != null && layoutType == ELayoutType.ePhone) {
        fabMenu.setOpenCloseIcons(R.drawable.map, R.drawable.list);
        fabMenu.setMenuButtonLabelText(getString(R.string.view_as_map));
        if (locationFab != null) {
          locationFab.setVisibility(View.GONE);
        }
      }
      showingMap = false;
      setHomeButtonVisible(true);
    }
  }

  /**
   * Shows the search map; on phone hides the filter and list fragments first
   */
  public void showMapFragment() {
    if (mapFragment != null) {
      FragmentManager fm = getChildFragmentManager();
      if (layoutType == ELayoutType.ePhone) {
        if (showingFilterList) {
          fm.beginTransaction().hide(filterFragment).commit();   // hide filter fragment
        }
        // When showingMap is false the list was the visible one, so it is hidden before the map is
        // shown.
        if (!showingMap) {
          fm.beginTransaction().hide(listFragment).commit();  // hide list fragment
        }
      }

      FragmentTransaction ft = fm.beginTransaction();
      ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right,
              android.R.anim.slide_in_left, android.R.anim.fade_out);
      ft.show(mapFragment);
      ft.commit();

      if (fabMenu != null && layoutType == ELayoutType.ePhone) {
        fabMenu.setOpenCloseIcons(R.drawable.map_list, R.drawable.list);
        fabMenu.setMenuButtonLabelText(getString(R.string.view_as_list));
      }

      if (locationFab != null) {
        locationFab.setVisibility(View.VISIBLE);
      }
      showingMap = true;
      // Showing the map hides the home button, while the list and filter show it. In
      // showTabletFragments the map comes last, so the button ends up hidden there.
      setHomeButtonVisible(false);
    }
  }

  /**
   * On phones this switches between map and list. On tablets, where both are already visible, it
   * opens the filter instead.
   */
  public void toggleView() {
    if (layoutType == ELayoutType.ePhone) {
      if (showingMap) {
        showListFragment();
      } else {
        showMapFragment();
      }
    } else {
      showFilterFragment();
    }
  }

  private void setHomeButtonVisible(boolean isVisible) {
    RootViewActivity fragmentListContainer = (RootViewActivity) getActivity();
    if (fragmentListContainer != null && !fragmentListContainer.isFinishing()) {
      fragmentListContainer.showHomeButton(isVisible);
    }
  }

  /**
   * If the back button was pressed, this should close the top-level fragment, if possible
   */
  @Override
  public boolean onBackButton() {
    // if we are on filter, close it and restore the previous fragments
    if (showingFilterList) {
      View fragmentView = getView();
      if (fragmentView != null) {
        // hide the filter fragment
        showingFilterList = false;
        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction().hide(filterFragment).commit();

        AllabexFloatingActionMenu fab = fragmentView.findViewById(R.id.fab_menu);
        fab.setVisibility(View.VISIBLE);

        searchInput.setVisibility(View.VISIBLE);

        // With showingFilterList cleared, restoreFragmentsForLayout shows the map or list again
        // according to showingMap, and the home button stays visible only for the list.
        restoreFragmentsForLayout();
        setHomeButtonVisible(!showingMap);
      }
      return true;
    }

    // if fab is open, close fab
    else if (fabMenu != null && fabMenu.isOpened()) {
      fabMenu.close(true);
      return true;
    }

    // if we are on a phone and showing the list, show the map
    else if (layoutType == ELayoutType.ePhone && !showingMap) {
      toggleView();
      return true;
    }
    return false;
  }

  //////////////////////////////////////////////////////////
  // FAB click handlers
  private void onMenuButtonClicked(View v) {
    // Pressing the button while the menu is open also switches the view through toggleView.
    // Pressing it while closed only opens the menu and logs the access.
    if (fabMenu.isOpened()) {
      toggleView();
    } else {
      MapStoreAnalyticEvents.Companion.logMapStoreMenuAccessed();
    }
    fabMenu.toggle(true);
  }

  private void onLocationFabClicked(View v) {
    fabMenu.close(true);
    mapFragment.zoomToCurrentPosition();
  }

  private void onFilterFabClicked(View v) {
    fabMenu.close(true);
    showFilterFragment();
  }
  ///////////////////////////////////////////////////////////////

  @Override
  public void purchaseManagerIsReady(PurchaseManagerBase purchaseManager) {
    // Nothing happens when listFragment is still null.
    if (listFragment != null) {
      listFragment.purchaseManagerReady();
    }
  }

  @Override
  public void restoreListPosition() {
    // does nothing
  }

  // runs the delayed keyword search after the search text changed
  class performSearchRunnable implements Runnable {
    @Override
    public void run() {
      if (mapFragment != null) {
        mapFragment.performSearch(searchKeyword, true);
        MapStoreAnalyticEvents.Companion.logKeywordSearchResultEvent(searchKeyword);
      }
    }
  }

  ///////////////////////////////////////////////////////////////
  // Receiver for connectivity changes
  public class ConnectivityChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
          // has connectivity changed?
          if (NetworkUtils.isNetworkAvailable()) {
            // Only the switch from offline to online acts here. A network-up broadcast while
            // networkUnavailable is false does nothing, and network-down goes through
            // showNoNetworkState, which ignores repeats.
            if (networkUnavailable) {  // network was unavailable before
              if (pendingRequests > 0) { // something for which we have been waiting
                // With requests waiting, the status fragment switches to searching; with none, it
                // is hidden. Afterwards the map fragment runs performBoundarySearch.
                statusFragment.showSearching();
              } else if (statusFragment != null) {
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.disallowAddToBackStack();
                ft.hide(statusFragment).commit();
              }

              // change the flag
              networkUnavailable = false;

              if (mapFragment != null) {
                mapFragment.performBoundarySearch();
              }
            }
          } else {
            showNoNetworkState();
          }
        }
      }
    }
  }

  final void applySearchParameters(ArrayList<Integer> categoriesKeys, MapScopePolicyEnum mapScopePolicy) {
    if (listFragment != null) {
      mapFragment.setSearchParameters(categoriesKeys, mapScopePolicy);
    }
  }

  public ELayoutType getLayoutType() {
    return layoutType;
  }

  @Override
  public void onShown() {
    RootViewActivity fragmentListContainer = (RootViewActivity) getActivity();
    // fade in root when shown
    if (rootLayout != null && fragmentListContainer != null) {
      Animation fadeInAnimation = AnimationUtils.loadAnimation(fragmentListContainer, android.R.anim.fade_in);
      rootLayout.startAnimation(fadeInAnimation);
      // The home button is shown whenever the filter or list is on screen, matching what the show
      // methods set.
      fragmentListContainer.showHomeButton(showingFilterList || !showingMap);
    }
  }

  @Override
  public void onHidden() {
    RootViewActivity fragmentListContainer = (RootViewActivity) getActivity();
    // fade out when the root layout is hidden
    if (rootLayout != null && fragmentListContainer != null) {
      // An open FAB menu is closed without animation before the fade-out starts.
      if (fabMenu.isOpened()) {
        fabMenu.close(false);
      }
      Animation fadeOutAnimation = AnimationUtils.loadAnimation(fragmentListContainer, android.R.anim.fade_out);
      rootLayout.startAnimation(fadeOutAnimation);
      fragmentListContainer.showHomeButton(false);
    }
  }
}

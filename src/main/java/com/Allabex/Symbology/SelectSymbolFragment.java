/*
 * Shows the selectable symbols as a list or a grid and returns the user's choice to the calling
 * activity. The adapter is built once in onViewCreated with the current icon id from the launching
 * intent, and updateLayoutManager reattaches it whenever the layout style flips. The style and the
 * search text are kept in default shared preferences. A tap on an icon writes its id to
 * resultIntent and finishes the activity. A long press on a symbol set icon starts a contextual
 * action mode, where taps toggle selection and Delete removes the chosen user icons; search edits
 * are debounced through a Handler.
 */
package com.Allabex.Symbology;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.Model.RecentlyUsedIcon;
import com.Allabex.Model.SymbolSetIcon;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.DividerItemDecoration;
import com.Allabex.UI.GridAutofitLayoutManager;
import com.Allabex.UI.MemorizedSearchView;
import com.Allabex.UI.RecyclerViewSelectionSupport;

import java.util.ArrayList;
import java.util.List;

public class SelectSymbolFragment extends Fragment implements ClickableViewHolder.ViewClickedCallback {

    /**
     * Intent extra keys. SELECTED_ICON_ID is read from the launching intent and written into the
     * result. DELETED_ICON_ID_LIST carries the ids removed while this fragment lives.
     */
    public static final String SELECTED_ICON_ID = "SELECTED_ICON_ID";
    public static final String DELETED_ICON_ID_LIST = "DELETED_ICON_ID_LIST";
    public static final String DEFAULT_LAYER_SYMBOL = "DEFAULT_LAYER_SYMBOL";

    private RecyclerView recyclerView;
    private SelectSymbolRecyclerListAdapter adapter;
    private MemorizedSearchView searchView;

    /**
     * Handed to the adapter in its constructor and again on long press. The fragment writes
     * selections into it and clears it when action mode ends.
     */
    private RecyclerViewSelectionSupport selectionSupport = new RecyclerViewSelectionSupport();
    private ActionMode actionMode = null;

    /**
     * The pending debounced search and the Handler that posts it. The Handler is created lazily,
     * on the first query change that reaches the debounce branch.
     */
    private performSearchRunnable searchRunnable = null;
    private Handler handler = null;
    private boolean isListLayout = true;
    private DividerItemDecoration dividerDecoration = null;
    /**
     * Accumulates the id of every icon deleted while this fragment lives. The whole list is
     * written to the result after each delete, not just the latest batch.
     */
    private ArrayList<Integer> deletedIconIds = new ArrayList<>();
    /**
     * One Intent is reused for every result, so a later icon pick still carries any
     * DELETED_ICON_ID_LIST added earlier.
     */
    private Intent resultIntent = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_symbol_fragment, container, false);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        this.setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        // The value is -1 when the caller passed no current icon. It is given to the adapter,
        // which the view holders use to mark the selected icon.
        int currentSelectedId = getActivity().getIntent().getIntExtra(SELECTED_ICON_ID, -1);

        dividerDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);

        // The stored style defaults to false, so the first launch shows the grid. The field
        // initializer of true is overwritten here.
        isListLayout = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("SYMBOL_LAYOUT_STYLE", false);

        adapter = new SelectSymbolRecyclerListAdapter(getActivity(), currentSelectedId, selectionSupport, this, isListLayout);

        updateLayoutManager();

        resultIntent = new Intent();
    }

    /**
     * Persists the current style and tells the adapter which mode to render in. It then installs
     * the matching layout manager and reattaches the adapter.
     */
    private void updateLayoutManager() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("SYMBOL_LAYOUT_STYLE", isListLayout).apply();

        adapter.listMode = isListLayout;

        if (isListLayout) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(dividerDecoration);
        }
        else {
            // Column width is the icon size plus a margin on each side. For example, a 64-pixel
            // icon with 4-pixel margins gives 72, which is passed to GridAutofitLayoutManager.
            float dp = getResources().getDimension(R.dimen.icon_size_64dp);
            float px = dp + getResources().getDimension(R.dimen.image_icon_margin) * 2f;
            final GridLayoutManager layoutManager = new GridAutofitLayoutManager(getActivity(), (int)px);
            recyclerView.setLayoutManager(layoutManager);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // headers span the whole row
                    if (adapter.getItem(position).getSymbolListItemType() == ISymbolListItem.SYMBOL_SET_ITEM) {
                        return layoutManager.getSpanCount();
                    } else {
                        // Every other item type takes a single cell.
                        return 1;
                    }
                }
            });

            // Grid cells do not use the list divider, so it is removed and the decorations
            // invalidated.
            recyclerView.removeItemDecoration(dividerDecoration);
            recyclerView.invalidateItemDecorations();
        }
        recyclerView.setAdapter(adapter);
        recyclerView.invalidate();
    }

    @Override
    public void onItemClicked(int position, View view) {
        // Outside action mode, a tap on an icon stores its id as SELECTED_ICON_ID and finishes the
        // activity with RESULT_OK.
        if (actionMode == null) {
            ISymbolListItem item = adapter.getItem(position);
            PlacemarkIcon icon = null;
            // Only symbol set icons and recent icons carry a placemarkIcon. Any other type, such as
            // a symbol set header, is ignored.
            if (item.getSymbolListItemType() == ISymbolListItem.SYMBOL_SET_ICON_ITEM) {
                icon = ((SymbolSetIcon) item).placemarkIcon;
            } else if (item.getSymbolListItemType() == ISymbolListItem.RECENTLY_USED_ICON_ITEM) {
                icon = ((RecentlyUsedIcon) item).placemarkIcon;
            }

            if (icon != null) {
                resultIntent.putExtra(SelectSymbolFragment.SELECTED_ICON_ID, icon.id);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }
        } else { // handle contextual action mode click
            ISymbolListItem item = adapter.getItem(position);
            // In action mode only user-added symbol set icons toggle. Headers, recently used
            // entries and built-in icons leave the selection unchanged.
            if (item.getSymbolListItemType() != ISymbolListItem.SYMBOL_SET_ICON_ITEM) {
                return;
            }
            PlacemarkIcon icon = ((SymbolSetIcon) item).placemarkIcon;
            if (icon.isBuiltIn) { // no editing built in symbols
                return;
            }
            selectionSupport.setItemSelected(position, !selectionSupport.isItemSelected(position));
            SparseBooleanArray checkedItems = selectionSupport.getCheckedItemPositions();
            boolean hasSelectedItems = false;
            // Scans for any true value, because unchecked positions can remain in the array as
            // false. Finishing action mode when none is left clears the selection through
            // onDestroyActionMode.
            for(int i = 0; i < checkedItems.size(); i++)
            {
                hasSelectedItems = checkedItems.valueAt(i);
                if (hasSelectedItems) {
                    break;
                }
            }
            if (!hasSelectedItems) { // clear action mode if nothing is selected
                actionMode.finish();
            }
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public boolean onItemLongClicked(int position, View view) {
        ISymbolListItem item = adapter.getItem(position);
        // A long press on a symbol set icon starts action mode and preselects that row. Any other
        // item is consumed with no effect, because true is returned in every case.
        if(item instanceof SymbolSetIcon) {
            actionMode = ((AllabexMapsActionBarActivity) this.getActivity()).getToolbar().startActionMode(new SelectSymbolActionModeCallback());
            selectionSupport.setItemSelected(position, true);

            this.adapter.selectionSupport = selectionSupport;
            this.adapter.notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Collects the adapter items at every position marked true and skips positions outside the
     * adapter's current count. It returns an empty list, not null, when nothing is checked.
     */
    public List<ISymbolListItem> getSelectedItems() {
        SparseBooleanArray checkedItems = selectionSupport.getCheckedItemPositions();
        List<ISymbolListItem> items = new ArrayList<>();
        if (checkedItems != null) {
            int size = checkedItems.size();
            for(int i = 0; i < size; i++)
            {
                boolean isChecked = checkedItems.valueAt(i);
                if (isChecked) {
                    int key = checkedItems.keyAt(i);
                    if (key >= 0 && key < adapter.getItemCount()) {
                        items.add(adapter.getItem(key));
                    }
                }
            }
        }
        return items;
    }

    /**
     * Keeps actionMode in both the fragment and the adapter while the contextual toolbar is
     * active, and resets both when it ends.
     */
    class SelectSymbolActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.delete_only_action_mode_menu, menu);
            actionMode = mode;
            adapter.actionMode = actionMode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId() == R.id.delete) {
                List<ISymbolListItem> items = getSelectedItems();

                // The job processor stays paused for the whole delete loop and is resumed
                // afterwards.
                JobProcessor processor = JobProcessor.instance();
                processor.pauseProcessor(true);

                if (items != null) {
                    for (ISymbolListItem listItem : items) {
                        if (listItem instanceof SymbolSetIcon) {
                            SymbolSetIcon symbolSetIcon = (SymbolSetIcon)listItem;
                            // refresh runs before isBuiltIn is read, so the built-in check sees
                            // the refreshed icon.
                            symbolSetIcon.placemarkIcon.refresh();

                            if (! symbolSetIcon.placemarkIcon.isBuiltIn) {
                                deletedIconIds.add(symbolSetIcon.placemarkIcon.id);
                                symbolSetIcon.placemarkIcon.delete();
                                symbolSetIcon.delete();
                            }
                        }
                    }
                }
                processor.pauseProcessor(false);

                // Finishing the mode clears the selection; the list is then reloaded. The result
                // is set without finishing the activity, so the user can keep choosing.
                actionMode.finish();
                adapter.refreshItems();

                resultIntent.putIntegerArrayListExtra(DELETED_ICON_ID_LIST, deletedIconIds);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectionSupport.clearChoices();
            actionMode = null;
            adapter.actionMode = actionMode;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if(getActivity() == null){
            return;
        }

        menuInflater.inflate(R.menu.select_symbol_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search);

        // Binds the search view to this activity's searchable configuration. The view starts
        // without focus.
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (MemorizedSearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.clearFocus();

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // On expand, the view opens wide and restores the query saved in
                // SYMBOL_SEARCH_STRING, or an empty string if none was stored.
                searchView.setIconified(false);
                searchView.setMaxWidth(10000);
                String query = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("SYMBOL_SEARCH_STRING", "");
                searchView.restoreQuery(query);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // On collapse, the adapter's current filter text is saved for the next expand, not
                // the box contents.
                String query = adapter.filterText;
                searchView.setIconified(true);
                searchView.setMaxWidth(0);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("SYMBOL_SEARCH_STRING", query).apply();
                return true;
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting applies the text at once, bypassing the debounce.
                searchView.clearFocus();
                adapter.filterText = s;
                adapter.refreshItems();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // don't filter if adapter hasn't been initialised
                if (adapter == null || getActivity() == null){
                    return true;
                }
                // Clearing a non-empty filter refreshes immediately. Any other change cancels the
                // pending search and schedules a new one 400 ms later, so typing "tree" quickly
                // gives one refresh instead of four. An unchanged string only cancels the pending
                // run.
                boolean searchTextHasBeenCleared = !adapter.filterText.isEmpty() && s.isEmpty();
                boolean searchTextHasChanged = !adapter.filterText.equals(s);

                // The filter is set now, and the delayed run only calls refreshItems.
                adapter.filterText = s;

                if(searchTextHasBeenCleared) {
                    adapter.refreshItems();
                }
                else {
                    if(handler != null)
                        handler.removeCallbacks(searchRunnable);
                    else
                        handler = new Handler();

                    if(searchTextHasChanged) {
                        searchRunnable = new performSearchRunnable();
                        handler.postDelayed(searchRunnable, 400);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Adding symbol sets requires the pro icons licence
        if (!LicensingManager.canImportProIcons()) {
            menu.removeItem(R.id.add_new_symbol_set);
        }

        // The toggle shows the icon of the layout it switches to: grid while in list mode, list
        // while in grid mode.
        MenuItem item = menu.findItem(R.id.toggle_view);
        if (item != null) {
            if (isListLayout) {
                item.setIcon(R.drawable.grid_view);
            } else {
                item.setIcon(R.drawable.map_list);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case R.id.toggle_view:
                // Flipping the style redraws the menu to get the new toggle icon. It also swaps
                // the layout manager, which saves the choice.
                isListLayout = !isListLayout;
                getActivity().supportInvalidateOptionsMenu();
                updateLayoutManager();
                return true;
            case R.id.add_new_symbol_set:
                // Opened without requesting a result. When the user returns, onResume reloads the
                // items.
                Intent intent = new Intent(getActivity(), ManageSymbolSetsActivity.class);
                getActivity().startActivity(intent);
                return true;
            case android.R.id.home:
                Activity activity = getActivity();
                if(activity != null){
                    activity.finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();

        // Saves the filter so the next expand of the search view restores it.
        String query = adapter.filterText;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("SYMBOL_SEARCH_STRING", query).apply();
    }

    @Override
    public void onResume(){

        super.onResume();
        // Reloads the items on every resume, including the first one after onViewCreated.
        adapter.refreshItems();
        recyclerView.invalidate();
    }

    /**
     * Posted by the search listener. It exits if the fragment is detached or the adapter is
     * missing when the delay ends.
     */
    class performSearchRunnable implements Runnable {
        @Override
        public void run() {
            if(getActivity() == null || adapter == null) {
                return;
            }
            adapter.refreshItems();
        }
    }
}

/*
 * Shows the store categories as selectable filters next to a free-maps-only switch, and pushes the
 * selected category ids and the map scope to the parent home fragment whenever either changes. The
 * categories are fetched in the background when the list is asked for while it is empty and no
 * fetch is running. On success each category becomes a FilterItem, the items' selected flags are
 * copied into selectedCategoryIds and the filters are applied. The instance is retained across
 * configuration changes, so the items, the selection and the scope survive while the view is
 * rebuilt.
 */
package com.Allabex.NativeMapStore;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.Allabex.Analytics.MapStoreAnalyticEvents;
import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.Generated.CategoryItemRecord;
import com.Allabex.NativeMapStore.Generated.CategoryResultsRecord;
import com.Allabex.NativeMapStore.Generated.MapScopePolicyEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.R;
import com.Allabex.Search.LinearLayoutManagerSmoothScroller;
import com.Allabex.UI.DividerItemDecoration;
import com.Allabex.Utilities.ConfigurationUtils;

import java.util.ArrayList;
import java.util.List;

public class MapStoreFilterFragment extends Fragment implements FilterItemViewHolder.OnCategoryClickedListener, MapStoreAsyncTask.MapStoreTaskComplete<CategoryResultsRecord>
{
    private MapStoreFilterAdapter adapter = null;
    private final ArrayList<ListItem> items = new ArrayList<>();
    /**
     * Blocks a second fetch while one runs; it is cleared when the task reports back, whether or
     * not the fetch worked.
     */
    private boolean loadingCategories = false;

    /**
     * Ids of the selected categories, each at most once, in the order they were selected; this
     * same list object is handed to the parent on each apply.
     */
    private final ArrayList<Integer> selectedCategoryIds = new ArrayList<>();

    /**
     * Stays ALLMAPS unless the switch exists and the saved preference or a toggle changes it.
     */
    private MapScopePolicyEnum scopePolicy = MapScopePolicyEnum.ALLMAPS;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.filter_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView listView = view.findViewById(R.id.list);

        listView.setLayoutManager(new LinearLayoutManagerSmoothScroller(getActivity()));
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = new MapStoreFilterAdapter(this);
        listView.setAdapter(adapter);
        // The first call starts the fetch and shows an empty list until the results arrive.
        adapter.updateList(getFilterItems());
        Switch freeMapsSwitch = view.findViewById(R.id.free_maps_switch);

        if(freeMapsSwitch != null)
        {
            if(ConfigurationUtils.canInstallAllMaps())
            {
                // hide the free maps filter when all maps can be installed
                freeMapsSwitch.setVisibility(View.GONE);
            }
            else
            {
                // initialize free maps only switch
                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean freeMapsOnly = defaultPreferences.getBoolean("FREE_MAPS_ONLY_PREF", false);
                freeMapsSwitch.setChecked(freeMapsOnly);
                // The saved switch state is turned into the scope here, before any category fetch
                // can apply filters with it.
                scopePolicy = freeMapsOnly ? MapScopePolicyEnum.FREEMAPSONLY : MapScopePolicyEnum.ALLMAPS;
                freeMapsSwitch.setOnCheckedChangeListener(this::onFreeMapsToggled);
            }
        }
    }

    /**
     * Saves the new switch state, logs an analytics event only when the filter is turned on, then
     * applies the filters again.
     */
    private void onFreeMapsToggled(CompoundButton button, boolean isChecked)
    {
        scopePolicy = isChecked ? MapScopePolicyEnum.FREEMAPSONLY : MapScopePolicyEnum.ALLMAPS;
        if(isChecked) MapStoreAnalyticEvents.Companion.logMapStoreFreeMapFilterApplied();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = defaultPreferences.edit();
        editor.putBoolean("FREE_MAPS_ONLY_PREF", isChecked).apply();
        applyFilters();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            adapter.updateList(getFilterItems());
        }
    }

    private List<ListItem> getFilterItems()
    {
        // A call while items is empty starts a fetch unless one is already running.
        if (items.size() == 0 && !loadingCategories)
        {
            loadCategories();
        }
        return items;
    }

    private void loadCategories()
    {
        // Set before the task starts, so any getFilterItems call in the meantime does not start
        // another fetch.
        loadingCategories = true;
        new MapStoreAsyncTask<CategoryResultsRecord>(() ->
        {
            return fetchCategories();
        }, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    private static CategoryResultsRecord fetchCategories()
    {
        return AllabexMaps.getMapStoreInterface().GetCategories();
    }

    @Override
    public void onMapStoreTaskComplete(CategoryResultsRecord results, Integer completedTaskId, boolean wasCancelled)
    {
        // Cleared first, so a failed fetch, or a result that arrives after the fragment lost its
        // activity, leaves items empty and lets the next getFilterItems retry.
        loadingCategories = false;
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        // Any error code adds nothing, so items stay empty and the next call to getFilterItems
        // fetches again.
        if (results.getErrorCode() == MapStoreErrorCodeEnum.OK)
        {
            for (CategoryItemRecord item: results.getResults())
            {
                items.add(new FilterItem(item.getTitle(), item.getId(), activity));
            }
            // items is now non-empty, so this getFilterItems call only returns it and starts no
            // new fetch.
            adapter.updateList(getFilterItems());
            adapter.notifyDataSetChanged();
            for (ListItem item: items) {
                if (item instanceof FilterItem)
                {
                    // Seeds selectedCategoryIds from each new item's selected flag, so filters
                    // chosen before are applied again.
                    updateSelection((FilterItem)item);
                }
            }
            applyFilters();
        }
    }

    @Override
    public void onCategoryClicked(View v, FilterItem item)
    {
        // Brings selectedCategoryIds in line with item.selected as it stands when the click
        // arrives.
        updateSelection(item);

        if (item.selected) {
            MapStoreAnalyticEvents.Companion.logMapStoreFilterApplied();
        }
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = defaultPreferences.edit();
        // Each category keeps its selection under its own preference key.
        editor.putBoolean(item.getPreferenceKey(), item.selected).apply();
        applyFilters();
    }

    private void updateSelection(FilterItem item)
    {
        if (item.selected)
        {
            int position = selectedCategoryIds.indexOf(item.id);
            if (position < 0)
            {
                selectedCategoryIds.add(item.id);
            }
        }
        else
        {
            int position = selectedCategoryIds.indexOf(item.id);
            if (position >= 0)
            {
                // remove(int) deletes by index, which is why the position is looked up first
                // instead of removing by the id value.
                selectedCategoryIds.remove(position);
            }
        }
    }

    private void applyFilters()
    {
        // The cast requires the parent to be a NativeMapStoreHomeFragment; without a parent no
        // filters are applied.
        NativeMapStoreHomeFragment parent = (NativeMapStoreHomeFragment)getParentFragment();
        if (parent != null)
        {
            parent.applySearchParameters(selectedCategoryIds, scopePolicy);
        }
    }
}

/*
 * Shows the latest map search results in a list and opens product details when a row is tapped.
 * Results arrive through setLatestSearchResults, which also stores them on the app instance; a
 * view rebuilt from saved state reads them back from there. refreshList pushes the results into
 * the adapter when the view is created, on start and when the fragment is shown again. A purchase
 * manager bound to the billing service lives from attach to detach and is shared with the adapter
 * for price lookups.
 */
package com.Allabex.NativeMapStore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.Generated.ProductDetailsRequestSourceEnum;
import com.Allabex.R;
import com.Allabex.Search.LinearLayoutManagerSmoothScroller;
import com.Allabex.UI.DividerItemDecoration;

import java.util.ArrayList;

public class MapStoreListFragment extends Fragment implements MapItemViewHolder.OnMapItemClickedListener
{
    private MapStoreListAdapter adapter = null;
    /**
     * Holds the list object it was given; the list is not copied.
     */
    private ArrayList<MapItem> mapItems = new ArrayList<>();

    private NativePurchaseManager purchaseManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A new manager is made and bound on each attach and destroyed in onDetach, so it is null
        // while the fragment is detached.
        purchaseManager = new NativePurchaseManager(getActivity());
        purchaseManager.bindToInAppBillingService();
    }

    @Override
    public void onDetach()
    {
        purchaseManager.destroy();
        purchaseManager = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        RecyclerView listView = view.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManagerSmoothScroller(getActivity()));
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = new MapStoreListAdapter(purchaseManager, this);
        listView.setAdapter(adapter);
        if (savedInstanceState != null)
        {
            // Only a view rebuilt from saved state takes the results from the app instance;
            // otherwise the retained field is used.
            mapItems = AllabexMaps.getCurrentInstance().getCurrentSearchResults();
        }
        refreshList();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        refreshList();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            refreshList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v =  inflater.inflate(R.layout.mapstore_list_fragment, container, false);

        setHasOptionsMenu(true);
        return v;
    }

    private void refreshList()
    {
        if (adapter != null)
        {
            // The parent must be a NativeMapStoreHomeFragment, since the adapter reads its added
            // state and its layout type.
            adapter.updateList(mapItems, (NativeMapStoreHomeFragment)getParentFragment());
        }
    }

    public void setLatestSearchResults(ArrayList<MapItem> mapItems)
    {
        AllabexMaps.getCurrentInstance().setCurrentSearchResults(mapItems);
        this.mapItems = mapItems;
        refreshList();
    }

    public ArrayList<MapItem> getLatestSearchResults()
    {
        return this.mapItems;
    }

    public void purchaseManagerReady()
    {
        // Rebinds every row, which runs bind again and with it the price lookup through the
        // purchase manager.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void OnMapItemClicked(View v, MapItem item)
    {
        AnalyticEvents.Companion.reportMapStoreDetailsOpenedFromList();

        // Start Product Details activity and pass in the currently clicked product id.
        Intent productDetailsIntent = new Intent(getActivity(), ProductDetailsActivity.class);
        // The details activity reads the product id and the request source from these extras.
        productDetailsIntent.putExtra("PRODUCT_ID_EXTRA", item.getProductId());
        productDetailsIntent.putExtra("REQUEST_SOURCE_EXTRA", ProductDetailsRequestSourceEnum.LIST);
        startActivity(productDetailsIntent);
    }
}

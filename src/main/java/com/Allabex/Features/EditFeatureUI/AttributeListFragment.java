/*
 * Shows a list of attributes for one geometry feature's folder and lets the user edit their values
 * one at a time. Each row pairs an attribute with this feature's value for it. The host calls
 * updateFeature to create or refresh the adapter, which owns the item list. Tapping a row starts
 * EditAttributeValueActivity with request code 1, and the value it returns is written into the
 * matching pair in memory. Nothing reaches storage until saveChanges walks the items and creates
 * or updates each value.
 */
package com.Allabex.Features.EditFeatureUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.Features.Attributes.EditAttributeValueActivity;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.DividerItemDecoration;

/**
 * A custom <c>Fragment</c> that displays a list of <c>GeometryFeature</c> attributes.
 */
public class AttributeListFragment extends Fragment implements ClickableViewHolder.ViewClickedCallback {
    private RecyclerView recyclerView;

    private AttributeListFragmentRecyclerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so the adapter with its unsaved edits, across configuration
        // changes; onViewCreated then attaches that same adapter to the newly inflated
        // RecyclerView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.attribute_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = ((RecyclerView) view.findViewById(R.id.list));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // On the first view creation the adapter may still be null; updateFeature attaches it
        // again once it exists.
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }

    /**
     * Updates the <c>GeometryFeature</c> that this <c>Fragment</c> displays.
     *
     * @param geometryFeature The <c>GeometryFeature</c> to display.
     */
    public void updateFeature(GeometryFeature geometryFeature) {
        // The first call builds the adapter, whose constructor builds the items; later calls reuse
        // it and rebuild only when needed.
        if (adapter == null) {
            adapter = new AttributeListFragmentRecyclerAdapter(geometryFeature, this, getActivity());
        } else {
            /*
             * Track whether the parent folder's lock state changed; when it does, the list is rebuilt.
             * If either feature has no parent folder, the state is treated as changed.
             */
            boolean lockStatusDiffers = false;

            // Example: the old feature's folder is locked and the new one's is unlocked, so the
            // comparison below yields true and the list is rebuilt even if the features are equal.
            if (geometryFeature != null && adapter.feature != null) {
                lockStatusDiffers = true;

                boolean isFeatureInAFolder = geometryFeature.getParentFolder() != null;
                boolean isAdapterFeatureInAFolder = adapter.feature.getParentFolder() != null;

                if (isFeatureInAFolder && isAdapterFeatureInAFolder) {
                    boolean adapterFeatureLocked = adapter.feature.getParentFolder().locked;
                    boolean updatedFeatureLocked = geometryFeature.getParentFolder().locked;

                    lockStatusDiffers = adapterFeatureLocked != updatedFeatureLocked;
                }
            }

            /*
             * Only rebuild the list if the new feature differs from the old one or its lock state changed.
             */
            if (adapter.feature == null || !adapter.feature.equals(geometryFeature) || lockStatusDiffers) {
                adapter.feature = geometryFeature;
                // Clearing first means rebuildItems copies an empty old list, so values edited in
                // memory are dropped and stored values are reloaded; update() skips this step and
                // carries them over.
                adapter.items.clear();
                adapter.rebuildItems();
            }
        }

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClicked(int position, View view) {
        AttributeValue attributeValue = adapter.getItem(position);

        Intent intent = new Intent(getActivity(), EditAttributeValueActivity.class);
        // The feature id, attribute id and current value go to the editor; request code 1 is what
        // onActivityResult checks for.
        intent.putExtra("FEATURE_ID", attributeValue.geometryFeatureId.geometryFeatureId);
        intent.putExtra("ATTRIBUTE_ID", attributeValue.attributeId.attributeId);
        intent.putExtra("ATTRIBUTE_VALUE", attributeValue.value);

        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onItemLongClicked(int position, View view) {
        //noop

        return true;
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);

        if ((1 == request) && (Activity.RESULT_OK == response)) {
            int attributeId = data.getIntExtra("ATTRIBUTE_ID", -1);

            // A missing ATTRIBUTE_ID extra reads as -1 and the result is ignored.
            if (attributeId >= 0) {
                String newValue = data.getStringExtra("ATTRIBUTE_VALUE");

                Pair<Attribute, AttributeValue> updatableAttributeValuePair =
                        AttributeListFragmentRecyclerAdapter.findItemByAttributeId(adapter.items, attributeId);

                if (updatableAttributeValuePair != null) {
                    // Only the in-memory value changes; saveChanges must run to persist it. The
                    // list redraws even when no pair matches.
                    updatableAttributeValuePair.second.value = newValue;
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Persists changes made to the edited attributes.
     */
    public void saveChanges() {
        for (Pair<Attribute, AttributeValue> attributeValuePair : adapter.items) {
            AttributeValue attributeValue = attributeValuePair.second;

            // A value with no stored row under its id is inserted, for example one created with
            // the not-set text; otherwise the existing row is updated.
            if (AttributeValue.getForAttributeValueId(attributeValue.attributeValueId) == null) {
                AttributeValue.create(attributeValue);
            } else {
                attributeValue.update();
            }
        }
    }

    /**
     * Causes this fragment to re-create its list of Attribute/AttributeValue items and populate the list
     * view with the new list.
     */
    public void update() {
        // The adapter's current items are passed on as the old list, so values edited in memory
        // are kept for attributes whose type is unchanged.
        adapter.rebuildItems();
    }

}

/*
 * Shows one placemark folder's attribute schema as a list and opens EditAttributeActivity to add
 * or edit an attribute. The host calls updateLayer with a folder. That call builds or refreshes an
 * AttributeSchemaRecyclerAdapter and attaches it, and the adapter reports row clicks back through
 * onItemClicked. Because the instance is retained, folder and adapter outlive a rotation, and
 * onViewCreated reattaches the kept adapter to the new RecyclerView. The add button and item
 * clicks both pass the folder id to the editor, with -1 as the attribute id meaning a new
 * attribute.
 */
package com.Allabex.Features.Layers.EditLayerUI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.Allabex.Features.Attributes.EditAttributeActivity;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.DividerItemDecoration;
import com.Allabex.UI.TintUtilities;

public class AttributeSchemaListFragment extends Fragment implements ClickableViewHolder.ViewClickedCallback
{
    private RecyclerView schemaListView;
    private AttributeSchemaRecyclerAdapter adapter;
    private PlacemarkFolder folder = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retain the fragment across rotation changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.attribute_schema_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final AttributeSchemaListFragment fragment = this;

        ImageButton addButton = (ImageButton) view.findViewById(R.id.schema_item_add_button);
        addButton.setOnClickListener(view1 -> fragment.onAddButtonClicked(view1));

        schemaListView = (RecyclerView) view.findViewById(R.id.schema_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Auto-measure lets the list take its height from its rows, so it can sit inside the
        // parent scroll view.
        layoutManager.setAutoMeasureEnabled(true);
        schemaListView.setLayoutManager(layoutManager);

        // Disable nested scrolling so the list view doesn't scroll itself, but rather
        // scrolls with the parent scroll view
        schemaListView.setNestedScrollingEnabled(false);

        // On first creation this is still null until updateLayer runs; after a rotation it is the
        // retained adapter, which brings the list back.
        schemaListView.setAdapter(adapter);

        schemaListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }

    @SuppressWarnings("UnusedParameters")
    private void onAddButtonClicked(View view)
    {
        if (folder != null) // should never happen, but this protects against any possible illegal states / null pointers
        {
            Intent intent = new Intent(getActivity(), EditAttributeActivity.class);
            intent.putExtra("EDIT_ATTRIBUTE_ID", -1); // add new attribute
            intent.putExtra("PLACEMARK_FOLDER_ID", folder.folderId);

            getActivity().startActivity(intent);
        }
    }

    /**
     * Must run after onViewCreated, because it sets the adapter on schemaListView. The first call
     * creates the adapter and later calls reload its attributes from the new folder. Setting the
     * adapter again covers the case where onViewCreated attached a null adapter.
     */
    public void updateLayer(PlacemarkFolder folder)
    {
        this.folder = folder;
        if (adapter == null)
            adapter = new AttributeSchemaRecyclerAdapter(folder, this);
        else
            adapter.updateList(folder);

        schemaListView.setAdapter(adapter);
    }

    /**
     * Requires updateLayer to have run first, since the adapter is created there.
     */
    public void notifyDataSetChanged()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClicked(int position, View view)
    {
        return false;
    }

    @Override
    public void onItemClicked(int position, View view)
    {
        Intent intent = new Intent(getActivity(), EditAttributeActivity.class);
        // When the folder has no attributes, the only row is the add placeholder at position 0.
        // getItem(0) then returns null, so clicking that row opens nothing here.
        Attribute attribute = adapter.getItem(position);
        if (attribute != null) // attribute should never be null but this protects against illegal states / null pointers
        {
            intent.putExtra("EDIT_ATTRIBUTE_ID", attribute.attributeId);
            intent.putExtra("PLACEMARK_FOLDER_ID", folder.folderId);

            getActivity().startActivity(intent);
        }
    }

    public void setEnabled(boolean enabled)
    {
        // Before the view exists or after it is destroyed, this does nothing and the button keeps
        // its current state.
        View localView = getView();
        if (localView != null)
        {
            ImageButton imageButton = (ImageButton) localView.findViewById(R.id.schema_item_add_button);
            imageButton.setEnabled(enabled);

            if (enabled)
                imageButton.setColorFilter(TintUtilities.getIconColorFilterById(R.color.AllabexMapsAccent, getContext()));
            else
                imageButton.setColorFilter(TintUtilities.getIconColorFilterById(R.color.AllabexMapsGreyTransparent, getContext()));
        }
    }
}

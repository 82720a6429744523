package com.Allabex.Features.EditFeatureUI;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one attribute and value pair for each attribute of the feature's parent folder. The
 * fragment replaces feature and items directly.
 */
class AttributeListFragmentRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ClickableViewHolder.ViewClickedCallback callback;
    private Context context;
    GeometryFeature feature;

    List<Pair<Attribute, AttributeValue>> items = new ArrayList<>();

    AttributeListFragmentRecyclerAdapter(GeometryFeature feature,
                                         ClickableViewHolder.ViewClickedCallback callback,
                                         Context context) {
        this.feature = feature;
        this.callback = callback;
        this.context = context;

        rebuildItems();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.edit_feature_attribute_item, parent, false);
        // The enabled state comes from the folder lock when the holder is created, not when it is
        // bound. This requires the feature to have a parent folder.
        itemView.setEnabled(!feature.getParentFolder().locked);

        return new AttributeViewHolder(itemView, callback);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttributeViewHolder attributeViewHolder = (AttributeViewHolder) holder;

        AttributeValue attributeValue = items.get(position).second;
        // Reloads the attribute before its name is shown.
        attributeValue.attributeId.refresh();
        attributeViewHolder.nameView.setText(attributeValue.attributeId.name);
        attributeViewHolder.valueView.setText(attributeValue.value);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Constructs the items to display in the AttributeList
     */
    final void rebuildItems() {
        // With no feature, the current items are left as they are.
        if (feature == null) {
            return;
        }

        // Takes a snapshot before clearing, so values from the previous list can be carried over.
        List<Pair<Attribute, AttributeValue>> oldItems = new ArrayList<>(this.items);
        items.clear();

        // Retrieve attributes for this feature's folder and its associated values for this feature,
        // if they exist. Otherwise, create attribute values set to the "not set" text to display in the list.
        List<Attribute> attributeList = Attribute.getAttributesForFolder(feature.getParentFolder().folderId);

        for (Attribute attribute : attributeList) {
            List<AttributeValue> attributeValues =
                    AttributeValue.getValuesForFeatureAttribute(feature.geometryFeatureId, attribute.attributeId);

            // Carry over a value from the previous list when an item with the same attribute id and type exists.
            Pair<Attribute, AttributeValue> oldItem = findItemByAttributeId(oldItems, attribute.attributeId);

            AttributeValue value;

            if (attributeValues != null && attributeValues.size() > 0) {
                // Use the first stored value for this feature and attribute.
                value = attributeValues.get(0);
            } else {
                value = new AttributeValue(context.getString(R.string.not_set), attribute, feature);
            }

            // A carried-over value replaces the stored value or the "not set" text. This happens
            // only when the attribute type is unchanged.
            if (oldItem != null && attribute.getType() == oldItem.first.getType()) {
                value.value = oldItem.second.value;
            }

            items.add(new Pair<>(attribute, value));
        }

        notifyDataSetChanged();
    }

    public AttributeValue getItem(int position) {
        return items.get(position).second;
    }

    /**
     * Class that encapsulates the attribute view contained in a recycler view.
     */
    class AttributeViewHolder extends ClickableViewHolder {
        TextView nameView;
        TextView valueView;

        AttributeViewHolder(View itemView, ViewClickedCallback callback) {
            super(itemView, callback);

            nameView = (TextView) itemView.findViewById(R.id.attribute_name);
            valueView = (TextView) itemView.findViewById(R.id.attribute_value);
        }
    }

    /**
     * Return the Pair<Attribute, AttributeValue> in list <c>list</c> whose attribute ID is <c>attibuteId</c>
     *
     * @param list Input list of <c>Attribute</c>/<c>AttributeValue</c> pairs that we want to search.
     * @param attibuteId ID to search for in list.
     * @return If found return the <c>Pair<Attribute, AttributeValue></c>, otherwise return null.
     */
    static Pair<Attribute, AttributeValue> findItemByAttributeId(List<Pair<Attribute, AttributeValue>> list, int attibuteId) {
        // Linear search that returns the first match, or null when there is none, including for an
        // empty list.
        for (Pair<Attribute, AttributeValue> item : list) {
            if (item.first.attributeId == attibuteId) {
                return item;
            }
        }

        return null;
    }
}

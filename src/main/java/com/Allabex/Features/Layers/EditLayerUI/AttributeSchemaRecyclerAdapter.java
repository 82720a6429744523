/*
 * Turns a folder's attributes into RecyclerView rows, showing a single "click to add" row when the
 * folder has none. updateList loads the attributes through Attribute.getAttributesForFolder and
 * notifies the view. getItemCount and getItemViewType derive the rows from that list, and clicks
 * on any row go to the callback given at construction.
 */
package com.Allabex.Features.Layers.EditLayerUI;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Allabex.Model.Attribute;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AttributeSchemaRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private ClickableViewHolder.ViewClickedCallback callback;
    /**
     * Starts empty so the counts are valid before a folder is loaded; updateList replaces the list
     * rather than editing it.
     */
    private List<Attribute> attributes = new ArrayList<>();
    private PlacemarkFolder folder = null;

    AttributeSchemaRecyclerAdapter(PlacemarkFolder folder, ClickableViewHolder.ViewClickedCallback callback)
    {
        super();
        this.callback = callback;
        updateList(folder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) // "Click to add"
        {
            View view = inflater.inflate(R.layout.click_to_add_view, parent, false);
            // Rows are enabled only while the folder is unlocked, and this reads folder, so a
            // folder must already be loaded. The state is fixed when the row is created, not when
            // it is bound.
            view.setEnabled(!folder.locked);
            return new ClickToAddViewHolder(view, callback);
        }
        else
        {
            View view = inflater.inflate(R.layout.schema_item_view, parent, false);
            view.setEnabled(!folder.locked);
            return new AttributeSchemaViewHolder(view, callback);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // With no attributes, the only row is the placeholder, which has no text to bind. When the
        // list is non-empty every row is type 1, so the cast below holds.
        if(attributes.size() > 0)
        {
            Attribute attribute = attributes.get(position);
            if (attribute != null)
            {
                AttributeSchemaViewHolder viewHolder = (AttributeSchemaViewHolder)holder;
                viewHolder.nameView.setText(attribute.name);
                viewHolder.summaryView.setText(Attribute.getDisplayName(attribute.getType()));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with no attributes the count is 1 and position 0 gives type 0; with three
        // attributes, positions 0 to 2 all give type 1.
        if (position == 0 && attributes.size() == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public int getItemCount()
    {
        if (attributes.size() == 0)
            return 1; // return 1 ("Click to add")
        else
            return attributes.size();
    }

    public Attribute getItem(int position)
    {
        // Positions past the list, such as the placeholder at 0 when the list is empty, give null
        // instead of throwing.
        if (attributes.size() > position)
            return attributes.get(position);
        else
            return null;
    }

    public void updateList(PlacemarkFolder folder)
    {
        // A null folder is ignored, keeping the previous folder and list.
        if (folder != null)
        {
            this.folder = folder;
            this.attributes = Attribute.getAttributesForFolder(folder);
            notifyDataSetChanged();
        }
    }

    class ClickToAddViewHolder extends ClickableViewHolder
    {
        public ClickToAddViewHolder(View itemView, ViewClickedCallback viewClickedCallback)
        {
            super(itemView, viewClickedCallback);
        }
    }

    class AttributeSchemaViewHolder extends ClickableViewHolder
    {
        TextView nameView = null;
        TextView summaryView = null;

        AttributeSchemaViewHolder(View itemView, ViewClickedCallback viewClickedCallback)
        {
            super(itemView, viewClickedCallback);
            this.nameView = (TextView)itemView.findViewById(R.id.name);
            this.summaryView = (TextView)itemView.findViewById(R.id.summary);
        }
    }
}

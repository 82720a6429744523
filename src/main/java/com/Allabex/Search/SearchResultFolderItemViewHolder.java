/*
 * Binds folder-tree search results to a row and provides the two text helpers the adapter uses for
 * them. highlightMatch colours the query inside a string, and findMatches reports which field of a
 * geometry feature contains the query. The adapter writes folderItem, titleView and typeView
 * directly while binding, and a tap forwards the row view and the stored folderItem to the
 * listener.
 */
package com.Allabex.Search;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchResultFolderItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    TextView titleView = null;
    TextView typeView = null;

    FolderItem folderItem = null;

    private FolderItemClickListener clickListener;

    SearchResultFolderItemViewHolder(View itemView, FolderItemClickListener clickListener)
    {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.map_title);
        typeView = (TextView) itemView.findViewById(R.id.item_type);

        this.clickListener = clickListener;
        itemView.setOnClickListener(this);
    }

    /**
     * Makes the type line visible again on every call, undoing a GONE left by an earlier item on
     * this recycled holder.
     */
    final void showType(String typeName)
    {
        typeView.setVisibility(View.VISIBLE);
        typeView.setText(typeName);
    }

    /**
     * Colours matchString.length() characters from the position given by StringUtils.indexOfIgnoreCase, and leaves the
     * text unstyled when that position is negative. For example, a start of 6 with "map" spans 6
     * to 9.
     */
    static SpannableString highlightMatch(Context context, String baseString, String matchString)
    {
        SpannableString string = new SpannableString(baseString);

        int color = ContextCompat.getColor(context, R.color.AllabexMapsAccent);
        // Both strings are stripped of accents before the lookup, so "Café" searched with "cafe"
        // gives start 0 and end 4. The span is then laid on the unstripped text at those same
        // indices.
        int start = StringUtils.indexOfIgnoreCase(StringUtils.stripAccents(baseString), StringUtils.stripAccents(matchString));
        int end = matchString.length() + start;

        if (start >= 0) {
            string.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return string;
    }

    /**
     * Checks the note first, then each attribute value in the order returned, and stops at the
     * first hit. The result is empty when nothing matches and holds label then text on a hit; it
     * holds only the value when no attribute row is found for a matching value.
     */
    static List<String> findMatches(Context context, GeometryFeature feature, String searchQuery)
    {
        List<String> results = new ArrayList<String>();

        if (SearchFragment.containsIgnoreCaseAndAccent(feature.note, searchQuery))
        {
            results.add(context.getString(R.string.description));
            results.add(feature.note);
            return results;
        }

        List<AttributeValue> values = AttributeValue.getValuesForFeatureId(feature.geometryFeatureId);

        Iterator<AttributeValue> valuesIterator = values.iterator();
        while (valuesIterator.hasNext())
        {
            AttributeValue value = valuesIterator.next();

            if (SearchFragment.containsIgnoreCaseAndAccent(value.getValue(), searchQuery) == false)
                continue;

            // The label comes from the attribute definition, looked up by the id held in the
            // value.
            Attribute attribute = DatabaseHelper.getForId(Attribute.class, value.attributeId.attributeId);

            if (attribute != null)
                results.add(attribute.name);

            results.add(value.getValue());
            return results;
        }

        return results;
    }

    @Override
    public void onClick(View v) {
        clickListener.onFolderItemClicked(v, folderItem);
    }

    public interface FolderItemClickListener {
        void onFolderItemClicked(View view, FolderItem folderItem);
    }
}

/*
 * Row holder for polygon placemarks that adds nothing to PlacemarkItemViewHolder, passing the
 * view, click callback and maps straight through.
 */
package com.Allabex.Features.Layers;

import android.view.View;

import com.Allabex.Model.Map;
import com.Allabex.UI.ClickableViewHolder;

import java.util.List;

class PolygonItemViewHolder extends PlacemarkItemViewHolder
{
    PolygonItemViewHolder(View itemView, ClickableViewHolder.ViewClickedCallback viewClickedCallback, List<Map> maps)
    {
        super(itemView, viewClickedCallback, maps);
    }
}

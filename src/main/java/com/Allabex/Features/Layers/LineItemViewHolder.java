/*
 * Draws line features with the placemark row's view lookup and binding; a separate class gives the
 * adapter an exact type to match when it dispatches.
 */
package com.Allabex.Features.Layers;

import android.view.View;

import com.Allabex.Model.Map;
import com.Allabex.UI.ClickableViewHolder;

import java.util.List;

class LineItemViewHolder extends PlacemarkItemViewHolder
{
    //region ViewHolder Lifecycle

    LineItemViewHolder(View view, ClickableViewHolder.ViewClickedCallback clickedCallback, List<Map> maps)
    {
        super(view, clickedCallback, maps);
    }

    //endregion
}

/*
 * A grid cell for one icon. bind draws the icon's bitmap and tints the cell with the translucent
 * accent colour when the icon's id equals currentSelectedId; otherwise the background is
 * transparent.
 */
package com.Allabex.Symbology;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;

class SelectSymbolIconItemGridViewHolder extends ClickableViewHolder {
    ImageView iconView;

    public SelectSymbolIconItemGridViewHolder(View itemView, ClickableViewHolder.ViewClickedCallback clickCallback) {
        super(itemView, clickCallback);
        iconView = (ImageView) itemView.findViewById(R.id.icon);
    }

    public void bind(PlacemarkIcon icon, int currentSelectedId) {

        iconView.setImageBitmap(icon.createBitmap());

        if(icon.id == currentSelectedId){
            iconView.setBackgroundColor(ContextCompat.getColor(this.itemView.getContext(), R.color.AllabexMapsAccentTransparent));
        }
        else{
            // Resetting is needed because a recycled holder may still carry the highlight from an
            // earlier icon.
            iconView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}

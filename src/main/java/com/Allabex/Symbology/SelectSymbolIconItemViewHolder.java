/*
 * A list row for one icon. bind sets the bitmap and the name, and shows the check mark only when
 * the icon's id matches currentSelectedId.
 */
package com.Allabex.Symbology;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;

class SelectSymbolIconItemViewHolder extends ClickableViewHolder {
    ImageView iconView;
    TextView nameView;
    ImageView checkImage;

    public SelectSymbolIconItemViewHolder(View itemView, ClickableViewHolder.ViewClickedCallback clickCallback) {
        super(itemView, clickCallback);
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        nameView = (TextView) itemView.findViewById(R.id.name);
        checkImage = (ImageView)itemView.findViewById(R.id.check_image);
    }

    public void bind(PlacemarkIcon icon, int currentSelectedId) {
        iconView.setImageBitmap(icon.createBitmap());
        nameView.setText(icon.name);
        // Starts as GONE on every bind, so a recycled row drops any check mark left by an earlier
        // icon.
        int status = View.GONE;

        if(icon.id == currentSelectedId){
            status = View.VISIBLE;
        }

        checkImage.setVisibility(status);
    }
}

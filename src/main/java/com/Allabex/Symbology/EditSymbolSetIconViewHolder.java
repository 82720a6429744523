/*
 * Shows one icon of a symbol set as a row with its name, bitmap and a visibility switch. bind
 * fills the row, and flipping the switch writes the new visibility to the bound icon.
 */
package com.Allabex.Symbology;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.Allabex.Model.SymbolSetIcon;
import com.Allabex.R;

class EditSymbolSetIconViewHolder extends RecyclerView.ViewHolder {

    private SymbolSetIcon symbolSetIcon;
    private Switch visibilitySwitch;
    private TextView nameView;
    private ImageView iconView;

    EditSymbolSetIconViewHolder(View itemView) {
        super(itemView);

        visibilitySwitch = (Switch)itemView.findViewById(R.id.visibility);
        nameView = (TextView)itemView.findViewById(R.id.name);
        iconView = (ImageView)itemView.findViewById(R.id.icon);
    }

    final void bind(SymbolSetIcon symbolSetIcon) {

        // Replaced before setChecked below, so any listener still attached from an earlier binding
        // acts on this icon.
        this.symbolSetIcon = symbolSetIcon;
        nameView.setText(symbolSetIcon.placemarkIcon.name);
        visibilitySwitch.setChecked(symbolSetIcon.visible);
        iconView.setImageBitmap(symbolSetIcon.placemarkIcon.createBitmap());

        // Attached after setChecked. On a recycled row the old listener is still attached during
        // setChecked, but it reads the field already replaced above, so it only writes back the
        // new icon's own value.
        visibilitySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onVisibilityChanged(buttonView, isChecked));
    }

    private void onVisibilityChanged(CompoundButton buttonView, boolean isChecked) {
        symbolSetIcon.updateVisibility(isChecked);
    }

}

package com.Allabex.Features.EditFeatureUI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Interface for property items that get displayed in the EditFeature fragments.
 */
interface FeatureProperty {

    /**
     * Kinds of property row listed in the edit feature screens. getType reports a row's kind as an
     * int.
     */
    enum EPropertyType {
        eDetail,
        eAttribute,
        eHeader,
        ePhotoDetail,
        eButton;
    }

    View getView(LayoutInflater inflater, View convertView, Context context);

    int getType();

    boolean isEnabled();
    void setEnabled(boolean isEnabled);
}

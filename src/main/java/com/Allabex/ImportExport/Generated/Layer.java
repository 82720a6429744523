/*
 * Describes one layer as it passes through DDatabaseBridge and DDatabaseVisitor: an id, a parent
 * id and a name, a list of DAttribute, an icon, and three optional styles each made of a has-flag
 * and a value. A layer names its parent by id string rather than holding a parent object. The
 * constructor stores every argument as given, and getAttributes returns that same list, so changes
 * made to it by any holder show up in the layer.
 */
package com.Allabex.ImportExport.Generated;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Icon;

import java.util.ArrayList;

/**
 * An importable class that represents a Layer.
 */
public final class Layer {

    @Override
    public String toString() {
        // Icon and Color values are printed through their own toString, and null fields print as
        // null.
        return "Layer{" +
            "mId=" + mId +
            "," + "mParentId=" + mParentId +
            "," + "mName=" + mName +
            "," + "mAttributes=" + mAttributes +
            "," + "mIcon=" + mIcon +
            "," + "mHasLineColor=" + mHasLineColor +
            "," + "mLineStrokeColor=" + mLineStrokeColor +
            "," + "mHasFillColor=" + mHasFillColor +
            "," + "mFillColor=" + mFillColor +
            "," + "mHasStrokeWidth=" + mHasStrokeWidth +
            "," + "mLineStrokeWidth=" + mLineStrokeWidth +
        "}";
    }

    final String mId;
    /**
     * Parent link by id only; no code here checks that the id matches another layer.
     */
    final String mParentId;
    final String mName;
    final ArrayList<DAttribute> mAttributes;
    final Icon mIcon;
    /**
     * Each has-flag and the value after it are independent fields; nothing here ties them, so a
     * false flag leaves the value stored and returned.
     */
    final boolean mHasLineColor;
    final Color mLineStrokeColor;
    final boolean mHasFillColor;
    final Color mFillColor;
    final boolean mHasStrokeWidth;
    /**
     * Stored as given with no range check, so zero or negative widths pass through.
     */
    final float mLineStrokeWidth;

    public Layer(
        String pId,
        String pParentId,
        String pName,
        ArrayList<DAttribute> pAttributes,
        Icon pIcon,
        boolean pHasLineColor,
        Color pLineStrokeColor,
        boolean pHasFillColor,
        Color pFillColor,
        boolean pHasStrokeWidth,
        float pLineStrokeWidth
    ) {
        this.mId = pId;
        this.mParentId = pParentId;
        this.mName = pName;
        this.mAttributes = pAttributes;
        this.mIcon = pIcon;
        this.mHasLineColor = pHasLineColor;
        this.mLineStrokeColor = pLineStrokeColor;
        this.mHasFillColor = pHasFillColor;
        this.mFillColor = pFillColor;
        this.mHasStrokeWidth = pHasStrokeWidth;
        this.mLineStrokeWidth = pLineStrokeWidth;
    }

    public final String getId() {
        return mId;
    }
    public final String getParentId() {
        return mParentId;
    }
    public final String getName() {
        return mName;
    }
    public final ArrayList<DAttribute> getAttributes() {
        return mAttributes;
    }
    public final Icon getIcon() {
        return mIcon;
    }
    public final boolean getHasLineColor() {
        return mHasLineColor;
    }
    public final Color getLineStrokeColor() {
        return mLineStrokeColor;
    }
    public final boolean getHasFillColor() {
        return mHasFillColor;
    }
    public final Color getFillColor() {
        return mFillColor;
    }
    public final boolean getHasStrokeWidth() {
        return mHasStrokeWidth;
    }
    public final float getLineStrokeWidth() {
        return mLineStrokeWidth;
    }

}

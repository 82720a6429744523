/*
 * Holds one layer attribute: name, value type, pick-list values and a to-be-deleted flag, all set
 * once in the constructor and read through getters. The list is stored as passed and
 * getPickListValues returns that same list, so changes made to it by any holder show up in this
 * attribute.
 */
package com.Allabex.ImportExport.Generated;

import java.util.ArrayList;

/** Describes an attribute of a layer */
public final class DAttribute {

    @Override
    public String toString() {
        // String concatenation prints null for a null name, type or list, and the list in
        // ArrayList form, e.g. mPickListValues=[A, B].
        return "DAttribute{" +
            "mName=" + mName +
            "," + "mType=" + mType +
            "," + "mPickListValues=" + mPickListValues +
            "," + "mToBeDeleted=" + mToBeDeleted +
        "}";
    }

    final String mName;
    final DAttributeType mType;
    final ArrayList<String> mPickListValues;
    final boolean mToBeDeleted;

    public DAttribute(
        String pName,
        DAttributeType pType,
        ArrayList<String> pPickListValues,
        boolean pToBeDeleted
    ) {
        this.mName = pName;
        this.mType = pType;
        this.mPickListValues = pPickListValues;
        this.mToBeDeleted = pToBeDeleted;
    }

    public final String getName() {
        return mName;
    }
    public final DAttributeType getType() {
        return mType;
    }
    public final ArrayList<String> getPickListValues() {
        return mPickListValues;
    }
    public final boolean getToBeDeleted() {
        return mToBeDeleted;
    }

}

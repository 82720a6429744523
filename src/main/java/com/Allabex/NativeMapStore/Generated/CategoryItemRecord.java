/*
 * Pairs an int id with a title string, set once in the constructor and read through getters;
 * CategoryResultsRecord holds a list of these.
 */
package com.Allabex.NativeMapStore.Generated;

public final class CategoryItemRecord {
    
    final int mId;

    final String mTitle;

    public CategoryItemRecord(
            int pId,
            String pTitle) {
        this.mId = pId;
        this.mTitle = pTitle;
    }

    public final int getId() {
        return mId;
    }

    public final String getTitle() {
        return mTitle;
    }

    @Override
    public final String toString() {
        // A null title appears as the text null, because StringBuilder.append writes that for a
        // null String.
        StringBuilder sb = new StringBuilder();
        sb.append("CategoryItemRecord{");
        sb.append("mId=");
        sb.append(this.mId);
        sb.append(",");
        sb.append("mTitle=");
        sb.append(this.mTitle);
        sb.append("}");
        return sb.toString();
    }

}

/*
 * SparseBooleanArray subclass that can be stored in a Bundle as a Parcelable. writeToParcel writes
 * the size, then the keys array, then the values array, and createFromParcel reads them back in
 * the same order, so the two must change together. The copy constructor copies every key and value
 * from an existing array, including false ones.
 */
package com.Allabex.Features.Media;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR =
            new Parcelable.Creator<SparseBooleanArrayParcelable>() {

                public SparseBooleanArrayParcelable createFromParcel(Parcel in) {
                    SparseBooleanArrayParcelable retVal = new SparseBooleanArrayParcelable();
                    int size = in.readInt();
                    // Arrays are sized from the written size because readIntArray and
                    // readBooleanArray fill existing arrays and fail if the lengths differ.
                    int[] keys = new int[size];
                    boolean[] values = new boolean[size];
                    in.readIntArray(keys);
                    in.readBooleanArray(values);
                    for (int i = 0; i < size; i++) {
                        retVal.put(keys[i], values[i]);
                    }
                    return retVal;
                }

                public SparseBooleanArrayParcelable[] newArray(int count) {
                    return new SparseBooleanArrayParcelable[count];
                }
            };

    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public SparseBooleanArrayParcelable() {
    }

    public SparseBooleanArrayParcelable(SparseBooleanArray toClone) {
        for (int i = 0; i < toClone.size(); i++) {
            this.put(toClone.keyAt(i), toClone.valueAt(i));
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Keys and values are split into parallel arrays at matching indexes, which
        // createFromParcel zips back together.
        int[] keys = new int[this.size()];
        boolean[] values = new boolean[this.size()];
        for (int i = 0; i < this.size(); i++) {
            keys[i] = this.keyAt(i);
            values[i] = this.valueAt(i);
        }
        dest.writeInt(this.size());
        dest.writeIntArray(keys);
        dest.writeBooleanArray(values);
    }
}

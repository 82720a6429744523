/*
 * Carries a list of map UUIDs, each paired with a selected flag, through an Android Parcel.
 * writeToParcel writes the count, then each UUID as a string followed by its flag as one byte. The
 * private constructor reads the values back in exactly that order, so the two methods must change
 * together.
 */
package com.Allabex.Features.Layers.LinkLayer;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SelectedMapsParcelable implements Parcelable {

  public List<Pair<UUID, Boolean>> mSelectedMaps = new ArrayList<>();

  public SelectedMapsParcelable() {
  }

  private SelectedMapsParcelable(Parcel in) {
    mSelectedMaps = new ArrayList<>();

    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      String uuidString = in.readString();
      // Any nonzero byte reads as true; the writer only ever emits 1 or 0.
      Boolean selected = in.readByte() != 0;

      // UUID.fromString throws IllegalArgumentException if the string is not a valid UUID.
      Pair<UUID, Boolean> pair = new Pair<>(UUID.fromString(uuidString), selected);

      mSelectedMaps.add(pair);
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(mSelectedMaps.size());
    for (Pair<UUID, Boolean> mapPair : mSelectedMaps) {
      // Both members of each pair must be non-null. A null UUID or a null Boolean would throw
      // NullPointerException here.
      dest.writeString(mapPair.first.toString());
      dest.writeByte((byte) (mapPair.second ? 1 : 0));
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }


  public static final Parcelable.Creator<SelectedMapsParcelable> CREATOR
      = new Parcelable.Creator<SelectedMapsParcelable>() {
    @Override
    public SelectedMapsParcelable createFromParcel(Parcel in) {
      return new SelectedMapsParcelable(in);
    }

    @Override
    public SelectedMapsParcelable[] newArray(int size) {
      return new SelectedMapsParcelable[size];
    }
  };
}

/*
 * Carries the list of picked items, each an id paired with its folder item type, from one
 * component to another through a Parcel. writeToParcel writes a count and then each pair in turn,
 * and the Parcel constructor reads them back in that same order. CREATOR rebuilds an instance
 * through that constructor, and more items can be added after construction.
 */
package com.Allabex.Features.SelectFeatureUI

import android.os.Parcel
import android.os.Parcelable
import com.Allabex.Folders.FolderItem
import java.util.UUID

/**
 * Parcelable list of the items picked in the Select Feature UI, each stored
 * as its id and its folder item type.
 */

class SelectFeatureResults() : Parcelable {

    /**
     * Backing list, returned as-is by getAllItems, so a caller sees later additions.
     */
    private val selectedItems = mutableListOf<Pair<UUID, FolderItem.EFolderItemType>>()

    constructor(source: Parcel) : this() {
        // Read order must match writeToParcel: count, then per item the id string and the
        // serialized type; e.g. two items read int 2, string, type, string, type.
        val numItems = source.readInt()
        for (i in 0 until numItems) {
            val uuid = UUID.fromString(source.readString())
            val itemType = source.readSerializable() as FolderItem.EFolderItemType
            selectedItems.add(Pair(uuid, itemType))
        }
    }

    constructor(selectedItems: List<Pair<UUID, FolderItem.EFolderItemType>>) : this() {
        this.selectedItems.addAll(selectedItems)
    }

    companion object CREATOR : Parcelable.Creator<SelectFeatureResults> {
        override fun createFromParcel(source: Parcel): SelectFeatureResults {
            return SelectFeatureResults(source)
        }

        override fun newArray(size: Int): Array<SelectFeatureResults?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Duplicates are not checked; adding the same pair twice stores it twice.
     */
    fun addSelectedItem(item: Pair<UUID, FolderItem.EFolderItemType>) {
        selectedItems.add(item)
    }

    fun getAllItems():List<Pair<UUID, FolderItem.EFolderItemType>>{
        return selectedItems
    }

    /**
     * The count goes first so the reader knows how many id/type pairs follow.
     */
    override fun writeToParcel(dataOutputStream: Parcel, flags: Int) {
        dataOutputStream?.writeInt(selectedItems.size)
        for (item in selectedItems) {
            dataOutputStream?.writeString(item.first.toString())
            dataOutputStream?.writeSerializable(item.second)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}

/*
 * Flattens a list of folder items into (ID, type) pairs that can be carried in a Parcel between
 * Android components, and rebuilds them on the other side. The public constructor captures the
 * pairs and writeToParcel writes them. CREATOR calls the private Parcel constructor, which must
 * read the values in the exact order they were written.
 */
package com.Allabex.Folders;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.Allabex.Folders.FolderItem.EFolderItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Parcelable class for holding a list of FolderItem type and id pairs
 */
public class FolderItemInfo implements Parcelable
{
	private List<Pair<UUID, EFolderItemType>> items = new ArrayList<Pair<UUID, EFolderItemType>>();
	
	public FolderItemInfo(List<FolderItem> folderItems)
	{
		for (FolderItem folderItem : folderItems)
		{
			this.items.add(new Pair<UUID, EFolderItemType>(folderItem.getFolderItemID(), folderItem.getFolderItemType()));
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@SuppressWarnings("unchecked")
	private FolderItemInfo(Parcel in)
	{
		// The Parcel holds a count, then for each pair the UUID string and the serialized enum.
		// Reading in any other order would misalign every later value.
		int size = in.readInt();
		for (int i = 0; i < size; i++)
		{
			UUID uuid = UUID.fromString(in.readString());
			EFolderItemType type = (EFolderItemType) in.readSerializable();
			this.items.add(new Pair<UUID, EFolderItemType>(uuid, type));
		}
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller alter what a later
	 * writeToParcel sends.
	 */
	public List<Pair<UUID, EFolderItemType>> getAllItems()
	{
		return this.items;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.items.size());
		for (Pair<UUID, EFolderItemType> pair : this.items)
		{
			dest.writeString(pair.first.toString());
			dest.writeSerializable(pair.second);
		}
	}
	
	public static final Parcelable.Creator<FolderItemInfo> CREATOR = new Parcelable.Creator<FolderItemInfo>()
	{
	    @Override
	    public FolderItemInfo createFromParcel(Parcel in)
	    {
	        return new FolderItemInfo(in);
	    }

	    @Override
	    public FolderItemInfo[] newArray(int size)
	    {
	        return new FolderItemInfo[size]; 
	    }       
	};
}

package com.Allabex.Folders;

import android.location.Location;

import java.util.Date;
import java.util.UUID;

public interface FolderItem
{
	/**
	 * Each constant carries an explicit code from getValue, which currently equals its ordinal.
	 * Reordering the constants changes ordinal() but not these codes.
	 */
	enum EFolderItemType
	{
		eFolderItemMap(0),
		eFolderItemMapFolder(1),
		eFolderItemPlacemark(2),
		eFolderItemPlacemarkFolder(3),
		eFolderItemLine(4),
		eFolderItemHeader(5),
		eFolderItemSpacer(6),
		eFolderItemPolygon(7),
		eFolderItemRatingItem(8),
		eFolderItemToolbarItem(9),
		eFolderItemMessageItem(10);
		
		private final int value;
		
		private EFolderItemType(int value)
		{
			this.value = value;
		}
		
		public final int getValue()
		{
			return value;
		}
	}
	
    /**
     * @return the unique identifier for this folder item
     */
    public UUID getFolderItemID();
    
    /**
     * @return the title of this folder item
     */
    public String getTitle();
    
    /**
     * @return the type of this folder item
     */
    public EFolderItemType getFolderItemType();
    
    /**
     * @return the date of this folder item, or null if not applicable
     */
    default public Date getDate()
    {
    	return null;
    }
    
    /**
     * @return the size of this folder item, or 0 if not applicable
     */
    default public Long getSize()
    {
    	// Unlike getDate and distanceToCurrentLocation, the default here is 0 rather than null.
    	return 0L;
    }

    /**
     * @return the distance from this folder item to passed in location, or null if not applicable
     */
    default public Double distanceToCurrentLocation(Location location)
    {
    	return null;
    }
    
    /**
     * There is no default, so every implementation must decide its own visibility.
     */
    boolean isVisible();
}

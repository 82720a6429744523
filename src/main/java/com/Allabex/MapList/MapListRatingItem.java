/*
 * Placeholder entry in the folder item list that marks where the rating card goes: it has no ID,
 * an empty title, and is always visible.
 */
package com.Allabex.MapList;

import com.Allabex.Folders.FolderItem;

import java.util.UUID;

class MapListRatingItem implements FolderItem
{
    @Override
    public EFolderItemType getFolderItemType()
    {
        return EFolderItemType.eFolderItemRatingItem;
    }

    @Override
    public UUID getFolderItemID()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return "";
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }
}

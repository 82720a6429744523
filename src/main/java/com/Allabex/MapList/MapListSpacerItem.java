/*
 * Placeholder entry in the folder item list for a spacer row: it has no ID, an empty title, and
 * always reports itself visible.
 */
package com.Allabex.MapList;

import com.Allabex.Folders.FolderItem;

import java.util.UUID;

public class MapListSpacerItem implements FolderItem
{
    @Override
    public EFolderItemType getFolderItemType()
    {
        return EFolderItemType.eFolderItemSpacer;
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

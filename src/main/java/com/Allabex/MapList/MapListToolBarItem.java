/*
 * Placeholder entry in the folder item list for the toolbar row: no ID, an empty title, always
 * visible, and a new current-time Date on each getDate call.
 */
package com.Allabex.MapList;

import com.Allabex.Folders.FolderItem;

import java.util.Date;
import java.util.UUID;

public class MapListToolBarItem implements FolderItem
{
    @Override
    public EFolderItemType getFolderItemType()
    {
        return EFolderItemType.eFolderItemToolbarItem;
    }

    @Override
    public Date getDate()
    {
        return new Date();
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

/*
 * A folder item of message type with a null ID and empty title, always visible, that marks a
 * message row in the list.
 */
package com.Allabex.MapList;

import com.Allabex.Folders.FolderItem;

import java.util.UUID;

public class MapListMessageItem implements FolderItem {
    @Override
    public EFolderItemType getFolderItemType() {
        return EFolderItemType.eFolderItemMessageItem;
    }

    @Override
    public UUID getFolderItemID() {
        return null;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}

/*
 * Tracks navigation through a folder hierarchy for a list. A FolderStack holds the path of visited
 * folder IDs, and currentFolderId marks the folder being shown; a null current ID means the root.
 * onCreate must run before the stack methods because it creates the stack. It also restores the
 * path, the folder type and the current ID from a saved Bundle.
 */
package com.Allabex.Folders;

import android.os.Bundle;

import com.Allabex.Folders.FolderItem.EFolderItemType;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Folder;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.PlacemarkFolder;

import java.util.UUID;

/**
 * A helper class that decorates folder lists with the capability to
 * navigate through a folder hierarchy.
 */
public class ListFolderDecorator
{
	private FolderStack folderStack = null;
	private UUID currentFolderId = null;
	private EFolderItemType folderType = EFolderItemType.eFolderItemPlacemarkFolder;
	
	public ListFolderDecorator(EFolderItemType folderType)
	{
		this.folderType = folderType;
	}
	
	/**
	 * folderType picks the table. Placemark folders load a PlacemarkFolder, and any other type
	 * loads a MapFolder.
	 */
	public Folder getCurrentFolder()
	{
		if (currentFolderId == null)
			return null;
		else
		{
			Folder folder = null;
			if (this.folderType == EFolderItemType.eFolderItemPlacemarkFolder)
				folder = DatabaseHelper.getForId(PlacemarkFolder.class, currentFolderId);
			else
				folder = DatabaseHelper.getForId(MapFolder.class, currentFolderId);
			
			return folder;
		}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		this.folderStack = new FolderStack();
		if (savedInstanceState != null)
		{
			String[] folderStackArray = savedInstanceState.getStringArray("CURRENT_FOLDER_STACK");
			this.folderStack.fromStringArray(folderStackArray);
			this.folderType = (EFolderItemType) savedInstanceState.getSerializable("FOLDER_TYPE");
			this.currentFolderId = (UUID) savedInstanceState.getSerializable("CURRENT_FOLDER_ID");
			if (this.folderStack.size() > 0)
				this.setCurrentFolder(this.folderStack.peek());
		}
		else if (this.currentFolderId != null)
		{
			// A folder set before onCreate becomes the bottom entry of the stack.
			this.folderStack.push(this.currentFolderId);
		}
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		if (this.folderStack != null)
		{
			// IDs are written bottom first, which is the order fromStringArray adds them back, so
			// the restored stack keeps the same top.
			UUID[] uuidArray = new UUID[this.folderStack.size()];
			this.folderStack.toArray(uuidArray);
			
			String[] array = new String[this.folderStack.size()];
			for (int i = 0; i < this.folderStack.size(); i++)
			{
				array[i] = uuidArray[i].toString();
			}
			
			outState.putStringArray("CURRENT_FOLDER_STACK", array);
		}
		
		outState.putSerializable("FOLDER_TYPE", this.folderType);
		outState.putSerializable("CURRENT_FOLDER_ID", this.currentFolderId);
	}
	
	public void setCurrentFolder(UUID uuid)
	{
		this.currentFolderId = uuid;
	}
	
	/**
	 * Only changes the stack. The caller sets the current folder separately with setCurrentFolder.
	 */
	public void pushFolder(UUID uuid)
	{
		this.folderStack.push(uuid);
	}
	
	public int getFolderStackSize()
	{
		return this.folderStack.size();
	}
	
	public void insertFolderAt(UUID uuid, int index)
	{
		this.folderStack.insertElementAt(uuid, index);
	}
	
	public boolean atRootFolder()
	{
		return (this.currentFolderId == null);
	}
	
	/**
	 * The new top becomes the current folder. For a stack [R, A], goBack shows R, a second call
	 * empties the stack and returns to root, and a third call returns false.
	 */
	public boolean goBack()
	{
		if (this.folderStack.size() > 0)
		{
			this.folderStack.pop();
			if (this.folderStack.size() > 0)
				this.setCurrentFolder(this.folderStack.peek());
			else
				this.setCurrentFolder(null);
			
			return true;
		}
		
		return false;
	}
	
}

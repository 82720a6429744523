/*
 * A stack of folder IDs that converts to and from string arrays and can be rebuilt from a
 * MapFolder's chain of ancestors.
 */
package com.Allabex.Folders;

import com.Allabex.Model.MapFolder;

import java.util.Stack;
import java.util.UUID;

public class FolderStack extends Stack<UUID>
{
	public String[] toStringArray()
	{
		UUID[] uuidArray = new UUID[this.size()];
		this.toArray(uuidArray);
		
		String[] array = new String[this.size()];
		for (int i = 0; i < this.size(); i++)
		{
			array[i] = uuidArray[i].toString();
		}
		
		return array;
	}
	
	public void fromStringArray(String[] array)
	{
		for (String uuidString : array)
		{
			this.add(UUID.fromString(uuidString));
		}
	}
	
	/**
	 * Recurses up to the top ancestor before pushing. For root R > A > B, resetToMapFolder(B)
	 * leaves R at the bottom and B on top.
	 */
	private void pushWithParents(MapFolder f)
	{
		MapFolder p = f.getParentFolder();
		if (p != null)
		{
			this.pushWithParents(p);
		}
		
		this.push(f.getFolderItemID());
	}
	
	public void resetToMapFolder(MapFolder f)
	{
		this.clear();
		this.pushWithParents(f);
	}
}

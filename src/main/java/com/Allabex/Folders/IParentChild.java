/*
 * Declares access to the parent and child IDs of a link.
 */
package com.Allabex.Folders;

import java.util.UUID;

public interface IParentChild
{
	UUID GetParentId();
	UUID GetChildId();
}

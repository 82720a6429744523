/*
 * Declares one callback method that receives a File.
 */
package com.Allabex.ImportMap;

import java.io.File;

public interface IImportFileReadyListener {
	public void ImportListReady(File aFile);
}

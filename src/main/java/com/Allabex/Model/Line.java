/*
 * Models a line feature with a stored color string and a track flag, and shows it in folder
 * listings under its geometry feature id. Deleting a line goes through the shared GeometryFeature
 * deletion by id, and deleteFromDevice is passed through unchanged.
 */
package com.Allabex.Model;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Utilities.GraphicsUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@DatabaseTable
public class Line extends GeometryFeature implements FolderItem {
	private static final String TAG = "Line";
	
	@DatabaseField
	public String colorString;
	
	@DatabaseField
	public boolean isTrack;
	
	public static void deleteLinesById(List<UUID> linesIds, boolean deleteFromDevice) {
		GeometryFeature.deleteFeaturesById(linesIds, Line.class, deleteFromDevice);
	}

	@Override
	public UUID getFolderItemID() {
		return geometryFeatureId;
	}

	@Override
	public EFolderItemType getFolderItemType() {
		return EFolderItemType.eFolderItemLine;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public void delete(boolean deleteFromDevice) {
		List<UUID> linesToRemove = Collections.singletonList(geometryFeatureId);
		deleteLinesById(linesToRemove, deleteFromDevice);
	}

	/**
	 * Turns the stored colorString into a color int through GraphicsUtils.
	 */
	public int getColor() {
		return GraphicsUtils.getColorFromString(colorString);
	}
	
	@Override
	public boolean isVisible() {
		return isVisible;
	}

}

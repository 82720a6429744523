/*
 * Represents a map-list folder stored through ORMLite, with parent and child relations kept as
 * FolderChild rows. Root folders are found by title and the isRoot flag, and a top-level folder is
 * created only when the MapFolder table is empty. A static current folder falls back to the
 * map-list root. Collection checks walk up through ancestors or down through child folders, while
 * bundle queries match child maps against bundleId and filter older versions of a bundle family.
 */
package com.Allabex.Model;

import com.Allabex.AllabexMaps;
import com.Allabex.Folders.FolderItem;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MapFolder extends Folder
{
	@DatabaseField(columnName = IS_COLLECTION_COLUMN_NAME)
	public boolean isCollection = false;

	/**
	 * isBundle requires both bundle ids to be non-null and the version number to be non-zero.
	 */
	@DatabaseField(columnName = MapFolder.BUNDLE_FAMILY_ID_COLUMN_NAME)
	public String bundleFamilyId = null;

	@DatabaseField(columnName = MapFolder.BUNDLE_ID_COLUMN_NAME)
	public String bundleId = null;

	@DatabaseField(columnName = MapFolder.BUNDLE_VERSION_NUMBER_COLUMN_NAME)
	public int bundleVersionNumber = 0;

	public static final String BUNDLE_FAMILY_ID_COLUMN_NAME = "bundleFamilyId";
	public static final String BUNDLE_ID_COLUMN_NAME = "bundleId";
	public static final String BUNDLE_VERSION_NUMBER_COLUMN_NAME = "bundleNumber";


	/**
	 * Process-wide selection that is not persisted; while it is null, getCurrentMapFolder looks up
	 * the map-list root each time.
	 */
	private static MapFolder sCurrentMapFolder;

	public static MapFolder getCurrentMapFolder() {
		if(sCurrentMapFolder == null) return getMapListRootFolder();

		return sCurrentMapFolder;
	}

	public static void setCurrentMapFolder(MapFolder folder)
	{
		sCurrentMapFolder = folder;
	}

	public static final String IS_COLLECTION_COLUMN_NAME = "isCollection";

	/**
	 * No-argument constructor used by ORMLite when it builds folders from database rows.
	 */
	public MapFolder() {}

	public MapFolder(String title) {
		super(title);
		this.dateCreated = new Date();
	}

	public static MapFolder createNewMapFolder(String title)
	{
		MapFolder folder = new MapFolder(title);
		return DatabaseHelper.create(folder);
	}

	public static MapFolder createTopLevelMapListFolder()
	{
		return createTopLevelFolder("MAP_LIST_ROOT_FOLDER");
	}

    /**
     * Creates a root only when no MapFolder rows exist at all; otherwise, or after a logged
     * SQLException, it returns null, so getRootFolder can yield null when other folders exist but
     * no matching root does.
     */
    public static MapFolder createTopLevelFolder(String title)
    {
        MapFolder ret = null;
        try
        {
            Dao mapFolderDao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(MapFolder.class);
            if (mapFolderDao.countOf() == 0)
            {
                ret = new MapFolder(title);
                ret.isRoot = true;
                mapFolderDao.create(ret);
            }

        }catch(SQLException e)
        {
            DatabaseHelper.logSQLException("Exception geting count of map folders", e);
        }
        return ret;
    }


	@Override
	public Folder createNewSubFolder(String title)
	{
        // The folder is persisted first and then linked under this folder as a child.
        MapFolder newFolder = createNewMapFolder(title);
        addChild(newFolder);

		return newFolder;
	}

	@Override
	public void delete()
	{
		deleteMapFoldersForIds(Collections.singletonList(this.folderId));
	}

	@Override
	public int getSearchResultItemType()
	{
		return 0;
	}

	@Override
	public EFolderItemType getFolderItemType()
	{
		return EFolderItemType.eFolderItemMapFolder;
	}

	@Override
	public String getTitle()
	{
		return this.title;
	}

	@Override
	public Date getDate()
	{
        // A missing creation date is filled in with the current time and saved, so later calls
        // return that same date.
        if(this.dateCreated == null)
        {
            this.dateCreated = new Date();
            this.update();
        }

		return this.dateCreated;
	}

	///
	// Folder Management Methods//
	///

	public static MapFolder getRootFolder(String title)
	{
		// Matches on both title and isRoot; if several rows match, the first returned is used.
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("title", title);
		args.put("isRoot", true);

		List childFolders = DatabaseHelper.getForFieldValues(MapFolder.class, args);

		if(childFolders != null && !childFolders.isEmpty())
		{
			return (MapFolder)childFolders.get(0);
		}
		else
		{
			return createTopLevelFolder(title);
		}
	}

	public static MapFolder getMapListRootFolder()
	{
		return getRootFolder("MAP_LIST_ROOT_FOLDER");
	}

    public MapFolder getParentFolder()
    {
        MapFolder ret = null;
        // The FolderChild link is looked up by this folder's own id; with no link, for a root
        // folder for example, the result is null.
        FolderChild childForFolder = DatabaseHelper.getForId(FolderChild.class, this.folderId);
        if(childForFolder !=null)
        {
            ret = DatabaseHelper.getForId(MapFolder.class, childForFolder.parentFolderId);
        }
        return ret;
    }

	/**
	 * Walks up the ancestors and stops at the first collection; for C inside B inside collection
	 * A, B is checked first, then A returns true.
	 */
	public boolean isPartOfCollection()
    {
		//cycle through folder ancestors and if any are collectin then return true
        MapFolder parent = this.getParentFolder();
        boolean isPart = false;
        while(parent != null)
        {
            isPart = parent.isCollection;
            if(isPart)
                break;

            parent = parent.getParentFolder();
        }

        return isPart;
	}

    public boolean hasCollectionChild()
    {
        boolean hasCollection = false;
        List<FolderChild> children = this.getChildren();
        // The map-list root is skipped entirely; for any other folder the search goes depth first,
        // checking each child map folder's flag before recursing into it.
        if((children != null) && (!this.title.equals("MAP_LIST_ROOT_FOLDER"))) {
            for (FolderChild child : children) {
                FolderItem item = child.getFolderItem();
                if (item.getFolderItemType() == EFolderItemType.eFolderItemMapFolder) {
                    hasCollection = ((MapFolder) child.getFolderItem()).isCollection;

                    if(hasCollection)
                        break;

                    hasCollection = ((MapFolder) child.getFolderItem()).hasCollectionChild();

                    if(hasCollection)
                        break;
                }
            }
        }
        return hasCollection;
    }

	public static MapFolder getMapFolderById(UUID folderId)
	{
		return DatabaseHelper.getForId(MapFolder.class, folderId);
	}

	public static void deleteMapFoldersForIds(List<UUID> folderIds)
	{
		// A null or empty list does nothing; otherwise the MapFolder rows are removed first, then
		// deleteFoldersForIds handles the folder records.
		if (folderIds == null || folderIds.isEmpty()) return;

		DatabaseHelper.deleteIds(MapFolder.class, folderIds);

		deleteFoldersForIds(folderIds, null);
	}

	public boolean isBundle() {
		if(bundleFamilyId == null || bundleId == null || bundleVersionNumber == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Collects child maps whose product number equals bundleId and which are ready to view; a
	 * non-bundle or the map-list root yields an empty list.
	 */
	public List<Map> getValidBundleMaps() {
		List<Map> mapsInBundle = new ArrayList<>();

		if (!isBundle()) {
			return mapsInBundle;
		}

		List<FolderChild> children = getChildren();
		if((children != null) && (!this.title.equals("MAP_LIST_ROOT_FOLDER"))) {
			for (FolderChild child : children) {

				if (child.getFolderItem() == null) continue;

				FolderItem item = child.getFolderItem();
				if (item.getFolderItemType() == EFolderItemType.eFolderItemMap) {
					Map childMap = Map.getMapById(child.getFolderItem().getFolderItemID());
					if(childMap != null &&
							childMap.mapStoreProductNumber != null &&
							childMap.mapStoreProductNumber.equals(bundleId) &&
							childMap.isReadyToView())

					{
						mapsInBundle.add(childMap);
					}
				}
			}
		}

		return mapsInBundle;
	}

	public static List<MapFolder> getMapFolderByFamilyId(String familyBundleId, int bundleVersionNumber) {
		List<MapFolder> folders = new ArrayList<>();

		if(familyBundleId == null || familyBundleId.length() == 0) return folders;
		if(bundleVersionNumber == 0) return folders;

		List<MapFolder> rawList = DatabaseHelper.getForFieldEq(MapFolder.class, MapFolder.BUNDLE_FAMILY_ID_COLUMN_NAME, familyBundleId);

		if (rawList == null) return folders;

		for (MapFolder folder : rawList) {

			// Only folders with an older version are kept: for version 3, folders at versions 1
			// and 2 are considered while 3 and above are skipped.
			if (folder.bundleVersionNumber >= bundleVersionNumber) continue;

			List<Map> maps = folder.getValidBundleMaps();

			// A folder with no valid bundle maps is included outright; otherwise inclusion depends
			// on the state of its first valid map.
			if(maps.size() > 0) {

				Map map = maps.get(0);

				if (map.getState() == Map.EMapState.eMapStateReadyToView) {
					folders.add(folder);
				}
			} else {
				folders.add(folder);
			}
		}

		return folders;
	}
}

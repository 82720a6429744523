/*
 * Loads, links and deletes the contents of a folder that is stored as a database row. What a
 * folder contains is kept as FolderChild link rows, each pairing a parent folder id with a child
 * id and its item type. To read the contents, the link rows are fetched, their ids are grouped by
 * type, and one bulk query is run per type that has any ids. The results are gathered into a
 * FolderItemsByType, which can be flattened into one list. Adding a child creates a link row, and
 * deleting folders hands their children to the delete method for each type.
 */
package com.Allabex.Model;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Search.SearchResultItem;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply createNewSubFolder, and the item type that getFolderItemType reports, which
 * isMapFolder relies on.
 */
public abstract class Folder extends MapFeature implements FolderItem, SearchResultItem {

	static final String MAP_LIST_ROOT_FOLDER_NAME = "MAP_LIST_ROOT_FOLDER";

	public static final String FOLDER_ID_COLUMN_NAME = "folderId";
	static final String FOLDER_ISROOT_COLUMN_NAME = "isRoot";

	/**
	 * Primary key of the folder table, and the parent id written into every FolderChild row this
	 * folder creates.
	 */
	@DatabaseField(id = true, columnName = FOLDER_ID_COLUMN_NAME)
	public final UUID folderId;

	@DatabaseField(columnName = FOLDER_ISROOT_COLUMN_NAME)
	public boolean isRoot;

	public Folder() {
		// Delegating to the titled constructor means a default folder also gets a fresh random id
		// and isRoot false.
		this("New Folder");
	}

	public Folder(String strFolderTitle) {
		// Every construction generates a new random id, so two folders built with the same title
		// still get distinct keys.
		folderId = UUID.randomUUID();
		title = strFolderTitle;
		isRoot = false;
	}

	public String getName() {
		return title;
	}

	public void setName(String newName) {
		title = newName;
	}

	public List<FolderItem> getFolderItems() {
		return getFolderItems(EFilterFlag.none());
	}

	/**
	 * Flattens the typed buckets in the order set by
	 * FolderItemsByType.getFolderChildrenAsSingleList.
	 */
	private List<FolderItem> getFolderItems(EnumSet<EFilterFlag> filterFlags) {
		return getFolderItemsByType(filterFlags).getFolderChildrenAsSingleList();
	}

	public FolderItemsByType getFolderItemsByType(EnumSet<EFilterFlag> filterFlags) {
		return getFolderItemsByType(null, filterFlags);
	}

	/**
	 * A caller can pass an existing accumulator, so the children of several folders end up merged
	 * into the same lists.
	 */
	protected FolderItemsByType getFolderItemsByType(FolderItemsByType itemsByType) {
		return getFolderItemsByType(itemsByType, EFilterFlag.none());
	}

	/**
	 * Bucketing ids first means a folder with, say, 3 maps and 2 placemarks costs two IN queries
	 * instead of five single lookups.
	 */
	private FolderItemsByType getFolderItemsByType(FolderItemsByType itemsByType, EnumSet<EFilterFlag> filterFlags) {
		List<FolderChild> childItems = getChildren();

		// Build some lists of the ids from the database so we can pull the the objects from the database with fewer queries
		List<UUID> mapIds = new ArrayList<UUID>();
		List<UUID> folderIds = new ArrayList<UUID>();
		List<UUID> placemarkIds = new ArrayList<UUID>();
		List<UUID> lineIds = new ArrayList<UUID>();
		List<UUID> polygonIds = new ArrayList<UUID>();
		List<UUID> placemarkFolderIds = new ArrayList<UUID>();

		// Sort the child ids by type
		for (FolderChild child : childItems) {
			// Item types with no case here are skipped, so such children never reach the result.
			switch (child.type) {
				case eFolderItemMap:
					mapIds.add(child.childItemId);
					break;
				case eFolderItemMapFolder:
					folderIds.add(child.childItemId);
					break;
				case eFolderItemPlacemark:
					placemarkIds.add(child.childItemId);
					break;
				case eFolderItemLine:
					lineIds.add(child.childItemId);
					break;
				case eFolderItemPolygon:
					polygonIds.add(child.childItemId);
					break;
				case eFolderItemPlacemarkFolder:
					placemarkFolderIds.add(child.childItemId);
					break;
			}
		}

		// Pull out the items from each collection into the its object
		if (itemsByType == null) {
			// With no accumulator a new one is made; a passed one is appended to and not cleared,
			// so repeated calls can add the same item twice.
			itemsByType = new FolderItemsByType();
		}

		if (mapIds.size() > 0) {
			// Get all Maps
			List<Map> maps = DatabaseHelper.getForFieldIn(Map.class, "mapId", mapIds);
			if (maps != null) {
				List<Map> storeMaps = new ArrayList<Map>();
				List<Map> customMaps = new ArrayList<Map>();
				for (Map currentMap : maps) {
					// Sort maps into store and custom maps
					if (currentMap.isGettingStartedMap || (currentMap.mapStoreProductNumber != null && !currentMap.mapStoreProductNumber.isEmpty())) {
						storeMaps.add(currentMap);
					} else {
						customMaps.add(currentMap);
					}
				}
				itemsByType.mCustomMaps.addAll(customMaps);
				itemsByType.mStoreMaps.addAll(storeMaps);
			}
		}

		if (folderIds.size() > 0) {
			// Get all folders
			List<MapFolder> mapFolders = DatabaseHelper.getForFieldIn(MapFolder.class, FOLDER_ID_COLUMN_NAME, folderIds);
			if (mapFolders != null) {
				// Add the MapFolder(s) to the list
				itemsByType.mMapFolders.addAll(mapFolders);
			}
		}

		if (placemarkIds.size() > 0) {
			// Get all Placemarks
			List<Placemark> placemarks = DatabaseHelper.getForFieldIn(Placemark.class, "geometryFeatureId", placemarkIds);
			if (placemarks != null) {
				// Add the Placemark(s) to the list
				itemsByType.mPlacemarks.addAll(placemarks);
			}
		}

		if (lineIds.size() > 0) {
			// Get all LineStrings
			List<MapFeatureGeometry> mapFeatureGeometries = DatabaseHelper.getForFieldIn(MapFeatureGeometry.class, "geometryFeatureId", lineIds);
			if (mapFeatureGeometries != null) {
				// Add the MapFeatureGeometry(s) to the list
				itemsByType.mLines.addAll(mapFeatureGeometries);

				// Also collect the tracks among the LineStrings
				List<MapFeatureGeometry> tracks = new ArrayList<MapFeatureGeometry>();
				// Tracks stay in mLines as well, so each track appears in both mLines and mTracks.
				for (MapFeatureGeometry mapFeatureGeometry : mapFeatureGeometries) {
					if (mapFeatureGeometry.geometryType == GeometryFeature.EGeometryFeatureType.eTrack) {
						tracks.add(mapFeatureGeometry);
					}
				}
				itemsByType.mTracks.addAll(tracks);
			}
		}

		if (polygonIds.size() > 0) {
			// Get all Polygons
			List<MapFeatureGeometry> polygons = DatabaseHelper.getForFieldIn(MapFeatureGeometry.class, "geometryFeatureId", polygonIds);
			if (polygons != null) {
				// Add the Polygon(s) to the list
				itemsByType.mPolygons.addAll(polygons);
			}
		}

		if (placemarkFolderIds.size() > 0) {
			// Get all placemark layers
			List<PlacemarkFolder> placemarkFolders = DatabaseHelper.getForFieldIn(PlacemarkFolder.class, FOLDER_ID_COLUMN_NAME, placemarkFolderIds);
			if (placemarkFolders != null) {
				itemsByType.mPlacemarkFolders.addAll(placemarkFolders);
			}
		}

		return itemsByType;
	}

	public List<FolderChild> getChildren() {
		// Each call runs a fresh query, so getChildCount and getFolderItems each hit the database.
		return FolderChild.getChildItemsForFolder(folderId);
	}

	public int getChildCount() {
		return getChildren().size();
	}

	public void addChild(FolderItem folderItem) {
		// A null item is ignored rather than creating a link with no child.
		if (folderItem != null) {
			DatabaseHelper.create(new FolderChild(folderId, folderItem));
		}
	}

	public void addParent(UUID folderId) {
		// The parameter hides the field: it is the parent's id, and this folder is stored as the
		// child.
		if (folderId != null) {
			DatabaseHelper.create(new FolderChild(folderId, this));
		}
	}

	// -----------------------------------------
	// FolderItem Override Methods
	// -----------------------------------------

	@Override
	public UUID getFolderItemID() {
		return folderId;
	}

	// -----------------------------------------
	// Deleting methods
	// -----------------------------------------

	static void deleteFoldersForIds(List<UUID> folderIds, UUID rootFolderId) {
		// A null or empty list returns before any database call.
		if (folderIds == null || folderIds.isEmpty()) {
			return;
		}

		FolderChild.deleteItemsById(folderIds);

		// Only the child id and type columns are requested, because those are the only fields read
		// below.
		String[] columns = {"childItem", "type"};
		List<FolderChild> children = DatabaseHelper.getForFieldIn(FolderChild.class, "parentFolderId", folderIds, columns);
		if (children == null) {
			return;
		}

		List<UUID> placemarkIds = new ArrayList<UUID>();
		List<UUID> geometryIds = new ArrayList<UUID>();
		List<UUID> mapIds = new ArrayList<UUID>();
		List<UUID> placemarkFolderIds = new ArrayList<UUID>();
		List<UUID> mapFolderIds = new ArrayList<UUID>();

		for (FolderChild child : children) {
			// Add the child ids to the correct list for later use
			switch (child.type) {
				case eFolderItemMap:
					mapIds.add(child.childItemId);
					break;
				case eFolderItemMapFolder:
					mapFolderIds.add(child.childItemId);
					break;
				case eFolderItemPlacemark:
					placemarkIds.add(child.childItemId);
					break;
				case eFolderItemLine:
				// Lines and polygons are both MapFeatureGeometry rows, so one delete call handles
				// the two types.
				case eFolderItemPolygon:
					geometryIds.add(child.childItemId);
					break;
				case eFolderItemPlacemarkFolder:
					placemarkFolderIds.add(child.childItemId);
					break;
			}
		}

		if (!geometryIds.isEmpty()) {
			MapFeatureGeometry.deleteMapGeometryById(geometryIds, false);
		}

		if (!placemarkIds.isEmpty()) {
			Placemark.deletePlacemarksById(placemarkIds, false);
		}

		if (!placemarkFolderIds.isEmpty()) {
			// The root folder id is handed on only to placemark folder deletion.
			PlacemarkFolder.deleteLayersForIds(placemarkFolderIds, rootFolderId);
		}

		if (!mapIds.isEmpty()) {
			Map.deleteForMapIds(mapIds);
		}

		if (!mapFolderIds.isEmpty()) {
			MapFolder.deleteMapFoldersForIds(mapFolderIds);
		}
	}

	// /////////////////////////////////////////////////////////
	// SearchResultItem methods overrides
	// /////////////////////////////////////////////////////////

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	// /////////////////////////////////////////////////////////
	// Helper
	// /////////////////////////////////////////////////////////

	private boolean isMapFolder() {
		// The type comes from getFolderItemType, which this class does not declare.
		return getFolderItemType() == EFolderItemType.eFolderItemMapFolder;
	}

	public MapFolder getAsMapFolder() {
		if (isMapFolder()) {
			// Returns a MapFolder freshly loaded by id rather than a cast of this object, and null
			// for any other folder type.
			return MapFolder.getMapFolderById(getFolderItemID());
		}
		return null;
	}

	public abstract Folder createNewSubFolder(String name);

	// ///////////////////////////////////////////////////
	// Classes used when categorizing folder items
	// ///////////////////////////////////////////////////

	public enum EFilterFlag {
		ignoreHiddenMaps;

		/**
		 * Returns a new empty set on each call, so a caller changing it does not affect other
		 * calls.
		 */
		static EnumSet<EFilterFlag> none() {
			return EnumSet.noneOf(EFilterFlag.class);
		}
	}

	public static class FolderItemsByType {
		public final List<Map> mStoreMaps = new ArrayList<Map>();
		public final List<Map> mCustomMaps = new ArrayList<Map>();
		public final List<Folder> mMapFolders = new ArrayList<Folder>();
		public final List<Placemark> mPlacemarks = new ArrayList<Placemark>();
		public final List<MapFeatureGeometry> mLines = new ArrayList<MapFeatureGeometry>();
		public final List<MapFeatureGeometry> mTracks = new ArrayList<MapFeatureGeometry>();
		public final List<MapFeatureGeometry> mPolygons = new ArrayList<MapFeatureGeometry>();
		public final List<PlacemarkFolder> mPlacemarkFolders = new ArrayList<PlacemarkFolder>();

		/**
		 * The order is store maps, custom maps, map folders, placemarks, lines, polygons, then
		 * placemark folders.
		 */
		public List<FolderItem> getFolderChildrenAsSingleList() {
			List<FolderItem> allItems = new ArrayList<FolderItem>();
			allItems.addAll(mStoreMaps);
			allItems.addAll(mCustomMaps);
			allItems.addAll(mMapFolders);
			allItems.addAll(mPlacemarks);
			// tracks are not added separately, they are already part of the lines
			allItems.addAll(mLines);
			allItems.addAll(mPolygons);
			allItems.addAll(mPlacemarkFolders);
			return allItems;
		}
	}
}

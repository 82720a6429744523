/*
 * Persists one update-status row per Map, linked through the current_map foreign column, and keeps
 * it in step with ProductUpdateInfo records. addOrUpdateProductUpdates finds every Map with the
 * record's current product and content ids and hands each one to addOrUpdateProductUpdatesForMap.
 * That method either creates a row or refreshes the existing one, and on the refresh path may
 * first rewrite the map's family id and version number. updateWithRecord is the one place that
 * copies a record's fields onto a row and saves it. The static Companion holds the lookups, all
 * keyed on the map column, and the delete helper; isArchived derives a state from two stored
 * fields.
 */
package com.Allabex.Model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.Allabex.NativeMapStore.Generated.ProductUpdateInfo;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@DatabaseTable
public final class ProductUpdates extends BaseModel<Integer> {

    public static final Companion Companion = new Companion(null);

    @DatabaseField(generatedId = true)
    private Integer updateId;

    /**
     * Defaults to true, so a row that has never been refreshed does not count as archived in
     * isArchived.
     */
    @DatabaseField
    private boolean currentIsLatestAvailable = true;

    @DatabaseField
    private boolean isDownloadable;

    @DatabaseField
    private boolean isPublished;

    @DatabaseField
    private boolean isPurchased;

    @DatabaseField
    private String removeReason;

    @DatabaseField
    private boolean isBundle;

    @DatabaseField
    private boolean latestIsPurchased;

    @DatabaseField
    private int latestProductId;

    @DatabaseField
    private String latestPriceFull;

    @DatabaseField
    private String latestPriceUser;

    /**
     * Defaults to true and is not touched by updateWithRecord, so its value survives every refresh
     * from a ProductUpdateInfo.
     */
    @DatabaseField
    private boolean notifyUser = true;

    /**
     * Stored as epoch milliseconds and reset to the current time on each updateWithRecord, so it
     * records the last refresh rather than the first insert.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dateCreated = new Date();

    /**
     * Foreign key to the Map this row describes; foreignAutoRefresh makes ORMLite load the Map's
     * own columns whenever this row is read, not just its id.
     */
    @DatabaseField(columnName = CURRENT_MAP_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
    private Map currentMap;

    public ProductUpdates() {
    }

    public ProductUpdates(Map map, DefaultConstructorMarker marker) {
        this(map);
    }

    public final Map getCurrentMap() {
        return this.currentMap;
    }

    public final void setCurrentMap(Map currentMap) {
        this.currentMap = currentMap;
    }

    public final Date getDateCreated() {
        return this.dateCreated;
    }

    public final void setDateCreated(Date dateCreated) {
        Intrinsics.checkParameterIsNotNull(dateCreated, "<set-?>");
        this.dateCreated = dateCreated;
    }

    public final boolean getNotifyUser() {
        return this.notifyUser;
    }

    public final void setNotifyUser(boolean notifyUser) {
        this.notifyUser = notifyUser;
    }

    public final boolean getCurrentIsLatestAvailable() {
        return this.currentIsLatestAvailable;
    }

    public final void setCurrentIsLatestAvailable(boolean currentIsLatestAvailable) {
        this.currentIsLatestAvailable = currentIsLatestAvailable;
    }

    public final boolean isDownloadable() {
        return this.isDownloadable;
    }

    public final void setDownloadable(boolean isDownloadable) {
        this.isDownloadable = isDownloadable;
    }

    public final boolean isPublished() {
        return this.isPublished;
    }

    public final void setPublished(boolean isPublished) {
        this.isPublished = isPublished;
    }

    public final boolean isPurchased() {
        return this.isPurchased;
    }

    public final void setPurchased(boolean isPurchased) {
        this.isPurchased = isPurchased;
    }

    public final String getRemoveReason() {
        return this.removeReason;
    }

    public final void setRemoveReason(String removeReason) {
        this.removeReason = removeReason;
    }

    public final boolean isBundle() {
        return this.isBundle;
    }

    public final void setBundle(boolean isBundle) {
        this.isBundle = isBundle;
    }

    public final boolean getLatestIsPurchased() {
        return this.latestIsPurchased;
    }

    public final void setLatestIsPurchased(boolean latestIsPurchased) {
        this.latestIsPurchased = latestIsPurchased;
    }

    public final int getLatestProductId() {
        return this.latestProductId;
    }

    public final void setLatestProductId(int latestProductId) {
        this.latestProductId = latestProductId;
    }

    public final String getLatestPriceFull() {
        return this.latestPriceFull;
    }

    public final void setLatestPriceFull(String latestPriceFull) {
        this.latestPriceFull = latestPriceFull;
    }

    public final String getLatestPriceUser() {
        return this.latestPriceUser;
    }

    public final void setLatestPriceUser(String latestPriceUser) {
        this.latestPriceUser = latestPriceUser;
    }

    @Override
    public final void delete() {
        DatabaseHelper.delete(this);
    }

    private ProductUpdates(Map currentMap) {
        this();
        this.currentMap = currentMap;
    }

    /**
     * Copies every status and latest-version field from the record, stamps the current time, then
     * calls update() to save; notifyUser and currentMap are left unchanged.
     */
    public final void updateWithRecord(ProductUpdateInfo updateInfo) {
        Intrinsics.checkParameterIsNotNull(updateInfo, "updateInfo");
        this.dateCreated = new Date();
        this.currentIsLatestAvailable = updateInfo.getCurrentIsLatestAvailable();
        this.isDownloadable = updateInfo.getCurrentIsDownloadable();
        this.isPublished = updateInfo.getCurrentIsPublished();
        this.isPurchased = updateInfo.getCurrentIsPurchased();
        this.removeReason = updateInfo.getCurrentRemoveReason();
        this.isBundle = updateInfo.getCurrentIsBundle();
        this.latestIsPurchased = updateInfo.getLatestIsPurchased();
        this.latestProductId = updateInfo.getLatestProductId();
        this.latestPriceFull = updateInfo.getLatestPriceFull();
        this.latestPriceUser = updateInfo.getLatestPriceUser();
        this.update();
    }

    /**
     * True only when the current product is not the latest available and no successor product id
     * is known; e.g. currentIsLatestAvailable=false with latestProductId=0 gives true, but
     * latestProductId=42 gives false.
     */
    public final boolean isArchived() {
        return !this.currentIsLatestAvailable && this.latestProductId == 0;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the first row whose current_map matches the map, or null when the helper returns
         * null or an empty list; any further matches are ignored.
         */
        public final ProductUpdates getProductUpdates(Map map) {
            Intrinsics.checkParameterIsNotNull(map, "map");
            List<ProductUpdates> maps = DatabaseHelper.getForFieldEq(ProductUpdates.class, ProductUpdates.CURRENT_MAP_COLUMN_NAME, map);
            if (maps != null && maps.size() > 0) {
                return maps.get(0);
            }
            return null;
        }

        public final ProductUpdates getBundleUpdates(MapFolder mapFolder) {
            Intrinsics.checkParameterIsNotNull(mapFolder, "mapFolder");
            if (!mapFolder.isBundle() || mapFolder.getValidBundleMaps().size() <= 0) {
                return null;
            }
            // The first map in the bundle holds the bundle's product updates
            return this.getProductUpdates((Map) mapFolder.getValidBundleMaps().get(0));
        }

        public final List<ProductUpdates> getProductUpdatesForMaps(List<? extends Map> maps) {
            return DatabaseHelper.getForFieldIn(ProductUpdates.class, ProductUpdates.CURRENT_MAP_COLUMN_NAME, maps);
        }

        /**
         * Creates the row for a map that has none, otherwise refreshes it; the map's family id and
         * version are only rewritten on the refresh path, never for a newly created row.
         */
        public final ProductUpdates addOrUpdateProductUpdatesForMap(Map map, ProductUpdateInfo updateInfo) {
            Intrinsics.checkParameterIsNotNull(map, "map");
            Intrinsics.checkParameterIsNotNull(updateInfo, "updateInfo");
            ProductUpdates productUpdates = this.getProductUpdates(map);
            if (productUpdates == null) {
                // updateWithRecord runs before create, so the new row is inserted with the
                // record's values already copied in.
                productUpdates = new ProductUpdates(map, null);
                productUpdates.updateWithRecord(updateInfo);
                DatabaseHelper.create(productUpdates);
            } else {
                // Only non-bundle records that carry a family id can change the map's family;
                // bundle records and records without one go straight to the plain refresh below.
                if (!updateInfo.getCurrentIsBundle() && updateInfo.getCurrentFamilyId() != null) {
                    // Enters when the map has no family yet or its family differs by compareTo;
                    // e.g. a map with family A and a record with family B leaves the map with
                    // family B and the record's version number.
                    if (map.productFamilyId == null || map.productFamilyId.compareTo(updateInfo.getCurrentFamilyId()) != 0) {
                        if (map.productFamilyId == null) {
                            map.productFamilyId = updateInfo.getCurrentFamilyId();
                            map.productVersionNumber = updateInfo.getCurrentVersionNumber();
                            map.update();
                        } else {
                            map.productFamilyId = updateInfo.getCurrentFamilyId();
                            map.productVersionNumber = updateInfo.getCurrentVersionNumber();
                            map.update();
                            // Both branches save the new family id and version on the map and
                            // refresh the row once; this branch returns early so the refresh below
                            // is not repeated.
                            productUpdates.updateWithRecord(updateInfo);
                            return productUpdates;
                        }
                    }
                }
                productUpdates.updateWithRecord(updateInfo);
            }
            return productUpdates;
        }

        public final List<ProductUpdates> addOrUpdateProductUpdates(ProductUpdateInfo updateInfo) {
            Intrinsics.checkParameterIsNotNull(updateInfo, "updateInfo");
            List<ProductUpdates> productUpdates = new ArrayList<>();
            // A product and content pair can match several maps, and each one gets its own row.
            List<Map> maps = Map.getMapsByProductIdAndContentId(updateInfo.getCurrentProductId(), updateInfo.getCurrentContentId());
            if (maps == null) {
                return productUpdates;
            } else {
                Iterator<Map> iterator = maps.iterator();
                while(iterator.hasNext()) {
                    Map map = iterator.next();
                    ProductUpdates productUpdate = addOrUpdateProductUpdatesForMap(map, updateInfo);
                    productUpdates.add(productUpdate);
                }
            }
            return productUpdates;
        }

        public final void deleteProductUpdate(Map map) {
            Intrinsics.checkParameterIsNotNull(map, "map");
            // A missing row is ignored, so calling this for a map without updates does nothing.
            ProductUpdates productUpdates = this.getProductUpdates(map);
            if (productUpdates != null) {
                productUpdates.delete();
            }
        }
    }

    /**
     * Shared by the currentMap field annotation and every Companion query, so the column name and
     * the lookups change together.
     */
    public static final String CURRENT_MAP_COLUMN_NAME = "current_map";
}

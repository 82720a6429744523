package com.Allabex.Model;

import android.util.Log;

import com.Allabex.Search.SearchResultItem;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.UUID;

/**
 * Base class for map features.
 */
public class MapFeature extends BaseModel<UUID> implements SearchResultItem {
    private static final String TAG = "MapFeature";

    static final String TITLE_COLUMN_NAME = "title";
    static final String FEATURE_TYPE_COLUMN_NAME = "featureType";
    static final String SORT_ORDER_COLUMN_NAME = "sortOrder";
    static final String IS_VISIBLE_COLUMN_NAME = "isVisible";
    static final String DATE_CREATED_COLUMN_NAME = "dateCreated";
    private static final String MAP_ID_COLUMN_NAME = "map_id";

    /**
     * With foreign = true the column stores only the map's id, so getMap may return a Map with
     * only its id filled in.
     */
    @Deprecated
    @DatabaseField(columnName = MAP_ID_COLUMN_NAME, foreign = true)
    private Map mapId;

    @DatabaseField(columnName = TITLE_COLUMN_NAME)
    public String title;

    // The feature's order in searching and listing.
    @DatabaseField(columnName = SORT_ORDER_COLUMN_NAME)
    public int sortOrder;

    // Set to true if the feature is visible.
    @DatabaseField(columnName = IS_VISIBLE_COLUMN_NAME)
    public boolean isVisible = true;

    // Created date
    @DatabaseField(columnName = DATE_CREATED_COLUMN_NAME, dataType = DataType.DATE_LONG)
    public Date dateCreated;

    @Override
    public int getSearchResultItemType() {
        // Every feature reports type 0 unless a subclass overrides this.
        return 0;
    }

    @Deprecated
    public Map getMap() {
        return mapId;
    }

    @Deprecated
    public void setMap(Map map) {
        mapId = map;
    }

    @Override
    public void delete() {
        // Map features are not deleted through this call; only an error is logged.
        Log.e(TAG, "Calling delete on map feature");
    }
}

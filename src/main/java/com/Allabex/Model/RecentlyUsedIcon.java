/*
 * Maintains a capped list of placemark icons, each row pointing at a PlacemarkIcon and stamped
 * with when it was last used. addIconToRecentlyUsedList refreshes the date of an icon already
 * listed, or else evicts the oldest row when the list is full and inserts a new one.
 * getMostRecentIcons returns rows newest first, optionally limited, and deleteIcon drops every row
 * for one icon. The class also implements ISymbolListItem.
 */
package com.Allabex.Model;

import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Symbology.ISymbolListItem;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class RecentlyUsedIcon extends BaseModel<Integer> implements ISymbolListItem {

    private static final String TAG = "RecentlyUsedIcon";

    /**
     * Cap on stored rows, enforced only when a new icon is inserted; refreshing an existing icon
     * never changes the count.
     */
    private static final int MAX_ITEMS = 50;

    //region Table column names
    private static final String ID_COLUMN_NAME = "id";
    private static final String DATE_CREATED_COLUMN_NAME = "dateCreated";
    private static final String PLACEMARK_ICON_COLUMN_NAME = "placemarkIcon";
    //endregion

    @DatabaseField(columnName = RecentlyUsedIcon.ID_COLUMN_NAME, generatedId = true)
    public int id;

    @DatabaseField(columnName = RecentlyUsedIcon.DATE_CREATED_COLUMN_NAME, dataType = DataType.DATE_LONG)
    public Date dateCreated;

    /**
     * Foreign key without auto-refresh, so a loaded row carries only the icon's id until the icon
     * itself is refreshed.
     */
    @DatabaseField(columnName = RecentlyUsedIcon.PLACEMARK_ICON_COLUMN_NAME, foreign = true)
    public PlacemarkIcon placemarkIcon;

    public RecentlyUsedIcon() {
        super();
    }

    public RecentlyUsedIcon(PlacemarkIcon placemarkIcon) {
        this.placemarkIcon = placemarkIcon;
        this.dateCreated = new Date();
    }

    public static void addIconToRecentlyUsedList(PlacemarkIcon placemarkIcon) {
        // See if the icon has been used before and update its created date if it exists
        List<RecentlyUsedIcon> existingPlacemarkIcons = DatabaseHelper.getForFieldEq(RecentlyUsedIcon.class, RecentlyUsedIcon.PLACEMARK_ICON_COLUMN_NAME, placemarkIcon);
        if (existingPlacemarkIcons != null && existingPlacemarkIcons.size() > 0) {
            RecentlyUsedIcon recentlyUsedIcon = existingPlacemarkIcons.get(0);
            recentlyUsedIcon.dateCreated = new Date();
            recentlyUsedIcon.update();
        } else {
            List<RecentlyUsedIcon> mostUsedIcons = getMostRecentIcons();
            int size = mostUsedIcons.size();
            // Relies on getMostRecentIcons returning newest first, so index size-1 is the oldest;
            // e.g. with 50 rows the row at index 49 is deleted and the insert brings the count
            // back to 50.
            if (size == MAX_ITEMS) {
                // Delete the oldest one before adding the new one
                mostUsedIcons.get(size - 1).delete();
            }

            RecentlyUsedIcon recentlyUsedIcon = new RecentlyUsedIcon(placemarkIcon);
            DatabaseHelper.create(recentlyUsedIcon);
        }
    }

    /**
     * A null count means no LIMIT; on a SQL error or NullPointerException the error is logged and
     * an empty list is returned.
     */
    public static List<RecentlyUsedIcon> getMostRecentIcons(Long numItems) {
        List<RecentlyUsedIcon> mostUsedIconList = new ArrayList<>();
        // Pull from db
        try {
            QueryBuilder builder = AllabexMaps.getCurrentInstance().getDBHelper().getDao(RecentlyUsedIcon.class)
                    .queryBuilder();
            if (numItems != null) {
                builder.limit(numItems);
            }
            builder.orderBy(RecentlyUsedIcon.DATE_CREATED_COLUMN_NAME, false);
            mostUsedIconList = builder.query();
        } catch (SQLException e) {
            DatabaseHelper.logSQLException("Exception reordering symbol sets", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "reorder: " + e.getMessage());
        }
        return mostUsedIconList;
    }

    public static List<RecentlyUsedIcon> getMostRecentIcons() {
        return getMostRecentIcons(null);
    }

    @Override
    public void delete() {
        DatabaseHelper.delete(this);
    }

    public static void deleteIcon(PlacemarkIcon placemarkIcon) {
        List<RecentlyUsedIcon> icons = DatabaseHelper.getForFieldEq(RecentlyUsedIcon.class, RecentlyUsedIcon.PLACEMARK_ICON_COLUMN_NAME, placemarkIcon);
        // Deletes every row for the icon, not just the first, so duplicate rows are cleared as
        // well.
        if (icons != null) {
            for (RecentlyUsedIcon icon : icons) {
                icon.delete();
            }
        }
    }

    @Override
    public int getSymbolListItemType() {
        return 3;
    }
}

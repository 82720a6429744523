/*
 * Keeps a recently-used list of sources, each tagged with one of three types and the time it was
 * last used. The source string is the primary key, so addRecentItem inserts a source once and
 * afterwards only refreshes its date through updateDate. Reads through getRecentlyUsedForTypes
 * first delete entries for file sources whose files no longer exist, then return the remaining
 * rows of the requested types newest first. getRecentUsedStringsForType reduces that list to the
 * source strings.
 */
package com.Allabex.Model;

import android.net.Uri;

import com.Allabex.AllabexMaps;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RecentlyUsed extends BaseModel<String> implements Comparable<RecentlyUsed> {

    static final String TAG = "RecentlyUsed";

    public static final String SOURCE_COLUMN_NAME = "Source";
    public static final String DATE_CREATED_COLUMN_NAME = "dateCreated";
    public static final String SOURCE_TYPE_COLUMN_NAME = "sourceType";

    /**
     * Primary key: a source appears at most once regardless of type, so adding the same source
     * under a second type only refreshes its date and keeps the first type.
     */
    @DatabaseField(columnName = SOURCE_COLUMN_NAME, id = true)
    public String Source;

    @DatabaseField(columnName = DATE_CREATED_COLUMN_NAME, dataType = DataType.DATE_LONG)
    public Date dateCreated;

    @DatabaseField(columnName = SOURCE_TYPE_COLUMN_NAME)
    public ERecentlyUsedType sourceType;

    public RecentlyUsed() {
        super();
    }

    public RecentlyUsed(String source, ERecentlyUsedType type) {
        this.Source = source;
        this.sourceType = type;
        this.dateCreated = new Date();
    }

    @Override
    public int compareTo(RecentlyUsed recentlyUsed) {
        // Orders alphabetically by source, not by date, so sorting a list with this undoes the
        // newest-first order of the queries.
        return this.Source.compareTo(recentlyUsed.Source);
    }

    public static void addRecentItem(String src, ERecentlyUsedType type) {
        if (!exists(src)) {
            DatabaseHelper.create(new RecentlyUsed(src, type));
        } else {
            updateDate(src);
        }
    }

    public static List<RecentlyUsed> getRecentlyUsedForType(ERecentlyUsedType type) {
        return RecentlyUsed.getRecentlyUsedForTypes(Collections.singletonList(type));
    }

    public static List<RecentlyUsed> getRecentlyUsedForTypes(List<ERecentlyUsedType> typeList) {
        // Drop entries whose files were moved or deleted since they were last used
        RecentlyUsed.checkForExistingFiles();

        List<RecentlyUsed> usedList = new ArrayList<>();

        try {
            QueryBuilder builder = AllabexMaps.getCurrentInstance().getDBHelper().getDao(RecentlyUsed.class)
                    .queryBuilder();
            builder.where().in(RecentlyUsed.SOURCE_TYPE_COLUMN_NAME, typeList).query();

            // Newest first
            builder.orderBy(RecentlyUsed.DATE_CREATED_COLUMN_NAME, false);
            usedList = builder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return usedList;
    }

    private static void checkForExistingFiles() {
        List<RecentlyUsed> recentlyUsedList = DatabaseHelper.getAll(RecentlyUsed.class);

        if (recentlyUsedList != null) {
            for (RecentlyUsed recentlyUsed : recentlyUsedList) {

                if (!recentlyUsed.Source.startsWith("file")) {
                    continue;
                }

                Uri fileUri = Uri.parse(recentlyUsed.Source);
                String filePath = fileUri.getPath();

                // A file URI without a path cannot be checked, so its row is kept.
                if (filePath == null) {
                    continue;
                }

                File checkFile = new File(filePath);
                if (!checkFile.exists()) {
                    recentlyUsed.delete();
                }
            }
        }
    }

    public static boolean exists(String src) {
        return RecentlyUsed.getRecentlyUsedForSource(src) != null;
    }

    public static RecentlyUsed getRecentlyUsedForSource(String src) {
        return DatabaseHelper.getForId(RecentlyUsed.class, src);
    }

    public static List<String> getRecentUsedStringsForType(ERecentlyUsedType type) {
        List<String> strings = new ArrayList<>();
        List<RecentlyUsed> recentList = getRecentlyUsedForType(type);
        if (recentList != null) {
            for (RecentlyUsed r : recentList) {
                strings.add(r.Source);
            }
        }
        return strings;
    }

    /**
     * Removes every row whose type is in the list with one delete statement; errors are printed
     * and not rethrown.
     */
    public static void deleteAllForTypes(List<ERecentlyUsedType> types) {
        DeleteBuilder db = null;
        try {
            db = AllabexMaps.getCurrentInstance().getDBHelper().getDao(RecentlyUsed.class).deleteBuilder();
            db.where().in(RecentlyUsed.SOURCE_TYPE_COLUMN_NAME, types);
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the source has no row.
     */
    public static void updateDate(String src) {
        RecentlyUsed r = RecentlyUsed.getRecentlyUsedForSource(src);
        if (r != null) {
            r.dateCreated = new Date();
            r.update();
        }
    }

    @Override
    public void delete() {
        DatabaseHelper.delete(this);
    }

    public enum ERecentlyUsedType {
        eMapFile,
        ePlacemarkFile,
        eSymbolFile
    }

}

/*
 * Persists named icon sets through ORMLite and treats the order column as list positions counted
 * from 0. New sets take the position after the highest stored one. reorder and delete shift the
 * neighbouring rows to open or close a gap, and swap exchanges two positions. Membership lives in
 * SymbolSetIcon rows: getIcons follows them to PlacemarkIcon, and delete removes them before the
 * set row itself. Built-in sets have no source file. Imported sets record their source Uri and
 * local file, which the IJobObject methods hand to the job processor.
 */
package com.Allabex.Model;

import android.net.Uri;
import android.support.v4.util.Pair;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.JobProcessor.IJobObject;
import com.Allabex.R;
import com.Allabex.Symbology.ISymbolListItem;
import com.Allabex.UI.FileFilters;
import com.Allabex.Utilities.FileUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

@DatabaseTable
public class SymbolSet extends BaseModel<UUID> implements IJobObject, ISymbolListItem
{
    static final private String TAG = "SymbolSet";

    // Column names used for searches on this model.
    static final private String SYMBOL_SET_ID_COLUMN_NAME = "SymbolSetId";
    static final private String SYMBOL_SET_NAME_COLUMN_NAME = "setName";
    static final private String SYMBOL_SET_FILENAME_COLUMN_NAME = "fileName";
    static final private String SYMBOL_SET_BUILT_IN_COLUMN_NAME = "builtIn";
    static final private String SYMBOL_SET_ORDER_COLUMN_NAME = "order";

    // Database Fields
    @DatabaseField(columnName = SYMBOL_SET_ID_COLUMN_NAME, id=true) public UUID id = UUID.randomUUID();
    @DatabaseField(columnName = SYMBOL_SET_NAME_COLUMN_NAME) public String name;
    /**
     * Zero-based position in the set list. New sets get one past the highest stored value, so the
     * first set gets 0.
     */
    @DatabaseField(columnName = SYMBOL_SET_ORDER_COLUMN_NAME) public int order;
    @DatabaseField(columnName = "sourceUri") public String sourceUri;
    @DatabaseField(columnName = SYMBOL_SET_FILENAME_COLUMN_NAME) public String fileName;
    /**
     * True for sets made by createBuiltInSymbolSet and getPrivateSymbolSet, which have no source
     * file; getPrivateSymbolSet searches on this column.
     */
    @DatabaseField(columnName = SYMBOL_SET_BUILT_IN_COLUMN_NAME) public boolean isBuiltIn;

    /**
     * Used when rows are loaded from the database; every field but id keeps its default until
     * then.
     */
    public SymbolSet()
    {
    }

    /**
     * The name is the source file name without its extension. With a null Uri, sourceUri and
     * fileName stay null, as for built-in sets whose name the caller sets afterwards.
     */
    private SymbolSet(int order, Uri sourceUri)
    {
        this.name = FilenameUtils.removeExtension(FileUtils.getFileNameFromUri(sourceUri));
        this.order = order;

        if (sourceUri != null) {
            this.sourceUri = sourceUri.toString();
            // This local path is what getFileName, getTempFilePath and getDestinationFile return
            // later.
            this.fileName = FileUtils.getLocalFile(sourceUri, true).getAbsolutePath();
        }

        this.isBuiltIn = false;
    }

    public SymbolSet(Uri sourceUri)
    {
        // Reads every set from the database to find the next free position, so constructing a set
        // costs a query.
        this(getNextOrderNumber(), sourceUri);
    }

    /**
     * Moves this set to newOrder and shifts every set between the old and new positions one step
     * the other way. Example: moving from 4 to 1 fetches orders 1 to 4, including this set's own
     * row, and raises each by one to 2, 3, 4 and 5. The final update then writes 1 for this set,
     * so the rows end as 1 (this set), 2, 3 and 4.
     */
    public void reorder(int newOrder)
    {
        int oldOrder = this.order;

        List<SymbolSet> listToReorder = getSetsBetweenOrderValue(newOrder, this.order);

        if (listToReorder != null) {
            for (SymbolSet set : listToReorder) {
                if (newOrder < oldOrder) {
                    set.order++;
                }
                else {
                    set.order--;
                }

                set.update();
            }
        }

        // Must come after the loop: this set's own row was also written with a shifted value, and
        // this last update replaces it with newOrder.
        this.order = newOrder;
        update();
    }

    /**
     * Returns the sets whose order lies in the inclusive range between the two values, given in
     * either order, sorted ascending. On SQLException or NullPointerException it logs and returns
     * the empty list.
     */
    private List<SymbolSet> getSetsBetweenOrderValue(int value1, int value2)
    {
        List<SymbolSet> listToReorder = new ArrayList<>();

        try {
            QueryBuilder<SymbolSet, UUID> symbolSetsQuery = AllabexMaps.getCurrentInstance().getDBHelper().<Dao<SymbolSet, UUID>, SymbolSet>getDao(SymbolSet.class).queryBuilder();
            symbolSetsQuery.where().between(SymbolSet.SYMBOL_SET_ORDER_COLUMN_NAME, Math.min(value1, value2), Math.max(value1, value2));
            symbolSetsQuery.orderBy(SymbolSet.SYMBOL_SET_ORDER_COLUMN_NAME, true);

            listToReorder = (List<SymbolSet>) symbolSetsQuery.query();
        }
        catch (SQLException ex) {
            DatabaseHelper.logSQLException("Exception reordering symbol sets", ex);
        }
        catch (NullPointerException ex) {
            Log.e(TAG, "reorder: " + ex.getMessage());
        }

        return listToReorder;
    }

    /**
     * Exchanges the order values of the sets at positions from and to; if either position has no
     * set, nothing changes. Example: swap(0, 2) gives the set at 0 the value 2 and the set at 2
     * the value 0.
     */
    public static void swap(int from, int to)
    {
        SymbolSet set1 = getForPosition(from);
        SymbolSet set2 = getForPosition(to);

        if (set1 != null && set2 != null)
        {
            int tempOrder = set1.order;
            set1.order = set2.order;
            set2.order = tempOrder;
            set1.update();
            set2.update();
        }
    }

    /**
     * Returns the first set whose order equals position, or null when there is none or the lookup
     * returns null.
     */
    private static SymbolSet getForPosition(int position)
    {
        List<SymbolSet> symbolSetList = DatabaseHelper.getForFieldEq(SymbolSet.class, SymbolSet.SYMBOL_SET_ORDER_COLUMN_NAME, position);

        SymbolSet set = null;

        if (symbolSetList != null && symbolSetList.size() > 0) {
            set = symbolSetList.get(0);
        }

        return set;
    }

    /**
     * Returns an empty list, not null, when the query fails, so callers can call size() directly.
     */
    public static List<SymbolSet> getAllSets(boolean ascending)
    {
        List<SymbolSet> setList = new ArrayList<>();

        try {
            QueryBuilder<SymbolSet, UUID> symbolSetQuery = AllabexMaps.getCurrentInstance().getDBHelper().<Dao<SymbolSet, UUID>, SymbolSet>getDao(SymbolSet.class).queryBuilder();
            symbolSetQuery.orderBy(SYMBOL_SET_ORDER_COLUMN_NAME, ascending);

            setList = (List<SymbolSet>) symbolSetQuery.query();
        }
        catch (SQLException ex) {
            DatabaseHelper.logSQLException("Exception getting symbol sets", ex);
        }

        return setList;
    }

    /**
     * Highest order value, read from the last row of the ascending list. Returns -1 when there are
     * no sets, so that getNextOrderNumber yields 0.
     */
    public static int getLastPosition()
    {
        List<SymbolSet> setList = getAllSets(true);

        if (setList.size() > 0)
        {
            SymbolSet lastSet = setList.get(setList.size() - 1);

            if (lastSet != null) {
                return lastSet.order;
            }
        }

        return -1;
    }

    private static int getNextOrderNumber()
    {
        return getLastPosition() + 1;
    }

    /**
     * Closes the gap left by this set: each row from its position up to count - 1 drops by one,
     * then its icon links and its own row are removed. Example: with orders 0 to 4, deleting order
     * 2 fetches 2, 3 and 4 (this set included) and writes 1, 2 and 3; the row written as 1 is this
     * set, which is then deleted.
     */
    @Override
    public void delete()
    {
        List<SymbolSet> setList = getAllSets(true);
        // The upper bound is the number of sets minus one, which is the last position when
        // positions run from 0 without gaps.
        List<SymbolSet> listToReorder = getSetsBetweenOrderValue(this.order, (setList.size() - 1));

        if (listToReorder != null) {
            for (SymbolSet set : listToReorder) {
                set.order--;
                set.update();
            }
        }

        // Remove references to it in SymbolSetIcons
        SymbolSetIcon.deleteEntriesForSet(this);

        // Remove the row from the DB
        DatabaseHelper.delete(this);
    }

    /**
     * Follows each link row to its PlacemarkIcon by id, one icon per row, in the order the links
     * come back.
     */
    public List<PlacemarkIcon> getIcons()
    {
        List<SymbolSetIcon> setIcons = SymbolSetIcon.getIconsForSetId(this.id);
        List<PlacemarkIcon> icons = new ArrayList<>();

        if (setIcons != null) {
            for (SymbolSetIcon setIcon : setIcons) {
                icons.add(PlacemarkIcon.getIconForId(setIcon.placemarkIcon.id));
            }
        }

        return icons;
    }

    @Override
    public String getSourceUri()
    {
        return this.sourceUri;
    }

    @Override
    public File getDestinationFile()
    {
        // Expects fileName to be set, which the constructors here do only for sets built from a
        // source Uri.
        File destinationFile = new File(this.fileName);

        String extension = FilenameUtils.getExtension(this.fileName);

        // Archive sources resolve to the cache directory for that file rather than to the archive
        // itself.
        if (extension.equalsIgnoreCase("kmz") || extension.equalsIgnoreCase("zip"))
        {
            destinationFile = FileUtils.getTempCacheDirForFile(Uri.fromFile(destinationFile));
        }

        return destinationFile;
    }

    @Override
    public String getFileName()
    {
        return fileName;
    }

    @Override
    public String getTempFilePath() {
        // Same value as getFileName: the path of the local copy.
        return fileName;
    }

    @Override
    public boolean isMapStoreJob()
    {
        // Symbol set jobs are never map store jobs.
        return false;
    }

    public static IJobObject getForId(UUID objectId)
    {
        return DatabaseHelper.getForId(SymbolSet.class, objectId);
    }

    public void updateTitle(String newTitle)
    {
        this.name = newTitle;
        update();
    }

    /**
     * Creates one built-in set per named pair and links it to each icon keyed in the pair's map;
     * the map's values are not used. Each set gets the next position, because the constructor
     * reads the highest order after the previous create. Keys with no built-in icon are skipped.
     */
    static void createBuiltInSymbolSet()
    {
        List<? extends Pair<String, ? extends HashMap<PlacemarkIcon.BuiltInIconIndex, ?>>> iconSets = PlacemarkIcon.getBuiltInIconSets();

        for (Pair<String, ? extends HashMap<PlacemarkIcon.BuiltInIconIndex, ?>> iconSet : iconSets)
        {
            SymbolSet set = new SymbolSet(null);
            set.name = iconSet.first;
            set.isBuiltIn = true;
            DatabaseHelper.create(set);

            HashMap<PlacemarkIcon.BuiltInIconIndex, ?> icons = iconSet.second;
            for (Map.Entry<PlacemarkIcon.BuiltInIconIndex, ?> iconEntry : icons.entrySet())
            {
                PlacemarkIcon icon = PlacemarkIcon.getBuiltInIcon(iconEntry.getKey());

                if (icon != null) {
                    // Add the icon to the set
                    SymbolSetIcon newEntry = new SymbolSetIcon(set, icon);
                    DatabaseHelper.create(newEntry);
                }
            }
        }
    }

    /**
     * Returns the first built-in set with exactly this name. When none exists it creates and
     * stores one at the next position, so repeated calls reuse the same row.
     */
    private static SymbolSet getPrivateSymbolSet(String name)
    {
        Map<String, Object> fieldsToMatch = new HashMap<>();
        fieldsToMatch.put(SYMBOL_SET_NAME_COLUMN_NAME, name);
        fieldsToMatch.put(SYMBOL_SET_BUILT_IN_COLUMN_NAME, true);
        List<SymbolSet> retrievedSets = DatabaseHelper.getForFieldValues(SymbolSet.class, fieldsToMatch);

        SymbolSet importedSet;
        if (retrievedSets != null && retrievedSets.size() > 0) {
            importedSet = retrievedSets.get(0);
        }
        else {
            importedSet = new SymbolSet(null);
            importedSet.name = name;
            importedSet.isBuiltIn = true;
            DatabaseHelper.create(importedSet);
        }

        return importedSet;
    }

    public static SymbolSet getImportedIconsSet() {
        // The name comes from a string resource, so the lookup matches whatever text that resource
        // resolves to.
        return getPrivateSymbolSet(AllabexMaps.getAppContext().getString(R.string.imported_icons_set_title));
    }

    /**
     * Compares only the extension of the Uri's path, ignoring case; sourceUri must not be null.
     */
    public static boolean isSymbolSetFile(Uri sourceUri)
    {
        String extension = FilenameUtils.getExtension(sourceUri.getPath());

        return (FileFilters.SYMBOLS_FILE_EXTENSION.equalsIgnoreCase(extension));
    }

    @Override
    public int getSymbolListItemType()
    {
        // 1 marks a set in ISymbolListItem lists; SymbolSetIcon returns 2.
        return 1;
    }
}

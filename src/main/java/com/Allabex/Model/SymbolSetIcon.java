/*
 * Stores the link rows between SymbolSet and PlacemarkIcon, each with a visibility flag, so one
 * icon can belong to several sets and be shown or hidden per set. The foreign fields hold only the
 * related ids until refreshed, which is why the name sort reloads icons before comparing them.
 * Static helpers look links up by set or by icon and delete them one row at a time when either
 * side is removed.
 */
package com.Allabex.Model;

import com.Allabex.Symbology.ISymbolListItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@DatabaseTable
public class SymbolSetIcon extends BaseModel<Integer> implements ISymbolListItem
{
    // Column names used for searches on this model.
    static final private String SYMBOL_SET_ICONS_ID_COLUMN_NAME = "symbolSetIconId";
    static final private String VISIBILITY_COLUMN_NAME = "visibility";
    static final private String SYMBOL_SET_ID_COLUMN_NAME = "symbolSet";
    static final private String PLACEMARK_ICON_ID_COLUMN_NAME = "placemarkIcon";

    /**
     * Generated by the database on create.
     */
    @DatabaseField(columnName = SYMBOL_SET_ICONS_ID_COLUMN_NAME, generatedId=true) public int id;
    @DatabaseField(columnName = SYMBOL_SET_ID_COLUMN_NAME, foreign=true) public SymbolSet symbolSet;
    @DatabaseField(columnName = PLACEMARK_ICON_ID_COLUMN_NAME, foreign=true) public PlacemarkIcon placemarkIcon;
    @DatabaseField(columnName = VISIBILITY_COLUMN_NAME) public boolean visible;

    // Required for OrmLite
    public SymbolSetIcon()
    {
    }

    /**
     * New links are visible by default.
     */
    public SymbolSetIcon(SymbolSet symbolSet, PlacemarkIcon placemarkIcon)
    {
        this(symbolSet, placemarkIcon, true);
    }

    public SymbolSetIcon(SymbolSet symbolSet, PlacemarkIcon placemarkIcon, boolean visibility)
    {
        this.symbolSet = symbolSet;
        this.placemarkIcon = placemarkIcon;
        this.visible = visibility;
    }

    public static void create(SymbolSetIcon iconRow)
    {
        DatabaseHelper.create(iconRow);
    }

    @Override
    public void delete()
    {
        DatabaseHelper.delete(this);
    }

    public static List<SymbolSetIcon> getIconsForSetId(UUID symbolSetId)
    {
        return DatabaseHelper.getForFieldEq(SymbolSetIcon.class, SYMBOL_SET_ID_COLUMN_NAME, symbolSetId);
    }
    /**
     * Sorts the given list in place by icon name, ignoring case, and returns the same list. An
     * icon whose name has not been loaded is refreshed from the database before it is compared.
     */
    public static List<SymbolSetIcon> SortByIconName(List<SymbolSetIcon> listToSort) {
	    // Collections.sort never calls the comparator for a single element, so that element's icon
	    // is refreshed here instead.
	    if ( listToSort.size() == 1 ){
		    // Reload the single icon's fields from the DB so its name is available.
		    SymbolSetIcon setIcon = listToSort.get(0);
		    setIcon.placemarkIcon.refresh();
	    }
        Collections.sort(listToSort, (o1, o2) -> {
	        if ( o1.placemarkIcon.name == null ){
		        // Name not loaded yet; reload the icon's fields from the DB.
		        o1.placemarkIcon.refresh();
	        }
	        if ( o2.placemarkIcon.name == null ){
		        o2.placemarkIcon.refresh();
	        }
	        // Both names must be non-null after the refresh, since compareToIgnoreCase is called
	        // on the first and given the second.
	        return o1.placemarkIcon.name.compareToIgnoreCase(o2.placemarkIcon.name);
        });
        return listToSort;
    }

    public static List<SymbolSetIcon> getIconsForSetId(int symbolSetId, boolean visibility)
    {
        Map<String, Object> searchFields = new HashMap<>();
        searchFields.put(SYMBOL_SET_ID_COLUMN_NAME, symbolSetId);
        searchFields.put(VISIBILITY_COLUMN_NAME, visibility);

        return DatabaseHelper.getForFieldValues(SymbolSetIcon.class, searchFields);
    }

    private static List<SymbolSetIcon> getSetsForIcon(int iconId)
    {
        return DatabaseHelper.getForFieldEq(SymbolSetIcon.class, PLACEMARK_ICON_ID_COLUMN_NAME, iconId);
    }

    /**
     * Links for one icon, filtered by their visibility flag.
     */
    public static List<SymbolSetIcon> getSetsForPlacemarkId(int iconId, boolean visibility)
    {
        Map<String, Object> searchFields = new HashMap<>();
        searchFields.put(PLACEMARK_ICON_ID_COLUMN_NAME, iconId);
        searchFields.put(VISIBILITY_COLUMN_NAME, visibility);

        return DatabaseHelper.getForFieldValues(SymbolSetIcon.class, searchFields);
    }

    /**
     * Called from SymbolSet.delete before the set row is removed; each matching link is deleted
     * individually.
     */
    static void deleteEntriesForSet(SymbolSet symbolSet)
    {
        List<SymbolSetIcon> matchingIcons = getIconsForSetId(symbolSet.id);
        if (matchingIcons != null) {
            for (SymbolSetIcon setIcon : matchingIcons) {
                setIcon.delete();
            }
        }
    }

    /**
     * Same as deleteEntriesForSet, but matching on the icon side of the link.
     */
    static void deleteEntriesForPlacemarkIcon(PlacemarkIcon placemarkIcon)
    {
        List<SymbolSetIcon> matchingSymbolSets = getSetsForIcon(placemarkIcon.id);
        if (matchingSymbolSets != null) {
            for (SymbolSetIcon setIcon : matchingSymbolSets) {
                setIcon.delete();
            }
        }
    }

    /**
     * Writes the new flag to the database immediately.
     */
    public void updateVisibility(boolean visibility)
    {
        this.visible = visibility;
        this.update();
    }

    @Override
    public int getSymbolListItemType()
    {
        // 2 marks a link row; SymbolSet returns 1.
        return 2;
    }
}

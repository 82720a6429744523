/*
 * Stores past search strings per search type with the time each was last run. updateHistory looks
 * an entry up by string and type, then either refreshes its timestamp or inserts a new row.
 * getHistoryForType returns one type's entries newest first and deletes from the database
 * everything past the tenth. clearHistory removes all rows one at a time, and the class implements
 * SearchResultItem.
 */
package com.Allabex.Model;

import com.Allabex.AllabexMaps;
import com.Allabex.Search.SearchResultItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SearchHistory extends BaseModel<String> implements SearchResultItem {

    static final String TAG = "RecentlyUsed";

    public static final String ID_COLUMN_NAME = "searchHistoryId";
    public static final String SEARCH_STRING_COLUMN_NAME = "searchString";
    public static final String TIMESTAMP_COLUMN_NAME = "timestamp";
    public static final String SEARCH_HISTORY_TYPE_COLUMN_NAME = "searchType";

    @DatabaseField(columnName = SearchHistory.ID_COLUMN_NAME, generatedId = true)
    public int searchHistoryId;

    @DatabaseField(columnName = SearchHistory.SEARCH_STRING_COLUMN_NAME)
    public String searchString;

    @DatabaseField(columnName = SearchHistory.TIMESTAMP_COLUMN_NAME)
    public Date timeStamp;

    @DatabaseField(columnName = SearchHistory.SEARCH_HISTORY_TYPE_COLUMN_NAME)
    public ESearchHistoryType searchType;

    public SearchHistory() {
        super();
    }

    public SearchHistory(String searchString, ESearchHistoryType searchType) {
        this.searchType = searchType;
        this.searchString = searchString;
        this.timeStamp = new Date();
    }

    /**
     * Keys on the string and type together, so the same text searched under two types gets two
     * rows.
     */
    public static void updateHistory(String searchString, ESearchHistoryType searchType) {
        SearchHistory history = findHistoryItem(searchString, searchType);
        if (history == null) {
            DatabaseHelper.create(new SearchHistory(searchString, searchType));
        } else {
            history.timeStamp = new Date();
            history.update();
        }
    }

    public static void clearHistory() {
        List<SearchHistory> list = DatabaseHelper.getAll(SearchHistory.class);
        // Each row is deleted individually through delete(), so the number of delete statements
        // grows with the size of the history.
        for (SearchHistory s: list) {
            s.delete();
        }
    }

    @Override
    public void delete() {
        DatabaseHelper.delete(this);
    }

    public static List<SearchHistory> getHistoryForType(ESearchHistoryType type) {

        List<SearchHistory> searchHistoryList = new ArrayList<SearchHistory>();
        try {
            QueryBuilder builder = AllabexMaps.getCurrentInstance().getDBHelper().getDao(SearchHistory.class)
                    .queryBuilder();
            builder.where().eq(SearchHistory.SEARCH_HISTORY_TYPE_COLUMN_NAME, type);
            builder.orderBy(SearchHistory.TIMESTAMP_COLUMN_NAME, false);
            searchHistoryList = builder.query();

        } catch (SQLException e) {
            // After a SQL error the list stays empty, so the trim below is skipped.
            DatabaseHelper.logSQLException("Exception getting search history by type", e);
        }

        // Keep only the 10 most recent entries
        if (searchHistoryList.size() > 10) {
            // Walks from the end so each remove(x) drops the last element and leaves lower indices
            // intact; e.g. 13 entries delete indices 12, 11 and 10, the three oldest, leaving 10.
            for (int x = searchHistoryList.size() - 1; x >= 10; x--) {
                SearchHistory s = searchHistoryList.get(x);
                s.delete();
                searchHistoryList.remove(x);
            }
        }
        return searchHistoryList;
    }

    /**
     * Returns the first match, or null when nothing matches; with several matches the rest are
     * ignored.
     */
    public static SearchHistory findHistoryItem(String searchString, ESearchHistoryType searchType) {
        HashMap<String, Object> searchHistoryMap = new HashMap<String, Object>();
        // Escape apostrophes
        searchString = searchString.replaceAll("'", "''");
        searchHistoryMap.put(SEARCH_STRING_COLUMN_NAME, searchString);
        searchHistoryMap.put(SEARCH_HISTORY_TYPE_COLUMN_NAME, searchType);

        List<SearchHistory> searchHistoryList = DatabaseHelper.getForFieldValues(SearchHistory.class, searchHistoryMap);
        if (searchHistoryList == null || searchHistoryList.size() == 0) {
            return null;
        } else {
            return searchHistoryList.get(0);
        }
    }

    @Override
    public int getSearchResultItemType() {
        return 2;
    }

    public enum ESearchHistoryType {
        eMapListSearch,
        eMapViewSearch,
        eFeatureListSearch,
        eGeneralSearch
    }

}

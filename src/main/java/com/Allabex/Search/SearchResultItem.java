/*
 * Declares the view type codes the adapter switches on, and the method through which each list
 * item reports its own code.
 */
package com.Allabex.Search;

public interface SearchResultItem {

    int FOLDER_ITEM_TYPE = 0;
    int HEADER_ITEM_TYPE = 1;
    int HISTORY_ITEM_TYPE = 2;
    int FEATURE_ITEM_TYPE = 3;
    int GOTO_FEATURES_ITEM_TYPE = 4;
    int GOTO_FIND_PLACES_ITEM_TYPE = 5;
    int FIND_PLACES_ITEM_TYPE = 6;
    int getSearchResultItemType();
}

package com.Allabex.Search;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.Folder;
import com.Allabex.Model.Map;

/**
 * Lets a search UI hand map, folder and feature selections back to its host.
 */
public interface ISearchableActivity {
    boolean isShowingSearch();
    void onSearchMapClicked(Map selectedMap);
    void onSearchFolderClicked(Folder selectedFolder);
    void onSearchMapFeatureClicked(FolderItem selection);
    // called when back button is pressed in during search
    void onBackDuringSearch();
    void showSearchFragment();
}

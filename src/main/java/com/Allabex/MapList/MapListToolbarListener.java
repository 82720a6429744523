/*
 * Callbacks the map list toolbar fires when the user picks an option in its filter or sort popup
 * menu.
 */
package com.Allabex.MapList;

interface MapListToolbarListener
{
    void filterByImportedMaps();
    void filterByFolders();
    void filterByMaps();
    void filterByMapStoreMaps();
    void filterByActiveMaps();
    void filterByInActiveMaps();
    void showAllItems();
    void sortByName();
    void sortByDate();
    void sortByDistance();
    void sortByStorage();
}

/*
 * Tags list entries by kind: getSymbolListItemType returns one of three type constants.
 */
package com.Allabex.Symbology;

public interface ISymbolListItem {

    int SYMBOL_SET_ITEM = 1;
    int SYMBOL_SET_ICON_ITEM = 2;
    int RECENTLY_USED_ICON_ITEM = 3;

    int getSymbolListItemType();
}

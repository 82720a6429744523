/*
 * Binds the toolbar row of the map list: an image button that opens a filter popup and a text
 * button that opens a sort popup. bind receives the item counts, the current sort and filter
 * options and a MapListToolbarListener. It restyles the filter button to show whether a filter is
 * active and labels the sort button with the current sort. The filter popup shows a count in every
 * title and checks the current option, and a tap in either popup becomes the matching listener
 * call. The holder stores only its context and two buttons; every other value arrives through
 * bind.
 */
package com.Allabex.MapList;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.Allabex.R;
import com.Allabex.UI.TintUtilities;

public class MapListToolbarViewHolder extends RecyclerView.ViewHolder
{
    private Context context;
    private ImageButton filterButton;
    private Button sortButton;

    public MapListToolbarViewHolder(View itemView, Context context)
    {
        super(itemView);
        this.context = context;
        filterButton = itemView.findViewById(R.id.filter_button);
        sortButton   = itemView.findViewById(R.id.sort_by_button);
    }

    /**
     * Called on every bind with fresh counts and options; both click listeners are replaced each
     * time, so the menus open with the values from the latest bind.
     */
    public void bind(int storeMapsCount, int importedMapsCount, int folderCount, int allMapsCount, int activeMapsCount, int inActiveMapsCount, int allCount, MapListRecyclerAdapter.ESortOption sortOption, MapListRecyclerAdapter.EFilterOption filterOption, MapListToolbarListener listener)
    {
        filterButton.setOnClickListener(v->showFilterMenu(storeMapsCount, importedMapsCount, folderCount,inActiveMapsCount,allMapsCount,activeMapsCount,allCount,filterOption,listener,v));
        // Any filter other than eAllItems marks the button selected on a translucent grey
        // background; eAllItems clears the background to transparent, since 0x0 is a zero-alpha
        // color.
        if (filterOption != MapListRecyclerAdapter.EFilterOption.eAllItems)
        {
            filterButton.setBackgroundColor(ContextCompat.getColor(context, R.color.AllabexMapsGreyTransparent2));
            filterButton.setSelected(true);
        }
        else
        {
            filterButton.setBackgroundColor(0x0);
            filterButton.setSelected(false);
        }

        sortButton.setOnClickListener(v->showSortMenu(listener,v));
        @StringRes int sortStringID;
        // Switching on sortOption throws NullPointerException if it is null; any enum value not
        // listed falls back to the name label.
        switch (sortOption)
        {
            case eDate:
                sortStringID = R.string.sort_by_date;
                break;
            case eDistance:
                sortStringID = R.string.sort_by_distance;
                break;
            case eName:
                sortStringID = R.string.sort_by_name;
                break;
            case eStorage:
                sortStringID = R.string.sort_by_storage;
                break;
            default:
                sortStringID = R.string.sort_by_name;
                break;
        }
        // The sort_by_s format string gets the chosen label as its argument; for eDistance that is
        // the sort_by_distance string.
        String buttonText = String.format(context.getString(R.string.sort_by_s),context.getString(sortStringID));
        sortButton.setText(buttonText);

        // Tints the down-arrow drawable in the secondary color and places it in the right slot,
        // after the button text.
        Drawable dArrow = TintUtilities.getDrawableInColor(R.drawable.down_arrow, R.color.AllabexMapsSecondary, context);
        sortButton.setCompoundDrawablesWithIntrinsicBounds(null, null, dArrow, null);
    }

    /**
     * Builds a new popup anchored at the tapped view on each call, titles every filter item with
     * its count, checks the current option, and shows it.
     */
    private void showFilterMenu(int storeMapsCount, int importedMapsCount, int folderCount, int allMapsCount, int activeMapsCount, int inActiveMapsCount, int allCount, MapListRecyclerAdapter.EFilterOption currentFilterOption, MapListToolbarListener listener, View anchor)
    {
        PopupMenu popupMenu = new PopupMenu(context,anchor);
        popupMenu.inflate(R.menu.map_list_filter_menu);

        Menu menu = popupMenu.getMenu();
        if (menu != null)
        {
            // Makes items in group 0 checkable with exclusive behaviour, so checking one item
            // clears any other check in that group.
            popupMenu.getMenu().setGroupCheckable(0, true, true);

            MenuItem storeMaps = menu.findItem(R.id.filter_store_maps);
            // Each title is its format string with the count filled in; a storeMapsCount of 5
            // fills 5 into filter_store_maps_d.
            storeMaps.setTitle(String.format(context.getString(R.string.filter_store_maps_d), storeMapsCount));

            MenuItem importedMaps = menu.findItem(R.id.filter_custom_maps);
            importedMaps.setTitle(String.format(context.getString(R.string.filter_custom_maps_d), importedMapsCount));

            MenuItem folders = menu.findItem(R.id.filter_folders);
            folders.setTitle(String.format(context.getString(R.string.filter_folders_d), folderCount));

            MenuItem allMaps = menu.findItem(R.id.filter_all_maps);
            allMaps.setTitle(String.format(context.getString(R.string.filter_all_maps_d), allMapsCount));

            MenuItem activeMaps = menu.findItem(R.id.filter_active_maps);
            activeMaps.setTitle(String.format(context.getString(R.string.filter_active_maps_d), activeMapsCount));

            MenuItem inActiveMaps = menu.findItem(R.id.filter_inactive_maps);
            inActiveMaps.setTitle(String.format(context.getString(R.string.filter_inactive_maps_d), inActiveMapsCount));

            MenuItem allMapItems = menu.findItem(R.id.filter_all);
            allMapItems.setTitle(String.format(context.getString(R.string.filter_all_items_d), allCount));

            // Maps the current filter option to its menu item; eAllItems and any unlisted value
            // check the "all items" entry.
            @IdRes int selectedID;
            switch (currentFilterOption)
            {
                case eAllMaps:
                    selectedID = allMaps.getItemId();
                    break;
                case eInActiveMaps:
                    selectedID = inActiveMaps.getItemId();
                    break;
                case eActiveMaps:
                    selectedID = activeMaps.getItemId();
                    break;
                case eImportedMaps:
                    selectedID = importedMaps.getItemId();
                    break;
                case eStoreMaps:
                    selectedID = storeMaps.getItemId();
                    break;
                case eFolders:
                    selectedID = folders.getItemId();
                    break;
                case eAllItems:
                default:
                    selectedID = allMapItems.getItemId();
                    break;
            }

            menu.findItem(selectedID).setChecked(true);
            popupMenu.show();
        }
        // Menu taps are routed to handleFilterSelection with the listener captured from bind.
        popupMenu.setOnMenuItemClickListener(menuItem -> handleFilterSelection(listener,menuItem));
    }

    /**
     * Static, so it works only from its arguments; each known filter item id calls its listener
     * method, and the clicked item is then checked.
     */
    private static boolean handleFilterSelection(MapListToolbarListener listener, MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.filter_custom_maps:
                listener.filterByImportedMaps();
                break;
            case R.id.filter_store_maps:
                listener.filterByMapStoreMaps();
                break;
            case R.id.filter_folders:
                listener.filterByFolders();
                break;
            case R.id.filter_active_maps:
                listener.filterByActiveMaps();
                break;
            case R.id.filter_inactive_maps:
                listener.filterByInActiveMaps();
                break;
            case R.id.filter_all_maps:
                listener.filterByMaps();
                break;
            // Any other id, including filter_all, shows all items.
            default:
                listener.showAllItems();
                break;
        }
        menuItem.setChecked(true);
        // Returning true marks the click as handled by this callback.
        return true;
    }

    /**
     * Unlike the filter menu, the sort menu has no counts and no checked item; it is inflated and
     * shown as is.
     */
    private void showSortMenu(MapListToolbarListener listener, View anchor)
    {
        PopupMenu popupMenu = new PopupMenu(context,anchor);
        popupMenu.inflate(R.menu.map_list_sort_menu);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(menuItem -> handleSortSelection(listener, menuItem));
    }
    
    /**
     * Ids outside the four sort items match no case and call nothing, yet the click still returns
     * true as handled.
     */
    private static boolean handleSortSelection(MapListToolbarListener listener, MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.sort_by_date:
                listener.sortByDate();
                break;
            case R.id.sort_by_distance:
                listener.sortByDistance();
                break;
            case R.id.sort_by_storage_used:
                listener.sortByStorage();
                break;
            case R.id.sort_by_name:
                listener.sortByName();
                break;
        }
        return true;
    }
}

/*
 * Builds and shows the symbol picker list: a flat list of symbol-set headers, each followed by its
 * icons, with a "recently used" group at the top. refreshItems rebuilds the list from the model
 * and applies filterText, and the RecyclerView callbacks then map each entry to a header or icon
 * holder by its item type. listMode chooses between list and grid layouts for icon rows. Selection
 * state comes from selectionSupport by position, and a non-null actionMode limits which icons stay
 * enabled. Any change to filterText or actionMode only shows once refreshItems or a rebind runs.
 */
package com.Allabex.Symbology;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.Model.RecentlyUsedIcon;
import com.Allabex.Model.SymbolSet;
import com.Allabex.Model.SymbolSetIcon;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.RecyclerViewSelectionSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SelectSymbolRecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Maximum number of recently used icons requested for the top group.
     */
    private static final Long recentIconLimit = 10L;
    /**
     * Flat display order: a header entry, then the icons that passed the filter, then the next
     * header, and so on.
     */
    private List<ISymbolListItem> items = new ArrayList<>();
    RecyclerViewSelectionSupport selectionSupport = null;
    private Context context = null;
    private int currentSelectedId;
    private ClickableViewHolder.ViewClickedCallback clickCallback;

    /**
     * Substring filter applied by refreshItems. Assigning it alone does not change the list.
     * Because containsIgnoreCase treats an empty search string as contained, the default empty
     * filter keeps every named icon.
     */
    String filterText = "";
    boolean listMode = true;
    private SymbolSet importedSet = null;

    /**
     * Non-null while a multi-select action mode is running. onBindViewHolder reads it to disable
     * icons that cannot be selected.
     */
    ActionMode actionMode = null;

    SelectSymbolRecyclerListAdapter(Context context,
                                    int currentSelectedId,
                                    RecyclerViewSelectionSupport selectionSupport,
                                    ClickableViewHolder.ViewClickedCallback clickCallback, boolean listMode)
    {
        super();
        this.clickCallback = clickCallback;
        this.context = context;
        this.currentSelectedId = currentSelectedId;
        this.selectionSupport = selectionSupport;
        this.listMode = listMode;
        // Fetched before refreshItems so that onBindViewHolder can compare each icon's set id
        // against the imported set.
        importedSet = SymbolSet.getImportedIconsSet();
        // Runs last because AddRecentlyUsedIcons needs context to be assigned already, for the
        // header string.
        refreshItems();
    }

    /**
     * Headers use the same layout in both modes. Only icon rows switch between the list and grid
     * holder. An unknown view type gets null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // view type 1 is a symbol set header, 2 and 3 are icons
        if (listMode)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == ISymbolListItem.SYMBOL_SET_ITEM)
            {
                View view = inflater.inflate(R.layout.select_symbol_set_item, parent, false);
                return new SelectSymbolSetItemViewHolder(view);
            } else if (viewType == ISymbolListItem.SYMBOL_SET_ICON_ITEM || viewType == ISymbolListItem.RECENTLY_USED_ICON_ITEM)
            {
                View view = inflater.inflate(R.layout.select_symbol_icon_item, parent, false);
                return new SelectSymbolIconItemViewHolder(view, clickCallback);
            } else
            {
                return null;
            }
        } else
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == ISymbolListItem.SYMBOL_SET_ITEM)
            {
                View view = inflater.inflate(R.layout.select_symbol_set_item, parent, false);
                return new SelectSymbolSetItemViewHolder(view);
            } else if (viewType == ISymbolListItem.SYMBOL_SET_ICON_ITEM || viewType == ISymbolListItem.RECENTLY_USED_ICON_ITEM)
            {
                View view = inflater.inflate(R.layout.select_symbol_icon_grid_item, parent, false);
                return new SelectSymbolIconItemGridViewHolder(view, clickCallback);
            } else
            {
                return null;
            }
        }
    }

    /**
     * Both branches apply the same rules, differing only in the icon holder class. Only
     * non-built-in icons from the imported set stay long-clickable and show the selection state.
     * Every other set icon is unselected and becomes disabled while an action mode is active.
     * Recently used icons are always enabled but never long-clickable, and headers are always
     * disabled.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {

        if (listMode)
        {
            ISymbolListItem item = items.get(position);

            boolean selected = selectionSupport.isItemSelected(position);

            boolean actionModeActive = (actionMode != null);

            if (holder instanceof SelectSymbolIconItemViewHolder)
            {
                SelectSymbolIconItemViewHolder iconHolder = (SelectSymbolIconItemViewHolder) holder;
                if (item instanceof SymbolSetIcon)
                {
                    SymbolSetIcon symbolSetIcon = (SymbolSetIcon) item;
                    iconHolder.bind(symbolSetIcon.placemarkIcon, this.currentSelectedId);
                    // A SymbolSetIcon that reports any other item type is bound but disabled.
                    if (item.getSymbolListItemType() == ISymbolListItem.SYMBOL_SET_ICON_ITEM)
                    {
                        iconHolder.itemView.setEnabled(true);
                        boolean isImportedIconsSet = symbolSetIcon.symbolSet.id.equals(importedSet.id);
                        if (!symbolSetIcon.placemarkIcon.isBuiltIn && isImportedIconsSet)
                        {
                            iconHolder.itemView.setLongClickable(true);
                            iconHolder.itemView.setSelected(selected);
                            iconHolder.itemView.setEnabled(true);
                        } else
                        {
                            iconHolder.itemView.setLongClickable(false);
                            iconHolder.itemView.setSelected(false);
                            iconHolder.itemView.setEnabled(!actionModeActive);
                        }
                    } else
                    {
                        iconHolder.itemView.setEnabled(false);
                    }
                } else if (item instanceof RecentlyUsedIcon)
                {
                    RecentlyUsedIcon recentlyUsedIcon = (RecentlyUsedIcon) item;
                    iconHolder.bind(recentlyUsedIcon.placemarkIcon,this.currentSelectedId);
                    iconHolder.itemView.setEnabled(true);
                    iconHolder.itemView.setLongClickable(false);
                }
            } else if (holder instanceof SelectSymbolSetItemViewHolder)
            {
                SelectSymbolSetItemViewHolder setItemHolder = (SelectSymbolSetItemViewHolder) holder;
                setItemHolder.bind((SymbolSet) item);
                setItemHolder.itemView.setEnabled(false);
            }
        } else
        {
            ISymbolListItem item = items.get(position);

            boolean selected = selectionSupport.isItemSelected(position);

            boolean actionModeActive = (actionMode != null);

            if (holder instanceof SelectSymbolIconItemGridViewHolder)
            {
                SelectSymbolIconItemGridViewHolder iconHolder = (SelectSymbolIconItemGridViewHolder) holder;
                if (item instanceof SymbolSetIcon)
                {
                    SymbolSetIcon symbolSetIcon = (SymbolSetIcon) item;
                    iconHolder.bind(symbolSetIcon.placemarkIcon, this.currentSelectedId);
                    if (item.getSymbolListItemType() == ISymbolListItem.SYMBOL_SET_ICON_ITEM)
                    {
                        iconHolder.itemView.setEnabled(true);
                        boolean isImportedIconsSet = symbolSetIcon.symbolSet.id.equals(importedSet.id);
                        if (!symbolSetIcon.placemarkIcon.isBuiltIn && isImportedIconsSet)
                        {
                            iconHolder.itemView.setLongClickable(true);
                            iconHolder.itemView.setSelected(selected);
                            iconHolder.itemView.setEnabled(true);
                        } else
                        {
                            iconHolder.itemView.setLongClickable(false);
                            iconHolder.itemView.setSelected(false);
                            iconHolder.itemView.setEnabled(!actionModeActive);
                        }
                    } else
                    {
                        iconHolder.itemView.setEnabled(false);
                    }
                } else if (item instanceof RecentlyUsedIcon)
                {
                    RecentlyUsedIcon recentlyUsedIcon = (RecentlyUsedIcon) item;
                    iconHolder.bind(recentlyUsedIcon.placemarkIcon,this.currentSelectedId);
                    iconHolder.itemView.setEnabled(true);
                    iconHolder.itemView.setLongClickable(false);
                }
            } else if (holder instanceof SelectSymbolSetItemViewHolder)
            {

                SelectSymbolSetItemViewHolder setItemHolder = (SelectSymbolSetItemViewHolder) holder;
                setItemHolder.bind((SymbolSet) item);
                setItemHolder.itemView.setEnabled(false);
            }
        }
    }

    /**
     * Returns the item's own type constant, which onCreateViewHolder matches against to choose a
     * layout.
     */
    @Override
    public int getItemViewType(int position)
    {
        return items.get(position).getSymbolListItemType();
    }

    @Override
    public int getItemCount() { return items.size(); }

    public ISymbolListItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Rebuilds the whole list: it clears it, adds the recently used group first, then one header
     * per set followed by its visible icons sorted by name that match filterText. Example: a set
     * with three icons where only one matches adds two entries, and a set where none match adds
     * none. It finishes with notifyDataSetChanged, so the view redraws in full.
     */
    final void refreshItems() {
        items.clear();
        List<SymbolSet> allSets = SymbolSet.getAllSets(true);

        AddRecentlyUsedIcons();

        if (allSets != null) {
            for (SymbolSet set : allSets) {
                List<SymbolSetIcon> icons = SymbolSetIcon.SortByIconName(SymbolSetIcon.getIconsForSetId(set.id));
                boolean setIsEmpty = true;
                items.add(set);
                if (icons != null) {
                    for (SymbolSetIcon icon : icons) {
                        if (icon.visible && matchesFilter(icon.placemarkIcon.name, filterText)) {
                            items.add(icon);
                            setIsEmpty = false;
                        }
                    }
                }

                // Drops the heading so that a set with no matching icons leaves no empty header
                // behind.
                if (setIsEmpty) {
                    //if the list of icons is empty, remove the heading
                    items.remove(set);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a synthetic built-in header with the localized "recently used" title, followed by up to
     * recentIconLimit icons that match the filter. Nothing is added when the model returns null or
     * an empty list.
     */
    private void AddRecentlyUsedIcons() {

        List<RecentlyUsedIcon> recentlyUsed = RecentlyUsedIcon.getMostRecentIcons(SelectSymbolRecyclerListAdapter.recentIconLimit);
        if ( recentlyUsed != null && recentlyUsed.size() > 0) {
            boolean setIsEmpty = true;
            SymbolSet set = new SymbolSet(null);
            set.isBuiltIn = true;
            set.name = context.getString(R.string.recently_used_icons);
            items.add(set);
            for (RecentlyUsedIcon icon : recentlyUsed)
            {
                // Refreshed before filtering so the name being matched is the icon's current name.
                icon.placemarkIcon.refresh();
                if (matchesFilter(icon.placemarkIcon.name, filterText)) {
                    items.add(icon);
                    setIsEmpty = false;
                }
            }
            //if the list of icons is empty, remove the heading
            if (setIsEmpty) {
                items.remove(set);
            }
        }
    }


    /**
     * Strips accents from both strings and then checks for a case-insensitive substring. Example:
     * filter "Cafe" matches the name "Le Café" because it becomes "Le Cafe". A null name gives
     * false, so that icon is excluded.
     */
    private static boolean matchesFilter(String iconName, String filter) {
        String iconNameWithoutDiacritics    = StringUtils.stripAccents(iconName);
        String filterWithoutDiacritics      = StringUtils.stripAccents(filter);

        return StringUtils.containsIgnoreCase(iconNameWithoutDiacritics, filterWithoutDiacritics);
    }
}

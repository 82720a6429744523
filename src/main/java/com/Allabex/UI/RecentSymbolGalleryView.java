/*
 * Shows a horizontal strip whose first cell opens the symbol library and whose other cells show
 * recently used placemark icons, with one icon highlighted as selected. The outer view holds the
 * selected icon and the layer default icon. The inner adapter builds its list from
 * RecentlyUsedIcon and reads both fields when it fills and draws cells. Callers must set the layer
 * default icon before the first setSelectedIcon call, because that call builds the adapter and its
 * refresh compares each entry against the default's id. A click on cell 0 starts the library
 * activity for a result; other clicks move the highlight and are passed on to any registered
 * listener.
 */
package com.Allabex.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Allabex.Features.EditFeatureUI.EditFeatureFragment;
import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.Model.RecentlyUsedIcon;
import com.Allabex.R;
import com.Allabex.Symbology.SelectSymbolActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that contains a gallery view with symbols that are highlighted as being "recently used"
 * Contains a gallery view (See HorizontalScrollingGalleryView) with the additional support of highlighting an item that
 * is marked as the 'selectedIcon' icon.
 */
public class RecentSymbolGalleryView extends HorizontalScrollingGalleryView {

    /**
     * Icon drawn with the highlight background; cells compare against it by id, not by reference.
     */
    private PlacemarkIcon selectedIcon;
    /**
     * Icon that refreshItems keeps in the list, inserted right after the library cell when the
     * recent icons lack it.
     */
    private PlacemarkIcon layerDefaultIcon;

    public RecentSymbolGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecentSymbolGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * The layer's default icon, which is the icon which will be used when creating new markup.
     * @param icon The layer's default icon.
     */
    public void setLayerDefaultIcon(PlacemarkIcon icon){
        // Compared against the old default before it is overwritten, so a selection that followed
        // the default moves to the new one.
        if(selectedIcon != null &&
                selectedIcon.id == layerDefaultIcon.id){
            // If the current selected icon, is the default icon for the layer,
            // then update the selected icon to reflect the new default icon for the layer.
            selectedIcon = icon;
        }
        layerDefaultIcon = icon;
    }

    /**
     * Stays null until the first setSelectedIcon call; moveToFrontOfList does nothing until then,
     * and refreshList needs it set.
     */
    private RecentSymbolGalleryRecyclerAdapter adapter = null;

    /**
     * Sets the selected icon to be highlighted.
     * @param icon The icon to highlight.
     */
    public void setSelectedIcon(PlacemarkIcon icon){
        // Only the first call builds the adapter. Later calls swap the highlighted icon and
        // redraw the list.
        selectedIcon = icon;
        // The adapter's constructor calls refreshItems, so a fresh adapter already has its list
        // and needs no notify.
        if(adapter == null) {
            adapter = new RecentSymbolGalleryRecyclerAdapter(this);
            // If the recycler view is not there yet, the adapter is kept but this method never
            // attaches it.
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the icon to index 1, just behind the library cell, and adds it if it is not listed
     * yet.
     */
    public void moveToFrontOfList(PlacemarkIcon icon){
        if(adapter != null){
            adapter.moveToFrontOfGallery(icon);
        }
    }

    @Override
    public void onItemClicked(int position, View viewThatWasClicked){
        // Index 0 always holds the library button rather than an icon.
        if(position == 0){
            // Starting an activity for a result needs an Activity; with any other context the tap
            // does nothing.
            if(getContext() instanceof Activity){
                Activity activity = (Activity) getContext();
                Intent intent = new Intent(activity, SelectSymbolActivity.class);
                activity.startActivityForResult(intent, EditFeatureFragment.GET_PLACEMARK_ICON_REQUEST_CODE);
            }
        }else {
            // The highlight follows the tap at once, and the full redraw clears the highlight from
            // the previously selected cell.
            selectedIcon = adapter.getItem(position);
            adapter.notifyDataSetChanged();

            if(itemClickedListener != null){
                itemClickedListener.onItemClicked(position, viewThatWasClicked);
            }
        }
    }


    /**
     * Reloads recent icons and assumes setSelectedIcon has already built the adapter.
     */
    public void refreshList(){
        adapter.refreshItems();
    }

    public PlacemarkIcon getSelectedIcon(){
        return selectedIcon;
    }

    @Override
    public boolean onItemLongClicked(int position, View viewThatWasLongClicked) {
        // Returning true consumes the long press so no further handling runs; the gallery takes no
        // action on it.
        return true;
    }

    class RecentSymbolGalleryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Index 0 always holds null as the placeholder for the library button; every later entry
         * is an icon.
         */
        List<RecentlyUsedIcon> items = new ArrayList<>();
        private ClickableViewHolder.ViewClickedCallback callback;

        RecentSymbolGalleryRecyclerAdapter(ClickableViewHolder.ViewClickedCallback callback){
            this.callback = callback;

            refreshItems();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.horizontal_scrolling_gallery_view_item, parent, false);

            ClickableViewHolder viewHolder = null;
            if(TYPE_ITEM == viewType) {
                viewHolder = new SymbolItemViewHolder(item, callback);
            }
            else if(TYPE_OPEN_SYMBOL_LIBRARY == viewType){
                viewHolder = new OpenSelectSymbolViewHolder(item, callback);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            RecentlyUsedIcon recentlyUsedIcon = items.get(position);
            // Ids are compared, so a freshly loaded copy of the selected icon still shows
            // highlighted.
            boolean selected = recentlyUsedIcon != null && recentlyUsedIcon.placemarkIcon.id == selectedIcon.id;
            if(recentlyUsedIcon != null){
                ((SymbolItemViewHolder)holder).bind(recentlyUsedIcon, selected);
            }else if(position == 0){
                OpenSelectSymbolViewHolder viewHolder = ((OpenSelectSymbolViewHolder) holder);
                if (recentlyUsedIcon == null) {
                    Drawable drawable = TintUtilities.getDrawableInColor(R.drawable.more, R.color.AllabexMapsAccent, getContext());
                    viewHolder.imageView.setImageDrawable(drawable);
                    viewHolder.imageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.AllabexMapsGreyTransparent2));
                }
            }
        }

        @Override
        public int getItemCount() {
            // return the size of the item list
            return items.size();
        }

        /*
          Get the list of recent symbols from RecentlyUsedIcon
         */
        public void refreshItems(){
            items.clear();
            items.add(null);// For the add icon button.
            // Asks for the ten most recent icons and adds them after the placeholder.
            items.addAll(RecentlyUsedIcon.getMostRecentIcons((long)10));

            boolean defaultIconFound = false;
            for(RecentlyUsedIcon icon : items){
                if(icon != null){
                    // Each icon is refreshed before its id is read or its bitmap is drawn.
                    icon.placemarkIcon.refresh();
                    if(icon.placemarkIcon.id == layerDefaultIcon.id){
                        defaultIconFound = true;
                    }
                }
            }

            // Example: with ten recent icons returned and the default absent, the list becomes the
            // placeholder, then the default, then the ten, which makes twelve entries in all.
            if(!defaultIconFound){
                this.items.add(1, new RecentlyUsedIcon(layerDefaultIcon));
            }

            notifyDataSetChanged();
        }

        /**
         * Index 0 holds null, so this must only be called for positions of 1 or more, as
         * onItemClicked does.
         */
        public PlacemarkIcon getItem(int index){
            return items.get(index).placemarkIcon;
        }

        public void moveToFrontOfGallery(PlacemarkIcon icon){
            boolean foundInList = false;

            // The list changes inside the for-each, but the break right after ends the loop before
            // the iterator steps over the changed list.
            for(RecentlyUsedIcon item : items){
                if(item != null && item.placemarkIcon.id == icon.id){
                    int index = items.indexOf(item);
                    // Example: with [null, A, B, C] and C moved, removing at 3 and inserting at 1
                    // gives [null, C, A, B]; the icon is matched by id.
                    items.remove(index);
                    items.add(1, item);

                    foundInList = true;
                    break;
                }
            }

            if(!foundInList){
                // An icon not yet listed is inserted at index 1 without removing any other entry,
                // so the list grows by one.
                items.add(1, new RecentlyUsedIcon(icon));
            }

            notifyDataSetChanged();
        }

        private static final int TYPE_OPEN_SYMBOL_LIBRARY = 1;
        private static final int TYPE_ITEM = 2;

        @Override
        public int getItemViewType(int position) {
            // The library button has its own view type so that onCreateViewHolder builds the
            // matching holder class for it.
            return (position == 0) ? TYPE_OPEN_SYMBOL_LIBRARY : TYPE_ITEM;
        }
    }

    class SymbolItemViewHolder extends ClickableViewHolder{

        ImageView imageView;

        SymbolItemViewHolder(View itemView, ViewClickedCallback callback) {
            super(itemView, callback);

            this.imageView = (ImageView) itemView.findViewById(R.id.image);
            // Padding is in pixels and insets the icon inside its highlight background.
            this.imageView.setPadding(16,16,16,16);
            itemView.setEnabled(true);
        }

        public void bind(RecentlyUsedIcon recentlyUsedIcon, boolean selected){

            // A new bitmap is created on every bind.
            imageView.setImageBitmap(recentlyUsedIcon.placemarkIcon.createBitmap());

            if(selected){
                imageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.AllabexMapsAccentTransparent));
            }else{
                // Clearing to transparent matters because holders are recycled and may still carry
                // an earlier highlight.
                imageView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
    class OpenSelectSymbolViewHolder extends ClickableViewHolder{

        ImageView imageView;

        OpenSelectSymbolViewHolder(View itemView, ViewClickedCallback callback) {
            super(itemView, callback);

            this.imageView = (ImageView) itemView.findViewById(R.id.image);
        }
    }

}

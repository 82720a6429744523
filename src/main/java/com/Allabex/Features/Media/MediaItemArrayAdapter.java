/*
 * Binds each MediaItem to a list row showing its thumbnail, its file name without extension and a
 * checkbox. The checkbox mirrors the ListView's checked positions, and its listener writes changes
 * back into the list owned by MediaItemListActivity. The context passed to the constructor must
 * therefore be that activity, and the parent view must be a ListView.
 */
package com.Allabex.Features.Media;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Allabex.Model.MediaItem;
import com.Allabex.R;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * ArrayAdapter that displays a list of media items.
 * Items are displayed with thumbnail and name
 */
class MediaItemArrayAdapter extends ArrayAdapter<MediaItem> {
    /**
     * Kept for inflating rows and for the cast in MediaItemCheckedListener.
     */
    private Context context = null;
    private int layoutResource = 0;

    public MediaItemArrayAdapter(Context context, int resource, List<MediaItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.layoutResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // Recycled rows are reused; a new row is inflated only when none is offered.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = layoutInflater.inflate(layoutResource, null);
        }

        MediaItem mediaItem = getItem(position);
        ImageView thumbnailImageView = (ImageView)rowView.findViewById(R.id.thumbnail);
        TextView nameTextView = (TextView)rowView.findViewById(R.id.media_item_name);
        CheckBox checkBoxView = (CheckBox)rowView.findViewById(R.id.checkbox);

        if(thumbnailImageView != null){
            Bitmap bgThumbnail = mediaItem.getThumbnail();
            thumbnailImageView.setImageBitmap(bgThumbnail);
        }
        if (nameTextView != null) {
            nameTextView.setText(FilenameUtils.getBaseName(mediaItem.name));
        }

        if (checkBoxView != null) {
            // The listener is replaced before setChecked, so a recycled row reports changes for
            // its new position rather than the one it showed before.
            checkBoxView.setOnCheckedChangeListener(new MediaItemCheckedListener(position));
            // parent is cast to ListView, so this adapter only works attached to a ListView.
            checkBoxView.setChecked(((ListView)parent).isItemChecked(position));
        }

        return rowView;
    }

    /**
     * convenience class to encapsulate a listener for 'check' box changes
     */
    class MediaItemCheckedListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Row position captured when the row was bound; rebinding the row attaches a new listener.
         */
        int position;

        public MediaItemCheckedListener(int pos) {
            super();
            this.position = pos;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Casting the context ties this adapter to MediaItemListActivity.
            MediaItemListActivity activity = (MediaItemListActivity) context;
            activity.getListView().setItemChecked(this.position, isChecked);
        }
    }
}

package com.Allabex.ImportMap.Dropbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.FileUtils;
import com.dropbox.core.v2.files.FileMetadata;

/**
 *  ViewHolder used by {@link DropboxFileListRecyclerAdapter} when an item is
 *  a file.
 */

class DropboxFileItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private TextView nameView;
    private TextView sizeView;
    private ImageView typeView;
    private FileMetadata entry;
    private DropboxFileItemClickedListener listener;

    /**
     * itemView must hold the entry name, size and type views. A click anywhere on the row goes to
     * listener.
     */
    DropboxFileItemViewHolder(View itemView, DropboxFileItemClickedListener listener, Context context) {

        super(itemView);
        this.context = context;
        this.listener = listener;
        nameView = (TextView) itemView.findViewById(R.id.dropbox_entry_name);
        sizeView = (TextView) itemView.findViewById(R.id.dropbox_entry_size);
        typeView = (ImageView) itemView.findViewById(R.id.dropbox_entry_type);

        //Clicks on the whole item are forwarded to the listener
        itemView.setOnClickListener(this);
    }

    /**
     * The name and size views may be missing from the layout and are skipped when null. The type
     * icon is always set.
     */
    public void bind(FileMetadata entry) {

        this.entry = entry;
        if (nameView != null) {
            nameView.setText(entry.getName());
        }

        if(sizeView != null) {
            String sizeString = FileUtils.getFileSizeString(entry.getSize());
            sizeView.setText(sizeString);
        }
        typeView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.file_large , context));
    }

    @Override
    public void onClick(View v) {
        // Passes the entry from the latest bind, so the listener gets whatever row this holder
        // currently shows.
        listener.OnDropboxFileClicked(entry);
    }

    //The item view holder sends the file that was clicked back to the recycler view through a listener
    interface DropboxFileItemClickedListener {
        void OnDropboxFileClicked(FileMetadata entry);
    }
}

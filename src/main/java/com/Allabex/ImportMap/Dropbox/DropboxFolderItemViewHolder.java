/*
 * Binds one Dropbox folder entry to a list row. The constructor finds the name and icon views and
 * registers the holder as the row's click listener. bind stores the entry and fills those views,
 * and onClick passes the last bound entry to the listener given at construction. Until bind has
 * run, entry is null, so a click before binding reports null.
 */
package com.Allabex.ImportMap.Dropbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.UI.TintUtilities;
import com.dropbox.core.v2.files.FolderMetadata;

/**
 * Row views are looked up once in the constructor and reused each time the row is bound to a
 * different entry.
 */
class DropboxFolderItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView nameView;
    private ImageView iconView;
    private FolderMetadata entry;
    private DropboxFolderItemClickedListener listener;
    private Context context;

    interface DropboxFolderItemClickedListener {
        void OnDropboxFolderClicked(FolderMetadata entry);
    }

    DropboxFolderItemViewHolder(View itemView, DropboxFolderItemClickedListener listener, Context context) {
        super(itemView);
        this.context = context;
        this.listener = listener;
        nameView = (TextView) itemView.findViewById(R.id.dropbox_folder_name);
        iconView = (ImageView) itemView.findViewById(R.id.dropbox_entry_type);
        itemView.setOnClickListener(this);
    }

    public void bind(FolderMetadata entry){
        this.entry = entry;
        // The name is set only when the layout supplied a name view.
        if (nameView != null) {
            nameView.setText(entry.getName());
        }
        // The label is read from resources on every bind, so the match follows the current locale.
        String parentDirectoryString = context.getString(R.string.parent_directory);
        // The up arrow is used only when entry.getId() matches the localized parent-directory label,
        // ignoring case. Every other entry gets the folder icon.
        if(entry.getId().equalsIgnoreCase(parentDirectoryString)) {
            iconView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.up_arrow_large, context));
        } else{
            iconView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.folder_large, context));
        }
    }

    @Override
    public void onClick(View v) {
        // Reports whichever entry this row last showed, because recycled rows are rebound rather
        // than rebuilt.
        listener.OnDropboxFolderClicked(entry);
    }

}

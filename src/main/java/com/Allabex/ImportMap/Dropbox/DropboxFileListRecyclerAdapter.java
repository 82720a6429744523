package com.Allabex.ImportMap.Dropbox;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.R;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Populates the list of files and folders and updates the item view holders when files/folders are clicked.
 * Displays nothing by default since this list relies on the implementing fragment calling item related commands.
 */

class DropboxFileListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Clicks from the holders go straight to these listeners. The adapter only holds and orders
     * the items.
     */
    private DropboxFileItemViewHolder.DropboxFileItemClickedListener fileListener;
    private DropboxFolderItemViewHolder.DropboxFolderItemClickedListener folderListener;

    /**
     * The list of files and folders to display in the recycler view list.
     */
    private List<Metadata> items = new ArrayList<>();

    DropboxFileListRecyclerAdapter(
            DropboxFileItemViewHolder.DropboxFileItemClickedListener fileListener,
            DropboxFolderItemViewHolder.DropboxFolderItemClickedListener folderListener) {
        this.fileListener = fileListener;
        this.folderListener = folderListener;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Metadata entry = items.get(position);
        if(entry instanceof FolderMetadata) {
            return 1; //When an item is a metadata folder, we use the folder item view
        }

        return 2; //When an item is something else, we must have a file so assume it will be using file item view.
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 1 builds a folder holder and anything else a file holder. The holder must match the
        // cast in onBindViewHolder.
        if(viewType == 1) {
                {
                    View itemView = inflater.inflate(R.layout.dropbox_folder_item_view, parent, false);
                    return new DropboxFolderItemViewHolder(itemView, folderListener, parent.getContext());
                }
        }
        else {
                {
                    View itemView = inflater.inflate(R.layout.dropbox_file_item_view, parent, false);
                    return new DropboxFileItemViewHolder(itemView, fileListener, parent.getContext());
                }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        Metadata entry = items.get(position);
        if(entry instanceof FolderMetadata) {
            //When an item is a metadata folder, we use the folder item view
            FolderMetadata metadata = (FolderMetadata) entry;
            DropboxFolderItemViewHolder vh = (DropboxFolderItemViewHolder) holder;
            vh.bind(metadata);
        }
        else {
            //When an item is not a folder, we use the file item view
            FileMetadata file = (FileMetadata) entry;
            // Every item must be a k or an i. Anything else fails the cast above.
            DropboxFileItemViewHolder vh = (DropboxFileItemViewHolder) holder;
            vh.bind(file);
        }
    }

    /**
     * Updates the list of files and folders and reloads the view
     * @param entries the list of entries (files and folders) to add to the list
     * @param parentDirectory the parent folder item, placed at the front of the list
     */
    public void updateList(List<Metadata> entries, Metadata parentDirectory)
    {
        // The caller's list is sorted in place. The '..' entry is added after sorting so it always
        // stays first.
        items.clear();

        // Sort the list based on name.
        Collections.sort(entries, new DropboxFileListComparator());

        // Add the '..' to the beginning.
        if(parentDirectory != null) {
            items.add(0, parentDirectory);
        }
        items.addAll(entries);
        notifyDataSetChanged();
    }

    class DropboxFileListComparator implements Comparator<Metadata> {

        @Override
        public int compare(Metadata file1, Metadata file2) {

            // A null entry counts as equal to anything, so it keeps no fixed place in the order.
            if (file1 == null || file2 == null) {
                return 0;
            }

            // Names are compared ignoring case, so "b.tif" sorts after "A.pdf". getName() must not
            // return null.
            String firstFileName = file1.getName();
            String secondFileName = file2.getName();

            return firstFileName.compareToIgnoreCase(secondFileName);
        }
    }

}

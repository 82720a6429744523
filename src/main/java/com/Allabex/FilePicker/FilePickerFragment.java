/*
 * Builds its listing in showDirectory. The entries that pass the host's file filter are sorted,
 * folders first and then by name, and given to the adapter along with the parent folder when the
 * parent can be listed. onViewCreated takes the filter from the host FilePickerActivity and starts
 * in the last browsed directory, or else in the primary storage. A tap goes from
 * FileItemViewHolder to onEntryClicked, which opens a folder or returns a file. getStorageRoots
 * backs the storage menu items, and in folder mode the select item returns currentDirectory.
 */
package com.Allabex.FilePicker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the folders and files of one directory of the device storage. A tap on a folder opens it,
 * the first row goes up to the parent folder, and a tap on a file returns it to the host
 * FilePickerActivity's caller. In folder mode the shown folder is chosen with the select item of
 * the options menu.
 */
public class FilePickerFragment extends Fragment {

    /**
     * What the secondary storage (an SD card) is offered for. READ lists the whole card; WRITE
     * lists the app's own folder on the card, the only place there that the app may write to.
     */
    public enum ESecondaryStorageType {
        READ,
        WRITE
    }

    private static final int MENU_SELECT_FOLDER = 1;
    /**
     * Storage menu items get ids 100, 101 and so on, one per root in getStorageRoots order.
     * onOptionsItemSelected subtracts this base to get the root index back.
     */
    private static final int MENU_STORAGE_ROOT = 100;

    /**
     * Key of the result extra that holds the Uri of the chosen file.
     */
    public String mUriExtraKey = "URI";

    private boolean folderMode = false;
    /**
     * READ unless the host sets otherwise, so by default the whole card is listed.
     */
    private ESecondaryStorageType secondaryStorageType = ESecondaryStorageType.READ;

    private File currentDirectory = null;
    private FileFilter fileFilter = null;

    private RecyclerView recyclerView = null;
    private TextView currentPathView = null;
    private TextView emptyView = null;
    /**
     * Created once with the fragment and reused each time a view is built, so showDirectory can
     * always hand it entries.
     */
    private final FileListAdapter adapter = new FileListAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_picker_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FilePickerActivity activity = (FilePickerActivity) getActivity();
        // The filter is fetched once per view and then used for every directory shown.
        fileFilter = activity.setFileFilter();

        currentPathView = (TextView) view.findViewById(R.id.file_picker_current_path);
        emptyView = (TextView) view.findViewById(R.id.file_picker_empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.file_picker_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // Start in the directory that was browsed last, when it is still there.
        File startDirectory = null;
        String lastUsedDirectory = activity.getLastUsedDirectory();
        if (lastUsedDirectory != null && !lastUsedDirectory.isEmpty()) {
            File lastDirectory = new File(lastUsedDirectory);
            if (lastDirectory.isDirectory()) {
                startDirectory = lastDirectory;
            }
        }
        if (startDirectory == null) {
            // Index 0 is always the primary storage, so this get never runs on an empty list.
            startDirectory = getStorageRoots().get(0);
        }
        showDirectory(startDirectory);
    }

    void setFolderMode(boolean folderMode) {
        this.folderMode = folderMode;
    }

    void setSecondaryStorageType(ESecondaryStorageType secondaryStorageType) {
        this.secondaryStorageType = secondaryStorageType;
        Activity activity = getActivity();
        if (activity != null) {
            // The menu is rebuilt because the storage items depend on the type. Before the
            // fragment is attached there is no menu to rebuild.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * @return the directory being shown, or null before the list is set up.
     */
    public File getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Reads the shown directory again.
     */
    void refresh() {
        // Before onViewCreated there is no directory yet, so a call then does nothing.
        if (currentDirectory != null) {
            showDirectory(currentDirectory);
        }
    }

    /**
     * The primary storage first, then each secondary storage: the whole card for READ, the app's
     * own folder on the card for WRITE.
     */
    List<File> getStorageRoots() {
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());

        Context context = getActivity();
        if (context != null) {
            File[] appDirectories = ContextCompat.getExternalFilesDirs(context, null);
            // Entry 0 of getExternalFilesDirs is the primary storage's app folder and is skipped.
            // Each later entry belongs to a secondary volume and can be null when that volume
            // isn't available.
            for (int i = 1; i < appDirectories.length; i++) {
                File appDirectory = appDirectories[i];
                if (appDirectory == null) {
                    continue;
                }
                File root = appDirectory;
                if (secondaryStorageType == ESecondaryStorageType.READ) {
                    String path = appDirectory.getAbsolutePath();
                    // Example: /storage/XXXX/Android/data/<package>/files becomes /storage/XXXX,
                    // the root of the card. A path without that segment, or one that starts with
                    // it (index 0), is kept as it is.
                    int appDataIndex = path.indexOf("/Android/data/");
                    if (appDataIndex > 0) {
                        root = new File(path.substring(0, appDataIndex));
                    }
                } else if (!appDirectory.exists()) {
                    // For WRITE the app folder is created when it is missing, so it can be listed.
                    // The result of mkdirs is not checked.
                    appDirectory.mkdirs();
                }
                roots.add(root);
            }
        }
        return roots;
    }

    void showDirectory(File directory) {
        // Set first, so that refresh, returnFile and the select item all act on this directory.
        currentDirectory = directory;

        List<File> entries = new ArrayList<>();
        // listFiles returns null when the directory can't be read, for example before permission
        // is granted. That case shows as an empty list.
        File[] files = directory.listFiles(fileFilter);
        if (files != null) {
            entries.addAll(Arrays.asList(files));
        }
        // Folders first, then by name ignoring case.
        Collections.sort(entries, (first, second) -> {
            if (first.isDirectory() != second.isDirectory()) {
                return first.isDirectory() ? -1 : 1;
            }
            return first.getName().compareToIgnoreCase(second.getName());
        });

        File parent = directory.getParentFile();
        // The parent row is offered only when the parent can be listed.
        if (parent == null || !parent.canRead() || parent.listFiles() == null) {
            parent = null;
        }
        adapter.setEntries(parent, entries);

        if (currentPathView != null) {
            currentPathView.setText(directory.getAbsolutePath());
        }
        if (emptyView != null) {
            // The empty message depends only on the entries, so it also shows when the parent row
            // is present.
            emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (recyclerView != null) {
            // Every newly shown directory starts at the top of the list, not at the previous
            // scroll position.
            recyclerView.scrollToPosition(0);
        }
    }

    private void onEntryClicked(File entry) {
        // Folders open in place; any other entry ends the picker with that file.
        if (entry.isDirectory()) {
            showDirectory(entry);
        } else {
            returnFile(entry);
        }
    }

    private void returnFile(File file) {
        FilePickerActivity activity = (FilePickerActivity) getActivity();
        // Stops a second tap after finish has been called, and a tap on a fragment that is no
        // longer attached.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        // The result holds the file as a file Uri under mUriExtraKey.
        intent.putExtra(mUriExtraKey, Uri.fromFile(file));
        // The shown directory is saved, not the file, so the next picker opens in the folder of
        // the chosen file.
        activity.saveLastUsedDirectory(currentDirectory.getAbsolutePath());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    private void returnCurrentFolder() {
        FilePickerActivity activity = (FilePickerActivity) getActivity();
        if (activity == null || activity.isFinishing() || currentDirectory == null) {
            return;
        }
        Intent intent = new Intent();
        // Folder mode returns a plain absolute path under FolderPickerActivity.FOLDER_KEY, not a
        // Uri.
        intent.putExtra(FolderPickerActivity.FOLDER_KEY, currentDirectory.getAbsolutePath());
        activity.saveLastUsedDirectory(currentDirectory.getAbsolutePath());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // folderMode is set by the host's onCreate, before the menu is first built.
        if (folderMode) {
            menu.add(Menu.NONE, MENU_SELECT_FOLDER, Menu.NONE, R.string.file_picker_select_folder)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // A storage switch is offered only when there is a secondary storage.
        List<File> roots = getStorageRoots();
        if (roots.size() > 1) {
            for (int i = 0; i < roots.size(); i++) {
                String title = getString(i == 0 ? R.string.file_picker_internal_storage : R.string.file_picker_secondary_storage);
                // Index 0 is titled internal and index 1 secondary. From index 2 on, the secondary
                // title has the index appended, so the third root reads as the secondary title
                // followed by " 2".
                if (i > 1) {
                    title = title + " " + i;
                }
                menu.add(Menu.NONE, MENU_STORAGE_ROOT + i, Menu.NONE, title)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_SELECT_FOLDER) {
            returnCurrentFolder();
            return true;
        }
        // Any id at or above 100 is taken as a storage item. The roots are read again here, so an
        // index past the current list, such as a card removed since the menu was built, falls
        // through to the default handling.
        if (id >= MENU_STORAGE_ROOT) {
            List<File> roots = getStorageRoots();
            int index = id - MENU_STORAGE_ROOT;
            if (index < roots.size()) {
                showDirectory(roots.get(index));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The rows of the list: the parent folder (when there is one), then the entries.
     */
    private class FileListAdapter extends RecyclerView.Adapter<FileItemViewHolder> {
        /**
         * Null when no parent row is shown. When present, it shifts every entry down by one
         * position.
         */
        private File parentDirectory = null;
        private final List<File> entries = new ArrayList<>();

        void setEntries(File parentDirectory, List<File> entries) {
            this.parentDirectory = parentDirectory;
            this.entries.clear();
            // Copied into the adapter's own list, so a later change to the caller's list doesn't
            // alter the rows.
            this.entries.addAll(entries);
            notifyDataSetChanged();
        }

        @Override
        public FileItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_picker_item, parent, false);
            return new FileItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(FileItemViewHolder holder, int position) {
            if (parentDirectory != null) {
                if (position == 0) {
                    holder.bindParent(parentDirectory);
                    return;
                }
                // Example: with a parent row, position 3 shows entries.get(2).
                position--;
            }
            holder.bind(entries.get(position));
        }

        @Override
        public int getItemCount() {
            // One more row than there are entries when a parent row is shown.
            return entries.size() + (parentDirectory != null ? 1 : 0);
        }
    }

    /**
     * One listener serves both parent rows and entry rows, because both only pass their File to
     * onEntryClicked.
     */
    private class FileItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView iconView;
        private final TextView nameView;
        private final TextView detailsView;
        private File entry;

        FileItemViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.file_picker_item_icon);
            nameView = (TextView) itemView.findViewById(R.id.file_picker_item_name);
            detailsView = (TextView) itemView.findViewById(R.id.file_picker_item_details);
            itemView.setOnClickListener(this);
        }

        void bindParent(File parent) {
            // The parent is a directory, so a tap on this row opens it through onEntryClicked.
            entry = parent;
            Context context = itemView.getContext();
            nameView.setText(context.getString(R.string.parent_directory));
            detailsView.setText(parent.getAbsolutePath());
            detailsView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.up_arrow_large, context));
        }

        void bind(File file) {
            entry = file;
            Context context = itemView.getContext();
            nameView.setText(file.getName());
            if (file.isDirectory()) {
                detailsView.setVisibility(View.GONE);
                iconView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.folder_large, context));
            } else {
                // Only files show a size line; folder rows hide it in the branch above.
                detailsView.setText(FileUtils.getFileSizeString(file.length()));
                detailsView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.file_large, context));
            }
        }

        @Override
        public void onClick(View v) {
            // entry is null until the holder has been bound for the first time.
            if (entry != null) {
                onEntryClicked(entry);
            }
        }
    }
}

package com.Allabex.ImportMap.Dropbox;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Allabex.FileImportManager;
import com.Allabex.R;
import com.Allabex.Search.LinearLayoutManagerSmoothScroller;
import com.Allabex.UI.DividerItemDecoration;
import com.Allabex.UI.FileFilters;
import com.Allabex.Utilities.NetworkUtils;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment that handles Dropbox file browsing.
 * The file browse activity hosts this fragment to provide file/folder navigation within Dropbox.
 * This file displays a list of files and folders that are currently visible from the entry point in Dropbox
 */

public class DropboxFileListFragment extends Fragment implements DropboxFileItemViewHolder.DropboxFileItemClickedListener,
                                                                DropboxFolderItemViewHolder.DropboxFolderItemClickedListener {

    //Intent keys for getting and setting parameters in bundles for this fragment
    public static final String FILTER_TYPE = "com.Allabex.ImportMap.Dropbox.FILTER_TYPE";
    /**
     * Result extra holding the chosen folder path when the choose menu item is used. An empty
     * string is the root.
     */
    public static final String FOLDER_PATH = "com.Allabex.ImportMap.Dropbox.FOLDER_PATH";

    /**
     * The adapter keeps the list of files and folders which are being displayed in the listing
     * It is also the handler for file or folder clicks and takes commands to update the visible list
     */
    DropboxFileListRecyclerAdapter adapter;

    //The view which holds the list of files and folders and allows users to scroll and click them
    RecyclerView recyclerView = null;

    //The current path within Dropbox for the level of the folder that we are currently displaying the list of items.
    //This updates as the user goes up levels or clicks on folders.
    String currentPath = "";

    //The type of filter that is being used to filter the files being shown in the browser
    private EFilterType filterType = EFilterType.eMAP_FILE_FILTER;

    //The file type filter (when the filter type calls for one)
    //It is null for eDIRECTORY_LISTING_ONLY, otherwise the filter matching the filter type
    FileFilter fileFilter = null;

    //Stops multiple clicks/mass loading spawning multiples of each loading task, thats why used loading bool is used
    boolean loading = false;

    //Title view, which is controlled to show the current folder title if it needs to be shown.
    TextView titleView = null;

    public enum EFilterType {
        eDIRECTORY_LISTING_ONLY,
        eMAP_FILE_FILTER,
        ePLACEMARK_FILTER,
        eSCHEMA_ONLY_FILTER,
        eSYMBOL_FILES_FILTER
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dropbox_fragment, container, false);
        this.setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host must be a DropboxFileListActivity, because the last used directory is read from
        // it below.
        super.onViewCreated(view, savedInstanceState);

        //get the intent so we can set-up the filtering and listing as per the file import specific activity calls
        filterType = (EFilterType)getActivity().getIntent().getSerializableExtra(FILTER_TYPE);
        // A missing filter extra means folder picking, where only folders are listed.
        if(filterType == null) {
            filterType = EFilterType.eDIRECTORY_LISTING_ONLY;
        }

        //Create and keep the file filter, different filters for different file types
        switch (filterType) {
            case eDIRECTORY_LISTING_ONLY:
                fileFilter = null;
                break;
            case eMAP_FILE_FILTER:
                fileFilter = new FileImportManager.ImportedFileFilter(FileImportManager.ImportedFileFilter.FileFilterType.eFromDownload);
                break;
            case ePLACEMARK_FILTER:
                fileFilter = new FileFilters.SupportedDataImportFiles();
                break;
            case eSCHEMA_ONLY_FILTER:
                fileFilter = new FileFilters.KmlSchemaFileFilter();
                break;
            case eSYMBOL_FILES_FILTER:
                fileFilter = new FileFilters.symbolFileFilters();
                break;
        }

        //Fetch the current path from the activity
        currentPath = ((DropboxFileListActivity) getActivity()).getLastUsedDirectory();

        //"/" is treated as the root, which is the empty path
        if(currentPath.equalsIgnoreCase("/")) {
            // Paths are built by appending "/" and a name to the current path. The root ""
            // therefore leads to "/A", then "/A/B".
            currentPath = "";
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManagerSmoothScroller(getActivity()));
        //Orientation 1 is a vertical list
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(), 1));
        adapter = new DropboxFileListRecyclerAdapter(this, this);
        recyclerView.setAdapter(adapter);

        titleView = (TextView) view.findViewById(R.id.current_folder_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Calculates and returns the parent folders path
     * @return The parent folders path, e.g., for "FolderA/FolderB/FolderC" return "FolderA/FolderB"
     */
    final String getParentPath() {
        // While a listing is loading, the current path is returned unchanged. Examples: "/A/B"
        // gives "/A", and "/A" gives "" (the root).
        String result = currentPath;
        if (!loading) {
            if (!currentPath.isEmpty()) {
                int index = currentPath.lastIndexOf("/");
                if (index >= 0) {
                    result = currentPath.substring(0, index);
                }
            }
        }
        return result;
    }

    /**
     * Calculates and returns the parent folders name where the parent folder is the last component
     * of the parent path
     * @return The parent folders name, e.g., for "FolderA/FolderB/FolderC" return "FolderB"
     */
    final String getParentFolderName() {
        // Example: "/A/B/C" has parent "/A/B", so the result is "B". For "/A" the parent is "", so
        // the result is "" and the caller shows the root name instead. While loading, the result
        // is "".
        String result = "";
        if (!loading) {
            if (!currentPath.isEmpty()) {
                int index = currentPath.lastIndexOf("/");
                if (index >= 0 && index < currentPath.length()) {
                    String parentPath = currentPath.substring(0, index);//The path of the parent folder
                    //Then get the last separator again to give us the folder name
                    index = parentPath.lastIndexOf("/");//This gives the last index of the parent level path
                    // When the parent has no separator, lastIndexOf gives -1, so this becomes 0
                    // and the whole parent path is the name.
                    index++;//Skip the separator so that we have folder name minus '/'
                    if (index >= 0 && index < parentPath.length()) {
                        result = parentPath.substring(index, parentPath.length());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Defines the options menu if directory listing is being used
     * @param menu the menu to inflate into, available to add items into
     * @param inflater the inflater to pass to a command that would be calling inflater.inflate
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //If in directory listing use the choose menu item option (For choosing the current directory)
        if(filterType == EFilterType.eDIRECTORY_LISTING_ONLY) {
            // The choose item exists only when picking a folder, so a file-picking screen never
            // returns a folder.
            inflater.inflate(R.menu.dropbox_directory_listing_menu, menu);
        }
    }

    /**
     * Specifies what happens when an item is chosen from the options menu
     * @param item the menu item chosen by the user
     * @return true if the event was handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                getActivity().finish();
                return true;
            case R.id.choose:
                 //get the current folder path as intent data return
                Intent intent = new Intent();
                // currentPath is "" when the user chooses the root.
                intent.putExtra(DropboxFileListFragment.FOLDER_PATH, currentPath);

                //Using the activity to store the last used directory (keyed by certain import and export parameters
                ((DropboxFileListActivity) getActivity()).saveLastUsedDirectory(currentPath);

                //The result of the file listing/choosing process is a success, and provides the data through the intent.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void OnDropboxFileClicked(FileMetadata entry) {

        // Clicks are ignored while a listing runs, because currentPath is about to be replaced by
        // that load.
        if(loading) {
            return;
        }

        //Intent where the data will be left
        Intent intent = new Intent();
        // A path of "/A/map.pdf" gives the Uri "dropbox:/A/map.pdf". The folder saved below is the
        // one containing the file, not the file itself.
        String mapUriPath = entry.getPathDisplay();
        Uri mapUri = new Uri.Builder().scheme("dropbox").path(mapUriPath).build();
        intent.putExtra("MapUri", mapUri);

        //The result of the file listing/choosing process is a success, and provides the data through the intent.
        getActivity().setResult(Activity.RESULT_OK, intent);

        //Using the activity to store the last used directory used for browsing
        ((DropboxFileListActivity) getActivity()).saveLastUsedDirectory(currentPath);
        //Finish the list activity upon a file click which indicates that a file download will happen next.
        getActivity().finish();
    }

    @Override
    public void OnDropboxFolderClicked(FolderMetadata folder) {

        if(loading) {
            return;
        }

        //Go to the path of the parent pressed, otherwise, make the path line up with the child chosen
        if (folder.getId().equalsIgnoreCase(getString(R.string.parent_directory))) {
            // The '..' row built in onDataLoaded is recognised by its parent_directory text. Its
            // getPathLower() holds the path to go back to.
            currentPath = folder.getPathLower();
            loadEntries();
        }
        else {
            //Start listing the folder
            currentPath += "/" + folder.getName();
            // currentPath has just gone from "/A" to "/A/B", or from "" to "/B" at the root.
            loadEntries();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The listing reloads on every resume, including the return from the login activity.
        super.onResume();

        //Load the entries that are stored at the path that we were at
        loadEntries();
    }

    /**
     * Load Dropbox file list from dropbox client
     */
    private void loadEntries(){

        // The network check comes first, so the offline dialog shows even if a load is already
        // running.
        if(!checkNetwork()) {//Show network warning if network not connected
            return;
        }

        if(loading) //Don't call loading if other thread already in progress
            return;

        // haveClient does not build a client. Until one exists, nothing is listed and no message
        // is shown.
        if(DropboxClient.haveClient()) {

            //Don't give user this until network is available and dropbox has been found
            if (titleView != null) {
                titleView.setText(getString(R.string.getting_your_dropbox_files_));
            }

            try {
                if (DropboxClient.getDropboxClient() != null) {

                    GetDropboxEntriesTask.Callback callback = new GetDropboxEntriesTask.Callback() {
                        @Override
                        public void onDataLoaded(ListFolderResult result) {

                            // The flag is cleared before the early returns below, so a detached
                            // fragment or null result cannot block later loads.
                            loading = false;
                            DropboxFileListFragment fragment = DropboxFileListFragment.this;

                            // A null result or a detached fragment leaves the current list as it
                            // was.
                            if (fragment.getActivity() == null || result == null) {
                                return;
                            }

                            // Filter the entries
                            List<Metadata> entries = result.getEntries();
                            // Without a filter, only folders are kept. With a filter, folders are
                            // always kept and files are tested by name alone. The File is built
                            // from that name and is not expected to exist locally.
                            List<Metadata> filteredEntries = new ArrayList<>();
                            for (Metadata entry : entries) {
                                if (fileFilter == null) {
                                    //If the filter is null, only show folders
                                    if (entry instanceof FolderMetadata) {
                                        filteredEntries.add(entry);
                                    }
                                } else {
                                    //If the filter is assigned, then don't filter out folders
                                    if (entry instanceof FileMetadata) {
                                        FileMetadata fileMetadata = (FileMetadata) entry;
                                        File tempFile = new File(fileMetadata.getName());
                                        if (fileFilter.accept(tempFile)) {
                                            filteredEntries.add(entry);
                                        }
                                    } else {//Not a file, so doesn't need to be filtered
                                        filteredEntries.add(entry);
                                    }
                                }
                            }

                            //Add the folder '..' entry.
                            FolderMetadata parentEntry = null;
                            // There is no '..' row at the root.
                            if (!fragment.currentPath.equalsIgnoreCase("")) {

                                //Name for display in the list items
                                String parentFolderNameString = getParentFolderName();
                                String parentDisplayNameString = getString(R.string.parent_directory);//Default to '..'
                                //Generate the back to String
                                //If it is empty then the back to is for the dropbox root folder, i.e., the level above the level we're at for now.
                                if (parentFolderNameString.isEmpty()) {
                                    parentFolderNameString = getString(R.string.dropbox);//Root/base name is Dropbox
                                }
                                String backToString = String.format(getString(R.string.back_to_template), parentFolderNameString);
                                String parentPathString = getParentPath();

                                //The entry for the parent folder. (i.e., will go up a level which will re-load the previous list)
                                parentEntry = FolderMetadata.newBuilder(backToString, parentDisplayNameString).withPathLower(parentPathString).build();
                            }

                            //Update the list adapter with the items
                            fragment.adapter.updateList(filteredEntries, parentEntry);

                            // Need to reset the adapter to the recycler view so it knows to update its views for some reason.
                            if (fragment.recyclerView != null) {
                                fragment.recyclerView.setAdapter(fragment.adapter);
                            }

                            //Show the title for the current folder
                            if (fragment.titleView != null) {
                                String folderName = fragment.currentPath;
                                if (!loading) {
                                    if (!fragment.currentPath.isEmpty()) {
                                        fragment.titleView.setVisibility(View.VISIBLE);
                                        int index = fragment.currentPath.lastIndexOf("/");
                                        if (index >= 0) {
                                            // For "/A/B" the title shows "B". The root hides the
                                            // title.
                                            folderName = fragment.currentPath.substring(index + 1, fragment.currentPath.length());//The last component of the current path
                                        }
                                    } else {
                                        fragment.titleView.setVisibility(View.GONE); //Dont show on root
                                    }
                                }
                                fragment.titleView.setText(folderName);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // The first failure falls back to the root and saves it, so the next
                            // visit does not retry the failing folder. A failure at the root shows
                            // a dialog that also offers unlinking, while the fragment is attached.
                            loading = false;
                            //Try the root directory and if it also fails then finish the activity
                            if (!currentPath.equalsIgnoreCase("")) {
                                currentPath = "";

                                DropboxFileListActivity dropboxActivity = (DropboxFileListActivity) getActivity();

                                if (dropboxActivity != null) {
                                    //Store the reset path as the last used directory, then reload from the root.
                                    dropboxActivity.saveLastUsedDirectory(currentPath);
                                    loadEntries();
                                }
                            } else if (getActivity() != null) {//Finish the activity if the root can't be listed; a fragment already left shows nothing
                                String message = getString(R.string.dropbox_empty_view_could_not_connect) + e.getMessage();
                                showMessageDialog(getString(R.string.dropbox), message, true);
                            }
                        }
                    };



                    GetDropboxEntriesTask task = new GetDropboxEntriesTask(callback);
                    // Set just before starting and cleared in either callback. While it is set,
                    // clicks, parent-path math and new loads are ignored.
                    loading = true;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPath);
                }
            }
            catch (IllegalStateException e) {
                //getDropboxClient() throws IllegalStateException when the client cannot be initialized
                Log.e("DropboxFileListFragment", "DropboxFileListFragment dropbox client failure: " + e.getMessage());
            }
        }
    }

    /**
     * OK and cancel both finish the activity. When unlinkDialog is true, an extra button unlinks
     * Dropbox instead.
     */
    private void showMessageDialog(String title, String message, boolean unlinkDialog) {

        Activity activity = this.getActivity();
        if (activity != null) {


            AlertDialog.Builder dialogBuilder = new AlertDialog
                    .Builder(activity)
                    .setTitle(title)
                    .setMessage(message);

            DialogInterface.OnClickListener okClickListener = (dialog, num) -> onOkClicked(dialog, num);

            dialogBuilder.setPositiveButton(R.string.ok, okClickListener);

            DialogInterface.OnCancelListener cancelClickListener = dialog -> onCancelDialog(dialog);
            dialogBuilder.setOnCancelListener(cancelClickListener);

            if (unlinkDialog) {
                DialogInterface.OnClickListener unlinkDropbox = (dialog, num) -> onUnlinkClicked(dialog, num);
                dialogBuilder.setNeutralButton(R.string.unlink_dropbox, unlinkDropbox);
            }

            dialogBuilder.show();
        }
    }

    private void onOkClicked(DialogInterface dialog, int num) {
        finishActivity();
    }

    private void onCancelDialog(DialogInterface dialog) {
        finishActivity();
    }

    private void onUnlinkClicked(DialogInterface dialog, int num) {
        // Skipped when the fragment is detached or the activity is already closing.
        DropboxActivity dropboxActivity = (DropboxActivity) DropboxFileListFragment.this.getActivity();
        if (dropboxActivity != null && !dropboxActivity.isFinishing()) {
            dropboxActivity.unlinkDropbox();
        }
    }

    private void finishActivity() {
        DropboxActivity dropboxActivity = (DropboxActivity) DropboxFileListFragment.this.getActivity();
        if (dropboxActivity != null && !dropboxActivity.isFinishing()) {
            dropboxActivity.finish();
        }
    }

    /**
     * When offline, shows a dialog without an unlink option and returns false.
     */
    private boolean checkNetwork(){
        String message;
        boolean networkAvailable = NetworkUtils.isNetworkAvailable();

        if(!networkAvailable )
        {
            message = getResources().getString(R.string.no_network);
            showMessageDialog(getString(R.string.dropbox_empty_view_could_not_connect), message, false);
        }
        return networkAvailable;
    }

    /**
     * Makes the app respond as if the user pressed a back keypress, rather than an arrow press
     * This will cause the app to go back a sub-directory in the currently opened tree
     * This does exactly the same thing as pressing the 'arrow' (parent), so we call that action
     * The action is the 'parent' item in the adapter
     */
    public void onBackPressed() {

        //Click the parent of this view, so go to the back directory until we get to the root
        //then upon back again we pass that back to the activity
        String path = getParentPath();
        // While a load runs, getParentPath returns the current path. So back only acts at the
        // root, where it closes the activity.
        if (path.isEmpty()) {//If no parent then we're in root, so finish to return to import selector
            getActivity().finish(); //Finish the activity back to the import chooser
            return;
        }
        // If a load is already running, loadEntries returns at once and the path is not re-listed.
        currentPath = path;
        loadEntries();
    }
}

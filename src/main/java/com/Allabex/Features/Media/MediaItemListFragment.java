/*
 * Lists the media items attached to one placemark or line feature, whose UUID arrives in the host
 * activity's intent. Images are added either from a picked file or from the camera; each is stored
 * as a MediaItem, renamed to the feature title, and the list is reloaded. The list uses a modal
 * multi-choice mode whose action menu deletes, selects all, or opens EditMediaItemActivity for the
 * checked items. Checked positions survive reloads because reloadMediaItems copies and reapplies
 * them, and survive recreation through "CHECKED_ITEMS"; the camera output Uri is kept under
 * "CAMERA_FILE_URI". TAKE_PHOTO_RESULT serves as both the camera request code and the camera
 * permission request code, while code 3 is the storage permission requested on every onStart.
 */
package com.Allabex.Features.Media;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.AllabexMaps;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MediaItem;
import com.Allabex.Model.Placemark;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * A fragment that lists the media items attached to a database item. Displays a menu allowing adding of media assets
 */
public class MediaItemListFragment extends ListFragment
{
    /**
     * Intent extra keys; the value under either key is read as a UUID.
     */
    public static final String PLACEMARK_FEATURE_ID = "PLACEMARK_FEATURE_ID";
    public static final String LINE_FEATURE_ID = "LINE_FEATURE_ID";

    /**
     * Feature whose media items are listed; set in onViewCreated from the intent.
     */
    GeometryFeature geometryFeature = null;
    /**
     * Active contextual action mode or null; set and cleared by MultiMediaItemChoiceModeListener
     * and used to close it after a delete or edit.
     */
    ActionMode actionMode = null;

    /**
     * Local file Uri the camera writes to; it is needed in onActivityResult and is saved across
     * recreation, since the activity can be destroyed while the camera app runs.
     */
    private Uri cameraFileUri;

    /**
     * Replaced with a new adapter on every reload.
     */
    MediaItemArrayAdapter adapter = null;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle extras = getActivity().getIntent().getExtras();

        // If both keys are present, the placemark id wins.
        if (extras.containsKey(PLACEMARK_FEATURE_ID)) {
            geometryFeature = DatabaseHelper.getForId(Placemark.class, (UUID) extras.get(PLACEMARK_FEATURE_ID) );
        } else if (extras.containsKey(LINE_FEATURE_ID)) {
            geometryFeature = DatabaseHelper.getForId(MapFeatureGeometry.class, (UUID) extras.get(LINE_FEATURE_ID) );
        } else {
            Toast.makeText(getActivity(), "No Feature ID in intent", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        reloadMediaItems(); //get the media items and update the UI

        //set up the list for interactions
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new MultiMediaItemChoiceModeListener());
        getListView().setItemsCanFocus(false);

        //re-check the previously checked items for this list
        if (savedInstanceState != null) {
            // Every saved key is checked again; the stored true or false values are not consulted.
            SparseBooleanArray checkedItemPositions = (SparseBooleanArray) savedInstanceState.getParcelable("CHECKED_ITEMS");
            for (int i = 0; i < checkedItemPositions.size(); i++) {
                getListView().setItemChecked(checkedItemPositions.keyAt(i), true);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true); //signal that this fragment needs to override default menu operations

        return inflater.inflate(R.layout.media_item_list_fragment, container, false);
    }


    /**
     * refresh the list of media items, preserving the 'checks'
     */
    private void reloadMediaItems(){
        SparseBooleanArray checkedItems = null;
        if(getListView().getCheckedItemPositions() != null) {
            checkedItems = getListView().getCheckedItemPositions().clone();  //copy the checked positions before the adapter is replaced
        }
        // Items are fetched fresh from the database by feature id on every call.
        List<MediaItem> itemsList = MediaItem.getMediaItemsForGeometryFeature(geometryFeature.geometryFeatureId);
        adapter = new MediaItemArrayAdapter(getActivity(), R.layout.media_item_list_item, itemsList);
        getListView().setAdapter(adapter);
        if (checkedItems != null) {
            for (int i = 0; i < checkedItems.size(); i++) {
                if (adapter.getItem(checkedItems.keyAt(i)) != null) { //ensure the item is still in the dataset
                    // Both checked and unchecked entries are reapplied at their old positions.
                    getListView().setItemChecked(checkedItems.keyAt(i), checkedItems.valueAt(i));
                }
            }
        }
    }


    /**
     * populate activity button bar
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_list_menu, menu);
    }

    /**
     * Remove the take photo UI option if the device does not have a camera
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        AllabexMapsActionBarActivity container = (AllabexMapsActionBarActivity) getActivity();
        if (container != null) {
            PackageManager pm = container.getPackageManager();
            // Either a rear or a front camera is enough to keep the take-photo item.
            boolean has_camera = (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) || (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
            if (!has_camera) {
                menu.removeItem(R.id.take_photo_menu_item);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            getActivity().finish();
            return true;

        }else if(id == R.id.add_photo_menu_item){

            Intent getPhotoFromAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getPhotoFromAlbumIntent.setType("image/*"); // only allows image files
            // The picked file comes back in onActivityResult under SELECT_PHOTO_RESULT.
            startActivityForResult(getPhotoFromAlbumIntent, SELECT_PHOTO_RESULT);
            return true;

        }else if(id == R.id.take_photo_menu_item) {

            AllabexMapsActionBarActivity container = (AllabexMapsActionBarActivity)this.getActivity();
            // Without camera permission it is requested with TAKE_PHOTO_RESULT as the code, and
            // onRequestPermissionsResult launches the camera once it is granted.
            if(container.hasPermission(Manifest.permission.CAMERA)) {
                launchCamera();
            }
            else {
                container.acquirePermission(Manifest.permission.CAMERA, TAKE_PHOTO_RESULT);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void launchCamera()
    {
        //Open up the camera, writing the photo to a new media file shared through the content provider
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tmpFile = FileUtils.getOutputMediaFile(1);
        cameraFileUri = Uri.fromFile(tmpFile);

        String authority = getActivity().getString(R.string.allabex_content_provider);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AllabexMaps.getAppContext(), authority, tmpFile));
        startActivityForResult(takePictureIntent, TAKE_PHOTO_RESULT);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A tap opens the item's viewer; checking happens through the checkbox or the modal choice
        // mode.
        MediaItem mediaItem = adapter.getItem(position);
        if (mediaItem != null) {
            mediaItem.launchViewerForItem(getActivity());
        }
    }

    /**
     * Request codes for onActivityResult; 2 is also reused as the camera permission request code.
     */
    public static final int SELECT_PHOTO_RESULT = 1;
    public static final int TAKE_PHOTO_RESULT = 2;

    /**
     * Handle the result of selecting or taking a photo
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if(resultCode == Activity.RESULT_OK){
            AnalyticEvents.Companion.reportPhotoAttached();
            // Placemarks use ePlacemark; a MapFeatureGeometry supplies its own geometry type.
            GeometryFeature.EGeometryFeatureType lineGeometryType = GeometryFeature.EGeometryFeatureType.ePlacemark;
            if(geometryFeature instanceof MapFeatureGeometry) {
                lineGeometryType = ((MapFeatureGeometry)geometryFeature).geometryType;
            }
            if(requestCode == SELECT_PHOTO_RESULT)
            {
                Uri selectedUri = data.getData();

                //Get the asset type
                String path = "";
                // For content Uris the name comes from the DISPLAY_NAME column, e.g. "beach.png";
                // other schemes derive the name from the Uri itself.
                if (selectedUri.getScheme().equals("content")) {
                    String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME};

                    ContentResolver cr = getActivity().getContentResolver();
                    Cursor c = cr.query(selectedUri, filePathColumn, null, null, null);
                    if (c != null) {
                        // Only the first row of the query is read.
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(filePathColumn[0]);
                        path = c.getString(columnIndex);
                        c.close();
                    }
                    else {
                        // no display name available, fall back to an untitled name
                        path = getString(R.string._no_title_);
                    }
                }
                else {
                    path = FileUtils.getFileNameFromUri(selectedUri);
                }

                String extension  = FilenameUtils.getExtension(path);
                // The extension test is case-insensitive against six image types, so "Photo.JPG"
                // is accepted and "clip.mp4" shows the unsupported-type dialog.
                if(extension != null && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("webp"))) {
                    MediaItem mediaItem = new MediaItem(path, selectedUri, geometryFeature, lineGeometryType);
                    // The database record is created before the image is copied; a failed copy
                    // shows an error dialog instead of reloading.
                    MediaItem.create(mediaItem);
                    if (mediaItem.copyImageAndCreateThumbnail()) {
                        // After a successful copy the item takes the feature's title as its name.
                        mediaItem.updateName(geometryFeature.title);
                        reloadMediaItems();  //go get the all the media items, and update UI
                    } else {
                        showErrorDialog(getString(R.string.could_not_attach_image_title), getString(R.string.could_not_attach_image_message));
                    }
                } else {
                    showErrorDialog(getString(R.string.file_type_unsupported_title), getString(R.string.file_type_unsupported_message));
                }
            }
            else if (requestCode == TAKE_PHOTO_RESULT) {
                // cameraFileUri was set by launchCamera, or restored in onActivityCreated if the
                // fragment was recreated meanwhile.
                Uri selectedUri = cameraFileUri;
                File newFile = new File(cameraFileUri.getPath());
                MediaItem mediaItem = new MediaItem(newFile.getName(), selectedUri, geometryFeature, lineGeometryType);
                MediaItem.create(mediaItem);
                // Only a thumbnail is made here, since the camera wrote straight into the output
                // file.
                mediaItem.createThumbnail();
                reloadMediaItems();
                mediaItem.updateName(geometryFeature.title);

                //scan the folder where this photo was added to update its MediaStore listing
                String photoDir = newFile.getAbsoluteFile().getParent();
                String[] filesToScan = {photoDir};
                // The parent directory of the photo is passed as the path to scan.
                MediaScannerConnection.scanFile(getActivity(), filesToScan, null, null);
            }
        }
    }

    /**
     * Pressing OK calls onErrorDismissed, which finishes the host activity, so any attach error
     * closes the screen.
     */
    private void showErrorDialog(String errorTitle, String errorMessage){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorMessage).setTitle(errorTitle);
        builder.setIcon(R.drawable.warningyellow);
        builder.setPositiveButton(R.string.ok,  (dialog, which) -> {
                onErrorDismissed(dialog, which);
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        this.getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        AllabexMapsActionBarActivity container = (AllabexMapsActionBarActivity)this.getActivity();
        // Requested on every start; the result for code 3 is handled in
        // onRequestPermissionsResult, where a denial closes the screen.
        container.acquirePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3); //3: storage permission request
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (cameraFileUri != null) {
            // Stored as a string and parsed back in onActivityCreated.
            outState.putString("CAMERA_FILE_URI", cameraFileUri.toString());
        }
        if (getListView() != null) {
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            // Checked positions are wrapped in SparseBooleanArrayParcelable so they can go in the
            // Bundle; onViewCreated reads them back.
            SparseBooleanArrayParcelable checkedItemsParcel = new SparseBooleanArrayParcelable(checkedItems);
            outState.putParcelable("CHECKED_ITEMS", checkedItemsParcel);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the camera Uri so a photo result that arrives after recreation can still be
        // located.
        if (savedInstanceState != null) {
            String imageFileUri = savedInstanceState.getString("CAMERA_FILE_URI");
            if (imageFileUri != null) {
                cameraFileUri = Uri.parse(imageFileUri);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == TAKE_PHOTO_RESULT) {
            // A granted camera permission launches the camera straight away.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }
        }
        else if (requestCode == 3) { //storage permission request
            // Only an explicit denial closes the screen; empty results are ignored.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this.getActivity(), R.string.adding_photos_requires_external_storage, Toast.LENGTH_SHORT).show();
                Log.i("MediaItemListFragment", "insufficient privleledges for adding photos");
                getActivity().finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so names changed or items deleted in EditMediaItemActivity show
        // up.
        reloadMediaItems();
    }

    /**
     * getCheckedItemPositions can hold false entries for unchecked rows, hence the valueAt test;
     * items come back in ascending position order.
     */
    private List<MediaItem> getCheckedMediaItems() {
        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
        int itemCount = checkedItems.size();
        List<MediaItem> retVal = new ArrayList<>();

        for(int i = 0; i < itemCount; i++) {
            if(checkedItems.valueAt(i))
            {
                int pos = checkedItems.keyAt(i);
                MediaItem mediaItem = adapter.getItem(pos);
                if(mediaItem != null)
                {
                    retVal.add(mediaItem);
                }
            }
        }
        return retVal;
    }

    /**
     * Both dialog buttons call this, so only BUTTON_POSITIVE deletes; the action mode is closed
     * before the list is reloaded.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which){
        if(which == DialogInterface.BUTTON_POSITIVE) {
            List<MediaItem> mediaItems = getCheckedMediaItems();
            for (MediaItem item : mediaItems) {
                item.delete();
            }
            if(actionMode != null) {
                actionMode.finish();
            }
            reloadMediaItems();
        }
    }

    /**
     * Drives the contextual action bar shown while items are checked in
     * CHOICE_MODE_MULTIPLE_MODAL.
     */
    class MultiMediaItemChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean result = false;
            switch (item.getItemId()) {
                case R.id.delete_media: {
                    List<MediaItem> mediaItems = getCheckedMediaItems();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setIcon(R.drawable.warningyellow);

                    String title = getResources().getString(R.string.delete_media_title);
                    String noButtonTitle = getResources().getString(R.string.no_button_text);
                    String yesButtonTitle = getResources().getString(R.string.yes_button_text);

                    alertDialogBuilder
                            .setTitle(title)
                            .setPositiveButton(yesButtonTitle,  (dialog, which) -> {
                                    onDeleteConfirmed(dialog, which);
                            })
                            .setNegativeButton(noButtonTitle,  (dialog, which) -> {
                                    onDeleteConfirmed(dialog, which);
                            });

                    String message;
                    // The plural or singular message is picked by count and then formatted with
                    // that count, e.g. 3.
                    if(mediaItems.size() > 1) {
                        message = getResources().getString(R.string.delete_media_items_confirmation);
                    }
                    else{
                        message = getResources().getString(R.string.delete_media_item_confirmation);
                    }

                    message = String.format(message, mediaItems.size());
                    alertDialogBuilder.setMessage(message);

                    alertDialogBuilder.show();

                    result = true;
                    break;
                }
                case R.id.select_all: {
                    int itemCount = getListView().getCount();
                    // Toggles: the first press checks every row and the next unchecks them all;
                    // onCreateActionMode resets the toggle to false.
                    allSelected = !allSelected;
                    for(int i = 0; i < itemCount; i++) {
                        getListView().setItemChecked(i, allSelected);
                    }
                    result = true;
                    break;
                }
                case R.id.edit_media: {
                    List<MediaItem> mediaItems = getCheckedMediaItems();
                    ArrayList<Integer> mediaItemIds = new ArrayList<>();

                    //create the list of items to open
                    for(MediaItem mediaItem : mediaItems){
                        mediaItemIds.add(mediaItem.mediaItemId);
                    }

                    //open the editor
                    if(mediaItemIds.size() > 0) {
                        Intent intent = new Intent(getActivity(), EditMediaItemActivity.class);
                        intent.putIntegerArrayListExtra(EditMediaItemActivity.MEDIA_ITEM_ID_LIST, mediaItemIds);
                        if(actionMode != null) {
                            actionMode.finish();
                        }
                        startActivity(intent);
                    }

                    result = true;
                    break;
                }
                default:
                    result = false;
                    break;
            }

            return result;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.media_list_context_action_mode_menu, menu);
            actionMode = mode;
            allSelected = false;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Redraws the rows so each checkbox reflects the new checked state.
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done.
        }
    }

    /**
     * Toggle state for the select-all action, kept between presses within one action mode.
     */
    private boolean allSelected = false;
}

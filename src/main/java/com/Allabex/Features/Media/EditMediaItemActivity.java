/*
 * Shows one media item at a time from a list of ids passed in the intent, letting the user rename
 * it, step forward or back through the list with wrap-around, and delete it. onCreate looks each
 * id up through DatabaseHelper, and updateViews fills the title box and thumbnail for currentItem.
 * Every way of leaving the current item (back, up, next, previous) calls saveEditedName first, so
 * the typed name is written to that item before currentItem changes. Deletion asks for
 * confirmation in a dialog whose answer lands in onDeleteAnswered, which either closes the screen
 * or removes the item and shows another.
 */
package com.Allabex.Features.Media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.MediaItem;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/*
   This activity allows the user to view and edit the media items passed to it.
 */
public class EditMediaItemActivity extends AllabexMapsActionBarActivity {

    /**
     * Intent extra key; its value must be an Integer ArrayList of media item ids.
     */
    public static final String MEDIA_ITEM_ID_LIST = "MEDIA_ITEM_ID_LIST";
    /**
     * Items being edited, in the order their ids were passed; currentIndex indexes into this list.
     */
    private List<MediaItem> mediaItems = new ArrayList<>();
    private MediaItem currentItem = null;
    private int currentIndex = 0;
    /**
     * Base name that was put in the text box for the current item; saveEditedName compares against
     * it so an untouched box writes nothing.
     */
    private String originalName = "";

    public EditMediaItemActivity(){
        super(R.layout.edit_media_item_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //show back button

        //Get the list of all the media items passed to this activity by the intent extra
        Bundle intentBundle = getIntent().getExtras();
        // Ids whose lookup yields null are dropped, so the list can be shorter than the extra.
        Iterator<Integer> idIterator = intentBundle.getIntegerArrayList(MEDIA_ITEM_ID_LIST).iterator();
        while (idIterator.hasNext()) {
            MediaItem mediaItem = DatabaseHelper.getForId(MediaItem.class, idIterator.next());
            if (mediaItem != null) {
                mediaItems.add(mediaItem);
            }
        }

        // With no items there is nothing to show, so the activity finishes and returns before
        // updateViews would dereference a null currentItem.
        if(mediaItems.size() > 0) {
            currentItem = mediaItems.get(currentIndex);
        }
        else{
            //if we don't receive any media items to edit, then we shouldn't be here
            this.finish();
            return;
        }

        updateViews();
    }

    /**
     * Must run whenever currentItem changes, since it also resets originalName; the title shows
     * the name without its extension, so "IMG_01.jpg" shows as "IMG_01".
     */
    private void updateViews(){
        EditText nameEditText = (EditText)findViewById(R.id.media_item_title);
        if(nameEditText != null){
            originalName = FilenameUtils.getBaseName(currentItem.name);
            nameEditText.setText(originalName);
        }
        ImageView thumbnailImageView = (ImageView)findViewById(R.id.thumbnail);
        if(thumbnailImageView != null){
            thumbnailImageView.setImageBitmap(currentItem.getThumbnail());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuInflater = this.getMenuInflater();
        // The menu depends on the item count; onDeleteAnswered calls invalidateOptionsMenu so this
        // runs again, e.g. switching to the single-item menu when the count drops from 2 to 1.
        if(mediaItems.size() > 1){
            menuInflater.inflate(R.menu.edit_multiple_media_item_menu, menu);
        }
        else{
            menuInflater.inflate(R.menu.edit_single_media_item_menu, menu);
        }
        return true;
    }

    private void saveEditedName(){
        EditText nameEditText = (EditText)findViewById(R.id.media_item_title);
        if(nameEditText != null){
            String newName = nameEditText.getText().toString();
            // The typed text is passed to updateName as entered, without the extension that
            // getBaseName stripped.
            if(!newName.equals(originalName)) {
                currentItem.updateName(newName);
            }
        }
    }

    /**
     * Both dialog buttons route here, so only BUTTON_POSITIVE deletes.
     */
    private void onDeleteAnswered(DialogInterface dialog, int which){
        if(which == DialogInterface.BUTTON_POSITIVE) {
            currentItem.delete();
            if (currentItem != null) {
                //if this activity is opened with a single image selected, go back.
                if(mediaItems.size() == 1){
                    this.finish();
                }
                //otherwise, just remove this one and refresh the items
                else{
                    // The index steps back one and wraps to the last item: deleting index 0 of
                    // [A,B,C] leaves [B,C] with index -1, which becomes 1, so C is shown next.
                    mediaItems.remove(currentItem);
                    currentIndex--;
                    if (currentIndex < 0) {
                        currentIndex = mediaItems.size() - 1;
                    }
                    currentItem = mediaItems.get(currentIndex);
                    invalidateOptionsMenu();
                    updateViews();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The name is saved before closing, matching the Up button path.
        saveEditedName();
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            saveEditedName();
            this.finish();
            return true;
        }
        else if (id == R.id.delete) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setIcon(R.drawable.warningyellow);

            String title = getResources().getString(R.string.delete_media_title);
            String message = getResources().getString(R.string.delete_media_item_confirmation);
            String noButtonTitle = getResources().getString(R.string.no_button_text);
            String yesButtonTitle = getResources().getString(R.string.yes_button_text);

            alertDialogBuilder
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(yesButtonTitle, (dialog, which) -> {
                        onDeleteAnswered(dialog, which);
                    })
                    .setNegativeButton(noButtonTitle, (dialog, which) -> {
                        onDeleteAnswered(dialog, which);
                    });

            alertDialogBuilder.show();
            return true;
        }
        else if(id == R.id.next){
            saveEditedName();
            // Wraps forward: from the last index of three items, 3 becomes 0.
            currentIndex++;
            if(currentIndex >= mediaItems.size()){
                currentIndex = 0;
            }
            currentItem = mediaItems.get(currentIndex);
            updateViews();
            return true;
        }
        else if(id == R.id.previous){
            saveEditedName();
            // Wraps backward: from index 0, the index becomes size - 1.
            currentIndex--;
            if(currentIndex < 0){
                currentIndex = mediaItems.size() - 1;
            }
            currentItem = mediaItems.get(currentIndex);
            updateViews();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

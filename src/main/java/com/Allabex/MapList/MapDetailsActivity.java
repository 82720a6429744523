/*
 * Shows and edits details for one or more maps and folders whose UUID strings arrive in the intent
 * extras. Maps load first, then folders, and one list is stepped through cyclically with next and
 * previous. The title field is saved to the database before every move, on back and on home. The
 * delete action removes the shown item and finishes with RESULT_ALL_MAPS_DELETED once none remain.
 * For folders, a switch toggles the collection flag; it is disabled when the folder is inside a
 * collection or has a collection child.
 */
package com.Allabex.MapList;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.DeleteMapsUtils;
import com.Allabex.Utilities.TiledMapUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MapDetailsActivity extends AllabexMapsActionBarActivity {
    /**
     * Result code set when deletion empties the list; other exits set RESULT_OK.
     */
    public final static int RESULT_ALL_MAPS_DELETED = 2;

    public static final String MAP_ID_ARRAY = "MAP_ID_ARRAY";
    public static final String MAP_FOLDER_ID_ARRAY = "MAP_FOLDER_ID_ARRAY";

    /**
     * Lets loadFolderItems share one loop for maps and folders, with only the database lookup
     * differing.
     */
    public interface FolderItemDelegate {
        FolderItem getFolderItem(UUID id);
    }

    /**
     * Items in the order loaded, maps before folders. currentIndex points into this list, and
     * currentItem holds the object last loaded for it.
     */
    private List<FolderItem> folderItems = new ArrayList<>();
    private FolderItem currentItem = null;
    private int currentIndex = 0;

    public MapDetailsActivity() {
        super(R.layout.mapdetails_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeAsUpEnabled(true);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent callingIntent = getIntent();
        Bundle extras = callingIntent.getExtras();

        if (extras.containsKey(MAP_ID_ARRAY)) {
            ArrayList<String> mapIDArray = extras.getStringArrayList(MAP_ID_ARRAY);

            loadFolderItems(mapIDArray, new FolderItemDelegate() {
                @Override
                public FolderItem getFolderItem(UUID id) {
                    return getMapForId(id);
                }
            });
        }

        if (extras.containsKey(MAP_FOLDER_ID_ARRAY)) {
            ArrayList<String> mapFolderIDArray = extras.getStringArrayList(MAP_FOLDER_ID_ARRAY);

            loadFolderItems(mapFolderIDArray, new FolderItemDelegate() {
                @Override
                public FolderItem getFolderItem(UUID id) {
                    return getFolderForId(id);
                }
            });
        }

        // If no ID resolved to an item, the activity closes without a result.
        if (folderItems.size() > 0) {
           showCurrentItem();
        }
        else
        {
            finish();
            return;
        }

        // Runs after showCurrentItem, which makes the switch visible for maps too; this call hides
        // it again unless the item is a folder.
        setCollectionViewsVisible(currentItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder);

        ((Switch)findViewById(R.id.collection_switch)).setOnCheckedChangeListener((compoundButton, isCollection) ->
        {
            updateCollectionSwitch(compoundButton, isCollection);
        });
    }

    /**
     * Only the in-memory folder's flag and the switch label change here. The later saveTitle calls
     * update() on the same object. Maps are ignored.
     */
    private void updateCollectionSwitch(CompoundButton compoundButton, boolean isCollection) {
        if (currentItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder)
        {
            ((MapFolder)currentItem).isCollection = isCollection;
            if (isCollection)
            {
                compoundButton.setText(getString(R.string.collection_enabled));
                AnalyticEvents.Companion.reportMapListFolderCreated(true);
            }
            else
            {
                compoundButton.setText(getString(R.string.collection_disabled));
            }
        }
    }

    private void setCollectionViewsVisible(boolean visible)
    {
        Switch collectionSwitch = (Switch)findViewById(R.id.collection_switch);
        TextView collectionHeader = (TextView)findViewById(R.id.collection_header);
        if (visible)
        {
            collectionSwitch.setVisibility(View.VISIBLE);
            collectionHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            collectionSwitch.setVisibility(View.GONE);
            collectionHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Static lookups used as delegate bodies; either may return null, which loadFolderItems skips.
     */
    private static FolderItem getMapForId(UUID id) {
        return DatabaseHelper.getForId(Map.class, id);
    }

    private static FolderItem getFolderForId(UUID id) {
        return DatabaseHelper.getForId(MapFolder.class, id);
    }

    /**
     * UUID.fromString throws on a malformed string, so every entry must be a valid UUID. IDs that
     * do not match a stored item are dropped silently.
     */
    private void loadFolderItems(ArrayList<String> idStringArray, FolderItemDelegate delegate) {

        if (idStringArray != null) {

            for (String uuidString : idStringArray) {
                UUID uuid = UUID.fromString(uuidString);

                if (uuid != null) {
                    FolderItem folderItem = delegate.getFolderItem(uuid);
                    if (folderItem != null) {
                        folderItems.add(folderItem);
                    }
                }
            }
        }
    }

    /**
     * Chooses the menu by item count. removeCurrentItem calls invalidateOptionsMenu, so the menu
     * is chosen again when deletions leave one item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (folderItems.size() == 1) {
            inflater.inflate(R.menu.mapdetails_singlemap_menu, menu);
        } else {
            inflater.inflate(R.menu.mapdetails_multimap_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.next:
            {
                // Saves before the index changes so the typed title is written to the item it was
                // typed for.
                saveTitle();
                currentIndex++;
                // Wraps forward: with three items, index 2 goes to 3 and is reset to 0.
                if (currentIndex >= folderItems.size())
                {
                    currentIndex = 0;
                }

                showCurrentItem();

                // If this is a folder item, add collection switch
                setCollectionViewsVisible(currentItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder);

                return true;
            }
            case R.id.previous:
            {
                saveTitle();
                currentIndex--;
                // Wraps backward: with three items, index 0 goes to -1 and is set to 2.
                if (currentIndex < 0) {
                    currentIndex = folderItems.size() - 1;
                }

                showCurrentItem();

                // If this is a folder item, add collection switch
                setCollectionViewsVisible(currentItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder);

                return true;
            }
            case R.id.deletemap:
            {
                if (currentItem != null)
                {
                    ArrayList<FolderItem> removedList = new ArrayList<>();
                    removedList.add(currentItem);
                    // removeCurrentItem runs only as the completion callback, so the list changes
                    // after the delete utility has run.
                    DeleteMapsUtils.deleteMapsAndFolders(this, removedList, () -> removeCurrentItem());
                }

                return true;
            }
            case android.R.id.home: {
                finishWithOKStatus();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * After removal the index steps back one, or wraps to the last item when it was 0. For
     * [A,B,C], removing B at index 1 shows A; removing A at index 0 shows C.
     */
    private void removeCurrentItem()
    {
        if (folderItems.size() > 0)
        {
            folderItems.remove(currentIndex);
            if (folderItems.size() == 0)
            {
                setResult(RESULT_ALL_MAPS_DELETED);
                finish();
            }
            else
            {
                if (currentIndex != 0)
                {
                    currentIndex--;
                }
                else
                {
                    currentIndex = folderItems.size() - 1;
                }

                invalidateOptionsMenu();

                showCurrentItem();
            }
        }
    }

    /**
     * Reloads the item from the database by ID and replaces currentItem only when that lookup
     * succeeds. Map-only details are built here; folders get no details text.
     */
    private void showCurrentItem()
    {
        FolderItem folderItem = folderItems.get(currentIndex);

        String mapDetails = "";
        String itemTitle = "";
        Switch collectionSwitch = (Switch)findViewById(R.id.collection_switch);
        TextView mapSourceTextview = (TextView)findViewById(R.id.map_source_text);
        TextView mapSourceHeader = (TextView)findViewById(R.id.map_source_header);

        if (folderItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMap)
        {
            Map map = DatabaseHelper.getForId(Map.class, folderItem.getFolderItemID());

            if (map != null)
            {
                mapDetails = buildDetailsText(map);
                itemTitle = map.title;
                currentItem = map;
                collectionSwitch.setVisibility(View.VISIBLE);

                // Maps with a store product number hide the source field; other maps show their
                // decoded source URI.
                if (map.mapStoreProductNumber != null)
                {
                    mapSourceHeader.setVisibility(View.GONE);
                    mapSourceTextview.setVisibility(View.GONE);
                }
                else
                {
                    mapSourceHeader.setVisibility(View.VISIBLE);
                    mapSourceTextview.setVisibility(View.VISIBLE);
                    mapSourceTextview.setText(getDecodedSourceUri(map));
                }
            }

            setTitle(R.string.mapdetails);
        }
        else if (folderItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder)
        {
            mapSourceHeader.setVisibility(View.GONE);
            mapSourceTextview.setVisibility(View.GONE);

            MapFolder mapFolder = DatabaseHelper.getForId(MapFolder.class, folderItem.getFolderItemID());
            if (mapFolder != null)
            {
                itemTitle = mapFolder.title;
                currentItem = mapFolder;
                collectionSwitch.setVisibility(View.VISIBLE);
                collectionSwitch.setChecked(mapFolder.isCollection);
                // Folders inside a collection, or holding one, cannot change collection status, so
                // the switch is shown but locked.
                if (mapFolder.isPartOfCollection()  || mapFolder.hasCollectionChild())
                {
                    collectionSwitch.setEnabled(false);
                }
                else {
                    collectionSwitch.setEnabled(true);
                }
            }

            setTitle(R.string.folder_details);
        }

        ((EditText)findViewById(R.id.edit_map_title)).setText(itemTitle);

        TextView detailsLine1 = (TextView) findViewById(R.id.details_line_1);
        TextView mapDetailsHeader = (TextView) findViewById(R.id.map_details_header);

        // INVISIBLE rather than GONE keeps the details area's space, so the layout does not shift
        // between maps and folders.
        if (!mapDetails.isEmpty()) {
            detailsLine1.setVisibility(View.VISIBLE);
            mapDetailsHeader.setVisibility(View.VISIBLE);
            detailsLine1.setText(mapDetails);
        } else {
            mapDetailsHeader.setVisibility(View.INVISIBLE);
            detailsLine1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sections appear in this order: store details for store maps only, created date, size,
     * transform, then WKT. Empty sections add nothing.
     */
    private String buildDetailsText(Map map)
    {
        StringBuilder sb = new StringBuilder();

        if (map.mapStoreProductNumber != null)
        {
            sb.append(getStoreDetailsText(map));
        }

        sb.append(getCreatedText(map));
        sb.append(getMapSizeText(map));
        sb.append(getTransformText(map));
        sb.append(getWktText(map));

        return sb.toString();
    }

    private String getMapSizeText(Map map)
    {
        String filetext = getResources().getString(R.string.map_details_map_size);

        // The template takes width then height in pixels.
        return String.format(filetext, map.imageWidthPixels, map.imageHeightPixels);
    }

    /**
     * Only tiled maps with ref contents and a non-empty second entry get a transform line; all
     * other cases give "".
     */
    private String getTransformText(Map map)
    {
        if (TiledMapUtils.IsTiledMap(map))
        {
            String refContents[] = TiledMapUtils.GetRefFileContentsForMap(map);
            if ((refContents != null) && (!refContents[1].isEmpty()))
            {
                String filetext = getResources().getString(R.string.map_details_transform);

                return String.format(filetext, refContents[1]);
            }
        }

        return "";
    }

    /**
     * Returns the WKT followed by a newline, or "" if the map has no georeferencing or no WKT.
     */
    private static String getWktText(Map map)
    {
        StringBuilder builder = new StringBuilder();
        Georeferencing georeferencing
                = MapGeometry.getInstance().getGeoreferencingForMap(map);

        String wktString = null;
        if (georeferencing != null)
        {
            wktString = georeferencing.getWkt();
            if (wktString != null)
            {
                builder.append(wktString);
                builder.append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * Percent-decodes the URI as UTF-8, so "My%20Map" becomes "My Map". A bad escape is caught and
     * logged, and the method returns "".
     */
    private static String getDecodedSourceUri(Map map)
    {
        if (map.sourceURI != null) {
            try {
                return URLDecoder.decode(map.sourceURI, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Log.e("MapDetailsActivity", "Could not decode source URI!");
            }
        }

        return "";
    }

    private  String getCreatedText(Map selectedMap)
    {
        StringBuilder builder = new StringBuilder();

        if (selectedMap.dateCreated != null)
        {
            // Format our date and time
            String filetext = getResources().getString(R.string.map_details_created_template);
            // Uses the date object's own toString, and the two newlines leave a blank line before
            // the size text.
            builder.append(String.format(filetext, selectedMap.dateCreated.toString()));
            builder.append("\n\n");
        }

        return builder.toString();
    }

    /**
     * The template receives product number, publisher, description and publish value, in that
     * order.
     */
    private String getStoreDetailsText(Map selectedMap)
    {
        String filetext = getResources().getString(R.string.map_details_map_store_details);

        return String.format(filetext,
                selectedMap.mapStoreProductNumber,
                selectedMap.publishedBy,
                selectedMap.storeDescription,
                selectedMap.published);
    }

    /**
     * Writes the edit field into the current item and persists it. Any item that is not a map is
     * cast to MapFolder, so currentItem must be a map or a folder.
     */
    private void saveTitle()
    {
        EditText editText = (EditText) findViewById(R.id.edit_map_title);

        if (currentItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMap)
        {
            ((Map)currentItem).title = editText.getText().toString();
            ((Map)currentItem).update();
        }
        else
        {
            ((MapFolder)currentItem).title = editText.getText().toString();
            ((MapFolder)currentItem).update();
        }
    }

    public void onBackPressed()
    {
        finishWithOKStatus();
    }

    /**
     * Saving first means back and home both keep the last title edit before RESULT_OK is returned.
     */
    public void finishWithOKStatus()
    {
        saveTitle();
        setResult(RESULT_OK);
        finish();
    }
}

package com.Allabex.Model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.R;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.ThumbnailManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * This is the model that contains Media items
 */
public class MediaItem extends BaseModel<Integer> {

    public static final String TAG = "MediaItem";

    public static final String ID_COLUMN_NAME = "mediaItemId";

    public static final String NAME_COLUMN_NAME = "name";

    public static final String FILE_NAME_COLUMN_NAME = "fileName";

    public static final String THUMBNAIL_FILE_NAME_COLUMN_NAME = "thumbnailFile";

    public static final String DATE_CREATED_COLUMN_NAME = "dateCreated";

    //Associated placemark
    public static final String GEOMETRY_FEATURE_ID_COLUMN_NAME = "geometryFeatureId";
    public static final String GEOMETRY_FEATURE_TYPE_COLUMN_NAME = "geometryFeatureType";

    //The generated ID of the media item
    @DatabaseField(columnName = ID_COLUMN_NAME, generatedId = true)
    public int mediaItemId;

    //The display name of the media file
    @DatabaseField(columnName = NAME_COLUMN_NAME)
    public String name;

    //The image file associated with this media object
    @DatabaseField(columnName = FILE_NAME_COLUMN_NAME)
    public String file;

    //The thumbnail file associated with this media object
    @DatabaseField(columnName = THUMBNAIL_FILE_NAME_COLUMN_NAME)
    public String thumbnailFile;

    //The creation date of the media item
    @DatabaseField(columnName = DATE_CREATED_COLUMN_NAME, dataType = DataType.DATE_LONG)
    public Date dateCreated;

    @DatabaseField(columnName = GEOMETRY_FEATURE_ID_COLUMN_NAME, foreign = true)
    public GeometryFeature geometryFeatureId;

    @DatabaseField(columnName = GEOMETRY_FEATURE_TYPE_COLUMN_NAME)
    public GeometryFeature.EGeometryFeatureType geometryFeatureType;

    // Subfolder for keeping the media files (images)
    private static final String MEDIA_FOLDER_NAME = "/.Media";

    // Directory name for storing thumbnail images.
    public static final String MEDIA_THUMBS_FOLDER_NAME = "MediaThumbs";

    // the delimiter to be used when combining the MD5 Checksum with the feature name
    public static final String MD5_DELIMITER = "_";

    /**
     * ORMLite builds loaded rows through this constructor, then sets the stored date over this
     * one.
     */
    public MediaItem() {
        dateCreated = new Date();
    }

    public MediaItem(String mediaName, Uri media, GeometryFeature geometryFeatureId, GeometryFeature
            .EGeometryFeatureType geometryFeatureType) {
        name = mediaName;
        file = media.toString();
        this.geometryFeatureId = geometryFeatureId;
        this.geometryFeatureType = geometryFeatureType;
        this.dateCreated = new Date();
    }

    /**
     * The copy points at the same image and thumbnail paths and gets a fresh creation date.
     */
    MediaItem copyToFeature(GeometryFeature feature) {
        MediaItem item = new MediaItem();
        item.file = file;
        item.name = name;
        item.file = file;
        item.thumbnailFile = thumbnailFile;
        item.geometryFeatureId = feature;
        item.geometryFeatureType = feature.geometryType;

        return DatabaseHelper.create(item);
    }

    public static MediaItem create(MediaItem item) {
        return DatabaseHelper.create(item);
    }

    public static List<MediaItem> getMediaItemsForGeometryFeature(UUID geometryFeatureId) {
        return DatabaseHelper.getForFieldEq(MediaItem.class,
                GEOMETRY_FEATURE_ID_COLUMN_NAME, geometryFeatureId);
    }

    /**
     * A null count means no limit. Newest first. Any error gives an empty list.
     */
    public static List<MediaItem> getMostRecentMediaItems(Long numberToReturn) {
        ArrayList<MediaItem> recentMediaItems = new ArrayList<>();
        try {
            QueryBuilder mediaItemQueryBuilder = AllabexMaps.getCurrentInstance().getDBHelper().getDao(MediaItem.class)
                    .queryBuilder();

            if (numberToReturn != null)
                mediaItemQueryBuilder.limit(numberToReturn);

            mediaItemQueryBuilder.orderBy(DATE_CREATED_COLUMN_NAME, false);

            return mediaItemQueryBuilder.query();

        } catch (SQLException e) {
            DatabaseHelper.logSQLException("Exception getting recent MediaItems", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "reorder: " + e.getMessage());
        }

        return recentMediaItems;
    }

    public static void deleteMediaItems(List<MediaItem> items) {
        if (items == null || items.isEmpty()) return;

        for (MediaItem item : items) {
            File thumbnail = item.getThumbnailFile();
            // Copies made by copyToFeature share a thumbnail and an image. This row is still stored
            // at this point, so a count above 1 means another row uses the file. Files must go
            // before the rows are deleted, or the count is off by one.
            if (thumbnail != null && thumbnail.exists() && !fileStillInUse(THUMBNAIL_FILE_NAME_COLUMN_NAME, item.thumbnailFile))
                //noinspection ResultOfMethodCallIgnored
                thumbnail.delete();

            File image = item.getImageFile();
            if (image != null && image.exists() && !fileStillInUse(FILE_NAME_COLUMN_NAME, item.file)) //noinspection ResultOfMethodCallIgnored
                image.delete();
        }

        try {
            // If this delete fails, the error is only logged and the files are already gone.
            AllabexMaps.getCurrentInstance().getDBHelper().getDao(MediaItem.class).delete(items);
        } catch (SQLException e) {
            DatabaseHelper.logSQLException("Exception deleting media folders", e);
        }
    }

    private static boolean fileStillInUse(String columnName, String fileName) {
        List<MediaItem> existingMediaItems = DatabaseHelper
                .getForFieldEq(MediaItem.class, columnName, fileName);
        return existingMediaItems != null && existingMediaItems.size() > 1;
    }

    public static void deleteMediaItemsForGeometryFeature(List<UUID> geometryFeatureIds) {
        deleteMediaItems(DatabaseHelper.getForFieldIn(MediaItem.class,
                GEOMETRY_FEATURE_ID_COLUMN_NAME, geometryFeatureIds));
    }

    @Override
    public void delete() {
        deleteMediaItems(Collections.singletonList(this));
    }

    public Uri GetUri(){
        return Uri.parse(file);
    }

    public boolean copyImageAndCreateThumbnail() {
        boolean result = duplicateImage();
        // A thumbnail is made only when the copy succeeded.
        return (result) ? createThumbnail() : result;
    }

    /**
     * oldUri is captured before duplicateImage rewrites file. The original is removed only after a
     * successful copy. The result reflects the copy alone, not the thumbnail.
     */
    public boolean MoveImageAndCreateThumbnail() {
        Uri oldUri = GetUri();

        boolean result = duplicateImage();
        if (result) {
            // delete original image, since we duplicated it
            File originalImage = new File(oldUri.getPath());
            originalImage.delete();

            createThumbnail();
        }
        return result;
    }

    /**
     * Writes the thumbnail to getThumbnailFile, then renames it to "<md5>_<name>". The field is
     * changed and saved only if the rename succeeds.
     */
    public boolean createThumbnail() {
        boolean result = false;
        if (!new File(GetUri().getPath()).exists()) return result;

        try {
            // create thumbnail from original image
            Bitmap thumbnail = ThumbnailManager.instance().createCroppedThumbnail(
                    new File(GetUri().getPath()));

            if (thumbnail != null) {
                File thumbnailFile = getThumbnailFile();
                String md5Checksum = storeImage(thumbnail, thumbnailFile);

                // apply MD5_DELIMITER before the name for the file
                String fileName = md5Checksum + MD5_DELIMITER + name;

                // rename output file with MD5 + geometry name stamp
                File destFile = new File(thumbnailFile.getParent(), fileName);
                if (thumbnailFile.renameTo(destFile)) {

                    // set media thumbnail to renamed file Uri
                    this.thumbnailFile = Uri.fromFile(destFile).toString();
                    update();
                    result = true;
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory creating media thumbnail");
            UsageReporting.reportNonFatalExceptionSilently(e);
        }
        return result;
    }

    // duplicate the image file by
    // renaming it with the MD5 Hash and storing it in the media directory
    private boolean duplicateImage() {
        String md5Checksum;
        boolean result = false;
        Uri source = GetUri();

        if (GetUri() == null || getImageFile() == null) return result;

        try {
            if (source.getScheme().equalsIgnoreCase("content")) {
                InputStream in = AllabexMaps.getCurrentInstance().getContentResolver().openInputStream(source);

                // get md5 checksum
                md5Checksum = FileUtils.getMD5ChecksumFroStream(in);

                in.close();
                in = AllabexMaps.getCurrentInstance().getContentResolver().openInputStream(source);

                // Write the file to the out location (apply MD5_DELIMITER before the name for the file)
                File destFile = new File(getImageFile().getParent(), md5Checksum + MD5_DELIMITER + name);
                FileOutputStream out = new FileOutputStream(destFile);
                FileUtils.copyFile(in, out);
                out.close();
                in.close();

                // update file Uri
                this.file = Uri.fromFile(destFile).toString();

            } else if (source.getScheme().equalsIgnoreCase("file")) {
                File src = new File(source.getPath());
                md5Checksum = FileUtils.getMD5ChecksumForFile(src);

                // apply MD5_DELIMITER before the name for the file
                File destFile = new File(getImageFile().getParent(), md5Checksum + MD5_DELIMITER + name);

                org.apache.commons.io.FileUtils.copyFile(src, destFile);

                // update file Uri
                this.file = Uri.fromFile(destFile).toString();
            }

            // data has been updated in db, store it
            this.update();
            result = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error duplicating Media file, source file was not found: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Error duplicating Media file, could not copy file: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory creating media duplicate");
            UsageReporting.reportNonFatalExceptionSilently(e);
        }

        return result;
    }

    // returns MD5 checksum of the saved image
    private String storeImage(Bitmap image, File destFile) {

        if (image == null && destFile == null) {
            Log.e(TAG, "Could not store image");
        } else {
            try {
                FileOutputStream fos = new FileOutputStream(destFile);
                if (image.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                    return FileUtils.getMD5ChecksumForFile(destFile);
                } else {
                    Log.e(TAG, String.format("Could not save output Media Image file %s", destFile));
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Could not open Media Image output thumbnail file", e);
            }
        }
        return null;
    }

    private static File getThumbnailDir() {
        File imagesFolder = AllabexMaps.getCurrentInstance().getDir(MEDIA_THUMBS_FOLDER_NAME, Context.MODE_PRIVATE);
        if (!imagesFolder.exists()) {
            imagesFolder.mkdir();
        }

        return imagesFolder;
    }

    /**
     * With no thumbnail stored yet, this is the default path, thumbs dir plus name, where
     * createThumbnail first writes.
     */
    public File getThumbnailFile() {
        return (thumbnailFile != null)
                ? new File(Uri.parse(thumbnailFile).getPath())
                : new File(getThumbnailDir(), name);
    }

    /**
     * Null when the external folder is missing or the media subfolder cannot be created. Callers
     * then treat the image as absent.
     */
    private static File getImageDir() {
        File externalFolder = FileUtils.getExternalAllabexMapsFolder(AllabexMaps.getAppContext());

        if (externalFolder == null || !externalFolder.exists()) return null;

        File mediaFolder = new File(externalFolder.getAbsolutePath() + MEDIA_FOLDER_NAME);
        boolean created = false;
        if (!mediaFolder.exists()) {
            created = mediaFolder.mkdir();
        } else {
            created = true;
        }

        if (!created) return null;

        return mediaFolder;
    }

    /**
     * Only the file name of the stored Uri is kept; it is resolved inside the media folder.
     */
    private File getImageFile() {
        File imageFile = null;
        if (getImageDir() != null && this.file != null) {
            String filename = FileUtils.getFileNameFromUri(Uri.parse(this.file));
            imageFile = new File(getImageDir(), filename);
        }

        return imageFile;
    }

    public Bitmap getThumbnail() {
        File thumbFile = getThumbnailFile();
        return (thumbFile == null || thumbFile.toString().isEmpty()) ? null : BitmapFactory.decodeFile(thumbFile.toString());
    }

    private static List<MediaItem> getMediaItemsForFeature(UUID featureId) {
        return DatabaseHelper.getForFieldEq(MediaItem.class, MediaItem.GEOMETRY_FEATURE_ID_COLUMN_NAME, featureId);
    }

    /**
     * searchMediaItemListForName
     *
     * @param name Name to search for.
     * @param list A list of MediaItems to search
     * @return True if the given name exists in the list, false if not.
     */
    private boolean searchMediaItemListForName(String name, List<MediaItem> list) {
        for (MediaItem i : list) {
            if (FilenameUtils.getBaseName(i.name).equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends _1, _2, and so on after FilenameUtils.getBaseName(name) until no case-insensitive match remains among
     * this feature's items. geometryFeatureId must be set.
     */
    private String getUniqueNameForFeature(String name) {
        int counter = 1;
        String newName = name;

        // get a list of existing records for the feature that we're looking at
        List<MediaItem> listOfMediaItems = getMediaItemsForFeature(this.geometryFeatureId.geometryFeatureId);
        while (searchMediaItemListForName(newName, listOfMediaItems)) {
            // Newly generated name already exists.
            newName = FilenameUtils.getBaseName(name) + "_" + Integer.toString(counter);
            counter++;
        }

        return newName;
    }

    /* *************************************************************************
     * updateName
     *
     * Update the name of the media record
     * *************************************************************************/
    public void updateName(String Name) {
        String oldName = FilenameUtils.getBaseName(name);
        String uniqueName = getUniqueNameForFeature(Name);
        String newName = FilenameUtils.getBaseName(uniqueName);
        //update name but keep any extensions
        name = name.replace(oldName, newName);
        update();
    }

    /* *************************************************************************
     * getFilenameWithoutMD5Checksum
     *
     * Returns the filename with md5 checksum string and corresponding delimiter removed
     * *************************************************************************/
    public String getFilenameWithoutMD5Checksum(){
        // The checksum is recomputed from the content, so the prefix matches only if the file is
        // unchanged since it was named.
        File file = new File(GetUri().getPath());
        String fileName = file.getName();
        String md5code = FileUtils.getMD5ChecksumForFile(file);
        return fileName.replace(md5code+MD5_DELIMITER, "");
    }

    public void launchViewerForItem(Context context){
        if (context != null){
            // invoke intent to view the image file.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri fileUri = Uri.parse(this.file);
            File file = new File(fileUri.getPath());

            // A FileProvider content Uri plus the read grant lets another app's viewer open a
            // private file. A null context does nothing.
            Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.allabex_content_provider), file);
            intent.setDataAndType(uri, "image/jpeg");

            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
    }
}

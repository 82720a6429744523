package com.Allabex.Model;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.NativeMapStore.NativeProductDetails;
import com.Allabex.R;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.TiledMapUtils;
import com.Allabex.Utilities.UrlUtils;

import java.io.File;
import java.io.IOException;

/**
 * A manager class for any creation or management of map object data, maps list, and map items.
 */
public class MapDataManager {
    private static final String TAG = "MapDataManager";

    private AllabexMapsBaseApplication mApplication;

    private static final String JPEG_EXTENSION = ".jpeg";
    private static final String GPKG_EXTENSION = ".gpkg";
    private static final String THUMB_TOKEN = "_thumb";
    private static final String NO_MEDIA_FILENAME = ".nomedia";



    public MapDataManager(AllabexMapsBaseApplication application) {
        mApplication = application;
    }

    // Creation operations.
    public Map createMapFromSourceUri(Uri uri, NativeProductDetails details) {
        // The job state moves to processing only when a map was created.
        Map map = internalCreateMap(uri, details);
        if (map != null) {
            ImportJob.updateJobStateForId(map.mapId, ImportJob.EJobState.eJobStateProcessing);
        }
        return map;
    }

    private Map internalCreateMap(Uri uri, NativeProductDetails details) {
        String fileName;
        // Non-content URIs are re-encoded and a literal '#' is escaped as %23, so it stays part of
        // the path rather than starting a fragment. The file name comes from the decoded path.
        if (!uri.getScheme().equalsIgnoreCase("content")) {
            // build a clean file name from path scheme
            Uri tempUri = Uri.parse(UrlUtils.urlEncodePathIfNeeded(uri));
            String encodedPath = tempUri.getEncodedPath().replace("#", "%23");
            fileName = FileUtils.GetFileNameFromPath(tempUri.getPath());
            uri = tempUri.buildUpon().encodedPath(encodedPath).build();
        } else {
            fileName = FileUtils.getFileNameFromUri(uri);
        }
        // if no file name, set to untitled_map.
        if (fileName == null || fileName.isEmpty()) {
            Context context = AllabexMaps.getCurrentInstance();
            fileName =  context.getResources().getString(R.string.untitled_map);
        }

        long fileSize = FileUtils.GetFileSizeFromUri(uri, mApplication);

        // Create new Map object.
        boolean useExternalDirectory = PreferenceManager.getDefaultSharedPreferences(mApplication).getBoolean("USE_EXTERNAL_MAP_DIRECTORY", false);
        // The map row is created before the import job, the base folder and the thumbnail path,
        // because folder and file paths include mapId.
        Map map = DatabaseHelper.create(new Map(uri, fileName, fileSize, details, useExternalDirectory));
        Map.sendNotification("com.Allabex.MAP_ADDED", map);

        // also need to add an Import Job to the database
        DatabaseHelper.create(new ImportJob(map));

        // initialize the parent folder (make sure it exists).
        getBaseFolderForMapObject(map);

        // pre-create the thumbnail path
        map.thumbnailPath = getJPEGThumbnailFileForMap(map).getPath();

        // Replace file name with title if we have it.
        String titleQueryValue = Uri.parse(uri.toString()).getQueryParameter("title");

        // The title query parameter replaces only the title, not the file name. The final update
        // persists it together with the thumbnail path.
        if (titleQueryValue != null) {
            map.title = titleQueryValue;
        }

        // persist changes
        map.update();

        return map;
    }

    public void renameMap(Map map, String name) {

        // Renaming to the current file name does nothing.
        if (name.compareTo(map.fileName) == 0) {
            return;
        }

        // Old paths are captured before setFileAndDisplayName because every path here derives from
        // fileName. The new targets are computed after the name changes.
        File mapFileFolder = getBaseFolderForMapObject(map);
        String oldBaseName = baseFolderNameForMapObject(map);
        File mapPdfFile = getPDFFileForMapObject(map);
        File oldAuxFile = getAUXFileForMap(map);
        File oldBackupImageFile = getBackupImageFileForMap(map);
        File oldThumbFile = getJPEGThumbnailFileForMap(map);

        map.setFileAndDisplayName(name);
        String folderPrefix = mapFileFolder.getName().substring(0, mapFileFolder.getName().length() - oldBaseName.length());
        File newFolder = new File(mapFileFolder.getParentFile(), folderPrefix + baseFolderNameForMapObject(map));
        map.thumbnailPath = new File(newFolder, getJPEGThumbnailFileNameForMap(map)).getPath();
        // The database holds the new name before any file is moved.
        map.update();

        if (mapFileFolder.exists() && mapFileFolder.renameTo(newFolder)) {
            mapPdfFile = new File(newFolder, mapPdfFile.getName());
            oldAuxFile = new File(newFolder, oldAuxFile.getName());
            oldBackupImageFile = new File(newFolder, oldBackupImageFile.getName());
            oldThumbFile = new File(newFolder, oldThumbFile.getName());
        }

        if (mapPdfFile.exists()) {
            mapPdfFile.renameTo(getPDFFileForMapObject(map));
        }

        if (oldAuxFile.exists()) {
            oldAuxFile.renameTo(getAUXFileForMap(map));
        }

        if (oldBackupImageFile.exists()) {
            oldBackupImageFile.renameTo(getBackupImageFileForMap(map));
        }

        if (oldThumbFile.exists()) {
            oldThumbFile.renameTo(getJPEGThumbnailFileForMap(map));
        }
    }

    // Directory holding the files of this map.
    public File getBaseFolderForMapObject(Map map) {
        File f;
        // check to see if this should be saved to an external directory.
        if (map.external &&
                (map.mapStoreProductNumber == null
                        || map.mapStoreProductNumber.isEmpty())
                // skip any s3 download URLs that contain sourceURI, these are portable (saved on device)
                && (map.sourceURI != null && !map.sourceURI.contains("maps-download.example"))) {
            String externalPath = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance()).getString("EXTERNAL_MAP_DIRECTORY", "");

            // An empty external directory preference falls back to the private app directory.
            if (!externalPath.isEmpty()) {
                File externalAppDir = new File(externalPath);
                f = new File(externalAppDir, baseFolderNameForMapObject(map));
                boolean wasCreated = false;
                // mkdir creates only the last level, so the external directory itself must already
                // exist.
                if (!f.exists()) {
                    wasCreated = f.mkdir();
                }

                // New directory has been created, disable media scanner by adding .nomedia file
                if (wasCreated) {
                    File noMedia = new File(f, NO_MEDIA_FILENAME);
                    try {
                        noMedia.createNewFile();
                    } catch (IOException e) {
                        Log.e(TAG, "could not create .nomedia file");
                    }
                }
            } else {
                // getDir creates the directory when it is missing.
                f = mApplication.getDir(baseFolderNameForMapObject(map), Context.MODE_PRIVATE);
            }
        } else {
            // fall back to using the internal app directory.
            f = mApplication.getDir(baseFolderNameForMapObject(map), Context.MODE_PRIVATE);
        }

        return f;
    }

    public String baseFolderNameForMapObject(Map map) {
        // Appending the id keeps maps that share a file name in separate folders. For example,
        // "area.pdf" becomes "area.pdf" followed by the id.
        return map.fileName + map.mapId.toString();
    }

    // PDF file path for this map.
    // Note not every map has a PDF file. Your code should handle the case where the file doesn't exist.
    public File getPDFFileForMapObject(Map map) {
        return new File(getBaseFolderForMapObject(map).toString() + "/" + map.fileName);
    }

    // Returns a file name with the passed extension . the map file name extension is replaced, or extension is added to file name.
    public String getFileNameWithExtensionForMap(Map map, String extension) {
        String fileName = map.fileName;
        StringBuilder builder = new StringBuilder();

        // Cuts at the last dot, so "area.v2.pdf" gives "area.v2.jpeg". A name starting with a dot
        // is kept whole: ".a.pdf" gives ".a.pdf.jpeg".
        if (fileName.indexOf(".") > 0) {
            builder.append(fileName.substring(0, fileName.lastIndexOf(".")));
            builder.append(extension);
        } else {
            builder.append(fileName);
            builder.append(extension);
        }

        return builder.toString();
    }

    // Returns a JPEG file name for the map PDF file name.
    public static String getJPEGThumbnailFileNameForMap(Map map) {
        String fileName = map.fileName;
        StringBuilder builder = new StringBuilder();

        // Unlike getFileNameWithExtensionForMap, this cuts at the first dot, so "area.v2.pdf"
        // gives "area_thumb.jpeg".
        int ext = fileName.indexOf(".");
        if (ext > 0) {
            builder.append(fileName.substring(0, ext));
            builder.append(THUMB_TOKEN + JPEG_EXTENSION);
        } else {
            builder.append(fileName);
            builder.append(THUMB_TOKEN + JPEG_EXTENSION);
        }

        return builder.toString();
    }

    // JPEG thumbnail file path for this map.
    public File getJPEGThumbnailFileForMap(Map map) {
        return new File(getBaseFolderForMapObject(map).getPath() + "/" + getJPEGThumbnailFileNameForMap(map));
    }

    public String getAUXFileNameForMap(Map map) {
        // Example: "area.pdf" gives "area.jpeg.aux.xml".
        String fileName = getFileNameWithExtensionForMap(map, JPEG_EXTENSION) + ".aux.xml";

        return fileName;
    }

    // AUX file path for this map
    public File getAUXFileForMap(Map map) {
        return new File(getBaseFolderForMapObject(map).getPath() + "/" + getAUXFileNameForMap(map));
    }

    // JPEG rendered map path for this map.
    public File getJPEGFileForMap(Map map) {
        return new File(getBaseFolderForMapObject(map).getPath() + "/" + getFileNameWithExtensionForMap(map, JPEG_EXTENSION));
    }

    public File getGPKGFileForMap(Map map) {
        return new File(getBaseFolderForMapObject(map).getPath() +"/"+ getFileNameWithExtensionForMap(map, GPKG_EXTENSION));
    }

    // SAF file path for this map.
    // Note not every map has a SAF file. Your code should handle the case where the file doesn't exist.
    public File getSAFFileForMap(Map map) {
        return new File(getBaseFolderForMapObject(map).getPath() + "/SAF_" + map.fileName);
    }

    public String getBackupImageNameForMap(Map map) {
        // Example: "area.pdf" becomes "area.jpeg", then "area_bgImage_.jpeg". Every ".jpeg" in the
        // name is replaced.
        String fileName = getFileNameWithExtensionForMap(map, JPEG_EXTENSION).replace(JPEG_EXTENSION, "_bgImage_" + JPEG_EXTENSION);

        return fileName;
    }

    // Path for a backup image of this map.
    public File getBackupImageFileForMap(Map map) {
        return new File(getBaseFolderForMapObject(map).getPath() + "/" + getBackupImageNameForMap(map));
    }

    public File getKmzFolderForMap(Map map) {
        File kmzFile = new File(getBaseFolderForMapObject(map).getPath() + "/kmz");

        // The folder is created on first request.
        if (!kmzFile.exists()) {
            kmzFile.mkdir();
        }

        return kmzFile;
    }

    public File getPlacemarkIconFolderForMap(Map map) {
        File placemarkIconFolder = new File(getBaseFolderForMapObject(map) + "/placemark_icons/");

        if (!placemarkIconFolder.exists()) {
            placemarkIconFolder.mkdir();
        }

        return placemarkIconFolder;
    }

    // Verifies that the support files (jpeg) exist on the filesystem (and that storage is
    // mounted).
    public boolean confirmSupportFilesExist(Map map) {

        MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();

        // check the path is mounted.
        if (FileUtils.isPathMounted(mapDataManager.getBaseFolderForMapObject(map))) {
            // fail if we don't have the resource file(jpeg should always exist for non-tiled maps)
            if (!TiledMapUtils.IsTiledMap(map) && !getJPEGFileForMap(map).exists()) {
                return false;
            }

            return true;
        }

        return false;
    }
}

/*
 * Turns map sources into Map records and starts their import jobs. allabexMapsImportFile and
 * updateMaps each give AllabexMapsImportFile.process an anonymous Callback, which process calls to
 * create folders, store maps, URL maps and data layers. Each map callback goes through
 * importMapFromUri into createMapFromUri, which asks MapDataManager for the Map and sets its
 * ImportJob state by URI scheme. The update path keys the old maps by product family id, moves
 * their layers onto the new maps, and deletes the old maps only after process succeeds. The
 * getting-started path imports either a bundled asset or a localized download, and
 * ImportedFileFilter limits accepted extensions by where files come from.
 */
package com.Allabex;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMapsImportFile.AllabexMapsImportFile;
import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapDataManager;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.NativeMapStore.NativeContentManager;
import com.Allabex.NativeMapStore.NativeMapStoreDownloadDetails;
import com.Allabex.NativeMapStore.NativeProductDetails;
import com.Allabex.Utilities.AssetsHandler;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.DeleteMapsUtils;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.NetworkUtils;
import com.Allabex.Utilities.ProductUpdatesUtils;
import com.Allabex.Utilities.TiledMapUtils;
import com.Allabex.Utilities.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * FileImportManager provides a centralized location for handling the import of a map file. Map files may import from any location, however
 * special handling needs to occur for content on the file system or in the assets folder.
 */

public class FileImportManager
{
    public static final String GETTING_STARTED_FILE = "GettingStarted.zip";

    /**
     * Import the maps described by an Allabex Maps import file
     *
     * @return List of imported Map instances, or null if the import failed
     */
    public static List<Map> allabexMapsImportFile(String allabexMapsImportFileUri, String targetFolderString, String mapsDataLayerOffsetDeltaString)
    {
        // Only addMapToFolder adds to this list, so a map whose parent folder can't be found is
        // created but not counted. It is final so the anonymous callback can fill it while process
        // runs.
        final ArrayList<Map> importedMaps = new ArrayList<>();
        // The folder that is current when this is called is passed to process together with
        // targetFolderString.
        MapFolder targetFolder = MapFolder.getCurrentMapFolder();
        AllabexMapsImportFile allabexMapsImportFile = new AllabexMapsImportFile();
        AllabexMapsImportFile.Callback callback = new AllabexMapsImportFile.Callback()
        {
            @Override
            public PlacemarkFolder createDataLayer(final String imageId, final String assetUrlString)
            {
                // A data layer needs an image id, so a null or empty id returns null without
                // touching the database.
                if (imageId == null || imageId.isEmpty())
                {
                    return null;
                }

                try
                {
                    Uri uri = Uri.parse(assetUrlString);

                    // A malformed id makes UUID.fromString throw IllegalArgumentException, which
                    // the catch below turns into an error log and a null layer.
                    Map image = DatabaseHelper.getForId(Map.class, UUID.fromString(imageId));

                    PlacemarkFolder placemarkFolder = PlacemarkFolder.createNewDataLayer(image, uri);
                    // Each new data layer gets its own ImportJob record, created right after the
                    // folder.
                    DatabaseHelper.create(new ImportJob(placemarkFolder, false, false));
                    return placemarkFolder;

                }
                catch (NullPointerException | IllegalArgumentException e)
                {
                    Log.e("FileImportManager", "createDataLayer: failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            public MapFolder createFolder(final String id, final String parentId, final boolean isNestedFolder, final String bundleFamilyId, final String bundleId, final int bundleVersionNumber)
            {
                MapFolder parent;
                // A null parentId means top level, so the folder goes under the map list root. A
                // malformed parentId throws from UUID.fromString here, and this method does not
                // catch it.
                if (parentId == null)
                {
                    parent = MapFolder.getMapListRootFolder();
                }
                else
                {
                    parent = DatabaseHelper.getForId(MapFolder.class, UUID.fromString(parentId));
                }

                if (parent == null)
                {
                    Log.e("FileImportManager", "allabexMapsImportFile - parent is null");
                    return null;
                }
                else
                {
                    MapFolder newFolder = (MapFolder) parent.createNewSubFolder(id);
                    // A nested folder becomes a collection only when its parent is neither a
                    // collection nor inside one, so this callback doesn't create a collection
                    // within a collection.
                    boolean partOfCollection = parent.isCollection || parent.isPartOfCollection();
                    if (isNestedFolder && !partOfCollection)
                    {
                        newFolder.isCollection = true;
                        newFolder.update();
                    }

                    // The bundle fields are stored on every new folder, nested or not;
                    // updateBundleStoreMap later finds folders by this family id and version
                    // number through getMapFolderByFamilyId.
                    newFolder.bundleFamilyId = bundleFamilyId;
                    newFolder.bundleId = bundleId;
                    newFolder.bundleVersionNumber = bundleVersionNumber;
                    newFolder.update();

                    return newFolder;
                }
            }

            // Shared by createStoreMap and createUrlMap. A null map passes straight through as
            // null. When the parent folder is found, the map becomes its child and is counted in
            // importedMaps. When the parent is missing, the method returns null and the already
            // created map is neither attached nor counted.
            private Map addMapToFolder(Map map, String parentId)
            {
                if (map != null)
                {
                    MapFolder parent;
                    if (parentId == null)
                    {
                        parent = MapFolder.getMapListRootFolder();
                    }
                    else
                    {
                        parent = DatabaseHelper.getForId(MapFolder.class, UUID.fromString(parentId));
                    }

                    if (parent == null)
                    {
                        Log.e("FileImportManager", "pdfMapsImportFile - parent is null");
                        return null;
                    }
                    else
                    {
                        parent.addChild(map);
                        importedMaps.add(map);
                    }
                }
                return map;
            }

            @Override
            public Map createStoreMap(final String id, final String parentId, final String mapVersionId, final String bundleVersionId)
            {
                // Null means the store gave no download details for this map and bundle version,
                // so null is returned to process.
                NativeMapStoreDownloadDetails downloadDetails = NativeContentManager.downloadContent(mapVersionId, bundleVersionId);
                if (downloadDetails == null)
                {
                    Log.e("FileImportManager", "getUriForContent could not get content from map store");
                    return null;
                }

                // The store's package URL becomes the import source, and downloadDetails is passed
                // on so the created Map carries the store details.
                Uri fileUri = Uri.parse(downloadDetails.getPackageUrl());
                if (fileUri == null)
                {
                    Log.e("FileImportManager", String.format("getUriForContent could not parse url %s", downloadDetails.getPackageUrl()));
                    return null;
                }
                Map map = importMapFromUri(fileUri, downloadDetails);

                return addMapToFolder(map, parentId);
            }

            @Override
            public Map createUrlMap(final String id, final String parentId, final String url)
            {
                // URL maps have no store details; their usage event names the URI scheme as the
                // source unless isMapStoreMap reports otherwise.
                return addMapToFolder(importMapFromUri(Uri.parse(url), null), parentId);
            }
        };

        // process makes all the callbacks above before it returns, so importedMaps is complete
        // when it is read below.
        boolean importSucceed = allabexMapsImportFile.process(allabexMapsImportFileUri, targetFolder, targetFolderString, mapsDataLayerOffsetDeltaString, callback);
        if (importSucceed)
        {
            int importedMapsNumber = importedMaps.size();
            // The bundle event needs more than one imported map: 3 maps report it, 1 map does not.
            // A successful import with no counted maps still returns an empty list, not null.
            if (importedMapsNumber > 1)
            {
                AnalyticEvents.Companion.reportBundleImported();
            }
            return importedMaps;
        }
        return null;
    }

    /**
     * Updates each folder found for the bundle family and version through updateMaps as a bundle.
     * A folder whose update fails adds nothing but does not stop the loop. A null family id
     * returns null, and no matching folders gives an empty list.
     */
    public static List<Map> updateBundleStoreMap(String bundleFamilyId, int bundleVersionNumber, String parentId, String packageVersionId)
    {
        if (bundleFamilyId == null)
        {
            return null;
        }

        List<Map> bundledMaps = new ArrayList<>();
        List<MapFolder> mapFolders = MapFolder.getMapFolderByFamilyId(bundleFamilyId, bundleVersionNumber);
        for (MapFolder mapFolder : mapFolders)
        {
            List<Map> updatedMaps = updateMaps(mapFolder.getValidBundleMaps(), true, mapFolder, parentId, packageVersionId);
            if (updatedMaps != null)
            {
                bundledMaps.addAll(updatedMaps);
            }
        }
        return bundledMaps;
    }

    public static List<Map> updateIndividualStoreMap(String familyId, int versionNumber, String parentId, String packageVersionId)
    {
        if (familyId == null)
        {
            return null;
        }

        List<Map> updatedMaps = new ArrayList<>();
        // Each map is handed to updateStoreMap separately, so a map that belongs to a bundle
        // updates all the valid bundle maps of its folder.
        List<Map> mapsFromStore = Map.getMapsByFaimilyId(familyId, versionNumber);
        for (Map map : mapsFromStore)
        {
            List<Map> maps = updateStoreMap(map, parentId, packageVersionId);
            if (maps != null)
            {
                updatedMaps.addAll(maps);
            }
        }
        return updatedMaps;
    }

    /**
     * A null map, or a map with no folder, returns null. A bundle member updates all valid bundle
     * maps of its folder together; any other map is wrapped in a one-element list and updated
     * alone.
     */
    public static List<Map> updateStoreMap(Map mapToUpdate, String parentId, String packageVersionId)
    {
        if (mapToUpdate == null)
        {
            return null;
        }

        MapFolder mapFolder = mapToUpdate.getMapFolder();
        if (mapFolder == null)
        {
            return null;
        }

        if (mapToUpdate.isBelongToBundle())
        {
            return updateMaps(mapFolder.getValidBundleMaps(), true, mapFolder, parentId, packageVersionId);
        }
        else
        {
            List<Map> mapsToUpdates = new ArrayList<>();
            mapsToUpdates.add(mapToUpdate);
            return updateMaps(mapsToUpdates, false, mapFolder, parentId, packageVersionId);
        }
    }

    private static List<Map> updateMaps(List<Map> mapsToUpdates, boolean isBundle, MapFolder folderToUpdates, String parentId, String packageVersionId)
    {
        if (mapsToUpdates == null)
        {
            return null;
        }
        // A non-bundle update accepts at most one map; two or more return null before anything is
        // imported.
        if (!isBundle && mapsToUpdates.size() > 1)
        {
            return null;
        }

        // Keyed by productFamilyId so that a downloaded version can find the map it replaces. If
        // two maps share a family id, only the last one is kept, and only the kept maps are
        // deleted after a successful update.
        final HashMap<String, Map> mapsToUpdateByFamilyId = new HashMap<>();
        for (Map map : mapsToUpdates)
        {
            mapsToUpdateByFamilyId.put(map.productFamilyId, map);
        }

        final ArrayList<Map> createdMaps = new ArrayList<>();
        AllabexMapsImportFile allabexMapsImportFile = new AllabexMapsImportFile();
        AllabexMapsImportFile.Callback callback = new AllabexMapsImportFile.Callback()
        {
            @Override
            public PlacemarkFolder createDataLayer(final String imageId, final String assetUrlString)
            {
                // Updates create no data layers and no URL maps; these callbacks return null.
                return null;
            }

            @Override
            public MapFolder createFolder(final String id, final String parentId, final boolean isNestedFolder, final String bundleFamilyId, final String bundleId, final int bundleVersionNumber)
            {
                // The existing folder is renamed and re-versioned only for a bundle whose stored
                // family id matches the incoming one. Every call returns the existing folder, so
                // an update never creates new folders.
                if (isBundle && folderToUpdates.bundleFamilyId.equals(bundleFamilyId))
                {
                    folderToUpdates.title = id;
                    folderToUpdates.bundleId = bundleId;
                    folderToUpdates.bundleVersionNumber = bundleVersionNumber;
                    folderToUpdates.update();
                }

                return folderToUpdates;
            }

            @Override
            public Map createStoreMap(final String id, final String parentId, final String mapVersionId, final String bundleVersionId)
            {
                NativeMapStoreDownloadDetails downloadDetails = NativeContentManager.downloadContent(mapVersionId, bundleVersionId);
                if (downloadDetails == null)
                {
                    Log.e("FileImportManager", "getUriForContent could not get content from map store");
                    return null;
                }

                Uri fileUri = Uri.parse(downloadDetails.getPackageUrl());
                if (fileUri == null)
                {
                    Log.e("FileImportManager", String.format("getUriForContent could not parse url %s", downloadDetails.getPackageUrl()));
                    return null;
                }
                Map newMap = importMapFromUri(fileUri, downloadDetails);
                // The old map is found by the family id of the downloaded version. When both maps
                // exist, its layers move to the new map before the old map is deleted after
                // process succeeds.
                Map oldMap = mapsToUpdateByFamilyId.get(downloadDetails.getProductVersionFamilyId());

                if (oldMap != null && newMap != null)
                {
                    ProductUpdatesUtils.Companion.moveLayersBetweenMaps(oldMap, newMap);
                }

                if (newMap != null)
                {
                    // The new map goes into the folder being updated, not into a parent named by
                    // the import file.
                    folderToUpdates.addChild(newMap);
                    createdMaps.add(newMap);
                }

                return newMap;
            }

            @Override
            public Map createUrlMap(final String id, final String parentId, final String url)
            {
                return null;
            }
        };

        // No data layer offset delta is passed for updates.
        boolean importSucceed = allabexMapsImportFile.process(parentId, MapFolder.getCurrentMapFolder(),
                packageVersionId, null, callback);
        if (importSucceed)
        {
            // The maps keyed above are deleted only once the update imported, so a failed update
            // keeps them and their layers.
            for (Map map : mapsToUpdateByFamilyId.values())
            {
                DeleteMapsUtils.deleteMapAfterVersionUpdated(map);
            }
            return createdMaps;
        }
        else
        {
            return null;
        }
    }


    /**
     * Creates a map object and starts the import operations.
     *
     * @param fileUri         uri of the file to import
     * @param downloadDetails content manger map store details
     * @return the created map object
     */
    public static Map importMapFromUri(Uri fileUri, NativeProductDetails downloadDetails)
    {
        // The public entry always reports a usage event; the getting-started import calls
        // createMapFromUri with false instead.
        return createMapFromUri(fileUri, downloadDetails, true);
    }

    /**
     * Creates a map object and starts the import operations.
     *
     * @param fileUri        uri of the file to import
     * @param downloadDetails content manger map store details
     * @param updateJobState whether the import is reported as a usage event
     * @return the created map object
     */
    private static Map createMapFromUri(Uri fileUri, NativeProductDetails downloadDetails, boolean updateJobState)
    {
        // Test URIs are rewritten to file URIs first, so the scheme checks below see "file" for
        // them.
        fileUri = resolveTestImportUri(fileUri);

        final MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();

        Log.i("FileImportManager", "Creating map from uri:" + fileUri.toString());

        // A null result is logged and returned without any job state being set.
        final Map createdMap = mapDataManager.createMapFromSourceUri(fileUri, downloadDetails);

        final String sourceScheme = fileUri.getScheme();
        if (createdMap != null)
        {
            Log.i("FileImportManager", "map created");
            final UUID mapId = createdMap.mapId;

            // File and content sources are already on the device and skip straight to unzipping or
            // processing. Any other scheme is treated as remote: the temp path is set to the PDF
            // file MapDataManager picks, and the job moves to downloading.
            if (sourceScheme.equalsIgnoreCase("file"))
            {
                setupMapImportState(createdMap);
            }
            else if (sourceScheme.equalsIgnoreCase("content"))
            {
                setupMapImportState(createdMap);
            }
            else
            {
                // Only the app's own scheme, read from resources, is reported. Other remote
                // schemes skip the event but still get the downloading state.
                if (sourceScheme.equalsIgnoreCase(AllabexMaps.getAppContext().getString(R.string.pdf_map_scheme)))
                {
                    AnalyticEvents.Companion.reportPdfMapSchemeUsed();
                }

                File tempFile = mapDataManager.getPDFFileForMapObject(createdMap);

                if (tempFile != null)
                {
                    Uri tempFileUri = Uri.fromFile(tempFile);
                    if (tempFileUri != null)
                    {
                        String tempFilePath = tempFileUri.toString();
                        Log.i("FileImportManager", "temp file places at : " + tempFilePath);
                        createdMap.tempFilePath = tempFilePath;
                        createdMap.update();
                    }
                    else
                    {
                        Log.i("FileImportManager", "tempfileUri was null");
                    }
                }
                else
                {
                    Log.i("FileImportManager", "pdffile was null");
                }
                // The downloading state is set even when no temp file or temp URI was found.
                ImportJob.updateJobStateForId(mapId, ImportJob.EJobState.eJobStateDownloading);
            }

            // Count map imports
            if (updateJobState)
            {
                // The event text joins the file type enum constant name and the source; for
                // example, a ZIP from a content URI gives "eMapFileTypeZIP Imported From content",
                // and any store map gives "... Imported From Map Store".
                String type = FileUtils.GetFileTypeForFile(createdMap.fileName).name();
                String source = createdMap.isMapStoreMap() ? "Map Store" : sourceScheme;
                UsageReporting.reportEvent("Map Import", String.format("%s Imported From %s", type, source));
            }
        }
        else
        {
            Log.e("FileImportManager", "Map was not created");
        }

        return createdMap;
    }

    /**
     * Local sources need no download, so the temp path points at the source URI. A ZIP job starts
     * at unzipping, and other file types start at processing. update() saves the new tempFilePath.
     */
    private static void setupMapImportState(Map createdMap)
    {
        createdMap.tempFilePath = createdMap.sourceURI;

        if (FileUtils.GetFileTypeForFile(createdMap.fileName) == FileUtils.EMapFileType.eMapFileTypeZIP)
        {
            ImportJob.updateJobStateForId(createdMap.mapId, ImportJob.EJobState.eJobStateUnzipping);
        }
        else
        {
            ImportJob.updateJobStateForId(createdMap.mapId, ImportJob.EJobState.eJobStateProcessing);
        }

        createdMap.update();
    }

    /**
     * Builds an asset path "<language>/<filename>". For example, with device language "fr" and an
     * assets folder "fr" that lists GettingStarted.zip, the result is "fr/GettingStarted.zip". If
     * the folder lacks the file, or listing it fails, the result is "en/GettingStarted.zip".
     */
    private static String resolveLocalizedPath(String filename)
    {
        String locale_code = Locale.getDefault().getLanguage();

        if (locale_code == null || locale_code.isEmpty())
        {
            locale_code = null;
        }
        else
        {
            // only use the language folder if the assets contain the file there
            boolean fileFound;
            try
            {
                // list returns only the names directly inside the language folder of the assets;
                // an IOException counts as not found.
                fileFound = Arrays.asList(AllabexMaps.getCurrentInstance().getAssets().list(locale_code)).contains(filename);
            }
            catch (IOException e)
            {
                fileFound = false;
            }

            if (!fileFound)
            {
                locale_code = null;
            }
        }

        // use the default locale code (en) if there is not a matching folder in the assets of
        // the specified language.
        if (locale_code == null)
        {
            locale_code = "en";
        }
        return String.format("%s/%s", locale_code, filename);
    }

    /**
     * Defaults to managing job state, so the job processor is started once the map is set up.
     */
    public static void ImportGettingStartedMap()
    {
        ImportGettingStartedMap(true);
    }

    public static void ImportGettingStartedMap(boolean manageJobState)
    {
        // load the getting started map
        AllabexMapsBaseApplication mApplication = AllabexMaps.getCurrentInstance();
        if (mApplication != null)
        {
            // The configuration locale is used. pt_BR becomes "pt-br", and any locale whose string
            // contains zh_CN becomes "zh-cn". Every other locale uses its bare language code, so
            // de_DE gives "de".
            Locale locale = mApplication.getResources().getConfiguration().locale;
            final String localizedUrlTemplate = AllabexMaps.getAppContext().getString(R.string.localized_getting_started_url_template);
            final String GETTING_STARTED_ENGLISH = "GettingStarted.zip";
            boolean networkAvailable = NetworkUtils.isNetworkAvailable();
            String localeCode = locale.getLanguage();
            if (locale.toString().equalsIgnoreCase("pt_BR"))
            {
                localeCode = "pt-br";
            }
            else if (StringUtils.containsIgnoreCase(locale.toString(), Locale.SIMPLIFIED_CHINESE.toString()))
            {
                localeCode = "zh-cn";
            }
            // For these languages the localized map is downloaded, otherwise the bundled asset is used.
            if (!networkAvailable || (!localeCode.equalsIgnoreCase(Locale.GERMAN.getLanguage()) &&
                    !localeCode.equalsIgnoreCase(Locale.FRENCH.getLanguage()) &&
                    !localeCode.equalsIgnoreCase(Locale.ITALIAN.getLanguage()) &&
                    !localeCode.equalsIgnoreCase(Locale.JAPAN.getLanguage()) &&
                    !localeCode.equalsIgnoreCase("zh-cn") &&
                    !localeCode.equalsIgnoreCase("pt-br") &&
                    !localeCode.equalsIgnoreCase("ru") &&
                    !localeCode.equalsIgnoreCase("da") &&
                    !localeCode.equalsIgnoreCase("sv") &&
                    !localeCode.equalsIgnoreCase("es") &&
                    !localeCode.equalsIgnoreCase("id") &&
                    !localeCode.equalsIgnoreCase("in")))
            {
                // When the network is down, or the language is not in the list above, the zip is
                // unpacked from assets into the app's private GettingStarted directory. Unpacking
                // prefers the language folder when it holds the file, and the result is imported
                // as a file URI.
                File gettingStartedFolder = mApplication.getDir("GettingStarted", Context.MODE_PRIVATE);
                File gettingStartedFile = new File(gettingStartedFolder.getPath() + '/' + GETTING_STARTED_ENGLISH);

                AssetsHandler assetHandler = new AssetsHandler(mApplication);
                assetHandler.unpack(gettingStartedFile.getPath(), resolveLocalizedPath(GETTING_STARTED_ENGLISH), true);
                Uri gettingStartedUri = Uri.fromFile(gettingStartedFile);
                importGettingStartedFromUri(gettingStartedUri, manageJobState);
            }
            else
            {
                // The template is filled with the code, for example "fr". The result is imported
                // as a remote URI, so createMapFromUri marks its job as downloading.
                final String url = String.format(localizedUrlTemplate, localeCode);
                importGettingStartedFromUri(Uri.parse(url), manageJobState);
                return;
            }
        }
    }

    /**
     * import a getting started uri
     */

    private static void importGettingStartedFromUri(Uri fileUri, boolean manageJobState)
    {
        Log.i("ImportGettingStartedMap", "Import Getting started");
        // These details are built locally rather than fetched from the store; only the fifth field
        // holds a real value, taken from a resource string.
        NativeProductDetails downloadDetails = new NativeProductDetails("",
                "",
                "",
                "",
                AllabexMaps.getAppContext().getString(R.string.allabex_systems),
                "",
                null, 0);
        // set up the map
        Map gettingStartedMap = createMapFromUri(fileUri, downloadDetails, false);
        // createMapFromUri is called with false, so no usage event is reported for the
        // getting-started import.
        if (gettingStartedMap != null)
        {
            gettingStartedMap.isGettingStartedMap = true;
            gettingStartedMap.title = AllabexMaps.getAppContext().getString(R.string.getting_started);
            gettingStartedMap.update();
            // add the getting started map to the Root level of map list
            MapFolder root = MapFolder.getMapListRootFolder();
            // The map goes to the root of the map list whatever folder is current.
            root.addChild(gettingStartedMap);

            // add a placemark to the map's active layer
            Placemark placemark = new Placemark();
            // The placemark is created at fixed coordinates in the layer returned as the map's
            // active layer.
            Location newPosition = new Location("Allabex_Georeferencing");
            newPosition.setLatitude(55.02299410396993);
            newPosition.setLongitude(58.46491123129526);
            Placemark.create(placemark, PlacemarkFolder.getOrCreateActiveLayerForMap(gettingStartedMap), newPosition);

            // start the job
            if (manageJobState)
            {
                // The job processor is started here only when manageJobState is true; otherwise
                // starting it is left to the caller.
                JobProcessor.instance().process();
            }

            Log.i("ImportGettingStartedMap", "Import Getting started Complete");
        }
        else
        {
            Log.e("FileImportManager", "ImportLocalizedGettingStartedMap: Error, could not create Getting Started Map");
        }
    }

    private static Uri resolveTestImportUri(Uri fileUri)
    {
        if (fileUri.getScheme().equalsIgnoreCase("AVENZAMAPS") && fileUri.getHost().equalsIgnoreCase("map_import_test"))
        {
            String uriString = fileUri.toString();
            uriString = uriString.replace("#", Uri.encode("#"));
            uriString = uriString.replace("%", Uri.encode("%"));
            Uri tempUri = Uri.parse(uriString);

            String filePath = Environment.getExternalStorageDirectory().getPath() + "/map_import_test" + tempUri.getPath();
            Uri.Builder builder = new Uri.Builder();

            fileUri = builder.scheme("file")
                    .path(filePath)
                    .build();
        }
        return fileUri;
    }

    /**
     * @param statusFilename status filename
     * @param result         result of the job
     * @param map_id         first field written after the result
     * @param message        a message of the state (possible error)
     */
    private static void writeStatusFile(final String statusFilename, final BaseAsyncTask.ETaskResult result, final String map_id, final String message)
    {
        try
        {
            File statusFile = new File(statusFilename);
            FileWriter writer = new FileWriter(statusFile);
            switch (result)
            {
                case SUCCESS:
                    writer.write("SUCCESS | ");
                    break;
                case FAILED:
                    writer.write("FAILED | ");
                    break;
                case PAUSED:
                    writer.write("PAUSED | ");
                    break;
                default:
                    writer.write("UNKNOWN | ");
            }
            writer.append(map_id).append(" | ").append(message).append("\n");
            writer.flush();
            writer.close();
        }
        catch (IOException e)
        {
            Log.e("FileImportManager", "write status file failed", e);
        }
    }

    /**
     * @param currentJob       curent importjob
     * @param currentJobResult Result of the job
     */
    public static void checkAndFinishAutotestMap(ImportJob currentJob, BaseAsyncTask.ETaskResult currentJobResult, String message)
    {

        // The job's object must be a Map, or the cast throws.
        Map map = (Map) currentJob.getJobObject();
        String mapFileLocation = map.sourceURI;

        // Test if we have an automated test running, if that's the case write a result file for the uitest to check and delete the map.
        String autoTestDirectory = "file:" + Environment.getExternalStorageDirectory().getPath() + "/map_import_test/";
        if (mapFileLocation.toLowerCase(Locale.US).startsWith(autoTestDirectory))
        {

            // The cache directory is used only when external storage returns null.
            File targetDir =
                    Environment.getExternalStorageDirectory() != null ?
                            Environment.getExternalStorageDirectory() :
                            AllabexMaps.getAppContext().getCacheDir();

            String testFilePath = targetDir.getPath() + "/map_import_test";

            String resultFileName = testFilePath + "/" + "map_import_test_result.status";

            // on success, zip the map's folder to the result file
            if (currentJobResult != BaseAsyncTask.ETaskResult.SUCCESS ||
                    ZipUtils.zipFolder(TiledMapUtils.GetBaseFolder(map), testFilePath + "/" + "map_import_test_result.zip"))
            {
                // Zipping the map's base folder into map_import_test_result.zip is tried only on
                // SUCCESS, because the || short-circuits for every other result. A failed zip
                // changes the last field written to the status line.
                writeStatusFile(resultFileName, currentJobResult, message, "");
            }
            else
            {
                writeStatusFile(resultFileName, currentJobResult, message, "Filed at zipping");
            }
            DeleteMapsUtils.deleteMapForAutomatedMapImportTest(map);
        }
    }

    /**
     * FileFilter used to validate file types when importing files from a zip file, from a download and when
     * importing files from a local directory on the device.
     */
    public static class ImportedFileFilter implements FileFilter
    {
        /**
         * Each source has its own list. Files found in a zip may be "ref" files but not zip or
         * package files. Downloads exclude jpeg, jpg and gpkg. Only files from the file system
         * accept every image, package and gpkg type.
         */
        static final String[] extensionsFromFileSystem = {"pdf", "tif", "tiff", "zip", "jpeg", "jpg", "avenzamaps", "pdfmaps", "gpkg"};
        public static final String[] SUPPORTED_FILE_EXTENSIONS_FROM_DOWNLOAD = {"pdf", "tif", "tiff", "zip", "avenzamaps", "pdfmaps"};
        static final String[] extensionsFromZip = {"pdf", "tif", "tiff", "jpeg", "jpg", "ref", "gpkg"};

        /**
         * Set once by the constructor to a fixed-size list view of one of the arrays above.
         */
        List<String> allowedExtensions;

        public enum FileFilterType
        {
            eFromFileSystem,
            eFromDownload,
            eFromZip
        }

        public ImportedFileFilter(FileFilterType filterType)
        {
            switch (filterType)
            {
                case eFromFileSystem:
                    allowedExtensions = Arrays.asList(extensionsFromFileSystem);
                    break;

                case eFromDownload:
                    allowedExtensions = Arrays.asList(SUPPORTED_FILE_EXTENSIONS_FROM_DOWNLOAD);
                    break;

                case eFromZip:
                    allowedExtensions = Arrays.asList(extensionsFromZip);
                    break;
            }
        }

        @Override
        public boolean accept(File pathname)
        {
            // Names are lowercased before the extension is taken, so "Map.PDF" gives "pdf" and is
            // accepted. "a.tar.gz" gives only "gz" and is rejected, and hidden files are always
            // rejected.
            final String ext = org.apache.commons.io.FilenameUtils.getExtension(pathname.getName().toLowerCase(Locale.ENGLISH));
            return !pathname.isHidden() && allowedExtensions.contains(ext);
        }
    }

}

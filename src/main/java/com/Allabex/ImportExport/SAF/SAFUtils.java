package com.Allabex.ImportExport.SAF;

import android.content.Context;
import android.net.Uri;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.FileImportManager;
import com.Allabex.Utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class SAFUtils
{
    /**
     * Name of both the legacy private directory and the subdirectory inside the cache.
     */
    public static final String SAF_IMPORT_PATH = "saf_imported_files";

    /**
     * Returns the File object that points to the "saf_imported_files" private app directory.
     * Do NOT use this directory for new files, only use it to remove legacy files that have been imported.
     *
     * New SAF files are imported to the "saf_imported_files" directory inside the "cache" directory instead.
     *
     * @return Returns the File object that points to the "saf_imported_files" directory, or null if there is no app instance
     */
    public static File getLegacyTempCache()
    {
        AllabexMaps app = AllabexMapsBaseApplication.getCurrentInstance();
        if (app != null)
        {
            // getDir creates the directory when it is missing.
            return app.getDir(SAF_IMPORT_PATH, Context.MODE_PRIVATE);
        }

        return null;
    }


    /**
     * Gets the "saf_imported_files" directory in the private cache. The directory gets created if it does not exist.
     *
     * @return The File object pointing to the "saf_imported_files" directory, or null if there is no app instance
     */
    public static File getSAFTempCache()
    {
        AllabexMaps app = AllabexMapsBaseApplication.getCurrentInstance();

        File safTempCache = null;

        if (app != null)
        {
            File cacheDir = app.getCacheDir();
            safTempCache = new File(cacheDir, SAF_IMPORT_PATH);
            if (!safTempCache.exists())
            {
                // getSAFFiles checks exists() on this result, so a failed mkdir gives it an empty
                // list.
                safTempCache.mkdir();
            }
        }
        return safTempCache;
    }


    /**
     * Gets the destination files that the source Uri's should be imported to.  The dest files are put inside a randomly
     * named directory under saf_imported_files but the file name isn't randomized.  The Uri name is used to get a
     * real file name for all destination files.
     *
     * @param sourceUris The source URI's
     * @return A list of destination files
     */
    public static List<SAFUriToFile> getSAFFiles(List<Uri> sourceUris)
    {
        ArrayList<SAFUriToFile> destFiles = new ArrayList<>();

        File import_path = getSAFTempCache();
        if (import_path == null || !import_path.exists())
        {
            // If it doesn't exist we should return an empty list instead of null
            // Our users don't need another check for null
            return destFiles;
        }

        // Create a unique directory for this import
        // Event if there is only one file in the folder, it gives us a chance to report the error for
        // individual files
        File destPath = new File(import_path, UUID.randomUUID().toString());

        // Create the destination directory if it doesn't exist
        if (destPath.exists() || destPath.mkdir())
        {
            Set<String> usedNames = new HashSet<>();
            // For each file create a destination File with the same name
            for (Uri uri: sourceUris)
            {
                String fileName = FileUtils.getFileNameFromUri(uri);

                // There is no need to log here
                if (fileName == null)
                {
                    // Skipped Uris make the list shorter than sourceUris, so positions in the two
                    // lists do not line up.
                    continue;
                }

                // Only the last path component is used so the file stays inside destPath
                fileName = new File(fileName).getName();
                // These names would resolve to destPath itself or to its parent rather than to a
                // new file.
                if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
                {
                    continue;
                }

                // A repeated name gets its own subdirectory so that no copy replaces another.
                File target = new File(destPath, fileName);
                if (!usedNames.add(fileName))
                {
                    File subDir = new File(destPath, UUID.randomUUID().toString());
                    if (!subDir.mkdir())
                    {
                        continue;
                    }
                    target = new File(subDir, fileName);
                }
                destFiles.add(new SAFUriToFile(uri, target));
            }
        }

        return destFiles;
    }


    /**
     * Checks the filename for a Uri and determines if it has an acceptable file type for the specified input.
     *
     * KML and KMZ are always accepted. An .avenzasymbols file is accepted when acceptKml is true, and a zip file
     * is accepted only when both acceptKml and acceptKmz are false.
     *
     * @param uri The Uri
     * @param acceptKml true means that .avenzasymbols is acceptable and zip is not
     * @param acceptKmz true means that zip is not acceptable
     * @return true means that the uri has an acceptable file type
     */
    public static boolean checkFeatureFileType(Uri uri, boolean acceptKml, boolean acceptKmz)
    {
        boolean acceptable = false;
        String fileName = FileUtils.getFileNameFromUri(uri);
        // A Uri without a file name is never acceptable.
        if (fileName != null)
        {
            String fileType = FilenameUtils.getExtension(fileName);
            // Matching ignores case here.
            if (fileType.equalsIgnoreCase("kml") || fileType.equalsIgnoreCase("kmz"))
            {
                acceptable = true;
            }
            // It can be .avenzasymbols
            else if (acceptKml && fileType.equalsIgnoreCase("avenzasymbols"))
            {
                acceptable = true;
            }
            // Can be a zip file that we try to extract waypoints from
            else if (!acceptKml && !acceptKmz && fileType.equalsIgnoreCase("zip"))
            {
                acceptable = true;
            }
        }



        return acceptable;
    }


    /**
     * Checks to see if the filename has a map file extension. Specifically looks for the ones in
     * FileImportManager.ImportedFileFilter.SUPPORTED_FILE_EXTENSIONS_FROM_DOWNLOAD
     *
     * @param uri The source uri for the file
     * @return If the extension matches the map file ext, return true. False otherwise.
     */
    public static boolean checkMapFileType(Uri uri)
    {
        String fileName = FileUtils.getFileNameFromUri(uri);
        String ext = FilenameUtils.getExtension(fileName);

        List<String> supported_import_types = Arrays.asList(FileImportManager.ImportedFileFilter.SUPPORTED_FILE_EXTENSIONS_FROM_DOWNLOAD);

        // Unlike checkFeatureFileType, this match is case-sensitive.
        if(supported_import_types.contains(ext))
            return true;
        else
            return false;
    }
}

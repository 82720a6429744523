package com.Allabex.Utilities;

import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies files bundled in the APK assets into the application data directory. The resolved paths
 * are cached in static fields shared by all instances.
 */
public class AssetsHandler {

    private static final String TAG = "AssetsHandler";
    static String dataDirPath; // application data directory, with a trailing slash

    private static String termsFilePath;
    private static String thirdPartyLicencePath;
    private static String gdalAndProjDataPath;
    private static String fontsConfPath;
    AllabexMapsBaseApplication application;

    public AssetsHandler(AllabexMapsBaseApplication application) {

        this.application = application;

    }

    /**
     * Provides the file path of the terms of service
     */
    public static String getTermsOfServicePath() {

        // When unpackAllAssets has not run yet, the path is built from the current app instance's
        // data directory. This also overwrites dataDirPath.
        if (termsFilePath == null || termsFilePath.isEmpty()) {
            dataDirPath = AllabexMaps.getCurrentInstance().getApplicationInfo().dataDir + "/";
            termsFilePath = dataDirPath + "AllabexMapsUserAgreement.txt";
        }

        return termsFilePath;
    }

    /**
     * Provides the file path of the third party licence file
     */
    public static String getThirdPartyLicenceFilePath() {

        if (thirdPartyLicencePath == null || thirdPartyLicencePath.isEmpty()) {
            dataDirPath = AllabexMaps.getCurrentInstance().getApplicationInfo().dataDir + "/";
            thirdPartyLicencePath = dataDirPath + "3rdParty.txt";
        }

        return thirdPartyLicencePath;
    }

    /**
     * Unpacks the user agreement asset
     */
    public void unpackLicense() {
        unpack(getTermsOfServicePath(), "AllabexMapsUserAgreement.txt");
    }

    /**
     * All cached paths are set before any copy, so getThirdPartyLicenceFilePath below returns the
     * value set here instead of rebuilding it.
     */
    public void unpackAllAssets() {
        Log.i(TAG, String.format("CPU_ABI is %s", Build.CPU_ABI));

        // destination path is the internal storage area for the application

        dataDirPath = application.getApplicationInfo().dataDir + "/";
        thirdPartyLicencePath = dataDirPath + "3rdParty.txt";
        gdalAndProjDataPath = dataDirPath + "gdal_and_proj_data";
        fontsConfPath = dataDirPath + "fonts.conf";

        unpack(getThirdPartyLicenceFilePath(), "3rdParty.txt");
        unpackFolder("gdal_and_proj_data", gdalAndProjDataPath);

        unpack(fontsConfPath, "fonts.conf");
        String fontConfDir = "conf.d";
        unpackFolder(fontConfDir, dataDirPath + fontConfDir);
    }

    /**
     * unpacks all files in a given asset folder to specified destination
     */
    private void unpackFolder(String assetFolder, String destinationFolder) {
        // If listing the folder throws, nothing from it is copied and the error is only logged. A
        // failed copy of a single file is logged inside unpackFile and the loop goes on.
        try {
            AssetManager assetManager = application.getAssets();
            String[] assets = assetManager.list(assetFolder);
            for (String assetFile : assets) {
                unpack(destinationFolder + "/" + assetFile, assetFolder + "/" + assetFile);
            }
        } catch (IOException e) {
            Log.e(TAG, "unpackFolder exception", e);
        }
    }

    /**
     * Pass forceUnpack as true to overwrite an existing file even when the version check would
     * keep it.
     */
    public void unpack(String destinationPath, String assetFileName, boolean forceUnpack) {
        unpackFile(destinationPath, assetFileName, forceUnpack);
    }

    /**
     * unpacks assetsFileName to destinationPath
     *
     * @param destinationPath absolute path
     * @param assetFileName   relative path of file under asset folder
     */
    public void unpack(String destinationPath, String assetFileName) {
        unpackFile(destinationPath, assetFileName, false);
    }


    /**
     * unpackFile - copies a file from the APK assets to the filesystem.
     * destinationPath provides the location on the filesystem
     * assetFileName provides the asset resource filename to copy to filesystem
     *
     * @param destinationPath absolute path
     * @param assetFileName   relative path of file under asset folder
     * @param forceUnpack     overwrite if file exists when set true
     * @return 0
     */
    private int unpackFile(String destinationPath, String assetFileName, boolean forceUnpack) {

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        int ret = 0; // errors are only logged
        File outputFile;

        try {

            // Check to see if we need to overwrite file

            outputFile = new File(destinationPath);

            // An existing file is kept only when application.isCurrentVersion() returns true.
            // Otherwise it is copied over again.
            if (!forceUnpack && outputFile.exists()) {
                if (application.isCurrentVersion()) {
                    return 0;
                }
            }

            // open asset files as inputstream

            inputStream = application.getAssets().open(assetFileName);

            // destination file as fileoutputstream

            outputFile = new File(destinationPath);

            // create output file directory if necessary

            File destinationDirectory = outputFile.getParentFile();
            // The mkdirs result is ignored. It returns false when the directory already exists,
            // which is the normal case after the first unpack.
            destinationDirectory.mkdirs();

            // open output file as a outputstream

            outputStream = new FileOutputStream(outputFile);

            // hand stream IO out to FileUtils function

            FileUtils.copyFile(inputStream, outputStream);

        } catch (IOException ex) {

            Log.e(TAG, "Exception in  unpack", ex);
        } finally {

            // Close the open streams

            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                // Flushed before close so that buffered bytes reach the file.
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();

                }
            } catch (IOException e) {
                Log.e(TAG, "Exception in unpack", e);
            }
        }

        return ret;
    }
}

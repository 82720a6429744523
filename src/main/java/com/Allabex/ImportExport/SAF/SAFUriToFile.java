package com.Allabex.ImportExport.SAF;

import android.net.Uri;

import java.io.File;

/**
 * Pairs a source Uri with its local target. importResult stays false until that copy completes.
 */
public class SAFUriToFile
{
    // The provider Uri for the source file
    public Uri sourceUri;

    // The target on local storage for the file
    public File targetFile;

    // Boolean, this is set to the result of the import
    public Boolean importResult;

    public SAFUriToFile(Uri source, File target)
    {
        sourceUri = source;
        targetFile = target;

        // The worst case scenario assumption for this
        importResult = false;
    }
}

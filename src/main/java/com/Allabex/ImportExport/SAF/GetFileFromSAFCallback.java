/*
 * Receives the result once the background Uri-to-file copy finishes.
 */
package com.Allabex.ImportExport.SAF;

import java.util.List;

public interface GetFileFromSAFCallback
{
    /**
     * Success is false if any copy failed; each entry's importResult gives per-file outcome.
     */
    void onGetToSAFFinished(boolean success, List<SAFUriToFile> files);
}

/*
 * Reports whether an upload sent its file once the upload task ends.
 */
package com.Allabex.ImportMap.Dropbox;

public interface SendDropboxFileCallback {
    void onSendToDropboxFinished(boolean success);
}

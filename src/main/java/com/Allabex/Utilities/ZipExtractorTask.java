/*
 * Runs zip extraction as a background task: it checks the archive path, creates the destination
 * folder if it is missing, passes both to a native extractor and maps the result to SUCCESS,
 * PAUSED or FAILED. A failure stores a string resource id that callers read through
 * getErrorMessageId. Two private annotated methods expose cancellation and percent progress as
 * callbacks.
 */
package com.Allabex.Utilities;

import android.util.Log;

import com.Allabex.Api.JniCallback;
import com.Allabex.R;

import java.io.File;

@JniCallback
public class ZipExtractorTask extends BaseAsyncTask<String, Integer> {
	protected String destinationPath = null;
	/**
	 * Stays -1 until a failure stores a string resource id. The accessors are synchronized because
	 * background() writes the value while other code reads it.
	 */
	protected int errorMessageId = -1;
	
	public ZipExtractorTask(String path) {
		destinationPath = path;
	}
	
	public synchronized int getErrorMessageId() {
		return errorMessageId;
	}
	
	private synchronized void setErrorMessageId(int messageId) {
		errorMessageId = messageId;
	}
	
	@Override
	protected final ETaskResult background(String... path) {
		// Initialize progress
		throttledProgress(0);
        if (path.length <= 0) {
			setErrorMessageId(R.string.could_not_open_file_);
        	return ETaskResult.FAILED;
        }

        // Bail if file does not exist
        boolean isNewlyCreated = false;
		String zipPath = path[0];
        if (!((new File(zipPath)).exists())) {
			setErrorMessageId(R.string.could_not_open_file_);
        	return ETaskResult.FAILED;
        }

        // Make sure the destination path exists
        File destinationDir = new File(destinationPath);
        if (!destinationDir.exists()) {
        	destinationDir.mkdirs();
        	// Marks the folder as created by this task, so a failed extraction deletes only a
        	// folder it made and never one that already existed.
        	isNewlyCreated = true;
        }
        
        // Do the work
        boolean success = nativeExtractZipFile(zipPath, destinationPath);

        // Check for cancellation
		if (isCancelled()) {
			// This is checked before the success flag, so a cancelled run reports PAUSED even if
			// extraction failed, and it keeps any folder it created.
			return ETaskResult.PAUSED;
		}
		
		// On failure remove any newly created folders
		if (!success) {
			Log.e("ZipExtractorTask", String.format("Error unzipping %s", zipPath));
			setErrorMessageId(R.string.an_error_occured_while_extracting_the_file_);
			if (isNewlyCreated)
				FileUtils.DeleteFolder(destinationDir);
			return ETaskResult.FAILED;
		}

		// Success!
		publishProgress(100);
		return ETaskResult.SUCCESS;
	}
	
	@JniCallback
	private boolean checkCancelled() {
		return isCancelled();
	}

    @JniCallback
    private void reportProgress(long done, long total) {
        // For example, 50 of 200 gives 25. A total of 0 gives NaN, which casts to 0, or Infinity,
        // which casts to Integer.MAX_VALUE.
        float percent = ((float)done / (float)total) * 100;
        throttledProgress((int) percent);
    }

	native private boolean nativeExtractZipFile(String path, String destination);	
}

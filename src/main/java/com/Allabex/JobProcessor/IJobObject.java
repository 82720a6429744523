/*
 * Declares a job's source, destination and temporary file locations, its file name and a map-store
 * flag.
 */
package com.Allabex.JobProcessor;

import java.io.File;

public interface IJobObject {
    String getSourceUri();

    File getDestinationFile();

    String getFileName();

    String getTempFilePath();

    boolean isMapStoreJob();
}

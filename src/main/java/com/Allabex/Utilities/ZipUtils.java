package com.Allabex.Utilities;

import android.media.MediaScannerConnection;

import com.Allabex.AllabexMaps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class ZipUtils {
	
    /**
     * Zips sourceFiles into resultingFile, walking directories recursively, and then asks the
     * media scanner to index the result. Errors are printed, never thrown.
     */
    public static void Archive(File resultingFile, File[] sourceFiles) {
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(resultingFile);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return;
        }

        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        try {
            addFilesToZip(sourceFiles , out, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // notify the MediaScannerConnection that the file was created
        String[] path = {resultingFile.toString()};
        MediaScannerConnection.scanFile(AllabexMaps.getAppContext(), path, null, null);
    }
	
	private static void addFilesToZip(File[] files, ZipOutputStream out, String prefix) throws IOException {
        // iterate through all of the files that we were passed in
        for (File f : files) {
            // if we are dealing with a directory - we need to recurse and add the files in there
            if (f.isDirectory()) {
                // Entry names always use "/" as the separator. The prefix builds up the path below
                // the top-level entries.
                addFilesToZip(f.listFiles(), out, prefix + f.getName() + "/");
            } else {
                // otherwise get the contents of the file
                byte[] file_contents = FileUtils.readFileToByteArray(f);

                // put a new entry for the file into the zip
                out.putNextEntry(new ZipEntry(prefix + f.getName()));

                // write the contents of the file
                out.write(file_contents);
                
                // close the entry
                out.closeEntry();
            }
        }
    }
	
	/**
	 * Each entry is named by its file path with the first truncatePosition characters cut off.
	 * Subfolders are walked recursively.
	 */
	private static void addFileEntries(ZipOutputStream out, File file, int truncatePosition) throws IOException {
		for (File f : file.listFiles()) {
			if (!f.isDirectory()) {
                byte[] b = new byte[2048];
                String filePath = f.getPath();
				String entryPath = filePath.substring(truncatePosition);
				FileInputStream fileInput = new FileInputStream(filePath);
                BufferedInputStream bufferedInput = new BufferedInputStream(fileInput, 2048);
                ZipEntry entry = new ZipEntry(entryPath);
                // Keeps each file's modification time in its entry.
                entry.setTime(f.lastModified());
                out.putNextEntry(entry);
                int readByteCount;
                while((readByteCount = bufferedInput.read(b, 0, 2048)) != -1) {
                    out.write(b, 0, readByteCount);
                }
                bufferedInput.close();
			}
			else {
				addFileEntries(out, f, truncatePosition);
			}			
		}
	}
	
	/** Zip all the files and subfolders of the passed in folder to file
	 * 
	 *  @param	folder		source folder
	 *  @param	file		target zip file
	 *  @return	true for success, false for failure
	 */
	public static boolean zipFolder(String folder, String file) {
		File f = new File(folder);
		try {
			FileOutputStream fileOut = new FileOutputStream(file);
	        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fileOut));
	        if (!f.isDirectory()) {
	        	byte[] b = new byte[2048];

		        // A single file is stored under the last "/"-separated part of its path, so
		        // "/sdcard/a.pdf" becomes "a.pdf".
		        String[] folderSubfolder = folder.split("/");
		        String entryName = "";
                if (folderSubfolder.length != 0)
                    entryName = folderSubfolder[folderSubfolder.length - 1];
		        FileInputStream fileInput = new FileInputStream(folder);
		        BufferedInputStream bufferedInput = new BufferedInputStream(fileInput, 2048);
		        ZipEntry entry = new ZipEntry(entryName);
		        entry.setTime(f.lastModified());
		        out.putNextEntry(entry);
		        int readByteCount;
		        while((readByteCount = bufferedInput.read(b, 0, 2048)) != -1) {
	                out.write(b, 0, readByteCount);
	            }
	            bufferedInput.close();
	        }
	        else {
	        	// Cutting at the parent path's length keeps the folder's own name. With parent
	        	// "/sdcard" (7 characters), "/sdcard/maps/a.pdf" becomes the entry "/maps/a.pdf".
	        	addFileEntries(out, f,  f.getParent().length());
	        	
	        }
	        out.close();
	        return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}	
	}
}

/*
 * Static helpers for files the app handles: classifying map files by extension text in their
 * names, resolving names, sizes and local cache paths for content and file URIs, copying, sizing
 * and deleting directory trees, reading text, hashing bytes as MD5 hex, probing whether images
 * decode, and building photo paths in shared storage. Cache paths come from the application
 * context or the current AllabexMaps instance, preferring the external cache and creating a
 * downloads subfolder on demand. The class keeps no state of its own. Many failures are logged and
 * turned into null, an empty string, zero or false, while the copy and line-reading methods throw
 * IOException instead.
 */
package com.Allabex.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.UI.FileFilters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

public class FileUtils {

	/**
	 * Binary multiples: a KB is 1024 bytes and a MB is 1024 * 1024 = 1,048,576 bytes, used as unit
	 * thresholds by getFileSizeString.
	 */
	public static final int SIZE_OF_KB = 1024;
	public static final int SIZE_OF_MB = SIZE_OF_KB * 1024;

	public enum EMapFileType
	{
		eMapFileTypeUnsupported,
		eMapFileTypePDF,
		eMapFileTypeZIP,
		eMapFileTypeKML,
		eMapFileTypeREF,
		eMapFileTypeMapList,
		eMapFileTypeGPKG,
		eMapFileTypeKMZ,
		eMapFileTypeAllabexSymbols
	}

	/**
	 * Tests each extension as a substring anywhere in the uppercased name, in the order shown, so
	 * the first match wins; e.g. "map.kml.zip" matches ".ZIP" before ".KML" is checked and is
	 * typed ZIP, while "route.kmz" becomes KMZ because ".KML" is not a substring of ".KMZ".
	 */
	public static EMapFileType GetFileTypeForFile(String inMapFile)
	{
		EMapFileType inMapType = EMapFileType.eMapFileTypeUnsupported;

		// Locale.ENGLISH keeps the case conversion independent of the device language, so a
		// lowercase 'i' always becomes 'I' and the extension tests still match.
		String upperFileName = inMapFile.toUpperCase(Locale.ENGLISH);

		if (upperFileName.contains(".PDF"))
		{
			inMapType = EMapFileType.eMapFileTypePDF;
		}
		else if (upperFileName.contains(".ZIP"))
		{
			inMapType = EMapFileType.eMapFileTypeZIP;
		}
		else if (upperFileName.contains(".KML"))
		{
			inMapType = EMapFileType.eMapFileTypeKML;
		}
		else if (upperFileName.contains(".REF"))
		{
			inMapType = EMapFileType.eMapFileTypeREF;
		}
		else if (upperFileName.contains(".MAPLIST"))
		{
			inMapType = EMapFileType.eMapFileTypeMapList;
		}
		else if (upperFileName.contains(".GPKG"))
		{
			inMapType = EMapFileType.eMapFileTypeGPKG;
		}
		else if (upperFileName.contains(".KMZ"))
		{
			inMapType = EMapFileType.eMapFileTypeKMZ;
		}
		else if (upperFileName.contains(FileFilters.SYMBOLS_FILE_EXTENSION.toUpperCase(Locale.ENGLISH)))
		{
			inMapType = EMapFileType.eMapFileTypeAllabexSymbols;
		}

		// Names that match none of the patterns stay eMapFileTypeUnsupported.
		return inMapType;
	}

	public static String getFileNameFromUri(Uri uri) {
		if (uri != null && uri.getScheme() != null) {
			if (uri.getScheme().equalsIgnoreCase("content")) {
				Uri parse = Uri.parse(uri.toString());
				return ContentResolverUtils.getFileName(parse, AllabexMaps.getAppContext());
			}
			return Uri.decode(uri.getLastPathSegment());
		}
		Log.e("FileUtils", "GetFileNameFromURI null inputs");
		return null;
	}

	/**
	 * Content URIs are sized through ContentResolverUtils; any other scheme is treated as a
	 * filesystem path and sized with File.length, which gives 0 for a missing file. A null URI,
	 * context or scheme is logged and returns 0.
	 */
	public static long GetFileSizeFromUri(Uri uri, Context context) {
		if (uri != null && context != null && uri.getScheme() != null) {
			if (uri.getScheme().equalsIgnoreCase("content")) {
				return ContentResolverUtils.getFileSize(uri, context);
			}
			File file = new File(uri.getPath());
			return file.length();
		}
		Log.e("FileUtils", "GetFileSizeFromURI null inputs");
		return 0L;
	}

	public static String GetFileNameFromPath(String inMapPath)
	{
		// Takes everything after the last '/': with no slash lastIndexOf gives -1, so the whole
		// string is returned, and a trailing slash gives "". Null yields "" rather than null.
		return (inMapPath != null ? inMapPath.substring(inMapPath.lastIndexOf('/') + 1, inMapPath.length()) : "");
	}

	/**
	 * Recurses through the tree, creating each target directory before visiting its children so a
	 * single-level mkdir is enough, and copies every plain file through copyFile with the same
	 * isDestinationShared flag; a source that is a file is copied directly.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation, boolean isDestinationShared) throws IOException
	{
		if (sourceLocation.isDirectory())
		{
			if (!targetLocation.exists())
			{
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (String child : children)
			{
				copyDirectory(new File(sourceLocation, child),
						new File(targetLocation, child),
						isDestinationShared);
			}
		}
		else
		{
			copyFile(sourceLocation, targetLocation, isDestinationShared);
		}
	}

	/**
	 * Opens both files first, then copies either with the buffered stream loop when the
	 * destination is shared or through the file channels otherwise; the outer finally closes both
	 * streams whichever branch ran.
	 */
	public static void copyFile(File sourceLocation, File targetLocation, boolean isDestinationShared)
			throws IOException
	{
		FileInputStream fromFileStream = new FileInputStream(sourceLocation);
		FileOutputStream toFileStream = new FileOutputStream(targetLocation);

		try
		{
			if (isDestinationShared)
			{
				copyFile(fromFileStream, toFileStream);
			}
			else
			{
				FileChannel src = fromFileStream.getChannel();
				FileChannel dst = toFileStream.getChannel();

				try
				{
					// Transfers from position 0 up to src.size() bytes straight from the source
					// channel into the destination channel.
					src.transferTo(0, src.size(), dst);
				}
				finally
				{
					// Channels are closed here so they are released even if the transfer throws;
					// the outer finally then closes the streams that own them.
					if (src != null && src.isOpen())
					{
						src.close();
					}
					if (dst != null && dst.isOpen())
					{
						dst.close();
					}
				}
			}
		}
		finally
		{
			fromFileStream.close();
			toFileStream.close();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the count actually read so a
	 * short final chunk of, say, 300 bytes is not padded; neither stream is closed here, so the
	 * caller owns both.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		/**
		 * The following would be the typical code for writing a binary file from an InputStream to FileOutputStream
		 */
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Picks the unit by range: below 1024 stays bytes, 1024 up to 1,048,575 is divided by 1024,
	 * and larger values by 1,048,576, each printed with one decimal in the default locale. For
	 * example 500 gives "500.0 B", 1536 gives "1.5 KB" and 3,145,728 gives "3.0 MB"; a size of 0
	 * returns "".
	 */
	public static String getFileSizeString(long dataSize)
	{
		double convertedKBSize;
		String sizeScale = "%.1f B";
		String convertedDataSize = "";

		if (dataSize != 0)
		{
			convertedKBSize = dataSize;
			if (dataSize >= SIZE_OF_KB && dataSize < SIZE_OF_MB)
			{
				convertedKBSize = (dataSize / (double) (SIZE_OF_KB));
				sizeScale = "%.1f KB";
			}
			else if (dataSize >= SIZE_OF_MB)
			{
				convertedKBSize = (dataSize / (double) (SIZE_OF_MB));
				sizeScale = "%.1f MB";
			}
			convertedDataSize = String.format(Locale.getDefault(), sizeScale, convertedKBSize);
		}
		return convertedDataSize;
	}

	/**
	 * Builds a unique path string under the external cache, or the internal cache when the
	 * external one is unavailable, as "<cache>/<base>_<uuid>", or "<cache>/<uuid>" for a null
	 * base; nothing is created on disk here.
	 */
	public static String GetTempFolderName(String inBaseName)
	{
		String outName;
		Context appContext = AllabexMaps.getAppContext();
		File cacheDir = appContext.getExternalCacheDir();
		
		if(cacheDir == null)
		{
			cacheDir = appContext.getCacheDir();
		}
		UUID uniqueID = UUID.randomUUID();
				
		if(inBaseName != null)
		{
			outName = String.format("%s/%s_%s", cacheDir.getAbsolutePath(), inBaseName, uniqueID.toString());
		}
		else
		{
			outName = String.format("%s/%s", cacheDir.getAbsolutePath(), uniqueID.toString());
		}

		return(outName);
	}

	/**
	 * file: URIs map straight to their own path; any other scheme resolves to a same-named file in
	 * the downloads cache, optionally renamed with a numeric suffix so an existing file is not
	 * reused. The URI must carry a scheme, since getScheme() is dereferenced directly, and the
	 * result is null when no cache path can be built.
	 */
	public static File getLocalFile(Uri uri, boolean createAvailableFile)
	{
		File localFile;
		if(uri.getScheme().equals("file")) {
			localFile = new File(uri.getPath());
		} else {
			localFile = getTempCacheDirForFile(uri);
			if (createAvailableFile)
			{
				localFile = getAvailableFile(localFile);
			}
		}
		return localFile;
	}

	/**
	 * This method is used to return a path of a file that is available on the file system, preventing crashes and overwrites.
	 * @param file to create full resolved available path for.
	 * @return a path for the file that is available on the file system.
	 */
	private static File getAvailableFile(File file)
	{
		int suffixNumber = 0;
		File availableFile = file;
		// A null file passes through as null, and a path that does not exist yet is returned
		// unchanged.
		if (availableFile != null) {
			if (availableFile.exists()) {

				String tmpSeparator = "_";
				String suffix;

				String baseName = FilenameUtils.getBaseName(availableFile.toString());
				String fileExt = FilenameUtils.getExtension(availableFile.toString());
				// The dot is added back only when there is an extension, so "notes" becomes
				// "notes_1" rather than "notes_1.".
				if ((fileExt != null) && !fileExt.isEmpty())
				{
					fileExt = "." + fileExt;
				}
				String pathWithoutFileName = FilenameUtils.getFullPathNoEndSeparator(availableFile.toString());
				// Counts up from 1 until a free name is found: with "map.pdf" and "map_1.pdf"
				// present, the loop tries map_1.pdf and then returns map_2.pdf.
				do {
					suffixNumber++;
					suffix = Integer.toString(suffixNumber);
					availableFile = new File (FilenameUtils.concat(pathWithoutFileName, baseName + tmpSeparator + suffix + fileExt));

				} while (availableFile.exists());
			}
		}
		return availableFile;
	}

	/**
	 * Returns <external cache>/downloads/<name> for the URI's display name, creating the downloads
	 * folder if needed but not the file. FilenameUtils.getName strips any directory part, and
	 * empty, "." or ".." names are refused so the result cannot be the folder itself or its
	 * parent; those names, or an unavailable external cache, give null.
	 */
	public static File getTempCacheDirForFile(Uri fileUri){
		String filename = FilenameUtils.getName(FileUtils.getFileNameFromUri(fileUri));
		if(filename!=null && !filename.isEmpty() && !filename.equals(".") && !filename.equals("..")){
			AllabexMaps am = AllabexMaps.getCurrentInstance();
			File cachedir = am.getExternalCacheDir();
			if(cachedir!=null)
			{
				String cachePath = cachedir.getAbsolutePath();
				File downloadsCacheDir = new File(cachePath + "/downloads/");
				if(!downloadsCacheDir.exists())
				{
					downloadsCacheDir.mkdir();
				}
				File fullFile = new File(downloadsCacheDir, filename);
				return fullFile;
			}
		}
		return null;
	}

	/**
	 * Same downloads folder that getTempCacheDirForFile uses, returned as the folder itself; null
	 * when the external cache directory is unavailable.
	 */
	public static File getDownloadTempDir(){
		AllabexMaps am = AllabexMaps.getCurrentInstance();
		File cachedir = am.getExternalCacheDir();

		if(cachedir!=null)
		{
			String cachePath = cachedir.getAbsolutePath();
			File downloadsCacheDir = new File(cachePath + "/downloads/");
			if(!downloadsCacheDir.exists())
			{
				downloadsCacheDir.mkdir();
			}
			return downloadsCacheDir;
		}
		return null;
	}
	/**
	 * Deletes depth-first, removing files and emptying subfolders before the folder itself,
	 * because File.delete only removes empty directories; failed deletes are ignored. A plain file
	 * passed in is deleted alone, since listFiles returns null for it.
	 */
	public static void DeleteFolder(final File folder)
	{
		if (folder == null) 
		{
			return;
		}
		
		File[] filesInFolder = folder.listFiles();
		if (filesInFolder != null)
		{
            for (File file : filesInFolder) {
                if (file.isDirectory()) {
                    DeleteFolder(file);
                } else {
                    file.delete();
                }
            }
		}
		folder.delete();
	}
	
	/**
	 * A null path is ignored; anything else goes to the File overload.
	 */
	public static void DeleteFolder(final String inPath) 
	{
		if(inPath == null)
		{
			return;
		}

		DeleteFolder(new File(inPath));
	}

	/**
	 * Reads the whole file with the default charset, one array element per line without line
	 * terminators; an empty file gives an empty array.
	 */
	public static String[] readLines(String filename) throws IOException {
		FileReader fileReader = new FileReader(filename);
		BufferedReader bufReader = new BufferedReader(fileReader);
		List<String> lines = new ArrayList<String>();
		String line = null;
		while ((line = bufReader.readLine()) != null) {
			lines.add(line);
		}
		bufReader.close();
		
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Returns the file's text with a leading UTF-8 byte-order mark removed and line breaks
	 * dropped, since lines are appended without separators: "a\nb" comes back as "ab". A missing
	 * file or read error is logged and yields null, while an empty file yields "".
	 */
	public static String GetFileContents(String filename)
	{
		FileInputStream fileIS = null;
		BufferedReader buf = null;

		try
		{
			fileIS = new FileInputStream(filename);
		}
		catch (FileNotFoundException ex)
		{
			Log.e("FileUtils", "FileNotFoundException exception in GetFileContents(): " + ex.getMessage());
		}

		String readString = null;
		if (fileIS != null)
		{
			try
			{
				BOMInputStream bomInputStream = new BOMInputStream(fileIS);
				buf = new BufferedReader(new InputStreamReader(bomInputStream));
				String line = "";
				StringBuilder result = new StringBuilder();
				while ((line = buf.readLine()) != null)
				{
					result.append(line);
				}
				buf.close();
				// Clearing buf after a successful close tells the finally block not to close it a
				// second time.
				buf = null;
				readString = result.toString();
			}
			catch (IOException e)
			{
				Log.e("FileUtils", "exception in GetFileContents(): " + e.getMessage());
			}
			finally
			{
				if (buf != null)
				{
					try
					{
						buf.close();
					}
					catch (IOException e)
					{
						Log.e("FileUtils", "exception closing buffer in GetFileContents()");
					}
				}
			}
		}

		return readString;
	}

	/**
	 * Sums the lengths of all plain files recursively; directory entries add nothing, and a null
	 * folder counts 0. A plain file passed in also gives 0, because listFiles returns null for it.
	 */
	public static long TotalFolderSize(final File folder)
	{
		long folderSize = 0;

		if (folder == null) 
		{
			return 0;
		}
		
		File[] filesInFolder = folder.listFiles();
		if (filesInFolder != null)
		{
			for (File file : filesInFolder)
			{
				if (file.isDirectory())
				{
					folderSize += TotalFolderSize(file);
				}
				else
				{
					folderSize += file.length();
				}
			}
		}
		
		return folderSize;
	}

	/**
	 * Replaces every occurrence of each string in FileNameFilter.ILLEGAL_FILENAME_STRING_CHARS, in
	 * list order, with the replacement, which defaults to "_" when null is passed; e.g. with '/'
	 * in that list, "a/b" becomes "a_b".
	 */
	public static String sanitizeFileName(String inFileName, String replacementString)
	{
		String outFileName = inFileName;

		String s = "_";
		if (replacementString != null)
		{
			s = replacementString;
		}

		for (String invalidchar : FileNameFilter.ILLEGAL_FILENAME_STRING_CHARS)
		{
			if (outFileName.contains(invalidchar))
			{
				outFileName = outFileName.replace(invalidchar, s);
			}
		}

		return outFileName;
	}

	/**
	 * Buffers the entire stream in memory and then hashes it; the stream is read to its end but
	 * not closed here, and a read failure returns "".
	 */
	public static String getMD5ChecksumFroStream(InputStream inputStream)
	{
		String result = "";

		try
		{
			org.apache.commons.io.output.ByteArrayOutputStream output = new org.apache.commons.io.output.ByteArrayOutputStream();
			IOUtils.copy(inputStream, output);
			byte[] byteArray = output.toByteArray();
			result = getMD5Checksum(byteArray);
		}
		catch (IOException e1)
		{
			Log.e("FileUtils", "MD5: Failed to read file to byte array.");
		}

		return result;
	}

	/**
	 * Loads the whole file into memory before hashing; a read failure returns "".
	 */
	public static String getMD5ChecksumForFile(File filePath)
	{
		String result = "";

		try {
			byte[] byteArray = org.apache.commons.io.FileUtils.readFileToByteArray(filePath);
			result = getMD5Checksum(byteArray);
		}
		catch (IOException e1)
		{
			Log.e("FileUtils", "MD5: Failed to read file to byte array.");
		}

		return result;
	}

	/**
	 * Hashes with MD5 and hex-encodes the 16-byte digest as 32 uppercase characters; returns "" if
	 * MD5 is unavailable.
	 */
	public static String getMD5Checksum(byte[] byteArray)
	{
		String result = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] mdbytes = md.digest(byteArray);

			result = bytesToHex(mdbytes);
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("FileUtils", "MD5: Algorithm not found!!");
		}

		return result;
	}

	/**
	 * Writes two uppercase hex digits per byte, high nibble first; masking with 0xFF turns a
	 * signed byte such as -1 into 255, so it encodes as "FF" instead of indexing the table with a
	 * negative value.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	/**
	 * Check that Android can use at least partially decode this image
	 * @param imageFile the path to the image file on disk
	 * @return true if the image partially or fully decoded
	 */
	public static boolean testImageFileDecode(File imageFile)
	{
		boolean success = false;
		Bitmap imageBitmap = null;
		try
		{
			// A full decode is attempted, and any non-null bitmap counts as success; the finally
			// block recycles it so the check does not keep the pixel memory.
			imageBitmap = BitmapFactory.decodeFile(imageFile.getPath());
			if(imageBitmap != null)
			{
				int width = imageBitmap.getWidth();
				int height = imageBitmap.getHeight();
				String infoString = "Bitmap: " + Integer.toString(width) + "x" + Integer.toString(height);  // test Log value
				success = true;
			}
		}
		catch(Exception e)
		{
			Log.e("FileUtils", "exception while decoding image: " + e.getMessage());
		}
		catch(OutOfMemoryError memError)
		{
			// After an out-of-memory failure only the bounds-only diagnostic runs and the error is
			// reported, so the result stays false.
			testImageFileExtents(imageFile);
			UsageReporting.reportNonFatalExceptionSilently(memError);
		}
		finally
		{
			if (null != imageBitmap && !imageBitmap.isRecycled())
			{
				imageBitmap.recycle();
				imageBitmap = null;
			}
		}
		return success;
	}

	/**
	 * Diagnostic only: logs existence, size, readability and the header dimensions. Returns false
	 * just when the file is missing and true otherwise, even if the bounds decode failed.
	 */
	public static boolean testImageFileExtents(File file)
	{
		Log.e("FileUtils", "Testing Image file: " + file.getAbsolutePath());
		if( !file.exists() )
		{
			Log.e("FileUtils", "Could not test file, does not exist");
			return false;
		}
		Log.e("FileUtils", "image file size = " + file.length());
		Log.e("FileUtils", "can Read Image = " + file.canRead());

		// get the bitmap bounds
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight in options and
		// allocates no pixels.
		options.inJustDecodeBounds = true;

		try
		{
			BitmapFactory.decodeFile(file.getPath(), options);
		}
		catch(Exception ex)
		{
			Log.e("FileUtils", "Error loading dimensions from bad image file", ex);
		}

		Log.e("FileUtils", String.format("Image file - width: %d height: %d THUMBNAIL_SIZE:%d SCREEN_DENSITY:%f", options.outWidth, options.outHeight, GraphicsUtils.THUMBNAIL_SIZE, GraphicsUtils.SCREEN_DENSITY));

		return true;
	}

	/**
	 * Appends _1, _2, ... to the original base name until a name is free, rebuilding from the
	 * original path each time rather than from the last candidate: with "a.txt" and "a_1.txt"
	 * taken, it returns "a_2.txt".
	 */
	public static String GetIncremetalFileName(String filePath)
	{
		String strNewFilePath = filePath;
		int index = 1;

		while (new File(strNewFilePath).exists())
		{
			strNewFilePath = FilenameUtils.getFullPath(filePath);
			strNewFilePath += FilenameUtils.getBaseName(filePath) + "_" + Integer.toString(index) + "." + FilenameUtils.getExtension(filePath);
			index++;
		}

		return strNewFilePath;
	}

	/**
	 * Type code for getOutputMediaFile; the value 2 selects video.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * Returns a timestamped IMG_ or VID_ path under Pictures/AllabexMapsPhotos in shared storage
	 * without creating the file. The folder is created if needed, and null comes back when that
	 * fails or the type is neither 1 nor 2. Names use yyyyMMdd_HHmmss, so two calls within the
	 * same second give the same path.
	 */
	public static File getOutputMediaFile(int type){

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "AllabexMapsPhotos");

		// old photos folder, moved to the new location if present
		File oldPhotosPath = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "PDFMapsPhotos");

		if (oldPhotosPath.exists()) {
			oldPhotosPath.renameTo(mediaStorageDir);
		}

		/**
		 * Create the storage directory if it does not exist
		 */
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}

		/**
		 * Create a media file name
		 */
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File mediaFile;
		switch (type)
		{
			case MEDIA_TYPE_IMAGE:
			{
				mediaFile = new File(mediaStorageDir.getPath() + File.separator +
						"IMG_"+ timeStamp + ".jpg");
				break;
			}
			case 2: // video
			{
				mediaFile = new File(mediaStorageDir.getPath() + File.separator +
						"VID_"+ timeStamp + ".mp4");
				break;
			}
			default:
			{
				return null;
			}
		}

		return mediaFile;
	}

	/**
	 * Treats both MEDIA_MOUNTED and MEDIA_UNKNOWN as mounted, so a path whose state cannot be
	 * determined is reported as usable.
	 */
	public static boolean isPathMounted(File path)
	{
		boolean pathIsMounted = false;
		String state = android.os.Environment.getExternalStorageState(path);
		Log.i("FileUtils","Mounted state :" + state);
		if (state.equals(android.os.Environment.MEDIA_MOUNTED) || state.equals(android.os.Environment.MEDIA_UNKNOWN)) {
			pathIsMounted = true;
		}
		return pathIsMounted;
	}

	/**
	 * Returns "<external files dir>/AllabexMaps", creating it if absent. Null when storage is not
	 * mounted or mkdir fails.
	 */
	public static File getExternalAllabexMapsFolder(final Context context) {
		Boolean externalStorageAvailable= false;
		//Is External Storage Available?
		if (android.os.Environment.getExternalStorageState().equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)) {
			externalStorageAvailable = true;
		} else {
			externalStorageAvailable = false;
		}
		if(externalStorageAvailable){
			final File extFilesDir = context.getExternalFilesDir(null);
			// The leading slash in the child name is joined onto the parent, giving <external
			// files dir>/AllabexMaps.
			final File mapsDir = new File(extFilesDir.getAbsolutePath(), "/AllabexMaps");
			Log.i("FileUtils", "External Maps Folder is: " + mapsDir.toString());
			if (!mapsDir.exists())
			{
				// mkdir creates only this one level under the external files directory.
				if (mapsDir.mkdir())
				{
					return mapsDir;
				}
				else
				{
					Log.e("FileUtils", "createAllabexMapsFolder - mkdir failed");
				}
			}
			else
			{
				return mapsDir;
			}
		}
		return null;
	}

}

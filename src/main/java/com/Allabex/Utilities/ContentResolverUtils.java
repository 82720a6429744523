/*
 * Reads facts about content URIs through the ContentResolver: whether one can be opened for
 * reading, its size from a file descriptor, and its file name. getFileName picks the columns to
 * ask for by URI authority, or takes the name from the URI path for one authority, then queries
 * the provider. When no name comes back it calls logResolverData, which writes the column names
 * and first-row values to the error log. Refused access, missing files and an unsupported name
 * query are logged and turned into false, 0 or an empty name instead of being thrown.
 */
package com.Allabex.Utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import com.Allabex.Analytics.UsageReporting;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

public class ContentResolverUtils {

    public static final String DATA_COLUMN_NAME = "_data";


    /**
     * Check if the app has access to the uri
     *
     * @return true if the uri can be opened for reading
     */
    public static boolean hasAccess(Uri fileUri, Context context) {

        ContentResolver cr = context.getContentResolver();

        try {
            // Opening in read mode is itself the access test, and the descriptor is closed at
            // once; a null descriptor still counts as access, since only the two caught exceptions
            // return false.
            ParcelFileDescriptor pfd = cr.openFileDescriptor(fileUri, "r");
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.e("ContentResolverUtils", "Error closing ParcelFileDescriptor");
                }
            }
            return true;
        } catch (SecurityException securityException) {
            // not a fatal exception - used for checking access - return false
            return false;
        } catch (FileNotFoundException fileNotFoundException) {
            // File not found - we'll get here for Content Providers that do not support being read from
            // return false.
            return false;
        }
    }

    /**
     * getFileSize - Get the filesize given a content provider uri
     */
    static long getFileSize(Uri fileUri, Context context) {
        ContentResolver cr = context.getContentResolver();
        ParcelFileDescriptor pfd = null;
        // Stays 0 when access is refused or the file is missing, so callers can't tell those cases
        // from an empty file; getStatSize can also give -1 when the size is unknown.
        long fileLength = 0;
        try {
            pfd = cr.openFileDescriptor(fileUri, "r");
            if (pfd != null) {
                fileLength = pfd.getStatSize();
            }

        } catch (SecurityException securityException) {
            // no access - the size stays 0
            Log.e("ContentResolverUtils", "Content Provider does not permit this action");
        } catch (FileNotFoundException fileNotFoundException) {
            // File not found - we'll get here for Content Providers that do not support being read from
            // the size stays 0.
            Log.e("ContentResolverUtils", "Could not find file");
        } finally {
            // Closing here covers both the success path and the caught-failure paths.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.e("ContentResolverUtils", "Error closing ParcelFileDescriptor");
                }
            }
        }
        return fileLength;
    }

    /**
     * getFileName - Queries the specified URI on the passed in context and returns the filename
     * for the resource pointed to.
     */
    static String getFileName(Uri uri, Context context) {

        // Returned empty when no column or path yields a name; null is returned only when the
        // resolver or the URI is null.
        String fileNameFromUri = "";

        //Query the content resolver to get the filename
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null && uri != null) {
            Cursor cursor;

            // requires different column for different providers
            String[] DATA_COLUMN_NAMES = {OpenableColumns.DISPLAY_NAME, ContentResolverUtils.DATA_COLUMN_NAME};
            boolean queryForFileName = true;

            String uriAuthority = uri.getAuthority();
            if (uriAuthority != null) {
                // For this authority the assignment leaves the first column as it was.
                if (uriAuthority.equalsIgnoreCase("gmail-ls")) {
                    DATA_COLUMN_NAMES[0] = OpenableColumns.DISPLAY_NAME;
                } else if (uriAuthority.contains("com.yahoo.mobile.client.android.mail")) {
                    // This authority keeps its name in a column of its own, which takes the first
                    // slot.
                    DATA_COLUMN_NAMES[0] = "attachmentName";
                } else if (uriAuthority.equalsIgnoreCase("com.winzip.android.localfile")) {
                    // For this authority the provider is not queried. The name comes from the URI
                    // path through FilenameUtils.getName.
                    String path = uri.getPath();
                    if (path != null) {
                        fileNameFromUri = FilenameUtils.getName(path);
                    }
                    // With the query skipped, control goes to the final else branch, which logs
                    // and returns whatever name the path gave.
                    queryForFileName = false;
                }
                Log.i("ContentResolverUtils", "has authority: " + uriAuthority + " columnName: " + DATA_COLUMN_NAMES[0]);
            }

            if (queryForFileName) {
                try {
                    cursor = contentResolver.query(uri, DATA_COLUMN_NAMES, null, null, null);
                } catch (UnsupportedOperationException op) {
                    Log.e("ContentResolverUtils", "GetFileNameFromURI failed to query content provider", op);
                    // Clearing the flag lets the null-cursor branch below skip logResolverData,
                    // which would run the same query again.
                    queryForFileName = false;
                    cursor = null;
                }

                if (cursor != null) {

                    // The result of moveToFirst is ignored; the row count check inside the loop
                    // keeps an empty cursor from being read.
                    cursor.moveToFirst(); // move to the first row

                    // look for the file name in each of the requested columns
                    for (int col = 0; col < DATA_COLUMN_NAMES.length; col++) {
                        int columnIndex = cursor.getColumnIndex(DATA_COLUMN_NAMES[col]);
                        if (columnIndex >= 0 && cursor.getCount() > 0) {
                            // getName drops any directory part, so a _data value of
                            // /sdcard/Download/map.tif yields map.tif, and it passes a null value
                            // through as null.
                            fileNameFromUri = FilenameUtils.getName(cursor.getString(columnIndex));
                            // A null or empty result moves on to the next column, for example from
                            // an empty display name to the _data path.
                            if (fileNameFromUri != null && !fileNameFromUri.isEmpty()) {
                                break;
                            }
                        }
                    }
                    // When no column gave a name, the whole first row is logged to help diagnose
                    // the provider.
                    if (fileNameFromUri == null || fileNameFromUri.isEmpty()) {
                        Log.e("ContentResolverUtils", "Could not determine filename from content resolver.");
                        Log.e("ContentResolverUtils", String.format("Uri is: %s", uri.toString()));
                        ContentResolverUtils.logResolverData(contentResolver, uri);
                    }

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                } else {

                    String errorMsg = String.format("GetFileNameFromURI cursor was null, uri: %s authority: %s", uri.toString(), uri.getAuthority());
                    Log.e("ContentResolverUtils", errorMsg);
                    Log.e("ContentResolverUtils", String.format("Uri is: %s", uri.toString()));
                    if (queryForFileName) {
                        ContentResolverUtils.logResolverData(contentResolver, uri);
                    }
                    // The missing cursor is reported without being thrown, and the empty name is
                    // returned.
                    UsageReporting.reportNonFatalExceptionSilently(new Exception(errorMsg));

                }
            } else {
                Log.e("ContentResolverUtils", "Provider did not support filename query.\n" + String.format("Uri: %s authority: %s", uri.toString(), uri.getAuthority()));
            }

        } else {
            Log.e("ContentResolverUtils", "GetFileNameFromURI context.getContentResolver() == null or uri == null");
            return null;
        }

        return fileNameFromUri;
    }

    private static void logResolverData(ContentResolver contentResolver, Uri uri) {
        // A null projection asks for every column the provider has.
        Cursor queryCursor = contentResolver.query(uri, null, null, null, null);
        if (queryCursor != null) {

            String columnNames = Arrays.toString(queryCursor.getColumnNames());
            Log.e("ContentResolverUtils", "----- Printing Content Resolver Data ------");
            Log.e("ContentResolverUtils", String.format("Columns are: %s", columnNames));
            Log.e("ContentResolverUtils", String.format("Cursor count is: %d", queryCursor.getCount()));
            // Only the first row is dumped; putting hasRow in the loop condition ends the loop at
            // once on an empty cursor.
            boolean hasRow = queryCursor.moveToFirst(); // move to the first row, if there is one
            for (int columnIndex = 0; hasRow && columnIndex < queryCursor.getColumnCount(); columnIndex++) {
                Log.e("ContentResolverUtils", "----- Column Data ------");
                Log.e("ContentResolverUtils", String.format("Column %1$d, name: %2$s", columnIndex, queryCursor.getColumnName(columnIndex)));
                // The column type chooses the getter, so each value is read in its own form; blob
                // contents are not printed and unknown types are skipped.
                int type =  queryCursor.getType(columnIndex);
                Log.e("ContentResolverUtils", String.format("Column %1$d, type: %2$d", columnIndex, type));

                // audit the values
                switch (type) {

                    case Cursor.FIELD_TYPE_FLOAT: {
                        float value = queryCursor.getFloat(columnIndex);
                        Log.e("ContentResolverUtils", String.format("float Value: %1$s", value));
                        break;
                    }
                    case Cursor.FIELD_TYPE_INTEGER: {
                        int value = queryCursor.getInt(columnIndex);
                        Log.e("ContentResolverUtils", String.format("int Value: %1$s", value));
                        break;
                    }
                    case Cursor.FIELD_TYPE_STRING: {
                        String value = queryCursor.getString(columnIndex);
                        Log.e("ContentResolverUtils", String.format("string Value: %1$s", value));
                        break;
                    }
                    case Cursor.FIELD_TYPE_NULL: {
                        // its null
                        Log.e("ContentResolverUtils", "null cursor type!");
                        break;
                    }
                    case Cursor.FIELD_TYPE_BLOB: {
                        Log.e("ContentResolverUtils", "Blob type");
                        break;
                    }
                    default:
                        break;

                }

            }
            if (!queryCursor.isClosed()) {
                queryCursor.close();
            }
        } else {
            Log.e("ContentResolverUtils", "Could not determine columns for content resolver");
        }
    }
}

/*
 * Owns the app's SQLite database through ORMLite: it creates every model table on first open,
 * migrates older schemas one release at a time on upgrade, and offers static CRUD helpers used
 * across the model layer. The static helpers reach the live helper through the current application
 * instance or through the model's own DAO. They route each SQLException to logSQLException and
 * report failure as null, false or no effect. onUpgrade walks a fixed chain of per-release steps,
 * many of which first check for a column before running ALTER TABLE. A few file utilities copy the
 * database file and map folders to external storage as a backup.
 */
package com.Allabex.Model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Api.Features.Generated.BinaryGeometry;
import com.Allabex.Api.Features.Generated.TrackComponent;
import com.Allabex.Api.Features.Generated.TrackPath;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.TrackPointSourceType;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.AllabexMaps;
import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.Folders.FolderItem;
import com.Allabex.ImportExport.ESpatialReference;
import com.Allabex.ImportExport.SAF.SAFUtils;
import com.Allabex.R;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.Migration;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Extends ORMLite's OrmLiteSqliteOpenHelper, so Android calls onCreate when the file at
 * DATABASE_NAME does not exist yet. It calls onUpgrade when the stored schema version is lower
 * than the version passed to the constructor.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
	private static final String TAG = "DatabaseHelper";
	/**
	 * Mutable rather than final, and read both by the public constructor and by
	 * CopyDatabaseToSdCard. Changing it before construction moves both the opened file and the
	 * backup source.
	 */
	public static String DATABASE_NAME = "PDFMaps.db";
	/**
	 * Used only so getTableName can ask ORMLite for table names without a live connection.
	 */
	private static final SqliteAndroidDatabaseType mDBType = new SqliteAndroidDatabaseType();
	// SQLite maximum for evaluating number of variables
	private static final int SQLITE_MAX_VARIABLES = 999;

	/**
	 * Must equal the newest RELEASE_ constant below. onUpgrade stops after the
	 * RELEASE_3_7_DATABASE_VERSION step, so raising this without adding a matching step advances
	 * the stored version while leaving the schema unchanged.
	 */
	private static final int DATABASE_VERSION = 21;

	/**
	 * Each constant is the schema version a release shipped with. onUpgrade matches the stored
	 * version against them in this order.
	 */
	private static final int VERSION_1_1_BETA_1_DATABASE_VERSION = 7;
	private static final int RELEASE_1_2_DATABASE_VERSION = 8;
	private static final int RELEASE_1_3_DATABASE_VERSION = 9;
	private static final int RELEASE_1_4_DATABASE_VERSION = 10;
	private static final int RELEASE_1_5_1_DATABASE_VERSION = 11;
	private static final int RELEASE_1_6_DATABASE_VERSION = 12;
	private static final int RELEASE_1_7_DATABASE_VERSION = 13;
	private static final int RELEASE_2_0_DATABASE_VERSION = 14;
	private static final int RELEASE_3_0_DATABASE_VERSION = 15;
	private static final int RELEASE_3_3_DATABASE_VERSION = 16;
	private static final int RELEASE_3_4_DATABASE_VERSION = 17;
	private static final int RELEASE_3_5_DATABASE_VERSION = 18;
	private static final int RELEASE_3_6_DATABASE_VERSION = 19;
	private static final int RELEASE_3_7_BETA_DATABASE_VERSION = 20;
	private static final int RELEASE_3_7_DATABASE_VERSION = 21;

	private final Context mContext;
	/**
	 * Static, so the low-storage toast appears at most once per process, however many writes fail.
	 */
	private static boolean mHasWarnedAboutDiskspace = false;

	private static final String TURKISH_LANGUAGE_ID = "tr";
	/**
	 * Exact table names as they appear in sqlite_master when a table was created with a dotless i.
	 * upgradeDbToVersion3_6 looks for the first one literally and then renames all five.
	 */
	private static final String TURKISH_PLACEMARKICON_BAD_TABLE_NAME = "placemarkıcon";
	private static final String TURKISH_IMPORTJOB_BAD_TABLE_NAME = "ımportjob";
	private static final String TURKISH_MEDIAITEM_BAD_TABLE_NAME = "mediaıtem";
	private static final String TURKISH_RECENTLYUSEDICON_BAD_TABLE_NAME = "recentlyusedıcon";
	private static final String TURKISH_SYMBOLSETICON_BAD_TABLE_NAME = "symbolsetıcon";

	/**
	 * Logs the exception, then walks its cause chain to the root. A full-disk root shows the
	 * storage toast once instead of being reported, and any other root sends the original
	 * exception to usage reporting. A null exception is only logged.
	 */
	public static void logSQLException(String message, SQLException e)
	{

		Log.e(TAG, message, e);

		if (e == null)
		{
			return;
		}

		// The check runs on the innermost cause, so a SQLiteFullException wrapped inside one or
		// more SQLExceptions is still recognised.
		Throwable current = e;
		while (current.getCause() != null)
		{
			current = current.getCause();
		}

		if (current instanceof SQLiteFullException)
		{
			if (!mHasWarnedAboutDiskspace)
			{
				Toast.makeText(AllabexMaps.getAppContext(), R.string.not_enough_free_storage, Toast.LENGTH_LONG).show();
				mHasWarnedAboutDiskspace = true;
			}
		}
		else
		{
			UsageReporting.reportNonFatalExceptionSilently(e);
		}
	}

	/**
	 * Resolves the DAO through the running application's helper rather than through this instance.
	 * Returns null in three cases: no application instance exists, no row has that id, or the
	 * query throws.
	 */
	public static <T extends BaseModel<ID>, ID> T getForId(Class<T> cls, ID id)
	{
		AllabexMapsBaseApplication activity = AllabexMaps.getCurrentInstance();
		if (activity != null)
		{
			try
			{
				// The explicit type arguments make getDao return a DAO typed to T and ID, so
				// queryForId accepts the id and returns T without a cast.
				return activity.getDBHelper().<Dao<T, ID>, T>getDao(cls).queryForId(id);
			}
			catch (SQLException e)
			{
				logSQLException("Error loading object for id", e);
			}
		}
		return null;
	}

	/**
	 * A null result means there is no application instance or the query failed. An empty table
	 * yields an empty list from queryForAll.
	 */
	public static <T extends BaseModel<ID>, ID> List<T> getAll(Class<T> cls)
	{
		AllabexMapsBaseApplication activity = AllabexMaps.getCurrentInstance();
		if (activity != null)
		{
			try
			{
				return activity.getDBHelper().getDao(cls).queryForAll();
			}
			catch (SQLException e)
			{
				logSQLException("Error loading objects", e);
			}
		}
		return null;
	}

	/**
	 * A String value is wrapped in a SelectArg first, so ORMLite binds it as a ? parameter instead
	 * of writing it into the SQL text. A value such as a'b then cannot break the statement's
	 * quoting.
	 */
	public static <T extends BaseModel<ID>, ID> List<T> getForFieldEq(Class<T> cls, String field, Object value)
	{
		value = sanitizeObjectIfString(value);
		AllabexMapsBaseApplication activity = AllabexMaps.getCurrentInstance();
		if (activity != null)
		{
			try
			{
				return activity.getDBHelper().getDao(cls).queryForEq(field, value);
			}
			catch (SQLException e)
			{
				logSQLException(String.format("Error loading objects for %s=%s", field, value.toString()), e);
			}
		}
		return null;
	}

	/**
	 * Every String value in the caller's map is replaced in place by a SelectArg, so the map
	 * passed in is modified. queryForFieldValues combines all entries with AND.
	 */
	public static <T extends BaseModel<ID>, ID> List<T> getForFieldValues(Class<T> cls, java.util.Map<String, Object> valuesMap)
	{
		valuesMap = sanitizeObjectStrings(valuesMap);
		AllabexMapsBaseApplication activity = AllabexMaps.getCurrentInstance();
		if (activity != null)
		{
			try
			{
				return activity.getDBHelper().getDao(cls).queryForFieldValues(valuesMap);
			}
			catch (SQLException e)
			{
				logSQLException(String.format("Error loading objects for field values %s", valuesMap), e);
			}
		}
		return null;
	}

	/**
	 * Mutates and returns the same map. Non-string values are left as they are.
	 */
	private static java.util.Map<String, Object> sanitizeObjectStrings(java.util.Map<String, Object> map)
	{
		for (java.util.Map.Entry<String, Object> entry : map.entrySet())
		{
			entry.setValue(sanitizeObjectIfString(entry.getValue()));
		}
		return map;
	}

	/**
	 * Only Strings are wrapped. Numbers, booleans, enums and null pass through unchanged and are
	 * left to ORMLite's own type conversion.
	 */
	private static Object sanitizeObjectIfString(Object value)
	{
		if (value instanceof String)
		{
			value = new SelectArg(value);
		}
		return value;
	}

	/**
	 * Builds one WHERE field IN (...) query from every value of the iterable, wrapping strings in
	 * SelectArg. When columns are given, selectColumns limits which columns are read, so the
	 * returned objects carry only those fields.
	 */
	public static <T extends BaseModel<ID>, ID> List<T> getForFieldIn(Class<T> cls, String field, Iterable<?> iterable, String... columns)
	{
		// The iterable is read in full before the application check, so it is consumed even when
		// null is returned.
		List<Object> values = new ArrayList<Object>();
		Iterator<?> iterator = iterable.iterator();
		while (iterator.hasNext())
		{
			Object value = iterator.next();
			value = sanitizeObjectIfString(value);
			values.add(value);
		}

		AllabexMapsBaseApplication activity = AllabexMaps.getCurrentInstance();
		if (activity != null)
		{
			try
			{
				QueryBuilder<T, ID> builder = activity.getDBHelper().<Dao<T, ID>, T>getDao(cls).queryBuilder();
				builder.where().in(field, values);
				if (columns != null && columns.length > 0)
				{
					builder.selectColumns(columns);
				}
				return builder.query();
			}
			catch (SQLException e)
			{
				logSQLException(String.format("Error loading objects for %s in collection", field), e);
			}
		}
		return null;
	}

	/**
	 * Uses the object's own DAO. On success the same instance comes back, with any generated id
	 * filled in by ORMLite. On failure null is returned after logging.
	 */
	public static <T extends BaseModel<ID>, ID> T create(T object)
	{
		try
		{
			object.<Dao<T, ID>>getDao().create(object);
			return object;
		}
		catch (SQLException e)
		{
			logSQLException("Error creating object", e);
			return null;
		}
	}

	/**
	 * Reloads the object's fields from the row with its id. A null DAO makes this a no-op, and a
	 * SQLException is only logged.
	 */
	public static <T extends BaseModel<ID>, ID> void refresh(T object)
	{
		try
		{
			Dao<T, ID> dao = object.getDao();
			if (dao != null)
			{
				dao.refresh(object);
			}
		}
		catch (SQLException e)
		{
			logSQLException("Exception refreshing object", e);
		}
	}

	/**
	 * Writes all mapped fields of the object to its row by id. A null DAO makes this a no-op, and
	 * failures are only logged.
	 */
	public static <T extends BaseModel<ID>, ID> void update(T object)
	{
		try
		{
			Dao<T, ID> dao = object.getDao();
			if (dao != null)
			{
				dao.update(object);
			}
		}
		catch (SQLException e)
		{
			logSQLException("Exception updating object", e);
		}
	}

	/**
	 * Deletes the row matching the object's id. A null DAO makes this a no-op, and failures are
	 * only logged.
	 */
	public static <T extends BaseModel<ID>, ID> void delete(T object)
	{
		try
		{
			Dao<T, ID> dao = object.getDao();
			if (dao != null)
			{
				dao.delete(object);
			}
		}
		catch (SQLException e)
		{
			logSQLException("Exception deleting object", e);
		}
	}

	/**
	 * Removes rows by primary key in chunks of at most SQLITE_MAX_VARIABLES, all inside one
	 * callBatchTasks call. ids must be a List because splitList casts it. Null or empty input
	 * returns at once.
	 */
	public static <T extends BaseModel<ID>, ID> void deleteIds(Class<T> cls, final Collection<ID> ids)
	{
		if (ids == null || ids.isEmpty())
		{
			return;
		}

		AllabexMapsBaseApplication activity = AllabexMaps.getCurrentInstance();
		if (activity != null)
		{
			try
			{
				final Dao<T, ID> dao = activity.getDBHelper().getDao(cls);
				// The chunked deletes are grouped into a single ORMLite batch call on this DAO.
				dao.callBatchTasks(new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						// Need to batch deletions to avoid SQLite limits
						List<Collection<ID>> splitIdsList = splitList(ids);
						Iterator<Collection<ID>> iterator = splitIdsList.iterator();
						while (iterator.hasNext())
						{
							Collection<ID> idsSubList = iterator.next();
							dao.deleteIds(idsSubList);
						}
						return null;
					}
				});
			}
			catch (Exception e)
			{
				// A SQLException also goes through logSQLException. Every exception, including one
				// thrown by splitList, is logged here and not rethrown.
				if (e instanceof SQLException)
				{
					logSQLException("Exception deleting ids", (SQLException) e);
				}
				Log.e(TAG, "Exception deleting ids" + e.getMessage());
			}
		}
	}

	/**
	 * Cuts the list into consecutive subList views of at most 999 ids. Trace for 2500 ids:
	 * endIndex starts at 999, giving [0,999). Because 2500 > 1998, endIndex grows by 999 to 1998,
	 * giving [999,1998). Then 2500 > 2997 is false, so it grows by the remaining 502 to 2500,
	 * giving [1998,2500), and consumed reaches 2500. An empty list gives no chunks, and exactly
	 * 999 ids give one chunk.
	 */
	static <T extends BaseModel<ID>, ID> List<Collection<ID>> splitList(Collection<ID> ids)
	{
		List<Collection<ID>> splitIdsList = new ArrayList<Collection<ID>>();
		// Unchecked cast: a Collection that is not a List throws ClassCastException here. The
		// chunks are views of this list, so the list must not change structurally while they are
		// in use.
		List<ID> orderedIdsList = (List<ID>) ids;

		int startIndex = 0;
		int endIndex = ids.size() > SQLITE_MAX_VARIABLES ? SQLITE_MAX_VARIABLES : ids.size();
		int consumed = 0;

		while (consumed < ids.size())
		{
			Collection<ID> idsSubList = orderedIdsList.subList(startIndex, endIndex);
			splitIdsList.add(idsSubList);

			consumed += idsSubList.size();
			// The end advances by a full chunk while more than a chunk of ids lies beyond it,
			// otherwise by the remainder. After the last chunk it adds 0, and the loop exits
			// because consumed equals the size.
			endIndex += (ids.size() > (endIndex + SQLITE_MAX_VARIABLES)) ? SQLITE_MAX_VARIABLES : ids.size() - endIndex;
			startIndex += SQLITE_MAX_VARIABLES;
		}

		return splitIdsList;
	}

	/**
	 * Deletes every row whose column field matches any of ids, in one DELETE ... WHERE field IN
	 * (...) statement. Unlike the query helpers, the values are not wrapped in SelectArg.
	 */
	static <T extends BaseModel<?>> void deleteForForeignIds(Class<T> cls, String field, Collection<?> ids)
	{
		if (ids == null || ids.isEmpty())
		{
			return;
		}

		AllabexMapsBaseApplication activity = AllabexMaps.getCurrentInstance();
		if (activity != null)
		{
			try
			{
				Dao<?, ?> dao = activity.getDBHelper().getDao(cls);
				if (dao != null)
				{
					DeleteBuilder<?, ?> deleteBuilder = dao.deleteBuilder();
					deleteBuilder.where().in(field, ids);
					deleteBuilder.delete();
				}
			}
			catch (SQLException e)
			{
				logSQLException("Exception deleting foreign ids", e);
			}
		}
	}

	/**
	 * Reads the id from the object itself and asks the database whether a row with that id exists.
	 * Returns false when the DAO is null or the check throws.
	 */
	public static <T extends BaseModel<ID>, ID> boolean exists(T object)
	{
		try
		{
			Dao<T, ID> dao = object.getDao();
			if (dao != null)
			{
				T data = object;
				ID id = dao.extractId(data);
				return dao.idExists(id);
			}
		}
		catch (SQLException e)
		{
			logSQLException("Exception testing if object exits", e);
		}
		return false;
	}

	/**
	 * Protected, so a subclass can open another file name or version. The null cursor factory
	 * keeps SQLite's default cursors.
	 */
	protected DatabaseHelper(Context context, String databaseName, int databaseVersion)
	{
		super(context, databaseName, null, databaseVersion);
		mContext = context;
	}

	public DatabaseHelper(Context context)
	{
		// Uses DATABASE_NAME and DATABASE_VERSION, so opening the database runs onCreate or
		// onUpgrade as needed.
		this(context, DATABASE_NAME, DATABASE_VERSION);
	}

	public Context getContext()
	{
		return mContext;
	}

	/**
	 * The tables onCreate creates, in this order. A new model class needs an entry here for fresh
	 * installs and a createTable in a new upgrade step for existing databases. Line and GpsPoint
	 * are not listed; existing databases lose those tables in upgradeDbToVersion3_0.
	 */
	public static final Class<?>[] modelClasses = new Class<?>[]
	{
			Map.class,
			Attribute.class,
			AttributeValue.class,
			Placemark.class,
			PlacemarkIcon.class,
			CustomUnit.class,
			ExporterOptions.class,
			RecentlyUsed.class,
			Purchase.class,
			MapFolder.class,
			PlacemarkFolder.class,
			FolderChild.class,
			AttributePickListValue.class,
			MediaItem.class,
			ImportJob.class,
			SearchHistory.class,
			MapFeatureGeometry.class,
			GeometryData.class,
			SymbolSet.class,
			SymbolSetIcon.class,
			RecentlyUsedIcon.class,
			MapLayer.class,
			NavigationDestination.class,
			Geofence.class,
			ProductUpdates.class,
	};

	/**
	 * Builds the current schema directly, skipping every upgrade step, then seeds built-in icons,
	 * the built-in symbol set and built-in units. A failure to create a table is rethrown
	 * unchecked, so the open fails.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDb, ConnectionSource connectionSource)
	{
		try
		{
			for(Class<?> cls : modelClasses)
			{
				TableUtils.createTable(connectionSource, cls);
			}
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}

		// Icons are created before the symbol set, the same order upgradeDbToVersion3_4 uses when
		// it refreshes them.
		PlacemarkIcon.createBuiltInIcons(this);
		SymbolSet.createBuiltInSymbolSet();
		CustomUnit.createBuiltInUnits(this);
	}

	/**
	 * Runs each per-release step whose source version matches. Each step sets updatedVersion to
	 * its target, so the next check fires. Example: a database at 18 runs 3_6, 3_7_Beta and 3_7
	 * and ends at 21. A stored version below 7 matches no step, so only the preference migration
	 * runs. Any exception is logged and rethrown unchecked, so the open fails instead of recording
	 * the new version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDb, ConnectionSource connectionSource, int oldVersion, int currentVersion)
	{
		Log.i(TAG, String.format("onUpgrade oldVersion=%d newVersion=%d", oldVersion, currentVersion));
		// Dumping the table definitions before and after the upgrade leaves a log of the schema
		// change.
		printTables(sqLiteDb);
		int updatedVersion = oldVersion;
		try
		{
			// A step runs only if the previous one left updatedVersion exactly at its source
			// version. To add a release, add a constant, a step method and a block at the end of
			// this chain, and raise DATABASE_VERSION.
			if (updatedVersion == VERSION_1_1_BETA_1_DATABASE_VERSION)
			{
				upgradeDbToVersion1_2(sqLiteDb);
				updatedVersion = RELEASE_1_2_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_1_2_DATABASE_VERSION)
			{
				upgradeDbToVersion1_3(sqLiteDb);
				updatedVersion = RELEASE_1_3_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_1_3_DATABASE_VERSION)
			{
				upgradeDbToVersion1_4(sqLiteDb);
				updatedVersion = RELEASE_1_4_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_1_4_DATABASE_VERSION)
			{
				upgradeDbToVersion_1_5_1(sqLiteDb);
				updatedVersion = RELEASE_1_5_1_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_1_5_1_DATABASE_VERSION)
			{
				upgradeDbToVersion1_6(sqLiteDb);
				updatedVersion = RELEASE_1_6_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_1_6_DATABASE_VERSION)
			{
				upgradeDbToVersion1_7(sqLiteDb);
				updatedVersion = RELEASE_1_7_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_1_7_DATABASE_VERSION)
			{
				upgradeDbToVersion2_0(sqLiteDb);
				updatedVersion = RELEASE_2_0_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_2_0_DATABASE_VERSION)
			{
				upgradeDbToVersion3_0(sqLiteDb);
				updatedVersion = RELEASE_3_0_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_3_0_DATABASE_VERSION)
			{
				upgradeDbToVersion3_3(sqLiteDb);
				updatedVersion = RELEASE_3_3_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_3_3_DATABASE_VERSION)
			{
				upgradeDbToVersion3_4(sqLiteDb);
				updatedVersion = RELEASE_3_4_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_3_4_DATABASE_VERSION)
			{
				upgradeDbToVersion3_5(sqLiteDb);
				updatedVersion = RELEASE_3_5_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_3_5_DATABASE_VERSION)
			{
				upgradeDbToVersion3_6(sqLiteDb);
				updatedVersion = RELEASE_3_6_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_3_6_DATABASE_VERSION)
			{
				upgradeDbToVersion3_7_Beta(sqLiteDb);
				updatedVersion = RELEASE_3_7_BETA_DATABASE_VERSION;
			}
			if (updatedVersion == RELEASE_3_7_BETA_DATABASE_VERSION)
			{
				upgradeDbToVersion3_7(sqLiteDb);
				updatedVersion = RELEASE_3_7_DATABASE_VERSION;
			}
			// Runs after every upgrade, whatever the starting version.
			Migration.MigrateMapStorePreference();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error migrating Database:" + e.getMessage());
			throw new RuntimeException(e);
		}
		printTables(sqLiteDb);
		// Logs updatedVersion, which differs from currentVersion when the chain did not reach it.
		Log.i(TAG, String.format("onUpgrade done: %d to %d", updatedVersion, currentVersion));
	}

	private boolean tableContainsColumns(SQLiteDatabase db, String tableName, String... columnNames)
	{
		ArrayList<String> columnList = new ArrayList<String>();

		String query = String.format("PRAGMA table_info(%s);", tableName);
		Cursor cursor = db.rawQuery(query, null);
		int nameColumnIndex = cursor.getColumnIndex("name");
		// On an empty cursor, moveToFirst leaves it past the last row, so the loop is skipped.
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false)
		{
			columnList.add(cursor.getString(nameColumnIndex));
			cursor.moveToNext();
		}
		Log.i(TAG, columnList.toString());
		cursor.close();
		List<String> columns = Arrays.asList(columnNames);

		return columnList.containsAll(columns);
	}

	/**
	 * Asks ORMLite for the name it maps a class to, so raw SQL here targets the same table as the
	 * DAOs.
	 */
	private String getTableName(Class<?> cls)
	{
		return DatabaseTableConfig.extractTableName(mDBType, cls);
	}

	/**
	 * Moves schema 7 to 8. It rebuilds Line from scratch and rebuilds GpsPoint and Placemark by
	 * copy-and-rename where their old layout remains. It also adds folder styling columns, resets
	 * exporter options, creates MediaItem and marks every placemark and folder visible.
	 */
	private void upgradeDbToVersion1_2(SQLiteDatabase sqLiteDb) throws SQLException
	{
		// Remove old Line table in order to re-add it with the new
		// dependencies.
		TableUtils.dropTable(connectionSource, Line.class, false);
		// ignoreErrors is false, so a failing drop throws and aborts the upgrade. Existing Line
		// rows are discarded.
		TableUtils.createTable(connectionSource, Line.class);

		String gpsTableName = getTableName(GpsPoint.class);
		String placemarkTableName = getTableName(Placemark.class);

		String newGpsColName = "pixelX";
		// The rebuild runs only when pixelX is absent, meaning GpsPoint still has its layout from
		// before this version.
		if (!tableContainsColumns(sqLiteDb, gpsTableName, newGpsColName, newGpsColName))
		{
			// The old table is renamed aside, ORMLite creates a fresh table under the real name,
			// rows are copied across, and the renamed copy is dropped.
			String tempTableName = gpsTableName + "_old";
			String sql = String.format("ALTER TABLE \"%s\" RENAME TO \"%s\";", gpsTableName, tempTableName);
			Log.e(TAG, String.format("upgradeDbToVersion1_2 - executing %s", sql));
			sqLiteDb.execSQL(sql);

			// Drop the old indicies
			sql = String.format("DROP INDEX IF EXISTS \"%s_geometryfeature_id_idx\";", gpsTableName);
			Log.e(TAG, String.format("upgradeDbToVersion1_2 - executing %s", sql));
			sqLiteDb.execSQL(sql);

			Log.e(TAG, String.format("upgradeDbToVersion1_2 - recreating %s", gpsTableName));
			TableUtils.createTable(connectionSource, GpsPoint.class);

			// Copies only points referenced by some placemark's gpspoint_id, taking that
			// placemark's geometryFeatureId as the new foreign key. A point no placemark
			// references is not copied and vanishes with the old table.
			sql = String
					.format("INSERT INTO %1$s(objectId, wgs84Latitude, wgs84Longitude, geometryfeature_id) "
							+ "SELECT %2$s.objectId, %2$s.wgs84Latitude, %2$s.wgs84Longitude, %3$s.geometryFeatureId "
							+ "FROM  %2$s INNER JOIN %3$s "
							+ "on %2$s.objectId = %3$s.gpspoint_id;", gpsTableName, tempTableName, placemarkTableName);
			Log.e(TAG, String.format("upgradeDbToVersion1_2 - executing %s", sql));
			sqLiteDb.execSQL(sql);

			sql = String.format("DROP TABLE \"%s\";", tempTableName);
			Log.e(TAG, String.format("upgradeDbToVersion1_2 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		// This placemark rebuild must come after the GpsPoint copy above, because that copy joins
		// on the placemark gpspoint_id column that this rebuild removes.
		List<String> checkCols = Arrays.asList("x", "y", "gpspoint_id");
		// Placemarks that still carry x, y and gpspoint_id are rebuilt without those columns. Only
		// the eleven listed columns are copied, so anything else in the old rows is dropped.
		if (tableContainsColumns(sqLiteDb, placemarkTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			String tempTableName = placemarkTableName + "_old";
			String sql = String.format("ALTER TABLE \"%s\" RENAME TO \"%s\";", placemarkTableName, tempTableName);
			Log.e(TAG, String.format("upgradeDbToVersion1_2 - executing %s", sql));
			sqLiteDb.execSQL(sql);

			Log.e(TAG, String.format("upgradeDbToVersion1_2 - recreating %s", placemarkTableName));
			TableUtils.createTable(connectionSource, Placemark.class);

			sql = String
					.format("INSERT INTO %1$s(icon_id, xScale, yScale, geometryFeatureId, note, dateCreated, title, map_id, specificToMode, sortOrder, isVisible) SELECT icon_id, xScale, yScale, geometryFeatureId, note, dateCreated, title, map_id, specificToMode, sortOrder, isVisible from %2$s;",
							placemarkTableName, tempTableName);
			Log.e(TAG, String.format("upgradeDbToVersion1_2 - executing %s", sql));
			sqLiteDb.execSQL(sql);

			sql = String.format("DROP TABLE \"%s\";", tempTableName);
			Log.e(TAG, String.format("upgradeDbToVersion1_2 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		String placemarkFolderTableName = getTableName(PlacemarkFolder.class);
		List<String> placemarkFolderCols = Arrays.asList("icon_id", "lineColorString");
		// icon_id and lineColorString are added together when the table lacks either of them.
		if (!tableContainsColumns(sqLiteDb, placemarkFolderTableName,
				placemarkFolderCols.toArray(new String[placemarkFolderCols.size()])))
		{
			String sql = String.format("ALTER TABLE \"%s\" ADD COLUMN %s INTEGER;", placemarkFolderTableName,
					"icon_id");
			Log.e(TAG, String.format("upgradeDbToVersion1_2 - executing %s", sql));
			sqLiteDb.execSQL(sql);

			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN %s STRING;", placemarkFolderTableName, "lineColorString");
			Log.e(TAG, String.format("upgradeDbToVersion1_2 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		// Drop and readd exporter options
		TableUtils.dropTable(connectionSource, ExporterOptions.class, false);
		// Any saved exporter settings are lost with the dropped table.
		TableUtils.createTable(connectionSource, ExporterOptions.class);

		TableUtils.createTable(connectionSource, MediaItem.class);

		// Bulk UPDATE with no WHERE clause: every placemark, map folder and placemark folder
		// becomes visible, including the rows just copied above.
		Dao<Placemark, Object> placemarkDao = (Dao<Placemark, Object>) getDao(Placemark.class);
		UpdateBuilder<Placemark, Object> placemarkUpdateBuilder = placemarkDao.updateBuilder();
		placemarkUpdateBuilder.updateColumnValue("isVisible", true);
		placemarkUpdateBuilder.update();

		Dao<MapFolder, String> mapFolderDao = (Dao<MapFolder, String>) getDao(MapFolder.class);
		UpdateBuilder<MapFolder, String> mapFolderUpdateBuilder = mapFolderDao.updateBuilder();
		mapFolderUpdateBuilder.updateColumnValue("isVisible", true);
		mapFolderUpdateBuilder.update();

		Dao<PlacemarkFolder, String> placemarkFolderDao = (Dao<PlacemarkFolder, String>) getDao(PlacemarkFolder.class);
		UpdateBuilder<PlacemarkFolder, String> placemarkFolderUpdateBuilder = placemarkFolderDao.updateBuilder();
		placemarkFolderUpdateBuilder.updateColumnValue("isVisible", true);
		placemarkFolderUpdateBuilder.update();
	}

	/**
	 * commit() writes the flag synchronously, so it is stored before the upgrade continues. The
	 * lint warning about preferring apply() is suppressed for that reason.
	 */
	@SuppressLint("ApplySharedPref")
	private void upgradeDbToVersion1_3(SQLiteDatabase sqLiteDb) throws SQLException
	{
		List<String> checkCols;

		Dao<ExporterOptions, Integer> eopDao = (Dao<ExporterOptions, Integer>) getDao(ExporterOptions.class);
		checkCols = Arrays.asList("schemaOnly");
		if (!tableContainsColumns(sqLiteDb, getTableName(ExporterOptions.class),
				checkCols.toArray(new String[checkCols.size()])))
		{
			// Existing rows get 0 through the DEFAULT clause.
			eopDao.executeRaw(String.format("ALTER TABLE \"%s\" ADD COLUMN schemaOnly SMALLINT DEFAULT 0",
					getTableName(ExporterOptions.class)));
		}
		// The flag goes into the default preferences of the current application instance, not of
		// mContext.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("NEED_TO_CHECK_MAP_SIZES", true);
		editor.commit();
	}

	private void upgradeDbToVersion1_4(SQLiteDatabase sqLiteDb) throws SQLException
	{
		List<String> checkCols;

		Dao<Map, String> mapDao = (Dao<Map, String>) getDao(Map.class);
		String mapTableName = getTableName(Map.class);
		checkCols = Arrays.asList("mapStoreContentId");
		if (!tableContainsColumns(sqLiteDb, mapTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// Added without a default, so existing maps read NULL for this column.
			mapDao.executeRaw(String.format("ALTER TABLE \"%s\" ADD COLUMN %s STRING", mapTableName, "mapStoreContentId"));
		}
	}

	private void upgradeDbToVersion_1_5_1(SQLiteDatabase sqLiteDb) throws SQLException
	{
		List<String> checkCols;

		Dao<Map, String> mapDao = (Dao<Map, String>) getDao(Map.class);
		String mapTableName = getTableName(Map.class);
		checkCols = Arrays.asList("importDpi");
		if (!tableContainsColumns(sqLiteDb, mapTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// Existing maps are given 300.0 by the DEFAULT clause.
			mapDao.executeRaw(String.format("ALTER TABLE \"%s\" ADD COLUMN %s FLOAT DEFAULT 300.0", mapTableName,
					"importDpi"));
		}
	}

	/**
	 * Adds isCollection and the ImportJob table, adds two placemark-folder columns, then folds
	 * each map's root placemark folder into the map itself.
	 */
	private void upgradeDbToVersion1_6(SQLiteDatabase sqLiteDb) throws SQLException
	{
		List<String> checkCols;

		Dao<MapFolder, String> mapFolderDao = (Dao<MapFolder, String>) getDao(MapFolder.class);
		String mapTableName = getTableName(MapFolder.class);
		checkCols = Arrays.asList("isCollection");
		if (!tableContainsColumns(sqLiteDb, mapTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			mapFolderDao.executeRaw(String.format("ALTER TABLE \"%s\" ADD COLUMN %s INTEGER DEFAULT 0", mapTableName,
					"isCollection"));
		}

		TableUtils.createTable(connectionSource, ImportJob.class);

		String sql;
		String placemarkFolderTableName = getTableName(PlacemarkFolder.class);
		// These two ALTER statements run without a tableContainsColumns check, so the step expects
		// neither column to exist yet.
		sql = String.format("ALTER TABLE \"%s\" ADD COLUMN %s VARCHAR;", placemarkFolderTableName, "sourceURI");
		Log.i(TAG, String.format("upgradeDbToVersion1_6 - executing %s", sql));
		sqLiteDb.execSQL(sql);
		sql = String.format("ALTER TABLE \"%s\" ADD COLUMN %s VARCHAR;", placemarkFolderTableName, "fileName");
		Log.i(TAG, String.format("upgradeDbToVersion1_6 - executing %s", sql));
		sqLiteDb.execSQL(sql);

		UpdateFolderChildValues(sqLiteDb);
	}

	private void upgradeDbToVersion1_7(SQLiteDatabase sqLiteDb) throws SQLException
	{
		// Add search history table
		TableUtils.createTable(connectionSource, SearchHistory.class);
	}

	/**
	 * Adds folder locking, layer index and import-job columns. It flags the bundled
	 * getting-started map and adds spatial reference and media size to exporter options.
	 */
	private void upgradeDbToVersion2_0(SQLiteDatabase sqLiteDb) throws SQLException
	{
		List<String> checkCols;

		checkCols = Arrays.asList("locked");
		String sql;
		String placemarkFolderTableName = getTableName(PlacemarkFolder.class);
		Dao<PlacemarkFolder, String> placemarkFolderDao = (Dao<PlacemarkFolder, String>) getDao(PlacemarkFolder.class);
		if (!tableContainsColumns(sqLiteDb, placemarkFolderTableName,
				checkCols.toArray(new String[checkCols.size()])))
		{
			placemarkFolderDao.executeRaw(String.format("ALTER TABLE \"%s\" ADD COLUMN %s SMALLINT DEFAULT 0",
					placemarkFolderTableName, "locked"));
		}

		checkCols = Arrays.asList("nativeLayerIndex");
		if (!tableContainsColumns(sqLiteDb, placemarkFolderTableName,
				checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE '%s' ADD COLUMN '%s' INTEGER", placemarkFolderTableName, "nativeLayerIndex");
			placemarkFolderDao.executeRaw(sql);
		}

		checkCols = Arrays.asList("importJob");
		if (!tableContainsColumns(sqLiteDb, placemarkFolderTableName,
				checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE '%s' ADD COLUMN '%s' VARCHAR", placemarkFolderTableName, "importJob");
			placemarkFolderDao.executeRaw(sql);
		}

		checkCols = Arrays.asList("isGettingStartedMap");
		Dao<Map, String> mapDao = (Dao<Map, String>) getDao(Map.class);
		String mapTableName = getTableName(Map.class);
		if (!tableContainsColumns(sqLiteDb, mapTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN %s SMALLINT DEFAULT 0", mapTableName,
					"isGettingStartedMap");
			mapDao.executeRaw(sql);
			// The LIKE pattern is passed as a format argument, so String.format leaves its leading
			// % alone. In SQL that % matches any sourceURI ending in GettingStarted.zip, and only
			// those maps get 1.
			final String MAKR_GETTING_STARTED_MAP_SQL_FORMAT = "UPDATE \"%s\" SET %s=1 WHERE sourceURI LIKE \"%s\"";
			sql = String.format(MAKR_GETTING_STARTED_MAP_SQL_FORMAT, mapTableName, "isGettingStartedMap",
					"%GettingStarted.zip");
			mapDao.executeRaw(sql);
		}

		checkCols = Arrays.asList("spatialReference");
		String exporterTableName = getTableName(ExporterOptions.class);
		Dao<ExporterOptions, Integer> eopDao = (Dao<ExporterOptions, Integer>) getDao(ExporterOptions.class);
		if (!tableContainsColumns(sqLiteDb, exporterTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// The default is the enum constant's toString() value, which existing exporter rows
			// take. mediaSize below works the same way with eSmall.
			sql = String.format("ALTER TABLE '%s' ADD COLUMN '%s' VARCHAR DEFAULT '%s'", exporterTableName,
					"spatialReference", ESpatialReference.eWgs84);
			eopDao.executeRaw(sql);
		}

		checkCols = Arrays.asList("mediaSize");
		if (!tableContainsColumns(sqLiteDb, exporterTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE '%s' ADD COLUMN '%s' VARCHAR DEFAULT '%s'", exporterTableName, "mediaSize",
					ExporterOptions.EExportMediaSize.eSmall);
			eopDao.executeRaw(sql);
		}
	}

	/**
	 * Converts the old Line and GpsPoint storage into MapFeatureGeometry rows whose binary
	 * geometry lives in GeometryData. It turns each placemark's first GPS point into a vertex
	 * geometry, then drops both old tables.
	 */
	private void upgradeDbToVersion3_0(SQLiteDatabase sqLiteDb) throws SQLException
	{
		List<String> checkCols;

		String sql;
		String placemarkTableName = getTableName(Placemark.class);
		String defaultPlacemarkType = GeometryFeature.EGeometryFeatureType.ePlacemark.toString();
		checkCols = Arrays.asList("geometryType");
		if (!tableContainsColumns(sqLiteDb, placemarkTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// Existing placemark rows take the ePlacemark type through the column default, and
			// existing line rows take eLine in the block below.
			sql = String
					.format("ALTER TABLE \"%s\" ADD COLUMN %s VARCHAR DEFAULT %s", placemarkTableName, "geometryType",
							defaultPlacemarkType);
			Log.i(TAG, String.format("upgradeDbToVersion3_0 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		String linesTableName = getTableName(Line.class);
		String defaultLineType = GeometryFeature.EGeometryFeatureType.eLine.toString();
		checkCols = Arrays.asList("geometryType");
		if (!tableContainsColumns(sqLiteDb, linesTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String
					.format("ALTER TABLE \"%s\" ADD COLUMN %s VARCHAR DEFAULT %s", linesTableName, "geometryType",
							defaultLineType);
			Log.i(TAG, String.format("upgradeDbToVersion3_0 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		TableUtils.createTable(connectionSource, MapFeatureGeometry.class);
		TableUtils.createTable(connectionSource, GeometryData.class);

		Dao<Line, Integer> lineDao = (Dao<Line, Integer>) getDao(Line.class);
		Dao<GpsPoint, Integer> gpsPointDao = (Dao<GpsPoint, Integer>) getDao(GpsPoint.class);

		// All lines are loaded at once. Each loop pass deletes the line it converted, which does
		// not affect this already-loaded list.
		List<Line> oldLines = lineDao.queryForAll();
		BinaryGeometry geometryConverter = BinaryGeometry.create();

		for (Line oldLine : oldLines)
		{
			MapFeatureGeometry newGeometry = new MapFeatureGeometry();
			// isTrack chooses between eTrack and eLine. A missing dateCreated becomes the
			// conversion time, and every converted geometry gets stroke width 4.
			newGeometry.geometryType = oldLine.isTrack ? GeometryFeature.EGeometryFeatureType.eTrack
					: GeometryFeature.EGeometryFeatureType.eLine;
			newGeometry.colorString = oldLine.colorString;
			newGeometry.geometryFeatureId = oldLine.geometryFeatureId;
			newGeometry.note = oldLine.note;
			newGeometry.dateCreated = oldLine.dateCreated != null ? oldLine.dateCreated : new Date();
			newGeometry.isVisible = oldLine.isVisible;
			newGeometry.sortOrder = oldLine.sortOrder;
			newGeometry.title = oldLine.title;
			newGeometry.strokeWidth = 4.0f;

			List<GpsPoint> oldPoints = gpsPointDao.queryForEq("geometryfeature_id", oldLine.geometryFeatureId);
			ArrayList<TrackPoint> newTrackpoints = new ArrayList<TrackPoint>();
			List<Integer> pointIdsToDelete = new ArrayList<Integer>();

			for (GpsPoint oldPoint : oldPoints)
			{
				// A point without a timestamp inherits the geometry's date. Heading, speed and
				// WGS84 position carry over, and the Vertex takes longitude before latitude, then
				// altitude. The remaining arguments are the same for every converted point.
				TrackPoint p = new TrackPoint(oldPoint.timestamp != null ? oldPoint.timestamp : newGeometry.dateCreated,
						oldPoint.headingInDegrees, 0.0f, 0.0f, (short) -1, (short) -1, TrackPointSourceType.EUNKNOWN, true,
						oldPoint.speedInMetersPerSecond, new Vertex(oldPoint.wgs84Longitude, oldPoint.wgs84Latitude,
								oldPoint.altitudeInMeters, true));
				newTrackpoints.add(p);
				pointIdsToDelete.add(oldPoint.objectId);
			}

			TrackPath trackPath = new TrackPath(newTrackpoints);
			ArrayList<TrackPath> paths = new ArrayList<TrackPath>();
			paths.add(trackPath);

			// One path holds all the line's points, and the count passed is the number of old
			// points.
			TrackComponent track = new TrackComponent(0.0, oldPoints.size(), paths);

			byte[] trackBytes = geometryConverter.getTrackBinaryGeometry(track);

			// create, deleteIds and delete are the static helpers, which log a SQLException rather
			// than throw it, so a failed write here does not stop the loop.
			GeometryData.createGeometryData(newGeometry, trackBytes);
			create(newGeometry);

			deleteIds(GpsPoint.class, pointIdsToDelete);
			delete(oldLine);
		}

		Dao<Placemark, String> placemarkDao = (Dao<Placemark, String>) getDao(Placemark.class);
		List<Placemark> placemarks = placemarkDao.queryForAll();
		// Only the first GpsPoint of each placemark becomes its vertex geometry, and only that
		// point is deleted here. A placemark with no points gets no geometry data.
		for (Placemark placemark : placemarks)
		{
			List<GpsPoint> gpsPointList = gpsPointDao.queryForEq("geometryfeature_id", placemark.geometryFeatureId);
			if (gpsPointList.size() > 0)
			{
				GpsPoint p = gpsPointList.get(0);
				GeometryData.createGeometryData(placemark,
						geometryConverter.getVertexBinaryGeometry(new Vertex(p.wgs84Longitude, p.wgs84Latitude,
								p.altitudeInMeters, true)));
				delete(p);
			}
		}

		// Any points not consumed above are removed along with the GpsPoint table.
		TableUtils.dropTable(connectionSource, Line.class, false);
		TableUtils.dropTable(connectionSource, GpsPoint.class, false);
	}

	/**
	 * Sets a one-time merge warning flag and adds fill and stroke columns to MapFeatureGeometry
	 * and the placemark-folder table. It also copies recently imported KML paths from preferences
	 * into RecentlyUsed rows. It declares no SQLException, so only runtime exceptions escape.
	 */
	private void upgradeDbToVersion3_3(SQLiteDatabase sqLiteDb)
	{
		// Show warning about default merge
		Context context = mContext;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// apply() writes asynchronously, but the new value is visible in memory immediately.
		prefs.edit().putBoolean("WARN_ABOUT_DEFAULT_LAYER_MERGE", true).apply();

		List<String> checkCols;
		String sql;

		String geometryFeatureTableName = getTableName(MapFeatureGeometry.class);
		checkCols = Arrays.asList("fillColorString", "strokeWidth");
		if (!tableContainsColumns(sqLiteDb, geometryFeatureTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' VARCHAR", geometryFeatureTableName,
					"fillColorString");
			Log.i(TAG, String.format("upgradeDbToVersion3_3 - executing %s", sql));
			sqLiteDb.execSQL(sql);
			// Existing geometries get stroke width 4.0 through the DEFAULT clause.
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' FLOAT DEFAULT %s", geometryFeatureTableName,
					"strokeWidth", "4.0");
			Log.i(TAG, String.format("upgradeDbToVersion3_3 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		String placemarkFolderTableName = getTableName(PlacemarkFolder.class);
		checkCols = Arrays.asList("fillColorString", "areaStrokeWidth", "areaStrokeColorString", "lineStrokeWidth");
		if (!tableContainsColumns(sqLiteDb, geometryFeatureTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// Adds four styling columns to the placemark-folder table, with 4.0 defaults for the
			// two width columns.
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' VARCHAR", placemarkFolderTableName,
					"fillColorString");
			Log.i(TAG, String.format("upgradeDbToVersion3_3 - executing %s", sql));
			sqLiteDb.execSQL(sql);
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' FLOAT DEFAULT %s", placemarkFolderTableName,
					"areaStrokeWidth", "4.0");
			Log.i(TAG, String.format("upgradeDbToVersion3_3 - executing %s", sql));
			sqLiteDb.execSQL(sql);
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' VARCHAR", placemarkFolderTableName,
					"areaStrokeColorString");
			Log.i(TAG, String.format("upgradeDbToVersion3_3 - executing %s", sql));
			sqLiteDb.execSQL(sql);
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' FLOAT DEFAULT %s", placemarkFolderTableName,
					"lineStrokeWidth", "4.0");
			Log.i(TAG, String.format("upgradeDbToVersion3_3 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		// Move the prefs recently used kml files into the db
		Context allabexContext = AllabexMaps.getCurrentInstance();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(allabexContext);
		// The set is read from the current application instance's default preferences and stays
		// there after copying.
		Set<String> recentlyImportedKMLPaths = sharedPreferences.getStringSet("RECENTLY_IMPORTED_KML_FILES", null);
		if (recentlyImportedKMLPaths != null)
		{
			String tableName = getTableName(RecentlyUsed.class);
			String type = RecentlyUsed.ERecentlyUsedType.ePlacemarkFile.toString();
			Date now = new Date();
			Iterator<String> fileIterator = recentlyImportedKMLPaths.iterator();
			while (fileIterator.hasNext())
			{
				String filePath = fileIterator.next();
				if (filePath != null)
				{
					try
					{
						String ts = Long.toString(now.getTime());
						// A positional INSERT of three values, so it depends on the RecentlyUsed
						// column order being path, timestamp, type. Single quotes in the path are
						// doubled to stay inside the SQL literal: a'b.kml is written as
						// 'a''b.kml'. Every row gets the same millisecond timestamp.
						sql = String.format("INSERT INTO %1$s VALUES ('%2$s', '%3$s', '%4$s');", tableName,
								filePath.replace("'", "''"), ts, type);
						Log.e(TAG, String.format("upgradeDbToVersion3_3 - executing %s", sql));
						sqLiteDb.execSQL(sql);
					}
					catch (android.database.SQLException e)
					{
						Log.e(TAG, "upgradeDbToVersion3_3: error converting recently used prefs: " + e.getMessage());
					}

				}
			}
		}
	}

	/**
	 * Introduces symbol sets. It creates their tables and files every icon not flagged built-in
	 * into the imported-icons set. It also adds symbol-only flags, refreshes the built-in icons
	 * and adds unit columns to geometries.
	 */
	private void upgradeDbToVersion3_4(SQLiteDatabase sqLiteDb) throws SQLException
	{
		TableUtils.createTable(connectionSource, SymbolSet.class);
		TableUtils.createTable(connectionSource, SymbolSetIcon.class);
		TableUtils.createTable(connectionSource, RecentlyUsedIcon.class);
		Dao<PlacemarkIcon, String> placemarkIconDao = (Dao<PlacemarkIcon, String>) getDao(PlacemarkIcon.class);
		String propertyName = "isBuiltIn";
		Object propertyValue = false;
		// Selects icons whose isBuiltIn column is false.
		List<PlacemarkIcon> previouslyImportedIcons = placemarkIconDao.queryForEq(propertyName, propertyValue);
		if (previouslyImportedIcons.size() > 0)
		{
			// The imported-icons set is fetched only when at least one icon needs to join it.
			SymbolSet symbolSet = SymbolSet.getImportedIconsSet();
			for (PlacemarkIcon importedIcon : previouslyImportedIcons)
			{
				SymbolSetIcon setIcon = new SymbolSetIcon(symbolSet, importedIcon);
				create(setIcon);
			}
		}

		String sql;
		String exporterTableName = getTableName(ExporterOptions.class);
		List<String> checkCols = Arrays.asList("symbolsOnly");
		if (!tableContainsColumns(sqLiteDb, exporterTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' SMALLINT DEFAULT 0", exporterTableName,
					"symbolsOnly");
			Log.i(TAG, String.format("upgradeDbToVersion3_4 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		String importJobTableName = getTableName(ImportJob.class);
		// SymbolOnly differs in case from symbolsOnly above. tableContainsColumns compares names
		// exactly.
		checkCols = Arrays.asList("SymbolOnly");
		if (!tableContainsColumns(sqLiteDb, importJobTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' SMALLINT DEFAULT 0", importJobTableName,
					"SymbolOnly");
			Log.i(TAG, String.format("upgradeDbToVersion3_4 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		// Include any new icons
		PlacemarkIcon.createBuiltInIcons(this);
		SymbolSet.createBuiltInSymbolSet();

		String geometryFeatureTableName = getTableName(MapFeatureGeometry.class);
		checkCols = Arrays.asList("distanceUnit");
		if (!tableContainsColumns(sqLiteDb, geometryFeatureTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// Added with no default, so existing geometries hold NULL for distanceUnit, and
			// likewise for areaUnit below.
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN %s INTEGER;", geometryFeatureTableName, "distanceUnit");
			Log.i(TAG, String.format("upgradeDbToVersion3_4 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		checkCols = Arrays.asList("areaUnit");
		if (!tableContainsColumns(sqLiteDb, geometryFeatureTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN %s INTEGER;", geometryFeatureTableName, "areaUnit");
			Log.i(TAG, String.format("upgradeDbToVersion3_4 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

	}

	/**
	 * Turns placemark folders that sat directly under a map into MapLayer links and adds map
	 * active and lastViewed columns. It then detaches folders, placemarks and geometries from
	 * maps.
	 */
	private void upgradeDbToVersion3_5(SQLiteDatabase sqLiteDb) throws SQLException
	{
		List<String> checkCols;
		String sql;

		TableUtils.createTable(connectionSource, MapLayer.class);

		String mapTableName = getTableName(Map.class);
		checkCols = Arrays.asList("active");
		if (!tableContainsColumns(sqLiteDb, mapTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// Existing maps start inactive through the DEFAULT clause.
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' SMALLINT DEFAULT 0", mapTableName, "active");
			Log.i(TAG, String.format("upgradeDbToVersion3_5 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		checkCols = Arrays.asList("lastViewed");
		if (!tableContainsColumns(sqLiteDb, mapTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' BIGINT", mapTableName, "lastViewed");
			Log.i(TAG, String.format("upgradeDbToVersion3_5 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}

		// Runs on every upgrade from schema 17, so each map's lastViewed starts equal to its
		// dateCreated.
		sql = String.format("UPDATE \"%s\" SET %s = %s ", mapTableName, "lastViewed", "dateCreated");
		Log.i(TAG, String.format("upgradeDbToVersion3_5 - executing %s", sql));
		sqLiteDb.execSQL(sql);

		Dao<FolderChild, String> folderChildDao = (Dao<FolderChild, String>) getDao(FolderChild.class);
		String propertyName = "type";
		Object propertyValue = FolderItem.EFolderItemType.eFolderItemPlacemarkFolder;
		// Only folder children of the placemark-folder type are considered.
		List<FolderChild> folderChildList = folderChildDao.queryForEq(propertyName, propertyValue);
		for (FolderChild folderChild : folderChildList)
		{
			// A parentFolderId that matches a row in the map table means the folder hung directly
			// under that map.
			sql = String.format("SELECT title, mapID from map WHERE mapID=\"%s\"", folderChild.parentFolderId);
			Cursor mapCursor = sqLiteDb.rawQuery(sql, null);

			if (mapCursor != null && mapCursor.getCount() > 0)
			{
				// The map is read from the folder here, before the loop further down clears every
				// folder's map.
				PlacemarkFolder folder = (PlacemarkFolder) folderChild.getFolderItem();
				com.Allabex.Model.Map map = folder.getMap();
				MapLayer.create(map, folder);
				// Clearing parentFolderId removes the old map-as-parent link now that the MapLayer
				// row records it.
				folderChild.parentFolderId = null;
				folderChild.update();
			}
			if (mapCursor != null)
			{
				mapCursor.close();
			}
		}

		Dao<PlacemarkFolder, String> placemarkFolderDao = (Dao<PlacemarkFolder, String>) getDao(PlacemarkFolder.class);
		List<PlacemarkFolder> placemarkFolderList = placemarkFolderDao.queryForAll();
		for (PlacemarkFolder folder : placemarkFolderList)
		{
			// Each folder is refreshed, given a creation date if it has none, detached from its
			// map and written back.
			folder.refresh();
			if (folder.dateCreated == null)
			{
				folder.dateCreated = new Date();
			}
			folder.setMap(null);
			folder.update();
		}
		String tableName = getTableName(PlacemarkFolder.class);
		// Locale.US keeps the %d output in ASCII digits. This bulk UPDATE then sets dateCreated on
		// every placemark folder to the current time in milliseconds.
		sql = String.format(Locale.US, "UPDATE \"%s\" SET %s = %d", tableName, "dateCreated", new Date().getTime());
		Log.i(TAG, String.format("upgradeDbToVersion3_5 - executing %s", sql));
		sqLiteDb.execSQL(sql);

		Dao<Placemark, String> placemarkDao = (Dao<Placemark, String>) getDao(Placemark.class);
		List<Placemark> placemarkList = placemarkDao.queryForAll();
		for (Placemark placemark : placemarkList)
		{
			// Placemarks, and geometries below, are detached from maps one row at a time through
			// their own update().
			placemark.setMap(null);
			placemark.update();
		}

		Dao<MapFeatureGeometry, String> mfgDao = (Dao<MapFeatureGeometry, String>) getDao(MapFeatureGeometry.class);
		List<MapFeatureGeometry> mfgList = mfgDao.queryForAll();
		for (MapFeatureGeometry mfg : mfgList)
		{
			mfg.setMap(null);
			mfg.update();
		}
	}

	/**
	 * Creates NavigationDestination, then handles tables whose names contain a dotless i. When the
	 * placemark-icon table exists under that name, five tables are renamed to the names ORMLite
	 * now derives.
	 */
	private void upgradeDbToVersion3_6(SQLiteDatabase sqLiteDb) throws SQLException
	{
		TableUtils.createTable(connectionSource, NavigationDestination.class);

		Configuration configuration = mContext.getResources().getConfiguration();
		// The language is only logged; detection relies on the table name alone.
		String languageId = configuration.locale.getLanguage();

		// check if table with error exists
		String sql = "SELECT name FROM sqlite_master WHERE type='table'";

		// sqlite_master has one row per table, with the table name in the first selected column.
		Cursor sqlCursor = sqLiteDb.rawQuery(sql, null);
		boolean bTableFound = false;
		/*
		 * Table names created under a Turkish locale may contain a dotless i (ı) instead of i.
		 * If such a table exists, the affected tables are renamed to their proper names.
		 */

		if (sqlCursor.moveToFirst())
		{
			while (sqlCursor.isAfterLast() == false)
			{
				String colName = sqlCursor.getString(0);

				// The scan stops at the first match. The renames below expect the other four
				// tables with a dotless i to exist alongside it.
				if (colName.equals(TURKISH_PLACEMARKICON_BAD_TABLE_NAME))
				{
					bTableFound = true;
					break;
				}
				sqlCursor.moveToNext();
			}
		}
		sqlCursor.close();
		if (bTableFound)
		{
			Log.i(TAG, "language code is :" + languageId);

			String oldPlacemarkIconTableName = TURKISH_PLACEMARKICON_BAD_TABLE_NAME;
			String newPlacemarkIconTableName = getTableName(PlacemarkIcon.class);
			String oldImportJobTableName = TURKISH_IMPORTJOB_BAD_TABLE_NAME;
			String newImportJobTableName = getTableName(ImportJob.class);
			String oldMediaItemTableName = TURKISH_MEDIAITEM_BAD_TABLE_NAME;
			String newMediaItemTableName = getTableName(MediaItem.class);
			String oldRecentlyUsedIconTableName = TURKISH_RECENTLYUSEDICON_BAD_TABLE_NAME;
			String newRecentlyUsedIconTableName = getTableName(RecentlyUsedIcon.class);
			String oldSymbolSetIconTableName = TURKISH_SYMBOLSETICON_BAD_TABLE_NAME;
			String newSymbolSetIconTableName = getTableName(SymbolSetIcon.class);

			// All five renames share one try block. A failure stops the remaining renames, keeps
			// those already done, logs, and lets the upgrade continue.
			try
			{
				Dao<PlacemarkIcon, Object> placemarkIconDao = (Dao<PlacemarkIcon, Object>) getDao(PlacemarkIcon.class);
				// Each message is logged after its statement has run.
				sql = String.format("ALTER TABLE %s RENAME TO %s", oldPlacemarkIconTableName, newPlacemarkIconTableName);
				placemarkIconDao.executeRaw(sql);
				Log.i(TAG, String.format("upgradeDbToVersion3_6 - executing %s", sql));

				Dao<MediaItem, Object> mediaItemDao = (Dao<MediaItem, Object>) getDao(MediaItem.class);
				sql = String.format("ALTER TABLE %s RENAME TO %s", oldMediaItemTableName, newMediaItemTableName);
				mediaItemDao.executeRaw(sql);
				Log.i(TAG, String.format("upgradeDbToVersion3_6 - executing %s", sql));

				Dao<ImportJob, Object> importJobDao = (Dao<ImportJob, Object>) getDao(ImportJob.class);
				sql = String.format("ALTER TABLE %s RENAME TO %s", oldImportJobTableName, newImportJobTableName);
				importJobDao.executeRaw(sql);
				Log.i(TAG, String.format("upgradeDbToVersion3_6 - executing %s", sql));

				Dao<RecentlyUsedIcon, Object> recentlyUsedIconDao = (Dao<RecentlyUsedIcon, Object>) getDao(RecentlyUsedIcon.class);
				sql = String.format("ALTER TABLE %s RENAME TO %s", oldRecentlyUsedIconTableName,
						newRecentlyUsedIconTableName);
				recentlyUsedIconDao.executeRaw(sql);
				Log.i(TAG, String.format("upgradeDbToVersion3_6 - executing %s", sql));

				Dao<SymbolSetIcon, Object> symbolSetIconDao = (Dao<SymbolSetIcon, Object>) getDao(SymbolSetIcon.class);
				sql = String.format("ALTER TABLE %s RENAME TO %s", oldSymbolSetIconTableName,
						newSymbolSetIconTableName);
				symbolSetIconDao.executeRaw(sql);
				Log.i(TAG, String.format("upgradeDbToVersion3_6 - executing %s", sql));
			}
			catch (SQLException e)
			{
				Log.e(TAG, "could not migrate turkish tables");

			}
		}
	}

	/**
	 * Adds geofence and product-update tables and product and bundle tracking columns on maps and
	 * map folders. It then removes the legacy temporary cache folder.
	 */
	private void upgradeDbToVersion3_7_Beta(SQLiteDatabase sqLiteDb) throws SQLException
	{
		String sql = null;

		List<String> checkCols;

		TableUtils.createTable(connectionSource, Geofence.class);
		TableUtils.createTable(connectionSource, ProductUpdates.class);

		String mapTableName = getTableName(Map.class);

		checkCols = Arrays.asList("productFamilyId");

		if (!tableContainsColumns(sqLiteDb, mapTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' VARCHAR ", mapTableName, "productFamilyId");
			Log.i(TAG, String.format("upgradeDbToVersion3_7_Beta - executing %s", sql));
			sqLiteDb.execSQL(sql);

			// Existing maps take their mapStoreContentId as productFamilyId
			sql = String.format("UPDATE \"%s\" SET %s = %s ", mapTableName, "productFamilyId", "mapStoreContentId");
			Log.i(TAG, String.format("upgradeDbToVersion3_7_Beta - executing %s", sql));
			sqLiteDb.execSQL(sql);

		}

		checkCols = Arrays.asList("productVersionNumber");
		if (!tableContainsColumns(sqLiteDb, mapTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// Existing maps start at product version 1.
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' INTEGER DEFAULT 1 ", mapTableName,
					"productVersionNumber");
			Log.i(TAG, String.format("upgradeDbToVersion3_7_Beta - executing %s", sql));
			sqLiteDb.execSQL(sql);

		}

		String mapFolderTableName = getTableName(MapFolder.class);

		checkCols = Arrays.asList("bundleFamilyId");
		if (!tableContainsColumns(sqLiteDb, mapFolderTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' VARCHAR ", mapFolderTableName, "bundleFamilyId");
			Log.i(TAG, String.format("upgradeDbToVersion3_7_Beta - executing %s", sql));
			sqLiteDb.execSQL(sql);

		}

		checkCols = Arrays.asList("bundleId");
		if (!tableContainsColumns(sqLiteDb, mapFolderTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' VARCHAR ", mapFolderTableName, "bundleId");
			Log.i(TAG, String.format("upgradeDbToVersion3_7_Beta - executing %s", sql));
			sqLiteDb.execSQL(sql);

		}

		checkCols = Arrays.asList("bundleNumber");
		if (!tableContainsColumns(sqLiteDb, mapFolderTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// Existing map folders start at bundle number 0.
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' INTEGER DEFAULT 0 ", mapFolderTableName,
					"bundleNumber");
			Log.i(TAG, String.format("upgradeDbToVersion3_7_Beta - executing %s", sql));
			sqLiteDb.execSQL(sql);

		}

		// Because this file cleanup sits inside the upgrade chain, it runs only on the step from
		// RELEASE_3_6 to RELEASE_3_7_BETA.
		File tempCache = SAFUtils.getLegacyTempCache();

		if (tempCache != null && tempCache.exists())
		{
			FileUtils.DeleteFolder(tempCache);
		}
	}

	/**
	 * Adds geofence run context and active state, the ImportJob addGeofences flag, and an index on
	 * GeometryData's geometryFeatureId column.
	 */
	private void upgradeDbToVersion3_7(SQLiteDatabase sqLiteDb)
	{
		List<String> checkCols;

		String sql = null;
		String geoFenceTableName = getTableName(Geofence.class);
		checkCols = Arrays.asList("runContext");
		if (!tableContainsColumns(sqLiteDb, geoFenceTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// Existing geofences default to the toString() value of EGlobally.
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' VARCHAR DEFAULT %s ", geoFenceTableName,
					"runContext", Geofence.ERunContext.EGlobally.toString());
			Log.i(TAG, String.format("upgradeDbToVersion3_7 - executing %s", sql));
			sqLiteDb.execSQL(sql);

		}

		String importJobTableName = getTableName(ImportJob.class);
		checkCols = Arrays.asList("addGeofences");
		if (!tableContainsColumns(sqLiteDb, importJobTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s'  SMALLINT DEFAULT 0 ", importJobTableName,
					"addGeofences");
			Log.i(TAG, String.format("upgradeDbToVersion3_7 - executing %s", sql));
			sqLiteDb.execSQL(sql);
		}


		checkCols = Arrays.asList("activeState");
		if (!tableContainsColumns(sqLiteDb, geoFenceTableName, checkCols.toArray(new String[checkCols.size()])))
		{
			// The column starts as Active for all rows. The loop below then marks each geofence
			// whose getActive() is false as Inactive, matching on GeofenceId.
			sql = String.format("ALTER TABLE \"%s\" ADD COLUMN '%s' VARCHAR DEFAULT %s", geoFenceTableName, "activeState",
					Geofence.EActiveState.Active.toString());
			Log.i(TAG, String.format("upgradeDbToVersion3_7 - executing %s", sql));
			sqLiteDb.execSQL(sql);

			try
			{
				// Mark geofences that are not active as inactive
				Dao<Geofence, String> geofenceDao = (Dao<Geofence, String>) getDao(Geofence.class);
				List<Geofence> geofenceList = geofenceDao.queryForAll();
				for (Geofence geofence : geofenceList)
				{
					if(!geofence.getActive())
					{
						String strSQL = String.format(Locale.US, "UPDATE \"%s\" SET %s ='%s' WHERE %s='%s'", geoFenceTableName,"activeState",Geofence.EActiveState.Inactive.toString(),
								"GeofenceId", geofence.id.toString());
						Log.i(TAG, String.format("upgradeDbToVersion3_7 - executing %s", strSQL));
						sqLiteDb.execSQL(strSQL);
					}
				}
			}
			catch(SQLException e)
			{
				// On failure, any geofence not yet updated keeps the Active default.
				Log.e(TAG,"Error updating Geofence Active State, all geofences will be set to globally active.");
			}
		}

		String geometryDataTableName = getTableName(GeometryData.class);
		// IF NOT EXISTS lets this statement run again without error. For a table named t, the
		// index is named t_geometryFeatureId_idx.
		sql = String.format("CREATE INDEX IF NOT EXISTS '%s' ON '%s' ('%s')", String.format("%s_%s_idx", geometryDataTableName, "geometryFeatureId"), geometryDataTableName, "geometryFeatureId");

		Log.i(TAG, String.format("upgradeDbToVersion3_7 - executing %s", sql));
		sqLiteDb.execSQL(sql);
	}

	/**
	 * Each placemark folder titled MAP_PLACEMARK_ROOT_FOLDER_NAME stands for a map's root. Its
	 * children are re-pointed to the map_id itself, and afterwards all such folders are deleted.
	 * The children must move before the delete, or they would keep pointing at removed folders.
	 */
	private void UpdateFolderChildValues(SQLiteDatabase sqLiteDb)
	{
		// get ALL layer ID and MAP ID for updating the FolderChildTable
		String sql = "SELECT folderId, map_id from PlacemarkFolder WHERE title='MAP_PLACEMARK_ROOT_FOLDER_NAME'";

		Cursor placemarkFolderCursor = sqLiteDb.rawQuery(sql, null);

		placemarkFolderCursor.moveToFirst();
		while (placemarkFolderCursor.isAfterLast() == false)
		{
			// Column 0 is folderId and column 1 is map_id, in SELECT order.
			String allLayerID = placemarkFolderCursor.getString(0);
			String mapId = placemarkFolderCursor.getString(1);

			// UPDATE folderchild
			sql = String.format("UPDATE folderchild SET parentFolderId='%s' WHERE parentFolderId='%s'", mapId,
					allLayerID);

			sqLiteDb.execSQL(sql);

			placemarkFolderCursor.moveToNext();
		}

		// DELETE From placemarkFolder WHERE ALL
		sql = "DELETE from PlacemarkFolder WHERE title='MAP_PLACEMARK_ROOT_FOLDER_NAME'";
		sqLiteDb.execSQL(sql);

		placemarkFolderCursor.close();
	}

	/**
	 * Copies the database file byte for byte into the external backup folder under a fixed backup
	 * file name, replacing any earlier copy. It does nothing when external storage is not
	 * writable, the backup folder is missing or the database file does not exist.
	 */
	public static void CopyDatabaseToSdCard() throws IOException
	{
		File sdCard = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();

		Context context = AllabexMaps.getAppContext();
		File backupFolder = FileUtils.getExternalAllabexMapsFolder(context);

		if (sdCard.canWrite() && backupFolder != null && backupFolder.exists())
		{
			// java.io.File collapses the doubled slashes, so this resolves to a plain path under
			// the data directory ending in DATABASE_NAME.
			String currentDBPath = "//data//com.Allabex//databases//" + DATABASE_NAME;
			File currentDB = new File(data, currentDBPath);
			File sdBackupDb = new File(backupFolder, "//AllabexDBBackup.db");

			if (currentDB.exists())
			{
				FileInputStream instream = new FileInputStream(currentDB);
				FileOutputStream outstream = new FileOutputStream(sdBackupDb);
				FileChannel inChannel = instream.getChannel();
				FileChannel outChannel = outstream.getChannel();
				// transferFrom writes inChannel.size() bytes starting at position 0 of the output
				// file.
				outChannel.transferFrom(inChannel, 0, inChannel.size());
				inChannel.close();
				outChannel.close();

				outstream.close();
				instream.close();
			}
		}
	}

	/**
	 * For each map, copies its private data folder recursively into MapBackup/<title> inside the
	 * external backup folder, so maps sharing a title end up in the same target folder. It has the
	 * same storage preconditions as the database copy and also needs a running application
	 * instance.
	 */
	public static void CopyMapsToSdCard() throws IOException
	{
		File sdCard = Environment.getExternalStorageDirectory();

		Context context = AllabexMaps.getAppContext();
		File backupFolder = FileUtils.getExternalAllabexMapsFolder(context);

		if (sdCard.canWrite() && backupFolder != null && backupFolder.exists())
		{
			List<Map> mapsList = Map.getAllMaps();
			AllabexMapsBaseApplication app = AllabexMaps.getCurrentInstance();
			if (app != null)
			{
				for (Map dbMap : mapsList)
				{
					// getDir returns the private folder named by the map data manager for this
					// map, creating it if absent.
					File appDirectory = app.getDir(app.getMapDataManager().baseFolderNameForMapObject(dbMap),
							Context.MODE_PRIVATE);
					String name = dbMap.getTitle();
					File mapBackupFolder = new File(backupFolder, "//MapBackup//");
					if (!mapBackupFolder.exists())
					{
						// A failed mkdir is only logged, and the loop carries on to the copy.
						if (!mapBackupFolder.mkdir())
						{
							Log.e(TAG, "CopyMapsToSdCard: failed to make directory");
						}
					}

					boolean recursive = true;
					BackupFolder(appDirectory, new File(mapBackupFolder.getAbsolutePath() + "//" + name), recursive);
				}
			}
		}
	}

	/**
	 * Recreates sourceLocation under targetLocation. With recursive true, subdirectories are
	 * descended into, and each file is copied whole, overwriting any file of the same name.
	 * sourceLocation must be a readable directory, because listFiles otherwise returns null. mkdir
	 * creates one level only, and the recursion meets that by creating each parent before its
	 * children.
	 */
	private static void BackupFolder(File sourceLocation, File targetLocation, boolean recursive) throws IOException
	{
		if (!targetLocation.exists())
		{
			if (!targetLocation.mkdir())
			{
				Log.e(TAG, "BackupFolder: failed to make directory");
			}
		}

		File[] children = sourceLocation.listFiles();
		for (File file : children)
		{
			if (file.isDirectory() && recursive)
			{
				BackupFolder(file, new File(targetLocation + "//" + file.getName()), recursive);
			}
			else
			{
				File newFile = new File(targetLocation.getAbsolutePath(), file.getName());

				if (file.exists())
				{
					FileInputStream instream = new FileInputStream(file.getAbsolutePath());
					FileOutputStream outstream = new FileOutputStream(newFile);
					FileChannel inChannel = instream.getChannel();
					FileChannel outChannel = outstream.getChannel();
					outChannel.transferFrom(inChannel, 0, inChannel.size());

					inChannel.close();
					outChannel.close();

					outstream.close();
					instream.close();
				}
			}
		}
	}

	/**
	 * Runs the callable through the Map DAO's callBatchTasks. The Map DAO only serves as the entry
	 * point, so the callable may touch any table. Exceptions from the callable propagate to the
	 * caller.
	 */
	public void RunBatchOperation(Callable<Void> operation) throws Exception
	{
		Dao<Map, Object> dao = (Dao<Map, Object>) getDao(Map.class);
		dao.callBatchTasks(operation);
	}
	
	/**
	 * Logs every table's name and CREATE statement from sqlite_master. onUpgrade calls it before
	 * and after migrating.
	 */
	private void printTables(SQLiteDatabase db){		
		Cursor c = db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type='table'", null);
		   Log.i("Print Tables","----- Table Names -----");
		   c.moveToFirst();
		   while (c.isAfterLast() == false) {
		    String[] column_names = c.getColumnNames();
		    for(int i=0; i<column_names.length; i++){
		     Log.i("Print Tables", column_names[i] + " = " + c.getString(i));
		    }
		    c.moveToNext();
		   }
		   Log.i("Print Tables","----- -----");  
		   c.close();
	
	}
}

/*
 * Shows a read-only report of local storage in three text views. The first lists a row count for
 * each model class plus the database file size, the second lists each map's folder size with
 * totals, and the third shows media thumbnail and map icon counts and sizes. All of it is computed
 * synchronously in onCreate on the UI thread, so large databases or folders slow the opening of
 * the screen. The only action is the up button, which closes it.
 */
package com.Allabex.Preferences;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapDataManager;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.FileUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DatabaseStatisticsActivity extends AllabexMapsActionBarActivity
{
    public DatabaseStatisticsActivity()
    {
        super(R.layout.database_statistics_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.database_statistics);

        TextView view = (TextView) findViewById(R.id.statisticsView);
        DatabaseHelper dbHelper = AllabexMaps.getCurrentInstance().getDBHelper();

        // Arrays.asList is backed by the array, so sorting this list also reorders
        // DatabaseHelper.modelClasses itself.
        List<Class> classes = Arrays.asList(DatabaseHelper.modelClasses);
        // Orders the classes by simple name, e.g. Map before Track.
        Collections.sort(classes, (Class first, Class second) -> DatabaseStatisticsActivity.compareBySimpleName(first, second));

        List<String> statistics = new ArrayList<>();
        for (Class clazz : classes)
        {
            try
            {
                // Runs one count query per class. On SQLException the failure is logged and that
                // class is left out of the report rather than stopping the loop.
                long count = dbHelper.getDao(clazz).countOf();
                statistics.add(String.format(Locale.getDefault(), "%s: %d", clazz.getSimpleName(), count));
            }
            catch (SQLException e)
            {
                DatabaseHelper.logSQLException("Error retrieving table record counts", e);
            }
        }
        // Because the entries are joined with "\n", this entry puts a blank line between the
        // counts and the file size.
        statistics.add("\n");

        // The database path is built from the parent of the files directory plus "/databases/";
        // the size line is added only when that file exists.
        File file = new File(this.getApplicationContext().getFilesDir().getParent() + "/databases/" + DatabaseHelper.DATABASE_NAME);
        if (file.exists()) {
            statistics.add(FileUtils.getFileSizeString(file.length()));
        }

        view.setText(TextUtils.join("\n", statistics));

        showStorageUsage();

        long thumbFolderSize = 0;
        int thumbCount = 0;

        File thumbs_dir = AllabexMaps.getCurrentInstance().getDir("MediaThumbs", Context.MODE_PRIVATE);
        if (thumbs_dir.exists()) {
            thumbFolderSize = FileUtils.TotalFolderSize(thumbs_dir);
            // The count is the number of entries listed directly in the folder.
            thumbCount = thumbs_dir.listFiles().length;
        }

        long featureIconSize = 0;
        int featureIconCount = 0;
        File mapIconDirectory = AllabexMaps.getCurrentInstance().getDir("map_icons", Context.MODE_PRIVATE);
        if (mapIconDirectory.exists()) {
            featureIconSize = FileUtils.TotalFolderSize(mapIconDirectory);
            featureIconCount = mapIconDirectory.listFiles().length;
        }

        StringBuilder usageStr = new StringBuilder();
        // Each section is appended only when its size is positive, so an existing but empty folder
        // adds nothing and media_usage may end up blank.
        if (thumbFolderSize > 0) {
            usageStr.append(String.format(getResources().getString(R.string.thumbnail_count), thumbCount));
            usageStr.append(String.format(getResources().getString(R.string.image_thumbnail_size), FileUtils.getFileSizeString(thumbFolderSize)));
        }
        if (featureIconSize > 0) {
            usageStr.append(String.format(getResources().getString(R.string.icon_count), featureIconCount));
            usageStr.append(String.format(getResources().getString(R.string.icon_size), FileUtils.getFileSizeString(featureIconSize)));
        }

        TextView media_usage_view = (TextView) findViewById(R.id.media_usage);
        media_usage_view.setText(usageStr.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up finishes the activity and so returns to whatever started it.
            case android.R.id.home:
            {
                this.finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * String.compareTo is case-sensitive, so names starting with an uppercase letter sort before
     * those starting with a lowercase one.
     */
    private static int compareBySimpleName(Class a, Class b)
    {
        return a.getSimpleName().compareTo(b.getSimpleName());
    }

    private void showStorageUsage()
    {
        TextView view = (TextView) findViewById(R.id.storage_usage);
        StringBuilder usageStr = new StringBuilder();

        List<Map> allMaps = Map.getAllMaps();
        long mapStorageSize = 0;

        MapDataManager manager = AllabexMaps.getCurrentInstance().getMapDataManager();
        String mapFolderSizeString = getResources().getString(R.string.map_folder_size);
        // Each map adds its title and its folder size, and mapStorageSize sums them for the total
        // line; for example, maps of 10 MB and 5 MB give a total of 15 MB.
        for (Map map : allMaps) {
            usageStr.append(map.getTitle());

            long mapSize = FileUtils.TotalFolderSize(manager.getBaseFolderForMapObject(map));
            mapStorageSize += mapSize;
            usageStr.append(String.format(mapFolderSizeString, FileUtils.getFileSizeString(mapSize)));
        }

        usageStr.append(String.format(getResources().getString(R.string.total_map_count), allMaps.size()));
        usageStr.append(String.format(getResources().getString(R.string.total_map_folder_size), FileUtils.getFileSizeString(mapStorageSize)));

        view.setText(usageStr.toString());
    }
}

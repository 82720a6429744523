/*
 * Persists export settings as database rows: target file name, format, filters, spatial reference
 * and image size, linked to a map through a foreign column. A row whose map column is null holds
 * the settings for exporting everything, and GetOptionsForMap falls back to it when given no map.
 * The two nested enums turn stored choices into string resource ids, and the media size into a
 * pixel budget.
 */
package com.Allabex.Model;

import com.Allabex.AllabexMaps;
import com.Allabex.ImportExport.ESpatialReference;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.R;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

public class ExporterOptions extends BaseModel<Integer>  implements Comparable<ExporterOptions>
{
    public static final String ID_COLUMN_NAME = "exporterOptionsId";
    /**
     * GetOptionsForExportAll queries this column by the same literal name, so the two must stay in
     * step.
     */
    public static final String MAP_ID_COLUMN_NAME = "mapId_id";
    public static final String FILE_TYPE_COLUMN_NAME = "fileType";
    public static final String VISIBLE_ONLY_COLUMN_NAME = "visibleOnly";
    public static final String SCHEMA_ONLY_COLUMN_NAME = "schemaOnly";
    public static final String SYMBOLS_ONLY_COLUMN_NAME = "symbolsOnly";
    public static final String DESTINATION_COLUMN_NAME = "destination";
    public static final String SPATIAL_REFERENCE_COLUMN_NAME = "spatialReference";
    public static final String MEDIA_SIZE_COLUMN_NAME = "mediaSize";
    public static final String EXPORT_FILE_NAME_COLUMN_NAME = "exportFileName";

    @DatabaseField(columnName  = ID_COLUMN_NAME, generatedId = true)
    public int exporterOptionsId;

    /**
     * With foreignAutoRefresh off, a loaded row's map object carries only its id until it is
     * refreshed.
     */
    @DatabaseField(columnName = MAP_ID_COLUMN_NAME, foreign = true, foreignAutoRefresh = false)
    public Map mapId;

    @DatabaseField(columnName = EXPORT_FILE_NAME_COLUMN_NAME)
    public String exportFileName;

    @DatabaseField(columnName = FILE_TYPE_COLUMN_NAME)
    public EExportedFileType fileType;

    @DatabaseField(columnName = VISIBLE_ONLY_COLUMN_NAME)
    public boolean visibleOnly;

    @DatabaseField(columnName = SCHEMA_ONLY_COLUMN_NAME)
    public boolean schemaOnly;

    @DatabaseField(columnName = SYMBOLS_ONLY_COLUMN_NAME)
    public boolean symbolsOnly;

    /**
     * New instances start with WGS84 and small media unless the constructor or a loaded row sets
     * other values.
     */
    @DatabaseField(columnName = SPATIAL_REFERENCE_COLUMN_NAME)
    public ESpatialReference spatialReference = ESpatialReference.eWgs84;

    @DatabaseField(columnName = MEDIA_SIZE_COLUMN_NAME)
    public EExportMediaSize mediaSize = EExportMediaSize.eSmall;

    public enum EExportedFileType
    {
        eKmlFormat,
        eCsvFormat,
        eGpxFormat,
        eShpFormat;

        /**
         * Returns a string resource id; for shapefiles, LicensingManager.canUseShapeFiles is
         * checked at each call to choose between the plain and the pro-only label.
         */
        public final int displayName()
        {
            switch (this)
            {
                case eKmlFormat:
                {
                    return R.string.export_format_kml;
                }
                case eCsvFormat:
                {
                    return R.string.export_format_csv;
                }
                case eGpxFormat:
                {
                    return R.string.export_format_gpx;
                }
                case eShpFormat:
                {
                    if (LicensingManager.canUseShapeFiles())
                    {
                        return R.string.export_format_shp;
                    }
                    else
                    {
                        return R.string.shp_format_name_pro_only;
                    }
                }
            }
            return R.string.export_format_kml;
        }
    }

    public enum EExportMediaSize
    {
        eNoImage,
        eSmall,
        eMedium,
        eLarge;

        public final int displayName()
        {
            switch (this)
            {
                case eNoImage:
                {
                    return R.string.export_view_media_size_no_image;
                }
                case eSmall:
                {
                    return R.string.export_view_media_size_small;
                }
                case eMedium:
                {
                    return R.string.export_view_media_size_medium;
                }
                case eLarge:
                {
                    return R.string.export_view_media_size_large;
                }
            }
            return R.string.export_view_media_size_no_image;
        }

        /**
         * Upper bound on image pixels for each size: small is 768 × 1024 = 786,432, eNoImage
         * allows none, and eLarge returns Integer.MAX_VALUE so any count fits.
         */
        public final int pixelCount()
        {
            switch (this)
            {
                case eNoImage:
                    return 0;
                case eSmall:
                    return 768 * 1024;
                case eMedium:
                    return 1573968;
                case eLarge:
                    return Integer.MAX_VALUE;
            }
            return 0;
        }

    }

    public ExporterOptions() {
    }

    /**
     * The id is left at 0 for the generated-id column to fill on insert.
     */
    public ExporterOptions(Map map, String exportFileName, EExportedFileType fileType, boolean visibleOnly,
                            boolean schemaOnly, boolean symbolsOnly,
                            ESpatialReference spatialReference, EExportMediaSize mediaSize) {
        this.mapId = map;
        this.exportFileName = exportFileName;
        this.fileType = fileType;
        this.visibleOnly = visibleOnly;
        this.schemaOnly = schemaOnly;
        this.spatialReference = spatialReference;
        this.mediaSize = mediaSize;
        this.symbolsOnly = symbolsOnly;
    }

    public String toString() {
        return "mapId=" + this.mapId + " exporterOptionsId=" + String.valueOf(this.exporterOptionsId);
    }

    /**
     * A null map selects the export-all row. Otherwise the first row whose map column equals
     * map.mapId is returned, or null when there is none, so callers must handle a missing row.
     */
    public static ExporterOptions GetOptionsForMap(Map map) {
        if (map == null) {
            return GetOptionsForExportAll();
        }
        List<ExporterOptions> op =
                DatabaseHelper.getForFieldEq(ExporterOptions.class, MAP_ID_COLUMN_NAME, map.mapId);
        if (op != null && !op.isEmpty()) {
            return op.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the first row with a null map column; a SQLException is printed and, like an empty
     * result, gives null.
     */
    public static ExporterOptions GetOptionsForExportAll() {
        try {
            List<ExporterOptions> op =
                    AllabexMaps.getCurrentInstance().getDBHelper().getDao(ExporterOptions.class).queryBuilder()
                            .where().isNull("mapId_id").query();
            if (op != null && op.size() > 0) {
                return op.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ExporterOptions create(ExporterOptions options) {
        return DatabaseHelper.create(options);
    }

    /**
     * Returns 0 for every argument, so all instances compare as equal.
     */
    @Override
    public int compareTo(final ExporterOptions options) {
        return 0;
    }

    @Override
    public void delete()
    {
        DatabaseHelper.delete(this);
    }


}

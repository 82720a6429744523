/*
 * Stores each geometry feature's serialized geometry as one or more database rows of at most
 * MAX_BLOB_SIZE bytes, each tagged with the owning feature and a segment index. Writers encode
 * vertices, lines, polygons or points through BinaryGeometry and pass the bytes to
 * createGeometryData, which splits them into ordered chunks. Readers call getBinaryDataForFeature,
 * which fetches the chunks ordered by dataSegmentIndex and concatenates them before decoding.
 * Tracks grow in place through updateTrackBinaryData, which rewrites only the last chunk and
 * appends new ones. Rows are removed in bulk by feature id rather than one at a time.
 */
package com.Allabex.Model;

import android.location.Location;
import android.util.Log;

import com.Allabex.Api.DoNotObfuscate;
import com.Allabex.Api.Features.Generated.BinaryGeometry;
import com.Allabex.Api.Features.Generated.LineComponent;
import com.Allabex.Api.Features.Generated.Polygon;
import com.Allabex.Api.Features.Generated.TrackPath;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.Features.Generated.VertexPath;
import com.Allabex.AllabexMaps;
import com.Allabex.ImportExport.ImportExportConverter;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@DatabaseTable
public class GeometryData extends BaseModel<UUID>
{
    private static final String ID_COLUMN_NAME = "geometryDataId";

    @DatabaseField (id = true, columnName = ID_COLUMN_NAME)
    public UUID                             geometryDataId = UUID.randomUUID();

    static final String              GEOMETRY_FEATURE_ID_COLUMN_NAME = "geometryFeatureId";
    /**
     * Indexed foreign key; every read and the bulk delete filter on this column.
     */
    @DatabaseField (foreign = true, columnName = GEOMETRY_FEATURE_ID_COLUMN_NAME, index = true)
    public GeometryFeature geometryFeatureId;

    private static final String     BINARY_DATA_COLUMN_NAME         = "binaryData";

    @DatabaseField (dataType = DataType.BYTE_ARRAY, columnName = BINARY_DATA_COLUMN_NAME, unique = false)
    private @DoNotObfuscate byte[]                  binaryData;

    // Largest chunk of binary data stored in a single row.
    private static final int MAX_BLOB_SIZE = 921600;
    
    private static final String DATA_SEGMENT_INDEX_COLUMN_NAME = "dataSegmentIndex";
    
    @DatabaseField (columnName = DATA_SEGMENT_INDEX_COLUMN_NAME)
    private @DoNotObfuscate int                 dataSegmentIndex;
    
    private static final String TAG = "GeometryData";
    
    public static GeometryData getForId(UUID identifier)
    {
        return DatabaseHelper.getForId(GeometryData.class, identifier);
    }

    /**
     * Rebuilds the full byte array by appending each chunk in the order
     * getDataForGeometryFeatureId returns, which is ascending dataSegmentIndex; a feature with no
     * rows yields an empty array, which callers treat as no geometry.
     */
    public static byte[] getBinaryDataForFeature(UUID geometryFeatureId)
    {
        List<GeometryData> dataList = getDataForGeometryFeatureId(geometryFeatureId);
        if(dataList == null && dataList.size() != 0)
            return null;
        
        ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
        for(GeometryData data : dataList)
            try{ dataOutputStream.write(data.binaryData);}catch(IOException e){Log.e(TAG, "getBinaryData: failed to fetch binary data %s" + e.getMessage() );}
        
        return dataOutputStream.toByteArray();
    }
    
    public static byte[] getBinaryDataForFeature(GeometryFeature feature)
    {
        return getBinaryDataForFeature(feature.geometryFeatureId);

    }
    
    /**
     * Splits binaryData into consecutive slices of MAX_BLOB_SIZE bytes plus a shorter tail,
     * numbering them from dataSegmentIndex upward. For 2,000,000 bytes the slices are [0, 921600),
     * [921600, 1843200) and [1843200, 2000000), giving three rows with indices start, start+1 and
     * start+2. An empty array creates no rows and returns an empty list. With doCreate false the
     * rows are built but not saved.
     */
    private static ArrayList <GeometryData> createGeometryData(GeometryFeature feature, byte[] binaryData, boolean doCreate, int dataSegmentIndex)
    {
        ArrayList <GeometryData> dataList = new ArrayList<GeometryData>();
        int copyTo = binaryData.length > MAX_BLOB_SIZE ? MAX_BLOB_SIZE : binaryData.length;
        int bytesWritten = 0;
        int copyFrom = 0;
        int increment = 0;
        while(bytesWritten < binaryData.length)
        {
            GeometryData data = new GeometryData();    
            data.geometryFeatureId = feature;
            
            data.binaryData = Arrays.copyOfRange(binaryData, copyFrom, copyTo);
            
            data.dataSegmentIndex = dataSegmentIndex;

            dataSegmentIndex++;

            if(doCreate)
                DatabaseHelper.create(data);
            
            dataList.add(data);
            
            bytesWritten += (copyTo - copyFrom);
            
            // Advance the end by a full chunk when at least that much remains beyond it, otherwise
            // by the remainder, so the last slice ends exactly at binaryData.length.
            increment = binaryData.length > copyTo + MAX_BLOB_SIZE ? MAX_BLOB_SIZE : binaryData.length - copyTo;
            copyTo += increment;
            copyFrom += MAX_BLOB_SIZE;
        }
        
        return dataList;
    }
    
    
    /**
     * Creates and saves rows starting at segment index 0, so it is meant for a feature that has no
     * stored rows yet.
     */
    public static ArrayList <GeometryData> createGeometryData(GeometryFeature feature, byte[] binaryData)
    {
        return createGeometryData(feature, binaryData, true, 0);
    }
    
    public static ArrayList <GeometryData> createGeometryData(GeometryFeature feature, byte[] binaryData, boolean doCreate)
    {
        return createGeometryData(feature, binaryData, doCreate, 0);
    }
    
    
    /**
     * Returns the feature's chunk rows sorted by dataSegmentIndex; on a SQLException it logs and
     * returns an empty list, so callers cannot tell a failed query from a feature with no data.
     */
    public static List <GeometryData> getDataForGeometryFeatureId(UUID geometryFeatureId)
    {
        List <GeometryData> dataList = new ArrayList<GeometryData>();
        try
        {
            QueryBuilder<GeometryData, ?> queryBuilder = AllabexMaps.getCurrentInstance().getDBHelper().getDao(GeometryData.class).queryBuilder();
            queryBuilder.where().eq(GEOMETRY_FEATURE_ID_COLUMN_NAME, geometryFeatureId);
            queryBuilder.orderBy(DATA_SEGMENT_INDEX_COLUMN_NAME, true);
            dataList = queryBuilder.query();
        }
        catch (SQLException e)
        {
            DatabaseHelper.logSQLException("Exception getting gps points for feature id", e);
        }

        return dataList;
    }
    
    // Intentionally does nothing for a single row.
    @Override
    public void delete()
    {
        
    }

    /**
     * Removes every chunk row whose feature id is in idList; this bulk path is how rows are
     * actually deleted, since delete() on a single row has no effect.
     */
    static void deleteForFeatureIds(List<UUID> idList)
    {
        DatabaseHelper.deleteForForeignIds(GeometryData.class, GEOMETRY_FEATURE_ID_COLUMN_NAME, idList);
    }
    
    /**
     * Decodes the stored bytes as a polygon for ePolygon and as a line for every other type, then
     * flattens all paths into one list, so the boundaries between rings or paths are not kept.
     */
    static ArrayList<Vertex> getVerticesForType(UUID geometryId, GeometryFeature.EGeometryFeatureType type)
    {
        BinaryGeometry binGeom = BinaryGeometry.create();
        
        ArrayList <Vertex> vertexList = new ArrayList<Vertex>();
        
        byte[] geometryBinaryData = getBinaryDataForFeature(geometryId);
        if(geometryBinaryData == null || geometryBinaryData.length <= 0)
        {
            Log.e(TAG, "no binary Data for geometry:" + geometryId.toString());
            return vertexList;    
        }
        
        switch(type)
        {    
            case ePolygon:
            {
                ArrayList<VertexPath> paths = binGeom.getPolygonSerialGeometry(geometryBinaryData).getPaths();
                for(VertexPath vertexPath : paths)
                {
                    vertexList.addAll(vertexPath.getVertices());
                }
            }
            break;
            
            default:
            {
                ArrayList<VertexPath> paths = binGeom.getLineSerialGeometry(geometryBinaryData).getPaths();
                for(VertexPath vertexPath : paths)
                {
                    vertexList.addAll(vertexPath.getVertices());
                }
            }
        }
        
        return vertexList;
    }
    
    /**
     * Only features whose stored geometryType is eTrack are decoded; any other type, a missing
     * feature or a feature without geometry or data returns an empty list.
     */
    static ArrayList<TrackPoint> getTrackPointsForFeature(UUID geometryId)
    {
        ArrayList<TrackPoint> pointList = new ArrayList<TrackPoint>();

        MapFeatureGeometry geometry = DatabaseHelper.getForId(MapFeatureGeometry.class, geometryId);
        if(geometry == null || !geometry.hasGeometry())
            return pointList;
        
        byte[] geometryBinaryData = getBinaryDataForFeature(geometryId);
        if(geometryBinaryData == null || geometryBinaryData.length <= 0)
            return pointList;
        
        if(geometry.geometryType == GeometryFeature.EGeometryFeatureType.eTrack)
        {
            BinaryGeometry binGeom = BinaryGeometry.create();
        
            ArrayList<TrackPath> paths = binGeom.getTrackSerialGeometry(geometryBinaryData).getPaths();
            for(TrackPath vertexPath : paths)
                pointList.addAll(vertexPath.getVertices());
        }
        
        return pointList;
    }
    
    
    /**
     * Converts the locations into a single path and stores it as a new line; the LineComponent
     * receives 0 and the vertex count alongside that one path.
     */
    public static void createLineDataForFeature(GeometryFeature feature, List <Location> locations)
    {
        ArrayList <Vertex> vertexList = new ArrayList<Vertex>();
        for(Location loc : locations)
            vertexList.add(ImportExportConverter.LocationToVertex(loc));
        
        VertexPath vertexPath = new VertexPath(vertexList);
        ArrayList <VertexPath> pathList = new ArrayList<VertexPath>();
        pathList.add(vertexPath);
        
        LineComponent line = new LineComponent(0, vertexList.size(), pathList);
                
        createGeometryData(feature, BinaryGeometry.create().getLineBinaryGeometry(line));
    }
    
    /**
     * Returns null when the feature has no stored bytes, otherwise decodes them as a single
     * vertex.
     */
    public static Vertex getVertexPointForFeature(UUID geometryId)
    {
        BinaryGeometry binGeom = BinaryGeometry.create();
        byte[] geometryBinaryData = getBinaryDataForFeature(geometryId);
        if(geometryBinaryData == null || geometryBinaryData.length <= 0)
            return null;
 
        return binGeom.getVertexSerialGeometry(geometryBinaryData);
    }
    
    static Vertex createVertexPointForFeature(GeometryFeature feature, Location location)
    {
        Vertex vertex = ImportExportConverter.LocationToVertex(location);    
        createGeometryData(feature, getLocationAsBinaryData(vertex));
        return vertex;
    }

    private static byte[] getLocationAsBinaryData(Vertex vertex) {
        return BinaryGeometry.create().getVertexBinaryGeometry(vertex);
    }

    /**
     * Overwrites the point in place only when exactly one chunk row exists, which holds for a
     * serialized vertex; with zero or several rows nothing is written or created and null is
     * returned.
     */
    static Vertex updatePointDataForFeature(Placemark placemark, Location location) {
        Vertex vertex = ImportExportConverter.LocationToVertex(location);
        byte[] binaryData = getLocationAsBinaryData(vertex);
        List<GeometryData> binaryDataList = getDataForGeometryFeatureId(placemark.geometryFeatureId);
        if (binaryDataList != null && binaryDataList.size() == 1) {
            GeometryData geometryData = binaryDataList.get(0);
            if(geometryData != null) {
                geometryData.binaryData = binaryData;
                geometryData.update();
                return vertex;
            }
        }
        Log.e(TAG, "updatePointDataForFeature: could not update placemark location.");
        return null;
    }

    /**
     * Takes the whole current track as binaryData and assumes the bytes already stored are its
     * unchanged prefix, so only the tail is written. The array must be at least as long as the
     * bytes stored before the last chunk; when the last chunk is full it must be at least as long
     * as all stored bytes, or the range copy throws.
     */
    public static void updateTrackBinaryData(GeometryFeature feature, byte[] binaryData)
    {
        List<GeometryData> binaryDataList = getDataForGeometryFeatureId(feature.geometryFeatureId);
        if(binaryDataList == null || binaryDataList.size()  == 0)
        {
            createGeometryData(feature, binaryData);
            return;
        }
        
        GeometryData lastObj = binaryDataList.get(binaryDataList.size() - 1);
        // A last chunk below MAX_BLOB_SIZE still has room, so it is rewritten rather than a new
        // row added.
        if(lastObj.binaryData.length < MAX_BLOB_SIZE)
        {
            int size = 0;
            // Sums every chunk except the last, giving the offset where the last chunk starts in
            // the full array.
            for(int i = 0; i < binaryDataList.size() -1; i++)
                size += binaryDataList.get(i).binaryData.length;
            
            if(binaryData.length > size)
            {
                // Example: stored chunks of 921600 and 500000 bytes and a new array of 1,600,000
                // give size 921600 and a remainder of 678,400, which fits, so the last row is
                // replaced by bytes [921600, 1600000).
                if(binaryData.length - size <= MAX_BLOB_SIZE)
                {
                    lastObj.binaryData = Arrays.copyOfRange(binaryData, size, binaryData.length);
                    lastObj.update();
                }
                else
                {
                    // The remainder overflows one chunk, so the last row is filled to exactly
                    // MAX_BLOB_SIZE and the rest becomes new rows numbered from the current row
                    // count, which follows on from indices 0 to n-1.
                    int oldLast = size + MAX_BLOB_SIZE;
                    lastObj.binaryData = Arrays.copyOfRange(binaryData, size, oldLast);
                    lastObj.update();
                    
                    createGeometryData(feature, Arrays.copyOfRange(binaryData, oldLast, binaryData.length), true, binaryDataList.size());
                }
            }
        }
        else
        {
            int size = 0;
            for(GeometryData data : binaryDataList)
                size += data.binaryData.length;

            // All stored chunks are full, so everything past the stored length becomes new rows;
            // if nothing new was added the range is empty and no row is created.
            createGeometryData(feature, Arrays.copyOfRange(binaryData, size, binaryData.length), true, binaryDataList.size());
        }
    }

    /**
     * Each inner list of locations becomes one path, in order, and the Polygon receives 0 and the
     * path count together with the paths before being encoded and stored.
     */
    public static void createPolygonDataForFeature(MapFeatureGeometry feature, List<List<Location>> locations)
    {
        ArrayList <VertexPath> pathList = new ArrayList<VertexPath>();
        for(List <Location> vertexLocs : locations)
        {
            ArrayList <Vertex> vertexList = new ArrayList<Vertex>();
            for(Location loc : vertexLocs)
                vertexList.add(ImportExportConverter.LocationToVertex(loc));
            pathList.add(new VertexPath(vertexList));    
        }
        
        Polygon polygon = new Polygon(0, pathList.size(), pathList);                
        createGeometryData(feature, BinaryGeometry.create().getPolygonBinaryGeometry(polygon));
    }
}

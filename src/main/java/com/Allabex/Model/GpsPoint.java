/*
 * Stores one GPS fix as a database row tied to a geometry feature, together with static helpers
 * that insert points, bulk-insert them onto a line, query them per feature and delete them by
 * feature id. Points are built either from an Android Location or from raw values, and both
 * constructors fill the fields through the shared init. A point can be refreshed from a new
 * Location, which persists it at once, or turned back into a Location for callers that work with
 * the platform type.
 */
package com.Allabex.Model;

import android.location.Location;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@DatabaseTable
@Deprecated
public class GpsPoint extends BaseModel<Integer> implements Comparable<GpsPoint> {

	private static final String TAG = "GpsPoint";

	final static String OBJECT_ID_COLUMN_NAME = "objectId";
	final static String GEOMETRY_FEATURE_ID_COLUMN_NAME = "geometryfeature_id";

	/**
	 * Generated by the database on insert, so it is unset until the point is created;
	 * getPointsForFeatureId sorts by it.
	 */
	@DatabaseField(generatedId=true, columnName=OBJECT_ID_COLUMN_NAME)
	public int objectId;
	
	@DatabaseField
	public double wgs84Latitude;
	
	@DatabaseField
	public double wgs84Longitude;
	
	@DatabaseField
	public float altitudeInMeters;
	
	@DatabaseField
	public float headingInDegrees;
	
	@DatabaseField
	public float speedInMetersPerSecond;
	
	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date timestamp;
	
	/**
	 * Only the feature's id is loaded with the point, because foreignAutoRefresh is off; its other
	 * fields stay unfilled until refreshed.
	 */
	@DatabaseField(foreign = true, index = true, columnName=GEOMETRY_FEATURE_ID_COLUMN_NAME, foreignAutoRefresh = false)
	public GeometryFeature geometryFeatureId;
	
	/**
	 * Builds the point from the fix, links it to the feature and returns whatever
	 * DatabaseHelper.create returns for the insert.
	 */
	public static GpsPoint create(Location location, GeometryFeature geometryFeature) {
		GpsPoint point = new GpsPoint(location);
		point.geometryFeatureId = geometryFeature;
		
		return DatabaseHelper.create(point);
	}
    public static GpsPoint create(GpsPoint point){
    	return DatabaseHelper.create(point);	
    }

	public static void deletePointsForFeatureIds(List<UUID> featureIdsToRemovePoints) {
		// The literal column name must stay equal to GEOMETRY_FEATURE_ID_COLUMN_NAME for the
		// delete to match rows.
		DatabaseHelper.deleteForForeignIds(GpsPoint.class, "geometryfeature_id", featureIdsToRemovePoints);
	}

	/**
	 * Each point is relinked to the line before insert, and the count adds up the per-row results
	 * of create. A failing row is skipped silently, so 5 points with 1 failure return 4. If the
	 * DAO itself can't be obtained, this logs and returns 0.
	 */
	public static int createPointsOnLine(List<GpsPoint> pointsToCreate, Line line) {
		int numberCreated = 0;
		try {
            Dao<GpsPoint, Integer> pointDao = AllabexMaps.getCurrentInstance()
                    .getDBHelper().getDao(GpsPoint.class);

            for (GpsPoint point : pointsToCreate) {
                try {
                    point.geometryFeatureId = line;
                    numberCreated += pointDao.create(point);
                } catch (SQLException e) {
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to create gps points");
        }
        
		return numberCreated;
	}

	/**
	 * Returns null rather than an empty list when the query throws, so callers must check for
	 * null.
	 */
	public static List<GpsPoint> getPointsForFeatureId(UUID featureId) {
		List<GpsPoint> retList = null;
		
		try {
            Dao<GpsPoint, Integer> pointDao = AllabexMaps.getCurrentInstance()
                    .getDBHelper().getDao(GpsPoint.class);
        	
        	QueryBuilder<GpsPoint, Integer> builder = pointDao.queryBuilder();
        	
        	builder.where().eq(GEOMETRY_FEATURE_ID_COLUMN_NAME, featureId); 
        	builder.orderBy(OBJECT_ID_COLUMN_NAME, true);
        	
        	retList = builder.query();
        } catch (SQLException e) {
        	DatabaseHelper.logSQLException("Exception getting gps points for feature id", e);
        }
        
		return retList;
	}

	public GpsPoint() {
		
	}
	
	public GpsPoint(double latitudeInDegrees, double longitudeInDegrees, float altitudeInMeters,
			float headingInDegrees, float speedInMetersPerSecond, Date timestamp) {
		
		// A null timestamp is replaced with the current time.
		timestamp = (timestamp == null) ? new Date() : timestamp;
		init(latitudeInDegrees, longitudeInDegrees, altitudeInMeters, headingInDegrees, speedInMetersPerSecond, timestamp);
	}
	
	public GpsPoint(Location location) {
		// A Location time of 0 is treated as unset and replaced with now.
		Date date = location.getTime() == 0L ? new Date() : new Date(location.getTime());
		init(location.getLatitude(), location.getLongitude(), (float)location.getAltitude(), 
				location.getBearing(), location.getSpeed(), date);
	}
	
	private void init(double latitudeInDegrees, double longitudeInDegrees, float altitudeInMeters,
			float headingInDegrees, float speedInMetersPerSecond, Date timestamp) {
		this.timestamp = timestamp;
		wgs84Latitude = latitudeInDegrees;
		wgs84Longitude =  longitudeInDegrees;
		this.altitudeInMeters = altitudeInMeters;
		this.headingInDegrees = headingInDegrees;
		this.speedInMetersPerSecond = speedInMetersPerSecond;
	}
	
	/**
	 * Only position, altitude, bearing and speed change; the timestamp keeps its old value. The
	 * row is written through update() immediately.
	 */
	public void updateFromLocation(Location location) {
		wgs84Latitude = location.getLatitude();
		wgs84Longitude = location.getLongitude();
		altitudeInMeters = (float)location.getAltitude();
		headingInDegrees = location.getBearing();
		speedInMetersPerSecond = location.getSpeed();
		
		update();
	}

	/**
	 * Returns 0 only when latitude and longitude are exactly equal and 1 otherwise, whichever
	 * point is first. Altitude, time and the other fields are ignored.
	 */
	@Override
	public int compareTo(GpsPoint another) {
		if ((another.wgs84Latitude == wgs84Latitude) &&
			(another.wgs84Longitude == wgs84Longitude)) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * The timestamp is not copied into the Location, so its time stays at the platform default.
	 */
	public Location asLocation() {
		Location retValue = new Location("Allabex_Georeferencing");
		
		retValue.setLatitude(wgs84Latitude);
		retValue.setLongitude(wgs84Longitude);
		retValue.setAltitude(altitudeInMeters);
		retValue.setBearing(headingInDegrees);
		retValue.setSpeed(speedInMetersPerSecond);
		
		return retValue;
	}

    @Override
    public void delete() {
        DatabaseHelper.delete(this);
    }
}

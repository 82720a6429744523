/*
 * Measures how far a geographic point lies from the edge of a map's four-corner outline, or from
 * an axis-aligned box spanned by two points. Both methods pack the corners and the point as
 * longitude/latitude pairs and hand them, with a GeometryUtilsMeasurements to fill, to one native
 * routine whose boolean is returned. The map path reads corners from MapGeometry's shared instance
 * and returns false without calling native code when the map has no geometry, no georeferencing or
 * any null corner.
 */
package com.Allabex.Utilities;

import android.location.Location;

import com.Allabex.Api.JniCallback;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.Map;

@JniCallback
public class GeometryUtils 
{
	public static boolean DistanceToMapEdgeFromPoint(final Map inMap, final Location pinPoint, GeometryUtilsMeasurements inOutMeasurements)
	{
		double[] point = new double[2]; 
		point[0] = pinPoint.getLongitude();
		point[1] = pinPoint.getLatitude();
		
		MapGeometry.MapGeometryItem mapGeometry = MapGeometry.getInstance().getGeometryForMap(inMap);
		Georeferencing mapGeoReferencing = (mapGeometry != null) ? mapGeometry.getGeoreferencing() : null;
		if (mapGeometry == null || mapGeoReferencing == null)
		{
			return false;
		}
		
		// Eight slots, two per corner, in the order lower-left, upper-left, upper-right,
		// lower-right, each as longitude then latitude.
		double[] mapCorners = new double[8];
		Location inLL = mapGeometry.getLowerLeft();
		Location inUL = mapGeometry.getUpperLeft();
		Location inUR = mapGeometry.getUpperRight();
		Location inLR = mapGeometry.getLowerRight();
		
		if (inLL == null || inUL == null || inUR == null || inLR == null)
		{
			return false;
		}
		
		mapCorners[0] = inLL.getLongitude();
		mapCorners[1] = inLL.getLatitude();
		mapCorners[2] = inUL.getLongitude();
		mapCorners[3] = inUL.getLatitude();
		mapCorners[4] = inUR.getLongitude();
		mapCorners[5] = inUR.getLatitude();
		mapCorners[6] = inLR.getLongitude();
		mapCorners[7] = inLR.getLatitude();
		
		return jniDistanceToMapEdgeForPoint(mapCorners, point, inOutMeasurements);  
	}

	public enum EOverlapSection {
		eOverlapLeftHalf, eOverlapTopHalf, eOverlapRightHalf, eOverlapBottomHalf, eOverlapFullContainment, eOverlapNone
	}

	/**
	 * Builds a box from two opposite corners as (lon1,lat1), (lon1,lat2), (lon2,lat2),
	 * (lon2,lat1), the same order the map path uses when point 1 is lower-left; e.g. (0,0) and
	 * (10,5) give corners (0,0), (0,5), (10,5), (10,0).
	 */
	public static boolean distanceToBoundaryFromPoint(Location edgePoint1, Location edgePoint2, Location testPoint, GeometryUtilsMeasurements inOutMeasurements) {

		double[] point = new double[2];
		point[0] = testPoint.getLongitude();
		point[1] = testPoint.getLatitude();

		double[] mapCorners = new double[8];

		if (edgePoint1 == null || edgePoint2 == null)
		{
			return false;
		}

		mapCorners[0] = edgePoint1.getLongitude();
		mapCorners[1] = edgePoint1.getLatitude();
		mapCorners[2] = edgePoint1.getLongitude();
		mapCorners[3] = edgePoint2.getLatitude();
		mapCorners[4] = edgePoint2.getLongitude();
		mapCorners[5] = edgePoint2.getLatitude();
		mapCorners[6] = edgePoint2.getLongitude();
		mapCorners[7] = edgePoint1.getLatitude();

		return jniDistanceToMapEdgeForPoint(mapCorners, point, inOutMeasurements);
	}
	/**
	 * Implemented natively; its corner and point arrays follow the layouts built by the two
	 * methods above.
	 */
	@JniCallback
	private native static boolean jniDistanceToMapEdgeForPoint(final double[] coords, final double[] point, GeometryUtilsMeasurements inOutMeasurements);
}

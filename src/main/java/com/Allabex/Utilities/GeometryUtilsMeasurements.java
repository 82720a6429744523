/*
 * Mutable result holder passed to the native edge-distance call; fields start at zero and false.
 */
package com.Allabex.Utilities;

public class GeometryUtilsMeasurements {
	public double distance;
	public double angle;
	public boolean isOnMap;
	
	public GeometryUtilsMeasurements() {
		distance = 0;
		angle = 0;
		isOnMap = false;
	}	
}

package com.Allabex.Api.MapDrawer.Generated;

/**
 * Used to model the data returned by testing if a point hits a
 * geometry feature.
 */
public final class MapDrawerHitTestData {
    /**
     * The feature's unique ID.
     */
    final String mFeatureId;

    /**
     * The order of the feature on the map.
     */
    final int mOrder;

    /**
     * The distance from the given point to the feature.
     */
    final float mDistance;

    /**
     * The closest point on the feature nearest the given point.
     */
    final MapDrawerPoint mTouchPoint;

    /**
     * Values are stored as given, without null checks. All fields are final and MapDrawerPoint is
     * immutable, so a hit record never changes after construction.
     */
    public MapDrawerHitTestData(
            String featureId,
            int order,
            float distance,
            MapDrawerPoint touchPoint) {
        this.mFeatureId = featureId;
        this.mOrder = order;
        this.mDistance = distance;
        this.mTouchPoint = touchPoint;
    }

    public final String getFeatureId() {
        return mFeatureId;
    }

    public final int getOrder() {
        return mOrder;
    }

    public final float getDistance() {
        return mDistance;
    }

    public final MapDrawerPoint getTouchPoint() {
        return mTouchPoint;
    }

    @Override
    public final String toString() {
        // Null fields print as "null", and mTouchPoint prints through MapDrawerPoint.toString().
        return "MapDrawerHitTestData{" +
                "mFeatureId=" + mFeatureId +
                "," + "mOrder=" + mOrder +
                "," + "mDistance=" + mDistance +
                "," + "mTouchPoint=" + mTouchPoint +
        "}";
    }
}

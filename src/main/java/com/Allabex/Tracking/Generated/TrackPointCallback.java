package com.Allabex.Tracking.Generated;

import com.Allabex.Api.Features.Generated.TrackPoint;

/**
 *  Interface to pass a track point through
 */
public abstract class TrackPointCallback {
    /**
     * Called for each point that passes a TrackPointFilter; rejected points never reach it.
     */
    public abstract void trackPointPublished(TrackPoint point);
}

/*
 * Immutable value pairing a navigation target with the tracker's current position. It is the
 * argument to NavigationToolsService.startNavigationFromLocation, which answers with a
 * NavigationUpdateResultRecord.
 */
package com.Allabex.Navigation.Generated;

import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.Vertex;

public final class NavigationUpdateRecord {

    /* package */ final Vertex mTargetLocation;
    /* package */ final TrackPoint mCurrentLocation;

    /**
     * Stores both references exactly as given, with no null checks. The fields are final, so a
     * record never changes after it is built.
     */
    public NavigationUpdateRecord(
        Vertex mTargetLocation,
        TrackPoint mCurrentLocation)
    {
        this.mTargetLocation = mTargetLocation;
        this.mCurrentLocation = mCurrentLocation;
    }

    public final Vertex getTargetLocation()
    {
        return this.mTargetLocation;
    }

    public final TrackPoint getCurrentLocation()
    {
        return this.mCurrentLocation;
    }

    @Override
    public final String toString()
    {
        // Builds NavigationUpdateRecord{mTargetLocation=...,mCurrentLocation=...} from each
        // field's own toString; a null field prints as "null".
        StringBuilder builder = new StringBuilder("NavigationUpdateRecord{");
        builder.append("mTargetLocation=");
        builder.append(this.mTargetLocation);
        builder.append(",mCurrentLocation=");
        builder.append(this.mCurrentLocation);
        builder.append("}");
        return builder.toString();
    }

}

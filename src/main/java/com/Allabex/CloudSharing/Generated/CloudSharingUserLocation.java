/*
 * Binds one user to one TrackPoint; group updates deliver it, and CloudSharingGroupInfo keeps a
 * list of them. Both final references are returned as stored, and toString nests the user's own
 * toString.
 */
package com.Allabex.CloudSharing.Generated;

import com.Allabex.Api.Features.Generated.TrackPoint;

/**
 * A user's location.
 */
public final class CloudSharingUserLocation {
    final CloudSharingUser mUser;
    final TrackPoint mLocation;

    public CloudSharingUserLocation(
            CloudSharingUser user,
            TrackPoint location) {
        this.mUser = user;
        this.mLocation = location;
    }

    public CloudSharingUser getUser() {
        return mUser;
    }

    public TrackPoint getLocation() {
        return mLocation;
    }

    @Override
    public String toString() {
        return "CloudSharingUserLocation{" +
                "mUser=" + mUser +
                ",mLocation=" + mLocation +
                "}";
    }

}

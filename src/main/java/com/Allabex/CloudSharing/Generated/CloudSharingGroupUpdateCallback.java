package com.Allabex.CloudSharing.Generated;

/** Callback for when a user within the group updates. */
public abstract class CloudSharingGroupUpdateCallback {
    /**
     * Each event carries the group's info together with the user or location that changed.
     */
    public abstract void userJoined(CloudSharingGroupInfo groupInfo, CloudSharingUser joinedUser);
    public abstract void userLeft(CloudSharingGroupInfo groupInfo, CloudSharingUser leftUser);
    public abstract void userLocationUpdate(CloudSharingGroupInfo groupInfo, CloudSharingUserLocation newLocation);
}

/*
 * Holds one group's identifiers, name, platform, members and their reported locations. Every field
 * is final and set only by the constructor, and toString lists them all.
 */
package com.Allabex.CloudSharing.Generated;

/**
 * Information about a group
 */
public final class CloudSharingGroupInfo {
    /**
     * The key is the form that rejoinGroup, leaveGroup and postLocationUpdate take, while the code
     * is what joinGroup takes.
     */
    final String mKey;
    final String mCode;
    final String mName;
    final CloudSharingPlatform mPlatform;
    final java.util.ArrayList<CloudSharingUser> mUsers;
    final java.util.ArrayList<CloudSharingUserLocation> mUserLocations;

    public CloudSharingGroupInfo(
            String key,
            String code,
            String name,
            CloudSharingPlatform platform,
            java.util.ArrayList<CloudSharingUser> users,
            java.util.ArrayList<CloudSharingUserLocation> userLocations) {
        this.mKey = key;
        this.mCode = code;
        this.mName = name;
        this.mPlatform = platform;
        // Both lists are stored and returned by reference without copying, so changes made through
        // getUsers or getUserLocations show up in this object.
        this.mUsers = users;
        this.mUserLocations = userLocations;
    }

    public String getKey() {
        return mKey;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public CloudSharingPlatform getPlatform() {
        return mPlatform;
    }

    public java.util.ArrayList<CloudSharingUser> getUsers() {
        return mUsers;
    }

    public java.util.ArrayList<CloudSharingUserLocation> getUserLocations() {
        return mUserLocations;
    }

    @Override
    public String toString() {
        return "CloudSharingGroupInfo{" +
                "mKey=" + mKey +
                ",mCode=" + mCode +
                ",mName=" + mName +
                ",mPlatform=" + mPlatform +
                ",mUsers=" + mUsers +
                ",mUserLocations=" + mUserLocations +
                "}";
    }

}

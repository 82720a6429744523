/*
 * Immutable pair of a user key and display name, used by the CloudSharing methods to identify who
 * creates, joins, leaves or posts locations.
 */
package com.Allabex.CloudSharing.Generated;

/**
 * A user
 */
public final class CloudSharingUser {
    final String mKey;
    final String mName;

    public CloudSharingUser(
            String key,
            String name) {
        this.mKey = key;
        this.mName = name;
    }

    public String getKey() {
        return mKey;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "CloudSharingUser{" +
                "mKey=" + mKey +
                ",mName=" + mName +
                "}";
    }

}

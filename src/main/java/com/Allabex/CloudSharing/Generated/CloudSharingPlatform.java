/*
 * Chooses the backend that createGroup and joinGroup work against.
 */
package com.Allabex.CloudSharing.Generated;

public enum CloudSharingPlatform {
    LOCAL_TESTING,

    FIREBASE,
}

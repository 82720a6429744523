package com.Allabex.CloudSharing.Generated;

/**
 * NONE is the success value, so receiving an error value does not by itself mean failure.
 */
public enum CloudSharingGroupCreateError {
    /**
     * Successful.
     */
    NONE,
    /**
     * We failed at communicating with the platform.
     */
    PLATFORM_ISSUE,
    /**
     * We don't have permission to create a group.
     */
    PERMISSION_ISSUE,
    /**
     * Catch-all error.
     */
    UNKNOWN_ISSUE,
}

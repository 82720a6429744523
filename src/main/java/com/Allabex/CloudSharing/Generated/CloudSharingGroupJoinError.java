package com.Allabex.CloudSharing.Generated;

/**
 * NONE is the success value; check it before using the group info.
 */
public enum CloudSharingGroupJoinError {
    /**
     * Successful.
     */
    NONE,
    /**
     * Group admin rejected user being added to the group.
     */
    ADMIN_REJECTED,
    /**
     * Group not found.
     */
    GROUP_NOT_FOUND,
    /**
     * Catch-all error.
     */
    UNKNOWN_ISSUE,
}

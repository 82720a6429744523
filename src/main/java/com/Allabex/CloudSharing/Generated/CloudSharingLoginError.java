package com.Allabex.CloudSharing.Generated;

/**
 * CANCELLED is kept apart from INCORRECT_AUTHENTICATION, so a user cancel can be told apart from
 * bad credentials.
 */
public enum CloudSharingLoginError {
    /**
     * Successful.
     */
    NONE,
    /**
     * Cancelled by the user.
     */
    CANCELLED,
    /**
     * Incorrect authentication details.
     */
    INCORRECT_AUTHENTICATION,
    /**
     * Catch-all error.
     */
    UNKNOWN_ISSUE,
}

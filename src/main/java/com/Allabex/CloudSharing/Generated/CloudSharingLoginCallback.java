/*
 * Abstract hook given the logged-in user, that user's group codes and a status code.
 */
package com.Allabex.CloudSharing.Generated;

/** Callback for asynchronous login. */
public abstract class CloudSharingLoginCallback {
    public abstract void loggedIn(CloudSharingUser loggedInUser, java.util.ArrayList<String> groupCodes, CloudSharingLoginError optionalError);
}

/*
 * Abstract hook given the new group's info and a status code, where NONE means success.
 */
package com.Allabex.CloudSharing.Generated;

/** Callback for asynchronous creation. */
public abstract class CloudSharingGroupCreateCallback {
    public abstract void created(CloudSharingGroupInfo createdGroupInfo, CloudSharingGroupCreateError optionalError);
}

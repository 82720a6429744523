package com.Allabex.CloudSharing.Generated;

/** Callback for asynchronous group join. */
public abstract class CloudSharingGroupJoinCallback {
    /**
     * Used by both joinGroup and rejoinGroup; optionalError is NONE on success.
     */
    public abstract void joined(CloudSharingGroupInfo joinedGroupInfo, CloudSharingGroupJoinError optionalError);
}

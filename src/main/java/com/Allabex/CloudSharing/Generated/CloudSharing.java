package com.Allabex.CloudSharing.Generated;

import com.Allabex.Api.Features.Generated.TrackPoint;

/**
 * Provide sharing of GPS records with other users in real time.
 */
public abstract class CloudSharing {

    /**
     * Authenticates with the cloud sharing platform.
     * @param authCode The authentication code.
     * @param realName The user's name to present to other users.
     */
    public static native void login(String authCode, String realName, CloudSharingLoginCallback callback);

    /**
     * Sets the callback for when any CloudSharing updates happen.
     */
    public static native void setUpdateCallback(CloudSharingGroupUpdateCallback updateCallback);

    /**
     * Creates a new group, given a user and platform.
     */
    public static native void createGroup(CloudSharingUser user, String groupName, CloudSharingPlatform platform, CloudSharingGroupCreateCallback callback);

    /**
     * Joins an existing group, given a code, user, and platform.
     */
    public static native void joinGroup(String groupCode, CloudSharingUser user, CloudSharingPlatform platform, CloudSharingGroupJoinCallback callback);

    /**
     * Rejoins a group the user was already a part of.
     */
    public static native void rejoinGroup(String groupKey, CloudSharingUser user, CloudSharingPlatform platform, CloudSharingGroupJoinCallback callback);

    /**
     * Leaves an existing group.
     */
    public static native void leaveGroup(String groupKey, CloudSharingUser user);

    /**
     * Notifies other users in the group about the user's location.
     */
    public static native void postLocationUpdate(String key, CloudSharingUser user, TrackPoint trackPoint);

    /**
     * Java handle to a native object; a zero reference is rejected at construction, so nativeRef
     * is always non-zero.
     */
    static final class CppProxy extends CloudSharing
    {
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private final long nativeRef;

        private final java.util.concurrent.atomic.AtomicBoolean destroyed = new java.util.concurrent.atomic.AtomicBoolean(false);

        public void destroy()
        {
            // getAndSet makes nativeDestroy run at most once, even if destroy is called
            // repeatedly, from several threads, or again from finalize.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Releases the native object when the proxy is collected without an explicit destroy call.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        private native void nativeDestroy(long nativeRef);
    }
}

/*
 * Pairs a MapStoreStatusState with a message string, both fixed by the constructor, and is what
 * MapStoreInterface.GetMapStoreStatus returns.
 */
package com.Allabex.NativeMapStore.Generated;

public final class MapStoreStatusRecord {
    
    final MapStoreStatusState mState;

    final String mMessage;

    public MapStoreStatusRecord(
            MapStoreStatusState pState,
            String pMessage) {
        this.mState = pState;
        this.mMessage = pMessage;
    }

    public final MapStoreStatusState getState() {
        return mState;
    }

    public final String getMessage() {
        return mMessage;
    }

    @Override
    public final String toString() {
        // Example: state SOFT with message m prints as
        // MapStoreStatusRecord{mState=SOFT,mMessage=m}.
        StringBuilder sb = new StringBuilder();
        sb.append("MapStoreStatusRecord{");
        sb.append("mState=");
        sb.append(this.mState);
        sb.append(",");
        sb.append("mMessage=");
        sb.append(this.mMessage);
        sb.append("}");
        return sb.toString();
    }

}

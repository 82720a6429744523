/*
 * Three states, NORMAL, HARD and SOFT, held in the state field of MapStoreStatusRecord.
 */
package com.Allabex.NativeMapStore.Generated;

public enum MapStoreStatusState {
    
    NORMAL,
    HARD,
    SOFT;

}

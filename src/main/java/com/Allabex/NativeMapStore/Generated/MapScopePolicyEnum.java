/*
 * Two-value scope choice, ALLMAPS or FREEMAPSONLY, passed to each of the three search methods of
 * MapStoreInterface.
 */
package com.Allabex.NativeMapStore.Generated;

public enum MapScopePolicyEnum {
    
    ALLMAPS,
    FREEMAPSONLY;

}

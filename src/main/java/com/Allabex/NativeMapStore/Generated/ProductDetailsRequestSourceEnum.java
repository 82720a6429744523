/*
 * Three-way value, MAP, LIST or EXTERNAL, passed as the last argument of
 * MapStoreInterface.GetProductDetails.
 */
package com.Allabex.NativeMapStore.Generated;

public enum ProductDetailsRequestSourceEnum {
    
    MAP,
    LIST,
    EXTERNAL;

}

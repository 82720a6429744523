/*
 * Loads three native libraries, in fixed order, before any native call here.
 */
package com.Allabex.Api;

public class AllabexApi {
    
    public static final void loadNativeLibraries(){
        System.loadLibrary("gdal");	
        System.loadLibrary("podofo");	
        System.loadLibrary("AllabexApi");
    }	
}

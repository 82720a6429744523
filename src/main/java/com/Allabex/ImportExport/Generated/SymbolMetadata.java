/*
 * Holds symbol metadata returned by SymbolInfoProvider.getSymbolMetadata: library id, vendor name,
 * library name and a Pro-only flag, set once in the constructor and read through getters.
 */
package com.Allabex.ImportExport.Generated;

public final class SymbolMetadata {

    @Override
    public String toString() {
        // Concatenation prints null for any null string field.
        return "SymbolMetadata{" +
            "mLibraryId=" + mLibraryId +
            "," + "mVendorName=" + mVendorName +
            "," + "mLibraryName=" + mLibraryName +
            "," + "mIsProOnly=" + mIsProOnly +
        "}";
    }

    final String mLibraryId;
    final String mVendorName;
    final String mLibraryName;
    /**
     * Filled in by getSymbolMetadata; SymbolInfoProvider.isProSymbol is a separate native call, so
     * the two answers come from separate lookups.
     */
    final boolean mIsProOnly;

    public SymbolMetadata(
        String pLibraryId,
        String pVendorName,
        String pLibraryName,
        boolean pIsProOnly
    ) {
        this.mLibraryId = pLibraryId;
        this.mVendorName = pVendorName;
        this.mLibraryName = pLibraryName;
        this.mIsProOnly = pIsProOnly;
    }

    public final String getLibraryId() {
        return mLibraryId;
    }
    public final String getVendorName() {
        return mVendorName;
    }
    public final String getLibraryName() {
        return mLibraryName;
    }
    public final boolean getIsProOnly() {
        return mIsProOnly;
    }

}

/*
 * Two spatial reference choices for export, each mapped by displayName to a string resource id;
 * any unlisted case falls back to the WGS84 label.
 */
package com.Allabex.ImportExport;

import com.Allabex.R;

public enum ESpatialReference {
    eMapDefault,
    eWgs84;

    public final int displayName() {
        switch( this ) {
            case eMapDefault:
                return R.string.spatial_reference_map;
            case eWgs84:
                return R.string.spatial_reference_wgs84;
            default:
                return R.string.spatial_reference_wgs84;
        }
    }
}

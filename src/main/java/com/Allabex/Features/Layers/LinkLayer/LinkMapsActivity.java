/*
 * Hosts the map-selection screen from its layout and turns on the action bar's up button.
 */
package com.Allabex.Features.Layers.LinkLayer;

import android.os.Bundle;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class LinkMapsActivity extends AllabexMapsActionBarActivity {

    /**
     * Same key string as LinkLayersActivity.LAYER_ID, which is the key LinkMapsFragment reads.
     */
    public static String LAYER_ID = "LAYER_ID";

    public LinkMapsActivity() {
        super(R.layout.link_maps_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHomeAsUpEnabled(true);
    }
}

/*
 * Hosts the layer-linking screen from its layout and turns on the action bar's up button.
 */
package com.Allabex.Features.Layers.LinkLayer;

import android.os.Bundle;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class LinkLayersActivity extends AllabexMapsActionBarActivity {

    /**
     * LinkMapsFragment reads the layer to link under this key.
     */
    public static String LAYER_ID = "LAYER_ID";

    public LinkLayersActivity() {
        super(R.layout.link_layers_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHomeAsUpEnabled(true);
    }
}

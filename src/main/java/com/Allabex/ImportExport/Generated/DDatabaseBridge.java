package com.Allabex.ImportExport.Generated;

import com.Allabex.Api.Features.Generated.Icon;

/**
 * The bridge that handles creating features or layers in a database.
 */
public abstract class DDatabaseBridge {
    /** Creates a layer. */
    public abstract String createLayer(Layer input);

    /** Creates a feature in the given layer. */
    public abstract void createFeature(Layer parent, DGeometryFeature geoF);

    /** Should generate the layer id for the given layer in the database visitor. */
    public abstract String getLayerId(int layerIndex);

    /** Creates icon on the database. */
    public abstract void createIcon(Icon icon);

    /** Finalizes a layer by completing creation after all features
     *  or child layers have been added to the layer */
    public abstract void finalizeLayer(Layer layer);
}

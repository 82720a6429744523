package com.Allabex.ImportExport.Generated;

/**
 * A class for visiting the layers and features in a database.
 */
public abstract class DDatabaseVisitor {
    /** Returns the layer from the database with the given index. */
    public abstract Layer getLayer(int index);

    /** Returns how many total layers there are in all hierarchies. */
    public abstract int getLayerCount();

    /** Returns how many features there are in the given layer. */
    public abstract int getFeatureCount(int layerIndex);

    /** Returns the geometry feature at the given index within the given layer. */
    public abstract DGeometryFeature getGeometryFeature(int layerIndex, int featureInLayerIndex);
}

/*
 * Exposes the app's stored maps to the native exporter through DDatabaseVisitor callbacks, as a
 * flat list of layers followed by each layer's features. The constructor walks a map's collection
 * folder, or the map itself, and flattens its nested placemark folders into a depth-first list of
 * layer ids paired with parent ids. getLayer turns one entry into a Layer. getFeatureCount and
 * getGeometryFeature share a cache of one layer's features, sorted by title, which is reloaded
 * whenever a different layer index is asked for. A feature index is therefore a position in that
 * sorted order. When a progress listener is given, percentages are reported as features are
 * converted.
 */
package com.Allabex.ImportExport;

import android.util.Log;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.Icon;
import com.Allabex.Api.JniCallback;
import com.Allabex.Folders.FolderItem;
import com.Allabex.ImportExport.Generated.DAttribute;
import com.Allabex.ImportExport.Generated.DDatabaseVisitor;
import com.Allabex.ImportExport.Generated.DGeometryFeature;
import com.Allabex.ImportExport.Generated.Layer;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.MapCollections;
import com.Allabex.Model.MapFeature;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import org.apache.commons.lang3.NotImplementedException;

@JniCallback
public class DatabaseVisitor extends DDatabaseVisitor {
    /**
     * Total placemark, line and polygon count across the layers, used as the denominator for
     * progress; it is filled only when a listener is present.
     */
    private int totalFeatures = 0;
    private int processedFeatures = 0;
    private IProgressListener progressListener;
    private boolean visibleOnly = false;
    private ArrayList<LayerWithParentId> layers;

    /**
     * Index of the layer whose features are cached; -1 means no layer is loaded yet, so the first
     * feature call always loads.
     */
    private int currentLayerIndex = -1;
    private ArrayList<FeatureIdWithType> features = new ArrayList<>();
    /**
     * Attribute definitions of the cached layer, used to convert each of its features.
     */
    private List<Attribute> attributes = new ArrayList<>();

    /*package*/
    DatabaseVisitor(com.Allabex.Model.Map map, boolean visibleOnly, IProgressListener progressListener) {
        // Reports -1 before any layer or feature is counted.
        Log.i("ImportExport.DatabaseVi", "DatabaseVisitor created");
        this.progressListener = progressListener;
        if (progressListener != null) {
            progressListener.report(-1.0f);
        }
        this.visibleOnly = visibleOnly;
        layers = new ArrayList<>();
        MapFolder mapFolder = null;
        // A null map leaves mapFolder null, so the else branch calls loadLayers(null), which takes
        // every root layer in the database.
        if (map != null) {
            mapFolder = MapCollections.collectionFolder(map);
        }
        // When the map has a collection folder, that folder tree is walked with an explicit stack.
        // Each map found in it has its layers appended, and each subfolder is pushed for later
        // visiting.
        if (mapFolder != null) {
            Stack<MapFolder> folders = new Stack<>();
            folders.add(mapFolder);
            while (!folders.empty()) {
                MapFolder folder = folders.pop();
                for (FolderChild child : folder.getChildren()) {
                    if (child.type == FolderItem.EFolderItemType.eFolderItemMap) {
                        loadLayers((com.Allabex.Model.Map) child.getFolderItem());
                    } else if (child.type == FolderItem.EFolderItemType.eFolderItemMapFolder) {
                        MapFolder child_folder = DatabaseHelper.getForId(MapFolder.class, child.childItemId);
                        if (child_folder != null) {
                            folders.push(child_folder);
                        } else {
                            Log.e("ImportExport.DatabaseVi", "Database corrupted, invalid map folder id");
                            // An unknown folder id stops the scan of the current folder's
                            // remaining children only; folders already on the stack are still
                            // visited.
                            break;
                        }
                    }
                }
            }
        } else {
            loadLayers(map);
        }
    }

    /**
     * Exports every layer, hidden or not, and reports no progress.
     */
    public DatabaseVisitor(com.Allabex.Model.Map map) {
        this(map, false, null);
    }

    private void loadLayers(com.Allabex.Model.Map map) {
        List<PlacemarkFolder> rootFolders;
        if (map != null) {
            rootFolders = MapLayer.getLayersForMap(map);
        } else {
            rootFolders = PlacemarkFolder.getAllRootLayers();
        }

        Stack<LayerWithParentId> rootLayers = new Stack<>();
        // Roots are pushed last to first so that popping returns them in their original order;
        // roots A, B, C are pushed C, B, A and A is popped first.
        for (int i = rootFolders.size() - 1; i >= 0; i--) // push in order from last to first
        {
            LayerWithParentId layer = new LayerWithParentId();
            layer.layerId = rootFolders.get(i).folderId;
            layer.parentId = null;
            PlacemarkFolder folder = DatabaseHelper.getForId(PlacemarkFolder.class, layer.layerId);
            // Folder rows that cannot be loaded are left out, and so is everything beneath them.
            if (folder == null) {
                continue;
            }
            // With visibleOnly set, a hidden folder is skipped together with its whole subtree,
            // because its children are never pushed.
            if (!folder.isVisible() && visibleOnly) {
                continue;
            }
            rootLayers.push(layer);
        }

        // Pre-order traversal: each layer is appended before its children, which are pushed in
        // reverse so the first child comes next. Roots A and B, where A has children A1 and A2,
        // give the order A, A1, A2, B.
        while (rootLayers.size() > 0) {
            LayerWithParentId layer = rootLayers.pop();
            layers.add(layer);
            List<FolderChild> children = FolderChild.
                    getChildrenForFolderOfType(layer.layerId, FolderItem.EFolderItemType.eFolderItemPlacemarkFolder);
            for (int i = children.size() - 1; i >= 0; i--) {
                LayerWithParentId descendant = new LayerWithParentId();
                descendant.layerId = children.get(i).childItemId;
                descendant.parentId = layer.layerId;
                PlacemarkFolder folder = DatabaseHelper.getForId(PlacemarkFolder.class, descendant.layerId);
                if (folder == null) {
                    continue;
                }
                if (!folder.isVisible() && visibleOnly) {
                    continue;
                }
                rootLayers.push(descendant);
            }
        }

        if (progressListener != null) {
            for (LayerWithParentId layer : layers) {
                totalFeatures += FolderChild.countChildrenForFolderOfType(layer.layerId, FolderItem.EFolderItemType.eFolderItemPlacemark);
                totalFeatures += FolderChild.countChildrenForFolderOfType(layer.layerId, FolderItem.EFolderItemType.eFolderItemLine);
                totalFeatures += FolderChild.countChildrenForFolderOfType(layer.layerId, FolderItem.EFolderItemType.eFolderItemPolygon);
            }
        }
    }

    @Override
    public int getLayerCount() {
        return layers.size();
    }

    @Override
    public Layer getLayer(int idx) {
        LayerWithParentId layerWithParent = layers.get(idx);
        PlacemarkFolder folder = PlacemarkFolder.getLayerById(layerWithParent.layerId);
        if (folder == null) {
            Log.e("ImportExport.DatabaseVi", "getLayer: could not find layer:" + layerWithParent.layerId.toString());
            return null;
        }
        ArrayList<DAttribute> attributes = new ArrayList<>();
        for (Attribute attribute : Attribute.getAttributesForFolder(folder)) {
            attributes.add(ImportExportConverter.toDAttribute(attribute));
        }

        Color strokeColor = ImportExportConverter.convertStrokeColor(folder.lineColorString);
        Color fillColor = ImportExportConverter.convertStrokeColor(folder.fillColorString);
        Icon icon = ImportExportConverter.toIcon(folder.getIcon());

        return new Layer(ImportExportConverter.uuidToString(layerWithParent.layerId), ImportExportConverter.uuidToString(layerWithParent.parentId),
                folder.title, attributes, icon, true, strokeColor, true, fillColor, true, folder.lineStrokeWidth);
    }

    /**
     * Caches the features of one layer. Placemarks are gathered first, then lines, then polygons,
     * and all of them are sorted together by title.
     */
    private void loadFeatures(int idx) {
        currentLayerIndex = idx;
        LayerWithParentId layerWithParent = layers.get(idx);
        features.clear();

        for (FolderChild ch : FolderChild.getChildrenForFolderOfType(layerWithParent.layerId, FolderItem.EFolderItemType.eFolderItemPlacemark)) {
            FeatureIdWithType f = new FeatureIdWithType();
            f.featureId = ch.childItemId;
            f.geometryType = GeometryFeature.EGeometryFeatureType.ePlacemark;
            features.add(f);
        }

        for (FolderChild ch : FolderChild.getChildrenForFolderOfType(layerWithParent.layerId, FolderItem.EFolderItemType.eFolderItemLine)) {
            FeatureIdWithType f = new FeatureIdWithType();
            f.featureId = ch.childItemId;
            f.geometryType = GeometryFeature.EGeometryFeatureType.eLine;
            features.add(f);
        }

        for (FolderChild ch : FolderChild.getChildrenForFolderOfType(layerWithParent.layerId, FolderItem.EFolderItemType.eFolderItemPolygon)) {
            FeatureIdWithType f = new FeatureIdWithType();
            f.featureId = ch.childItemId;
            f.geometryType = GeometryFeature.EGeometryFeatureType.ePolygon;
            features.add(f);
        }

        // Titles are compared without regard to case, and titled features sort before untitled
        // ones; titles "b", none and "A" end up as "A", "b", none. Collections.sort is stable, so
        // ties keep the placemark, line, polygon gathering order. Every comparison loads both
        // features from the database again.
        Collections.sort(features, new Comparator<FeatureIdWithType>() {
            @Override
            public int compare(FeatureIdWithType o1, FeatureIdWithType o2) {
                MapFeature left = featureOf(o1);
                MapFeature right = featureOf(o2);

                // If either feature cannot be loaded, the pair compares equal.
                if (left != null && right != null) {
                    String lt = left.title;
                    String rt = right.title;

                    if (lt != null && rt != null) {
                        return lt.compareToIgnoreCase(rt);
                    } else if (lt != null) {
                        return -1;
                    } else if (rt != null) {
                        return 1;
                    }
                }
                return 0;
            }

            // Placemarks come from the Placemark table; line, track and polygon ids come from
            // MapFeatureGeometry.
            private MapFeature featureOf(FeatureIdWithType geo) {
                if (geo.geometryType == GeometryFeature.EGeometryFeatureType.ePlacemark) {
                    return DatabaseHelper.getForId(Placemark.class, geo.featureId);
                } else if (geo.geometryType == GeometryFeature.EGeometryFeatureType.eLine ||
                        geo.geometryType == GeometryFeature.EGeometryFeatureType.eTrack ||
                        geo.geometryType == GeometryFeature.EGeometryFeatureType.ePolygon) {
                    return DatabaseHelper.getForId(MapFeatureGeometry.class, geo.featureId);
                }
                return null;
            }
        });

        // Loaded by layer id together with the features, so attributes always match the cached
        // layer.
        attributes = Attribute.getAttributesForFolder(layerWithParent.layerId);
    }

    /**
     * Reloads only when the layer index changes, so alternating between two layers reloads and
     * re-sorts each time.
     */
    @Override
    public int getFeatureCount(int idx) {
        if (currentLayerIndex != idx) {
            loadFeatures(idx);
        }
        return features.size();
    }

    /**
     * Returns null for a feature that is hidden while visibleOnly is set, and for a geometry with
     * no shapes. These early returns come before the progress report, so skipped features do not
     * advance the count.
     */
    @Override
    public DGeometryFeature getGeometryFeature(int layer_idx, int feature_idx) {
        if (currentLayerIndex != layer_idx) {
            loadFeatures(layer_idx);
        }
        DGeometryFeature result = DGeometryFeature.create();
        FeatureIdWithType geo = features.get(feature_idx);
        if (geo.geometryType == GeometryFeature.EGeometryFeatureType.ePlacemark) {
            Placemark placemark = Placemark.getPlacemarkForId(geo.featureId);
            if (!placemark.isVisible() && visibleOnly) {
                return null;
            }
            result.setPointFeature(ImportExportConverter.convertFeature(attributes, placemark));
        } else {
            MapFeatureGeometry geometry = MapFeatureGeometry.getForId(geo.featureId);
            if (!geometry.isVisible() && visibleOnly) {
                return null;
            }
            if (!geometry.hasGeometry()) {
                return null;
            }
            Feature feature = ImportExportConverter.convertFeature(attributes, geometry);
            // The geometry's own stored type picks the setter on the result, so a track stored
            // with a line's id still goes to setTrack; any type other than line, polygon or track
            // throws.
            switch (geometry.geometryType) {
                case eLine:
                    result.setLineComponentFeature(feature);
                    break;
                case ePolygon:
                    result.setPolygonComponentFeature(feature);
                    break;
                case eTrack:
                    result.setTrack(feature);
                    break;
                default:
                    throw new NotImplementedException("unknown geometry type");
            }
        }
        if (progressListener != null) {
            // Post-increment makes the first report 0, and integer division truncates; with 12
            // features, the fourth call reports 3*100/12 = 25.
            progressListener.report((processedFeatures++ * 100) / totalFeatures);
        }
        return result;
    }

    /**
     * Pairs a feature id with the table it must be loaded from.
     */
    final class FeatureIdWithType {
        GeometryFeature.EGeometryFeatureType geometryType;
        UUID featureId;
    }

    /**
     * parentId is null for root layers, and it holds the enclosing folder's id for nested ones.
     */
    final class LayerWithParentId {
        UUID layerId;
        UUID parentId;
    }
}

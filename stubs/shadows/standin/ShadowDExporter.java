package standin;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.GeometryType;
import com.Allabex.Api.Features.Generated.Photo;
import com.Allabex.ImportExport.Generated.DAttribute;
import com.Allabex.ImportExport.Generated.DDatabaseVisitor;
import com.Allabex.ImportExport.Generated.DExporter;
import com.Allabex.ImportExport.Generated.DGeometryFeature;
import com.Allabex.ImportExport.Generated.ExporterSettings;
import com.Allabex.ImportExport.Generated.GetNorthingEasting;
import com.Allabex.ImportExport.Generated.Layer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the native feature exporter: walks the layers and features that the app's
 * DatabaseVisitor hands it and writes them as KML, CSV or GPX (by the path's extension), keeping
 * the layer tree (KML folders), attributes and their types, styles and geometry. Shapefiles are
 * not written (they sit behind the licence). The exported path is the one given. A CSV export with
 * a spatial reference (ExporterSettings' WKT) gives its coordinates as the app's GetNorthingEasting
 * converts them (northing/easting in the map's system); without one, WGS84 latitude/longitude.
 */
@Implements(DExporter.class)
public class ShadowDExporter {

    static final class State {
        final AtomicBoolean cancelled = new AtomicBoolean();
        String exportPath;
    }

    @Implementation
    protected static DExporter create() {
        return Natives.proxy("com.Allabex.ImportExport.Generated.DExporter$CppProxy", new State());
    }

    @Implements(className = "com.Allabex.ImportExport.Generated.DExporter$CppProxy")
    public static class Proxy {
        @Implementation
        protected boolean native_start(long ref, DDatabaseVisitor visitor, String filepath, ExporterSettings settings,
                                       GetNorthingEasting northingEasting) {
            State state = Natives.state(ref);
            try {
                return export(state, visitor, filepath, settings, northingEasting);
            } catch (IOException e) {
                return false;
            }
        }

        @Implementation
        protected void native_requestCancel(long ref) {
            State state = Natives.state(ref);
            if (state != null) {
                state.cancelled.set(true);
            }
        }

        @Implementation
        protected String native_getExportFilepath(long ref) {
            return ((State) Natives.state(ref)).exportPath;
        }

        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }
    }

    static int argb(Color c) {
        return (c.getAlpha() << 24) | (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
    }

    static boolean export(State state, DDatabaseVisitor visitor, String filepath, ExporterSettings settings,
                          GetNorthingEasting northingEasting) throws IOException {
        String extension = filepath.substring(filepath.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (!extension.equals("kml") && !extension.equals("csv") && !extension.equals("gpx")) {
            return false;
        }
        List<FeatureFiles.LayerData> roots = new ArrayList<>();
        Map<String, FeatureFiles.LayerData> byId = new HashMap<>();
        int layerCount = visitor.getLayerCount();
        for (int i = 0; i < layerCount; i++) {
            if (state.cancelled.get()) {
                return false;
            }
            Layer layer = visitor.getLayer(i);
            if (layer == null) {
                continue;
            }
            FeatureFiles.LayerData data = new FeatureFiles.LayerData(layer.getName());
            for (DAttribute a : layer.getAttributes()) {
                data.addAttribute(a.getName(), a.getType());
            }
            FeatureFiles.LayerData parent = byId.get(layer.getParentId());
            if (parent != null) {
                parent.children.add(data);
            } else {
                roots.add(data);
            }
            byId.put(layer.getId(), data);
            if (settings.getSchemaOnly()) {
                continue;
            }
            int featureCount = visitor.getFeatureCount(i);
            for (int j = 0; j < featureCount; j++) {
                if (state.cancelled.get()) {
                    return false;
                }
                DGeometryFeature geometryFeature = visitor.getGeometryFeature(i, j);
                if (geometryFeature == null || geometryFeature.getFeature() == null) {
                    continue;
                }
                data.features.add(featureData(geometryFeature.getFeature(), geometryFeature.getGeometryType(), data));
            }
        }
        File file = new File(filepath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            switch (extension) {
                case "kml":
                    FeatureFiles.writeKml(out, name, roots, settings.getSchemaOnly());
                    break;
                case "csv":
                    // a spatial reference (the map's WKT) puts the coordinates in the map's system
                    boolean toMap = settings.getSpatialReference() != null && !settings.getSpatialReference().isEmpty();
                    FeatureFiles.writeCsv(out, roots, settings.getSchemaOnly(), toMap ? northingEasting : null);
                    break;
                default:
                    FeatureFiles.writeGpx(out, roots, settings.getSchemaOnly());
                    break;
            }
        }
        state.exportPath = file.getAbsolutePath();
        return !state.cancelled.get();
    }

    private static FeatureFiles.FeatureData featureData(Feature feature, GeometryType type, FeatureFiles.LayerData layer) {
        FeatureFiles.FeatureData f = new FeatureFiles.FeatureData();
        f.name = feature.getName() == null ? "" : feature.getName();
        f.note = feature.getNote() == null ? "" : feature.getNote();
        f.time = feature.getTimeCreated();
        List<String> keys = new ArrayList<>(layer.attributes.keySet());
        List<String> values = feature.getAttributeValues();
        for (int i = 0; i < keys.size() && values != null && i < values.size(); i++) {
            if (values.get(i) != null && !values.get(i).isEmpty()) {
                f.values.put(keys.get(i), values.get(i));
            }
        }
        for (Photo photo : feature.getPhotos()) {
            f.photos.add(photo.getPath());
        }
        if (feature.getIcon() != null && feature.getIcon().getIconUrl() != null) {
            f.iconHref = feature.getIcon().getIconUrl();
            f.hotspotX = feature.getIcon().getRegistrationPointX();
            f.hotspotY = feature.getIcon().getRegistrationPointY();
        }
        if (type != GeometryType.POINT) {
            f.strokeColor = argb(feature.getStrokeColor());
            f.strokeWidth = feature.getStrokeWidth();
            if (feature.getHasFill()) {
                f.fillColor = argb(feature.getFillColor());
            }
        }
        byte[] data = feature.getGeometryData();
        byte kind = ShadowBinaryGeometry.typeOf(data);
        if (kind != 0) {
            f.parts.add(new FeatureFiles.Part(kind, data));
        }
        return f;
    }
}

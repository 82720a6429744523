package standin;

import com.Allabex.Api.Features.Generated.BuiltInPin;
import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.GeometryType;
import com.Allabex.Api.Features.Generated.Icon;
import com.Allabex.Api.Features.Generated.Photo;
import com.Allabex.Api.Features.Generated.SegmentType;
import com.Allabex.ImportExport.Generated.DAttribute;
import com.Allabex.ImportExport.Generated.DAttributeType;
import com.Allabex.ImportExport.Generated.DDatabaseBridge;
import com.Allabex.ImportExport.Generated.DGeometryFeature;
import com.Allabex.ImportExport.Generated.DImporter;
import com.Allabex.ImportExport.Generated.DProgress;
import com.Allabex.ImportExport.Generated.ImporterError;
import com.Allabex.ImportExport.Generated.ImporterSettings;
import com.Allabex.ImportExport.Generated.Layer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the native feature importer: reads a KML, GPX or CSV file (or the KML inside an
 * unpacked KMZ or symbol-set folder) and hands its layers, features and icons to the app's
 * database bridge: createIcon for the file's style icons, then per layer createLayer, that
 * layer's createFeature calls straight after it, finalizeLayer, then its sublayers. StartImport
 * takes, in the caller's order, the number of layers an earlier run of the same job already
 * made and the number of features already in the one it was filling; those are reached through
 * getLayerId and skipped. Symbols-only imports make only the icons; schema-only imports make
 * layers and attributes without features.
 */
@Implements(DImporter.class)
public class ShadowDImporter {

    static final class State {
        final DDatabaseBridge bridge;
        final String path;
        final ImporterSettings settings;
        final DProgress progress;
        final AtomicBoolean cancelled = new AtomicBoolean();

        State(DDatabaseBridge bridge, String path, ImporterSettings settings, DProgress progress) {
            this.bridge = bridge;
            this.path = path;
            this.settings = settings;
            this.progress = progress;
        }
    }

    @Implementation
    protected static DImporter create(DDatabaseBridge bridge, String inputFilename, ImporterSettings settings, DProgress callback) {
        return Natives.proxy("com.Allabex.ImportExport.Generated.DImporter$CppProxy", new State(bridge, inputFilename, settings, callback));
    }

    @Implements(className = "com.Allabex.ImportExport.Generated.DImporter$CppProxy")
    public static class Proxy {
        @Implementation
        protected ImporterError native_StartImport(long ref, long importedLayers, long importedFeatures) {
            State state = Natives.state(ref);
            return run(state, (int) importedLayers, (int) importedFeatures);
        }

        @Implementation
        protected void native_requestCancel(long ref) {
            State state = Natives.state(ref);
            if (state != null) {
                state.cancelled.set(true);
            }
        }

        @Implementation
        protected void nativeDestroy(long ref) {
            Natives.release(ref);
        }
    }

    /** The file that a path names: itself, or for a folder (an unpacked archive) its KML. */
    static File sourceFile(String path) {
        File file = new File(path);
        if (!file.isDirectory()) {
            return file;
        }
        File doc = new File(file, "doc.kml");
        if (doc.isFile()) {
            return doc;
        }
        return findKml(file);
    }

    private static File findKml(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(".kml")) {
                return f;
            }
        }
        for (File f : files) {
            if (f.isDirectory()) {
                File found = findKml(f);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static ImporterError run(State state, int importedLayers, int importedFeatures) {
        File file = sourceFile(state.path);
        if (file == null || !file.isFile() || !file.canRead()) {
            return ImporterError.CouldNotOpenFile;
        }
        String base = new File(state.path).isDirectory() ? new File(state.path).getName() : file.getName();
        int dot = base.lastIndexOf('.');
        String defaultName = dot > 0 ? base.substring(0, dot) : base;
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.US);

        FeatureFiles.FileData data;
        try {
            switch (extension) {
                case "kml":
                    data = FeatureFiles.readKml(file, defaultName);
                    break;
                case "gpx":
                    data = FeatureFiles.readGpx(file, defaultName);
                    break;
                case "csv":
                case "txt":
                    data = FeatureFiles.readCsv(file, defaultName);
                    break;
                default:
                    // shapefiles and other formats are not read here
                    return ImporterError.CouldNotOpenFile;
            }
        } catch (IOException e) {
            return ImporterError.CouldNotOpenFile;
        } catch (FeatureFiles.Malformed e) {
            return ImporterError.NoDataFound;
        }

        report(state, 0);
        for (FeatureFiles.FeatureData styleIcon : data.styleIcons) {
            state.bridge.createIcon(icon(styleIcon));
        }
        if (state.settings.getSymbolsOnly()) {
            report(state, 100);
            return data.styleIcons.isEmpty() ? ImporterError.NoDataFound : ImporterError.None;
        }
        if (data.layers.isEmpty()) {
            return ImporterError.NoDataFound;
        }

        int total = 0;
        List<FeatureFiles.LayerData> all = new ArrayList<>();
        FeatureFiles.flatten(data.layers, all);
        for (FeatureFiles.LayerData l : all) {
            total += l.features.size();
        }
        int[] counters = {0, 0};  // layer index, features done
        for (FeatureFiles.LayerData layer : data.layers) {
            if (!importLayer(state, layer, "", counters, importedLayers, importedFeatures, total)) {
                break;
            }
        }
        report(state, 100);
        return ImporterError.None;
    }

    private static boolean importLayer(State state, FeatureFiles.LayerData layer, String parentId, int[] counters,
                                       int importedLayers, int importedFeatures, int total) {
        if (state.cancelled.get()) {
            return false;
        }
        int index = counters[0]++;
        ArrayList<DAttribute> attributes = new ArrayList<>();
        for (Map.Entry<String, DAttributeType> a : layer.attributes.entrySet()) {
            attributes.add(new DAttribute(a.getKey(), a.getValue(), new ArrayList<>(), false));
        }
        Icon noIcon = new Icon(BuiltInPin.INVALID, "", 0.5f, 0.5f, "", "");
        String id;
        int skip = 0;
        if (index < importedLayers) {
            // made by an earlier run of this job
            id = state.bridge.getLayerId(index);
            skip = index == importedLayers - 1 ? importedFeatures : layer.features.size();
        } else {
            id = state.bridge.createLayer(new Layer("", parentId, layer.name, attributes, noIcon, false, null, false, null, false, 0f));
        }
        Layer made = new Layer(id, parentId, layer.name, attributes, noIcon, false, null, false, null, false, 0f);
        if (!state.settings.getSchemaOnly()) {
            for (int i = 0; i < layer.features.size(); i++) {
                if (state.cancelled.get()) {
                    return false;
                }
                counters[1]++;
                if (i < skip) {
                    continue;
                }
                FeatureFiles.FeatureData f = layer.features.get(i);
                if (f.parts.isEmpty()) {
                    continue;
                }
                state.bridge.createFeature(made, geometryFeature(f, layer));
                report(state, total == 0 ? 100 : counters[1] * 100f / total);
            }
        }
        state.bridge.finalizeLayer(made);
        for (FeatureFiles.LayerData child : layer.children) {
            if (!importLayer(state, child, id, counters, importedLayers, importedFeatures, total)) {
                return false;
            }
        }
        return true;
    }

    private static void report(State state, float value) {
        if (state.progress != null) {
            state.progress.report(value);
        }
    }

    static Icon icon(FeatureFiles.FeatureData f) {
        return new Icon(BuiltInPin.INVALID, f.iconHref == null ? "" : f.iconHref, f.hotspotX, f.hotspotY,
                f.iconColor == null ? "" : f.iconColor, f.iconHref == null ? "" : new File(f.iconHref).getName());
    }

    static Color color(int argb) {
        return new Color((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    private static final int DEFAULT_STROKE = 0xFFFF8000;

    static DGeometryFeature geometryFeature(FeatureFiles.FeatureData f, FeatureFiles.LayerData layer) {
        ArrayList<String> values = new ArrayList<>();
        for (String key : layer.attributes.keySet()) {
            String v = f.values.get(key);
            values.add(v == null ? "" : v);
        }
        ArrayList<Photo> photos = new ArrayList<>();
        for (String p : f.photos) {
            photos.add(new Photo(p, new File(p).getName()));
        }
        GeometryType type;
        SegmentType segment = SegmentType.PATH;
        byte[] bytes;
        ShadowDAggregatedMixed.Parts mixed = null;
        if (f.parts.size() == 1) {
            FeatureFiles.Part part = f.parts.get(0);
            bytes = part.data;
            type = geometryType(part.type);
            if (part.type == ShadowBinaryGeometry.TRACK) {
                segment = SegmentType.TRACKPATH;
            }
        } else {
            type = GeometryType.AGGREGATE_MIXED;
            bytes = f.parts.get(0).data;
            mixed = new ShadowDAggregatedMixed.Parts(f.parts);
        }
        Date time = f.time != null ? f.time : new Date();
        int stroke = f.strokeColor != null ? f.strokeColor : DEFAULT_STROKE;
        int fill = f.fillColor != null ? f.fillColor : stroke;
        Feature feature = new Feature(UUID.randomUUID().toString(), f.name, f.note, time, values, photos, icon(f),
                f.strokeWidth > 0 ? f.strokeWidth : 4f, color(stroke), color(fill), f.fillColor != null, bytes, segment, 0f, type);
        DGeometryFeature result = DGeometryFeature.create();
        ShadowDGeometryFeature.State s = ShadowDGeometryFeature.stateOf(result);
        s.feature = feature;
        s.type = type;
        s.segment = segment;
        s.mixed = mixed;
        return result;
    }

    /** A single geometry as the bridge takes it: a track is a line component with a track path. */
    static GeometryType geometryType(byte type) {
        switch (type) {
            case ShadowBinaryGeometry.VERTEX:
                return GeometryType.POINT;
            case ShadowBinaryGeometry.POLYGON:
                return GeometryType.POLYGON;
            default:
                return GeometryType.LINE_COMPONENT;
        }
    }
}

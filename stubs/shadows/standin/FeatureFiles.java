/*
 * Reads KML, GPX and CSV (with WKT) into LayerData trees and writes them back, covering only part
 * of each format: the comments below say where reading or writing does less than the format
 * allows.
 */
package standin;

import com.Allabex.Api.Features.Generated.TrackPath;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.TrackPointSourceType;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.Features.Generated.VertexPath;
import com.Allabex.ImportExport.Generated.DAttributeType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Stand-in for the native library's feature file formats (used by the DImporter and DExporter
 * stand-ins): reads KML, GPX and CSV into layers of features whose geometry is in
 * ShadowBinaryGeometry's byte format, and writes them back. The JDK's XML parser does the XML.
 */
public final class FeatureFiles {
    private FeatureFiles() {
    }

    /** A file that could not be read as its format. */
    public static final class Malformed extends Exception {
        Malformed(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** One geometry: its kind (ShadowBinaryGeometry's type byte) and its encoded bytes. */
    public static final class Part {
        public final byte type;
        public final byte[] data;

        Part(byte type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    public static final class FeatureData {
        public String name = "";
        public String note = "";
        public Date time;
        public final Map<String, String> values = new LinkedHashMap<>();
        public final List<String> photos = new ArrayList<>();
        public String iconHref = "";
        public float hotspotX = 0.5f;
        public float hotspotY = 0.5f;
        public String iconColor = "";
        /** ARGB colours; the stroke and fill as read from the style (null where none). */
        public Integer strokeColor;
        public Integer fillColor;
        public float strokeWidth = -1;
        public final List<Part> parts = new ArrayList<>();
    }

    public static final class LayerData {
        public String name;
        public final LinkedHashMap<String, DAttributeType> attributes = new LinkedHashMap<>();
        public final List<FeatureData> features = new ArrayList<>();
        public final List<LayerData> children = new ArrayList<>();

        LayerData(String name) {
            this.name = name;
        }

        void addAttribute(String name, DAttributeType type) {
            if (!attributes.containsKey(name)) {
                attributes.put(name, type);
            }
        }
    }

    /** The style icons a file names (href, hot spot, colour), in the order met. */
    public static final class FileData {
        public final List<LayerData> layers = new ArrayList<>();
        public final List<FeatureData> styleIcons = new ArrayList<>();
    }

    // region dates

    private static volatile boolean oldTimeFormat;

    static void setOldTimeFormat(boolean value) {
        oldTimeFormat = value;
    }

    static boolean isOldTimeFormat() {
        return oldTimeFormat;
    }

    static String formatTime(Date date) {
        // Times are written in UTC to whole seconds, so milliseconds are lost on a write and
        // re-read.
        SimpleDateFormat format = new SimpleDateFormat(oldTimeFormat ? "yyyy-MM-dd'T'HH:mm:ss'+00:00'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static Date parseTime(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        try {
            // Text with an offset, such as "2020-01-02T03:04:05+02:00", keeps its offset; the
            // fallback patterns have no zone and are read as UTC.
            return Date.from(OffsetDateTime.parse(t).toInstant());
        } catch (DateTimeParseException e) {
            for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return format.parse(t);
                } catch (java.text.ParseException ignored) {
                    // next pattern
                }
            }
            return null;
        }
    }

    // endregion

    // region XML helpers

    static Document parseXml(File file) throws IOException, Malformed {
        byte[] bytes = Files.readAllBytes(file.toPath());
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        } catch (SAXException | ParserConfigurationException e) {
            throw new Malformed("Not well-formed XML: " + file, e);
        }
    }

    static String local(Node node) {
        String name = node.getLocalName();
        return name != null ? name : node.getNodeName();
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || local(n).equals(name))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static String childText(Element parent, String name) {
        Element e = parent == null ? null : child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    static List<Element> descendants(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Element c : children(parent, null)) {
            if (local(c).equals(name)) {
                result.add(c);
            }
            result.addAll(descendants(c, name));
        }
        return result;
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    // endregion

    // region geometry helpers

    static Vertex vertex(String lon, String lat, String alt) {
        double longitude = Double.parseDouble(lon.trim());
        double latitude = Double.parseDouble(lat.trim());
        boolean is3d = alt != null && !alt.trim().isEmpty();
        return new Vertex(longitude, latitude, is3d ? Float.parseFloat(alt.trim()) : 0f, is3d);
    }

    static ArrayList<Vertex> kmlCoordinates(String text) {
        ArrayList<Vertex> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        for (String tuple : text.trim().split("\\s+")) {
            if (tuple.isEmpty()) {
                continue;
            }
            String[] c = tuple.split(",");
            if (c.length < 2) {
                throw new NumberFormatException("Bad coordinate " + tuple);
            }
            list.add(vertex(c[0], c[1], c.length > 2 ? c[2] : null));
        }
        return list;
    }

    static String kmlCoordinates(List<Vertex> vertices) {
        StringBuilder b = new StringBuilder();
        for (Vertex v : vertices) {
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(num(v.getLongitude())).append(',').append(num(v.getLatitude()));
            if (v.getIs3d()) {
                b.append(',').append(num(v.getAltitude()));
            }
        }
        return b.toString();
    }

    static String num(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        return Double.toString(d);
    }

    static Part point(Vertex v) {
        return new Part(ShadowBinaryGeometry.VERTEX, ShadowBinaryGeometry.encodeVertex(v));
    }

    static Part paths(byte type, List<List<Vertex>> rings) {
        List<VertexPath> paths = new ArrayList<>();
        for (List<Vertex> ring : rings) {
            paths.add(new VertexPath(new ArrayList<>(ring)));
        }
        return new Part(type, ShadowBinaryGeometry.encodePaths(type, paths));
    }

    static TrackPoint trackPoint(Date time, Vertex v) {
        return new TrackPoint(time, 0f, 0f, 0f, (short) -1, (short) -1, TrackPointSourceType.values()[0], false, 0f, v);
    }

    static Part track(List<List<TrackPoint>> segments) {
        List<TrackPath> paths = new ArrayList<>();
        for (List<TrackPoint> s : segments) {
            paths.add(new TrackPath(new ArrayList<>(s)));
        }
        return new Part(ShadowBinaryGeometry.TRACK, ShadowBinaryGeometry.encodeTrack(paths));
    }

    // endregion

    // region KML

    /** Reads a KML file: the Document (or the kml root) and each Folder become layers. */
    public static FileData readKml(File file, String defaultName) throws IOException, Malformed {
        Document doc = parseXml(file);
        Element root = doc.getDocumentElement();
        if (!local(root).equals("kml")) {
            throw new Malformed("Not a KML file: " + file, null);
        }
        FileData data = new FileData();
        Map<String, Element> styles = new LinkedHashMap<>();
        // Only Style elements are collected, so a styleUrl that names a StyleMap, or one that
        // points to another file, leaves the feature unstyled.
        for (Element style : descendants(root, "Style")) {
            String id = style.getAttribute("id");
            if (!id.isEmpty()) {
                styles.put(id, style);
            }
            Element icon = child(style, "IconStyle");
            if (icon != null && childText(child(icon, "Icon"), "href") != null) {
                FeatureData f = new FeatureData();
                applyStyle(f, style);
                data.styleIcons.add(f);
            }
        }
        Map<String, Map<String, DAttributeType>> schemas = new LinkedHashMap<>();
        for (Element schema : descendants(root, "Schema")) {
            Map<String, DAttributeType> fields = new LinkedHashMap<>();
            for (Element field : children(schema, "SimpleField")) {
                fields.put(field.getAttribute("name"), attributeType(field.getAttribute("type")));
            }
            schemas.put(schema.getAttribute("id"), fields);
            schemas.put(schema.getAttribute("name"), fields);
        }
        try {
            Element container = child(root, "Document");
            if (container == null) {
                container = child(root, "Folder");
            }
            if (container != null) {
                data.layers.add(readKmlContainer(container, defaultName, styles, schemas));
            } else if (!children(root, "Placemark").isEmpty()) {
                data.layers.add(readKmlContainer(root, defaultName, styles, schemas));
            }
        } catch (NumberFormatException e) {
            throw new Malformed("Bad coordinates in " + file, e);
        }
        return data;
    }

    private static LayerData readKmlContainer(Element container, String defaultName, Map<String, Element> styles,
                                              Map<String, Map<String, DAttributeType>> schemas) {
        String name = childText(container, "name");
        LayerData layer = new LayerData(name == null || name.isEmpty() ? defaultName : name);
        for (Element e : children(container, null)) {
            String tag = local(e);
            if (tag.equals("Placemark")) {
                layer.features.add(readKmlPlacemark(e, layer, styles, schemas));
            } else if (tag.equals("Folder") || tag.equals("Document")) {
                layer.children.add(readKmlContainer(e, defaultName, styles, schemas));
            } else if (tag.equals("Schema")) {
                for (Element field : children(e, "SimpleField")) {
                    layer.addAttribute(field.getAttribute("name"), attributeType(field.getAttribute("type")));
                }
            }
        }
        return layer;
    }

    private static DAttributeType attributeType(String kmlType) {
        switch (kmlType == null ? "" : kmlType.toLowerCase(Locale.US)) {
            case "bool":
                return DAttributeType.Boolean;
            case "int":
            case "uint":
            case "short":
            case "ushort":
                return DAttributeType.Integer;
            case "float":
            case "double":
                return DAttributeType.Real;
            default:
                return DAttributeType.String;
        }
    }

    private static String kmlType(DAttributeType type) {
        switch (type) {
            case Boolean: return "bool";
            case Integer: return "int";
            case Real: return "double";
            default: return "string";
        }
    }

    private static FeatureData readKmlPlacemark(Element placemark, LayerData layer, Map<String, Element> styles,
                                                Map<String, Map<String, DAttributeType>> schemas) {
        FeatureData f = new FeatureData();
        String name = childText(placemark, "name");
        f.name = name == null ? "" : name;
        String description = childText(placemark, "description");
        f.note = description == null ? "" : description;
        Element stamp = child(placemark, "TimeStamp");
        f.time = parseTime(childText(stamp, "when"));
        String styleUrl = childText(placemark, "styleUrl");
        if (styleUrl != null && styleUrl.startsWith("#") && styles.containsKey(styleUrl.substring(1))) {
            applyStyle(f, styles.get(styleUrl.substring(1)));
        }
        Element inlineStyle = child(placemark, "Style");
        if (inlineStyle != null) {
            applyStyle(f, inlineStyle);
        }
        Element extended = child(placemark, "ExtendedData");
        if (extended != null) {
            for (Element data : children(extended, "Data")) {
                String key = data.getAttribute("name");
                String value = childText(data, "value");
                layer.addAttribute(key, DAttributeType.String);
                f.values.put(key, value == null ? "" : value);
            }
            for (Element schemaData : children(extended, "SchemaData")) {
                String url = schemaData.getAttribute("schemaUrl");
                Map<String, DAttributeType> fields = schemas.get(url.startsWith("#") ? url.substring(1) : url);
                for (Element simple : children(schemaData, "SimpleData")) {
                    String key = simple.getAttribute("name");
                    layer.addAttribute(key, fields != null && fields.containsKey(key) ? fields.get(key) : DAttributeType.String);
                    f.values.put(key, simple.getTextContent().trim());
                }
            }
        }
        for (Element link : children(placemark, "link")) {
            if ("enclosure".equals(link.getAttribute("rel")) && !link.getAttribute("href").isEmpty()) {
                f.photos.add(link.getAttribute("href"));
            }
        }
        for (Element g : children(placemark, null)) {
            readKmlGeometry(g, f.parts);
        }
        return f;
    }

    private static void readKmlGeometry(Element g, List<Part> parts) {
        // Only these geometry elements are read; any other element (Model, for instance) is
        // skipped silently. Matching is by local name, so gx:Track and gx:MultiTrack are accepted.
        switch (local(g)) {
            case "Point":
                ArrayList<Vertex> p = kmlCoordinates(childText(g, "coordinates"));
                if (p.isEmpty()) {
                    throw new NumberFormatException("Point without coordinates");
                }
                parts.add(point(p.get(0)));
                break;
            case "LineString":
            case "LinearRing": {
                List<List<Vertex>> rings = new ArrayList<>();
                rings.add(kmlCoordinates(childText(g, "coordinates")));
                parts.add(paths(ShadowBinaryGeometry.LINE, rings));
                break;
            }
            case "Polygon": {
                List<List<Vertex>> rings = new ArrayList<>();
                Element outer = child(g, "outerBoundaryIs");
                if (outer != null) {
                    rings.add(kmlCoordinates(childText(child(outer, "LinearRing"), "coordinates")));
                }
                for (Element inner : children(g, "innerBoundaryIs")) {
                    rings.add(kmlCoordinates(childText(child(inner, "LinearRing"), "coordinates")));
                }
                parts.add(paths(ShadowBinaryGeometry.POLYGON, rings));
                break;
            }
            case "Track": {
                List<Element> whens = children(g, "when");
                List<Element> coords = children(g, "coord");
                List<TrackPoint> points = new ArrayList<>();
                for (int i = 0; i < coords.size(); i++) {
                    String[] c = coords.get(i).getTextContent().trim().split("\\s+");
                    Date time = i < whens.size() ? parseTime(whens.get(i).getTextContent()) : null;
                    points.add(trackPoint(time, vertex(c[0], c[1], c.length > 2 ? c[2] : null)));
                }
                List<List<TrackPoint>> segments = new ArrayList<>();
                segments.add(points);
                parts.add(track(segments));
                break;
            }
            case "MultiTrack": {
                List<List<TrackPoint>> segments = new ArrayList<>();
                for (Element t : children(g, "Track")) {
                    List<Part> one = new ArrayList<>();
                    readKmlGeometry(t, one);
                    segments.add(ShadowBinaryGeometry.decodeTrack(one.get(0).data).get(0).getVertices());
                }
                parts.add(track(segments));
                break;
            }
            case "MultiGeometry":
                for (Element c : children(g, null)) {
                    readKmlGeometry(c, parts);
                }
                break;
            default:
                break;
        }
    }

    private static void applyStyle(FeatureData f, Element style) {
        Element iconStyle = child(style, "IconStyle");
        if (iconStyle != null) {
            String href = childText(child(iconStyle, "Icon"), "href");
            if (href != null) {
                f.iconHref = href;
            }
            Element hotSpot = child(iconStyle, "hotSpot");
            // Only a hot spot given in fraction units on both axes is read; one given in pixels or
            // insetPixels leaves the default 0.5, 0.5.
            if (hotSpot != null && "fraction".equals(hotSpot.getAttribute("xunits")) && "fraction".equals(hotSpot.getAttribute("yunits"))) {
                f.hotspotX = Float.parseFloat(hotSpot.getAttribute("x"));
                // KML counts y from the bottom, the app's hot spot from the top
                f.hotspotY = 1f - Float.parseFloat(hotSpot.getAttribute("y"));
            }
            String color = childText(iconStyle, "color");
            if (color != null) {
                f.iconColor = String.format("%06X", kmlColor(color) & 0xFFFFFF);
            }
        }
        Element lineStyle = child(style, "LineStyle");
        if (lineStyle != null) {
            String color = childText(lineStyle, "color");
            if (color != null) {
                f.strokeColor = kmlColor(color);
            }
            String width = childText(lineStyle, "width");
            if (width != null) {
                f.strokeWidth = Float.parseFloat(width);
            }
        }
        Element polyStyle = child(style, "PolyStyle");
        if (polyStyle != null) {
            String color = childText(polyStyle, "color");
            String fill = childText(polyStyle, "fill");
            if (color != null && !"0".equals(fill)) {
                f.fillColor = kmlColor(color);
            }
        }
    }

    /** KML's aabbggrr to ARGB. */
    static int kmlColor(String text) {
        long v = Long.parseLong(text.trim().replace("#", ""), 16);
        int a = (int) ((v >> 24) & 0xFF), b = (int) ((v >> 16) & 0xFF), g = (int) ((v >> 8) & 0xFF), r = (int) (v & 0xFF);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    static String kmlColor(int argb) {
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return String.format("%02x%02x%02x%02x", a, b, g, r);
    }

    public static void writeKml(Writer out, String documentName, List<LayerData> roots, boolean schemaOnly) throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n");
        out.write("<Document>\n<name>" + esc(roots.size() == 1 ? roots.get(0).name : documentName) + "</name>\n");
        int[] counter = {0};
        if (roots.size() == 1) {
            writeKmlLayerBody(out, roots.get(0), schemaOnly, counter);
        } else {
            for (LayerData layer : roots) {
                writeKmlFolder(out, layer, schemaOnly, counter);
            }
        }
        out.write("</Document>\n</kml>\n");
    }

    private static void writeKmlFolder(Writer out, LayerData layer, boolean schemaOnly, int[] counter) throws IOException {
        out.write("<Folder>\n<name>" + esc(layer.name) + "</name>\n");
        writeKmlLayerBody(out, layer, schemaOnly, counter);
        out.write("</Folder>\n");
    }

    private static void writeKmlLayerBody(Writer out, LayerData layer, boolean schemaOnly, int[] counter) throws IOException {
        String schemaId = "schema" + (counter[0]++);
        if (!layer.attributes.isEmpty()) {
            out.write("<Schema name=\"" + esc(layer.name) + "\" id=\"" + schemaId + "\">\n");
            for (Map.Entry<String, DAttributeType> a : layer.attributes.entrySet()) {
                out.write("<SimpleField type=\"" + kmlType(a.getValue()) + "\" name=\"" + esc(a.getKey()) + "\"/>\n");
            }
            out.write("</Schema>\n");
        }
        if (!schemaOnly) {
            for (FeatureData f : layer.features) {
                writeKmlPlacemark(out, f, layer.attributes.isEmpty() ? null : schemaId);
            }
        }
        for (LayerData child : layer.children) {
            writeKmlFolder(out, child, schemaOnly, counter);
        }
    }

    private static void writeKmlPlacemark(Writer out, FeatureData f, String schemaId) throws IOException {
        out.write("<Placemark>\n<name>" + esc(f.name) + "</name>\n");
        if (f.note != null && !f.note.isEmpty()) {
            out.write("<description>" + esc(f.note) + "</description>\n");
        }
        if (f.time != null) {
            out.write("<TimeStamp><when>" + formatTime(f.time) + "</when></TimeStamp>\n");
        }
        for (String photo : f.photos) {
            out.write("<atom:link rel=\"enclosure\" href=\"" + esc(photo) + "\"/>\n");
        }
        out.write("<Style>");
        if (f.iconHref != null && !f.iconHref.isEmpty()) {
            out.write("<IconStyle><hotSpot x=\"" + f.hotspotX + "\" y=\"" + (1f - f.hotspotY)
                    + "\" xunits=\"fraction\" yunits=\"fraction\"/><Icon><href>" + esc(f.iconHref) + "</href></Icon></IconStyle>");
        }
        if (f.strokeColor != null) {
            out.write("<LineStyle><color>" + kmlColor(f.strokeColor) + "</color><width>" + f.strokeWidth + "</width></LineStyle>");
        }
        out.write(f.fillColor != null ? "<PolyStyle><color>" + kmlColor(f.fillColor) + "</color></PolyStyle>" : "<PolyStyle><fill>0</fill></PolyStyle>");
        out.write("</Style>\n");
        // Values are always written as SchemaData against the layer's schema, so ExtendedData that
        // was read as Data is written back in SchemaData form.
        if (schemaId != null && !f.values.isEmpty()) {
            out.write("<ExtendedData><SchemaData schemaUrl=\"#" + schemaId + "\">\n");
            for (Map.Entry<String, String> v : f.values.entrySet()) {
                out.write("<SimpleData name=\"" + esc(v.getKey()) + "\">" + esc(v.getValue()) + "</SimpleData>\n");
            }
            out.write("</SchemaData></ExtendedData>\n");
        }
        if (f.parts.size() > 1) {
            out.write("<MultiGeometry>\n");
        }
        for (Part part : f.parts) {
            writeKmlGeometry(out, part);
        }
        if (f.parts.size() > 1) {
            out.write("</MultiGeometry>\n");
        }
        out.write("</Placemark>\n");
    }

    private static void writeKmlGeometry(Writer out, Part part) throws IOException {
        switch (part.type) {
            case ShadowBinaryGeometry.VERTEX: {
                List<Vertex> one = new ArrayList<>();
                one.add(ShadowBinaryGeometry.decodeVertex(part.data));
                out.write("<Point><coordinates>" + kmlCoordinates(one) + "</coordinates></Point>\n");
                break;
            }
            case ShadowBinaryGeometry.LINE: {
                List<VertexPath> paths = ShadowBinaryGeometry.decodePaths(ShadowBinaryGeometry.LINE, part.data);
                if (paths.size() > 1) {
                    out.write("<MultiGeometry>");
                }
                for (VertexPath path : paths) {
                    out.write("<LineString><coordinates>" + kmlCoordinates(path.getVertices()) + "</coordinates></LineString>\n");
                }
                if (paths.size() > 1) {
                    out.write("</MultiGeometry>");
                }
                break;
            }
            case ShadowBinaryGeometry.POLYGON: {
                List<VertexPath> paths = ShadowBinaryGeometry.decodePaths(ShadowBinaryGeometry.POLYGON, part.data);
                out.write("<Polygon>");
                for (int i = 0; i < paths.size(); i++) {
                    String boundary = i == 0 ? "outerBoundaryIs" : "innerBoundaryIs";
                    out.write("<" + boundary + "><LinearRing><coordinates>" + kmlCoordinates(paths.get(i).getVertices())
                            + "</coordinates></LinearRing></" + boundary + ">");
                }
                out.write("</Polygon>\n");
                break;
            }
            case ShadowBinaryGeometry.TRACK: {
                List<TrackPath> paths = ShadowBinaryGeometry.decodeTrack(part.data);
                out.write("<gx:MultiTrack>\n");
                for (TrackPath path : paths) {
                    out.write("<gx:Track>\n");
                    for (TrackPoint p : path.getVertices()) {
                        out.write("<when>" + (p.getDateTime() == null ? "" : formatTime(p.getDateTime())) + "</when>\n");
                    }
                    for (TrackPoint p : path.getVertices()) {
                        Vertex v = p.getPosition();
                        // Altitude is always written, as 0 for a 2D point, so a re-read track
                        // comes back as 3D.
                        out.write("<gx:coord>" + num(v.getLongitude()) + " " + num(v.getLatitude()) + " " + num(v.getAltitude()) + "</gx:coord>\n");
                    }
                    out.write("</gx:Track>\n");
                }
                out.write("</gx:MultiTrack>\n");
                break;
            }
            default:
                break;
        }
    }

    // endregion

    // region GPX

    /** Reads a GPX file into one layer: waypoints, routes (lines) and tracks. */
    public static FileData readGpx(File file, String defaultName) throws IOException, Malformed {
        Document doc = parseXml(file);
        Element root = doc.getDocumentElement();
        if (!local(root).equals("gpx")) {
            throw new Malformed("Not a GPX file: " + file, null);
        }
        String name = childText(child(root, "metadata"), "name");
        LayerData layer = new LayerData(name == null || name.isEmpty() ? defaultName : name);
        try {
            for (Element e : children(root, null)) {
                FeatureData f = new FeatureData();
                switch (local(e)) {
                    case "wpt":
                        f.parts.add(point(gpxVertex(e)));
                        break;
                    case "rte": {
                        List<Vertex> line = new ArrayList<>();
                        for (Element p : children(e, "rtept")) {
                            line.add(gpxVertex(p));
                        }
                        List<List<Vertex>> rings = new ArrayList<>();
                        rings.add(line);
                        f.parts.add(paths(ShadowBinaryGeometry.LINE, rings));
                        break;
                    }
                    case "trk": {
                        List<List<TrackPoint>> segments = new ArrayList<>();
                        for (Element seg : children(e, "trkseg")) {
                            List<TrackPoint> points = new ArrayList<>();
                            for (Element p : children(seg, "trkpt")) {
                                points.add(trackPoint(parseTime(childText(p, "time")), gpxVertex(p)));
                            }
                            segments.add(points);
                        }
                        f.parts.add(track(segments));
                        break;
                    }
                    default:
                        continue;
                }
                String featureName = childText(e, "name");
                f.name = featureName == null ? "" : featureName;
                String desc = childText(e, "desc");
                f.note = desc == null ? "" : desc;
                f.time = parseTime(childText(e, "time"));
                Element extensions = child(e, "extensions");
                if (extensions != null) {
                    for (Element data : children(extensions, "data")) {
                        layer.addAttribute(data.getAttribute("name"), DAttributeType.String);
                        f.values.put(data.getAttribute("name"), data.getTextContent());
                    }
                }
                layer.features.add(f);
            }
        } catch (NumberFormatException e) {
            throw new Malformed("Bad coordinates in " + file, e);
        }
        FileData data = new FileData();
        data.layers.add(layer);
        return data;
    }

    private static Vertex gpxVertex(Element e) {
        return vertex(e.getAttribute("lon"), e.getAttribute("lat"), childText(e, "ele"));
    }

    /**
     * All layers and their children go into one gpx element; layer names are lost, except the one
     * written as the metadata name when there is a single root layer.
     */
    public static void writeGpx(Writer out, List<LayerData> layers, boolean schemaOnly) throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write("<gpx version=\"1.1\" creator=\"export\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        if (layers.size() == 1) {
            out.write("<metadata><name>" + esc(layers.get(0).name) + "</name></metadata>\n");
        }
        if (!schemaOnly) {
            List<LayerData> all = new ArrayList<>();
            flatten(layers, all);
            // GPX wants waypoints, then routes, then tracks; areas are not exported (export_gpx_warning)
            for (byte type : new byte[]{ShadowBinaryGeometry.VERTEX, ShadowBinaryGeometry.LINE, ShadowBinaryGeometry.TRACK}) {
                for (LayerData layer : all) {
                    for (FeatureData f : layer.features) {
                        for (Part part : f.parts) {
                            if (part.type == type) {
                                writeGpxPart(out, f, part);
                            }
                        }
                    }
                }
            }
        }
        out.write("</gpx>\n");
    }

    static void flatten(List<LayerData> layers, List<LayerData> into) {
        for (LayerData l : layers) {
            into.add(l);
            flatten(l.children, into);
        }
    }

    private static void writeGpxCommon(Writer out, FeatureData f) throws IOException {
        out.write("<name>" + esc(f.name) + "</name>");
        if (f.note != null && !f.note.isEmpty()) {
            out.write("<desc>" + esc(f.note) + "</desc>");
        }
        if (!f.values.isEmpty()) {
            out.write("<extensions>");
            for (Map.Entry<String, String> v : f.values.entrySet()) {
                out.write("<data name=\"" + esc(v.getKey()) + "\">" + esc(v.getValue()) + "</data>");
            }
            out.write("</extensions>");
        }
    }

    private static String gpxPoint(String tag, Vertex v, Date time) {
        return "<" + tag + " lat=\"" + num(v.getLatitude()) + "\" lon=\"" + num(v.getLongitude()) + "\">"
                + (v.getIs3d() ? "<ele>" + num(v.getAltitude()) + "</ele>" : "")
                + (time != null ? "<time>" + formatTime(time) + "</time>" : "") + "</" + tag + ">";
    }

    private static void writeGpxPart(Writer out, FeatureData f, Part part) throws IOException {
        switch (part.type) {
            case ShadowBinaryGeometry.VERTEX: {
                Vertex v = ShadowBinaryGeometry.decodeVertex(part.data);
                String p = gpxPoint("wpt", v, f.time);
                out.write(p.substring(0, p.length() - "</wpt>".length()));
                writeGpxCommon(out, f);
                out.write("</wpt>\n");
                break;
            }
            case ShadowBinaryGeometry.LINE:
                for (VertexPath path : ShadowBinaryGeometry.decodePaths(part.type, part.data)) {
                    out.write("<rte>");
                    writeGpxCommon(out, f);
                    for (Vertex v : path.getVertices()) {
                        out.write(gpxPoint("rtept", v, null));
                    }
                    out.write("</rte>\n");
                }
                break;
            case ShadowBinaryGeometry.TRACK:
                out.write("<trk>");
                writeGpxCommon(out, f);
                for (TrackPath path : ShadowBinaryGeometry.decodeTrack(part.data)) {
                    out.write("<trkseg>");
                    for (TrackPoint p : path.getVertices()) {
                        out.write(gpxPoint("trkpt", p.getPosition(), p.getDateTime()));
                    }
                    out.write("</trkseg>");
                }
                out.write("</trk>\n");
                break;
            default:
                break;
        }
    }

    // endregion

    // region CSV

    static final String[] NAME_COLUMNS = {"name", "title"};
    static final String[] NOTE_COLUMNS = {"description", "desc", "note"};
    static final String[] LAT_COLUMNS = {"latitude", "lat", "y"};
    static final String[] LON_COLUMNS = {"longitude", "lon", "lng", "long", "x"};
    static final String[] ALT_COLUMNS = {"altitude", "elevation", "ele"};
    static final String[] WKT_COLUMNS = {"wkt", "geometry"};
    static final String[] TIME_COLUMNS = {"time", "date", "datecreated"};

    /** Splits CSV text into rows of fields (RFC 4180: quoted fields may hold commas, quotes, line breaks). */
    static List<List<String>> csvRows(String text) throws Malformed {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                any = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
                any = true;
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                // A line with nothing on it yields no row, so blank lines in the file are dropped
                // rather than read as one-field rows.
                if (any || field.length() > 0) {
                    row.add(field.toString());
                    rows.add(row);
                }
                row = new ArrayList<>();
                field.setLength(0);
                any = false;
            } else {
                field.append(c);
                any = true;
            }
        }
        if (quoted) {
            throw new Malformed("Unclosed quote in CSV", null);
        }
        if (any || field.length() > 0) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    /**
     * The first name in the list that any header cell matches (ignoring case and spaces) wins. For
     * the header "X,Lat,Lon", lat is 1, and lon is 2, because "lon" comes before "x" in
     * LON_COLUMNS.
     */
    private static int column(List<String> header, String[] names) {
        for (String n : names) {
            for (int i = 0; i < header.size(); i++) {
                if (header.get(i).trim().equalsIgnoreCase(n)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Reads a CSV file with a header row into one layer; the other columns become attributes. */
    public static FileData readCsv(File file, String defaultName) throws IOException, Malformed {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        List<List<String>> rows = csvRows(text);
        if (rows.isEmpty()) {
            throw new Malformed("Empty CSV", null);
        }
        List<String> header = rows.get(0);
        int name = column(header, NAME_COLUMNS), note = column(header, NOTE_COLUMNS), lat = column(header, LAT_COLUMNS),
                lon = column(header, LON_COLUMNS), alt = column(header, ALT_COLUMNS), wkt = column(header, WKT_COLUMNS),
                time = column(header, TIME_COLUMNS);
        if (wkt < 0 && (lat < 0 || lon < 0)) {
            throw new Malformed("CSV without coordinate columns", null);
        }
        LayerData layer = new LayerData(defaultName);
        List<Integer> attributeColumns = new ArrayList<>();
        for (int i = 0; i < header.size(); i++) {
            if (i != name && i != note && i != lat && i != lon && i != alt && i != wkt && i != time) {
                attributeColumns.add(i);
                layer.addAttribute(header.get(i).trim(), DAttributeType.String);
            }
        }
        try {
            for (List<String> row : rows.subList(1, rows.size())) {
                // Every data row must have exactly as many fields as the header; a short or long
                // row fails the whole file.
                if (row.size() != header.size()) {
                    throw new Malformed("CSV row has " + row.size() + " fields, header " + header.size(), null);
                }
                FeatureData f = new FeatureData();
                f.name = name >= 0 ? row.get(name) : "";
                f.note = note >= 0 ? row.get(note) : "";
                f.time = time >= 0 ? parseTime(row.get(time)) : null;
                if (wkt >= 0 && !row.get(wkt).trim().isEmpty()) {
                    f.parts.addAll(readWkt(row.get(wkt)));
                } else {
                    f.parts.add(point(vertex(row.get(lon), row.get(lat), alt >= 0 ? row.get(alt) : null)));
                }
                for (int c : attributeColumns) {
                    f.values.put(header.get(c).trim(), row.get(c));
                }
                layer.features.add(f);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new Malformed("Bad coordinates in " + file, e);
        }
        FileData data = new FileData();
        data.layers.add(layer);
        return data;
    }

    /**
     * Only POINT, LINESTRING and POLYGON are read; MULTI types and GEOMETRYCOLLECTION throw
     * NumberFormatException, which readCsv reports as Malformed. A third number in a pair becomes
     * the altitude.
     */
    static List<Part> readWkt(String text) {
        String t = text.trim();
        String upper = t.toUpperCase(Locale.US);
        int open = t.indexOf('(');
        String body = t.substring(open);
        List<Part> parts = new ArrayList<>();
        if (upper.startsWith("POINT")) {
            parts.add(point(wktVertices(body.replaceAll("[()]", "")).get(0)));
        } else if (upper.startsWith("LINESTRING")) {
            List<List<Vertex>> rings = new ArrayList<>();
            rings.add(wktVertices(body.replaceAll("[()]", "")));
            parts.add(paths(ShadowBinaryGeometry.LINE, rings));
        } else if (upper.startsWith("POLYGON")) {
            List<List<Vertex>> rings = new ArrayList<>();
            for (String ring : body.substring(1, body.length() - 1).split("\\)\\s*,\\s*\\(")) {
                rings.add(wktVertices(ring.replaceAll("[()]", "")));
            }
            parts.add(paths(ShadowBinaryGeometry.POLYGON, rings));
        } else {
            throw new NumberFormatException("Unknown WKT " + t);
        }
        return parts;
    }

    private static List<Vertex> wktVertices(String text) {
        List<Vertex> list = new ArrayList<>();
        for (String pair : text.split(",")) {
            String[] c = pair.trim().split("\\s+");
            list.add(vertex(c[0], c[1], c.length > 2 ? c[2] : null));
        }
        return list;
    }

    /** The part as WKT; with a converter (the export's spatial reference), in its easting/northing. */
    static String wkt(Part part, com.Allabex.ImportExport.Generated.GetNorthingEasting toMap) throws IOException {
        StringBuilder b = new StringBuilder();
        switch (part.type) {
            case ShadowBinaryGeometry.VERTEX: {
                b.append("POINT ");
                appendWktRing(b, java.util.Collections.singletonList(ShadowBinaryGeometry.decodeVertex(part.data)), toMap);
                return b.toString();
            }
            case ShadowBinaryGeometry.LINE:
                b.append("LINESTRING ");
                appendWktRing(b, ShadowBinaryGeometry.decodePaths(part.type, part.data).get(0).getVertices(), toMap);
                return b.toString();
            case ShadowBinaryGeometry.POLYGON: {
                b.append("POLYGON (");
                List<VertexPath> paths = ShadowBinaryGeometry.decodePaths(part.type, part.data);
                for (int i = 0; i < paths.size(); i++) {
                    if (i > 0) {
                        b.append(", ");
                    }
                    appendWktRing(b, paths.get(i).getVertices(), toMap);
                }
                return b.append(")").toString();
            }
            case ShadowBinaryGeometry.TRACK: {
                List<Vertex> vertices = new ArrayList<>();
                for (TrackPath path : ShadowBinaryGeometry.decodeTrack(part.data)) {
                    for (TrackPoint p : path.getVertices()) {
                        vertices.add(p.getPosition());
                    }
                }
                b.append("LINESTRING ");
                appendWktRing(b, vertices, toMap);
                return b.toString();
            }
            default:
                return "";
        }
    }

    private static void appendWktRing(StringBuilder b, List<Vertex> vertices, com.Allabex.ImportExport.Generated.GetNorthingEasting toMap) throws IOException {
        b.append('(');
        for (int i = 0; i < vertices.size(); i++) {
            if (i > 0) {
                b.append(", ");
            }
            double[] xy = xy(vertices.get(i), toMap);
            b.append(num(xy[0])).append(' ').append(num(xy[1]));
        }
        b.append(')');
    }

    /** {x, y}: longitude and latitude, or easting and northing through the converter. */
    private static double[] xy(Vertex v, com.Allabex.ImportExport.Generated.GetNorthingEasting toMap) throws IOException {
        if (toMap == null) {
            return new double[]{v.getLongitude(), v.getLatitude()};
        }
        com.Allabex.ImportExport.Generated.NorthingEasting ne = toMap.convert(v.getLatitude(), v.getLongitude());
        if (ne == null || !ne.getSuccess()) {
            throw new IOException("No map coordinates for " + v.getLatitude() + "," + v.getLongitude());
        }
        return new double[]{ne.getEasting(), ne.getNorthing()};
    }

    static String csvField(String value) {
        String v = value == null ? "" : value;
        if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r")) {
            return "\"" + v.replace("\"", "\"\"") + "\"";
        }
        return v;
    }

    /** toMap: null for WGS84 latitude/longitude, else the converter to the map's northing/easting. */
    public static void writeCsv(Writer out, List<LayerData> layers, boolean schemaOnly,
                                com.Allabex.ImportExport.Generated.GetNorthingEasting toMap) throws IOException {
        List<LayerData> all = new ArrayList<>();
        flatten(layers, all);
        LinkedHashMap<String, DAttributeType> attributes = new LinkedHashMap<>();
        for (LayerData l : all) {
            for (String key : l.attributes.keySet()) {
                if (!attributes.containsKey(key)) {
                    attributes.put(key, l.attributes.get(key));
                }
            }
        }
        StringBuilder header = new StringBuilder(toMap == null ? "Name,Description,Latitude,Longitude,WKT" : "Name,Description,Northing,Easting,WKT");
        for (String key : attributes.keySet()) {
            header.append(',').append(csvField(key));
        }
        out.write(header.append("\r\n").toString());
        if (schemaOnly) {
            return;
        }
        for (LayerData l : all) {
            for (FeatureData f : l.features) {
                for (Part part : f.parts) {
                    // placemarks only; lines and areas are not exported (export_csv_warning)
                    if (part.type != ShadowBinaryGeometry.VERTEX) {
                        continue;
                    }
                    StringBuilder row = new StringBuilder();
                    row.append(csvField(f.name)).append(',').append(csvField(f.note)).append(',');
                    double[] xy = xy(ShadowBinaryGeometry.decodeVertex(part.data), toMap);
                    row.append(num(xy[1])).append(',').append(num(xy[0]));
                    row.append(',').append(csvField(wkt(part, toMap)));
                    for (String key : attributes.keySet()) {
                        row.append(',').append(csvField(f.values.get(key)));
                    }
                    out.write(row.append("\r\n").toString());
                }
            }
        }
    }

    // endregion
}

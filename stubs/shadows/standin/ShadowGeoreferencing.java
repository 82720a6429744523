/*
 * Handles come from a counter that starts at 1 and key a concurrent map of transformers, so 0 is
 * left free to mean that creation failed. Each create call parses a file and registers the result,
 * and each conversion looks its handle up again. An unknown or disposed handle makes a conversion
 * return false, null or 0 instead of throwing. Transformer turns WGS84 into pixels by inverting
 * the affine transform's 2x2 part, and gives null when its determinant is zero. Crs uses the EPSG
 * code that closes the WKT when proj4j accepts it, and otherwise builds a proj4 string from the
 * WKT's projection, parameters, spheroid, TOWGS84 and last UNIT. Every proj4j result goes through
 * run, which turns NaN, infinite values and exceptions into null. jniNorthOffset finds north by
 * stepping 0.001 degrees of latitude and measuring the pixel offset.
 */
package standin;

import com.Allabex.Location.Georeferencing;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native georeferencing library (a GDAL-based transformer). A transformer is read
 * from a map's `.ref` file (line 1: the coordinate system's WKT, empty for WGS84 degrees; line 2:
 * the affine transform "x0,dx,rx,y0,ry,dy" from pixel (x, y) of the referenced raster to the
 * coordinate system, as GDAL writes it; line 3: "width,height" of that raster) or from an image's
 * `.aux.xml` sidecar (GDAL's PAMDataset with its SRS and GeoTransform elements). Coordinates go
 * between the coordinate system and WGS84 through proj4j (EPSG code of the WKT's authority, or
 * the WKT's projection parameters).
 */
@Implements(Georeferencing.class)
public class ShadowGeoreferencing {

    /** One transformer: pixel <-> map coordinate system <-> WGS84. */
    public static class Transformer {
        /** x = gt[0] + px*gt[1] + py*gt[2]; y = gt[3] + px*gt[4] + py*gt[5] (GDAL's order). */
        final double[] gt;
        final String wkt;
        final Crs crs;
        public final int width;
        public final int height;

        Transformer(double[] gt, String wkt, int width, int height) {
            this.gt = gt;
            this.wkt = wkt == null ? "" : wkt.trim();
            this.crs = Crs.fromWkt(this.wkt);
            this.width = width;
            this.height = height;
        }

        /** WGS84 to pixel of the referenced raster {x, y}, or null. */
        public double[] toPixel(double lat, double lon) {
            double[] xy = crs.fromWgs84(lat, lon);
            if (xy == null) {
                return null;
            }
            double det = gt[1] * gt[5] - gt[2] * gt[4];
            if (det == 0) {
                return null;
            }
            double dx = xy[0] - gt[0];
            double dy = xy[1] - gt[3];
            return new double[]{(gt[5] * dx - gt[2] * dy) / det, (gt[1] * dy - gt[4] * dx) / det};
        }

        /** Pixel of the referenced raster to WGS84 {lat, lon}, or null. */
        public double[] toWgs84(double x, double y) {
            double cx = gt[0] + x * gt[1] + y * gt[2];
            double cy = gt[3] + x * gt[4] + y * gt[5];
            return crs.toWgs84(cx, cy);
        }

        /**
         * {northing, easting} in the map's projection, or in the UTM zone of the point when the map
         * has none; null when not possible.
         */
        public double[] toNorthingEasting(double lat, double lon) {
            Crs target = hasProjection() ? crs : Crs.utmFor(lat, lon);
            double[] xy = target == null ? null : target.fromWgs84(lat, lon);
            return xy == null ? null : new double[]{xy[1], xy[0]};
        }

        /** From {northing, easting} in the map's projection to WGS84 {lat, lon}, or null. */
        public double[] fromNorthingEasting(double northing, double easting) {
            if (!hasProjection()) {
                return null;
            }
            return crs.toWgs84(easting, northing);
        }

        /** WGS84 to latitude/longitude on the map's datum {lat, lon}. */
        public double[] toMapGeodetic(double lat, double lon) {
            return crs.toGeodetic(lat, lon);
        }

        /** Latitude/longitude on the map's datum to WGS84 {lat, lon}. */
        public double[] fromMapGeodetic(double lat, double lon) {
            return crs.fromGeodetic(lat, lon);
        }

        public String geodeticSystemName() {
            return crs.geodeticName();
        }

        public boolean hasProjection() {
            return crs.projected();
        }

        public String wkt() {
            return wkt;
        }
    }

    public static Transformer transformer(long ref) {
        return TRANSFORMERS.get(ref);
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Transformer> TRANSFORMERS = new ConcurrentHashMap<>();

    static long register(Transformer t) {
        long handle = NEXT.getAndIncrement();
        TRANSFORMERS.put(handle, t);
        return handle;
    }

    /** Reads a `.ref` file; null when it can't be read. */
    public static Transformer readRef(File file) {
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            if (lines.size() < 3) {
                return null;
            }
            String[] t = lines.get(1).split(",");
            String[] size = lines.get(2).split(",");
            if (t.length != 6 || size.length != 2) {
                return null;
            }
            double[] gt = new double[6];
            for (int i = 0; i < 6; i++) {
                gt[i] = Double.parseDouble(t[i].trim());
            }
            return new Transformer(gt, lines.get(0), Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static final Pattern SRS = Pattern.compile("<SRS[^>]*>(.*?)</SRS>", Pattern.DOTALL);
    private static final Pattern GT = Pattern.compile("<GeoTransform>(.*?)</GeoTransform>", Pattern.DOTALL);

    /** Reads an image's `.aux.xml` sidecar; null when it can't be read. */
    public static Transformer readAux(File auxFile, int width, int height) {
        try {
            String xml = new String(Files.readAllBytes(auxFile.toPath()), StandardCharsets.UTF_8);
            Matcher g = GT.matcher(xml);
            if (!g.find()) {
                return null;
            }
            String[] t = g.group(1).trim().split("\\s*,\\s*");
            if (t.length != 6) {
                return null;
            }
            double[] gt = new double[6];
            for (int i = 0; i < 6; i++) {
                gt[i] = Double.parseDouble(t[i].trim());
            }
            Matcher s = SRS.matcher(xml);
            String wkt = s.find() ? unescape(s.group(1)) : "";
            return new Transformer(gt, wkt, width, height);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'")
                .replace("&amp;", "&").trim();
    }

    @Implementation
    protected static long jniCreateTransformer(String fileName) {
        Transformer t = readAux(new File(fileName + ".aux.xml"), 0, 0);
        return t == null ? 0 : register(t);
    }

    @Implementation
    protected static long jniCreateTransformerFromRefFile(String refFile) {
        Transformer t = readRef(new File(refFile));
        return t == null ? 0 : register(t);
    }

    @Implementation
    protected static void jniDisposeTransformer(long transformerRef) {
        TRANSFORMERS.remove(transformerRef);
    }

    @Implementation
    protected static boolean jniConvertWgs84ToMapPoint(long transformerRef, double latitude, double longitude, double[] mapPoint) {
        Transformer t = transformer(transformerRef);
        double[] p = t == null ? null : t.toPixel(latitude, longitude);
        if (p == null || Double.isNaN(p[0]) || Double.isNaN(p[1])) {
            return false;
        }
        mapPoint[0] = p[0];
        mapPoint[1] = p[1];
        return true;
    }

    @Implementation
    protected static boolean jniConvertMapPointToWgs84(long transformerRef, double x, double y, double[] location) {
        Transformer t = transformer(transformerRef);
        double[] p = t == null ? null : t.toWgs84(x, y);
        if (p == null || Double.isNaN(p[0]) || Double.isNaN(p[1])) {
            return false;
        }
        location[0] = p[0];
        location[1] = p[1];
        return true;
    }

    // The caller's array gets {northing, easting}.
    @Implementation
    protected static boolean jniConvertWgs84ToNorthingEasting(long transformerRef, double latitude, double longitude, double[] point) {
        Transformer t = transformer(transformerRef);
        double[] ne = t == null ? null : t.toNorthingEasting(latitude, longitude);
        if (ne == null) {
            return false;
        }
        point[0] = ne[0];
        point[1] = ne[1];
        return true;
    }

    @Implementation
    protected static String jniWgs84ToFormattedCoordinate(long transformerRef, double latitude, double longitude, int format) {
        return CoordinateFormats.format(transformer(transformerRef), latitude, longitude, format);
    }

    @Implementation
    protected static boolean jniFormattedCoordinateToWgs84(long transformerRef, int format, String str, double[] pt) {
        return CoordinateFormats.parse(transformer(transformerRef), format, str, pt);
    }

    @Implementation
    protected static String jniGetWktString(long transformerRef) {
        Transformer t = transformer(transformerRef);
        return t == null ? null : t.crs.wkt(t.wkt);
    }

    @Implementation
    protected static String jniGetGeodeticSystemName(long transformerRef) {
        Transformer t = transformer(transformerRef);
        return t == null ? null : t.geodeticSystemName();
    }

    /**
     * The angle in radians from the map's up direction (-y) to true north at pixel (x, y),
     * measured clockwise.
     */
    @Implementation
    protected static double jniNorthOffset(long transformerRef, double x, double y) {
        Transformer t = transformer(transformerRef);
        double[] here = t == null ? null : t.toWgs84(x, y);
        if (here == null) {
            return 0;
        }
        double[] north = t.toPixel(Math.min(here[0] + 0.001, 89.999), here[1]);
        if (north == null) {
            return 0;
        }
        double dx = north[0] - x;
        double dy = north[1] - y;
        return Math.atan2(dx, -dy);
    }

    @Implementation
    protected static void jniInitializeGDAL() {
    }

    @Implementation
    protected static void jniLogStdErr() {
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ENGLISH);
    }

    /** A coordinate system through proj4j, with WGS84 on the other side. */
    static final class Crs {
        private static final CRSFactory FACTORY = new CRSFactory();
        private static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();
        static final String WGS84_WKT = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,"
                + "AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0],"
                + "UNIT[\"degree\",0.0174532925199433],AUTHORITY[\"EPSG\",\"4326\"]]";
        private static final Pattern AUTH = Pattern.compile("AUTHORITY\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]\\s*\\]\\s*$");
        private static final Pattern NAME = Pattern.compile("GEOGCS\\[\\s*\"([^\"]*)\"");
        private static final Pattern SPHEROID = Pattern.compile("SPHEROID\\[\\s*\"[^\"]*\"\\s*,\\s*([-0-9.eE+]+)\\s*,\\s*([-0-9.eE+]+)");
        private static final Pattern TOWGS84 = Pattern.compile("TOWGS84\\[([^\\]]*)\\]");
        private static final Pattern PROJECTION = Pattern.compile("PROJECTION\\[\\s*\"([^\"]*)\"");
        private static final Pattern PARAMETER = Pattern.compile("PARAMETER\\[\\s*\"([^\"]*)\"\\s*,\\s*([-0-9.eE+]+)\\s*\\]");

        final CoordinateReferenceSystem crs;
        final CoordinateReferenceSystem wgs84;
        final String name;
        private final CoordinateTransform toCrs;
        private final CoordinateTransform fromCrs;
        private final CoordinateTransform toGeo;
        private final CoordinateTransform fromGeo;

        private Crs(CoordinateReferenceSystem crs, String name) {
            this.crs = crs;
            this.name = name;
            this.wgs84 = FACTORY.createFromName("EPSG:4326");
            this.toCrs = TRANSFORMS.createTransform(wgs84, crs);
            this.fromCrs = TRANSFORMS.createTransform(crs, wgs84);
            CoordinateReferenceSystem geo = crs.createGeographic();
            this.toGeo = TRANSFORMS.createTransform(wgs84, geo);
            this.fromGeo = TRANSFORMS.createTransform(geo, wgs84);
        }

        static Crs fromWkt(String wkt) {
            if (wkt == null || wkt.trim().isEmpty()) {
                return new Crs(FACTORY.createFromName("EPSG:4326"), "WGS 84");
            }
            if (wkt.trim().matches("EPSG:\\d+")) {
                CoordinateReferenceSystem c = FACTORY.createFromName(wkt.trim());
                return new Crs(c, c.getDatum() == null ? wkt.trim() : c.getDatum().getName());
            }
            Matcher n = NAME.matcher(wkt);
            String name = n.find() ? n.group(1) : "";
            Matcher a = AUTH.matcher(wkt.trim());
            if (a.find()) {
                try {
                    return new Crs(FACTORY.createFromName("EPSG:" + a.group(1)), name);
                } catch (RuntimeException ignored) {
                    // falls through to the WKT's own parameters
                }
            }
            return new Crs(FACTORY.createFromParameters(name, proj4(wkt)), name);
        }

        static Crs utmFor(double lat, double lon) {
            int zone = (int) Math.floor((lon + 180) / 6) + 1;
            zone = Math.max(1, Math.min(60, zone));
            String code = (lat >= 0 ? "EPSG:326" : "EPSG:327") + String.format(Locale.ENGLISH, "%02d", zone);
            return new Crs(FACTORY.createFromName(code), "WGS 84");
        }

        /** The proj4 parameters that a WKT without an EPSG code spells out. */
        static String proj4(String wkt) {
            StringBuilder b = new StringBuilder();
            Matcher p = PROJECTION.matcher(wkt);
            if (p.find()) {
                String proj = lower(p.group(1));
                if (proj.contains("transverse_mercator")) {
                    b.append("+proj=tmerc");
                } else if (proj.contains("mercator")) {
                    b.append("+proj=merc");
                } else if (proj.contains("lambert_conformal_conic")) {
                    b.append("+proj=lcc");
                } else if (proj.contains("albers")) {
                    b.append("+proj=aea");
                } else if (proj.contains("polar_stereographic")) {
                    b.append("+proj=stere");
                } else if (proj.contains("stereographic")) {
                    b.append("+proj=sterea");
                } else {
                    throw new IllegalArgumentException("Unsupported projection " + proj);
                }
                Matcher m = PARAMETER.matcher(wkt);
                while (m.find()) {
                    String key = lower(m.group(1));
                    String value = m.group(2);
                    if (key.equals("latitude_of_origin") || key.equals("latitude_of_center")) {
                        b.append(" +lat_0=").append(value);
                        if (proj.contains("polar")) {
                            b.append(" +lat_ts=").append(value);
                        }
                    } else if (key.equals("central_meridian") || key.equals("longitude_of_center")) {
                        b.append(" +lon_0=").append(value);
                    } else if (key.equals("scale_factor")) {
                        b.append(" +k_0=").append(value);
                    } else if (key.equals("false_easting")) {
                        b.append(" +x_0=").append(value);
                    } else if (key.equals("false_northing")) {
                        b.append(" +y_0=").append(value);
                    } else if (key.equals("standard_parallel_1")) {
                        b.append(" +lat_1=").append(value);
                    } else if (key.equals("standard_parallel_2")) {
                        b.append(" +lat_2=").append(value);
                    }
                }
                if (proj.contains("polar") && !b.toString().contains("+lat_0")) {
                    b.append(" +lat_0=90");
                }
            } else {
                b.append("+proj=longlat");
            }
            Matcher s = SPHEROID.matcher(wkt);
            if (s.find()) {
                b.append(" +a=").append(s.group(1));
                double rf = Double.parseDouble(s.group(2));
                if (rf == 0) {
                    b.append(" +b=").append(s.group(1));
                } else {
                    b.append(" +b=").append(Double.parseDouble(s.group(1)) * (1 - 1 / rf));
                }
            } else {
                b.append(" +ellps=WGS84");
            }
            Matcher t = TOWGS84.matcher(wkt);
            if (t.find()) {
                b.append(" +towgs84=").append(t.group(1).replaceAll("\\s", ""));
            }
            if (p.find(0)) {
                double toMetre = 1;
                int projcsEnd = wkt.lastIndexOf("UNIT[");
                if (projcsEnd >= 0) {
                    Matcher u = Pattern.compile("UNIT\\[\\s*\"[^\"]*\"\\s*,\\s*([-0-9.eE+]+)").matcher(wkt);
                    if (u.find(projcsEnd)) {
                        toMetre = Double.parseDouble(u.group(1));
                    }
                }
                b.append(" +to_meter=").append(toMetre);
            }
            b.append(" +no_defs");
            return b.toString();
        }

        boolean projected() {
            return !crs.getProjection().isGeographic() && !"longlat".equals(crs.getProjection().getName());
        }

        /** WGS84 to {x, y} of this system (x = longitude for a geographic one), or null. */
        double[] fromWgs84(double lat, double lon) {
            return run(toCrs, lon, lat, false);
        }

        /** {x, y} of this system to WGS84 {lat, lon}, or null. */
        double[] toWgs84(double x, double y) {
            return run(fromCrs, x, y, true);
        }

        double[] toGeodetic(double lat, double lon) {
            return run(toGeo, lon, lat, true);
        }

        double[] fromGeodetic(double lat, double lon) {
            return run(fromGeo, lon, lat, true);
        }

        String geodeticName() {
            return name;
        }

        String wkt(String original) {
            return original.isEmpty() ? WGS84_WKT : original;
        }

        private static double[] run(CoordinateTransform t, double x, double y, boolean latLonOut) {
            try {
                ProjCoordinate out = new ProjCoordinate();
                t.transform(new ProjCoordinate(x, y), out);
                if (Double.isNaN(out.x) || Double.isNaN(out.y) || Double.isInfinite(out.x) || Double.isInfinite(out.y)) {
                    return null;
                }
                return latLonOut ? new double[]{out.y, out.x} : new double[]{out.x, out.y};
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}

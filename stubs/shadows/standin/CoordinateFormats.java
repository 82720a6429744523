package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native library's coordinate formatting and parsing (Georeferencing's
 * jniWgs84ToFormattedCoordinate and jniFormattedCoordinateToWgs84): the 18 CoordinateFormat
 * ordinals, in the enum's order. Latitude/longitude on the map's datum or on WGS 84, as decimal
 * degrees (5 or 6 places), degrees-minutes-seconds or degrees-minutes, signed or with hemisphere
 * letters; easting/northing in the map's projection (UTM with zone and band when the map has none);
 * MGRS (WGS 84 UTM/UPS-free grid, 1 m precision). Parsing accepts what formatting gives, with or
 * without the degree/minute/second signs, and fails on anything out of range.
 */
public final class CoordinateFormats {
    private CoordinateFormats() {
    }

    // The ordinals of Georeferencing.CoordinateFormat.
    static final int MAP_DEG_SIGNED = 0, MAP_DEG_NAMED = 1, MAP_DMS_SIGNED = 2, MAP_DMS_NAMED = 3,
            MAP_DM_NAMED = 4, MAP_DM_SIGNED = 5, WGS_DEG_SIGNED = 6, WGS_DEG_NAMED = 7, WGS_DMS_SIGNED = 8,
            WGS_DMS_NAMED = 9, WGS_DM_NAMED = 10, WGS_DM_SIGNED = 11, EASTING_NORTHING = 12, MGRS = 13,
            MAP_DEG_NAMED_6 = 14, MAP_DEG_SIGNED_6 = 15, WGS_DEG_NAMED_6 = 16, WGS_DEG_SIGNED_6 = 17;

    private enum Style { DEGREES, DMS, DM }

    /** The WGS 84 point (lat, lon) in the given format, or null when it can't be given in it. */
    public static String format(ShadowGeoreferencing.Transformer state, double lat, double lon, int format) {
        if (Double.isNaN(lat) || Double.isNaN(lon) || format < 0 || format > 17) {
            return null;
        }
        if (format == EASTING_NORTHING) {
            if (state != null && state.hasProjection()) {
                double[] ne = state.toNorthingEasting(lat, lon);
                return ne == null ? null : String.format(Locale.US, "%.0fE %.0fN", ne[1], ne[0]);
            }
            Utm utm = Utm.fromLatLon(lat, lon);
            return utm == null ? null : String.format(Locale.US, "%d%c %.0fE %.0fN", utm.zone, utm.band,
                    Math.floor(utm.easting), Math.floor(utm.northing));
        }
        if (format == MGRS) {
            return Utm.toMgrs(lat, lon);
        }
        if (isMapDatum(format)) {
            if (state == null) {
                return null;
            }
            double[] geo = state.toMapGeodetic(lat, lon);
            if (geo == null) {
                return null;
            }
            lat = geo[0];
            lon = geo[1];
        }
        return formatLatLon(lat, lon, style(format), isNamed(format), places(format));
    }

    /** Reads s in the given format into pt (WGS 84 latitude, longitude); false when it can't. */
    public static boolean parse(ShadowGeoreferencing.Transformer state, int format, String s, double[] pt) {
        if (s == null || pt == null || pt.length < 2 || format < 0 || format > 17) {
            return false;
        }
        double[] result;
        if (format == EASTING_NORTHING) {
            result = parseEastingNorthing(state, s);
        } else if (format == MGRS) {
            result = Utm.fromMgrs(s);
        } else {
            result = parseLatLon(s);
            if (result != null && isMapDatum(format)) {
                result = state == null ? null : state.fromMapGeodetic(result[0], result[1]);
            }
        }
        if (result == null || Double.isNaN(result[0]) || Double.isNaN(result[1])) {
            return false;
        }
        pt[0] = result[0];
        pt[1] = result[1];
        return true;
    }

    static boolean isMapDatum(int format) {
        return format <= MAP_DM_SIGNED || format == MAP_DEG_NAMED_6 || format == MAP_DEG_SIGNED_6;
    }

    private static boolean isNamed(int format) {
        switch (format) {
            case MAP_DEG_NAMED: case MAP_DMS_NAMED: case MAP_DM_NAMED: case WGS_DEG_NAMED: case WGS_DMS_NAMED:
            case WGS_DM_NAMED: case MAP_DEG_NAMED_6: case WGS_DEG_NAMED_6:
                return true;
            default:
                return false;
        }
    }

    private static Style style(int format) {
        switch (format) {
            case MAP_DMS_SIGNED: case MAP_DMS_NAMED: case WGS_DMS_SIGNED: case WGS_DMS_NAMED:
                return Style.DMS;
            case MAP_DM_SIGNED: case MAP_DM_NAMED: case WGS_DM_SIGNED: case WGS_DM_NAMED:
                return Style.DM;
            default:
                return Style.DEGREES;
        }
    }

    private static int places(int format) {
        return format >= MAP_DEG_NAMED_6 ? 6 : 5;
    }

    private static String formatLatLon(double lat, double lon, Style style, boolean named, int places) {
        return formatAngle(lat, style, named, places, 'N', 'S') + ", " + formatAngle(lon, style, named, places, 'E', 'W');
    }

    private static String formatAngle(double value, Style style, boolean named, int places, char positive, char negative) {
        boolean minus = value < 0;
        double abs = Math.abs(value);
        String text;
        switch (style) {
            case DMS: {
                // Rounded in hundredths of a second first, so 59.999" carries into the minute.
                long hundredths = Math.round(abs * 360000.0);
                long degrees = hundredths / 360000;
                long minutes = (hundredths / 6000) % 60;
                double seconds = (hundredths % 6000) / 100.0;
                text = String.format(Locale.US, "%d° %d' %.2f\"", degrees, minutes, seconds);
                minus = minus && hundredths != 0;
                break;
            }
            case DM: {
                long tenThousandths = Math.round(abs * 600000.0);
                long degrees = tenThousandths / 600000;
                double minutes = (tenThousandths % 600000) / 10000.0;
                text = String.format(Locale.US, "%d° %.4f'", degrees, minutes);
                minus = minus && tenThousandths != 0;
                break;
            }
            default: {
                long scale = places == 6 ? 1000000L : 100000L;
                long units = Math.round(abs * scale);
                text = String.format(Locale.US, "%." + places + "f°", units / (double) scale);
                minus = minus && units != 0;
                break;
            }
        }
        if (named) {
            return text + " " + (minus ? negative : positive);
        }
        return (minus ? "-" : "") + text;
    }

    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(?:\\.\\d+)?");
    private static final Pattern ALLOWED = Pattern.compile("[-+0-9.,;\\s°º'′’\"″”NSEWnsew]*");

    /** (lat, lon) from two angles, each as degrees, degrees-minutes or DMS, signed or named. */
    static double[] parseLatLon(String s) {
        String text = s.trim();
        if (text.isEmpty() || !ALLOWED.matcher(text).matches()) {
            return null;
        }
        List<String> parts = splitPair(text.toUpperCase(Locale.US));
        if (parts == null) {
            return null;
        }
        Angle first = Angle.parse(parts.get(0));
        Angle second = Angle.parse(parts.get(1));
        if (first == null || second == null) {
            return null;
        }
        // Hemisphere letters say which is which; without them latitude comes first.
        Angle latAngle = first;
        Angle lonAngle = second;
        if (first.axis == 'E' || second.axis == 'N') {
            latAngle = second;
            lonAngle = first;
        }
        if (latAngle.axis == 'E' || lonAngle.axis == 'N') {
            return null;
        }
        if (Math.abs(latAngle.value) > 90 || Math.abs(lonAngle.value) > 180) {
            return null;
        }
        return new double[] { latAngle.value, lonAngle.value };
    }

    /** The two halves of a coordinate pair: split at a comma or semicolon, after a hemisphere letter, or in the middle of its numbers. */
    private static List<String> splitPair(String text) {
        String[] bySeparator = text.split("[,;]");
        List<String> parts = new ArrayList<>();
        if (bySeparator.length == 2) {
            parts.add(bySeparator[0]);
            parts.add(bySeparator[1]);
            return parts;
        }
        if (bySeparator.length != 1) {
            return null;
        }
        Matcher letter = Pattern.compile("[NSEW]").matcher(text);
        if (letter.find()) {
            int end = letter.end();
            // A letter in front of the first angle ("S 33° ...") belongs to it; split at the next one.
            if (text.substring(0, letter.start()).trim().isEmpty() && letter.find()) {
                end = letter.start();
            }
            parts.add(text.substring(0, end));
            parts.add(text.substring(end));
            return parts.get(1).trim().isEmpty() ? null : parts;
        }
        Matcher number = NUMBER.matcher(text);
        List<int[]> spans = new ArrayList<>();
        while (number.find()) {
            spans.add(new int[] { number.start(), number.end() });
        }
        if (spans.size() < 2 || spans.size() % 2 != 0) {
            return null;
        }
        int cut = spans.get(spans.size() / 2)[0];
        parts.add(text.substring(0, cut));
        parts.add(text.substring(cut));
        return parts;
    }

    private static final class Angle {
        final double value;
        final char axis; // 'N' (latitude), 'E' (longitude) or 0 (unnamed)

        Angle(double value, char axis) {
            this.value = value;
            this.axis = axis;
        }

        static Angle parse(String part) {
            Matcher number = NUMBER.matcher(part);
            List<String> numbers = new ArrayList<>();
            while (number.find()) {
                numbers.add(number.group());
            }
            if (numbers.isEmpty() || numbers.size() > 3) {
                return null;
            }
            Matcher letters = Pattern.compile("[NSEW]").matcher(part);
            char letter = 0;
            while (letters.find()) {
                if (letter != 0) {
                    return null;
                }
                letter = letters.group().charAt(0);
            }
            boolean minus = numbers.get(0).startsWith("-");
            // A minus sign belongs to the first number, written against it.
            if (part.indexOf('-') != part.lastIndexOf('-') || (part.indexOf('-') >= 0 && !minus)) {
                return null;
            }
            double value = Math.abs(Double.parseDouble(numbers.get(0)));
            for (int i = 1; i < numbers.size(); i++) {
                String n = numbers.get(i);
                double v = Double.parseDouble(n);
                // Only the last part may have a fraction, and minutes and seconds stay below 60.
                if (n.startsWith("-") || n.startsWith("+") || v >= 60
                        || numbers.get(i - 1).contains(".")) {
                    return null;
                }
                value += v / (i == 1 ? 60.0 : 3600.0);
            }
            if (letter != 0 && minus) {
                return null;
            }
            if (letter == 'S' || letter == 'W') {
                minus = true;
            }
            char axis = letter == 'N' || letter == 'S' ? 'N' : letter == 'E' || letter == 'W' ? 'E' : 0;
            return new Angle(minus ? -value : value, axis);
        }
    }

    private static final Pattern EN = Pattern.compile(
            "\\s*(?:(\\d{1,2})\\s*([C-HJ-NP-Xc-hj-np-x])\\s+)?(-?\\d+(?:\\.\\d+)?)\\s*([EeNn])?[\\s,;]+(-?\\d+(?:\\.\\d+)?)\\s*([EeNn])?\\s*");

    /** "easting E northing N" in the map's projection, or with a UTM zone and band in front when it has none. */
    private static double[] parseEastingNorthing(ShadowGeoreferencing.Transformer state, String s) {
        Matcher m = EN.matcher(s);
        if (!m.matches()) {
            return null;
        }
        double a = Double.parseDouble(m.group(3));
        double b = Double.parseDouble(m.group(5));
        String firstLetter = m.group(4) == null ? "E" : m.group(4).toUpperCase(Locale.US);
        String secondLetter = m.group(6) == null ? "N" : m.group(6).toUpperCase(Locale.US);
        if (firstLetter.equals(secondLetter)) {
            return null;
        }
        double easting = firstLetter.equals("E") ? a : b;
        double northing = firstLetter.equals("E") ? b : a;
        if (m.group(1) != null) {
            int zone = Integer.parseInt(m.group(1));
            char band = Character.toUpperCase(m.group(2).charAt(0));
            return Utm.toLatLon(zone, band >= 'N', easting, northing);
        }
        if (state != null && state.hasProjection()) {
            return state.fromNorthingEasting(northing, easting);
        }
        return null;
    }

    /** UTM on WGS 84 (Krüger's series to the third order, well under a millimetre) and the MGRS grid on it. */
    static final class Utm {
        private static final double A = 6378137.0;
        private static final double F = 1 / 298.257223563;
        private static final double K0 = 0.9996;
        private static final double N = F / (2 - F);
        private static final double AA = A / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64);
        private static final double[] ALPHA = { N / 2 - 2.0 / 3 * N * N + 5.0 / 16 * N * N * N,
                13.0 / 48 * N * N - 3.0 / 5 * N * N * N, 61.0 / 240 * N * N * N };
        private static final double[] BETA = { N / 2 - 2.0 / 3 * N * N + 37.0 / 96 * N * N * N,
                1.0 / 48 * N * N + 1.0 / 15 * N * N * N, 17.0 / 480 * N * N * N };
        private static final double[] DELTA = { 2 * N - 2.0 / 3 * N * N - 2 * N * N * N,
                7.0 / 3 * N * N - 8.0 / 5 * N * N * N, 56.0 / 15 * N * N * N };
        private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
        private static final String[] COLUMNS = { "ABCDEFGH", "JKLMNPQR", "STUVWXYZ" };
        private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

        final int zone;
        final char band;
        final double easting;
        final double northing;

        private Utm(int zone, char band, double easting, double northing) {
            this.zone = zone;
            this.band = band;
            this.easting = easting;
            this.northing = northing;
        }

        /** Null outside UTM's latitudes (80° S to 84° N). */
        static Utm fromLatLon(double lat, double lon) {
            if (lat < -80 || lat > 84 || Math.abs(lon) > 180) {
                return null;
            }
            lon = lon == 180 ? -180 : lon;
            int zone = (int) Math.floor((lon + 180) / 6) + 1;
            char band = BANDS.charAt(Math.min((int) Math.floor((lat + 80) / 8), 19));
            // Norway's and Svalbard's zones.
            if (band == 'V' && zone == 31 && lon >= 3) {
                zone = 32;
            }
            if (band == 'X' && lon >= 0 && lon < 42) {
                zone = lon < 9 ? 31 : lon < 21 ? 33 : lon < 33 ? 35 : 37;
            }
            double[] en = project(lat, lon, zone);
            return new Utm(zone, band, en[0], en[1]);
        }

        private static double centralMeridian(int zone) {
            return zone * 6 - 183;
        }

        /** {easting, northing} in the zone, false northing 10 000 km south of the equator. */
        static double[] project(double lat, double lon, int zone) {
            double phi = Math.toRadians(lat);
            double lambda = Math.toRadians(lon - centralMeridian(zone));
            double e2n = 2 * Math.sqrt(N) / (1 + N);
            double t = Math.sinh(atanh(Math.sin(phi)) - e2n * atanh(e2n * Math.sin(phi)));
            double xi1 = Math.atan2(t, Math.cos(lambda));
            double eta1 = atanh(Math.sin(lambda) / Math.sqrt(1 + t * t));
            double xi = xi1;
            double eta = eta1;
            for (int j = 1; j <= 3; j++) {
                xi += ALPHA[j - 1] * Math.sin(2 * j * xi1) * Math.cosh(2 * j * eta1);
                eta += ALPHA[j - 1] * Math.cos(2 * j * xi1) * Math.sinh(2 * j * eta1);
            }
            double easting = 500000 + K0 * AA * eta;
            double northing = K0 * AA * xi + (lat < 0 ? 10000000 : 0);
            return new double[] { easting, northing };
        }

        /** {lat, lon} of a UTM point; null when it is far outside its zone. */
        static double[] toLatLon(int zone, boolean north, double easting, double northing) {
            if (zone < 1 || zone > 60 || easting < 100000 || easting > 900000
                    || northing < 0 || northing > 10000000) {
                return null;
            }
            double xi = (northing - (north ? 0 : 10000000)) / (K0 * AA);
            double eta = (easting - 500000) / (K0 * AA);
            double xi1 = xi;
            double eta1 = eta;
            for (int j = 1; j <= 3; j++) {
                xi1 -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
                eta1 -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
            }
            double chi = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
            double phi = chi;
            for (int j = 1; j <= 3; j++) {
                phi += DELTA[j - 1] * Math.sin(2 * j * chi);
            }
            double lambda = Math.atan2(Math.sinh(eta1), Math.cos(xi1));
            double lon = centralMeridian(zone) + Math.toDegrees(lambda);
            if (lon > 180) {
                lon -= 360;
            } else if (lon < -180) {
                lon += 360;
            }
            return new double[] { Math.toDegrees(phi), lon };
        }

        /** "56HLH 34368 50948": zone, band, 100 km square, easting and northing in metres within it. */
        static String toMgrs(double lat, double lon) {
            Utm utm = fromLatLon(lat, lon);
            if (utm == null) {
                return null;
            }
            long e = (long) Math.floor(utm.easting);
            long n = (long) Math.floor(utm.northing);
            int set = (utm.zone - 1) % 3;
            int column = (int) (e / 100000) - 1;
            if (column < 0 || column > 7) {
                return null;
            }
            int row = (int) ((n / 100000 + (utm.zone % 2 == 0 ? 5 : 0)) % 20);
            return String.format(Locale.US, "%d%c%c%c %05d %05d", utm.zone, utm.band,
                    COLUMNS[set].charAt(column), ROWS.charAt(row), e % 100000, n % 100000);
        }

        private static final Pattern MGRS = Pattern.compile(
                "\\s*(\\d{1,2})\\s*([C-HJ-NP-X])\\s*([A-HJ-NP-Z])([A-HJ-NP-V])\\s*(\\d*)\\s*(\\d*)\\s*");

        /** {lat, lon} of the south-west corner of an MGRS square given to 1 to 5 digits a side. */
        static double[] fromMgrs(String s) {
            Matcher m = MGRS.matcher(s.toUpperCase(Locale.US));
            if (!m.matches()) {
                return null;
            }
            int zone = Integer.parseInt(m.group(1));
            char band = m.group(2).charAt(0);
            String digits = m.group(5) + m.group(6);
            if (zone < 1 || zone > 60 || digits.length() % 2 != 0 || digits.length() > 10
                    || (!m.group(6).isEmpty() && m.group(5).length() != m.group(6).length())) {
                return null;
            }
            int half = digits.length() / 2;
            double unit = Math.pow(10, 5 - half);
            double e = half == 0 ? 0 : Long.parseLong(digits.substring(0, half)) * unit;
            double n = half == 0 ? 0 : Long.parseLong(digits.substring(half)) * unit;
            int column = COLUMNS[(zone - 1) % 3].indexOf(m.group(3).charAt(0));
            int row = ROWS.indexOf(m.group(4).charAt(0));
            if (column < 0) {
                return null;
            }
            double easting = (column + 1) * 100000 + e;
            double northing = Math.floorMod(row - (zone % 2 == 0 ? 5 : 0), 20) * 100000 + n;
            // The band's southern edge fixes which 2000 km cycle of rows is meant.
            double bandSouth = -80 + 8 * BANDS.indexOf(band);
            boolean north = band >= 'N';
            double minNorthing = Math.floor(project(bandSouth, centralMeridian(zone), zone)[1] / 100000) * 100000;
            while (northing < minNorthing) {
                northing += 2000000;
            }
            return toLatLon(zone, north, easting, northing);
        }

        private static double atanh(double x) {
            return 0.5 * Math.log((1 + x) / (1 - x));
        }
    }
}

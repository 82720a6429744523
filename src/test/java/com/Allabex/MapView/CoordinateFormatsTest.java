/*
 * Checks that the map's Georeferencing writes and reads every CoordinateFormat. Each format is
 * written from a Location and parsed back. Fixed strings are checked for the degree formats, and
 * the grid formats are checked against a UTM zone 32N projection computed separately with proj4j.
 * A second test feeds the parsers malformed or out-of-range text and expects null. A third imports
 * a map projected on ED50 and checks that the map's own grid and datum degrees differ from WGS 84.
 * Every test starts through MapViewing.startWithTestMap, and tearDown resets the static state that
 * test leaves behind.
 */
package com.Allabex.MapView;

import android.location.Location;

import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.Georeferencing.CoordinateFormat;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.Map;
import com.Allabex.TestMaps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatsTest {

    /**
     * MapViewing.reset restores the default coordinate format and clears the drawer manager and
     * TestMaps, which are static and would otherwise carry over into the next test.
     */
    @After
    public void tearDown() {
        MapViewing.reset();
    }

    /**
     * Only latitude and longitude are set, so the formats are exercised on position alone; the
     * provider string is just a label.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** Each format given and read back gives the point again, to within the format's precision (about a metre). */
    private static void assertEveryFormatRoundTrips(Georeferencing georef, Location point) {
        // The loop runs over all enum values, so a newly added format is covered with no change
        // here. The 1.5e-5 degree tolerance is about 1.7 m of latitude (1.5e-5 × 111 km), which
        // fits a format precise to about a metre.
        for (CoordinateFormat format : CoordinateFormat.values()) {
            String text = georef.formattedCoordinateFromLocation(point, format);
            Location back = georef.locationFromFormattedCoordinate(text, format);
            // Each message carries the format and its text, so a failure names the format that
            // broke and what it printed.
            assertNotNull(format + " " + text, back);
            assertEquals(format + " " + text, point.getLatitude(), back.getLatitude(), 1.5e-5);
            assertEquals(format + " " + text, point.getLongitude(), back.getLongitude(), 1.5e-5);
        }
    }

    /**
     * Projects WGS 84 (EPSG:4326) to UTM zone 32N (EPSG:32632) with proj4j rather than with the
     * code under test. ProjCoordinate takes x as longitude and y as latitude, so the arguments are
     * given lon first.
     */
    private static double[] utm32(double lat, double lon) {
        ProjCoordinate out = new ProjCoordinate();
        new CoordinateTransformFactory().createTransform(new CRSFactory().createFromName("EPSG:4326"),
                new CRSFactory().createFromName("EPSG:32632")).transform(new ProjCoordinate(lon, lat), out);
        return new double[] { out.x, out.y };
    }

    /**
     * Imports the "Grid" map and checks the round trip of every format, fixed DMS and
     * signed-degree strings, and easting/northing and MGRS strings rebuilt from the independent
     * UTM projection.
     */
    @Test
    public void everyFormatRoundTripsOnTheImportedMapAndGridFormatsMatchUtm() {
        MapViewing.startWithTestMap();
        Map map = TestMaps.importMap("Grid");
        Georeferencing georef = MapGeometry.getInstance().getGeoreferencingForMap(map);
        Location point = at(50.00731, 10.01377);

        assertEveryFormatRoundTrips(georef, point);
        // Worked DMS values: 0.00731° × 60 = 0.4386', which gives 0' and 0.4386 × 60 = 26.316",
        // shown as 26.32". Likewise 0.01377° gives 0.8262', which gives 49.572", shown as 49.57".
        assertEquals("50° 0' 26.32\" N, 10° 0' 49.57\" E", georef.formattedCoordinateFromLocation(point, CoordinateFormat.eWgs84DMSNamed));
        // Negative latitude and longitude keep their minus signs and six decimals in the signed
        // format, with no hemisphere letters.
        assertEquals("-50.007310°, -10.013770°", georef.formattedCoordinateFromLocation(at(-50.00731, -10.01377), CoordinateFormat.eWgs84DegreesSigned6PlacePrecision));
        double[] en = utm32(point.getLatitude(), point.getLongitude());
        // The expected grid text takes the floor of easting and northing, so the formatter must
        // truncate to whole metres; rounding would fail whenever the fraction is half a metre or
        // more.
        long e = (long) Math.floor(en[0]);
        long n = (long) Math.floor(en[1]);
        assertEquals(String.format("32U %dE %dN", e, n), georef.formattedCoordinateFromLocation(point, CoordinateFormat.eEastingNorthing));
        // MGRS: zone 32's column letters run J..R from 100 km easting, rows A..V from 0 northing (even zones start at F).
        String column = String.valueOf("JKLMNPQR".charAt((int) (e / 100000) - 1));
        // For a northing such as 5 540 000, (55 + 5) % 20 = 0, giving row 'A'.
        String row = String.valueOf("ABCDEFGHJKLMNPQRSTUV".charAt((int) ((n / 100000 + 5) % 20)));
        // Within the 100 km square, the easting and northing remainders are zero-padded to five
        // digits each.
        assertEquals(String.format("32U%s%s %05d %05d", column, row, e % 100000, n % 100000),
                georef.formattedCoordinateFromLocation(point, CoordinateFormat.eMGRS));
    }

    /**
     * Every string must give null for both degree formats. The cases are empty text, a word,
     * latitude over 90, longitude over 180, 61 minutes, 60 seconds, two N hemispheres, fractional
     * degrees followed by minutes, a sign together with S, a detached minus, and too many numbers.
     */
    @Test
    public void textThatIsNoCoordinateOrOutOfRangeGivesNoLocation() {
        MapViewing.startWithTestMap();
        Georeferencing georef = MapGeometry.getInstance().getGeoreferencingForMap(TestMaps.importMap("Grid"));
        String[] degrees = { "", "north", "91, 10", "50, 181", "50° 61' N, 10° E", "50° 10' 60\" N, 10° E",
                "50 N, 10 N", "50.5° 10' N, 10° E", "-50° S, 10° E", "- 50, 10", "50, 10, 20, 30, 40, 50, 60" };
        for (String text : degrees) {
            assertNull(text, georef.locationFromFormattedCoordinate(text, CoordinateFormat.eWgs84DMSNamed));
            assertNull(text, georef.locationFromFormattedCoordinate(text, CoordinateFormat.eMapGeodeticDegreesSigned));
        }
        // Easting/northing rejects an easting of 50 000 m, two eastings and no northing, zone 61,
        // and text with no zone.
        for (String text : new String[] { "32U 50000E 5540000N", "32U 570000E 570000E", "61U 570000E 5540000N", "570000 5540000" }) {
            assertNull(text, georef.locationFromFormattedCoordinate(text, CoordinateFormat.eEastingNorthing));
        }
        // Zone 32's columns are J..R, rows skip I and O, and both halves need as many digits.
        for (String text : new String[] { "32UAA 12345 12345", "32UNW 12345 12345", "32UNA 1234 123", "32 NA 12345 12345", "NA 12345 12345" }) {
            assertNull(text, georef.locationFromFormattedCoordinate(text, CoordinateFormat.eMGRS));
        }
        // Null text gives null rather than throwing.
        assertNull(georef.locationFromFormattedCoordinate(null, CoordinateFormat.eWgs84DegreesSigned));
    }

    /**
     * Builds an image map with an ED50 / UTM 32N projection and checks that its easting/northing
     * is in the map's own grid. It then checks that reading its ED50 degrees as WGS 84 ones lands
     * away from the point.
     */
    @Test
    public void projectedMapOnAnotherDatumGivesItsOwnDegreesAndEastingNorthing() throws Exception {
        MapViewing.startWithTestMap();
        // The .ref file is written beside the PNG under the same base name "Ed50" in a fresh
        // temporary folder before the import reads them.
        File folder = Files.createTempDirectory("ed50").toFile();
        File png = TestMaps.writeGeoreferencedPng(folder, "Ed50", TestMaps.WIDTH, TestMaps.HEIGHT, 0, 1, 1, 0);
        try (PrintWriter w = new PrintWriter(new File(folder, "Ed50.ref"), "UTF-8")) {
            // WKT for ED50 / UTM zone 32N. Its TOWGS84 parameters give the datum shift that the
            // last assertion relies on.
            w.println("PROJCS[\"ED50 / UTM zone 32N\",GEOGCS[\"ED50\",DATUM[\"European_Datum_1950\",SPHEROID[\"International 1924\",6378388,297],"
                    + "TOWGS84[-87,-98,-121,0,0,0,0]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],"
                    + "PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",9],"
                    + "PARAMETER[\"scale_factor\",0.9996],PARAMETER[\"false_easting\",500000],PARAMETER[\"false_northing\",0],UNIT[\"metre\",1]]");
            // Read here as corner easting 571000, rising 10 m per pixel across, and corner
            // northing 5541000, falling 10 m per pixel down. Pixel (100, 50) then gives 571000 +
            // 1000 = 572000 and 5541000 − 500 = 5540500, as asserted below.
            w.println("571000,10,0,5541000,0,-10");
            // The image size line, matching the PNG written above.
            w.println(TestMaps.WIDTH + "," + TestMaps.HEIGHT);
        }
        Map map = TestMaps.importFile(png);
        Georeferencing georef = MapGeometry.getInstance().getGeoreferencingForMap(map);
        Location point = georef.convertMapPointToLocation(new com.Allabex.Location.MapPoint(200, 100));

        assertEveryFormatRoundTrips(georef, point);
        // The map's own grid: map point (200, 100) is image pixel (100, 50), 1000 m east and 500 m south of its corner.
        assertEquals("572000E 5540500N", georef.formattedCoordinateFromLocation(point, CoordinateFormat.eEastingNorthing));
        // Writes the point in the map's ED50 degrees, then parses that text as WGS 84 degrees, so
        // the result is off from the point by the datum shift.
        Location onMapDatum = georef.locationFromFormattedCoordinate(
                georef.formattedCoordinateFromLocation(point, CoordinateFormat.eMapGeodeticDegreesSigned6PlacePrecision),
                CoordinateFormat.eWgs84DegreesSigned6PlacePrecision);
        // ED50 degrees lie some 100 m from WGS 84 ones here.
        double shift = onMapDatum.distanceTo(point);
        // A tolerance of 100 around 150 accepts any shift from 50 m to 250 m.
        assertEquals(150, shift, 100);
    }
}

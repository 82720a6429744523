/*
 * Checks exporting layers through the export screen and reading the result back in, for KML, CSV
 * and GPX. Each test starts the app with a map, fills a layer through the import screen, exports
 * with Layers.exportThroughScreen into a new temporary folder, then reads the file as UTF-8 text
 * or imports it into a second map. Layers.describe turns a layer into a sorted map from feature
 * name to description, type and attribute values, so two layers can be compared as whole strings.
 * The last test gives a map a UTM spatial reference and checks that CSV coordinates follow it,
 * while an export of all layers stays in latitude and longitude.
 */
package com.Allabex.ImportExport;

import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.ExporterOptions;
import com.Allabex.Model.Map;
import com.Allabex.Model.PlacemarkFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExportFeaturesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void kmlExportOfAMapsLayerReadsBackToTheSameFeaturesAndAttributes() throws Exception {
        Map map = Layers.startAppWithMap();
        Layers.importThroughPicker(Layers.openImport(map).get(), Layers.write(temp.getRoot(), "trails.kml", ImportFeaturesTest.KML));
        // The original layer is described before exporting, so the comparison after re-import
        // covers names, descriptions, types and attribute values together.
        TreeMap<String, String> original = Layers.describe(Layers.onlyLayerOf(map));

        File exported = Layers.exportThroughScreen(map, ExporterOptions.EExportedFileType.eKmlFormat, temp.newFolder());

        Map other = new Map();
        other.title = "Second map";
        // The second map is stored before the import, since the import screen is opened for a
        // stored map.
        other = DatabaseHelper.create(other);
        // the KML copied into the folder is on the recent list, from which it is imported again
        Layers.importFromRecentList(Layers.openImport(other).get(), exported);
        PlacemarkFolder copy = Layers.onlyLayerOf(other);
        assertEquals("Trails", copy.title);
        // Equal descriptions mean the KML round trip lost no feature, type or attribute value.
        assertEquals(original, Layers.describe(copy));
    }

    @Test
    public void csvExportQuotesCommasAndReadsBackTheSameValues() throws Exception {
        Map map = Layers.startAppWithMap();
        // The first row has commas inside quoted fields and a doubled quote, so it reads as three
        // values Hut, upper, beds, 12 and Club "Alpina"; the second row leaves description and
        // owner empty.
        File csv = Layers.write(temp.getRoot(), "huts.csv",
                "name,description,latitude,longitude,owner\n"
                        + "\"Hut, upper\",\"beds, 12\",47.3,8.6,\"Club \"\"Alpina\"\"\"\n"
                        + "Shelter,,47.31,8.61,\n");
        // the screen's sources all end in importFromUri (the picker and documents take only KML/KMZ)
        ImportFeatureActivity activity = Layers.openImport(map).get();
        activity.importFromUri(android.net.Uri.fromFile(csv));
        Layers.waitForJobs();
        PlacemarkFolder layer = Layers.onlyLayerOf(map);
        TreeMap<String, String> read = Layers.describe(layer);
        // Columns beyond name, description and coordinates become attributes, here owner, and the
        // empty fields read back as empty strings rather than going missing.
        assertEquals("{Hut, upper=beds, 12|ePlacemark|owner=Club \"Alpina\", Shelter=|ePlacemark|owner=}", read.toString());

        File exported = Layers.exportThroughScreen(map, ExporterOptions.EExportedFileType.eCsvFormat, temp.newFolder());
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        // The exported file has to put the values with commas back in quotes, or they would split
        // into extra columns on reading.
        assertTrue(text, text.contains("\"Hut, upper\",\"beds, 12\",47.3,8.6,"));

        Map other = DatabaseHelper.create(new Map());
        Layers.openImport(other).get().importFromUri(android.net.Uri.fromFile(exported));
        Layers.waitForJobs();
        // Importing the exported CSV into a fresh map gives the same description, so quoting and
        // empty fields survive the round trip.
        assertEquals(read, Layers.describe(Layers.onlyLayerOf(other)));
    }

    @Test
    public void gpxExportLeavesOutAreasAndCsvExportLeavesOutLinesAndAreas() throws Exception {
        Map map = Layers.startAppWithMap();
        // the trails layer with a second placemark and an area
        Layers.importThroughPicker(Layers.openImport(map).get(), Layers.write(temp.getRoot(), "trails.kml", ImportFeaturesTest.KML.replace("</Document>",
                "<Placemark><name>Hut</name><Point><coordinates>8.52,47.22</coordinates></Point></Placemark>\n"
                        + "<Placemark><name>Pasture</name><Polygon><outerBoundaryIs><LinearRing><coordinates>8.5,47.2 8.51,47.2 8.51,47.21 8.5,47.2"
                        + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n</Document>")));
        // Four features: Spring and Ridge path from the shared KML, plus the Hut placemark and the
        // Pasture polygon added here.
        assertEquals(4, Layers.describe(Layers.onlyLayerOf(map)).size());

        // GPX: "placemarks and lines only; areas are not exported"
        File exported = Layers.exportThroughScreen(map, ExporterOptions.EExportedFileType.eGpxFormat, temp.newFolder());
        // Layers.formatSummary holds the text the format choice showed, which warns that areas are
        // dropped.
        assertEquals("Choose the format\nGPX files hold placemarks and lines only; areas are not exported.", Layers.formatSummary.toString());
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        // The KML altitude of 410 is kept as the waypoint's elevation.
        assertTrue(text, text.contains("<wpt lat=\"47.2\" lon=\"8.5\"><ele>410</ele>"));
        // The line is written as a GPX route.
        assertTrue(text, text.contains("<rte><name>Ridge path</name>"));
        // No mention of the polygon's name anywhere in the file.
        assertFalse(text, text.contains("Pasture"));

        Map other = DatabaseHelper.create(new Map());
        Layers.openImport(other).get().importFromUri(android.net.Uri.fromFile(exported));
        Layers.waitForJobs();
        // a route reads back as a line
        assertEquals("{Hut=|ePlacemark|rating=|surface=, Ridge path=|eLine|rating=|surface=gravel, Spring=cold water|ePlacemark|rating=4|surface=rock}",
                Layers.describe(Layers.onlyLayerOf(other)).toString());

        // CSV: "placemarks only; lines and areas are not exported"
        String csv = read(Layers.exportThroughScreen(map, ExporterOptions.EExportedFileType.eCsvFormat, temp.newFolder()));
        // With CSV chosen, the warning names both lines and areas.
        assertEquals("Choose the format\nCSV files hold placemarks only; lines and areas are not exported.", Layers.formatSummary.toString());
        // Splitting on CRLF gives the header plus the two placemarks; String.split drops trailing
        // empty strings, so a final line break adds no fourth piece.
        assertEquals(csv, 3, csv.split("\r\n").length);
        // Latitude comes before longitude, the reverse of the KML coordinate order, and the
        // missing description stays an empty field.
        assertTrue(csv, csv.contains("\r\nSpring,cold water,47.2,8.5,") && csv.contains("\r\nHut,,47.22,8.52,"));
    }

    @Test
    public void csvWithTheMapsSpatialReferenceGivesNorthingAndEastingAndExportAllStaysInWgs84() throws Exception {
        Layers.startAppWithMap();
        // a map in UTM zone 32N (its .ref names the EPSG code; 10 m pixels)
        File png = com.Allabex.TestMaps.writeGeoreferencedPng(temp.newFolder(), "Utm", 200, 100, 8.99, 50.01, 9.02, 50.0);
        Files.write(new File(png.getParentFile(), "Utm.ref").toPath(),
                "EPSG:32632\n500000,10,0,5540000,0,-10\n200,100\n".getBytes(StandardCharsets.UTF_8));
        Map map = com.Allabex.TestMaps.importFile(png);
        Layers.importThroughPicker(Layers.openImport(map).get(), Layers.write(temp.getRoot(), "well.kml",
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Wells</name>"
                        + "<Placemark><name>Well</name><Point><coordinates>9,50</coordinates></Point></Placemark></Document></kml>"));

        // eMapDefault asks for the map's own spatial reference instead of latitude and longitude.
        String[] lines = read(Layers.exportThroughScreen(map, ExporterOptions.EExportedFileType.eCsvFormat,
                ESpatialReference.eMapDefault, temp.newFolder())).split("\r\n");
        // With a projected reference the coordinate columns become Northing and Easting, and a WKT
        // column is added.
        assertEquals("Name,Description,Northing,Easting,WKT", lines[0]);
        String[] well = lines[1].split(",");
        // on the zone's central meridian: easting 500 km, northing the meridian arc to 50 N times 0.9996
        assertEquals(5538630.7, Double.parseDouble(well[2]), 0.5);
        // 9 degrees east is the central meridian of UTM zone 32, so the easting is the false
        // easting of 500000 m, checked to within a centimetre.
        assertEquals(500000, Double.parseDouble(well[3]), 0.01);
        // The WKT geometry uses the projected coordinates too, not degrees.
        assertTrue(well[4], well[4].startsWith("POINT (500000"));

        // without a map (all layers) the export is in WGS84, whatever the list says
        String all = read(Layers.exportThroughScreen(null, ExporterOptions.EExportedFileType.eCsvFormat,
                ESpatialReference.eMapDefault, temp.newFolder()));
        // A null map means all layers, and then the header goes back to Latitude and Longitude
        // even though eMapDefault was asked for.
        assertTrue(all, all.startsWith("Name,Description,Latitude,Longitude,WKT"));
        // The coordinate columns read latitude then longitude, while the WKT point lists longitude
        // first, as WKT does.
        assertTrue(all, all.contains("Well,,50,9,POINT (9 50)"));
    }

    /**
     * Reads the whole file and decodes it as UTF-8, so lines can be compared as text.
     */
    private static String read(File file) throws java.io.IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

/*
 * Checks the ways features come into a map through ImportFeatureActivity: a KML picked from the
 * device, a KMZ with packed icons, a KML downloaded from a local web server, a schema-only import
 * and a symbols-only import. Each test starts the app with a map, feeds a file through
 * Layers.importThroughPicker or a preference listener, waits for the import jobs, then inspects
 * the stored layer, its features, attributes, icons or symbol sets. The KML constant is also used
 * by ExportFeaturesTest, so changing its features or attributes changes what those tests expect.
 * campsKmz builds a small KMZ archive in memory-made PNG bytes, used by both KMZ tests.
 */
package com.Allabex.ImportExport;

import com.Allabex.Model.Map;
import com.Allabex.Model.PlacemarkFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.Allabex.Model.Placemark;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import android.preference.Preference;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImportFeaturesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A schema t with a string surface and an int rating, a Spring point at altitude 410 with both
     * values, and a Ridge path line that sets only surface.
     */
    static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Trails</name>\n"
            + "<Schema name=\"t\" id=\"t\"><SimpleField type=\"string\" name=\"surface\"/><SimpleField type=\"int\" name=\"rating\"/></Schema>\n"
            + "<Placemark><name>Spring</name><description>cold water</description>"
            + "<ExtendedData><SchemaData schemaUrl=\"#t\"><SimpleData name=\"surface\">rock</SimpleData><SimpleData name=\"rating\">4</SimpleData></SchemaData></ExtendedData>"
            + "<Point><coordinates>8.5,47.2,410</coordinates></Point></Placemark>\n"
            + "<Placemark><name>Ridge path</name>"
            + "<ExtendedData><SchemaData schemaUrl=\"#t\"><SimpleData name=\"surface\">gravel</SimpleData></SchemaData></ExtendedData>"
            + "<LineString><coordinates>8.5,47.2 8.51,47.21 8.52,47.2</coordinates></LineString></Placemark>\n"
            + "</Document></kml>\n";

    @Test
    public void kmlPickedFromTheDeviceBecomesALayerOfTheMapWithItsFeaturesAndAttributes() throws Exception {
        Map map = Layers.startAppWithMap();
        File file = Layers.write(temp.getRoot(), "trails.kml", KML);

        Layers.importThroughPicker(Layers.openImport(map).get(), file);

        PlacemarkFolder layer = Layers.layerNamed("Trails");
        assertNotNull(layer);
        // The layer is linked to the map it was imported for, not only stored.
        assertTrue(Layers.linkedTo(layer, map));
        TreeMap<String, String> features = Layers.describe(layer);
        assertEquals(2, features.size());
        assertEquals("cold water|ePlacemark|rating=4|surface=rock", features.get("Spring"));
        // The line has no description and no rating, so both read back as empty strings in the
        // description.
        assertEquals("|eLine|rating=|surface=gravel", features.get("Ridge path"));
    }

    @Test
    public void kmzImportsItsPlacemarksWithTheIconsPackedInside() throws Exception {
        Map map = Layers.startAppWithMap();
        File kmz = campsKmz(new File(temp.getRoot(), "camps.kmz"));

        Layers.importThroughPicker(Layers.openImport(map).get(), kmz);

        PlacemarkFolder layer = Layers.onlyLayerOf(map);
        assertEquals("Camps", layer.title);
        Placemark camp = layer.getPlacemarks().get(0);
        assertEquals("Lake camp", camp.title);
        // replaceFirst strips one leading slash, so the stored URL may be relative or rooted and
        // still match.
        assertEquals("files/tent.png", camp.icon.url.replaceFirst("^/", ""));
        // The icon was unpacked from the archive to a real file.
        assertTrue(new File(camp.icon.iconFile).isFile());
    }

    @Test
    public void kmlFromAWebAddressIsDownloadedAndImported() throws Exception {
        Map map = Layers.startAppWithMap();
        // a web site of the test's own, on this machine
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = KML.getBytes("UTF-8");
        site.createContext("/data/trails.kml", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.google-earth.kml+xml");
            // The exact body length is sent as Content-Length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        try {
            ImportFeatureActivity activity = Layers.openImport(map).get();
            Preference web = Layers.preference(activity, "importPlacemarksFromWeb");
            // Calls the listener the way the preference screen would when an address is entered,
            // using the port chosen at start.
            web.getOnPreferenceChangeListener().onPreferenceChange(web, "http://127.0.0.1:" + site.getAddress().getPort() + "/data/trails.kml");
            // The download and the import both run as jobs, so the test waits for them before
            // reading the layer.
            Layers.waitForJobs();
        } finally {
            // Stopping in finally frees the port even when the import throws.
            site.stop(0);
        }
        PlacemarkFolder layer = Layers.onlyLayerOf(map);
        assertEquals("Trails", layer.title);
        assertEquals(2, Layers.describe(layer).size());
    }

    @Test
    public void schemaOnlyImportMakesTheLayerAndItsAttributesWithoutFeatures() throws Exception {
        Map map = Layers.startAppWithMap();
        ImportFeatureActivity activity = Layers.openImport(map).get();
        android.preference.CheckBoxPreference schemaOnly = (android.preference.CheckBoxPreference) Layers.preference(activity, "importSchemaOnly");
        // As on the preference screen, the box is only checked if the listener accepts the change;
        // a false return leaves it unchecked.
        if (schemaOnly.getOnPreferenceChangeListener().onPreferenceChange(schemaOnly, true)) {
            schemaOnly.setChecked(true);
        }

        Layers.importThroughPicker(activity, Layers.write(temp.getRoot(), "trails.kml", KML));

        PlacemarkFolder layer = Layers.onlyLayerOf(map);
        assertEquals("Trails", layer.title);
        assertTrue(Layers.features(layer).isEmpty());
        // Both schema fields, surface and rating, become attributes even though no feature is
        // imported.
        assertEquals(2, com.Allabex.Model.Attribute.getAttributesForFolder(layer).size());
    }

    /**
     * One blank 24 by 24 ARGB PNG is written for both icons; the placemark uses only the tent
     * style, so the fire icon is packed but referenced by no placemark.
     */
    private static File campsKmz(File kmz) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB), "png", png);
        // try-with-resources closes the zip, which writes its central directory; without that the
        // archive could not be read.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Camps</name>"
                    + "<Style id=\"tent\"><IconStyle><Icon><href>files/tent.png</href></Icon></IconStyle></Style>"
                    + "<Style id=\"fire\"><IconStyle><Icon><href>files/fire.png</href></Icon></IconStyle></Style>"
                    + "<Placemark><name>Lake camp</name><styleUrl>#tent</styleUrl><Point><coordinates>8.4,47.1</coordinates></Point></Placemark>"
                    + "</Document></kml>").getBytes("UTF-8"));
            for (String name : new String[]{"files/tent.png", "files/fire.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(png.toByteArray());
            }
        }
        return kmz;
    }

    @Test
    public void symbolsOnlyImportOfAKmzMakesASymbolSetOfItsIconsAndNoLayer() throws Exception {
        Map map = Layers.startAppWithMap();
        // IMPORT_SYMBOLS_ONLY switches the screen to build a symbol set instead of a layer.
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ImportFeatureActivity.class)
                .putExtra(ImportFeatureActivity.IMPORT_SYMBOLS_ONLY, true);
        ImportFeatureActivity activity = org.robolectric.Robolectric.buildActivity(ImportFeatureActivity.class, intent).setup().get();

        Layers.importThroughPicker(activity, campsKmz(new File(temp.getRoot(), "camps.kmz")));

        com.Allabex.Model.SymbolSet set = null;
        for (com.Allabex.Model.SymbolSet s : com.Allabex.Model.SymbolSet.getAllSets(true)) {
            // The set is found by its source ending in the archive's name; if several match, the
            // last one wins.
            if (s.sourceUri != null && s.sourceUri.endsWith("camps.kmz")) {
                set = s;
            }
        }
        assertNotNull(set);
        java.util.TreeSet<String> icons = new java.util.TreeSet<>();
        for (com.Allabex.Model.PlacemarkIcon icon : set.getIcons()) {
            icons.add(new File(icon.iconFile).getName().replaceFirst("^[0-9A-F]+_", ""));  // moved in under a content hash
        }
        // A TreeSet sorts the names, so the check does not depend on the order the icons are
        // returned in; the unused fire icon is included too.
        assertEquals("[fire.png, tent.png]", icons.toString());
        // The map has no layers, so a symbols-only import adds nothing to it.
        assertTrue(com.Allabex.Model.MapLayer.getLayersForMap(map).isEmpty());
    }
}

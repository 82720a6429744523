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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExportFeaturesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void kmlExportOfAMapsLayerReadsBackToTheSameFeaturesAndAttributes() throws Exception {
        Map map = Layers.startAppWithMap();
        Layers.importThroughPicker(Layers.openImport(map).get(), Layers.write(temp.getRoot(), "trails.kml", ImportFeaturesTest.KML));
        TreeMap<String, String> original = Layers.describe(Layers.onlyLayerOf(map));

        File exported = Layers.exportThroughScreen(map, ExporterOptions.EExportedFileType.eKmlFormat, temp.newFolder());

        Map other = new Map();
        other.title = "Second map";
        other = DatabaseHelper.create(other);
        // the KML copied into the folder is on the recent list, from which it is imported again
        Layers.importFromRecentList(Layers.openImport(other).get(), exported);
        PlacemarkFolder copy = Layers.onlyLayerOf(other);
        assertEquals("Trails", copy.title);
        assertEquals(original, Layers.describe(copy));
    }

    @Test
    public void csvExportQuotesCommasAndReadsBackTheSameValues() throws Exception {
        Map map = Layers.startAppWithMap();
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
        assertEquals("{Hut, upper=beds, 12|ePlacemark|owner=Club \"Alpina\", Shelter=|ePlacemark|owner=}", read.toString());

        File exported = Layers.exportThroughScreen(map, ExporterOptions.EExportedFileType.eCsvFormat, temp.newFolder());
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("\"Hut, upper\",\"beds, 12\",47.3,8.6,"));

        Map other = DatabaseHelper.create(new Map());
        Layers.openImport(other).get().importFromUri(android.net.Uri.fromFile(exported));
        Layers.waitForJobs();
        assertEquals(read, Layers.describe(Layers.onlyLayerOf(other)));
    }

    @Test
    public void gpxExportWritesWaypointsAndRoutesThatReadBackWithTheirAttributes() throws Exception {
        Map map = Layers.startAppWithMap();
        Layers.importThroughPicker(Layers.openImport(map).get(), Layers.write(temp.getRoot(), "trails.kml", ImportFeaturesTest.KML));

        File exported = Layers.exportThroughScreen(map, ExporterOptions.EExportedFileType.eGpxFormat, temp.newFolder());
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("<wpt lat=\"47.2\" lon=\"8.5\"><ele>410</ele>"));
        assertTrue(text, text.contains("<rte><name>Ridge path</name>"));

        Map other = DatabaseHelper.create(new Map());
        Layers.openImport(other).get().importFromUri(android.net.Uri.fromFile(exported));
        Layers.waitForJobs();
        // a route reads back as a line
        assertEquals("{Ridge path=|eLine|rating=|surface=gravel, Spring=cold water|ePlacemark|rating=4|surface=rock}",
                Layers.describe(Layers.onlyLayerOf(other)).toString());
    }
}

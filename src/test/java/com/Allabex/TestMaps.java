/*
 * Makes and imports georeferenced test maps for Robolectric tests. It draws a grid image with
 * Java2D, writes the .ref sidecar beside it, imports the image, starts the JobProcessor, and spins
 * the main looper until no import job is active. The JobProcessor and ActiveMap singletons persist
 * across tests, so tests that import call reset afterwards.
 */
package com.Allabex;

import android.net.Uri;
import android.os.Looper;

import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.Model.Map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import standin.Start;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test maps: a small PNG georeferenced by a `.ref` beside it (WGS84 degrees), imported through
 * FileImportManager.importMapFromUri and the JobProcessor, as the map list does.
 */
public final class TestMaps {

    /** Extent of the default test map, in WGS84 degrees. */
    public static final double WEST = 10.0;
    /**
     * The default extent spans 0.02 degrees of longitude by 0.01 of latitude, matching the 200 by
     * 100 pixel image, so each pixel covers 0.0001 degree in both directions.
     */
    public static final double EAST = 10.02;
    public static final double NORTH = 50.01;
    public static final double SOUTH = 50.0;
    /** Size of the default test image in pixels; the imported map is twice that (tiles). */
    public static final int WIDTH = 200;
    public static final int HEIGHT = 100;

    private TestMaps() {
    }

    /** Imports the default test map and returns it ready to view. */
    public static Map importMap() {
        return importMap("TestMap");
    }

    public static Map importMap(String name) {
        try {
            // Each call writes into a new temporary directory, so repeated imports under the same
            // name do not overwrite each other's files.
            File folder = Files.createTempDirectory("testmaps").toFile();
            File png = writeGeoreferencedPng(folder, name, WIDTH, HEIGHT, WEST, NORTH, EAST, SOUTH);
            Map map = importFile(png);
            // A map that was created but is not ready to view fails here, with its state in the
            // message.
            if (map == null || !map.isReadyToView()) {
                throw new AssertionError("Test map was not imported: " + (map == null ? "no map" : map.getState()));
            }
            return map;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes `<name>.png` (a grid pattern) and `<name>.ref` (line 1: WKT, empty for WGS84 degrees;
     * line 2: GDAL transform from pixel to degrees; line 3: "width,height").
     */
    public static File writeGeoreferencedPng(File folder, String name, int width, int height,
                                             double west, double north, double east, double south) throws IOException {
        return writeGeoreferencedImage(folder, name, "png", width, height, west, north, east, south);
    }

    /** As writeGeoreferencedPng, in the ImageIO format named by the extension ("png", "jpg", "tif"). */
    public static File writeGeoreferencedImage(File folder, String name, String extension, int width, int height,
                                               double west, double north, double east, double south) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0, 110, 0));
        // Grid lines every 20 pixels in dark green on white; a 200-pixel width gets vertical lines
        // at x = 0, 20, ..., 180.
        for (int x = 0; x < width; x += 20) {
            g.drawLine(x, 0, x, height);
        }
        for (int y = 0; y < height; y += 20) {
            g.drawLine(0, y, width, y);
        }
        g.dispose();
        File png = new File(folder, name + "." + extension);
        // ImageIO's format names differ from the extensions for jpg and tif; write returns false
        // when no writer exists, and that is raised as an IOException.
        if (!ImageIO.write(image, extension.equals("jpg") ? "jpeg" : extension.equals("tif") ? "tiff" : extension, png)) {
            throw new IOException("No ImageIO writer for " + extension);
        }
        try (PrintWriter w = new PrintWriter(new File(folder, name + ".ref"), "UTF-8")) {
            w.println("");
            // The fields are origin x, pixel width, 0, origin y, 0, negative pixel height. For the
            // defaults: 10.0, (10.02 - 10.0) / 200 = 0.0001, 0, 50.01, 0, -(50.01 - 50.0) / 100 =
            // -0.0001. Locale.ENGLISH keeps the decimal point a dot, so commas only separate
            // fields.
            w.println(String.format(Locale.ENGLISH, "%.10f,%.12f,0,%.10f,0,%.12f",
                    west, (east - west) / width, north, -(north - south) / height));
            w.println(width + "," + height);
        }
        return png;
    }

    /**
     * Imports a file through FileImportManager.importMapFromUri, adds the map to the top of the map
     * list and starts the JobProcessor as the map list does, and runs the main looper until the job has left its active states. Returns
     * the map as stored, or null when the import made none.
     */
    public static Map importFile(File file) {
        // A null result means the file made no map, and nothing is added to the list or queued.
        Map map = FileImportManager.importMapFromUri(Uri.fromFile(file), null);
        if (map == null) {
            return null;
        }
        com.Allabex.Model.MapFolder.getMapListRootFolder().addChild(map);
        JobProcessor.instance().process();
        runJobs();
        // Reloads the map by id so the caller sees the state the jobs stored, and falls back to
        // the in-memory object if no stored row is found.
        Map stored = Map.getMapById(map.mapId);
        return stored != null ? stored : map;
    }

    /** Runs the main looper until no import job is downloading, unzipping or processing. */
    public static void runJobs() {
        // Polls for up to 60 seconds of wall-clock time, idling the main looper and sleeping 10 ms
        // between rounds so that work outside the looper can progress.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!Start.importing()) {
                // One more idle after the jobs stop lets anything they posted on the way out run
                // before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns at once, possibly with jobs still
                // running.
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("Import jobs still running after 60 s");
    }

    /** Drops the JobProcessor and ActiveMap singletons (call after each test that imported). */
    public static void reset() {
        try {
            // Clears the static fields by reflection; if JobProcessor or ActiveMap lacks a field
            // of that name, the test fails with an AssertionError.
            Field f = JobProcessor.class.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
            Field a = com.Allabex.Licensing.ActiveMap.class.getDeclaredField("instance");
            a.setAccessible(true);
            a.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

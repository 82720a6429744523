/*
 * Builds georeferenced files from scratch and imports each one through TestMaps.importFile after a
 * plain start-up. One is a PDF whose page viewport carries a geospatial measure; the other is a
 * GeoTIFF in a projected system. Each test then reads the georeferencing back from the imported
 * map's reference file. It checks that known map corners land on the expected coordinates, and for
 * the PDF it also checks the tiled size.
 */
package com.Allabex.ImportMap;

import android.location.Location;

import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapPoint;
import com.Allabex.Model.Map;
import com.Allabex.TestMaps;
import com.Allabex.Utilities.Size;
import com.Allabex.Utilities.TiledMapUtils;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImportFormatsTest {

    /**
     * Resets TestMaps after every test, so maps imported by one test do not carry over to the
     * next.
     */
    @After
    public void tearDown() {
        TestMaps.reset();
    }

    /**
     * Each value is stored as a PDF real in float precision, about seven significant digits. A
     * coordinate near 100 degrees is therefore off by up to about 4e-6, well inside the 1e-4
     * tolerance the test uses.
     */
    private static COSArray numbers(double... values) {
        COSArray a = new COSArray();
        for (double v : values) {
            a.add(new COSFloat((float) v));
        }
        return a;
    }

    /** A one-page PDF whose viewport carries a geospatial measure over the whole page. */
    private static File geoPdf(File dir) throws Exception {
        File pdf = new File(dir, "Trail.pdf");
        try (PDDocument doc = new PDDocument()) {
            // A page of 200 by 100 points; the width asserted in the test is derived from these
            // numbers.
            PDPage page = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page);
            try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                // The stroked rectangle gives the page some content to render.
                c.addRect(20, 20, 160, 60);
                c.stroke();
            }
            COSDictionary gcs = new COSDictionary();
            gcs.setItem(COSName.TYPE, COSName.getPDFName("GEOGCS"));
            gcs.setItem(COSName.getPDFName("WKT"), new COSString("GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
                    + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433],AUTHORITY[\"EPSG\",\"4326\"]]"));
            COSDictionary measure = new COSDictionary();
            measure.setItem(COSName.TYPE, COSName.getPDFName("Measure"));
            measure.setItem(COSName.SUBTYPE, COSName.getPDFName("GEO"));
            // Page corners relative to the viewport, as x, y pairs from 0 to 1, in the order
            // lower-left, upper-left, upper-right, lower-right.
            measure.setItem(COSName.getPDFName("LPTS"), numbers(0, 0, 0, 1, 1, 1, 1, 0));
            // One latitude, longitude pair per corner above, in the same order, so lower-left is
            // south-west and upper-right is north-east.
            measure.setItem(COSName.getPDFName("GPTS"), numbers(TestMaps.SOUTH, TestMaps.WEST, TestMaps.NORTH, TestMaps.WEST,
                    TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH, TestMaps.EAST));
            measure.setItem(COSName.getPDFName("GCS"), gcs);
            COSDictionary vp = new COSDictionary();
            vp.setItem(COSName.TYPE, COSName.getPDFName("Viewport"));
            COSArray bbox = new COSArray();
            // The viewport covers the whole page, so the unit corners above are the page's own
            // corners.
            for (int v : new int[]{0, 0, 200, 100}) {
                bbox.add(COSInteger.get(v));
            }
            vp.setItem(COSName.BBOX, bbox);
            vp.setItem(COSName.getPDFName("Measure"), measure);
            COSArray vps = new COSArray();
            vps.add(vp);
            // The viewport array goes straight into the page dictionary under the VP key, as the
            // geospatial PDF structure places it.
            page.getCOSObject().setItem(COSName.getPDFName("VP"), vps);
            doc.save(pdf);
        }
        return pdf;
    }

    @Test
    public void geoPdfPageIsRenderedAndReferencedFromItsMeasure() throws Exception {
        Start.launch(null);
        Map map = TestMaps.importFile(geoPdf(Files.createTempDirectory("pdf").toFile()));

        assertTrue(map.isReadyToView());
        // Expected width: 200 points at 150 dpi is 200 * 150 / 72 = 416.67 pixels, which rounds to
        // 417 and doubles to 834, with 2 pixels of tolerance.
        Size size = TiledMapUtils.GetSizeOfTiledMap(map);
        // the page is 200 x 100 points, rendered at 150 dpi, and the tiles are twice that
        assertEquals(2 * Math.round(200 * 150 / 72.0), size.getWidth(), 2);
        Georeferencing geo = Georeferencing.createForFile(TiledMapUtils.GetPathToRefFile(map));
        // Map y grows downward, so the point at full width and full height is the page's
        // lower-right corner, which the measure places at SOUTH, EAST.
        Location lowerRight = geo.convertMapPointToLocation(new MapPoint(size.getWidth(), size.getHeight()));
        assertEquals(TestMaps.SOUTH, lowerRight.getLatitude(), 1e-4);
        assertEquals(TestMaps.EAST, lowerRight.getLongitude(), 1e-4);
    }

    /**
     * Wraps values in the TIFFDoubles element of the JDK TIFF plugin's native metadata format.
     * Each value is written with Double.toString, for example 500000.0.
     */
    private static String doubles(double... values) {
        StringBuilder b = new StringBuilder("<TIFFDoubles>");
        for (double v : values) {
            b.append("<TIFFDouble value=\"").append(v).append("\"/>");
        }
        return b.append("</TIFFDoubles>").toString();
    }

    /** A GeoTIFF in UTM zone 33N (EPSG 32633): 10 m pixels from easting 500000, northing 5540000. */
    private static File geoTiff(File dir) throws Exception {
        // A black 100 by 50 image; only its georeferencing metadata matters.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(100, 50, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Takes the first TIFF writer; next() throws if the runtime has no TIFF plugin.
        javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("tiff").next();
        javax.imageio.metadata.IIOMetadata metadata = writer.getDefaultImageMetadata(
                new javax.imageio.ImageTypeSpecifier(image), writer.getDefaultWriteParam());
        String format = "javax_imageio_tiff_image_1.0";
        // The three fields are the GeoTIFF pixel scale (10 by 10), the tie point that joins raster
        // point 0, 0 to easting 500000 and northing 5540000, and the key directory. In the
        // directory, the fourth short of the header says that one key entry of four shorts
        // follows, and that entry's value is 32633.
        String tree = "<" + format + "><TIFFIFD>"
                + "<TIFFField number=\"33550\">" + doubles(10, 10, 0) + "</TIFFField>"
                + "<TIFFField number=\"33922\">" + doubles(0, 0, 0, 500000, 5540000, 0) + "</TIFFField>"
                + "<TIFFField number=\"34735\"><TIFFShorts>"
                + "<TIFFShort value=\"1\"/><TIFFShort value=\"1\"/><TIFFShort value=\"0\"/><TIFFShort value=\"1\"/>"
                + "<TIFFShort value=\"3072\"/><TIFFShort value=\"0\"/><TIFFShort value=\"1\"/><TIFFShort value=\"32633\"/>"
                + "</TIFFShorts></TIFFField></TIFFIFD></" + format + ">";
        // mergeTree needs a DOM node, so the XML string is parsed first. Merging adds these fields
        // to the writer's default metadata.
        org.w3c.dom.Node root = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(tree.getBytes("UTF-8"))).getDocumentElement();
        metadata.mergeTree(format, root);
        File tif = new File(dir, "Valley.tif");
        try (javax.imageio.stream.ImageOutputStream out = javax.imageio.ImageIO.createImageOutputStream(tif)) {
            writer.setOutput(out);
            writer.write(new javax.imageio.IIOImage(image, null, metadata));
        }
        return tif;
    }

    @Test
    public void geoTiffInAProjectedSystemIsReferencedThroughItsEpsgCode() throws Exception {
        Start.launch(null);
        Map map = TestMaps.importFile(geoTiff(Files.createTempDirectory("tif").toFile()));

        assertTrue(map.isReadyToView());
        Georeferencing geo = Georeferencing.createForFile(TiledMapUtils.GetPathToRefFile(map));
        // map point (0, 0) is the tie point: easting 500000 on the zone's central meridian (15 E)
        Location corner = geo.convertMapPointToLocation(new MapPoint(0, 0));
        assertEquals(15.0, corner.getLongitude(), 1e-6);
        // Only approximate, because northing 5540000 lies near 50 degrees of latitude, not exactly
        // on it.
        assertEquals(50.0, corner.getLatitude(), 0.05);
        // Round trip: converting the corner back must give the tie point to within a centimetre,
        // with ne[0] the northing and ne[1] the easting. Zone 33's central meridian is 6 * 33 -
        // 183 = 15 degrees, which the longitude check relies on.
        double[] ne = new double[2];
        assertTrue(geo.ConvertWgs84ToNorthingEasting(corner.getLatitude(), corner.getLongitude(), ne));
        assertEquals(5540000, ne[0], 0.01);
        assertEquals(500000, ne[1], 0.01);
    }
}

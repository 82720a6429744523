/*
 * Tests the QR code scanner under Robolectric with a faked back camera. Each test opens the
 * scanner from an import screen's menu, feeds the camera hand-built NV21 preview frames that hold
 * QR codes, and checks the result the scanner returns to its caller. The setup gives the device
 * the camera feature, the permission and a back camera before every test. openScannerFrom must run
 * before showToCamera or overlay, because it stores the scanner and the request that those later
 * steps read. The Dropbox test also starts DropboxServer on a temporary folder, and the teardown
 * resets the Dropbox client's statics and the sign-in result so later tests start unlinked.
 */
package com.Allabex.QrCode;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.Allabex.Folders.FolderItem;
import com.Allabex.ImportExport.ImportFeatureActivity;
import com.Allabex.ImportMap.ImportMapActivity;
import com.Allabex.ImportMap.ImportMapDropboxActivity;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Map;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.QrCode.camera.CameraSource;
import com.Allabex.QrCode.camera.CameraSourcePreview;
import com.Allabex.QrCode.camera.GraphicOverlay;
import com.Allabex.R;
import com.dropbox.core.android.AuthActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.DropboxServer;
import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanQrCodeTest {

    /**
     * Set by openScannerFrom only when the host is the map import screen; it stays null for other
     * hosts.
     */
    private ImportMapActivity importMap;
    /**
     * The request the host started. Its intent both builds the scanner and is matched when the
     * result is handed back.
     */
    private ShadowActivity.IntentForResult scan;
    /**
     * The running scanner activity, which the helpers use to reach its fragment and overlay.
     */
    private ScanQrCodeActivity scanner;

    /** A back camera and its permission. */
    @Before
    public void giveTheDeviceACamera() {
        Start.launch(null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing, so a camera source that asks for the back camera
        // finds one.
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void stopDropbox() throws Exception {
        // Reaches two private static fields by reflection: the Dropbox client is set to null and
        // the revoked token to an empty string. Left alone, they would keep a link alive into the
        // next test.
        for (String name : new String[]{"client", "revokedToken"}) {
            Field field = Class.forName("com.Allabex.ImportMap.Dropbox.DropboxClient").getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("client") ? null : "");
        }
        // Also drops any pending sign-in result and stops the server. Because this is an @After
        // method, it runs even in tests that never started the server.
        AuthActivity.result = null;
        DropboxServer.stop();
    }

    /** The import screen's QR menu opens the scanner, whose preview surface then comes up and starts the camera. */
    private void openScannerFrom(Activity host) {
        importMap = host instanceof ImportMapActivity ? (ImportMapActivity) host : null;
        // The host must handle the QR menu item, or the test fails here.
        assertTrue(shadowOf(host).clickMenuItem(R.id.import_with_qr_code));
        scan = shadowOf(host).getNextStartedActivityForResult();
        scanner = Robolectric.buildActivity(ScanQrCodeActivity.class, scan.intent).setup().get();
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) scanner.findViewById(R.id.camera_preview)).getChildAt(0);
        // The fake surface holder only records callbacks. Calling surfaceCreated on each one by
        // hand is what lets the preview open the camera source.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    private void openScannerFromImportMap() {
        openScannerFrom(Robolectric.buildActivity(ImportMapActivity.class).setup().get());
    }

    @Test
    public void aScannedMapUrlIsReturnedForImport() throws Exception {
        openScannerFromImportMap();
        showToCamera("https://maps.example.org/trail.pdf");

        // A map URL ends the scan: the scanner finishes itself with RESULT_OK.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Hands the scanner's result back to the import screen. The screen must then set its own
        // result, holding the URL in a list under MapMultipleUris.
        shadowOf(importMap).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        List<Uri> uris = shadowOf(importMap).getResultIntent().getParcelableArrayListExtra("MapMultipleUris");
        assertEquals(Arrays.asList(Uri.parse("https://maps.example.org/trail.pdf")), uris);
    }

    @Test
    public void aFrameWithoutACodeKeepsScanning() throws Exception {
        openScannerFromImportMap();
        CameraSource source = field(fragment(), "cameraSource");
        Camera camera = field(source, "camera");
        // An NV21 frame holds width × height luma bytes plus half as many chroma bytes; for
        // example, 640×480 gives 307200 + 153600 = 460800. Filling every byte with 128 gives a
        // flat grey frame with nothing to decode.
        byte[] gray = new byte[source.getPreviewSize().getWidth() * source.getPreviewSize().getHeight() * 3 / 2];
        Arrays.fill(gray, (byte) 128);
        shadowOf(camera).invokePreviewCallback(gray);

        // No barcode graphic is drawn, the scanner does not finish and there is no result: it
        // simply waits for the next frame.
        assertNull(overlay().getFirstGraphic());
        assertFalse(scanner.isFinishing());
        assertNull(shadowOf(scanner).getResultIntent());
    }

    @Test
    public void aCodeHoldingNoUrlIsNotTaken() throws Exception {
        openScannerFromImportMap();
        showToCamera("WIFI:S:Trailhead;T:WPA;P:secret;;");

        // Seen and outlined, but not a map address: the scanner stays open with no result.
        assertEquals("WIFI:S:Trailhead;T:WPA;P:secret;;", overlay().getFirstGraphic().getBarcode().rawValue);
        assertFalse(scanner.isFinishing());
        // RESULT_CANCELED is an Activity's default result code, so together with the null intent
        // this shows no result was ever set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent());
    }

    @Test
    public void aScannedDropboxPathIsImportedAsALayerOfTheMap() throws Exception {
        // The server is given a temporary folder holding Features/Waypoints.kml, copied from
        // stubs/data.
        File dropbox = Files.createTempDirectory("dropbox-test").toFile();
        new File(dropbox, "Features").mkdirs();
        Files.copy(new File("stubs/data/dropbox/Features/Waypoints.kml").toPath(), new File(dropbox, "Features/Waypoints.kml").toPath());
        DropboxServer.start(dropbox);
        // Linked once, by opening a Dropbox screen (the sign-in stand-in hands over a token).
        Robolectric.buildActivity(ImportMapDropboxActivity.class, new Intent(RuntimeEnvironment.getApplication(), ImportMapDropboxActivity.class)).setup();
        // The imported layer needs a map to belong to. create returns the stored map, whose id is
        // passed to the import screen.
        Map map = new Map();
        map.title = "QR test map";
        map = DatabaseHelper.create(map);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ImportFeatureActivity.class).putExtra("MAP_ID", map.mapId);
        ImportFeatureActivity importFeatures = Robolectric.buildActivity(ImportFeatureActivity.class, open).setup().get();

        openScannerFrom(importFeatures);
        // A dropbox: path is accepted and returned as a result, unlike the WIFI text.
        showToCamera("dropbox:/Features/Waypoints.kml");
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(importFeatures).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

        PlacemarkFolder[] layer = new PlacemarkFolder[1];
        // The import finishes asynchronously. The loop runs up to 2000 rounds, about 20 s, of
        // idling the main looper and sleeping 10 ms. It stops once a layer titled Waypoints exists
        // and has at least one placemark child; the array holds the latest matching folder.
        for (int tries = 0; tries < 2000 && (layer[0] == null || FolderChild.getChildrenForFolderOfType(layer[0].folderId, FolderItem.EFolderItemType.eFolderItemPlacemark).isEmpty()); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            for (PlacemarkFolder folder : DatabaseHelper.getAll(PlacemarkFolder.class)) {
                if ("Waypoints".equals(folder.title)) {
                    layer[0] = folder;
                }
            }
        }
        List<FolderChild> points = FolderChild.getChildrenForFolderOfType(layer[0].folderId, FolderItem.EFolderItemType.eFolderItemPlacemark);
        // Exactly one placemark must arrive, titled Trailhead.
        assertEquals(1, points.size());
        assertEquals("Trailhead", DatabaseHelper.getForId(Placemark.class, points.get(0).childItemId).title);
    }

    private GraphicOverlay<BarcodeGraphic> overlay() {
        return (GraphicOverlay<BarcodeGraphic>) scanner.findViewById(R.id.graphic_overlay);
    }

    private ScanQrCodeFragment fragment() {
        return (ScanQrCodeFragment) scanner.getFragmentManager().findFragmentById(R.id.scan_qr_code_fragment);
    }

    /** One preview frame (NV21) showing a QR code of the text, as the camera would hand it over. */
    private void showToCamera(String text) throws Exception {
        CameraSource source = field(fragment(), "cameraSource");
        Camera camera = field(source, "camera");
        int width = source.getPreviewSize().getWidth();
        int height = source.getPreviewSize().getHeight();
        // The code takes three quarters of the shorter side and is centred. For example, a 640×480
        // preview gives side 360, left 140 and top 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // Only the first width × height bytes, the luma, are written below. The chroma bytes stay
        // 128, so the frame has no colour.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels outside the code square count as light, which leaves a light border
                // around the code.
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && code.get(x - left, y - top);
                // Dark modules get luma 16 and everything else 235, giving the decoder a
                // high-contrast frame.
                nv21[y * width + x] = (byte) (dark ? 16 : 235);
            }
        }
        // Delivers the frame through the camera's preview callback, the same path a camera frame
        // takes.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}

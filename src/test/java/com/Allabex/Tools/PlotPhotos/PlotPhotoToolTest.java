/*
 * Exercises the Plot photos tool from the photo picker intent through to a placemark. Each test
 * writes a small JPEG into a temporary folder, with or without an EXIF position. pickPhoto opens
 * the test map, grants storage access and answers the GET_CONTENT request with the file's URI. The
 * tests then check the active layer's placemarks, the media item linked to a new placemark, and
 * the refusal alerts. The activity field is set by pickPhoto and shared by pickPhotoAgain and
 * layer, so pickPhoto must run first.
 */
package com.Allabex.Tools.PlotPhotos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.media.ExifInterface;

import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.MediaItem;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.TestMaps;
import com.Allabex.Tools.MapTools;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlotPhotoToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by pickPhoto; the later helpers need it.
     */
    private ViewMapActivity activity;

    @After
    public void tearDown() {
        TestMaps.reset();
    }

    @Test
    public void aPhotoWithAGpsPositionOnTheMapBecomesAPlacemarkHoldingIt() throws Exception {
        // This position lies within 0.01 by 0.02 degrees of the test map's corner, so it falls on
        // the map.
        File photo = photo("summit.jpg", 50.006, 10.012);

        pickPhoto(photo);

        List<Placemark> placemarks = layer().getPlacemarks();
        assertEquals(1, placemarks.size());
        Placemark placemark = placemarks.get(0);
        assertEquals(50.006, placemark.getWgs84Location().getLatitude(), 1e-5);
        assertEquals(10.012, placemark.getWgs84Location().getLongitude(), 1e-5);
        List<MediaItem> media = MediaItem.getMediaItemsForGeometryFeature(placemark.geometryFeatureId);
        assertEquals(1, media.size());
        assertEquals("summit.jpg", media.get(0).name);
        // The media item's URI must point at an existing file, the copy the app keeps.
        assertTrue(new File(media.get(0).GetUri().getPath()).isFile());
    }

    @Test
    public void aPhotoWithoutGpsOrOffTheMapIsRefusedAndNoPlacemarkMade() throws Exception {
        // NaN skips writing EXIF, so this photo has no GPS position at all.
        pickPhoto(photo("indoors.jpg", Double.NaN, Double.NaN));
        assertEquals(activity.getString(R.string.plot_photo_no_gps_data_message), lastAlertMessage());

        // This reuses the open activity, so the latest alert is the one for this second photo.
        pickPhotoAgain(photo("elsewhere.jpg", 48.0, 11.0));
        assertEquals(activity.getString(R.string.plot_photo_not_on_map_message), lastAlertMessage());

        // Neither refused photo may leave a placemark behind.
        assertTrue(layer().getPlacemarks().isEmpty());
    }

    /** Opens the test map, picks Plot photos and answers the photo picker with the file. */
    private void pickPhoto(File photo) {
        // the phone's shared storage, where the app keeps its copies of photos
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage state is set before the map opens, and the permission is granted once it has
        // opened.
        activity = MapTools.openTestMap();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickPhotoAgain(photo);
    }

    private void pickPhotoAgain(File photo) {
        MapTools.pick(activity, 175);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // Delivers RESULT_OK with the photo's file URI as the data, as a picker would return it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Lets the tool's queued work finish before the caller reads placemarks or alerts.
        MapTools.idle();
    }

    private PlacemarkFolder layer() {
        // Creates the active layer if the map has none, so the refusal test can read an empty
        // list.
        return PlacemarkFolder.getOrCreateActiveLayerForMap(activity.getMap());
    }

    private static String lastAlertMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A small JPEG, with its GPS position in EXIF unless the latitude is NaN. */
    private File photo(String name, double latitude, double longitude) throws Exception {
        File file = new File(folder.getRoot(), name);
        // A filled 64×48 bitmap gives the JPEG real image data.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // EXIF is written only after the JPEG exists, because ExifInterface opens the saved file.
        if (!Double.isNaN(latitude)) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setLatLong(latitude, longitude);
            exif.saveAttributes();
        }
        return file;
    }
}

/*
 * Exercises a placemark's photo list, MediaItemListActivity: taking a photo through the camera,
 * opening one in a viewer, renaming and deleting photos in their editor, and refusing a file that
 * is not an image. Photos reach the app as Robolectric results to the album or camera intents the
 * list starts, and every result is followed by Start.settle before the database is read.
 * wellWithPhotos builds the layer, the placemark and its attached photos, and openList reopens the
 * list for that placemark, so each test reads the photos as stored rather than through the
 * activity that added them. The small helpers confirm dialogs, reload items and reach the list's
 * action mode.
 */
package com.Allabex.Features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import com.Allabex.Features.Media.EditMediaItemActivity;
import com.Allabex.Features.Media.MediaItemListActivity;
import com.Allabex.Model.MediaItem;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.io.OutputStream;
import java.util.List;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void cameraWritesThePhotoThroughTheFileProviderAndItIsAttached() throws Exception {
        Placemark well = wellWithPhotos();
        // On a device the shared Pictures folder lies in the shared storage (the provider's external-path).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The camera feature is present and its permission is granted up front, so the menu item
        // goes straight to the capture intent with no permission request in between.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        MediaItemListActivity photos = openList(well).get();

        assertTrue(shadowOf(photos).clickMenuItem(R.id.take_photo_menu_item));
        // The capture intent must carry a content URI from the app's own provider authority as its
        // output, not a plain file URI.
        Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals(photos.getString(R.string.allabex_content_provider), output.getAuthority());
        // The camera app writes its picture to the URI it was handed.
        try (OutputStream out = photos.getContentResolver().openOutputStream(output)) {
            // A 64 by 48 RGB image, written as JPEG so that the stored file has bytes and a
            // thumbnail can be made from it.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // The result carries no data intent, so the attachment can only come from the file written
        // at the output URI.
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        Start.settle();

        List<MediaItem> items = MediaItem.getMediaItemsForGeometryFeature(well.geometryFeatureId);
        assertEquals(1, items.size());
        // The item's name is passed as the failure message; the name must begin with the
        // placemark's title.
        assertTrue(items.get(0).name, items.get(0).name.startsWith("North well"));
        assertTrue(new File(items.get(0).GetUri().getPath()).length() > 0);
        assertNotNull(items.get(0).getThumbnail());
        assertEquals(1, photos.getListView().getCount());
    }

    @Test
    public void aPhotoTappedInTheListOpensInAViewerAppThroughTheFileProvider() throws Exception {
        Placemark well = wellWithPhotos("a.png");
        MediaItemListActivity photos = openList(well).get();
        MediaItem item = (MediaItem) photos.getListView().getItemAtPosition(0);

        // Tapping position 0 opens the one photo added by wellWithPhotos.
        photos.getListView().performItemClick(null, 0, 0);

        Intent viewer = shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(photos.getString(R.string.allabex_content_provider), viewer.getData().getAuthority());
        // The viewer app may only read the content URI if the intent grants read permission.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = photos.getContentResolver().openInputStream(viewer.getData())) {
            // The bytes served through the provider must equal the stored file's bytes, proving
            // the URI resolves to that file.
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(item.GetUri().getPath()).toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void photosCheckedInTheListAreRenamedAndDeletedInTheirEditor() throws Exception {
        Placemark well = wellWithPhotos("a.png", "b.png", "c.png");
        ActivityController<MediaItemListActivity> screen = openList(well);
        MediaItemListActivity photos = screen.get();
        ListView list = photos.getListView();
        assertEquals(3, list.getCount());

        // Photos 0 and 1 are checked, so the editor opened from the action mode walks through
        // exactly these two.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        actionMode(photos).getMenu().performIdentifierAction(R.id.edit_media, 0);
        EditMediaItemActivity editor = FeatureTestSupport.follow(photos, EditMediaItemActivity.class).get();
        // The first and second items are taken from the list before any edit, to be reloaded from
        // the database later by their ids.
        MediaItem first = (MediaItem) list.getItemAtPosition(0);
        MediaItem second = (MediaItem) list.getItemAtPosition(1);

        ((EditText) editor.findViewById(R.id.media_item_title)).setText("Pump");
        // Next saves the first photo and moves to the second; the rename keeps the extension of
        // a.png, giving Pump.png.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.next));
        assertEquals("Pump.png", reload(first).name);
        shadowOf(editor).clickMenuItem(R.id.delete);
        yes();
        assertEquals(null, reload(second));
        // With the second photo deleted, the editor shows the first one again, still titled Pump.
        assertEquals("Pump", ((EditText) editor.findViewById(R.id.media_item_title)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.delete);
        yes();
        // Deleting the last checked photo leaves the editor nothing to show, so it finishes.
        assertTrue(editor.isFinishing());
        assertEquals(null, reload(first));

        // Back in the list, the last photo is deleted from its action mode.
        screen.pause().resume();
        assertEquals(1, list.getCount());
        list.setItemChecked(0, true);
        actionMode(photos).getMenu().performIdentifierAction(R.id.delete_media, 0);
        yes();
        assertEquals(0, MediaItem.getMediaItemsForGeometryFeature(well.geometryFeatureId).size());
    }

    @Test
    public void theCameraWaitsForItsPermissionAndAFileOfAnotherTypeIsRefused() throws Exception {
        Placemark well = wellWithPhotos();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MediaItemListActivity photos = openList(well).get();

        shadowOf(photos).clickMenuItem(R.id.take_photo_menu_item);
        // No camera permission is granted in this test, so the menu item must ask for CAMERA
        // first.
        ShadowActivity.PermissionsRequest asked = shadowOf(photos).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // no camera yet: the last activity asked for is the permission request
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(photos).peekNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The grant is delivered by hand with the request code the activity used, as the system
        // would after the user agreed.
        photos.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(photos).getNextStartedActivityForResult().intent.getAction());

        File notes = temp.newFile("notes.txt");
        shadowOf(photos).clickMenuItem(R.id.add_photo_menu_item);
        Intent album = shadowOf(photos).getNextStartedActivityForResult().intent;
        // A text file chosen from the album: the list must refuse it with the unsupported type
        // dialog and attach nothing.
        shadowOf(photos).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(photos.getString(R.string.file_type_unsupported_title), shadowOf(refused).getTitle().toString());
        assertEquals(0, MediaItem.getMediaItemsForGeometryFeature(well.geometryFeatureId).size());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        // Confirming the refusal closes the photo list.
        assertTrue(photos.isFinishing());
    }

    /**
     * Creates a Wells layer with a North well placemark and attaches one generated PNG per given
     * name; with no names it returns the bare placemark.
     */
    private Placemark wellWithPhotos(String... names) throws Exception {
        // FileProvider keeps the roots it worked out per authority for the JVM: an earlier test's folders.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Shared storage is reported as mounted before any screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        Placemark well = FeatureTestSupport.addPlacemark(root, FeatureTestSupport.rootLayer("Wells"), 46.5, 7.25, "North well");
        if (names.length > 0) {
            MediaItemListActivity photos = openList(well).get();
            // Each name becomes a 64 by 48 PNG in the temporary folder, fed to the list as an
            // album result. Start.settle runs after each one, so one photo is attached before the
            // next is added.
            for (String name : names) {
                File photo = new File(temp.getRoot(), name);
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
                shadowOf(photos).clickMenuItem(R.id.add_photo_menu_item);
                Intent album = shadowOf(photos).getNextStartedActivityForResult().intent;
                shadowOf(photos).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
                Start.settle();
            }
        }
        return well;
    }

    /**
     * setup takes the activity through create, start and resume, so its menu and list are ready
     * when this returns.
     */
    private static ActivityController<MediaItemListActivity> openList(Placemark placemark) {
        // As the editor's photo strip opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaItemListActivity.class);
        // The photo list is keyed by the placemark's geometry feature id, not by its folder.
        intent.putExtra("PLACEMARK_FEATURE_ID", placemark.geometryFeatureId);
        return Robolectric.buildActivity(MediaItemListActivity.class, intent).setup();
    }

    /**
     * Reads the item again by its id; the tests expect null once the item has been deleted.
     */
    private static MediaItem reload(MediaItem item) {
        return com.Allabex.Model.DatabaseHelper.getForId(MediaItem.class, item.mediaItemId);
    }

    /**
     * Confirms the latest dialog with its positive button and then settles pending work, as each
     * deletion in these tests needs.
     */
    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    /**
     * Reads the private actionMode field of the fragment tagged MEDIA_LIST_TAG, so its menu
     * actions can be performed directly.
     */
    private static ActionMode actionMode(MediaItemListActivity photos) {
        try {
            Object fragment = photos.getFragmentManager().findFragmentByTag("MEDIA_LIST_TAG");
            java.lang.reflect.Field field = fragment.getClass().getDeclaredField("actionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            // A missing field or fragment class change fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}

/*
 * Checks that a photo chosen from the album is attached to a placemark through the editor's photo
 * strip. The test builds a layer and placemark with FeatureTestSupport, then writes a real PNG to
 * a temporary folder. It opens the photo list from the strip's first tile and returns that file as
 * the album's result. Finally it reads the attached media items back from the database.
 */
package com.Allabex.Features;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Features.Media.MediaItemListActivity;
import com.Allabex.Model.MediaItem;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.ImageGalleryView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void photoFromTheAlbumIsAttachedToThePlacemarkUnderItsTitle() throws Exception {
        // a device with its shared storage mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Wells");
        Placemark well = FeatureTestSupport.addPlacemark(root, layer, 46.5, 7.25, "North well");
        File photo = new File(temp.getRoot(), "IMG_0001.png");
        // A real 64 by 48 PNG, so that a thumbnail can be produced from the attached file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);

        // The editor's photo strip: its first tile opens the feature's photo list.
        EditFeatureActivity editor = FeatureTestSupport.openEditor(root, well.geometryFeatureId).get();
        ImageGalleryView gallery = editor.findViewById(R.id.image_selector);
        RecyclerView strip = SelectFeatureTest.findRecycler(gallery);
        // A RecyclerView only creates its item views during layout, and nothing lays it out here,
        // so without this measure and layout at 480 by 200 pixels the view holder for position 0
        // would be null.
        strip.measure(0, 0);
        strip.layout(0, 0, 480, 200);
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tile's click starts the photo list for the feature being edited; follow picks up
        // that started activity as a built MediaItemListActivity.
        MediaItemListActivity photos = FeatureTestSupport.follow(editor, MediaItemListActivity.class).get();

        shadowOf(photos).clickMenuItem(R.id.add_photo_menu_item);
        Intent album = shadowOf(photos).getNextStartedActivityForResult().intent;
        // The album is asked for any image type through GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        assertEquals("image/*", album.getType());
        shadowOf(photos).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Start.settle();

        List<MediaItem> items = MediaItem.getMediaItemsForGeometryFeature(well.geometryFeatureId);
        assertEquals(1, items.size());
        // The attached photo is named after the placemark's title, not after the file name it came
        // from.
        assertTrue(items.get(0).name.startsWith("North well"));
        assertNotNull(items.get(0).getThumbnail());
    }
}

/*
 * Exercises the feature editor on placemarks. The tests create one from a latitude and longitude
 * passed in the intent, keep a single placemark across a recreate, and edit the description in its
 * own screen. They also delete a placemark and step through several placemarks given to one
 * editor. Each test builds a layer named Wells through FeatureTestSupport, drives
 * EditFeatureActivity through menu items, dialogs and back presses, and checks the layer's
 * placemarks in the model.
 */
package com.Allabex.Features;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Features.EditFeatureUI.EditFeatureFragment;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.UUID;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditFeatureTest {

    /** The editor for a new placemark at 46.5, 7.25 in the layer. */
    private static ActivityController<EditFeatureActivity> newPlacemarkEditor(RootViewActivity root, PlacemarkFolder layer) {
        Intent intent = new Intent(root, EditFeatureActivity.class);
        intent.putExtra(EditFeatureFragment.PLACEMARK_LOCATION_LATITUDE, 46.5);
        intent.putExtra(EditFeatureFragment.PLACEMARK_LOCATION_LONGITUDE, 7.25);
        // The map id is a new random UUID on every call; DESTINATION_LAYER is what ties the new
        // placemark to the test's layer.
        intent.putExtra(EditFeatureFragment.DESTINATION_MAP_ID, UUID.randomUUID());
        intent.putExtra(EditFeatureFragment.DESTINATION_LAYER, layer.folderId);
        return Robolectric.buildActivity(EditFeatureActivity.class, intent).setup();
    }

    @Test
    public void newPlacemarkFromLatLonIsSavedIntoTheLayer() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Wells");

        ActivityController<EditFeatureActivity> editor = newPlacemarkEditor(root, layer);
        EditFeatureActivity activity = editor.get();
        Start.settle();

        EditText title = activity.findViewById(R.id.title);
        title.setText("North well");
        // clickMenuItem returns true only when the save item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.save_button));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Placemark> placemarks = layer.getPlacemarks();
        assertEquals(1, placemarks.size());
        Placemark saved = placemarks.get(0);
        assertEquals("North well", saved.title);
        // SAVED_FEATURE_ID in the result extras carries the new placemark's geometryFeatureId;
        // both sides are compared as strings.
        assertEquals(saved.geometryFeatureId.toString(),
                shadowOf(activity).getResultIntent().getExtras().get(EditFeatureFragment.SAVED_FEATURE_ID).toString());
        assertEquals(46.5, saved.getGpsPoint().getLatitude(), 1e-9);
        assertEquals(7.25, saved.getGpsPoint().getLongitude(), 1e-9);
    }

    @Test
    public void turningTheScreenWhileANewPlacemarkIsOpenKeepsOnePlacemark() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Wells");

        ActivityController<EditFeatureActivity> editor = newPlacemarkEditor(root, layer);
        Start.settle();
        // recreate destroys and rebuilds the editor as a screen turn would; a single save
        // afterwards must still leave exactly one placemark in the layer.
        editor.recreate();
        Start.settle();
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.save_button));

        assertEquals(1, layer.getPlacemarks().size());
    }

    @Test
    public void descriptionTypedInItsScreenIsSavedAndDeleteRemovesThePlacemark() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Wells");
        Placemark well = FeatureTestSupport.addPlacemark(root, layer, 46.5, 7.25, "North well");

        EditFeatureActivity editor = FeatureTestSupport.openEditor(root, well.geometryFeatureId).get();
        editor.findViewById(R.id.description_view).performClick();
        com.Allabex.Features.EditFeatureUI.EditDescriptionActivity description =
                FeatureTestSupport.follow(editor, com.Allabex.Features.EditFeatureUI.EditDescriptionActivity.class).get();
        ((EditText) description.findViewById(R.id.description_edit_text)).setText("Hand pump, 12 m");
        description.onBackPressed();
        // The description screen's result is passed back to the editor by hand; back on the editor
        // then saves the note with the placemark.
        shadowOf(editor).receiveResult(description.getIntent(), shadowOf(description).getResultCode(), shadowOf(description).getResultIntent());
        editor.onBackPressed();
        assertEquals("Hand pump, 12 m", Placemark.getPlacemarkForId(well.geometryFeatureId).note);

        EditFeatureActivity again = FeatureTestSupport.openEditor(root, well.geometryFeatureId).get();
        // Reopening the editor shows that the saved note is loaded back into the description view.
        assertEquals("Hand pump, 12 m", ((android.widget.TextView) again.findViewById(R.id.description)).getText().toString());
        shadowOf(again).clickMenuItem(R.id.delete);
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Delete asks first; only the confirmation's positive button removes the placemark and
        // finishes the editor.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();

        assertTrue(again.isFinishing());
        // After the delete, looking up the id yields null and the layer holds no placemarks.
        assertEquals(null, Placemark.getPlacemarkForId(well.geometryFeatureId));
        assertEquals(0, layer.getPlacemarks().size());
    }

    @Test
    public void severalPlacemarksInOneEditorStepOnAfterEachDelete() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Wells");
        Placemark north = FeatureTestSupport.addPlacemark(root, layer, 46.5, 7.25, "North well");
        Placemark south = FeatureTestSupport.addPlacemark(root, layer, 46.6, 7.35, "South well");

        // No screen of the app hands the editor more than one id (the Layers tab's details needs
        // exactly one selected item), but its intent takes a list.
        EditFeatureActivity editor = FeatureTestSupport.openEditor(root, north.geometryFeatureId, south.geometryFeatureId).get();
        // With two ids the title switches to edit_placemarks, and the first id's placemark, North
        // well, is loaded.
        assertEquals(editor.getString(R.string.edit_placemarks), editor.getTitle().toString());
        EditText title = editor.findViewById(R.id.title);
        assertEquals("North well", title.getText().toString());
        shadowOf(editor).clickMenuItem(R.id.delete);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();

        // With a placemark still left, a delete keeps the editor open and loads South well into
        // the same title field; only the delete of the last one finishes the editor.
        assertFalse(editor.isFinishing());
        assertEquals("South well", title.getText().toString());
        assertEquals(1, layer.getPlacemarks().size());
        assertEquals("South well", layer.getPlacemarks().get(0).title);
        shadowOf(editor).clickMenuItem(R.id.delete);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(editor.isFinishing());
        assertEquals(0, layer.getPlacemarks().size());
    }
}

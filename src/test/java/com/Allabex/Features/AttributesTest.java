/*
 * Robolectric tests that drive a layer's field screens end to end and then read the stored rows
 * back. A field is added through the schema screen, values and pick-list entries are typed into
 * their own screens, and the kept Attribute, AttributeValue and AttributePickListValue rows are
 * checked. Each test first opens the layers tab and adds a layer named Wells through
 * FeatureTestSupport, so every screen has a folder id to work on. The two helpers hold the steps
 * several tests share. addField reads the new field back as the last entry of the layer's
 * attribute list, so it relies on new fields being appended there.
 */
package com.Allabex.Features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.Allabex.Features.Attributes.EditAttributeActivity;
import com.Allabex.Features.Attributes.EditAttributeValueActivity;
import com.Allabex.Features.Attributes.EditPickListValueActivity;
import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributePickListValue;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under RobolectricTestRunner, so activities, dialogs and toasts are shadowed and inspected
 * in the test's own process.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributesTest {

    /** The layer's schema screen: a new field, named and typed through its rows. */
    private static Attribute addField(Activity from, PlacemarkFolder layer, String name, Attribute.EAttributeType type) {
        Intent intent = new Intent(from, EditAttributeActivity.class);
        // An attribute id of -1 asks the screen for a new field, as the third test also relies on;
        // the folder id ties that field to the layer.
        intent.putExtra(EditAttributeActivity.EDIT_ATTRIBUTE_ID, -1);
        intent.putExtra(EditAttributeActivity.PLACEMARK_FOLDER_ID, layer.folderId);
        ActivityController<EditAttributeActivity> screen = Robolectric.buildActivity(EditAttributeActivity.class, intent).setup();
        EditAttributeActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.field_name)).setText(name);
        ListView rows = activity.findViewById(android.R.id.list);
        // Clicking list position 1 is what raises the type chooser, which the next line fetches as
        // the latest alert dialog.
        rows.performItemClick(null, 1, 1);
        AlertDialog typeDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The chooser's items are picked by the EAttributeType ordinal, so this helper depends on
        // the dialog listing types in enum order.
        shadowOf(typeDialog).clickOnItem(type.ordinal());
        // The field is read from the layer only after back is pressed, so this helper treats
        // leaving the screen as the save step.
        activity.onBackPressed();
        // For a refused duplicate name, this returns whatever field the screen left last in the
        // layer, which the last test checks for its default name.
        List<Attribute> attributes = layer.getAttributes();
        return attributes.get(attributes.size() - 1);
    }

    /**
     * Opens the pick-list entry screen for one attribute, types text and presses the done action,
     * then returns the screen so a caller can see whether it finished or stayed open.
     */
    private static EditPickListValueActivity typePickListValue(Activity from, Attribute attribute, String text) {
        Intent intent = new Intent(from, EditPickListValueActivity.class);
        intent.putExtra(EditPickListValueActivity.ATTRIBUTE_ID, attribute.attributeId);
        EditPickListValueActivity screen = Robolectric.buildActivity(EditPickListValueActivity.class, intent).setup().get();
        EditText field = screen.findViewById(R.id.pick_list_value);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return screen;
    }

    /**
     * A value typed for a field in the feature editor must be stored as the placemark's
     * AttributeValue once the editor is closed.
     */
    @Test
    public void fieldValueTypedOnAPlacemarkIsSavedWithIt() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Wells");
        Attribute owner = addField(root, layer, "Owner", Attribute.EAttributeType.String);
        Placemark well = FeatureTestSupport.addPlacemark(root, layer, 46.5, 7.25, "North well");

        EditFeatureActivity editor = FeatureTestSupport.openEditor(root, well.geometryFeatureId).get();
        android.support.v7.widget.RecyclerView list = editor.findViewById(R.id.attribute_list_fragment).findViewById(R.id.list);
        // The list is measured and laid out by hand at 480x800; RecyclerView creates no view
        // holders until it is laid out, so row 0 could not be found without this.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Row 0 is Owner, the only field the layer has.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        EditAttributeValueActivity valueScreen = FeatureTestSupport.follow(editor, EditAttributeValueActivity.class).get();
        ((EditText) valueScreen.findViewById(R.id.attribute_value)).setText("Commune");
        valueScreen.onBackPressed();
        // Robolectric does not deliver a finished activity's result on its own, so the value
        // screen's result code and intent are handed to the editor here.
        shadowOf(editor).receiveResult(valueScreen.getIntent(), shadowOf(valueScreen).getResultCode(), shadowOf(valueScreen).getResultIntent());
        editor.onBackPressed();

        assertTrue(editor.isFinishing());
        assertEquals("Commune", AttributeValue.getValueForFeatureAttribute(well.geometryFeatureId, owner.attributeId));
    }

    /**
     * Turning a text field into Real must rewrite the stored "2" as "2.0" with a point, even while
     * the default locale is German, whose number format uses a comma.
     */
    @Test
    public void aFieldTurnedToRealKeepsItsNumbersWithAPointInACommaLocale() {
        // The old default locale is restored in finally so the change cannot leak into later tests
        // in the same JVM.
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            RootViewActivity root = FeatureTestSupport.openLayersTab();
            FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
            PlacemarkFolder layer = FeatureTestSupport.rootLayer("Wells");
            Attribute depth = addField(root, layer, "Depth", Attribute.EAttributeType.String);
            Placemark well = FeatureTestSupport.addPlacemark(root, layer, 46.5, 7.25, "North well");
            // The new placemark already has a value row for the field, and it is set to "2"
            // directly in the store before the type change.
            AttributeValue stored = AttributeValue.getValuesForFeatureAttribute(well.geometryFeatureId, depth.attributeId).get(0);
            stored.value = "2";
            stored.update();

            Intent intent = new Intent(root, EditAttributeActivity.class);
            intent.putExtra(EditAttributeActivity.EDIT_ATTRIBUTE_ID, depth.attributeId);
            intent.putExtra(EditAttributeActivity.PLACEMARK_FOLDER_ID, layer.folderId);
            EditAttributeActivity screen = Robolectric.buildActivity(EditAttributeActivity.class, intent).setup().get();
            ((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
            // After Real is picked, the latest dialog is fetched again, and its positive button is
            // what confirms the change.
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Attribute.EAttributeType.Real.ordinal());
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // The assertion comes after Start.settle, the same call LayersTabTest makes between a
            // confirmed delete and its checks.
            standin.Start.settle();

            assertEquals("2.0", AttributeValue.getValueForFeatureAttribute(well.geometryFeatureId, depth.attributeId));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    /**
     * Recreating a screen mid-edit, as turning the device does, must leave one new field and one
     * pick-list entry, not one per activity instance.
     */
    @Test
    public void turningTheScreenWhileANewFieldOrChoiceIsOpenKeepsOneOfEach() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Wells");
        Intent newField = new Intent(root, EditAttributeActivity.class);
        newField.putExtra(EditAttributeActivity.EDIT_ATTRIBUTE_ID, -1);
        newField.putExtra(EditAttributeActivity.PLACEMARK_FOLDER_ID, layer.folderId);
        ActivityController<EditAttributeActivity> fieldScreen = Robolectric.buildActivity(EditAttributeActivity.class, newField).setup();
        // recreate destroys the new-field screen and builds it again from its saved state, before
        // back is pressed on the new instance.
        fieldScreen.recreate();
        fieldScreen.get().onBackPressed();
        // Exactly one attribute must exist here, so the rebuilt screen did not add a second field.
        assertEquals(1, layer.getAttributes().size());

        Attribute kind = layer.getAttributes().get(0);
        Intent intent = new Intent(root, EditPickListValueActivity.class);
        intent.putExtra(EditPickListValueActivity.ATTRIBUTE_ID, kind.attributeId);
        ActivityController<EditPickListValueActivity> screen = Robolectric.buildActivity(EditPickListValueActivity.class, intent).setup();

        screen.recreate();
        // The field is looked up through screen.get() after recreate, because recreate replaces
        // the activity instance.
        EditText field = screen.get().findViewById(R.id.pick_list_value);
        field.setText("Spring");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        List<AttributePickListValue> values = AttributePickListValue.getPickListValuesForAttribute(kind);
        assertEquals(1, values.size());
        assertEquals("Spring", values.get(0).value);
    }

    /**
     * One flow covers the Integer field's entry rules and then a duplicate field name, so the
     * final count depends on what each earlier attempt kept.
     */
    @Test
    public void numberFieldsRejectLettersAndDuplicateOrEmptyEntriesAreNotKept() {
        RootViewActivity root = FeatureTestSupport.openLayersTab();
        FeatureTestSupport.addLayer(root, FeatureTestSupport.layersFragment(root), "Wells");
        PlacemarkFolder layer = FeatureTestSupport.rootLayer("Wells");
        Attribute depth = addField(root, layer, "Depth", Attribute.EAttributeType.Integer);
        assertEquals("Depth", depth.name);
        assertEquals(Attribute.EAttributeType.Integer, depth.getType());

        // A letter in a number field: the screen stays, says why, and keeps nothing.
        EditPickListValueActivity letters = typePickListValue(root, depth, "abc");
        assertFalse(letters.isFinishing());
        // The expected toast is the invalid_integer_value format filled with the rejected text
        // "abc".
        assertEquals(String.format(root.getString(R.string.invalid_integer_value), "abc"), ShadowToast.getTextOfLatestToast());
        letters.onBackPressed();
        // A number is kept as the parser reads it.
        EditPickListValueActivity number = typePickListValue(root, depth, "007");
        assertTrue(number.isFinishing());
        // An emptied entry is dropped, with no error.
        ShadowToast.reset();
        EditPickListValueActivity empty = typePickListValue(root, depth, "");
        assertTrue(empty.isFinishing());
        // ShadowToast was reset just before, so a null here means the empty entry raised no toast
        // of its own.
        assertNull(ShadowToast.getLatestToast());
        List<AttributePickListValue> values = AttributePickListValue.getPickListValuesForAttribute(depth);
        assertEquals(1, values.size());
        // Three attempts leave one entry, and "007" comes back as "7", so the text was kept after
        // integer parsing.
        assertEquals("7", values.get(0).value);

        // A second field with the same name is refused and keeps its default name.
        Attribute twin = addField(root, layer, "Depth", Attribute.EAttributeType.String);
        // A duplicate name raises a dialog titled with attribute_field_name_exits_title, and the
        // field left last in the layer keeps attribute_default_name.
        assertEquals(root.getString(R.string.attribute_field_name_exits_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(root.getString(R.string.attribute_default_name), twin.name);
    }
}

/*
 * Helpers that drive the app's real screens in Robolectric tests. They start the app up to its
 * Layers tab, add layers and placemarks through the same dialogs and editor a user would, and find
 * rows, views and texts on screen. The helpers build on each other's results: openLayersTab gives
 * the main screen, layersFragment its list fragment, addLayer and addPlacemark fill the store, and
 * row, actionMode and follow then act on what is shown or started. Static state left by an earlier
 * test in the same JVM is cleared before the app starts. The list and screen helpers force a
 * fixed-size layout pass before reading views.
 */
package com.Allabex.Features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.Allabex.Features.Layers.FeatureListFragment;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.IntroductionActivity;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import standin.Start;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app's own screens for the feature and symbol tests. */
public final class FeatureTestSupport {
    private FeatureTestSupport() {
    }

    /** Starts the app, closes the first-run introduction and selects the Layers tab. */
    public static RootViewActivity openLayersTab() {
        // This must run before the app starts, so the screens created below register their
        // receivers with a fresh broadcast manager rather than one still holding an earlier test's
        // receivers.
        forgetEarlierReceivers();
        Activity intro = Start.launch(null);
        ((IntroductionActivity) intro).onIntroDoneClicked(null);
        // The main screen is the entry at index 1 of Start.started, reached only after the
        // introduction's done button has been pressed.
        return selectLayersTab((RootViewActivity) Start.started.get(1).get());
    }

    /** Selects the Layers tab of the main screen. */
    public static RootViewActivity selectLayersTab(RootViewActivity root) {
        BottomNavigationView tabs = root.findViewById(R.id.root_bottom_nav_bar);
        // The pager builds the store tab beside the Layers tab; its catalogue fetch is held back
        // here, as these tests do not use the store.
        List<Runnable> held = new ArrayList<>();
        // Every task queued through the overridden executor is only added to held, and held is
        // never run, so the work queued while the tabs are built does nothing.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            tabs.setSelectedItemId(R.id.layer_list_bottom_nav);
            Start.settle();
        } finally {
            // Placed in finally so that even a failing selection drops the override; passing null
            // leaves later tasks to the default executor.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        return root;
    }

    /**
     * LocalBroadcastManager is one static instance for the JVM: the receivers that an earlier
     * test's screens registered (they are never paused) would otherwise get this test's broadcasts.
     */
    public static void forgetEarlierReceivers() {
        try {
            // Clearing the private static mInstance means the next lookup builds a new manager
            // with no receivers; a missing field fails the test with an AssertionError instead of
            // going on with stale receivers.
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first FeatureListFragment held directly by the activity's fragment manager, so
     * child fragments are not searched; finding none fails the test.
     */
    public static FeatureListFragment layersFragment(RootViewActivity root) {
        for (Fragment fragment : root.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FeatureListFragment) {
                return (FeatureListFragment) fragment;
            }
        }
        throw new AssertionError("no Layers tab");
    }

    /** The Layers tab's add button, its name dialog and OK. */
    public static void addLayer(Activity host, Fragment layers, String name) {
        layers.onOptionsItemSelected(new RoboMenuItem(R.id.add_layer));
        // This relies on the add button having opened the newest alert dialog; the first EditText
        // in its view, found depth first, takes the name.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findEditText(shadowOf(dialog).getView());
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    /** A new placemark through the editor (its save button), as the map's add-placemark tool opens it. */
    public static com.Allabex.Model.Placemark addPlacemark(Activity from, PlacemarkFolder layer, double lat, double lon, String title) {
        android.content.Intent intent = new android.content.Intent(from, com.Allabex.Features.EditFeatureUI.EditFeatureActivity.class);
        intent.putExtra(com.Allabex.Features.EditFeatureUI.EditFeatureFragment.PLACEMARK_LOCATION_LATITUDE, lat);
        intent.putExtra(com.Allabex.Features.EditFeatureUI.EditFeatureFragment.PLACEMARK_LOCATION_LONGITUDE, lon);
        // A fresh random id is passed as the destination map, while the placemark is placed in the
        // given layer.
        intent.putExtra(com.Allabex.Features.EditFeatureUI.EditFeatureFragment.DESTINATION_MAP_ID, java.util.UUID.randomUUID());
        intent.putExtra(com.Allabex.Features.EditFeatureUI.EditFeatureFragment.DESTINATION_LAYER, layer.folderId);
        Activity editor = org.robolectric.Robolectric.buildActivity(com.Allabex.Features.EditFeatureUI.EditFeatureActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText(title);
        shadowOf(editor).clickMenuItem(R.id.save_button);
        // Saving leaves the new feature's id in the editor's result intent. It must be a UUID, and
        // the placemark is read back from the store by that id, so the caller gets the saved
        // object.
        Object id = shadowOf(editor).getResultIntent().getExtras().get(com.Allabex.Features.EditFeatureUI.EditFeatureFragment.SAVED_FEATURE_ID);
        return com.Allabex.Model.Placemark.getPlacemarkForId((java.util.UUID) id);
    }

    /** Opens existing features in the editor, as the Layers tab does on a tap. */
    public static org.robolectric.android.controller.ActivityController<com.Allabex.Features.EditFeatureUI.EditFeatureActivity> openEditor(Activity from, java.util.UUID... ids) {
        // Unlike the editor opened in FeatureLocationTest, no map id is passed here; an empty ids
        // array gives an empty list. The controller is returned after setup, so callers can call
        // get() or drive its lifecycle further.
        android.content.Intent intent = new android.content.Intent(from, com.Allabex.Features.EditFeatureUI.EditFeatureActivity.class);
        ArrayList<String> list = new ArrayList<>();
        for (java.util.UUID id : ids) {
            list.add(id.toString());
        }
        intent.putExtra(com.Allabex.Features.EditFeatureUI.EditFeatureFragment.FEATURE_ID_TAG_LIST, list);
        return org.robolectric.Robolectric.buildActivity(com.Allabex.Features.EditFeatureUI.EditFeatureActivity.class, intent).setup();
    }

    /** Starts the activity that the given one asked for last, with that intent. */
    public static <T extends Activity> org.robolectric.android.controller.ActivityController<T> follow(Activity from, Class<T> expected) {
        // Takes and so removes the start request Robolectric recorded for from. A null request or
        // one for another class fails with both names in the message, so calling follow alone also
        // asserts which screen was asked for.
        android.content.Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return org.robolectric.Robolectric.buildActivity(expected, next).setup();
    }

    /** The row (item view) of a list that shows the given text, after a layout pass. */
    public static View row(android.support.v7.widget.RecyclerView list, String text) {
        // An exact 480 by 8000 pixel pass makes the RecyclerView bind as many rows as fit that
        // height. Only bound rows are children, so a row that does not fit is reported as missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // A row matches when one of its visible texts equals text exactly, as List.contains
            // uses equals, not a substring test.
            if (Start.visibleTexts(child).contains(text)) {
                return child;
            }
        }
        throw new AssertionError("no row " + text + " in " + Start.visibleTexts(list));
    }

    /** The texts of all rows of a list, after a layout pass. */
    public static List<String> textsOfRows(android.support.v7.widget.RecyclerView list) {
        // This uses the same 480 by 8000 pass as row, so the returned texts cover only the rows
        // bound by that layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return Start.visibleTexts(list);
    }

    /** The Layers tab's action mode (started by a long press) and its menu. */
    public static android.view.ActionMode actionMode(FeatureListFragment layers) {
        try {
            // The action mode is held in a private field of the fragment, so it is read by
            // reflection; a missing field fails the test.
            java.lang.reflect.Field field = FeatureListFragment.class.getDeclaredField("actionMode");
            field.setAccessible(true);
            return (android.view.ActionMode) field.get(layers);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns null when no root layer has this title; with duplicate titles, the first layer
     * returned by getAllRootLayers wins.
     */
    public static PlacemarkFolder rootLayer(String title) {
        for (PlacemarkFolder layer : PlacemarkFolder.getAllRootLayers()) {
            if (title.equals(layer.title)) {
                return layer;
            }
        }
        return null;
    }

    public static EditText findEditText(View view) {
        return first(view, EditText.class);
    }

    /** The first view of the given type in the tree under view, depth first. */
    public static <T extends View> T first(View view, Class<T> type) {
        // This is a preorder search, so a matching view is returned before its children are looked
        // at. The result is null when the tree holds no view of the type, which findEditText
        // passes on unchanged.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts of the activity's screen after a layout pass. */
    public static List<String> texts(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The whole window is laid out at an exact 480 by 800 before its texts are collected, so
        // the result follows that screen size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return Start.visibleTexts(decor);
    }
}

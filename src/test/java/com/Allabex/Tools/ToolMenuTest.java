/*
 * Builds a map from a PNG whose .ref file is deleted right after writing, so it has no
 * georeferencing. It opens that map through the root view's viewMap intent, as the app would. It
 * then opens the tools popup and checks that all eight items are disabled. The intent captured
 * from the root activity is used to build ViewMapActivity by hand, because Robolectric only
 * records started activities.
 */
package com.Allabex.Tools;

import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.UI.IntroductionActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolMenuTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        TestMaps.reset();
    }

    @Test
    public void everyToolIsOffOnAMapWithoutGeoreferencing() throws Exception {
        // Launches the app and dismisses the introduction so the root activity exists.
        Start.launch(null);
        ((IntroductionActivity) Start.started.get(Start.started.size() - 1).get()).onIntroDoneClicked(null);
        File png = TestMaps.writeGeoreferencedPng(folder.getRoot(), "Sketch", 200, 100, 10.0, 50.01, 10.02, 50.0);
        // Removing the .ref file leaves only the image; the assertion makes sure the file was
        // really there to delete.
        assertTrue(new File(folder.getRoot(), "Sketch.ref").delete());
        Map map = TestMaps.importFile(png);
        // The map still opens for viewing without its georeferencing.
        assertTrue(map.isReadyToView());
        RootViewActivity root = (RootViewActivity) Start.started.get(1).get();
        root.viewMap(map);
        Intent intent = shadowOf(root).getNextStartedActivity();
        // Robolectric only records the started intent, so the activity is built and set up from it
        // here.
        ViewMapActivity activity = Robolectric.buildActivity(ViewMapActivity.class, intent).setup().get();

        activity.findViewById(R.id.toolsButton).performClick();

        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Each item's title is the failure message, naming any tool left enabled.
        assertEquals(8, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getTitle().toString(), menu.getItem(i).isEnabled());
        }
    }
}

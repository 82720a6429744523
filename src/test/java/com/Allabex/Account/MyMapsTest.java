/*
 * Checks the My Maps list of the account screen under Robolectric. myMapsWith launches the app
 * past the introduction, signs in, gives the account store products, and waits until the list
 * shows them. The tests then download from the list and follow the opening intent into the map
 * list activity, whose import jobs TestMaps.runJobs finishes. tearDown resets TestMaps so that
 * maps don't carry over between tests.
 */
package com.Allabex.Account;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.Map;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.UI.IntroductionActivity;

import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.NativeMapStore.Generated.UserMapItemRecord;
import com.Allabex.NativeMapStore.MyAccountFragment;
import com.Allabex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.ShadowMapStoreInterface;
import standin.Start;
import standin.StoreAccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyMapsTest {

    @After
    public void tearDown() {
        // the first run's start-up (its Getting Started import included) ends within the test
        standin.Start.finishStartUp();
        TestMaps.reset();
    }

    /** The app on the store stand-in, signed in to an account that got these store products earlier. */
    private static AccountActivity myMapsWith(int... productIds) {
        ((IntroductionActivity) Start.launch(null)).onIntroDoneClicked(null);
        Accounts.make(Accounts.EMAIL, Accounts.PASSWORD, true);
        for (int productId : productIds) {
            // Called once per product id while signed in, so the list opened below has one row per
            // id.
            AllabexMaps.getMapStoreInterface().GetDownloadResult(productId, "device", "", "", "", "", "");
        }
        AccountActivity account = Accounts.open((String) null);
        RecyclerView list = account.findViewById(R.id.user_maps_list);
        // Waits for the background load; the count must equal the number of ids.
        Accounts.until(() -> list.getAdapter().getItemCount() == productIds.length);
        return account;
    }

    private static Map storeMap(String productId) {
        for (Map map : Map.getAllMaps()) {
            // Store maps are matched by product number as a string, so 104 is looked up as "104".
            // The method returns null when none matches.
            if (productId.equals(map.mapStoreProductNumber)) {
                return map;
            }
        }
        return null;
    }

    @Test
    public void aMapTheAccountGotIsDownloadedAgainFromMyMapsAndOpened() {
        AccountActivity account = myMapsWith(104);
        RecyclerView list = account.findViewById(R.id.user_maps_list);
        // Position 0 is the only row here.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Cedar Bay Chart", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.download_button).performClick();

        // Downloading closes the account screen and starts the map list with the map to open.
        assertTrue(account.isFinishing());
        Intent open = shadowOf(account).getNextStartedActivity();
        assertEquals(RootViewActivity.class.getName(), open.getComponent().getClassName());
        // the map list (single task) takes the intent and runs the import
        Start.started.get(1).newIntent(open).pause().resume();
        // The import runs as jobs and is finished here.
        TestMaps.runJobs();
        Map map = storeMap("104");
        // The intent names the imported map by its id.
        assertEquals(map.mapId, open.getSerializableExtra("MAP_ID"));
        assertTrue(map.isReadyToView());
    }

    @Test
    public void selectingAllMapsDownloadsEachAgainAndOpensTheLast() throws ReflectiveOperationException {
        AccountActivity account = myMapsWith(102, 104);
        RecyclerView list = account.findViewById(R.id.user_maps_list);
        // A long click starts the action mode that holds the selection menu.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        MyAccountFragment mine = Accounts.shown(account);
        // actionMode is private, so it is read by reflection.
        Field mode = MyAccountFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        Menu actions = ((ActionMode) mode.get(mine)).getMenu();
        actions.performIdentifierAction(R.id.selectAll, 0);
        actions.performIdentifierAction(R.id.download, 0);
        // Waits until the account screen finishes.
        Accounts.until(account::isFinishing);

        Intent open = shadowOf(account).getNextStartedActivity();
        Start.started.get(1).newIntent(open).pause().resume();
        TestMaps.runJobs();
        assertTrue(storeMap("102").isReadyToView());
        assertTrue(storeMap("104").isReadyToView());
        // The opening intent names the last selected map, product 104.
        assertEquals(storeMap("104").mapId, open.getSerializableExtra("MAP_ID"));
    }

    private static void scrollToEnd(RecyclerView list, int expected) {
        // A large scroll reaches the end of the list, which loads the next page.
        list.scrollBy(0, 1000000);
        Accounts.until(() -> list.getAdapter().getItemCount() == expected);
    }

    @Test
    public void myMapsLoadsTheAccountsMapsInPagesOf100AsTheListScrolls() {
        Accounts.make(Accounts.EMAIL, Accounts.PASSWORD, true);
        StoreAccounts accounts = ShadowMapStoreInterface.accounts();
        // 250 maps make three pages: 100, 100 and 50.
        for (int id = 1; id <= 250; id++) {
            accounts.recordMap(new UserMapItemRecord(null, "", null, true, "", id, null, "Map " + id, 1));
        }
        AccountActivity account = Accounts.open((String) null);
        assertTrue(Accounts.shown(account) instanceof MyAccountFragment);
        RecyclerView list = account.findViewById(R.id.user_maps_list);
        Accounts.until(() -> list.getAdapter().getItemCount() > 0);
        // Only the first page of 100 is loaded before any scroll.
        assertEquals(100, list.getAdapter().getItemCount());

        scrollToEnd(list, 200);
        assertEquals(200, list.getAdapter().getItemCount());
        scrollToEnd(list, 250);
        // The last page holds the remaining 50.
        assertEquals(250, list.getAdapter().getItemCount());
    }
}

/*
 * Robolectric tests of the map store tab and its product screens against a local StoreServer.
 * Before each test, the server is started and the app is launched past the introduction. The tests
 * then drive search, filters, product details, previews, extents, billing, updates and store
 * links. Each waits for results with until, which repeatedly settles the app. The helpers lay out
 * the screen and find list rows by text, read search-result titles, open product details, and
 * return the single imported map of a product. After each test, stopStore clears the billing
 * stub's purchases, stops the server and resets TestMaps.
 */
package com.Allabex.NativeMapStore;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.Allabex.Model.Map;
import com.android.vending.billing.IInAppBillingService;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.UI.IntroductionActivity;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.ProductUpdatesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Start;
import standin.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapStoreTest {
    /**
     * The running store. Its requests list records the paths the app asked for, which the tests
     * check.
     */
    private StoreServer server;
    private RootViewActivity root;

    @Before
    public void startApp() {
        server = StoreServer.running();
        Activity intro = Start.launch(null);
        ((IntroductionActivity) intro).onIntroDoneClicked(null);
        // The root activity is taken as the second activity started, right after the introduction.
        root = (RootViewActivity) Start.started.get(1).get();
    }

    @After
    public void stopStore() {
        IInAppBillingService.Stub.clearPurchases();
        // The next test's app starts a new server, with no requests and the catalogue's status.
        StoreServer.stop();
        TestMaps.reset();
    }

    @Test
    public void storeTabListsCategoriesAndFindsMapsByAreaAndKeyword() {
        NativeMapStoreHomeFragment home = openStoreTab();
        RecyclerView categories = home.getChildFragmentManager().findFragmentByTag("FILTER_FRAGMENT_TAG").getView().findViewById(R.id.list);
        // The category list must reach three entries and the first search three results before the
        // titles are compared.
        until(() -> categories.getAdapter().getItemCount() == 3);
        until(() -> titles(home).size() == 3);
        assertEquals("[Alder Valley Topo, Birch Ridge Trails, Cedar Bay Chart]", titles(home).toString());

        // Opens the filter panel. Ticking Nautical narrows the results to one map, and unticking
        // it restores the filter before the keyword search.
        home.getView().findViewById(R.id.filter_results_fab_item).performClick();
        Start.settle();
        ((CompoundButton) rowWith(root, "Nautical").findViewById(R.id.check_box)).performClick();
        until(() -> titles(home).size() == 1);
        assertEquals("[Cedar Bay Chart]", titles(home).toString());
        ((CompoundButton) rowWith(root, "Nautical").findViewById(R.id.check_box)).performClick();

        // A mixed-case keyword still finds the map, and the result's product id is checked to be
        // 102.
        search(home, "ALDER valley");
        until(() -> titles(home).size() == 1 && titles(home).get(0).startsWith("Alder"));
        assertEquals(102, home.listFragment.getLatestSearchResults().get(0).getProductId());
    }

    @Test
    public void aKeywordSearchWithAPositionListsTheNearestMapsFirst() {
        // Grants fine location and gives both the GPS and network providers the same current
        // last-known position. The store gets this position whichever provider it reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1);
        here.setLongitude(-4.1);
        here.setTime(System.currentTimeMillis());
        android.location.LocationManager manager = (android.location.LocationManager) root.getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, here);
        }
        NativeMapStoreHomeFragment home = openStoreTab();
        search(home, "of");
        until(() -> titles(home).size() == 3 && !titles(home).get(0).startsWith("Alder"));
        // Cedar's extent, 48.00 to 48.01 N and 4.00 to 4.02 W, is closest to the position, so it
        // comes first.
        assertEquals("[Cedar Bay Chart, Alder Valley Topo, Birch Ridge Trails]", titles(home).toString());
    }

    @Test
    public void withoutANetworkTheStatusPanelSaysSoAndNothingIsAsked() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) root.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, the status panel must show the no-network text, and no search
        // request may reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NativeMapStoreHomeFragment home = openStoreTab();
        search(home, "alder");
        Start.settle();
        Fragment status = home.getChildFragmentManager().findFragmentByTag("PROGRESS_FRAGMENT_TAG");
        assertTrue(status.isVisible());
        assertEquals(root.getString(R.string.no_network), ((TextView) status.getView().findViewById(R.id.status_text)).getText().toString());
        assertFalse(server.requests.contains("/api2/search"));
    }

    @Test
    public void freeOnlySearchForAPaidMapFindsNothing() {
        NativeMapStoreHomeFragment home = openStoreTab();
        CompoundButton freeOnly = home.getChildFragmentManager().findFragmentByTag("FILTER_FRAGMENT_TAG").getView().findViewById(R.id.free_maps_switch);
        // The free-only switch is set before toggleView, and only the two free maps are then
        // listed. Birch is the paid map, so searching for it with free-only set must give an empty
        // list and the no-maps-found text.
        freeOnly.setChecked(true);
        home.toggleView();
        until(() -> titles(home).size() == 2);
        assertEquals("[Alder Valley Topo, Cedar Bay Chart]", titles(home).toString());
        search(home, "birch");
        until(() -> titles(home).isEmpty() && rowWith(home.getActivity(), home.getString(R.string.no_maps_found)) != null);
    }

    @Test
    public void aRowReboundBeforeItsThumbnailArrivesGetsNoOtherMapsImage() {
        NativeMapStoreHomeFragment home = openStoreTab();
        until(() -> titles(home).size() == 3);
        home.toggleView();
        Start.settle();
        View alder = rowWith(root, "Alder Valley Topo");
        RecyclerView list = (RecyclerView) alder.getParent();
        RecyclerView.Adapter adapter = list.getAdapter();
        List<Runnable> queued = new ArrayList<>();
        // Queued AsyncTasks are collected in a list instead of running, so a thumbnail load can be
        // held back until the row has been bound again.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(queued::add);
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(list.getChildAdapterPosition(alder)));
        // One new holder is bound to Alder and then to Birch, which queues two loads.
        adapter.bindViewHolder(row, list.getChildAdapterPosition(alder));
        adapter.bindViewHolder(row, list.getChildAdapterPosition(rowWith(root, "Birch Ridge Trails")));
        assertEquals(2, queued.size());

        // Running only Alder's load after the row has switched to Birch must leave its thumbnail
        // empty.
        queued.get(0).run();
        Start.settle();
        assertNull(((android.widget.ImageView) row.itemView.findViewById(R.id.thumbnail)).getDrawable());
    }

    @Test
    public void aFreeMapFromTheListIsDownloadedAndImported() {
        NativeMapStoreHomeFragment home = openStoreTab();
        search(home, "cedar");
        until(() -> titles(home).size() == 1);
        home.toggleView();
        Start.settle();
        View row = rowWith(root, "Cedar Bay Chart");
        row.performClick();
        // Clicking the row starts the details screen with product id 104 in its extras.
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(104, intent.getIntExtra("PRODUCT_ID_EXTRA", 0));

        Activity details = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().visible().get();
        Button button = details.findViewById(R.id.productPurchaseButton);
        // The purchase button is enabled once the details have loaded, so the fields read below
        // are filled in.
        until(() -> button.isEnabled());
        assertEquals("Harbour Office", ((TextView) details.findViewById(R.id.productPublishedBy)).getText().toString());
        assertEquals(details.getString(R.string.free), button.getText().toString());
        String size = ((TextView) details.findViewById(R.id.productSize)).getText().toString();
        details.findViewById(R.id.productPreviewButton).performClick();
        Intent preview = shadowOf(details).getNextStartedActivity();
        assertEquals("[" + server.address() + "/images/104-preview-1.png]", preview.getStringArrayListExtra(ProductPreviewActivity.PREVIEW_IMAGE_URLS).toString());
        Activity previews = Robolectric.buildActivity(ProductPreviewActivity.class, preview).setup().visible().get();
        shadowOf(previews).clickMenuItem(R.id.view_extents);
        android.support.v4.app.FragmentActivity extents = Robolectric.buildActivity(ProductMapExtentsActivity.class, shadowOf(previews).getNextStartedActivity()).setup().visible().get();
        Start.settle();
        extents.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        ProductMapExtentsFragment extentsMap = (ProductMapExtentsFragment) extents.getSupportFragmentManager().findFragmentByTag("EXTENTS_FRAGMENT_TAG");
        // The extent arrives as a closed ring of five points, with the first corner repeated at
        // the end.
        assertEquals("[lat/lng: (48.01,-4.02), lat/lng: (48.01,-4.0), lat/lng: (48.0,-4.0), lat/lng: (48.0,-4.02), lat/lng: (48.01,-4.02)]",
                extentsMap.map.getPolygons().get(0).getPoints().toString());

        // Getting the free map downloads /files/5104.zip and imports it as Cedar Bay Chart, then
        // closes the details screen. The size shown earlier must match the formatted byte count of
        // the served file.
        button.performClick();
        TestMaps.runJobs();
        Map map = storeMap("104");
        assertTrue(map.isReadyToView());
        assertEquals("Cedar Bay Chart", map.title);
        assertTrue(details.isFinishing());
        assertTrue(server.requests.contains("/files/5104.zip"));
        assertEquals(FileUtils.getFileSizeString(fileSize("/files/5104.zip")), size);
    }

    @Test
    public void aPaidMapIsDownloadedOnlyWithAPlayPurchaseOfItsSku() {
        String sku = "store.map.103";
        // Registers the billing stub before the details screen opens, so the screen can bind to
        // it.
        bindBilling();
        Activity details = openDetails(103, null);
        Button button = details.findViewById(R.id.productPurchaseButton);
        until(() -> "Birch Ridge Trails".equals(((TextView) details.findViewById(R.id.productTitle)).getText().toString()));
        until(button::isEnabled);
        assertEquals("$4.99", button.getText().toString());
        // signed out, the price button asks for a store account before any purchase
        button.performClick();
        assertEquals(NativeWhyGetAMapStoreAccountActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(button.isEnabled());

        NativePurchaseManager purchases = new NativePurchaseManager(details);
        purchases.bindToInAppBillingService();
        Start.settle();
        // Without a store account, purchaseFromMapStore reports that payment is needed. With no
        // recorded purchase of the SKU, purchase reports an internal error.
        assertEquals(PurchaseResult.ResultCode.PURCHASE_NEED_PAYMENT, purchases.purchaseFromMapStore("103", null, null, sku).resultCode);
        assertEquals(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR, purchases.purchase("103", sku).resultCode);

        // Records a purchase of the SKU in the stub, with product 103 as its developer payload.
        // purchase then succeeds, returns content naming bundle 5103, and stores a Purchase
        // record.
        IInAppBillingService.Stub.setPurchase("inapp", sku, "{\"productId\":\"" + sku + "\",\"packageName\":\"" + details.getPackageName()
                + "\",\"developerPayload\":\"103\",\"purchaseToken\":\"t1\"}", "signature");
        PurchaseResult bought = purchases.purchase("103", sku);
        assertEquals(PurchaseResult.ResultCode.PURCHASE_OK, bought.resultCode);
        assertTrue(bought.resultsRecord.getAllabexMapsFileContents().contains("\"bundleVersionId\":\"5103\""));
        assertNotNull(com.Allabex.Model.Purchase.findPurchase("103", sku));
    }

    @Test
    public void anUpdateReplacesTheOldVersion() {
        // The positive answer replaces version 1 with version 2 of product 102.
        Map old = updateTheOldVersionChoosing(DialogInterface.BUTTON_POSITIVE);
        assertNull(Map.getMapById(old.mapId));
        Map updated = storeMap("102");
        assertEquals(2, (int) updated.productVersionNumber);
        assertTrue(updated.isReadyToView());
    }

    @Test
    public void keepingBothLeavesTheOldVersionBesideTheUpdate() {
        // The neutral answer keeps the version 1 map, with the same id, beside a new version 2
        // map, and both are ready.
        Map old = updateTheOldVersionChoosing(DialogInterface.BUTTON_NEUTRAL);
        Map kept = storeMap("101");
        assertEquals(old.mapId, kept.mapId);
        assertEquals(1, (int) kept.productVersionNumber);
        Map added = storeMap("102");
        assertEquals(2, (int) added.productVersionNumber);
        assertTrue(kept.isReadyToView() && added.isReadyToView());
    }

    @Test
    public void anUpdateWhoseMapFileCannotBeHadKeepsTheOldVersion() {
        // The server refuses version 2's content once, so the update fails and the old map must
        // remain.
        server.refuseNextContentOf(102);
        Map old = updateTheOldVersionChoosing(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(Map.getMapById(old.mapId));
    }

    /** Installs version 1, opens its update from the map list's badge and answers the update question. */
    private Map updateTheOldVersionChoosing(int answer) {
        // Version 1's details show the latest-version button, which implies a newer version
        // exists.
        Activity first = openDetails(101, null);
        Button get = first.findViewById(R.id.productPurchaseButton);
        until(get::isEnabled);
        assertTrue(first.findViewById(R.id.productLatestVersionButton).isShown());
        get.performClick();
        TestMaps.runJobs();
        Map old = storeMap("101");
        assertEquals(1, (int) old.productVersionNumber);

        // Asks for updates of every map and waits until one is recorded for the old map. Its row
        // in the map list then shows the update badge.
        ProductUpdatesUtils.Companion.updateAllMaps(true);
        until(() -> com.Allabex.Model.ProductUpdates.Companion.getProductUpdates(old) != null);
        View row = rowWith(root, "Alder Valley Topo");
        View badge = row.findViewById(R.id.updateMapButton);
        assertTrue(badge.isShown());
        badge.performClick();
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(102, intent.getIntExtra("PRODUCT_ID_EXTRA", 0));

        Activity update = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().visible().get();
        Button button = update.findViewById(R.id.productPurchaseButton);
        until(button::isEnabled);
        // For an installed older version, the purchase button asks a question. The chosen answer
        // decides whether the old map is replaced or kept.
        button.performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(answer).performClick();
        TestMaps.runJobs();
        return old;
    }

    @Test
    public void aStoreLinkOpensTheMapWhoseExpiredDownloadIsRenewed() {
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("allabex-mapstore://product_details/104"));
        // The link's scheme must resolve to ProductDetailsActivity through the package manager
        // before the activity is built from it.
        assertEquals(ProductDetailsActivity.class.getName(), root.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity details = Robolectric.buildActivity(ProductDetailsActivity.class, link).setup().visible().get();
        Button get = details.findViewById(R.id.productPurchaseButton);
        until(get::isEnabled);
        // The first download link fails, so both the content request and the file download are
        // made twice before the map is ready.
        server.expireNextLink();
        get.performClick();
        TestMaps.runJobs();
        assertTrue(storeMap("104").isReadyToView());
        assertEquals(2, java.util.Collections.frequency(server.requests, "/files/5104.zip"));
        assertEquals(2, java.util.Collections.frequency(server.requests, "/api2/content/5104"));
    }

    // ---- helpers

    private static void bindBilling() {
        // Registers a billing service component and an intent filter for the BIND action, then
        // maps that bind intent to a new IInAppBillingService.Stub. Binds from the purchase code
        // therefore connect to the stub.
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        android.content.ComponentName service = new android.content.ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new android.content.IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IInAppBillingService.Stub());
    }

    /**
     * Starts the details screen from the list source with the given product id, then sets it up
     * and makes it visible.
     */
    private Activity openDetails(int productId, java.util.UUID updateMapId) {
        Intent intent = new Intent(root, ProductDetailsActivity.class);
        intent.putExtra("PRODUCT_ID_EXTRA", productId);
        intent.putExtra("REQUEST_SOURCE_EXTRA", com.Allabex.NativeMapStore.Generated.ProductDetailsRequestSourceEnum.LIST);
        return Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().visible().get();
    }

    private long fileSize(String path) {
        // Downloads the file directly from the server and counts its bytes, turning any
        // IOException into a test failure.
        try (java.io.InputStream in = new java.net.URL(server.address() + path).openStream()) {
            return in.readAllBytes().length;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fails if no map has the product number, or if two or more do, so callers always get exactly
     * one.
     */
    private static Map storeMap(String productId) {
        Map found = null;
        for (Map map : Map.getAllMaps()) {
            if (productId.equals(map.mapStoreProductNumber)) {
                assertNull(found);
                found = map;
            }
        }
        assertNotNull("no map of product " + productId, found);
        return found;
    }

    /**
     * Selects the store tab, settles, and returns the first NativeMapStoreHomeFragment, or fails
     * if none is attached.
     */
    private NativeMapStoreHomeFragment openStoreTab() {
        BottomNavigationView tabs = root.findViewById(R.id.root_bottom_nav_bar);
        tabs.setSelectedItemId(R.id.map_store_bottom_nav);
        Start.settle();
        for (Fragment f : root.getSupportFragmentManager().getFragments()) {
            if (f instanceof NativeMapStoreHomeFragment) {
                return (NativeMapStoreHomeFragment) f;
            }
        }
        throw new AssertionError("no store tab");
    }

    private static void search(NativeMapStoreHomeFragment home, String keyword) {
        TextView input = home.getView().findViewById(R.id.search_keyword_input);
        input.setText(keyword);
        // The search action from the keyboard starts the search, just as a user pressing search
        // would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static List<String> titles(NativeMapStoreHomeFragment home) {
        List<String> titles = new ArrayList<>();
        for (MapItem item : home.listFragment.getLatestSearchResults()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** The list row (child of a RecyclerView) that shows the text, after laying the screen out. */
    private static View rowWith(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return rowWith(decor, text, null);
    }

    /**
     * Invisible views and their subtrees are skipped. The row argument carries the nearest
     * RecyclerView child above the current view. A TextView only counts when it lies inside such a
     * row, and the row is what gets returned.
     */
    private static View rowWith(View v, String text, View row) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && row != null && text.equals(((TextView) v).getText().toString())) {
            return row;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                View found = rowWith(child, text, v instanceof RecyclerView ? child : row);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Settles at most 60 times and stops early once the condition holds. The final check fails the
     * test if the condition never became true.
     */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Start.settle();
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }
}

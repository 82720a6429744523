/*
 * Shows one map store product's details and runs its purchase and install. onViewCreated takes the
 * product id from an intent extra or from the intent's URI, then fetches the details on a
 * background thread. onMapStoreTaskComplete fills the views, works out whether a map of the same
 * family is already installed, and sets the purchase button. A button press goes through
 * onPurchaseClicked, an optional update-or-second-copy dialog, confirmPurchase and doPurchase.
 * Purchase results arrive either straight from the purchase call or later through
 * onActivityResult, and both go to handlePurchaseResult, which on success imports the file through
 * completePurchase and importMapFile and finishes the activity.
 */
package com.Allabex.NativeMapStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.MapStoreAnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.FileImportManager;
import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.MapList.MapListFragment;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.NativeMapStore.Generated.PointRecord;
import com.Allabex.NativeMapStore.Generated.ProductDetailsRequestSourceEnum;
import com.Allabex.NativeMapStore.Generated.ProductDetailsResultsRecord;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.Utilities.ConfigurationUtils;
import com.Allabex.Utilities.DeviceId;
import com.Allabex.Utilities.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the details fetch through onMapStoreTaskComplete, and receives purchaseManagerIsReady,
 * which redraws the purchase button because the price label depends on the purchase manager.
 */
public class ProductDetailsFragment extends Fragment implements MapStoreAsyncTask.MapStoreTaskComplete<ProductDetailsResultsRecord>, PurchaseManagerBase.ReadyListener{

    private static final String TAG = "ProductDetailsFragment";

    /**
     * Intent extra keys. onViewCreated reads PRODUCT_ID, REQUEST_SOURCE, REQUEST_UPDATE_MAP_ID and
     * START_MAP_LIST_ON_INSTALL. openLatestVersion and onPreviewClicked write PRODUCT_ID,
     * REQUEST_SOURCE and PRODUCT_ITEM for the activities they start.
     */
    public static final String PRODUCT_ID = "PRODUCT_ID_EXTRA";
    public static final String REQUEST_SOURCE = "REQUEST_SOURCE_EXTRA";
    public static final String REQUEST_UPDATE_MAP_ID = "REQUEST_UPDATE_MAP_ID";
    public static final String PRODUCT_ITEM = "PRODUCT_ITEM_EXTRA";
    public static final String START_MAP_LIST_ON_INSTALL = "START_MAP_LIST_ON_INSTALL";

    private TextView titleView;
    private TextView descriptionView;
    private TextView publisherView;
    private TextView sizeView;
    private TextView languageView;
    private TextView publishedDateView;
    private ImageView previewButton;
    private Button purchaseButton;
    /**
     * Set only when the fetched extents hold more than four points; onPreviewClicked attaches it
     * to the preview intent only if it is non-null.
     */
    private MapItem mapItem = null;

    /**
     * Comes from the PRODUCT_ID extra or the digits parsed from the intent URI, and is 0 when
     * neither URI pattern matches; the fetch and the installed check in confirmPurchase both use
     * this value.
     */
    private int productId;
    /**
     * Null until the fetch completes. The purchase button starts disabled and is enabled only
     * after updatePurchaseButton has run with a record, so the purchase path reads this after it
     * is set.
     */
    private ProductDetailsResultsRecord productDetails = null;
    private RelativeLayout loadingView;

    private NativePurchaseManager purchaseManager;

    /**
     * Defaults to EXTERNAL when the intent has no REQUEST_SOURCE extra; it is sent with the
     * details request and forwarded when opening the latest version.
     */
    private ProductDetailsRequestSourceEnum requestSource = ProductDetailsRequestSourceEnum.EXTERNAL;
    /**
     * When true, a successful install opens the first imported map in the viewer after the
     * activity finishes.
     */
    private boolean startMapListOnInstall = true;

    /**
     * Kept so onDestroy can cancel a fetch that is still running and hide the loading view.
     */
    private MapStoreAsyncTask<ProductDetailsResultsRecord> detailsTask = null;
    private final Bitmap thumbnail = null;

    private View versionRow = null;
    private View reasonRow = null;
    private TextView versionNumberView = null;
    private TextView reasonTitleView = null;
    private TextView reasonView = null;
    private Button latestVersionButton = null;

    /**
     * A non-null value selects the upgrade flow: the title changes, hasExistingMap becomes true,
     * confirmPurchase skips the already-installed prompt, and updatePurchaseButton always shows
     * the price label.
     */
    private UUID updateMapId = null;
    /**
     * True in the upgrade flow or when a local map or folder has this product's family id and
     * version; it decides whether onPurchaseClicked offers update versus second copy.
     */
    private boolean hasExistingMap = false;
    /**
     * Set by the update-or-second-copy dialog; importMapFile updates the existing map only when
     * this and hasExistingMap are both true.
     */
    private boolean updateOldVersion = false;
    /**
     * completePurchase fills these three fields from the purchase result before it calls
     * importMapFile, which reads them to choose between the bundle update and the individual
     * update.
     */
    private boolean isBundle = false;
    private String individualFamilyId = null;
    private String bundleFamilyId = null;

    /**
     * One dialog, created on first use and reused by showMessage for every status message, so a
     * new message replaces the old one instead of stacking.
     */
    private AlertDialog messageDialog;
    /**
     * Blocks doPurchase from starting a second purchase while the billing flow is open. It is
     * saved in onSaveInstanceState and cleared in onActivityResult.
     */
    private boolean purchaseInProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mapstore_product_details_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created and bound here, and released in onDestroy, so it lives exactly as long as the
        // fragment.
        purchaseManager = new NativePurchaseManager(getActivity());
        purchaseManager.bindToInAppBillingService();

        // The result stays CANCELED unless completePurchase sets RESULT_OK after an import.
        getActivity().setResult(Activity.RESULT_CANCELED);

        final Intent intent = getActivity().getIntent();
        if(intent.hasExtra(PRODUCT_ID)){
            productId = intent.getIntExtra(PRODUCT_ID, 0);
        }
        else{
            // The URI may use either the product_details2 or the product_details path. Group 2
            // holds the trailing digits, so the server address followed by
            // /api2/product_details2/1234 gives productId 1234.
            String uri = PurchaseUtils.getProductDetailsUrlFromMapStoreUri(intent.getData(), getActivity());

            Pattern pattern = Pattern.compile("(" + MapStoreUtils.getServerHttpAddress() + "/api2/product_details2/)([0-9]*)");
            Matcher matcher = pattern.matcher(uri);
            if(matcher.find()){
                productId = Integer.parseInt(matcher.group(2));
            }
            else{
                pattern = Pattern.compile("(" + MapStoreUtils.getServerHttpAddress() + "/api2/product_details/)([0-9]*)");
                matcher = pattern.matcher(uri);
                if(matcher.find()){
                    productId = Integer.parseInt(matcher.group(2));
                }
                else{
                    productId = 0;
                }
            }
            // The analytics event is sent only for the URI route, never when the id came as an
            // extra.
            AnalyticEvents.Companion.reportAllabexMapStoreSchemeUsed(productId);
        }

        if (intent.hasExtra(REQUEST_SOURCE)) {
            requestSource = (ProductDetailsRequestSourceEnum)intent.getSerializableExtra(REQUEST_SOURCE);
        }

        // The upgrade target map id arrives as a serialized UUID in the extras.
        if (intent.getExtras() != null && intent.hasExtra(REQUEST_UPDATE_MAP_ID)) {
            updateMapId = (UUID)intent.getExtras().get(REQUEST_UPDATE_MAP_ID);
        }

        titleView = (TextView)view.findViewById(R.id.productTitle);
        descriptionView = (TextView)view.findViewById(R.id.productDescription);
        publisherView = (TextView)view.findViewById(R.id.productPublishedBy);
        sizeView = (TextView)view.findViewById(R.id.productSize);
        languageView = (TextView)view.findViewById(R.id.productLanguage);
        publishedDateView = (TextView)view.findViewById(R.id.productDatePublished);

        loadingView = (RelativeLayout) view.findViewById(R.id.product_loading_view);

        previewButton = (ImageView)view.findViewById(R.id.productPreviewButton);
        previewButton.setOnClickListener((datView) -> onPreviewClicked(datView));

        versionRow = (View)view.findViewById(R.id.rowProductVersionNumber);
        versionNumberView = (TextView)view.findViewById(R.id.productVersionNumber);
        reasonRow = (View)view.findViewById(R.id.rowReasonForUpdate);
        reasonTitleView = (TextView)view.findViewById(R.id.productReasonForUpdateTitle);
        reasonView = (TextView)view.findViewById(R.id.productReasonForUpdate);
        latestVersionButton = (Button)view.findViewById(R.id.productLatestVersionButton);
        // Stays hidden until the fetched details name a newer product id.
        latestVersionButton.setVisibility(View.GONE);

        if(updateMapId != null && getActivity() != null) {
            getActivity().setTitle(R.string.allabex_map_store_upgarde);
        }

        purchaseButton = (Button)view.findViewById(R.id.productPurchaseButton);
        // Disabled until the details and the price are known; updatePurchaseButton enables it.
        purchaseButton.setEnabled(false);
        purchaseButton.setOnClickListener((datView) -> onPurchaseClicked(datView));

        // Restores the purchase flag after the fragment is recreated, so a billing flow still
        // running cannot be started twice.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("IsPurchasing")) {
                purchaseInProgress = savedInstanceState.getBoolean("IsPurchasing");
            }
        }

        startMapListOnInstall = intent.getBooleanExtra(START_MAP_LIST_ON_INSTALL, true);

        if (startMapListOnInstall) {
            UsageReporting.reportEvent("Map Store Scheme", "allabex-mapstore scheme used");
        }

        loadingView.setVisibility(View.VISIBLE);

        // The device id is read on the UI thread and captured by the lambda, so the background
        // fetch does not touch the activity.
        final String deviceId = DeviceId.getDeviceId(getActivity());

        // Runs fetchProductDetails off the UI thread on the shared pool and delivers the record to
        // onMapStoreTaskComplete.
        detailsTask = new MapStoreAsyncTask<>(() -> fetchProductDetails(deviceId), this);

        detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    /**
     * Both choices of the update dialog record whether the download should replace the installed
     * map, then go on to the installed check in confirmPurchase.
     */
    private void onUpdateOldVersionClicked(DialogInterface dialog, int which) {
        updateOldVersion = true;
        confirmPurchase();
    }

    private void onInstallSecondCopyClicked(DialogInterface dialog, int which) {
        updateOldVersion = false;
        confirmPurchase();
    }

    /**
     * onPurchaseClicked disabled the button, so the cancel button and cancelling the dialog both
     * have to re-enable it.
     */
    private void onCancelUpdateClicked(DialogInterface dialog, int which) {
        purchaseButton.setEnabled(true);
    }

    private void onUpdateDialogCancelled(DialogInterface dialog) {
        purchaseButton.setEnabled(true);
    }

    /**
     * Runs on the background thread and reads productId and requestSource, which onViewCreated
     * sets before the task starts.
     */
    private ProductDetailsResultsRecord fetchProductDetails(String deviceId) {
        final MapStoreInterface mapStore = AllabexMaps.getMapStoreInterface();

        String.format("GetProductDetails: %s, %s", productId, requestSource.toString());

        return mapStore.GetProductDetails(productId, deviceId, requestSource);
    }

    @Override
    public void onMapStoreTaskComplete(ProductDetailsResultsRecord results, Integer errorCode, boolean wasCanceled) {
        final Activity activity = getActivity();

        // A cancelled task or a detached fragment drops the result. A null record returns while
        // the loading view is still showing.
        if(wasCanceled || activity == null) {
            return;
        }

        productDetails = results;

        if (productDetails == null) {
            return;
        }

        // Any error code other than OK shows a toast and closes the activity.
        if (results.getErrorCode() != MapStoreErrorCodeEnum.OK) {
            Toast.makeText(getActivity(), R.string.details_retrieval_failed, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        if (productDetails != null) {

            MapStoreAnalyticEvents.Companion.logViewItemEvent(productDetails.getProductId());

            titleView.setText(productDetails.getTitle());
            descriptionView.setText(productDetails.getProductDescription());
            publisherView.setText(productDetails.getPublisher());
            sizeView.setText(FileUtils.getFileSizeString(productDetails.getSize()));
            languageView.setText(productDetails.getLanguage());
            publishedDateView.setText(productDetails.getPublishedDate());

            if (versionNumberView != null && versionRow != null) {
                // The version row appears only from version 2 up, so a first release (version 1)
                // hides it.
                if (productDetails.getProductVersionNumber() > 1) {
                    versionRow.setVisibility(View.VISIBLE);
                    versionNumberView.setText(String.valueOf(productDetails.getProductVersionNumber()));
                } else {
                    versionRow.setVisibility(View.GONE);
                }
            }

            if (reasonRow != null && reasonView != null && reasonTitleView != null) {
                // A removal reason takes precedence over what's-new text; with neither present the
                // row is hidden.
                if(productDetails.getRemoveReason() != null && productDetails.getRemoveReason().length() > 0) {
                    reasonRow.setVisibility(View.VISIBLE);
                    reasonTitleView.setText(R.string.product_reason_for_removed);
                    reasonView.setText(productDetails.getRemoveReason());
                } else if(productDetails.getWhatsNew() != null && productDetails.getWhatsNew().length() > 0) {
                    reasonRow.setVisibility(View.VISIBLE);
                    reasonTitleView.setText(R.string.product_reason_for_whats_new);
                    reasonView.setText(productDetails.getWhatsNew());
                } else {
                    reasonRow.setVisibility(View.GONE);
                }
            }

            // The latest product id is a string, and openLatestVersion parses it to an int for the
            // new activity's extra.
            if(productDetails.getLatestAvailableProductId() != null &&
               productDetails.getLatestAvailableProductId().length() > 0 &&
               latestVersionButton != null) {
                latestVersionButton.setVisibility(View.VISIBLE);
                latestVersionButton.setOnClickListener((btn) -> openLatestVersion(btn));
            }

            // Bundles are matched against map folders and single products against maps, both by
            // family id and version number, so a match with the same family and version counts as
            // an existing map.
            hasExistingMap = (updateMapId != null) ||

                             (productDetails.getIsBundle()
                             ? MapFolder.getMapFolderByFamilyId(
                                        productDetails.getVersionFamilyId(),
                                        productDetails.getProductVersionNumber()).size() > 0
                             : Map.getMapsByFaimilyId(
                                        productDetails.getVersionFamilyId(),
                                        productDetails.getProductVersionNumber()).size() > 0);

            new DownloadImageTask(thumbnail, previewButton, getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productDetails.getSmallThumbUrl());

            // This runs after hasExistingMap is set, and the button can only be pressed once this
            // call has enabled it.
            updatePurchaseButton();

            if (loadingView != null){
                loadingView.setVisibility(View.GONE);
            }

            if (productDetails != null) {
                ArrayList<PointRecord> extents = productDetails.getExtents();
                // A MapItem is built only when the extents hold more than four points; with four
                // or fewer, no item is attached to the preview.
                if (extents != null && extents.size() > 4) {
                    mapItem = new MapItem(productDetails.getTitle(),
                            productDetails.getProductDescription(),
                            productDetails.getProductId(),
                            productDetails.getUserSku(),
                            productDetails.getThumbUrl(),
                            productDetails.getCentroid(),
                            productDetails.getExtents(),
                            productDetails.getContentCount(),
                            productDetails.getProductVersionNumber());
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("IsPurchasing", purchaseInProgress);
    }

    @Override
    public void onDestroy() {
        if(detailsTask != null) {
            loadingView.setVisibility(View.GONE);
            detailsTask.cancel(false);
            detailsTask = null;
        }

        dismissMessage();
        purchaseManager.destroy();

        super.onDestroy();
    }

    private void openLatestVersion(View view) {
        // Opens a new details screen for the newer product, keeping the same request source.
        Intent startProductDetails = new Intent(getActivity(), ProductDetailsActivity.class);

        if (productDetails.getLatestAvailableProductId() != null) {
            startProductDetails.putExtra(ProductDetailsFragment.PRODUCT_ID, Integer.parseInt(productDetails.getLatestAvailableProductId()));
        }

        if (requestSource != null) {
            startProductDetails.putExtra(ProductDetailsFragment.REQUEST_SOURCE, requestSource);
        }

        startActivity(startProductDetails);
    }

    /**
     * An empty sku means a free product. A sku that is not purchasable shows the install label.
     * Otherwise the price comes from the purchase manager, and a null price disables the button
     * and, on devices that cannot purchase, also shows a message.
     */
    private void updatePriceLabel(String sku) {
        if(sku.isEmpty()){
            purchaseButton.setText(getString(R.string.free));
            purchaseButton.setEnabled(true);
        }
        else {
            if(!productDetails.getIsPurchasable()) {
                purchaseButton.setText(R.string.install_button_text);
                purchaseButton.setEnabled(true);
                return;
            }
            String priceLabel = purchaseManager.getLocalizedPriceForSku(productDetails.getUserSku());
            if(priceLabel == null){
                purchaseButton.setText(R.string.not_available_untranslated);
                purchaseButton.setEnabled(false);

                if (!purchaseManager.doesDeviceSupportPurchasing()) {
                    showMessage(getString(R.string.the_google_play_store_app_must_be_installed_to_purchase_maps_));
                }
            }
            else{
                purchaseButton.setText(priceLabel);
                purchaseButton.setEnabled(true);
            }
        }
    }

    /**
     * Synchronized because both the fetch completion and the purchase manager's ready callback
     * call it. Outside the upgrade flow an installed product shows the installed label but stays
     * pressable, and a product with a sku shows a price unless the configuration allows installing
     * all maps.
     */
    private synchronized void updatePurchaseButton() {

        if (productDetails == null) {
            return;
        }

        if(updateMapId == null){

            if (Map.productExists(productDetails.getProductId())) {
                purchaseButton.setText(R.string.mapstore_map_list_item_installed);
                purchaseButton.setEnabled(true);
            } else {

                if (productDetails.getUserSku() != null && !ConfigurationUtils.canInstallAllMaps()) {
                    updatePriceLabel(productDetails.getUserSku());
                } else {
                    purchaseButton.setText(R.string.install_button_text);
                    purchaseButton.setEnabled(true);
                }
            }
        }
        else{
            updatePriceLabel(productDetails.getUserSku());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        PurchaseResult purchaseResult = purchaseManager.completePurchaseFromActivityResult(requestCode, data);
        if (purchaseResult != null){
            handlePurchaseResult(purchaseResult);
        }

        purchaseInProgress = false;
    }

    @Override
    public void purchaseManagerIsReady(PurchaseManagerBase manager) {
        updatePurchaseButton();
    }

    /**
     * The status message is shown first. A PURCHASE_OK result still needs a results record with
     * file contents before the import runs.
     */
    private void handlePurchaseResult(PurchaseResult purchaseResult){
        displayMessageForPurchaseResult2(purchaseResult);

        if (purchaseResult.resultCode == PurchaseResult.ResultCode.PURCHASE_OK) {
            if (purchaseResult.resultsRecord == null || purchaseResult.resultsRecord.getAllabexMapsFileContents() == null) {
                Log.e(TAG, "handlePurchaseResult PURCHASE_OK, but null downloadDetails");
                showMessage(getString(R.string.an_error_occurred_purchasing_this_map_please_try_purchasing_again_in_a_moment_));
            }
            else{
                completePurchase(purchaseResult);
            }
        }
    }

    // Asks for confirmation before purchasing a product that is already installed
    private void confirmPurchase() {
        // In the upgrade flow the purchase goes ahead without a prompt. Otherwise an installed
        // product asks first: Yes purchases and No re-enables the button.
        if(updateMapId == null) {
            if(Map.productExists(productId)) {
                final Activity activity = getActivity();
                if((activity != null) && !activity.isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.map_exists_title);
                    builder.setMessage(R.string.map_exists_message);
                    builder.setNegativeButton(R.string.no, (dialog, which) -> onKeepExistingClicked(dialog, which));
                    builder.setPositiveButton(R.string.yes, (dialog, which) -> onPurchaseConfirmed(dialog, which));
                    builder.show();
                }
            } else {
                doPurchase();
            }
        } else{
            doPurchase();
        }
    }

    private void onKeepExistingClicked(DialogInterface dialog, int which) {
        purchaseButton.setEnabled(true);
    }

    private void onPurchaseConfirmed(DialogInterface dialog, int which) {
        doPurchase();
    }

    /**
     * The guard stops a repeat purchase while the billing flow is open. A paid sku without a
     * signed-in account goes to the account explanation screen instead of purchasing.
     */
    private void doPurchase(){

        Log.i(TAG, "doPurchase - called");

        if(purchaseInProgress) {
            Log.e(TAG, "doPurchase - a purchase is already in progress exiting early");
            return;
        }

        if(!productDetails.getUserSku().isEmpty() && !MapStoreUtils.isLoggedIn()) {
            openWhyAccountActivity();
            purchaseButton.setEnabled(true);
        } else {
            // The purchasing message stays up until handlePurchaseResult replaces or dismisses it.
            showMessage(getString(R.string.purchasing_map));
            final String developerPayload = Integer.toString(productDetails.getProductId());
            PurchaseResult purchaseResult = purchaseManager.purchase(developerPayload, productDetails.getUserSku());
            handlePurchaseResult(purchaseResult);

            // An in-progress result means the billing flow continues elsewhere, and the result
            // arrives later through onActivityResult.
            if (purchaseResult.resultCode == PurchaseResult.ResultCode.PURCHASE_IN_PROGRESS) {
                Log.i(TAG, "doPurchase - purchase in progress");
                purchaseInProgress = true;
            }

            if (purchaseResult.resultCode == PurchaseResult.ResultCode.PURCHASE_OK) {
                if (!productDetails.getUserSku().isEmpty()) {
                    // handlePurchaseResult has already run completePurchase, which finishes the
                    // activity. So isFinishing is true here after a paid import, and the toast
                    // appears only in that case.
                    if (getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), getString(R.string.this_map_has_already_been_purchased), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Maps each result code to what the user sees. A user cancel dismisses the purchasing dialog
     * and shows a toast, an authentication error opens its own dialog, and the other failures
     * replace the text of the shared dialog.
     */
    private void displayMessageForPurchaseResult2(PurchaseResult purchaseResult) {
        new StringBuilder("displayMessageForPurchaseResult() called with: purchaseResult = [")
                .append(purchaseResult.resultCode.toString()).append("]");

        switch (purchaseResult.resultCode){
            case PURCHASE_OK:
                // No message for a successful purchase; the map is imported afterwards.
                break;
            case PURCHASE_USER_CANCELED:
                dismissMessage();
                Toast.makeText(getActivity(), getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT).show();
                break;
            case PURCHASE_NEED_PAYMENT:
                showMessage(getString(R.string.payment_is_required_for_this_map_));
                break;
            case PURCHASE_INTERNAL_ERROR:
                showMessage(getString(R.string.an_internal_error_occurred_purchasing));
                break;
            case PURCHASE_AUTHENTICATION_ERROR:
                showAuthenticationError();
                break;
            case PURCHASE_ACCOUNT_NOT_ACTIVE:
                showMessage(getString(R.string.your_account_has_not_yet_been_activated));
                break;
            case PURCHASE_NETWORK_ERROR:
                showMessage(getString(R.string.a_network_error_occured));
                break;
            case PURCHASE_SERVER_ERROR:
                showMessage(getString(R.string.an_error_occurred_processing_this_purchase));
                break;
            case PURCHASE_IN_PROGRESS:
                showMessage(getString(R.string.purchase_is_in_progress_));
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing once the activity is detached or finishing. The button stays disabled while a
     * message shows, and the dismiss listener re-enables it.
     */
    private void showMessage(String message) {
        final Activity activity = getActivity();
        if((activity != null) && !activity.isFinishing()) {
            Log.i(TAG, String.format("Displaying message: %s", message));

            if(messageDialog == null) {
                messageDialog = new AlertDialog.Builder(activity).create();
                messageDialog.setTitle(getActivity().getString(R.string.map_store_product));
            } else if(messageDialog.isShowing()) {
                dismissMessage();
            }

            purchaseButton.setEnabled(false);
            messageDialog.setMessage(message);
            messageDialog.show();

            messageDialog.setOnDismissListener((dialog) -> onMessageDismissed(dialog));
        }
    }

    private void onMessageDismissed(DialogInterface dialog) {
        purchaseButton.setEnabled(true);
    }

    /**
     * The dialog cannot be cancelled, so the only way out is the button, which logs out and opens
     * the account screen for a fresh login.
     */
    private void showAuthenticationError() {
        Log.i(TAG, "Authentication failed");

        final Activity activity = getActivity();
        if((activity != null) && !activity.isFinishing()) {
            purchaseButton.setEnabled(false);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(R.string.map_store_product);
            builder.setMessage(R.string.already_logged_out);
            // The activity is captured here so the handler can still start the account screen
            // after the dialog closes.
            builder.setNegativeButton(R.string.ok, (dialog, which) -> onLoginAgainClicked(activity, dialog, which));

            builder.show();
        }
    }

    private void onLoginAgainClicked(Activity activity, DialogInterface dialog, int which) {
        AllabexMaps.getMapStoreInterface().Logout();
        final Intent intent = new Intent(AllabexMaps.getAppContext(), AccountActivity.class);
        intent.putExtra("IS_LOGIN_AGAIN", true);
        activity.startActivity(intent);
        purchaseButton.setEnabled(true);
        dismissMessage();
    }

    private void dismissMessage() {
        if((messageDialog != null) && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }

    private void openWhyAccountActivity() {
        final Intent intent = new Intent(AllabexMaps.getAppContext(), NativeWhyGetAMapStoreAccountActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Updates an existing map only when one exists, the user chose to update, and completePurchase
     * recorded a family id. If the bundle or individual update returns null, the file is imported
     * as a new map instead.
     */
    private List<Map> importMapFile(String filePath, int productId, String productName) {
        List<Map> addedMapStoreMaps;

        // when updating an existing map, add the new map file to it; otherwise import it as a new map
        if((hasExistingMap && updateOldVersion) && ((bundleFamilyId != null) || (individualFamilyId != null))) {
            if (isBundle) {
                addedMapStoreMaps = FileImportManager.updateBundleStoreMap(bundleFamilyId, productDetails.getProductVersionNumber(), filePath, Integer.toString(productId));

                if (addedMapStoreMaps != null) {
                    // show the folder of the updated map
                    if (!addedMapStoreMaps.isEmpty()) {
                        // After an update, the map list moves to the folder of the first updated
                        // map.
                        MapListFragment.gotoFolder(addedMapStoreMaps.get(0).getMapFolder());
                    }
                } else {
                    addedMapStoreMaps = FileImportManager.allabexMapsImportFile(filePath, Integer.toString(productId), null);
                }
            } else {
                addedMapStoreMaps = FileImportManager.updateIndividualStoreMap(individualFamilyId, productDetails.getProductVersionNumber(), filePath, Integer.toString(productId));

                if (addedMapStoreMaps != null) {
                    if (!addedMapStoreMaps.isEmpty()) {
                        MapListFragment.gotoFolder(addedMapStoreMaps.get(0).getMapFolder());
                    }
                } else {
                    addedMapStoreMaps = FileImportManager.allabexMapsImportFile(filePath, Integer.toString(productId), null);
                }
            }
        } else {
            addedMapStoreMaps = FileImportManager.allabexMapsImportFile(filePath, Integer.toString(productId), null);
        }

        // This call runs on every import path, including one that added no maps.
        JobProcessor.instance().process();

        // A null or empty list counts as a failed import and shows the retry message instead of
        // the added toast.
        if(addedMapStoreMaps != null && addedMapStoreMaps.size() > 0) {
            Toast.makeText(getActivity(), String.format(getActivity().getString(R.string._s_added), productName), Toast.LENGTH_SHORT).show();
        }
        else {
            showMessage(getString(R.string.an_error_occurred_purchasing_this_map_please_try_purchasing_again_in_a_moment_));
        }

        return addedMapStoreMaps;
    }

    /**
     * With a null map the viewer intent carries no MAP_ID and simply opens the viewer.
     */
    private void openMapInViewer(Map map) {
        Intent openIntent = new Intent(AllabexMaps.getAppContext(), RootViewActivity.class);
        openIntent.setAction("com.Allabex.OpenFileWithAllabexMapsActivity.OPEN_MAP");

        if(map != null) {
            openIntent.putExtra("MAP_ID", map.mapId);
        }

        if(getActivity() != null) {
            getActivity().startActivity(openIntent);
        }
    }

    private void completePurchase(PurchaseResult purchaseResult) {

        // The family id has to be stored before importMapFile runs, because that method reads it
        // to choose the update path.
        isBundle = purchaseResult.isBundle();
        if(isBundle){
            bundleFamilyId = purchaseResult.getFamilyId();
        }
        else{
            individualFamilyId = purchaseResult.getFamilyId();
        }

        // The displayed title serves as the product name in the added toast.
        final List<Map> maps = importMapFile(purchaseResult.resultsRecord.getAllabexMapsFileContents(), productId, titleView.getText().toString());

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();

        // The viewer is started after finish(), using the first imported map, or no map id when
        // the import failed.
        if (startMapListOnInstall) {
            Map map = null;
            if(maps != null && maps.size() > 0) {
                map = maps.get(0);
            }

            openMapInViewer(map);
        }
    }

    private void onPurchaseClicked(View datView) {
        // Disabled at once to block double taps; every dialog outcome either re-enables it or
        // carries on toward a purchase.
        purchaseButton.setEnabled(false);

        if(hasExistingMap) {
            final Activity activity = getActivity();
            if ((activity != null) && !activity.isFinishing()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.update_question);
                builder.setMessage(R.string.update_map_description);
                // Update old version and install second copy both continue the purchase, differing
                // only in updateOldVersion; cancel just re-enables the button.
                builder.setPositiveButton(R.string.update_old_version, (dialog, which) -> onUpdateOldVersionClicked(dialog, which));
                builder.setNeutralButton(R.string.install_second_copy, (dialog, which) -> onInstallSecondCopyClicked(dialog, which));
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> onCancelUpdateClicked(dialog, which));
                builder.setOnCancelListener((dialog) -> onUpdateDialogCancelled(dialog));

                builder.show();
            }
        }
        else {
            confirmPurchase();
        }
    }

    private void onPreviewClicked(View datView) {
        // Nothing happens until the details, with their preview URLs, have arrived.
        if (productDetails != null && productDetails.getPreviewUrls() != null) {
            MapStoreAnalyticEvents.Companion.logMapPreviewViewed();

            Intent startProductPreview = new Intent(getActivity(), ProductPreviewActivity.class);
            startProductPreview.putExtra(ProductPreviewActivity.PREVIEW_IMAGE_URLS, productDetails.getPreviewUrls());

            if (mapItem != null) {
                startProductPreview.putExtra(ProductDetailsFragment.PRODUCT_ITEM, mapItem);
            }

            startActivity(startProductPreview);
        }
    }
}

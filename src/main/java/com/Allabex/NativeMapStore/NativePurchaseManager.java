package com.Allabex.NativeMapStore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.Purchase;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.ProductDownloadResultsRecord;

import org.json.JSONException;

/**
 * Runs the map store purchase flow. A free or already-bought product is fetched from the map store
 * directly, and Google Play billing is used only when the store answers that payment is needed.
 */
public class NativePurchaseManager extends PurchaseManagerBase {

    public NativePurchaseManager(Activity activity) {
        this.activity = activity;
    }

    /*
     * Returns a PurchaseResult if the product is free or if it has previously been purchased.
     * Returns PURCHASE_NEED_PAYMENT if the user needs to complete a purchase.
     * PURCHASE_IN_PROGRESS indicates that we are awaiting a completePurchase call.
     * Otherwise returns another result code based on error condition.
     */
    public PurchaseResult purchase(String productId, String sku) {
        String initialReceipt = null;
        String initialSignature = null;
        // A product with no sku has no saved Play purchase to look up, so it goes to the map store
        // with empty receipt and signature.
        if (sku != null) {
            // First attempt to submit previously purchased receipt and signature.
            // Result will be either an error or a
            // list of productDownloadResults Allabex map files.
            Purchase p = Purchase.findPurchase(productId, sku);
            if (p != null) {
                Log.w("PurchaseManager", "firstPurchaseAttempt - Reusing saved purchase record");
                initialReceipt = p.receipt;
                initialSignature = p.signature;
            }
        }

        // Any answer other than PURCHASE_NEED_PAYMENT is final, whether it is a download result or
        // an error, so it is returned unchanged.
        PurchaseResult result = purchaseFromMapStore(productId, initialReceipt, initialSignature, sku);
        if (result.resultCode != PurchaseResult.ResultCode.PURCHASE_NEED_PAYMENT) {
            return result;
        }

        // Instead of needing a payment, download should be free, but we failed to get the product. Return an error instead of continuing with Google Play API
        if (sku == null) {
            Log.e("PurchaseManager", String.format("purchase - attempt to download free map with no sku productId=%s", productId));
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }


        // Could not sucessfully download a free map or previously purchased map
        if (!isReady()) {
            Log.e("PurchaseManager", "purchase - purchasing is not available");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        Bundle bundle = null;
        try {
            bundle = getBuyIntent(sku, productId);
        } catch (RemoteException remoteException) {
            Log.e("PurchaseManager", "purchase - Exception creating buy intent bundle", remoteException);
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        if (bundle == null) {
            Log.e("PurchaseManager", "purchase - null buy intent bundle");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        int response = getResponseCode(bundle);

        // 7: item already owned
        if (7 == response) {
            // Purchased but didn't complete earlier (or it was
            // completed and a reinstall of Maps was done, so the inventory is empty
            Log.w("PurchaseManager", "purhcase - item is already owned, attempting to get receipt from previous purchases");
            return handlePreviouslyOwned2(productId, sku);
        }

        if (0 != response) {
            Log.e("PurchaseManager", String.format("purchase - Error creating buy intent bundle %d", response));
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
        if (pendingIntent == null) {
            Log.e("PurchaseManager", "startPurchase - error creating buy intent");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        try {
            // The request code is stored before the intent is launched, so it is already set when
            // the activity result comes back.
            requestCode = PURCHASE_REQUEST_CODE;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    PURCHASE_REQUEST_CODE, new Intent(), 0, 0,
                    0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("PurchaseManager", "startPurchase - Exception starting buy intent", e);
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        // The purchase now finishes asynchronously. The Play result comes back through the
        // activity and ends in completePurchaseFromPurchaseData.
        return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_IN_PROGRESS);
    }

    @Override
    protected final PurchaseResult completePurchaseFromPurchaseData(String purchaseDataString, String signature) {
        if (purchaseDataString == null) {
            Log.e("PurchaseManager", "completePurchase - null purchase data");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        PlayStorePurchase purchaseData;
        try {
            purchaseData = new PlayStorePurchase("inapp", purchaseDataString, signature);
        } catch (JSONException e) {
            Log.e("PurchaseManager", String.format("completePurchase - exception parsing purchase data json - %s", purchaseDataString), e);
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        // Purchase data issued for a different package is rejected before anything is sent to the
        // map store.
        if (!getAppPackageName().equals(purchaseData.getPackageName())) {
            Log.e("PurchaseManager", "completePurchase - invalid packageName");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        // The map store product id is read back from the developer payload of the Play purchase,
        // not from the sku.
        String productId = purchaseData.getDeveloperPayload();

        // The raw purchase JSON and its signature act as the receipt that the map store checks.
        PurchaseResult productDownloadResult = purchaseFromMapStore(productId, purchaseDataString, signature, purchaseData.getSku());

        if (productDownloadResult.resultCode == PurchaseResult.ResultCode.PURCHASE_OK) {
            try {
                // Only consume the product if it was delivered successfully
                consumePurchase(purchaseData.getToken());
            } catch (RemoteException e) {
                Log.e("PurchaseManager", String.format("completePurchase - exception consuming purchase - %s", purchaseDataString), e);
                // Don't return on failure, we want to store the purchase in our database
            }

            // The purchase is recorded only after PURCHASE_OK, even if consuming it failed.
            // purchase() later reuses this record through findPurchase.
            Purchase.create(productId, purchaseData.getSku(), purchaseDataString, signature);
        }

        return productDownloadResult;
    }

    /*
     * Returns a PurchaseResult if the product is free
     * Or returns PURCHASE_NEED_PAYMENT if the user needs to complete a purchase.
     * Otherwise returns another result code based on error condition.
     */

    public PurchaseResult purchaseFromMapStore(String productId, String initialReceipt, String initialSignature, String sku) {
        // productId must be a decimal integer string because it goes through Integer.parseInt.
        // Only null is checked here.
        if (productId == null) {
            Log.e("PurchaseManager", "attemptDownload - null product id");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        // The map store call is always given non-null strings, so missing receipt, signature and
        // sku become empty strings.
        if (initialReceipt == null) {
            initialReceipt = "";
        }
        if (initialSignature == null) {
            initialSignature = "";
        }

        if (sku == null) {
            // Use an empty string if no sku was provided
            sku = "";
        }

        String affiliate = "";
        String affiliateLink = "";
        AffiliateUtils.AffiliateData data = AffiliateUtils.getAffiliateParameters(activity);
        if (null != data) {
            affiliate = data.mAffiliate;
            affiliateLink = data.mAffiliateLink;
        }

        String.format("GetDownloadResult: %s, %s, %s, %s, %s, %s", Integer.parseInt(productId), MapStoreUtils.getDeviceId(), initialReceipt, initialSignature, affiliate, affiliateLink);

        ProductDownloadResultsRecord dlResultRecord = AllabexMaps.getMapStoreInterface().GetDownloadResult(Integer.parseInt(productId), MapStoreUtils.getDeviceId(), initialReceipt, initialSignature, affiliate, affiliateLink, sku);

        // No record at all from the server is reported as a network error, not a server error.
        if (dlResultRecord == null) {
            Log.e("PurchaseManager", "attemptDownload - Error result from server");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_NETWORK_ERROR);
        }

        switch (dlResultRecord.getErrorCode()) {
        case OK:
            // Success !
            if (dlResultRecord.getAllabexMapsFileContents() == null || dlResultRecord.getAllabexMapsFileContents().isEmpty()) {
                Log.e("PurchaseManager", String.format("purchaseProduct 'package' not in productDownloadResults: %s", dlResultRecord.getAllabexMapsFileContents()));
                return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_NETWORK_ERROR);
            }
            return new PurchaseResult(dlResultRecord);
        case UNAUTHORIZED:
        case AUTHENTICATIONERROR:
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_AUTHENTICATION_ERROR);
        case SERVERNOTFOUND:
        case COULDNTCONNECTTOMAPSTORE:
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_NETWORK_ERROR);
        case PAYMENTREQUIRED:
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_NEED_PAYMENT);
        case ACCOUNTNOTACTIVE:
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_ACCOUNT_NOT_ACTIVE);
        // Every other map store error code is reported as a generic server error.
        default:
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_SERVER_ERROR);
        }

    }

    @Override
    protected final String getAppPackageName() {
        return activity.getPackageName();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public static final int PURCHASE_REQUEST_CODE = 1996;
}

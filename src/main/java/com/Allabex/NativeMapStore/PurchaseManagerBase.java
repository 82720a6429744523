/*
 * Wraps the Play Store in-app billing service (AIDL API version 3) for one activity. It binds to
 * the service, checks whether billing is supported, looks up localized prices, and turns purchase
 * responses into PurchaseResult values. Calls must come in order: the activity is set, then
 * bindToInAppBillingService binds asynchronously, and onServiceConnected stores billingService and
 * notifies the activity if it implements ReadyListener. Only after that do the calls that go
 * through billingService work. Both the buy-flow activity result and the already-owned path end in
 * the abstract completePurchaseFromPurchaseData. destroy unbinds and drops the activity, and
 * billingService is shared between the service callbacks and callers under the instance lock.
 */
package com.Allabex.NativeMapStore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class PurchaseManagerBase {
    /** the activity that is interfacing with the store */
    protected Activity activity;

    /**
     * Request code expected on the purchase activity result; completePurchaseFromActivityResult
     * rejects any other value as an internal error.
     */
    protected int requestCode;

    /**
     * Null before onServiceConnected and again after onServiceDisconnected; it is written under
     * the instance lock that isBillingServiceReady also takes.
     */
    protected IInAppBillingService billingService;

    /**
     * Created by bindToInAppBillingService and kept so that destroy can unbind with the same
     * connection object.
     */
    protected ServiceConnection serviceConnection;

    /**
     * Numeric responses from the billing service. Only OK and USER_CANCELED get their own handling
     * in this class; any other code becomes PURCHASE_INTERNAL_ERROR.
     */
    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Implemented by the activity; it is called from onServiceConnected once billingService is
     * set, which signals that billing calls can now be made.
     */
    public interface ReadyListener {
        void purchaseManagerIsReady(PurchaseManagerBase purchaseManagerBase);
    }
    /**
     * Keys the billing service uses in its request and response bundles and in the purchase result
     * intent.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";


    /**
     * Unbinds only if a connection was created and the service is currently connected. Afterwards
     * activity is null, so methods that read the package name or package manager must not be
     * called again.
     */
    public void destroy() {
        if((null != activity) && (null != serviceConnection)) {
            if(null != billingService) {
                activity.unbindService(serviceConnection);
            }
        }

        this.activity = null;
    }

    /**
     * Check if billing is supported.
     */
    public boolean isReady() {
        // Stays false unless the service is bound and reports inapp billing supported for API
        // version 3; a RemoteException is logged and also yields false.
        boolean result = false;

        if (isBillingServiceReady()) {
            try {
                int response = this.billingService.isBillingSupported(3, activity.getPackageName(), "inapp");

                if (response == BILLING_RESPONSE_RESULT_OK) {
                    result = true;
                } else {
                    String.format("isBillingSupported(inApp) returned %d", response);
                }

            } catch (RemoteException e) {
                Log.e("PurchaseManagerBase", "isBillingSupported(inApp) exception", e);
            }
        }

        return result;
    }

    public void bindToInAppBillingService() {
        // The connection object is created whether or not the device supports billing, but it is
        // only bound below when a billing service resolves.
        serviceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                synchronized (PurchaseManagerBase.this) {
                    billingService = null;
                }
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (PurchaseManagerBase.this) {
                    // The binder is wrapped and stored under the instance lock, and the ready
                    // listener runs after the lock is released.
                    billingService = IInAppBillingService.Stub.asInterface(service);
                }

                if((null != activity) && (activity instanceof ReadyListener)) {
                    ((ReadyListener) activity).purchaseManagerIsReady(PurchaseManagerBase.this);
                }
            }
        };

        // If no service resolves, no bind happens, billingService stays null, isReady stays false,
        // and ReadyListener is never called.
        if(doesDeviceSupportPurchasing()) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // BIND_AUTO_CREATE starts the service if needed; the connection result arrives later
            // through onServiceConnected, not from this call.
            activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public synchronized boolean isBillingServiceReady() {
        return (null != billingService);
    }

    // ''''''''''''''''''''''''''''
    // data access helpers for default payment system
    // ''''''''''''''''''''''''''''
    protected final void consumePurchase(String purchaseToken) throws RemoteException {
        // Precondition: the service must be bound, since billingService is dereferenced without a
        // check; RemoteException propagates to the caller.
        this.billingService.consumePurchase(3, activity.getPackageName(), purchaseToken);
    }

    /**
     * @param sku the sku of the product to be purchased
     * @param token optional token to record time and accountID
     * @return the buy intent bundle with a result code
     * @throws RemoteException
     */
    protected final Bundle getBuyIntent(String sku, String token) throws RemoteException {
        // Same API version 3 and "inapp" type as the other calls; the returned bundle carries
        // RESPONSE_CODE and, on success, the BUY_INTENT pending intent.
        return this.billingService.getBuyIntent(3, activity.getPackageName(), sku, "inapp", token);
    }

    protected String getAppPackageName() {
        return activity.getPackageName();
    }

    /**
     * @param bundle the response with a code
     * @return the int code for the response
     */
    protected static int getResponseCode(Bundle bundle) {
        // Mapping: a missing code gives 0 (OK), Integer 7 gives 7, Long 1L gives 1, and any other
        // type, for example a String, is logged and gives -1, which callers treat as a failure.
        Object        responseCodeObj = bundle.get(RESPONSE_CODE);
        int           responseCode = 0;

        if(responseCodeObj == null) {
            // missing key/value is treated as OK
            responseCode = 0;
        } else {
            if (responseCodeObj instanceof Integer) {
                responseCode = ((Integer) responseCodeObj).intValue();
            } else if (responseCodeObj instanceof Long) {
                responseCode = (int) ((Long) responseCodeObj).longValue();
            } else {
                // error, invalid type
                Log.e("PurchaseManagerBase", "Unexpected type for bundle response code.");
                Log.e("PurchaseManagerBase", responseCodeObj.getClass().getName());
                responseCode = -1;
            }
        }

        return responseCode;
    }

    /**
     * @return the localized price, or null if the store system is not ready or no price was found
     */
    public synchronized String getLocalizedPriceForSku(String sku) {
        String localized = null;

        // isReady both checks the binding and queries support, so an unbound or unsupported
        // service returns null without querying details.
        if(isReady()) {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(sku);

            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);

            Bundle skuDetails = null;

            try {
                skuDetails = billingService.getSkuDetails(3, activity.getPackageName(), "inapp", query);
            } catch(RemoteException re) {
                Log.e("PurchaseManagerBase", "Exception calling getSkuDetails()", re);
                // A remote failure returns null at once, skipping the no-details check at the end.
                return null;
            }

            if (null == skuDetails) {
                Log.e("PurchaseManagerBase", "skuDetails is null");
            } else {
                int response = getResponseCode(skuDetails);
                if (PurchaseManagerBase.BILLING_RESPONSE_RESULT_OK != response) {
                    Log.e("PurchaseManagerBase", String.format("Error calling getSkuDetails %d", response));
                } else {
                    ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

                    if(null == responseList) {
                        Log.e("PurchaseManagerBase", String.format("DETAILS_LIST key not found in skuDetails %s", skuDetails.toString()));
                    } else {
                        // Each entry is a JSON string; an entry that fails to parse is logged and
                        // skipped, and the first entry whose sku matches supplies the price.
                        for (String thisResponse : responseList) {
                            try {
                                PlayStoreSkuDetails playStoreSkuDetails = new PlayStoreSkuDetails(thisResponse);
                                if (sku.equals(playStoreSkuDetails.getSku())) {
                                    localized = playStoreSkuDetails.getPrice();
                                    break;
                                }
                            } catch(JSONException jsone) {
                                Log.e("PurchaseManagerBase", String.format("Exception parsing json %s", thisResponse), jsone);
                            }
                        }
                    }
                }
            }

            if (null == localized) {
                String.format("No details found for sku %s", sku);
            }
        }

        return localized;
    }

    /**
     * This is a utility method for when a purchase attempt returns ITEM_ALREADY_OWNED and we want to complete the flow
     * and deliver the item.
     * @param productId
     * @param sku
     * @return PurchaseResult
     */
    protected final PurchaseResult handlePreviouslyOwned2(String productId, String sku) {
        final String callClass = "PurchaseManagerBase";

        String.format("handlePreviouslyOwned() called with: productId = [%s], sku = [%s]", productId, sku);

        Bundle ownedItems = null;
        try {
            // A null continuation token requests the first page of owned inapp items.
            ownedItems = billingService.getPurchases(3, activity.getPackageName(), ITEM_TYPE_INAPP, null);
        } catch(RemoteException re) {
            Log.e(callClass, "handlePreviouslyOwned - exception getting owned items", re);
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        if(null == ownedItems) {
            Log.e(callClass, "handlePreviouslyOwned - owned items is null");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        int response = getResponseCode(ownedItems);
        if(PurchaseManagerBase.BILLING_RESPONSE_RESULT_OK != response) {
            Log.e(callClass, String.format("handlePreviouslyOwned - error response from doGetPurchases %d", response));
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
        if(null == ownedSkus) {
            Log.e(callClass, "handlePreviouslyOwned - ownedSkus is null");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        if(null == purchaseDataList) {
            Log.e(callClass, "handlePreviouslyOwned - purchaseDataList is null");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        // The item, data and signature lists are parallel: index i in each describes the same
        // purchase, so their sizes must match before they are indexed together.
        if(purchaseDataList.size() != ownedSkus.size()) {
            Log.e(callClass, "handlePreviouslyOwned - purchaseData and ownedSku are not equal sized");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        ArrayList<String> dataSignatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // A missing signature list is only logged; the matching purchase is then completed with a
        // null signature.
        if(dataSignatureList == null) {
            Log.e(callClass, "handlePreviouslyOwned - signatureList is null.");
        }

        if((null != dataSignatureList) && (dataSignatureList.size() != ownedSkus.size())) {
            Log.e(callClass, "handlePreviouslyOwned - signatureList and ownedSku are not equal sized");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        // Example: ownedSkus ["a", "b"] and sku "b" match at i = 1, so purchaseDataList[1] and
        // dataSignatureList[1] go to completePurchaseFromPurchaseData.
        for(int i = 0; i < ownedSkus.size(); i++) {
            if(sku.equals(ownedSkus.get(i))) {
                return completePurchaseFromPurchaseData(purchaseDataList.get(i), (null != dataSignatureList) ? dataSignatureList.get(i) : null);
            }
        }

        Log.e(callClass, "purchase - could not find an owned item that matches after RESULT_ITEM_ALREADY_OWNED");
        return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
    }

    public PurchaseResult completePurchaseFromActivityResult(int requestCode, Intent copyOfTheData) {
        // Results for any other request code are rejected before the intent is examined.
        if (this.requestCode != requestCode) {
            Log.e("PurchaseManagerBase", "completePurchaseFromActivityResult - Invalid request code");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        if (copyOfTheData == null) {
            Log.e("PurchaseManagerBase", "completePurchaseFromActivityResult - data is null");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        Object responseCodeObj = copyOfTheData.getExtras().get(RESPONSE_CODE);
        int responseCode = 0;

        // Uses the same mapping as getResponseCode: missing gives OK, Integer or Long are read as
        // ints, and any other type gives -1.
        if(responseCodeObj == null) {
            // missing key/value is treated as OK
            Log.e("PurchaseManagerBase", "Intent with no response code, assuming OK (known issue)");
            responseCode = 0;
        } else {
            if (responseCodeObj instanceof Integer) {
                responseCode = ((Integer) responseCodeObj).intValue();
            } else if (responseCodeObj instanceof Long) {
                responseCode = (int) ((Long) responseCodeObj).longValue();
            } else {
                // error, invalid type
                Log.e("PurchaseManagerBase", "Unexpected type for bundle response code.");
                Log.e("PurchaseManagerBase", responseCodeObj.getClass().getName());
                responseCode = -1;
            }
        }

        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            Log.e("PurchaseManagerBase", String.format("completePurchaseFromActivityResult - Error response code %d", responseCode));

            // Only a user cancel gets its own result; every other non-OK code, including -1 from a
            // bad type, becomes PURCHASE_INTERNAL_ERROR.
            if(BILLING_RESPONSE_RESULT_USER_CANCELED == responseCode) {
                return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_USER_CANCELED);
            } else {
                return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
            }
        }

        final String purchaseData = copyOfTheData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        // A null or empty purchase data string is rejected, since there is nothing to pass to
        // completePurchaseFromPurchaseData.
        if (purchaseData == null || purchaseData.length() <= 0) {
            Log.e("PurchaseManagerBase", "completePurchaseFromActivityResult - no purchase data");
            return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
        }

        final String dataSignature = copyOfTheData.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // A missing signature is only logged; completePurchaseFromPurchaseData must accept null,
        // as its contract states.
        if(null == dataSignature) {
            Log.e("PurchaseManagerBase", "completePurchaseFromActivityResult - null dataSignature");
        }

        return completePurchaseFromPurchaseData(purchaseData, dataSignature);
    }

    public boolean doesDeviceSupportPurchasing() {
        final Intent inAppBillingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        inAppBillingIntent.setPackage("com.android.vending");

        // Supported only if a service in the Play Store package answers the billing bind action;
        // this needs a non-null activity.
        PackageManager packageManager = activity.getPackageManager();
        if(null != packageManager) {
            List<ResolveInfo> supportingPackages = packageManager.queryIntentServices(inAppBillingIntent, 0);
            if((null != supportingPackages) && (false == supportingPackages.isEmpty())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a PurchaseResult from given purchaseData returned from the purchase
     * @param purchaseData from the purchase
     * @param dataSignature from the purchase; may be null
     * @return PurchaseResult
     */
    protected abstract PurchaseResult completePurchaseFromPurchaseData(String purchaseData, String dataSignature);


}

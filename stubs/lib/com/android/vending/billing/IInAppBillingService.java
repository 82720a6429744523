// Stand-in for Google Play Billing's AIDL interface com.android.vending.billing.IInAppBillingService
// (in-app billing API version 3). There is no Play Store on this machine: the stand-in's service
// answers unpaid. Billing is supported, but nothing is owned, and a buy request is answered with
// a result code that means the item was not bought. Only a test's own call to Stub.setPurchase
// makes an item owned; the app then finds it as an earlier purchase. The catalogue's sku details
// (prices, titles) are read from stubs/data/billing/skus.json; a price is no purchase.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * The billing service of this machine, which answers unpaid.
     */
    class Stub extends Binder implements IInAppBillingService {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        static final int RESULT_OK = 0;
        static final int RESULT_USER_CANCELED = 1;
        static final int RESULT_ITEM_ALREADY_OWNED = 7;
        static final int RESULT_ITEM_NOT_OWNED = 8;

        /** Items owned, by sku: {type, purchase data, signature}. Only setPurchase adds one. */
        private static final Map<String, String[]> owned = new LinkedHashMap<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder: the binder's own interface if it has one, else this
         * machine's service.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // The real generated method wraps a remote binder in a proxy that forwards every call;
            // this one returns a new in-process Stub, so the binder passed in is never called.
            return new Stub();
        }

        /**
         * For tests only: makes the item with this sku owned, as if bought earlier, with the
         * purchase data JSON (productId, packageName, developerPayload, purchaseToken ...) and
         * signature that billing returns for it.
         */
        public static synchronized void setPurchase(String type, String sku, String purchaseData, String signature) {
            owned.put(sku, new String[] {type, purchaseData, signature});
        }

        /** For tests only: nothing is owned any more. */
        public static synchronized void clearPurchases() {
            owned.clear();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers OK for any API version and type, where the real service answers unsupported
            // API versions with an error code.
            return RESULT_OK;
        }

        /**
         * The details (JSON) of the skus asked in ITEM_ID_LIST that the catalogue file lists with
         * this type; a sku it does not list gets none.
         */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<>();
            try {
                // The catalogue file is read on every call, relative to the working directory; if
                // it is missing or malformed, the answer is still OK, with no details.
                JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/billing/skus.json")), StandardCharsets.UTF_8));
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject sku = catalogue.getJSONObject(i);
                    if (asked != null && asked.contains(sku.optString("productId")) && sku.optString("type").equals(type)) {
                        details.add(sku.toString());
                    }
                }
            } catch (IOException | JSONException e) {
                details.clear();
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        /**
         * An owned item answers ITEM_ALREADY_OWNED; anything else is not bought (USER_CANCELED),
         * and no buy intent is given.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            synchronized (Stub.class) {
                result.putInt("RESPONSE_CODE", owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
            }
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The continuation token is ignored and every matching owned item comes back in one
            // answer, with no INAPP_CONTINUATION_TOKEN, where the real service may split the list
            // into pages.
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (Stub.class) {
                for (Map.Entry<String, String[]> item : owned.entrySet()) {
                    if (type == null || type.equals(item.getValue()[0])) {
                        skus.add(item.getKey());
                        data.add(item.getValue()[1]);
                        signatures.add(item.getValue()[2]);
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        /** A consumed item is no longer owned. */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (Stub.class) {
                for (Map.Entry<String, String[]> item : owned.entrySet()) {
                    String token;
                    try {
                        token = new JSONObject(item.getValue()[1]).optString("purchaseToken");
                    } catch (JSONException e) {
                        continue;
                    }
                    if (token.equals(purchaseToken)) {
                        owned.remove(item.getKey());
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}

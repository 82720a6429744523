/*
 * Runs a one-year Plus or Pro in-app purchase through the inherited billing helpers, then
 * registers it with the licensing server. purchasePlus or purchasePro stores the chosen tier in
 * the license field and asks for a buy bundle. If that works, the store's buy intent is launched
 * from the activity and PURCHASE_IN_PROGRESS is returned. The signed purchase data later reaches
 * completePurchaseFromPurchaseData, which checks it, sends it with the stored tier to the
 * licensing server and, on PURCHASE_OK, consumes the token and reports the upgrade. Completion
 * reads whatever tier the last purchase call on this instance stored, so a fresh instance still
 * holds NONE.
 */
package com.Allabex.Licensing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.AllabexMaps;
import com.Allabex.Licensing.Generated.License;
import com.Allabex.Licensing.Generated.LicensingError;
import com.Allabex.Licensing.Generated.LicensingServerResponse;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;
import com.Allabex.NativeMapStore.Generated.ProductDownloadResultsRecord;
import com.Allabex.NativeMapStore.PlayStorePurchase;
import com.Allabex.NativeMapStore.PurchaseManagerBase;
import com.Allabex.NativeMapStore.PurchaseResult;
import com.Allabex.R;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class LicensingPurchaseManager extends PurchaseManagerBase {

  /**
   * Passed to startIntentSenderForResult when the buy intent is launched; UpgradeActivity compares
   * the returned request code with this constant to send the result on to purchase completion.
   */
  public static final int SUBSCRIPTION_PURCHASE_REQUEST_CODE = 2001;
  /**
   * Tier of the purchase under way. It is written by purchasePlus or purchasePro and read at
   * completion, both for the server request and to pick the analytics event.
   */
  private License license = License.NONE;

  public LicensingPurchaseManager(Activity activity) {
    super();
    // Kept in the inherited activity field, which purchaseSku uses to show the already-owned toast
    // and to launch the buy intent.
    this.activity = activity;
  }

  public PurchaseResult purchasePlus() {
    // The tier is stored before the store is contacted, so it stays set even when purchaseSku then
    // fails.
    license = License.PLUS;
    return purchaseSku("com.allabex.plus.oneyear");
  }

  public PurchaseResult purchasePro() {
    license = License.PRO;
    return purchaseSku("com.allabex.pro.oneyear");
  }

  /**
   * Every failure before the store UI opens gives PURCHASE_INTERNAL_ERROR, except the
   * already-owned case. Only a launched buy intent gives PURCHASE_IN_PROGRESS, and the real
   * outcome arrives later as an activity result.
   */
  private PurchaseResult purchaseSku(String productSku) {
    Log.i("LicensingPurchaseMngr", "purchase() called with: sku = [" + productSku + "]");

    if (!isReady()) {
      Log.e("LicensingPurchaseMngr", "subscription purchasing is not available");
      return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
    }

    Bundle buyBundle;

    try {
      buyBundle = getBuyIntent(productSku, "");
    } catch (RemoteException e) {
      Log.e("LicensingPurchaseMngr", "purchase - Exception creating buy intent bundle", e);
      return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
    }

    if (buyBundle == null) {
      Log.e("LicensingPurchaseMngr", "subscription purchase - null buy intent bundle");
      return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
    }

    int bundleResponse = getResponseCode(buyBundle);
    Log.i("LicensingPurchaseMngr", String.format("purchase: response Code from bundle is : %d", bundleResponse));

    // Response 7 is handled as the item already being owned. A toast is shown if there is an
    // activity, and the result of handlePreviouslyOwned2 is returned instead of starting a new
    // purchase. Any other non-zero response ends as an internal error.
    if (7 == bundleResponse) {
      if (null != activity) {
        Toast.makeText(activity, R.string.license_already_purchased, Toast.LENGTH_LONG)
             .show();
      }
      // Restore the purchased items
      Log.w("LicensingPurchaseMngr",
            "purchase - item is already owned, attempting to get receipt from previous purchases");
      return handlePreviouslyOwned2("", productSku);
    } else if (bundleResponse != 0) {
      Log.e("LicensingPurchaseMngr",
            String.format("purchase - Error creating buy intent bundle %d", bundleResponse));
      return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
    }

    // The PendingIntent is read from the BUY_INTENT key. A bundle with response 0 but no such
    // entry still counts as an error.
    PendingIntent buyIntent = buyBundle.getParcelable("BUY_INTENT");

    if (buyIntent == null) {
      Log.e("LicensingPurchaseMngr", "startPurchase - error creating buy intent");
      return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
    } else {
      try {
        Log.i("LicensingPurchaseMngr", "doStartBuySubscriptionIntent");
        // The code is stored in the inherited requestCode field and also passed to the launch.
        // UpgradeActivity matches the returned code against the same constant.
        requestCode = LicensingPurchaseManager.SUBSCRIPTION_PURCHASE_REQUEST_CODE;
        // A blank fill-in Intent is passed with zero flag arguments. The store's answer comes back
        // through the activity's onActivityResult.
        activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode,
                                            new Intent(), 0, 0, 0);
      } catch (IntentSender.SendIntentException e) {
        Log.e("LicensingPurchaseMngr", "startPurchase - Exception starting buy intent", e);
        return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
      }
    }

    return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_IN_PROGRESS);
  }

  /**
   * Checks the signed purchase locally, then lets the licensing server decide the result. A null
   * data or signature, JSON that cannot be parsed, or a package name other than this app's each
   * returns PURCHASE_INTERNAL_ERROR without contacting the server.
   */
  @Override
  public final PurchaseResult completePurchaseFromPurchaseData(String purchaseData,
                                                               String dataSignature) {
    PurchaseResult purchaseResult;
    if (null == purchaseData || null == dataSignature) {
      Log.e("LicensingPurchaseMngr", "completePurchase - null purchase data");
      return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
    }

    PlayStorePurchase resultPurchase;
    try {
      // Parsed as an "inapp" purchase; a JSONException here means the purchase data was not valid
      // JSON.
      resultPurchase = new PlayStorePurchase("inapp", purchaseData, dataSignature);
    } catch (JSONException e) {
      Log.e("LicensingPurchaseMngr",
            String.format("completePurchase - exception parsing purchase data json - %s",
                          purchaseData),
            e);
      return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
    }
    if (!this.getAppPackageName().equals(resultPurchase.getPackageName())) {
      Log.e("LicensingPurchaseMngr", "completePurchase - invalid packageName");
      return new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
    }

    purchaseResult = purchaseFromLicensingServer(purchaseData, dataSignature);

    // Only a purchase the server accepted is consumed and reported. A RemoteException while
    // consuming is only logged, so PURCHASE_OK is still returned. Because consumption comes first,
    // that exception also skips the analytics call.
    if (purchaseResult.resultCode == PurchaseResult.ResultCode.PURCHASE_OK) {
      try {
        consumePurchase(resultPurchase.getToken());
        if (license == License.PLUS) {
          AnalyticEvents.Companion.reportUpgradeToPlus();
        } else if (license == License.PRO || license == (License.PRO_FREE_TRIAL)) {
          AnalyticEvents.Companion.reportUpgradeToPro();
        }
      } catch (RemoteException e) {
        Log.e("LicensingPurchaseMngr", String.format("completePurchase - exception consuming purchase - %s",
                                                     purchaseData),
              e);
      }
    }

    return purchaseResult;
  }

  /**
   * Maps the licensing server reply to a PurchaseResult. The request's get blocks the calling thread
   * until the request finishes. Without an authenticated map store user this returns
   * PURCHASE_INTERNAL_ERROR and sends nothing.
   */
  private PurchaseResult purchaseFromLicensingServer(String purchaseData, String dataSignature) {
      PurchaseResult purchaseResult;
      if (purchaseData != null && dataSignature != null) {
          if (this.license == null) {
              Log.e("LicensingPurchaseMngr", "purchaseFromLicensingServer - null license");
              purchaseResult = new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
          } else {
              MapStoreInterface mapStore = AllabexMaps.getMapStoreInterface();
              if (mapStore.IsAuthenticated()) {
                  try {
                      String userName = mapStore.GetAuthenticatedUserName();
                      String licenseCode = LicensingManager.licensing().licenseCode();
                      // The request carries the stored tier, the current license code, the store's
                      // purchase data and signature, a fixed "In-app User" label, the
                      // authenticated user name and three empty strings.
                      LicensingManager.LicensingServerRequest buyLicenseResponseFuture = LicensingManager.buyLicenseRequest(this.license, licenseCode, purchaseData, dataSignature, "In-app User", userName, "", "", "");
                      // An interrupt, or a failure inside the request, comes out as one of the
                      // exceptions caught below and becomes PURCHASE_INTERNAL_ERROR.
                      LicensingServerResponse result = (LicensingServerResponse) buyLicenseResponseFuture.get();
                      if (result != null) {
                          LicensingError errorCode = result.getError();
                          // NONE maps to PURCHASE_OK, SERVER_ERROR to a server error,
                          // COULD_NOT_CONNECT_TO_SERVER to a network error and anything else to an
                          // internal error. Each failure carries a results record with the
                          // matching map store error code and the server's message, which
                          // UpgradeActivity logs.
                          switch (errorCode) {
                              case NONE:
                                  purchaseResult = new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_OK);
                                  break;
                              case SERVER_ERROR:
                                  purchaseResult = new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_SERVER_ERROR, new ProductDownloadResultsRecord((String)null, false, (String)null, false, 0, MapStoreErrorCodeEnum.INTERNALSERVERERROR, result.getErrorMessage()));
                                  break;
                              case COULD_NOT_CONNECT_TO_SERVER:
                                  purchaseResult = new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_NETWORK_ERROR, new ProductDownloadResultsRecord((String)null, false, (String)null, false, 0, MapStoreErrorCodeEnum.COULDNTCONNECTTOMAPSTORE, result.getErrorMessage()));
                                  break;
                              default:
                                  purchaseResult = new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR, new ProductDownloadResultsRecord((String)null, false, (String)null, false, 0, MapStoreErrorCodeEnum.UNKNOWNERROR, result.getErrorMessage()));
                          }
                      } else {
                          Log.e("LicensingPurchaseMngr", "purchaseFromLicensingServer: Error result from server");
                          // A null response counts as a network failure rather than an internal
                          // one.
                          purchaseResult = new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_NETWORK_ERROR);
                      }
                  } catch (InterruptedException | ExecutionException e) {
                      Log.e("LicensingPurchaseMngr", "purchaseFromLicensingServer: " + e.getLocalizedMessage());
                      purchaseResult = new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
                  }
              } else {
                  purchaseResult = new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
              }
          }
      } else {
          purchaseResult = new PurchaseResult(PurchaseResult.ResultCode.PURCHASE_INTERNAL_ERROR);
      }

      return purchaseResult;
  }


}

/*
 * Screen that steps the user through upgrading to Plus or Pro with a stack of fragments and
 * completes in-app purchases. onCreate shows the home fragment, which also receives prices when
 * purchaseManagerIsReady reads them from the LicensingPurchaseManager created in onResume. Pro and
 * Plus fragments are pushed onto the back stack, and boolean flags track which are shown so back
 * presses can undo them. When the store returns with SUBSCRIPTION_PURCHASE_REQUEST_CODE,
 * onActivityResult hands the data to the purchase manager. handlePurchaseResult then either
 * finishes with RESULT_OK or shows a message for the failure.
 */
package com.Allabex.Licensing;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.NativeMapStore.PurchaseManagerBase;
import com.Allabex.NativeMapStore.PurchaseResult;
import com.Allabex.R;

public class UpgradeActivity extends FragmentActivity
    implements PurchaseManagerBase.ReadyListener {

  /**
   * Public purchase flag; this class only resets it to false once a subscription result has been
   * handled.
   */
  public boolean mIsPurchasing = false;
  /**
   * Formatted prices, null until purchaseManagerIsReady fills them. They are saved in
   * onSaveInstanceState and restored in onCreate.
   */
  public String mProPrice = null;
  public String mUnlockPrice = null;
  /**
   * When true, displayMessageDialog uses the Plus title; onBackPressed resets it when it leaves
   * the home fragment.
   */
  boolean isPlusUpgrade = false;
  LicensingPurchaseManager purchaseManager;
  private OnPricesReadyListener pricesListener;
  private AlertDialog messageDialog;
  /**
   * Each show method pushes its fragment at most once, until onBackPressed clears the matching
   * flag.
   */
  private boolean homeFragmentShown = false;
  private boolean proFragmentShown = false;
  private boolean plusFragmentShown = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.upgrade_activity);

    if (null != savedInstanceState) {
      mProPrice = savedInstanceState.getString("PRO_PRICE");
      mUnlockPrice = savedInstanceState.getString("UNLOCK_PRICE");
    }

    // The flag is a plain field, so it is false in every new instance, including one recreated
    // after a configuration change. The home fragment is then placed in the container again.
    if (!homeFragmentShown) {
      android.support.v4.app.FragmentTransaction transaction =
          getSupportFragmentManager().beginTransaction();
      UpgradeHomeFragment upgradeHomeFragment = new UpgradeHomeFragment();
      // Only the home fragment receives price updates; the Pro and Plus fragments are not
      // registered.
      pricesListener = upgradeHomeFragment;
      transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      transaction.replace(R.id.fragment_container, upgradeHomeFragment);
      transaction.addToBackStack(null);
      transaction.commit();
      homeFragmentShown = true;
    }
    AnalyticEvents.Companion.reportLicensingUpgradeToProViewed();
  }

  public void onClose(View v) {
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Created once and reused across resumes. The billing service is bound only when it is not
    // already ready.
    if (null == purchaseManager) {
      purchaseManager = new LicensingPurchaseManager(this);

      // bind the billing service if it isn't ready
      if (!purchaseManager.isBillingServiceReady()) {
        purchaseManager.bindToInAppBillingService();
      }
    }
  }

  @Override
  public void onDestroy() {
    // The dialog is dismissed so a showing dialog does not outlive the activity's window. The
    // purchase manager is destroyed before the superclass call.
    dismissMessageDialog();
    if (null != purchaseManager) {
      purchaseManager.destroy();
    }
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("UNLOCK_PRICE", mUnlockPrice);
    outState.putString("PRO_PRICE", mProPrice);
  }

  final void showProFragment() {
    if (!proFragmentShown) {
      android.support.v4.app.FragmentTransaction ft1 =
          getSupportFragmentManager().beginTransaction();
      UpgradeToProFragment proFragment = new UpgradeToProFragment();
      ft1.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      ft1.replace(R.id.fragment_container, proFragment);
      ft1.addToBackStack(null);
      ft1.commit();
      proFragmentShown = true;
    }
  }

  final void showPlusFragment() {
    if (!plusFragmentShown) {
      android.support.v4.app.FragmentTransaction ft1 =
          getSupportFragmentManager().beginTransaction();
      UpgradeToPlusFragment plusFragment = new UpgradeToPlusFragment();
      ft1.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      ft1.replace(R.id.fragment_container, plusFragment);
      ft1.addToBackStack(null);
      ft1.commit();
      plusFragmentShown = true;
    }
  }

  @Override
  public void onBackPressed() {
    // The home fragment alone is one back-stack entry, so fewer than two entries finishes the
    // activity. Otherwise one fragment is popped and one flag is cleared, checked in the order
    // plus, pro, home.
    if (2 <= getSupportFragmentManager().getBackStackEntryCount()) {
      getSupportFragmentManager().popBackStack();
      if (plusFragmentShown || proFragmentShown || homeFragmentShown) {
        if (plusFragmentShown) {
          plusFragmentShown = false;
        } else if (proFragmentShown) {
          proFragmentShown = false;
        } else if (homeFragmentShown) {
          isPlusUpgrade = false;
          homeFragmentShown = false;
        }
      }
    } else {
      finish();
    }
  }

  @Override
  public void purchaseManagerIsReady(PurchaseManagerBase purchaseManagerBase) {
    // Prices are read through UpgradeFragmentBehaviour and passed to the home fragment if one was
    // created.
    mProPrice = UpgradeFragmentBehaviour.getProPrice(purchaseManager);
    mUnlockPrice = UpgradeFragmentBehaviour.getUnlockPrice(purchaseManager);

    if (pricesListener != null) {
      pricesListener.OnPricesReady(mProPrice, mUnlockPrice);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    String dataStr = "";
    if (null != data) {
      dataStr = data.toString();
    }

    // Codes 1001 and 1002 only report analytics, and only on RESULT_OK. Code 1004 with RESULT_OK
    // finishes with RESULT_OK. The subscription code is handled whatever the result code, so
    // cancellations also reach completePurchaseFromActivityResult.
    if (requestCode == 1001 && resultCode ==
                               RESULT_OK) {
      UsageReporting.reportEvent("Upgrade Activity", "User signed in");
    } else if (requestCode == 1002 && resultCode == RESULT_OK) {
      UsageReporting.reportEvent("Upgrade Activity", "User registered");
    } else if (requestCode == LicensingPurchaseManager.SUBSCRIPTION_PURCHASE_REQUEST_CODE) {
      UsageReporting.reportEvent("Upgrade Activity", "User Purchased subscription as in-app purchase");
      Log.i("UpgradeActivity",
            String.format("onActivityResult: %d %d %s", requestCode, resultCode, dataStr));
      PurchaseResult purchaseResult =
          purchaseManager.completePurchaseFromActivityResult(requestCode, data);
      handlePurchaseResult(purchaseResult);
      mIsPurchasing = false;
    } else if (requestCode == 1004 && resultCode == RESULT_OK) {
      setResult(RESULT_OK);
      finish();
    }
  }

  /**
   * PURCHASE_OK sets RESULT_OK and closes the screen. Other codes log the record's error message
   * when there is one and show the matching message.
   */
  public void handlePurchaseResult(PurchaseResult purchaseResult) {
    new StringBuilder("handlePurchaseResult() called with: purchaseResult = [").append(purchaseResult.toString())
        .append("]");

    showPurchaseError(purchaseResult);

    if (purchaseResult.resultCode == PurchaseResult.ResultCode.PURCHASE_OK) {
      setResult(RESULT_OK);
      finish();
      return;
    }

    if (null != purchaseResult.resultsRecord) {
      Log.e("UpgradeActivity",
            "handlePurchaseResult: Error Purchasing:" + purchaseResult.resultsRecord.getErrorMsg());
    }

    showPurchaseError(purchaseResult);
  }

  /**
   * Cancellation gives a short toast and closes any open message dialog. The other listed codes
   * show a message dialog; PURCHASE_OK and unlisted codes show nothing.
   */
  final void showPurchaseError(PurchaseResult purchaseResult) {

    switch (purchaseResult.resultCode) {
      case PURCHASE_OK:
        break;
      case PURCHASE_USER_CANCELED:
        Toast.makeText(this, getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT).show();
        dismissMessageDialog();
        break;
      case PURCHASE_NEED_PAYMENT:
        displayMessageDialog(getString(R.string.payment_is_required_for_this_subscription));
        break;
      case PURCHASE_INTERNAL_ERROR:
        displayMessageDialog(getString(R.string.an_internal_error_occurred_purchasing_subscription));
        break;
      case PURCHASE_AUTHENTICATION_ERROR:
        displayMessageDialog(getString(R.string.there_was_a_problem_logging_in));
        break;
      case PURCHASE_ACCOUNT_NOT_ACTIVE:
        displayMessageDialog(getString(R.string.your_account_has_not_yet_been_activated));
        break;
      case PURCHASE_NETWORK_ERROR:
        displayMessageDialog(getString(R.string.a_network_error_occured_subscription));
        break;
      case PURCHASE_SERVER_ERROR:
        displayMessageDialog(getString(R.string.an_error_occurred_processing_this_subscription));
        break;
      case PURCHASE_IN_PROGRESS:
        displayMessageDialog(getString(R.string.purchase_is_in_progress_));
        break;
      default:
        break;
    }
  }

  /**
   * One dialog is created on first use and then reused, so its title is fixed by the Plus flags at
   * that first display. Later calls only replace the message.
   */
  public void displayMessageDialog(String message) {
    Log.i("UpgradeActivity", String.format("Displaying message: %s", message));
    if (null == messageDialog) {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      messageDialog = dialogBuilder.create();
      if (!plusFragmentShown && !isPlusUpgrade) {
        messageDialog.setTitle(getString(R.string.subscription_purchase));
      } else {
        messageDialog.setTitle(getString(R.string.plus_subscription_purchase));
      }

    }
    messageDialog.setMessage(message);
    messageDialog.show();
  }

  private void dismissMessageDialog() {
    if (null != messageDialog && messageDialog.isShowing()) {
      messageDialog.dismiss();
    }
  }

  /**
   * Implemented by the home fragment so it receives both prices once purchaseManagerIsReady runs.
   */
  interface OnPricesReadyListener {
    void OnPricesReady(String proPrice, String unlockPrice);
  }


}

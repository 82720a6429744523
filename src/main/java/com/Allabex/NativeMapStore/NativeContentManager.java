/*
 * Requests download details for one map store content item. downloadContent looks up a saved
 * purchase for the product and sends its receipt and signature, or empty strings when none is
 * saved, to GetMapStoreContent together with the device id. A successful result is wrapped in a
 * NativeMapStoreDownloadDetails, and every failure path returns null.
 */
package com.Allabex.NativeMapStore;

import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.Purchase;
import com.Allabex.NativeMapStore.Generated.ContentResultsRecord;
import com.Allabex.NativeMapStore.Generated.MapStoreErrorCodeEnum;
import com.Allabex.NativeMapStore.Generated.MapStoreInterface;

public class NativeContentManager {
  public static NativeMapStoreDownloadDetails downloadContent(String productId, String contentId) {
    // Both ids are required. A null for either logs an error and returns null without contacting
    // the map store.
    if (contentId == null || productId == null) {
      Log.e("NativeContentManager", "getUriForContent with null content or product id");
      return null;
    }

    MapStoreInterface mapStoreInterface = AllabexMaps.getMapStoreInterface();

    Purchase verifiedPurchase = Purchase.findPurchase(productId, null);

    ContentResultsRecord contentResults;
    // The receipt and signature stay empty when no purchase is saved, so the request is still
    // sent, only without proof of purchase.
    String receipt = "";
    String signature = "";
    if (verifiedPurchase != null) {
      Log.w("NativeContentManager", "getUriForContent - Reusing saved purchase record");
      receipt = verifiedPurchase.receipt;
      signature = verifiedPurchase.signature;
    }
    String.format("GetMapStoreContent: %s, %s, %s, %s", Integer.parseInt(contentId), MapStoreUtils.getDeviceId(), receipt, signature);
    // contentId must parse as a decimal int. Otherwise Integer.parseInt throws
    // NumberFormatException, and this method does not catch it.
    contentResults = mapStoreInterface.GetMapStoreContent(Integer.parseInt(contentId), MapStoreUtils.getDeviceId(), receipt, signature);
    if (contentResults == null) {
      Log.e("NativeContentManager", "getUriForContent - Error result from server");
      return null;
    }

    // Any error code other than OK gives null, the same as a null result, so the return value does
    // not tell the failure kinds apart.
    if (contentResults.getErrorCode() == MapStoreErrorCodeEnum.OK) {
      return new NativeMapStoreDownloadDetails(productId,
              contentId,
              contentResults.getPackageUrl(),
              contentResults.getTitle(),
              contentResults.getProductDescription(),
              contentResults.getPublisher(),
              contentResults.getPublishedDate(),
              contentResults.getProductVersionFamilyId(),
              contentResults.getProductVersionNumber());
    }

    return null;
  }
}

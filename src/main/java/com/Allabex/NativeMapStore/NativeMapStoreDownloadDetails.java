/*
 * Adds the package URL from a map store content result to the shared product details, so one
 * object carries both the descriptive fields and the location to download from.
 * NativeContentManager.downloadContent builds it from a successful content request.
 */
package com.Allabex.NativeMapStore;

public class NativeMapStoreDownloadDetails extends NativeProductDetails {

  private String packageUrl;

  public NativeMapStoreDownloadDetails(String productId,
                                       String contentId,
                                       String packageUrl,
                                       String title,
                                       String description,
                                       String publishedBy,
                                       String datePublished,
                                       String productVersionFamilyId,
                                       int productVersionNumber) {
    super(productId, contentId, title, description, publishedBy, datePublished, productVersionFamilyId, productVersionNumber);
    this.packageUrl = packageUrl;
  }

  public String getPackageUrl() {
    return packageUrl;
  }
}

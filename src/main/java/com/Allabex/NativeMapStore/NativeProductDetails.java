/*
 * Holds the descriptive fields of one map store product: ids, title, description, publisher,
 * publication date, and version family and number. The constructor sets them, and callers read
 * them through getters.
 */
package com.Allabex.NativeMapStore;

public class NativeProductDetails {

  /**
   * productId is private while the other fields are protected. Subclasses such as
   * NativeMapStoreDownloadDetails can read the rest directly but reach the product id only through
   * getProductId.
   */
  private String productId;
  protected String contentId;
  protected String title;
  protected String description;
  protected String publishedBy;
  protected String datePublished;
  protected String productVersionFamilyId;
  protected int productVersionNumber;

  public NativeProductDetails(String productId,
                              String contentId,
                              String title,
                              String description,
                              String publishedBy,
                              String datePublished,
                              String productVersionFamilyId,
                              int productVersionNumber) {
    this.productId = productId;
    this.contentId = contentId;
    this.title = title;
    this.description = description;
    this.publishedBy = publishedBy;
    this.datePublished = datePublished;
    this.productVersionFamilyId = productVersionFamilyId;
    this.productVersionNumber = productVersionNumber;
  }

  public String getProductId() {
    return productId;
  }

  public String getContentId() {
    return contentId;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getPublishedBy() {
    return publishedBy;
  }

  public String getDatePublished() {
    return datePublished;
  }

  public String getProductVersionFamilyId() {
    return productVersionFamilyId;
  }

  public int getProductVersionNumber() {
    return productVersionNumber;
  }
}

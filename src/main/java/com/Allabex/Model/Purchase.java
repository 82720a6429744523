/*
 * Records each purchase as a row holding the product id, sku, receipt and signature plus the time
 * it was stored. create fills a new instance with the current time and persists it through
 * DatabaseHelper, and findPurchase looks rows up by product id and, when given, sku. deleteAll
 * empties the whole table through the app's connection source, and toString renders every field
 * for logging.
 */
package com.Allabex.Model;

import com.Allabex.AllabexMaps;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@DatabaseTable
public class Purchase extends BaseModel<Integer> {

    public static final String ID_COLUMN_NAME = "id";
    public static final String DATE_CREATED_COLUMN_NAME = "dateCreated";
    public static final String PRODUCT_ID_COLUMN_NAME = "productId";
    public static final String SKU_COLUMN_NAME = "sku";
    public static final String RECEIPT_COLUMN_NAME = "receipt";
    public static final String SIGNATURE_COLUMN_NAME = "signature";

    @DatabaseField(columnName = Purchase.ID_COLUMN_NAME, generatedId = true)
    public int id;

    /**
     * Stored as epoch milliseconds; within this class only create sets it.
     */
    @DatabaseField(columnName = Purchase.DATE_CREATED_COLUMN_NAME, dataType = DataType.DATE_LONG)
    public Date dateCreated;

    @DatabaseField(columnName = Purchase.PRODUCT_ID_COLUMN_NAME)
    public String productId;

    @DatabaseField(columnName = Purchase.SKU_COLUMN_NAME)
    public String sku;

    @DatabaseField(columnName = Purchase.RECEIPT_COLUMN_NAME)
    public String receipt;

    @DatabaseField(columnName = Purchase.SIGNATURE_COLUMN_NAME)
    public String signature;

    public Purchase() {
        super();
    }

    /**
     * Sets the creation time at call time; the return value is whatever DatabaseHelper.create
     * gives back for the new row.
     */
    public static Purchase create(String _productId, String _sku, String _receipt, String _signature) {
        Purchase dbPurchase = new Purchase();

        dbPurchase.dateCreated = new Date();
        dbPurchase.productId = _productId;
        dbPurchase.sku = _sku;
        dbPurchase.receipt = _receipt;
        dbPurchase.signature = _signature;

        return DatabaseHelper.create(dbPurchase);
    }

    /**
     * Matches on product id alone when sku is null, so findPurchase(p, null) can return a purchase
     * of p under any sku; with a sku, both columns must match.
     */
    public static Purchase findPurchase(String productId, String sku) {
        HashMap<String, Object> queryMap = new HashMap<String, Object>();
        queryMap.put(Purchase.PRODUCT_ID_COLUMN_NAME, productId);
        if (sku != null) {
            queryMap.put(Purchase.SKU_COLUMN_NAME, sku);
        }

        List<Purchase> purchaseList = DatabaseHelper.getForFieldValues(Purchase.class, queryMap);

        if (purchaseList == null || purchaseList.isEmpty()) {
            return null;
        } else {
            // If several purchases match, return the first one
            return purchaseList.get(0);
        }
    }

    /**
     * Clears every row regardless of product; SQL errors are logged and swallowed, so callers
     * cannot tell a failed clear from a successful one.
     */
    public static void deleteAll() {
        try {
            TableUtils.clearTable(
                    AllabexMaps.getCurrentInstance().getDBHelper().getConnectionSource(),
                    Purchase.class);
        } catch (SQLException e) {
            DatabaseHelper.logSQLException("Error clearing all Purchase objects", e);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A fixed locale keeps the number formatting independent of the device's default locale.
        builder.append(String.format(Locale.CANADA, "Purchase id=%d ", this.id));
        builder.append(String.format(Locale.CANADA, "dateCreated=%s ", this.dateCreated));
        builder.append(String.format(Locale.CANADA, "productId=%s ", this.productId));
        builder.append(String.format(Locale.CANADA, "sku=%s ", this.sku));
        builder.append(String.format(Locale.CANADA, "receipt=%s ", this.receipt));
        builder.append(String.format(Locale.CANADA, "signature=%s", this.signature));

        return builder.toString();
    }

    @Override
    public void delete() {
        DatabaseHelper.delete(this);
    }
}

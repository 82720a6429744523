package com.Allabex.Model;

import com.Allabex.AllabexMaps;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@DatabaseTable
public class AttributeValue extends BaseModel<Integer> implements Attribute.IAttributeValue {
    public static final String TAG = "AttributeValue";

    public static final String ATTRIBUTE_VALUE_ID_COLUMN_NAME = "attributeValueId";
    public static final String ATTRIBUTE_ID_COLUMN_NAME = "attributeId_id";
    public static final String GEOMETRY_FEATURE_ID_COLUMN_NAME = "geometryFeatureId";
    public static final String VALUE_COLUMN_NAME = "value";

    @DatabaseField(columnName = ATTRIBUTE_VALUE_ID_COLUMN_NAME, generatedId = true)
    public int attributeValueId;

    @DatabaseField(columnName = ATTRIBUTE_ID_COLUMN_NAME, foreign = true)
    public Attribute attributeId;

    @DatabaseField(columnName = GEOMETRY_FEATURE_ID_COLUMN_NAME, foreign = true)
    public GeometryFeature geometryFeatureId;

    /**
     * Unlike pick list values this column allows null, so features can have an attribute without a
     * value.
     */
    @DatabaseField(columnName = VALUE_COLUMN_NAME)
    public String value;

    /**
     * Default Constructor
     */
    public AttributeValue() {

    }

    public AttributeValue(String value, Attribute attribute, GeometryFeature feature) {
        this.value = value;
        attributeId = attribute;
        geometryFeatureId = feature;
    }

    /**
     * For debugging
     *
     * @return a string representation of this AttributeValue object
     */
    @Override
    public String toString() {
        return "value: " + value;
    }

    public static AttributeValue getForAttributeValueId(int valueId) {
        return DatabaseHelper.getForId(AttributeValue.class, valueId);
    }

    public static List<AttributeValue> getValuesForFeatureId(UUID featureId) {
        return DatabaseHelper.getForFieldEq(AttributeValue.class, GEOMETRY_FEATURE_ID_COLUMN_NAME, featureId);
    }

    /**
     * Gets all attribute values for the specified attribute ID.
     * @param attributeId the attribute id.
     * @param distinctValuesOnly set to true to get a list of distinct values.
     * @return the list of values.
     */
    public static List<AttributeValue> getValuesForAttributeId(int attributeId, boolean distinctValuesOnly) {
        // Stays null if the query throws, so callers receive null instead of an empty list on
        // failure.
        List<AttributeValue> result = null;

        try {
            Dao<AttributeValue, ?> attributeValueDao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(AttributeValue.class);
            QueryBuilder<AttributeValue, ?> queryBuilder = attributeValueDao.queryBuilder();

            if (distinctValuesOnly) {
                queryBuilder = queryBuilder.distinct().selectColumns(VALUE_COLUMN_NAME);
            }

            // Filters by the Attribute foreign key column using the attribute's integer id.
            result =  queryBuilder.where().eq(ATTRIBUTE_ID_COLUMN_NAME, attributeId).query();

        } catch (SQLException e) {
            DatabaseHelper.logSQLException("Exception in getValuesForAttributeId", e);
        }

        return result;
    }

    public static void deletesValuesForAttributeIds(List<Integer> attributeId) {
        DatabaseHelper.deleteForForeignIds(AttributeValue.class, ATTRIBUTE_ID_COLUMN_NAME, attributeId);
    }

    public static void deleteForGeometryFeatureIds(List<UUID> geometryFeatureIds) {
        // Takes feature UUIDs and removes every value row whose feature foreign key matches.
        DatabaseHelper.deleteForForeignIds(AttributeValue.class, GEOMETRY_FEATURE_ID_COLUMN_NAME, geometryFeatureIds);
    }

    /**
     * Get all the values for a given feature, given it's GeometryFeature Id, and the attributeId.
     *
     * @param attributeId     attribute id
     * @param geometryFeatureUUID geometry feature UUID
     * @return all matching feature values
     */
    public static List<AttributeValue> getValuesForFeatureAttribute(UUID geometryFeatureUUID, int attributeId) {
        Map<String, Object> matchingValues = new HashMap<>();
        matchingValues.put(ATTRIBUTE_ID_COLUMN_NAME, attributeId);
        matchingValues.put(GEOMETRY_FEATURE_ID_COLUMN_NAME, geometryFeatureUUID);
        return DatabaseHelper.getForFieldValues(AttributeValue.class, matchingValues);

    }

    /**
     * Get the value for a given feature, given it's GeometryFeature Id, and the attributeId.
     *
     * @param attributeId     attribute id
     * @param geometryFeatureUUID geometry feature UUID
     * @return the value of the feature (if there are multiples, the first value found will be returned)
     */
    public static String getValueForFeatureAttribute(UUID geometryFeatureUUID, int attributeId) {
        List<AttributeValue> attributeValueList = getValuesForFeatureAttribute(geometryFeatureUUID, attributeId);

        // Several rows can exist for one feature and attribute; only the first returned is used.
        if (attributeValueList.size() > 0) {
            return attributeValueList.get(0).value;
        }
        // A missing row and a stored empty value both produce "".
        return "";
    }

    /**
     * Create the list of attribute values
     */
    public static int createAttributeValues(List<AttributeValue> list) {
        int created = 0;

        try {
            Dao<AttributeValue, ?> dao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(AttributeValue.class);

            // A row that fails to insert is skipped and not counted, so the result can be lower
            // than list.size(). The outer catch handles only failure to get the DAO.
            for (AttributeValue value : list) {
                try {
                    created += dao.create(value);
                }
                catch (SQLException e) {
                    // do nothing
                }
            }
        } catch (SQLException e) {
            DatabaseHelper.logSQLException("Failed to create gps points", e);
        }

        return created;
    }

    /**
     * Create the attribute value
     */
    public static AttributeValue create(AttributeValue value){
        return DatabaseHelper.create(value);
    }

    /**
     * Deletes this attribute value from the database.
     */
    public void delete(){
        DatabaseHelper.delete(this);
    }

    /**
     * Gets the value of this attribute value item.
     *
     * @return a string value
     */
    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}

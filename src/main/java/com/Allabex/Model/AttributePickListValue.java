package com.Allabex.Model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable
public class AttributePickListValue extends BaseModel<Integer> implements Attribute.IAttributeValue {
    private static final String PICKLIST_ID_COLUMN_NAME = "attributePicklistValueId";
    private static final String PICKLIST_VALUE_COLUMN_NAME = "value";
    /**
     * Same foreign column name as AttributeValue uses, so both tables are matched and deleted by
     * attribute id.
     */
    private static final String ATTRIBUTE_ID_COLUMN_NAME = "attributeId_id";

    @DatabaseField(columnName = PICKLIST_ID_COLUMN_NAME, generatedId = true)
    public int attributePicklistValueId;

    @DatabaseField(columnName = ATTRIBUTE_ID_COLUMN_NAME, foreign = true)
    public Attribute attributeId;

    /**
     * The column rejects null, so a pick list value must always have text.
     */
    @DatabaseField(columnName = PICKLIST_VALUE_COLUMN_NAME, canBeNull = false)
    public String value;

    /**
     * Default Constructor
     */
    public AttributePickListValue() {

    }

    public AttributePickListValue(String value, Attribute attribute) {
        this.attributeId = attribute;
        this.value = value;
    }

    /**
     * Get all the attribute pick list values for a given attribute.
     *
     * @param attribute the specified attribute
     * @return the list of attribute pick list values
     */
    public static List<AttributePickListValue> getPickListValuesForAttribute(Attribute attribute) {
        // Results are ordered by the attribute's type: numeric for Integer and Real,
        // case-insensitive for String, and database order for Boolean.
        List<AttributePickListValue> values = DatabaseHelper.getForFieldEq(AttributePickListValue.class, ATTRIBUTE_ID_COLUMN_NAME, attribute.attributeId);
        attribute.sortValues(values);
        return values;
    }

    static void deletePickListValuesForAttributeIds(List<Integer> attributeIds) {

        // Takes attribute ids, not pick list value ids, and removes every row whose foreign key
        // matches.
        DatabaseHelper.deleteForForeignIds(AttributePickListValue.class, ATTRIBUTE_ID_COLUMN_NAME, attributeIds);
    }

    /**
     * Create a new AttributePickListValue
     */
    public static AttributePickListValue create(AttributePickListValue value){
        return DatabaseHelper.create(value);
    }

    /**
     * Deletes this pick list value from the database.
     */
    public void delete(){
        DatabaseHelper.delete(this);
    }

    /**
     * Gets the value of this attribute pick list value item.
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

package com.Allabex.Model;

import android.content.Context;

import com.Allabex.AllabexMaps;
import com.Allabex.R;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@DatabaseTable
public class Attribute extends BaseModel<Integer> {
    public static final String ATTRIBUTE_ID_COLUMN_NAME = "attributeId";
    public static final String FOLDER_ID_COLUMN_NAME = "folderId";
    public static final String ATTRIBUTE_NAME_COLUMN_NAME = "name";
    public static final String ATTRIBUTE_TYPE_COLUMN_NAME = "type";

    @DatabaseField(columnName = ATTRIBUTE_ID_COLUMN_NAME, generatedId = true)
    public int attributeId;

    @DatabaseField(columnName = FOLDER_ID_COLUMN_NAME, foreign = true)
    public PlacemarkFolder folderId;

    @DatabaseField(columnName = ATTRIBUTE_NAME_COLUMN_NAME, canBeNull = false)
    public String name;

    /**
     * Stores the ordinal of EAttributeType, and getType() indexes values() with it, so the
     * constant order in the enum defines what stored rows mean.
     */
    @DatabaseField(columnName = ATTRIBUTE_TYPE_COLUMN_NAME)
    public int type;

    /**
     * Enum of the types of data we support for attributes
     */
    public enum EAttributeType {
        /**
         * Order matters: attributes persist the ordinal, so inserting or reordering constants
         * changes the type of rows already saved.
         */
        String,
        Boolean, // true or false
        Real,   // decimal number
        Integer    // integer value
    }


    /**
     * Interface for attribute values (which could be either a pick list value, or an attribute value for a feature).
     *
     */
    public interface IAttributeValue {
        public String getValue();
        public void setValue(String value);
    }

    /**
     * Get the display name for a given type enum
     * @param type the attribute type
     * @return the display name
     */
    public static String getDisplayName(EAttributeType type) {
        Context context = AllabexMaps.getAppContext();

        switch (type) {
            case String:
                return context.getString(R.string.string);

            case Boolean:
                return context.getString(R.string.boolean_);

            case Real:
                return context.getString(R.string.real);

            case Integer:
                return context.getString(R.string.integer);

        }
        // Reached only for a constant that has no case above; the raw enum name is shown instead
        // of a localized one.
        return type.toString();
    }

    /**
     * Default Constructor
     */
    public Attribute() {

    }

    public Attribute(String name, int typeOrdinal, PlacemarkFolder folderId) {
        // The name is made unique before folderId is assigned, using the folder parameter. For
        // example, if "Depth" exists in the folder, the stored name becomes "Depth 1", or "Depth
        // 2" if that is also taken.
        this.name = getUniqueName(name, folderId);
        this.type = typeOrdinal;
        this.folderId = folderId;
    }

    /**
     * Get all the attributes for a given folder.
     *
     * @return the list of attributes
     */
    public static List<Attribute> getAttributesForFolder(PlacemarkFolder folder) {

        return getAttributesForFolder(folder.getFolderItemID());
    }

    /**
     * Gets all attributes for a given folder id and sort them alphabetically, ignoring case.
     *
     * @param folderId the specified folder
     * @return the list of attributes sorted in alphabetical order
     */
    public static List<Attribute> getAttributesForFolder(UUID folderId) {

        // The UUID is matched against the foreign key column, so only attributes of that folder
        // are returned.
        List<Attribute> attributes = DatabaseHelper.getForFieldEq(Attribute.class, FOLDER_ID_COLUMN_NAME, folderId);

        // sort in alphabetical order
        if (attributes != null && !attributes.isEmpty()) {
            // Case-insensitive ordering puts "alpha" before "Beta". A null name compares as equal
            // to any other name.
            Collections.sort(attributes, (Attribute attribute1, Attribute attribute2) -> {
                if (attribute1.name != null && attribute2.name != null) {
                    return attribute1.name.compareToIgnoreCase(attribute2.name);
                }
                return 0;
            });
        }
        return attributes;
    }

    public static List<Attribute> getAttributeByNameForFolder(String attributeName, PlacemarkFolder folder) {
        // A null name or folder yields null rather than an empty list. isAttributeNameUnique
        // treats that null as unique.
        if (attributeName != null && folder != null) {
            Map<String, Object> matchingValues = new HashMap<>();
            matchingValues.put(ATTRIBUTE_NAME_COLUMN_NAME, attributeName);
            matchingValues.put(FOLDER_ID_COLUMN_NAME, folder);
            return DatabaseHelper.getForFieldValues(Attribute.class, matchingValues);
        }
        return null;
    }

    private String getUniqueName(String name, PlacemarkFolder folder) {
        int count = 1;
        if (name == null) {
            // A null name is replaced by the localized default name before suffixes are tried.
            name = AllabexMaps.getCurrentInstance().getString(R.string.attribute_default_name);
        }
        String newName = name;

        // Each check is one database query. Suffixes start at 1 and are appended to the base name,
        // not to the previous candidate: "Name", "Name 1", "Name 2"...
        while (!isAttributeNameUnique(newName, folder)) {
            newName = name + " " + Integer.toString(count++);
        }
        return newName;
    }

    /**
     * Checks if the given attribute name for the given folder is unique, if it doesn't exist in the said folder's attributes.
     * @param attributeName the attribute name to check
     * @param folder the folder whose attributes will be checked for uniqueness
     * @return true if the attribute name is unique for the given folder, false otherwise
     */
    public static boolean isAttributeNameUnique(String attributeName, PlacemarkFolder folder) {
        List<Attribute> matchingAttributes = getAttributeByNameForFolder(attributeName, folder);
        // Null or an empty result both count as unique.
        return matchingAttributes == null || matchingAttributes.size() <= 0;
    }

    /**
     * Create a new Attribute
     *
     */
    public static Attribute create(String name, EAttributeType type,PlacemarkFolder folder) {
        Attribute attribute = new Attribute(name, type.ordinal(),folder);
        return DatabaseHelper.create(attribute);
    }

    public static Attribute create(Attribute attribute) {
        return DatabaseHelper.create(attribute);
    }

    /**
     * Bulk delete attributes and associated values specified by the given ids.
     *
     * @param ids the list of attribute ids
     */
    static void deleteForAttributeIds(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }

        // Dependent rows are removed by the same attribute ids through their foreign key column,
        // so the ids must be attributeId values.
        DatabaseHelper.deleteIds(Attribute.class, ids);

        // delete associated values
        AttributeValue.deletesValuesForAttributeIds(ids);
        AttributePickListValue.deletePickListValuesForAttributeIds(ids);
    }

    /**
     * Deletes this attribute from the database.
     */
    public void delete() {
        deleteForAttributeIds(Collections.singletonList(attributeId));
    }

    /**
     * Gets the datatype of this attribute
     *
     * @return an instance of the EAttributeType enum.
     */
    public EAttributeType getType() {
        // A stored ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
        return EAttributeType.values()[this.type];
    }

    /**
     * Sort the values for the given attribute by alphabetical or numerical order depending on data type
     *
     */
    public <T extends IAttributeValue> void sortValues(List<T> attributeValues) {

        if (attributeValues == null || attributeValues.isEmpty()) {
            return;
        }

        Comparator<IAttributeValue> comparator = null;

        switch (getType()) {
            case Integer:
            case Real:

                // Numeric comparison makes "9" sort before "10", which a string comparison would
                // reverse. Null or unparseable values compare as equal to anything.
                comparator = (IAttributeValue value1, IAttributeValue value2) -> {
                    // handle null case
                    if (value1.getValue() == null || value2.getValue() == null) {
                        return 0;
                    }

                    try {
                        // parse the attribute value as a double up front and compare
                        Double firstVal = Double.parseDouble(value1.getValue());
                        Double secondVal = Double.parseDouble(value2.getValue());
                        return firstVal.compareTo(secondVal);

                    } catch (NumberFormatException nfe) {
                        // values that can't be parsed as doubles are treated as equal
                        return 0;
                    }
                };
                break;
            case String:
                comparator = (IAttributeValue value1, IAttributeValue value2) -> {
                    // handle null case
                    if (value1.getValue() == null || value2.getValue() == null) {
                        return 0;
                    }

                    // compare the 2 strings alphabetically, ignoring case
                    return value1.getValue().compareToIgnoreCase(value2.getValue());
                };
                break;

            // Falls through to default, so the comparator stays null and the list keeps its
            // database order.
            case Boolean:
                // no need for booleans, the custom fields pick lists for booleans should always have the values in the same order

            default:
                break;
        }

        // sort in place
        if (comparator != null) {
            // Sorts the caller's list in place; nothing is returned.
            Collections.sort(attributeValues, comparator);
        }
    }

    /**
     * Attempts to change the type of the attribute to the specified type. The method
     * will convert all existing values of this attribute to a value of the new type, if possible.
     * If it can't convert the old value to the new type at all, it will attempt to turn it into
     * something everything can convert into, like a 1, or a 0, or a "true", or a "false"...
     *
     * @param type the type to convert this attribute to.
     */
    public void updateType(final EAttributeType type) {
        int newTypeOrdinal = type.ordinal();
        // Same type returns without writing, except String, which still reaches update() below.
        if (newTypeOrdinal == this.type && type != EAttributeType.String) {
            // no type change, leave early
            return;
        }
        //default is EAttributeType.String. no need to convert if changing to EAttributeType.String
        switch (type){
            case String:
                break;

            case Boolean:
                // "true" in any case, "yes", "1" or "1.0" become "true"; anything else, such as
                // "2" or "no", becomes "false".
                convertAllValues((IAttributeValue value) -> {
                    boolean valAsBool = Boolean.parseBoolean(value.getValue());
                    if(!valAsBool) {
                        valAsBool = stringValueIsBooleanTrue(value.getValue());
                    }
                    value.setValue(String.valueOf(valAsBool));
                });
                break;

            case Real:
                // Numbers are kept in plain notation, so "1E+9" becomes "1000000000.0".
                // Non-numbers become "1.0" if they read as true ("yes", "TRUE") and "0.0"
                // otherwise.
                convertAllValues((IAttributeValue value) -> {
                    try {
                        // this will throw an exception if we're unable to parse the string value to a number.
                        value.setValue(convertToDouble(value));
                    } catch (NumberFormatException | NullPointerException e) {
                        // Doesn't convert to a Double directly, so try to check for the boolean values
                        boolean valAsBool = Boolean.parseBoolean(value.getValue());
                        if(!valAsBool){
                            // if it's not a literal "true", continue checking for "yes" or "1"
                            valAsBool = stringValueIsBooleanTrue(value.getValue());
                        }

                        if(valAsBool) {
                            value.setValue("1.0");
                        } else {
                            value.setValue("0.0");
                        }
                    }
                });

                break;
            case Integer:
                // "42" stays "42". "3.9" is truncated to "3" and "-3.9" to "-3". Out-of-range
                // values saturate, so "3000000000" becomes "2147483647". Non-numbers become "1" if
                // they read as true and "0" otherwise.
                convertAllValues((IAttributeValue value) -> {
                    try {
                        // Set the value directly to Integer
                        String intString = String.valueOf(Integer.parseInt(value.getValue()));
                        // Didn't fail out, so this is a convertible value
                        value.setValue(intString);
                    } catch(NumberFormatException nfe){
                        // Doesn't convert to a Integer directly, so try to convert to a Double, then convert to int
                        try {
                            // Parse the value as a Double, then truncate it to an int literal
                            value.setValue(String.valueOf(Double.valueOf(Double.parseDouble(value.getValue())).intValue())); // we aren't dealing with currency values, we can drop the decimal place
                        } catch(NumberFormatException | NullPointerException nfe2){
                            // Failed again, so just set it to 0 if not a "yes" or "true"
                            boolean valAsBool = Boolean.parseBoolean(value.getValue());
                            if(!valAsBool){
                                // if it's not a literal "true", continue checking for "yes" or "1"
                                valAsBool = stringValueIsBooleanTrue(value.getValue());
                            }

                            if(valAsBool) {
                                value.setValue("1");
                            } else {
                                value.setValue("0");
                            }
                        }
                    } catch (NullPointerException e){
                        // String value is null
                        value.setValue("0");
                    }
                });

                break;
        }
        // The new ordinal is set only after every value has been converted, and update() persists
        // it.
        this.type = newTypeOrdinal;
        update();
    }

    /**
     * Method to handle the conversion method for converting IAttributeValue values for all attributes
     * whenever the type is changed.
     */
    interface ConvertValueMethod {
        void convert(IAttributeValue value);
    }

    /**
     * Throws NumberFormatException for text that is not a number, and the Real conversion relies
     * on that to fall back. Output always has at least one integer digit and one fraction digit,
     * up to 18 fraction digits: "2" becomes "2.0" and "1E+9" becomes "1000000000.0".
     */
    private String convertToDouble(IAttributeValue value) {
        // Use BigDecimal to ensure the full string of long numbers is parsed.
        // Throws if the input String isn't convertible; the caller handles that.
        BigDecimal bigValue = new BigDecimal(value.getValue());
        // The BigDecimal may be in the form of 1E+9 which is to be expected.
        // However, the string passed back needs to be converted into a normal number value such as 1000000000.0
        DecimalFormat df = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setMinimumIntegerDigits(1);
        df.setMaximumFractionDigits(18);
        df.setMinimumFractionDigits(1);
        return df.format(bigValue);
    }

    /**
     * Case-insensitive match. A null argument throws NullPointerException, so callers must pass a
     * non-null string.
     */
    private boolean stringValueIsBooleanTrue(String stringValue){
        return (stringValue.equalsIgnoreCase("yes") ||
                stringValue.equalsIgnoreCase("1") ||
                stringValue.equalsIgnoreCase("1.0"));
    }

    private void convertAllValues(ConvertValueMethod convertValueMethod){
        // distinct is false so every stored row is converted, not just one per distinct text.
        List<AttributeValue> allValuesForThisAttribute = AttributeValue.getValuesForAttributeId(attributeId,false);
        List<AttributePickListValue> allPickListValuesForThisAttribute = AttributePickListValue.getPickListValuesForAttribute(this);

        // Convert all AttributeValue values for this attribute
        for (AttributeValue anAttributeValue : allValuesForThisAttribute){
            // Check for an empty or null value.
            if(anAttributeValue.getValue() == null || anAttributeValue.getValue().isEmpty()) continue;

            convertValueMethod.convert(anAttributeValue);
            // Each row is written as soon as it is converted.
            anAttributeValue.update();
        }

        for(AttributePickListValue anAttributePickListValue : allPickListValuesForThisAttribute){
            // Check for an empty or null value.
            if(anAttributePickListValue.getValue() == null || anAttributePickListValue.getValue().isEmpty()) continue;

            convertValueMethod.convert(anAttributePickListValue);
            anAttributePickListValue.update();
        }
    }

    /**
     * For debugging
     *
     * @return a string representation of this Attribute
     */
    @Override
    public String toString() {
        // The type is printed as its stored ordinal, not the enum name.
        return "Attribute name:" + name + "Attribute type:" + type;
    }
}

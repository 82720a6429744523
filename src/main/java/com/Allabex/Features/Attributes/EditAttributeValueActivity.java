/*
 * Screen for editing one attribute value of a feature, hosting EditAttributeValueFragment.
 * onCreate builds the AttributeValue from the intent's feature id, attribute id and value, reusing
 * the feature's stored value when there is one, and then loads the attribute's pick-list values.
 * Back and home both copy the fragment's text into the value and return the attribute id and value
 * with RESULT_OK.
 */
package com.Allabex.Features.Attributes;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributePickListValue;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.Placemark;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

import java.util.List;
import java.util.UUID;

public class EditAttributeValueActivity extends AllabexMapsActionBarActivity {

  /**
   * These keys name both the incoming extras and the result extras.
   */
  public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
  public static final String FEATURE_ID = "FEATURE_ID";
  public static final String ATTRIBUTE_VALUE = "ATTRIBUTE_VALUE";
  EditAttributeValueFragment valueFragment;
  AttributeValue attributeValue;
  Attribute attribute;
  List<AttributePickListValue> pickListValues = null;

  public EditAttributeValueActivity() {
    super(R.layout.edit_attribute_value_activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    valueFragment = (EditAttributeValueFragment) getFragmentManager().findFragmentById(R.id.edit_attribute_value_fragment);

    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setTitle(getString(R.string.edit_attribute_value_activity_title));

    // Order matters: pick-list values are looked up from the attribute loaded by the first call.
    getAttributeValueFromIntent();
    getPickListValuesFromIntent();
  }


  public void getAttributeValueFromIntent()
  {
    Intent startingIntent = getIntent();
    // Without an intent or extras, attributeValue and attribute stay null.
    if (startingIntent == null) {
      return;
    }
    Bundle args = startingIntent.getExtras();
    if (args == null) {
      return;
    }
    UUID featureID = (UUID) args.get(EditAttributeValueActivity.FEATURE_ID);
    int attributeId = args.getInt(EditAttributeValueActivity.ATTRIBUTE_ID);
    String value = args.getString(EditAttributeValueActivity.ATTRIBUTE_VALUE);

    List<AttributeValue> values = AttributeValue.getValuesForFeatureAttribute(featureID, attributeId);

    attribute = DatabaseHelper.getForId(Attribute.class, attributeId);

    // Only the first stored value is reused, and its value is overwritten with the one passed in
    // the intent.
    if (values.size() > 0) {
      attributeValue = values.get(0);
      attributeValue.value = value;
    } else {

      // The id may name either a MapFeatureGeometry or a Placemark, so both are tried in that
      // order.
      GeometryFeature feature = DatabaseHelper.getForId(MapFeatureGeometry.class, featureID);
      if (feature == null)
        feature = DatabaseHelper.getForId(Placemark.class, featureID);

      attributeValue = new AttributeValue(value, attribute, feature);
    }
  }

  public void getPickListValuesFromIntent() {
    if (attribute != null) {
      pickListValues = AttributePickListValue.getPickListValuesForAttribute(attribute);
    }
  }


  @Override
  public void onBackPressed()
  {
    returnResult();
    finish();
  }

  private void returnResult() {
    // The edit field is read first so the result holds what is on screen.
    valueFragment.updateAttributeValue();

    Intent result = new Intent();
    result.putExtra(ATTRIBUTE_ID, attributeValue.attributeId.attributeId);
    result.putExtra(ATTRIBUTE_VALUE, attributeValue.value);

    setResult(RESULT_OK, result);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    switch (item.getItemId()) {
      case android.R.id.home:
        returnResult();
        finish();
        return (true);
      default:
        return super.onOptionsItemSelected(item);
    }
  }


}

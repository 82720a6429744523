/*
 * Screen for editing one attribute of a placemark folder, hosting EditAttributeFragment for the
 * name and the schema list. onCreate loads the attribute by the id in the intent, or creates and
 * stores a new one when the id is -1, and the fragment reads it through the package-visible
 * attribute field. Leaving by back or the home button checks a changed name for uniqueness in the
 * folder before saving. The menu's delete action removes the attribute after confirmation.
 */
package com.Allabex.Features.Attributes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.Allabex.Model.Attribute;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

import java.util.UUID;

public class EditAttributeActivity extends AllabexMapsActionBarActivity {

  Attribute attribute = null;
  EditAttributeFragment attributeFragment = null;
  public static final String EDIT_ATTRIBUTE_ID = "EDIT_ATTRIBUTE_ID";
  public static final String PLACEMARK_FOLDER_ID = "PLACEMARK_FOLDER_ID";
  PlacemarkFolder placemarkFolder = null;

  public EditAttributeActivity()
  {
    super(R.layout.edit_attribute_activity);
  }
  
  @Override 
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setTitle(R.string.edit_attribute_activity_title);
    
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    attributeFragment  = (EditAttributeFragment)getFragmentManager().findFragmentById(R.id.edit_attribute_fragment);

    // Both extras are required: getExtras() is dereferenced directly, and the folder id is read as
    // a UUID.
    int attributeId = getIntent().getExtras().getInt(EDIT_ATTRIBUTE_ID);
    placemarkFolder = DatabaseHelper.getForId(PlacemarkFolder.class, (UUID)getIntent().getExtras().get(PLACEMARK_FOLDER_ID));

    if (attributeId == -1) {
      // Create a new attribute
      attribute = new Attribute(this.getString(R.string.attribute_default_name), Attribute.EAttributeType.String.ordinal(), placemarkFolder);
      // The stored copy returned by create replaces the local one, so its attributeId is the one
      // written into the intent.
      attribute = Attribute.create(attribute);
      // Its id goes into the intent, so the screen made again on a turn edits this attribute
      // instead of creating another.
      getIntent().putExtra(EDIT_ATTRIBUTE_ID, attribute.attributeId);
    }
    else {
      attribute = DatabaseHelper.getForId(Attribute.class, attributeId);
    }
  }
  
  /**
   * Positive button of the delete confirmation: deletes the attribute and closes the screen; the
   * dialog arguments are ignored.
   */
  @SuppressWarnings("unused")
  private void openAppSettings(DialogInterface dialog, int i)
  {
    attribute.delete();
    finish();
  }
  
  @Override
  public void onBackPressed()
  {
    // An unchanged name skips validation and the update, so nothing further is saved here on a
    // plain exit.
    if (attributeFragment.wasAttributeNameChanged())
    {
      // While the warning dialog is up, finishing is left to its OK button.
      if (issueAttributeNameWarning())
        return;
    }
    finish();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    this.getMenuInflater().inflate(R.menu.edit_attribute_menu, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.delete_attribute:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_attribute_confirmation_title);
        builder.setMessage(R.string.delete_attribute_confirmation_message);
        builder.setIcon(R.drawable.warningyellow);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, (dialog, i) -> openAppSettings(dialog, i));
        builder.show();
        return(true);
      case android.R.id.home:
        onBackPressed();
        return(true);
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  
  /**
   * Returns true when the trimmed name is already used in the folder; in that case a warning
   * dialog is shown and the name is reset to the one loaded at start, otherwise the new name is
   * taken. Either way attribute.update() then saves the attribute.
   */
  public boolean issueAttributeNameWarning()
  {
    String attributeName = attributeFragment.getAttributeName();
    boolean isvalid = Attribute.isAttributeNameUnique(attributeName, placemarkFolder);
    
    if (isvalid)
      attribute.name = attributeName;
    else
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(String.format(getString(R.string.attribute_field_name_exits_message_template), attributeName))
          .setTitle(R.string.attribute_field_name_exits_title);
      builder.setIcon(R.drawable.warningyellow);
      builder.setPositiveButton(R.string.ok, (dialog, i) -> finishAfterNameWarning(dialog, i));
      builder.create().show();
      // The reset happens at once, not when OK is tapped, so the loaded name is restored even if
      // the dialog is dismissed another way.
      attribute.name = attributeFragment.originalAttributeName;
    }
    
    attribute.update();
    return (!isvalid);
  }
  
  @SuppressWarnings("unused")
  private void finishAfterNameWarning(DialogInterface dialog, int i) {
    finish();
  }
}

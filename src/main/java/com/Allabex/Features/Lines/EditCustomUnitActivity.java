/*
 * Edits one stored CustomUnit, looked up by the int id in the CUSTOM_UNIT_ID extra. onCreate loads
 * the unit and closes at once if none exists; otherwise it fills the name, the speed and a spinner
 * backed by the shared list of distance-unit infos. Leaving through Back or Up saves the fields
 * with saveUnit and returns RESULT_OK. The delete menu item goes through the static
 * deleteCustomUnit dialog, which removes the unit and then calls back through DeleteContext, so
 * that path also finishes with RESULT_OK and does not save.
 */
package com.Allabex.Features.Lines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.Allabex.Model.CustomUnit;
import com.Allabex.Model.CustomUnit.CustomDistanceUnitInfo;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class EditCustomUnitActivity extends AllabexMapsActionBarActivity {

  public static final String CUSTOM_UNIT_ID = "EditCustomUnitActivity.CUSTOM_LINEAR_UNIT";
  /**
   * Built once when the class loads and shared by every instance. Spinner positions index directly
   * into this list.
   */
  private static final List<CustomDistanceUnitInfo> unitInfos = CustomUnit.getCustomDistanceUnitInfo();

  private CustomUnit unit;
  private Spinner unitSpinner = null;
  private TextView nameText = null;
  private TextView speedText = null;

  public EditCustomUnitActivity() {
    super(R.layout.edit_custom_unit_activity);
  }

  public static void deleteCustomUnit(int customUnitId, final Activity context, final DeleteContext deleteContext) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.delete);
    builder.setIcon(R.drawable.warningyellow);
    builder.setMessage(R.string.delete_this_custom_unit_);
    builder.setPositiveButton(R.string.ok, null);
    builder.setNegativeButton(R.string.cancel, null);

    AlertDialog alertDialog = builder.create();
    // The dialog's buttons exist only once it is showing, so the delete listener is attached in
    // the show listener. It replaces the positive button's default close-on-click, and
    // performDelete then closes the dialog itself. Cancel keeps its default and just closes.
    alertDialog.setOnShowListener(dialogInterface -> attachDeleteClickListener(alertDialog, customUnitId, deleteContext, dialogInterface));

    alertDialog.show();
  }

  private static void attachDeleteClickListener(AlertDialog alertDialog, int customUnitId, DeleteContext deleteContext, DialogInterface dialogInterface) {
    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    positiveButton.setOnClickListener(view -> performDelete(alertDialog, customUnitId, deleteContext, view));
  }

  /**
   * Closes the dialog first, then deletes the id as a one-element list, then passes that same id
   * to the callback.
   */
  private static void performDelete(AlertDialog alertDialog, int customUnitId, DeleteContext deleteContext, View view) {
    alertDialog.dismiss();

    List<Integer> customUnitToDelete = new ArrayList<>();
    customUnitToDelete.add(customUnitId);
    CustomUnit.deleteForIds(customUnitToDelete);

    deleteContext.onDeleted(customUnitId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.edit_custom_unit);

    // Keeps the soft keyboard hidden when the screen opens, even though it contains text fields.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // A missing extra gives -1. Any id without a stored unit finishes the activity before the
    // views are touched, so the later methods rely on unit being non-null.
    int customUnitId = getIntent().getIntExtra(CUSTOM_UNIT_ID, -1);
    this.unit = DatabaseHelper.getForId(CustomUnit.class, customUnitId);
    if (this.unit == null) {
      finish();
      return;
    }

    unitSpinner = findViewById(R.id.speedUnitSpinner);
    nameText = findViewById(R.id.nameText);
    speedText = findViewById(R.id.speedText);

    nameText.setText(this.unit.name);
    speedText.setText(FormatUtils.localeSafeDoubleToString(this.unit.speedFactor));

    ArrayAdapter<CustomDistanceUnitInfo> unitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unitInfos);
    unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    unitSpinner.setAdapter(unitAdapter);

    // Matches on shortName, ignoring case. If nothing matches, the spinner stays on its first
    // entry, and saveUnit then overwrites the unit's shortName and conversion factor with that
    // entry's values.
    for (int i=0; i< unitInfos.size(); i++) {
      if (unitInfos.get(i).shortName.equalsIgnoreCase(this.unit.shortName)) {
        unitSpinner.setSelection(i);
        break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The same item id must be matched in onOptionsItemSelected.
    MenuItem deleteItem = menu.add(Menu.NONE, 1093, 0, R.string.delete);
    deleteItem.setIcon(R.drawable.ic_action_delete);
    deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case 1093:
        // Deleting does not save pending edits first.
        deleteCustomUnit(this.unit.id, this, newCustomUnitId -> EditCustomUnitActivity.this.onDeleteComplete(newCustomUnitId));

        return true;
      case android.R.id.home:
        // Up behaves like Back: it saves, sets RESULT_OK and finishes.
        this.saveUnit();
        this.setResultOk();
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void onDeleteComplete(int customUnitId) {
    this.setResultOk();
    finish();
  }

  @Override
  public void onBackPressed() {
    this.saveUnit();
    this.setResultOk();
    // The result is set before the default back handling finishes the activity, so the caller
    // receives it.
    super.onBackPressed();
  }



  private void saveUnit() {
    String newName = this.nameText.getText().toString();
    this.unit.name = newName;
    // The description always mirrors the name.
    this.unit.description = newName;

   // An empty speed field is treated as "1.0".
   String speedString = (this.speedText.getText().toString().isEmpty()) ? "1.0" : this.speedText.getText().toString();
   double speedFactor= FormatUtils.localeSafeStringToDouble(speedString);
    // Written as !(speedFactor > 1) so that a NaN result is also replaced. Values at or below 1
    // become 1.0: "0.5" saves as 1.0, while "2.5" is kept.
    if (!(speedFactor > 1)) {
      speedFactor = 1.0;
    }
    unit.speedFactor = speedFactor;

    // Copies the chosen entry's scaling factor and short name onto the unit, then update writes
    // all the changed fields.
    CustomDistanceUnitInfo customUnitInfo = (CustomDistanceUnitInfo)unitSpinner.getSelectedItem();
    this.unit.conversionFactor = customUnitInfo.scalingFactor;
    this.unit.shortName = customUnitInfo.shortName;

    this.unit.update();
  }

  private void setResultOk() {
    Intent data = new Intent();
    setResult(RESULT_OK,data);
  }

  /**
   * Called after a successful delete with the id that was removed.
   */
  public interface DeleteContext {
    void onDeleted(int newCustomUnitId);
  }
}

package com.Allabex.Features.Attributes;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributePickListValue;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

/**
 * Edits one pick list value of an attribute. The intent carries the attribute id and, optionally,
 * the value id, under the two extra names below.
 */
public class EditPickListValueActivity extends AllabexMapsActionBarActivity
{
    public final static String ATTRIBUTE_ID = "ATTRIBUTE_ID";
    public final static String ATTRIBUTE_PICK_LIST_VALUE_ID = "ATTRIBUTE_PICK_LIST_VALUE_ID";

    EditPickListValueFragment fragment;
    AttributePickListValue pickListValue = null;
    Attribute attribute = null;
    
    public EditPickListValueActivity()
    {
        super(R.layout.edit_pick_list_value_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        fragment = (EditPickListValueFragment)getFragmentManager().findFragmentById(R.id.edit_pick_list_value_fragment);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getAttributeFromIntent();
        if (attribute == null)
            return;
        // The attribute has to be loaded first. Its name is the screen title, and a new pick list
        // value is created against it.
        this.setTitle(attribute.name);

        getAttributePickListValueFromIntent();
    }

    /**
     * Gets the attribute from the ID passed in the intent's extras.  If the ID was invalid, it finishes the activity,
     * since there would be nothing to display.
     */
    public void getAttributeFromIntent()
    {
        Intent intent = getIntent();
        int attributeId = intent.getIntExtra(ATTRIBUTE_ID, -1);
        attribute = DatabaseHelper.getForId(Attribute.class, attributeId);

        if (attribute == null)
            finish();
    }
    public void getAttributePickListValueFromIntent()
    {
        Intent intent = getIntent();
        int id = intent.getIntExtra(ATTRIBUTE_PICK_LIST_VALUE_ID, -1);

        // A missing or negative id means a new value. An empty one is created for the attribute,
        // so leaving without typing deletes it again in savePickListValue.
        if (id < 0)
        {
            pickListValue = AttributePickListValue.create(new AttributePickListValue("", attribute));
            // Its id goes into the intent, so the screen made again on a turn edits this value
            // instead of creating another.
            intent.putExtra(ATTRIBUTE_PICK_LIST_VALUE_ID, pickListValue.attributePicklistValueId);
        }
        else
        {
            pickListValue = DatabaseHelper.getForId(AttributePickListValue.class, id);

            if (pickListValue == null)
                finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back always saves before closing, or deletes when the value is empty.
        savePickListValue();
        finish();
    }

    /**
     * Saves the pick list value after the user has edited it.  If the value is empty, it will delete the entry.
     */
    private void savePickListValue()
    {
        if (pickListValue.value.isEmpty())
            pickListValue.delete();
        else
            pickListValue.update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_pick_list_value_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId())
        {      
        // Deletes whatever the field holds, then closes without saving.
        case R.id.delete_pick_list_value:
            pickListValue.delete();
            finish();
            return true;
        case android.R.id.home:
            savePickListValue();
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}

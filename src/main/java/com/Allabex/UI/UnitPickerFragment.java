/*
 * Builds a list screen for choosing a distance or area unit, taking the mode, the current unit id
 * and an edit permission from the hosting activity's intent extras. onViewCreated assembles a flat
 * list of header, unit and hint rows, which a multi-view-type adapter renders with headers and the
 * hint disabled. Tapping a row, pressing home or calling backPressed writes the selected id back
 * as the activity result, and the first two also finish the activity. Non-built-in distance units
 * can be added, edited through EditCustomUnitActivity or deleted from a long-press menu, after
 * which refreshCustomUnits re-syncs the rows with the stored units.
 */
package com.Allabex.UI;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Allabex.Features.Lines.EditCustomUnitActivity;
import com.Allabex.Model.CustomUnit;
import com.Allabex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the unit picker screen for distance and area units.
 *
 */
public class UnitPickerFragment  extends ListFragment  {
	/**
	 * Only takes effect in linear mode; when false the custom units section, its add button and
	 * the hint row are left out.
	 */
	private boolean allowEditCustomUnits = false;
	public static final String CUSTOM_LINEAR_UNIT = "UnitPickerFragment.CUSTOM_LINEAR_UNIT";
	public static final String CUSTOM_AREA_UNIT = "UnitPickerFragment.CUSTOM_AREA_UNIT";
	/**
	 * Intent extra key whose value is one of the three mode strings below; an absent value
	 * defaults to LINEAR_MODE.
	 */
	public static final String MODE = "UnitPickerFragment.TYPE";
	public static final String LINEAR_MODE = "UnitPickerFragment.LINEAR_MODE";
	public static final String AREA_MODE = "UnitPickerFragment.AREA_MODE";
	/**
	 * Track mode builds no rows at all, but it still reads and returns the unit id under
	 * CUSTOM_LINEAR_UNIT.
	 */
	public static final String TRACK_MODE = "UnitPickerFragment.TRACK_MODE";
	public static final String ALLOW_EDIT_CUSTOM_UNITS = "UnitPickerFragment.ALLOW_EDIT_CUSTOM_UNITS";
	private boolean linearMode = true;
	private boolean trackMode = false;
	
	/**
	 * Stays -1 when the intent carries no unit id, and is then returned unchanged as the result.
	 */
	private int selectedUnitId = -1;
	
	private LineSettingsArrayAdapter adapter = null;
	/**
	 * Each constant's ordinal serves as the adapter's view type, so getViewTypeCount and
	 * getItemViewType stay consistent with this enum as it grows.
	 */
	enum ItemType {
        HEADER_ITEM,
        CUSTOM_UNIT_ITEM,
        ADD_CUSTOM_UNIT_HINT_ITEM
	}
	
	/**
	 * Each row renders itself; reusing convertView works because the adapter hands back only views
	 * of the same view type.
	 */
	abstract class Item {
		final ItemType type;

        protected Item(ItemType type) {
            this.type = type;
        }

        public abstract View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
	};
	
	class HeaderItem extends Item {
		private final String title;

        /**
         * A non-null listener makes the header's add button visible.
         */
        private final View.OnClickListener clickListener;

        HeaderItem(final String title, final View.OnClickListener onClickListener) {
            super(ItemType.HEADER_ITEM);
            this.title = title;
            this.clickListener = onClickListener;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.line_settings_section_header_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.title)).setText(title);

            ImageButton addBtn = (ImageButton) convertView.findViewById(R.id.add_button);
            // Visibility and listener are set in both branches because a recycled header view may
            // come from the other header.
            if (this.clickListener != null) {
                addBtn.setVisibility(View.VISIBLE);
                addBtn.setOnClickListener(this.clickListener);
            }
            else {
                addBtn.setVisibility(View.GONE);
                addBtn.setOnClickListener(null);
            }
            
            return convertView;
        }
    };
    
    class CustomUnitItem extends Item {

        /**
         * Shared with the adapter row and refreshed in place by refreshCustomUnits, so the
         * displayed name follows edits.
         */
        private CustomUnit unit;

        CustomUnitItem(CustomUnit unit) {
            super(ItemType.CUSTOM_UNIT_ITEM);
            this.unit = unit;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.line_settings_text_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.text)).setText(unit.getDisplayName());
            
            ((ImageView) convertView.findViewById(R.id.checkImage)).setVisibility(unit.id == selectedUnitId ? View.VISIBLE : View.GONE);
            
            return convertView;

        }

    };
	
	class AddCustomUnitHintItem extends Item {

        AddCustomUnitHintItem() {
            super(ItemType.ADD_CUSTOM_UNIT_HINT_ITEM);
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.line_settings_hint_item, parent, false);
            }
            
            ((TextView) convertView.findViewById(R.id.hint)).setText(getString(R.string.add_a_new_custom_unit));
            
            return convertView;
        }

    };
    
    class LineSettingsArrayAdapter extends ArrayAdapter<Item> {

        private LayoutInflater inflater;

        LineSettingsArrayAdapter(Context context, List<Item> items) {
            super(context, 0, items);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return ItemType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).getView(inflater, convertView, parent);
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers and the hint row report disabled, so they give no tap or selection feedback;
            // areAllItemsEnabled returning false makes ListView ask this per position.
            return !(ItemType.HEADER_ITEM.ordinal() == getItemViewType(position) || 
            		(ItemType.ADD_CUSTOM_UNIT_HINT_ITEM.ordinal() == getItemViewType(position)));
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * Set only for non-built-in units, and reset to -1 once a menu item has been handled.
     */
    private int contextMenuUnitId = -1; // updated when showing context menu for a custom unit
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);		
		
		// With no extras every default holds: linear mode, no selected unit, editing off.
		Bundle extras = getActivity().getIntent().getExtras();
		if(extras != null){
			String mode = extras.getString(MODE, LINEAR_MODE);
			// A mode that is neither linear nor track, such as AREA_MODE, leaves both flags false,
			// which means area mode.
			linearMode = LINEAR_MODE.equals(mode);
			trackMode = TRACK_MODE.equals(mode);
			
			if(linearMode || trackMode){
				selectedUnitId = extras.getInt(CUSTOM_LINEAR_UNIT, -1);
			}
			else{
				selectedUnitId = extras.getInt(CUSTOM_AREA_UNIT, -1); 
			}
			
			allowEditCustomUnits = extras.getBoolean(ALLOW_EDIT_CUSTOM_UNITS, false);
		}		
		
		List<Item> listItems = new ArrayList<Item>();
		// In track mode the list stays empty.
		if(!trackMode){
			// measurement units
			listItems.add(new HeaderItem(getString(R.string.units), null));
			List<CustomUnit> lineUnits = CustomUnit.getCustomUnitsForType(linearMode ? CustomUnit.CustomUnitType.DISTANCE : CustomUnit.CustomUnitType.AREA);
	        // The same fetched list is scanned twice, built-ins first and custom units second, so
	        // both sections come from one snapshot.
	        for (CustomUnit cu : lineUnits) {
	            if (cu.builtIn) {
	                listItems.add(new CustomUnitItem(cu));
	            }
	        }
	        
	        // The custom section exists only for distance units.
	        if(linearMode && allowEditCustomUnits){	        
		        // custom units
		        listItems.add(new HeaderItem(getString(R.string.custom_units), new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                addCustomUnit(v);
		            }
		        }));
		        
		        for (CustomUnit cu : lineUnits) {
		            if (cu.builtIn == false) {
		                listItems.add(new CustomUnitItem(cu));
		            }
		        }
		        
		        // The hint must stay the last row, because addCustomUnit inserts at getCount() -
		        // 1; for example, header, 3 built-ins, custom header, 2 custom units and the hint
		        // give 8 rows, so a new unit goes to index 7, just before the hint.
		        listItems.add(new AddCustomUnitHintItem());
	        }
		}
        
        adapter = new LineSettingsArrayAdapter(getActivity(), listItems);
        setListAdapter(adapter);
        
        // Needed so a long press on a row reaches onCreateContextMenu.
        registerForContextMenu(getListView());
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){		
		// Required for the home item to be delivered to onOptionsItemSelected.
		setHasOptionsMenu(true);
        return inflater.inflate(R.layout.unit_picker_fragment, container, false);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// back pressed.  Return selected unit choice to the caller
				returnSelectedUnit();
				getActivity().finish();
				return true;
					
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Built-in units and non-unit rows get no menu entries.
        if (v.getId() == android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Item item = (Item) getListView().getItemAtPosition(info.position);
            if (item instanceof CustomUnitItem) {
                CustomUnitItem clickedItem = (CustomUnitItem) item;
                if (!clickedItem.unit.builtIn) {
                    contextMenuUnitId = clickedItem.unit.id;

                    menu.setHeaderTitle(R.string.custom_unit);
                    // The ids 3511 and 3512 must match those tested in onContextItemSelected.
                    menu.add(0, 3511, 0, R.string.edit);
                    menu.add(0, 3512, 1, R.string.delete);
                }
            }
        }
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Returns false even after handling an item.
        if (contextMenuUnitId >= 0) {
            if (menuItem.getItemId() == 3511) { // Edit
                startEditCustomUnit(contextMenuUnitId);
            } else if (menuItem.getItemId() == 3512) { // Delete
                // The deleted id comes back through the callback, which resets the selection if
                // needed and refreshes the rows.
                EditCustomUnitActivity.deleteCustomUnit(contextMenuUnitId, getActivity(), id -> UnitPickerFragment.this.onCustomUnitDeleted(id));
            }

            contextMenuUnitId = -1;
        }
        return false;
    }
    
	/**
	 * Sets the result only; finishing the activity is left to the caller.
	 */
	public void backPressed(){
		returnSelectedUnit();
	}
    private void startEditCustomUnit(int unitId) {
        Intent editCustomUnitActivity = new Intent(getActivity(), EditCustomUnitActivity.class);
        // The extra key is a literal string, not this class's CUSTOM_LINEAR_UNIT constant.
        editCustomUnitActivity.putExtra("EditCustomUnitActivity.CUSTOM_LINEAR_UNIT", unitId);
        // Request code 3511 is the one onActivityResult checks before refreshing.
        startActivityForResult(editCustomUnitActivity, 3511);
    }
    
    private void refreshCustomUnits() {
        // Units that still exist are reloaded in place; units reported as gone are removed from
        // the adapter.
        for (int i = 0; i < adapter.getCount(); i++) {
            Item item = adapter.getItem(i);
            if (item instanceof CustomUnitItem) {
                CustomUnitItem cui = (CustomUnitItem) item;
                CustomUnit unit = cui.unit;
                if (unit.exists()) {
                    unit.refresh();
                } else {
                    adapter.remove(item);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
    
    private void onCustomUnitDeleted(int customUnitId) {
        // if the selected unit has been deleted then we need to reset to the default unit.
        if (customUnitId == selectedUnitId) {
            // Falls back to the default unit of the current type, so a returned id never points at
            // the deleted unit.
            selectedUnitId = CustomUnit.getDefaultUnitForType((linearMode ? CustomUnit.CustomUnitType.DISTANCE : CustomUnit.CustomUnitType.AREA)).id;
        }

        refreshCustomUnits();
    }
	
	private void returnSelectedUnit() {
	    Intent settings = new Intent();
		// Area mode is the only case that writes CUSTOM_AREA_UNIT.
		if (linearMode || trackMode) 
			settings.putExtra(CUSTOM_LINEAR_UNIT, selectedUnitId);
		else // area mode
			settings.putExtra(CUSTOM_AREA_UNIT, selectedUnitId);
		
		// Always RESULT_OK, even when the selection did not change.
		getActivity().setResult(Activity.RESULT_OK, settings);
    }
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The view type ordinal is turned back into the enum constant.
        ItemType itemType = ItemType.values()[l.getAdapter().getItemViewType(position)];
        switch (itemType) {
            case CUSTOM_UNIT_ITEM:
                CustomUnitItem clickedItem = (CustomUnitItem) l.getAdapter().getItem(position);
                selectedUnitId = clickedItem.unit.id;
                adapter.notifyDataSetChanged();
                break;

            default:
                // do nothing
        }
        
        // Every delivered click returns the selection and closes the screen; disabled header and
        // hint rows deliver none.
        returnSelectedUnit();
		getActivity().finish();
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no data intent is ignored, so no refresh happens.
		if(data == null){
			return;
		}

		if (3511 == requestCode) { 
			refreshCustomUnits();
		}
	}
	
	private void addCustomUnit(View v) {
        // The unit is created and stored before the editor opens, and its row is placed ahead of
        // the trailing hint.
        CustomUnit newUnit = CustomUnit.create(getString(R.string.new_unit));
        startEditCustomUnit(newUnit.id);
        adapter.insert(new CustomUnitItem(newUnit), adapter.getCount() - 1);
    }
}

/*
 * Lists seven fixed line colours from MapFeatureGeometry, each with a colour patch and a localized
 * name. It puts a check beside the colour passed in the host activity's intent under COLOR. A tap
 * returns the chosen colour string through setResult and finishes the host activity. A static
 * lookup maps a colour string back to its localized name.
 */
package com.Allabex.UI;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.R;

import java.util.ArrayList;

public class ColorPickerFragment extends ListFragment {

	public static final String COLOR = "ColorPickerActivity.COLOR";

	protected ArrayList<CustomColor> colors = null;

	private String selectedColor = null;

	/**
	 * Only the characters from index 3 onward are compared, so strings that differ only in their
	 * first three characters get the same name. Returns null when nothing matches. The input needs
	 * at least three characters, or substring throws.
	 */
	public static String getNameForColorString(String colorStringToFind) {
		String colorStringValue = colorStringToFind.substring(3);
		String colorName = "";
		Context appContext = AllabexMaps.getAppContext();
		if (MapFeatureGeometry.ORANGE_COLOR.substring(3).equals(colorStringValue)) {
			colorName = appContext.getString(R.string.orange);
		} else if (MapFeatureGeometry.RED_COLOR.substring(3).equals(colorStringValue)) {
			colorName = appContext.getString(R.string.red);
		} else if (MapFeatureGeometry.YELLOW_COLOR.substring(3).equals(colorStringValue)) {
			colorName = appContext.getString(R.string.yellow);
		} else if (MapFeatureGeometry.BLUE_COLOR.substring(3).equals(colorStringValue)) {
			colorName = appContext.getString(R.string.blue);
		} else if (MapFeatureGeometry.GREEN_COLOR.substring(3).equals(colorStringValue)) {
			colorName = appContext.getString(R.string.green);
		} else if (MapFeatureGeometry.BLACK_COLOR.substring(3).equals(colorStringValue)) {
			colorName = appContext.getString(R.string.black);
		} else if (MapFeatureGeometry.WHITE_COLOR.substring(3).equals(colorStringValue)) {
			colorName = appContext.getString(R.string.white);
		} else
			colorName = null;

		return colorName;
	}

	/**
	 * Rebuilds the list on every call. The order here is the display order and the index that
	 * onListItemClick reads. It needs an attached activity for getString.
	 */
	public void getDefaultLineColors() {
		Context context = getActivity();
		colors = new ArrayList<CustomColor>();
		colors.add(new CustomColor(MapFeatureGeometry.ORANGE_COLOR,context.getString(R.string.orange)));
		colors.add(new CustomColor(MapFeatureGeometry.RED_COLOR, context.getString(R.string.red)));
		colors.add(new CustomColor(MapFeatureGeometry.YELLOW_COLOR, context.getString(R.string.yellow)));
		colors.add(new CustomColor(MapFeatureGeometry.BLUE_COLOR, context.getString(R.string.blue)));
		colors.add(new CustomColor(MapFeatureGeometry.GREEN_COLOR, context.getString(R.string.green)));
		colors.add(new CustomColor(MapFeatureGeometry.BLACK_COLOR, context.getString(R.string.black)));
		colors.add(new CustomColor(MapFeatureGeometry.WHITE_COLOR, context.getString(R.string.white)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getDefaultLineColors();

		// Get color selected from intent
		Intent intent = getActivity().getIntent();
		// Null when the intent carries no colour; then no row is checked.
		selectedColor = intent.getStringExtra(COLOR);

		ArrayAdapter<CustomColor> adapter = new ArrayAdapter<CustomColor>(getActivity(), android.R.layout.simple_list_item_1, colors) {
			// Inflates a new row on every call and ignores convertView. Because rows are never
			// reused, the check mark, which is only ever made visible, cannot carry over to
			// another row.
			private View createItemView( int position ) {
				final CustomColor color = colors.get(position);

				View rowView = View.inflate(getActivity(), R.layout.color_picker_list_item, null);

				// Set the color patch colour
				rowView.findViewById(R.id.colorPatch).setBackgroundColor(Color.parseColor(color.colorString));

				// Set the name of the line color
				TextView colorName = ((TextView) rowView.findViewById(R.id.colorName));
				colorName.setText(color.name);

				// Put a check by the currently set color
				if( selectedColor != null && selectedColor.equals(color.colorString)) {
					rowView.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);
				}

				return rowView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return createItemView(position);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return createItemView(position);
			}
		};
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.color_picker_fragment, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes the same list the adapter draws from.
		CustomColor clickedColor = colors.get(position);
		Intent i = new Intent();
		i.putExtra(COLOR, clickedColor.colorString);

		getActivity().setResult(Activity.RESULT_OK, i);

		getActivity().finish();
	}

	public static class CustomColor {
		public String colorString;
		public String name;
		/**
		 * Parsed once here; Color.parseColor throws IllegalArgumentException on a string it cannot
		 * parse.
		 */
		public int color;

		CustomColor(String colorStringArg, String nameArg) {
			this.colorString = colorStringArg;
			this.name = nameArg;

			this.color = Color.parseColor(colorString);
		}

		@Override
		public String toString() {
			// ArrayAdapter shows toString by default, so items display their localized name.
			return name;
		}
	}
}

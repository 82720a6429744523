/*
 * Lets the user pick the crosshair colour from a fixed list and stores it as an int in the default
 * shared preferences under CROSSHAIR_COLOR_PREF. onCreate builds the list, reads the saved colour
 * once into selectedColor, and hands an adapter to the list that marks the matching row with a
 * checkmark. Tapping a row writes that row's colour and closes the screen. The static getter and
 * setter let other code read or change the same preference without opening this activity.
 */
package com.Allabex.Preferences;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.UI.TintUtilities;

import java.util.ArrayList;
import java.util.Arrays;

public class CrosshairPickerActivity extends ListActivity
{

    /**
     * Pairs a resolved colour int with its display name. toString returns the name, so the
     * adapter's default text for an entry is that name.
     */
    static class CrosshairColor
    {
        CrosshairColor( int color, String name )
        {
            this.name = name;
            this.color = color;
        }

        public java.lang.String toString()
        {
            return name;
        }

        public String name;
        int color;
    }

    /**
     * Filled in onCreate; the adapter and onListItemClick both index into this same list by
     * position.
     */
    private ArrayList<CrosshairColor> colors = null;
    /**
     * Snapshot of the saved colour taken in onCreate. Rows are matched by exact int equality, so a
     * saved colour that is not in the list checks no row.
     */
    private int selectedColor;

    public static int getCrosshairColorValue(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to DarkGrey when nothing is saved yet, which is also the colour of the first,
        // "default" row, so a new user sees that row checked.
        return preferences.getInt("CROSSHAIR_COLOR_PREF", ContextCompat.getColor(context, R.color.DarkGrey));
    }

    public static void setCrosshairColorValue(Context context, int color)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("CROSSHAIR_COLOR_PREF", color);
        // apply writes to disk in the background, but the in-memory preferences are updated at
        // once, so getCrosshairColorValue reads the new value straight away.
        ed.apply();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        

        // The order here fixes each row's position. The last row uses the Invisible colour and is
        // labelled "none".
        colors = new ArrayList<CrosshairColor>(Arrays.asList(
                new CrosshairColor(ContextCompat.getColor(this, R.color.DarkGrey), getString(R.string.default_)),
                new CrosshairColor(ContextCompat.getColor(this, R.color.Orange), getString(R.string.orange)),
                new CrosshairColor(ContextCompat.getColor(this, R.color.Red), getString(R.string.red)),
                new CrosshairColor(ContextCompat.getColor(this, R.color.Yellow), getString(R.string.yellow)),
                new CrosshairColor(ContextCompat.getColor(this, R.color.Blue), getString(R.string.blue)),
                new CrosshairColor(ContextCompat.getColor(this, R.color.Green), getString(R.string.green)),
                new CrosshairColor(ContextCompat.getColor(this, R.color.Black), getString(R.string.black)),
                new CrosshairColor(ContextCompat.getColor(this, R.color.Invisible), getString(R.string.none))
        ));        

        this.selectedColor = getCrosshairColorValue(this);
        setListAdapter(new ArrayAdapter<CrosshairColor>(this, android.R.layout.simple_list_item_1, colors){

            // Inflates a fresh view on every call and ignores any recycled view, so a checkmark or
            // a hidden icon from one row never carries over into another.
            private View createItemView(int pos)
            {
                final CrosshairColor crosshair = colors.get(pos);

                final View view = View.inflate(CrosshairPickerActivity.this, R.layout.crosshair_picker_list_item, null);

                ImageView crosshair_view = (ImageView) view.findViewById(R.id.crosshair);
                // The invisible entry hides its icon instead of tinting it, since tinting with
                // that colour would not show anything useful.
                if (crosshair.color == ContextCompat.getColor(getContext(), R.color.Invisible))
                {
                    crosshair_view.setVisibility(View.INVISIBLE);
                }
                else
                {
                    crosshair_view.setColorFilter(TintUtilities.getIconColorFilterByValue(crosshair.color));
                }
                
                TextView textview = (TextView) view.findViewById(R.id.colorName);
                textview.setText(crosshair.name);

                // Only the row whose colour equals selectedColor has its checkmark made visible.
                if (CrosshairPickerActivity.this.selectedColor == crosshair.color)
                {
                    View checkmark = view.findViewById(R.id.checkImage);
                    checkmark.setVisibility(View.VISIBLE);
                }

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                return createItemView(position);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                return createItemView(position);
            }
        });
    }

    public void onListItemClick(ListView parent, View v, int position,
            long id)
    {
        // The position maps straight into colors because the adapter was built from the same list.
        CrosshairColor crosshair = colors.get(position);
        setCrosshairColorValue(this, crosshair.color);
        // Closes without setting a result; callers pick up the choice by reading the preference
        // again.
        this.finish();
    }

}

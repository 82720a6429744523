/*
 * Lists stroke widths as rows and returns the tapped width to the caller. Each row shows a black
 * line thumbnail of that width, a localized label, and a checkmark if it is the current width.
 * onViewCreated reads the starting width and geometry type from the hosting activity's intent
 * extras, then builds the rows and the adapter. A tap puts the chosen width under STROKE_WIDTH in
 * a result intent, sets RESULT_OK and finishes the activity.
 */
package com.Allabex.UI;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Allabex.R;
import com.Allabex.Utilities.GuiUtils;
import com.Allabex.Utilities.ThumbnailManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StrokePickerFragment extends ListFragment {
    public static final String STROKE_WIDTH = "StrokePickerFragment.LINE_STROKE_WIDTH";
    public static final String GEOMETRY_TYPE = "StrokePickerFragment.GEOMETRY_TYPE";
    public static final String LINE_GEOMETRY_TYPE = "StrokePickerFragment.LINE_GEOMETRY_TYPE";
    public static final String AREA_GEOMETRY_TYPE = "StrokePickerFragment.AREA_GEOMETRY_TYPE";
    /**
     * Only area geometry gets the extra width-0 row.
     */
    private boolean areaGeometry = false;
    /**
     * Starts at 1 when the intent has no width; each row compares its own width to this to decide
     * its checkmark.
     */
    private float strokeWidth = 1;

    private StrokeWidthArrayAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.stroke_width_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        Intent intent = getActivity().getIntent();
        // The intent must carry extras, since the bundle is read with no null check.
        Bundle bundle = intent.getExtras();

        if(bundle.containsKey(STROKE_WIDTH)){
            strokeWidth = bundle.getFloat(STROKE_WIDTH, 1);
        }

        if(bundle.containsKey(GEOMETRY_TYPE)){
            String geometryType = bundle.getString(GEOMETRY_TYPE, LINE_GEOMETRY_TYPE);
            // Any geometry string other than AREA_GEOMETRY_TYPE counts as a line.
            areaGeometry = geometryType.equals(AREA_GEOMETRY_TYPE);
        }

        List<StrokeItem> items = new ArrayList<>();
        // Area geometry lists widths 0 to 6, which is seven rows; line geometry lists 1 to 6,
        // which is six rows.
        if(areaGeometry){
            items.add(new StrokeItem(0));
        }
        items.add(new StrokeItem(1));
        items.add(new StrokeItem(2));
        items.add(new StrokeItem(3));
        items.add(new StrokeItem(4));
        items.add(new StrokeItem(5));
        items.add(new StrokeItem(6));

        adapter = new StrokeWidthArrayAdapter(getActivity() , items);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        StrokeItem item = adapter.getItem(position);
        // Stored before finishing so the result intent carries the chosen width.
        strokeWidth = item.width;

        Intent resultIntent = new Intent();
        resultIntent.putExtra(STROKE_WIDTH, strokeWidth);

        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        getActivity().finish();
    }

    class StrokeItem{
        private float width;
        private String label;

        StrokeItem(float width){
            this.width = width;

            // Example: width 2 gives the label "2.0", which then fills the stroke_width_template
            // string.
            DecimalFormat oneDecimalPlace = new DecimalFormat("#.0");
            label = oneDecimalPlace.format(width);
        }

        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.stroke_width_item, parent, false);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.thumbnail);

            // The width and the other two sizes are given in dp and turned into pixels for the
            // current screen before the thumbnail is drawn.
            final Bitmap lineThumbnail = ThumbnailManager.instance().getLineThumbnail(getActivity(), Color.BLACK, GuiUtils.dpToPixels(width, getActivity()), GuiUtils.dpToPixels(32f,getActivity()), GuiUtils.dpToPixels(4f,getActivity()));

            image.setImageBitmap(lineThumbnail);

            // Localisation support - set label value into text string into correct localization.
            TextView strokeWidthLabel = (TextView) convertView.findViewById(R.id.name);
            String template = getString(R.string.stroke_width_template);
            String text = String.format(template, label);
            strokeWidthLabel.setText(text);


            ImageView checkMark = (ImageView) convertView.findViewById(R.id.checkmark);
            // Exact float compare, so the checkmark shows only when the incoming width equals one
            // of the whole-number row widths exactly.
            if(strokeWidth == width){
                checkMark.setVisibility(View.VISIBLE);
            }else{
                checkMark.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    class StrokeWidthArrayAdapter extends ArrayAdapter<StrokeItem> {

        private LayoutInflater inflater;

        StrokeWidthArrayAdapter(Context context, List<StrokeItem> items){
            super(context, 0, items);

            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The item draws its own row and reuses the recycled view when it is given one.
            StrokeItem item = getItem(i);
            if (item != null) {
                return  item.getView(inflater , view , viewGroup);
            }
            return null;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            // One view type for every row lets any recycled row view be reused at any position.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEnabled(int arg0) {
            // Every row can be tapped.
            return true;
        }
    }
}

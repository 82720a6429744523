/*
 * Lets the user edit the stroke colour, stroke width, fill colour with opacity, and linear or area
 * units of map features. onViewCreated reads the starting values from the host activity's intent
 * extras and shows the line and area sections according to the display mode. Each row opens a
 * picker activity, and onActivityResult passes the returned value through a setter that raises the
 * changed flag when the value differs. saveResult writes every current value back as the activity
 * result, as RESULT_OK only if something changed.
 */
package com.Allabex.Features.Lines;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Allabex.Model.CustomUnit;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.UI.ColorPickerFragment;
import com.Allabex.UI.StrokePickerActivity;
import com.Allabex.UI.UnitPickerActivity;
import com.Allabex.Utilities.ColorPickerActivity;
import com.Allabex.Utilities.GraphicsUtils;
import com.Allabex.Utilities.GuiUtils;
import com.Allabex.Utilities.ThumbnailManager;

import java.text.DecimalFormat;

/**
 * Keeps its state in fields rather than in the fragment's arguments, so the values it edits come
 * only from the host intent and the later picker results.
 */
public class StyleSettingsFragment extends Fragment {

    /**
     * The key that selects which sections are shown; the four constants below are its expected
     * values, and any unknown value is handled like BOTH_STYLES.
     */
    public static final String DISPLAY_MODE = "StyleSettingsFragment.DISPLAY_MODE";
    public static final String LINE_STYLES = "StyleSettingsFragment.LINE_STYLES";
    public static final String AREA_STYLES = "StyleSettingsFragment.AREA_STYLES";
    public static final String AREA_NO_STROKE_STYLES = "StyleSettingsFragment.AREA_NO_STROKE_STYLES";
    public static final String BOTH_STYLES = "StyleSettingsFragment.BOTH_STYLES";

    /**
     * These keys are read from the incoming intent and written back by saveResult, so caller and
     * result share one set of names.
     */
    public static final String LINE_STROKE_COLOR = "StyleSettingsFragment.LINE_STROKE_COLOR";
    public static final String FILL_COLOR = "StyleSettingsFragment.FILL_COLOR";
    public static final String LINE_STROKE_WIDTH = "StyleSettingsFragment.LINE_STROKE_WIDTH";

    private String displayMode = LINE_STYLES;

    private boolean allowEditCustomUnits = false;

    /**
     * A unit id of -1 means no unit is being edited; it hides that unit row and its header and
     * picks the plain title.
     */
    private int lineUnitId = -1;
    private int areaUnitId = -1;

    /**
     * Colour strings are passed to Color.parseColor, and the fill colour must be in #AARRGGBB form
     * because its alpha pair is sliced at indexes 1 to 3.
     */
    private String lineStrokeColor = MapFeatureGeometry.ORANGE_COLOR;
    private String fillColor = MapFeatureGeometry.ORANGE_COLOR;

    private float lineStrokeWidth = 1;

    private View strokeColorPicker = null;
    private View areaColorPicker = null;

    private SeekBar fillOpacitySeekBar = null;
    private TextView fillOpacitySeekText = null;

    private TextView thicknessName = null;
    private ImageView thicknessThumbnail = null;

    private TextView unitDisplay = null;
    private TextView areaUnitDisplay = null;

    /**
     * Set only when an edited value actually differs; it decides between RESULT_OK and
     * RESULT_CANCELED in saveResult.
     */
    private boolean changed = false;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Reads the extras of the hosting activity's intent, not setArguments, so the fragment's
        // launch extras come from whoever started that activity.
        Bundle args = getActivity().getIntent().getExtras();
        if (args != null) {
            displayMode = args.getString(DISPLAY_MODE, LINE_STYLES);
            lineUnitId = args.getInt("UnitPickerFragment.CUSTOM_LINEAR_UNIT", -1);
            areaUnitId = args.getInt("UnitPickerFragment.CUSTOM_AREA_UNIT", -1);
            allowEditCustomUnits = args.getBoolean("UnitPickerFragment.ALLOW_EDIT_CUSTOM_UNITS", false);

            lineStrokeColor = args.getString(LINE_STROKE_COLOR, MapFeatureGeometry.ORANGE_COLOR);
            // A bare "#" carries no colour digits and would make Color.parseColor fail, so it
            // falls back to orange.
            if (lineStrokeColor.equals("#"))
                lineStrokeColor = MapFeatureGeometry.ORANGE_COLOR;
            fillColor = args.getString(FILL_COLOR, MapFeatureGeometry.ORANGE_COLOR);
            if (fillColor.equals("#"))
                fillColor = MapFeatureGeometry.ORANGE_COLOR;
            if (args.containsKey(LINE_STROKE_WIDTH)) {
                lineStrokeWidth = args.getFloat(LINE_STROKE_WIDTH);
                // A zero width is reset to 1 only in line mode; area modes keep 0 as given.
                if (lineStrokeWidth == 0 && displayMode.equals(LINE_STYLES))
                    lineStrokeWidth = 1;
            }
        }

        // The cast requires the host to be an AllabexMapsActionBarActivity.
        AllabexMapsActionBarActivity activity = (AllabexMapsActionBarActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // With no unit ids the title names the feature type; if either relevant unit id is
            // set, the combined style-and-unit title is used instead.
            switch (displayMode) {
                case AREA_NO_STROKE_STYLES:
                case AREA_STYLES: {
                    if (areaUnitId == -1) {
                        actionBar.setTitle(R.string.area_settings);
                    } else {
                        actionBar.setTitle(R.string.style_and_unit_settings_title);
                    }
                    break;
                }
                case LINE_STYLES: {
                    if (lineUnitId == -1) {
                        actionBar.setTitle(R.string.line_settings);
                    } else {
                        actionBar.setTitle(R.string.style_and_unit_settings_title);
                    }
                    break;
                }
                default: {
                    if (lineUnitId == -1 && areaUnitId == -1) {
                        actionBar.setTitle(R.string.global_style_settings);
                    } else {
                        actionBar.setTitle(R.string.style_and_unit_settings_title);
                    }
                }
            }
        }

        View lineStylesFrame = v.findViewById(R.id.line_settings_frame);
        View areaStylesFrame = v.findViewById(R.id.area_frame);

        // AREA_STYLES shows both frames like the default, while AREA_NO_STROKE_STYLES hides the
        // stroke section entirely.
        switch (displayMode) {
            case AREA_NO_STROKE_STYLES: {
                lineStylesFrame.setVisibility(View.GONE);
                areaStylesFrame.setVisibility(View.VISIBLE);
                break;
            }
            case AREA_STYLES: {
                lineStylesFrame.setVisibility(View.VISIBLE);
                areaStylesFrame.setVisibility(View.VISIBLE);
                break;
            }
            case LINE_STYLES: {
                lineStylesFrame.setVisibility(View.VISIBLE);
                areaStylesFrame.setVisibility(View.GONE);
                break;
            }
            default: {
                lineStylesFrame.setVisibility(View.VISIBLE);
                areaStylesFrame.setVisibility(View.VISIBLE);
            }
        }

        strokeColorPicker = v.findViewById(R.id.stroke_color_picker);
        if (strokeColorPicker != null) {
            // The lambda reads lineStrokeColor when it is clicked, so the picker always opens on
            // the latest colour, including one returned earlier.
            strokeColorPicker.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
                intent.putExtra("ColorPickerActivity.COLOR", lineStrokeColor);

                // Each picker uses its own request code, and onActivityResult switches on that
                // code to route the reply.
                startActivityForResult(intent, 1093);
            });
        }
        updateColorPatch(strokeColorPicker, lineStrokeColor);

        areaColorPicker = v.findViewById(R.id.area_color_picker);
        if (areaColorPicker != null) {
            areaColorPicker.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
                intent.putExtra("ColorPickerActivity.COLOR", fillColor);

                startActivityForResult(intent, 1094);
            });
        }
        updateColorPatch(areaColorPicker, fillColor);

        fillOpacitySeekText = (TextView) v.findViewById(R.id.fill_opacity_seek_text);
        fillOpacitySeekBar = (SeekBar) v.findViewById(R.id.fill_opacity_seekbar);
        // Fills the percentage label before the listener exists; the real starting value is set at
        // the end of this method.
        updateFillOpacityText(fillOpacitySeekBar.getProgress());
        fillOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change rewrites the alpha of fillColor, so moving the bar alone
                // is enough to change the saved fill colour.
                updateFillOpacityText(progress);
                applyFillOpacity(progress);
                changed = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        View lineStyle = v.findViewById(R.id.line_thickness);
        if (lineStyle != null) {
            lineStyle.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), StrokePickerActivity.class);
                intent.putExtra("StrokePickerFragment.LINE_STROKE_WIDTH", lineStrokeWidth);
                // Only AREA_STYLES asks for the area geometry type; AREA_NO_STROKE_STYLES and
                // BOTH_STYLES both send the line type.
                intent.putExtra("StrokePickerFragment.GEOMETRY_TYPE", displayMode.equalsIgnoreCase(AREA_STYLES) ? "StrokePickerFragment.AREA_GEOMETRY_TYPE" : "StrokePickerFragment.LINE_GEOMETRY_TYPE");
                startActivityForResult(intent, 1095);

            });
            thicknessName = (TextView) lineStyle.findViewById(R.id.thickness_name);
            thicknessThumbnail = (ImageView) lineStyle.findViewById(R.id.thickness_thumbnail);
        }
        // This depends on the line_thickness row being present, because it uses the name and
        // thumbnail views found inside it.
        updateThicknessPreview(lineStrokeWidth, lineStrokeColor, thicknessName, thicknessThumbnail);

        unitDisplay = (TextView) v.findViewById(R.id.unit_diplay);
        if (unitDisplay != null) {
            // With no linear unit id, the unit row and its header are hidden and never get a click
            // listener, so the unit cannot be chosen here.
            if (lineUnitId == -1) {
                unitDisplay.setVisibility(View.GONE);

                TextView header = (TextView) v.findViewById(R.id.line_units_header);
                if (header != null)
                    header.setVisibility(View.GONE);
            } else {
                // The picker receives the current id and the edit permission flag under the same
                // keys this fragment read them from.
                unitDisplay.setOnClickListener(view -> {
                    Intent intent = new Intent(getActivity(), UnitPickerActivity.class);
                    intent.putExtra("UnitPickerFragment.TYPE", "UnitPickerFragment.LINEAR_MODE");
                    intent.putExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", lineUnitId);
                    intent.putExtra("UnitPickerFragment.ALLOW_EDIT_CUSTOM_UNITS", allowEditCustomUnits);
                    startActivityForResult(intent, 1096);
                });
                updateLineUnitText();
            }
        }

        areaUnitDisplay = (TextView) v.findViewById(R.id.area_unit_display);
        if (areaUnitDisplay != null) {
            if (areaUnitId == -1) {
                areaUnitDisplay.setVisibility(View.GONE);

                TextView header = (TextView) v.findViewById(R.id.area_units_header);
                if (header != null)
                    header.setVisibility(View.GONE);
            } else {
                areaUnitDisplay.setOnClickListener(view -> {
                    Intent intent = new Intent(getActivity(), UnitPickerActivity.class);
                    intent.putExtra("UnitPickerFragment.TYPE", "UnitPickerFragment.AREA_MODE");
                    intent.putExtra("UnitPickerFragment.CUSTOM_AREA_UNIT", areaUnitId);
                    intent.putExtra("UnitPickerFragment.ALLOW_EDIT_CUSTOM_UNITS", allowEditCustomUnits);
                    startActivityForResult(intent, 1097);
                });
                updateAreaUnitText();
            }
        }

        // Start the opacity seek bar at the alpha of the fill colour
        Integer alpha = GraphicsUtils.getAlphaHexToPercent().get(fillColor.substring(1, 3));
        // Reads the two hex digits after "#" as the alpha; if they are not a key in the lookup
        // map, the bar starts at 100.
        if (alpha == null)
            alpha = 100;
        // This comes after the listener is registered and the area picker is found, because a
        // changed progress runs onProgressChanged, which rewrites fillColor and repaints the
        // patch.
        fillOpacitySeekBar.setProgress(alpha);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so the activity routes onOptionsItemSelected, and with it the home button, to
        // this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.style_settings_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button stores the result before finishing, so the host gets the edited values
        // exactly as with backPressed.
        if (id == android.R.id.home) {
            saveResult();
            getActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only saves the result and does not finish; the caller is expected to let the back press
     * close the activity.
     */
    public void backPressed() {
        saveResult();
    }

    /**
     * Each setter sets changed only on a real difference, so choosing the same value again leaves
     * the result as RESULT_CANCELED.
     */
    public void setSelectedLineUnitId(int selectedLineUnitId) {
        if (lineUnitId != selectedLineUnitId) {
            lineUnitId = selectedLineUnitId;
            changed = true;
        }
    }

    public void setSelectedAreaUnitId(int selectedAreaUnitId) {
        if (areaUnitId != selectedAreaUnitId) {
            areaUnitId = selectedAreaUnitId;
            changed = true;
        }
    }

    public void setSelectedLineStrokeColorString(String selectedLineStrokeColorString) {
        if (!lineStrokeColor.equals(selectedLineStrokeColorString)) {
            lineStrokeColor = selectedLineStrokeColorString;
            changed = true;
        }
    }

    public void setSelectedFillColorString(String selectedFillColorString) {
        if (!fillColor.equals(selectedFillColorString)) {
            fillColor = selectedFillColorString;
            changed = true;
        }
    }

    public void setSelectedLineStrokeWidth(float selectedLineStrokeWidth) {
        if (lineStrokeWidth != selectedLineStrokeWidth) {
            lineStrokeWidth = selectedLineStrokeWidth;
            changed = true;
        }
    }

    /**
     * Sends all five values on every exit, changed or not; the result code alone tells whether any
     * of them differ from the input.
     */
    private void saveResult() {
        Intent intent = new Intent();
        intent.putExtra(StyleSettingsFragment.LINE_STROKE_WIDTH, lineStrokeWidth);
        intent.putExtra(StyleSettingsFragment.LINE_STROKE_COLOR, lineStrokeColor);
        intent.putExtra(StyleSettingsFragment.FILL_COLOR, fillColor);
        intent.putExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", lineUnitId);
        intent.putExtra("UnitPickerFragment.CUSTOM_AREA_UNIT", areaUnitId);
        // Takes changed as it stands at save time, so a value edited and then set back still
        // counts as a change.
        int resultCode = changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        getActivity().setResult(resultCode, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any reply without data is ignored, leaving the current values and previews as they were.
        if (data == null)
            return;

        switch (requestCode) {
            case 1095:
                // A reply missing the width extra falls back to 1, and the preview is redrawn from
                // the stored field, not from the raw extra.
                setSelectedLineStrokeWidth(data.getFloatExtra("StrokePickerFragment.LINE_STROKE_WIDTH", 1));
                updateThicknessPreview(lineStrokeWidth, lineStrokeColor, thicknessName, thicknessThumbnail);
                break;
            case 1093:
                String colorString = data.getStringExtra("ColorPickerActivity.COLOR");
                // A colour reply with no colour extra returns early, so the patch and the stored
                // value are not touched.
                if (colorString == null)
                    return;

                setSelectedLineStrokeColorString(colorString);
                updateColorPatch(strokeColorPicker, lineStrokeColor);
                break;
            case 1094:
                colorString = data.getStringExtra("ColorPickerActivity.COLOR");
                if (colorString == null)
                    return;

                setSelectedFillColorString(colorString);
                // Reapplies the seek bar's opacity to the new colour, which overwrites the picked
                // colour's alpha pair and repaints the patch; the bar's position wins.
                applyFillOpacity(fillOpacitySeekBar.getProgress());
                break;
            case 1096:
                // A missing unit extra gives -1, which becomes the stored id; the label then shows
                // the default unit for its type.
                setSelectedLineUnitId(data.getIntExtra("UnitPickerFragment.CUSTOM_LINEAR_UNIT", -1));
                updateLineUnitText();
                break;
            case 1097:
                setSelectedAreaUnitId(data.getIntExtra("UnitPickerFragment.CUSTOM_AREA_UNIT", -1));
                updateAreaUnitText();
                break;
        }
    }

    /**
     * Falls back to the default area unit for display only; areaUnitId itself keeps the unknown
     * id.
     */
    private void updateAreaUnitText() {
        CustomUnit areaUnit = CustomUnit.getUnitById(areaUnitId);
        if (areaUnit == null) { // Fall back to the default unit if the id is unknown
            areaUnit = CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.AREA);
        }
        areaUnitDisplay.setText(areaUnit.getDisplayName());
    }

    private void updateLineUnitText() {
        CustomUnit lineUnit = CustomUnit.getUnitById(lineUnitId);
        if (lineUnit == null) { // Fall back to the default unit if the id is unknown
            lineUnit = CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE);
        }
        unitDisplay.setText(lineUnit.getDisplayName());
    }

    /**
     * proposedOpacity is a seek bar percentage, turned into a two-digit hex alpha through the
     * lookup map.
     */
    private void applyFillOpacity(int proposedOpacity) {
        String currentOpacity = "#" + GraphicsUtils.getAlphaPercentToHex().get(proposedOpacity);
        // substring(3) keeps only the RRGGBB part, so for "#FF112233" the result is "#" plus the
        // new alpha pair plus "112233".
        fillColor = currentOpacity + fillColor.substring(3);
        updateColorPatch(areaColorPicker, fillColor);
    }

    private void updateFillOpacityText(int progress) {
        String text = Integer.toString(progress) + "%";
        fillOpacitySeekText.setText(text);
    }

    /**
     * Looks for the colorPatch and colorName views inside the given row, so the same method serves
     * both the stroke and the area picker rows.
     */
    private static void updateColorPatch(View v, String colorString) {
        View colorPatch = v.findViewById(R.id.colorPatch);
        if (colorPatch != null) {
            // parseColor accepts the #RRGGBB and #AARRGGBB forms, and the fields are kept in that
            // form so this call can read them.
            final int colorInt = Color.parseColor(colorString);
            colorPatch.setBackgroundColor(colorInt);
            TextView colorName = (TextView) v.findViewById(R.id.colorName);
            colorName.setText(ColorPickerFragment.getNameForColorString(colorString));
        }
    }

    /**
     * Draws the width label and a line thumbnail in the stroke colour; strokeWidth is in dp and
     * becomes pixels through dpToPixels.
     */
    @SuppressLint("SetTextI18n")
    private void updateThicknessPreview(float strokeWidth, String strokeColorString, TextView name, ImageView thumb) {
        // The pattern "#.0" always shows one decimal and drops a zero integer part: 3 gives "3.0",
        // 2.5 gives "2.5", and 0.5 gives ".5".
        DecimalFormat df = new DecimalFormat("#.0");
        name.setText(String.format(getString(R.string.stroke_width_template), df.format(strokeWidth)));

        // Draw a preview in the thumbnail to whatever we've set.
        final int strokeColor = Color.parseColor(strokeColorString);
        // The stroke width and two fixed sizes of 32 and 4 dp are turned into pixels for this
        // activity before the thumbnail is built.
        final Bitmap lineThumbnail = ThumbnailManager.instance().getLineThumbnail(getActivity(),
                strokeColor,
                GuiUtils.dpToPixels(strokeWidth, getActivity()),
                GuiUtils.dpToPixels(32.0F, getActivity()),
                GuiUtils.dpToPixels(4.0F, getActivity()));
        thumb.setImageBitmap(lineThumbnail);
    }
}

/*
 * Lets the user edit one map layer: its title, lock state, default placemark icon, line and area
 * styles, linked maps and attribute schema, and, when a map is known, whether it is that map's
 * default layer. setExtras loads the map and layer and must run before onStart, which fills the
 * views from the layer and wires every listener. Icon, style and map-link edits open other
 * activities with request codes 1 to 4, and onActivityResult writes their results into the layer
 * and saves it with update(). Style changes can then be applied to the layer's existing features,
 * and a local MULTIPLE_FEATURES_UPDATED broadcast announces that features changed.
 */
package com.Allabex.Features.Layers.EditLayerUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.Features.Layers.LinkLayer.LinkLayersActivity;
import com.Allabex.Features.Layers.LinkLayer.LinkMapsActivity;
import com.Allabex.Features.Layers.LinkLayer.SelectedMapsParcelable;
import com.Allabex.Features.Lines.StyleSettingsActivity;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.R;
import com.Allabex.Symbology.SelectSymbolActivity;
import com.Allabex.Utilities.EventUtils;
import com.Allabex.Utilities.GraphicsUtils;
import com.Allabex.Utilities.GuiUtils;
import com.Allabex.Utilities.ThumbnailManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EditLayerFragment extends Fragment
{
    private EditText titleField;

    private View currentLayerView;

    private View placemarksView;

    private ImageView defaultPlacemarkIcon;

    private View tracksLinesView;

    private ImageView trackLinesIcon;

    private View areasView;

    private ImageView areasIcon;

    private View linkedMapsView;

    private Button editLinkedMapsButton;

    private Button unlinkAllMapsButton;

    private TextView currentLayerHeader;

    private View currentLayerDivider;

    private TextView linkedMapsText;

    private Switch lockedLayerSwitch;

    /**
     * Child fragment taken from the layout in onViewCreated; onStart and every lock change give it
     * the current layer.
     */
    private AttributeSchemaListFragment attributeSchemaFragment;

    /**
     * Set to true once the user confirms applying a default style or icon to all features; this
     * class never resets it.
     */
    boolean featuresUpdated = false;

    /**
     * Optional; while null the current-layer row and its divider are hidden and setAsDefaultLayer
     * does nothing.
     */
    private Map map = null;

    /**
     * The layer being edited, loaded by getLayerFromExtras; every style and link handler reads and
     * writes this object.
     */
    private PlacemarkFolder layer = null;

    public EditLayerFragment()
    {
        attributeSchemaFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.edit_layer_fragment,
                container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The schema fragment is declared in the layout, so it already exists once the view is
        // inflated and can be looked up by id.
        attributeSchemaFragment = (AttributeSchemaListFragment) getChildFragmentManager()
                .findFragmentById(R.id.attribute_schema_list_fragment);

        lockedLayerSwitch = (Switch) view.findViewById(R.id.locked_layer_switch);
        titleField = (EditText) view.findViewById((R.id.title));

        currentLayerView = view.findViewById(R.id.current_layer_view);
        placemarksView = view.findViewById(R.id.placemarks_view);

        defaultPlacemarkIcon = (ImageView) view.findViewById((R.id.default_placemark_icon));

        tracksLinesView = view.findViewById((R.id.tracks_lines_view));

        trackLinesIcon = (ImageView) view.findViewById(R.id.track_lines_icon);
        areasView = view.findViewById(R.id.areas_view);

        areasIcon = (ImageView) view.findViewById(R.id.areas_icon);
        linkedMapsView = view.findViewById(R.id.linked_maps_view);

        editLinkedMapsButton = (Button) view.findViewById(R.id.edit_linked_maps_button);
        unlinkAllMapsButton = (Button) view.findViewById(R.id.unlink_all_maps_button);

        currentLayerHeader = (TextView) view.findViewById(R.id.current_layer_header);
        currentLayerDivider = view.findViewById(R.id.current_layer_divider);
        linkedMapsText = (TextView) view.findViewById(R.id.linked_maps_text);

    }

    /**
     * A null bundle leaves map and layer as they were; MAP_ID is read as a serialized UUID, not as
     * a string.
     */
    public void setExtras(Bundle extras)
    {
        if(extras != null)
        {
            if(extras.containsKey("MAP_ID"))
            {
                map = Map.getMapById((UUID)extras.get("MAP_ID"));
            }

            getLayerFromExtras(extras);
        }
    }

    /**
     * Only the first id in the list is used: a list of two ids edits only the first layer. A
     * missing or empty list leaves layer unchanged.
     */
    public void getLayerFromExtras(Bundle extras)
    {
        if(extras.containsKey("PLACEMARK_FOLDER_ID_LIST"))
        {
            ArrayList<String> parameters = extras.getStringArrayList("PLACEMARK_FOLDER_ID_LIST");

            if(parameters != null && parameters.size() > 0)
            {
                UUID layerId = UUID.fromString(parameters.get(0));

                if(layerId != null)
                {
                    layer = PlacemarkFolder.getLayerById(layerId);
                }
            }
        }
    }

    /**
     * Views are filled on every start, so values changed in an activity opened from here show up
     * when the fragment returns.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if(layer != null)
        {
            this.titleField.setText(layer.getName());
            titleField.setOnEditorActionListener((v, actionId, event) -> onTitleEditorAction(v, actionId, event));
        }

        if(map != null)
        {
            // The row is clickable only when a map is known; updateCurrentLayerButton then sets
            // its label.
            currentLayerView.setOnClickListener((v) -> setAsDefaultLayer(v));

            updateCurrentLayerButton();
        }
        else
        {
            currentLayerDivider.setVisibility(View.GONE);
            currentLayerView.setVisibility(View.GONE);
        }

        PlacemarkIcon placemarkIcon = layer.icon;

        if(placemarkIcon != null)
        {
            BitmapDrawable placemarkDrawable = new BitmapDrawable(getActivity().getResources(), placemarkIcon.createBitmap());

            defaultPlacemarkIcon.setImageDrawable(placemarkDrawable);
        }

        placemarksView.setOnClickListener((v) -> this.openSymbolPicker(v));

        // Orange is only the fallback for drawing the thumbnail; a null line color on the layer
        // stays null.
        String lineStrokePaintColor = layer.lineColorString == null ?
            MapFeatureGeometry.ORANGE_COLOR : layer.lineColorString;

        Bitmap lineThumbnailBitmap = ThumbnailManager.instance().getLineThumbnail(getActivity(), GraphicsUtils.getColorFromString(lineStrokePaintColor),
                layer.lineStrokeWidth, GuiUtils.dpToPixels(32, getActivity()),
                GuiUtils.dpToPixels(4, getActivity()));

        BitmapDrawable lineThumbnailDrawable = new BitmapDrawable(this.getResources(), lineThumbnailBitmap);
        trackLinesIcon.setImageDrawable(lineThumbnailDrawable);

        tracksLinesView.setOnClickListener((v) -> this.openLineStyleSettings(v));

        // Areas with no stored colors are drawn with a black stroke and an orange fill; the layer
        // fields are not changed.
        String areaStrokeColor = layer.areaStrokeColorString == null ? MapFeatureGeometry.BLACK_COLOR : layer.areaStrokeColorString;
        String fillColorString = layer.fillColorString == null ? MapFeatureGeometry.ORANGE_COLOR : layer.fillColorString;

        Bitmap thumbnail = ThumbnailManager.instance().getPolygonThumbnail(getActivity(), GraphicsUtils.getColorFromString(areaStrokeColor),
                GraphicsUtils.getColorFromString(fillColorString), layer.areaStrokeWidth, GuiUtils.dpToPixels(32, getActivity()));

        BitmapDrawable polygonThumbnail = new BitmapDrawable(this.getResources(), thumbnail);

        areasIcon.setImageDrawable(polygonThumbnail);

        areasView.setOnClickListener((v) -> this.openAreaStyleSettings(v));

        updateLinkedMapsText();

        // Passing true leaves the final state to the lock flag, the root-layer check and, for
        // unlink-all, the number of linked maps.
        setUnlinkAllEnabled(true);
        setLinkedMapsButtonEnabled(true);

        unlinkAllMapsButton.setOnClickListener((v) -> this.showUnlinkAllDialog(v));

        editLinkedMapsButton.setOnClickListener((v) -> this.openLinkMapsActivity(v));

        attributeSchemaFragment.updateLayer(layer);

        // The listener is attached after setChecked, so setting the stored value on first start
        // does not go through onLockedChanged; applyLockState is called directly instead to set
        // labels and enabled states.
        if(layer != null)
        {
            lockedLayerSwitch.setChecked(layer.locked);
            applyLockState(layer.locked);

            lockedLayerSwitch.setOnCheckedChangeListener((v, isChecked) -> onLockedChanged(v, isChecked));
        }
    }

    /**
     * Only the positive button acts; "no" has a null listener and just closes the dialog.
     */
    private void showUnlinkAllDialog(View v)
    {
        AlertDialog.Builder unlinkDialogBuilder = new AlertDialog.Builder(getActivity());

        unlinkDialogBuilder.setTitle(R.string.confirmation)
                .setMessage(R.string.unlink_all_confirmation_message);

        unlinkDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> onUnlinkAllConfirmed(dialog, which));

        unlinkDialogBuilder.setNegativeButton(R.string.no, null);

        unlinkDialogBuilder.show();
    }

    /**
     * Once every map is unlinked the button is disabled, because the list it would act on is now
     * empty; the broadcast lets map views redraw without this layer.
     */
    private void onUnlinkAllConfirmed(DialogInterface dialog, int which)
    {
        MapLayer.unlinkAllMapsFromLayer(layer.folderId);

        updateLinkedMapsText();

        setUnlinkAllEnabled(false);

        Intent messageIntent = new Intent("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED");

        LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(messageIntent);
    }

    /**
     * The result comes back in onActivityResult under request code 4.
     */
    private void openLinkMapsActivity(View v)
    {
        Intent linkMapsIntent = new Intent(getActivity(), LinkMapsActivity.class);

        linkMapsIntent.putExtra(LinkLayersActivity.LAYER_ID, layer.folderId);

        startActivityForResult(linkMapsIntent, 4);
    }

    /**
     * The button is enabled only when condition is true, the layer is unlocked, it is a root layer
     * and at least one map is linked. For example, an unlocked root layer with no linked maps gets
     * a disabled button.
     */
    private void setUnlinkAllEnabled(boolean condition)
    {
        List<Map> maps = MapLayer.getMapsForSubLayer(layer.folderId);

        unlinkAllMapsButton.setEnabled(condition && !layer.locked && isRootLayer()
            && maps.size() > 0);
    }

    private void setLinkedMapsButtonEnabled(boolean condition)
    {
        editLinkedMapsButton.setEnabled(condition && !layer.locked && isRootLayer());
    }

    /**
     * A layer counts as root when its folder-child record has no parent folder id; nested layers
     * cannot change map links here.
     */
    private boolean isRootLayer()
    {
        FolderChild rootLayer = FolderChild.getFolderChildForItem(layer.folderId);

        return rootLayer.parentFolderId == null;
    }

    /**
     * An empty list string is replaced by the "not linked to any map" text.
     */
    private void updateLinkedMapsText()
    {
        String mapListText = layer.getAttachedMapsList(getContext());

        mapListText = mapListText.isEmpty() ? getString(R.string.not_linked_to_any_map) : mapListText;

        linkedMapsText.setText(mapListText);
    }

    /**
     * The current icon id is sent so the picker can mark it; the reply is handled under request
     * code 2.
     */
    private void openSymbolPicker(View v)
    {
        Intent symbolPickIntent = new Intent(getActivity(), SelectSymbolActivity.class);

        symbolPickIntent.putExtra("SELECTED_ICON_ID", layer.getIcon().id);
        symbolPickIntent.putExtra("DEFAULT_LAYER_SYMBOL", true);

        startActivityForResult(symbolPickIntent, 2);
    }

    /**
     * The line color may be null if the layer has none stored; the reply is handled under request
     * code 1.
     */
    private void openLineStyleSettings(View v)
    {
        Intent lineStyleIntent = new Intent(getActivity(), StyleSettingsActivity.class);

        lineStyleIntent.putExtra("StyleSettingsFragment.DISPLAY_MODE", "StyleSettingsFragment.LINE_STYLES");
        lineStyleIntent.putExtra("StyleSettingsFragment.LINE_STROKE_COLOR", layer.lineColorString);
        lineStyleIntent.putExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", layer.lineStrokeWidth);

        startActivityForResult(lineStyleIntent, 1);
    }

    /**
     * Opens the same style screen in area mode with the area stroke and fill; the reply is handled
     * under request code 3.
     */
    private void openAreaStyleSettings(View v)
    {
        Intent lineStyleIntent = new Intent(getActivity(), StyleSettingsActivity.class);

        lineStyleIntent.putExtra("StyleSettingsFragment.DISPLAY_MODE", "StyleSettingsFragment.AREA_NO_STROKE_STYLES");
        lineStyleIntent.putExtra("StyleSettingsFragment.LINE_STROKE_COLOR", layer.areaStrokeColorString);
        lineStyleIntent.putExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", layer.areaStrokeWidth);
        lineStyleIntent.putExtra("StyleSettingsFragment.FILL_COLOR", layer.fillColorString);

        startActivityForResult(lineStyleIntent, 3);
    }

    /**
     * The map is saved before the label is refreshed, so the label shows the stored default layer.
     */
    private void setAsDefaultLayer(View v)
    {
        if(map != null)
        {
            map.setDefaultLayer(layer);
            map.update();

            updateCurrentLayerButton();
        }
    }

    /**
     * Layers are matched by folderId, not by object identity, so a freshly loaded copy of this
     * layer still counts as the default.
     */
    private void updateCurrentLayerButton()
    {
        if(map != null)
        {
            PlacemarkFolder currentLayer = map.getDefaultLayer();

            boolean isDefaultLayer = (currentLayer != null && layer.folderId.equals(currentLayer.folderId));

            String buttonText = isDefaultLayer ? getString(R.string.is_current_folder_button) :
                getString(R.string.set_current_folder_button);

            currentLayerHeader.setText(buttonText);
        }
    }

    /**
     * The state is read back from the switch itself rather than from the isChecked argument.
     */
    private void onLockedChanged(CompoundButton v, boolean isChecked)
    {
        applyLockState(((Switch)v).isChecked());
    }

    /**
     * Returns true for every action, so the editor consumes it; only Enter closes the hosting
     * EditLayerActivity.
     */
    private boolean onTitleEditorAction(TextView v, int actionID, KeyEvent event)
    {
        if(EventUtils.enterWasPressed(actionID, event))
        {
            // close the edit layer activity
            ((EditLayerActivity) getActivity()).onBackPressed();
        }

        return true;
    }

    /**
     * Does nothing until the view exists and a layer is loaded. The layer is saved only when its
     * stored lock flag differs, so the call from onStart with the stored value writes nothing.
     * Every edit control is then enabled or disabled to match.
     */
    private void applyLockState(boolean locked)
    {
        if(this.getView() != null && layer != null)
        {
            if(layer.locked != locked)
            {
                layer.lockLayer(locked);

                layer.update();
            }

            if(locked)
            {
                lockedLayerSwitch.setText(this.getString(R.string.unlock_layer));
            }
            else
            {
                lockedLayerSwitch.setText(this.getString(R.string.lock_layer));
            }

            titleField.setEnabled(!locked);
            currentLayerView.setEnabled(!locked);

            placemarksView.setEnabled(!locked);
            setIconAlpha(!locked, defaultPlacemarkIcon);

            tracksLinesView.setEnabled(!locked);
            setIconAlpha(!locked, trackLinesIcon);

            areasView.setEnabled(!locked);
            setIconAlpha(!locked, areasIcon);

            linkedMapsView.setEnabled(!locked);

            setLinkedMapsButtonEnabled(!locked);
            setUnlinkAllEnabled(!locked);

            if(attributeSchemaFragment != null)
            {
                attributeSchemaFragment.setEnabled(!locked);

                attributeSchemaFragment.updateLayer(layer);
            }
        }
    }

    /**
     * Enabled icons are drawn fully opaque (255); disabled icons are dimmed to 130 of 255.
     */
    private static void setIconAlpha(boolean isEnabled, ImageView icon)
    {
        if(isEnabled)
        {
            icon.setImageAlpha(255);
        }
        else
        {
            icon.setImageAlpha(130);
        }
    }

    /**
     * Results are ignored when the fragment is detached or no layer is loaded; the request code
     * selects which layer fields the returned extras update.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        EditLayerActivity activity = (EditLayerActivity) getActivity();

        if(activity == null)
        {
            return;
        }

        if(layer == null)
        {
            return;
        }

        // Request 1, line style: the new color and width are copied to the area stroke as well, so
        // lines and area outlines stay alike.
        if(1 == requestCode && data != null)
        {
            boolean colorDidChange = false;

            boolean widthDidChange = false;

            String newColorString = data.getStringExtra("StyleSettingsFragment.LINE_STROKE_COLOR");

            if(newColorString != null)
            {
                // A layer with no stored color counts as changed. For example, old null and new
                // red gives true, and old red and new red gives false.
                colorDidChange = !(layer.lineColorString != null && layer.lineColorString.equals(newColorString));

                layer.lineColorString = newColorString;
                layer.areaStrokeColorString = newColorString;
            }

            // A missing width extra is read as 1.
            float newStrokeWidth = data.getFloatExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", 1);

            // Width is compared only when the color is unchanged, since either change alone brings
            // up the same prompt. For example, red width 2 changed to red width 3 gives
            // widthDidChange true and a prompt for lines.
            if(!colorDidChange)
            {
                widthDidChange = !(layer.lineStrokeWidth == newStrokeWidth);
            }

            layer.lineStrokeWidth = newStrokeWidth;
            layer.areaStrokeWidth = newStrokeWidth;

            layer.update();

            if(colorDidChange || widthDidChange)
            {
                confirmApplyToAllFeatures(FolderItem.EFolderItemType.eFolderItemLine, layer);
            }
        }
        else if(3 == requestCode && data != null)
        {
            boolean colorDidChange = false;

            boolean widthDidChange = false;

            String newColorString = data.getStringExtra("StyleSettingsFragment.LINE_STROKE_COLOR");

            if(newColorString != null)
            {
                colorDidChange = !(layer.areaStrokeColorString != null && layer.areaStrokeColorString.equals(newColorString));

                layer.areaStrokeColorString = newColorString;
            }

            float newStrokeWidth = data.getFloatExtra("StyleSettingsFragment.LINE_STROKE_WIDTH", 1);

            if(!colorDidChange)
            {
                // The stored width can be null; a null stored width counts as changed.
                widthDidChange = !(layer.areaStrokeWidth != null && layer.areaStrokeWidth == newStrokeWidth);
            }

            layer.areaStrokeWidth = newStrokeWidth;

            String newFillColorString = data.getStringExtra("StyleSettingsFragment.FILL_COLOR");

            // A fill change is recorded in colorDidChange and checked only when stroke color and
            // width are both unchanged, because one change is enough to prompt.
            if(!colorDidChange && !widthDidChange)
            {
                colorDidChange = !(layer.fillColorString != null && layer.fillColorString.equals(newFillColorString));
            }

            layer.fillColorString = newFillColorString;

            layer.update();

            if(colorDidChange || widthDidChange)
            {
                confirmApplyToAllFeatures(FolderItem.EFolderItemType.eFolderItemPolygon, layer);
            }
        }
        else if(2 == requestCode && data != null)
        {
            // The picker's result is applied only on RESULT_OK; a canceled pick leaves the icon as
            // it was.
            if(resultCode == Activity.RESULT_OK)
            {
                long symbolId = data.getIntExtra("SELECTED_ICON_ID", 0);

                // Compared before the icon is replaced, so choosing the current icon again saves
                // without asking to restyle features.
                boolean settingSymbol = !(layer.icon.id == symbolId);

                layer.icon = DatabaseHelper.getForId(PlacemarkIcon.class, (int) symbolId);

                layer.update();

                if(settingSymbol)
                {
                    confirmApplyToAllFeatures(FolderItem.EFolderItemType.eFolderItemPlacemark, layer);
                }

                // The broadcast is sent after every confirmed pick, even when the icon did not
                // change.
                Intent messageIntent = new Intent("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED");

                LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(messageIntent);
            }
        }
        else if(4 == requestCode
                && Activity.RESULT_OK == resultCode && data != null)
        {
            SelectedMapsParcelable selectedMaps = data.getParcelableExtra("SELECTED_MAPS_EXTRA");

            if(selectedMaps != null)
            {
                for(Pair<UUID, Boolean> selectionData : selectedMaps.mSelectedMaps)
                {
                    if(selectionData.first != null)
                    {
                        if(selectionData.second)
                        {
                            MapLayer.linkLayerToMap(selectionData.first, layer.folderId);
                        }
                        else
                        {
                            MapLayer.unlinkLayerFromMap(selectionData.first, layer.folderId);
                        }
                    }
                }

                // Sent only when a selection came back, after every link change has been written.
                Intent messageIntent = new Intent("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED");

                LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(messageIntent);
            }
        }
    }

    /**
     * An empty title is saved as the generic "layer" string instead of an empty name; nothing
     * happens when no layer is loaded.
     */
    public void saveLayerName()
    {
        if(layer == null)
        {
            return;
        }

        String newTitle = titleField.getText().toString();

        newTitle = newTitle.isEmpty() ? getString(R.string.layer) : newTitle;

        layer.title = newTitle;

        layer.update();
    }

    /**
     * The dialog only offers the choice; features change only if the user taps yes, and "no"
     * leaves them as they are.
     */
    private void confirmApplyToAllFeatures(FolderItem.EFolderItemType featureType, PlacemarkFolder layer)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.apply_to_all_features_title);

        alertDialogBuilder.setMessage(R.string.apply_to_all_features_message);

        alertDialogBuilder.setNegativeButton(R.string.no_button_text, null);

        alertDialogBuilder.setPositiveButton(R.string.yes_button_text, (dialog, which) ->
                applyStyleToAllFeatures(featureType, layer, dialog, which));

        alertDialogBuilder.show();
    }

    private void applyStyleToAllFeatures(FolderItem.EFolderItemType featureType, PlacemarkFolder layer,
                                         DialogInterface dialog, int which)
    {
        // Polygons are reset for either type because a line style change also rewrites the area
        // stroke (see the request 1 result); lines are reset only for a line style change.
        if(featureType == FolderItem.EFolderItemType.eFolderItemLine
                || featureType == FolderItem.EFolderItemType.eFolderItemPolygon)
        {
            if(featureType == FolderItem.EFolderItemType.eFolderItemLine)
            {
                layer.setAllLinesToDefaultStyle();
            }

            layer.setAllPolygonsToDefaultStyle();
        }
        else if(featureType == FolderItem.EFolderItemType.eFolderItemPlacemark)
        {
            layer.setAllPlacemarksToDefaultIcon();
        }

        // The flag and broadcast are set after the user confirms, whatever feature type was reset.
        featuresUpdated = true;

        Intent messageIntent = new Intent("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED");

        LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(messageIntent);
    }
}

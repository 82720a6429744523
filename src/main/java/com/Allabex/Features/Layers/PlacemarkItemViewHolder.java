/*
 * Fills one feature row: a thumbnail with a lock overlay when the parent layer is locked, the
 * title, an info line and the feature's first photo. The info line depends on `isOnAnyMap`, which
 * tests the feature against the corner coordinates of each map the holder was given. A feature on
 * no map shows a "not on map" message and stays clickable only when the adapter reports trash
 * mode. Any uncertain map data counts as "on the map", so a feature is reported off-map only when
 * it is checked against the map corners and found outside. Every view field may be null if the
 * layout lacks it, and each is checked before use.
 */
package com.Allabex.Features.Layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.MapServices.Generated.MeasurementService;
import com.Allabex.ImportExport.ImportExportConverter;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MediaItem;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.Utilities.IconUtils;
import com.Allabex.Utilities.ThumbnailManager;

import java.util.List;

class PlacemarkItemViewHolder extends ClickableViewHolder
{
    //region Constructor

    PlacemarkItemViewHolder(View view, ClickableViewHolder.ViewClickedCallback clickedCallback, List<Map> maps)
    {
        super(view, clickedCallback);

        thumbnailView =(ImageView) view.findViewById(R.id.item_thumbnail);
        nameView = (TextView) view.findViewById(R.id.item_name);
        infoView = (TextView) view.findViewById(R.id.item_info);
        photoThumbView = (ImageView) view.findViewById(R.id.photo_thumb);

        this.maps = maps;
    }

    //endregion

    //region Members

    private ImageView thumbnailView;
    private TextView nameView;
    private TextView infoView;
    private ImageView photoThumbView;

    /**
     * Given by the adapter when the holder is created; a null list makes every feature count as
     * being on a map.
     */
    private List<Map> maps;

    //endregion

    //region Methods

    final void configureView(GeometryFeature geometryFeature, boolean selected, Context context, boolean showTrash)
    {
        // A null feature is only logged, and the row keeps whatever it showed last time.
        if (geometryFeature == null)
        {
            Log.e("PlacemarkItemViewHolder", "configureView - null feature");
        }
        else
        {
            itemView.setSelected(selected);

            if (thumbnailView != null)
            {
                thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // The thumbnail comes from the shared ThumbnailManager instance, which builds it
                // for this feature.
                Bitmap geometryIcon = ThumbnailManager.instance().getThumbnail(context, geometryFeature);

                if (geometryFeature.isParentLayerLocked())
                {
                    Drawable drawableIcon = ContextCompat.getDrawable(context, R.drawable.lock);
                    // The cast requires the lock resource to be a bitmap drawable; any other
                    // drawable type throws ClassCastException.
                    Bitmap drawableBitmap = ((BitmapDrawable)drawableIcon).getBitmap();

                    IconUtils.IconBuilder builder = new IconUtils.IconBuilder(geometryIcon);
                    // The lock overlay is drawn in the bottom-left corner, matching the
                    // locked-folder rows in the adapter.
                    builder.addOverlayIcon(drawableBitmap, 0.48f, 154, IconUtils.EIconPosition.eBottomLeft);
                    geometryIcon = builder.create().compositeIcons();
                }

                thumbnailView.setImageBitmap(geometryIcon);

                // Alpha is set on both branches because holders are reused and a hidden feature's
                // faded alpha would otherwise carry over.
                if (!geometryFeature.isVisible)
                {
                    // semi-transparent image
                    thumbnailView.setAlpha(0.25f);
                }
                else
                {
                    thumbnailView.setAlpha(1.0f);
                }
            }

            if (nameView != null)
            {
                nameView.setText(geometryFeature.title);
            }

            if (infoView != null)
            {
                boolean isOnStoredMap = false;
                infoView.setVisibility(View.VISIBLE);

                // Map coverage is computed again on every bind, with one geometry test for each
                // map until one says the feature is on it.
                isOnStoredMap = isOnAnyMap(geometryFeature);

                // Long press stays enabled for every feature, whether or not it is on a map.
                itemView.setLongClickable(true);

                // Off-map features react to taps only while the adapter is in trash mode. In that
                // mode they can still be tapped, for example to select them for deletion.
                if (!isOnStoredMap)
                {
                    infoView.setText(context.getString(R.string.feature_not_on_map));
                    itemView.setClickable(showTrash);
                }
                else
                {
                    itemView.setClickable(true);

                    if (geometryFeature.dateCreated != null)
                    {
                        // The date is shown with its type's default `toString` format, not a
                        // localised one. A missing date clears the text so a reused row does not
                        // show another feature's date.
                        infoView.setText(geometryFeature.dateCreated.toString());
                    }
                    else
                    {
                        infoView.setText("");
                    }
                }
            }

            if (photoThumbView != null)
            {
                photoThumbView.setVisibility(View.VISIBLE);
                // Media items are looked up by the feature's ID, and only the first item's
                // thumbnail is shown; with none, the photo view is hidden.
                List<MediaItem> mediaItems = MediaItem.getMediaItemsForGeometryFeature(geometryFeature.geometryFeatureId);

                if (mediaItems.size() > 0)
                {
                    MediaItem mediaItem = mediaItems.get(0);
                    Bitmap photoThumbBitmap = mediaItem.getThumbnail();

                    photoThumbView.setImageBitmap(photoThumbBitmap);
                }
                else
                {
                    photoThumbView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns true unless the feature is found outside every map it is checked against. Maps where
     * the map geometry instance is null are skipped, so if every map is skipped, or the list is
     * empty, the starting value of true is returned.
     */
    private boolean isOnAnyMap(GeometryFeature geometryFeature)
    {
        boolean isOnAnyStoredMap = true;
        // The feature is converted to the API form once, before the loop, and reused for every
        // map.
        Feature apiFeature = ImportExportConverter.convertFeature(null, geometryFeature);

        if (maps == null)
        {
            isOnAnyStoredMap = true;
        }
        else
        {
            for (Map map : maps)
            {
                MapGeometry mapGeometry = MapGeometry.getInstance();

                if (mapGeometry == null)
                {
                    continue;
                }

                MapGeometry.MapGeometryItem geometryItem = mapGeometry.getGeometryForMap(map);

                // Missing georeferencing or geometry for any map ends the search with true, even
                // if earlier maps said the feature was off them.
                if ((mapGeometry.getGeoreferencingForMap(map) == null) || (geometryItem == null))
                {
                    // not sure, treat it as on the map
                    isOnAnyStoredMap = true;
                    break;
                }

                // If any corner is missing, the result becomes true, and the check below then
                // stops the loop.
                if (geometryItem.getUpperLeft() == null || geometryItem.getLowerLeft() == null || geometryItem.getLowerRight() == null || geometryItem.getUpperRight() == null)
                {
                    // not sure, treat it as on the map
                    isOnAnyStoredMap = true;
                }
                else
                {
                    // Tests the feature against the four map corners in the order upper-left,
                    // upper-right, lower-left, lower-right. For example, with two fully
                    // georeferenced maps where the feature is outside the first and inside the
                    // second, this gives false and then true.
                    isOnAnyStoredMap = MeasurementService.isOnMap(apiFeature,
                            ImportExportConverter.LocationToVertex(geometryItem.getUpperLeft()),
                            ImportExportConverter.LocationToVertex(geometryItem.getUpperRight()),
                            ImportExportConverter.LocationToVertex(geometryItem.getLowerLeft()),
                            ImportExportConverter.LocationToVertex(geometryItem.getLowerRight()));
                }

                // Stops at the first map that reports true; a false result moves on to the next
                // map, so the final value is false only if the last map tested gave false.
                if (isOnAnyStoredMap)
                {
                    // only false if we check all maps and it isn't on any
                    break;
                }
            }
        }

        return isOnAnyStoredMap;
    }

    //endregion
}

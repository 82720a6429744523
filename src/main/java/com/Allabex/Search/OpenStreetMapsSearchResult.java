/*
 * Holds one place found by a map search and turns it into a placemark on a given map through a
 * background task. Before doInBackground runs, the task's onPreExecute converts the place's
 * latitude and longitude to a map point with the map's georeferencing. Only if that point lies on
 * the map does it create the placemark in a named results folder and write Address, Type and
 * PlaceId values for it. doInBackground then finds or downloads an icon, frames it in a rounded
 * translucent white border, saves it as PNG and registers it. onPostExecute updates the placemark
 * and hands it to the listener; the task reaches the result only through a weak reference, so a
 * collected result yields no placemark.
 */
package com.Allabex.Search;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.Map;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.Model.SymbolSet;
import com.Allabex.Model.SymbolSetIcon;
import com.Allabex.R;
import com.Allabex.Utilities.GraphicsUtils;
import com.Allabex.Utilities.UrlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Fields are filled once by the constructor; the public ones give the display text and position,
 * and the private ones are read only by the nested task.
 */
public class OpenStreetMapsSearchResult implements SearchResultItem {
    public String mTitle, mAddress;
    public double mLatitude, mLongitude;
    /**
     * iconUrl is rewritten in place by the task, so after one icon load it holds the size-adjusted
     * absolute URL rather than the one passed in.
     */
    private String placeId, iconUrl, type;

    OpenStreetMapsSearchResult(String placeId, String title, String address, String iconUrl, String type, double latitude, double longitude) {
        this.placeId = placeId;
        this.mTitle = title;
        this.mAddress = address;
        this.iconUrl = iconUrl;
        this.type = type;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    @Override
    public int getSearchResultItemType() {
        return FIND_PLACES_ITEM_TYPE;
    }

    /**
     * Returns a new, unstarted task; the caller must execute it, and as an AsyncTask it can run
     * only once.
     */
    public CreatePlacemarkOnMapAsyncTask getCreatePlacemarkAsyncTask(Map map, OnPlacemarkReadyListener listener) {
        return new CreatePlacemarkOnMapAsyncTask(map, listener, this);
    }

    /**
     * Static, so it keeps no implicit reference to the enclosing result; the only link is the weak
     * reference below.
     */
    public static class CreatePlacemarkOnMapAsyncTask extends AsyncTask {

        Map map;
        /**
         * Set in onPreExecute and read in doInBackground; null means no placemark could be placed,
         * and every later step then does nothing.
         */
        Placemark placemark;
        OnPlacemarkReadyListener listener;
        WeakReference<OpenStreetMapsSearchResult> resultRef;

        CreatePlacemarkOnMapAsyncTask(Map map, OnPlacemarkReadyListener listener, OpenStreetMapsSearchResult result) {
            placemark = null;
            this.map = map;
            this.listener = listener;
            this.resultRef = new WeakReference<>(result);
        }

        @Override
        protected void onPreExecute() {
            // The local placemark is assigned on every branch and copied to the field at the end,
            // so the field is always overwritten, with null when any check fails.
            OpenStreetMapsSearchResult result = this.resultRef.get();
            Placemark placemark;
            if (result != null) {
                Placemark newPlacemark = new Placemark();
                newPlacemark.title = result.mTitle;
                newPlacemark.note = result.mAddress;
                Location location = new Location("Allabex_Georeferencing");
                location.setLatitude(result.mLatitude);
                location.setLongitude(result.mLongitude);
                Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
                if (georeferencing != null) {
                    MapPoint mapPoint = georeferencing.convertLocationToMapPoint(location);
                    // A place outside the map's bounds gets no placemark, and the listener is
                    // never called for it.
                    if (map.pointIsOnMap(mapPoint)) {
                        PlacemarkFolder layer = PlacemarkFolder.getNamedLayerForMap(map, AllabexMaps.getAppContext().getString(R.string.osm_results_folder));
                        // The attribute values are created against newPlacemark before
                        // Placemark.create is called with it, so they are tied to the object that
                        // create receives.
                        addAttributes(layer, newPlacemark);
                        placemark = Placemark.create(newPlacemark, layer, location, true);
                    } else {
                        placemark = null;
                    }
                } else {
                    placemark = null;
                }
            } else {
                placemark = null;
            }
            this.placemark = placemark;
        }

        private Placemark buildPlacemark() {
            OpenStreetMapsSearchResult result = this.resultRef.get();
            if (result != null) {
                // The icon step is skipped when there is no placemark or no icon URL, and the
                // placemark is then returned with its icon unchanged.
                if (placemark != null && result.iconUrl != null && !result.iconUrl.isEmpty()) {
                    try {
                        // lets the InterruptedException handler below compile
                        if (false) {
                            throw (InterruptedException) null;
                        }
                        if (placemark != null) {
                            PlacemarkIcon icon = null;
                            OpenStreetMapsSearchResult result2 = this.resultRef.get();
                            if (result2 != null) {
                                // Picks the icon size by screen density: at density 2.0 or above a
                                // "p.20" segment becomes "n.32"; below it both "p.20" and "n.32"
                                // become "n.20".
                                if (GraphicsUtils.SCREEN_DENSITY >= 2.0f) {
                                    result2.iconUrl = result2.iconUrl.replace("p.20", "n.32");
                                } else {
                                    result2.iconUrl = result2.iconUrl.replace("p.20", "n.20").replace("n.32", "n.20");
                                }
                                if (result2.iconUrl.startsWith("//")) {
                                    result2.iconUrl = "http:" + result2.iconUrl;
                                }

                                // The lookup uses the rewritten URL, so a cached icon is reused
                                // and nothing is downloaded.
                                icon = PlacemarkIcon.getPlacemarkIconForUrl(result2.iconUrl);
                                if (icon == null) {
                                    Bitmap original = null;
                                    URL url = null;
                                    try
                                    {
                                       url = new URL(UrlUtils.urlEncodePathIfNeeded(result2.iconUrl));
                                    }
                                    catch (MalformedURLException urlException) {
                                        Log.e("OsmSearchResult", String.format("Could not parse url <%s>", result2.iconUrl), urlException);
                                    }

                                    if (url != null) {
                                        try {
                                            // decodeStream returns null when the data is not a
                                            // decodable image; original then stays null, no file
                                            // is written and icon stays null.
                                            original = BitmapFactory.decodeStream((InputStream) url.getContent());
                                        } catch (IOException e) {
                                            Log.e("OsmSearchResult", "Could not download icon from url", e);
                                        }
                                        SymbolSet fallbackSet = SymbolSet.getImportedIconsSet();
                                        if (original != null) {
                                            // At density 2.0 or above the width and radius are 2,
                                            // so the total is 4; a 32x32 icon yields a 36x36
                                            // bitmap, drawn at offset 2, leaving a 2-pixel margin
                                            // on each side. Below 2.0 the margin is 1 pixel.
                                            float borderWidth = GraphicsUtils.SCREEN_DENSITY >= 2.0f ? 2.0f : 1.0f;
                                            float borderRadius = borderWidth;
                                            int borderTotal = Math.round(borderWidth + borderRadius);
                                            Bitmap borderedIcon = Bitmap.createBitmap(original.getWidth() + borderTotal, original.getHeight() + borderTotal, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(borderedIcon);
                                            Paint paint = new Paint();
                                            // An alpha of 0xDD makes the white backing mostly
                                            // opaque, so the map shows faintly through the border.
                                            paint.setColor(0xDDFFFFFF);
                                            paint.setStyle(Paint.Style.FILL);
                                            paint.setAntiAlias(true);
                                            canvas.drawRoundRect(new RectF(0, 0, borderedIcon.getWidth(), borderedIcon.getHeight()), borderRadius, borderRadius, paint);
                                            canvas.drawBitmap(original, borderRadius, borderRadius, null);
                                            // When no local file can be derived from the URL, the
                                            // default icon is used instead of saving the bordered
                                            // bitmap.
                                            File iconFile = PlacemarkIcon.getLocalFileForIconFromUrl(url);
                                            if (iconFile != null) {
                                                FileOutputStream out = null;
                                                try {
                                                    out = new FileOutputStream(iconFile);
                                                } catch (FileNotFoundException fnfex) {
                                                    Log.e("OsmSearchResult", "Could not open output icon file", fnfex);
                                                }
                                                if (out != null) {
                                                    // The icon is registered only after the PNG is
                                                    // written; PNG is lossless, so the quality argument
                                                    // of 100 has no effect.
                                                    if (borderedIcon.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                                                        try {
                                                            out.close();
                                                        } catch (IOException ioex) {
                                                            Log.e("OsmSearchResult", "loadOsmIconForPlacemark: " + ioex.getMessage());
                                                        }
                                                        icon = PlacemarkIcon.createPlacemarkIconFromFile(iconFile.getName(), result2.iconUrl, iconFile.getPath(), true);
                                                        // The new icon is also added to the imported icons
                                                        // set when that set exists, so it can be picked
                                                        // again later.
                                                        if (fallbackSet != null) {
                                                            SymbolSetIcon.create(new SymbolSetIcon(fallbackSet, icon));
                                                        }
                                                    } else {
                                                        Log.e("OsmSearchResult", String.format("Could not save icon file %s", iconFile.getAbsolutePath()));
                                                    }
                                                }
                                            } else
                                                icon = PlacemarkIcon.defaultIcon();
                                        }
                                    }
                                }
                                // The icon assigned here may be a cached one, a newly saved one,
                                // the default one, or null if the download, decode or save failed.
                                placemark.icon = icon;
                            }
                        }
                    } catch (InterruptedException e2) {
                        Log.e("OsmSearchResult", "OSM Create placemark was interrupted");
                    }
                }
                // Returns the field set in onPreExecute, which is null when the place was not on
                // the map.
                return placemark;
            } else {
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread; the params are not used, because everything needed
            // comes from the fields set in the constructor and in onPreExecute.
            return buildPlacemark();
        }

        @Override
        protected void onPostExecute(Object result) {
            Placemark placemark = (Placemark) result;
            // A cancelled task, a missing listener or a null placemark ends here without notifying
            // anyone.
            if (listener != null && !isCancelled() && placemark != null) {
                // The placemark is updated before the listener gets it, so the listener receives
                // it with the icon chosen in the background.
                placemark.update(true);
                listener.onPlacemarkReady(placemark);
            }
        }

        /**
         * Looks the three attributes up by exact name in the layer's list, creates any that are
         * missing, and writes this result's address, type and place id against the placemark; a
         * null attribute list means no values are written at all.
         */
        private void addAttributes(PlacemarkFolder layer, Placemark placemark) {
            Attribute addressAttribute = null, typeAttribute = null, placeIdAttribute = null;
            List<Attribute> attributes = layer.getAttributes();
            if (attributes == null)
                return;

            OpenStreetMapsSearchResult result = this.resultRef.get();
            if (result != null) {
                for (Attribute attribute : attributes) {
                    switch (attribute.name) {
                        case "Address":
                            addressAttribute = attribute;
                            break;
                        case "Type":
                            typeAttribute = attribute;
                            break;
                        case "PlaceId":
                            placeIdAttribute = attribute;
                            break;
                    }
                    // The scan stops as soon as all three attributes are found; when two
                    // attributes share a name, the later one seen before the stop wins.
                    if (addressAttribute != null && typeAttribute != null && placeIdAttribute != null)
                        break;
                }
                // An attribute the layer lacks is created; the value is written whether the
                // attribute was found or created here.
                if (addressAttribute == null) {
                    addressAttribute = Attribute.create(new Attribute("Address", Attribute.EAttributeType.String.ordinal(), layer));
                }
                if (addressAttribute != null) {
                    AttributeValue.create(new AttributeValue(result.mAddress, addressAttribute, placemark));
                }
                if (typeAttribute == null) {
                    typeAttribute = Attribute.create(new Attribute("Type", Attribute.EAttributeType.String.ordinal(), layer));
                }
                if (typeAttribute != null) {
                    AttributeValue.create(new AttributeValue(result.type, typeAttribute, placemark));
                }
                if (placeIdAttribute == null) {
                    placeIdAttribute = Attribute.create(new Attribute("PlaceId", Attribute.EAttributeType.String.ordinal(), layer));
                }
                if (placeIdAttribute != null) {
                    AttributeValue.create(new AttributeValue(result.placeId, placeIdAttribute, placemark));
                }
            }
        }
    }

    /**
     * Called from onPostExecute, so on the thread that receives AsyncTask results, and only with a
     * non-null placemark.
     */
    public interface OnPlacemarkReadyListener {
        void onPlacemarkReady(Placemark placemark);
    }

}

/*
 * Converts between the app's stored map data (attributes, geometry features, placemark icons,
 * colors, device locations) and the generated import/export types (DAttribute, Feature, Icon,
 * Color, TrackPoint, Vertex), in both directions. convertFeature is the main export path: it
 * gathers a feature's attribute values, media items, style and binary geometry into one Feature,
 * calling the color, icon and null-to-empty helpers along the way. The other static helpers are
 * independent, stateless conversions used on import, such as attribute types, segment type to
 * feature type, and icon hotspots.
 */
package com.Allabex.ImportExport;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.Allabex.Api.Features.Generated.BuiltInPin;
import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.GeometryType;
import com.Allabex.Api.Features.Generated.Icon;
import com.Allabex.Api.Features.Generated.Photo;
import com.Allabex.Api.Features.Generated.SegmentType;
import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.TrackPointSourceType;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.ImportExport.Generated.DAttribute;
import com.Allabex.ImportExport.Generated.DAttributeType;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.AttributePickListValue;
import com.Allabex.Model.AttributeValue;
import com.Allabex.Model.GeometryData;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MediaItem;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.PlacemarkIcon;
import com.Allabex.Utilities.GraphicsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ImportExportConverter {

    /**
     * Convert a UUID to a hex string (UUID.toString)
     *
     * @param uuid UUID to convert
     * @return hex string representation of the UUID, or an empty string if the UUID is null
     */
    static String uuidToString(UUID uuid) {
        String result = "";

        if (uuid != null) {
            result = uuid.toString();
        }

        return result;
    }

    static DAttribute toDAttribute(Attribute attribute) {
        String name = attribute.name;
        DAttributeType type = DAttributeType.String;

        // Each source type maps to the DAttributeType of the same name, and any value not matched
        // keeps the String default set above.
        switch (attribute.getType()) {
            case String:
                type = DAttributeType.String;
                break;
            case Boolean:
                type = DAttributeType.Boolean;
                break;
            case Integer:
                type = DAttributeType.Integer;
                break;
            case Real:
                type = DAttributeType.Real;
                break;
        }

        ArrayList<String> pickListValues = new ArrayList<>();
        // Pick-list entries are copied as plain strings, in the order the lookup returns them.
        List<AttributePickListValue> pickListAttributes = AttributePickListValue.getPickListValuesForAttribute(attribute);
        for (AttributePickListValue pickListAttribute : pickListAttributes) {
            pickListValues.add(pickListAttribute.getValue());
        }

        return new DAttribute(name, type, pickListValues, false);
    }

    static Attribute toAttribute(DAttribute attribute, PlacemarkFolder folder) {
        String name = attribute.getName();
        Attribute.EAttributeType type = Attribute.EAttributeType.String;

        switch (attribute.getType()) {
            case String:
                type = Attribute.EAttributeType.String;
                break;
            case Boolean:
                type = Attribute.EAttributeType.Boolean;
                break;
            case Integer:
                type = Attribute.EAttributeType.Integer;
                break;
            case Real:
                type = Attribute.EAttributeType.Real;
                break;
        }

        // Attribute's constructor takes the type as an int, so the enum ordinal is passed.
        // Pick-list values from the DAttribute are not carried over here.
        return new Attribute(name, type.ordinal(), folder);
    }

    /**
     * Holds an icon anchor as fractions of the image size. The 0.5 defaults mark the image centre
     * and are what computeHotSpot returns when it cannot work out anything better.
     */
    static class HotSpot {
        float hotspotX = 0.5f, hotspotY = 0.5f;
    }

    public static Feature convertFeature(List<Attribute> attributes, GeometryFeature geometryFeature) {
        String guid = geometryFeature.geometryFeatureId.toString();
        String name = emptyIfNull(geometryFeature.title);
        String description = emptyIfNull(geometryFeature.note);
        Date date = geometryFeature.dateCreated;
        ArrayList<String> attributeValues = new ArrayList<>();
        // One value is added per attribute, in list order, so position i in attributeValues
        // matches attributes.get(i). A null list gives an empty value list.
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                String valueForFeatureAttribute = AttributeValue.getValueForFeatureAttribute(geometryFeature.geometryFeatureId, attribute.attributeId);
                // Boolean values stored as "yes"/"no" (any case) are exported as "1"/"0". Any
                // other text passes through unchanged.
                if (attribute.getType() == Attribute.EAttributeType.Boolean) {
                    if (valueForFeatureAttribute.equalsIgnoreCase("yes")) {
                        valueForFeatureAttribute = "1";
                    } else if (valueForFeatureAttribute.equalsIgnoreCase("no")) {
                        valueForFeatureAttribute = "0";
                    }
                }
                attributeValues.add(valueForFeatureAttribute);
            }
        }
        ArrayList<Photo> photos = new ArrayList<>();
        final List<MediaItem> mediaItemsForGeometryFeature = MediaItem.getMediaItemsForGeometryFeature(geometryFeature.geometryFeatureId);
        for (MediaItem m : mediaItemsForGeometryFeature) {
            // Media files are stored as URI strings; only the path part goes into the Photo.
            final Uri uri = Uri.parse(m.file);
            photos.add(new Photo(uri.getPath(), m.name));
        }
        Icon icon = null;
        Color strokeColor = ImportExportConverter.convertStrokeColor(MapFeatureGeometry.ORANGE_COLOR);
        Color fillColor = ImportExportConverter.convertStrokeColor(MapFeatureGeometry.ORANGE_COLOR);
        // These defaults remain for placemarks and unknown types: orange stroke and fill, no fill
        // flag, weight 1.
        boolean hasFillColor = false;
        float weight = 1.0f;

        GeometryType geometryType;
        switch (geometryFeature.geometryType) {
            case eTrack:
            case eLine:
                geometryType = GeometryType.LINE_COMPONENT;
                break;
            case ePolygon:
                geometryType = GeometryType.POLYGON;
                break;
            case ePlacemark:
                geometryType = GeometryType.POINT;
                break;
            default:
                geometryType = GeometryType.UNKNOWN;
        }
        if (geometryFeature.geometryType == GeometryFeature.EGeometryFeatureType.eTrack || geometryFeature.geometryType == GeometryFeature.EGeometryFeatureType.eLine || geometryFeature.geometryType == GeometryFeature.EGeometryFeatureType.ePolygon) {
            // Track, line and polygon features must be MapFeatureGeometry instances, and
            // placemarks must be Placemark instances, or the casts throw ClassCastException.
            MapFeatureGeometry feature = (MapFeatureGeometry) geometryFeature;
            strokeColor = ImportExportConverter.convertStrokeColor(feature.colorString);
            weight = feature.strokeWidth;
            if (geometryFeature.geometryType == GeometryFeature.EGeometryFeatureType.ePolygon &&
                    feature.fillColorString != null) {
                hasFillColor = true;
                fillColor = ImportExportConverter.convertStrokeColor(feature.fillColorString);
            }
        } else if (geometryFeature.geometryType == GeometryFeature.EGeometryFeatureType.ePlacemark) {
            Placemark placemark = (Placemark) geometryFeature;

            if (placemark.icon != null) {
                icon = toIcon(placemark.icon);
            }
        }

        if (icon == null) {
            // Features without a usable icon get an INVALID built-in pin anchored at the centre,
            // so Feature never receives a null icon.
            icon = new Icon(BuiltInPin.INVALID, "", 0.5f, 0.5f, "", "");
        }

        byte[] binaryGeometry = GeometryData.getBinaryDataForFeature(geometryFeature);
        // Only tracks export as TRACKPATH; lines, polygons and placemarks all export as PATH,
        // which toGeometryFeatureType turns back into eLine.
        SegmentType segmentType = geometryFeature.geometryType == GeometryFeature.EGeometryFeatureType.eTrack ? SegmentType.TRACKPATH : SegmentType.PATH;

        final Feature convertedFeature = new Feature(guid, name, description, date, attributeValues, photos, icon, weight, strokeColor, fillColor, hasFillColor, binaryGeometry, segmentType, 0, geometryType);
        return convertedFeature;
    }

    private static BuiltInPin toBuiltInPin(PlacemarkIcon icon) {
        // Matches by ordinal position, so BuiltInIconIndex and BuiltInPin must list their
        // constants in the same order. toBuiltInIconIndex relies on the same rule in reverse.
        return BuiltInPin.values()[icon.getBuiltInIndex().ordinal()];
    }

    static PlacemarkIcon.BuiltInIconIndex toBuiltInIconIndex(BuiltInPin pin) { return PlacemarkIcon.BuiltInIconIndex.values()[pin.ordinal()]; }

    static Icon toIcon(PlacemarkIcon icon) {
        BuiltInPin builtIn = toBuiltInPin(icon);
        String fileName;
        // A URL is used only if it contains "http" in any case. Otherwise the local icon file is
        // used, and an empty string when neither is set.
        if (icon.url != null && icon.url.toLowerCase(Locale.ENGLISH).contains("http")) {
            fileName = icon.url;
        } else if (icon.iconFile != null) {
            fileName = icon.iconFile;
        } else {
            fileName = "";
        }
        String contentType = "";
        return new Icon(builtIn, fileName, icon.hotspotX, icon.hotspotY, contentType, icon.name);
    }

    public static Color convertStrokeColor(String htmlColor) {
        // A null or empty string falls back to the same orange used for feature defaults.
        if (htmlColor == null || htmlColor.isEmpty()) {
            htmlColor = MapFeatureGeometry.ORANGE_COLOR;
        }

        int color = GraphicsUtils.getColorFromString(htmlColor);
        // The packed ARGB int is split into four 0–255 channels.
        final int red = android.graphics.Color.red(color);
        final int green = android.graphics.Color.green(color);
        final int blue = android.graphics.Color.blue(color);
        final int alpha = android.graphics.Color.alpha(color);
        return new Color(red, green, blue, alpha);
    }

    public static String convertStrokeColor(Color backgroundColor) {
        // Packs the channels back into ARGB and prints eight uppercase hex digits, alpha first.
        // For example, alpha 255, red 255, green 128 and blue 0 give "#FFFF8000".
        return String.format("#%08X", android.graphics.Color.argb(backgroundColor.getAlpha(), backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue()));
    }

    static HotSpot computeHotSpot(Icon icon, String iconFile) {
        HotSpot hotSpot = new HotSpot();
        // A registration point with both coordinates in [0, 1) is already a fraction and is used
        // directly, so (0, 0) is read as the top-left fraction, not as pixels.
        if (icon.getRegistrationPointX() >= 0 && icon.getRegistrationPointX() < 1 &&
                icon.getRegistrationPointY() >= 0 && icon.getRegistrationPointY() < 1) {
            hotSpot.hotspotX = icon.getRegistrationPointX();
            hotSpot.hotspotY = icon.getRegistrationPointY();
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the image bounds are decoded, which gives width and height without loading the
            // pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(iconFile, bounds);

            int w = bounds.outWidth;
            int h = bounds.outHeight;

            // If the size cannot be read, the centre default is returned.
            if (w > 0 && h > 0) {
                // Non-positive registration points are offsets from the far edge of the image
                if (icon.getRegistrationPointX() <= 0 && icon.getRegistrationPointY() <= 0) {
                    // Offsets from the far edge: x = -8 on a 32-pixel-wide image gives -8/32 + 1 =
                    // 0.75.
                    hotSpot.hotspotX = icon.getRegistrationPointX() / w + 1;
                    hotSpot.hotspotY = icon.getRegistrationPointY() / h + 1;
                } else if (icon.getRegistrationPointX() >= 0 && icon.getRegistrationPointY() >= 0) {
                    // Pixel offsets from the near edge: x = 16 with w = 32 gives 0.5.
                    hotSpot.hotspotX = icon.getRegistrationPointX() / w;
                    hotSpot.hotspotY = icon.getRegistrationPointY() / h;
                } else {
                    // Mixed signs, such as x = 10 and y = -4, are only logged, and the centre
                    // default is kept.
                    Log.e("ImportExport.Converter", "Not a valid RegistrationPoint");
                }
            }
        }
        return hotSpot;
    }

    static GeometryFeature.EGeometryFeatureType toGeometryFeatureType(SegmentType segmentType) {
        GeometryFeature.EGeometryFeatureType geometryType;
        switch (segmentType) {
            case TRACKPATH:
                geometryType = GeometryFeature.EGeometryFeatureType.eTrack;
                break;
            case PATH:
            // Any segment type other than TRACKPATH becomes a line.
            default:
                geometryType = GeometryFeature.EGeometryFeatureType.eLine;
        }
        return geometryType;
    }

    public static TrackPoint LocationToTrackPoint(Location location) {
        // Only the "network" provider counts as IP-based. GPS, fused and any other provider,
        // including null, are recorded as satellite.
        final TrackPointSourceType sourceType = "network".equals(location.getProvider()) ? TrackPointSourceType.EIPADDRESS : TrackPointSourceType.ESATELLITE;
        Vertex position = LocationToVertex(location);
        // -1 marks an accuracy that is not available. Vertical accuracy is only queried on Android
        // O (API 26) and later, where that Location method exists.
        short verticalAccuracy = -1;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (location.hasVerticalAccuracy()) {
                verticalAccuracy = (short) Math.ceil(location.getVerticalAccuracyMeters());
            }
        }
        short horizontalAccuracy = -1;
        if (location.hasAccuracy()) {
            // Accuracy is rounded up to whole meters before the narrowing cast, so 4.2 m becomes
            // 5.
            horizontalAccuracy = (short)Math.ceil(location.getAccuracy());
        }
        // Speed is written as 0 when the location has none, and the hasSpeed flag tells readers
        // whether it is real.
        TrackPoint point = new TrackPoint(new Date(location.getTime()), location.getBearing(), 0, 0, horizontalAccuracy, verticalAccuracy, sourceType, location.hasSpeed(), location.hasSpeed() ? location.getSpeed() : 0, position);
        return point;
    }

    public static Vertex TrackPointToVertex(TrackPoint point) {
        return point.getPosition();
    }

    public static Vertex LocationToVertex(Location location) {
        // Vertex takes longitude before latitude, and altitude is narrowed from double to float.
        Vertex position = new Vertex(location.getLongitude(), location.getLatitude(), (float)location.getAltitude(), true);
        return position;
    }

    public static Location LocationFromVertex(Vertex vertex){
        // The Location carries only this provider label plus latitude, longitude and altitude.
        // Time, accuracy, speed and bearing are left unset.
        Location location = new Location("Allabex_Georeferencing");
        location.setLatitude(vertex.getLatitude());
        location.setLongitude(vertex.getLongitude());
        location.setAltitude(vertex.getAltitude());
        return location;

    }
    /**
     * Keeps Feature's name and description strings non-null when the title or note is missing.
     */
    private static String emptyIfNull(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }
}

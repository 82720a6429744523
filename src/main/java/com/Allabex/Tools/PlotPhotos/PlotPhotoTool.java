/*
 * Lets the user pick an image, reads the GPS position from its EXIF tags and plots it as a photo
 * placemark on whichever map of the current collection covers that position. The tool runs as a
 * headless fragment. start adds it to the activity, and attaching checks the storage permission
 * and then opens the system picker. The pick comes back through onActivityResult, after which the
 * fragment removes itself. photoPickPending links these steps so the picker opens once per start,
 * and onStart fills the candidate map list before the result arrives.
 */
package com.Allabex.Tools.PlotPhotos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;
import com.Allabex.Model.MediaItem;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.Tools.Tool;
import com.Allabex.Utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PlotPhotoTool extends Fragment implements Tool
{
    public static final String TAG = "PlotPhotoTool";
    /**
     * Candidate maps for the photo, filled in onStart and scanned in order by onActivityResult,
     * where the first map containing the point wins.
     */
    private List<Map> maps;

    public static final String FRAGMENT_TAG = "PlotPhotoToolFragmentTag";

    public static final int SELECT_PHOTO_RESULT = 3;
    /**
     * Set by start and cleared as the picker launches, so a later attach or a repeated permission
     * grant does not open a second picker.
     */
    private boolean photoPickPending = false;
    public final static int REQUEST_EXTERNAL_STORAGE_PERMISSION_CODE = 3;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ViewMapActivity activity = ((ViewMapActivity) getActivity());

        // If the permission is already held the picker opens at once; otherwise the answer arrives
        // in onRequestPermissionsResult, which opens it.
        if (activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            launchPhotoPicker();
        }
        else
        {
            activity.acquirePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE_PERMISSION_CODE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Map currentMap =  ((ViewMapActivity) getActivity()).getMap();
        maps = MapCollections.mapsInCollection(currentMap);
        // When the collection lookup gives null or an empty list, the current map alone is used,
        // so the scan in onActivityResult always has at least one candidate.
        if (maps == null || maps.size() <= 0)
        {
            // use just the one map
            maps = Collections.singletonList(currentMap);
        }
    }

    @Override
    public boolean start(ViewMapActivity activity) {
        // Add self to hosting activity's fragment manager
        FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
        // commit only schedules the transaction, so photoPickPending, set just below, is already
        // true when onAttach later runs and calls launchPhotoPicker.
        fm.add(this, FRAGMENT_TAG);
        fm.commit();
        photoPickPending = true;

        return true;
    }

    private void launchPhotoPicker() {
        if (photoPickPending)
        {
            photoPickPending = false;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Launched from the fragment, so the pick is delivered to this fragment's
            // onActivityResult under SELECT_PHOTO_RESULT.
            startActivityForResult(intent, SELECT_PHOTO_RESULT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancelled pick, skips plotting and goes straight to
        // removing the fragment below.
        if (resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();
            String imageName;
            // For content URIs the name comes from the DISPLAY_NAME column of the first row the
            // resolver returns; any other scheme takes it from the URI through FileUtils.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            {
                String[] projection = { android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME };
                Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                cursor.moveToFirst();
                imageName = cursor.getString(cursor.getColumnIndex(projection[0]));
                cursor.close();
            }
            else
            {
                imageName = FileUtils.getFileNameFromUri(uri);
            }
            MediaItem image = new MediaItem(
                    imageName,
                    uri,
                    null,
                    GeometryFeature.EGeometryFeatureType.ePlacemark);

            // load or insert a placemark to the map, add the placemark
            // ID to the media item and update it in the db
            // and on disk
            MediaItem.create(image);

            // Check for location data and ensure its on one of the maps in the open project
            boolean success = image.copyImageAndCreateThumbnail();
            // EXIF tags are read from the path of the media item's URI as it stands after
            // copyImageAndCreateThumbnail.
            File imageFile = new File(image.GetUri().getPath());
            boolean locationAddedSuccessfully = false;
            if (success) {
                try {
                    ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                    boolean alreadyHasGoodFix = true;
                    float[] latLong = new float[2];
                    double[] rawValues = exif.getLatLong();
                    // getLatLong returns null when the image has no usable GPS tags; that case
                    // leads to the no-GPS message and deletion of the media item.
                    if (rawValues == null) {
                        alreadyHasGoodFix = false;
                    } else {
                        // Coordinates are narrowed to float. Between 32 and 64 degrees a float
                        // moves in steps of about 3.8e-6 degrees, roughly 0.4 m of latitude.
                        latLong[0] = (float)rawValues[0];
                        latLong[1] = (float)rawValues[1];
                    }
                    if (alreadyHasGoodFix) {
                        // create placemark at location
                        UsageReporting.reportEvent("Tools Usage", "Plot Photos Tool - photos plotted");

                        Location photoLocation = new Location("Allabex_Georeferencing");
                        photoLocation.setLatitude(latLong[0]);
                        photoLocation.setLongitude(latLong[1]);
                        UUID newPlacemarkId = null;

                        // Create the photo placemark on the active layer for the map that contains it
                        for (Map map : maps)
                        {
                            Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);
                            if (georeferencing != null)
                            {
                                if (map.pointIsOnMap(georeferencing.convertLocationToMapPoint(photoLocation)))
                                {
                                    Placemark mediaPlacemark = new Placemark();

                                    // Create photo Placemark
                                    Placemark.create(mediaPlacemark, PlacemarkFolder.getOrCreateActiveLayerForMap(map), photoLocation);

                                    // link image to placemark
                                    image.geometryFeatureId = mediaPlacemark;

                                    // Saves the link to the new placemark, whose geometryFeatureId
                                    // is then used below to select it on the map.
                                    image.update();
                                    newPlacemarkId = mediaPlacemark.geometryFeatureId;
                                    locationAddedSuccessfully = true;
                                    break;
                                }
                            }
                        }

                        // No map contained the point, so the user is told and the media item
                        // created above is deleted rather than left without a placemark.
                        if (!locationAddedSuccessfully)
                        {
                            // photo isn't on map
                            showErrorMessage(getActivity().getString(R.string.plot_photo_not_on_map_title), getActivity().getString(R.string.plot_photo_not_on_map_message));
                            image.delete();
                        }
                        else if (newPlacemarkId != null && getActivity() instanceof ViewMapActivity) {
                            ((ViewMapActivity) getActivity()).selectFeatureById(newPlacemarkId);
                        }
                    } else {
                        // no geolocation data
                        showErrorMessage(getActivity().getString(R.string.plot_photo_no_gps_data_title), getActivity().getString(R.string.plot_photo_no_gps_data_message));
                        image.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            // success is false only when the copy or the EXIF read failed; the not-on-map and
            // no-GPS paths have already shown their own message and leave it true.
            if (!success) {
                showErrorMessage(getActivity().getString(R.string.could_not_plot_image_title), getActivity().getString(R.string.could_not_plot_image_message));
            }
        }
        // Runs for every result code, so the headless fragment is removed after each pick attempt,
        // cancelled or not.
        FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
        fm.remove(this);
        fm.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a grant for this tool's request code opens the picker; a denial or an empty result
        // array does nothing.
        if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            launchPhotoPicker();
        }
    }

    public void showErrorMessage(String title, String msg) {
        // Shows nothing once the fragment has no activity, since the dialog builder needs one.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setIcon(R.drawable.warningyellow);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog ald = builder.create();
            ald.show();
        }
    }
}

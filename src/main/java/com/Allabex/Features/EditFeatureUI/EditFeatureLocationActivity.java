/*
 * Lets the user retype a placemark's location as a coordinate string and returns it as latitude
 * and longitude. onCreate loads the placemark, the optional starting text and the map from extras,
 * and finishes at once if there is no placemark. Back, up and the Enter key all end in
 * onBackPressed, which parses the text with the map's georeferencing and sets the result before
 * finishing. A button opens the placemark's WGS84 position in a maps app when one can handle the
 * geo URI.
 */
package com.Allabex.Features.EditFeatureUI;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Map;
import com.Allabex.Model.Placemark;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.EventUtils;
import com.Allabex.Utilities.IntentUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Custom Activity to let the user update the feature's location manually by providing a location string.
 */
public class EditFeatureLocationActivity extends AllabexMapsActionBarActivity {
    public static final String LOCATION_STRING = "LOCATION_STRING";
    public static final String PLACEMARK_ID = "PLACEMARK_ID";

    Placemark placemark = null;
    Map map = null;

    public EditFeatureLocationActivity() {
        super(R.layout.edit_feature_location_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // getExtras is used without a null check, so the launching intent must carry extras.
        if (intent.getExtras().containsKey(PLACEMARK_ID)) {
            placemark = DatabaseHelper.getForId(Placemark.class, (UUID) intent.getExtras().get(PLACEMARK_ID));
        }

        if (intent.getExtras().containsKey(LOCATION_STRING)) {
            EditText latLonText = (EditText) findViewById(R.id.lat_lon_text);
            latLonText.setText(intent.getExtras().getString(LOCATION_STRING, ""));
        }

        if (intent.getExtras().containsKey("MAP_ID")) {
            map = Map.getMapById((UUID) intent.getExtras().get("MAP_ID"));
        }

        // Checked after all extras are read; buildMapsIntent below needs the placemark, so setup
        // must stop here without one.
        if (placemark == null) {
            finish();
            return;
        }

        if (!IntentUtils.isAvailable(this, buildMapsIntent())) {
            Button openInMapsButton = (Button) findViewById(R.id.openInMapsButton);
            // INVISIBLE hides the button but keeps its space in the layout.
            openInMapsButton.setVisibility(View.INVISIBLE);
        }

        final EditFeatureLocationActivity activity = this;

        EditText latLonText = (EditText) findViewById(R.id.lat_lon_text);
        latLonText.setOnEditorActionListener((v, actionId, event) -> activity.handleEditorAction(v, actionId, event));
    }

    public void onOpenInMapsClicked(View view) {
        Intent intent = buildMapsIntent();

        if (!IntentUtils.isAvailable(this, intent)) {
            return;
        }

        startActivity(intent);
    }

    private Intent buildMapsIntent() {
        //the maps app is opened with the placemark's WGS84 coordinates
        Location wgs84Location = placemark.getWgs84Location();
        double latitude = wgs84Location.getLatitude();
        double longitude = wgs84Location.getLongitude();

        final int DEFAULT_ZOOM_LEVEL = 15;

        // Example: latitude 47.5, longitude 8.25, title Well gives
        // geo:47.500000,8.250000?z=15&q=47.500000,8.250000 (Well). Locale.ENGLISH keeps a dot as
        // the decimal separator whatever the device locale.
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f?z=%d&q=%f,%f (%s)",
                latitude, longitude, DEFAULT_ZOOM_LEVEL, latitude, longitude, placemark.title);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean handleEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returns true for every action, so the EditText never applies its own handling; only
        // Enter also submits the text.
        if (EventUtils.enterWasPressed(actionId, event)) {
            onBackPressed();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        EditText latLongText = (EditText) findViewById(R.id.lat_lon_text);
        String input = latLongText.getText().toString();

        // If the map has no georeferencing, no result is set here and the caller gets the default
        // cancelled result.
        Georeferencing georeferencing = MapGeometry.getInstance().getGeoreferencingForMap(map);

        if (georeferencing != null) {
            Location location = georeferencing.locationFromFormattedCoordinate(input);

            // Text that cannot be parsed gives null: the result is set to cancelled and a toast
            // tells the user, but the screen still closes.
            if (location != null)  {
                Intent resultData = new Intent();
                resultData.putExtra("PLACEMARK_LOCATION_LATITUDE", location.getLatitude());
                resultData.putExtra("PLACEMARK_LOCATION_LONGITUDE", location.getLongitude());
                setResult(RESULT_OK, resultData);
            } else {
                setResult(RESULT_CANCELED);
                Toast.makeText(this, getString(R.string.update_location_failed), Toast.LENGTH_LONG).show();
            }
        }

        finish();
    }
}

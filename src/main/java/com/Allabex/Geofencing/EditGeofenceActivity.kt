/*
 * Hosts the screens for editing an existing geofence or creating a new one, and serves as the data
 * source both hosted fragments read and write through. onCreate loads the geofence named by the
 * GEOFENCE_ID extra, or records the type, linked feature id and active flag for a new one. Each
 * getter returns the stored geofence's value, or a default when there is none. updateGeofence
 * saves settings into the existing geofence or creates one, and setGeofenceTitle only has an
 * effect once a geofence exists.
 */
package com.Allabex.Geofencing

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.Allabex.Analytics.AnalyticEvents
import com.Allabex.Folders.FolderItem
import com.Allabex.Model.CustomUnit
import com.Allabex.Model.Geofence
import com.Allabex.Model.GeometryFeature
import com.Allabex.Model.Map
import com.Allabex.Model.PlacemarkFolder
import com.Allabex.R
import com.Allabex.UI.AllabexMapsActionBarActivity
import com.Allabex.UI.BackButtonListener
import java.util.EnumSet
import java.util.UUID

class EditGeofenceActivity : AllabexMapsActionBarActivity(R.layout.edit_geofence_activity),
        EditGeofenceFragment.EditGeofenceDataInterface,
        EditGeofenceTitleFragment.GeofenceTitleDataInterface {
    /**
     * A null geofence means the screen is creating a new one.
     */
    private var geofence : Geofence? = null
    private var featureId : UUID? = null
    private var geofenceType : FolderItem.EFolderItemType = FolderItem.EFolderItemType.eFolderItemPlacemark
    private var createAsActive : Boolean = true

    companion object {
        const val CREATE_GEOFENCE_TYPE = "CREATE_GEOFENCE_TYPE"
        const val CREATE_GEOFENCE_FEATURE_ID = "CREATE_GEOFENCE_FEATURE_ID"
        const val CREATE_GEOFENCE_AS_ACTIVE = "CREATE_GEOFENCE_AS_ACTIVE"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The extra must be a UUID; any other type makes the cast throw.
        intent?.extras?.get("GEOFENCE_ID")?.let {
            geofence = Geofence.getGeofenceForId(it as UUID)
        }

        intent?.extras?.getString(CREATE_GEOFENCE_TYPE)?.let{
            // valueOf throws IllegalArgumentException when the string matches no enum constant
            // name.
            geofenceType = FolderItem.EFolderItemType.valueOf(it) /* convert to enum of correct type. */
        }

        (intent?.extras?.get(CREATE_GEOFENCE_FEATURE_ID) as? UUID)?.let {
            featureId = it
        }

        intent?.extras?.let {
            // getBoolean returns false for a missing key. Any extras bundle without this key
            // therefore turns the true default into false; only a missing bundle keeps it true.
            createAsActive = it.getBoolean(CREATE_GEOFENCE_AS_ACTIVE)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.edit_geofence_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item?.itemId)
        {
            android.R.id.home -> {
                // Routing Up through onBackPressed runs the same fragment checks as the system
                // back button.
                onBackPressed()
            }
            R.id.delete -> {
                // With no geofence yet, delete just closes the screen.
                geofence?.delete()
                finish()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The superclass handling runs first. finish is then called only when both fragments exist
        // and both return true; && short-circuits, so the title fragment is not asked when the
        // edit fragment returns false.
        super.onBackPressed()
        val editGeofenceFragment = supportFragmentManager.findFragmentById(R.id.editGeofenceFragment) as? BackButtonListener
        val titleFragment = supportFragmentManager.findFragmentById(R.id.geofenceTitle) as? BackButtonListener

        if (editGeofenceFragment != null && titleFragment != null
                && editGeofenceFragment.onBackButton() && titleFragment.onBackButton()) {
            finish()
        }
    }

    override fun getRadiusDistance() : Double {
        return geofence?.perimeterDistanceMeters ?: Geofence.perimeterRadiusMetersForNonFeature
    }

    override fun getRadiusUnits(): CustomUnit {
        return geofence?.geofenceRadiusUnits ?: CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE)
    }

    override fun getRunContext(): Geofence.ERunContext {
        return geofence?.runContext ?: Geofence.ERunContext.EMapSpecific
    }

    override fun getApproach(): EnumSet<Geofence.EApproachType> {
        // A new geofence defaults to firing on both entering and leaving.
        return geofence?.getApproachTypes() ?: EnumSet.of(Geofence.EApproachType.EEnteringGeofence, Geofence.EApproachType.ELeavingGeofence)
    }

    override fun getGeofenceType(): FolderItem.EFolderItemType {
        // For a new geofence this is the type from the intent, which defaults to placemark.
        return geofence?.featureType ?: geofenceType
    }

    override fun getGeofenceTitle(): String {
        // Any non-null stored name wins, even an empty one, and the generated name is used only
        // when none exists.
        geofence?.name?.let{
            return it
        }

        val namingTemplate : String = getString(R.string.geofence_name_template)

        // A new geofence is named after the feature it is linked to
        val linkedFeature = when (geofenceType) {
                // featureId may still be null here when the intent carried no feature id.
                FolderItem.EFolderItemType.eFolderItemPlacemarkFolder -> {PlacemarkFolder.getLayerById(featureId)}
                FolderItem.EFolderItemType.eFolderItemMap -> { Map.getMapById(featureId)}
                FolderItem.EFolderItemType.eFolderItemPolygon, FolderItem.EFolderItemType.eFolderItemLine, FolderItem.EFolderItemType.eFolderItemPlacemark -> {
                     GeometryFeature.getGeometryFeatureForId(featureId) as FolderItem
                }
                else -> {
                    null
                }
            }

        // When no feature is found, an empty string fills the template's format specifier.
        val linkedFeatureTitle = linkedFeature?.title ?: ""
        return String.format(namingTemplate, linkedFeatureTitle)
    }

    override fun updateGeofence(distance: Double, approach: EnumSet<Geofence.EApproachType>, runContext: Geofence.ERunContext) {
        // An existing geofence is changed in place and saved with update(). Otherwise a new one is
        // created with an empty name and its type is reported to analytics.
        geofence?.let {
            it.perimeterDistanceMeters = distance
            it.runContext = runContext
            it.setApproachType(approach)
            it.update()
        }?:run{
            geofence = Geofence.createNewGeofence("", approach, distance, featureId, geofenceType, runContext)
            AnalyticEvents.reportGeofenceCreated(geofenceType)
        }
    }

    override fun setGeofenceTitle(title: String) {
        // Before updateGeofence has created a geofence, this is a no-op, so a title set that early
        // is dropped.
        geofence?.name = title
        geofence?.update()
    }
}

/*
 * Keeps a single navigation target as an ORMLite row, with static helpers around it.
 * navigateToPoint and navigateToPlacemark create the row only when none exists. The read helpers
 * take the first row that DatabaseHelper.getAll returns, and deleteDestination removes every row.
 * isDestinationObject uses the stored feature id to tell whether a given feature is the current
 * target.
 */
package com.Allabex.Model

import android.location.Location
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.UUID

/**
 * ORMLite builds loaded rows through the empty primary constructor.
 */
@DatabaseTable
class NavigationDestination() : BaseModel<Int?>() {

    enum class EDestinationFeatureType {
        Placemark
    }

    /**
     * generatedId makes the database assign this key when the row is created.
     */
    @DatabaseField(columnName = NAVIGATION_DESTINATION_ID_COLUMN_NAME, generatedId = true)
    var id: Int = 0

    @DatabaseField(columnName = DESTINATION_FEATURE_TYPE_COLUMN_NAME)
    var destinationFeatureType = EDestinationFeatureType.Placemark

    @DatabaseField(columnName = DESTINATION_LATITUDE)
    var destinationLatitude: Double = 0.toDouble()

    @DatabaseField(columnName = DESTINATION_LONGITUDE)
    var destinationLongitude: Double = 0.toDouble()

    @DatabaseField(columnName = DESTINATION_FEATURE_ID)
    var destinationFeature: UUID? = null

    /**
     * Private, so new rows are made only through navigateToPoint; it fixes the type to Placemark,
     * the enum's only value.
     */
    private constructor(latitude: Double, longitude: Double, featureId: UUID?) : this() {
        destinationFeatureType = EDestinationFeatureType.Placemark
        destinationLatitude = latitude
        destinationLongitude = longitude
        destinationFeature = featureId
    }

    override fun delete() {
        DatabaseHelper.delete(this)
    }

    companion object {

        private const val NAVIGATION_DESTINATION_ID_COLUMN_NAME = "destinationId"
        private const val DESTINATION_FEATURE_TYPE_COLUMN_NAME = "destinationFeatureType"
        private const val DESTINATION_LATITUDE = "destinationLatitude"
        private const val DESTINATION_LONGITUDE = "destinationLongitude"
        private const val DESTINATION_FEATURE_ID = "destinationFeature"


        /*
         * Create methods
         */

        fun navigateToPoint(latitude: Double, longitude: Double, destinationFeature: UUID? = null): NavigationDestination? {

            // Returns null and leaves the stored row untouched when a destination already exists,
            // so replacing a target needs deleteDestination first.
            var destination: NavigationDestination? = null

            if (!NavigationDestination.getHasDestination()) {
                destination = NavigationDestination(latitude, longitude, destinationFeature)
                DatabaseHelper.create(destination)
            }

            return destination
        }

        fun navigateToPlacemark(placemark: Placemark): NavigationDestination? {
            val location: Location = placemark.wgs84Location
            // The placemark's WGS84 location supplies the coordinates, and its geometryFeatureId
            // becomes the stored feature id.
            return NavigationDestination.navigateToPoint(location.latitude, location.longitude, placemark.geometryFeatureId)
        }


        /*
         * Read methods
         */

        fun currentDestination(): NavigationDestination? {
            val destinations: List<NavigationDestination>? = DatabaseHelper.getAll(NavigationDestination::class.java)

            // A null result from getAll is treated the same as an empty table.
            if (destinations != null && destinations.size > 0) {
                return destinations.get(0)
            }

            return null
        }

        fun getHasDestination(): Boolean {
            val destinations: List<NavigationDestination>? = DatabaseHelper.getAll(NavigationDestination::class.java)
            return destinations != null && destinations.size > 0
        }


        /*
         * Delete methods
         */

        fun deleteDestination() {
            val destinations: List<NavigationDestination>? = DatabaseHelper.getAll(NavigationDestination::class.java)

            // Deletes every stored row, not just the first, so any extra rows are cleared as well.
            if (destinations != null){
                for (destination: NavigationDestination in destinations){
                    destination.delete()
                }
            }
        }


        /*
         * Utility methods
         */

        fun isDestinationObject(featureId: UUID): Boolean {
            val destination: NavigationDestination? = NavigationDestination.currentDestination()

            // Returns false when there is no destination. A destination stored without a feature
            // id never matches, because featureId is non-null.
            return when (destination) {
                null -> false
                else -> featureId == destination.destinationFeature
            }
        }
    }
}

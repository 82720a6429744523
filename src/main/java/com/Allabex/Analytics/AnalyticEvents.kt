/*
 * Turns app actions into named analytics events and user properties, all sent through the
 * companion object of Analytics cast to IAnalytics. Each reporter may build a Bundle of string,
 * double or int parameters, often picking one value from a model object with a when block, and
 * passes it with a fixed event name to logEvent. The reporters keep no state and need no call
 * order. The two set...UserProperty methods call setFirebaseUserProperty instead of logEvent.
 * Every call needs that companion to be an IAnalytics at runtime, or the cast throws
 * ClassCastException.
 */
package com.Allabex.Analytics

import android.os.Bundle

import com.Allabex.Folders.FolderItem
import com.Allabex.Licensing.Generated.License
import com.Allabex.Licensing.LicensingManager
import com.Allabex.Model.ExporterOptions
import com.Allabex.Model.GeometryFeature
import com.Allabex.Model.Map
import com.Allabex.Model.PlacemarkIcon

import org.apache.commons.io.FilenameUtils

/**
 * All reporters live in the companion object, so callers invoke them as AnalyticEvents.reportX()
 * without creating an instance.
 */
class AnalyticEvents {
    companion object {
        /**
         * The currency, value and tax are fixed literals (USD, 50.0, 0.0), so every call logs the
         * same amounts whatever was actually charged.
         */
        fun reportProLicensePurchase() {
            val bundle = Bundle()
            bundle.putString("currency", "USD")
            bundle.putDouble("value", 50.0)
            bundle.putDouble("tax", 0.0)

            (Analytics.Companion as IAnalytics).logEvent("ecommerce_purchase", bundle)
        }

        /**
         * Reporters with no parameters call the one-argument logEvent, so the bundle takes its
         * default of null.
         */
        fun reportLicensingUpgradeToProViewed() {
            (Analytics.Companion as IAnalytics).logEvent("upgrade_to_pro_viewed")
        }

        fun reportMapImportLimitReached() {
            (Analytics.Companion as IAnalytics).logEvent("import_limit_reached")
        }

        fun reportMapListAddClicked() {
            (Analytics.Companion as IAnalytics).logEvent("ml_add_clicked")
        }

        fun reportMapListImportClicked() {
            (Analytics.Companion as IAnalytics).logEvent("ml_import_clicked")
        }

        /**
         * One flag selects between two distinct event names rather than adding a parameter to a
         * single event.
         */
        fun reportMapListFolderCreated(isCollection: Boolean) {
            if (isCollection) {
                (Analytics.Companion as IAnalytics).logEvent("ml_collection_created")
            } else {
                (Analytics.Companion as IAnalytics).logEvent("ml_folder_created")
            }
        }

        fun reportMapListItemMove() {
            (Analytics.Companion as IAnalytics).logEvent("ml_item_moved")
        }

        /**
         * The format name is stored as given, with no mapping to a fixed set of values.
         */
        fun reportMapViewCoordinateFormatChanged(formatName: String) {
            val bundle = Bundle()
            bundle.putString("coord_format_name", formatName)
            (Analytics.Companion as IAnalytics).logEvent("mv_coord_format_changed", bundle)
        }

        fun reportTrackingStarted() {
            (Analytics.Companion as IAnalytics).logEvent("tracking_started")
        }

        /**
         * The branches are checked in order, so a getting-started map that also has a store
         * product number is still reported as map_type_getting_started. Only a map that is neither
         * getting-started nor has a product number counts as custom.
         */
        fun reportMapViewed(map: Map) {
            val bundle = Bundle()
            bundle.putString("viewed_map_type", when {
                map.isGettingStartedMap -> "map_type_getting_started"
                map.mapStoreProductNumber == null -> "map_type_custom"
                else -> "map_type_store"
            })
            (Analytics.Companion as IAnalytics).logEvent("mv_map_opened", bundle)
        }

        /**
         * A null geometry type returns before anything is logged. Any enum value not listed below
         * is logged with an empty string as its type.
         */
        fun reportEditFeature(feature: GeometryFeature) {
            if (feature.geometryType == null) {
                return
            }

            val bundle = Bundle()
            bundle.putString("edit_feature_type", when (feature.geometryType) {
                GeometryFeature.EGeometryFeatureType.eLine -> "line"
                GeometryFeature.EGeometryFeatureType.eTrack -> "track"
                GeometryFeature.EGeometryFeatureType.ePolygon -> "area"
                GeometryFeature.EGeometryFeatureType.ePlacemark -> "placemark"
                else -> ""
            })
            (Analytics.Companion as IAnalytics).logEvent("edit_feature_opened", bundle)
        }

        fun reportPhotoAttached() {
            (Analytics.Companion as IAnalytics).logEvent("attach_photo_to_feature")
        }

        fun reportLineCreated() {
            (Analytics.Companion as IAnalytics).logEvent("line_created")
        }

        fun reportAreaCreated() {
            (Analytics.Companion as IAnalytics).logEvent("area_created")
        }

        fun reportFeatureListViewed() {
            (Analytics.Companion as IAnalytics).logEvent("feature_list_viewed")
        }

        fun reportLayerListViewed() {
            (Analytics.Companion as IAnalytics).logEvent("layer_list_viewed")
        }

        fun reportImportData() {
            (Analytics.Companion as IAnalytics).logEvent("import_data")
        }

        fun reportImportSchema() {
            (Analytics.Companion as IAnalytics).logEvent("import_schema")
        }

        fun reportImportSymbols() {
            (Analytics.Companion as IAnalytics).logEvent("import_symbols")
        }

        fun reportLayerCreated() {
            (Analytics.Companion as IAnalytics).logEvent("layer_created")
        }

        /**
         * This when is used as a value and has no else branch, so it must cover every
         * EExportedFileType value. Adding a new value to that enum stops this from compiling until
         * a branch is added here.
         */
        fun reportExportData(exportFileType: ExporterOptions.EExportedFileType) {
            val bundle = Bundle()
            bundle.putString("export_data_format", when (exportFileType) {
                ExporterOptions.EExportedFileType.eGpxFormat -> "gpx"
                ExporterOptions.EExportedFileType.eKmlFormat -> "kml"
                ExporterOptions.EExportedFileType.eCsvFormat -> "csv"
                ExporterOptions.EExportedFileType.eShpFormat -> "shp"
            })
            (Analytics.Companion as IAnalytics).logEvent("export_data", bundle)
        }

        fun reportExportSchema() {
            (Analytics.Companion as IAnalytics).logEvent("export_schema")
        }

        /**
         * Maps that belong to a bundle are skipped entirely. Maps with no store product number are
         * logged as custom imports, labelled by file extension. Maps with a product number are
         * logged as store imports unless they are getting-started maps. The getting-started check
         * runs only in the store branch, so a getting-started map with no product number is
         * reported as a custom import.
         */
        fun reportMapImported(map: Map) {
            if (map.isBelongToBundle) {
                return
            }

            // Only report on maps while ignoring bundles.
            if (map.mapStoreProductNumber == null) {
                val bundle = Bundle()
                // FilenameUtils.getExtension returns the text after the last dot. For example,
                // "Trail.TIFF" gives "TIFF", which matches "tiff" ignoring case. A name without a
                // dot gives an empty extension, which falls through to "unknown".
                val extension = FilenameUtils.getExtension(map.fileName)
                bundle.putString("import_map_file_type", when {
                    extension.equals("pdf", ignoreCase = true) -> "pdf"
                    extension.equals("jpeg", ignoreCase = true) || extension.equals("jpg", ignoreCase = true) -> "jpeg"
                    extension.equals("tif", ignoreCase = true) || extension.equals("tiff", ignoreCase = true) -> "tiff"
                    extension.equals("zip", ignoreCase = true) -> "zip"
                    else -> "unknown"
                })
                (Analytics.Companion as IAnalytics).logEvent("import_custom_map", bundle)
            } else {
                //Don't report on getting started maps
                if (!map.isGettingStartedMap) {
                    (Analytics.Companion as IAnalytics).logEvent("import_store_map")
                }
            }
        }

        fun reportBundleImported() {
            (Analytics.Companion as IAnalytics).logEvent("import_bundle")
        }

        fun reportMapStoreLogin() {
            (Analytics.Companion as IAnalytics).logEvent("account_login")
        }

        fun reportMapStoreLogout() {
            (Analytics.Companion as IAnalytics).logEvent("account_logout")
        }

        fun reportPasswordReset() {
            (Analytics.Companion as IAnalytics).logEvent("account_reset_password")
        }

        fun reportEmailChanged() {
            (Analytics.Companion as IAnalytics).logEvent("account_change_email")
        }

        fun reportRegisterForAccount() {
            (Analytics.Companion as IAnalytics).logEvent("account_register")
        }

        /**
         * The product id is stored as an Int parameter, unlike logViewItemEvent in
         * MapStoreAnalyticEvents, which stores its id as a string.
         */
        fun reportAllabexMapStoreSchemeUsed(productId: Int) {
            val bundle = Bundle()
            bundle.putInt("product_id", productId)
            (Analytics.Companion as IAnalytics).logEvent("allabex_mapstore_scheme_used", bundle)
        }

        fun reportPdfMapSchemeUsed() {
            (Analytics.Companion as IAnalytics).logEvent("import_pdf_map_scheme")
        }

        /**
         * The tool name is passed through unchanged, so the set of reported values depends
         * entirely on callers.
         */
        fun reportToolLaunchedWithName(toolName: String) {
            val bundle = Bundle()
            bundle.putString("tool_name", toolName)
            (Analytics.Companion as IAnalytics).logEvent("tool_launched", bundle)
        }

        fun reportInAppSearch() {
            (Analytics.Companion as IAnalytics).logEvent("in_app_search")
        }

        fun reportPlacemarkCreated() {
            (Analytics.Companion as IAnalytics).logEvent("mv_placemark_added")
        }

        fun reportNavigationStarted() {
            (Analytics.Companion as IAnalytics).logEvent("navigation_started")
        }

        /**
         * Folder item types not listed below still log the event, with an empty string as the
         * type, unlike reportEditFeature, which returns early only on null.
         */
        fun reportGeofenceCreated(type: FolderItem.EFolderItemType) {
            val bundle = Bundle()
            bundle.putString("goefence_type", when(type){
                FolderItem.EFolderItemType.eFolderItemPlacemark -> "placemark_geofence"
                FolderItem.EFolderItemType.eFolderItemLine -> "line_geofence"
                FolderItem.EFolderItemType.eFolderItemPolygon -> "area_geofence"
                FolderItem.EFolderItemType.eFolderItemMap -> "map_geofence"
                FolderItem.EFolderItemType.eFolderItemPlacemarkFolder -> "layer_geofence"
                else -> ""
            })
            (Analytics.Companion as IAnalytics).logEvent("geofence_created", bundle)
        }

        fun reportGeofenceImported() {
            (Analytics.Companion as IAnalytics).logEvent("import_geofences")
        }

        /**
         * These learn-more reporters each log one fixed event name with no parameters.
         */
        fun reportTrackToAreaLearnMore() {
            (Analytics.Companion as IAnalytics).logEvent("track_to_area_learn_more")
        }

        fun reportManageSymbolsLearnMore() {
            (Analytics.Companion as IAnalytics).logEvent("manage_symbols_learn_more")
        }

        fun reportPlacemarkAveragingLearnMore() {
            (Analytics.Companion as IAnalytics).logEvent("placemark_averaging_learn_more")
        }

        fun reportSHPExportLearnMore() {
            (Analytics.Companion as IAnalytics).logEvent("export_shp_learn_more")
        }

        fun reportMapGeofencesLearnMore() {
            (Analytics.Companion as IAnalytics).logEvent("map_geofences_learn_more")
        }

        fun reportFeatureGeofencesLearnMore() {
            (Analytics.Companion as IAnalytics).logEvent("geofences_learn_more")
        }

        fun reportLayerGeofencesLearnMore() {
            (Analytics.Companion as IAnalytics).logEvent("layer_geofences_learn_more")
        }

        fun reportInactiveMapLearnMore() {
            (Analytics.Companion as IAnalytics).logEvent("inactive_map_learn_more")
        }

        fun reportGlobalGeofencesLearnMore() {
            (Analytics.Companion as IAnalytics).logEvent("global_geofences_learn_more")
        }

        fun reportUpgradeToPro() {
            (Analytics.Companion as IAnalytics).logEvent("upgrade_to_pro")
        }

        fun reportUpgradeToPlus() {
            (Analytics.Companion as IAnalytics).logEvent("upgrade_to_plus")
        }

        /**
         * The store check comes first and uses isMapStoreMap, while reportMapViewed keys off
         * mapStoreProductNumber. So a map that is both a store map and getting-started is reported
         * here as map_deleted_store.
         */
        fun reportMapListMapDeleted(map: Map) {
            val mapType = when {
                map.isMapStoreMap -> "map_deleted_store"
                map.isGettingStartedMap -> "map_deleted_getting_started"
                else -> "map_deleted_custom"
            }
            val bundle = Bundle()
            bundle.putString("ml_map_deleted_type", mapType)
            (Analytics.Companion as IAnalytics).logEvent("ml_map_deleted", bundle)
        }

        fun reportMapViewChanged(followModeActive: Boolean, compassModeActive: Boolean) {
            // Compass mode takes precedence over follow mode: with both flags true,
            // view_mode_compass is logged, and with both false, view_mode_normal.
            val viewModeParam = if (compassModeActive) "view_mode_compass" else if (followModeActive) "view_mode_follow" else "view_mode_normal"
            val bundle = Bundle()
            bundle.putString("view_mode_param", viewModeParam)
            (Analytics.Companion as IAnalytics).logEvent("mv_view_mode_changed", bundle)
        }

        fun reportTrackToArea() {
            (Analytics.Companion as IAnalytics).logEvent("track_to_area")
        }

        fun reportMapStoreMapPinTappedInSearch() {
            (Analytics.Companion as IAnalytics).logEvent("ms_map_pin_tapped")
        }

        fun reportMapStoreDetailsOpenedFromPinInSearch() {
            (Analytics.Companion as IAnalytics).logEvent("ms_details_opened_from_pin")
        }

        fun reportMapStoreDetailsOpenedFromList() {
            (Analytics.Companion as IAnalytics).logEvent("ms_details_opened_from_list")
        }

        fun reportAccountDownloadMap() {
            (Analytics.Companion as IAnalytics).logEvent("account_download_map")
        }

        fun reportHelpOnlineHelp() {
            (Analytics.Companion as IAnalytics).logEvent("help_online_help")
        }

        fun reportHelpContactSupport() {
            (Analytics.Companion as IAnalytics).logEvent("help_contact_support")
        }

        fun reportHelpFollowTwitter() {
            (Analytics.Companion as IAnalytics).logEvent("help_follow_twitter")
        }

        fun reportHelpFollowInstagram() {
            (Analytics.Companion as IAnalytics).logEvent("help_follow_instagram")
        }

        fun reportHelpLikeFacebook() {
            (Analytics.Companion as IAnalytics).logEvent("help_like_facebook")
        }

        /**
         * The gps_tracks events carry no parameters, so they record only that the action happened,
         * not the values chosen.
         */
        fun reportGpsTracksHacc() {
            (Analytics.Companion as IAnalytics).logEvent("gps_tracks_hacc")
        }

        fun reportGpsTracksDistance() {
            (Analytics.Companion as IAnalytics).logEvent("gps_tracks_distance")
        }

        fun reportGpsTracksTime() {
            (Analytics.Companion as IAnalytics).logEvent("gps_tracks_time")
        }

        fun reportGpsTracksSuspicious() {
            (Analytics.Companion as IAnalytics).logEvent("gps_tracks_suspicious")
        }

        fun reportGpsTracksResetAll() {
            (Analytics.Companion as IAnalytics).logEvent("gps_tracks_reset_all")
        }

        /**
         * Only whether the icon is built in is reported, not which icon was chosen.
         */
        fun reportSymbologySymbolSelected(customIcon: PlacemarkIcon) {
            val symbolType = if (customIcon.isBuiltIn) "built_in" else "custom"
            val bundle = Bundle()
            bundle.putString("symbology_symbol_type", symbolType)
            (Analytics.Companion as IAnalytics).logEvent("symbology_symbol_selected", bundle)
        }

        /**
         * Sets a persistent user property rather than logging an event. PRO_FREE_TRIAL is reported
         * as "pro", the same as a paid PRO license, and every other license value becomes "free".
         */
        fun setLicenseUserProperty() {
            val licenseType: String = when (LicensingManager.licensing().license()) {
                License.PRO -> "pro"
                License.PLUS -> "plus"
                License.PRO_FREE_TRIAL -> "pro"
                else -> "free"
            }
            (Analytics.Companion as IAnalytics).setFirebaseUserProperty("license_type", licenseType)
        }

        /**
         * The mode property is always set to the literal "release", whatever the actual build
         * type.
         */
        fun setBuildModeUserProperty() {
            val buildMode: String = "release"
            (Analytics.Companion as IAnalytics).setFirebaseUserProperty("mode", buildMode)
        }
    }
}

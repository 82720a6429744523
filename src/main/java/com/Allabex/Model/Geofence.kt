/*
 * Stores geofences as ORMLite rows, each tied to a map, a single placemark, line or polygon, or a
 * placemark folder (layer), together with rules for alerting on entering and leaving. The
 * companion loads rows through DatabaseHelper, filters them by licence limits in licensedGeofences
 * and optionally by active state, trims them to a Counter budget and, when expanding, turns each
 * layer geofence into in-memory child geofences for the folder's placemarks, lines and polygons.
 * getAllGeofencesForMap then keeps only those that apply to one map. Approach rules are stored as
 * an integer bitmask converted to and from an EnumSet, and the remaining-count properties decide
 * whether more geofences may be added.
 */
package com.Allabex.Model

import android.content.Context
import android.util.Log
import com.Allabex.Analytics.AnalyticEvents
import com.Allabex.Api.Features.Generated.BinaryGeometry
import com.Allabex.Api.Features.Generated.Feature
import com.Allabex.Api.Features.Generated.GeometryType
import com.Allabex.Api.Features.Generated.Polygon
import com.Allabex.Api.Features.Generated.SegmentType
import com.Allabex.Api.Features.Generated.Vertex
import com.Allabex.Api.Features.Generated.VertexPath
import com.Allabex.AllabexMaps
import com.Allabex.Folders.FolderItem.EFolderItemType
import com.Allabex.Geofencing.Counter
import com.Allabex.Geofencing.GeofencingService
import com.Allabex.ImportExport.ImportExportConverter
import com.Allabex.Licensing.LicensingManager
import com.Allabex.Licensing.LicensingUtils
import com.Allabex.Location.MapGeometry
import com.Allabex.R
import com.Allabex.UI.MapArrayList
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.table.DatabaseTable
import java.util.Collections
import java.util.EnumSet
import java.util.UUID

@DatabaseTable
class Geofence() : BaseModel<UUID>() {

    /**
     * With generatedId on a UUID column, ORMLite fills the id when the row is created; the random
     * default also gives unsaved child geofences from getAllLayerGeofences a distinct id.
     */
    @JvmField
    @DatabaseField(columnName = GEOFENCES_ID_COLUMN_NAME, generatedId = true)
    var id: UUID = UUID.randomUUID()

    @DatabaseField(columnName = GEOFENCE_NAME_COLUMN_NAME)
    var name = ""

    @DatabaseField(columnName = GEOFENCE_ACTIVE_COLUMN_NAME)
    var active: Boolean = true
        private set

    /**
     * This is the state the listing code filters on; activeOnly in getAllGeofences compares
     * against Active.
     */
    @DatabaseField(columnName = GEOFENCE_ACTIVE_STATE_COLUMN_NAME)
    var activeState: EActiveState = EActiveState.Inactive
        set(value) {
            field = value
            // update() runs on every assignment, including the one made through setIsActive inside
            // the private constructor.
            update()
        }

    // Bitmask of EApproachType ordinals
    @DatabaseField(columnName = GEOFENCE_APPROACH_TYPE_COLUMN_NAME)
    var approachType = EApproachType.EEnteringGeofence.ordinal or EApproachType.ELeavingGeofence.ordinal

    /**
     * Read back in getRadiusString, where it is converted from meters into the user's default
     * distance unit.
     */
    @DatabaseField(columnName = GEOFENCE_PERIMETER_COLUMN_NAME)
    var perimeterDistanceMeters: Double = DEFAULT_GEOFENCE_RADIUS_IN_FEATURE_UNITS

    /**
     * Selects how featureId is resolved: a map id, a single feature id or a folder id, and which
     * licence limit applies in licensedGeofences.
     */
    @DatabaseField(columnName = GEOFENCE_MAP_FEATURE_TYPE_COLUMN_NAME)
    var featureType: EFolderItemType = EFolderItemType.eFolderItemPlacemark

    /**
     * EGlobally geofences bypass both the per-type licence counts and the per-map filter in
     * getAllGeofencesForMap.
     */
    @DatabaseField(columnName = GEOFENCE_RUN_CONTEXT_COLUMN_NAME)
    var runContext: ERunContext = ERunContext.EMapSpecific
        set(value) {
            field = value
            update()
        }

    /**
     * Null means no linked item; the private constructor only overwrites this and featureType when
     * an id is passed.
     */
    @DatabaseField(columnName = GEOFENCE_MAP_FEATURE_ID_COLUMN_NAME)
    var featureId: UUID? = null

    /**
     * Computed on each access, so a change to the default distance unit shows up the next time
     * getRadiusString runs.
     */
    val geofenceRadiusUnits: CustomUnit
        get() {
            return CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE)
        }

    /**
     * The flag values match the ordinals (Entering is 1 and ordinal 1, Leaving is 2 and ordinal
     * 2), and the bitmask helpers below combine ordinals.
     */
    enum class EApproachType(val flag: Int) {
        ENone(0),
        EEnteringGeofence(1 shl 0),
        ELeavingGeofence(1 shl 1)
    }

    enum class EActiveState {
        Inactive,
        Active
    }

    enum class ERunContext {
        EGlobally,
        EMapSpecific
    }

    /**
     * The row is removed through DatabaseHelper.
     */
    override fun delete() {
        DatabaseHelper.delete(this)
    }

    /**
     * Goes through the activeState setter, so update() runs as well.
     */
    fun setIsActive(isActive: Boolean) {
        activeState = if (isActive) EActiveState.Active else EActiveState.Inactive
    }

    /**
     * Only reached through createNewGeofence, which then stores the result, and through
     * getAllLayerGeofences, whose results are never stored.
     */
    private constructor(name: String,
                        approachFlags: EnumSet<EApproachType>,
                        perimeterDistanceMeters: Double,
                        featureId: UUID?,
                        featureType: EFolderItemType,
                        context: ERunContext) : this() {
        this.name = name
        runContext = context
        setIsActive(true)
        setApproachType(approachFlags)
        this.perimeterDistanceMeters = perimeterDistanceMeters
        if (featureId != null) {
            this.featureId = featureId
            this.featureType = featureType
        }
    }

    fun alertOnEnter(): Boolean {
        return isAlertOnEnter(approachType)
    }

    fun alertOnExit(): Boolean {
        return isAlertOnExit(approachType)
    }

    fun setApproachType(approachFlags: EnumSet<EApproachType>) {
        approachType = getApproachTypeOrdinalFromSet(approachFlags)
    }

    fun getApproachTypes(): EnumSet<EApproachType> {
        return getApproachTypeSetFromOrdinal(approachType)
    }

    /**
     * featureId is looked up as a map id here. Returns null when the map, its geometry or any of
     * the four corners is missing. Otherwise the corners are added in the order lower-left,
     * lower-right, upper-right, upper-left, so they run once around the map's bounding
     * quadrilateral as a single-ring polygon.
     */
    fun getPolygonForMap(): Feature? {
        val map = Map.getMapById(featureId)
        if (map != null) {
            val geo = MapGeometry.getInstance().getGeometryForMap(map)
            if (geo != null) {
                val points = ArrayList<Vertex>()
                val lowerLeft = geo.lowerLeft
                val lowerRight = geo.lowerRight
                val upperLeft = geo.upperLeft
                val upperRight = geo.upperRight
                if (lowerLeft != null && lowerRight != null && upperRight != null && upperLeft != null) {
                    points.add(ImportExportConverter.LocationToVertex(lowerLeft))
                    points.add(ImportExportConverter.LocationToVertex(lowerRight))
                    points.add(ImportExportConverter.LocationToVertex(upperRight))
                    points.add(ImportExportConverter.LocationToVertex(upperLeft))

                    val vertexPath = VertexPath(points)
                    val paths = ArrayList<VertexPath>()
                    paths.add(vertexPath)
                    // The ring count passed here is paths.size, which is 1.
                    val polygon = Polygon(0.0, paths.size, paths)
                    // The polygon is handed to the Feature in BinaryGeometry's compressed form
                    // rather than as the vertex list.
                    val compressedPolygon = BinaryGeometry.create().getPolygonBinaryGeometry(polygon)
                    // The Feature carries the map id as its id and the map title as its title, so
                    // callers can tie it back to this geofence's map.
                    return Feature(featureId.toString(), map.title, "", null, ArrayList(),
                            ArrayList(), null, 1f,
                            null, null, false, compressedPolygon, SegmentType.PATH, 0f, GeometryType.POLYGON)
                }
            }
        }
        return null
    }


    /**
     * Expands a layer geofence into one unsaved geofence per placemark, line or polygon directly
     * inside its folder, copying the approach flags, perimeter and run context. Returns an empty
     * list for non-folder geofences or a missing folder. Each child built takes one unit from the
     * shared counter, so later expansions see less room.
     */
    internal fun getAllLayerGeofences(counter: Counter): List<Geofence> {
        Log.d(TAG, "getAllLayerGeofences for geofence ${this.name}")
        val newGeofences = ArrayList<Geofence>()
        if (featureType == EFolderItemType.eFolderItemPlacemarkFolder) {
            val folder = PlacemarkFolder.getLayerById(featureId)
            if (folder != null) {
                // A null remaining count takes the else branch and fetches every child.
                val count = counter.remaining
                val childItems: MutableList<FolderChild>
                if (count != null) {
                    // One extra child is fetched to detect that the limit is exceeded
                    childItems = FolderChild.getNChildItemsForFolder(folder.folderId, count + 1L) as MutableList<FolderChild>?
                            ?: FolderChild.getChildItemsForFolder(folder.folderId)
                } else {
                    childItems = FolderChild.getChildItemsForFolder(folder.folderId)
                }
                // Only one item is dropped, which matches the single extra child fetched above.
                // For example, with remaining 3 the query asks for 4. If 4 come back, the count is
                // flagged as exceeded and the fourth is removed.
                if (!counter.hasNRemaining(childItems.size)) {
                    counter.flagCountExceeded()
                    childItems.removeAt(childItems.size-1)
                }

                // Children of other types, such as subfolders, are skipped and do not take from
                // the counter.
                for (child in childItems) {
                    var childGeometryFeature: GeometryFeature? = null
                    if (child.type == EFolderItemType.eFolderItemPlacemark) {
                        val childPoint = Placemark.getPlacemarkForId(child.childItemId)
                        childGeometryFeature = childPoint
                    } else if (child.type == EFolderItemType.eFolderItemPolygon || child.type == EFolderItemType.eFolderItemLine) {
                        val childGeometry = MapFeatureGeometry.getForId(child.childItemId)
                        childGeometryFeature = childGeometry
                    }
                    if (childGeometryFeature != null) {
                        // The localized template is filled with the child's title to name the
                        // derived geofence.
                        val nameFormat = AllabexMaps.getAppContext().getString(R.string.geofence_name_template)
                        val geofenceName = String.format(nameFormat, childGeometryFeature.title)
                        newGeofences.add(Geofence(geofenceName,
                                getApproachTypes(),
                                perimeterDistanceMeters,
                                childGeometryFeature.geometryFeatureId,
                                child.type,
                                runContext))
                        counter.decrease(1)
                    }
                }
            }
        }
        return newGeofences
    }

    /**
     * Types that can report the geofence linked to them, or null when there is none.
     */
    interface GeofenceFeature {
        val geofence: Geofence?
    }

    companion object {

        const val TAG = "Geofence"

        const val GEOFENCES_ID_COLUMN_NAME = "GeofenceId"
        const val GEOFENCE_ID = "GEOFENCE_ID"
        const val GEOFENCE_NAME_COLUMN_NAME = "name"
        const val GEOFENCE_ACTIVE_COLUMN_NAME = "active"
        const val GEOFENCE_ACTIVE_STATE_COLUMN_NAME = "activeState"
        const val GEOFENCE_APPROACH_TYPE_COLUMN_NAME = "approachType"
        const val GEOFENCE_PERIMETER_COLUMN_NAME = "perimeterMeters"
        const val GEOFENCE_MAP_FEATURE_ID_COLUMN_NAME = "featureId"
        const val GEOFENCE_MAP_FEATURE_TYPE_COLUMN_NAME = "featureType"
        const val GEOFENCE_RUN_CONTEXT_COLUMN_NAME = "runContext"

        const val GEOFENCING_USAGE_EVENT_CATEGORY = "Geofence Usage"


        /**
         * Counted in the default distance unit by perimeterRadiusMetersForNonFeature, which
         * converts it to meters.
         */
        private const val DEFAULT_GEOFENCE_RADIUS_IN_FEATURE_UNITS = 10.0
        /**
         * Marks the licence limits returned by LicensingManager as unbounded; the remaining-count
         * properties turn it into null.
         */
        private const val UNLIMITED = -1

        /**
         * Builds the geofence through the private constructor and returns whatever
         * DatabaseHelper.create hands back, which callers should use from then on.
         */
        fun createNewGeofence(name: String,
                              approachFlags: EnumSet<EApproachType>,
                              perimeterDistanceMeters: Double,
                              featureId: UUID?,
                              featureType: EFolderItemType,
                              runContext: ERunContext): Geofence {
            val ret = Geofence(name, approachFlags, perimeterDistanceMeters, featureId, featureType, runContext)
            return DatabaseHelper.create(ret)
        }

        /**
         * Pipeline: choose the licensed rows or all rows, keep only Active ones if asked, fit them
         * to the counter, then, if expand is set, append the expanded children of the kept layer
         * geofences. Parents therefore come before their children in the result, and both draw on
         * the same counter.
         */
        private fun getAllGeofences(
                activeOnly: Boolean,
                licensedOnly: Boolean = true,
                expand: Boolean = false,
                counter: Counter = Counter(null)
        ): ArrayList<Geofence> {
            Log.d(TAG, "getAllGeofences() called with: activeOnly = $activeOnly licensedOnly = $licensedOnly, expand = $expand, remaining = $counter")
            val licensedGeofences: ArrayList<Geofence>

            val allGeofences = ArrayList<Geofence>()

            // Runs on the list after trimming, so a layer geofence cut by the limit is never
            // expanded.
            val addAllLayerGeofence = { geofences: List<Geofence> ->
                if (expand) {
                    for (geofence in geofences) {
                        if (geofence.featureType == EFolderItemType.eFolderItemPlacemarkFolder) {
                            allGeofences.addAll(geofence.getAllLayerGeofences(counter))
                        }
                    }
                }
                Unit
            }

            // This mutates the list passed in. With 5 geofences and remaining 3, the excess is 5 −
            // 3 = 2, subList(3, 5) is cleared, leaving 3, and the counter is decreased by 3 and
            // flagged.
            val addAllGeofences = { geofences: ArrayList<Geofence> ->
                if (!geofences.isEmpty()) {
                    if (counter.hasNRemaining(geofences.size)) {
                        allGeofences.addAll(geofences)
                        counter.decrease(geofences.size)
                    } else {
                        // Drop the geofences that exceed the remaining count
                        val remaining = geofences.size - (counter.remaining ?: 0)
                        geofences.subList(geofences.size - remaining, geofences.size).clear()
                        counter.decrease(geofences.size)
                        counter.flagCountExceeded()
                    }
                    // Expansion happens after the parents have consumed their share of the
                    // counter, so the children only get what is left.
                    addAllLayerGeofence(geofences)
                }
            }


            if (licensedOnly) {
                // Refers to the companion's licensedGeofences property, not to the local val of
                // the same name.
                licensedGeofences = this.licensedGeofences
            } else {
                // A null result from DatabaseHelper becomes an empty list, so the steps below
                // always have a list.
                licensedGeofences = ((DatabaseHelper.getAll(Geofence::class.java) as ArrayList<Geofence>?) ?: ArrayList())
            }

            if (!activeOnly) {
                addAllGeofences(licensedGeofences)
            } else {
                val activeGeofences = ArrayList<Geofence>()
                for (geofence in licensedGeofences) {
                    if (geofence.activeState == EActiveState.Active) {
                        activeGeofences.add(geofence)
                    }
                }
                addAllGeofences(activeGeofences)
            }
            return allGeofences
        }

        /**
         * Licence gate over every stored row. Global geofences are kept whenever global geofences
         * are allowed, whatever their type. Map-specific ones are counted per group, and only the
         * first N of each group in query order are kept. For example, with an individual limit of
         * 2 and three placemark geofences, the third is dropped. Inactive rows still use up the
         * quota, because active state is not checked here.
         */
        private val licensedGeofences: ArrayList<Geofence>
            get() {
                val geofences = ArrayList<Geofence>()

                val allGeofences = DatabaseHelper.getAll(Geofence::class.java)
                if (allGeofences != null) {
                    var featureGeofenceCount = 0
                    var layerGeofenceCount = 0
                    for (geofence in allGeofences) {
                        if (geofence.runContext == ERunContext.EGlobally) {
                            if (LicensingManager.getAllowGlobalGeofences()) {
                                geofences.add(geofence)
                            }
                        } else {
                            when (geofence.featureType) {
                                EFolderItemType.eFolderItemMap -> {
                                    if (LicensingManager.getAllowMapGeofences()) {
                                        geofences.add(geofence)
                                    }
                                }
                                EFolderItemType.eFolderItemPlacemark, EFolderItemType.eFolderItemLine, EFolderItemType.eFolderItemPolygon -> {
                                    val geofenceLimit = LicensingManager.getMaxIndividualGeofenceCount()
                                    if (geofenceLimit == UNLIMITED || featureGeofenceCount < geofenceLimit) {
                                        geofences.add(geofence)
                                        featureGeofenceCount++
                                    }
                                }
                                EFolderItemType.eFolderItemPlacemarkFolder -> {
                                    val geofenceLimit = LicensingManager.getMaxLayerGeofenceCount()
                                    if (geofenceLimit == UNLIMITED || layerGeofenceCount < geofenceLimit) {
                                        geofences.add(geofence)
                                        layerGeofenceCount++
                                    }
                                }
                                else -> {}
                            }
                        }


                    }
                }

                return geofences
            }

        /**
         * Counts every folder-type row, whatever its run context or active state;
         * numLayerGeofencesRemaining relies on this.
         */
        private val allLayerGeofences: ArrayList<Geofence>
            get() {
                val layerGeofences = ArrayList<Geofence>()
                val geofences = DatabaseHelper.getForFieldEq(Geofence::class.java,
                        GEOFENCE_MAP_FEATURE_TYPE_COLUMN_NAME, EFolderItemType.eFolderItemPlacemarkFolder)
                if (geofences != null) {
                    layerGeofences.addAll(geofences)
                }
                return layerGeofences
            }

        /**
         * Uses an ORMLite QueryBuilder with OR clauses for the three single-feature types. Returns
         * an empty list when there is no current app instance, which makes
         * numFeatureGeofencesRemaining report the full limit.
         */
        private val allFeatureGeofences: ArrayList<Geofence>
            get() {
                val featureGeofences = ArrayList<Geofence>()
                val instance = AllabexMaps.getCurrentInstance()
                if (instance != null) {
                    val qb = instance.getDBHelper().getDao(Geofence::class.java).queryBuilder() as QueryBuilder<Geofence, UUID>
                    qb.where().eq(GEOFENCE_MAP_FEATURE_TYPE_COLUMN_NAME, EFolderItemType.eFolderItemPlacemark).or().
                            eq(GEOFENCE_MAP_FEATURE_TYPE_COLUMN_NAME, EFolderItemType.eFolderItemLine).or().
                            eq(GEOFENCE_MAP_FEATURE_TYPE_COLUMN_NAME, EFolderItemType.eFolderItemPolygon)
                    val geofences = qb.query() as? List<Geofence>
                    if (geofences != null) {
                        featureGeofences.addAll(geofences)
                    }
                }
                return featureGeofences
            }

        @JvmOverloads
        fun getAllGeofencesForMap(map: Map?,
                                  activeOnly: Boolean = true,
                                  licensedOnly: Boolean = true,
                                  expand: Boolean = false,
                                  limit: Counter = Counter(null)): ArrayList<Geofence> {
            val allMaps = MapArrayList()
            if (map != null) {
                // The MapArrayList built from the given map is what feature maps are compared
                // against below; it stays empty when map is null.
                allMaps.initializeFromMap(map)
            }

            val rawGeofences = getAllGeofences(activeOnly, licensedOnly, expand, limit)
            val geofences = ArrayList<Geofence>()

            for (geofence in rawGeofences) {
                // Map geofences and global geofences are kept without checking which map they
                // belong to.
                if (geofence.featureType == EFolderItemType.eFolderItemMap || geofence.runContext == ERunContext.EGlobally) {
                    geofences.add(geofence)
                } else {
                    if (map != null) {
                        val id = geofence.featureId
                        if (id != null) {
                            val maps = GeometryFeature.getMapsForFeatureId(id)
                            // A feature geofence is kept when at least one map that holds its
                            // feature is also in allMaps. With a null map, only map and global
                            // geofences survive.
                            if (!Collections.disjoint(maps, allMaps)) {
                                geofences.add(geofence)
                            }
                        }
                    }
                }
            }
            return geofences
        }

        /**
         * Does nothing when no row has this id.
         */
        fun setGeofenceActive(id: UUID, active: Boolean) {
            val geofence = DatabaseHelper.getForId(Geofence::class.java, id)
            if (geofence != null) {
                geofence.setIsActive(active)
            }
        }

        fun getGeofenceForId(id: UUID): Geofence? {
            return DatabaseHelper.getForId(Geofence::class.java, id)
        }

        /**
         * getAllGeofences(false) keeps licensedOnly at true, so geofences outside the licence
         * limits keep their current state.
         */
        fun setAllGeofencesActiveState(active: Boolean) {
            val geofences = getAllGeofences(false)
            for (geofence in geofences) {
                geofence.setIsActive(active)
            }
        }

        /**
         * Fills the localized message with the licensed layer geofence limit and shows the
         * pro-only alert, reporting an analytics event if the user taps learn more.
         */
        fun showLayerGeofencesProMessage(context: Context) {
            val nameFormat = context.getString(R.string.layer_geofences_limit_message)
            val numLayerGeofences = LicensingManager.getMaxLayerGeofenceCount()
            val geofenceName = String.format(nameFormat, numLayerGeofences)

            LicensingUtils.showProOnlyAlertWithMessage(geofenceName, context, LicensingUtils.ProLearnMoreAnalyticCallback {
                AnalyticEvents.reportLayerGeofencesLearnMore()
            })
        }

        /**
         * Same pattern as the layer message, using the individual feature limit.
         */
        fun showFeatureGeofencesProMessage(context: Context) {
            val nameFormat = context.getString(R.string.geofences_limit_message)
            val numFeatureGeofences = LicensingManager.getMaxIndividualGeofenceCount()
            val geofenceName = String.format(nameFormat, numFeatureGeofences)

            LicensingUtils.showProOnlyAlertWithMessage(geofenceName, context, LicensingUtils.ProLearnMoreAnalyticCallback {
                AnalyticEvents.reportLayerGeofencesLearnMore()
            })
        }

        /**
         * Removes every geofence whose featureId is in the list, so it can be called after the
         * linked features are deleted.
         */
        fun deleteForFeatureIds(geometryFeatureIds: List<UUID>) {
            DatabaseHelper.deleteForForeignIds(Geofence::class.java, GEOFENCE_MAP_FEATURE_ID_COLUMN_NAME, geometryFeatureIds)
        }

        /**
         * Converts the 10-unit default radius from the current default distance unit into meters.
         */
        val perimeterRadiusMetersForNonFeature: Double
            get() {
                val radiusGeofenceUnit = CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE)
                return radiusGeofenceUnit.convertToMeters(DEFAULT_GEOFENCE_RADIUS_IN_FEATURE_UNITS)
            }

        /**
         * Resolves each id to its FolderChild entry, keeping the order of the input list.
         */
        private fun uuidListToFolderChildList(uuidList: List<UUID>): ArrayList<FolderChild> {
            val returnList = ArrayList<FolderChild>()
            for (id in uuidList) {
                returnList.add(FolderChild.getFolderChildForItem(id))
            }
            return returnList
        }

        fun updateLayerLinkage(myMap: Map?, linkedLayerIds: List<UUID>) {
            updateLayerLinksForChildren(myMap, uuidListToFolderChildList(linkedLayerIds))
        }

        /**
         * Walks the folder tree depth-first through placemark-folder children. Each call level
         * tracks its own flag, so any level that finds a map-specific geofence on one of its
         * folders triggers its own GeofencingService.updateGeofenceList call. The map argument is
         * only passed down the recursion.
         */
        private fun updateLayerLinksForChildren(myMap: Map?, children: List<FolderChild>) {
            var didChangeActiveLayerGeofence = false
            for (child in children) {
                val layerGeofence = findGeofenceForId(child.childItemId)
                if (layerGeofence != null && layerGeofence.runContext == ERunContext.EMapSpecific) {
                    didChangeActiveLayerGeofence = true
                }
                val subFolders = FolderChild.getChildrenForFolderOfType(child.childItemId,
                        EFolderItemType.eFolderItemPlacemarkFolder)
                if (subFolders != null) {
                    updateLayerLinksForChildren(myMap, subFolders)
                }
            }
            if (didChangeActiveLayerGeofence) {
                GeofencingService.updateGeofenceList()
            }
        }

        /**
         * Kotlin's infix and binds tighter than ==, so this reads (approachType and 1) == 1. For
         * example, 3 gives true and 2 gives false.
         */
        fun isAlertOnEnter(approachType: Int): Boolean {
            return approachType and EApproachType.EEnteringGeofence.ordinal == EApproachType.EEnteringGeofence.ordinal
        }

        /**
         * For example, approachType 3 and 2 = 2, so 3 gives true, while 1 and 2 = 0, so 1 gives
         * false.
         */
        fun isAlertOnExit(approachType: Int): Boolean {
            return approachType and EApproachType.ELeavingGeofence.ordinal == EApproachType.ELeavingGeofence.ordinal
        }

        /**
         * An empty set, or one holding only ENone, gives 0. A set with both flags gives 1 or 2 =
         * 3.
         */
        fun getApproachTypeOrdinalFromSet(approachFlags: EnumSet<EApproachType>): Int {
            var ret = EApproachType.ENone.ordinal
            if (approachFlags.contains(EApproachType.EEnteringGeofence)) {
                ret = ret or EApproachType.EEnteringGeofence.ordinal
            }

            if (approachFlags.contains(EApproachType.ELeavingGeofence)) {
                ret = ret or EApproachType.ELeavingGeofence.ordinal
            }
            return ret
        }

        /**
         * Inverse of getApproachTypeOrdinalFromSet, so 3 yields {EEnteringGeofence,
         * ELeavingGeofence}. ENone is never added.
         */
        fun getApproachTypeSetFromOrdinal(approachType: Int): EnumSet<EApproachType> {
            val ret = EnumSet.noneOf(EApproachType::class.java)
            if (isAlertOnEnter(approachType)) {
                ret.add(EApproachType.EEnteringGeofence)
            }

            if (isAlertOnExit(approachType)) {
                ret.add(EApproachType.ELeavingGeofence)
            }
            return ret
        }

        fun findGeofenceForFeature(feature: GeometryFeature): Geofence? {
            return findGeofenceForId(feature.geometryFeatureId)
        }

        fun findGeofenceForMap(map: Map): Geofence? {
            return findGeofenceForId(map.mapId)
        }

        fun findGeofenceForLayer(layer: PlacemarkFolder): Geofence? {
            return findGeofenceForId(layer.folderId)
        }

        /**
         * When several geofences share the same featureId, the first row returned wins; a null id
         * is passed straight to the query.
         */
        private fun findGeofenceForId(id: UUID?): Geofence? {
            val geofences = DatabaseHelper.getForFieldEq(Geofence::class.java, GEOFENCE_MAP_FEATURE_ID_COLUMN_NAME, id)
                    ?: ArrayList()
            if (geofences.size > 0) {
                return geofences[0]
            } else {
                return null
            }
        }

        /**
         * A null remaining count means unlimited.
         */
        fun canAddGeofence(): Boolean {
            val remaining = numFeatureGeofencesRemaining
            return remaining == null || remaining > 0
        }

        fun canAddLayerGeofence(): Boolean {
            val remaining = numLayerGeofencesRemaining
            return remaining == null || remaining > 0
        }

        /**
         * The result can be negative when more layer geofences exist than the current limit
         * allows; for example, limit 2 with 3 existing gives −1, which canAddLayerGeofence treats
         * as full.
         */
        val numLayerGeofencesRemaining: Int?
            get() {
                val existing = allLayerGeofences.size
                val limit = LicensingManager.getMaxLayerGeofenceCount()

                if (limit == UNLIMITED) {
                    return null
                }

                return limit - existing
            }

        /**
         * Counts single-feature geofences of any run context or state. For example, a limit of 5
         * with 3 existing leaves 2.
         */
        val numFeatureGeofencesRemaining: Int?
            get() {
                val existing = allFeatureGeofences.size
                val limit = LicensingManager.getMaxIndividualGeofenceCount()

                if (limit == UNLIMITED) {
                    return null
                }
                return limit - existing
            }


    }

    /**
     * Any other combination, including no flags set, falls through to the exit-only text.
     */
    fun getApproachString(): String {
        if (alertOnEnter() && alertOnExit()) {
            return AllabexMaps.getAppContext().getString(R.string.notify_on_enter_and_exit)
        } else if (alertOnEnter()) {
            return AllabexMaps.getAppContext().getString(R.string.notify_on_enter)
        }

        return AllabexMaps.getAppContext().getString(R.string.notify_on_exit)
    }

    /**
     * Converts the stored meters into the default distance unit, formats the number with the
     * two-digit pattern, then fills the radius template with that number and the unit's display
     * name.
     */
    fun getRadiusString(): String {
        val radiusUnit = geofenceRadiusUnits
        val radiusValue = radiusUnit.convertFromMeters(perimeterDistanceMeters)
        val context = AllabexMaps.getAppContext()
        val decimalFormatString = context.getString(R.string.two_digit_value)
        val distanceString = String.format(decimalFormatString, radiusValue)
        val radiusFormat = context.getString(R.string.radius_in_units_template)
        return String.format(radiusFormat, distanceString, radiusUnit.displayName)
    }

    /**
     * The when covers both ERunContext values, so adding a value will require a new branch here.
     */
    fun getRunContextString(): String {
        val context = AllabexMaps.getAppContext()
        return when (runContext) {
            ERunContext.EGlobally -> {
                context.getString(R.string.always_monitor_geofence)
            }
            ERunContext.EMapSpecific -> {
                context.getString(R.string.monitor_on_maps)
            }
        }
    }
}

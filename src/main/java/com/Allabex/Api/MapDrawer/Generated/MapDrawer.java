package com.Allabex.Api.MapDrawer.Generated;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.Features.Generated.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Java face of a native map drawer. Obtain instances through create(); every operation is carried
 * out by the native object that CppProxy references.
 */
public abstract class MapDrawer {
    /**
     * Creates a new MapDrawer object.
     *
     * @return The new MapDrawer instance.
     */
    public static native MapDrawer create(MapDrawerCallback callback);

    /**
     * Adds or replaces the feature to be drawn. If a feature with
     * the same ID already exists, we will replace the current feature info.
     *
     * @param feature The feature to add.
     * @return Whether the feature was successfully added.
     */
    public abstract MapDrawerError addOrUpdateFeature(Feature feature);

    /**
     * Removes the given feature from the drawing pipeline.
     * This does not perform any deletion from the database, rather it removes the display of
     * the feature from the map view.
     *
     * @param feature The feature to remove
     * @return Whether the feature was successfully removed.
     */
    public abstract MapDrawerError removeFeature(Feature feature);

    /**
     * Removes the specified feature from the drawing pipeline.
     * This does not perform any deletion from the database, rather it removes the display of
     * the feature from the map view.
     *
     * @param featureId The ID of the feature to remove.
     * @return Whether the feature was successfully removed.
     */
    public abstract MapDrawerError removeFeatureById(String featureId);

    /**
     * Removes all features associated with the given MapDrawer.
     *
     * @return Whether the features were successfully removed.
     */
    public abstract MapDrawerError removeAllFeatures();

    /**
     * Sets the transformation matrix from map to vector coordinates, as a standard affine transform matrix.
     *
     * @param matrix affine transformation matrix
     */
    public abstract MapDrawerError setMatrix(ArrayList<Float> matrix);

    /**
     * Renders Features and overlays (i.e., areas and lines) to map view canvas.
     *
     * @param width Width of map view canvas.
     * @param height Height of map view canvas.
     * @return A possible error message.
     */
    public abstract MapDrawerError render(float width, float height);

    /**
     * Determines what area/line (if any) the given point is on.
     * @param pos Point whose location should be determined.
     * @param touchRadius Radius around the point that should be used to determine a hit.
     * @return  Returns a list of all the features that intersect the given point. Each
      *         item in the list consists of the feature's unique ID, the order of the feature on the
      *         map, the distance from the given point to the feature, and the closest point
      *         on the feature nearest the given point.
     */
    public abstract ArrayList<MapDrawerHitTestData> hitTest(MapDrawerPoint pos, float touchRadius);

    /**
     * Selects a feature on a position.
     * @param featureId Feature's id.
     * @param touchPoint Point where the feature should be selected.
     * @return Error value.
     */
    public abstract MapDrawerError select(String featureId, MapDrawerPoint touchPoint);

    /**
     * Deselects all selected features.
     * @return Error value.
     */
    public abstract MapDrawerError deselectAll();

    /**
     * Converts a point in view coordinates to map coordinates.
     * @param viewPoint The point in view coordinates.
     * @return The point in map coordinates.
     */
    public abstract MapDrawerPoint viewToMap(MapDrawerPoint viewPoint);

    /**
     * Converts a point in map coordinates to view coordinates.
     * @param mapPoint The point in map coordinates.
     * @return The point in view coordinates.
     */
    public abstract MapDrawerPoint mapToView(MapDrawerPoint mapPoint);

    /**
     * Gets a point on the map view in screen coordinates where the popup should be placed.
     *
     * @param featureId The ID of the feature that has the popup.
     * @return Point on the map where the popup should be displayed.
     */
    public abstract MapDrawerPoint getPopupOnMap(String featureId);

    /**
     * Gets a map containing values for each feature indicating if a
     * popup should be displayed for the associated feature.
     * @return Map of features and their corresponding popup visibility.
     */
    public abstract HashMap<String, Boolean> getPopupVisibility();

    /**
     * Notifies that features are going to be added/removed in batch.
     *
     * @return Error value.
     */
    public abstract MapDrawerError beginBatch();

    /**
     * Notifies that features added/removed in batch are now complete.
     *
     * @return Error value.
     */
    public abstract MapDrawerError commitBatch();

    /**
     * Sets the color to use when rendering selected features.
     * @param color Selected color to be used.
     */
    public abstract void setSelectionColor(Color color);

    /**
     * Sets the width to use when rendering selected features.
     * @param width Selected width to be used.
     */
    public abstract void setSelectionWidth(float width);

    /**
     * Holds the native drawer's handle and forwards every call to a private native method with
     * that handle as the first argument.
     */
    static final class CppProxy extends MapDrawer
    {
        /**
         * Final and never cleared. destroy() leaves this value in place and the forwarding methods
         * do not consult destroyed, so calls made after destroy() still pass this same handle to
         * native code.
         */
        private final long nativeRef;
        /**
         * Set once, by the first destroy(); it keeps nativeDestroy from running a second time.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Zero is the null handle, so rejecting it means every forwarding call receives a non-zero
         * reference. Instances are built from native code, not from Java.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        /**
         * Explicit release. finalize() calls this too, so the native object is also released when
         * a proxy is collected without it.
         */
        public final void destroy()
        {
            // getAndSet is atomic, so if destroy() runs twice or overlaps finalize() on the
            // finalizer thread, only the caller that sees false calls nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Fallback for proxies that were never destroyed explicitly; after an explicit destroy()
         * the flag turns this into a no-op.
         */
        @Override
        protected final void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public final MapDrawerError addOrUpdateFeature(Feature feature)
        {
            // The error comes straight from native code; NONE means the add or replace took
            // effect.
            return native_addOrUpdateFeature(this.nativeRef, feature);
        }
        private native MapDrawerError native_addOrUpdateFeature(long _nativeRef, Feature feature);

        @Override
        public final MapDrawerError removeFeature(Feature feature)
        {
            return native_removeFeature(this.nativeRef, feature);
        }
        private native MapDrawerError native_removeFeature(long _nativeRef, Feature feature);

        @Override
        public final MapDrawerError removeFeatureById(String featureId)
        {
            return native_removeFeatureById(this.nativeRef, featureId);
        }
        private native MapDrawerError native_removeFeatureById(long _nativeRef, String featureId);

        @Override
        public final MapDrawerError removeAllFeatures()
        {
            return native_removeAllFeatures(this.nativeRef);
        }
        private native MapDrawerError native_removeAllFeatures(long _nativeRef);

        @Override
        public final MapDrawerError setMatrix(ArrayList<Float> matrix)
        {
            // The list is handed over as is, and its length and element order are interpreted only
            // by the native side.
            return native_setMatrix(this.nativeRef, matrix);
        }
        private native MapDrawerError native_setMatrix(long _nativeRef, ArrayList<Float> matrix);

        @Override
        public final MapDrawerError render(float width, float height)
        {
            // The canvas size is passed on every render and is not stored on the Java side.
            return native_render(this.nativeRef, width, height);
        }
        private native MapDrawerError native_render(long _nativeRef, float width, float height);

        @Override
        public final ArrayList<MapDrawerHitTestData> hitTest(MapDrawerPoint pos, float touchRadius)
        {
            // The native list is returned unchanged, with no null or empty handling here.
            return native_hitTest(this.nativeRef, pos, touchRadius);
        }
        private native ArrayList<MapDrawerHitTestData> native_hitTest(long _nativeRef, MapDrawerPoint pos, float touchRadius);

        @Override
        public final MapDrawerError select(String featureId, MapDrawerPoint touchPoint)
        {
            return native_select(this.nativeRef, featureId, touchPoint);
        }
        private native MapDrawerError native_select(long _nativeRef, String featureId, MapDrawerPoint touchPoint);

        @Override
        public final MapDrawerError deselectAll()
        {
            return native_deselectAll(this.nativeRef);
        }
        private native MapDrawerError native_deselectAll(long _nativeRef);

        @Override
        public final MapDrawerPoint viewToMap(MapDrawerPoint viewPoint)
        {
            return native_viewToMap(this.nativeRef, viewPoint);
        }
        private native MapDrawerPoint native_viewToMap(long _nativeRef, MapDrawerPoint viewPoint);

        @Override
        public final MapDrawerPoint mapToView(MapDrawerPoint mapPoint)
        {
            return native_mapToView(this.nativeRef, mapPoint);
        }
        private native MapDrawerPoint native_mapToView(long _nativeRef, MapDrawerPoint mapPoint);

        @Override
        public final MapDrawerPoint getPopupOnMap(String featureId)
        {
            return native_getPopupOnMap(this.nativeRef, featureId);
        }
        private native MapDrawerPoint native_getPopupOnMap(long _nativeRef, String featureId);

        @Override
        public final HashMap<String, Boolean> getPopupVisibility()
        {
            return native_getPopupVisibility(this.nativeRef);
        }
        private native HashMap<String, Boolean> native_getPopupVisibility(long _nativeRef);

        @Override
        public final MapDrawerError beginBatch()
        {
            // beginBatch and commitBatch are separate native calls, and this class keeps no batch
            // state, so pairing them is up to the caller.
            return native_beginBatch(this.nativeRef);
        }
        private native MapDrawerError native_beginBatch(long _nativeRef);

        @Override
        public final MapDrawerError commitBatch()
        {
            return native_commitBatch(this.nativeRef);
        }
        private native MapDrawerError native_commitBatch(long _nativeRef);

        @Override
        public final void setSelectionColor(Color color)
        {
            // This setter returns no MapDrawerError.
            native_setSelectionColor(this.nativeRef, color);
        }
        private native void native_setSelectionColor(long _nativeRef, Color color);

        @Override
        public final void setSelectionWidth(float width)
        {
            native_setSelectionWidth(this.nativeRef, width);
        }
        private native void native_setSelectionWidth(long _nativeRef, float width);
    }
}

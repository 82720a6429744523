/*
 * Wraps a native geometry feature. Four setters each hand a Feature to a different native entry
 * point, named for point, line component, polygon component and track, and the getters read back
 * the Feature, its GeometryType, its SegmentType and a DAggregatedMixed cursor over its parts.
 * CppProxy keeps only the native handle and a destroyed flag, so all feature state lives in the
 * native object and every getter asks it afresh. create is a static native factory.
 */
package com.Allabex.ImportExport.Generated;

import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.GeometryType;
import com.Allabex.Api.Features.Generated.SegmentType;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DGeometryFeature {
    public abstract void setPointFeature(Feature feature);

    public abstract void setLineComponentFeature(Feature feature);

    public abstract void setPolygonComponentFeature(Feature feature);

    public abstract void setTrack(Feature feature);

    public abstract Feature getFeature();

    public abstract GeometryType getGeometryType();

    public abstract SegmentType getSegmentType();

    public abstract DAggregatedMixed getAggregatedMixed();

    public static native DGeometryFeature create();

    static final class CppProxy extends DGeometryFeature
    {
        /**
         * Handle of the native feature; non-zero for every constructed proxy.
         */
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused with a RuntimeException, so no method forwards zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet makes nativeDestroy run at most once, whether destroy is called directly,
            // from another thread or from finalize.
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Releases the native feature when the proxy is collected without an explicit destroy.
            destroy();
            super.finalize();
        }

        @Override
        public void setPointFeature(Feature feature)
        {
            // The Feature is passed to native code as a Java object; the proxy keeps no reference
            // to it.
            native_setPointFeature(this.nativeRef, feature);
        }
        private native void native_setPointFeature(long _nativeRef, Feature feature);

        @Override
        public void setLineComponentFeature(Feature feature)
        {
            native_setLineComponentFeature(this.nativeRef, feature);
        }
        private native void native_setLineComponentFeature(long _nativeRef, Feature feature);

        @Override
        public void setPolygonComponentFeature(Feature feature)
        {
            native_setPolygonComponentFeature(this.nativeRef, feature);
        }
        private native void native_setPolygonComponentFeature(long _nativeRef, Feature feature);

        @Override
        public void setTrack(Feature feature)
        {
            native_setTrack(this.nativeRef, feature);
        }
        private native void native_setTrack(long _nativeRef, Feature feature);

        @Override
        public Feature getFeature()
        {
            // Returns whatever Feature the native object currently holds; nothing is cached on the
            // Java side.
            return native_getFeature(this.nativeRef);
        }
        private native Feature native_getFeature(long _nativeRef);

        @Override
        public GeometryType getGeometryType()
        {
            return native_getGeometryType(this.nativeRef);
        }
        private native GeometryType native_getGeometryType(long _nativeRef);

        @Override
        public SegmentType getSegmentType()
        {
            return native_getSegmentType(this.nativeRef);
        }
        private native SegmentType native_getSegmentType(long _nativeRef);

        @Override
        public DAggregatedMixed getAggregatedMixed()
        {
            // The returned cursor is a separate Java object; destroy here frees only this
            // feature's handle and does not call destroy on the cursor.
            return native_getAggregatedMixed(this.nativeRef);
        }
        private native DAggregatedMixed native_getAggregatedMixed(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}

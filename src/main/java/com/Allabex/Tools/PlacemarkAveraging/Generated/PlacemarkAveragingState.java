/*
 * Immutable snapshot returned by the native averager: completion percentage, quality, standard
 * error, averaged vertex and fix count, exposed through getters and a debug string.
 */
package com.Allabex.Tools.PlacemarkAveraging.Generated;

import com.Allabex.Api.Features.Generated.Vertex;

/**
 * The fields are package-private as well as exposed by getters, so code in this package can read
 * them directly.
 */
public final class PlacemarkAveragingState {
    /*package*/ final float mPercentComplete;
    /*package*/ final PlacemarkAveragingQuality mQuality;
    /*package*/ final double mStandardErrorInMeters;
    /*package*/ final Vertex mAveragedVertex;
    /*package*/ final long mNumberOfFixesInAverage;

    /**
     * Each argument is stored exactly as passed, with no validation, and the Vertex reference is
     * kept as given.
     */
    public PlacemarkAveragingState(float mPercentComplete,
                                   PlacemarkAveragingQuality mQuality,
                                   double mStandardErrorInMeters,
                                   Vertex mAveragedVertex,
                                   long mNumberOfFixesInAverage) {
        this.mPercentComplete = mPercentComplete;
        this.mQuality = mQuality;
        this.mStandardErrorInMeters = mStandardErrorInMeters;
        this.mAveragedVertex = mAveragedVertex;
        this.mNumberOfFixesInAverage = mNumberOfFixesInAverage;
    }

    public final float getPercentComplete() {
        return mPercentComplete;
    }

    public final PlacemarkAveragingQuality getQuality() {
        return mQuality;
    }

    public final double getStandardErrorInMeters() {
        return mStandardErrorInMeters;
    }

    public final Vertex getAveragedVertex() {
        return mAveragedVertex;
    }

    public final long getNumberOfFixesInAverage() {
        return mNumberOfFixesInAverage;
    }

    /**
     * Builds a debug form with no spaces after the commas, for example
     * PlacemarkAveragingState{mPercentComplete=50.0,mQuality=UNSTABLE,mStandardErrorInMeters=1.5,mAveragedVertex=...,mNumberOfFixesInAverage=12}.
     * The vertex part is whatever that object's toString gives.
     */
    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("PlacemarkAveragingState");
        ret.append('{');
        ret.append("mPercentComplete=");
        ret.append(this.mPercentComplete);
        ret.append(',');
        ret.append("mQuality=");
        ret.append(this.mQuality);
        ret.append(',');
        ret.append("mStandardErrorInMeters=");
        ret.append(this.mStandardErrorInMeters);
        ret.append(',');
        ret.append("mAveragedVertex=");
        ret.append(this.mAveragedVertex);
        ret.append(',');
        ret.append("mNumberOfFixesInAverage=");
        ret.append(this.mNumberOfFixesInAverage);
        ret.append('}');
        return ret.toString();
    }
}

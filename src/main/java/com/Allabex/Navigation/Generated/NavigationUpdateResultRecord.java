/*
 * Immutable result of one navigation step, returned by startNavigationFromLocation,
 * updateCurrentLocation and stoppedMoving on NavigationToolsService. Distance, bearing, course and
 * running average speed are primitives and so always have a value, while time to target and ETA
 * can be absent.
 */
package com.Allabex.Navigation.Generated;

import java.util.Date;

public final class NavigationUpdateResultRecord {

    /* package */ final double mDistanceToTarget;
    /* package */ final double mBearingToTarget;
    /* package */ final double mCurrentCourse;
    /* package */ final double mRunningAverageSpeedMps;
    /* package */ final Long mTimeToTargetSeconds;
    /* package */ final Date mTargetEta;

    /**
     * Assigns each argument unchanged. The Date is kept by reference, so changing that Date object
     * later also changes what getTargetEta returns.
     */
    public NavigationUpdateResultRecord(
        double mDistanceToTarget,
        double mBearingToTarget,
        double mCurrentCourse,
        double mRunningAverageSpeedMps,
        Long mTimeToTargetSeconds,
        Date mTargetEta)
    {
        this.mDistanceToTarget = mDistanceToTarget;
        this.mBearingToTarget = mBearingToTarget;
        this.mCurrentCourse = mCurrentCourse;
        this.mRunningAverageSpeedMps = mRunningAverageSpeedMps;
        this.mTimeToTargetSeconds = mTimeToTargetSeconds;
        this.mTargetEta = mTargetEta;
    }

    public final double getDistanceToTarget()
    {
        return this.mDistanceToTarget;
    }

    public final double getBearingToTarget()
    {
        return this.mBearingToTarget;
    }

    public final double getCurrentCourse()
    {
        return this.mCurrentCourse;
    }

    public final double getRunningAverageSpeedMps()
    {
        return this.mRunningAverageSpeedMps;
    }

    /**
     * Returns the boxed value; assigning it to a primitive long throws NullPointerException when
     * it is null.
     */
    public final Long getTimeToTargetSeconds()
    {
        return this.mTimeToTargetSeconds;
    }

    public final Date getTargetEta()
    {
        return this.mTargetEta;
    }

    @Override
    public final String toString()
    {
        // Appends all six fields in declaration order, e.g.
        // NavigationUpdateResultRecord{mDistanceToTarget=12.5,...,mTargetEta=null}.
        StringBuilder builder = new StringBuilder("NavigationUpdateResultRecord{");
        builder.append("mDistanceToTarget=");
        builder.append(this.mDistanceToTarget);
        builder.append(",mBearingToTarget=");
        builder.append(this.mBearingToTarget);
        builder.append(",mCurrentCourse=");
        builder.append(this.mCurrentCourse);
        builder.append(",mRunningAverageSpeedMps=");
        builder.append(this.mRunningAverageSpeedMps);
        builder.append(",mTimeToTargetSeconds=");
        builder.append(this.mTimeToTargetSeconds);
        builder.append(",mTargetEta=");
        builder.append(this.mTargetEta);
        builder.append("}");
        return builder.toString();
    }

}

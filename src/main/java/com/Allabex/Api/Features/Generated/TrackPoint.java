/*
 * Immutable record of one track sample, holding a time, three orientation angles, horizontal and
 * vertical accuracy, a source type, a speed with its flag, and a Vertex position. Every value
 * passes unchanged from the constructor to its getter, with no validation. mSpeed is stored
 * whatever mHasSpeed says, so the flag and the value are independent fields.
 */
package com.Allabex.Api.Features.Generated;

public final class TrackPoint {

    /*package*/ final java.util.Date mDateTime;
    
    /*package*/ final float mCourse;
    
    /*package*/ final float mPitch;
    
    /*package*/ final float mRoll;
    
    /*package*/ final short mHAccuracy;
    
    /*package*/ final short mVAccuracy;
    
    /*package*/ final TrackPointSourceType mSourceType;
    
    /*package*/ final boolean mHasSpeed;
    
    /*package*/ final float mSpeed;
    
    /*package*/ final Vertex mPosition;

    /**
     * Arguments are stored in the order given; none is checked, so angles and speed may be any
     * float, including NaN, and the Date or Vertex may be null.
     */
    public TrackPoint(
            java.util.Date DateTime,
            float Course,
            float Pitch,
            float Roll,
            short HAccuracy,
            short VAccuracy,
            TrackPointSourceType SourceType,
            boolean HasSpeed,
            float Speed,
            Vertex Position) {
        // Date is mutable and stored by reference, so later changes to the caller's Date also
        // change this point's time.
        this.mDateTime = DateTime;
        this.mCourse = Course;
        this.mPitch = Pitch;
        this.mRoll = Roll;
        // Accuracies are shorts, so an int value must be cast, and values outside -32768 to 32767
        // wrap around; for example, (short) 40000 becomes -25536.
        this.mHAccuracy = HAccuracy;
        this.mVAccuracy = VAccuracy;
        this.mSourceType = SourceType;
        // The flag and the speed are stored side by side; setting HasSpeed to false does not zero
        // Speed.
        this.mHasSpeed = HasSpeed;
        this.mSpeed = Speed;
        this.mPosition = Position;
    }

    public final java.util.Date getDateTime() {
        return mDateTime;
    }

    public final float getCourse() {
        return mCourse;
    }

    public final float getPitch() {
        return mPitch;
    }

    public final float getRoll() {
        return mRoll;
    }

    public final short getHAccuracy() {
        return mHAccuracy;
    }

    public final short getVAccuracy() {
        return mVAccuracy;
    }

    public final TrackPointSourceType getSourceType() {
        return mSourceType;
    }

    public final boolean getHasSpeed() {
        return mHasSpeed;
    }

    public final float getSpeed() {
        return mSpeed;
    }

    public final Vertex getPosition() {
        return mPosition;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TrackPoint");
        // Date.toString uses the JVM's default time zone, so the printed time depends on where the
        // code runs.
        sb.append("{mDateTime=").append(mDateTime);
        sb.append(",mCourse=").append(mCourse);
        sb.append(",mPitch=").append(mPitch);
        sb.append(",mRoll=").append(mRoll);
        sb.append(",mHAccuracy=").append(mHAccuracy);
        sb.append(",mVAccuracy=").append(mVAccuracy);
        sb.append(",mSourceType=").append(mSourceType);
        sb.append(",mHasSpeed=").append(mHasSpeed);
        sb.append(",mSpeed=").append(mSpeed);
        sb.append(",mPosition=").append(mPosition);
        sb.append('}');
        
        return sb.toString();
    }
}

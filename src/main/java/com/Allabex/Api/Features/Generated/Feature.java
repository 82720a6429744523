/*
 * Holds one feature's descriptive data, style and geometry as a value object whose fifteen final
 * fields are set once by the constructor and read through getters. The geometry is kept only as
 * raw bytes together with a SegmentType and a GeometryType, not as the decoded objects of this
 * package. The Date, both lists and the byte array are stored and returned as the same references.
 * As a result, mutating any of them through a getter or through the caller's original changes this
 * Feature, even though its fields are final.
 */
package com.Allabex.Api.Features.Generated;

public final class Feature {

    /*package*/ final String mId;
    
    /*package*/ final String mName;
    
    /*package*/ final String mNote;
    
    /*package*/ final java.util.Date mTimeCreated;
    
    /*package*/ final java.util.ArrayList<String> mAttributeValues;
    
    /*package*/ final java.util.ArrayList<Photo> mPhotos;
    
    /*package*/ final Icon mIcon;
    
    /*package*/ final float mStrokeWidth;
    
    /*package*/ final Color mStrokeColor;
    
    /*package*/ final Color mFillColor;
    
    /*package*/ final boolean mHasFill;
    
    /*package*/ final byte[] mGeometryData;
    
    /*package*/ final SegmentType mSegmentType;
    
    /*package*/ final float mLineEndRadius;
    
    /*package*/ final GeometryType mGeometryType;

    /**
     * Takes values in field declaration order and checks none of them, so nulls, NaN widths and
     * empty lists are all accepted.
     */
    public Feature(
            String Id,
            String Name,
            String Note,
            java.util.Date TimeCreated,
            java.util.ArrayList<String> AttributeValues,
            java.util.ArrayList<Photo> Photos,
            Icon Icon,
            float StrokeWidth,
            Color StrokeColor,
            Color FillColor,
            boolean HasFill,
            byte[] GeometryData,
            SegmentType SegmentType,
            float LineEndRadius,
            GeometryType GeometryType) {
        this.mId = Id;
        this.mName = Name;
        this.mNote = Note;
        this.mTimeCreated = TimeCreated;
        this.mAttributeValues = AttributeValues;
        this.mPhotos = Photos;
        this.mIcon = Icon;
        this.mStrokeWidth = StrokeWidth;
        this.mStrokeColor = StrokeColor;
        this.mFillColor = FillColor;
        // The fill flag is stored independently of mFillColor, and nothing here ties the two
        // together or clears one when the other is unset.
        this.mHasFill = HasFill;
        this.mGeometryData = GeometryData;
        this.mSegmentType = SegmentType;
        this.mLineEndRadius = LineEndRadius;
        this.mGeometryType = GeometryType;
    }

    public final String getId() {
        return mId;
    }

    public final String getName() {
        return mName;
    }

    public final String getNote() {
        return mNote;
    }

    public final java.util.Date getTimeCreated() {
        return mTimeCreated;
    }

    /**
     * Returns the live list, so adding to or removing from it alters this Feature.
     */
    public final java.util.ArrayList<String> getAttributeValues() {
        return mAttributeValues;
    }

    public final java.util.ArrayList<Photo> getPhotos() {
        return mPhotos;
    }

    public final Icon getIcon() {
        return mIcon;
    }

    public final float getStrokeWidth() {
        return mStrokeWidth;
    }

    public final Color getStrokeColor() {
        return mStrokeColor;
    }

    public final Color getFillColor() {
        return mFillColor;
    }

    public final boolean getHasFill() {
        return mHasFill;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this Feature's
     * geometry bytes.
     */
    public final byte[] getGeometryData() {
        return mGeometryData;
    }

    public final SegmentType getSegmentType() {
        return mSegmentType;
    }

    public final float getLineEndRadius() {
        return mLineEndRadius;
    }

    public final GeometryType getGeometryType() {
        return mGeometryType;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Feature");
        sb.append("{mId=").append(mId);
        sb.append(",mName=").append(mName);
        sb.append(",mNote=").append(mNote);
        // Date.toString formats the time in the JVM's default time zone, so the same Feature can
        // print differently on different machines.
        sb.append(",mTimeCreated=").append(mTimeCreated);
        sb.append(",mAttributeValues=").append(mAttributeValues);
        // ArrayList.toString wraps the elements in brackets, and each element is printed through
        // Photo.toString.
        sb.append(",mPhotos=").append(mPhotos);
        sb.append(",mIcon=").append(mIcon);
        sb.append(",mStrokeWidth=").append(mStrokeWidth);
        sb.append(",mStrokeColor=").append(mStrokeColor);
        sb.append(",mFillColor=").append(mFillColor);
        sb.append(",mHasFill=").append(mHasFill);
        // Arrays do not override toString, so this appends a type-and-hash form beginning with [B@
        // rather than the byte contents.
        sb.append(",mGeometryData=").append(mGeometryData);
        sb.append(",mSegmentType=").append(mSegmentType);
        sb.append(",mLineEndRadius=").append(mLineEndRadius);
        sb.append(",mGeometryType=").append(mGeometryType);
        sb.append('}');
        
        return sb.toString();
    }
}

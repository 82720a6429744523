/*
 * Immutable description of a feature's icon, made up of a BuiltInPin value, an icon URL string, a
 * two-float registration point, an overlay colour string and a name. Every value passes unchanged
 * from the constructor to its getter.
 */
package com.Allabex.Api.Features.Generated;

public final class Icon {

    /*package*/ final BuiltInPin mBuiltInPin;
    
    /*package*/ final String mIconUrl;
    
    /*package*/ final float mRegistrationPointX;
    
    /*package*/ final float mRegistrationPointY;
    
    /*package*/ final String mOverlayColor;
    
    /*package*/ final String mName;

    /**
     * Stores all six arguments as given without checks, so a null pin, null URL or null name is
     * accepted.
     */
    public Icon(
            BuiltInPin BuiltInPin,
            String IconUrl,
            float RegistrationPointX,
            float RegistrationPointY,
            String OverlayColor,
            String Name) {
        this.mBuiltInPin = BuiltInPin;
        this.mIconUrl = IconUrl;
        // The registration point is two separate floats with no units or origin defined in this
        // class.
        this.mRegistrationPointX = RegistrationPointX;
        this.mRegistrationPointY = RegistrationPointY;
        // The overlay colour is kept as a String rather than a Color, so its format is whatever
        // the producer supplies.
        this.mOverlayColor = OverlayColor;
        this.mName = Name;
    }

    public final BuiltInPin getBuiltInPin() {
        return mBuiltInPin;
    }

    public final String getIconUrl() {
        return mIconUrl;
    }

    public final float getRegistrationPointX() {
        return mRegistrationPointX;
    }

    public final float getRegistrationPointY() {
        return mRegistrationPointY;
    }

    public final String getOverlayColor() {
        return mOverlayColor;
    }

    public final String getName() {
        return mName;
    }

    /**
     * Nulls appear as the text null, for example Icon{mBuiltInPin=null,mIconUrl=null,...} when
     * neither a pin nor a URL was given.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Icon");
        sb.append("{mBuiltInPin=").append(mBuiltInPin);
        sb.append(",mIconUrl=").append(mIconUrl);
        sb.append(",mRegistrationPointX=").append(mRegistrationPointX);
        sb.append(",mRegistrationPointY=").append(mRegistrationPointY);
        sb.append(",mOverlayColor=").append(mOverlayColor);
        sb.append(",mName=").append(mName);
        sb.append('}');
        
        return sb.toString();
    }
}

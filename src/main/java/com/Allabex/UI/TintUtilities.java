/*
 * Builds color filters from color resource ids or raw color values. It uses them to load drawables
 * recolored in the app's primary color, accent color or any given color. Each loader reads the
 * drawable with the context's theme, then tints it in place through TintDrawable.
 */
package com.Allabex.UI;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;

import com.Allabex.R;

public class TintUtilities {
    public static ColorFilter getIconColorFilterById (int id, Context context){
        // Takes a color resource id, not a color value; getIconColorFilterByValue is the one that
        // takes values.
        int color = ContextCompat.getColor(context, id);
        return getIconColorFilterByValue(color);
    }

    public static ColorFilter getIconColorFilterByValue (int color){

        // SRC_ATOP paints the color only where the drawable already has pixels, so the icon keeps
        // its shape and transparency but takes on the single color.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public static void TintDrawable(Drawable drawable, int colorId, Context context){
        // mutate gives this drawable its own state, so the filter does not carry over to other
        // drawables loaded from the same resource.
        drawable.mutate().setColorFilter(TintUtilities.getIconColorFilterById(colorId, context));
    }

    public static Drawable getDrawableInPrimaryColor(int drawableId, Context context){
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), drawableId, context.getTheme());
        TintDrawable(drawable, R.color.AllabexMapsPrimary, context);
        return drawable;
    }
    public static Drawable getDrawableInAccentColor(int drawableId, Context context){
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), drawableId, context.getTheme());
        TintDrawable(drawable, R.color.AllabexMapsAccent, context);
        return drawable;
    }

    /**
     * colorId is a color resource id, resolved by TintDrawable.
     */
    public static Drawable getDrawableInColor(int drawableId, int colorId, Context context){
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), drawableId, context.getTheme());
        TintDrawable(drawable, colorId, context);
        return drawable;
    }
}

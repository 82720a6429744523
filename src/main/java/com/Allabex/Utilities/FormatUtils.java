/*
 * Converts between doubles and text with the device's default-locale number format, so under a
 * comma-decimal locale "1,5" parses as 1.5 and formatting writes a comma.
 */
package com.Allabex.Utilities;

import android.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class FormatUtils {
    /**
     * Parses a number written in the default locale; returns 0 when it cannot be parsed.
     */
    public static double localeSafeStringToDouble(String doubleStringInLocale){
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        double convertedValue = 0.0;
        try {
            // parse reads the longest valid prefix, so "2.5km" gives 2.5 in an English locale;
            // text with no leading number leaves 0.0.
            Number convertedNumber = numberFormat.parse(doubleStringInLocale);
            convertedValue = convertedNumber.doubleValue();
        } catch (ParseException e) {
            Log.e("FormatUtils", "localeSafeStringToDouble: parse exception:" + e.getMessage());
        }
        return convertedValue;
    }

    public static String localeSafeDoubleToString(double doubleToConvert){
        return NumberFormat.getInstance(Locale.getDefault()).format(doubleToConvert);
    }
}

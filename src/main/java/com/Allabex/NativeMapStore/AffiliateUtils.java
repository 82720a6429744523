/*
 * Keeps an affiliate id, and optionally an affiliate link, taken from an incoming URL in default
 * shared preferences for thirty minutes. checkUrlForAffiliateInfo stores them together with a
 * timestamp. addAffiliateParameters copies unexpired values into an ApiTask post body, and
 * getAffiliateParameters returns them as an AffiliateData. Both readers delete all three keys once
 * the timestamp is at least thirty minutes old.
 */
package com.Allabex.NativeMapStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Date;

public class AffiliateUtils {

    /**
     * Does nothing unless the URL has an affiliate query parameter; each such URL replaces the
     * stored id and restarts the thirty-minute window.
     */
    public static void checkUrlForAffiliateInfo(String url, Context context) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String affiliateId = uri.getQueryParameter("affiliate");

            if (affiliateId != null) {
                // store the affiliate id from the url

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();


                editor.putString("affiliate", affiliateId);

                String affiliateLink = uri.getQueryParameter("affiliate_link");
                if (affiliateLink == null) {
                    // Removing the previous link keeps a link from an earlier URL from being
                    // paired with this new id.
                    editor.remove("affiliate_link");
                } else {
                    editor.putString("affiliate_link", affiliateLink);
                }

                editor.putLong("affiliate_timestamp", new Date().getTime());
                editor.apply();
            }
        }
    }

    /**
     * Adds entries in place to postParameters.postParameters, which must be a non-null map
     * whenever an unexpired affiliate is stored.
     */
    public static void addAffiliateParameters(ApiTask.Parameters postParameters, Context context) {

        // check for an affiliate -- if none then bail

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences == null || !preferences.contains("affiliate_timestamp")) {
            return;
        }

        // if the affiliate expired, remove it and return

        long timestamp = preferences.getLong("affiliate_timestamp",-1L);
        long now = new Date().getTime();
        long timeAfterTimestamp = now - timestamp;

        // 1,800,000 ms. For example, a value stored 29 minutes ago (1,740,000 ms) is still sent,
        // while one stored exactly 30 minutes ago is removed.
        long expiredInterval = 30 * 60 * 1000; // 30 minutes

        if (timeAfterTimestamp >= expiredInterval) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("affiliate_timestamp");
            editor.remove("affiliate");
            editor.remove("affiliate_link");
            editor.apply();
            return;
        }

        // valid affiliate found, add it to post parameters

        String affiliate = preferences.getString("affiliate",null);

        if (affiliate == null) {
            return;
        }

        postParameters.postParameters.put("affiliate",affiliate);

        String affiliateLink = preferences.getString("affiliate_link",null);

        if (affiliateLink != null) {
            postParameters.postParameters.put("affiliate_link",affiliateLink);
        }
    }

    /**
     * Both fields stay empty strings when no affiliate is stored or the stored one has expired.
     */
    public static class AffiliateData {
        public String mAffiliate = "";
        public String mAffiliateLink = "";
    }

    public static AffiliateData getAffiliateParameters(Context context) {
        AffiliateData result = new AffiliateData();

        // check for an affiliate -- if none then bail

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences == null || !preferences.contains("affiliate_timestamp")) {
            return result;
        }

        // if the affiliate expired, remove it and return

        long timestamp = preferences.getLong("affiliate_timestamp",-1L);
        long now = new Date().getTime();
        long timeAfterTimestamp = now - timestamp;
        long expiredInterval = 30 * 60 * 1000; // 30 minutes

        if (timeAfterTimestamp >= expiredInterval) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("affiliate_timestamp");
            editor.remove("affiliate");
            editor.remove("affiliate_link");
            editor.apply();
            return result;
        }

        // getString returns null when the id key is absent, so mAffiliate can be null here rather
        // than empty, and mAffiliateLink then stays empty.
        result.mAffiliate = preferences.getString("affiliate",null);

        if (result.mAffiliate == null) {
            return result;
        }

        // Null when no link was stored with the id.
        result.mAffiliateLink = preferences.getString("affiliate_link",null);

        return result;
    }
}

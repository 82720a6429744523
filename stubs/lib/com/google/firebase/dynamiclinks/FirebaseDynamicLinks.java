// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks.FirebaseDynamicLinks), which
// is not served in a version that works with the Android support library. There is no link service
// to ask here: the deep link of an intent is the link that the intent itself carries, if any, and
// nothing is sent anywhere.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    /**
     * A completed task whose result is null when the intent carries no link.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        // The intent's data comes back as it is, so a short dynamic link is never expanded.
        return Task.forResult(link == null ? null : new PendingDynamicLinkData(link));
    }
}

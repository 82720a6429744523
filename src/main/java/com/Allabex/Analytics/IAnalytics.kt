/*
 * IAnalytics is a base class whose open methods all have empty bodies, so subclasses override only
 * what they need. @JvmOverloads also gives Java callers logEvent without a bundle.
 */
package com.Allabex.Analytics

import android.content.Context
import android.os.Bundle

abstract class IAnalytics {
    @JvmOverloads
    open fun logEvent(eventName: String, bundle: Bundle? = null) {}

    open fun updateUsageReports() {}

    open fun updateCrashReports(activityContext: Context) {}

    open fun setLicenseUserProperty() {}

    open fun setFirebaseUserProperty(propertyName: String, value: String) {}
}

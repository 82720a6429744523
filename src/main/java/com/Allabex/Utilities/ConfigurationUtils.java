/*
 * Supplies feature switches for the build flavor: each method returns whether this is the igapp
 * flavor, the opposite of that, or a constant true. The flavor test runs once, when the class
 * loads.
 */
package com.Allabex.Utilities;

import com.Allabex.BuildConfig;

public class ConfigurationUtils {

    /**
     * The comparison is exact and case-sensitive, so every other flavor name gives false.
     */
    private static final boolean isIgappBuild = BuildConfig.FLAVOR.equals("igapp");
    private static final boolean alwaysEnabled = true;

    public static boolean shouldShowRegistrationOptions() {
        return !isIgappBuild;
    }

    public static boolean alwaysShowSubscriptionDetails() {
        return isIgappBuild;
    }

    public static boolean showAccountManagementOptions() {
        return alwaysEnabled;
    }

    public static boolean shouldHideIntroScreenButtons() {
        return isIgappBuild;
    }

    public static boolean shouldHideHelpScreenRateUs() {
        return isIgappBuild;
    }

    public static boolean shouldHideHelpScreenLicense() {
        return isIgappBuild;
    }

    public static boolean shouldHideRatingsFisher() {
        return isIgappBuild;
    }

    public static boolean canInstallAllMaps() {
        return isIgappBuild;
    }

    public static boolean shouldShowConsumerAccountDetails() {
        return alwaysEnabled;
    }

    public static boolean shouldCheckMapstoreStatus() {
        return isIgappBuild;
    }

    public static boolean shouldAllowCrashReporting() {
        return alwaysEnabled;
    }
}

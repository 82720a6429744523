package com.Allabex.Licensing.Generated;

/**
* How the current license was obtained.
*/
public enum LicenseType {
    /**
     * Returned by Licensing.licenseType(), which reads it from native code.
     */
    NONE,
    SUBSCRIPTION_ON_DEVICE,
    PURCHASED_ON_DEVICE,
    REGISTERED;
}

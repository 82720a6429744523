/*
 * Receives notifications from licensing code whenever the license state changes.
 */
package com.Allabex.Licensing.Generated;

public abstract class LicensingCallback {
    public abstract void licensingChanged();
}

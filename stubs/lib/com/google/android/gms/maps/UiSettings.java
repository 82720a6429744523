// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the map's own controls, kept as
// settings only (nothing is drawn here).
package com.google.android.gms.maps;

/**
 * Only the compass setting is kept here, where the public UiSettings also holds zoom controls,
 * gestures and more.
 */
public final class UiSettings {

    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}

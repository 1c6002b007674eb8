// Stand-in for Google Maps' UI settings (a renderer that can't be had here).
package com.google.android.gms.maps;

public class UiSettings {
    boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}

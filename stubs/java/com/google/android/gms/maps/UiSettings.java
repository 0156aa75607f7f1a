// Stand-in for Play services' UiSettings: the stand-in map draws no zoom controls or compass, so
// these switches have nothing to show or hide.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}

// Stand-in for Google Maps (com.google.android.gms:play-services-maps): the stand-in map draws no
// controls, so these switches change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setIndoorLevelPickerEnabled(boolean enabled) {
	}
}

// Stand-in for Google Maps (com.google.android.gms:play-services-maps): the stand-in map draws no
// markers or info windows.
package com.google.android.gms.maps.model;

public final class Marker {
	public void setPosition(LatLng latLng) {
	}

	public void setTitle(String title) {
	}

	public void showInfoWindow() {
	}
}

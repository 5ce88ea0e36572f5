// Stand-in for Google Maps (com.google.android.gms:play-services-maps): the stand-in map draws no
// markers, so the options keep nothing.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	public MarkerOptions position(LatLng latLng) {
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}
}

// Stand-in for Google Maps (com.google.android.gms:play-services-maps): keeps the camera and the
// listeners; it draws no map layers, so their switches change nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	LatLng cameraTarget = new LatLng(0, 0);
	float cameraZoom = 2;
	OnMapClickListener onMapClickListener;

	public void setMapType(int type) {
	}

	public void setBuildingsEnabled(boolean enabled) {
	}

	public void setIndoorEnabled(boolean enabled) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setTrafficEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/**
	 * The listener is dropped, so marker taps reach nothing; Google Maps calls it.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker();
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	/**
	 * Jumps at once, where Google Maps animates the move.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}
}

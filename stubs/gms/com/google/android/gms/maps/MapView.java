// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here: a
// plain view that draws no map. A tap on it becomes the point under the finger, found from the
// camera's target and zoom in Web Mercator, and goes to the map's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends View {
	private final GoogleMap map = new GoogleMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFB3D1E6);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && map.onMapClickListener != null) {
			// World width in dp at this zoom, and the camera target's place in it.
			double world = 256 * Math.pow(2, map.cameraZoom);
			double density = getResources().getDisplayMetrics().density;
			double sinLat = Math.sin(Math.toRadians(map.cameraTarget.latitude));
			double x = (map.cameraTarget.longitude + 180) / 360 * world + (event.getX() - getWidth() / 2.0) / density;
			double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * world + (event.getY() - getHeight() / 2.0) / density;
			double longitude = (x / world * 360 % 360 + 360) % 360 - 180;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
			map.onMapClickListener.onMapClick(new LatLng(latitude, longitude));
		}
		return true;
	}
}

package net.telrozo.star;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

/**
 * Takes location fixes from the enabled providers. Each new fix is kept in currentlocation and
 * announced by the location-change broadcasts: StarGLSurfaceView saves it as the last location
 * and LocationActivity moves the map to it.
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final Context mContext;
	private final LocationManager locationManager;
	public Location currentlocation;

	public GPSTracker(Context context) {
		mContext = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks the enabled providers for updates. Without the location permission it asks nothing,
	 * because the callers call it again once the permission is granted.
	 */
	public Location getLocation() {
		if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return currentlocation;
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		return currentlocation;
	}

	public boolean canGetLocation() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	public double getLatitude() {
		return lastFix().getLatitude();
	}

	public double getLongitude() {
		return lastFix().getLongitude();
	}

	/**
	 * This tracker's fix, else the providers' last one: the broadcasts that another tracker sends
	 * for its fix reach this tracker's receivers too.
	 */
	private Location lastFix() {
		if (currentlocation != null)
			return currentlocation;
		Location gpsFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return gpsFix != null ? gpsFix : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public void onLocationChanged(Location location) {
		currentlocation = location;
		mContext.sendBroadcast(new Intent("net.telrozo.star.broadcast.action.locationchange"));
		mContext.sendBroadcast(new Intent("net.telrozo.star.broadcast.action.locationonmapchange"));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

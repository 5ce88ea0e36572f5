package net.telrozo.star;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map dialog for choosing the observer location. Each choice is stored in the "location"
 * preferences and applied to the native view.
 */
public class LocationActivity extends Activity implements OnMapReadyCallback{
	private GoogleMap map;
	private MapView mapView;
	private Marker marker;
	private GPSTracker gps;
	private Button buttonCurrentLocation;
	private Toast locationWaitingToast;
	private DisplayMetrics dm;

	private static final int PERMISSION_REQUEST_CODE = 200;

	/**
	 * Takes one GPS fix when a location-change broadcast arrives.
	 */
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("net.telrozo.star.broadcast.action.locationonmapchange")==false)
				return;
			
			// gps exists only after the button has been tapped, and currentlocation stays null
			// until a fix arrives. In both cases the broadcast is ignored.
			if (gps == null) return;
			if (gps.currentlocation == null) return;
			
			// get current location
			double latitude=gps.getLatitude();
			double longitude=gps.getLongitude();
			String nameStr=context.getResources().getString(R.string.current_location_desc);
			Log.i("", latitude+","+longitude);

			// Stops after one fix to release the location listener.
			gps.stopUsingGPS();
			
			// update location
			SharedPreferences settings=context.getSharedPreferences("location", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("Custom_Location", false);
			editor.putString("Using_Latitude", Double.toString(latitude));
			editor.putString("Using_Longitude", Double.toString(longitude));
			editor.putString("Using_Name", nameStr);
			editor.commit();
			StarGLSurfaceView.nativeSetLocation(latitude, longitude);
			
			// move the camera
			CameraUpdate cameraUpdate=CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10);
			map.animateCamera(cameraUpdate);
			marker.setPosition(new LatLng(latitude, longitude));
			marker.setTitle(nameStr);
			marker.showInfoWindow();
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


		// Set up the user interface
		setContentView(R.layout.activity_location);
		

		// Adjust the size of the activity according to the device being used
		dm = getResources().getDisplayMetrics();
		android.view.WindowManager.LayoutParams params = 
				getWindow().getAttributes(); 
		// Same window geometry as the detail dialog when it is not opened from search.
		params.x=(int)(22 * dm.density);
		params.width=(int)(dm.widthPixels - 44 * dm.density); 
		params.y=(int)(88 * dm.density); 
		params.height=(int)(dm.heightPixels - 165 * dm.density); 
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
		// A touch outside the window does not close it. Only the back button or leaving the screen
		// closes it.
		setFinishOnTouchOutside(false);


		// Set up the google map
		mapView=(MapView)findViewById(R.id.mapView);
		// MapView needs every lifecycle call forwarded. The create, resume, pause, destroy and
		// low-memory calls below must stay paired.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		
		// set up a Broadcast Receiver for location change intent broadcasted from Main Activity
		IntentFilter filter = new IntentFilter("net.telrozo.star.broadcast.action.locationonmapchange");
		// Unregistered in onDestroy; the two calls must stay paired. Only senders that hold the
		// app's own signature permission are heard.
		registerReceiver(broadcastReceiver, filter, "net.telrozo.star.permission.BROADCAST", null);


		// set up button for getting current location
		buttonCurrentLocation=(Button)findViewById(R.id.buttonCurrentLocation);
		buttonCurrentLocation.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch listener swaps the pressed image on down and acts on up. Returning true
				// consumes every event, so no click listener on this button would fire.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						buttonCurrentLocation.setBackgroundResource(R.drawable.currentlocation_down);
						break;
					case MotionEvent.ACTION_UP:
						buttonCurrentLocation.setBackgroundResource(R.drawable.currentlocation);

						// The tracker is created on the first tap and reused afterwards.
						if (gps==null) gps=new GPSTracker(v.getContext());
						gps.getLocation(); // called to detect location updates and runtime permission
						if(gps.canGetLocation()){
							// One toast is reused so repeated taps update it rather than stack new
							// ones. The offset is 15% of screen height, for example 288 pixels on
							// a 1920-pixel screen.
							if (locationWaitingToast==null){
                                locationWaitingToast=Toast.makeText(v.getContext(), v.getResources().getString(R.string.current_location_waiting), Toast.LENGTH_SHORT);
                                locationWaitingToast.setGravity(Gravity.BOTTOM,0,(int)(dm.heightPixels * 0.15));
                            }
                            else
                                locationWaitingToast.setText(v.getResources().getString(R.string.current_location_waiting));
                            locationWaitingToast.show();
							
							// Check runtime permission
							if (!checkPermission())
								requestPermission(); // Requesting permission
						}else{
							// Can't detect location updates because GPS/Network are not enabled
							// v as context here is used for new AlertDialog()
							showSettingsAlert(v.getContext());
						}

						break;
					default:
						break;
				}
				return true;
			}
		});
	
		
		// set up back button
		Button buttonBack=(Button)findViewById(R.id.buttonBack);
		buttonBack.setSoundEffectsEnabled(false);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}
	@Override
	protected void onStop() {
		// The activity is not kept once it leaves the screen. onDestroy then unregisters the
		// receiver and stops GPS.
		super.onStop();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mapView.onDestroy();
		
		unregisterReceiver(broadcastReceiver);
		
		// stop getting current location
		if(gps != null){ // null check is needed because we may not have created a new one if user didn't tap on the button
			gps.stopUsingGPS(); // Using GPSTracker.stopUsingGPS() to stop using GPS listener and free up resources
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map=googleMap;
				
		// set up google map
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setBuildingsEnabled(false);
		map.setIndoorEnabled(false);
		map.setMyLocationEnabled(false);
		map.setTrafficEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.getUiSettings().setTiltGesturesEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setIndoorLevelPickerEnabled(false);
		
		MapsInitializer.initialize(this);
		
		
		
		// handling map clicks
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				
				// convert location to degrees and minutes
				int degree,minute;
				String nameStr;
				if (point.latitude >= 0){
					degree=(int)(point.latitude);
					minute=(int)((point.latitude-degree)*60);
					nameStr=degree+"°"+minute+"\'N";
				} else {
					degree=(int)(-point.latitude);
					minute=(int)((-point.latitude-degree)*60);
					nameStr=degree+"°"+minute+"\'S";
				}
				if (point.longitude >= 0){
					degree=(int)(point.longitude);
					minute=(int)((point.longitude-degree)*60);
					nameStr+=" "+degree+"°"+minute+"\'E";
				} else {
					degree=(int)(-point.longitude);
					minute=(int)((-point.longitude-degree)*60);
					nameStr+=" "+degree+"°"+minute+"\'W";
				}
				
				// update the marker
				marker.setPosition(point);
				marker.setTitle(nameStr);
				marker.showInfoWindow();
				
				// store location
				SharedPreferences settings=getSharedPreferences("location", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// A map pick stores the point both as the custom location and as the location in
				// use.
				editor.putBoolean("Custom_Location", true);
				editor.putString("Custom_Latitude", Double.toString(point.latitude));
				editor.putString("Custom_Longitude", Double.toString(point.longitude));
				editor.putString("Custom_Name", nameStr);
				editor.putString("Using_Latitude", Double.toString(point.latitude));
				editor.putString("Using_Longitude", Double.toString(point.longitude));
				editor.putString("Using_Name", nameStr);
				editor.commit();
				
				// updating main view
				StarGLSurfaceView.nativeSetLocation(point.latitude, point.longitude);

			}
		});
		
		// Returning true consumes the click, so the map's default marker handling is skipped and
		// only the info window is shown.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				marker.showInfoWindow();
				return true;
			}
		});
		
		
		// The marker starts at the same fallback coordinates as the preference defaults below,
		// then moves straight to the stored location.
		marker = map.addMarker(new MarkerOptions().position(new LatLng(38.895, -77.036667)).title(getResources().getString(R.string.default_location_desc)));
			
		// move the camera
		SharedPreferences settings=getSharedPreferences("location", MODE_PRIVATE);
		String latitudeStr=settings.getString("Using_Latitude", "38.895000");
		String longitudeStr=settings.getString("Using_Longitude", "-77.036667");
		String nameStr=settings.getString("Using_Name", getResources().getString(R.string.default_location_desc));
		// Values are written with Double.toString, so parseDouble reads them back unchanged.
		double latitude=Double.parseDouble(latitudeStr);
		double longitude=Double.parseDouble(longitudeStr);
		CameraUpdate cameraUpdate=CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10);
		// The initial view jumps without animation. Later GPS updates animate instead.
		map.moveCamera(cameraUpdate);
		marker.setPosition(new LatLng(latitude, longitude));
		marker.setTitle(nameStr);
		marker.showInfoWindow();

	}


	/**
	 * Function to show settings alert dialog
	 * */
	public void showSettingsAlert(final Context context){
		
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
    			    context, R.style.ActivityLightDialogStyle));
        
        // Setting Dialog Title
        alertDialog.setTitle(context.getResources().getString(R.string.location_disabled_title));
 
        // Setting Dialog Message
        alertDialog.setMessage(context.getResources().getString(R.string.location_disabled_dialog));
 
        // On pressing Settings button
        alertDialog.setPositiveButton(context.getResources().getString(R.string.location_disabled_enable), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
 
        // on pressing cancel button
        alertDialog.setNegativeButton(context.getResources().getString(R.string.location_disabled_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            }
        });
        
        // Showing Alert Message
        alertDialog.show();
    }

	// returns true if the permission is already granted, returns false otherwise (that means we should request permission)
	private boolean checkPermission() {
		int result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	// Requesting permissions, can use callback to process the permission request result
	private void requestPermission() {
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
	}

	// Callback of requesting permissions
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				// An empty result array leaves everything unchanged.
				if (grantResults.length > 0) {
					boolean locationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if (locationAccepted) {
						// we can start getting current location
						gps.getLocation();
					} else {
						showAppSettingsAlert(this);
					}
				}
				break;
		}
	}

	/**
	 * Function to show app settings alert dialog when permission is denied
	 * */
	public void showAppSettingsAlert(final Context context){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
					context, R.style.ActivityLightDialogStyle));

		// Setting Dialog Title
		alertDialog.setTitle(context.getResources().getString(R.string.location_disabled_title));

		// Setting Dialog Message
		alertDialog.setMessage(context.getResources().getString(R.string.location_denied_dialog));

		// On pressing Settings button
		alertDialog.setPositiveButton(context.getResources().getString(R.string.location_disabled_settings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// Opens this app's own settings page, where a denied permission can be granted.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", LocationActivity.this.getPackageName(), null));
				context.startActivity(intent);
			}
		});

		// on pressing cancel button
		alertDialog.setNegativeButton(context.getResources().getString(R.string.location_disabled_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

}

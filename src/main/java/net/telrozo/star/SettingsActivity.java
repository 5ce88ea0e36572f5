/*
 * Presents the sky display settings in an inset window whose twelve switches and magnitude seek
 * bar mirror the "settings" preferences. Each change is committed at once, then all thirteen
 * values are read back and sent to the renderer through StarGLSurfaceView.nativeChangeSettings.
 * The location button shows the saved location name, refreshed on every resume, and opens
 * LocationActivity only when Google Play services reports success; otherwise a dialog offers to
 * install them.
 */
package net.telrozo.star;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class SettingsActivity extends Activity {
	
	/**
	 * Kept as a field so onResume can re-enable it and refresh its label.
	 */
	private Button buttonLocation;
	/**
	 * Kept as a field because the landscape switch's listener drives its checked and enabled
	 * state.
	 */
	private Switch settingsSwitchAtmosphere;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    //Full Screen
		setContentView(R.layout.activity_settings);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		//Set window size and position
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Insets the window by 22 dp left and right, 88 dp from the top and 77 dp from the bottom.
		// Example at density 2 on a 1080 px wide screen: x is 44 px and width 1080 - 88 = 992 px;
		// y is 176 px and height is the screen height minus 330 px, leaving 154 px below.
		lp.x = (int) (22f * dm.density);
		lp.width = (int) (dm.widthPixels - 44f * dm.density);
		lp.y = (int) (88f * dm.density);
		lp.height = (int) (dm.heightPixels - 165f * dm.density);
		getWindow().setAttributes(lp); 
		// With top-left gravity, x and y act as offsets from the top-left corner instead of the
		// centre.
		getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
		// A touch outside the inset window does not close it.
		setFinishOnTouchOutside(false);
		//Buttons of Buttom Bar
		Button buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setSoundEffectsEnabled(false);
		buttonBack.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {   
                finish();
            }
		});
		buttonLocation = (Button) findViewById(R.id.buttonLocation);
		buttonLocation.setSoundEffectsEnabled(false);
		buttonLocation.setOnClickListener(new OnClickListener(){
		    public void onClick(View v){
		    	// Play services are checked on each tap; after a successful launch the button
		    	// stays disabled until onResume runs on return.
		    	int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
		    	if(result == ConnectionResult.SUCCESS) {
		    		buttonLocation.setEnabled(false);
		    		Intent intent = new Intent(v.getContext(), LocationActivity.class);
		    		startActivity(intent);
		    	}else{
		    		// Without Play services, LocationActivity is not started and the button stays
		    		// enabled.
		    		showGooglePlayAlert(v.getContext());
		    	}
		    }
		});
		//Prepare switches and seekbar
		Switch settingsSwitchPlanets = (Switch) findViewById(R.id.settingsSwitchPlanets);
		Switch settingsSwitchStars = (Switch) findViewById(R.id.settingsSwitchStars);
		Switch settingsSwitchNebulae = (Switch) findViewById(R.id.settingsSwitchNebulae);
		Switch settingsSwitchLines = (Switch) findViewById(R.id.settingsSwitchLines);
		Switch settingsSwitchLabels = (Switch) findViewById(R.id.settingsSwitchLabels);
		Switch settingsSwitchArtworks = (Switch) findViewById(R.id.settingsSwitchArtworks);
		Switch settingsSwitchLandscape = (Switch) findViewById(R.id.settingsSwitchLandscape);
		settingsSwitchAtmosphere = (Switch) findViewById(R.id.settingsSwitchAtmosphere);
		Switch settingsSwitchEquatorial = (Switch) findViewById(R.id.settingsSwitchEquatorial);
		Switch settingsSwitchAzimuthal = (Switch) findViewById(R.id.settingsSwitchAzimuthal);
		Switch settingsSwitchEquator = (Switch) findViewById(R.id.settingsSwitchEquator);
		Switch settingsSwitchEcliptic = (Switch) findViewById(R.id.settingsSwitchEcliptic);
		SeekBar settingsSeekBarMag = (SeekBar) findViewById(R.id.settingsSeekBarMag);
		// Progress runs from 0 to 18 and defaults to 9 when no value is saved.
		settingsSeekBarMag.setMax(18);
		//Get settings data
		SharedPreferences preferences = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		settingsSwitchPlanets.setChecked(preferences.getBoolean("Labels_Planets", true));
		settingsSwitchStars.setChecked(preferences.getBoolean("Labels_BrightStars", true));
		settingsSwitchNebulae.setChecked(preferences.getBoolean("Labels_Nebulae", false));
		settingsSwitchLines.setChecked(preferences.getBoolean("Constellations_Lines", true));
		settingsSwitchLabels.setChecked(preferences.getBoolean("Constellations_Labels", true));
		settingsSwitchArtworks.setChecked(preferences.getBoolean("Constellations_Artworks", true));
		settingsSwitchLandscape.setChecked(preferences.getBoolean("Landscape_Landscape", true));
		settingsSwitchAtmosphere.setChecked(preferences.getBoolean("Landscape_Atmosphere", true));
		// Atmosphere can be changed only while the landscape preference is on.
		settingsSwitchAtmosphere.setEnabled(preferences.getBoolean("Landscape_Landscape", true));
		settingsSwitchEquatorial.setChecked(preferences.getBoolean("Celestial_EquatorialGrid", false));
		settingsSwitchAzimuthal.setChecked(preferences.getBoolean("Celestial_AzimuthalGrid", false));
		settingsSwitchEquator.setChecked(preferences.getBoolean("Celestial_EquatorLine", false));
		settingsSwitchEcliptic.setChecked(preferences.getBoolean("Celestial_EclipticLine", false));
		settingsSeekBarMag.setProgress(preferences.getInt("Visual_Mag", 9));
		//Switches and seekbar listeners
		settingsSwitchPlanets.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchStars.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchNebulae.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchLines.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchLabels.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchArtworks.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchLandscape.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchAtmosphere.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchEquatorial.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchAzimuthal.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchEquator.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSwitchEcliptic.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
		settingsSeekBarMag.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
		    }
			// Fires for every progress step, including while dragging, so each step commits and
			// resends the full settings.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				//Save data to preferences
	             SharedPreferences preferences = getSharedPreferences("settings", Activity.MODE_PRIVATE);
	    		 SharedPreferences.Editor editor = preferences.edit();
	    		 editor.putInt("Visual_Mag", progress);
	    		 // Committed before the read-back so the native call receives the new magnitude.
	    		 editor.commit();
	    		 StarGLSurfaceView.nativeChangeSettings(preferences.getBoolean("Labels_Planets", true), preferences.getBoolean("Labels_BrightStars", true), preferences.getBoolean("Labels_Nebulae", false), preferences.getBoolean("Constellations_Lines", true), preferences.getBoolean("Constellations_Labels", true), preferences.getBoolean("Constellations_Artworks", true), preferences.getBoolean("Landscape_Landscape", true), preferences.getBoolean("Landscape_Atmosphere", true), preferences.getBoolean("Celestial_EquatorialGrid", false), preferences.getBoolean("Celestial_AzimuthalGrid", false), preferences.getBoolean("Celestial_EquatorLine", false), preferences.getBoolean("Celestial_EclipticLine", false), preferences.getInt("Visual_Mag", 9));
		    }
		});
	}
	
	@Override
	protected void onResume() {
		buttonLocation.setEnabled(true);
		// The label comes from the separate "location" preferences, falling back to the default
		// location text when no name was saved.
		SharedPreferences prefs = getSharedPreferences("location", Activity.MODE_PRIVATE);
    	String nameStr = prefs.getString("Using_Name", getResources().getString(R.string.default_location_desc));
    	buttonLocation.setText(nameStr);
        super.onResume();
    }
	
	/**
	 * Builds the dialog on the passed context. The install button first tries the Play Store app
	 * link; if no activity handles it, ActivityNotFoundException falls back to the web page for
	 * the same package.
	 */
	public void showGooglePlayAlert(final Context context){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getResources().getString(R.string.google_play_missing_title));
        alertDialog.setMessage(context.getResources().getString(R.string.google_play_missing_dialog));
        alertDialog.setPositiveButton(context.getResources().getString(R.string.google_play_missing_install), 
                new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog,int which) {
                    	try {
                    		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                    	} catch (ActivityNotFoundException e) {
                        	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
                        }
                    } 
                });
        alertDialog.setNegativeButton(context.getResources().getString(R.string.google_play_missing_cancel), 
                new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int which) {  
                        dialog.cancel();
                    } 
                }); 
        alertDialog.show();
    }
	
	/**
	 * One handler shared by all switches and keyed by view id; each case writes its own preference
	 * key, then every value is read back and sent to native code.
	 */
	private class SwitchCheckedChangeListener implements OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //Save data to preferences
			SharedPreferences preferences = getSharedPreferences("settings", Activity.MODE_PRIVATE);
    		SharedPreferences.Editor editor = preferences.edit();
    		switch (buttonView.getId()) {
    			case R.id.settingsSwitchPlanets:
        			editor.putBoolean("Labels_Planets", isChecked);
        			break;
    			case R.id.settingsSwitchStars:
    				editor.putBoolean("Labels_BrightStars", isChecked);
        			break;
    			case R.id.settingsSwitchNebulae:
    				editor.putBoolean("Labels_Nebulae", isChecked);
        			break;
    			case R.id.settingsSwitchLines:
    				editor.putBoolean("Constellations_Lines", isChecked);
        			break;
    			case R.id.settingsSwitchLabels:
    				editor.putBoolean("Constellations_Labels", isChecked);
        			break;
    			case R.id.settingsSwitchArtworks:
    				editor.putBoolean("Constellations_Artworks", isChecked);
        			break;
    			// Turning the landscape off also unchecks and locks the atmosphere, and turning it
    			// on checks and unlocks it. setChecked re-enters this listener for the atmosphere
    			// switch when its state changes, which commits and sends settings before this
    			// editor commits, so the final call below carries both new values.
    			case R.id.settingsSwitchLandscape:
    				editor.putBoolean("Landscape_Landscape", isChecked);
    				editor.putBoolean("Landscape_Atmosphere", isChecked);
    				settingsSwitchAtmosphere.setChecked(isChecked);
    				settingsSwitchAtmosphere.setEnabled(isChecked);
        			break;
    			case R.id.settingsSwitchAtmosphere:
    				editor.putBoolean("Landscape_Atmosphere", isChecked);
        			break;
    			case R.id.settingsSwitchEquatorial:
    				editor.putBoolean("Celestial_EquatorialGrid", isChecked);
        			break;
    			case R.id.settingsSwitchAzimuthal:
    				editor.putBoolean("Celestial_AzimuthalGrid", isChecked);
        			break;
    			case R.id.settingsSwitchEquator:
    				editor.putBoolean("Celestial_EquatorLine", isChecked);
        			break;
    			case R.id.settingsSwitchEcliptic:
    				editor.putBoolean("Celestial_EclipticLine", isChecked);
        			break;
    		}
    		// Committed before the read-back so nativeChangeSettings receives the value just
    		// changed.
    		editor.commit();
    		StarGLSurfaceView.nativeChangeSettings(preferences.getBoolean("Labels_Planets", true), preferences.getBoolean("Labels_BrightStars", true), preferences.getBoolean("Labels_Nebulae", false), preferences.getBoolean("Constellations_Lines", true), preferences.getBoolean("Constellations_Labels", true), preferences.getBoolean("Constellations_Artworks", true), preferences.getBoolean("Landscape_Landscape", true), preferences.getBoolean("Landscape_Atmosphere", true), preferences.getBoolean("Celestial_EquatorialGrid", false), preferences.getBoolean("Celestial_AzimuthalGrid", false), preferences.getBoolean("Celestial_EquatorLine", false), preferences.getBoolean("Celestial_EclipticLine", false), preferences.getInt("Visual_Mag", 9));
		}
	}

}

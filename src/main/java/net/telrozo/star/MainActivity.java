/*
 * Shows a pulsing loading label while a background task unpacks bundled asset folders into app
 * storage, then replaces the layout with the GL sky view and its overlay controls. Fine location
 * permission is checked on create and restart, and a granted permission starts a GPS fix. Other
 * lifecycle callbacks forward to the view: listeners follow pause and resume, GPS stops on stop,
 * the view's timer is removed on stop and reposted on restart, and native resources are released
 * on destroy.
 */
package net.telrozo.star;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

	private static native void nativeRelease();
	private static final int PERMISSION_REQUEST_CODE = 200;
	/**
	 * Time of the last back press that showed the exit hint; starting at zero makes the first
	 * press always show it.
	 */
	private long exitTime = 0;
	
	public Handler timerHandler = new Handler(); 
	/**
	 * Cycles the label suffix "  ", ". ", ".." and back every 500 ms; each step compares the full
	 * string, so unmatched text stays as it is while the runnable keeps reposting until
	 * onPostExecute removes it.
	 */
	public Runnable timerRunnable = new Runnable(){
        public void run() {
        	if(loadingTitle.getText().equals(getResources().getString(R.string.loading_title) + "  ")){
        		loadingTitle.setText(getResources().getString(R.string.loading_title) + ". ");
        	}else{
        		if(loadingTitle.getText().equals(getResources().getString(R.string.loading_title) + ". ")){
            		loadingTitle.setText(getResources().getString(R.string.loading_title) + "..");
            	}else{
            		if(loadingTitle.getText().equals(getResources().getString(R.string.loading_title) + "..")){
                		loadingTitle.setText(getResources().getString(R.string.loading_title) + "  ");
            		}
            	}
        	}
        	timerHandler.postDelayed(this, 500);
        }
    };
    
	private StarGLSurfaceView starGLView;
	private TextView loadingTitle;

	static {
        System.loadLibrary("starglview");
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    //Full Screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		//First Screen
		setContentView(R.layout.activity_main);
		//Loading...
		loadingTitle=(TextView) findViewById(R.id.loadingTitle);
		// Seeds the label with the first suffix the runnable recognises; any other text would keep
		// the animation from advancing.
		loadingTitle.setText(getResources().getString(R.string.loading_title) + "  ");
		timerHandler.postDelayed(timerRunnable, 0);
		//Initialize StarGLSurfaceView
		starGLView = new StarGLSurfaceView(this);
		if(checkPermission()){
			starGLView.gps.getLocation();
		}else {
		    requestPermission();
		}
		// Copying runs off the UI thread; the sky view replaces the loading layout only in
		// onPostExecute.
		InitTask initTask = new InitTask();
		initTask.execute();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		starGLView.unregisterListeners();
	}

	@Override
	protected void onResume() {
		if(starGLView.starRenderer.canDraw){
			starGLView.resumeButtons();
		}
		starGLView.registerListeners();
	    super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		starGLView.gps.stopUsingGPS();
		if(starGLView.starRenderer.canDraw){
			starGLView.timerHandler.removeCallbacks(starGLView.timerRunnable);
		}
	}
	
	@Override
	protected void onRestart() {
        if(starGLView.starRenderer.canDraw){
        	starGLView.timerHandler.postDelayed(starGLView.timerRunnable, 0);
        	if(checkPermission()){
	    		starGLView.gps.getLocation();
	    		starGLView.setCurrentLocation(this);
	    	}else {
			    requestPermission();
			}
		}
        super.onRestart();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(starGLView.broadcastReceiver);
		nativeRelease();
	}
	
	public void onBackPressed() {
		// Example: a press at 10000 ms shows the toast and stores 10000; a second press at 11500
		// is 1500 ms later, so the activity finishes and the process exits, while one at 12500
		// shows the hint again.
		if((System.currentTimeMillis()-exitTime) > 2000){
			Toast.makeText(this,getResources().getString(R.string.exit_desc),Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}
	}
	
	private class InitTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {
			// An existing setup3.0.ini means an earlier unpack finished; when it is absent, data
			// and textures are copied again in full.
			File destination = new File(getFilesDir().getAbsolutePath() + "/setup/setup3.0.ini");
	    	if (!destination.exists()) {
	    		copyAsset("data");
	    		copyAsset("textures");
	    	}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.i("MainActivity", "Setup done");
			timerHandler.removeCallbacks(timerRunnable);
			// Runs on the UI thread on every launch, so setup is copied even when data and
			// textures were skipped.
			copyAsset("setup");
			setContentView(starGLView);
			addContentView(starGLView.mainViewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}		
	}
	
	/**
	 * Recursively mirrors an asset path into getFilesDir(). AssetManager.list gives an empty array
	 * for a plain file, so the thrown IOException sends that case, and any listing failure, to
	 * copyFileAsset; directories are created before their children.
	 */
	private void copyAsset(String path) {
		AssetManager mngr = getAssets();
		String[] list;
		try {
			list = mngr.list(path);
			if (list == null || list.length == 0)
				throw new IOException();
			File f = new File(getFilesDir(), path);
			f.mkdirs();
			for (String d : list)
				copyAsset(path + "/" + d);
		} catch (IOException e) {
			copyFileAsset(path);
		}
	}

	private void copyFileAsset(String path) {
		File f = new File(getFilesDir(), path);
		try {
			InputStream is = getAssets().open(path);
			OutputStream os = new FileOutputStream(f);
			// Copies in 1 KB chunks until read returns -1; any IOException logs, finishes the
			// activity and ends the process.
			byte[] buf = new byte[1024];
			int read = is.read(buf);
			while (read != -1) {
				os.write(buf, 0, read);
				read = is.read(buf);
			}
			os.close();
			is.close();
		} catch (IOException e) {
			Log.e("MainActivity", "Extracting files failed. Abort ...");
			finish();
			System.exit(0);
		}
	}
	
	private boolean checkPermission() {
		int result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
		if (result == PackageManager.PERMISSION_GRANTED){
			return true;
		} else {
			return false;
		}
	}
	
	private void requestPermission(){
	    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
	        case PERMISSION_REQUEST_CODE:
	        if(grantResults.length > 0){
	            // Only the first result is read because a single permission is requested; the
	            // location reaches the view only once its renderer can draw, and a refusal keeps
	            // the default location with a notice.
	            boolean locationAccepted = grantResults[0]==PackageManager.PERMISSION_GRANTED;  
	            if(locationAccepted){
	            	starGLView.gps.getLocation();
	            	if(starGLView.starRenderer.canDraw){
	            		starGLView.setCurrentLocation(this);
	            	}
	            }else{
	            	Toast.makeText(this, getResources().getString(R.string.use_default_location_desc), Toast.LENGTH_LONG).show();
	            }
	        }
	        break;
		}
    }
	
}

/*
 * Hosts the sky view on an OpenGL surface and drives a native sky engine through static native
 * methods. Its overlay controls are built in a separate public FrameLayout, mainViewLayout, which
 * is not attached to this view here. The constructor sizes the surface, shows a splash and builds
 * the search strips. Button wiring, settings, location and the two repeating main-thread timers
 * wait for the actionInitDone broadcast. Touch, sensor, timer and button callbacks share one set
 * of fields (time offset and pause state, heading state, the selected object's details and the
 * detail-button lock) and pass results to native calls or to StarRenderer fields.
 * registerListeners must run before that broadcast is handled, because the init branch reads
 * isHeadingButton once to hide the heading button.
 */
package net.telrozo.star;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

/**
 * Implements SensorEventListener so that registerListeners can hand this view straight to
 * SensorManager. Filtered heading and altitude from the sensors go into starRenderer fields rather
 * than to native calls.
 */
public class StarGLSurfaceView extends GLSurfaceView implements SensorEventListener {
	
	// Actions & Broadcast
	public final static String actionInitDone = "net.telrozo.star.broadcast.action.initdone";
	public final static String actionTimeChange = "net.telrozo.star.broadcast.action.timechange";
	
	/**
	 * Created in the constructor. Its public fields (initDone, canDraw, isHeadingWork,
	 * theAltPoint, theHeadingPoint, the turn flags and turnCount) carry touch and sensor results
	 * from this view to the renderer.
	 */
	public StarRenderer starRenderer;
	
	/**
	 * Despite the name, this holds twice the screen size in dp and is the fixed surface size, so 1
	 * dp of touch equals 2 surface pixels. Example: 1080 px wide at density 3 gives 1080*2/3 =
	 * 720.
	 */
	private int widthDIP;
	private int heightDIP;
	/**
	 * Pixels per dp. Touch coordinates are divided by it to get dp, and dp layout offsets are
	 * multiplied by it to get pixels.
	 */
	private float density;
	
	// View
	public FrameLayout mainViewLayout;
	
	/**
	 * Shown from construction until the init branch of the receiver removes it.
	 */
	private FrameLayout splashView;
	/**
	 * Search panel. It starts parked 222 dp below its laid-out place and is slid in and out by
	 * translationY animations.
	 */
	private FrameLayout buttonSearchLayout;
	/**
	 * Bottom bar, slid 88 dp down while search is open. It stays null until init.
	 */
	private FrameLayout buttonBottomLayout;
	
	/**
	 * Every button here is assigned in the init branch of the receiver and is null before it. That
	 * is why the 500 ms timer and resumeButtons test them first.
	 */
	private Button buttonSearch;
	private Button buttonSearchConstellation;
	private Button buttonSearchPlanet;
	private Button buttonSearchNebula;
	private Button buttonSearchClose;
	private Button buttonSearchZoomin;
	private Button buttonSearchZoomout;
	private Button buttonDate;
	private Button buttonDetail;
	private Button buttonTime;
	private Button buttonPause;
	private Button buttonCurrent;
	private Button buttonHeading;
	private Button buttonSettings;
	
	/**
	 * Null until init. statusBarMessage shows the selected object's short info, and statusBarFov
	 * is rewritten every 50 ms by timerRunnableFov.
	 */
	private TextView statusBarMessage;
	private TextView statusBarFov;
	
	public GPSTracker gps;
	
	// Touch
	private int mode = 0;
	/**
	 * Move events since the last down or finger-count change. Moves 1 to 3 are ignored so small
	 * jitter does not turn or zoom the view, and move 8 cancels a pending tap.
	 */
	private int moveCounts;
	/**
	 * True from first touch until a second finger, a pinch move or the eighth drag move. While it
	 * is still true at release, the release is treated as a tap that selects an object.
	 */
	private boolean isClick;
	/**
	 * All drag points are stored in dp, already divided by density.
	 */
	private PointF point;
	/**
	 * Finger position at the last handled move; each drag step turns the view by the distance from
	 * it.
	 */
	private PointF previouspoint;
	/**
	 * Position one handled move before previouspoint. On release the fling speed is measured from
	 * it to the release point.
	 */
	private PointF previousflagpoint;
	/**
	 * Event times in ms; lastTick starts at the down event and advances with each handled move.
	 */
	private long thisTick;
	private long lastTick;
	/**
	 * Milliseconds between the last two handled moves, used as the divisor for fling speed.
	 */
	private int moveTime;
	/**
	 * Pinch uses fingers 0 and 1 only; the previous pair is the baseline for the next spread
	 * change.
	 */
	private PointF point1;
    private PointF previouspoint1;
    private PointF point2;
    private PointF previouspoint2;
	
	// Sensors
	public SensorManager sensorManager;
	/**
	 * True only when both a magnetometer and an accelerometer exist. Set by registerListeners,
	 * read once at init to hide the heading button, and checked again by the timer and
	 * unregisterListeners.
	 */
	private boolean isHeadingButton;
	/**
	 * Latest copies of each sensor's values; each is null until its sensor reports once, and no
	 * heading is computed before both are set.
	 */
	private float[] mGravity;
	private float[] mMagnetic;
	
	/**
	 * Rotation matrix buffers reused on every sensor event by getHeadingPoint; R_out holds the
	 * remapped matrix.
	 */
	private float[] R_in = new float[9];
	private float[] R_out = new float[9];
	
	/**
	 * Output of SensorManager.getOrientation; only element 0, the azimuth in radians, is used.
	 */
	private float[] mHeading = new float[3];
	private Filter mHeading_filter = new Filter();
	private FilterLite mAlt_filter = new FilterLite();
	
	/**
	 * Heading mode flag, copied into starRenderer.isHeadingWork wherever it changes. It turns on
	 * from the heading button or the timer's raise detection, and off from the heading button,
	 * opening search or dragging.
	 */
	private boolean isHeadingWork;
	/**
	 * theAltPoint as seen on the previous 500 ms tick, and the lowest value seen since heading
	 * mode last turned off. Together they detect the device being raised.
	 */
	private double preGravityZ;
	private double minGravityZ;
	
	// Time
	private double deltaTime;
	/**
	 * Shown time is nowTime + deltaTime while running and pauseTime + deltaTime while paused, in
	 * the units of nativeGetCurrentTime. DateActivity and TimeActivity receive all three values
	 * plus timePause and send back a new deltaTime with actionTimeChange.
	 */
	private boolean timePause;
	private double pauseTime;
	/**
	 * True while the shown time differs from live time; only then does the current-time button
	 * react to touches.
	 */
	private boolean isButtonTimeCurrentOn;
	
	/**
	 * Read once from native code at init. It is reapplied on every running tick because every
	 * paused tick sets the native speed to 0.
	 */
	private double runningTimeSpeed;
	
	// FOV
	private double moveFov;
	
	// Time Handler
	public Handler timerHandler = new Handler();
	/**
	 * Runs on the main thread every 500 ms once init posts it. It reposts itself at the end even
	 * while the buttons are null.
	 */
	public Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			
			// Tick
			if(buttonDate != null && buttonTime != null && buttonDetail != null){
				
				// The native time speed is set on every tick, so pausing or resuming takes effect
				// within one tick.
				double nowTime = nativeGetCurrentTime();
				if(timePause){
					nativeSetTimeSpeed(0.0);
					buttonDate.setText(nativeGetPrintableDate(pauseTime + deltaTime));
					buttonTime.setText(nativeGetPrintableTime(pauseTime + deltaTime));
				}
				else {
					nativeSetTimeSpeed(runningTimeSpeed);
					buttonDate.setText(nativeGetPrintableDate(nowTime + deltaTime));
					buttonTime.setText(nativeGetPrintableTime(nowTime + deltaTime));
				}
				
				// Counts ticks since a tap last showed the detail button. At 6 ticks, about 3 s,
				// the button hides unless a search selection locked it. The count keeps rising
				// after 6, so the hide fires only once per reset.
				buttonDetailTimeCount++;
				if(buttonDetailTimeCount == 6 && isLockButtonDetail == false)
				{
					buttonDetail.setVisibility(View.INVISIBLE);
				}
				
				// Heading Work
				if(isHeadingButton && !isHeadingWork && !isSearch && buttonHeading != null && starRenderer.theAltPoint > 0.3 && preGravityZ < 0.3 && minGravityZ < 0)
				{					
					buttonHeading.setBackgroundResource(R.drawable.headingon);
					
					isHeadingWork = true;
					starRenderer.isHeadingWork = true;
					
					buttonDetail.setVisibility(View.INVISIBLE);
				}
				// Updated after the check so the next tick compares against this one. minGravityZ
				// only falls here, and is reset to 0 wherever heading mode is turned off.
				preGravityZ = starRenderer.theAltPoint;
				if(starRenderer.theAltPoint < minGravityZ) minGravityZ = starRenderer.theAltPoint;
			}
			
			// Reschedules itself; nothing in the document removes this callback.
			timerHandler.postDelayed(this, 500);
		}
	};
	/**
	 * Reset to 0 when a tap shows the detail button and when timerRunnableButtonDetail runs.
	 */
	private int buttonDetailTimeCount;
	
	
	// Fov Timer Handler
	public Handler timerHandlerFov = new Handler();
	/**
	 * Every 50 ms after init, shows the native FOV, using more decimals as it shrinks. Example:
	 * 45.3 shows 'FOV: 45°', 0.5 shows 'FOV: 0.5°' and 0.05 shows 'FOV: 0.05°'. It also refreshes
	 * moveFov.
	 */
	public Runnable timerRunnableFov = new Runnable() {
		@Override
		public void run() {
			if(statusBarFov != null)
			{
				moveFov = nativeGetFov();
				
				DecimalFormat df = new DecimalFormat();   
				// 'FOV: ' and the degree sign are literal prefix and suffix in the DecimalFormat
				// pattern. Only the 0 and 0.0 parts format digits, with rounding to that many
				// places.
				if(moveFov > 10) df.applyPattern("FOV: 0\u00B0"); 
				else if (moveFov > 0.1) df.applyPattern("FOV: 0.0\u00B0"); 
				else if (moveFov > 0.01) df.applyPattern("FOV: 0.00\u00B0"); 
				else df.applyPattern("FOV: 0.000\u00B0");
				statusBarFov.setText(df.format(moveFov));
			}
			
			timerHandlerFov.postDelayed(this, 50);
		}
	};
	
	// ButtonDetail Timer Handler
	public Handler timerHandlerButtonDetail = new Handler();
	/**
	 * Posted 1 s after a search item is chosen. It shows the detail button, resets the hide count
	 * and sets the lock. While the lock is set, the 3 s auto-hide and the zoom, pinch and
	 * detail-tap hides leave the button alone. searchViewUnTap cancels this callback and clears
	 * the lock.
	 */
	public Runnable timerRunnableButtonDetail = new Runnable() {
		@Override
		public void run() {
			buttonDetail.setVisibility(View.VISIBLE);
			buttonDetailTimeCount = 0;
			isLockButtonDetail = true;
		}
	};
	
	// Search
	private boolean isSearch;
	private boolean isLockButtonDetail;
	
	/**
	 * One horizontal strip per category; the tabs keep only the strip matching buttonSearchIndex
	 * visible.
	 */
	private HorizontalScrollView scrollViewConstellation;
	/**
	 * Marker placed under the last tapped item of the strip.
	 */
	private ImageView tapConstellation;
	/**
	 * 0 for constellations, 1 for planets, 2 for nebulae. It chooses which tab shows the selected
	 * pressed image.
	 */
	private int buttonSearchIndex;
	
	private HorizontalScrollView scrollViewPlanet;
	private ImageView tapPlanet;
	
	private HorizontalScrollView scrollViewNebula;
	private ImageView tapNebula;
	
	/**
	 * Text passed to DetailActivity. For sky taps and planet or nebula searches it is the native
	 * detail string. For a constellation it is only the constellation's name.
	 */
	private String selectedObjectDetails;
	/**
	 * Contents of details/index.dat, one object per line. An object gets a detail button only when
	 * the first line of its detail string equals one of these lines.
	 */
	private String detailsIndex;
	
	// Broadcast Receiver
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		// Runs on the main thread. The three actions are tested with separate ifs, and since an
		// intent carries one action only one branch does work.
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			
			// Render Init Done
			if (action.equals(actionInitDone)){
				// Init branch: swaps the splash for the status bar, top and bottom controls.
				// Everything that touches those buttons depends on this having run.
				mainViewLayout.removeView(splashView);
				
				
				LayoutInflater textBarInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with the parent but not attached, so layout params come from
				// mainViewLayout, then added explicitly.
				FrameLayout textBar = (FrameLayout) textBarInflater.inflate(R.layout.text_statusbar, mainViewLayout, false);
				mainViewLayout.addView(textBar);
				
				// Lookups go through mainViewLayout, so they find views in any layout added so
				// far, including the search panel added by the constructor.
				statusBarMessage = (TextView) mainViewLayout.findViewById(R.id.statusBarMessage);
				statusBarFov = (TextView) mainViewLayout.findViewById(R.id.statusBarFov);
				
				// Placeholder text until the first FOV timer tick replaces it.
				statusBarFov.setText("FOV: 75\u00B0");
				
				LayoutInflater buttonTopInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				FrameLayout buttonTop = (FrameLayout) buttonTopInflater.inflate(R.layout.button_top, mainViewLayout, false);
				mainViewLayout.addView(buttonTop);
				
				LayoutInflater buttonBottomInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				buttonBottomLayout = (FrameLayout) buttonBottomInflater.inflate(R.layout.button_bottom, mainViewLayout, false);
				mainViewLayout.addView(buttonBottomLayout);
				
				
				// Search
				buttonSearch = (Button) mainViewLayout.findViewById(R.id.buttonSearch);
				// A touch listener rather than a click listener, so the pressed image can be shown
				// on down and swapped back on up. The action fires on any ACTION_UP, even if the
				// finger slid off the button.
				buttonSearch.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	buttonSearch.setBackgroundResource(R.drawable.search_down);
                                break;
                            case MotionEvent.ACTION_UP:
                            	buttonSearch.setBackgroundResource(R.drawable.search);
                            	
                            	// Quit Heading
                            	if(isHeadingWork){
                    				buttonHeading.setBackgroundResource(R.drawable.heading);
                    				isHeadingWork = false;
                    				starRenderer.isHeadingWork = false;
                    				minGravityZ = 0;
                        		}
                    			
                            	// Search mode
                            	nativeSearchModeViewChange();
                            	
                            	// The bottom bar slides 88 dp down while the search panel slides
                            	// up from 222 dp below; both take 500 ms.
                            	ObjectAnimator.ofFloat(buttonBottomLayout, "translationY", 0, 88 * density).setDuration(500).start();
                            	ObjectAnimator.ofFloat(buttonSearchLayout, "translationY", 222 * density, 0).setDuration(500).start();
                            	
                            	// Double click lock
                            	buttonSearch.setEnabled(false);
                            	buttonSearchClose.setEnabled(false);
                            	
                        		Handler handler = new Handler();   
                        		Runnable r = new Runnable() {  
                        		    @Override  
                        		    public void run() {  
                        		    	buttonSearch.setEnabled(true);
                        		    	buttonSearchClose.setEnabled(true);
                        		    }  
                        		};  
                        		handler.postDelayed(r, 500);
                            	
                            	// Marks search as open. This lowers the detail button's bottom
                            	// limit and makes the settings button close search first.
                            	isSearch = true;
                            	buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});
				
				// The pressed image depends on whether the tab is already selected. On release it
				// becomes the selected tab, clears any tap marker and shows only its own strip.
				buttonSearchConstellation = (Button) mainViewLayout.findViewById(R.id.buttonSearchConstellation);
				buttonSearchConstellation.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	if(buttonSearchIndex == 0){
                            		buttonSearchConstellation.setBackgroundResource(R.drawable.searchconstellation_select_down);
                            	}else{
                            		buttonSearchConstellation.setBackgroundResource(R.drawable.searchconstellation_down);
                            	}
                                break;
                            case MotionEvent.ACTION_UP:
                            	buttonSearchConstellation.setBackgroundResource(R.drawable.searchconstellation_select);
                            	buttonSearchPlanet.setBackgroundResource(R.drawable.searchplanet);
                        		buttonSearchNebula.setBackgroundResource(R.drawable.searchnebula);
                            	
                            	buttonSearchIndex = 0;
                            	
                            	searchViewUnTap();
                            	scrollViewConstellation.setVisibility(View.VISIBLE);
                            	scrollViewPlanet.setVisibility(View.INVISIBLE);
                            	scrollViewNebula.setVisibility(View.INVISIBLE);
                            	buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});
				// Constellations is the selected tab after init, matching the strip the
				// constructor leaves visible.
				buttonSearchIndex = 0;
				buttonSearchConstellation.setBackgroundResource(R.drawable.searchconstellation_select);
				
				buttonSearchPlanet = (Button) mainViewLayout.findViewById(R.id.buttonSearchPlanet);
				buttonSearchPlanet.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	if(buttonSearchIndex == 1){
                            		buttonSearchPlanet.setBackgroundResource(R.drawable.searchplanet_select_down);
                            	}else{
                            		buttonSearchPlanet.setBackgroundResource(R.drawable.searchplanet_down);
                            	}
                                break;
                            case MotionEvent.ACTION_UP:
                            	buttonSearchConstellation.setBackgroundResource(R.drawable.searchconstellation);
                            	buttonSearchPlanet.setBackgroundResource(R.drawable.searchplanet_select);
                            	buttonSearchNebula.setBackgroundResource(R.drawable.searchnebula);
                            	
                            	buttonSearchIndex = 1;
                            	
                            	searchViewUnTap();
                            	scrollViewConstellation.setVisibility(View.INVISIBLE);
                            	scrollViewPlanet.setVisibility(View.VISIBLE);
                            	scrollViewNebula.setVisibility(View.INVISIBLE);
                            	buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});
				
				buttonSearchNebula = (Button) mainViewLayout.findViewById(R.id.buttonSearchNebula);
				buttonSearchNebula.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	if(buttonSearchIndex == 2){
                            		buttonSearchNebula.setBackgroundResource(R.drawable.searchnebula_select_down);
                            	}else{
                            		buttonSearchNebula.setBackgroundResource(R.drawable.searchnebula_down);
                            	}
                                break;
                            case MotionEvent.ACTION_UP:
                            	buttonSearchConstellation.setBackgroundResource(R.drawable.searchconstellation);
                            	buttonSearchPlanet.setBackgroundResource(R.drawable.searchplanet);
                            	buttonSearchNebula.setBackgroundResource(R.drawable.searchnebula_select);
                            	
                            	buttonSearchIndex = 2;
                            	
                            	searchViewUnTap();
                            	scrollViewConstellation.setVisibility(View.INVISIBLE);
                            	scrollViewPlanet.setVisibility(View.INVISIBLE);
                            	scrollViewNebula.setVisibility(View.VISIBLE);
                            	buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});
				
				buttonSearchClose = (Button) mainViewLayout.findViewById(R.id.buttonSearchClose);
				buttonSearchClose.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	buttonSearchClose.setBackgroundResource(R.drawable.searchclose_down);
                                break;
                            case MotionEvent.ACTION_UP:
                            	buttonSearchClose.setBackgroundResource(R.drawable.searchclose);
                            	
                            	// Close Search Mode
                            	closeSearchView();
                            	
                            	buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});
				
				// Zoom buttons step the search view through native calls. They hide the detail
				// button only when no search selection has locked it.
				buttonSearchZoomin = (Button) mainViewLayout.findViewById(R.id.buttonSearcZoomin);
				buttonSearchZoomin.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	buttonSearchZoomin.setBackgroundResource(R.drawable.searchzoomin_down);
                                break;
                            case MotionEvent.ACTION_UP:
                            	buttonSearchZoomin.setBackgroundResource(R.drawable.searchzoomin);
                            	
                            	nativeSearchViewZoomIn();
                            	if(isLockButtonDetail == false)
                            		buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});
				
				buttonSearchZoomout = (Button) mainViewLayout.findViewById(R.id.buttonSearcZoomout);
				buttonSearchZoomout.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	buttonSearchZoomout.setBackgroundResource(R.drawable.searchzoomout_down);
                                break;
                            case MotionEvent.ACTION_UP:
                            	buttonSearchZoomout.setBackgroundResource(R.drawable.searchzoomout);
                            	
                            	nativeSearchViewZoomOut();
                            	if(isLockButtonDetail == false)
                            		buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});
				
				
				// Heading
				buttonHeading = (Button) mainViewLayout.findViewById(R.id.buttonHeading);
				// Toggles heading mode and keeps the renderer flag and button image in step.
				// Turning it off also resets minGravityZ so the timer needs a fresh dip below 0
				// before auto-entering again.
				buttonHeading.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	if(!isHeadingWork)
                            		buttonHeading.setBackgroundResource(R.drawable.heading_down);
                            	else
                            		buttonHeading.setBackgroundResource(R.drawable.headingon_down);
                                break;
                            case MotionEvent.ACTION_UP:
                            	if(!isHeadingWork)
                            	{
                            		buttonHeading.setBackgroundResource(R.drawable.headingon);
                            		
                            		isHeadingWork = true;
                            		starRenderer.isHeadingWork = true;
                            	}
                            	else
                            	{
                            		buttonHeading.setBackgroundResource(R.drawable.heading);
                    				
                    				isHeadingWork = false;
                    				starRenderer.isHeadingWork = false;
                    				minGravityZ = 0;
                            	}
                		
                            	
                            	buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});
				
				// Without both sensors, heading mode cannot be entered from this button, because
				// the button is never shown.
				if(isHeadingButton == false && buttonHeading != null)
				{
					buttonHeading.setVisibility(View.INVISIBLE);
				}
				
				// Settings
				buttonSettings = (Button) mainViewLayout.findViewById(R.id.buttonSettings);
				// Closes search first so settings are reapplied and the panels slide back. It then
				// disables the launch buttons until resumeButtons re-enables them, so a second tap
				// cannot start another activity.
				buttonSettings.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	buttonSettings.setBackgroundResource(R.drawable.settings_down);
                            	
                                break;
                            case MotionEvent.ACTION_UP:                          	
                            	// Quit search
                            	if(isSearch)
                            		closeSearchView();
                            	
                            	disableButtons();

                                Intent intentSettings = new Intent(context, SettingsActivity.class);
                            	context.startActivity(intentSettings);
                            	
                            	buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});

				
				// Detail
				buttonDetail = (Button) mainViewLayout.findViewById(R.id.buttonDetail);
				// Hidden until a tap or search selection finds an object listed in detailsIndex.
				buttonDetail.setVisibility(View.INVISIBLE);
				buttonDetail.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	buttonDetail.setBackgroundResource(R.drawable.detail_down);
                            	
                                break;
                            case MotionEvent.ACTION_UP:               	
                            	disableButtons();
                            	
                            	Intent intentDetail = new Intent(context, DetailActivity.class);
                            	// DetailActivity gets the detail text, and isSearch as the string
                            	// 'Yes' or 'No' rather than a boolean.
                            	intentDetail.putExtra("objectDetails", selectedObjectDetails);
                            	intentDetail.putExtra("isSearch", isSearch?"Yes":"No");
                            	context.startActivity(intentDetail);
                            	
                            	if(isLockButtonDetail == false)
                            		buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});
				
				// Time
				buttonDate = (Button) mainViewLayout.findViewById(R.id.buttonDate);
				// Click listener with the click sound off. It passes the live time, pauseTime,
				// deltaTime and timePause so the picker can compute a new deltaTime and send it
				// back with actionTimeChange.
				buttonDate.setSoundEffectsEnabled(false); 
				buttonDate.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						disableButtons();
						
						Intent intentDate = new Intent(context, DateActivity.class);
						intentDate.putExtra("nowTime", nativeGetCurrentTime());
						intentDate.putExtra("pauseTime", pauseTime);
						intentDate.putExtra("deltaTime", deltaTime);
						intentDate.putExtra("timePause", timePause);
						context.startActivity(intentDate);
						
						buttonDetail.setVisibility(View.INVISIBLE);
					}
				});
				
				buttonTime = (Button) mainViewLayout.findViewById(R.id.buttonTime);
				buttonTime.setSoundEffectsEnabled(false); 
				buttonTime.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						disableButtons();
						
						Intent intentTime = new Intent(context, TimeActivity.class);
						intentTime.putExtra("nowTime", nativeGetCurrentTime());
						intentTime.putExtra("pauseTime", pauseTime);
						intentTime.putExtra("deltaTime", deltaTime);
						intentTime.putExtra("timePause", timePause);
						context.startActivity(intentTime);
						
						buttonDetail.setVisibility(View.INVISIBLE);
					}
				});
				
				buttonPause = (Button) mainViewLayout.findViewById(R.id.buttonPause);
				buttonPause.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	if(timePause)
                            		buttonPause.setBackgroundResource(R.drawable.timerun_down);
                            	else
                            		buttonPause.setBackgroundResource(R.drawable.timepause_down);
                                break;
                            case MotionEvent.ACTION_UP:
                            	// Resuming folds the pause length into deltaTime so the shown time
                            	// carries on from where it stopped. Example: paused at 100.0 with
                            	// delta 0 and resumed when now is 100.5; delta becomes -0.5, and
                            	// 100.5 - 0.5 shows 100.0.
                            	if(timePause)
                            	{
                            		buttonPause.setBackgroundResource(R.drawable.timepause);
                            		timePause = false;
                            		deltaTime += (pauseTime - nativeGetCurrentTime());
                            	}
                            	else
                            	{
                            		buttonPause.setBackgroundResource(R.drawable.timerun);
                                	timePause = true;
                                	pauseTime = nativeGetCurrentTime();
                                	// Pausing always marks the time as not current, which enables
                                	// the current-time button.
                                	buttonCurrent.setBackgroundResource(R.drawable.timecurrenton);
                                	isButtonTimeCurrentOn = true;
                            	}
                            	
                            	buttonDetail.setVisibility(View.INVISIBLE);
                                break;
						}
						
						return true;
					}
				});	
				
				buttonCurrent = (Button) mainViewLayout.findViewById(R.id.buttonCurrent);
				buttonCurrent.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	if(isButtonTimeCurrentOn)
                            		buttonCurrent.setBackgroundResource(R.drawable.timecurrenton_down);
                                break;
                            case MotionEvent.ACTION_UP:
                            	// Acts only while lit. It returns to live time by clearing the
                            	// offset, telling native code the current time at once rather than
                            	// waiting for a tick, and unpausing.
                            	if(isButtonTimeCurrentOn)
                            	{
	                            	buttonCurrent.setBackgroundResource(R.drawable.timecurrent);
	                            	
	                            	isButtonTimeCurrentOn = false;
	                            	
	                            	deltaTime = 0.0;
	                            	// pauseTime is refreshed so a later pause-resume cycle starts
	                            	// from current values.
	                            	pauseTime = nativeGetCurrentTime();
	                            	
	                            	nativeSetJDay(pauseTime);
	                            	
	                            	if(timePause)
	                            	{
	                            		buttonPause.setBackgroundResource(R.drawable.timepause);
	                            		timePause = false;
	                            	}
	                            	
	                            	buttonDetail.setVisibility(View.INVISIBLE);
                            	}
                                break;
						}
						
						return true;
					}
				});
				
				// detailIndex
				detailsIndex = readFromfile("details/index.dat", context);
				
				// Time Initialize
				deltaTime = 0.0;
				// Each init run starts with live time, running, and the current button off,
				// whatever values the fields held before.
				timePause = false;
				isButtonTimeCurrentOn = false;
				
				// Read after native init, so it is the engine's own starting speed.
				runningTimeSpeed = nativeGetTimeSpeed();
				
				// Heading Initialize
				isHeadingWork = false;
				// Heading detection starts clean: no previous tick and no dip below 0 recorded
				// yet.
				preGravityZ = 0;
				minGravityZ = 0;
				
				// Read settings
				android.content.SharedPreferences settingPrefs = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
				// These keys and defaults must stay the same as in closeSearchView, which sends
				// the same set again. The argument order follows nativeChangeSettings.
				nativeChangeSettings(settingPrefs.getBoolean("Labels_Planets", true), settingPrefs.getBoolean("Labels_BrightStars", true),  settingPrefs.getBoolean("Labels_Nebulae", false), 
									 settingPrefs.getBoolean("Constellations_Lines", true), settingPrefs.getBoolean("Constellations_Labels", true), settingPrefs.getBoolean("Constellations_Artworks", true),
									 settingPrefs.getBoolean("Landscape_Landscape", true), settingPrefs.getBoolean("Landscape_Atmosphere", true), 
									 settingPrefs.getBoolean("Celestial_EquatorialGrid", false), settingPrefs.getBoolean("Celestial_AzimuthalGrid", false), settingPrefs.getBoolean("Celestial_EquatorLine", false), settingPrefs.getBoolean("Celestial_EclipticLine", false), 
									 settingPrefs.getInt("Visual_Mag", 9));
				
				// Set Current Location
				setCurrentLocation(context);
				
				// The review prompt shows when the stored open count, read before this run's
				// increment, is 3, 10 or 30 and the app is not marked rated. The count rises on
				// every init, so each of those counts can prompt only once.
				android.content.SharedPreferences reviewPrefs = context.getSharedPreferences("review", Activity.MODE_PRIVATE);
				boolean appAlreadyRated = reviewPrefs.getBoolean("App_Already_Rated", false);
				int appOpenCounts = reviewPrefs.getInt("App_Open_Counts", 0);
				if(!appAlreadyRated && (appOpenCounts == 3 || appOpenCounts == 10 || appOpenCounts == 30)){
					showReviewAlert(context);
				}
				appOpenCounts++;
				android.content.SharedPreferences.Editor reviewPrefEditor = reviewPrefs.edit();
				reviewPrefEditor.putInt("App_Open_Counts", appOpenCounts);
				// commit writes synchronously, so the new count is on disk before the timers
				// start.
				reviewPrefEditor.commit();
				
				// Time Handler
				timerHandler.postDelayed(timerRunnable, 0);
				// Fov Handler
				timerHandlerFov.postDelayed(timerRunnableFov, 0);
			}
			
			// Time Change
			if (action.equals(actionTimeChange)){
				// New offset from the date or time picker; a missing extra gives 0.0.
				deltaTime = intent.getDoubleExtra("deltaTime", 0.0);
				
				buttonCurrent.setBackgroundResource(R.drawable.timecurrenton);
            	isButtonTimeCurrentOn = true;
                            	
            	// Time is shown as current again only when the offset is under 1e-6 and time is
            	// running. A paused clock stays marked not current even with a zero offset.
            	if(Math.abs(deltaTime) < 0.000001 && !timePause)
            	{
            		buttonCurrent.setBackgroundResource(R.drawable.timecurrent);
            		isButtonTimeCurrentOn = false;
            	}
			}
			
			// Location Change
			if (action.equals("net.telrozo.star.broadcast.action.locationchange")){
				// Saves the GPS fix as the last known location that setCurrentLocation falls back
				// to, then stops GPS. It does not change the location currently used by native
				// code.
				android.content.SharedPreferences locationPrefs = context.getSharedPreferences("location", Activity.MODE_PRIVATE);
				android.content.SharedPreferences.Editor locationPrefEditor = locationPrefs.edit();
            	
				locationPrefEditor.putString("Last_Latitude", Double.toString(gps.getLatitude()));
				locationPrefEditor.putString("Last_Longitude", Double.toString(gps.getLongitude()));
				locationPrefEditor.putString("Last_Name", context.getResources().getString(R.string.last_location_desc));
				locationPrefEditor.commit();
				
				gps.stopUsingGPS();
			}
		}
	};
	
	/**
	 * Runs before the renderer has initialized. It sets the renderer flags false, fixes the
	 * surface size, configures native code, shows the splash, registers the receiver and builds
	 * all three search strips from asset index files. A missing or short index line or item image
	 * ends the process.
	 */
	public StarGLSurfaceView(Context context) {
		super(context);
		
		starRenderer = new StarRenderer(context);
        setRenderer(starRenderer);
        // canDraw false makes onTouchEvent ignore every touch until it becomes true.
        starRenderer.initDone = false;
        starRenderer.canDraw = false;
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        widthDIP = (int) ((dm.widthPixels * 2) / density);
        heightDIP = (int) ((dm.heightPixels * 2) / density);
        // The surface buffer is fixed at the doubled-dp size, and the system scales it to the
        // view's real size. Touch-to-surface conversions therefore multiply dp by 2.
        getHolder().setFixedSize(widthDIP, heightDIP);
        
        Log.i("StarGLSurfaceView", "Density:" + String.valueOf(density) + ", Width:" + widthDIP + ", Height:" + heightDIP);
        
        // Native code gets the app files path and the surface size before any drawing.
        nativeGLConfig(context.getFilesDir().getAbsolutePath(),widthDIP, heightDIP);
        
        mainViewLayout = new FrameLayout(context);
		mainViewLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		LayoutInflater splashViewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		splashView = (FrameLayout) splashViewInflater.inflate(R.layout.imageview_splash, mainViewLayout, false);
		// The splash is the first child of mainViewLayout; controls added later are drawn above
		// it.
		mainViewLayout.addView(splashView);
		
		// Register broadcast, heard only from senders that hold the app's own signature permission
		IntentFilter intentFilter = new IntentFilter(actionInitDone);
		intentFilter.addAction(actionTimeChange);
		intentFilter.addAction("net.telrozo.star.broadcast.action.locationchange");
		context.registerReceiver(broadcastReceiver, intentFilter, "net.telrozo.star.permission.BROADCAST", null);
        
		// GPS
		gps = new GPSTracker(context);
		
		// Sensors Manager
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		// Touch points
		point = new PointF();
        // All touch points are allocated once and reused by every touch event.
        previouspoint = new PointF();
        previousflagpoint = new PointF();
        point1 = new PointF();
		previouspoint1 = new PointF();
		point2 = new PointF();
		previouspoint2 = new PointF();
		
		
		LayoutInflater buttonSearchInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buttonSearchLayout = (FrameLayout) buttonSearchInflater.inflate(R.layout.button_search, mainViewLayout, false);
		mainViewLayout.addView(buttonSearchLayout);
		
		// A zero-length animation parks the search panel 222 dp below, so it starts hidden and the
		// open animation begins from that same offset.
		ObjectAnimator.ofFloat(buttonSearchLayout, "translationY", 0, 222 * density).setDuration(0).start();
    	
		isSearch = false;
		// Search starts closed and the detail button unlocked.
		isLockButtonDetail = false;
		
		// Constellation Search
		scrollViewConstellation = (HorizontalScrollView) mainViewLayout.findViewById(R.id.scrollViewConstellation);
		LinearLayout contentConstellation = (LinearLayout) mainViewLayout.findViewById(R.id.contentConstellation);
		tapConstellation = (ImageView)mainViewLayout.findViewById(R.id.tapConstellation);
		tapConstellation.setVisibility(View.INVISIBLE);
		
		// Each index line is tab separated; fields 1, 2 and 3 are the constellation id, display
		// name and image name. An empty or unreadable file comes back as an empty string, which
		// splits into one empty line.
		String constellationIndexString = readFromfile("search/constellationindex.dat", context);
		String[] constellationIndexArray = constellationIndexString.split("\\n");
		for(int i=0;i<constellationIndexArray.length;i++)
		{
			LayoutInflater itemSearchConstellationInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			FrameLayout itemSearchConstellation = (FrameLayout) itemSearchConstellationInflater.inflate(R.layout.item_search_constellation, contentConstellation, false);
			
			ImageView constellationImageView = (ImageView) itemSearchConstellation.findViewById(R.id.imageViewSearchItemConstellation);
			TextView constellationTextView = (TextView) itemSearchConstellation.findViewById(R.id.textViewSearchItemConstellation);
			
			String[] constellationArray = constellationIndexArray[i].split("\\t");
			// The field lookup and the stream opening both happen in the try-with-resources
			// header, so a line with fewer than four fields or a missing image is caught. It is
			// logged and the process ends with System.exit(0).
			try (InputStream imageStream = getResources().getAssets().open("textures/constellation-art/" + constellationArray[3] + ".png")) {
				Bitmap bmp = BitmapFactory.decodeStream(imageStream);
				constellationImageView.setImageBitmap(bmp);
			} catch (Exception e) {
				Log.e("MainActivity", "Reading files failed. Abort ...");
				System.exit(0);
			}
			
			constellationTextView.setText(constellationArray[2]);
			
			Button constellationButton = (Button) itemSearchConstellation.findViewById(R.id.buttonSearchItemConstellation);
			// The id is kept as a string tag and parsed back to an int on click.
			constellationButton.setTag(constellationArray[1]);
			constellationButton.setSoundEffectsEnabled(false); 	
			
			constellationButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int[] location = new int[2];
					v.getLocationInWindow(location); //Get the location in the  window
					
					FrameLayout.LayoutParams scrollViewParams = (FrameLayout.LayoutParams) scrollViewConstellation.getLayoutParams();
					FrameLayout.LayoutParams tapParams = (FrameLayout.LayoutParams) tapConstellation.getLayoutParams();
					// The marker margin is the item's window x, minus the strip's left margin,
					// plus the strip's scroll offset. Example: an item at window x 300, a strip
					// margin of 20 and scrollX 150 give 430.
					tapParams.leftMargin = location[0] - scrollViewParams.leftMargin + scrollViewConstellation.getScrollX();

					tapConstellation.setLayoutParams(tapParams);
					tapConstellation.setVisibility(View.VISIBLE);
					
					int constellationIndex = Integer.parseInt(v.getTag().toString());
					// Moves the view to the constellation and then clears any object selection.
					nativeGotoConstellation(constellationIndex);
					nativeUnselectObject();
					
					buttonDetail.setVisibility(View.INVISIBLE);
					
					if(statusBarMessage != null)
					{
						// Reads the index again to find the name whose id field equals the tag,
						// and stops at the first match.
						String constellationNameString = readFromfile("search/constellationindex.dat", v.getContext());
						String[] constellationNameIndexArray = constellationNameString.split("\\n");
						
						for(int i=0;i<constellationNameIndexArray.length;i++)
						{
							String[] constellationNameArray = constellationNameIndexArray[i].split("\\t");
							if(constellationNameArray[1].equals(v.getTag().toString()))
							{
								statusBarMessage.setText(constellationNameArray[2]);
								
								selectedObjectDetails = constellationNameArray[2];
								
								// Relocate ButtonDetail
								FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) buttonDetail.getLayoutParams();
								
								// widthDIP/4 is half the screen width in dp, so the button sits 20
								// dp right of centre. Example: widthDIP 720 and density 3 give
								// (180 + 20) * 3 = 600 px.
								int leftMargin = (int)((widthDIP/4 + 20) * density);
								int topMargin = (int)((heightDIP/4 - 54) * density);
	
								params.leftMargin = leftMargin;
								params.topMargin = topMargin;
								buttonDetail.setLayoutParams(params);
								
								// Removing before posting makes repeated taps restart the 1 s
								// delay instead of stacking shows.
								timerHandlerButtonDetail.removeCallbacks(timerRunnableButtonDetail);
								timerHandlerButtonDetail.postDelayed(timerRunnableButtonDetail, 1000);
								
								break;
							}
						}
					}
				}
			});
			
			contentConstellation.addView(itemSearchConstellation);
		}
		
		
		// Planet Search
		scrollViewPlanet = (HorizontalScrollView) mainViewLayout.findViewById(R.id.scrollViewPlanet);
		LinearLayout contentPlanet = (LinearLayout) mainViewLayout.findViewById(R.id.contentPlanet);
		tapPlanet = (ImageView)mainViewLayout.findViewById(R.id.tapPlanet);
		tapPlanet.setVisibility(View.INVISIBLE);
	
		
		// Planet index fields: 0 is the name sent to nativeGotoPlanet and used as the tag, 2 is
		// the label and 3 is an image name under details/.
		String planetIndexString = readFromfile("search/planetindex.dat", context);
		String[] planetIndexArray = planetIndexString.split("\\n");
		for(int i=0;i<planetIndexArray.length;i++)
		{
			LayoutInflater itemSearchPlanetInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			FrameLayout itemSearchPlanet = (FrameLayout) itemSearchPlanetInflater.inflate(R.layout.item_search_planet, contentPlanet, false);
			
			ImageView planetImageView = (ImageView) itemSearchPlanet.findViewById(R.id.imageViewSearchItemPlanet);
			TextView planetTextView = (TextView) itemSearchPlanet.findViewById(R.id.textViewSearchItemPlanet);
			
			String[] planetArray = planetIndexArray[i].split("\\t");
			try (InputStream imageStream = getResources().getAssets().open("details/" + planetArray[3] + ".png")) {
				Bitmap bmp = BitmapFactory.decodeStream(imageStream);
				planetImageView.setImageBitmap(bmp);
			} catch (Exception e) {
				Log.e("MainActivity", "Reading files failed. Abort ...");
				System.exit(0);
			}
			
			planetTextView.setText(planetArray[2]);
			
			Button planetButton = (Button) itemSearchPlanet.findViewById(R.id.buttonSearchItemPlanet);
			planetButton.setTag(planetArray[0]);
			planetButton.setSoundEffectsEnabled(false); 
						
			planetButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int[] location = new int[2];
					v.getLocationInWindow(location); //Get the location in the  window
					
					FrameLayout.LayoutParams scrollViewParams = (FrameLayout.LayoutParams) scrollViewPlanet.getLayoutParams();
					FrameLayout.LayoutParams tapParams = (FrameLayout.LayoutParams) tapPlanet.getLayoutParams();
					tapParams.leftMargin = location[0] - scrollViewParams.leftMargin + scrollViewPlanet.getScrollX();

					tapPlanet.setLayoutParams(tapParams);
					tapPlanet.setVisibility(View.VISIBLE);
					
					String planetName = v.getTag().toString();
					nativeGotoPlanet(planetName);
					
					if(statusBarMessage != null)
					{
						// Underscores in the native short info are shown as spaces.
						statusBarMessage.setText(nativeGetSelectedShortInfo().replace("_", " "));
					}
									
					buttonDetail.setVisibility(View.INVISIBLE);
					selectedObjectDetails = nativeGetSelectedDetailInfo();
					// The detail button appears, after 1 s, only if the first line of the native
					// detail string is listed in detailsIndex. Planets and nebulae use a 10 dp
					// offset, constellations 20 dp.
					String[] detailsIndexArray = detailsIndex.split("\\n");
					String[] selectedObjectDetailsArray = selectedObjectDetails.split("\\n");
					
					for(int i=0;i<detailsIndexArray.length;i++)
					{
						if(selectedObjectDetailsArray[0].equals(detailsIndexArray[i]))
						{
							// Relocate ButtonDetail
							
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) buttonDetail.getLayoutParams();
							
							int leftMargin = (int)((widthDIP/4 + 10) * density);
							int topMargin = (int)((heightDIP/4 - 54) * density);
	
							params.leftMargin = leftMargin;
							params.topMargin = topMargin;
							buttonDetail.setLayoutParams(params);
							
							timerHandlerButtonDetail.removeCallbacks(timerRunnableButtonDetail);
							timerHandlerButtonDetail.postDelayed(timerRunnableButtonDetail, 1000);
							
							break;
						}
					}
				}
			});
			
			contentPlanet.addView(itemSearchPlanet);
		}
		
		
		
		// Nebula Search
		scrollViewNebula = (HorizontalScrollView) mainViewLayout.findViewById(R.id.scrollViewNebula);
		LinearLayout contentNebula = (LinearLayout) mainViewLayout.findViewById(R.id.contentNebula);
		tapNebula = (ImageView)mainViewLayout.findViewById(R.id.tapNebula);
		tapNebula.setVisibility(View.INVISIBLE);
		
		
		String nebulaIndexString = readFromfile("search/nebulaindex.dat", context);
		String[] nebulaIndexArray = nebulaIndexString.split("\\n");
		for(int i=0;i<nebulaIndexArray.length;i++)
		{
			LayoutInflater itemSearchNebulaInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			FrameLayout itemSearchNebula = (FrameLayout) itemSearchNebulaInflater.inflate(R.layout.item_search_nebula, contentNebula, false);
			
			ImageView nebulaImageView = (ImageView) itemSearchNebula.findViewById(R.id.imageViewSearchItemNebula);
			TextView nebulaTextView = (TextView) itemSearchNebula.findViewById(R.id.textViewSearchItemNebula);
			
			String[] nebulaArray = nebulaIndexArray[i].split("\\t");
			try (InputStream imageStream = getResources().getAssets().open("textures/" + nebulaArray[3] + ".png")) {
				Bitmap bmp = BitmapFactory.decodeStream(imageStream);
				nebulaImageView.setImageBitmap(bmp);
			} catch (Exception e) {
				Log.e("MainActivity", "Reading files failed. Abort ...");
				System.exit(0);
			}
			
			nebulaTextView.setText(nebulaArray[2]);
			
			Button nebulaButton = (Button) itemSearchNebula.findViewById(R.id.buttonSearchItemNebula);
			// Nebula index fields match the constellation layout: field 1 is the numeric id passed
			// to nativeGotoNebula.
			nebulaButton.setTag(nebulaArray[1]);
			nebulaButton.setSoundEffectsEnabled(false); 
			
			nebulaButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int[] location = new int[2];
					v.getLocationInWindow(location); //Get the location in the  window
					
					FrameLayout.LayoutParams scrollViewParams = (FrameLayout.LayoutParams) scrollViewNebula.getLayoutParams();
					FrameLayout.LayoutParams tapParams = (FrameLayout.LayoutParams) tapNebula.getLayoutParams();
					tapParams.leftMargin = location[0] - scrollViewParams.leftMargin + scrollViewNebula.getScrollX();

					tapNebula.setLayoutParams(tapParams);
					tapNebula.setVisibility(View.VISIBLE);
					
					int nebulaIndex = Integer.parseInt(v.getTag().toString());
					nativeGotoNebula(nebulaIndex);
					
					if(statusBarMessage != null)
					{
						statusBarMessage.setText(nativeGetSelectedShortInfo().replace("_", " "));
					}
					
					buttonDetail.setVisibility(View.INVISIBLE);
					selectedObjectDetails = nativeGetSelectedDetailInfo();
					String[] detailsIndexArray = detailsIndex.split("\\n");
					String[] selectedObjectDetailsArray = selectedObjectDetails.split("\\n");
					
					for(int i=0;i<detailsIndexArray.length;i++)
					{
						if(selectedObjectDetailsArray[0].equals(detailsIndexArray[i]))
						{
							// Relocate ButtonDetail
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) buttonDetail.getLayoutParams();
							
							int leftMargin = (int)((widthDIP/4 + 10) * density);
							int topMargin = (int)((heightDIP/4 - 54) * density);
	
							params.leftMargin = leftMargin;
							params.topMargin = topMargin;
							buttonDetail.setLayoutParams(params);
							
							timerHandlerButtonDetail.removeCallbacks(timerRunnableButtonDetail);
							timerHandlerButtonDetail.postDelayed(timerRunnableButtonDetail, 1000);
							
							break;
						}
					}
				}
			});
			
			contentNebula.addView(itemSearchNebula);
		}
		
		// Only the constellation strip stays visible, matching buttonSearchIndex 0.
		scrollViewPlanet.setVisibility(View.INVISIBLE);
		scrollViewNebula.setVisibility(View.INVISIBLE);
	}

	/**
	 * Turns one-finger drags into turns, with a fling on release, two-finger pinches into zoom,
	 * and short taps into object selection. Every event is consumed, and all are ignored until the
	 * renderer sets canDraw.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(starRenderer.canDraw == true)
		{
	        // ACTION_MASK strips the pointer index, so second-finger down and up events match
	        // their cases.
	        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	                // A new gesture starts as a drag with one finger.
	                mode = 1;
	                
	                moveCounts = 0;
	                previouspoint.x = event.getX()/density;
	                previouspoint.y = event.getY()/density;
	                // Baseline for the first moveTime.
	                lastTick = event.getEventTime();
	                
	                isClick = true;
	
	                break;
	        case MotionEvent.ACTION_UP:
	                mode = 0;
	                
	                // Keep turning for a while after a drag
	                if(moveCounts > 3){
		                point.x = event.getX()/density;
						point.y = event.getY()/density;
	                	
	                	double touchMovedeltaX = point.x - previousflagpoint.x;
		                double touchMovedeltaY = point.y - previousflagpoint.y;
		                
		                // Two moves with the same timestamp would give 0, so 1 ms is used instead.
		                if(moveTime == 0)
	                	{
		                	moveTime = 1;
	                	}
		                
		                if(touchMovedeltaX > 0){
		                	starRenderer.turnLeftFlag = touchMovedeltaX/moveTime;
		                	starRenderer.turnRightFlag = 0;
		                }	
		                
		                if(touchMovedeltaX < 0){
		                	starRenderer.turnLeftFlag = 0;
		                	starRenderer.turnRightFlag = -touchMovedeltaX/moveTime;
		                }
		
		                if(touchMovedeltaY > 0){
		                	starRenderer.turnUpFlag = touchMovedeltaY/moveTime;
		                	starRenderer.turnDownFlag = 0;
		                }
		                
		                if(touchMovedeltaY < 0){
		                	starRenderer.turnUpFlag = 0;
		                	starRenderer.turnDownFlag = -touchMovedeltaY/moveTime;
		                }
		                
		                starRenderer.turnCount = 15;
	                }
	
	                // Click event
	                if(isClick)
	                {
	                        // Cleared first so the tap is handled once. Moves 1 to 3 are ignored
	                        // for turning but still allow a tap.
	                        isClick = false;
	                        
	                        // Cancel tap
	                        searchViewUnTap();
	                        
	                        // Stop Zoom when click event
	                        nativeStopAutoMoveZoom();
	                        
	                        point.x = event.getX()/density;
	                        point.y = event.getY()/density;
	
	                        // dp becomes surface pixels by doubling, and y is flipped because the
	                        // native side counts from the bottom. Example: a touch at (300, 600)
	                        // px with density 3 is (100, 200) dp and becomes x 200, y heightDIP -
	                        // 400.
	                        nativeSelectObject((int)(point.x * 2), heightDIP - (int)(point.y * 2));
	
	                        if(statusBarMessage != null)
	                        {
	                        	statusBarMessage.setText(nativeGetSelectedShortInfo().replace("_", " "));
	                        }
	                        
	                        // No detail button is offered while heading mode is on.
	                        if(buttonDetail != null && !isHeadingWork)
	                        {
	                        	buttonDetail.setVisibility(View.INVISIBLE);
	                        	
	                        	selectedObjectDetails = nativeGetSelectedDetailInfo();
	                    		String[] detailsIndexArray = detailsIndex.split("\\n");
	                    		String[] selectedObjectDetailsArray = selectedObjectDetails.split("\\n");
	                    		
	                    		for(int i=0;i<detailsIndexArray.length;i++)
	                    		{
	                    			if(selectedObjectDetailsArray[0].equals(detailsIndexArray[i])) // Selected Object occur in details
	                    			{
	                    				// Relocate ButtonDetail
	                    				
	                    				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) buttonDetail.getLayoutParams();
	                    				
	                    				// Event coordinates are in pixels; the button starts 10 dp
	                    				// right of and 54 dp above the finger before clamping.
	                    				int leftMargin = (int)(event.getX() + 10*density);
	                    				int topMargin = (int)(event.getY() - 54*density);
	                    				
	                    				// widthDIP/2 is the screen width in dp, so the button
	                    				// keeps at least 44 dp from the right edge. Within 66 dp
	                    				// of the top it is held at least 22 dp down and 88 dp from
	                    				// the right. Lower down it is held 155 dp above the bottom
	                    				// while search is open and 88 dp otherwise.
	                    				if(leftMargin > (widthDIP/2 - 44)*density)
	                    					leftMargin = (int)((widthDIP/2 - 44)*density);
	                    				
	                    				if(topMargin < 22*density){
	                    					topMargin = (int)(22*density);
	                    					if(leftMargin > (widthDIP/2 - 88)*density)
	                    						leftMargin = (int)((widthDIP/2 - 88)*density);
	                    				}
	                    				else if(topMargin >= 22*density && topMargin < 66*density)
	                    				{
	                    					if(leftMargin > (widthDIP/2 - 88)*density)
	                    						leftMargin = (int)((widthDIP/2 - 88)*density);
	                    				}
	                    				else if(isSearch)
	                    				{
	                    					if(topMargin > (heightDIP/2 - 155)*density)
	                    						topMargin = (int)((heightDIP/2 - 155)*density);
	                    				}
	                    				else
	                    				{
	                    					if(topMargin > (heightDIP/2 - 88)*density)
	                    						topMargin = (int)((heightDIP/2 - 88)*density);
	                    				}
	                    				
	                    				params.leftMargin = leftMargin;
	                    				params.topMargin = topMargin;
	                    				buttonDetail.setLayoutParams(params);
	                    				
	                    				// Shown at once and the tick count is reset, so the timer
	                    				// hides it about 3 s later.
	                    				buttonDetail.setVisibility(View.VISIBLE);
	                    				
	                    				buttonDetailTimeCount = 0;
	                    				
	                    				break;
	                    			}
	                    		}
	                        }
	                }
	                break;
	        case MotionEvent.ACTION_MOVE:
	                // FOV is read on every move, so turn and zoom amounts scale with the current
	                // zoom level.
	                moveFov = nativeGetFov();
	                moveCounts++;
	                
	                // Move
	                if(mode == 1 && moveCounts > 3){
	                	
	                	// Fast touch event
	                	if(moveCounts == 8)
	                	{
	                		// Hitting exactly 8 moves ends tap status, so a slow long drag is not
	                		// taken as a tap.
	                		isClick = false;
	                	}
	                	
		                point.x = event.getX()/density;
		                point.y = event.getY()/density;
		
		                // Distance in dp since the last handled move.
		                double touchMovedeltaX = point.x - previouspoint.x;
		                double touchMovedeltaY = point.y - previouspoint.y;
		                
		                // Quit Heading
		                if(isHeadingWork && buttonHeading != null){
		                	buttonHeading.setBackgroundResource(R.drawable.heading);
		                	
		                	isHeadingWork = false;
		                	starRenderer.isHeadingWork = false;
		                	minGravityZ = 0;
		                }

		                searchViewUnTap();
		                // Stop zoom when move
		                nativeStopAutoMoveZoom();
		                
		                // A finger moving right turns left and a finger moving down turns up, so
		                // the sky follows the finger. Each amount is dp times FOV. Example: 10 dp
		                // right at FOV 75 calls nativeTurnLeft(750).
		                if(touchMovedeltaX > 0) nativeTurnLeft(moveFov * touchMovedeltaX);
		                if(touchMovedeltaX < 0) nativeTurnRight(-touchMovedeltaX * moveFov);
		                if(touchMovedeltaY > 0) nativeTurnUp(moveFov * touchMovedeltaY);
		                if(touchMovedeltaY < 0) nativeTurnDown(-touchMovedeltaY * moveFov);
		
		                // History shifts one step: the old last point becomes the fling start
		                // point before the current point replaces it.
		                previousflagpoint.x = previouspoint.x;
		                previousflagpoint.y = previouspoint.y;
		                
		                previouspoint.x = event.getX()/density;
		                previouspoint.y = event.getY()/density;
		                thisTick = event.getEventTime();
		                
		                // Milliseconds between this move and the previous handled one; used by the
		                // fling on release.
		                moveTime = (int)(thisTick - lastTick);
		                lastTick = thisTick;
		                
		                if(buttonDetail != null)
		                {
		                	buttonDetail.setVisibility(View.INVISIBLE);
		                }
	                }
	
	                // Zoom
	                if(mode == 2 && moveCounts > 3)
					{				                        	
	                	// Stop zoom when move
	                	nativeStopAutoMoveZoom();
						// A pinch is never a tap.
						isClick = false;
						
	                	point1.x = event.getX(0)/density;
	                	point1.y = event.getY(0)/density;
	
	                	point2.x = event.getX(1)/density;
	                	point2.y = event.getY(1)/density;
	
	                	// Current and previous finger spread in dp. The change times FOV zooms in
	                	// when the fingers part and out when they close. Example: spread rising
	                	// from 200 to 210 dp at FOV 60 calls nativeZoomIn(600).
	                	double touchDistance1 = Math.sqrt(Math.pow(point1.x - point2.x, 2)
	                	+ Math.pow(point1.y - point2.y, 2));
	
	                	double touchDistance2 = Math.sqrt(Math.pow(previouspoint1.x - previouspoint2.x, 2)
	                	+ Math.pow(previouspoint1.y - previouspoint2.y, 2));
	
	                	if((touchDistance1 - touchDistance2) > 0) nativeZoomIn((touchDistance1 - touchDistance2) * moveFov);
	                	if((touchDistance1 - touchDistance2) < 0) nativeZoomOut((touchDistance2 - touchDistance1) * moveFov);
	
	                	// The baseline moves to the current fingers, so each move zooms only by
	                	// its own change.
	                	previouspoint1.x = event.getX(0)/density;
	                	previouspoint1.y = event.getY(0)/density;
	
	                	previouspoint2.x = event.getX(1)/density;
	                	previouspoint2.y = event.getY(1)/density;
	                	
	                	if(buttonDetail != null && isLockButtonDetail == false)
		                {
		                	buttonDetail.setVisibility(View.INVISIBLE);
		                }
	                }
	                
	                break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	                // A second finger raises mode to 2 and restarts the move count, so the first 3
	                // pinch moves are skipped. It also records the pinch baseline from pointers 0
	                // and 1.
	                mode++;
	                
	                moveCounts = 0;
	                
	                previouspoint1.x = event.getX(0)/density;
	                previouspoint1.y = event.getY(0)/density;
	
	                previouspoint2.x = event.getX(1)/density;
	                previouspoint2.y = event.getY(1)/density;
	                
	                isClick = false;
	
	                break;
	        case MotionEvent.ACTION_POINTER_UP:
	                // When one of two fingers lifts, previouspoint jumps to the finger that stays.
	                // Without this the next drag step would measure from the lifted finger and
	                // turn abruptly.
	                mode--;
	                
	                moveCounts = 0;
	                
	                isClick = false;
	                if(event.getActionIndex() == 0){
	                	previouspoint.x = event.getX(1)/density;
	                	previouspoint.y = event.getY(1)/density;
	                }
	                if(event.getActionIndex() == 1){
	                	previouspoint.x = event.getX(0)/density;
	                	previouspoint.y = event.getY(0)/density;
	                }
	                
	                break;
	        }
		}
		// Always consumed, even when drawing is not ready.
		return true;
	}


	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor event, int val) {
	}

	/**
	 * Keeps the latest reading of each sensor. Once both exist, every event from either sensor
	 * recomputes the filtered heading and altitude and writes them into starRenderer.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	        // The values are copied so later events cannot change the stored reading.
	        mGravity = event.values.clone();
	    }

	    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
	        mMagnetic = event.values.clone();
	    }

	    if (mGravity != null && mMagnetic != null) {
	    	starRenderer.theHeadingPoint = getHeadingPoint();
			
			// Keep heading within [-PI, PI]
			if(starRenderer.theHeadingPoint > Math.PI)
			{
				starRenderer.theHeadingPoint -= 2*Math.PI;
			}
			else if(starRenderer.theHeadingPoint < -Math.PI)
			{
				starRenderer.theHeadingPoint += 2*Math.PI;
			}
			
			// Maps gravity z to about -0.4 face up, 0.3 upright and 1.0 face down, then averages
			// it over the last 5 readings. Example: gz = 9.81 gives -0.7 + 0.3 = -0.4.
			starRenderer.theAltPoint = mAlt_filter.append( -0.7f * (mGravity[2]/9.81f) + 0.3f);
			
			// Clamped to [-1, 1], since gravity z can read beyond 9.81 while the device moves.
			if(starRenderer.theAltPoint > 1)
				starRenderer.theAltPoint = 1;
			else if(starRenderer.theAltPoint < -1)
				starRenderer.theAltPoint = -1;
	    }
	}
	
	/**
	 * Chooses the axis remap from gravity z, with 7 m/s² as the limit between flat, upright and
	 * face down, and returns the azimuth smoothed by mHeading_filter. Because of the filter, a
	 * single reading moves the result only by a tenth of its change.
	 */
	private float getHeadingPoint() {
	    SensorManager.getRotationMatrix(R_in, null, mGravity, mMagnetic);

	    // Remap the device axes depending on how the device is held
	    if (mGravity[2] > 7){  // device is flat, use R_in as is
	            SensorManager.getOrientation(R_in, mHeading);
	    }
		else if (mGravity[2] >= -7 && mGravity[2] <= 7){  // device is upright
		        // The remap commonly used for an upright device, which makes the azimuth follow
		        // the direction the device's back faces.
		        SensorManager.remapCoordinateSystem(R_in, 
		            SensorManager.AXIS_X,SensorManager.AXIS_Z, R_out);
		            SensorManager.getOrientation(R_out, mHeading);
		}
		else if (mGravity[2] < -7){  // device is face down
			SensorManager.remapCoordinateSystem(R_in, 
		            SensorManager.AXIS_X,SensorManager.AXIS_MINUS_Y, R_out);
		            SensorManager.getOrientation(R_out, mHeading);
		}      
		
		// mHeading[0] is the azimuth in radians; the filter unwraps it and averages it over 10
		// readings.
		return mHeading_filter.append(mHeading[0]);
	}
	
	
	/**
	 * Sets isHeadingButton from sensor availability and, when both sensors exist, registers this
	 * view for both at normal rate. It pairs with unregisterListeners.
	 */
	public void registerListeners(){
		if(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null || 
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null){
			isHeadingButton = false;
		}
		else{
			isHeadingButton = true;
			
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	/**
	 * Unregisters only when registration happened; one call removes this listener from every
	 * sensor.
	 */
	public void unregisterListeners(){
		if(isHeadingButton){
			sensorManager.unregisterListener(this);
		}
	}
	
	/**
	 * Counterpart to disableButtons, so launched activities can be opened again. The null checks
	 * let it run before init, when it does nothing.
	 */
	public void resumeButtons(){
		if(buttonDate != null && buttonTime != null && buttonSettings != null && buttonDetail != null)
		{
			buttonDate.setEnabled(true);
		    buttonTime.setEnabled(true);
			buttonSettings.setEnabled(true);
			buttonDetail.setEnabled(true);
		}
	}
	
	/**
	 * Resets the pressed images and disables the activity-launching buttons. It has no null
	 * checks, so it may only run after init assigned the buttons.
	 */
	public void disableButtons(){
		buttonSettings.setBackgroundResource(R.drawable.settings);
		buttonDetail.setBackgroundResource(R.drawable.detail);
		
		buttonDate.setEnabled(false);
    	buttonTime.setEnabled(false);
    	buttonSettings.setEnabled(false);
    	buttonDetail.setEnabled(false);
	}
	
	/**
	 * Chooses the location in order: a custom location, then a live GPS fix, then the last saved
	 * location or the default strings. It writes the choice as Using_* prefs and passes it to
	 * nativeSetLocation.
	 */
	public void setCurrentLocation(Context context){
	    android.content.SharedPreferences locationPrefs = context.getSharedPreferences("location", Activity.MODE_PRIVATE);
		android.content.SharedPreferences.Editor locationPrefEditor = locationPrefs.edit();
		
		double latitude = 0, longitude = 0;
		String locationTitle = null;
    	
        // The custom location wins even when a GPS fix exists.
        if(locationPrefs.getBoolean("Custom_Location", false) == true) // Custom Location
        {
        	// Stored values are strings; Double.parseDouble throws if one is not a number.
        	String customLatitude = locationPrefs.getString("Custom_Latitude", "38.895000");
        	String customLongitude = locationPrefs.getString("Custom_Longitude", "-77.036667");
        	String customName = locationPrefs.getString("Custom_Name", context.getResources().getString(R.string.default_location_desc));
        	
        	latitude = Double.parseDouble(customLatitude);
        	longitude = Double.parseDouble(customLongitude);
			
			locationPrefEditor.putString("Using_Latitude", customLatitude);
			locationPrefEditor.putString("Using_Longitude", customLongitude);
			locationPrefEditor.putString("Using_Name", customName);
			locationPrefEditor.commit();
			
			Log.i("StarGLSurfaceView", "Custom Location: " + customLatitude + ", " + customLongitude + "; Title: " + customName);
        }
        else // Current location
        {
        	// A live fix is used only when the GPS tracker already holds one.
        	if(gps.currentlocation != null) // Current Current Location
            {
	        	latitude = gps.getLatitude();
	        	longitude = gps.getLongitude();
	        	locationTitle = context.getResources().getString(R.string.current_location_desc);
	    		
				locationPrefEditor.putString("Using_Latitude", Double.toString(latitude));
				locationPrefEditor.putString("Using_Longitude", Double.toString(longitude));
				locationPrefEditor.putString("Using_Name", locationTitle);
				locationPrefEditor.commit();
				
				Log.i("StarGLSurfaceView", "Current Location: " + Double.toString(latitude) + ", " + Double.toString(longitude) + "; Title: " + locationTitle);
            }
            else // Last Location or Default Location
            {
            	// Falls back to what the location-change broadcast saved, or to the built-in
            	// defaults if nothing was saved.
            	String lastLatitude = locationPrefs.getString("Last_Latitude", "38.895000");
            	String lastLongitude = locationPrefs.getString("Last_Longitude", "-77.036667");
            	String lastName = locationPrefs.getString("Last_Name", context.getResources().getString(R.string.default_location_desc));
            	
            	latitude = Double.parseDouble(lastLatitude);
            	longitude = Double.parseDouble(lastLongitude);
				
				locationPrefEditor.putString("Using_Latitude", lastLatitude);
				locationPrefEditor.putString("Using_Longitude", lastLongitude);
				locationPrefEditor.putString("Using_Name", lastName);
				locationPrefEditor.commit();
				
				Log.i("StarGLSurfaceView", "Default Location: " + lastLatitude + ", " + lastLongitude + "; Title: " + lastName);
				// The toast shows whenever the name equals the default description, including when
				// that name came from saved prefs.
				if(lastName.equals(context.getResources().getString(R.string.default_location_desc)))
				{
					Toast.makeText(context, context.getResources().getString(R.string.use_default_location_desc), Toast.LENGTH_LONG).show();
				}
            }
        }
        
		// Native code gets the chosen location after the prefs are committed.
		nativeSetLocation(latitude, longitude);
	}
	
	/**
	 * Reads a text asset line by line and rejoins the lines with '\n'. Any exception is swallowed,
	 * so a missing file returns an empty string and a failure partway returns the lines read so
	 * far.
	 */
	private String readFromfile(String fileName, Context context) {
        StringBuilder returnString = new StringBuilder();
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {
            fIn = context.getResources().getAssets()
                       .open(fileName);
            isr = new InputStreamReader(fIn);
            input = new BufferedReader(isr);
            String line = "";
            while ((line = input.readLine()) != null) {
                // Every line, the last included, ends with '\n'. String.split drops the trailing
                // empty piece, so callers see no blank last line.
                returnString.append(line + "\n");
            }
        } catch (Exception e) {
        } finally {
            // Each close is guarded for null; an exception on one close skips the remaining
            // closes.
            try {
                if (isr != null)
                    isr.close();
                if (fIn != null)
                    fIn.close();
                if (input != null)
                    input.close();
            } catch (Exception e2) {
            }
        }
        return returnString.toString();
    }
	
	/**
	 * Hides all three tap markers, clears the detail-button lock, cancels a pending delayed show
	 * and stops native tracking. Taps, drags, tab changes and closing search all call it.
	 */
	private void searchViewUnTap()
	{
		tapConstellation.setVisibility(View.INVISIBLE);
    	tapPlanet.setVisibility(View.INVISIBLE);
    	tapNebula.setVisibility(View.INVISIBLE);
    	
    	// Unlock ButtonDetail
		isLockButtonDetail = false;
		timerHandlerButtonDetail.removeCallbacks(timerRunnableButtonDetail);
    	
    	// Disable Tracking
    	nativeDisableTracking();
	}
	
	/**
	 * Leaves search: clears the flag and markers, reapplies saved display settings, slides the
	 * panels back and locks the open and close buttons for the 500 ms slide.
	 */
	private void closeSearchView()
	{
		isSearch = false;
    	searchViewUnTap();
    	
    	// Read settings
		android.content.SharedPreferences settingPrefs = getContext().getSharedPreferences("settings", Activity.MODE_PRIVATE);
		// Same keys and defaults as the init branch; the two places must stay the same.
		nativeChangeSettings(settingPrefs.getBoolean("Labels_Planets", true), settingPrefs.getBoolean("Labels_BrightStars", true),  settingPrefs.getBoolean("Labels_Nebulae", false), 
							 settingPrefs.getBoolean("Constellations_Lines", true), settingPrefs.getBoolean("Constellations_Labels", true), settingPrefs.getBoolean("Constellations_Artworks", true),
							 settingPrefs.getBoolean("Landscape_Landscape", true), settingPrefs.getBoolean("Landscape_Atmosphere", true), 
							 settingPrefs.getBoolean("Celestial_EquatorialGrid", false), settingPrefs.getBoolean("Celestial_AzimuthalGrid", false), settingPrefs.getBoolean("Celestial_EquatorLine", false), settingPrefs.getBoolean("Celestial_EclipticLine", false), 
							 settingPrefs.getInt("Visual_Mag", 9));
    	
    	// Reverses the open animation: the bottom bar rises from 88 dp and the panel drops to 222
    	// dp below.
    	ObjectAnimator.ofFloat(buttonBottomLayout, "translationY", 88 * density, 0).setDuration(500).start();
    	ObjectAnimator.ofFloat(buttonSearchLayout, "translationY", 0, 222 * density).setDuration(500).start();
    	
    	// Double click lock
    	buttonSearch.setEnabled(false);
    	buttonSearchClose.setEnabled(false);
    	
		Handler handler = new Handler();   
		Runnable r = new Runnable() {  
		    @Override  
		    public void run() {  
		    	buttonSearch.setEnabled(true);
		    	buttonSearchClose.setEnabled(true);
		    }  
		};  
		handler.postDelayed(r, 500);
    }
	
	/**
	 * Moving average of the last 10 angles that unwraps each new angle against the previous slot,
	 * so a jump across ±π does not pull the average toward 0. Slots start at 0, so early results
	 * are pulled toward 0.
	 */
	private class Filter {
	static final int AVERAGE_BUFFER = 10;
	float[] m_arr = new float[AVERAGE_BUFFER];
	int m_idx = 0;

	public float append(float val) {
	 
		// Slot 0's predecessor is the last slot, since the buffer is circular.
		m_arr[m_idx] = val;
		if(m_idx == 0)
		{
			// A jump of more than π from the previous value is undone by one full turn. Example:
			// previous -3.1 and new 3.1 give 3.1 - π = -0.04 > -3.1, so 3.1 is stored as -3.18.
			if(val + Math.PI < m_arr[AVERAGE_BUFFER - 1])
			{
				m_arr[m_idx] += 2*Math.PI;
			}
			else if(val - Math.PI > m_arr[AVERAGE_BUFFER - 1])
			{
				m_arr[m_idx] -= 2*Math.PI;
			}
		}
		else{
			if(val + Math.PI < m_arr[m_idx-1])
			{
				m_arr[m_idx] += 2*Math.PI;
			}
			else if(val - Math.PI > m_arr[m_idx-1])
			{
				m_arr[m_idx] -= 2*Math.PI;
			}
		}
		// Advances the ring index, wrapping from 9 to 0.
		m_idx++;
		m_idx = m_idx % AVERAGE_BUFFER;
	 
		return avg();
	}

	/**
	 * Returns the mean of all 10 slots. If the whole buffer has drifted past ±π on average, every
	 * slot is shifted one turn back for later calls. The value returned now is still the mean from
	 * before that shift.
	 */
	public float avg() {
		float sum = 0;
		for (float x: m_arr) sum += x;
		
		// A sum above 10π means the mean is above π.
		if(sum > AVERAGE_BUFFER * Math.PI)
		{
			for(int i=0;i<m_arr.length;i++)
				m_arr[i] -= 2*Math.PI;
		}
		else if(sum < -AVERAGE_BUFFER * Math.PI)
		{
			for(int i=0;i<m_arr.length;i++)
				m_arr[i] += 2*Math.PI;
		}
		
		// Uses the sum taken before any shift in this call.
		return sum / AVERAGE_BUFFER;
	}
	}
	
	/**
	 * Plain moving average of the last 5 values with no unwrapping. Slots start at 0, so the first
	 * value 1.0 returns 0.2.
	 */
	private class FilterLite {
	static final int AVERAGE_BUFFER = 5;
	float[] m_arr = new float[AVERAGE_BUFFER];
	int m_idx = 0;

	public float append(float val) {
	 
		// The oldest slot is overwritten in a ring of 5.
		m_arr[m_idx] = val;
		m_idx++;
		m_idx = m_idx % AVERAGE_BUFFER;
	 
		return avg();
	}

	/**
	 * Mean of all 5 slots, including any still-zero slots.
	 */
	public float avg() {
		float sum = 0;
		for (float x: m_arr) sum += x;
		return sum / AVERAGE_BUFFER;
	}
	}
	
	/**
	 * Shows a two-button rating prompt. Rate marks the app as rated and opens its store page;
	 * later just closes the dialog without changing prefs, so the open count can prompt again.
	 */
	public void showReviewAlert(final Context context){
		
		// The dialog uses the app's dialog style through a theme wrapper around the passed
		// context.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.ActivityDialogStyle));
		alertDialog.setTitle(context.getResources().getString(R.string.review_title));
		alertDialog.setMessage(context.getResources().getString(R.string.review_dialog));
        
		alertDialog.setPositiveButton(context.getResources().getString(R.string.review_rate), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 	android.content.SharedPreferences reviewPrefs = context.getSharedPreferences("review", Activity.MODE_PRIVATE);
                 	android.content.SharedPreferences.Editor reviewPrefEditor = reviewPrefs.edit();
     				
     				// The rated flag is committed before the store page is launched.
     				reviewPrefEditor.putBoolean("App_Already_Rated", true);
     				reviewPrefEditor.commit();
     						
     				try {
     					// The market: scheme needs an installed app that handles it; if none does,
     					// ActivityNotFoundException falls back to the web page for the same id.
     					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.telrozo.star")));
     				} catch (android.content.ActivityNotFoundException anfe) {
     					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=net.telrozo.star")));
     				}
             }
         });

        alertDialog.setNegativeButton(context.getResources().getString(R.string.review_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling leaves the review prefs as they are.
                dialog.cancel();
            }
        });

        alertDialog.show();
	}
	
	
	/**
	 * Implemented in native code. nativeGLConfig runs in the constructor with the files path and
	 * the doubled-dp surface size.
	 */
	private static native void nativeGLConfig(String filesPath, int width, int height);
	/**
	 * Time values here share one unit and are the values the date and time strings are made from.
	 */
	private static native double nativeGetCurrentTime();
	public static native void nativeSetJDay(double jDay);
	public static native String nativeGetPrintableTime(double jDay);
	public static native String nativeGetPrintableDate(double jDay);
	private static native void nativeSetTimeSpeed(double ts);
	private static native double nativeGetTimeSpeed();
	/**
	 * Coordinates are surface pixels with y measured from the bottom, as built in onTouchEvent.
	 */
	private static native void nativeSelectObject(int x, int y);
	private static native void nativeUnselectObject();
	/**
	 * The short info may contain underscores, which callers show as spaces. The first line of the
	 * detail info is the key looked up in detailsIndex.
	 */
	private static native String nativeGetSelectedShortInfo();
	private static native String nativeGetSelectedDetailInfo();
	public static native double nativeGetFov();
	public static native void nativeSetLocation(double latitude, double longitude);
	/**
	 * Each turn and zoom amount is dp of finger movement times the current FOV.
	 */
	public static native void nativeTurnLeft(double amount);
	public static native void nativeTurnRight(double amount);
	public static native void nativeTurnUp(double amount);
	public static native void nativeTurnDown(double amount);
	private static native void nativeZoomIn(double amount);
	private static native void nativeZoomOut(double amount);
	private static native void nativeStopAutoMoveZoom();
	
	// Search
	private static native void nativeGotoConstellation(int constellationID);
	private static native void nativeGotoPlanet(String name);
	private static native void nativeGotoNebula(int nebulaID);
	
	private static native void nativeSearchModeViewChange();
	private static native void nativeSearchViewZoomIn();
	private static native void nativeSearchViewZoomOut();
	
	private static native void nativeDisableTracking();
	
	/**
	 * Argument order matches both callers: planet, bright-star and nebula labels; constellation
	 * lines, labels and artwork; landscape and atmosphere; equatorial and azimuthal grids; equator
	 * and ecliptic lines; then the magnitude limit, default 9.
	 */
	public static native void nativeChangeSettings(boolean labelsPlanets, boolean labelsBrightStars, boolean labelsNebulae, 
			boolean constellationsLines, boolean constellationsLabels, boolean constellationsArtworks, 
			boolean landscapeLandscape, boolean landscapeAtmosphere, 
			boolean celestialEquatorialGrid, boolean celestialAzimuthalGrid, boolean celestialEquatorLine, boolean celestialEclipticLine, 
			 int visualMag);
}

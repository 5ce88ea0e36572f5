/*
 * Drives the settings screen, the start-up location logic and the map picker end to end, reading
 * the results from the saved preferences and from the engine's state array. Switch i in SWITCHES
 * is saved under KEYS[i] and mirrored in engine slot 5 + i. Slot 17 holds the magnitude limit,
 * slot 4 the search flag, and slots 2 and 3 the latitude and longitude in use. Location readings
 * are simulated through each activity's location manager, and the main looper is idled after them
 * so the trackers' broadcasts are handled before the assertions run.
 */
package net.telrozo.star;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static net.telrozo.star.Sky.idle;
import static net.telrozo.star.Sky.press;
import static net.telrozo.star.Sky.skyView;
import static net.telrozo.star.Sky.touch;
import static net.telrozo.star.SkyViewTest.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 11: the settings, the location at start and choosing a location, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLocationTest {

	/**
	 * The order must match KEYS and the engine slots 5 to 16. For example, the atmosphere switch
	 * at index 7 maps to slot 12, the slot read in the landscape test.
	 */
	static final int[] SWITCHES = {R.id.settingsSwitchPlanets, R.id.settingsSwitchStars, R.id.settingsSwitchNebulae,
			R.id.settingsSwitchLines, R.id.settingsSwitchLabels, R.id.settingsSwitchArtworks, R.id.settingsSwitchLandscape,
			R.id.settingsSwitchAtmosphere, R.id.settingsSwitchEquatorial, R.id.settingsSwitchAzimuthal,
			R.id.settingsSwitchEquator, R.id.settingsSwitchEcliptic};
	static final String[] KEYS = {"Labels_Planets", "Labels_BrightStars", "Labels_Nebulae", "Constellations_Lines",
			"Constellations_Labels", "Constellations_Artworks", "Landscape_Landscape", "Landscape_Atmosphere",
			"Celestial_EquatorialGrid", "Celestial_AzimuthalGrid", "Celestial_EquatorLine", "Celestial_EclipticLine"};

	@Test
	public void settingsAreSavedAndSentEachTimeAndAppliedAtStartAndAfterSearch() throws Exception {
		ActivityController<MainActivity> controller = Sky.launch();
		MainActivity main = controller.get();
		Activity settings = open(main, R.id.buttonSettings, SettingsActivity.class);
		SharedPreferences saved = main.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The loop clicks each switch once, flipping it, and checks both the saved key and the
		// engine slot right after the click.
		for (int i = 0; i < SWITCHES.length; i++) {
			CompoundButton setting = (CompoundButton) settings.findViewById(SWITCHES[i]);
			// Landscape sits just before atmosphere, so once the loop turns landscape off, the
			// atmosphere switch is already disabled when its turn comes and is skipped instead of
			// clicked.
			if (!setting.isEnabled())
				continue;
			boolean on = !setting.isChecked();
			setting.performClick();
			// The default is the opposite of the expected value, so the assertion fails if the
			// click never wrote the key.
			assertEquals(on, saved.getBoolean(KEYS[i], !on));
			// Each switch ends up as 1 or 0 in slot 5 + i, so toggling the switch at index 3 must
			// move slot 8.
			assertEquals(on ? 1 : 0, host.EngineProbe.state()[5 + i], 0);
		}
		// Landscape off turned atmosphere off and locked it.
		CompoundButton atmosphere = (CompoundButton) settings.findViewById(R.id.settingsSwitchAtmosphere);
		assertFalse(atmosphere.isChecked() || atmosphere.isEnabled() || saved.getBoolean("Landscape_Atmosphere", true));
		((SeekBar) settings.findViewById(R.id.settingsSeekBarMag)).setProgress(5);
		assertEquals(5, saved.getInt("Visual_Mag", 9));
		assertEquals(5, host.EngineProbe.state()[17], 0);
		settings.findViewById(R.id.buttonBack).performClick();
		assertTrue(settings.isFinishing());

		// Resuming main, then opening and closing search, checks that the settings still hold
		// after a search round trip and that closing it clears the search flag in slot 4. The 600
		// ms idle lets the panel slide in first.
		controller.resume();
		press(main, R.id.buttonSearch);
		idle(600);
		press(main, R.id.buttonSearchClose);
		assertEquals(0, host.EngineProbe.state()[4], 0);
		// The full teardown and a fresh launch make the engine's switch slots and slot 17 come
		// only from what was saved.
		controller.pause().stop().destroy();
		Sky.launch();
		double[] engine = host.EngineProbe.state();
		for (int i = 0; i < KEYS.length; i++)
			assertEquals(saved.getBoolean(KEYS[i], false) ? 1 : 0, engine[5 + i], 0);
		assertEquals(5, engine[17], 0);
	}

	@Test
	public void landscapeSwitchLocksAtmosphereWhileOff() throws Exception {
		// commit() writes synchronously, so both keys are on disk before the launch reads them.
		application().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("Landscape_Landscape", false).putBoolean("Landscape_Atmosphere", false).commit();
		Activity settings = open(Sky.launch().get(), R.id.buttonSettings, SettingsActivity.class);
		CompoundButton atmosphere = (CompoundButton) settings.findViewById(R.id.settingsSwitchAtmosphere);
		assertFalse(atmosphere.isEnabled());
		settings.findViewById(R.id.settingsSwitchLandscape).performClick();
		// Turning landscape back on is expected to unlock atmosphere and switch it on as well,
		// which shows in slot 12 = 5 + 7.
		assertTrue(atmosphere.isEnabled() && atmosphere.isChecked());
		assertTrue(settings.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("Landscape_Atmosphere", false));
		assertEquals(1, host.EngineProbe.state()[12], 0);
	}

	@Test
	public void atStartWithPermissionALiveFixIsSavedAndThenUsed() throws Exception {
		// Granting the permission before launch lets the sky view's tracker register for updates
		// at start, since the tracker asks for nothing without it.
		shadowOf(application()).grantPermissions(ACCESS_FINE_LOCATION);
		ActivityController<MainActivity> controller = Sky.launch();
		MainActivity main = controller.get();
		// The simulated reading reaches the tracker, whose broadcast makes the sky view save it as
		// the last location. The latitude is stored as the string "48.8566".
		fix(48.8566, 2.3522, main);
		SharedPreferences location = main.getSharedPreferences("location", Context.MODE_PRIVATE);
		assertEquals("48.8566", location.getString("Last_Latitude", null));
		assertEquals(main.getString(R.string.last_location_desc), location.getString("Last_Name", null));

		// Restarting main makes it choose the location again, and the live reading now wins over
		// the saved last one. Slot 3 shows its longitude.
		controller.pause().stop().restart();
		assertEquals(main.getString(R.string.current_location_desc), location.getString("Using_Name", null));
		assertEquals(2.3522, host.EngineProbe.state()[3], 1e-9);
	}

	@Test
	public void atStartWithoutPermissionItAsksAndADenialKeepsTheDefault() throws Exception {
		MainActivity main = Sky.launch().get();
		// Without the permission, launch asks for it and meanwhile falls back to the default
		// location, whose latitude 38.895 lands in slot 2.
		assertEquals(ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(main.getString(R.string.default_location_desc), main.getSharedPreferences("location", Context.MODE_PRIVATE).getString("Using_Name", null));
		assertEquals(38.895, host.EngineProbe.state()[2], 1e-9);
		ShadowToast.reset();
		// Request code 200 is the one these tests use for the app's permission result. A denial is
		// expected to show the use-default toast.
		main.onRequestPermissionsResult(200, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(main.getString(R.string.use_default_location_desc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationInUseIsTheCustomOneElseTheLiveFixElseTheLastElseTheDefault() throws Exception {
		MainActivity main = Sky.launch().get();
		// No permission was granted here, so the last toast after launch is the default-location
		// notice.
		assertEquals(main.getString(R.string.use_default_location_desc), ShadowToast.getTextOfLatestToast());
		StarGLSurfaceView sky = skyView(main);
		SharedPreferences location = main.getSharedPreferences("location", Context.MODE_PRIVATE);
		// With a saved last location, no live reading and no custom flag, setCurrentLocation is
		// expected to use the last location and show no toast at all.
		location.edit().putString("Last_Latitude", "51.5").putString("Last_Longitude", "-0.12").putString("Last_Name", main.getString(R.string.last_location_desc)).commit();
		ShadowToast.reset();
		sky.setCurrentLocation(main);
		assertEquals(51.5, host.EngineProbe.state()[2], 1e-9);
		assertEquals(main.getString(R.string.last_location_desc), location.getString("Using_Name", null));
		assertEquals(0, ShadowToast.shownToastCount());

		// Assigning the tracker's field directly gives it a live location without any broadcast.
		// The live location then beats the saved last one.
		sky.gps.currentlocation = location(48.8566, 2.3522);
		sky.setCurrentLocation(main);
		assertEquals(48.8566, host.EngineProbe.state()[2], 1e-9);
		assertEquals(main.getString(R.string.current_location_desc), location.getString("Using_Name", null));

		// Setting the custom flag with coordinates outranks the live location, and "Using_Name"
		// takes the custom name.
		location.edit().putBoolean("Custom_Location", true).putString("Custom_Latitude", "-33.8688").putString("Custom_Longitude", "151.2093").putString("Custom_Name", "Sydney").commit();
		sky.setCurrentLocation(main);
		assertEquals(-33.8688, host.EngineProbe.state()[2], 1e-9);
		assertEquals("Sydney", location.getString("Using_Name", null));
	}

	@Test
	public void mapShowsTheLocationInUseAndATapOrTheCurrentLocationButtonChangesIt() throws Exception {
		// Registering the Play services package makes the location button open the map, not the
		// install alert shown in the test without it.
		installPlayServices();
		shadowOf(application()).grantPermissions(ACCESS_FINE_LOCATION);
		MainActivity main = Sky.launch().get();
		Activity map = openMap(main);
		SharedPreferences location = main.getSharedPreferences("location", Context.MODE_PRIVATE);
		// Tapping the map's centre picks the location in use, here the default, and names it in
		// degrees and whole minutes. For example, 38.895 gives 38° and 0.895 × 60 = 53.7 → 53'N,
		// and -77.036667 gives 77° and 0.036667 × 60 = 2.2 → 2'W.
		tapMapCentre(map);
		assertEquals("38°53'N 77°2'W", location.getString("Custom_Name", null));
		assertTrue(location.getBoolean("Custom_Location", false));
		assertEquals("38°53'N 77°2'W", location.getString("Using_Name", null));
		assertEquals(-77.036667, host.EngineProbe.state()[3], 1e-6);

		// Until a location arrives, the current-location button only shows the waiting toast.
		press(map, R.id.buttonCurrentLocation);
		assertEquals(main.getString(R.string.current_location_waiting), ShadowToast.getTextOfLatestToast());
		// The reading goes to both main's and the map's location managers, so both trackers
		// receive it.
		fix(-22.9068, -43.1729, main, map);
		// A live location clears the custom flag, and the name in use switches back to the
		// current-location text.
		assertFalse(location.getBoolean("Custom_Location", true));
		assertEquals(main.getString(R.string.current_location_desc), location.getString("Using_Name", null));
		assertEquals(-22.9068, host.EngineProbe.state()[2], 1e-9);
		// The map now sits on the live location, so a centre tap names it. For example, -22.9068
		// gives 0.9068 × 60 = 54.4 → 54'S, and -43.1729 gives 0.1729 × 60 = 10.4 → 10'W.
		tapMapCentre(map);
		assertEquals("22°54'S 43°10'W", location.getString("Custom_Name", null));
	}

	@Test
	public void mapTapIsNamedInDegreesAndMinutesInEveryQuarter() throws Exception {
		MainActivity main = Sky.launch().get();
		SharedPreferences location = main.getSharedPreferences("location", Context.MODE_PRIVATE);
		// One place in each sign quarter. The sign picks N or S and E or W, and minutes are cut
		// down to a whole number even below one, as in -74.006 → 0.006 × 60 = 0.36 → 0'W.
		String[][] places = {{"48.8566", "2.3522", "48°51'N 2°21'E"}, {"-33.8688", "151.2093", "33°52'S 151°12'E"},
				{"40.7128", "-74.006", "40°42'N 74°0'W"}, {"-22.9068", "-43.1729", "22°54'S 43°10'W"}};
		for (String[] place : places) {
			// The map is expected to open on the "Using_" coordinates, so a centre tap reads them
			// straight back as a name.
			location.edit().putString("Using_Latitude", place[0]).putString("Using_Longitude", place[1]).commit();
			// The map is built with no intent extras, and idling lets its posted setup run before
			// the tap.
			Activity map = Robolectric.buildActivity(LocationActivity.class).setup().get();
			idle(0);
			tapMapCentre(map);
			assertEquals(place[2], location.getString("Custom_Name", null));
		}
	}

	@Test
	public void withoutPlayServicesTheLocationButtonOffersToInstallThem() throws Exception {
		Activity settings = open(Sky.launch().get(), R.id.buttonSettings, SettingsActivity.class);
		// Without the Play services package, the location button shows an alert. Its positive
		// button opens the store page for that package.
		settings.findViewById(R.id.buttonLocation).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.google_play_missing_title), shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Uri.parse("market://details?id=com.google.android.gms"), shadowOf(settings).getNextStartedActivity().getData());
	}

	@Test
	public void currentLocationButtonAlertsWhenLocationIsOffAndWhenThePermissionIsDeniedThenTakesAFixOnceGranted() throws Exception {
		installPlayServices();
		MainActivity main = Sky.launch().get();
		Activity map = openMap(main);
		LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the tracker reports that it cannot get a location, so the
		// button offers the system location settings instead.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		press(map, R.id.buttonCurrentLocation);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.location_disabled_dialog), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());

		// GPS is back on but the permission is still missing, so the press is expected to ask for
		// it.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		press(map, R.id.buttonCurrentLocation);
		assertEquals(ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
		// A denial brings up an alert whose positive button opens this app's own details page,
		// addressed by its package URI.
		map.onRequestPermissionsResult(200, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.location_denied_dialog), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent appSettings = shadowOf(map).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
		assertEquals(Uri.parse("package:net.telrozo.star"), appSettings.getData());

		// Granted in the app's settings: the map's tracker takes the fix, which is also saved as the last location.
		shadowOf(application()).grantPermissions(ACCESS_FINE_LOCATION);
		// The permission is granted first, so the map's tracker can register when the granted
		// result arrives.
		map.onRequestPermissionsResult(200, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		fix(40.7128, -74.006, main, map);
		SharedPreferences location = main.getSharedPreferences("location", Context.MODE_PRIVATE);
		assertEquals(map.getString(R.string.current_location_desc), location.getString("Using_Name", null));
		// The same reading is also saved as the last location through main's tracker.
		assertEquals("40.7128", location.getString("Last_Latitude", null));
	}

	/** Presses the button and opens the activity that it started, as Android would. */
	static Activity open(Activity from, int button, Class<? extends Activity> opened) {
		// The click runs on the idle inside press(). The activity it started is checked by class
		// and rebuilt with that same intent, so its extras carry over.
		press(from, button);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(opened.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(opened, intent).setup().get();
	}

	static Activity openMap(MainActivity main) {
		Activity settings = open(main, R.id.buttonSettings, SettingsActivity.class);
		settings.findViewById(R.id.buttonLocation).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
		// Idling lets the map's posted work finish before any tap reaches it.
		idle(0);
		return map;
	}

	static void tapMapCentre(Activity map) {
		View view = map.findViewById(R.id.mapView);
		// The tap uses the view's laid-out size, so the centre is wherever layout put it.
		touch(view, ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/**
	 * For these tests it is enough that a package with this name appears installed.
	 */
	static void installPlayServices() {
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		shadowOf(application().getPackageManager()).installPackage(services);
	}

	/**
	 * A GPS-provider location with only latitude and longitude set.
	 */
	static Location location(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		return fix;
	}

	/** A fix from the GPS. The device gives it to every listener; Robolectric keeps one location manager a context. */
	static void fix(double latitude, double longitude, Activity... open) {
		for (Activity activity : open)
			shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(latitude, longitude));
		// Idling delivers the trackers' broadcasts before the caller asserts anything.
		idle(0);
	}
}

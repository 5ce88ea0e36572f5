/*
 * Uses MainActivity the way a user would, through touch events, pinches, sensor readings, key
 * events and the dialogs it starts. Each action is checked against views, backgrounds, started
 * intents, toasts and the engine's state array. Slot 0 of that array is the Julian day, slot 1 the
 * clock-running flag and slot 4 the search flag. The helpers at the end build the touches and
 * sensor readings and are shared with the other test classes. Some checks rely on wall-clock waits
 * with Thread.sleep, because the shown time and the back-press window follow real time.
 */
package net.telrozo.star;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static net.telrozo.star.Sky.background;
import static net.telrozo.star.Sky.idle;
import static net.telrozo.star.Sky.press;
import static net.telrozo.star.Sky.skyView;
import static net.telrozo.star.Sky.text;
import static net.telrozo.star.Sky.touch;
import static net.telrozo.star.Sky.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalTime;

/** Jobs 2 to 4 and 6 to 8, 12 and 13 through MainActivity, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class SkyViewTest {

	@Test
	public void dragTurnsTheViewByTheFovAndAQuickReleaseKeepsTurningFor15Frames() throws Exception {
		MainActivity main = Sky.launch().get();
		StarGLSurfaceView sky = skyView(main);
		double[] start = view();
		touch(sky, ACTION_DOWN, 100, 200);
		for (int i = 1; i <= 6; i++) {
			// Moves are spaced one 16 ms frame apart, which is what sets the release speed read
			// later.
			idle(16);
			touch(sky, ACTION_MOVE, 100 + 10 * i, 200 - 4 * i);
		}
		// The first three moves turn nothing; then the view follows the finger, FOV x 60 dp left and FOV x 24 dp down (/ 400 degrees).
		double[] dragged = view();
		// At FOV 75, 60 dp of drag is 75 × 60 / 400 = 11.25 degrees of azimuth.
		assertEquals(start[0] - 75 * 60 / 400.0, dragged[0], 1e-6);
		assertEquals(start[1] - 75 * 24 / 400.0, dragged[1], 1e-6);

		touch(sky, ACTION_UP, 160, 176);
		double flag = sky.starRenderer.turnLeftFlag;
		// The last move covered 10 px in 16 ms, so the release speed kept in turnLeftFlag is at
		// most 10/16.
		assertTrue(flag > 0.5 && flag <= 10.0 / 16);
		assertEquals(15, sky.starRenderer.turnCount);
		idle(1000);
		// 5 frames at 4x, 5 at 2x and 5 at 1x the release speed, then nothing.
		assertEquals(dragged[0] - 35 * flag * 75 / 400, view()[0], 1e-6);
		assertEquals(0, sky.starRenderer.turnCount);
	}

	@Test
	public void pinchZoomsInAndOutAndTheFovLabelFollows() throws Exception {
		MainActivity main = Sky.launch().get();
		StarGLSurfaceView sky = skyView(main);
		touch(sky, ACTION_DOWN, 100, 200);
		// The pointer index shifted into the action marks this as the second finger coming down.
		pinch(sky, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
		// The second finger moves away to (60, 240), widening the gap, which zooms in. The label
		// is expected to show the FOV rounded to whole degrees.
		for (int i = 1; i <= 4; i++)
			pinch(sky, ACTION_MOVE, 100 - 10 * i, 200 + 10 * i);
		idle(50);
		double zoomedIn = StarGLSurfaceView.nativeGetFov();
		assertTrue(zoomedIn < 75);
		assertEquals("FOV: " + Math.round(zoomedIn) + "°", text(main, R.id.statusBarFov));

		// The finger comes back towards (100, 200), narrowing the gap, so the FOV grows again.
		for (int i = 1; i <= 4; i++)
			pinch(sky, ACTION_MOVE, 60 + 10 * i, 240 - 10 * i);
		idle(50);
		assertTrue(StarGLSurfaceView.nativeGetFov() > zoomedIn);
		assertEquals("FOV: " + Math.round(StarGLSurfaceView.nativeGetFov()) + "°", text(main, R.id.statusBarFov));
	}

	@Test
	public void searchPicksFromEachListAndZoomsAndCloseRestoresTheBars() throws Exception {
		MainActivity main = Sky.launch().get();
		// The bottom bar is three parents above the date button, and the search panel is the
		// list's parent. Their translations show whether search is open.
		View bottomBar = (View) main.findViewById(R.id.buttonDate).getParent().getParent().getParent();
		View panel = (View) main.findViewById(R.id.scrollViewPlanet).getParent();
		press(main, R.id.buttonSearch);
		// The search flag is set at the press itself, before the 600 ms slide finishes.
		assertEquals(1.0, host.EngineProbe.state()[4], 0);
		idle(600);
		// Once open, the bottom bar sits 88 down and the panel is at 0. Closing reverses both, to
		// 0 and 222.
		assertEquals(88, bottomBar.getTranslationY(), 0.01);
		assertEquals(0, panel.getTranslationY(), 0.01);

		press(main, R.id.buttonSearchPlanet);
		assertEquals(View.VISIBLE, main.findViewById(R.id.scrollViewPlanet).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.scrollViewConstellation).getVisibility());
		assertEquals(R.drawable.searchplanet_select, background(main, R.id.buttonSearchPlanet));
		pick(main, R.id.contentPlanet, "Jupiter");
		assertEquals("Jupiter", text(main, R.id.statusBarMessage));
		// While searching, the detail button stays up at 1 s and again at 5 s, unlike after a tap,
		// where it hides within 3 s.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tapPlanet).getVisibility());
		idle(1000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonDetail).getVisibility());
		idle(4000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonDetail).getVisibility());
		press(main, R.id.buttonDetail);
		Intent detail = shadowOf(main).getNextStartedActivity();
		// The details string has the form that DetailActivity parses, and "isSearch" is "Yes"
		// because the choice came from search.
		assertEquals("Jupiter\nRA: 9h56m43s\nDEC: +13**26'46\"\nDistance: 4.80 AU", detail.getStringExtra("objectDetails"));
		assertEquals("Yes", detail.getStringExtra("isSearch"));

		press(main, R.id.buttonSearcZoomin);
		// Each zoom press halves or doubles the FOV, 75 → 37.5 → 75.
		assertEquals(37.5, StarGLSurfaceView.nativeGetFov(), 1e-9);
		press(main, R.id.buttonSearcZoomout);
		assertEquals(75, StarGLSurfaceView.nativeGetFov(), 1e-9);

		press(main, R.id.buttonSearchNebula);
		pick(main, R.id.contentNebula, "Orion Nebula");
		// The nebula listed as "Orion Nebula" shows as "M42" in the status bar.
		assertEquals("M42", text(main, R.id.statusBarMessage));
		press(main, R.id.buttonSearchConstellation);
		pick(main, R.id.contentConstellation, "Ursa Major");
		assertEquals("Ursa Major", text(main, R.id.statusBarMessage));

		press(main, R.id.buttonSearchClose);
		assertEquals(0.0, host.EngineProbe.state()[4], 0);
		idle(600);
		assertEquals(0, bottomBar.getTranslationY(), 0.01);
		assertEquals(222, panel.getTranslationY(), 0.01);
	}

	@Test
	public void tapSelectsTheObjectUnderTheFingerAndOffersItsDetailsForAbout3Seconds() throws Exception {
		MainActivity main = Sky.launch().get();
		centreOn(main, R.id.buttonSearchPlanet, R.id.contentPlanet, "Venus");
		tap(main, 160, 235);
		assertEquals("Venus", text(main, R.id.statusBarMessage));
		// Selecting Venus leaves the detail button hidden, whereas Jupiter below brings it up.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonDetail).getVisibility());

		centreOn(main, R.id.buttonSearchPlanet, R.id.contentPlanet, "Jupiter");
		tap(main, 160, 235);
		assertEquals("Jupiter", text(main, R.id.statusBarMessage));
		View detail = main.findViewById(R.id.buttonDetail);
		assertEquals(View.VISIBLE, detail.getVisibility());
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) detail.getLayoutParams();
		// The button sits 10 right of and 54 above the tap: 160 + 10 = 170 and 235 - 54 = 181.
		assertEquals(170, place.leftMargin);
		assertEquals(181, place.topMargin);
		// The button is still shown at 2 s and gone by 3 s.
		idle(2000);
		assertEquals(View.VISIBLE, detail.getVisibility());
		idle(1000);
		assertEquals(View.INVISIBLE, detail.getVisibility());

		// A fresh tap brings the button back before it is pressed.
		tap(main, 160, 235);
		press(main, R.id.buttonDetail);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), details.getComponent().getClassName());
		assertTrue(details.getStringExtra("objectDetails").startsWith("Jupiter\nRA: 9h56m43s\n"));
		assertEquals("No", details.getStringExtra("isSearch"));
	}

	@Test
	public void headingButtonSteersTheViewToThePhonesHeadingAndADragLeavesIt() throws Exception {
		addHeadingSensors();
		MainActivity main = Sky.launch().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonHeading).getVisibility());
		press(main, R.id.buttonHeading);
		assertEquals(R.drawable.headingon, background(main, R.id.buttonHeading));
		// Flat, facing east: the view turns to azimuth 90 and to the tilt's altitude, asin(-0.4).
		for (int i = 0; i < 10; i++)
			sense(main, 0, 0, 9.81f, 90);
		// Idling 3 s lets the heading filter settle on the readings.
		idle(3000);
		assertEquals(90, view()[0], 0.01);
		assertEquals(Math.toDegrees(Math.asin(-0.4)), view()[1], 0.1);

		StarGLSurfaceView sky = skyView(main);
		// Four drag moves are enough to switch heading off, which changes both the button's
		// background and the renderer's flag.
		touch(sky, ACTION_DOWN, 100, 200);
		for (int i = 1; i <= 4; i++)
			touch(sky, ACTION_MOVE, 100 + 10 * i, 200);
		assertEquals(R.drawable.heading, background(main, R.id.buttonHeading));
		assertFalse(sky.starRenderer.isHeadingWork);

		// Raised from flat to above the head, it switches itself on.
		idle(500);
		for (int i = 0; i < 5; i++)
			sense(main, 0, 0, -5f, 90);
		// After the readings with the phone raised, heading turns itself back on. The next press
		// turns it off again.
		idle(1000);
		assertEquals(R.drawable.headingon, background(main, R.id.buttonHeading));
		assertTrue(sky.starRenderer.isHeadingWork);
		press(main, R.id.buttonHeading);
		assertFalse(sky.starRenderer.isHeadingWork);
	}

	@Test
	public void withoutCompassTheHeadingButtonIsHidden() throws Exception {
		// No sensors were added in this test, so the app finds no compass.
		assertEquals(View.INVISIBLE, Sky.launch().get().findViewById(R.id.buttonHeading).getVisibility());
	}

	@Test
	public void pauseRunCurrentAndTheDateAndTimeDialogsMoveTheClock() throws Exception {
		ActivityController<MainActivity> controller = Sky.launch();
		MainActivity main = controller.get();
		// Pausing sets the running flag in slot 1 to 0 and lights the current button, since the
		// shown time has left the present.
		press(main, R.id.buttonPause);
		assertEquals(R.drawable.timerun, background(main, R.id.buttonPause));
		assertEquals(R.drawable.timecurrenton, background(main, R.id.buttonCurrent));
		idle(500);
		assertEquals(0.0, host.EngineProbe.state()[1], 0);
		LocalTime paused = shownTime(main);
		// A real sleep is needed because the shown time follows the wall clock. While paused it
		// must not move.
		Thread.sleep(2100);
		idle(500);
		assertEquals(paused, shownTime(main));

		press(main, R.id.buttonPause);
		idle(500);
		assertEquals(1.0, host.EngineProbe.state()[1], 0);
		// Running again continues from the paused value, so the display now lags the real time by
		// the roughly 2 s spent paused.
		assertEquals(0, seconds(paused, shownTime(main)), 1);
		assertEquals(-2, seconds(LocalTime.now(), shownTime(main)), 1);

		// Current puts the clock back on the present and turns the current button's highlight off.
		press(main, R.id.buttonCurrent);
		idle(500);
		assertEquals(R.drawable.timecurrent, background(main, R.id.buttonCurrent));
		assertEquals(0, seconds(LocalTime.now(), shownTime(main)), 1);
		assertEquals(now(), host.EngineProbe.state()[0], 2 / 86400.0);

		press(main, R.id.buttonDate);
		// Pausing main while the date dialog is open mirrors what Android does when a dialog
		// activity comes in front.
		controller.pause();
		Intent opened = shadowOf(main).getNextStartedActivity();
		DateActivity date = Robolectric.buildActivity(DateActivity.class, opened).setup().get();
		LocalDate today = LocalDate.now();
		LocalDate tomorrow = today.plusDays(1);
		((DatePicker) date.findViewById(R.id.datePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
		idle(500);
		// The date button shows month/day/year with no zero padding, and the engine moves one day
		// from the dialog's starting time.
		assertEquals(tomorrow.getMonthValue() + "/" + tomorrow.getDayOfMonth() + "/" + tomorrow.getYear(), text(main, R.id.buttonDate));
		assertEquals(R.drawable.timecurrenton, background(main, R.id.buttonCurrent));
		assertEquals(opened.getDoubleExtra("nowTime", 0) + 1, host.EngineProbe.state()[0], 1 / 86400.0);
		date.finish();
		controller.resume();

		press(main, R.id.buttonTime);
		opened = shadowOf(main).getNextStartedActivity();
		TimeActivity time = Robolectric.buildActivity(TimeActivity.class, opened).setup().get();
		TimePicker picker = (TimePicker) time.findViewById(R.id.timePicker);
		int before = picker.getMinute();
		// The minute wraps past the hour. For example, 55 → 5 gives -50 minutes, which is -3000 s
		// on screen and -50/1440 day in slot 0.
		int after = (before + 10) % 60;
		picker.setMinute(after);
		idle(500);
		assertEquals((after - before) * 60, seconds(LocalTime.now(), shownTime(main)), 2);
		assertEquals(opened.getDoubleExtra("nowTime", 0) + 1 + (after - before) / 1440.0, host.EngineProbe.state()[0], 1 / 86400.0);

		// A time change from another app, which lacks the app's signature permission, is not heard.
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.other";
		shadowOf(application().getPackageManager()).installPackage(other);
		// The broadcast comes from another package's context, and the assertion that follows
		// expects the shown time not to move.
		application().createPackageContext(other.packageName, 0).sendBroadcast(new Intent("net.telrozo.star.broadcast.action.timechange").putExtra("deltaTime", 0.25));
		idle(500);
		assertEquals((after - before) * 60, seconds(LocalTime.now(), shownTime(main)), 2);
	}

	@Test
	public void reviewPromptOnThe4thStartRateOpensTheStorePage() throws Exception {
		// A stored count of 3 makes this launch the 4th start, which shows the prompt.
		application().getSharedPreferences("review", Context.MODE_PRIVATE).edit().putInt("App_Open_Counts", 3).commit();
		MainActivity main = Sky.launch().get();
		AlertDialog review = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(review.isShowing());
		assertEquals(main.getString(R.string.review_title), shadowOf(review).getTitle().toString());
		review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// The rate button opens the store page for this app and records that it was rated.
		assertEquals(Uri.parse("market://details?id=net.telrozo.star"), shadowOf(main).getNextStartedActivity().getData());
		assertTrue(main.getSharedPreferences("review", Context.MODE_PRIVATE).getBoolean("App_Already_Rated", false));
	}

	@Test
	public void backOnceWarnsAndTwiceWithin2SecondsEndsTheApp() throws Exception {
		MainActivity main = Sky.launch().get();
		int toasts = ShadowToast.shownToastCount();
		// The first press only warns with a toast.
		back(main);
		assertEquals(main.getString(R.string.exit_desc), ShadowToast.getTextOfLatestToast());
		// After 2.1 s the window has passed, so this press warns again without finishing.
		Thread.sleep(2100);
		back(main);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		Thread.sleep(1000);
		SecurityManager system = System.getSecurityManager();
		// This security manager allows every other check but turns System.exit into an exception
		// carrying the status code, which is what makes the exit observable. The original manager
		// is restored in the finally block.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Pressed within about 1 s of the last warning, this press finishes the activity and
			// exits with status 0, without showing another toast.
			back(main);
			fail("The second back press within 2 s must end the process");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(system);
		}
		assertTrue(main.isFinishing());
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
	}

	static android.app.Application application() {
		return RuntimeEnvironment.getApplication();
	}

	static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static double now() {
		// The current Julian day, computed the same way as julianDay in SkyRulesTest.
		return 2440587.5 + System.currentTimeMillis() / 86400000.0;
	}

	static LocalTime shownTime(MainActivity main) {
		return LocalTime.parse(text(main, R.id.buttonTime));
	}

	/** Seconds from a to b, the short way round midnight. */
	static long seconds(LocalTime a, LocalTime b) {
		// Example: from 23:59:50 to 00:00:10 gives (10 - 86390 + 86400) % 86400 = 20. Reversed, it
		// gives 86380, which is over half a day, so the result is -20.
		long s = (b.toSecondOfDay() - a.toSecondOfDay() + 86400) % 86400;
		return s > 43200 ? s - 86400 : s;
	}

	/** Opens search, picks the item, and closes search: the view stays on the item. */
	static void centreOn(MainActivity main, int tab, int list, String label) {
		press(main, R.id.buttonSearch);
		idle(600);
		press(main, tab);
		pick(main, list, label);
		press(main, R.id.buttonSearchClose);
		idle(600);
	}

	static void tap(MainActivity main, float x, float y) {
		// Down and up at the same point with no idle in between, which the sky view reads as a
		// tap.
		touch(skyView(main), ACTION_DOWN, x, y);
		touch(skyView(main), ACTION_UP, x, y);
	}

	static void addHeadingSensors() {
		// Both sensors must exist before launch, since the heading button's visibility is decided
		// at start.
		ShadowSensorManager sensors = shadowOf((SensorManager) application().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	/** One reading of each sensor: gravity along the screen's normal and a compass heading for a level phone. */
	static void sense(MainActivity main, float gx, float gy, float gz, double headingDegrees) {
		SensorManager manager = skyView(main).sensorManager;
		double heading = Math.toRadians(headingDegrees);
		Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Gravity goes first, then the field, both at once to every registered listener.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {gx, gy, gz}).build());
		// The field's horizontal part lies along +y for heading 0 and along -x for heading 90,
		// each 22 units, with -40 vertical.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
				.setValues(new float[] {(float) (-22 * Math.sin(heading)), (float) (22 * Math.cos(heading)), -40}).build());
	}

	/** Clicks the search list item with this label. */
	static void pick(MainActivity main, int list, String label) {
		ViewGroup items = (ViewGroup) main.findViewById(list);
		for (int i = 0; i < items.getChildCount(); i++) {
			ViewGroup item = (ViewGroup) items.getChildAt(i);
			// Child 1 of each row holds the label and child 2 takes the click. Every row with a
			// matching label is clicked.
			if (((android.widget.TextView) item.getChildAt(1)).getText().toString().equals(label))
				item.getChildAt(2).performClick();
		}
		idle(0);
	}

	/** A two-finger event: the first finger stays at (100, 200), the second is at (x, y). */
	static void pinch(View view, int action, float x, float y) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
		}
		coords[0].x = 100;
		coords[0].y = 200;
		coords[1].x = x;
		coords[1].y = y;
		long now = SystemClock.uptimeMillis();
		// Two pointers with ids 0 and 1. Precision is 1, and the meta state, button state, device,
		// edge flags, source and flags are all 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}

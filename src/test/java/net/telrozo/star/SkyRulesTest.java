/*
 * Checks the finer rules behind the sky view through the launched app and the engine's state
 * array. These cover where the detail button lands relative to a tap, how precise the FOV label
 * is, how the time and date dialogs turn a picker change into a deltaTime broadcast, how heading
 * readings are averaged across south, and on which starts the rating dialog appears. Views are
 * turned by calling the engine's native turn methods directly, and dialogs are built straight from
 * intents rather than from the main screen.
 */
package net.telrozo.star;

import static net.telrozo.star.Sky.idle;
import static net.telrozo.star.Sky.press;
import static net.telrozo.star.Sky.text;
import static net.telrozo.star.Sky.view;
import static net.telrozo.star.SkyViewTest.addHeadingSensors;
import static net.telrozo.star.SkyViewTest.application;
import static net.telrozo.star.SkyViewTest.pick;
import static net.telrozo.star.SkyViewTest.sense;
import static net.telrozo.star.SkyViewTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

/** The rules that the sky view's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SkyRulesTest {

	/**
	 * An mdpi screen makes 1 dp one pixel, so positions and margins compare as plain numbers on a
	 * 100 × 400 screen centred at (50, 200).
	 */
	@Test
	@Config(qualifiers = "w100dp-h400dp-mdpi")
	public void detailButtonSitsBesideTheTapAndKeepsClearOfTheEdgesAndBars() throws Exception {
		MainActivity main = Sky.launch().get();
		press(main, R.id.buttonSearch);
		idle(600);
		press(main, R.id.buttonSearchPlanet);
		pick(main, R.id.contentPlanet, "Jupiter");
		// Two zoom-ins halve the FOV twice, from 75 to 18.75 degrees, which moveJupiter reads back
		// through nativeGetFov.
		press(main, R.id.buttonSearcZoomin);
		press(main, R.id.buttonSearcZoomin);

		// Jupiter is at the centre (50, 200); 10 dp right and 54 dp up from the tap, within the screen.
		assertDetailAt(main, 50, 200, 56, 146);
		// While searching, it stays 155 dp above the bottom.
		moveJupiter(200, 330);
		assertDetailAt(main, 50, 330, 56, 245);
		// Closing search lifts the bottom limit, so the button can sit lower. A tap at x 40 gives
		// left 40 + 10 = 50.
		press(main, R.id.buttonSearchClose);
		assertDetailAt(main, 40, 330, 50, 276);
		moveJupiter(330, 380);
		assertDetailAt(main, 50, 380, 56, 312);
		// Along the top it keeps 88 dp from the right, and at the very top it is pinned 22 dp down.
		moveJupiter(380, 100);
		assertDetailAt(main, 50, 100, 12, 46);
		moveJupiter(100, 40);
		assertDetailAt(main, 50, 40, 12, 22);
	}

	static void assertDetailAt(MainActivity main, float x, float y, int left, int top) {
		tap(main, x, y);
		assertEquals("Jupiter", text(main, R.id.statusBarMessage));
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) main.findViewById(R.id.buttonDetail).getLayoutParams();
		assertEquals(left, place.leftMargin);
		assertEquals(top, place.topMargin);
	}

	/** Turns the view so that Jupiter, on the screen's vertical centre line, moves from one height to another (dp from the top, 400 dp screen). */
	static void moveJupiter(float fromY, float toY) {
		// Maps a dp offset from the vertical centre to the tangent of its angle, so that tan(fov /
		// 2) spans the 200 dp half-height.
		double scale = Math.tan(Math.toRadians(StarGLSurfaceView.nativeGetFov() / 2)) / 200;
		// The turn is the difference of the two angles. For 200 → 330 at FOV 18.75:
		// tan(9.375°)/200 × 130 = 0.1073, atan gives 6.12°, and nativeTurnUp receives about 2450,
		// that is 400 per degree.
		double turn = Math.toDegrees(Math.atan((toY - 200) * scale) - Math.atan((fromY - 200) * scale));
		if (turn > 0)
			StarGLSurfaceView.nativeTurnUp(400 * turn);
		else
			StarGLSurfaceView.nativeTurnDown(-400 * turn);
	}

	@Test
	public void fovLabelGainsPrecisionAsTheFieldNarrows() throws Exception {
		MainActivity main = Sky.launch().get();
		press(main, R.id.buttonSearch);
		idle(600);
		// labels[i] is read before the i-th press, so it shows the label after i halvings of 75.
		String[] labels = new String[14];
		for (int i = 0; i < labels.length; i++) {
			idle(50);
			labels[i] = text(main, R.id.statusBarFov);
			press(main, R.id.buttonSearcZoomin);
		}
		// For example, 75/8 = 9.375 shows as "9.4°", 75/1024 = 0.073 as "0.07°", and 75/8192 =
		// 0.0092 as "0.009°".
		assertEquals("FOV: 75°", labels[0]);
		assertEquals("FOV: 19°", labels[2]);
		assertEquals("FOV: 9.4°", labels[3]);
		assertEquals("FOV: 0.1°", labels[9]);
		assertEquals("FOV: 0.07°", labels[10]);
		assertEquals("FOV: 0.02°", labels[12]);
		assertEquals("FOV: 0.009°", labels[13]);
	}

	@Test
	public void timeDialogWrapsAtMidnightAndSubtractsTheMinutesItWasOpen() throws Exception {
		Sky.launch();
		// The picker starts at 23:30:30 local time today.
		double jd = julianDay(LocalDateTime.now().withHour(23).withMinute(30).withSecond(30));
		TimePicker running = timePicker(jd, false);
		// Moving the hour from 23 to 0 is read as one hour forward across midnight (+1/24 day),
		// not 23 hours back. Moving back to 23 returns the delta to 0.
		running.setHour(0);
		assertEquals(1 / 24.0, sentDeltaTime(), 1e-9);
		running.setHour(23);
		assertEquals(0, sentDeltaTime(), 1e-9);
		// 30 s on the clock plus 90 s open make two whole minutes, taken off what is sent and set.
		idle(90000);
		running.setMinute(31);
		// Minute 31 is one minute ahead of 30, less the two minutes open, so the delta is -1
		// minute = -1/1440 day.
		assertEquals(-1 / 1440.0, sentDeltaTime(), 1e-9);
		// Slot 0 holds the engine's Julian day, which is moved by the same delta.
		assertEquals(jd - 1 / 1440.0, host.EngineProbe.state()[0], 1e-6);

		// With the clock paused, the time the dialog stays open is not subtracted, so the same
		// minute change gives +1/1440.
		TimePicker paused = timePicker(jd, true);
		idle(90000);
		paused.setMinute(31);
		assertEquals(1 / 1440.0, sentDeltaTime(), 1e-9);
		assertEquals(jd + 1 / 1440.0, host.EngineProbe.state()[0], 1e-6);
	}

	static TimePicker timePicker(double jd, boolean timePause) {
		Intent intent = new Intent(application(), TimeActivity.class).putExtra("nowTime", jd).putExtra("pauseTime", jd)
				.putExtra("deltaTime", 0.0).putExtra("timePause", timePause);
		return (TimePicker) Robolectric.buildActivity(TimeActivity.class, intent).setup().get().findViewById(R.id.timePicker);
	}

	@Test
	public void dateDialogAddsEachStepFromThePreviouslyShownDate() throws Exception {
		Sky.launch();
		// The paused time, not nowTime (100 days later), is what the picker starts from. Noon on
		// 17 December plus deltaTime 0.5 is midnight on the 18th, the day it shows.
		double jd = julianDay(LocalDateTime.of(2026, 12, 17, 12, 0));
		Intent intent = new Intent(application(), DateActivity.class).putExtra("nowTime", jd + 100).putExtra("pauseTime", jd)
				.putExtra("deltaTime", 0.5).putExtra("timePause", true);
		DatePicker picker = (DatePicker) Robolectric.buildActivity(DateActivity.class, intent).setup().get().findViewById(R.id.datePicker);
		assertEquals(18, picker.getDayOfMonth());
		// Months count from 0 here. Going from the shown 18th to the 20th adds 2 days to the 0.5
		// already sent, and 20 December to 1 January adds 12 more, for 14.5.
		picker.updateDate(2026, 11, 20);
		assertEquals(2.5, sentDeltaTime(), 1e-9);
		picker.updateDate(2027, 0, 1);
		assertEquals(14.5, sentDeltaTime(), 1e-9);
		assertEquals(jd + 14.5, host.EngineProbe.state()[0], 1e-9);
	}

	static double julianDay(LocalDateTime local) {
		// Julian day 2440587.5 is the Unix epoch, and milliseconds divided by 86,400,000 give
		// days.
		return 2440587.5 + local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 86400000.0;
	}

	static double sentDeltaTime() {
		List<Intent> sent = shadowOf(application()).getBroadcastIntents();
		// The last broadcast the application sent carries the value; NaN means the extra was
		// missing.
		return sent.get(sent.size() - 1).getDoubleExtra("deltaTime", Double.NaN);
	}

	@Test
	public void headingFilterAveragesAcrossSouthWithoutFallingToNorth() throws Exception {
		addHeadingSensors();
		MainActivity main = Sky.launch().get();
		press(main, R.id.buttonHeading);
		for (int i = 0; i < 10; i++) {
			// The readings alternate between 170 and -176, which is 184. A plain average of 170
			// and -176 would be -3, near north, whereas across south they average 177.
			sense(main, 0, 0, 9.81f, 170);
			sense(main, 0, 0, 9.81f, -176);
		}
		idle(3000);
		assertEquals(177, view()[0], 0.05);
	}

	@Test
	public void reviewPromptComesOnThe4th11thAnd31stStartUntilRated() throws Exception {
		// Each count stored before launch is the count from the previous start. So 3 prompts on
		// the 4th start, 10 on the 11th and 30 on the 31st, while 2, 4 and 31 do not.
		assertEquals(false, reviewPromptAt(2, false));
		assertEquals(true, reviewPromptAt(3, false));
		assertEquals(false, reviewPromptAt(4, false));
		assertEquals(true, reviewPromptAt(10, false));
		assertEquals(true, reviewPromptAt(30, false));
		assertEquals(false, reviewPromptAt(31, false));
		assertEquals(false, reviewPromptAt(10, true));
		// The last call stored 10 with the app already rated, so the count still rose to 11 even
		// though no prompt appeared.
		assertEquals(11, application().getSharedPreferences("review", Context.MODE_PRIVATE).getInt("App_Open_Counts", 0));
	}

	static boolean reviewPromptAt(int openCounts, boolean rated) throws Exception {
		application().getSharedPreferences("review", Context.MODE_PRIVATE).edit().putInt("App_Open_Counts", openCounts).putBoolean("App_Already_Rated", rated).commit();
		// The prompt is detected as a new shown dialog, counted before and after launch.
		int dialogs = ShadowDialog.getShownDialogs().size();
		ActivityController<MainActivity> controller = Sky.launch();
		boolean prompted = ShadowDialog.getShownDialogs().size() > dialogs;
		if (prompted) {
			android.app.AlertDialog review = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
			// The negative button dismisses the prompt, and destroying the activity lets the next
			// call start from a clean launch.
			review.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
			idle(0);
			assertFalse(review.isShowing());
		}
		controller.pause().stop().destroy();
		return prompted;
	}
}

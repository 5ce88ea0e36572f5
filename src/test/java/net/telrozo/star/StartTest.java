/*
 * Drives MainActivity under Robolectric through a first start and a later one. The first test
 * holds back the background copy by routing paused AsyncTask work into a list. It then checks the
 * loading title's animation in 500 ms steps, runs the copy by hand, and checks the copied files,
 * the sky view that replaces the loading title, the field of view, the date and a ticking clock.
 * The second test edits both copied files and restarts. It then checks that the data edit survives
 * while the setup file is written again.
 */
package net.telrozo.star;

import static net.telrozo.star.Sky.idle;
import static net.telrozo.star.Sky.skyView;
import static net.telrozo.star.Sky.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Job 1: the loading screen, the first-run copy, then the sky with its overlay. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void loadingThenCopyThenSkyWithOverlayAndTickingClock() throws Exception {
		List<Runnable> copy = new ArrayList<>();
		// Work sent to the AsyncTask executor is only collected in copy, so the loading screen
		// stays up until the test runs it.
		ShadowPausedAsyncTask.overrideExecutor(copy::add);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String loading = main.getString(R.string.loading_title);
		// Every 500 ms the title gets the next of three two-character endings: ". ", "..", "  ",
		// then ". " again.
		assertEquals(loading + ". ", text(main, R.id.loadingTitle));
		idle(500);
		assertEquals(loading + "..", text(main, R.id.loadingTitle));
		idle(500);
		assertEquals(loading + "  ", text(main, R.id.loadingTitle));
		idle(500);
		assertEquals(loading + ". ", text(main, R.id.loadingTitle));

		// Runs the queued copy on the test thread, so the data and texture files exist as soon as
		// it returns.
		copy.forEach(Runnable::run);
		File files = main.getFilesDir();
		assertTrue(new File(files, "data/objects.dat").isFile());
		assertTrue(new File(files, "textures/constellation-art/orion.png").isFile());
		// Lets the main looper run what the copy posted; the setup file and the switch to the sky
		// view are only checked after this.
		idle(0);
		assertTrue(new File(files, "setup/setup3.0.ini").isFile());
		assertNull(main.findViewById(R.id.loadingTitle));
		assertEquals(main, skyView(main).getContext());

		idle(100);
		assertEquals("FOV: 75°", text(main, R.id.statusBarFov));
		assertEquals(new SimpleDateFormat("M/d/yyyy").format(new Date()), text(main, R.id.buttonDate));
		String shownTime = text(main, R.id.buttonTime);
		// Allows two seconds between the shown time and the wall clock.
		assertTrue(Math.abs(LocalTime.parse(shownTime).toSecondOfDay() - LocalTime.now().toSecondOfDay()) <= 2);
		// Real time must pass a second boundary before idling, or the shown time could still
		// match.
		Thread.sleep(1100);
		idle(500);
		assertNotEquals(shownTime, text(main, R.id.buttonTime));
	}

	@Test
	public void laterStartsCopyOnlyTheSetupAgain() throws Exception {
		ActivityController<MainActivity> controller = Sky.launch();
		MainActivity first = controller.get();
		File data = new File(first.getFilesDir(), "data/objects.dat");
		File setup = new File(first.getFilesDir(), "setup/setup3.0.ini");
		// The appended marker is found after the restart only if the data file is not copied
		// again.
		Files.writeString(data.toPath(), Files.readString(data.toPath()) + "# kept\n");
		Files.writeString(setup.toPath(), "changed");
		// Ends the first activity so the next launch is a fresh start.
		controller.pause().stop().destroy();

		Sky.launch();
		assertTrue(Files.readString(data.toPath()).endsWith("# kept\n"));
		assertTrue(Files.readString(setup.toPath()).startsWith("[setup]"));
	}
}

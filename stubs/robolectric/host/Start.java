// Host program, not a test of the app: starts the app under Robolectric as Android's launcher
// does (the manifest's launcher activity), runs it until the sky view's overlay is up and its
// clock has ticked, prints the texts on the screen and writes a screenshot to
// target/start/screen.png. Run it with: mvn -q test -Dtest=Start
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.telrozo.star.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	/** Starts the manifest's launcher activity and runs it until the sky view's overlay is up. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("net.telrozo.star");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		// The first run copies the data off the main thread, then the engine initialises.
		for (int i = 0; i < 1000 && controller.get().findViewById(R.id.buttonTime) == null; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		if (controller.get().findViewById(R.id.buttonTime) == null)
			throw new IllegalStateException("The sky view's overlay did not come up");
		return controller;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch().get();
		System.out.println("Started " + activity.getClass().getName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

		System.out.println("Status bar: " + text(activity, R.id.statusBarMessage) + " | " + text(activity, R.id.statusBarFov));
		System.out.println("Date: " + text(activity, R.id.buttonDate) + "  Time: " + text(activity, R.id.buttonTime));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/start/screen.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

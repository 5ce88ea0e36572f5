package net.telrozo.star;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;

/** Test helpers: the app started as the README's start starts it, and a user's touches. */
final class Sky {

	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() throws Exception {
		return (ActivityController<MainActivity>) host.Start.launch();
	}

	static StarGLSurfaceView skyView(Activity main) {
		return (StarGLSurfaceView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The view's azimuth and altitude in degrees, from the vision vector that StarRenderer reads. */
	static double[] view() throws Exception {
		Method nativeGetVision = StarRenderer.class.getDeclaredMethod("nativeGetVision");
		nativeGetVision.setAccessible(true);
		double[] v = (double[]) nativeGetVision.invoke(null);
		return new double[] {Math.toDegrees(Math.atan2(v[1], -v[0])), Math.toDegrees(Math.asin(v[2]))};
	}

	/** The drawable resource that a view's background was last set from. */
	static int background(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static void idle(long milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A finger down and up on a button, as its touch listener sees it; clicks run on the next idle. */
	static void press(Activity activity, int id) {
		View button = activity.findViewById(id);
		touch(button, MotionEvent.ACTION_DOWN, 0, 0);
		touch(button, MotionEvent.ACTION_UP, 0, 0);
		idle(0);
	}

	/** One touch event at (x, y) in pixels, timed by the main looper's clock. */
	static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}

// Stand-in for Android's GL thread, which Robolectric does not run: a Robolectric shadow of
// GLSurfaceView that drives the renderer from the main looper as the GL thread would. Once the
// view is attached to a window (when Android creates its surface), the renderer's surface is
// created and sized, then a frame is drawn every 16 ms until the view is detached.
package host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	@RealObject private GLSurfaceView realView;

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		final Handler glThread = new Handler(Looper.getMainLooper());
		final Runnable frame = new Runnable() {
			public void run() {
				renderer.onDrawFrame(null);
				glThread.postDelayed(this, 16);
			}
		};
		realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(final View view) {
				glThread.post(new Runnable() {
					public void run() {
						renderer.onSurfaceCreated(null, null);
						renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
						glThread.postDelayed(frame, 16);
					}
				});
			}

			public void onViewDetachedFromWindow(View view) {
				glThread.removeCallbacksAndMessages(null);
			}
		});
	}
}

// Host fix for Robolectric: on Android a receiver registered by an activity gets that activity as
// the context of onReceive (the context it was registered with); Robolectric hands it the
// sender's context instead. This shadow gives it the registering context, as Android does (with
// robolectric.createActivityContexts, which gives each activity a context of its own).
package host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

@Implements(value = BroadcastReceiver.class, isInAndroidSdk = false)
public class ShadowBroadcastReceiverContext extends ShadowBroadcastReceiver {
	@RealObject private BroadcastReceiver realReceiver;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (wrapper.broadcastReceiver == realReceiver)
				context = ReflectionHelpers.callInstanceMethod(wrapper.context, "getOuterContext");
		super.onReceive(context, intent, abort);
	}
}

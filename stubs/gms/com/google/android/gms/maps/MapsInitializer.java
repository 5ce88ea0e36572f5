// Stand-in for Google Maps (com.google.android.gms:play-services-maps): nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	public static void initialize(Context context) {
	}
}

// Stand-in for Google Play services (com.google.android.gms:play-services-base), which is not on
// the registries this project builds from: only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}

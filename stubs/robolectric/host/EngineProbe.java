// For tests: reads what the app has sent the engine stand-in (stubs/starglview.c), which the app
// itself never reads back.
package host;

public final class EngineProbe {
	/** The engine's day, time speed, latitude, longitude, search display (1 or 0), then the thirteen settings. */
	public static native double[] state();
}

/*
 * Stand-in for libstarglview, the app's native sky engine and OpenGL renderer, which is not
 * rebuilt here. It draws nothing. It keeps the engine's state (clock, place, view, selection,
 * settings) and a small catalogue read from <files folder>/data/objects.dat, and answers the
 * app's native calls from that state. The Maven build compiles it with gcc; libc and libm only.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

#define MAX_OBJECTS 256
#define MIN_FOV 0.001
#define MAX_FOV 100.0
#define D2R (M_PI / 180)

typedef struct {
	char kind;          /* C constellation centre, P planet, N nebula, S star */
	char id[32];        /* the id or name that the search lists give */
	char name[64];
	double ra;          /* hours */
	double dec;         /* degrees */
	char distance[32];  /* empty when unknown */
} Object;

static Object objects[MAX_OBJECTS];
static int objectCount;
static char filesDir[512];
static int surfaceWidth, surfaceHeight;
static int initDone;
static double jday, timeSpeed = 1;
static double latitude, longitude;
/* The view in degrees: azimuth 0 north and 90 east, altitude up from the horizon. */
static double fov = 75, azimuth, altitude;
static int selected = -1, tracking, searchMode;
static double settings[13];

static double currentJulianDay(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return 2440587.5 + (tv.tv_sec + tv.tv_usec / 1e6) / 86400.0;
}

static void localDate(double jd, struct tm *out) {
	time_t t = (time_t) floor((jd - 2440587.5) * 86400.0 + 0.5);
	localtime_r(&t, out);
}

/* Azimuth and altitude (degrees) of an object at the engine's day and place. */
static void horizontal(const Object *o, double *az, double *alt) {
	double gmst = 280.46061837 + 360.98564736629 * (jday - 2451545.0);
	double ha = (gmst + longitude - o->ra * 15) * D2R, dec = o->dec * D2R, lat = latitude * D2R;
	*alt = asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(ha)) / D2R;
	*az = atan2(-cos(dec) * sin(ha), sin(dec) * cos(lat) - cos(dec) * cos(ha) * sin(lat)) / D2R;
}

static void direction(double az, double alt, double v[3]) {
	v[0] = -cos(az * D2R) * cos(alt * D2R);
	v[1] = sin(az * D2R) * cos(alt * D2R);
	v[2] = sin(alt * D2R);
}

static double dot(const double a[3], const double b[3]) {
	return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
}

/* Surface pixels (x from the left, y from the bottom) of a direction; 0 when behind the view. */
static int project(double az, double alt, double *x, double *y) {
	double d[3], f[3], right[3], up[3];
	direction(az, alt, d);
	direction(azimuth, altitude, f);
	direction(azimuth + 90, 0, right);
	direction(azimuth, altitude + 90, up);
	double depth = dot(d, f);
	if (depth <= 0)
		return 0;
	double scale = surfaceHeight / 2.0 / tan(fov / 2 * D2R);
	*x = surfaceWidth / 2.0 + dot(d, right) / depth * scale;
	*y = surfaceHeight / 2.0 + dot(d, up) / depth * scale;
	return 1;
}

static void lookAt(const Object *o) {
	horizontal(o, &azimuth, &altitude);
}

static int find(char kind, const char *id) {
	for (int i = 0; i < objectCount; i++)
		if (objects[i].kind == kind && strcmp(objects[i].id, id) == 0)
			return i;
	return -1;
}

static void gotoObject(int index) {
	if (index < 0)
		return;
	selected = index;
	tracking = 1;
	lookAt(&objects[index]);
}

static double clampFov(double value) {
	return value < MIN_FOV ? MIN_FOV : value > MAX_FOV ? MAX_FOV : value;
}

static void turn(double dAzimuth, double dAltitude) {
	azimuth = fmod(azimuth + dAzimuth, 360);
	if (azimuth > 180) azimuth -= 360;
	if (azimuth <= -180) azimuth += 360;
	altitude += dAltitude;
	if (altitude > 90) altitude = 90;
	if (altitude < -90) altitude = -90;
}

/* One object a line, tab separated: kind, id, name, RA (hours), DEC (degrees), distance. */
static int loadCatalogue(void) {
	char path[600], line[256];
	snprintf(path, sizeof path, "%s/data/objects.dat", filesDir);
	FILE *file = fopen(path, "r");
	if (file == NULL)
		return 0;
	objectCount = 0;
	while (objectCount < MAX_OBJECTS && fgets(line, sizeof line, file) != NULL) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == '#' || line[0] == 0)
			continue;
		char *field[6] = {0};
		char *rest = line;
		for (int i = 0; i < 6 && rest != NULL; i++) {
			field[i] = rest;
			rest = strchr(rest, '\t');
			if (rest != NULL)
				*rest++ = 0;
		}
		if (field[4] == NULL)
			continue;
		Object *o = &objects[objectCount++];
		o->kind = field[0][0];
		snprintf(o->id, sizeof o->id, "%s", field[1]);
		snprintf(o->name, sizeof o->name, "%s", field[2]);
		o->ra = atof(field[3]);
		o->dec = atof(field[4]);
		snprintf(o->distance, sizeof o->distance, "%s", field[5] != NULL ? field[5] : "");
	}
	fclose(file);
	return objectCount > 0;
}

/* MainActivity */

JNIEXPORT void JNICALL Java_net_telrozo_star_MainActivity_nativeRelease(JNIEnv *env, jclass cls) {
	objectCount = 0;
	initDone = 0;
	selected = -1;
	tracking = 0;
}

/* StarRenderer */

JNIEXPORT void JNICALL Java_net_telrozo_star_StarRenderer_nativeGLInit(JNIEnv *env, jclass cls) {
	fov = 75;
	azimuth = 180;
	altitude = 30;
	jday = currentJulianDay();
	timeSpeed = 1;
	selected = -1;
	tracking = 0;
	searchMode = 0;
	memset(settings, 0, sizeof settings);
	initDone = loadCatalogue();
}

JNIEXPORT jboolean JNICALL Java_net_telrozo_star_StarRenderer_nativeIsInitDone(JNIEnv *env, jclass cls) {
	return initDone ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarRenderer_nativeGLDraw(JNIEnv *env, jclass cls, jint ms) {
	jday += ms / 86400000.0 * timeSpeed;
	if (tracking && selected >= 0)
		lookAt(&objects[selected]);
}

JNIEXPORT jdoubleArray JNICALL Java_net_telrozo_star_StarRenderer_nativeGetVision(JNIEnv *env, jclass cls) {
	double v[3];
	direction(azimuth, altitude, v);
	jdoubleArray result = (*env)->NewDoubleArray(env, 3);
	(*env)->SetDoubleArrayRegion(env, result, 0, 3, v);
	return result;
}

/* StarGLSurfaceView */

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGLConfig(JNIEnv *env, jclass cls, jstring dir, jint width, jint height) {
	const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(filesDir, sizeof filesDir, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, dir, chars);
	surfaceWidth = width;
	surfaceHeight = height;
}

JNIEXPORT jdouble JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGetCurrentTime(JNIEnv *env, jclass cls) {
	return currentJulianDay();
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeSetJDay(JNIEnv *env, jclass cls, jdouble jd) {
	jday = jd;
}

JNIEXPORT jstring JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGetPrintableDate(JNIEnv *env, jclass cls, jdouble jd) {
	struct tm t;
	char text[32];
	localDate(jd, &t);
	snprintf(text, sizeof text, "%d/%d/%d", t.tm_mon + 1, t.tm_mday, t.tm_year + 1900);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGetPrintableTime(JNIEnv *env, jclass cls, jdouble jd) {
	struct tm t;
	char text[32];
	localDate(jd, &t);
	snprintf(text, sizeof text, "%02d:%02d:%02d", t.tm_hour, t.tm_min, t.tm_sec);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeSetTimeSpeed(JNIEnv *env, jclass cls, jdouble speed) {
	timeSpeed = speed;
}

JNIEXPORT jdouble JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGetTimeSpeed(JNIEnv *env, jclass cls) {
	return timeSpeed;
}

/* Selects the object drawn nearest to the point, within 5% of the surface height. */
JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeSelectObject(JNIEnv *env, jclass cls, jint x, jint y) {
	double best = 0.05 * surfaceHeight;
	selected = -1;
	for (int i = 0; i < objectCount; i++) {
		double az, alt, px, py;
		if (objects[i].kind == 'C')
			continue;
		horizontal(&objects[i], &az, &alt);
		if (project(az, alt, &px, &py) && hypot(px - x, py - y) <= best) {
			best = hypot(px - x, py - y);
			selected = i;
		}
	}
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeUnselectObject(JNIEnv *env, jclass cls) {
	selected = -1;
}

JNIEXPORT jstring JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGetSelectedShortInfo(JNIEnv *env, jclass cls) {
	char text[64] = "";
	if (selected >= 0) {
		snprintf(text, sizeof text, "%s", objects[selected].name);
		for (char *c = text; *c; c++)
			if (*c == ' ')
				*c = '_';
	}
	return (*env)->NewStringUTF(env, text);
}

/* Name, RA and DEC ("**" marks degrees), and the distance where the catalogue gives one. */
JNIEXPORT jstring JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGetSelectedDetailInfo(JNIEnv *env, jclass cls) {
	char text[256] = "";
	if (selected >= 0) {
		const Object *o = &objects[selected];
		long ra = lround(o->ra * 3600), dec = lround(fabs(o->dec) * 3600);
		int n = snprintf(text, sizeof text, "%s\nRA: %ldh%ldm%lds\nDEC: %s%ld**%ld'%ld\"", o->name,
				ra / 3600, ra / 60 % 60, ra % 60, o->dec < 0 ? "-" : "+", dec / 3600, dec / 60 % 60, dec % 60);
		if (o->distance[0])
			snprintf(text + n, sizeof text - n, "\nDistance: %s", o->distance);
	}
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jdouble JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGetFov(JNIEnv *env, jclass cls) {
	return fov;
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeSetLocation(JNIEnv *env, jclass cls, jdouble lat, jdouble lon) {
	latitude = lat;
	longitude = lon;
}

/* Turns by amount / 400 degrees. */
JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeTurnLeft(JNIEnv *env, jclass cls, jdouble amount) {
	turn(-amount / 400, 0);
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeTurnRight(JNIEnv *env, jclass cls, jdouble amount) {
	turn(amount / 400, 0);
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeTurnUp(JNIEnv *env, jclass cls, jdouble amount) {
	turn(0, amount / 400);
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeTurnDown(JNIEnv *env, jclass cls, jdouble amount) {
	turn(0, -amount / 400);
}

/* The app scales a pinch step by the field of view; one step of 150 dp zooms by a factor of 2. */
JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeZoomIn(JNIEnv *env, jclass cls, jdouble amount) {
	fov = clampFov(fov / (1 + amount / (150 * fov)));
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeZoomOut(JNIEnv *env, jclass cls, jdouble amount) {
	fov = clampFov(fov * (1 + amount / (150 * fov)));
}

/* Moves happen at once here, so there is no move to stop. */
JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeStopAutoMoveZoom(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGotoConstellation(JNIEnv *env, jclass cls, jint id) {
	char key[16];
	snprintf(key, sizeof key, "%d", id);
	int index = find('C', key);
	if (index >= 0)
		lookAt(&objects[index]);
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGotoPlanet(JNIEnv *env, jclass cls, jstring name) {
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	gotoObject(find('P', chars));
	(*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeGotoNebula(JNIEnv *env, jclass cls, jint id) {
	char key[16];
	snprintf(key, sizeof key, "%d", id);
	gotoObject(find('N', key));
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeSearchModeViewChange(JNIEnv *env, jclass cls) {
	searchMode = 1;
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeSearchViewZoomIn(JNIEnv *env, jclass cls) {
	fov = clampFov(fov / 2);
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeSearchViewZoomOut(JNIEnv *env, jclass cls) {
	fov = clampFov(fov * 2);
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeDisableTracking(JNIEnv *env, jclass cls) {
	tracking = 0;
}

JNIEXPORT void JNICALL Java_net_telrozo_star_StarGLSurfaceView_nativeChangeSettings(JNIEnv *env, jclass cls,
		jboolean labelsPlanets, jboolean labelsBrightStars, jboolean labelsNebulae,
		jboolean constellationsLines, jboolean constellationsLabels, jboolean constellationsArtworks,
		jboolean landscapeLandscape, jboolean landscapeAtmosphere,
		jboolean celestialEquatorialGrid, jboolean celestialAzimuthalGrid, jboolean celestialEquatorLine, jboolean celestialEclipticLine,
		jint visualMag) {
	double values[13] = {labelsPlanets, labelsBrightStars, labelsNebulae, constellationsLines, constellationsLabels,
			constellationsArtworks, landscapeLandscape, landscapeAtmosphere, celestialEquatorialGrid,
			celestialAzimuthalGrid, celestialEquatorLine, celestialEclipticLine, visualMag};
	memcpy(settings, values, sizeof settings);
	searchMode = 0;
}

/* For the test host (stubs/robolectric/host/EngineProbe.java): what the app has sent the engine. */
JNIEXPORT jdoubleArray JNICALL Java_host_EngineProbe_state(JNIEnv *env, jclass cls) {
	double state[18] = {jday, timeSpeed, latitude, longitude, searchMode};
	memcpy(state + 5, settings, sizeof settings);
	jdoubleArray result = (*env)->NewDoubleArray(env, 18);
	(*env)->SetDoubleArrayRegion(env, result, 0, 18, state);
	return result;
}

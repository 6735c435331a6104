/*
 * Native part of torsatro.TorsaTro: coordinate conversions between WGS-84, UTM, MGRS and SK-42.
 *
 * UTM: transverse Mercator on WGS-84 (Krueger series to the third order of n), scale 0.9996,
 * false easting 500000 m, false northing 10000000 m in the southern hemisphere. As everywhere in
 * the app, X is the northing and Y the easting.
 * SK-42: Krasovsky ellipsoid; WGS-84 <-> SK-42 by a seven-parameter Helmert transformation of
 * geocentric coordinates, heights taken as 0.
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include <ctype.h>

#define PI 3.14159265358979323846
#define RAD (PI / 180.0)
#define SEC (RAD / 3600.0)

typedef struct { double a, f; } ellipsoid;
static const ellipsoid WGS84 = {6378137.0, 1.0 / 298.257223563};
static const ellipsoid KRASOVSKY = {6378245.0, 1.0 / 298.3};

/* SK-42 -> WGS-84, position-vector rotations */
static const double DX = 23.57, DY = -140.95, DZ = -79.8;
static const double RX = 0.0 * SEC, RY = 0.35 * SEC, RZ = 0.79 * SEC, MS = -0.22e-6;

static const double K0 = 0.9996, FALSE_EASTING = 500000.0, FALSE_NORTHING_S = 10000000.0;

typedef struct { double A, alpha[3], beta[3], delta[3], e; } tm_series;

static tm_series tm_for(const ellipsoid *el)
{
    tm_series s;
    double n = el->f / (2.0 - el->f), n2 = n * n, n3 = n2 * n;
    s.A = el->a / (1.0 + n) * (1.0 + n2 / 4.0 + n2 * n2 / 64.0);
    s.alpha[0] = n / 2.0 - 2.0 * n2 / 3.0 + 5.0 * n3 / 16.0;
    s.alpha[1] = 13.0 * n2 / 48.0 - 3.0 * n3 / 5.0;
    s.alpha[2] = 61.0 * n3 / 240.0;
    s.beta[0] = n / 2.0 - 2.0 * n2 / 3.0 + 37.0 * n3 / 96.0;
    s.beta[1] = n2 / 48.0 + n3 / 15.0;
    s.beta[2] = 17.0 * n3 / 480.0;
    s.delta[0] = 2.0 * n - 2.0 * n2 / 3.0 - 2.0 * n3;
    s.delta[1] = 7.0 * n2 / 3.0 - 8.0 * n3 / 5.0;
    s.delta[2] = 56.0 * n3 / 15.0;
    s.e = 2.0 * sqrt(n) / (1.0 + n);
    return s;
}

/* latitude, longitude and central meridian in degrees -> northing, easting from the meridian */
static void tm_forward(double lat, double lon, double lon0, double *north, double *east)
{
    tm_series s = tm_for(&WGS84);
    double phi = lat * RAD, dl = (lon - lon0) * RAD;
    double t = sinh(atanh(sin(phi)) - s.e * atanh(s.e * sin(phi)));
    double xi = atan2(t, cos(dl)), eta = atanh(sin(dl) / sqrt(1.0 + t * t));
    double x = xi, y = eta;
    for (int j = 1; j <= 3; j++) {
        x += s.alpha[j - 1] * sin(2 * j * xi) * cosh(2 * j * eta);
        y += s.alpha[j - 1] * cos(2 * j * xi) * sinh(2 * j * eta);
    }
    *north = K0 * s.A * x;
    *east = K0 * s.A * y;
}

static void tm_inverse(double north, double east, double lon0, double *lat, double *lon)
{
    tm_series s = tm_for(&WGS84);
    double xi = north / (K0 * s.A), eta = east / (K0 * s.A);
    double xp = xi, yp = eta;
    for (int j = 1; j <= 3; j++) {
        xp -= s.beta[j - 1] * sin(2 * j * xi) * cosh(2 * j * eta);
        yp -= s.beta[j - 1] * cos(2 * j * xi) * sinh(2 * j * eta);
    }
    double chi = asin(sin(xp) / cosh(yp)), phi = chi;
    for (int j = 1; j <= 3; j++) phi += s.delta[j - 1] * sin(2 * j * chi);
    *lat = phi / RAD;
    *lon = lon0 + atan2(sinh(yp), cos(xp)) / RAD;
}

static double central_meridian(int zone) { return zone * 6.0 - 183.0; }

static int utm_zone(double lon) { return (int) floor((lon + 180.0) / 6.0) % 60 + 1; }

static void to_geocentric(const ellipsoid *el, double lat, double lon, double v[3])
{
    double e2 = el->f * (2.0 - el->f), phi = lat * RAD, lam = lon * RAD;
    double N = el->a / sqrt(1.0 - e2 * sin(phi) * sin(phi));
    v[0] = N * cos(phi) * cos(lam);
    v[1] = N * cos(phi) * sin(lam);
    v[2] = N * (1.0 - e2) * sin(phi);
}

static void from_geocentric(const ellipsoid *el, const double v[3], double *lat, double *lon)
{
    double e2 = el->f * (2.0 - el->f), p = sqrt(v[0] * v[0] + v[1] * v[1]);
    double phi = atan2(v[2], p * (1.0 - e2)), h = 0;
    for (int i = 0; i < 6; i++) {
        double N = el->a / sqrt(1.0 - e2 * sin(phi) * sin(phi));
        h = p / cos(phi) - N;
        phi = atan2(v[2], p * (1.0 - e2 * N / (N + h)));
    }
    *lat = phi / RAD;
    *lon = atan2(v[1], v[0]) / RAD;
}

/* direction 1: SK-42 -> WGS-84, -1: back */
static void helmert(const ellipsoid *from, const ellipsoid *to, int direction,
                    double lat, double lon, double *outLat, double *outLon)
{
    double v[3], w[3], k = direction, m = 1.0 + k * MS;
    to_geocentric(from, lat, lon, v);
    w[0] = k * DX + m * (v[0] - k * RZ * v[1] + k * RY * v[2]);
    w[1] = k * DY + m * (k * RZ * v[0] + v[1] - k * RX * v[2]);
    w[2] = k * DZ + m * (-k * RY * v[0] + k * RX * v[1] + v[2]);
    from_geocentric(to, w, outLat, outLon);
}

static jfloatArray pair(JNIEnv *env, double a, double b)
{
    jfloat values[2] = {(jfloat) a, (jfloat) b};
    jfloatArray result = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, result, 0, 2, values);
    return result;
}

/* {northing, easting} of the standard UTM zone of the point */
JNIEXPORT jfloatArray JNICALL
Java_torsatro_TorsaTro_ConvertLatLngToUTM(JNIEnv *env, jclass cls, jfloat lat, jfloat lng)
{
    double north, east;
    tm_forward(lat, lng, central_meridian(utm_zone(lng)), &north, &east);
    if (lat < 0) north += FALSE_NORTHING_S;
    return pair(env, north, east + FALSE_EASTING);
}

/* x: northing, y: easting, hemisphere 0 north, 1 south -> {lat, lng} */
JNIEXPORT jfloatArray JNICALL
Java_torsatro_TorsaTro_ConvertUTM_1ToLatLng(JNIEnv *env, jclass cls, jfloat x, jfloat y,
                                            jint zone, jint hemisphere)
{
    double lat, lon;
    tm_inverse(x - (hemisphere == 1 ? FALSE_NORTHING_S : 0.0), y - FALSE_EASTING,
               central_meridian(zone), &lat, &lon);
    return pair(env, lat, lon);
}

JNIEXPORT jfloatArray JNICALL
Java_torsatro_TorsaTro_ConvertGeo_1ToSK42(JNIEnv *env, jclass cls, jfloat lat, jfloat lng)
{
    double outLat, outLon;
    helmert(&WGS84, &KRASOVSKY, -1, lat, lng, &outLat, &outLon);
    return pair(env, outLat, outLon);
}

JNIEXPORT jfloatArray JNICALL
Java_torsatro_TorsaTro_ConvertGeoSk42_1ToGeoWgs(JNIEnv *env, jclass cls, jfloat lat, jfloat lng)
{
    double outLat, outLon;
    helmert(&KRASOVSKY, &WGS84, 1, lat, lng, &outLat, &outLon);
    return pair(env, outLat, outLon);
}

static const char *LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ"; /* 24 letters, no I and O */

static int letter_index(char c)
{
    const char *p = strchr(LETTERS, toupper((unsigned char) c));
    return c && p ? (int) (p - LETTERS) : -1;
}

/*
 * Parses an MGRS reference such as "37UDB1234567890": zone, latitude band, the 100 km square
 * (column and row letters) and an even count of digits. Returns {zone, easting, northing,
 * accuracy}: the full UTM easting and northing counted in units of accuracy metres (1 m for ten
 * digits ... 100000 m for none). An invalid reference gives an empty array.
 */
JNIEXPORT jintArray JNICALL
Java_torsatro_TorsaTro_ConvertMGRS_1ToUtmLatLng(JNIEnv *env, jclass cls, jstring text)
{
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    int zone = 0, i = 0, ok = 1;
    while (isdigit((unsigned char) s[i]) && i < 2) zone = zone * 10 + (s[i++] - '0');
    size_t len = strlen(s);
    int band = len > (size_t) i ? letter_index(s[i]) : -1;
    int col = len > (size_t) i + 1 ? letter_index(s[i + 1]) : -1;
    int row = len > (size_t) i + 2 ? letter_index(s[i + 2]) : -1;
    const char *digits = len > (size_t) i + 2 ? s + i + 3 : "";
    int count = (int) strlen(digits), half = count / 2;
    if (zone < 1 || zone > 60 || band < 2 || band > 21 || col < 0 || row < 0 || row > 19
        || count % 2 || half > 5) ok = 0;
    for (int k = 0; ok && k < count; k++) if (!isdigit((unsigned char) digits[k])) ok = 0;
    jint result[4];
    if (ok) {
        int accuracy = 1, set = (zone - 1) % 3, e = 0, n = 0;
        for (int k = half; k < 5; k++) accuracy *= 10;
        for (int k = 0; k < half; k++) {
            e = e * 10 + (digits[k] - '0');
            n = n * 10 + (digits[half + k] - '0');
        }
        /* columns: A-H in zones 1, 4, ..., J-R in 2, 5, ..., S-Z in 3, 6, ... */
        int column = col - set * 8 + 1;
        if (column < 1 || column > 8) ok = 0;
        /* rows: 20 letters A-V, shifted by 5 in even zones; they repeat every 2000 km */
        double rowNorth = ((row - (zone % 2 ? 0 : 5) + 20) % 20) * 100000.0;
        /* bands C..X (indices 2..21) start at -80 degrees, 8 degrees each */
        double bandLat = -80.0 + (band - 2) * 8.0, minNorth, dummy;
        tm_forward(bandLat, central_meridian(zone), central_meridian(zone), &minNorth, &dummy);
        if (bandLat < 0) minNorth += FALSE_NORTHING_S;
        double north = rowNorth + n * (double) accuracy;
        while (north < minNorth - 100000.0) north += 2000000.0;
        result[0] = zone;
        result[1] = (column * 100000 + e * accuracy) / accuracy;
        result[2] = (jint) (north / accuracy);
        result[3] = accuracy;
    }
    (*env)->ReleaseStringUTFChars(env, text, s);
    jintArray out = (*env)->NewIntArray(env, ok ? 4 : 0);
    if (ok) (*env)->SetIntArrayRegion(env, out, 0, 4, result);
    return out;
}

package torsatro;

import geo.UtmCoords;

/**
 * Native bridge for coordinate conversions between WGS84, UTM, MGRS and SK-42.
 */
public class TorsaTro {

    static {
        System.loadLibrary("torsatro");
    }

    /**
     * Returns a float array whose length and order are set by the native library. latLngToUtm
     * hands it back to the caller unchanged.
     */
    public static native float[] ConvertLatLngToUTM(float latitude, float longitude);

    /**
     * mgrsToCoords expects exactly four values here, in the order zone, easting, northing,
     * accuracy.
     */
    public static native int[] ConvertMGRS_ToUtmLatLng(String mgrs);
    public static native float[] ConvertUTM_ToLatLng(float x, float y, int zone, int hemisphere);
    public static native float[] ConvertGeo_ToSK42(float latitude, float longitude);
    public static native float[] ConvertGeoSk42_ToGeoWgs(float latitude, float longitude);

    /**
     * Convert WGS84 (lat, lng) to UTM.
     *
     * @param lat latitude
     * @param lon longitude
     * @return result of the native conversion
     */
    public static float[] latLngToUtm(float lat, float lon) {
        // This is a thin wrapper. The native result is passed straight through without any check
        // on its length.
        return ConvertLatLngToUTM(lat, lon);
    }

    /**
     * Convert an MGRS string to UTM coordinates.
     *
     * @param mgrsString MGRS coordinate string
     * @return UtmCoords filled from the native result, or null if the result does not have four values
     */
    public static UtmCoords mgrsToCoords(String mgrsString) {
        // Strip spaces — the native library expects just the contiguous MGRS string
        mgrsString = mgrsString.replace(" ", "");
        // A null mgrsString has already thrown NullPointerException at replace(), before the
        // native call is reached.
        int[] resultArray = ConvertMGRS_ToUtmLatLng(mgrsString);
        UtmCoords coords = new UtmCoords();
        // A result of any other length gives null, never a partly filled object. All four fields
        // are set before normalize() runs.
        if (resultArray.length == 4) {
            coords.zone = resultArray[0];
            coords.easting = resultArray[1];
            coords.northing = resultArray[2];
            coords.accuracy = resultArray[3];
            coords.normalize();
            return coords;
        }
        return null;
    }

    /**
     * Convert UTM coordinates to WGS84 (lat, lng).
     *
     * @param x          northing (X)
     * @param y          easting (Y)
     * @param zone       UTM zone number
     * @param hemisphere hemisphere flag passed to the native library
     * @return result of the native conversion
     */
    public static float[] utmToLatLng(double x, double y, int zone, int hemisphere) {
        // The native library takes float arguments
        return ConvertUTM_ToLatLng((float) x, (float) y, zone, hemisphere);
    }

}

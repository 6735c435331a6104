package geo.convert;

import torsatro.TorsaTro;

/**
 * Объект с WGS-координатами, преобразованными в UTM с использованием WGS84
 *
 */
public class UtmCoordinate
{
    // Эллипсоид WGS84
    final double semiMajorAxis = 6378137.0;
    final double semiMinorAxis = 6356752.3142;
    final double scaleFactor = 0.9996;

    final double eccentricitySquared = 0.003352811;
    final double falseEasting = 500000;
    final double falseNorthing = 10000000;

    private final String northLetter = "N";
    private final String southLetter = "S";

    private final String errOutsideGrid = "Outside of UTM-grid";
    private final String errNorth = "Incorrect N value";
    private final String errEast = "Incorrect E value";
    private final String errZone = "Incorrect Zone";

    public double latitude;
    public double longitude;
    public double easting;
    public double northing;
    public int zone;
    public String hemisphere;
    public int hemisphereCode;

    String errorMessage; // Сообщение об ошибке с указанием причины сбоя. Пустая строка - если ошибки не произошло

    double latRad;
    double lonRad;

    
    /**
     * Degrees are also kept in radians. errorMessage stays null until a conversion runs.
     */
    public UtmCoordinate(double lat, double lon)
    {
        latRad = lat*(Math.PI/180);
        lonRad = lon*(Math.PI/180);
        latitude = lat;
        longitude = lon;
        zone = 0;
    }

    /**
     * hemisphere is "N" whatever the code is. toLatLon reads only hemisphereCode (0 north, 1
     * south).
     */
    public UtmCoordinate(double mE, double mN, int mZone, int mHemisphereCode)
    {
        latRad = 0;
        lonRad = 0;
        hemisphere=northLetter;
        hemisphereCode = mHemisphereCode;
        zone = mZone;
        easting = mE;
        northing = mN;
    }


    // Преобразование WGS-координат в UTM
    // return bool true, if conversion was complete without any error. Otherwise - false and errorMessage string variable contains info.
    public boolean fromLatLon() {
    errorMessage = "";
    // The ends are inclusive: -80 and 72 are accepted.
    if ((latitude> 72)||(latitude < -80)||(longitude < -180)||(longitude >180))
        {errorMessage = errOutsideGrid; return false;}

    // The native call takes floats, so about 7 significant digits survive. res[0] becomes northing
    // and res[1] becomes easting.
    float [] res = TorsaTro.latLngToUtm((float)latitude, (float)longitude);
    
    // For example, longitude 37.6 gives floor(217.6/6)+1 = 37.
    zone = (int)Math.floor((longitude + 180) / 6) + 1;
    // 180 degrees is 180 W, in zone 1 as the native call takes it.
    if (zone > 60) zone = 1;
    northing = res[0];
    easting = res[1];
    hemisphere = northLetter;
    hemisphereCode = 0;
     // Latitude 0 counts as north.
     if (latitude < 0) {hemisphere = southLetter; hemisphereCode = 1;}
     
    return true;
    }

    // Преобразование UTM в WGS-координаты.
    // Результат записывается в поля latitude и longitude
    // return bool true, if conversion was complete without any error. Otherwise - false and errorMessage string variable contains info.
    public boolean toLatLon()
    {
    errorMessage = "";
    // Checks run in order and the first failure wins. Easting must be 0..10000000, northing
    // 160000..840000, zone 1..60.
    if (easting<0||easting >10000000) {errorMessage = errNorth; return false;}
    if (northing<160000||northing > 840000) {errorMessage = errEast; return false;}
    if (zone<1||zone >60) {errorMessage = errZone; return false;}

    float[] res;
    // There are extra easting limits per hemisphereCode.
    if (easting < 111750 && hemisphereCode == 1) {errorMessage = errNorth; return false;}
    if (easting > 7989000 && hemisphereCode == 0) {errorMessage = errNorth; return false;}
    // Unlike fromLatLon, doubles go to the native call without narrowing here.
    res = TorsaTro.utmToLatLng(easting, northing, zone, hemisphereCode);
    latitude = res[0];
    longitude = res[1];
    return true;
    }

    
    
}

/*
 * Converts a latitude/longitude pair into SK-42 geographic coordinates and a Gauss-Krüger zone,
 * northing and easting. It also produces degree-minute-second strings for both the input and the
 * result. The constructor stores the inputs and clears the outputs through reset, and recalculate
 * then fills the public output fields. WGS input is converted by the native TorsaTro call, while
 * SK-42 input is copied through unchanged. The useK42 flag that recalculate passes decides which
 * ellipsoid constants the projection formulas use.
 */
package geo.convert;

import torsatro.TorsaTro;

// Преобразование географических координат WGS в широту и долготу СК-42.
// Результат содержит:
//     исходные координаты в виде строк в градусах, минутах, секундах,
//     координаты СК-42 в виде double и строк,
//     номер зоны и прямоугольные координаты x, y.

public class Sk42Converter {

    final double degreesPerRadian = 57.29577951308;

    public double latitude; // В градусах
    public double longitude;

    public boolean isSk42; // true, если заданы координаты СК-42 (false - это WGS)
    public int zone; // номер зоны
    public double latitudeSk42;
    public double longitudeSk42;
    public int easting;
    public int northing;

    public String latDms;
    public String lonDms;
    public String latSk42Dms;
    public String lonSk42Dms;

    final double a_WGS84 = 6378137.0; //WGS84
    final double a_KRUSOVSKY = 6378245.0; //Krasovsky
    final double a_WGS84_ALT = 6378136.0;

	final double b_WGS84 = 6356752.30;  // WGS84
    final double b_KRUSOVSKY = 6356863.020; // Krasovsky

    final double E2_WGS84 = 0.0033528106647474805; // WGS84
    final double E2_WGS84_ALT = 0.003352329869259135;
    final double E2_KRUSOVSKY = 0.0033528037351842955; // Krasovsky


	int zoneWidth;
	int zoneOffset;


	public Sk42Converter(double lat, double lon,boolean isSk42,int zoneWidth,int zoneOffset)
	{
		latitude = lat;
		longitude = lon;
		this.isSk42 = isSk42;
		this.zoneWidth = zoneWidth;
		this.zoneOffset = zoneOffset;
		reset();
	}

    public int recalculate() {
        // Only longitude above 360 and latitude outside -90..90 are rejected. On rejection the
        // method returns 0 and leaves the output fields as they were, which after construction
        // means reset's empty strings and zeros. Success returns 1.
        if (longitude>360||latitude>90||latitude<-90) return 0;
        latDms = formatDms(latitude);
        lonDms = formatDms(longitude);

		boolean useK42;
		// useK42 is true only for WGS input. On that path toSk42 writes latitudeSk42 and
		// longitudeSk42 first, then the TorsaTro result assigned right after replaces both, so the
		// projection below reads the float-precision library values.
		if (isSk42) {useK42 = false; latitudeSk42 = latitude; longitudeSk42 = longitude;}
		else {useK42 = true; toSk42(latitude, longitude); float[] res = TorsaTro.ConvertGeo_ToSK42((float)latitude,(float)longitude); latitudeSk42  = res[0]; longitudeSk42=res[1];}
        latSk42Dms = formatDms(latitudeSk42);
        lonSk42Dms = formatDms(longitudeSk42);

        // The zone comes from the SK-42 longitude in 6-degree steps with truncation: 37.6 gives
        // (int)6.27 + 1 = 7.
        zone = (int)(longitudeSk42/6)+1;
        northing = gaussKrugerNorthing(zone,latitudeSk42, longitudeSk42, useK42);
        // The easting carries the zone as its leading digits, and % 1000000 strips them: for zone
        // 7, a point at 39 degrees gives 7500000 % 1000000 = 500000.
        easting = gaussKrugerEasting(zone,latitudeSk42, longitudeSk42, useK42)%1000000;
 
        zone = (int) (longitudeSk42 / 6) + 1;
        return 1;
    }

	
	
	
    // Преобразование WGS84 в СК-42 в два шага
    void toSk42(double lat, double lon)
    {
        // These lines convert degrees to radians. The first step leaves A_B2 and A_L2 in radians
        // because its trailing 180/π and 0.0174… factors cancel; the second step ends in 180/π and
        // stores degrees.
        double A_B = lat * 0.017453292519943295;
        double A_L = lon * 0.017453292519943295;

        double e2 = (Math.pow(E2_WGS84, 2) + Math.pow(E2_KRUSOVSKY, 2)) * 0.5;
        double M = (1 - e2) * 6378136.5 * Math.pow(1 - Math.pow(Math.sin(A_B), 2) * e2, -0.6666666666666666);
        double N = Math.pow(1 - Math.pow(Math.sin(A_B), 2) * e2, -0.5) * 6378136.5;
        double MN = M + N;
        double deltaL = 206264.8062 / (Math.cos(A_B) * MN) * (Math.sin(A_L) * -1.08 + Math.cos(A_L) * 0.27) - 0.16;
        double A_B2 = (A_B + (206264.8062 / MN * (N / 6378136.5 * e2 * Math.sin(A_B) * Math.cos(A_B) * -1.0
                + (Math.pow(N, 2) / Math.pow(6378136.5, 2) + 1.0) * N * Math.sin(A_B) * Math.cos(A_B)
                * (Math.pow(E2_WGS84, 2) - Math.pow(E2_KRUSOVSKY, 2) * 0.5)
                - (Math.cos(A_L) * 1.08 + Math.sin(A_L) * 0.27) * Math.sin(A_B) + Math.cos(A_B) * 0.9)
                - e2 * 206264.8062 * Math.cos(A_B) * Math.sin(A_B) * 0.12 * Math.pow(10, -6)) * 4.842158837222246e-06)
                * 180.0 / 3.141592653589793 * 0.017453292519943295;
        double A_L2 = (A_L + deltaL * 4.842158837222246e-06) * 180.0 / 3.141592653589793 * 0.017453292519943295;

        double e2Sk42 = (Math.pow(E2_WGS84_ALT, 2) + Math.pow(E2_KRUSOVSKY, 2)) * 0.5;
        double oneMinusE2 = 1 - e2Sk42;
        double M2 = oneMinusE2 * 6378190.5 * Math.pow(1 - Math.pow(Math.sin(A_B2), 2) * e2Sk42, -0.6666666666666666);
        double N2 = Math.pow(1 - Math.pow(Math.sin(A_B2), 2) * e2Sk42, -0.5) * 6378190.5;
        double MN2 = M2 + N2;

        longitudeSk42 = ((206264.8062 / (Math.cos(A_B2) * MN2) * (Math.sin(A_L2) * 25.0 + Math.cos(A_L2) * 141.0)
                + Math.tan(A_B2) * oneMinusE2 * (Math.sin(A_L2) * 0.35) - 0.66) * 4.842158837222246e-06 + A_L2) * 180.0
                / 3.141592653589793;
        latitudeSk42 = (A_B2 + (206264.8062 / MN2 * (N2 / 6378190.5 * e2Sk42 * Math.sin(A_B2) * Math.cos(A_B2) * 109.0
                + (Math.pow(N2, 2) / Math.pow(6378190.5, 2) + 1.0) * N2 * Math.sin(A_B2) * Math.cos(A_B2)
                * (Math.pow(E2_KRUSOVSKY, 2) - Math.pow(E2_WGS84_ALT, 2) * 0.5)
                - (Math.cos(A_L2) * -25.0 + Math.sin(A_L2) * 141.0) * Math.sin(A_B2) + Math.cos(A_B2) * 80.0)
                + Math.cos(A_L2) * 0.35 * (e2Sk42 * Math.cos(2.0 * A_B2) + 1.0)) * 4.842158837222246e-06) * 180.0
                / 3.141592653589793;
      }

    // Координата x Гаусса-Крюгера
int gaussKrugerNorthing(int zone,double lat, double lon, boolean useK42) {
    double a = useK42 ? 6367558.4969 : 6367444.65;
    // l2 is the squared offset, in radians, of the longitude from (zone-1)*6+3 degrees. For zone 7
    // that reference is 39, so a longitude of 37.6 gives (-1.4/57.2958)² ≈ 0.000597.
    double l2 = Math.pow((lon - ((zone - 1) * 6.0 + 3.0)) / degreesPerRadian, 2);
    double b1 = 0.017453292519943295 * lat;
    double sin = Math.sin(b1);
    // Adding 0.5 before the truncating int cast rounds positive results to the nearest metre.
    return (int) (a * b1 - Math.sin(b1 * 2) * (Math.pow(sin, 2) * 66.9607 + 16002.89
            + Math.pow(sin, 4) * 0.3515 - l2 * (Math.pow(sin, 2) * 5336.535 + 1594561.25
            + Math.pow(sin, 4) * 26.79 + Math.pow(sin, 6) * 0.149 + (672483.4 - Math.pow(sin, 2) * 811219.9
            + Math.pow(sin, 4) * 5420 - Math.pow(sin, 6) * 10.6 + (278194 - Math.pow(sin, 2) * 830174
            + Math.pow(sin, 4) * 572434 - Math.pow(sin, 6) * 16010 + (109500
            - Math.pow(sin, 2) * 574700 + Math.pow(sin, 4) * 863700 - Math.pow(sin, 6) * 398600) * l2)
            * l2) * l2)) + 0.5);
    }


    // Координата y Гаусса-Крюгера (с номером зоны впереди)
int gaussKrugerEasting(int zone, double lat, double lon, boolean useK42)
{
    double l = (lon - ((zone - 1) * 6.0 + 3.0)) / degreesPerRadian;
    double l2 = Math.pow(l, 2);
    double b1 = 0.017453292519943295 * lat;
    double sin = Math.sin(b1);
    double a = useK42  ? a_KRUSOVSKY : a_WGS84;
    // Zone number times 10 plus 5, in units of 100000: zone 7 gives 7500000, which is the result
    // when l = 0.
    double falseEasting = (zone * 10 + 5) * 100000.0;
    // The added ±0.5 takes the sign of sin(latitude) before the truncating cast.
    return (int) (falseEasting + l * Math.cos(b1) * (a + Math.pow(sin, 2) * 21346.1415 + Math.pow(sin, 4) * 107.159
            + Math.pow(sin, 6) * 0.5977 + l2 * (1070204.16 - Math.pow(sin, 2) * 2136826.66
            + Math.pow(sin, 4) * 17.98 - Math.pow(sin, 6) * 11.99 + (270806 - Math.pow(sin, 2) * 1523417
            + Math.pow(sin, 4) * 1327645 - Math.pow(sin, 6) * 21701 + (79690
            - Math.pow(sin, 2) * 866190 + Math.pow(sin, 4) * 1730360 - Math.pow(sin, 6) * 945460) * l2)
            * l2)) + (sin < 0 ? -1 : 1) * 0.5);

}

    String formatDms(double c)
    {
        // The value is truncated toward zero and the fraction is split into minutes and seconds:
        // 55.5 gives 55° 30' 00.0000''. Because c % 1 keeps the sign, -55.5 gives -55° -30'.
        // String.format uses the default locale, which sets the decimal separator in the seconds.
        int degrees = (int)c;
        int minutes = (int)((c%1)*60);
		double seconds = (((c%1)*60)-minutes)*60;	
		return String.format("%d° %02d' %07.4f''",degrees,minutes,seconds);
        
    }

/**
 * Only output fields are cleared; latitude, longitude, isSk42 and the zone settings are kept,
 * which is why the constructor can call this last.
 */
public void reset()
{
	lonSk42Dms = "";
	latSk42Dms = "";
	lonDms="";
	latDms="";
	longitudeSk42 = 0; 
	latitudeSk42 = 0;  
    zone = 0;
	easting = 0;
	northing = 0;
}

	
}

/*
 * Turns Gauss-Krüger rectangular coordinates back into geographic degrees. The constructor only
 * stores its inputs, and the public latitude and longitude fields stay 0 until computeLatLon runs.
 * computeLatLon takes a first approximation Fi1 from the northing and a normalised offset DT from
 * the zone's false easting. It then evaluates two nested series in DT² around Fi1 and scales both
 * results to degrees by 57.29577951308232.
 */
package geo.convert;

// Обратное преобразование (из прямоугольных y и x в географические).
public class GaussKrugerInverse
{
	boolean krasovsky; // true - эллипсоид Красовского, false - WGS84
    public int GK_Y;
    public double longitude;
    public double latitude;
	int southernHemisphereOffset;
	int zoneWidth;
	public int x_Zone;  // номер зоны
	public int x_Meter;

	final double a_WGS84 = 6378137.0; //WGS84
	final double a_KRUSOVSKY = 6378245.0; //Krasovsky
	final double a_WGS84_ALT = 6378136.0; // в вычислениях не используется
	final double b_WGS84 = 6356752.300;  // WGS84
	final double b_KRUSOVSKY = 6356863.020; // Krasovsky


	final double E2_WGS84 = 0.0033528106647474805; // WGS84
	final double E2_WGS84_ALT = 0.003352329869259135;
	final double E2_KRUSOVSKY = 0.0033528037351842955; // Krasovsky


	public GaussKrugerInverse(int northing, int zone, int easting, boolean sk42,int hemisphereOffset,int width)
	{
		GK_Y = northing;
		x_Zone = zone;
		x_Meter = easting;
		krasovsky = sk42;
		southernHemisphereOffset= hemisphereOffset;
		zoneWidth = width;
	}


	public int computeLatLon()
	{
	    // The krasovsky flag picks the divisor that turns the northing GK_Y into the angle psi.
	    double psi = GK_Y / (krasovsky ? 6367558.4968 : 6367444.65);
	    double a1 = krasovsky ? a_KRUSOVSKY : a_WGS84;
	    latitude = 0;
	    longitude = 0;

	       // первое приближение
	      double Fi1 = psi+Math.sin(2*psi)*(0.00252588685-Math.pow(Math.sin(psi),2)*0.00001491860+Math.pow(Math.sin(psi),4)*0.00000011904);

	      // DT is the easting measured from the zone's false easting (x_Zone*10+5)*100000, divided
	      // by a1*cos(Fi1). x_Meter carries no zone prefix, so zone 7 with x_Meter 500000 gives
	      // 7000000 + 500000 - 7500000 = 0.
	      double DT = (x_Zone*1000000.0+x_Meter-(x_Zone*10.0+5)*100000.0)/(a1* Math.cos(Fi1));   // delta_t

	       // разложение в ряд
	        longitude = (-1*Math.pow(DT,2)*Math.sin(2*Fi1)*(0.251684631-Math.pow(Math.sin(Fi1),2)*0.003369263+Math.pow(Math.sin(Fi1),4)*0.00001127640 -
	           Math.pow(DT,2)*(0.10500614-Math.pow(Math.sin(Fi1),2)*0.04559916+Math.pow(Math.sin(Fi1),4)*0.00228901-Math.pow(Math.sin(Fi1),6)*0.00002987 -
	        		   Math.pow(DT,2)*(0.042858-Math.pow(Math.sin(Fi1),2)*0.025318+Math.pow(Math.sin(Fi1),4)*0.014346-Math.pow(Math.sin(Fi1),6)*0.001264 -
	        				   Math.pow(DT,2)*(0.01672-Math.pow(Math.sin(Fi1),2)*0.00630+Math.pow(Math.sin(Fi1),4)*0.01188-Math.pow(Math.sin(Fi1),6)*0.00328))))+Fi1)*57.29577951308232;

	       // With DT = 0 every DT term vanishes. The longitude field then reduces to Fi1 in
	       // degrees, and this field reduces to (x_Zone-0.5)*6, which is 39 for zone 7.
	       latitude = ((x_Zone-0.5)*6/57.29577951+DT*(1-1*Math.pow(Math.sin(Fi1),2)*0.0033467108-Math.pow(Math.sin(Fi1),4)*0.0000056002 -
					Math.pow(Math.sin(Fi1),6)*0.0000000187-Math.pow(DT,2)*(Math.pow(Math.sin(Fi1),2)*0.16273586+0.16778975-Math.pow(Math.sin(Fi1),4)*0.00052490 -
					Math.pow(Math.sin(Fi1),6)*0.00000846 -Math.pow(DT,2)*(Math.pow(Math.sin(Fi1),2)*0.1487407+0.0420025+Math.pow(Math.sin(Fi1),4)*0.005942 -
					Math.pow(Math.sin(Fi1),6)*0.000015-Math.pow(DT,2)*(Math.pow(Math.sin(Fi1),2)*0.09477+0.0125+Math.pow(Math.sin(Fi1),4)*0.03282 -
					Math.pow(Math.sin(Fi1),6)*0.00034-Math.pow(DT,2)*(Math.pow(Math.sin(Fi1),2)*0.0524+0.0038+Math.pow(Math.sin(Fi1),4)*0.0482 +
					Math.pow(Math.sin(Fi1),6)*0.0032))))))*57.29577951308232;

	    // The return value is always 0; results are available only through the fields.
	    return 0;
	}

}

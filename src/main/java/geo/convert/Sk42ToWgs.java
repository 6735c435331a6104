/*
 * Converts SK-42 latitude and longitude to WGS through the native TorsaTro call. Construct the
 * object with the SK-42 pair, call toWgs84, then read wgsLatitude and wgsLongitude.
 */
package geo.convert;

import torsatro.TorsaTro;

// Перобразование широты и долготы СК-42 в WGS
public class Sk42ToWgs {

	public double wgsLatitude;
	public double wgsLongitude;
	public double sk42Latitude;
	public double sk42Longitude;

    public Sk42ToWgs(double la, double lo)
    {
        sk42Latitude = la;
        sk42Longitude = lo;
    }

	public void toWgs84()
	{
        float[] res = TorsaTro.ConvertGeoSk42_ToGeoWgs((float)sk42Latitude, (float)sk42Longitude);
        wgsLatitude = res[0];
        wgsLongitude = res[1];
    }


    
}

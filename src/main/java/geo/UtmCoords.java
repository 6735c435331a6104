package geo;

/**
 * UTM coordinates decoded from an MGRS reference (TorsaTro.mgrsToCoords).
 */
public class UtmCoords {
    public int zone;
    public int easting;
    public int northing;
    /** metres per unit of easting and northing as decoded: 1 for ten digits ... 100000 for none */
    public int accuracy;

    /** Turns the decoded easting and northing into full metres by their precision. */
    public void normalize() {
        easting *= accuracy;
        northing *= accuracy;
    }
}

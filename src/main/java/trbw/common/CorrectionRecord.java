package trbw.common;

import geo.convert.GaussKrugerInverse;
import torsatro.TorsaTro;

/**
 * The inverse geodetic problem between an origin (a fire position or a KNP) and a target, both
 * given as strings: distance, direction, height difference and site angle.
 * Coordinates are X (northing), zone and Y (easting without the zone) in the system coordSystem:
 * 0 Gauss-Kruger on WGS-84, 1 Gauss-Kruger on SK-42 (Krasovsky), 2 UTM with a hemisphere
 * (0 N, 1 S). An empty zone counts as the other point's zone; a target in the adjacent zone is
 * carried into the origin's zone. Directions are in hundredths of a large division on a circle of
 * azimuthDivisions * 100.
 */
public class CorrectionRecord {
    public int azimuthDivisions = 60;
    public int coordSystem;
    /** origin: X, zone, Y, height, hemisphere */
    public String originX = "", originZone = "", originY = "", originHeight = "";
    public int originHemisphere;
    /** target: X, zone, Y, height, hemisphere */
    public String targetX = "", targetZone = "", targetY = "", targetHeight = "";
    public int targetHemisphere;

    /** 1-based index into R.array.FaultCod after a failed calculate() */
    public int errorCode;
    public int distance;
    public int azimuth;
    /** height difference target - origin, m */
    public int heightDifference;
    /** site angle, hundredths of a large division */
    public int siteAngle;
    /** target altitude, m */
    public int targetAltitude;
    public String distanceText = "", directionText = "", siteAngleText = "";

    /** @return 0 when done, otherwise errorCode */
    public int calculate() {
        errorCode = 0;
        distanceText = directionText = siteAngleText = "";
        double[] from = point(originX, originZone, originY, 1);
        double[] to = point(targetX, targetZone, targetY, 2);
        if (errorCode != 0) return errorCode;
        int fromZone = (int) from[1], toZone = (int) to[1];
        if (coordSystem == 2 && originHemisphere != targetHemisphere) to[0] += targetHemisphere == 1 ? -10000000 : 10000000;
        if (fromZone > 0 && toZone > 0 && fromZone != toZone) {
            int gap = Math.abs(fromZone - toZone);
            if (gap != 1 && gap != 59) return errorCode = 3;
            to = intoZone(to, fromZone);
        }
        Integer fromH = number(originHeight), toH = number(targetHeight);
        if (fromH == null || toH == null) return errorCode = 4;
        double dx = to[0] - from[0], dy = to[2] - from[2], circle = azimuthDivisions * 100;
        distance = (int) Math.round(Math.hypot(dx, dy));
        azimuth = (int) Math.round(Math.atan2(dy, dx) * circle / (2 * Math.PI));
        azimuth = (int) ((azimuth + circle) % circle);
        heightDifference = toH - fromH;
        targetAltitude = toH;
        siteAngle = distance == 0 ? 0 : (int) Math.round(Math.atan2(heightDifference, distance) * circle / (2 * Math.PI));
        distanceText = String.valueOf(distance);
        directionText = divisions(azimuth);
        if (!targetHeight.trim().isEmpty()) {
            siteAngleText = (siteAngle < 0 ? "-" : "+") + divisions(Math.abs(siteAngle));
        }
        return 0;
    }

    private static String divisions(int value) {
        return String.format("%d-%02d", value / 100, value % 100);
    }

    private static Integer number(String text) {
        try {
            return text.trim().isEmpty() ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {X, zone, Y}; sets errorCode to code when the strings are no coordinates */
    private double[] point(String x, String zone, String y, int code) {
        Integer ix = number(x), iz = number(zone), iy = number(y);
        if (ix == null || iz == null || iy == null || x.trim().isEmpty() || y.trim().isEmpty() || iz < 0 || iz > 60) {
            if (errorCode == 0) errorCode = code;
            return null;
        }
        return new double[]{ix, iz, iy};
    }

    /**
     * The same point in the grid of the given zone: to latitude and longitude and back, in the
     * system coordSystem, with originHemisphere the hemisphere of p and of the result; KrdCalculator uses it too.
     */
    double[] intoZone(double[] p, int zone) {
        double lat, lon;
        if (coordSystem == 2) {
            float[] geo = TorsaTro.utmToLatLng(p[0], p[2], (int) p[1], originHemisphere);
            lat = geo[0];
            lon = geo[1];
        } else {
            GaussKrugerInverse gk = new GaussKrugerInverse((int) p[0], (int) p[1], (int) p[2], coordSystem == 1, 0, 0);
            gk.computeLatLon();
            lat = gk.longitude;     // the fields hold latitude and longitude the other way round
            lon = gk.latitude;
        }
        boolean utm = coordSystem == 2;
        double a = coordSystem == 1 ? 6378245.0 : 6378137.0, f = coordSystem == 1 ? 1 / 298.3 : 1 / 298.257223563;
        double k0 = utm ? 0.9996 : 1.0, lon0 = zone * 6.0 - (utm ? 183.0 : 3.0);
        // transverse Mercator (Krueger series) with the zone's central meridian
        double n = f / (2 - f), e = 2 * Math.sqrt(n) / (1 + n), big = a / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64);
        double[] alpha = {n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16, 13 * n * n / 48 - 3 * n * n * n / 5, 61 * n * n * n / 240};
        double phi = Math.toRadians(lat), dl = Math.toRadians(lon - lon0);
        double t = Math.sinh(atanh(Math.sin(phi)) - e * atanh(e * Math.sin(phi)));
        double xi = Math.atan2(t, Math.cos(dl)), eta = atanh(Math.sin(dl) / Math.sqrt(1 + t * t)), x = xi, y = eta;
        for (int j = 1; j <= 3; j++) {
            x += alpha[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            y += alpha[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        double north = k0 * big * x + (utm && originHemisphere == 1 ? 10000000 : 0);
        return new double[]{north, zone, k0 * big * y + 500000};
    }

    private static double atanh(double v) {
        return 0.5 * Math.log((1 + v) / (1 - v));
    }
}

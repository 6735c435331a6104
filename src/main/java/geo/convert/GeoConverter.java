package geo.convert;

import android.content.Context;

/**
 * Parses a point typed as X, zone and Y. Y may carry its zone in front (7413462 is zone 7,
 * 413462) when the zone field is empty; an empty zone is 0.
 */
public class GeoConverter {
    public int x;
    public int zone;
    public int y;
    private final String textX, textZone, textY;

    public GeoConverter(Context context, String x, String zone, String y, String height) {
        textX = x.trim();
        textZone = zone.trim();
        textY = y.trim();
    }

    /** @return false when the strings are no coordinates or the zone is above 60 */
    public boolean parse() {
        try {
            x = Integer.parseInt(textX);
            y = Integer.parseInt(textY);
            zone = textZone.isEmpty() ? 0 : Integer.parseInt(textZone);
        } catch (NumberFormatException e) {
            return false;
        }
        if (zone == 0 && y > 999999) {
            zone = y / 1000000;
            y %= 1000000;
        }
        return zone >= 0 && zone <= 60;
    }
}

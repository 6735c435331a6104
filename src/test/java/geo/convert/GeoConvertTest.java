/*
 * Robolectric tests for the coordinate helpers: WGS-84 to SK-42 and Gauss-Kruger, UTM both ways
 * with its error messages, the inverse Gauss-Kruger step followed by the SK-42 to WGS-84 shift,
 * the polar offset of OrbitTracker, MGRS parsing, and two UI helpers, the focus-moving text
 * watcher and the spinner adapter. Each test builds its own objects, runs the conversion and
 * compares public fields to the reference values in the class comment, with tolerances in metres
 * or degrees. Output of one conversion is fed back in as input to check round trips.
 */
package geo.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import geo.UtmCoords;
import torsatro.TorsaTro;
import trbw.note_2b16.R;

/**
 * Reference values were worked out independently: Moscow (55.75 N, 37.62 E WGS-84) is
 * 55.7499574 N, 37.6218741 E in SK-42, X 6181692 Y 7 413462 in its zone 7 (X 6181591 Y 7 413346
 * on the WGS-84 ellipsoid), and UTM 37U
 * 413380.7 E 6179118.1 N; 33.9 S 15 E is UTM 33H 500000 E 6248931.7 N.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoConvertTest {

    @Test
    public void sk42ConverterFromWgsAndFromSk42() {
        // The false flag gives the input as WGS-84 and applies the datum shift, unlike the true
        // case below.
        Sk42Converter wgs = new Sk42Converter(55.75, 37.62, false, 6, 0);
        // recalculate returns 1 on success and 0 when the input is rejected, as the latitude 91
        // case shows.
        assertEquals(1, wgs.recalculate());
        assertEquals(55.7499574, wgs.latitudeSk42, 1e-5);
        assertEquals(37.6218741, wgs.longitudeSk42, 1e-5);
        assertEquals(7, wgs.zone);
        // Easting is checked without the zone prefix: the reference Y 7 413462 splits into zone 7
        // and 413462, both within 2 m.
        assertEquals(6181692, wgs.northing, 2);
        assertEquals(413462, wgs.easting, 2);

        // given as they are, no datum shift: Gauss-Kruger on the WGS-84 ellipsoid (SysKrd 0)
        Sk42Converter asGiven = new Sk42Converter(55.75, 37.62, true, 6, 0);
        assertEquals(1, asGiven.recalculate());
        assertEquals(6181591, asGiven.northing, 5);
        assertEquals(413346, asGiven.easting, 5);
        // The forward result goes back in with zone 7, so the round trip must land on the original
        // 55.75, 37.62.
        GaussKrugerInverse back = new GaussKrugerInverse(asGiven.northing, 7, asGiven.easting, false, 0, 0);
        back.computeLatLon();
        // 55.75 is compared with the longitude field because of the swapped naming noted in
        // gaussKrugerInverseThenWgs.
        assertEquals(55.75, back.longitude, 1e-4);
        assertEquals(37.62, back.latitude, 1e-4);

        // Latitude 91 lies past the pole, so recalculate returns 0 and zone stays 0.
        Sk42Converter outside = new Sk42Converter(91, 37.62, false, 6, 0);
        assertEquals(0, outside.recalculate());
        assertEquals(0, outside.zone);
    }

    @Test
    public void utmThereAndBack() {
        // The two-argument constructor takes latitude and longitude; the four-argument one below
        // takes northing, easting, zone and hemisphere code.
        UtmCoordinate north = new UtmCoordinate(55.75, 37.62);
        assertTrue(north.fromLatLon());
        // Zone 37 follows from floor((37.62 + 180) / 6) + 1 = 36 + 1.
        assertEquals(37, north.zone);
        assertEquals(6179118.1, north.northing, 1);
        assertEquals(413380.7, north.easting, 1);
        assertEquals("N", north.hemisphere);
        UtmCoordinate back = new UtmCoordinate(north.northing, north.easting, north.zone, north.hemisphereCode);
        assertTrue(back.toLatLon());
        assertEquals(55.75, back.latitude, 1e-4);
        assertEquals(37.62, back.longitude, 1e-4);

        // 15 E is the central meridian of zone 33 (33 × 6 − 183 = 15), so easting is exactly
        // 500000, and the southern northing includes the 10 000 000 m false northing.
        UtmCoordinate south = new UtmCoordinate(-33.9, 15.0);
        assertTrue(south.fromLatLon());
        assertEquals(6248931.7, south.northing, 1);
        // Code 1 marks the south; the northern result passes its own code back unchanged.
        assertEquals(1, south.hemisphereCode);
        UtmCoordinate southBack = new UtmCoordinate(south.northing, south.easting, 33, 1);
        assertTrue(southBack.toLatLon());
        assertEquals(-33.9, southBack.latitude, 1e-4);
        assertEquals(15.0, southBack.longitude, 1e-4);
    }

    @Test
    public void utmErrors() {
        // fromLatLon rejects latitude 75 by returning false and setting errorMessage rather than
        // throwing.
        UtmCoordinate polar = new UtmCoordinate(75, 37.62);
        assertFalse(polar.fromLatLon());
        assertEquals("Outside of UTM-grid", polar.errorMessage);
        // Easting 100000 is refused in zone 37, and zone 61 is past the 60 UTM zones; each failure
        // has its own message.
        UtmCoordinate easting = new UtmCoordinate(6179118, 100000, 37, 0);
        assertFalse(easting.toLatLon());
        assertEquals("Incorrect E value", easting.errorMessage);
        UtmCoordinate zone = new UtmCoordinate(6179118, 413380, 61, 0);
        assertFalse(zone.toLatLon());
        assertEquals("Incorrect Zone", zone.errorMessage);
    }

    @Test
    public void gaussKrugerInverseThenWgs() {
        GaussKrugerInverse gk = new GaussKrugerInverse(6181692, 7, 413462, true, 0, 0);
        assertEquals(0, gk.computeLatLon());
        // the fields are named the other way round: longitude holds the latitude
        assertEquals(55.7499574, gk.longitude, 1e-5);
        assertEquals(37.6218741, gk.latitude, 1e-5);
        Sk42ToWgs wgs = new Sk42ToWgs(gk.longitude, gk.latitude);
        wgs.toWgs84();
        assertEquals(55.75, wgs.wgsLatitude, 1e-5);
        assertEquals(37.62, wgs.wgsLongitude, 1e-5);
    }

    @Test
    public void orbitTrackerPolarToRectangular() {
        // Arguments are centre x, base index, centre y and altitude; baseIndex and altitudeY come
        // through update unchanged.
        OrbitTracker east = new OrbitTracker(6000000, 7, 400000, 150);
        east.sides = 60;
        east.radius = 1000;
        // With 60 sides a full turn is 6000 units, so phase 1500 is a quarter turn: the point
        // moves 1000 m along y and x stays.
        east.phase = 1500;
        east.update();
        assertTrue(east.isReady());
        assertEquals(6000000, east.x);
        assertEquals(401000, east.y);
        assertEquals(150, east.altitudeY);
        assertEquals(7, east.baseIndex);
        OrbitTracker south = new OrbitTracker(6000000, 7, 400000, 150);
        south.sides = 64;
        south.radius = 1000;
        // With 64 sides a turn is 6400 units, so 3200 is half a turn and the point lands 1000 m
        // below the centre in x.
        south.phase = 3200;
        south.update();
        assertEquals(5999000, south.x);
        assertEquals(400000, south.y);
        // a centre carried over the wrap limit gives the same point on every update
        OrbitTracker wrapped = new OrbitTracker(10000500, 7, 400000, 150);
        wrapped.sides = 60;
        wrapped.radius = 1000;
        wrapped.wrapEnabled = wrapped.lastSegment = 1;
        // Repeating update checks that the wrap is applied once, not again on each call.
        for (int i = 0; i < 3; i++) {
            wrapped.update();
            assertEquals(1500, wrapped.x);
        }
    }

    @Test
    public void mgrsToUtm() {
        // Spaces are optional, as the next case shows; five-digit pairs give accuracy 1.
        UtmCoords full = TorsaTro.mgrsToCoords("37U DB 12345 67890");
        assertEquals(Arrays.asList(37, 412345, 6167890, 1),
                Arrays.asList(full.zone, full.easting, full.northing, full.accuracy));
        // Three-digit pairs are scaled to metres, so 123 and 678 become 12300 and 67800 within the
        // square, with accuracy 100.
        UtmCoords coarse = TorsaTro.mgrsToCoords("37UDB123678");
        assertEquals(Arrays.asList(412300, 6167800, 100), Arrays.asList(coarse.easting, coarse.northing, coarse.accuracy));
        // The southern UTM point from the class comment, cut to whole metres: 6248931.7 becomes
        // 6248931.
        UtmCoords south = TorsaTro.mgrsToCoords("33HWC0000048931");
        assertEquals(Arrays.asList(33, 500000, 6248931), Arrays.asList(south.zone, south.easting, south.northing));
        assertNull(TorsaTro.mgrsToCoords("37UDB12345"));
        assertNull(TorsaTro.mgrsToCoords("37IDB1234567890"));
    }

    @Test
    public void autoAdvanceWatcherMovesFocusAtItsLength() {
        // The views sit in a real activity layout so requestFocus and hasFocus behave as on a
        // device.
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(activity);
        EditText first = new EditText(activity), next = new EditText(activity);
        layout.addView(first);
        layout.addView(next);
        activity.setContentView(layout);
        first.requestFocus();
        first.addTextChangedListener(new AutoAdvanceWatcher(first, next, 3));
        // Two characters are below the limit of 3, so focus stays on first.
        first.setText("12");
        assertTrue(first.hasFocus());
        first.setText("123");
        assertTrue(next.hasFocus());
    }

    @Test
    @Config(qualifiers = "ru")
    public void imageSpinnerAdapterBuildsRows() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Locale is set as both the JVM default and the system configuration, so the row label
        // comes from the Russian resources.
        java.util.Locale.setDefault(new java.util.Locale("ru"));
        android.content.res.Resources.getSystem().getConfiguration().setLocale(new java.util.Locale("ru"));
        ArrayList<Integer> pics = new ArrayList<>(Arrays.asList(android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_close_clear_cancel));
        ImageSpinnerAdapter images = new ImageSpinnerAdapter(activity, R.layout.img_spinner_item, pics);
        assertEquals(2, images.getCount());
        View row = images.getView(1, null, new LinearLayout(activity));
        assertEquals("кнп", ((TextView) row.findViewById(R.id.txt_ImgSpinner)).getText().toString());

        ImageSpinnerAdapter colors = new ImageSpinnerAdapter(activity, R.layout.img_spinner_item,
                new int[]{Color.RED, Color.GREEN}, true);
        // A second colour adapter is built and dropped to check it does not change the count of
        // the first.
        new ImageSpinnerAdapter(activity, R.layout.img_spinner_item, new int[]{Color.BLUE}, true);
        assertEquals(2, colors.getCount());
        View colored = colors.getDropDownView(1, null, new LinearLayout(activity));
        assertEquals(Color.GREEN, ((ColorDrawable) colored.findViewById(R.id.cnt_ImgSpinner).getBackground()).getColor());
        // In colour mode only the swatch shows; INVISIBLE hides the text but keeps its space in
        // the row.
        assertEquals(View.INVISIBLE, colored.findViewById(R.id.txt_ImgSpinner).getVisibility());
    }
}

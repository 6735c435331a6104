/*
 * Tests the plan page and the map pages of the target-fire screen. Each test first writes the
 * TrgFire fixture and opens the screen through TrgFire.open with a MapsService value of "3", "4"
 * or "1". The plan test draws the plan view onto a bitmap canvas, then reads back Robolectric's
 * shadow canvas history. Its drawn rects, circles, texts and lines are compared with the pixel
 * positions worked out by at(). The map tests gather osmdroid Marker overlays by title with
 * markers() and check each position with assertAt.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowCanvas.LinePaintHistoryEvent;

import trbw.note_2b16.R;

/** The plan page and the map page of each back end, opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class TrgFireMapsTest {

    @Test
    public void planDrawsTargetKnpAndFirePositionWithItsOn() {
        MainTrgFire screen = TrgFire.open("3");
        TrgFire.fire(screen, "6186692", "414462", "180");
        screen.knpSpinner.setSelection(1);
        StartFromMain.settle();
        screen.findViewById(R.id.trg_fireimageImgToLeft).performClick();
        StartFromMain.settle();
        View plan = screen.findViewById(R.id.fire_trg_img);
        // The bitmap has the view's own size, so the drawn coordinates share at()'s frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888));
        plan.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        int[] fp = at(plan, 6181692, 413462);
        // The first drawn rect is expected centred on the target, within one pixel each way.
        assertNear(at(plan, 6186692, 414462), drawn.getDrawnRect(0).rect.centerX(), drawn.getDrawnRect(0).rect.centerY());
        // after the fire position's two range circles: the dots of the KNP and the fire position
        assertEquals("КНП1", drawn.getDrawnTextEvent(0).text);
        assertNear(at(plan, 6183692, 416462), drawn.getDrawnCircle(2).centerX, drawn.getDrawnCircle(2).centerY);
        assertEquals("ОП", drawn.getDrawnTextEvent(1).text);
        assertNear(fp, drawn.getDrawnCircle(3).centerX, drawn.getDrawnCircle(3).centerY);
        // ON 15-00 of 60-00: the direction runs east from the fire position
        LinePaintHistoryEvent on = drawn.getDrawnLine(0);
        assertNear(fp, on.startX, on.startY);
        // Equal start and stop Y within one pixel, with stopX past startX, means a level line
        // drawn rightwards, which is east on the plan.
        assertEquals(on.startY, on.stopY, 1);
        assertTrue(on.stopX > on.startX);
    }

    private static void assertNear(int[] expected, float x, float y) {
        assertEquals(expected[0], x, 1);
        assertEquals(expected[1], y, 1);
    }

    /** Where the plan puts X, Y: the box of the points and the fixture's front line, 60 px inside. */
    private static int[] at(View plan, double x, double y) {
        double scale = Math.min((plan.getWidth() - 120) / 5000.0, (plan.getHeight() - 120) / 7308.0);
        return new int[]{(int) Math.round(plan.getWidth() / 2.0 + (y - 414500) * scale),
                (int) Math.round(plan.getHeight() / 2.0 - (x - 6185346) * scale)};
    }

    @Test
    public void ownMapShowsFirePositionKnpTargetAndFrontLineAndFollowsThePickedTarget() {
        // With ShowTrgNum set before opening, the target marker's title is expected as the stored
        // N and Name joined, "101 Цель".
        TrgFire.prefs().edit().putBoolean("ShowTrgNum", true).commit();
        MainTrgFire screen = TrgFire.open("3");
        screen.trgSpinner.setSelection(1);
        screen.knpSpinner.setSelection(1);
        StartFromMain.settle();
        MapView map = (MapView) screen.fireMap.getView();
        Map<String, GeoPoint> markers = markers(map);
        // One marker each is expected for the fire position, the KNP and the picked target.
        assertEquals(3, markers.size());
        assertAt(55.75, 37.62, markers.get("ОП_1"));
        assertAt(55.768, 37.668, markers.get("КНП1"));
        assertAt(55.795, 37.636, markers.get("101 Цель"));
        Polyline front = null, on = null;
        for (Overlay o : map.getOverlays()) {
            // The front line is the overlay with three points and the ON line the one with two; a
            // later polyline of the same size would replace an earlier match.
            if (o instanceof Polyline && ((Polyline) o).getActualPoints().size() == 3) front = (Polyline) o;
            if (o instanceof Polyline && ((Polyline) o).getActualPoints().size() == 2) on = (Polyline) o;
        }
        for (int i = 0; i < 3; i++) assertAt(TrgFire.FRONT[i][0], TrgFire.FRONT[i][1], front.getActualPoints().get(i));
        // ON 15-00 of 60-00: the direction line runs east of the fire position
        assertEquals(90, on.getActualPoints().get(0).bearingTo(on.getActualPoints().get(1)), 1);

        screen.trgSpinner.setSelection(2);
        StartFromMain.settle();
        markers = markers(map);
        assertEquals(3, markers.size());
        assertAt(55.771, 37.692, markers.get("102 Цель"));

        // a second fire position saved, then each picked: its marker stands at its stored place
        TrgFire.secondFirePosition();
        // A new screen is opened after ОП 2 is saved, so the map and the spinners are fetched
        // again from it.
        screen = StartFromMain.open(MainTrgFire.class);
        map = (MapView) screen.fireMap.getView();
        screen.trgSpinner.setSelection(1);
        for (String name : new String[]{"ОП_1", "ОП_2"}) {
            // The same index picks the spinner row and the FP_Lat/FP_Lng keys, so this relies on
            // fpNameList following the stored order.
            int i = screen.fpNameList.indexOf(name);
            screen.fpListSpinner.setSelection(i);
            StartFromMain.settle();
            GeoPoint fp = new GeoPoint(TrgFire.prefs().getFloat("FP_Lat" + i, 0), TrgFire.prefs().getFloat("FP_Lng" + i, 0));
            assertAt(fp.getLatitude(), fp.getLongitude(), markers(map).get(name));
            // the shown target's label measures from the picked fire position
            String[] label = screen.atlasLabel.getText().toString().split("  ");
            // The label is split on double spaces; its second field, past two leading characters,
            // is read as metres and matched to the geodesic distance within 2 m.
            assertEquals(fp.distanceToAsDouble(new GeoPoint(55.795, 37.636)), Double.parseDouble(label[1].substring(2)), 2);
        }
    }

    @Test
    public void atlasOpensItsArchiveAndTheBoxShowsAndHidesTheTarget() throws Exception {
        // The atlas folder is written under the external files dir and named in the defaults
        // before the screen opens, so the page finds it on start.
        TrgFire.atlasWithOneTile(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "OffLineMaps"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Atlas", "Atlas1").commit();
        MainTrgFire screen = TrgFire.open("4");
        Spinner maps = screen.findViewById(R.id.OffAtlas_SelectMaps);
        MapView map = screen.findViewById(R.id.OffAtlasMapView);
        assertEquals(1, maps.getCount());
        assertEquals("area.zip", maps.getSelectedItem());
        assertTrue(map.getTileProvider() instanceof OfflineTileProvider);

        // picking the target puts it on; the box checked keeps it, unchecked takes it off
        screen.trgSpinner.setSelection(1);
        StartFromMain.settle();
        screen.onDistCheck.performClick();
        screen.onDistCheck.performClick();
        assertTrue(markers(map).isEmpty());
        // The three clicks leave the box checked, then unchecked, then checked. The restored
        // marker carries an empty title.
        screen.onDistCheck.performClick();
        assertAt(55.795, 37.636, markers(map).get(""));
    }

    @Test
    public void atlasPageWithoutAnAtlasOpensEmpty() {
        MainTrgFire screen = TrgFire.open("4");
        MapView map = screen.findViewById(R.id.OffAtlasMapView);
        assertEquals(0, ((Spinner) screen.findViewById(R.id.OffAtlas_SelectMaps)).getCount());
        assertFalse(map.getTileProvider() instanceof OfflineTileProvider);
        assertTrue(markers(map).isEmpty());
    }

    @Test
    public void withoutPlayServicesTheGoogleMapPageStaysEmptyAndTheScreenWorks() {
        MainTrgFire screen = TrgFire.open("1");
        // googleMap stays null here, yet the firing data still fills the status label.
        assertNull(screen.googleMap);
        TrgFire.fire(screen, "6186692", "414462", "180");
        assertTrue(screen.statusLabel.getText().toString().contains("Прицел"));
    }

    /**
     * Markers are keyed by title, so two markers with the same title would count as one in the
     * size checks.
     */
    private static Map<String, GeoPoint> markers(MapView map) {
        Map<String, GeoPoint> markers = new HashMap<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker) markers.put(((Marker) o).getTitle(), ((Marker) o).getPosition());
        }
        return markers;
    }

    private static void assertAt(double lat, double lng, GeoPoint at) {
        assertEquals(lat, at.getLatitude(), 1e-4);
        assertEquals(lng, at.getLongitude(), 1e-4);
    }
}

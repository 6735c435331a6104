/*
 * Robolectric tests that drive the fire-position screen through its fields, buttons, dialogs and
 * context menus, and check what it shows and what it writes to the shared preferences file named
 * by R.string.Pref_FileName. Each screen test opens it through open, which stores the coordinate
 * system SysKrd first so the screen starts in that system, and every click or dialog confirm is
 * followed by settle so posted work has run before the assertions. The last test checks
 * CorrectionRecord directly, without the screen.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import trbw.common.CorrectionRecord;
import trbw.note_2b16.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class FirepositionTest {

    /**
     * The same preferences file the screen uses, read through the Robolectric application so tests
     * can seed values before open and inspect them afterwards.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.Pref_FileName), 0);
    }

    /**
     * SysKrd is committed synchronously before the screen opens; the tests use 1 (Gauss-Kruger on
     * SK-42) and 2 (UTM), and 2 makes the hemisphere spinner visible.
     */
    private static Fireposition open(int sysKrd) {
        prefs().edit().putInt("SysKrd", sysKrd).commit();
        return StartFromMain.open(Fireposition.class);
    }

    private static void fill(Fireposition fp, String name, String x, String nz, String y, int hemi) {
        fp.nameEdit.setText(name);
        fp.editX.setText(x);
        fp.editNz.setText(nz);
        fp.editY.setText(y);
        fp.hemiSpinner.setSelection(hemi);
    }

    private static void click(Fireposition fp, int id) {
        fp.findViewById(id).performClick();
        StartFromMain.settle();
    }

    /**
     * Presses the positive button of the most recent dialog, so it must follow the click that
     * showed the dialog to be confirmed.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartFromMain.settle();
    }

    /**
     * Saves two SK-42 positions in zone 7 with the calculate button; tests built on it start with
     * exactly two rows, whose names have the space turned into an underscore.
     */
    private static Fireposition withTwoPositions() {
        Fireposition fp = open(1);
        fill(fp, "ОП 1", "6181692", "7", "413462", 0);
        click(fp, R.id.fp_BtCalculate);
        fill(fp, "ОП 2", "6184647", "7", "682080", 0);
        click(fp, R.id.fp_BtCalculate);
        return fp;
    }

    @Test
    public void savesSk42AndUtmPositionsWithLatLng() {
        Fireposition fp = withTwoPositions();
        assertEquals("ОП_1", fp.names.get(0));
        assertEquals(2, fp.pointsList.getCount());
        assertEquals(55.75, fp.latValues.get(0), 1e-4);
        assertEquals(37.62, fp.lngValues.get(0), 1e-4);
        assertEquals(fp.getString(R.string.Saved),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());

        Fireposition utm = open(2);
        assertEquals(View.VISIBLE, utm.hemiSpinner.getVisibility());
        fill(utm, "Юг", "6248932", "33", "500000", 1);
        click(utm, R.id.fp_BtCalculate);
        // Keep_FP counts saved positions: the two from withTwoPositions plus this one, so the new
        // row is index 2 and its keys end in 2.
        assertEquals(3, prefs().getInt("Keep_FP", 0));
        assertEquals(1, prefs().getInt("FP_Hemi2", 0));
        // Hemisphere 1 puts the point south of the equator, so the stored latitude is negative,
        // and the current position's Lat_FP follows it.
        assertEquals(-33.9, prefs().getFloat("FP_Lat2", 0), 1e-4);
        assertEquals(15.0, prefs().getFloat("FP_Lng2", 0), 1e-4);
        assertEquals(-33.9, prefs().getFloat("Lat_FP", 0), 1e-4);
        View row = utm.pointsList.getChildAt(2);
        assertEquals("Юг", ((TextView) row.findViewById(R.id.fp_Name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.fp_Krd)).getText().toString().startsWith("N: 6248932  E: 500000  33S"));
    }

    @Test
    public void calculateFpChecksEachField() {
        Fireposition fp = open(1);
        // Each row leaves exactly one field invalid (empty or "-" X, empty Y, zone 61, ON 61, 0
        // guns, empty name) and expects that field's message in stateText.
        String[][] cases = {
                // name, X, NZ, Y, ON, guns, expected message
                {"A", "", "7", "413462", "", "", fp.getString(R.string.SelectX)},
                {"A", "-", "7", "413462", "", "", fp.getString(R.string.SelectX)},
                {"A", "6181692", "7", "", "", "", fp.getString(R.string.SelectY)},
                {"A", "6181692", "61", "413462", "", "", fp.getString(R.string.SelectNZ)},
                {"A", "6181692", "7", "413462", "61", "", fp.getString(R.string.SelectON)},
                {"A", "6181692", "7", "413462", "", "0", fp.getString(R.string.SelectPositivNum)},
                {"", "6181692", "7", "413462", "", "", fp.getString(R.string.SelectName)},
        };
        for (String[] c : cases) {
            fill(fp, c[0], c[1], c[2], c[3], 0);
            fp.editOn.setText(c[4]);
            fp.editCanones.setText(c[5]);
            click(fp, R.id.fp_BtCalculate);
            assertEquals(c[6], fp.stateText.getText().toString());
        }
        // None of the failed attempts may add a row.
        assertEquals(0, fp.pointsList.getCount());
    }

    @Test
    public void setsCurrentByCheckBoxAndByContextMenu() {
        Fireposition fp = withTwoPositions();
        ((CheckBox) fp.pointsList.getChildAt(0).findViewById(R.id.fp_chBox)).performClick();
        click(fp, R.id.fp_btSetCurr);
        assertEquals("ОП_1", fp.nameEdit.getText().toString());
        assertEquals("ОП_1", prefs().getString("FP_NAME", ""));
        assertEquals("6181692", prefs().getString("FP_X", ""));

        fp.pointsList.getChildAt(1).showContextMenu();
        // showContextMenu records the pressed row in selectedIndex; menu item 1 then loads that
        // row into the form and makes it current.
        assertEquals(1, fp.selectedIndex);
        fp.onContextItemSelected(new RoboMenuItem(1));
        assertEquals("ОП_2", prefs().getString("FP_NAME", ""));
        assertEquals("682080", fp.editY.getText().toString());
    }

    @Test
    public void aReusedRowShowsItsOwnCheckAndGuns() {
        Fireposition fp = withTwoPositions();
        fill(fp, "ОП 3", "6182692", "7", "413462", 0);
        fp.switchGun.setChecked(true);
        fp.otnBduEdit.setText("45");
        click(fp, R.id.fp_BtCalculate);
        View first = fp.pointsList.getChildAt(0);
        ((CheckBox) first.findViewById(R.id.fp_chBox)).performClick();
        // the view of the checked battery row, bound to the gun row
        View reused = fp.pointsAdapter.getView(2, first, fp.pointsList);
        // The recycled view must not keep row 0's check or guns text; both are expected to come
        // from row 2 alone.
        assertFalse(((CheckBox) reused.findViewById(R.id.fp_chBox)).isChecked());
        assertEquals("", ((TextView) reused.findViewById(R.id.fp_Guns)).getText().toString());
    }

    @Test
    public void deletesAfterConfirmAndClearsTheForm() {
        Fireposition fp = withTwoPositions();
        fp.pointsList.getChildAt(0).showContextMenu();
        // Item 0 of a row's context menu asks for deletion; nothing is removed until confirm
        // presses the dialog's positive button.
        fp.onContextItemSelected(new RoboMenuItem(0));
        confirm();
        assertEquals(1, fp.names.size());
        assertEquals("ОП_2", fp.names.get(0));
        assertEquals(1, prefs().getInt("Keep_FP", 0));

        // Clear also goes through a confirmation, then empties the list, the form and Keep_FP.
        click(fp, R.id.fp_BtClear);
        confirm();
        assertEquals(0, fp.names.size());
        assertEquals("", fp.editX.getText().toString());
        assertEquals(0, prefs().getInt("Keep_FP", -1));
    }

    @Test
    public void keepsAtMostFortyPositions() {
        // Seeds 40 stored positions, with names and X only, so the screen opens at its limit.
        SharedPreferences.Editor e = prefs().edit().putInt("Keep_FP", 40);
        for (int i = 0; i < 40; i++) e.putString("FP_Name" + i, "P" + i).putString("FP_X" + i, "6181692");
        e.commit();
        Fireposition fp = open(1);
        assertEquals(40, fp.pointsList.getCount());
        fill(fp, "Новая", "6181692", "7", "413462", 0);
        click(fp, R.id.fp_BtCalculate);
        // At the limit the new point is not added to the list but still becomes the current
        // position in FP_NAME.
        assertEquals(40, fp.names.size());
        assertFalse(fp.names.contains("Новая"));
        assertEquals("Новая", prefs().getString("FP_NAME", ""));
    }

    @Test
    public void gunSwitchShowsTheOtnRow() {
        Fireposition fp = open(1);
        assertEquals(View.GONE, fp.findViewById(R.id.Layot_OTN).getVisibility());
        fp.switchGun.setChecked(true);
        assertEquals(View.VISIBLE, fp.findViewById(R.id.Layot_OTN).getVisibility());
        assertEquals(View.GONE, fp.findViewById(R.id.Layot_GunsFront).getVisibility());
        // The switch state is saved at once under FP_Art, without pressing calculate.
        assertEquals(1, prefs().getInt("FP_Art", 0));
    }

    @Test
    public void otnDialogFromATypedPointAndFromAFocusPoint() {
        Fireposition fp = open(1);
        fp.focusNameEdit.setText("Вышка");
        fp.focusXEdit.setText("6000000");
        fp.focusYEdit.setText("401000");
        click(fp, R.id.focus_Save);
        fill(fp, "ОП", "6000000", "", "400000", 0);
        fp.editOn.setText("15");
        fp.switchGun.setChecked(true);

        click(fp, R.id.fp_btCalcOTN);
        fp.dialogEditX.setText("6001000");
        fp.dialogEditY.setText("400000");
        fp.dialogEditNz.setText("");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // north of the FP with ON 15-00: 30-00 + 15-00 - 0
        assertEquals("45", fp.otnBduEdit.getText().toString());
        assertEquals("00", fp.otnMduEdit.getText().toString());
        assertEquals(4500, prefs().getInt("FP_OTN", 0));

        click(fp, R.id.fp_btCalcOTN);
        // spinnerId identifies the focus spinner inside the dialog; selecting entry 1, the saved
        // point, copies its Y of 401000 into the dialog fields.
        Spinner focus = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(fp.spinnerId);
        focus.setSelection(1);
        StartFromMain.settle();
        assertEquals("401000", fp.dialogEditY.getText().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // east of the FP: 45-00 - 15-00
        assertEquals("30", fp.otnBduEdit.getText().toString());

        click(fp, R.id.fp_btCalcOTN);
        // Only 100 m north of the position: the expected outcome is a toast of the AimingDistance
        // text followed by that distance.
        fp.dialogEditX.setText("6000100");
        fp.dialogEditY.setText("400000");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(fp.getString(R.string.AimingDistance) + " 100",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }

    @Test
    public void wgsDialogFillsTheCoordinates() {
        Fireposition fp = open(1);
        click(fp, R.id.fp_WGS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        edits(dialog.getWindow().getDecorView(), fields);
        // Latitude and longitude go into the first two edit fields in the order edits collects
        // them, which is layout order.
        fields.get(0).setText("55.75");
        fields.get(1).setText("37.62");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartFromMain.settle();
        // The expected grid values are those withTwoPositions types for its first position, whose
        // stored latitude and longitude the first test checks as 55.75 and 37.62.
        assertEquals("6181692", fp.editX.getText().toString());
        assertEquals("7", fp.editNz.getText().toString());
        assertEquals("413462", fp.editY.getText().toString());
    }

    private static void edits(View view, java.util.List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                edits(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void focusPointsSavedEditedDeletedAndCounted() {
        Fireposition fp = open(1);
        String[][] points = {{"Труба", "6000500", "400500"}, {"Вышка", "6001000", "401000"}};
        for (String[] p : points) {
            fp.focusNameEdit.setText(p[0]);
            fp.focusXEdit.setText(p[1]);
            fp.focusYEdit.setText(p[2]);
            click(fp, R.id.focus_Save);
        }
        ListView list = fp.focusList;
        assertEquals(2, fp.focusPoints.size());
        assertEquals("Вышка", fp.focusPoints.get(0).name);
        TextView header = (TextView) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getView(0, null, null);
        assertTrue(header.getText().toString().endsWith(fp.getString(R.string.FocusPoints) + " - 2"));

        fp.pager.setCurrentItem(1);
        // Child 1 is the first point after the header; menu item 1 loads it into the form, and
        // saving again with a new Y replaces it instead of adding a third point.
        list.getChildAt(1).showContextMenu();
        fp.onContextItemSelected(new RoboMenuItem(1));
        assertEquals("Вышка", fp.focusNameEdit.getText().toString());
        fp.focusYEdit.setText("402000");
        click(fp, R.id.focus_Save);
        assertEquals(2, fp.focusPoints.size());
        assertEquals(402000, fp.focusPoints.get(0).y);

        // Child 2 is now the older point, Труба; item 0 deletes it with no confirm step, leaving
        // only Вышка.
        list.getChildAt(2).showContextMenu();
        fp.onContextItemSelected(new RoboMenuItem(0));
        StartFromMain.settle();
        assertEquals(1, fp.focusPoints.size());
        assertEquals("Вышка", fp.focusPoints.get(0).name);
    }

    @Test
    public void adjustMilWraps() {
        // Expected results of adjustMil on circles of 60 and 64 large divisions, including results
        // of 0 and 6300, just below the 6400 of a 64-division circle.
        assertEquals(2500, Fireposition.adjustMil(1000, 1500, 60));
        assertEquals(5500, Fireposition.adjustMil(1000, 4500, 60));
        assertEquals(0, Fireposition.adjustMil(1000, 4000, 60));
        assertEquals(0, Fireposition.adjustMil(3300, 100, 64));
        assertEquals(6300, Fireposition.adjustMil(3200, 100, 64));
    }

    /**
     * Builds an SK-42 record on a circle of 6000 with empty heights, which calculate reads as 0 m.
     */
    private static CorrectionRecord record(String x1, String z1, String y1, String x2, String z2, String y2) {
        CorrectionRecord r = new CorrectionRecord();
        r.azimuthDivisions = 60;
        r.coordSystem = 1;
        r.originX = x1;
        r.originZone = z1;
        r.originY = y1;
        r.targetX = x2;
        r.targetZone = z2;
        r.targetY = y2;
        return r;
    }

    @Test
    public void correctionRecordAcrossZonesAndItsErrors() {
        // 55.75 N at 41.9 E (zone 7) and at 42.1 E (zone 8): 12565 m apart, direction 14-59
        CorrectionRecord across = record("6184647", "7", "682080", "6184647", "8", "317920");
        // Zones 7 and 8 are 1 apart, so calculate carries the target into zone 7 through intoZone;
        // the asserted deltas allow 3 m and 1 division.
        assertEquals(0, across.calculate());
        assertEquals(12565, across.distance, 3);
        assertEquals(1459, across.azimuth, 1);

        CorrectionRecord up = record("6000000", "7", "400000", "6000000", "7", "401000");
        up.originHeight = "100";
        up.targetHeight = "150";
        assertEquals(0, up.calculate());
        assertEquals("1000", up.distanceText);
        // dx is 0 and dy 1000, so atan2 gives pi/2, and pi/2 * 6000 / 2pi = 1500, formatted as
        // 15-00.
        assertEquals("15-00", up.directionText);
        assertEquals(50, up.heightDifference);
        assertEquals(150, up.targetAltitude);
        // atan2(50, 1000) is about 0.04996 rad; times 6000 / 2pi that is about 47.7, rounded to 48
        // and shown as +0-48 because the target height is set.
        assertEquals("+0-48", up.siteAngleText);

        // An empty origin X fails the origin check with code 1, a non-numeric target Y gives 2,
        // and zones 7 and 9 are 2 apart, neither 1 nor 59, which gives 3.
        assertEquals(1, record("", "7", "400000", "6000000", "7", "401000").calculate());
        assertEquals(2, record("6000000", "7", "400000", "6000000", "7", "40x").calculate());
        assertEquals(3, record("6000000", "7", "400000", "6000000", "9", "401000").calculate());
        CorrectionRecord badHeight = record("6000000", "7", "400000", "6000000", "7", "401000");
        badHeight.targetHeight = "1a";
        // The coordinates pass, so only the unparsable height sets code 4, which calculate both
        // returns and stores.
        assertEquals(4, badHeight.calculate());
        assertEquals(4, badHeight.errorCode);
    }
}

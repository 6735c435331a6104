/*
 * These Robolectric tests cover MainTrgFire, the screen that turns a fire position, a target and a
 * meteo bulletin into firing data shown in statusLabel. Most tests open it through TrgFire.open
 * and enter a target through TrgFire.fire. They then compare the text with figures that expected()
 * works out from the same coordinates and bulletin, using CorrectionRecord and GameTables. Other
 * tests cover amendments, a stored target and a second fire position, intents from other screens,
 * and measurement from a KNP with the rangefinder. The rest cover state restored after destruction
 * and the entry written to Activity_FireLoggs. The screen size is fixed by qualifiers so that the
 * layout is the same in every test.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import trbw.common.Activity_FireLoggs;
import trbw.common.CorrectionRecord;
import trbw.common.LogsAdapter;
import trbw.note_2b16.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainTrgFireTest {

    /** The firing data the screen must show, worked out from the same input by its classes. */
    private static GameTables expected(String x, String y, String h) {
        // The origin has to match the fire position the screen uses, since the compared distance
        // and sight come from it. calculate() must return 0 before its distance, azimuth, height
        // difference and site angle are handed on.
        CorrectionRecord cr = new CorrectionRecord();
        cr.originX = "6181692";
        cr.originZone = "7";
        cr.originY = "413462";
        cr.originHeight = "150";
        cr.targetX = x;
        cr.targetZone = "7";
        cr.targetY = y;
        cr.targetHeight = h;
        cr.coordSystem = 1;
        assertEquals(0, cr.calculate());
        // Every layer has temperature "02" and wind toward "40", with speeds 5 to 23 m/s rising by
        // layer. Read by the bulletin rule in GrpActivityTest, pressure 505 is -5 and temperature
        // 03 is +3.
        ArrayList<String> tt = new ArrayList<>(Collections.nCopies(19, "02")), yy = new ArrayList<>(Collections.nCopies(19, "40")),
                ss = new ArrayList<>();
        for (int i = 0; i < 19; i++) ss.add("" + (5 + i));
        GameTables gt = new GameTables(RuntimeEnvironment.getApplication(), tt, yy, ss, "505", "03", "20", "-1");
        gt.ammoType = 1;
        gt.fuzeType = 1;
        gt.charge = 4;
        gt.distance = cr.distance;
        gt.azimuth = cr.azimuth;
        gt.heightDifference = cr.heightDifference;
        gt.siteAngle = cr.siteAngle;
        gt.targetAltitude = cr.targetAltitude;
        assertEquals(0, gt.calculate());
        // The measured range is set again after calculate(), so the returned object carries the
        // figure the screen prints after its distance label, whatever calculate() left there.
        gt.distance = cr.distance;
        return gt;
    }

    private static String status(MainTrgFire screen) {
        return screen.statusLabel.getText().toString();
    }

    @Test
    public void firingDataForATypedTarget() {
        MainTrgFire screen = TrgFire.open("0");
        TrgFire.fire(screen, "6186692", "414462", "180");
        GameTables gt = expected("6186692", "414462", "180");
        String result = status(screen);
        // The result starts with the charge name, then the sight after the Pric label, separated
        // by single spaces.
        assertTrue(result, result.startsWith(screen.getString(R.string.Charge) + " " + gt.chargeName + " "
                + screen.getString(R.string.Pric) + " " + gt.sight));
        assertTrue(result, result.contains(screen.getString(R.string.ON) + ", "));
        assertTrue(result, result.contains(screen.getString(R.string.distanse) + gt.distance));
        assertTrue(screen.getTitle().toString().endsWith("ОП_1"));
    }

    /** the sight in the shown result */
    private static int sight(MainTrgFire screen) {
        // The sight is the first whitespace-separated token after the Pric label, for example
        // "123" from "… Pric 123 …".
        String after = status(screen).split(screen.getString(R.string.Pric))[1].trim();
        return Integer.parseInt(after.split("\\s")[0]);
    }

    @Test
    public void messagesAndAmendments() {
        MainTrgFire screen = TrgFire.open("0");
        // An empty X is refused with noTrg_data.
        TrgFire.fire(screen, "", "414462", "180");
        assertEquals(screen.getString(R.string.noTrg_data), status(screen));

        TrgFire.fire(screen, "6186692", "414462", "180");
        int sight = sight(screen);
        // Turning amendments on shows the manual panel. With nothing typed, the calculation is
        // refused, and a range amendment of 300 then raises the sight above the one from the
        // bulletin.
        screen.amendSwitch.setChecked(true);
        assertEquals(View.VISIBLE, screen.manualPanel.getVisibility());
        TrgFire.fire(screen, "6186692", "414462", "180");
        assertEquals(screen.getString(R.string.NoTargetedAmendments), status(screen));
        screen.prepDInput.setText("300");
        TrgFire.fire(screen, "6186692", "414462", "180");
        assertTrue(sight(screen) > sight);

        // Without FP_X and with Keep_FP at 0, a freshly opened screen has no fire position and
        // reports noFP_data.
        TrgFire.prefs().edit().remove("FP_X").putInt("Keep_FP", 0).commit();
        screen = StartFromMain.open(MainTrgFire.class);
        TrgFire.fire(screen, "6186692", "414462", "180");
        assertEquals(screen.getString(R.string.noFP_data), status(screen));
    }

    @Test
    public void storedTargetOtherPositionAndProjectile() {
        TrgFire.open("0");
        TrgFire.secondFirePosition();
        MainTrgFire screen = StartFromMain.open(MainTrgFire.class);

        // List position 2 is target 102 at 6184000. Picking projectile 3 moves the fuze to
        // position 2 and shows the shock box labelled "old".
        screen.trgSpinner.setSelection(2);
        StartFromMain.settle();
        assertEquals("6184000", screen.trgXInput.getText().toString());
        assertEquals("102", screen.trgNumberInput.getText().toString());
        screen.ammoSpinner.setSelection(3);
        StartFromMain.settle();
        assertEquals(2, screen.fuzeSpinner.getSelectedItemPosition());
        assertEquals(View.VISIBLE, screen.shockCheck.getVisibility());
        assertEquals(screen.getString(R.string.old), screen.shockCheck.getText().toString());

        // From ОП_2 the title changes and the distance differs from the one worked out from ОП_1's
        // origin. Back on ОП_1 it matches.
        screen.fpListSpinner.setSelection(screen.fpNameList.indexOf("ОП_2"));
        StartFromMain.settle();
        screen.fuzeSpinner.setSelection(1);
        screen.chargeSpinner.setSelection(4);
        screen.findViewById(R.id.fire_trg_BtCalculate).performClick();
        assertTrue(screen.getTitle().toString().endsWith("ОП_2"));
        assertFalse(status(screen).contains(screen.getString(R.string.distanse) + expected("6184000", "418000", "160").distance));
        screen.fpListSpinner.setSelection(screen.fpNameList.indexOf("ОП_1"));
        StartFromMain.settle();
        screen.findViewById(R.id.fire_trg_BtCalculate).performClick();
        assertTrue(status(screen).contains(screen.getString(R.string.distanse) + expected("6184000", "418000", "160").distance));
    }

    @Test
    public void withoutAMainDirectionTheDirectionHasTwoDigitHundredths() {
        TrgFire.open("0");
        // Clearing FP_ON and FP_ON0 leaves the position without a main direction.
        TrgFire.prefs().edit().putString("FP_ON", "").putString("FP_ON0", "").commit();
        MainTrgFire screen = StartFromMain.open(MainTrgFire.class);
        TrgFire.fire(screen, "6186761", "414022", "180");
        // The target is placed so that the hundredths of this limit are below 10, which tests the
        // %02d padding: 1205 must read "A: 12-05", not "12-5".
        int limit = screen.azList.get(1);
        assertTrue("" + limit, limit % 100 < 10);
        assertEquals(String.format("A: %d-%02d", limit / 100, limit % 100), screen.angleLines.get(0));
    }

    @Test
    public void openedWithATargetByAnotherScreen() {
        TrgFire.open("0");
        // The TRG extra names target 102, which selects list position 2 and fills its Y.
        Intent byNumber = new Intent(RuntimeEnvironment.getApplication(), MainTrgFire.class).putExtra("TRG", "102");
        MainTrgFire screen = Robolectric.buildActivity(MainTrgFire.class, byNumber).setup().get();
        StartFromMain.settle();
        assertEquals(2, screen.trgSpinner.getSelectedItemPosition());
        assertEquals("418000", screen.trgYInput.getText().toString());

        // NOT_PLAN_TRG passes raw coordinates. HS 1 selects hemisphere position 1.
        Intent byCoordinates = new Intent(RuntimeEnvironment.getApplication(), MainTrgFire.class).putExtra("NOT_PLAN_TRG", true)
                .putExtra("X", "6185000").putExtra("NZ", "7").putExtra("Y", "415000").putExtra("HS", 1);
        screen = Robolectric.buildActivity(MainTrgFire.class, byCoordinates).setup().get();
        StartFromMain.settle();
        assertEquals("6185000", screen.trgXInput.getText().toString());
        assertEquals("415000", screen.trgYInput.getText().toString());
        assertEquals(1, screen.trgHemiSpinner.getSelectedItemPosition());
    }

    /**
     * Same measurement with a site angle of 0-00.
     */
    private static AlertDialog measure(MainTrgFire screen, AlertDialog dialog, String distance) {
        return measure(screen, dialog, distance, "0", "00");
    }

    /** The same with a site angle of whole and hundredths. */
    private static AlertDialog measure(MainTrgFire screen, AlertDialog dialog, String distance, String whole, String hundredths) {
        // The azimuth is always 10-00, which is 60 degrees.
        screen.azimuthDegEdit.setText("10");
        screen.azimuthMilEdit.setText("00");
        screen.siteAngleDegEdit.setText(whole);
        screen.siteAngleMilEdit.setText(hundredths);
        screen.distanceEdit.setText(distance);
        // The dialog stays open when the input is refused, so callers check isShowing().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void measurementFromAKnpAndTheRangefinder() {
        MainTrgFire screen = TrgFire.open("0");
        // KNP 1 is the observation point the measurement starts from.
        screen.knpSpinner.setSelection(1);
        StartFromMain.settle();
        screen.findViewById(R.id.fire_trg_pgz).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // An empty distance keeps the dialog open and asks for one.
        assertTrue(measure(screen, dialog, "").isShowing());
        assertEquals(screen.getString(R.string.SelectD), status(screen));

        // the sight icon: an object of 10 m taking up 0-02 is 10 * 6000 / (2 pi * 2) = 4775 m away;
        // an angle of 0 is refused and the distance stays
        for (String angle : new String[]{"2", "0"}) {
            ((LinearLayout) screen.distanceEdit.getParent()).getChildAt(2).performClick();
            // The rangefinder's custom view holds a row whose first two fields are the object size
            // and the angle.
            AlertDialog rangefinder = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            LinearLayout fields = (LinearLayout) ((FrameLayout) rangefinder.findViewById(android.R.id.custom)).getChildAt(0);
            ((EditText) fields.getChildAt(0)).setText("10");
            ((EditText) fields.getChildAt(1)).setText(angle);
            rangefinder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartFromMain.settle();
            // After the refused 0, the field still holds 4775 from the first pass.
            assertEquals("4775", screen.distanceEdit.getText().toString());
        }
        assertEquals(screen.getString(R.string.SelectPositivNum), ShadowToast.getTextOfLatestToast());

        // KNP 1 at 6183692 / 416462: 3000 m at 10-00 (60 degrees) is the target
        assertFalse(measure(screen, dialog, "3000").isShowing());
        // 3000 m at 60 degrees gives 3000·cos60 = 1500 m north and 3000·sin60 ≈ 2598 m east,
        // within 1 m.
        assertEquals(6183692 + 1500, Integer.parseInt(screen.trgXInput.getText().toString()), 1);
        assertEquals(416462 + 2598, Integer.parseInt(screen.trgYInput.getText().toString()), 1);
        // The zone is written as two digits.
        assertEquals("07", screen.trgZoneInput.getText().toString());

        // a site angle of -1-35 puts the target as far below KNP1 (H 200) as +1-35 puts it above
        int[] heights = new int[2];
        String[] signs = {"", "-"};
        for (int k = 0; k < 2; k++) {
            screen.findViewById(R.id.fire_trg_pgz).performClick();
            measure(screen, (AlertDialog) ShadowAlertDialog.getLatestDialog(), "3000", signs[k] + "1", "35");
            heights[k] = Integer.parseInt(screen.trgHeightInput.getText().toString());
        }
        // Heights at 200 + h and 200 - h add up to 400 for any h.
        assertEquals(400, heights[0] + heights[1], 1);
    }

    @Test
    public void stateOfTheFireIsRestored() {
        MainTrgFire screen = TrgFire.open("0");
        TrgFire.fire(screen, "6186692", "414462", "180");
        String result = status(screen);
        // The shown activity is destroyed and a new one is opened. It must bring back the status
        // text, the target X and a single result line.
        StartFromMain.shown.pause().stop().destroy();
        screen = StartFromMain.open(MainTrgFire.class);
        assertEquals(result, status(screen));
        assertEquals("6186692", screen.trgXInput.getText().toString());
        assertEquals(1, screen.resultLines.size());
    }

    @Test
    @Config(qualifiers = "ru-w411dp-h891dp")
    public void resultGoesToTheLogAndThePopupShowsTheCorrections() {
        MainTrgFire screen = TrgFire.open("0");
        TrgFire.fire(screen, "6186692", "414462", "180");
        screen.findViewById(R.id.img_ShowPopr).performClick();
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ArrayList<View> shown = new ArrayList<>();
        // The popup must show correctionsText in exactly one view, and that text must not be
        // empty.
        popup.getWindow().getDecorView().findViewsWithText(shown, screen.correctionsText, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(screen.correctionsText.isEmpty());
        assertEquals(1, shown.size());

        // Writing saves one log entry, titled with the number label and ОП_1. Its text is the
        // status, a newline and the corrections.
        screen.findViewById(R.id.fire_trg_img_Write).performClick();
        Activity_FireLoggs logs = StartFromMain.open(Activity_FireLoggs.class);
        LogsAdapter listed = (LogsAdapter) ((RecyclerView) logs.findViewById(R.id.oz_RV)).getAdapter();
        assertEquals(1, listed.getItemCount());
        assertEquals(screen.getString(R.string.Number) + "-  ОП_1", listed.titles.get(0));
        assertEquals(status(screen) + "\n" + screen.correctionsText, listed.places.get(0));
    }
}

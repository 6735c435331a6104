package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import trbw.note_2b16.R;

/**
 * Corrections of the target fire: the target is 6186692 / 414462 from the fire position at
 * 6181692 / 413462 (fire direction 1-88); the burst 6186492 / 414562 is short of it and right.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class TrgFireCorrectionsTest {

    /** The screen after the first firing data, KNP2 (6183692 / 411462) chosen. */
    private static MainTrgFire fired() {
        MainTrgFire s = TrgFire.open("0");
        s.knpSpinner.setSelection(2);
        StartFromMain.settle();
        TrgFire.fire(s, "6186692", "414462", "180");
        return s;
    }

    private static void page(MainTrgFire s, int tab) {
        s.getActionBar().getTabAt(tab).select();
        StartFromMain.settle();
    }

    private static void click(MainTrgFire s, int id) {
        s.findViewById(id).performClick();
        StartFromMain.settle();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        StartFromMain.settle();
    }

    /** A finger moved along the bottom bar from x0 to x1. */
    private static void swipe(MainTrgFire s, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        s.bottomLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 10, 0));
        s.bottomLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, 10, 0));
        StartFromMain.settle();
    }

    private static void pr1(MainTrgFire s, String x, String y) {
        s.corrXInput.setText(x);
        s.corrZoneInput.setText("7");
        s.corrYInput.setText(y);
        click(s, R.id.Pr1_CalculatCorr);
    }

    /** Page 4: a burst seen from the KNP, direction in 0-xx (right or left) and range sign. */
    private static void pr4(MainTrgFire s, int right, String mils, int rangeSign) {
        s.nzrDirSpinner.setSelection(right);
        s.nzrRangeSpinner.setSelection(rangeSign);
        StartFromMain.settle();
        s.nzrMduInput.setText(mils);
        click(s, R.id.Pr4_CalculatCorr);
    }

    /** ΔAz of the summary at the row */
    private static int deltaAz(MainTrgFire s, int row) {
        Matcher m = Pattern.compile(s.getString(R.string.deltaAz).trim() + "\\s+(-?\\d+)").matcher(s.corrSumList.get(row));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private static String last(List<String> rows) {
        return rows.get(rows.size() - 1);
    }

    /** rows in the list, the sign of the last ΔD (1: range raised) and its direction word. */
    private static void assertLastRow(MainTrgFire s, int rows, int rangeSign, int direction) {
        for (List<?> list : Arrays.asList(s.resultLines, s.corr1List, s.angleLines, s.corrSumList, s.corrDalList)) {
            assertEquals(rows, list.size());
        }
        Matcher d = Pattern.compile(s.getString(R.string.deltaD).trim() + "\\s+(-?\\d+)").matcher(last(s.corr1List));
        assertTrue(d.find());
        assertEquals(rangeSign, Integer.signum(Integer.parseInt(d.group(1))));
        assertTrue(last(s.angleLines), last(s.angleLines).startsWith(s.getString(direction)));
    }

    @Test
    public void pr1TypedAndMeasuredBursts() {
        MainTrgFire s = fired();
        page(s, 1);
        pr1(s, "6186492", "414562");
        assertLastRow(s, 2, 1, R.string.left);
        assertTrue(last(s.resultLines).startsWith("6186492  7 414562"));

        // the same burst measured from KNP2: 4177 m at 7-99
        click(s, R.id.Pr1_pgz);
        s.azimuthDegEdit.setText("07");
        s.azimuthMilEdit.setText("99");
        s.distanceEdit.setText("4177");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6186492, Integer.parseInt(s.corrXInput.getText().toString()), 3);
        assertEquals(414562, Integer.parseInt(s.corrYInput.getText().toString()), 3);
        click(s, R.id.Pr1_CalculatCorr);
        assertLastRow(s, 3, 1, R.string.left);

        // a lone sign in an amendment is refused and the rows stay
        s.amendSwitch.setChecked(true);
        s.prepDInput.setText("-");
        pr1(s, "6186492", "414562");
        assertEquals(s.getString(R.string.SelectD), ShadowToast.getTextOfLatestToast());
        assertEquals(3, s.resultLines.size());
    }

    @Test
    public void pr1SummaryAcrossNorthIsSigned() {
        MainTrgFire s = TrgFire.open("0");
        // a target just right of north from the fire position, the burst 120 m east of it
        TrgFire.fire(s, "6186692", "413470", "180");
        page(s, 1);
        pr1(s, "6186692", "413590");
        // 0-22 to the left takes the direction past 0-00; the summary counts it as -22
        assertTrue(last(s.angleLines).startsWith(s.getString(R.string.left)));
        assertEquals(-Integer.parseInt(last(s.angleLines).replaceAll("\\D", "")), deltaAz(s, 1));
    }

    @Test
    public void pr2BurstFromTwoPosts() {
        MainTrgFire s = fired();
        page(s, 2);
        s.point1Spinner.setSelection(1);
        s.point2Spinner.setSelection(2);
        StartFromMain.settle();
        s.leftBduInput.setText("54");
        s.leftMduInput.setText("31");
        s.rightBduInput.setText("07");
        s.rightMduInput.setText("99");
        click(s, R.id.Pr2_CalculatKrd);
        assertEquals(6186492, Integer.parseInt(s.corrXInput.getText().toString()), 3);
        assertEquals("07", s.corrZoneInput.getText().toString());
        assertEquals(414562, Integer.parseInt(s.corrYInput.getText().toString()), 3);
        click(s, R.id.Pr2_CalculatCorr);
        assertLastRow(s, 2, 1, R.string.left);

        // an over and left burst 6186892 / 414362: 5-55 left of north from KNP1, 7-03 from KNP2
        s.leftDirectionSpinner.setSelection(1);
        StartFromMain.settle();
        s.leftBduInput.setText("05");
        s.leftMduInput.setText("55");
        s.rightBduInput.setText("07");
        s.rightMduInput.setText("03");
        click(s, R.id.Pr2_CalculatKrd);
        click(s, R.id.Pr2_CalculatCorr);
        assertLastRow(s, 3, -1, R.string.right);
    }

    @Test
    public void pr3Deviations() {
        MainTrgFire s = fired();
        page(s, 3);
        // south 200 and east 100 of the target; then the same along the fire direction
        for (int rows = 2; rows <= 3; rows++) {
            s.fromFireDirCheck.setChecked(rows == 3);
            s.corrSignSpinner.setSelection(1);
            s.corrDirectionSpinner.setSelection(1);
            StartFromMain.settle();
            s.otklNsInput.setText("200");
            s.otklWeInput.setText("100");
            click(s, R.id.Pr3_CalculatCorr);
            assertLastRow(s, rows, 1, R.string.left);
        }
        // along the fire direction: 4899 m at 2-07 (1-88 and 0-19 to the right)
        assertTrue(last(s.resultLines).startsWith("6186476  7 414515"));
    }

    @Test
    public void pr4BurstSignsFromKnp() {
        MainTrgFire s = fired();
        page(s, 4);
        // from KNP2 the target is at 7-50: right of it is short and right from the fire position
        pr4(s, 1, "50", 0);
        assertLastRow(s, 2, 1, R.string.left);
        // short from KNP2 (200 m by default) is short and left from the fire position
        pr4(s, 0, "", 2);
        assertLastRow(s, 3, 1, R.string.right);
        // battery mode: the summary's ΔAz moves by the row's own direction, right counted plus
        assertEquals(Integer.parseInt(last(s.angleLines).replaceAll("\\D", "")), deltaAz(s, 2) - deltaAz(s, 1));
    }

    @Test
    public void cancelRemovesTheLastCorrectionButKeepsTheFirstRow() {
        MainTrgFire s = fired();
        page(s, 1);
        pr1(s, "6186492", "414562");
        click(s, R.id.Corr1Cancel);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, s.resultLines.size());
        click(s, R.id.Corr1Cancel);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(s.getString(R.string.FireData)), s.resultLines);
        assertEquals(Arrays.asList(5099, 188), Arrays.asList(s.corrDalList.get(0), s.azList.get(0)));
        assertEquals(1, TrgFire.prefs().getInt("CorrNum", -1));
        Dialog shown = ShadowAlertDialog.getLatestDialog();
        click(s, R.id.Corr1Cancel);
        assertSame(shown, ShadowAlertDialog.getLatestDialog());
        assertEquals(1, s.corr1List.size());
    }

    @Test
    public void clearingAfterATouchEmptiesTheTask() {
        MainTrgFire s = fired();
        Dialog shown = ShadowAlertDialog.getLatestDialog();
        page(s, 0);
        assertSame(shown, ShadowAlertDialog.getLatestDialog());
        swipe(s, 100, 100);
        page(s, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.resultLines.isEmpty() && s.corr1List.isEmpty() && s.corrDalList.isEmpty() && s.azList.isEmpty());
        assertFalse(s.hasReference);
        assertEquals(s.getString(R.string.lab_trg5), s.getTitle().toString());
        assertEquals(0, TrgFire.prefs().getInt("CorrNum", -1));
    }

    @Test
    public void pr2RefusesTheSamePostTwice() {
        MainTrgFire s = fired();
        page(s, 2);
        s.point1Spinner.setSelection(1);
        s.point2Spinner.setSelection(1);
        StartFromMain.settle();
        click(s, R.id.Pr2_CalculatKrd);
        assertEquals(s.getString(R.string.SelectRight), ShadowToast.getTextOfLatestToast());
        assertEquals("", s.corrXInput.getText().toString());
    }

    @Test
    public void pr4NeedsAReferenceRowAndASwipeTurnsThePage() {
        MainTrgFire s = TrgFire.open("0");
        s.knpSpinner.setSelection(2);
        StartFromMain.settle();
        page(s, 4);
        pr4(s, 1, "50", 0);
        assertTrue(s.resultLines.isEmpty());

        TrgFire.fire(s, "6186692", "414462", "180");
        swipe(s, 300, 100);
        assertEquals(2, s.flipper.getDisplayedChild());
        assertEquals(s.getString(R.string.Fire_Pristr), s.fireLabel.getText().toString());
    }

    @Test
    public void rowsSurviveClosingAndReopening() {
        // a gun aimed by its OTN, with the amendments on
        MainTrgFire s = TrgFire.open("0", true, true);
        s.amendSwitch.setChecked(true);
        s.prepDInput.setText("150");
        s.prepNInput.setText("-10");
        TrgFire.fire(s, "6186692", "414462", "180");
        page(s, 1);
        pr1(s, "6186492", "414562");
        List<String> rows = new ArrayList<>(s.resultLines);
        List<String> corrections = new ArrayList<>(s.corr1List);
        // the same burst again, as it turns the goniometer before closing; then cancelled
        pr1(s, "6186492", "414562");
        String again3 = last(s.angleLines);
        assertTrue(again3.contains(s.getString(R.string.Goniometer)));
        click(s, R.id.Corr1Cancel);
        answer(DialogInterface.BUTTON_POSITIVE);
        StartFromMain.shown.pause().stop().destroy();
        MainTrgFire again = StartFromMain.open(MainTrgFire.class);
        assertEquals(rows, again.resultLines);
        assertEquals(corrections, again.corr1List);
        assertTrue(again.amendSwitch.isChecked());
        assertEquals("150 -10", again.prepDInput.getText() + " " + again.prepNInput.getText());
        page(again, 1);
        pr1(again, "6186492", "414562");
        assertLastRow(again, 3, 1, R.string.left);
        assertEquals(again3, last(again.angleLines));
    }
}

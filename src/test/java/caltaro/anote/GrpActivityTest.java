/*
 * These Robolectric tests cover the firing-series screen GrpActivity and the GameTables calculator
 * that produces its figures. The screen tests open GrpActivity, pick projectile, fuze and charge
 * through its spinners, fill the range and direction fields and press Calculate. They then check
 * either the parallel result lists or the toast that refuses the input. The GameTables tests build
 * the calculator directly through the table helpers and compare the return code of calculate() and
 * its output fields. A return of 0 means success, and the other numbers mark errors or warnings,
 * such as 5 when the charge does not reach.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import trbw.note_2b16.R;

@RunWith(RobolectricTestRunner.class)
public class GrpActivityTest {

    /** a fire position saved on the fire positions screen, and a meteo bulletin */
    private static GrpActivity openWithFpAndMeteo() {
        TrgFire.bulletinAndFirePosition(false);
        return StartFromMain.open(GrpActivity.class);
    }

    /**
     * Positions are spinner indices, and 0 is what the error test treats as no selection. The
     * projectile is settled before the fuze and charge are set, so whatever its selection listener
     * does runs before those two picks.
     */
    private static void select(GrpActivity grp, int projectile, int fuze, int charge) {
        grp.snarSpinner.setSelection(projectile);
        StartFromMain.settle();
        grp.vzrSpinner.setSelection(fuze);
        grp.zarSpinner.setSelection(charge);
    }

    @Test
    public void listsASeriesFromTheStoredFirePosition() {
        GrpActivity grp = openWithFpAndMeteo();
        assertEquals(grp.getString(R.string.FP_1) + ": ОП_1", grp.fpLabel.getText().toString());
        // Projectile 1, fuze 1 and charge 4, then a series from 2000 m in 100 m steps, with the
        // direction typed as whole 15 and hundredths 00.
        select(grp, 1, 1, 4);
        grp.startEdit.setText("2000");
        grp.stepEdit.setText("100");
        grp.bduEdit.setText("15");
        grp.mduEdit.setText("00");
        grp.findViewById(R.id.grp_Calculate).performClick();

        // The first row carries the start range, formatted as D:<metres>м.
        assertEquals("D:2000м", grp.distances.get(0));
        assertTrue(grp.deltaDs.get(0).startsWith(grp.getString(R.string.deltaD)));
        assertTrue(grp.deltaAzs.get(0).startsWith(grp.getString(R.string.deltaAz)));
        assertTrue(grp.deltaAzs.get(0).contains("Z:"));
        // The three lists run in parallel, and the adapter shows one item per distance.
        assertEquals(grp.distances.size(), grp.resultList.getAdapter().getCount());
        // the charge runs out of range before the limit of rows: that row ends the series
        int last = grp.deltaDs.size() - 1;
        // With one row per 100 m step from 2000 m, a last index between 51 and 98 puts the
        // stopping row between 7100 m and 11800 m. ErrRU[4] is the text for code 5 (the charge
        // does not reach), since ErrRU is indexed by code minus one.
        assertTrue(last > 50 && last < 99);
        assertEquals(grp.getResources().getStringArray(R.array.ErrRU)[4], grp.deltaDs.get(last));
        // Calculate is usable again once the series is listed.
        assertTrue(grp.calculateButton.isEnabled());
    }

    @Test
    public void checksTheSelectionsAndTheDirection() {
        GrpActivity grp = openWithFpAndMeteo();
        String[] errors = grp.getResources().getStringArray(R.array.ErrRU);
        // Each row leaves one of projectile, fuze or charge at 0. Errors 0 and 1 match calculate()
        // codes 1 and 2, while a missing charge has its own prompt. Nothing is listed after a
        // refused calculation.
        int[][] picks = {{0, 1, 1}, {1, 0, 1}, {1, 1, 0}};
        String[] messages = {errors[0], errors[1], grp.getString(R.string.SelectCharge)};
        for (int i = 0; i < picks.length; i++) {
            select(grp, picks[i][0], picks[i][1], picks[i][2]);
            grp.findViewById(R.id.grp_Calculate).performClick();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            assertEquals(0, grp.distances.size());
        }
        // With valid picks, a direction of 60-00 (a full turn of 6000 units) is refused with the
        // azimuth prompt.
        select(grp, 1, 1, 1);
        grp.bduEdit.setText("60");
        grp.findViewById(R.id.grp_Calculate).performClick();
        assertEquals(grp.getString(R.string.SelectAzimut), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Same as the full helper, with empty bulletin pressure and temperature.
     */
    private static GameTables table(int range, int charge, String windTo, String speed) {
        return table(range, charge, windTo, speed, "", "");
    }

    /** with the bulletin's ground pressure PPP and temperature TTT */
    private static GameTables table(int range, int charge, String windTo, String speed, String ppp, String ttt) {
        // Each of the 19 bulletin layers has an empty temperature and the same wind direction and
        // speed.
        ArrayList<String> tt = new ArrayList<>(Collections.nCopies(19, "")),
                yy = new ArrayList<>(Collections.nCopies(19, windTo)), ss = new ArrayList<>(Collections.nCopies(19, speed));
        GameTables gt = new GameTables(RuntimeEnvironment.getApplication(), tt, yy, ss, ppp, ttt, "", "");
        gt.ammoType = 1;
        gt.fuzeType = 1;
        gt.charge = charge;
        // Azimuth 1500 is 15-00. A wind toward "15" therefore blows along the line of fire (tail),
        // and "45", half a turn round, blows against it (head), as the wind tests rely on.
        gt.azimuth = 1500;
        gt.distance = range;
        return gt;
    }

    @Test
    public void sightRisesWithRange() {
        GameTables near = table(4000, 4, "15", "0"), far = table(8000, 4, "15", "0");
        near.calculate();
        far.calculate();
        assertTrue(near.sight > 0 && far.sight > near.sight);
        // The range step per sight unit comes out positive as well.
        assertTrue(far.rangeStep > 0);
    }

    @Test
    public void headAndTailWindMoveTheCorrectedRangeOppositeWays() {
        GameTables tail = table(8000, 4, "15", "10"), head = table(8000, 4, "45", "10");
        assertEquals(0, tail.calculate());
        assertEquals(0, head.calculate());
        assertTrue(tail.deltaDistance < 0);
        assertTrue(head.deltaDistance > 0);
        // deltaDistance is the table range minus the measured 8000 m. A tail wind carries the
        // shell further, so its table range is shorter and the correction negative.
        assertEquals(tail.tableRange - 8000, tail.deltaDistance);
    }

    @Test
    public void picksTheSmallestChargeThatReaches() {
        // Charge 0 asks calculate() to choose. 4000 m gets charge 6 and 15000 m gets charge 1, so
        // lower numbers reach further.
        GameTables near = table(4000, 0, "15", "0"), far = table(15000, 0, "15", "0");
        near.calculate();
        far.calculate();
        String[] charges = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Zarad);
        assertEquals(6, near.charge);
        assertEquals(charges[6], near.chargeName);
        assertEquals(1, far.charge);
        // The corrections text opens with the chosen charge's name.
        assertTrue(far.correctionsText.startsWith(RuntimeEnvironment.getApplication().getString(R.string.Charge) + ": " + charges[1]));
    }

    @Test
    public void minusZeroInTheBulletinIsZero() {
        // Meteo-11 writes -n as 50 + n (temperature) and 500 + n (pressure): 50 and 500 are -0
        GameTables minus = table(9900, 4, "15", "5", "500", "50"), plus = table(9900, 4, "15", "5", "000", "00");
        assertEquals(0, minus.calculate());
        assertEquals(0, plus.calculate());
        // Both bulletins mean zero deviation, so the sights must agree.
        assertEquals(plus.sight, minus.sight);
    }

    @Test
    public void aChargeCountsOnlyWhereItReachesUnderTheBulletin() {
        // charge 4 reaches 10100 m under table conditions, but not against a head wind of 10 m/s
        assertEquals(0, table(10100, 4, "15", "0").calculate());
        assertEquals(5, table(10100, 4, "45", "10").calculate());
        GameTables auto = table(10100, 0, "45", "10");
        // With charge 0 the automatic pick passes over charge 4 and settles on 3, so the choice is
        // tested against the bulletin and not only against the table.
        assertEquals(0, auto.calculate());
        assertEquals(3, auto.charge);
    }

    @Test
    public void errorsAndWarnings() {
        // Codes: 1 no projectile, 2 no fuze, 3 too near for any charge at 300 m, 4 too far at
        // 30000 m, 5 fixed charge 4 short of 14000 m. Code 9 (empty wind) still leaves a sight.
        GameTables none = table(8000, 4, "15", "0");
        none.ammoType = 0;
        assertEquals(1, none.calculate());
        GameTables noFuze = table(8000, 4, "15", "0");
        noFuze.fuzeType = 0;
        assertEquals(2, noFuze.calculate());
        assertEquals(3, table(300, 0, "15", "0").calculate());
        assertEquals(4, table(30000, 0, "15", "0").calculate());
        assertEquals(5, table(14000, 4, "15", "0").calculate());
        GameTables noMeteo = table(8000, 4, "", "");
        assertEquals(9, noMeteo.calculate());
        assertNotEquals(0, noMeteo.sight);
    }

    @Test
    public void amendmentsReplaceTheMeteo() {
        // With amendments on, the range amendment of 150 and the direction amendment of -7 take
        // the place of the 20 m/s wind. The table range is then 8000 + 150 within 1 m, and
        // deltaAzimuth is the amendment minus zValue. Fuze 3 also gets a fuze setting.
        GameTables gt = table(8000, 4, "15", "20");
        gt.useAmendments = true;
        gt.rangeAmendment = 150;
        gt.directionAmendment = -7;
        gt.fuzeType = 3;
        assertEquals(0, gt.calculate());
        assertEquals(8150, gt.tableRange, 1);
        assertEquals(-7 - gt.zValue, gt.deltaAzimuth);
        assertTrue(gt.fuzeSetting > 0);
    }
}

package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KrdCalculatorTest {

    /** posts 2000 m apart on one parallel, short coordinates, directions on a circle of 60-00 */
    private static KrdCalculator posts(int dir1, int mode1, int dir2, int mode2) {
        KrdCalculator calc = new KrdCalculator(10000, 0, 10000, 0, 0, dir1, mode1,
                10000, 0, 12000, 0, 0, dir2, mode2);
        calc.azimuthDivisions = 60;
        calc.compute();
        return calc;
    }

    @Test
    public void parallelRays() {
        KrdCalculator calc = posts(750, 0, 3750, 0);
        assertFalse(calc.isValid());
        assertEquals(5, calc.faultCode);
    }

    @Test
    public void raysMeetBehindAPost() {
        // the lines cross at the same point, but the left post looks away from it (37-50)
        KrdCalculator calc = posts(3750, 0, 5250, 0);
        assertFalse(calc.isValid());
        assertEquals(6, calc.faultCode);
    }

    @Test
    public void postInTheAdjacentZoneKeepsItsGridDirection() {
        // burst near the east edge of SK-42 zone 7, posts on both sides of the zone boundary;
        // each direction is the one CorrectionRecord gives in the post's own zone
        int dir1 = direction("5996000", "7", "690000");
        int dir2 = direction("6001000", "8", "307000");
        KrdCalculator calc = new KrdCalculator(5996000, 7, 690000, 0, 0, dir1, 0,
                6001000, 8, 307000, 0, 0, dir2, 0);
        calc.azimuthDivisions = 60;
        calc.coordSystem = 1;
        calc.compute();
        assertTrue(calc.isValid());
        assertEquals(7, calc.burstZone);
        assertEquals(6000000, calc.burstX, 10);
        assertEquals(694000, calc.burstY, 10);
    }

    private static int direction(String x, String zone, String y) {
        CorrectionRecord rec = new CorrectionRecord();
        rec.azimuthDivisions = 60;
        rec.coordSystem = 1;
        rec.originX = x;
        rec.originZone = zone;
        rec.originY = y;
        rec.targetX = "6000000";
        rec.targetZone = "7";
        rec.targetY = "694000";
        assertEquals(0, rec.calculate());
        return rec.azimuth;
    }
}

package trbw.common;

/**
 * Conjugate observation: the burst point where the rays from two observation posts (KNP) meet
 * (forward intersection). A post is X, zone and Y as CorrectionRecord takes them, the direction to
 * the burst is large * 100 + small divisions on a circle of azimuthDivisions * 100, counted to the
 * right of grid north (mode 0, the first ModeSN item) or to the left of it (mode 1).
 * A zone of 0 counts as the other post's zone; with both 0 the coordinates are short ones without
 * a zone. A post in the adjacent zone (or, for UTM, the other hemisphere) is carried into the first
 * post's grid together with its ray, so the burst comes out in the first post's zone.
 */
public class KrdCalculator {
    /** length of the ray piece carried into the other zone, m */
    private static final double RAY = 10000;

    public int azimuthDivisions = 60;
    /** coordinate system (SysKrd): 0/1 Gauss-Kruger, 2 UTM */
    public int coordSystem;
    /** hemispheres of the first and the second post, 0 N, 1 S */
    public int firstHemisphere, secondHemisphere;

    /** the burst: X, zone (0 for short coordinates), Y without the zone, hemisphere */
    public int burstX, burstZone, burstY, burstHemisphere;
    /** 1-based index into R.array.FaultCod: 5 parallel rays, 6 the rays meet behind a post */
    public int faultCode;

    private final int x1, nz1, y1, dir1, mode1, x2, nz2, y2, dir2, mode2;
    private boolean valid;

    /** a, b, c and d are 0 from the screen and not used. */
    public KrdCalculator(int x1, int nz1, int y1, int a, int b, int dir1, int mode1,
                         int x2, int nz2, int y2, int c, int d, int dir2, int mode2) {
        this.x1 = x1;
        this.nz1 = nz1;
        this.y1 = y1;
        this.dir1 = dir1;
        this.mode1 = mode1;
        this.x2 = x2;
        this.nz2 = nz2;
        this.y2 = y2;
        this.dir2 = dir2;
        this.mode2 = mode2;
    }

    public void compute() {
        valid = false;
        faultCode = 0;
        int zone = nz1 > 0 ? nz1 : nz2;
        double a1 = angle(dir1, mode1), a2 = angle(dir2, mode2);
        double px = x2, py = y2;
        if (coordSystem == 2 && firstHemisphere != secondHemisphere) px += secondHemisphere == 1 ? -10000000 : 10000000;
        if (nz1 > 0 && nz2 > 0 && nz1 != nz2) {
            // the ray keeps its direction in its own zone's grid: carry two of its points
            CorrectionRecord grid = new CorrectionRecord();
            grid.coordSystem = coordSystem;
            grid.originHemisphere = firstHemisphere;
            double[] from = grid.intoZone(new double[]{px, nz2, py}, zone);
            double[] ahead = grid.intoZone(new double[]{px + RAY * Math.cos(a2), nz2, py + RAY * Math.sin(a2)}, zone);
            px = from[0];
            py = from[2];
            a2 = Math.atan2(ahead[2] - py, ahead[0] - px);
        }
        double det = Math.sin(a1 - a2), dx = px - x1, dy = py - y1;
        if (Math.abs(det) < 1e-9) {
            faultCode = 5;
            return;
        }
        // x1 + t * cos a1 = px + s * cos a2, y1 + t * sin a1 = py + s * sin a2
        double t = (dy * Math.cos(a2) - dx * Math.sin(a2)) / det;
        double s = (dy * Math.cos(a1) - dx * Math.sin(a1)) / det;
        if (t <= 0 || s <= 0) {
            faultCode = 6;
            return;
        }
        burstX = (int) Math.round(x1 + t * Math.cos(a1));
        burstY = (int) Math.round(y1 + t * Math.sin(a1));
        burstZone = zone;
        burstHemisphere = firstHemisphere;
        if (coordSystem == 2 && firstHemisphere == 0 && burstX < 0) {
            burstX += 10000000;
            burstHemisphere = 1;
        } else if (coordSystem == 2 && firstHemisphere == 1 && burstX >= 10000000) {
            burstX -= 10000000;
            burstHemisphere = 0;
        }
        valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    public String faultText() {
        return "Krd: Error " + faultCode;
    }

    /** grid direction in radians, clockwise from north */
    private double angle(int dir, int mode) {
        int circle = azimuthDivisions * 100;
        return 2 * Math.PI * (mode == 1 ? circle - dir : dir) / circle;
    }
}

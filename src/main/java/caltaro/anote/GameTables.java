package caltaro.anote;

import android.content.Context;

import java.util.ArrayList;

import trbw.note_2b16.R;

/**
 * Firing data for one range from a point-mass trajectory with air drag, worked out for the
 * projectile (ammoType), fuze (fuzeType), charge (0 = pick one) and kind of fire (fireMode) at the
 * positions of R.array.Snarad, Fuze, Zarad and VidStrel.
 * <p>
 * Table conditions: the standard atmosphere (750 mm Hg, +15 C at the ground, no wind), the charge
 * at +15 C and the muzzle velocity of the charge. The actual conditions come from the meteo
 * bulletin in the form of Meteo-11: for each of the 19 layers TT the mean virtual temperature
 * deviation (C, 50 + n for -n), YY the direction the ballistic wind blows to (large divisions)
 * and SS its speed (m/s); PPP the ground pressure deviation from 750 mm Hg (500 + n for -n) and
 * TTT the ground virtual temperature deviation. The layer is the one that holds the top of the
 * trajectory. The charge temperature (C) and the muzzle-velocity deviation (% of V0) come from
 * the fire position. With the amendments switch on, the typed range amendment (m) and direction
 * amendment (mils) replace the meteo ones.
 * <p>
 * Directions are in mils (hundredths of a large division, 6000 to the circle).
 */
public class GameTables {
    /** muzzle velocity of the charges (Zarad 1..6), m/s */
    static final double[] CHARGE_V0 = {690, 570, 500, 430, 360, 290};
    /** per projectile (Snarad 1..7): velocity factor and ballistic coefficient */
    static final double[] PROJECTILE_V = {1.0, 1.05, 0.98, 0.95, 0.97, 0.96, 1.0};
    static final double[] PROJECTILE_C = {0.30, 0.24, 0.34, 0.40, 0.32, 0.36, 0.30};
    /** tops of the bulletin layers, m */
    static final int[] LAYER_TOPS = {200, 400, 800, 1200, 1600, 2000, 2400, 3000, 4000, 5000, 6000, 8000, 10000,
            12000, 14000, 18000, 22000, 26000, 30000};
    static final double MIL = 2 * Math.PI / 6000;
    /** the lowest elevation of the tables: 0-30 */
    static final double MIN_ELEVATION = 30 * MIL;

    public int ammoType, fuzeType, charge, fireMode;
    /** azimuth of fire, mils */
    public int azimuth;
    /** range, m */
    public int distance;
    /** height of the target over the gun, m; site angle, mils; target altitude, m */
    public int heightDifference, siteAngle, targetAltitude;
    /** impact setting ("shock" / "old" check box) */
    public boolean shockFuze;
    public Context context;
    /** amendments switch; range amendment, m; direction amendment, mils */
    public boolean useAmendments;
    public int rangeAmendment, directionAmendment;
    /** the fire position's X, zone and Y */
    public int fpX, fpZone, fpY;

    /** 1-based index into R.array.ErrRU; 9 is a warning, the results are set */
    public int errorCode;
    /** sight (elevation), mils */
    public int sight;
    /** fuze setting N (time of flight, s) where the fuze takes one, else 0 */
    public int fuzeSetting;
    /** corrected range, m, and its difference from the range */
    public int tableRange, deltaDistance;
    /** direction correction and drift, mils */
    public int deltaAzimuth, zValue;
    /** change of range for one mil of sight, m */
    public int rangeStep;
    public String chargeName = "";
    /** the corrections, one per line */
    public String correctionsText = "";

    private final ArrayList<String> tt, yy, ss;
    private final String msrPpp, msrTtt, chargeTemp, dV0;

    public GameTables(Context context, ArrayList<String> tt, ArrayList<String> yy, ArrayList<String> ss,
                      String msrPpp, String msrTtt, String chargeTemp, String dV0) {
        this.context = context;
        this.tt = tt;
        this.yy = yy;
        this.ss = ss;
        this.msrPpp = msrPpp;
        this.msrTtt = msrTtt;
        this.chargeTemp = chargeTemp;
        this.dV0 = dV0;
    }

    /** Conditions of one flight. */
    static class Conditions {
        double v0, c, pressure, temperature, rangeWind, crossWind;

        Conditions(double v0, double c) {
            this.v0 = v0;
            this.c = c;
        }

        Conditions with(double v0, double pressure, double temperature, double rangeWind, double crossWind) {
            Conditions k = new Conditions(v0, c);
            k.pressure = pressure;
            k.temperature = temperature;
            k.rangeWind = rangeWind;
            k.crossWind = crossWind;
            return k;
        }
    }

    /** Result of one flight: range and lateral drift at the target height, time, top; range -1 if it stays below */
    static class Flight {
        double range = -1, side, time, top;
    }

    static double dragCoefficient(double mach) {
        double[][] t = {{0, 0.16}, {0.85, 0.17}, {1.0, 0.36}, {1.2, 0.38}, {2.0, 0.30}, {3.0, 0.26}};
        for (int i = 1; i < t.length; i++) {
            if (mach <= t[i][0]) return t[i - 1][1] + (t[i][1] - t[i - 1][1]) * (mach - t[i - 1][0]) / (t[i][0] - t[i - 1][0]);
        }
        return t[t.length - 1][1];
    }

    /** Flies the projectile from the gun at elevation theta (rad) to the height h (m) on the way down. */
    static Flight fly(Conditions k, double theta, double h) {
        double x = 0, y = 0, z = 0, vx = k.v0 * Math.cos(theta), vy = k.v0 * Math.sin(theta), vz = 0, dt = 0.05;
        Flight f = new Flight();
        double density = (1 + k.pressure / 750) / (1 + k.temperature / 288.15);
        for (double t = 0; t < 300; t += dt) {
            double ux = vx - k.rangeWind, uz = vz - k.crossWind, u = Math.sqrt(ux * ux + vy * vy + uz * uz);
            double sound = 20.05 * Math.sqrt(288.15 + k.temperature - 0.0065 * Math.max(y, 0));
            double drag = k.c * 1e-3 * density * Math.exp(-1.06e-4 * y) * dragCoefficient(u / sound) * u;
            double px = x, py = y, pz = z;
            vx -= drag * ux * dt;
            vy -= (drag * vy + 9.81) * dt;
            vz -= drag * uz * dt;
            x += vx * dt;
            y += vy * dt;
            z += vz * dt;
            f.top = Math.max(f.top, y);
            if (vy < 0 && y < h) {
                if (f.top < h) return f;
                double part = (py - h) / (py - y);
                f.range = px + (x - px) * part;
                f.side = pz + (z - pz) * part;
                f.time = t + dt * part;
                return f;
            }
        }
        return f;
    }

    /** elevation of the greatest range, rad */
    static double bestElevation(Conditions k, double h) {
        double lo = 0.3, hi = 1.1;
        for (int i = 0; i < 20; i++) {
            double a = lo + (hi - lo) / 3, b = hi - (hi - lo) / 3;
            if (fly(k, a, h).range < fly(k, b, h).range) lo = a;
            else hi = b;
        }
        return (lo + hi) / 2;
    }

    /** the low elevation that gives the range, rad */
    static double elevationFor(Conditions k, double range, double h, double top) {
        double lo = 0, hi = top;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (fly(k, mid, h).range < range) lo = mid;
            else hi = mid;
        }
        return (lo + hi) / 2;
    }

    private static double number(String text) {
        return text == null || text.trim().isEmpty() ? 0 : Double.parseDouble(text.trim().replace(',', '.'));
    }

    /** a Meteo-11 deviation: base + n stands for -n */
    private static double deviation(String text, int base) {
        double v = number(text);
        return v >= base ? base - v : v;
    }

    /** @return 0, or errorCode (9 is only a warning: the results are set) */
    public int calculate() {
        errorCode = 0;
        if (ammoType == 0) return errorCode = 1;
        if (fuzeType == 0) return errorCode = 2;
        double temperature, velocity;
        try {
            temperature = number(chargeTemp.trim().isEmpty() ? "15" : chargeTemp);
        } catch (NumberFormatException e) {
            return errorCode = 6;
        }
        try {
            velocity = number(dV0);
        } catch (NumberFormatException e) {
            return errorCode = 7;
        }
        if (temperature < -50 || temperature > 60) return errorCode = 6;
        if (Math.abs(velocity) > 10) return errorCode = 7;
        double h = heightDifference, c = PROJECTILE_C[ammoType - 1], factor = PROJECTILE_V[ammoType - 1];

        // the charge: the smallest one that reaches under the conditions the sight is computed
        // for (the bulletin's, or the table's with the range amendment), or the one chosen
        String[] names = context.getResources().getStringArray(R.array.Zarad);
        int first = charge == 0 ? CHARGE_V0.length : charge, last = charge == 0 ? 1 : charge;
        Conditions table = null, actual = null;
        double top = 0, v0 = 0, tableTheta = 0, theta = 0;
        Flight tableFlight = null;
        boolean noMeteo = false;
        int reached = 0;
        for (int i = first; i >= last; i--) {
            table = new Conditions(CHARGE_V0[i - 1] * factor, c);
            top = bestElevation(table, h);
            if (fly(table, top, h).range < distance) continue;
            v0 = table.v0 * (1 + velocity / 100) + table.v0 * 0.001 * (temperature - 15);
            tableTheta = elevationFor(table, distance, h, top);
            tableFlight = fly(table, tableTheta, h);
            actual = table;
            double range = distance + rangeAmendment, best = top;
            if (!useAmendments) {
                int layer = 0;
                while (layer < LAYER_TOPS.length - 1 && LAYER_TOPS[layer] < tableFlight.top) layer++;
                double pressure, airTemp, windSpeed, windTo;
                try {
                    noMeteo = msrPpp.trim().isEmpty() && msrTtt.trim().isEmpty() && tt.get(layer).trim().isEmpty()
                            && ss.get(layer).trim().isEmpty();
                    pressure = deviation(msrPpp, 500);
                    airTemp = tt.get(layer).trim().isEmpty() ? deviation(msrTtt, 50) : deviation(tt.get(layer), 50);
                    windTo = number(yy.get(layer)) * 100;
                    windSpeed = number(ss.get(layer));
                } catch (RuntimeException e) {
                    return errorCode = 8;
                }
                double across = (windTo - azimuth) * MIL;
                actual = table.with(v0, pressure, airTemp, windSpeed * Math.cos(across), windSpeed * Math.sin(across));
                range = distance;
                best = bestElevation(actual, h);
            }
            if (fly(actual, best, h).range < range) continue;
            theta = elevationFor(actual, range, h, best);
            reached = i;
            break;
        }
        if (reached == 0) return errorCode = charge == 0 ? 4 : 5;
        if (distance < fly(table, MIN_ELEVATION, h).range) return errorCode = 3;
        charge = reached;
        chargeName = names[charge];

        Flight corrected = fly(table, theta, h);
        Flight flight = useAmendments ? corrected : fly(actual, theta, h);
        tableRange = (int) Math.round(corrected.range);
        deltaDistance = tableRange - distance;
        sight = (int) Math.round(theta / MIL);
        rangeStep = (int) Math.round(fly(table, theta + MIL, h).range - corrected.range);
        // drift to the right grows with the time of flight
        double drift = 0.06 * flight.time * flight.time;
        zValue = (int) Math.round(drift / distance / MIL);
        int windMils = (int) Math.round((flight.side - corrected.side) / distance / MIL);
        deltaAzimuth = useAmendments ? directionAmendment - zValue : -windMils - zValue;
        boolean timeFuze = fuzeType == 3 && !(ammoType == 6 && shockFuze);
        fuzeSetting = timeFuze ? (int) Math.round(flight.time) : 0;

        // what each condition alone does to the range at the table elevation
        double base = tableFlight.range;
        StringBuilder text = new StringBuilder();
        text.append(context.getString(R.string.Charge)).append(": ").append(chargeName).append('\n');
        line(text, context.getString(R.string.OtklV), base - fly(table.with(v0, 0, 0, 0, 0), tableTheta, h).range);
        if (!useAmendments) {
            line(text, "P", base - fly(table.with(table.v0, actual.pressure, 0, 0, 0), tableTheta, h).range);
            line(text, "T", base - fly(table.with(table.v0, 0, actual.temperature, 0, 0), tableTheta, h).range);
            line(text, "W", base - fly(table.with(table.v0, 0, 0, actual.rangeWind, 0), tableTheta, h).range);
            text.append(context.getString(R.string.deltaAz)).append("W: ").append(-windMils).append('\n');
        } else {
            line(text, "Σ", rangeAmendment);
            text.append(context.getString(R.string.deltaAz)).append("Σ: ").append(directionAmendment).append('\n');
        }
        text.append(String.format("Z: %d", zValue));
        correctionsText = text.toString();
        if (noMeteo) return errorCode = 9;
        return 0;
    }

    private void line(StringBuilder text, String what, double metres) {
        text.append(context.getString(R.string.deltaD)).append(what).append(": ")
                .append(Math.round(metres)).append('\n');
    }
}

package caltaro.anote;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

import trbw.note_2b16.R;

/**
 * The target-fire screen as the larger program leaves it: a fire position saved on the fire
 * positions screen, the meteo bulletin, two stored targets, two KNPs and a front line of three
 * points in the settings, the map back end in the default preferences.
 */
public class TrgFire {
    /** stored targets: N, X, zone, Y, H, lat, lng; the fire position is at 55.75, 37.62 */
    static final String[][] TARGETS = {{"101", "6186692", "7", "414462", "180", "55.795", "37.636"},
            {"102", "6184000", "7", "418000", "160", "55.771", "37.692"}};
    /** KNPs: name, X, zone, Y, H, lat, lng */
    static final String[][] KNPS = {{"КНП1", "6183692", "7", "416462", "200", "55.768", "37.668"},
            {"КНП2", "6183692", "7", "411462", "190", "55.768", "37.588"}};
    static final float[][] FRONT = {{55.79f, 37.60f}, {55.80f, 37.64f}, {55.79f, 37.70f}};

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.Pref_FileName), 0);
    }

    /** Writes the data and opens the screen from the start screen; maps is MapsService. */
    static MainTrgFire open(String maps) {
        return open(maps, true);
    }

    /** As open(maps); with linked false the messaging app is not installed. */
    static MainTrgFire open(String maps, boolean linked) {
        return open(maps, linked, false);
    }

    /** As open(maps, linked); with gun the fire position is a gun's, aimed by its OTN 45-00. */
    static MainTrgFire open(String maps, boolean linked, boolean gun) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MapsService", maps).commit();
        SharedPreferences.Editor e = prefs().edit();
        e.putInt("Points", TARGETS.length);
        for (int i = 0; i < TARGETS.length; i++) {
            String[] t = TARGETS[i];
            e.putString("N" + i, t[0]).putString("Name" + i, "Цель").putString("X" + i, t[1]).putString("Z" + i, t[2])
                    .putString("Y" + i, t[3]).putString("H" + i, t[4]).putString("F" + i, "200").putString("G" + i, "100")
                    .putFloat("Lat" + i, Float.parseFloat(t[5])).putFloat("Lng" + i, Float.parseFloat(t[6]));
        }
        e.putInt("Keep_KNP", KNPS.length);
        for (int i = 0; i < KNPS.length; i++) {
            String[] k = KNPS[i];
            e.putString("KNP_NAME" + i, k[0]).putString("KNP_X" + i, k[1]).putString("KNP_Z" + i, k[2])
                    .putString("KNP_Y" + i, k[3]).putString("KNP_H" + i, k[4])
                    .putFloat("Lat_KNP" + i, Float.parseFloat(k[5])).putFloat("Lng_KNP" + i, Float.parseFloat(k[6]));
        }
        e.putInt("FrLine", FRONT.length);
        for (int i = 0; i < FRONT.length; i++) {
            e.putString("FL_X" + i, "" + (6188000 + 500 * i)).putString("FL_Y" + i, "" + (412000 + 2500 * i))
                    .putFloat("FL_Lat" + i, FRONT[i][0]).putFloat("FL_Lng" + i, FRONT[i][1]);
        }
        e.commit();
        bulletinAndFirePosition(gun);
        return StartFromMain.open(MainTrgFire.class, linked);
    }

    /** The meteo bulletin in the settings and a fire position saved on the fire positions screen. */
    static void bulletinAndFirePosition(boolean gun) {
        SharedPreferences.Editor e = prefs().edit();
        e.putString("MSR_PPP", "505").putString("MSR_TTT", "03").putInt("PrefBDU", 1).putInt("SysKrd", 1);
        for (int i = 0; i < 19; i++) e.putString("TT" + i, "02").putString("YY" + i, "40").putString("SS" + i, "" + (5 + i));
        e.commit();
        Fireposition fp = StartFromMain.open(Fireposition.class);
        fp.nameEdit.setText("ОП 1");
        fp.editX.setText("6181692");
        fp.editNz.setText("7");
        fp.editY.setText("413462");
        fp.editHeight.setText("150");
        fp.editOn.setText("15");
        fp.editTz.setText("20");
        fp.editOtklV.setText("-1");
        if (gun) {
            fp.switchGun.setChecked(true);
            fp.otnBduEdit.setText("45");
            fp.otnMduEdit.setText("00");
        }
        fp.findViewById(R.id.fp_BtCalculate).performClick();
        StartFromMain.settle();
    }

    /** A second fire position, ОП 2, saved on the fire positions screen. */
    static void secondFirePosition() {
        Fireposition fp = StartFromMain.open(Fireposition.class);
        fp.nameEdit.setText("ОП 2");
        fp.editX.setText("6184647");
        fp.editNz.setText("7");
        fp.editY.setText("412080");
        fp.findViewById(R.id.fp_BtCalculate).performClick();
    }

    /** an atlas folder Atlas1 in maps holding one zip of one plain tile, Topo/13/4951/2561.png */
    static File atlasWithOneTile(File maps) throws Exception {
        File folder = new File(maps, "Atlas1");
        folder.mkdirs();
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(0xFFE0E0C0);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "area.zip")))) {
            zip.putNextEntry(new ZipEntry("Topo/13/4951/2561.png"));
            tile.compress(Bitmap.CompressFormat.PNG, 100, zip);
            zip.closeEntry();
        }
        return folder;
    }

    /** Types a target into the form and computes its firing data. */
    static void fire(MainTrgFire screen, String x, String y, String h) {
        screen.trgXInput.setText(x);
        screen.trgZoneInput.setText("7");
        screen.trgYInput.setText(y);
        screen.trgHeightInput.setText(h);
        screen.ammoSpinner.setSelection(1);
        StartFromMain.settle();
        screen.fuzeSpinner.setSelection(1);
        screen.chargeSpinner.setSelection(4);
        screen.findViewById(R.id.fire_trg_BtCalculate).performClick();
        StartFromMain.settle();
    }
}

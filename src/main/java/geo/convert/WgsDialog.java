/*
 * Asks for latitude and longitude in a dialog, and Calculate converts them into the fields handed
 * over by bindFields. Those fields must be bound before the button is pressed. On Calculate,
 * convert parses both numbers and reads SysKrd from the settings file. It then runs UtmCoordinate
 * or Sk42Converter and passes the result to fill.
 */
package geo.convert;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import trbw.note_2b16.R;

/**
 * Asks for a WGS-84 latitude and longitude in degrees and writes the point into the bound X, zone
 * and Y fields (and the hemisphere for UTM) in the coordinate system of the SysKrd setting.
 */
public class WgsDialog {
    private final Activity activity;
    private final boolean portrait;
    private final int screenWidth;
    /**
     * These stay null until bindFields runs, and convert writes into them without a check.
     */
    private EditText xField, zoneField, yField;
    private Spinner hemiSpinner;
    /**
     * These are replaced by each call to show, so convert reads the dialog opened last.
     */
    EditText latEdit, lngEdit;
    AlertDialog dialog;

    public WgsDialog(Activity activity, boolean portrait, int screenWidth) {
        this.activity = activity;
        this.portrait = portrait;
        this.screenWidth = screenWidth;
    }

    public void bindFields(EditText x, EditText zone, EditText y, Spinner hemi) {
        xField = x;
        zoneField = zone;
        yField = y;
        hemiSpinner = hemi;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        latEdit = field(R.string.lab_Lat);
        lngEdit = field(R.string.lab_Lng);
        layout.addView(latEdit);
        layout.addView(lngEdit);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.lab_WGS)
                .setView(layout)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Calculate, (d, which) -> convert())
                .show();
    }

    private EditText field(int hint) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        // The signed flag lets the user type negative values for southern latitudes and western
        // longitudes.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Takes 70% of the screen width in portrait and 40% otherwise, e.g. 756 of 1080 pixels in
        // portrait.
        edit.setWidth((int) (screenWidth * (portrait ? 0.7 : 0.4)));
        return edit;
    }

    private void convert() {
        double lat, lng;
        try {
            // A decimal comma becomes a point, so "48,5" parses as 48.5. Unparsable input returns
            // before the fields are touched.
            lat = Double.parseDouble(latEdit.getText().toString().trim().replace(',', '.'));
            lng = Double.parseDouble(lngEdit.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return;
        }
        // The setting is read at each conversion, so the current system applies without rebuilding
        // the dialog.
        int sysKrd = activity.getSharedPreferences(activity.getString(R.string.Pref_FileName), Activity.MODE_PRIVATE)
                .getInt("SysKrd", 0);
        if (sysKrd == 2) {
            UtmCoordinate utm = new UtmCoordinate(lat, lng);
            if (!utm.fromLatLon()) return;
            // UTM northing goes to X and easting to Y, both rounded to whole metres.
            fill(Math.round(utm.northing), utm.zone, Math.round(utm.easting));
            hemiSpinner.setSelection(utm.hemisphereCode);
        } else {
            // SysKrd 1 is SK-42; 0 keeps WGS-84 under the Gauss-Kruger grid
            Sk42Converter gk = new Sk42Converter(lat, lng, sysKrd == 0, 6, 0);
            // A result of 0 from recalculate ends the conversion and leaves all fields unchanged.
            if (gk.recalculate() == 0) return;
            fill(gk.northing, gk.zone, gk.easting);
        }
    }

    private void fill(long x, int zone, long y) {
        xField.setText(String.valueOf(x));
        zoneField.setText(String.valueOf(zone));
        yField.setText(String.valueOf(y));
    }
}

package geo;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import trbw.note_2b16.R;

/**
 * The sight rangefinder of the measurement dialog: from the size of an object in metres and the
 * angle it takes up in small divisions of the goniometer (circle of azimuthDivisions * 100) it
 * works out the distance by the thousandth formula, D = size * circle / (2 pi * angle), and writes
 * it into the distance field.
 */
public class GeoConverter {
    private final Context context;
    private final int screenWidth, screenHeight;
    private final EditText distanceEdit;
    private final int azimuthDivisions;

    public GeoConverter(Context context, int screenWidth, int screenHeight, EditText distanceEdit,
                        int azimuthDivisions) {
        this.context = context;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.distanceEdit = distanceEdit;
        this.azimuthDivisions = azimuthDivisions;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText sizeEdit = field(R.string.lab_SizeM);
        EditText angleEdit = field(R.string.lab_AngleMil);
        layout.addView(sizeEdit);
        layout.addView(angleEdit);
        new AlertDialog.Builder(context)
                .setTitle(R.string.lab_Rangefinder)
                .setView(layout)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Calculate, (d, which) -> calculate(sizeEdit, angleEdit))
                .show();
    }

    private EditText field(int hint) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setWidth((int) (screenWidth * (screenWidth < screenHeight ? 0.7 : 0.4)));
        return edit;
    }

    private void calculate(EditText sizeEdit, EditText angleEdit) {
        double size, angle;
        try {
            size = Double.parseDouble(sizeEdit.getText().toString().trim().replace(',', '.'));
            angle = Double.parseDouble(angleEdit.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            size = angle = 0;
        }
        long distance = size > 0 && angle > 0
                ? Math.round(size * azimuthDivisions * 100 / (2 * Math.PI * angle)) : 0;
        // the distance field takes five digits
        if (distance <= 0 || distance > 99999) {
            Toast.makeText(context, R.string.SelectPositivNum, Toast.LENGTH_SHORT).show();
            return;
        }
        distanceEdit.setText(String.valueOf(distance));
    }
}

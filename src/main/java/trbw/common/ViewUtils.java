package trbw.common;

import android.graphics.Color;
import android.widget.EditText;

/**
 * Small helpers for the input forms.
 */
public class ViewUtils {

    /** Marks a missing or wrong field in red and brings the theme background back after a while. */
    public static void highlight(EditText field, int restoreBg) {
        field.setBackgroundColor(Color.argb(120, 255, 80, 80));
        field.requestFocus();
        field.postDelayed(() -> field.setBackgroundColor(restoreBg), 1500);
    }
}

package geo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import trbw.note_2b16.R;

@RunWith(RobolectricTestRunner.class)
public class GeoConverterTest {

    private static String measure(EditText distance, String size, String angle) {
        GeoConverter sight = new GeoConverter(distance.getContext(), 1080, 1920, distance, 60);
        sight.show();
        sight.sizeEdit.setText(size);
        sight.angleEdit.setText(angle);
        sight.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return distance.getText().toString();
    }

    @Test
    public void distanceFromSizeAndAngle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText distance = new EditText(activity);
        // 10 m seen under 0-10 on a circle of 60-00: 10 * 6000 / (2 pi * 10) = 955 m
        assertEquals("955", measure(distance, "10", "10"));

        assertEquals("955", measure(distance, "10", "0"));
        assertEquals(activity.getString(R.string.SelectPositivNum), ShadowToast.getTextOfLatestToast());
    }
}

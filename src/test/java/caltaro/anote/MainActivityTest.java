/*
 * These Robolectric tests cover MainActivity's start screen and the static fields it fills on
 * launch. StartFromMain.main opens the screen, and its flag decides whether the messaging app is
 * present, going by the tests that pass true and false. The tests read the static fields directly:
 * the list of screen buttons, sizes, the save directory, the binding flags and the subscriber
 * lists.
 */
package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithOneEntryPerScreen() {
        MainActivity main = StartFromMain.main(true);
        ViewGroup content = main.findViewById(android.R.id.content);
        // The content's first child is a ScrollView, whose only child holds one Button per SCREENS
        // entry in LABELS order.
        ViewGroup list = (ViewGroup) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        assertEquals(MainActivity.SCREENS.length, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(main.getString(MainActivity.LABELS[i]), ((Button) list.getChildAt(i)).getText().toString());
        }
        assertEquals(MainActivity.buttonHeight, MainActivity.buttonSize);
        assertEquals(main.getExternalFilesDir(null).getAbsolutePath(), MainActivity.saveDir);
    }

    @Test
    public void bindsTheMessagingAppAndReadsTheSubscribers() {
        // Subscribers are stored as a count plus indexed SubPhone/SubName keys. commit() writes
        // them before the activity starts and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("FireNotePrefs", 0).edit()
                .putInt("Subscribers", 2).putString("SubPhone0", "+7900").putString("SubName0", "ОП-1")
                .putString("SubPhone1", "+7901").putString("SubName1", "КНП").commit();
        StartFromMain.main(true);
        assertTrue(MainActivity.serviceBound && MainActivity.linkEnabled);
        // The lists keep the stored index order, phones and names at matching positions.
        assertEquals(Arrays.asList("+7900", "+7901"), MainActivity.subscriberPhones);
        assertEquals(Arrays.asList("ОП-1", "КНП"), MainActivity.subscriberNames);
    }

    @Test
    public void withoutTheMessagingAppNothingIsLinked() {
        StartFromMain.main(false);
        assertFalse(MainActivity.serviceBound || MainActivity.linkEnabled);
        // Without the app, no service object is kept either.
        assertNull(MainActivity.linkService);
    }
}

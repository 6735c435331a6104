package caltaro.anote;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithOneEntryPerScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        ViewGroup list = (ViewGroup) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        assertEquals(MainActivity.SCREENS.length, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(main.getString(MainActivity.LABELS[i]), ((Button) list.getChildAt(i)).getText().toString());
        }
        assertEquals(MainActivity.buttonHeight, MainActivity.buttonSize);
        assertEquals(main.getExternalFilesDir(null).getAbsolutePath(), MainActivity.saveDir);
    }
}

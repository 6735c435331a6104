package caltaro.anote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.example.messenger.LinkHostStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sending a result to a subscriber through the messaging app's link service. */
@RunWith(RobolectricTestRunner.class)
public class TrgFireSendTest {
    private final File sent = new File(RuntimeEnvironment.getApplication().getFilesDir(), LinkHostStandIn.FILE);

    @Before
    public void twoSubscribers() {
        TrgFire.prefs().edit().putInt("Subscribers", 2).putString("SubPhone0", "+70001").putString("SubName0", "Первый")
                .putString("SubPhone1", "+70002").putString("SubName1", "Второй").commit();
    }

    @Test
    public void pickingTheSecondSubscriberSendsTheResultThere() throws Exception {
        MainTrgFire screen = TrgFire.open("3");
        TrgFire.fire(screen, "6186692", "414462", "180");
        assertEquals(View.VISIBLE, screen.sendSpinner.getVisibility());
        // The three entries are a first entry that sends nothing plus one per subscriber. A
        // subscriber entry reads as phone and name joined by two spaces.
        assertEquals(3, screen.sendSpinner.getCount());
        assertEquals("+70002  Второй", screen.sendSpinner.getItemAtPosition(2));

        screen.sendSpinner.setSelection(2);
        StartFromMain.settle();
        String text = "Цель №-  ОП_1 " + screen.ammoSpinner.getSelectedItem() + ",  "
                + screen.fuzeSpinner.getSelectedItem() + "\n" + screen.statusLabel.getText();
        // the stand-in writes one line per message, its line breaks as \n
        assertEquals("+70002\t" + text.replace("\n", "\\n") + "\n",
                new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8));
        // After the send, the spinner is back at position 0.
        assertEquals(0, screen.sendSpinner.getSelectedItemPosition());
        // another target picked: the result no longer matches and is not offered
        screen.trgSpinner.setSelection(2);
        StartFromMain.settle();
        assertEquals(View.GONE, screen.sendSpinner.getVisibility());
    }

    @Test
    public void withoutALinkTheSpinnerStaysHiddenAndNothingIsSent() {
        MainTrgFire screen = TrgFire.open("3", false);
        TrgFire.fire(screen, "6186692", "414462", "180");
        assertEquals(View.GONE, screen.sendSpinner.getVisibility());
        // sendResult is called directly, past the hidden spinner, so the missing file shows that
        // nothing was written without a link.
        screen.sendResult("+70002");
        assertFalse(sent.exists());
    }

    @Test
    public void withoutAResultNothingIsSent() {
        MainTrgFire screen = TrgFire.open("3");
        assertEquals(View.GONE, screen.sendSpinner.getVisibility());
        screen.sendResult("+70002");
        assertFalse(sent.exists());
    }
}

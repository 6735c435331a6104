package caltaro.anote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.robolectric.Robolectric;

import ForRoomDB.AppRoomDB;

/** Opens a screen the way a user does: MainActivity, then the screen's entry. */
public class StartFromMain {

    public static <T extends Activity> T open(Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int entry = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
        main.getWindow().getDecorView().findViewWithTag(entry).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        T shown = Robolectric.buildActivity(screen, next).setup().get();
        settle();
        return shown;
    }

    /** Runs the posted and delayed work of the main looper and lets background tasks finish. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                AppRoomDB.databaseExecutor.submit(() -> { }).get();
                Thread.sleep(15);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}

package caltaro.anote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.example.messenger.LinkHostStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ForRoomDB.AppRoomDB;
import trbw.note_2b16.R;

/** Opens a screen the way a user does: MainActivity, then the screen's entry. */
public class StartFromMain {
    /** the screen opened last, to close it as the user does */
    static ActivityController<? extends Activity> shown;

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, true);
    }

    /** As open(screen); with linked false the messaging app is not installed. */
    public static <T extends Activity> T open(Class<T> screen, boolean linked) {
        MainActivity main = main(linked);
        int entry = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
        main.getWindow().getDecorView().findViewWithTag(entry).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        shown = controller;
        settle();
        return controller.get();
    }

    /**
     * Starts MainActivity as in a fresh process (no link yet). With linked, the system binds the
     * link service the resources name to the messaging app's stand-in; without, it finds none.
     */
    public static MainActivity main(boolean linked) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName link = new ComponentName(app.getString(R.string.link_service_package),
                app.getString(R.string.link_service_class));
        if (linked) shadowOf(app).setComponentNameAndServiceForBindService(link, new LinkHostStandIn(app));
        else shadowOf(app).declareComponentUnbindable(link);
        MainActivity.linkService = null;
        MainActivity.linkEnabled = MainActivity.serviceBound = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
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

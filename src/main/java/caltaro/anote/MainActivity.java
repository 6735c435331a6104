/*
 * Start screen: a scrolling column of buttons, one for each entry of SCREENS, and each button
 * opens its screen through the index in its tag. On creation it fills the public statics that the
 * other screens read: theme, display and button metrics, the storage folder and the subscriber
 * list from preferences. It also binds the link service named by two string resources. The
 * connection callbacks set linkService and both flags, and onDestroy unbinds and clears them.
 */
package caltaro.anote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import trbw.common.Activity_FireLoggs;
import trbw.note_2b16.R;

/**
 * Start screen: one entry per screen. It sets the static values the other screens read.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    public static int themeMode;            // PrefColor: 0 = tinted, 1 = transparent
    public static int buttonHeight;         // standard button height, px
    public static int buttonSize;           // square button side, px
    public static float textSize;           // button text size, sp
    /**
     * True for large and extra-large layouts; it selects 64 dp buttons and 20 sp text instead of
     * 48 and 16.
     */
    public static boolean isLargeScreen;
    public static int screenWidth, screenHeight;
    public static String saveDir;           // exported files
    public static String dataFolder;        // app data root
    public static String appFolderPath;     // the same folder as dataFolder
    public static boolean linkEnabled;      // a link service is there to send results
    /**
     * Set and cleared together with linkEnabled by the connection callbacks.
     */
    public static boolean serviceBound;
    public static LinkService linkService;
    /**
     * Parallel lists: entry i of each comes from the preferences SubPhone i and SubName i, and
     * both are refilled on each onCreate.
     */
    public static List<String> subscriberPhones = new ArrayList<>();
    public static List<String> subscriberNames = new ArrayList<>();

    /**
     * Must keep the same length and order as LABELS, because a button's tag indexes both arrays.
     */
    static final Class<?>[] SCREENS = {Fireposition.class, MainTrgFire.class, GrpActivity.class, Activity_FireLoggs.class};
    static final int[] LABELS = {R.string.lab_FP, R.string.lab_trg5, R.string.lab_trg6, R.string.lab_FireLogg};

    /** The messaging app's link service, bound while this screen lives. */
    private final ServiceConnection linkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            linkService = (LinkService) service;
            linkEnabled = serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            linkService = null;
            linkEnabled = serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.Pref_FileName), MODE_PRIVATE);
        themeMode = prefs.getInt(getString(R.string.PrefColor), 0);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        isLargeScreen = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Example: with density 2.0, a large screen gets 64 * 2.0 = 128 px and any other screen
        // gets 48 * 2.0 = 96 px.
        buttonHeight = (int) ((isLargeScreen ? 64 : 48) * dm.density);
        buttonSize = buttonHeight;
        textSize = isLargeScreen ? 20 : 16;
        // Falls back to internal storage when external storage is unavailable, so the folder
        // statics still get a path.
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        saveDir = dataFolder = appFolderPath = dir.getAbsolutePath();
        // subscribers to send results to: Subscribers entries SubPhone%d / SubName%d
        subscriberPhones.clear();
        // Clearing first keeps a repeated onCreate from appending the same subscribers twice.
        subscriberNames.clear();
        // A missing count means no subscribers; a missing phone or name becomes an empty string.
        for (int i = 0; i < prefs.getInt("Subscribers", 0); i++) {
            subscriberPhones.add(prefs.getString(String.format("SubPhone%d", i), ""));
            subscriberNames.add(prefs.getString(String.format("SubName%d", i), ""));
        }
        // The component comes from resources, and BIND_AUTO_CREATE starts the service if needed;
        // the flags turn true only once onServiceConnected runs.
        bindService(new Intent().setComponent(new ComponentName(getString(R.string.link_service_package),
                getString(R.string.link_service_class))), linkConnection, Context.BIND_AUTO_CREATE);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < SCREENS.length; i++) {
            Button b = new Button(this);
            b.setText(LABELS[i]);
            // The index stored in the tag is how onClick picks the screen.
            b.setTag(i);
            b.setOnClickListener(this);
            list.addView(b, LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    @Override
    protected void onDestroy() {
        unbindService(linkConnection);
        linkConnection.onServiceDisconnected(null);     // unbinding itself reports no disconnection
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The tag was boxed from the int given to setTag, so the Integer cast holds for these
        // buttons.
        startActivity(new Intent(this, SCREENS[(Integer) v.getTag()]));
    }
}

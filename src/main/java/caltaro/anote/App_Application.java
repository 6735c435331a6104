package caltaro.anote;

import android.app.Application;

/**
 * The application: holds the Room database of focus points.
 */
public class App_Application extends Application {
}

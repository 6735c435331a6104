/*
 * Keeps the application instance so that getDatabase can build the focus_points database lazily,
 * once, under the class lock.
 */
package caltaro.anote;

import android.app.Application;

import androidx.room.Room;

import ForRoomDB.AppRoomDB;

/**
 * The application: holds the Room database of focus points.
 */
public class App_Application extends Application {
    private static App_Application instance;
    private static AppRoomDB database;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        database = null;
    }

    public static synchronized AppRoomDB getDatabase() {
        if (database == null) {
            // Relies on onCreate having set instance first; a call made before that passes a null
            // context.
            database = Room.databaseBuilder(instance, AppRoomDB.class, "focus_points").build();
        }
        return database;
    }
}

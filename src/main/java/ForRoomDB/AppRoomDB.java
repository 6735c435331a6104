/*
 * Room database of FocusPoint rows at schema version 1, not exported; writes go through one shared
 * single-thread executor, so they run one at a time.
 */
package ForRoomDB;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import focus.FocusPoint;

@Database(entities = {FocusPoint.class}, version = 1, exportSchema = false)
public abstract class AppRoomDB extends RoomDatabase {
    /** runs the writes off the main thread */
    public static final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();

    public abstract FocusPointDao focusPointDao();
}

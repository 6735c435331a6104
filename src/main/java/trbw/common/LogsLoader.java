package trbw.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The log of fires: one record per writeLog, kept in the app's SQLite database "fire_logs".
 * A record has a title (target number and fire position), the date (yyyy.MM.dd) and time (HH:mm)
 * of the write, the results as its place text, the projectile as its note and the fuze as its
 * message.
 */
public class LogsLoader extends SQLiteOpenHelper {

    public LogsLoader(Context context) {
        super(context, "fire_logs", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE logs (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, date TEXT,"
                + " time TEXT, place TEXT, note TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** comment and extra (later corrections or the table text) make the record's results */
    public void writeLog(String comment, String numberHeader, String ammo, String fuze, String extra) {
        Date now = new Date();
        ContentValues row = new ContentValues();
        row.put("title", numberHeader);
        row.put("date", new SimpleDateFormat("yyyy.MM.dd").format(now));
        row.put("time", new SimpleDateFormat("HH:mm").format(now));
        row.put("place", extra == null || extra.isEmpty() ? comment : comment + "\n" + extra);
        row.put("note", ammo);
        row.put("message", fuze);
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert("logs", null, row);
        }
    }

    /** Fills the lists in place with every record, the newest first. */
    public void load(ArrayList<Integer> ids, ArrayList<String> titles, ArrayList<String> dates,
                     ArrayList<String> times, ArrayList<String> places, ArrayList<String> notes,
                     ArrayList<String> messages) {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor c = db.query("logs", null, null, null, null, null, "id DESC")) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
                titles.add(c.getString(1));
                dates.add(c.getString(2));
                times.add(c.getString(3));
                places.add(c.getString(4));
                notes.add(c.getString(5));
                messages.add(c.getString(6));
            }
        }
    }
}

/*
 * Shows a searchable list of log records and can export them to a text file. onCreate builds seven
 * empty parallel lists, hands them to a LogsAdapter, then starts a background load that fills
 * those same lists and afterwards resets the adapter's filter and refreshes the view. Query text
 * changes and submits go through runSearch, which filters the adapter under a lock. The save
 * button starts a task that writes the adapter's records to a timestamped file in
 * MainActivity.saveDir and reports the path in a toast.
 */
package trbw.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import decoration.ItemSpacing;

import caltaro.anote.MainActivity;

import trbw.note_2b16.R;

public class Activity_FireLoggs extends Activity  implements SearchView.OnQueryTextListener, View.OnClickListener {
    ConstraintLayout rootLayout;
    ImageButton saveButton;
    /**
     * Parallel lists where index i of each list holds one field of the same log record; the
     * adapter and the loader receive these exact instances, so they must stay the same length.
     */
    ArrayList<Integer> ids;
    ArrayList<String> titles;
    ArrayList<String> dates;
    ArrayList<String> times;
    ArrayList<String> places;
    ArrayList<String> notes;
    ArrayList<String> messages;
    RecyclerView logsView;
    LogsAdapter adapter;
    SearchView searchView;
    /**
     * Created lazily on the first search and used to keep adapter.filter calls from overlapping.
     */
    Lock searchLock;

    //== ПОИСК ==
    private void runSearch(String findWord) {
        try {
            if (searchLock == null) searchLock = new ReentrantLock();
            // tryLock does not wait, so if another search holds the lock this query is skipped
            // rather than queued.
            if (searchLock.tryLock()) {
                if (adapter != null) adapter.filter(findWord);
            }
            else return;
        }finally {
            searchLock.unlock();
        } // Отпустим проверку, через lock
    }

    private void applyTheme() {
        // Mode 0 gives a semi-transparent yellowish tint and mode 1 a transparent background; any
        // other value leaves the layout's own background.
        switch(MainActivity.themeMode){
            case 0:
                rootLayout.setBackgroundColor(Color.argb(120,180,180,120));
                break;
            case 1:
                rootLayout.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the save button is handled here; the export runs on the thread pool so that file
        // writing stays off the UI thread.
        if (v.getId() == R.id.oz_LoggsSave) {
            new SaveLogsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fire_loggs);
        setTitle(getString(R.string.lab_FireLogg));


        rootLayout = findViewById(R.id.oz_LoggML);

        saveButton = findViewById(R.id.oz_LoggsSave);
        // The button is made square, sized from the shared MainActivity.buttonSize.
        saveButton.getLayoutParams().height = MainActivity.buttonSize;
        saveButton.getLayoutParams().width = MainActivity.buttonSize;
        saveButton.setOnClickListener(this);

        //== ПОЛЕ_ПОИСКА ==
        searchView = findViewById(R.id.oz_SearchV);
        searchView.setVisibility(View.VISIBLE);
        searchView.setQueryHint("2020.12.31 23:59");


        searchView.setOnQueryTextListener(this);
        searchView.setPadding(10, 0, 10, 0);
        // SearchView offers no direct getter for its inner text field, so the framework id is
        // looked up by name to style its hint, text, font and background.
        int search_edit_id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView_search = searchView.findViewById(search_edit_id);
        textView_search.setHintTextColor(Color.GRAY);
        textView_search.setTextColor(Color.BLUE);
        textView_search.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Medium.ttf"));
        textView_search.setBackgroundColor(Color.argb(120, 230, 230, 230));


        // The search plate is the strip behind the text field; clearing it leaves only the grey
        // text background set above.
        int search_plate_id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(search_plate_id);
        searchPlateView.setBackgroundColor(Color.TRANSPARENT);


        applyTheme();

        ids = new ArrayList<>();
        titles = new ArrayList<>();
        dates = new ArrayList<>();
        times = new ArrayList<>();
        places = new ArrayList<>();
        notes = new ArrayList<>();
        messages = new ArrayList<>();

        int numberOfColumns = 1;
        logsView = findViewById(R.id.oz_RV);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, numberOfColumns);
        logsView.setLayoutManager(mLayoutManager);
        // The adapter is built over the still-empty lists before loading starts, so it sees the
        // loaded records through the same list objects.
        adapter = new LogsAdapter(this, ids, titles, dates, times, places, notes, messages);
        logsView.setAdapter(adapter);

        logsView.addItemDecoration(new ItemSpacing(6, 6, 6, 0));

        // Загрузить журнал в фоне
        new LoadLogsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private class LoadLogsTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // LogsLoader appends into the activity's lists off the UI thread; any exception is
                // only printed and the task still returns 0, so onPostExecute refreshes the list
                // in every case.
                final LogsLoader logsLoader = new LogsLoader(Activity_FireLoggs
                        .this);
                logsLoader.load(ids, titles, dates, times, places, notes, messages);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        protected void onPostExecute(final Integer success) {
            try {
                if (adapter != null) {
                    // Filtering with an empty string resets the adapter to show all loaded records
                    // before the view is told the data changed.
                    adapter.filter("");
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.e("Err",e.toString());
            }
        }
    }

    private class SaveLogsTask extends AsyncTask<Void, Integer, String> {

        String statusText = "";
        /**
         * Stays null when the task returns early because the adapter is missing or empty, and that
         * suppresses the toast.
         */
        String savedPath;

        ProgressDialog progressDialog;

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Activity_FireLoggs.this);
            progressDialog.setTitle(Activity_FireLoggs.this.getResources().getString(R.string.SaveData));
            progressDialog.setMessage("");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // A non-cancelable, indeterminate spinner stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            statusText = "";
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                if (adapter == null)
                    return "";
                if (adapter.ids == null)
                    return "";
                if (adapter.ids.isEmpty())
                    return "";

                // The time part uses dots instead of colons, so hour 14, minute 30, second 5
                // becomes 14.30.05 in the file name.
                String mydate = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss")
                        .format(new Date(System
                                .currentTimeMillis()));
                savedPath = MainActivity.saveDir + File.separator
                        + Activity_FireLoggs.this.getResources().getString(R.string.lab_FireLogg)
                        + " " + mydate + ".txt";

                File newFile = new File(savedPath);
                // Создаем файл
                newFile.createNewFile();
                // createNewFile returns false when the file already exists, so this check aborts
                // only when the file is absent after the attempt.
                if (!newFile.exists()) {
                    return "";
                }
                // Меняем права на этот файл
                newFile.setWritable(true);
                FileWriter fstream = new FileWriter(newFile.getAbsoluteFile());
                BufferedWriter fbw = new BufferedWriter(fstream);

                // Заголовок и записи журнала
                String savedText = "# " + Activity_FireLoggs.this.getResources().getString(R.string.app_name)
                        + System.getProperty("line.separator");
                // Reads the adapter's lists up to the size of ids, which requires all seven lists
                // to hold at least that many entries.
                for (int i = 0; i < adapter.ids.size(); i++) {
                    savedText = savedText + adapter.titles.get(i) + System.getProperty("line.separator");
                    savedText = savedText + adapter.times.get(i) + " " + adapter.notes.get(i) + ", "
                            + adapter.messages.get(i) + System.getProperty("line.separator");
                    savedText = savedText + adapter.dates.get(i) + System.getProperty("line.separator");
                    savedText = savedText + adapter.places.get(i) + System.getProperty("line.separator");
                    savedText = savedText + System.getProperty("line.separator");
                    savedText = savedText + System.getProperty("line.separator");
                }

                fbw.write(savedText.toCharArray());
                fbw.close();

            } catch (Exception e) {
                Log.e("ExportPointsToXml", e.toString());
                savedPath = null;
                return "";
            }
            return "";

        }

        protected void onPostExecute(final String result) {
            progressDialog.dismiss();
            // A failed write clears savedPath, so the toast shows only for a file that was written.
            if (savedPath != null)
                Toast.makeText(Activity_FireLoggs.this,
                        Activity_FireLoggs.this.getResources().getString(R.string.Saved) + " "
                                + savedPath, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Trimmed text of one or two characters counts as too short and shows the full list, and
        // empty text does the same; only an untrimmed length over two runs a real search. For "ab"
        // only the first branch runs, and for "2020" only the third.
        if (newText != null && newText.trim().length() <= 2 && newText.trim().length() > 0) { // Для поиска пока мало
            Log.e("SearchText ", newText + "  Для поиска пока мало");
            runSearch("");
        }
        if (newText != null && newText.isEmpty()) {  // При сбросе поиска
            Log.e("SearchText", "Сброс поиска");
            runSearch("");
        }
        if (newText != null && newText.length() > 2) {
            Log.e("SearchText", newText + "  Выдать рез-ты поиска");
            runSearch(newText);
        }
        // Returning false leaves the SearchView free to apply its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting searches with the query exactly as typed, with no minimum length.
        Log.e("Выдать поиск для", query);
        runSearch(query);
        return false;
    }
}

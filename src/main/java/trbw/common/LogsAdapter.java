/*
 * Keeps the caller's seven parallel record lists as the full set, and each filter call copies the
 * matching rows into the public lists, which are the only ones the RecyclerView counts and binds.
 * Until filter is first called the public lists are empty, so no rows show. onCreateViewHolder
 * inflates logs_item, Holder looks up its two text views once, and onBindViewHolder writes the
 * title and a two-line summary into them.
 */
package trbw.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.res.ResourceIds;
import trbw.note_2b16.R;

/**
 * Shows the logged fires. The caller's seven lists are the source; the public lists hold the
 * rows that the last filter lets through, in the same order.
 */
public class LogsAdapter extends RecyclerView.Adapter<LogsAdapter.Holder> {
    public ArrayList<Integer> ids = new ArrayList<>();
    public ArrayList<String> titles = new ArrayList<>(), dates = new ArrayList<>(), times = new ArrayList<>(),
            places = new ArrayList<>(), notes = new ArrayList<>(), messages = new ArrayList<>();
    private final Context context;
    private final ArrayList<Integer> allIds;
    private final ArrayList<String> allTitles, allDates, allTimes, allPlaces, allNotes, allMessages;

    /**
     * The lists are kept by reference, not copied, so filter reads whatever the caller has put in
     * them by then; all seven must be at least as long as ids, since filter indexes each with the
     * same i.
     */
    public LogsAdapter(Context context, ArrayList<Integer> ids, ArrayList<String> titles, ArrayList<String> dates,
                       ArrayList<String> times, ArrayList<String> places, ArrayList<String> notes,
                       ArrayList<String> messages) {
        this.context = context;
        allIds = ids;
        allTitles = titles;
        allDates = dates;
        allTimes = times;
        allPlaces = places;
        allNotes = notes;
        allMessages = messages;
    }

    /** Empty text shows every record; otherwise the records one of whose texts contains it. */
    public void filter(String text) {
        // Clearing first makes each call rebuild the visible rows from the full set instead of
        // narrowing the previous result.
        ids.clear(); titles.clear(); dates.clear(); times.clear(); places.clear(); notes.clear(); messages.clear();
        for (int i = 0; i < allIds.size(); i++) {
            // All texts of a record are joined so one contains test covers them; contains is
            // case-sensitive, so "op" does not match a title "OP 1".
            String all = allTitles.get(i) + "\n" + allDates.get(i) + " " + allTimes.get(i) + "\n" + allPlaces.get(i)
                    + "\n" + allNotes.get(i) + "\n" + allMessages.get(i);
            if (text.isEmpty() || all.contains(text)) {
                ids.add(allIds.get(i));
                titles.add(allTitles.get(i));
                dates.add(allDates.get(i));
                times.add(allTimes.get(i));
                places.add(allPlaces.get(i));
                notes.add(allNotes.get(i));
                messages.add(allMessages.get(i));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.logs_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        holder.title.setText(titles.get(i));
        holder.text.setText(dates.get(i) + " " + times.get(i) + "  " + notes.get(i) + ", " + messages.get(i)
                + "\n" + places.get(i));
    }

    @Override
    public int getItemCount() {
        return ids.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title, text;

        Holder(View view) {
            super(view);
            title = view.findViewById(ResourceIds.logsAdapterGrTitle);
            text = view.findViewById(R.id.logs_item_text);
        }
    }
}

package trbw.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import trbw.note_2b16.R;

/**
 * Rows of firing corrections: row i shows line i of each list (the fourth list may be null).
 * The caller's lists are read as they are now; at most limit rows are shown when limit is above 0.
 */
public class CorrectionListAdapter extends BaseAdapter {
    /** shows the first line of each row in blue */
    public boolean highlight;
    private final Context context;
    private final ArrayList<String> first, second, third, fourth;
    private final int limit;

    public CorrectionListAdapter(Context context, ArrayList<String> first, ArrayList<String> second,
                                 ArrayList<String> third, ArrayList<String> fourth, int limit) {
        this.context = context;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.limit = limit;
    }

    @Override
    public int getCount() {
        return limit > 0 ? Math.min(limit, first.size()) : first.size();
    }

    @Override
    public Object getItem(int i) {
        return first.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.corr_item, parent, false);
        TextView title = view.findViewById(R.id.corr_first);
        title.setText(first.get(i));
        title.setTextColor(highlight ? Color.BLUE : Color.BLACK);
        ((TextView) view.findViewById(R.id.corr_second)).setText(i < second.size() ? second.get(i) : "");
        ((TextView) view.findViewById(R.id.corr_third)).setText(i < third.size() ? third.get(i) : "");
        TextView last = view.findViewById(R.id.corr_fourth);
        last.setText(fourth != null && i < fourth.size() ? fourth.get(i) : "");
        last.setVisibility(fourth == null ? View.GONE : View.VISIBLE);
        return view;
    }
}

package geo.convert;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import focus.FocusPoint;

/**
 * Rows of the focus points list: the name, then the coordinates in the form of the coordinate
 * system (X, Y with its zone; N, E and zone for UTM). It shows the caller's list as it is now.
 */
public class FocusPointAdapter extends BaseAdapter {
    private final Context context;
    private final int sysKrd;
    private final int colorTheme;
    private final List<FocusPoint> points;

    public FocusPointAdapter(Context context, int sysKrd, int colorTheme, List<FocusPoint> points) {
        this.context = context;
        this.sysKrd = sysKrd;
        this.colorTheme = colorTheme;
        this.points = points;
    }

    @Override
    public int getCount() {
        return points.size();
    }

    @Override
    public Object getItem(int i) {
        return points.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        FocusPoint p = points.get(i);
        TextView name = view.findViewById(android.R.id.text1), coords = view.findViewById(android.R.id.text2);
        String zone = p.nz > 0 ? String.valueOf(p.nz) : "";
        name.setText(p.name);
        coords.setText(sysKrd == 2 ? "N: " + p.x + "  E: " + p.y + "  " + zone
                : "X: " + p.x + "  Y: " + zone + " " + p.y);
        if (colorTheme == 0 || colorTheme == 1) {
            name.setTextColor(Color.BLACK);
            coords.setTextColor(Color.DKGRAY);
        }
        return view;
    }
}

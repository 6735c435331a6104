/*
 * Shows one list row per fire point, built from parallel lists that are all read at the same row
 * position. getCount is based on xCoords, and getView fills a recycled ViewHolder with the name,
 * the ON line, the coordinates, the gun and front line, and the TZ and OtklV line. Each checkbox
 * carries its row position in its tag, so onClick can record the tick in checkedStates.
 * checkedStates is kept separately from the views because Android reuses row views for other
 * positions. resetChecks sets every entry back to zero.
 */
package caltaro.anote;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import trbw.note_2b16.R;

/**
 * The adapter is also the click listener, so one instance handles the checkbox of every row and
 * finds the row from the checkbox tag.
 */
public class FpListAdapter extends BaseAdapter implements View.OnClickListener {
    LayoutInflater inflater;
    ViewHolder holder = null;
    Context context;
    /**
     * These lists are parallel and indexed by row position, and getView reads each of them at that
     * position. Every list must therefore have at least as many entries as xCoords.
     */
    ArrayList<String> names;
    ArrayList<String> xCoords;
    ArrayList<String> zones;
    ArrayList<String> yCoords;
    /**
     * A value of 0 prints "N" and any other value prints "S". It is only read when sysKrd is 2.
     */
    ArrayList<Integer> hemispheres;
    ArrayList<String> altitudes;
    ArrayList<String> onValues;
    ArrayList<String> gunCounts;
    ArrayList<String> fronts;
    ArrayList<String> tzValues;
    ArrayList<String> otklValues;
    ArrayList<String> extras;
    /**
     * A value of 0 gives a plain ON line plus the gun count and front line. Any other value may
     * add a focus point from otnValues and blanks the gun line.
     */
    ArrayList<Integer> artModes;
    ArrayList<Integer> otnValues;
    /**
     * Sets the size of checkedStates, so onClick can only store rows below this position.
     */
    int maxPoints;
    /**
     * Both 0 and 1 set black text in getView. Any other value leaves the colours from the layout.
     */
    int colorMode;
    /**
     * A value below 2 prints X/Y with the zone, and 2 prints N/E with the zone and a hemisphere
     * letter. For other values coordView is not set, so a reused row keeps its previous text.
     */
    int sysKrd;
    /**
     * Holds one entry per row, 1 for checked and 0 for unchecked, so the state survives view
     * recycling.
     */
    ArrayList<Integer> checkedStates;

    public FpListAdapter(Context context, ArrayList<String> names, ArrayList<String> xCoords, ArrayList<String> zones, ArrayList<String> yCoords, ArrayList<Integer> hemispheres,
                         ArrayList<String> altitudes, ArrayList<String> onValues, ArrayList<String> gunCounts, ArrayList<String> fronts,
                         ArrayList<String> tzValues, ArrayList<String> otklValues, ArrayList<String> extras, ArrayList<Integer> artModes,
                         ArrayList<Integer> otnValues, int colorMode, int maxPoints, int sysKrd) {
        this.context = context;
        this.names = names;
        this.xCoords = xCoords;
        this.zones = zones;
        this.yCoords = yCoords;
        this.hemispheres = hemispheres;
        this.altitudes = altitudes;
        this.onValues = onValues;
        this.gunCounts = gunCounts;
        this.fronts = fronts;
        this.tzValues = tzValues;
        this.otklValues = otklValues;
        this.extras = extras;
        this.artModes = artModes;
        this.otnValues = otnValues;
        this.colorMode = colorMode;
        this.maxPoints = maxPoints;
        this.sysKrd = sysKrd;
        // The list is created here rather than passed in, then filled with maxPoints zeros so that
        // get and set by position work from the first getView call.
        checkedStates = new ArrayList<>();
        resetList(maxPoints,checkedStates);
    }

    /**
     * Initialize list with all zeros.
     * @param size number of entries
     * @param list list to clear and repopulate
     */
    void resetList(int size, ArrayList<Integer> list){
        // Clearing first means repeated calls keep exactly size entries instead of growing the
        // list.
        list.clear();
        for (int i=0; i<size; i++) list.add(0);
    }

    /**
     * Clears all selections back to 0 and keeps the size at maxPoints.
     */
    public void resetChecks(){
        resetList(maxPoints,checkedStates);
    }

    /**
     * Return the number of items in the list.
     */
    @Override
    public int getCount() {
        // Only xCoords decides the row count, so the other lists must not be shorter.
        return xCoords.size();
    }

    /**
     * Unused — returns null.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    /**
     * Unused — returns 0.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Build or reuse list-item view for each fire point.
     * Displays name, ON designator, coordinates with altitude, gun count and front, tz/otklv.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String hemisphere;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.fp_item,parent,false);
            holder.nameView = (TextView) convertView.findViewById(R.id.fp_Name);
            holder.onView = (TextView) convertView.findViewById(R.id.fp_itemON);
            holder.coordView = (TextView) convertView.findViewById(R.id.fp_Krd);
            holder.gunsView = (TextView) convertView.findViewById(R.id.fp_Guns);
            holder.tzView = (TextView) convertView.findViewById(R.id.fp_itemTZ);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.fp_chBox);
            // A newly inflated row gets its position tag here. A reused row has its tag
            // overwritten in the else branch, because its old position no longer applies.
            holder.checkBox.setTag(position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            ((ViewHolder) convertView.getTag()).checkBox.setTag(position);
        }
        // The listener is set again on every bind, but it is always this adapter.
        holder.checkBox.setOnClickListener(this);
        // A reused view shows the check state stored for the row it now holds.
        holder.checkBox.setChecked(checkedStates.get(position) == 1);
        switch (colorMode){
            case 0:
            case 1:
                holder.nameView.setTextColor(Color.BLACK);
                holder.coordView.setTextColor(Color.BLACK);
                holder.onView.setTextColor(Color.BLACK);
                holder.gunsView.setTextColor(Color.BLACK);
                holder.tzView.setTextColor(Color.BLACK);
                break;
        }
        holder.nameView.setText(names.get(position));
        if (artModes.get(position) == 0){
            // The ON value is printed in hundreds form; for example onValues "12" becomes the ON
            // label, then ": 12-00".
            holder.onView.setText(context.getResources().getString(R.string.ON) + ": " + onValues.get(position) + "-00");
        } else {    // add focus point info to ON line
            // The focus point is shown only when it lies in 0..6399. It is split into hundreds and
            // remainder, so 1234 prints "12-34" and 5 prints "00-05"; values outside the range
            // fall back to the plain ON line.
            if (otnValues.get(position) >= 0 && otnValues.get(position) < 6400){
                holder.onView.setText(context.getResources().getString(R.string.ON) + ": " + onValues.get(position) + "-00   "
                        + context.getResources().getString(R.string.FocusPoint) + ": " +
                String.format("%02d-%02d", otnValues.get(position) / 100, otnValues.get(position) % 100));
            } else {
                holder.onView.setText(context.getResources().getString(R.string.ON) + ": " + onValues.get(position) + "-00");
            }
        }
        if (sysKrd < 2) {
            holder.coordView.setText("X: " + xCoords.get(position)  + "  Y: " + zones.get(position) + "  " + yCoords.get(position)
                    + "   " + context.getResources().getString(R.string.Alt) + ": " + altitudes.get(position));
        }
        if (sysKrd == 2){
            // The letter is appended straight after the zone; for example zone "37" with
            // hemisphere 0 gives "37N".
            hemisphere = hemispheres.get(position) == 0?"N":"S";
            holder.coordView.setText("N: " + xCoords.get(position)  + "  E: " + yCoords.get(position) + "  " + zones.get(position) + hemisphere
                    + "   " + context.getResources().getString(R.string.Alt) + ": " + altitudes.get(position));
        }
        // The gun count and front line is set only for rows whose artModes value is 0.
        if (artModes.get(position) == 0) {
            // The gun count and the front are joined with fixed spacing, each after its localized
            // label.
            holder.gunsView.setText(context.getResources().getString(R.string.NumCanones) + ": " + gunCounts.get(position) + "      " + context.getResources().getString(R.string.Front) + ": " +fronts.get(position));
        } else holder.gunsView.setText("");
        // An empty TZ leaves a single space, otherwise the TZ label, value and spacing are
        // printed. The OtklV part is appended only when its value is non-empty.
        holder.tzView.setText((tzValues.get(position).isEmpty()? " " : context.getResources().getString(R.string.TZar) + "  " + tzValues.get(position) + "   ")
                +"" + (otklValues.get(position).isEmpty()? "" : context.getResources().getString(R.string.OtklV) + "  " +otklValues.get(position)));
        return convertView;
    }


    /**
     * Handle checkbox clicks for multi-select mode.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The ID check limits the handler to the row checkbox.
        if (viewId == R.id.fp_chBox) {
            CheckBox cBox = (CheckBox)v;
            // This is the row position that getView stored in the tag of the checkbox.
            int position = (Integer) v.getTag();
            if (cBox.isChecked()){
                // set() throws if the position is not below maxPoints.
                checkedStates.set(position, 1);
            } else checkedStates.set(position, 0);
        }
    }

    /**
     * ViewHolder pattern for efficient list-item rendering.
     */
    static class ViewHolder {
        /**
         * Each row looks up its views once at inflation, and later binds reuse them through the
         * tag of the row view.
         */
        TextView nameView;
        TextView onView;
        TextView coordView;
        TextView gunsView;
        TextView tzView;
        CheckBox checkBox;
    }
}

/*
 * Computes firing corrections for a series of ranges from one fire point and shows one result row
 * per range. onCreate finds the views, creates the three result lists, loads the fire point and
 * meteo tables from SharedPreferences, fills the spinners and colours, and binds a
 * CorrectionListAdapter to those same lists. GRP_Calculate clears the lists, checks the spinner
 * choices and the azimuth, then runs a fresh GameTables for each range, adding a distance, a ΔD
 * and a ΔAz entry and notifying the adapter. Choosing a projectile in onItemSelected presets the
 * fuze and fire mode and shows or hides the shock checkbox.
 */
package caltaro.anote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import geo.convert.GeoConverter;

import trbw.common.CorrectionListAdapter;
import trbw.note_2b16.R;

/**
 * Group target: firing corrections over a series of ranges.
 */
public class GrpActivity extends Activity implements AdapterView.OnItemSelectedListener {
    LinearLayout mlLayout;
    TextView ringLabel;
    TextView fpLabel;
    TextView ballLabel;
    EditText startEdit;
    EditText stepEdit;
    EditText bduEdit;
    EditText mduEdit;
    Button calculateButton;
    CheckBox shockCheck;
    Spinner snarSpinner;
    Spinner vzrSpinner;
    Spinner zarSpinner;
    Spinner vidSpinner;
    ListView resultList;
    /**
     * Bounds the range loop in GRP_Calculate.
     */
    final int limit = 100;
    int startValue;             // starting range D
    int stepValue;              // range step increment
    int azimuthValue;           // target azimuth in mils
    int maxMil;                 // 60 or 64 large divisions depending on BDU preference
    int tzValue;                // TZ for selected fire point
    int colorMode;              // 0 = tinted background with blue text, 1 = transparent background with black text
    float otklValue;            // OtklV for selected fire point

    SharedPreferences prefs = null;

    String fpX;                 // X coordinate of selected fire point
    String fpNz;                // NZ zone of selected fire point
    String fpY;                 // Y coordinate of selected fire point
    String fpTz;                // TZ of selected fire point
    String fpOtklv;             // OtklV of selected fire point
    String msrPpp;              // MSR_PPP preference value
    String msrTtt;              // MSR_TTT preference value

    /**
     * These hold the numeric coordinates parsed by GeoConverter. They stay 0 when there is no fire
     * point or parsing fails, and they are passed to every GameTables.
     */
    int fpXValue;
    int fpNzValue;
    int fpYValue;

    /**
     * The adapter shares the three lists below, so GRP_Calculate changes them in place and then
     * calls notifyDataSetChanged.
     */
    CorrectionListAdapter adapter = null;
    ArrayList<String> distances = null;     // distance column data
    ArrayList<String> deltaDs = null;       // delta distance data
    ArrayList<String> deltaAzs = null;      // delta azimuth data

    ArrayList<String> ttList = null;        // TT0..TT18 preference values
    ArrayList<String> yyList = null;        // YY0..YY18 preference values
    ArrayList<String> ssList = null;        // SS0..SS18 preference values

    String[] rangeStrings = new String[]{"02", "04", "08", "12", "16", "20", "24", "30", "40", "50", "60", "80", "10", "12", "14", "18", "22", "26", "30"};
    double[] distanceTable = new double[]{0, 200, 400, 800, 1200, 1600, 2000, 2400, 3000, 4000, 5000, 6000, 8000, 10000, 12000, 14000, 18000, 22000, 26000, 30000};


    /**
     * Populate the projectile, fuze, charge, and fire mode spinners from resources.
     */
    private void initSpinners() {
        // Only snarSpinner gets this activity as its listener. The other spinners are only read
        // when GRP_Calculate runs, which treats position 0 of the first three as "nothing chosen".
        snarSpinner = (Spinner) findViewById(R.id.grp_Sel_Snar);
        vzrSpinner = (Spinner) findViewById(R.id.grp_Sel_Vzr);
        zarSpinner = (Spinner) findViewById(R.id.grp_Sel_Zar);
        vidSpinner = (Spinner) findViewById(R.id.grp_Sel_Vid);
        ArrayAdapter<CharSequence> adapterA = ArrayAdapter.createFromResource(this, R.array.Snarad, android.R.layout.simple_spinner_item);
        adapterA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        snarSpinner.setAdapter(adapterA);
        snarSpinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> adapterZ = ArrayAdapter.createFromResource(this, R.array.Fuze, android.R.layout.simple_spinner_item);
        adapterZ.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vzrSpinner.setAdapter(adapterZ);

        ArrayAdapter<CharSequence> adapterS = ArrayAdapter.createFromResource(this, R.array.Zarad, android.R.layout.simple_spinner_item);
        adapterS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zarSpinner.setAdapter(adapterS);

        ArrayAdapter<CharSequence> adapterV = ArrayAdapter.createFromResource(this, R.array.VidStrel, android.R.layout.simple_spinner_item);
        adapterV.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vidSpinner.setAdapter(adapterV);
    }

    /**
     * Apply the color scheme chosen in the PrefColor preference.
     */
    private void updateColors() {
        switch (colorMode) {
            case 1:         // transparent background, black text
                // Case 1 changes only the text colours, so the edit fields keep their layout
                // backgrounds.
                mlLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
                startEdit.setTextColor(Color.BLACK);
                stepEdit.setTextColor(Color.BLACK);
                bduEdit.setTextColor(Color.BLACK);
                mduEdit.setTextColor(Color.BLACK);
                break;
            case 0:
                mlLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
                startEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                stepEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                bduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                mduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                startEdit.setTextColor(Color.BLUE);
                stepEdit.setTextColor(Color.BLUE);
                bduEdit.setTextColor(Color.BLUE);
                mduEdit.setTextColor(Color.BLUE);
                break;
            default:        // other values leave the default colors
                break;
        }
    }

    /**
     * Calculate firing data for the group target.
     * Iterates through range steps and creates GameTables for each range,
     * displaying range and azimuth corrections.
     */
    public void GRP_Calculate(View view){
        // Old rows are cleared first, so a validation failure below leaves an empty list.
        distances.clear();
        deltaDs.clear();
        deltaAzs.clear();
        adapter.notifyDataSetChanged();
        Resources r = getResources();
        // Index 0 is the "no projectile" message and index 1 the "no fuze" message. Later,
        // errorCode - 1 selects the message for a GameTables failure.
        String ErrorNames[] = r.getStringArray(R.array.ErrRU);      // error descriptions array
        if (snarSpinner.getSelectedItemPosition() == 0){
            Toast.makeText(getApplicationContext(),ErrorNames[0],Toast.LENGTH_SHORT).show();
            return;
        }
        if (vzrSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(),ErrorNames[1],Toast.LENGTH_SHORT).show();
            return;
        }
        if (zarSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.SelectCharge),Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            int azimuth = 0;
            // An empty large-division field counts as 0. A filled one must be below maxMil (60 or
            // 64), or the field gets focus and the run stops.
            if (bduEdit.getText().toString().trim().length() == 0){
                azimuth = 0;
            } else {
                azimuth = Integer.parseInt(bduEdit.getText().toString().trim());
                if (azimuth >= maxMil) {
                    bduEdit.requestFocus();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.SelectAzimut), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Large and small divisions are combined into mils; for example BDU 12 and MDU 35 give
            // 1235. The small-division value is not range-checked.
            azimuth *= 100;
            if (mduEdit.getText().toString().trim().length() != 0){
                azimuth += Integer.parseInt(mduEdit.getText().toString().trim());
            }
            azimuthValue = azimuth;
            // Empty start and step fields get their defaults, 0 and 100. The default is written
            // back so the user sees the value that was used.
            if (startEdit.getText().toString().trim().length() == 0) {
                startValue = 0;
                startEdit.setText("0");
            } else {
                startValue = Integer.parseInt(startEdit.getText().toString().trim());
            }
            if (stepEdit.getText().toString().trim().length() == 0){
                stepValue = 100;
                stepEdit.setText("100");
            } else {
                stepValue = Integer.parseInt(stepEdit.getText().toString().trim());
            }
            // The button stays disabled while the loop runs and is re-enabled after it ends
            // normally or breaks.
            calculateButton.setEnabled(false);
            for (int iz = 0; iz < limit; ){
                // A new GameTables for each range means no result state carries over between rows.
                // Site angle, target altitude and height difference are fixed at 0.
                GameTables tables = new GameTables(this, ttList, yyList, ssList, msrPpp, msrTtt, fpTz, fpOtklv);
                tables.ammoType = snarSpinner.getSelectedItemPosition();
                tables.fuzeType = vzrSpinner.getSelectedItemPosition();
                tables.charge = zarSpinner.getSelectedItemPosition();
                tables.fireMode = vidSpinner.getSelectedItemPosition();
                tables.azimuth = azimuthValue;
                tables.siteAngle = 0;
                tables.fpX = fpXValue;
                tables.fpZone = fpNzValue;
                tables.fpY = fpYValue;
                tables.targetAltitude = 0;
                tables.heightDifference = 0;
                tables.shockFuze = shockCheck.isChecked();
                tables.context = this;
                // The range grows linearly; for example start 2000 and step 100 give 2000, 2100,
                // 2200, and so on.
                tables.distance = startValue + iz * stepValue;
                // The counter is advanced before calculate(). When it reaches limit the loop ends
                // without calculating that range, so at most limit - 1 = 99 rows are produced.
                if (++iz >= limit) break;
                int result = tables.calculate();
                // A result of 0 adds the corrections and the Z value. Anything else adds the
                // distance with the matching error text and an empty third column.
                if (result == 0) {
                    distances.add("D:" + String.format("%d",tables.distance) + "м");
                    deltaDs.add(getResources().getString(R.string.deltaD) + String.format("%d",tables.deltaDistance) + "м");
                    deltaAzs.add(getResources().getString(R.string.deltaAz) + String.format("%d",tables.deltaAzimuth) + "     " + String.format("Z:%d",tables.zValue));
                    adapter.notifyDataSetChanged();
                } else {
                    distances.add("D:" + String.format("%d",tables.distance) + "м");
                    deltaDs.add(ErrorNames[tables.errorCode - 1]);
                    deltaAzs.add("");
                    adapter.notifyDataSetChanged();
                    // Error codes 3, 4 and 5 end the series. Other error codes only mark that
                    // range and the loop moves on to the next one.
                    if (tables.errorCode == 5 || tables.errorCode == 3 || tables.errorCode == 4) {
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
            calculateButton.setEnabled(true);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),ex.toString(),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The lists must exist before the adapter is built in onCreate, because the adapter keeps
     * these exact objects. Later code has to clear them rather than replace them.
     */
    void initLists() {
        distances = new ArrayList<>();
        deltaDs = new ArrayList<>();
        deltaAzs = new ArrayList<>();
        distances.clear();
        deltaDs.clear();
        deltaAzs.clear();
    }

    /**
     * Load the TT, YY and SS tables (19 entries each) and the MSR values from SharedPreferences.
     */
    void loadMeteo() {
        // Reads 19 entries per table under keys TT0..TT18, YY0..YY18 and SS0..SS18, with a missing
        // key stored as an empty string. The lists are only created when fire point data exists.
        ttList = new ArrayList<>();
        yyList = new ArrayList<>();
        ssList = new ArrayList<>();
        ttList.clear();
        yyList.clear();
        ssList.clear();
        for (int i = 0; i < 19; i++) {
            ttList.add(i,prefs.getString(String.format("TT%d", i),""));
            yyList.add(i,prefs.getString(String.format("YY%d", i),""));
            ssList.add(i,prefs.getString(String.format("SS%d", i),""));
        }
        msrTtt = prefs.getString("MSR_TTT", "");
        msrPpp = prefs.getString("MSR_PPP","");
    }

    /**
     * PrefBDU equal to 1 selects the 60-division circle and anything else selects 64, which sets
     * both the label and the azimuth limit. TZ 15, OtklV 0 and zero coordinates are reset as
     * defaults before the fire point is checked.
     */
    void loadPreferences() {
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        if (prefs.getInt(getResources().getString(R.string.PrefBDU), 0) == 1){
            maxMil = 60;
            ringLabel.setText(getResources().getString(R.string.Mil6000));
        } else {
            maxMil = 64;
            ringLabel.setText(getResources().getString(R.string.Mil6400));
        }
        colorMode = prefs.getInt(getResources().getString(R.string.PrefColor), 0);

        tzValue = 15;
        otklValue = 0.0f;
        fpXValue = 0;
        fpNzValue = 0;
        fpYValue = 0;
        //--- check if fire point data are loaded
        if (prefs.getString("FP_X","").length() > 0) {
            fpX = prefs.getString("FP_X", "");
            fpNz = prefs.getString("FP_NZ", "");
            fpY = prefs.getString("FP_Y", "");
            fpLabel.setText(getResources().getString(R.string.FP_1) + ": " + prefs.getString("FP_NAME", ""));
            fpTz = prefs.getString("FP_TZ", "");
            fpOtklv = prefs.getString("FP_OTKLV", "");
            ballLabel.setText(getResources().getString(R.string.TZar) + ": " + fpTz + "  " + getResources().getString(R.string.OtklV) + ":" + fpOtklv);
            loadMeteo();
            // If parse() returns false, the three values keep their default of 0.
            GeoConverter cProj = new GeoConverter(this, fpX,fpNz, fpY,"");
            if (cProj.parse()){
                fpXValue = cProj.x;
                fpNzValue = cProj.zone;
                fpYValue = cProj.y;
            }
            // A blank FP_TZ keeps tzValue at its default of 15, and a blank FP_OTKLV keeps
            // otklValue at 0.0.
            if (fpTz.trim().length() > 0){
                tzValue = Integer.parseInt(fpTz.trim());
            }
            if (fpOtklv.trim().length() > 0){
                otklValue = Float.parseFloat(fpOtklv.trim());
            }
        } else {
            ballLabel.setText(getResources().getString(R.string.noFP_data));
            fpLabel.setText("");
            calculateButton.setEnabled(false);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grp);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setTitle(getString(R.string.lab_trg6));
//-------------ini variables-------------------------
        fpOtklv = "";
        fpTz = "";
        fpY = "";
        fpNz = "";
        fpX = "";
        mlLayout = (LinearLayout) findViewById(R.id.grp_ML);
        ringLabel = (TextView) findViewById(R.id.grp_ring);
        fpLabel = (TextView) findViewById(R.id.grp_FP);
        ballLabel = (TextView) findViewById(R.id.grp_Ball);

        startEdit = (EditText) findViewById(R.id.grp_start);
        stepEdit = (EditText) findViewById(R.id.grp_step);
        bduEdit = (EditText) findViewById(R.id.grp_bdu);
        mduEdit = (EditText) findViewById(R.id.grp_mdu);
        calculateButton = (Button) findViewById(R.id.grp_Calculate);
        shockCheck = (CheckBox) findViewById(R.id.grp_isShock);
        resultList = (ListView) findViewById(R.id.grp);
        // The order matters here: the views must be found before loadPreferences writes labels and
        // the button. The lists must exist before the adapter takes them, and updateColors needs
        // the colorMode set by loadPreferences.
        initLists();
        loadPreferences();
        initSpinners();
        updateColors();
        // The adapter is given the same lists that GRP_Calculate fills.
        adapter = new CorrectionListAdapter(this,distances,deltaDs,deltaAzs,null,100);
        adapter.highlight = true;
        resultList.setAdapter(adapter);

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Projectile positions 1, 2 and 5 preset fuze 1. Positions 4 and 6 preset fuze 3 and fire
        // mode 2, and 6 also shows the shock checkbox. Position 3 presets fuze 2 and shows the
        // checkbox with the other label. Every other position hides the checkbox, because the else
        // branch hides it before the position 3 check.
        Spinner spin = (Spinner) parent;
        int selectedId = spin.getId();
        if (selectedId == R.id.grp_Sel_Snar) {          // projectile type
            if (position == 1 || position == 2 || position == 5) {
                vzrSpinner.setSelection(1);
            }
            if (position == 4) {
                vzrSpinner.setSelection(3);
                vidSpinner.setSelection(2);
            }
            if (position == 6) {
                vzrSpinner.setSelection(3);
                vidSpinner.setSelection(2);
                shockCheck.setText(getResources().getString(R.string.IsShock));
                shockCheck.setVisibility(View.VISIBLE);
            } else shockCheck.setVisibility(View.INVISIBLE);
            if (position == 3) {
                vzrSpinner.setSelection(2);
                shockCheck.setText(getResources().getString(R.string.old));
                shockCheck.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Clearing the selection changes nothing, so the previous spinner presets stay.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

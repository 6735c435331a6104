/*
 * Activity that holds the target screen's widgets and a large set of index-aligned lists for
 * posts, targets, fire positions, corrections and map points, most of them filled after
 * construction. The correction lists are edited together so that each index describes one
 * correction row, and removeLastCorrection and clearCorrections keep them in step.
 * clearCorrections resets that state and then calls saveState, which writes the screen state into
 * one preference file under keys prefixed with profileName. refreshMapMarkers redraws the current
 * point on one of three map back ends chosen by mapMode, and circularDiff gives the signed
 * shortest difference between two positions on a circular scale.
 */
package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.j_2;

import crs.CrsHelper;
import firemap.FireMapView;
import gmaps.GoogleMapHelper;
import java.util.ArrayList;

import trbw.common.CorrectionListAdapter;
import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;

/** Target module */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    EditXY trgXInput;
    Button addCorrButton;
    int mapMode;
    EditText trgZoneInput;
    public int shotCount;
    Button removeCorrButton;
    public int targetNumber;
    EditXY trgYInput;
    public float centerLng;
    Button clearCorrButton;
    public int gunNumber;
    EditText trgHeightInput;
    public float centerLat;
    Button calcButton;
    public boolean showTrgSize;
    Spinner coordSystemSpinner;
    Button pageButton;
    public int selectMTD;
    public boolean onlineMapMode;
    EditText distanceInput;
    ActionBar actionBar;
    public int selectGunType;
    TextView dalMinLabel;
    EditText trgFInput;
    Button knpButton;
    TextView dal1Label;
    EditText trgGInput;
    Button sendButton;
    ImageView zadImage;
    TextView fireText;
    ImageButton deleteButton;
    TextView statusText;
    ListView correctionList;
    String fpName;
    public CheckBox onDistCheck;
    TextView coordSystemText;
    String knpName;
    public TextView heightText;
    DrawPlacePoints placePointsView;
    String trgName;
    CrsHelper crsHelper;
    Spinner knpSpinner;
    String gunName;
    long lastSelectTime;
    public EditText altCoordFirst;
    AlertDialog.Builder popupBuilder;
    public EditText altCoordSecond;
    Spinner fpListSpinner;
    public EditText altCoordThird;
    ArrayList<String> fpNames;
    public EditText altCoordFourth;
    ArrayList<String> fpCodes;
    public Spinner ammoSpinner;
    ArrayList<String> fpXs;
    Spinner zoneSpinner;
    ArrayList<String> fpYs;
    Spinner sheetSpinner;
    ArrayList<String> fpHeights;
    Spinner scaleSpinner;
    ArrayList<Integer> fpAzimuths;
    Spinner datumSpinner;
    ArrayList<String> fpFs;
    EditText leftBduInput;
    ArrayList<String> fpGs;
    EditText rightBduInput;
    ArrayList<String> fpZones;
    EditText fireDistanceInput;
    ArrayList<String> fpNotes;
    EditText angleInput;
    ArrayList<String> fpTypes;
    Spinner calcSpinner;
    public ArrayList<String> fpLabels;
    public Spinner ammoTimeSpinner;
    ArrayList<Float> fpLats;
    public Spinner chargeTypeSpinner;
    ArrayList<Float> fpLngs;
    LayoutInflater layoutInflater;
    public EditText amendFirstInput;
    ViewFlipper flipper;
    public EditText amendSecondInput;
    ImageView emptyImg;
    float scaleFactor;
    CheckBox autoCheck;
    ImageView emptyHintView;
    int screenWidth;
    Spinner firstSpinner;
    boolean isDirty;
    int screenHeight;
    Spinner secondSpinner;
    Spinner corrTypeSpinner;
    public int showTrgNum;
    EditText corrZadInput;
    public int chargeFactor;
    EditText altitudeInput;
    EditText corrD1Input;
    ArrayList<Integer> intListA;
    public int selectedImgNumber;
    EditText fInput;
    EditText corrD2Input;
    ArrayList<Integer> intListB;
    public int selectedImgNumber2;
    EditText gInput;
    int knpAzimuth;
    int corrType;
    int calcParam1;
    EditText flXs;
    int knpDistance;
    boolean calcEnabled;
    EditText flYs;
    Spinner shellSpinner;
    boolean busy;
    int drawMode;
    Spinner fuzeSpinner;
    int azOtn;
    boolean corrActive;
    String fpOtklv;
    Spinner chargeSpinner;
    Context context;
    int displayMode;
    public String subCaption;
    Spinner vsSpinner;
    ImageView trgLocImage;
    public String baseString;
    CheckBox shockCheck;
    ScrollView scrollView;
    public String ammoShnm;
    Button loadButton;
    Switch firePrepSwitch;
    LinearLayout topLayout;
    public String reqLabels;
    Button menuButton;
    LinearLayout fireCoordLayout;
    LinearLayout bottomLayout;
    public String gunType;
    Button optionsButton;
    EditText prepDInput;
    Spinner trgSpinner;
    public String name1;
    Button localiseButton;
    EditText prepNInput;
    /**
     * These three final values are assigned only in the constructor and never change afterwards.
     */
    public final int gridStepA;
    public final int fireMode2;
    public final int fixedValue;
    SharedPreferences prefs;
    ArrayList<String> knpNames;
    ArrayList<String> knpXs;
    ArrayList<String> knpYs;
    ArrayList<String> knpZones;
    ArrayList<String> knpHeights;
    ArrayList<Integer> knpIds;
    ArrayList<String> trgNames;
    ArrayList<String> trgXs;
    ArrayList<String> trgYs;
    ArrayList<Float> trgLats;
    ArrayList<Float> trgLngs;
    ArrayList<String> trgHeights;
    ArrayList<Integer> trgIds;
    ArrayList<String> trgZones;
    ArrayList<String> trgFs;
    ArrayList<String> trgGs;
    ArrayList<Integer> trgTypes;
    ArrayList<String> shellNames;
    ArrayList<String> fuzeNames;
    ArrayList<String> chargeNames;
    ArrayList<String> vsNames;
    ArrayList<String> calcNames;
    ArrayList<String> corrTypes;
    ArrayList<String> sheetNames;
    ArrayList<String> scaleNames;
    ArrayList<String> datumNames;
    public String caption;
    int currentStage;
    CorrectionListAdapter corrAdapter;
    /**
     * corrMainList, corr1List, corr2List, corrSumList, corrDalList and corrAzList form one table:
     * saveState reads index i from each, so all six must be as long as corrMainList or get(index)
     * throws.
     */
    ArrayList<String> corrMainList;
    ArrayList<String> corr1List;
    ArrayList<String> corr2List;
    ArrayList<String> corrSumList;
    ArrayList<Integer> corrDalList;
    ArrayList<Integer> corrAzList;
    ArrayList<String> progNames;
    ArrayList<String> progCodes;
    ArrayList<String> progValues;
    /**
     * azimuthLabels holds 19 strings while rangeTable holds 20 ascending values starting at 0.0,
     * so one index does not cover both arrays in step.
     */
    String[] azimuthLabels;
    double[] rangeTable;
    ArrayList<String> idList;
    ArrayList<String> indexList;
    String dataFile;
    ArrayList<String> smsItems;
    int selectedIndex;
    int corrMarker;
    String profileName;
    public int mapScale;
    public int mapGrid;
    FireMapView fireMap;
    public GoogleMapHelper googleMap;
    /**
     * Final, so it is built once in the constructor and can be posted or run more than once.
     */
    final Runnable selectRunnable;
    public ArrayList<String> mapPointNames;
    public ArrayList<String> mapPointCodes;
    public ArrayList<String> mapPointNotes;
    public ArrayList<String> mapPointUnits;
    public ArrayList<String> mapPointTargets;
    public ArrayList<String> mapPointPaths;
    public ArrayList<String> mapPointLabels;
    public ArrayList<String> mapPointTitles;
    public ArrayList<Float> mapPointXs;
    public ArrayList<Float> mapPointYs;
    public ArrayList<Integer> mapPointIds;
    public ArrayList<Integer> mapPointTypes;
    public ArrayList<Float> mapPointLats;
    public ArrayList<Float> mapPointLngs;

    /**
     * Views stay null here until the activity builds its layout; only constants, defaults and
     * empty or null collections are set, and smsItems is the only list allocated at this point.
     */
    public MainTrgFire() {
        gridStepA = 30;
        fireMode2 = 8624;
        fixedValue = 7218;
        prefs = null;
        knpNames = null;
        knpXs = null;
        knpYs = null;
        knpZones = null;
        knpHeights = null;
        knpIds = null;
        trgNames = null;
        trgXs = null;
        trgYs = null;
        trgLats = null;
        trgLngs = null;
        trgHeights = null;
        trgIds = null;
        trgZones = null;
        trgFs = null;
        trgGs = null;
        trgTypes = null;
        shellNames = null;
        fuzeNames = null;
        chargeNames = null;
        vsNames = null;
        calcNames = null;
        corrTypes = null;
        sheetNames = null;
        scaleNames = null;
        datumNames = null;
        caption = "";
        currentStage = 25;
        corrAdapter = null;
        corrMainList = null;
        corr1List = null;
        corr2List = null;
        corrSumList = null;
        corrDalList = null;
        corrAzList = null;
        progNames = null;
        progCodes = null;
        progValues = null;
        azimuthLabels = new String[]{"02", "04", "08", "12", "16", "20", "24", "30", "40", "50", "60", "80", "10", "12", "14",
                "18", "22", "26", "30"};
        rangeTable = new double[]{0.0, 200.0, 400.0, 800.0, 1200.0, 1600.0, 2000.0, 2400.0, 3000.0, 4000.0, 5000.0, 6000.0,
                8000.0, 10000.0, 12000.0, 14000.0, 18000.0, 22000.0, 26000.0, 30000.0};
        idList = null;
        indexList = null;
        dataFile = "";
        smsItems = new ArrayList<>();
        selectedIndex = -1;
        // Starts at -1, while clearCorrections sets it to -10000, so the two states can be told
        // apart.
        corrMarker = -1;
        profileName = "";
        mapScale = 0;
        mapGrid = 0;
        fireMap = null;
        googleMap = null;
        selectRunnable = new Runnable() {
            @Override
            public void run() {
                // When run, it re-attaches the fire-position spinner listener by casting context,
                // so context must already refer to an OnItemSelectedListener, normally this
                // activity, or the cast fails.
                MainTrgFire fire = MainTrgFire.this;
                // set callback at the end
                fire.fpListSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) fire.context);
            }
        };
        mapPointNames = null;
        mapPointCodes = null;
        mapPointNotes = null;
        mapPointUnits = null;
        mapPointTargets = null;
        mapPointPaths = null;
        mapPointLabels = null;
        mapPointTitles = null;
        mapPointXs = null;
        mapPointYs = null;
        mapPointIds = null;
        mapPointTypes = null;
        mapPointLats = null;
        mapPointLngs = null;
    }

    /** Redraws the points on the map of the current map mode. */
    private void refreshMapMarkers() {
        // Mode 3 uses fireMap, mode 4 uses crsHelper, and every other mode uses googleMap, but
        // only when j_2.g(this) returns 0.
        int mode = mapMode;
        if (mode != 3) {
            if (mode != 4) {
                if (j_2.g(this) == 0) {
                    GoogleMapHelper helper = googleMap;
                    if (helper != null) {
                        helper.clearMarkers();
                        // Markers are cleared before drawing so that repeated refreshes do not
                        // stack duplicates, and the camera is moved last so it frames the new set.
                        googleMap.drawMarkers();
                        googleMap.moveCamera();
                    }
                }
            } else {
                CrsHelper helper = crsHelper;
                if (helper != null) {
                    helper.clearMarkers();
                    // This branch reads index 0 of mapPointXs and mapPointYs, so at least one map
                    // point must exist before mode 4 is refreshed.
                    crsHelper.centerOn(mapPointXs.get(0).floatValue(), mapPointYs.get(0).floatValue());
                }
            }
        } else if (fireMap != null && !mapPointNames.isEmpty()) {
            fireMap.clearMarkers();
            fireMap.showPoint(mapPointNames.get(0), mapPointCodes.get(0), mapPointXs.get(0).floatValue(),
                    mapPointYs.get(0).floatValue(), mapPointTypes.get(0).intValue(), mapPointLabels.get(0),
                    mapPointTitles.get(0));
        }
    }

    private void removeLastCorrection() {
        // The first row is always kept: with 3 rows index 2 is removed, leaving 2, and with 1 row
        // nothing is removed.
        if (corrMainList.size() > 1) {
            int last = corrMainList.size() - 1;
            corrMainList.remove(last);
            corr1List.remove(last);
            corr2List.remove(last);
            corrSumList.remove(last);
            corrDalList.remove(last);
            ArrayList<Integer> list = corrAzList;
            // An int argument makes ArrayList.remove drop the element by position rather than by
            // value, and this is the same index as last while the lists stay aligned.
            list.remove(list.size() - 1);
            corrAdapter.notifyDataSetChanged();
        }
        // Runs whether or not a row was removed, so the displayed corrections are refreshed in
        // both cases.
        refreshCorrections();
    }

    private void clearCorrections() {
        corrMainList.clear();
        corr1List.clear();
        corr2List.clear();
        corrSumList.clear();
        corrDalList.clear();
        corrAzList.clear();
        fireText.setText("");
        // Unlike removeLastCorrection, this empties every list, including the first row.
        corrMarker = -10000;
        azOtn = -1;
        View spinner = this.corrTypeSpinner;
        // The correction-type spinner and trgLocImage are null-checked, so this reset can run
        // before those views exist; fireText is dereferenced without a check and must already
        // exist.
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        knpDistance = 0;
        knpAzimuth = 0;
        BaseAdapter adapter = corrAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Runs after the lists are emptied, so the stored CorrNum becomes 0 and a later restore
        // finds no rows; saveState also reads several spinners and inputs, which must already be
        // created.
        saveState();
        corrActive = false;
        ImageView image = this.trgLocImage;
        if (image != null) {
            image.setVisibility(View.INVISIBLE);
        }
        // The profile name is appended in parentheses only when it is non-empty; otherwise the
        // plain title is used.
        setTitle(!profileName.isEmpty() ? getString(trbw.note_2b16.R.string.lab_trg5) + " (" + profileName + ")"
                : getString(trbw.note_2b16.R.string.lab_trg5));
    }

    /**
     * Signed difference between two values on a circle of {@code unit * 100} divisions,
     * taking the shorter way round.
     */
    private int circularDiff(int from, int to, int unit) {
        // The scale runs from 0 to unit * 100, so with unit 60 a full circle is 6000 and half a
        // circle is 3000.
        if (from == to) {
            return 0;
        }
        int diff;
        l1: {
            // When from > to and the gap is at most half a circle, the direct gap from - to is
            // kept: from 1500 and to 1000 give diff 500.
            if (from <= to || (diff = from - to) > unit * 50) {
                if (to <= from || to <= unit * 75 || from >= unit * 25) {
                    // The mirror case: when to > from within half a circle, diff is to - from, so
                    // from 1000 and to 1500 give 500.
                    if (to <= from || (diff = to - from) > unit * 50) {
                        int quarter = unit * 25;
                        if ((from > quarter || to <= unit * 75) && (from > quarter || to > unit * 75 || to <= unit * 50 + from)) {
                            int threeQuarters = unit * 75;
                            if (from < threeQuarters || to > quarter || to >= from - unit * 50) {
                                if (to <= quarter && from > threeQuarters) {
                                    diff = unit * 100 + from - to;
                                } else if (from < threeQuarters || to < quarter || to >= from - unit * 50) {
                                    if (from >= quarter) {
                                        int half = unit * 50;
                                        if (from < half && to > half + from) {
                                            diff = unit * 100 - to + from;
                                            break l1;
                                        }
                                    }
                                    if (from <= to) {
                                        diff = unit * 100 - to + from;
                                    } else {
                                        diff = unit * 100 - from + to;
                                    }
                                } else {
                                    diff = unit * 100 - from + to;
                                }
                            } else {
                                diff = unit * 100 - from + to;
                            }
                        } else {
                            diff = unit * 100 + from - to;
                        }
                    }
                } else {
                    // A target high on the scale with a source low on it wraps across zero: unit
                    // 60, from 100 and to 5900 give 6000 - 5900 + 100 = 200.
                    diff = unit * 100 - to + from;
                }
            }
        }
        // A wrapped result that reaches a full circle is reduced by unit * 100, and only the
        // magnitude is kept before the sign is applied.
        int absDiff = Math.abs(diff);
        int full = unit * 100;
        // The sign is +1 only when moving up by less than half a circle, or when from is in the
        // top quarter and to is in the bottom quarter. So 1000 to 1500 returns +500, 1500 to 1000
        // returns -500, and 100 to 5900 returns -200.
        return Math.abs(absDiff >= full ? diff - full : diff)
                * (to >= from || from < unit * 75 || to > unit * 25 ? to > from && to - from < unit * 50 ? 1 : -1 : 1);
    }

    private void saveState() {
        // Mode 0 opens the private preference file named by the Pref_FileName resource, the same
        // file for every profile.
        SharedPreferences.Editor editor = getSharedPreferences(getResources()
                .getString(trbw.note_2b16.R.string.Pref_FileName), 0).edit();
        if (editor == null) {
            return;
        }
        // Each key starts with profileName so that profiles share the file without clashing, and
        // each put is committed immediately, which writes synchronously.
        editor.putString(profileName + "FireTrgText", fireText.getText().toString()).commit();
        editor.putInt(profileName + "CorrNum", corrMainList.size()).commit();
        editor.putInt(profileName + "AzOTN", azOtn).commit();
        // Rows are stored under index-suffixed keys such as CorrMain0 and Corr1_0, and CorrNum
        // records how many of them are current.
        for (int index = 0; index < corrMainList.size(); index++) {
            editor.putString(profileName + String.format("CorrMain%d", Integer.valueOf(index)), corrMainList.get(index)).commit();
            editor.putString(profileName + String.format("Corr1_%d", Integer.valueOf(index)), corr1List.get(index)).commit();
            editor.putString(profileName + String.format("Corr2_%d", Integer.valueOf(index)), corr2List.get(index)).commit();
            editor.putString(profileName + String.format("CorrSumm_%d", Integer.valueOf(index)), corrSumList.get(index)).commit();
            editor.putInt(profileName + String.format("IntCorrDal_%d", Integer.valueOf(index)), corrDalList.get(index).intValue()).commit();
            editor.putInt(profileName + String.format("IntCorrAz_%d", Integer.valueOf(index)), corrAzList.get(index).intValue()).commit();
        }
        editor.putInt(profileName + "Az_Knp_trg", knpAzimuth).commit();
        editor.putInt(profileName + "D_Knp_trg", knpDistance).commit();
        editor.putInt(profileName + "Sel_Snar", shellSpinner.getSelectedItemPosition()).commit();
        editor.putInt(profileName + "Sel_Vzr", fuzeSpinner.getSelectedItemPosition()).commit();
        editor.putInt(profileName + "Sel_Zar", chargeSpinner.getSelectedItemPosition()).commit();
        editor.putInt(profileName + "Sel_VS", vsSpinner.getSelectedItemPosition()).commit();
        editor.putBoolean(profileName + "IsShock", shockCheck.isChecked()).commit();
        editor.putInt(profileName + "CurKNP", knpSpinner.getSelectedItemPosition()).commit();
        editor.putInt(profileName + "CurTrg", trgSpinner.getSelectedItemPosition()).commit();
        // The selected fire-position name is written only when the list is non-empty and the
        // spinner position lies inside it; otherwise the previous Sel_FPs_Name stays in the file.
        if (fpNames.size() > 0 && fpListSpinner.getSelectedItemPosition() < fpNames.size()) {
            editor.putString(profileName + "Sel_FPs_Name", fpNames.get(fpListSpinner.getSelectedItemPosition())).commit();
        }
        SharedPreferences.Editor lastEditor;
        // Typed target coordinates are saved only when spinner position 0 is selected and X is
        // non-blank, and TrgLocalized records 1 in that case and 0 otherwise.
        if (trgSpinner.getSelectedItemPosition() == 0 && trgXInput.getText().toString().trim().length() > 0) {
            editor.putInt(profileName + "TrgLocalized", 1);
            editor.commit();
            editor.putString(profileName + "Trg_X", trgXInput.getText().toString()).commit();
            editor.putString(profileName + "Trg_Y", trgYInput.getText().toString()).commit();
            editor.putString(profileName + "Trg_NZ", trgZoneInput.getText().toString()).commit();
            editor.putString(profileName + "Trg_H", trgHeightInput.getText().toString()).commit();
            editor.putString(profileName + "Trg_F", trgFInput.getText().toString()).commit();
            lastEditor = editor.putString(profileName + "Trg_G", trgGInput.getText().toString());
        } else {
            lastEditor = editor.putInt(profileName + "TrgLocalized", 0);
        }
        // Commits whichever edit its branch performed last, Trg_G or TrgLocalized 0, so both paths
        // are written before the fire-prep fields.
        lastEditor.commit();
        // These fire-prep values are saved on every call, whichever target branch ran.
        editor.putString(profileName + "PrPD", prepDInput.getText().toString()).commit();
        editor.putString(profileName + "PrPN", prepNInput.getText().toString()).commit();
        editor.putBoolean(profileName + "FirePrepMode", firePrepSwitch.isChecked()).commit();
    }
}

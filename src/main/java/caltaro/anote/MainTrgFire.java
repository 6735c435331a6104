/*
 * Activity that holds the target screen's widgets and a large set of index-aligned lists for
 * posts, targets, fire positions, corrections and map points, most of them filled after
 * construction. The correction lists are edited together so that each index describes one
 * correction row, and removeLastCorrection and clearCorrections keep them in step.
 * clearCorrections resets that state and then calls saveState, which writes the screen state into
 * one preference file under keys prefixed with addedFire. refreshMapMarkers redraws the current
 * point on one of three map back ends chosen by fireMode, and circularDiff gives the signed
 * shortest difference between two positions on a circular scale.
 */
package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.util.ArrayList;

import firemap.FireMapView;
import geo.GeoConverter;
import geo.convert.AutoAdvanceWatcher;
import geo.convert.GaussKrugerInverse;
import geo.convert.MessageToast;
import geo.convert.OrbitTracker;
import geo.convert.Sk42ToWgs;
import googlemap.GoogleMapHelper;
import offlinemap.OfflineAtlas;
import org.osmdroid.views.MapView;
import torsatro.TorsaTro;
import trbw.common.CorrectionListAdapter;
import trbw.common.CorrectionRecord;
import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.common.KrdCalculator;
import trbw.common.LogsLoader;
import trbw.note_2b16.R;

/** Target module */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Point field read as the first coordinate in collectInputs; an empty field counts as 0 there.
     */
    EditXY pointXField;
    /**
     * Selects the map back end: 4 uses coursePresenter, 3 uses fireCalculator, any other value
     * uses mapFragmentHelper (only when isGooglePlayServicesAvailable returns ConnectionResult.SUCCESS).
     * Read from the "MapsService" preference. loadPreferences treats 3 as the FireMapView, 4 as the
     * offline atlas and any other value as Google Maps.
     * The map's edit mode is switched only while this equals 3.
     * Parsed from the "MapsService" preference; 3 and 4 pick their own map layouts and every other
     * value falls to the default map page.
     */
    int fireMode;
    EditText distanceInput;
    EditXY angleInput;
    public float centerLng;
    EditText altitudeInput;
    /**
     * Map centre latitude passed unchanged to setMapParams in startCalculation, together with
     * centerLng.
     */
    public float centerLat;
    Button calculateButton;
    public boolean showTrgSize;
    Button pageButton;
    ActionBar actionBar;
    TextView dalMinLabel;
    EditText fInput;
    Button knpButton;
    TextView dal1Label;
    EditText bearingText;
    TextView statusLabel;
    ImageButton deleteButton;
    ListView correctionList;
    String fpName;
    /**
     * Assigned and clickable only in map mode 4, so in any other mode it stays null.
     */
    public CheckBox onDistCheck;
    DrawPlacePoints placePointsView;
    OfflineAtlas coursePresenter;
    Spinner knpSpinner;
    /**
     * Set to the creation time in onCreate.
     * Millisecond timestamp that onItemSelected compares with the current time, so that clearing
     * fields (1200 ms) or resetting corrections (1000 ms) is skipped for selections reported
     * shortly after it.
     */
    long lastSelectTime;
    public EditText altCoordFirst;
    AlertDialog.Builder popupBuilder;
    public EditText altCoordSecond;
    Spinner fpListSpinner;
    public EditText altCoordThird;
    /**
     * Searched by name for the saved firing position. The same index then reads every other fire*
     * and fp* list, so those lists must be at least as long as this one.
     * Данные огневых позиций.
     */
    ArrayList<String> fireDeltaList;
    /**
     * layoutButtons resizes these fields on pages 1 and 2, so they must be bound before it runs.
     */
    public EditText altCoordFourth;
    EditText leftBduInput;
    EditText rightBduInput;
    EditText fireDistanceInput;
    LayoutInflater layoutInflater;
    ViewFlipper flipper;
    /**
     * Pixel width that most layout sizes in onCreate are derived from, so it must be set before
     * those sizes are computed.
     */
    int screenWidth;
    Spinner firstSpinner;
    boolean isDirty;
    /**
     * Filled by readScreenSize. breakpointWidth holds the display height, so layoutButtons uses
     * its landscape layout whenever width exceeds height.
     * Compared with screenWidth: at or below it the coordinate fields widen, and strictly below it
     * (unless on a large screen) the switch text shrinks.
     */
    int breakpointWidth;
    Spinner sendSpinner;
    public boolean showTrgNum;
    /**
     * Coordinate format code: 1 sets the northern flag for the Gauss-Kruger path, 2 uses the
     * TorsaTro path, and values of 2 or more show the hemisphere spinners on pages 1 and 2.
     */
    public int chargeFactor;
    /**
     * Base azimuth, in hundredths, that the signed azimuth correction in Pr4_NZRCorrecture is
     * added to.
     */
    int azKnp;
    /**
     * A value of 1 makes Pr4_NZRCorrecture accumulate azimuths from the last stored one and add a
     * goniometer reading; any other value stores the raw azimuth.
     */
    int corrType;
    /**
     * calcParam1 and calcParam2 are the last two arguments of every GaussKrugerInverse built in
     * collectInputs.
     */
    int calcParam1;
    /**
     * Base distance that the signed range correction is added to.
     */
    int baseOffset;
    /**
     * Cleared on every touch; while false, choosing or reselecting tab 0 asks for confirmation
     * instead of switching.
     */
    boolean calcEnabled;
    Spinner ammoSpinner;
    /**
     * Set to true only when loadFireTrgData restored at least one bearingValues entry. Both
     * calculate methods return at once while it is false, so their get(0) calls always have a
     * reference entry.
     * When false, Pr4_NZRCorrecture returns at once without reading any input.
     */
    boolean busy;
    /**
     * Theme selector read by applyTheme: 0 gives tinted backgrounds with blue text, 1 gives
     * transparent panels with black text; it is also copied into placePointsView.drawMode.
     */
    int drawMode;
    Spinner chargeSpinner;
    int azOtn;
    String fpOtklv;
    Spinner chargeSpinner2;
    Context context;
    /**
     * Page currently shown in flipper; changePage does nothing when asked for this same value.
     * Passed to coursePresenter.showTarget as the last argument; it is -1 until changePage(1) runs
     * in onCreate.
     */
    int displayMode;
    Spinner calcSpinner;
    ImageView trgLocImage;
    public String baseString;
    CheckBox shockCheck;
    ScrollView scrollView;
    Switch amendSwitch;
    LinearLayout topLayout;
    LinearLayout bottomLayout;
    EditText amendFirstInput;
    Spinner gunSpinner;
    EditText amendSecondInput;
    /**
     * These three final values are assigned only in the constructor and never change afterwards.
     */
    public final int gridStepA;
    public final int fireMode2;
    public final int fixedValue;
    SharedPreferences prefs;
    /**
     * Backs both point spinners on page 2 through a single shared adapter.
     */
    ArrayList<String> knpList;
    ArrayList<String> knpXs;
    ArrayList<String> elevationList;
    ArrayList<String> correctionList2;
    ArrayList<String> knpHeights;
    /**
     * bearingValues and azList hold the readings that sumAngles combines. Index 0 is the reference
     * that each later entry is measured against.
     */
    ArrayList<Integer> idList;
    ArrayList<String> knpNames;
    ArrayList<String> knpNames2;
    /**
     * knpXs, elevationList, correctionList2, knpHeights and idList are read at knpSpinner position
     * minus one, so they must line up with the spinner entries after the first.
     */
    ArrayList<String> pointYs;
    ArrayList<Float> latValues;
    ArrayList<Float> angleList;
    ArrayList<String> pointHeights;
    ArrayList<Integer> pointHemis;
    ArrayList<String> pointCodes2;
    ArrayList<String> pointFs;
    ArrayList<String> pointGs;
    /**
     * knpList starts with the OCP entry, so entry j of the other KNP lists belongs to knpList
     * entry j+1; indexList is filled alongside the target lists instead, from the Img%d keys.
     */
    ArrayList<Integer> indexList;
    ArrayList<String> corrTypes;
    public String caption;
    /**
     * Set to 2 by Pristr1_pgz, then passed by validateInputs to clearFieldsForMode and
     * fillInputs to pick which fields get the result.
     */
    int currentStage;
    /**
     * One adapter shared by the correction list of whichever page was set up last, so every page
     * shows the same correction entries.
     */
    CorrectionListAdapter corrAdapter;
    /**
     * resultLines, corr1List, angleLines, corrDistances, bearingValues and azList form one table:
     * saveState reads index i from each, so all six must be as long as resultLines or get(index)
     * throws.
     * Each of these six history lists holds one entry per correction, all at the same index.
     * Element zero of bearingValues and azList is the reference that later distances and azimuths
     * are measured against.
     * Index-aligned with corr1List, angleLines and corrDistances: the save handler reads index i
     * from all four, so each must hold at least as many entries as this one.
     */
    ArrayList<String> resultLines;
    ArrayList<String> corr1List;
    ArrayList<String> angleLines;
    /**
     * resultLines, corr1List, angleLines and corrDistances each gain one line per accepted
     * correction, and corrAdapter is notified once all four are appended.
     */
    ArrayList<String> corrDistances;
    /**
     * Index 0 holds the baseline deltaD; later entries are the deltaD of each accepted correction,
     * so size() numbers the next correction.
     */
    ArrayList<Integer> bearingValues;
    /**
     * Index 0 holds the baseline azimuth against which later azimuth changes are measured.
     */
    ArrayList<Integer> azList;
    ArrayList<String> fpNames;
    ArrayList<String> chargeNames;
    /**
     * knpNames, knpXs, elevationList and correctionList2 line up with the point spinners, offset
     * by one because spinner position 0 is not a point.
     */
    ArrayList<String> fpCodes;
    /**
     * azimuthLabels holds 19 strings while rangeTable holds 20 ascending values starting at 0.0,
     * so one index does not cover both arrays in step.
     */
    String[] azimuthLabels;
    double[] rangeTable;
    /**
     * Holds gm.label2 from the last accepted correction; showCorrectionDialog displays it.
     */
    String dataFile;
    ArrayList<String> smsItems;
    /**
     * Spinner position of the chosen target, so it is one greater than the matching index in the
     * point lists.
     */
    int selectedIndex;
    int goniometerValue;
    /**
     * Prefix for every preference key, so each fire keeps its own saved state. When it is empty,
     * the window title is built without the bracketed part.
     * Holds the positive "AddedFire" extra as text, or "" when it is absent or not positive.
     */
    String addedFire;
    public int mapScale;
    public int mapGrid;
    /**
     * May be null; every use checks for that first.
     */
    FireMapView fireCalculator;
    public GoogleMapHelper mapFragmentHelper;
    /**
     * Final, so it is built once in the constructor and can be posted or run more than once.
     */
    final Runnable selectRunnable;
    /**
     * Each list from here to idValues is filled by collectInputs with one value per call.
     */
    public ArrayList<String> modeLabels;
    public ArrayList<String> labelValues;
    public ArrayList<String> shotLabels;
    public ArrayList<String> distanceValues;
    public ArrayList<String> angleValues;
    public ArrayList<String> altitudeValues;
    /**
     * modeLabels, labelValues, secondaryValues, shotLabels, distanceValues, angleValues and
     * shotUnits, together with floatListA/B and directionValues/idValues, are parallel per-target
     * lists handed to the FireMapView. Index 0 of each must exist whenever modeLabels is
     * non-empty.
     */
    public ArrayList<String> secondaryValues;
    public ArrayList<String> shotUnits;
    /**
     * The first elements of floatListA and floatListB form the target position; a zero in either
     * one means there is no target to show.
     */
    public ArrayList<Float> floatListA;
    public ArrayList<Float> floatListB;
    public ArrayList<Integer> directionValues;
    public ArrayList<Integer> idValues;
    public ArrayList<Float> floatListC;
    /**
     * floatListC and floatListD carry the front line's latitudes and longitudes. They are restored
     * from the FL_Lat/FL_Lng preferences and shared with whichever map back end is active.
     */
    public ArrayList<Float> floatListD;

    /**
     * Views stay null here until the activity builds its layout; only constants, defaults and
     * empty or null collections are set, and smsItems is the only list allocated at this point.
     */
    public MainTrgFire() {
        gridStepA = 30;
        fireMode2 = 8624;
        fixedValue = 7218;
        prefs = null;
        knpList = null;
        knpXs = null;
        elevationList = null;
        correctionList2 = null;
        knpHeights = null;
        idList = null;
        knpNames = null;
        knpNames2 = null;
        pointYs = null;
        latValues = null;
        angleList = null;
        pointHeights = null;
        pointHemis = null;
        pointCodes2 = null;
        pointFs = null;
        pointGs = null;
        indexList = null;
        corrTypes = null;
        caption = "";
        currentStage = 25;
        corrAdapter = null;
        resultLines = null;
        corr1List = null;
        angleLines = null;
        corrDistances = null;
        bearingValues = null;
        azList = null;
        fpNames = null;
        chargeNames = null;
        fpCodes = null;
        azimuthLabels = new String[]{"02", "04", "08", "12", "16", "20", "24", "30", "40", "50", "60", "80", "10", "12", "14",
                "18", "22", "26", "30"};
        rangeTable = new double[]{0.0, 200.0, 400.0, 800.0, 1200.0, 1600.0, 2000.0, 2400.0, 3000.0, 4000.0, 5000.0, 6000.0,
                8000.0, 10000.0, 12000.0, 14000.0, 18000.0, 22000.0, 26000.0, 30000.0};
        dataFile = "";
        smsItems = new ArrayList<>();
        selectedIndex = -1;
        // Starts at -1, while clearCorrections sets it to -10000, so the two states can be told
        // apart.
        goniometerValue = -1;
        addedFire = "";
        mapScale = 0;
        mapGrid = 0;
        fireCalculator = null;
        mapFragmentHelper = null;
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
        modeLabels = null;
        labelValues = null;
        shotLabels = null;
        distanceValues = null;
        angleValues = null;
        altitudeValues = null;
        secondaryValues = null;
        shotUnits = null;
        floatListA = null;
        floatListB = null;
        directionValues = null;
        idValues = null;
        floatListC = null;
        floatListD = null;
    }

    /** Redraws the points on the map of the current map mode. */
    private void refreshMapMarkers() {
        // Mode 3 uses fireCalculator, mode 4 uses coursePresenter, and every other mode uses mapFragmentHelper, but
        // only when GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) returns 0.
        int mode = fireMode;
        if (mode != 3) {
            if (mode != 4) {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0) {
                    GoogleMapHelper helper = mapFragmentHelper;
                    if (helper != null) {
                        helper.clearMarkers();
                        // Markers are cleared before drawing so that repeated refreshes do not
                        // stack duplicates, and the camera is moved last so it frames the new set.
                        mapFragmentHelper.drawMarkers();
                        mapFragmentHelper.moveCamera();
                    }
                }
            } else {
                OfflineAtlas helper = coursePresenter;
                if (helper != null) {
                    helper.hideTarget();
                    // This branch reads index 0 of floatListA and floatListB, so at least one map
                    // point must exist before mode 4 is refreshed.
                    coursePresenter.showTarget(floatListA.get(0).floatValue(), floatListB.get(0).floatValue(), displayMode);
                }
            }
        } else if (fireCalculator != null && !modeLabels.isEmpty()) {
            fireCalculator.clearMarkers();
            fireCalculator.showTarget(modeLabels.get(0), labelValues.get(0), floatListA.get(0).floatValue(),
                    floatListB.get(0).floatValue(), idValues.get(0).intValue(), secondaryValues.get(0),
                    shotUnits.get(0));
        }
    }

    private void removeLastCorrection() {
        // The first row is always kept: with 3 rows index 2 is removed, leaving 2, and with 1 row
        // nothing is removed.
        if (resultLines.size() > 1) {
            int last = resultLines.size() - 1;
            resultLines.remove(last);
            corr1List.remove(last);
            angleLines.remove(last);
            corrDistances.remove(last);
            bearingValues.remove(last);
            ArrayList<Integer> list = azList;
            // An int argument makes ArrayList.remove drop the element by position rather than by
            // value, and this is the same index as last while the lists stay aligned.
            list.remove(list.size() - 1);
            corrAdapter.notifyDataSetChanged();
        }
        // Runs whether or not a row was removed, so the saved state follows the rows in both
        // cases; nothing is redrawn here.
        saveState();
    }

    private void clearCorrections() {
        resultLines.clear();
        corr1List.clear();
        angleLines.clear();
        corrDistances.clear();
        bearingValues.clear();
        azList.clear();
        statusLabel.setText("");
        // Unlike removeLastCorrection, this empties every list, including the first row.
        goniometerValue = -10000;
        azOtn = -1;
        View spinner = this.sendSpinner;
        // sendSpinner and trgLocImage are null-checked, so this reset can run
        // before those views exist; statusLabel is dereferenced without a check and must already
        // exist.
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        baseOffset = 0;
        azKnp = 0;
        BaseAdapter adapter = corrAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Runs after the lists are emptied, so the stored CorrNum becomes 0 and a later restore
        // finds no rows; saveState also reads several spinners and inputs, which must already be
        // created.
        saveState();
        busy = false;
        ImageView image = this.trgLocImage;
        if (image != null) {
            image.setVisibility(View.INVISIBLE);
        }
        // The profile name is appended in parentheses only when it is non-empty; otherwise the
        // plain title is used.
        setTitle(!addedFire.isEmpty() ? getString(trbw.note_2b16.R.string.lab_trg5) + " (" + addedFire + ")"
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
        // Each key starts with addedFire so that profiles share the file without clashing, and
        // each put is committed immediately, which writes synchronously.
        editor.putString(addedFire + "FireTrgText", statusLabel.getText().toString()).commit();
        editor.putInt(addedFire + "CorrNum", resultLines.size()).commit();
        editor.putInt(addedFire + "AzOTN", azOtn).commit();
        // Rows are stored under index-suffixed keys such as CorrMain0 and Corr1_0, and CorrNum
        // records how many of them are current.
        for (int index = 0; index < resultLines.size(); index++) {
            editor.putString(addedFire + String.format("CorrMain%d", Integer.valueOf(index)), resultLines.get(index)).commit();
            editor.putString(addedFire + String.format("Corr1_%d", Integer.valueOf(index)), corr1List.get(index)).commit();
            editor.putString(addedFire + String.format("Corr2_%d", Integer.valueOf(index)), angleLines.get(index)).commit();
            editor.putString(addedFire + String.format("CorrSumm_%d", Integer.valueOf(index)), corrDistances.get(index)).commit();
            editor.putInt(addedFire + String.format("IntCorrDal_%d", Integer.valueOf(index)), bearingValues.get(index).intValue()).commit();
        }
        // azList holds one more entry than there are rows (the start and the limit direction), so
        // it is stored whole under its own count.
        editor.putInt(addedFire + "AzNum", azList.size()).commit();
        for (int index = 0; index < azList.size(); index++) {
            editor.putInt(addedFire + String.format("IntCorrAz_%d", Integer.valueOf(index)), azList.get(index).intValue()).commit();
        }
        editor.putInt(addedFire + "Az_Knp_trg", azKnp).commit();
        editor.putInt(addedFire + "D_Knp_trg", baseOffset).commit();
        editor.putInt(addedFire + "Sel_Snar", ammoSpinner.getSelectedItemPosition()).commit();
        editor.putInt(addedFire + "Sel_Vzr", chargeSpinner.getSelectedItemPosition()).commit();
        editor.putInt(addedFire + "Sel_Zar", chargeSpinner2.getSelectedItemPosition()).commit();
        editor.putInt(addedFire + "Sel_VS", calcSpinner.getSelectedItemPosition()).commit();
        editor.putBoolean(addedFire + "IsShock", shockCheck.isChecked()).commit();
        editor.putInt(addedFire + "CurKNP", knpSpinner.getSelectedItemPosition()).commit();
        editor.putInt(addedFire + "CurTrg", gunSpinner.getSelectedItemPosition()).commit();
        // The selected fire-position name is written only when the list is non-empty and the
        // spinner position lies inside it; otherwise the previous Sel_FPs_Name stays in the file.
        if (fireDeltaList.size() > 0 && fpListSpinner.getSelectedItemPosition() < fireDeltaList.size()) {
            editor.putString(addedFire + "Sel_FPs_Name", fireDeltaList.get(fpListSpinner.getSelectedItemPosition())).commit();
        }
        SharedPreferences.Editor lastEditor;
        // Typed target coordinates are saved only when spinner position 0 is selected and X is
        // non-blank, and TrgLocalized records 1 in that case and 0 otherwise.
        if (gunSpinner.getSelectedItemPosition() == 0 && pointXField.getText().toString().trim().length() > 0) {
            editor.putInt(addedFire + "TrgLocalized", 1);
            editor.commit();
            editor.putString(addedFire + "Trg_X", pointXField.getText().toString()).commit();
            editor.putString(addedFire + "Trg_Y", angleInput.getText().toString()).commit();
            editor.putString(addedFire + "Trg_NZ", distanceInput.getText().toString()).commit();
            editor.putString(addedFire + "Trg_H", altitudeInput.getText().toString()).commit();
            editor.putString(addedFire + "Trg_F", fInput.getText().toString()).commit();
            lastEditor = editor.putString(addedFire + "Trg_G", bearingText.getText().toString());
        } else {
            lastEditor = editor.putInt(addedFire + "TrgLocalized", 0);
        }
        // Commits whichever edit its branch performed last, Trg_G or TrgLocalized 0, so both paths
        // are written before the fire-prep fields.
        lastEditor.commit();
        // These fire-prep values are saved on every call, whichever target branch ran.
        editor.putString(addedFire + "PrPD", amendFirstInput.getText().toString()).commit();
        editor.putString(addedFire + "PrPN", amendSecondInput.getText().toString()).commit();
        editor.putBoolean(addedFire + "FirePrepMode", amendSwitch.isChecked()).commit();
    }

    /*
     * Builds and drives the input pages of a fire-calculation screen: it wires page-specific fields
     * and spinners, colours the form, reads the entered point and converts it to latitude/longitude,
     * and forwards map and KNP choices to one of three map back ends. The integer fireMode picks the
     * back end everywhere: 4 goes to coursePresenter, 3 to fireCalculator, any other value to
     * mapFragmentHelper. chargeFactor picks the coordinate format, both for showing the hemisphere
     * spinners and for the conversion in collectInputs. The shared lists (modeLabels, floatListA and
     * the like) are refilled by collectInputs and hold one entry each afterwards.
     */
    /**
     * One activity acts as its own listener for touches, spinner selections, action-bar tabs, clicks
     * and checkbox changes, so handlers set up in setupPage (such as the checkbox on page 3) call back
     * into this object.
     */

    Spinner correctionSpinner;
    EditText heightText;
    public Spinner altCoordSpinner;
    Spinner point2Spinner;
    Spinner leftDirectionSpinner;
    Spinner fourthSpinner;
    EditText rightMduInput;
    Spinner corrSpinner;
    public Spinner corrSignSpinner;
    public Spinner corrDirectionSpinner;
    public EditText corrValueEditor;
    public EditText altOverride;
    CheckBox disturbanceCheck;
    Spinner nzrDirSpinner;
    Spinner directionSpinner;
    EditText correctionText;
    EditText ammoInput;
    /**
     * Passed as the second argument of setMapParams for both the fireCalculator and
     * mapFragmentHelper back ends.
     */
    public int firePhase;
    EditText deltaMinutesText;
    ImageView emptyHintView;
    /**
     * Passed to the Google map helper. The "Atlas" preference read for the offline atlas goes into
     * a local of the same name and leaves this field unchanged.
     */
    public String atlasFolder;
    /**
     * When chargeFactor is 1, the FireMapView applies the saved dX/dY offset held in calcParam1
     * and calcParam2; chargeFactor is also passed to the offline atlas info view.
     */
    public int calcParam2;

    /**
     * Binds the widgets of page 1 to 4 and styles them. Several fields (altCoordFirst..Third,
     * correctionList) are reassigned per page, so after a call they point at the views of the page
     * just set up. Other pages' views then stay unbound. Pages outside 1..4 bind nothing but still
     * call layoutButtons.
     */
    private void setupPage(int page) {

        switch (page) {//setup

            // Page 1: four coordinate fields with auto-advance, the correction list, an enabled
            // button and an optional hemisphere spinner.
            case 1 -> {

                ((LinearLayout) findViewById(R.id.pr1_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                altCoordFirst = (EditText) findViewById(R.id.Pr1_X1);

                altCoordSecond = (EditText) findViewById(R.id.Pr1_NZ1);

                altCoordThird = (EditText) findViewById(R.id.Pr1_Y1);

                altCoordFourth = (EditText) findViewById(R.id.Pr1_H1);

                altCoordFirst.setBackgroundColor(Color.argb(120, 230, 230, 230));

                altCoordThird.setBackgroundColor(Color.argb(120, 230, 230, 230));

                altCoordSecond.setBackgroundColor(Color.argb(120, 230, 230, 230));
                altCoordFourth.setBackgroundColor(Color.argb(120, 230, 230, 230));

                altCoordFirst.setTextColor(Color.BLUE);

                altCoordThird.setTextColor(Color.BLUE);

                altCoordSecond.setTextColor(Color.BLUE);

                altCoordFourth.setTextColor(Color.BLUE);
                // Chains focus from field to field: once a field reaches the given length (7, then
                // 2, then 6) input moves to the next field. The fourth field has no watcher, so
                // input ends there.
                altCoordFirst.addTextChangedListener(new AutoAdvanceWatcher(altCoordFirst, altCoordSecond, 7));
                altCoordSecond.addTextChangedListener(new AutoAdvanceWatcher(altCoordSecond, altCoordThird, 2));
                altCoordThird.addTextChangedListener(new AutoAdvanceWatcher(altCoordThird, altCoordFourth, 6));

                // Rebinding the list on every page lets the single corrAdapter appear on whichever
                // page is active.
                correctionList = (ListView) findViewById(R.id.Pr1_CorrList);

                correctionList.setAdapter(corrAdapter);

                pageButton = (Button) findViewById(R.id.Pr1_pgz);

                pageButton.setEnabled(true);

                ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);

                spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                altCoordSpinner = (Spinner) findViewById(R.id.Pr1_hemi);

                altCoordSpinner.setAdapter(spAdapter);

                // The spinner always starts at its first hemisphere entry; it is visible only for
                // chargeFactor 2 or more, so lower formats never offer a hemisphere choice.
                altCoordSpinner.setSelection(0);
                if (chargeFactor >= 2){

                    altCoordSpinner.setVisibility(View.VISIBLE);}
                else{
                    altCoordSpinner.setVisibility(View.GONE);

                }

            }

            // Page 2: two point pickers from knpList, left/right mode spinners, result coordinate
            // fields and four two-character direction fields.
            case 2 -> {

                ((LinearLayout) findViewById(R.id.Pr2_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                correctionList = (ListView) findViewById(R.id.Pr2_CorrList); correctionList.setAdapter(corrAdapter);

                // One adapter instance feeds both pickers, so both always list the same knpList
                // entries in the same order.
                ArrayAdapter<String> spAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, knpList);

                firstSpinner = (Spinner) findViewById(R.id.Pr2_SelectP1);

                firstSpinner.setAdapter(spAdapter2);

                point2Spinner = (Spinner) findViewById(R.id.Pr2_SelectP2);

                point2Spinner.setAdapter(spAdapter2);
                ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(this, R.array.ModeSN, android.R.layout.simple_spinner_item);

                spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                leftDirectionSpinner = (Spinner) findViewById(R.id.Pr2_Left);

                leftDirectionSpinner.setAdapter(spAdapter);

                fourthSpinner = (Spinner) findViewById(R.id.Pr2_Right);

                fourthSpinner.setAdapter(spAdapter);

                altCoordFirst = (EditText) findViewById(R.id.Pr2_Xrez);

                altCoordSecond = (EditText) findViewById(R.id.Pr2_NZrez);

                altCoordThird = (EditText) findViewById(R.id.Pr2_Yrez);

                altCoordFirst.setBackgroundColor(Color.argb(120, 230, 230, 230));

                altCoordFirst.setTextColor(Color.BLUE);

                altCoordThird.setBackgroundColor(Color.argb(120, 230, 230, 230));

                altCoordThird.setTextColor(Color.BLUE);

                altCoordSecond.setBackgroundColor(Color.argb(120, 230, 230, 230));

                altCoordSecond.setTextColor(Color.BLUE);

                leftBduInput = (EditText) findViewById(R.id.Pr2_bduLeft);

                fireDistanceInput = (EditText) findViewById(R.id.Pr2_mduLeft);

                rightBduInput = (EditText) findViewById(R.id.Pr2_bduRight);

                rightMduInput = (EditText) findViewById(R.id.Pr2_mduRight);

                leftBduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                leftBduInput.setTextColor(Color.BLUE);
                fireDistanceInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                fireDistanceInput.setTextColor(Color.BLUE);

                rightBduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                rightBduInput.setTextColor(Color.BLUE);

                rightMduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                rightMduInput.setTextColor(Color.BLUE);
                // Each two-character field hands focus on to the next one: left, then the field
                // after it, then the two right-side fields. rightMduInput is last and has no
                // watcher.
                leftBduInput.addTextChangedListener(new AutoAdvanceWatcher(leftBduInput, fireDistanceInput, 2));
                fireDistanceInput.addTextChangedListener(new AutoAdvanceWatcher(fireDistanceInput, rightBduInput, 2));
                rightBduInput.addTextChangedListener(new AutoAdvanceWatcher(rightBduInput, rightMduInput, 2));
                ArrayAdapter<CharSequence> spAdapter1 = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);

                spAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                corrSpinner = (Spinner) findViewById(R.id.Pr2_hemi);

                corrSpinner.setAdapter(spAdapter1);

                corrSpinner.setSelection(0);
                // Same rule as page 1: hemisphere choice only for chargeFactor 2 or more.
                if (chargeFactor >= 2){
                    corrSpinner.setVisibility(View.VISIBLE);}
                else{
                    corrSpinner.setVisibility(View.GONE);
                }
            }

            // Page 3: north/south and west/east correction spinners with their value fields, plus
            // a checkbox handled through this activity's click listener.
            case 3 -> {

                ((LinearLayout) findViewById(R.id.pr3_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                correctionList = (ListView) findViewById(R.id.Pr3_CorrList); correctionList.setAdapter(corrAdapter);
                corrSignSpinner = (Spinner) findViewById(R.id.Pr3_NS);
                ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(this, R.array.LineNS, android.R.layout.simple_spinner_item);
                spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                corrSignSpinner.setAdapter(spAdapter);
                corrDirectionSpinner = (Spinner) findViewById(R.id.Pr3_WE);
                ArrayAdapter<CharSequence> spAdapter1 = ArrayAdapter.createFromResource(this, R.array.LineWE, android.R.layout.simple_spinner_item);
                spAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                corrDirectionSpinner.setAdapter(spAdapter1);
                corrValueEditor = (EditText) findViewById(R.id.Pr3_otklNS);
                corrValueEditor.setBackgroundColor(Color.argb(120, 230, 230, 230));
                corrValueEditor.setTextColor(Color.BLUE);
                altOverride = (EditText) findViewById(R.id.Pr3_otklWE);
                altOverride.setBackgroundColor(Color.argb(120, 230, 230, 230));
                altOverride.setTextColor(Color.BLUE);

                // Widths are fractions of screenWidth: with screenWidth 1080 each spinner gets
                // (int)(356.4) = 356 pixels and each field (int)(216.0) = 216. invalidate then
                // redraws with the new sizes.
                corrSignSpinner.getLayoutParams().width = (int) (screenWidth*0.33);
                corrValueEditor.getLayoutParams().width = (int) (screenWidth*0.2);

                corrDirectionSpinner.getLayoutParams().width = (int) (screenWidth*0.33);
                altOverride.getLayoutParams().width = (int) (screenWidth*0.2);
                corrValueEditor.invalidate();
                corrSignSpinner.invalidate();
                altOverride.invalidate();
                corrDirectionSpinner.invalidate();
                // After three characters in the first correction value, focus moves to the second
                // one.
                corrValueEditor.addTextChangedListener(new AutoAdvanceWatcher(corrValueEditor, altOverride, 3));

                disturbanceCheck= (CheckBox) findViewById(R.id.Pr3_FromFireDir);
                disturbanceCheck.setOnClickListener(this);
            }

            // Page 4: direction and range spinners and three numeric fields; the two two-character
            // fields lead on to correctionText.
            case 4 -> {

                ((LinearLayout) findViewById(R.id.Pr4_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                correctionList = (ListView) findViewById(R.id.Pr4_CorrList); correctionList.setAdapter(corrAdapter);
                nzrDirSpinner = (Spinner) findViewById(R.id.Pr4_NZR_Dir);
                ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(this, R.array.NZR_dir, android.R.layout.simple_spinner_item);
                spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                nzrDirSpinner.setAdapter(spAdapter);
                directionSpinner = (Spinner) findViewById(R.id.Pr4_NZR_Dal);
                ArrayAdapter<CharSequence> spAdapter1 = ArrayAdapter.createFromResource(this, R.array.NZR_dal, android.R.layout.simple_spinner_item);
                spAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                directionSpinner.setAdapter(spAdapter1);
                correctionText = (EditText) findViewById(R.id.Pr4_nzrdal);
                correctionText.setBackgroundColor(Color.argb(120, 230, 230, 230));
                correctionText.setTextColor(Color.BLUE);
                ammoInput = (EditText) findViewById(R.id.Pr4_nzrbdu);
                ammoInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                ammoInput.setTextColor(Color.BLUE);
                deltaMinutesText = (EditText) findViewById(R.id.Pr4_nzrmdu);
                deltaMinutesText.setBackgroundColor(Color.argb(120, 230, 230, 230));
                deltaMinutesText.setTextColor(Color.BLUE);
                ammoInput.addTextChangedListener(new AutoAdvanceWatcher(ammoInput, deltaMinutesText, 2));
                deltaMinutesText.addTextChangedListener(new AutoAdvanceWatcher(deltaMinutesText, correctionText, 2));
            }
        }//endswitch
        // Runs after the switch for every page number, so button layout follows the requested page
        // even when no case matched.
        layoutButtons(page);
        // Only the course back end records the current page; other fire modes ignore it.
        if (fireMode == 4 && coursePresenter != null) {

            coursePresenter.currentPage = page;
        }
    }

    /**
     * Colours the main form for drawMode 0 or 1 and pushes the mode into placePointsView. Any
     * other value leaves the colours as they were but still updates the status colour and the
     * drawing view.
     */
    private void applyTheme() {

        switch (drawMode) {

            case 0:

                topLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));

                scrollView.setBackgroundColor(Color.argb(120, 180, 180, 120));

                pointXField.setBackgroundColor(Color.argb(120, 230, 230, 230));

                heightText.setBackgroundColor(Color.argb(120, 230, 230, 230));

                angleInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                distanceInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                altitudeInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                fInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                bearingText.setBackgroundColor(Color.argb(120, 230, 230, 230));

                pointXField.setTextColor(Color.BLUE);

                angleInput.setTextColor(Color.BLUE);

                distanceInput.setTextColor(Color.BLUE);

                altitudeInput.setTextColor(Color.BLUE);

                heightText.setTextColor(Color.BLUE);

                fInput.setTextColor(Color.BLUE);

                bearingText.setTextColor(Color.BLUE);

                amendFirstInput.setTextColor(Color.BLUE);

                amendSecondInput.setTextColor(Color.BLUE);

                amendFirstInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                amendSecondInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                break;

            // Mode 1 changes only backgrounds of the two panels and text colours; the field
            // backgrounds set by an earlier mode-0 call are not reset.
            case 1:
                topLayout.setBackgroundColor(Color.TRANSPARENT);

                scrollView.setBackgroundColor(Color.TRANSPARENT);
                pointXField.setTextColor(Color.BLACK);
                angleInput.setTextColor(Color.BLACK);

                distanceInput.setTextColor(Color.BLACK);

                altitudeInput.setTextColor(Color.BLACK);
                heightText.setTextColor(Color.BLACK);
                fInput.setTextColor(Color.BLACK);
                bearingText.setTextColor(Color.BLACK);
                amendFirstInput.setTextColor(Color.BLACK);
                amendSecondInput.setTextColor(Color.BLACK);
                break;
        }
        // Status text is red whatever drawMode is.
        statusLabel.setTextColor(Color.RED);

        placePointsView.drawMode = drawMode;

        // invalidate makes the view redraw with the mode just set.
        placePointsView.invalidate();
    }

    /**
     * Sends map parameters to the back end picked by fireMode and asks it to redraw. Each branch
     * does nothing when its back end is null. The default branch also does nothing unless isGooglePlayServicesAvailable
     * returns ConnectionResult.SUCCESS.
     */
    private void startCalculation() {// Передача параметров расчёта в активную карту

        prefs.getFloat("Lat_FP", 0.0F);
        prefs.getFloat("Lng_FP", 0.0F);

        switch (fireMode) {
            case 4:
                if (coursePresenter != null) {
                    coursePresenter.scale = 30;
                    coursePresenter.refreshMap();
                }
                break;
            case 3:
                if (fireCalculator != null) {

                    // Map parameters are identical for fireCalculator and mapFragmentHelper: atlas
                    // folder, firePhase, 30, the two fixed constants and the stored centre.
                    fireCalculator.setMapParams(atlasFolder, firePhase, 30, 8624, 7218, centerLat, centerLng);
                    fireCalculator.refreshMap();}
                break;
            default:
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

                    if (mapFragmentHelper != null) {
                        mapFragmentHelper.setMapParams(atlasFolder, firePhase, 30, 8624, 7218, centerLat,centerLng);
                        mapFragmentHelper.refreshMap();
                    }
                }
                break;
        }
    }

    /**
     * Looks up the KNP chosen in knpSpinner and shows it on the active back end. Coordinates are
     * looked up only for fire modes 0 and 3; the course back end takes just the name.
     */
    private void applyKnpSelection() {

        String selectedName = "";

        float selectedLat = 0.0F;

        float selectedLng = 0.0F;

        // Шаг 1. Определяем выбранное KNP из спиннера
        if (fireMode == 3 || fireMode == 0) {
            // Position 0 counts as "nothing selected", so name and coordinates stay empty and
            // zero.
            if (knpSpinner.getSelectedItemPosition() > 0) {

                selectedName = knpSpinner.getSelectedItem().toString();

                // KNP entries live in the preferences file named by the Pref_FileName string,
                // stored as parallel indexed keys KNP_NAME<i>, Lat_KNP<i>, Lng_KNP<i> for i from 0
                // to Keep_KNP - 1.
                SharedPreferences knpPrefs = context.getSharedPreferences(context.getResources().getString(R.string.Pref_FileName), 0);

                int keepCount = knpPrefs.getInt("Keep_KNP", 0);

                // Linear scan where the first matching name wins. For example, with Keep_KNP 3 and
                // the selected name stored under KNP_NAME1, the loop reads Lat_KNP1 and Lng_KNP1
                // and stops. With no match the coordinates stay 0.
                for (int i = 0; i < keepCount; i++) {

                    String knpName = knpPrefs.getString(String.format("KNP_NAME%d", i), "");

                    if (selectedName.equals(knpName)) {

                        selectedLat = knpPrefs.getFloat(String.format("Lat_KNP%d", i), 0.0F);

                        selectedLng = knpPrefs.getFloat(String.format("Lng_KNP%d", i), 0.0F);
                        break;
                    }
                }
            }
        }
        // Шаг 2. Передаём KNP в активный режим
        switch (fireMode) {
            // The course back end resolves the KNP from its name alone.
            case 4:

                if (coursePresenter != null) {

                    if (knpSpinner != null && knpSpinner.getSelectedItemPosition() > 0)  {

                        coursePresenter.showKnp(knpSpinner.getSelectedItem().toString());
                    }
                }
                break;

                // Clearing before showing keeps a single KNP marker on fireCalculator.
                case 3:

                    if (fireCalculator != null) {
                        if (knpSpinner != null && knpSpinner.getSelectedItemPosition() > 0)  {
                            fireCalculator.clearKnp();

                            fireCalculator.showKnp(selectedName, selectedLat, selectedLng);
                        }
                    }
                    break;
                // Unlike cases 4 and 3, this branch does not test the spinner position. It clears
                // and shows even when nothing is selected, passing an empty name and zero
                // coordinates.
                default:

                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

                        if (mapFragmentHelper != null) {
                            mapFragmentHelper.clearKnp();
                            mapFragmentHelper.showKnp(selectedName, selectedLat, selectedLng);
                        }
                    }
                    break;

        }

    }

    /**
     * Reads the main form into the shared single-entry lists and works out the point's
     * latitude/longitude into floatListA/floatListB. A point comes either from manual fields
     * (spinner position 0), converted according to chargeFactor, or from the stored lists at
     * position minus one. Integer.parseInt throws NumberFormatException on any non-numeric,
     * non-empty field text.
     */
    private void collectInputs() {

        modeLabels.clear();

        // Position 0 means a manually entered point, which has no label, so an empty string is
        // stored.
        if (gunSpinner.getSelectedItemPosition() == 0) {
            modeLabels.add("");
        } else {
            modeLabels.add(gunSpinner.getSelectedItem().toString());
        }
        labelValues.clear();

        labelValues.add(heightText.getText().toString()); shotLabels.clear();

        shotLabels.add(pointXField.getText().toString());

        angleValues.clear(); angleValues.add(angleInput.getText().toString());
        distanceValues.clear();
        distanceValues.add(distanceInput.getText().toString());

        altitudeValues.clear(); altitudeValues.add(altitudeInput.getText().toString());
        secondaryValues.clear();
        secondaryValues.add(fInput.getText().toString());
        shotUnits.clear(); shotUnits.add(bearingText.getText().toString());

        directionValues.clear();
        idValues.clear();

        // Stores the hemisphere spinner's position, not its text.
        directionValues.add(correctionSpinner.getSelectedItemPosition());

        floatListA.clear(); floatListB.clear();

        if (gunSpinner.getSelectedItemPosition() == 0) {

            float calcLat = 0.0F;
            float calcLng = 0.0F;
            // Branch choice by example: chargeFactor 0 or 1 with a non-empty distance field uses
            // Gauss-Kruger. chargeFactor 2 with a non-empty distance uses TorsaTro.utmToLatLng. An empty
            // distance field, or chargeFactor 3 or more, leaves the result at 0, 0.
            if (distanceInput.getText().toString().isEmpty() || chargeFactor >= 2) {
                // Формат 2: пересчёт координат выполняет нативный код
                if (!distanceInput.getText().toString().isEmpty() && chargeFactor == 2) {
                    // Argument order here is point field, angle field, distance field, plus the
                    // hemisphere spinner position. Elements 0 and 1 of the returned array are
                    // taken as latitude and longitude.
                    double easting = pointXField.getText().toString().isEmpty()
                            ? 0.0 : Integer.parseInt(pointXField.getText().toString());
                    double northing = !angleInput.getText().toString().isEmpty()
                            ? Integer.parseInt(angleInput.getText().toString()) : 0.0;
                    int heightVal = distanceInput.getText().toString().isEmpty()
                            ? 0 : Integer.parseInt(distanceInput.getText().toString());

                    float[] wgs_tmp = TorsaTro.utmToLatLng(easting, northing, heightVal, correctionSpinner.getSelectedItemPosition());
                    calcLat = wgs_tmp[0];
                    calcLng = wgs_tmp[1];

                }
            } else {
                // Формат 0/1: Гаусс-Крюгер → WGS84
                boolean hemiNorth = chargeFactor == 1;
                // Here the order differs from the NDK path: point field, then distance field, then
                // angle field, followed by the hemisphere flag and calcParam1/calcParam2. Empty
                // fields count as 0.
                GaussKrugerInverse gkInv = new GaussKrugerInverse(pointXField.getText().toString().isEmpty() ? 0 : Integer.parseInt(pointXField.getText().toString()), distanceInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(distanceInput.getText().toString()), angleInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(angleInput.getText().toString()), hemiNorth,calcParam1, calcParam2);
                gkInv.computeLatLon();
                // Longitude goes in before latitude. toWgs84 must run before wgsLatitude and
                // wgsLongitude are read.
                Sk42ToWgs sk42wgs = new Sk42ToWgs(gkInv.longitude, gkInv.latitude);
                sk42wgs.toWgs84();
                calcLat = (float) sk42wgs.wgsLatitude;
                calcLng = (float) sk42wgs.wgsLongitude;
            }
            // Every manual entry appends exactly one coordinate pair and id 0, even when both
            // values stayed 0.
            floatListA.add(calcLat);
            floatListB.add(calcLng);

            idValues.add(0);

        } else {
            // Subtracting one maps spinner position 1 to stored index 0. The three lists must be
            // at least as long as the spinner's item count minus one.
            floatListA.add(latValues.get(gunSpinner.getSelectedItemPosition() - 1));
            floatListB.add(angleList.get(gunSpinner.getSelectedItemPosition() - 1));

            idValues.add(indexList.get(gunSpinner.getSelectedItemPosition() - 1));
        }
    }

    /**
     * Hides the empty-list hint while resultLines is null or empty and shows it once there are
     * results.
     */
    private void updateHintVisibility() {
        if ((resultLines == null || resultLines.isEmpty()) && emptyHintView != null) {
            emptyHintView.setVisibility(View.INVISIBLE);} else { emptyHintView.setVisibility(View.VISIBLE);
        }

    }

    /*
     * Drives a map-based fire-correction screen. It reads saved settings and front-line points from
     * preferences, then starts one of three map back ends chosen by the stored map service value: a
     * FireMapView, an offline osmdroid atlas, or a Google map fed through GoogleMapHelper. Each back
     * end is handed the shared target and front-line lists kept in the activity's fields. It also
     * sizes the controls of four correction pages from the screen size, asks for confirmation through
     * dialogs before destructive actions, and turns two azimuths on a circle of azimuthDivisions*100
     * units into a right/left offset or label. readScreenSize must run before layoutButtons or
     * loadPreferences, since both read screenWidth.
     */
    /**
     * The activity is its own touch, spinner-selection, action-bar tab, click and checked-change
     * listener, so views can be wired straight to it; layoutButtons, for one, registers it on each
     * page's corrImage.
     */
    TextView fireLabel;
    public TextView atlasLabel;

    Button calculateButton1, calculateButton2, calculateButton3, calculateButton4;
    Button cancelButton1, cancelButton2, cancelButton3, cancelButton4;
    int corrCount;
    /**
     * azimuthDivisions scales the angle circle: a full turn is azimuthDivisions*100 units, half a
     * turn *50 and a quarter *25, as used by the offset, label and sum methods.
     * Azimuths are kept in the range 0 to azimuthDivisions*100; for example, 60 gives 0..5999.
     * Size of a full circle in whole units; azimuths are kept in hundredths, so the circle spans
     * azimuthDivisions*100 (6000 when this is 60).
     * 60 or 64 depending on the stored PrefBDU setting, and also passed to GeoConverter from the
     * measurement dialog.
     */
    public int azimuthDivisions;
    public int mapPreference;

    /**
     * These lists run in parallel, one entry per firing position at the same index, filled from
     * the FP_*%d keys in loadFromPrefs; the fire_fp branch reads all of them with one index, so
     * they must stay the same length and order.
     */
    ArrayList<String> fireAzimuthList;
    ArrayList<String> fireRangeList, fireTimeList;
    /**
     * Per-fire-position lists; clearAllLists empties them together with the point lists so all
     * stay the same length.
     */
    ArrayList<String> fireChargeList, fireNoteList;
    ArrayList<String> fireDistList, fireSpreadList;
    ArrayList<String> fireHeightList, fireSlopeList;
    public ArrayList<String> fpDovs;
    ArrayList<Float> fireElevationList, fireWeightList;
    ArrayList<Integer> fireCodeList, fpArtList, fpOtnList;
    /**
     * Parallel per-target lists: entry j belongs to knpNames entry j+1, because knpNames starts
     * with a placeholder.
     */
    ArrayList<String> pointCodes;
    ArrayList<String> corrLabels, corrNames, corrNotes, corrIds;
    ArrayList<String> corrTargets, corrUnits, corrPaths;

    ArrayList<String> flXs, flYs;



    /**
     * Restores settings from the app's private preference file, fills the two range labels and
     * appends the saved front-line points. It then builds the map view chosen by fireMode and
     * finally calls applyKnpSelection. Every call appends to floatListC and floatListD, so calling
     * it twice without clearing them doubles the front line.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        int i_d;
        mapGrid = prefs.getInt("MapGrid", 0);
        showTrgSize = prefs.getBoolean("ShowTrgSize", false);
        showTrgNum = prefs.getBoolean("ShowTrgNum", false);
        fireMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("MapsService", "0"));
        mapGrid = prefs.getInt("MapGrid", 0);
        mapPreference = prefs.getInt(getResources().getString(R.string.MapPref), 0);
        calcParam1 = prefs.getInt("dX", 0);
        calcParam2 = prefs.getInt("dY", 0);
        dal1Label.setText("");
        dalMinLabel.setText("");
        dal1Label.setTextColor(Color.RED);
        dal1Label.setWidth((int) (screenWidth * 0.07));
        dalMinLabel.setTextColor(Color.rgb(255, 0, 255));
        dalMinLabel.setWidth((int) (screenWidth * 0.07));

        // The two labels always show these fixed figures, the same pair later given to the Google
        // map helper as its ranges.
        i_d = 8624;
        dal1Label.setText(String.format("%d", i_d));
        i_d = 7218;
        dalMinLabel.setText(String.format("%d", i_d));

        collectInputs();

        // FrLine stores how many points were saved, and point hh sits under FL_Lat<hh> and
        // FL_Lng<hh>. A count of 3 reads keys 0 to 2, and a missing key yields 0.
        int cntR4 = prefs.getInt("FrLine", 0);
        if (cntR4 > 0) {
            for (int hh = 0; hh < cntR4; hh++) {
                floatListC.add(prefs.getFloat(String.format("FL_Lat%d", hh), 0));
                floatListD.add(prefs.getFloat(String.format("FL_Lng%d", hh), 0));
            }
        }


        switch (fireMode) {
            case 3: {
                // The offset is applied before configure, and only when chargeFactor is 1.
                if (chargeFactor == 1) {
                    fireCalculator.setOffset(calcParam1, calcParam2);
                }

                fireCalculator.configure(azimuthDivisions, chargeFactor, MainActivity.isLargeScreen, atlasLabel, showTrgNum, false, showTrgSize,
                        mapGrid, mapPreference);
                // The target lists are handed over after startCalculation and before redraw, so
                // the first drawing already includes them and the front line.
                startCalculation();
                fireCalculator.setTargets(modeLabels, labelValues, shotLabels, distanceValues, angleValues,null,
                         null, secondaryValues, shotUnits, floatListA,
                        floatListB,directionValues,idValues
                );

                fireCalculator.setFrontLine(floatListC, floatListD);
                fireCalculator.setOwner(this);
                fireCalculator.refreshMap();
                // When at least one target exists, the first one is shown straight away, reading
                // index 0 of each parallel list.
                if (modeLabels != null) {

                    if (!modeLabels.isEmpty()) {
                        fireCalculator.showTarget(modeLabels.get(0), labelValues.get(0),
                                floatListA.get(0), floatListB.get(0), idValues.get(0),
                                secondaryValues.get(0), shotUnits.get(0));
                    }

                }

            }
            break;
            case  4: {
                coursePresenter = new OfflineAtlas(context, 4);
                coursePresenter.setMapView((MapView) findViewById(R.id.OffAtlasMapView));
                coursePresenter.setInfoView(atlasLabel, chargeFactor);
                Spinner selectMaps;

                // Position 0 of the KNP spinner is skipped, so showKnp only gets a choice past
                // the first entry.
                if (knpSpinner != null) {
                    if (knpSpinner.getSelectedItemPosition() > 0) {
                        coursePresenter.showKnp(knpSpinner.getSelectedItem().toString());
                    }
                }

                if (coursePresenter != null) {
                    boolean fsv = false;
                    coursePresenter.currentDataView = findViewById(R.id.OffAtlas_CurrData);
                    // Maps default to the OffLineMaps folder under the app data folder. The saved
                    // SelectedAtlasFolder replaces it only when MapFolder is not "0" and that
                    // folder name is non-empty.
                    String defaultMapFolder = MainActivity.dataFolder + "/OffLineMaps";

                    SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(this);
                    String currService = prf.getString("SelectedAtlasFolder", "");
                    String mapFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("MapFolder", "0");
                    if (!mapFolder.equals("0") && !currService.isEmpty()) {
                        defaultMapFolder = currService;
                    }
                    coursePresenter.setMapsFolder(defaultMapFolder);

                    // An atlas opens only when the Atlas preference names one. The list, tile,
                    // overlay, show, centering and refresh steps run, in this order, only if
                    // openAtlas reports success.
                    String atlasFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("Atlas", "");
                    if (!atlasFolder.isEmpty()) {
                        fsv = coursePresenter.openAtlas(defaultMapFolder + '/' + atlasFolder);
                        if (fsv) {
                            coursePresenter.loadMapList();
                            coursePresenter.loadTiles();
                            coursePresenter.loadOverlays();
                            coursePresenter.showAtlas();
                            coursePresenter.centerMap();
                            coursePresenter.refreshMap();
                        }
                    }

                    // The map-selection spinner is attached even when no atlas was opened.
                    selectMaps = findViewById(R.id.OffAtlas_SelectMaps);
                    coursePresenter.setMapSpinner(selectMaps);

                }
            }

            break;
            default: // Google Maps
            {
                // Without usable Play Services no map is created. A dialog is offered only when
                // the error is one the user can resolve, using request code 9757.
                int playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                if (playServices != ConnectionResult.SUCCESS) {
                    if (GooglePlayServicesUtil.isUserRecoverableError(playServices)) {
                        GooglePlayServicesUtil.getErrorDialog(playServices, this, 9757).show();
                    }
                } else {
                    mapFragmentHelper = new GoogleMapHelper(context, 4);
                    SupportMapFragment mapFragment =
                            (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                    // All settings reach the helper before getMapAsync, because the helper is the
                    // callback that receives the map later, once it is ready.
                    mapFragmentHelper.initialize();
                    mapFragmentHelper.setFirePhase(firePhase);
                    mapFragmentHelper.setGridStep(30);
                    mapFragmentHelper.setRanges(8624, 7218);
                    mapFragmentHelper.setFrontLine(floatListC, floatListD);
                    mapFragmentHelper.setMapParams(atlasFolder, firePhase, 30, 8624, 7218, centerLat, centerLng);
                    mapFragment.getMapAsync(mapFragmentHelper);

                }
            }
        }
        // Runs for every map mode, after the back end has been set up.
        applyKnpSelection();

    }


    /**
     * Gives the correction result lists fresh empty instances. Any object still holding the
     * previous lists keeps their old contents.
     */
    private void initCorrLists() {
        resultLines = new ArrayList<>();
        corr1List = new ArrayList<>();
        angleLines = new ArrayList<>();
        corrDistances = new ArrayList<>();
        bearingValues = new ArrayList<>();
        azList = new ArrayList<>();

        resultLines.clear();
        corr1List.clear();
        angleLines.clear();
        corrDistances.clear();
        bearingValues.clear();
        azList.clear();
    }


    /**
     * Creates empty lists for KNP, point, correction and fire data. Of the front-line lists, only
     * floatListD is created here, so floatListC and the per-target lists must already exist before
     * loadPreferences uses them.
     */
    private void initLists() {
        knpNames = new ArrayList<>();
        knpNames2 = new ArrayList<>();
        pointCodes2 = new ArrayList<>();
        pointYs = new ArrayList<>();

        pointHeights = new ArrayList<>();
        pointFs = new ArrayList<>();
        pointGs = new ArrayList<>();
        pointCodes = new ArrayList<>();

        angleList = new ArrayList<>();
        latValues = new ArrayList<>();
        pointHemis = new ArrayList<>();

        indexList = new ArrayList<>();
        knpList = new ArrayList<>();
        knpXs = new ArrayList<>();
        elevationList = new ArrayList<>();
        correctionList2 = new ArrayList<>();
        knpHeights = new ArrayList<>();
        idList = new ArrayList<>();

        corrNames = new ArrayList<>();
        corrIds = new ArrayList<>();
        corrLabels = new ArrayList<>();
        corrNotes = new ArrayList<>();
        corrPaths = new ArrayList<>();
        corrTypes = new ArrayList<>();
        corrUnits = new ArrayList<>();
        corrTargets = new ArrayList<>();

        flXs = new ArrayList<>();
        flYs = new ArrayList<>();
        flXs.clear();
        flYs.clear();
        fireDeltaList = new ArrayList<>();
        fireAzimuthList = new ArrayList<>();
        fireRangeList = new ArrayList<>();
        fireTimeList = new ArrayList<>();

        fireChargeList = new ArrayList<>();
        fireCodeList = new ArrayList<>();
        fireNoteList = new ArrayList<>();
        fireDistList = new ArrayList<>();

        fireSpreadList = new ArrayList<>();
        fireHeightList = new ArrayList<>();
        fireSlopeList = new ArrayList<>();
        fpDovs = new ArrayList<>();
        fireElevationList = new ArrayList<>();
        fireWeightList = new ArrayList<>();
        fpArtList = new ArrayList<>();
        fpOtnList = new ArrayList<>();
        floatListD = new ArrayList<>();


    }

    /**
     * Returns the size of the turn from `from` to `to`, as measured by angularDifference. It is
     * positive in the case buildDirectionLabel calls right and negative for left. Pairs less than
     * half a circle apart are compared directly; otherwise only a wrap between the lowest and
     * highest quarters counts. Example with azimuthDivisions 60 (circle 6000): from 5900 and to
     * 100 lie in the top and bottom quarters, giving -diff. From 2000 and to 5500 are 3500 apart
     * but in neither band, so the result is 0.
     */
    private int signedOffset(int from, int to) {
        if (from == to) {
            return 0;
        }
        int diff = angularDifference(from, to);
        if (from >= to && Math.abs(from - to) < azimuthDivisions * 50) {
            return diff;
        }

        if (from <= to && Math.abs(from - to) < azimuthDivisions * 50) {
            return -diff;
        }
        if (from <= azimuthDivisions * 25 && to >= azimuthDivisions * 75) {
            return diff;
        }

        if (to <= azimuthDivisions * 25 && from >= azimuthDivisions * 75) {
            return -diff;
        }
        return 0;
    }

    /**
     * Battery mode keeps each correction's own azimuth in azList. This totals their signedOffset
     * steps from the reference onto the limit direction at index 1, wrapped into the circle, as
     * gun mode accumulates its stored directions.
     */
    private int accumulatedAzimuth() {
        int total = azList.get(1);
        for (int i = 2; i < azList.size(); i++) {
            total += signedOffset(azList.get(0), azList.get(i));
        }
        return Math.floorMod(total, azimuthDivisions * 100);
    }

    /**
     * Returns the gap between azimuths a and b on a circle of divisions*100 units. It is the
     * direct difference when they are at most half a circle apart, and a wrapped sum otherwise.
     * The 1500 and 6000 literals are fixed and do not scale with divisions. Example with divisions
     * 60: a 100 and b 5900 are 5800 apart and a is at most 1500, so the result is 100 + 6000 -
     * 5900 = 200.
     */
    static int circularDelta(int divisions, int a, int b) {
        int delta;
        if (a > b && a - b <= divisions * 50) {
            delta = a - b;
        } else if (b > a && b - a <= divisions * 50) {
            delta = b - a;
        } else if (a <= 1500) {
            delta = a + divisions * 100 - b;
        } else if (b <= divisions * 25) {
            delta = b + divisions * 100 - a;
        } else {
            delta = a + b - divisions * 100;
        }
        // A result of 6000 or more in magnitude is reduced by 6000. With divisions 60 and a equal
        // to b at or below 1500, the wrap branch gives 6000, which this step turns into 0.
        return Math.abs(delta) >= 6000 ? delta - 6000 : delta;
    }

    /**
     * Instance form of the label builder. It sizes the turn with angularDifference and this
     * activity's azimuthDivisions, and picks right or left by the same four cases as signedOffset.
     * The size is printed as hundreds and remainder, so a difference of 215 becomes the right or
     * left word followed by "02-15".
     */
    private String buildDirectionLabel(int startAz, int currentAz) {

        String resStr = "";
        // Equal azimuths return "00-00" at once, with no direction word.
        if (startAz == currentAz) return "00-00";
        int az3 = angularDifference(startAz, currentAz);

        if (startAz >= currentAz && Math.abs(startAz - currentAz) < azimuthDivisions * 50) {//goto right
            resStr = String.format("%s %02d-%02d", getResources().getString(R.string.right), az3 / 100, az3 % 100);
        } else {
            if (startAz <= currentAz && Math.abs(startAz - currentAz) < azimuthDivisions * 50) {//goto left
                resStr = String.format("%s %02d-%02d", getResources().getString(R.string.left), az3 / 100, az3 % 100);
            } else {
                if (startAz <= azimuthDivisions * 25 && currentAz >= azimuthDivisions * 75) {	//goto right
                    resStr = String.format("%s %02d-%02d", getResources().getString(R.string.right), az3 / 100, az3 % 100);
                } else {
                    if (currentAz <= azimuthDivisions * 25 && startAz >= azimuthDivisions * 75)//goto left
                    {
                        resStr = String.format("%s %02d-%02d", getResources().getString(R.string.left), az3 / 100, az3 % 100);
                    }
                }
            }
        }

        // Stays empty when the azimuths are more than half a circle apart but not split between
        // the lowest and highest quarters.
        return resStr;
    }

    /**
     * Static counterpart for callers that have only a Context. It takes the division count as an
     * argument and measures with circularDelta. Example with divisions 60: start 100 and current
     * 5900 are not within half a circle, but start is in the lowest quarter and current in the
     * highest. It returns the right word with circularDelta's 200, printed as "02-00".
     */
    public static String buildDirectionLabel(Context context, int divisions, int startAz, int currentAz) {

        String resStr = "";
        if (startAz == currentAz) return "00-00";
        int az3 = circularDelta(divisions, startAz, currentAz);

        if (startAz >= currentAz && Math.abs(startAz - currentAz) < divisions * 50) {//goto right
            resStr = String.format("%s %02d-%02d", context.getResources().getString(R.string.right), az3 / 100, az3 % 100);
        } else {
            if (startAz <= currentAz && Math.abs(startAz - currentAz) < divisions * 50) {//goto left
                resStr = String.format("%s %02d-%02d", context.getResources().getString(R.string.left), az3 / 100, az3 % 100);
            } else {
                if (startAz <= divisions * 25 && currentAz >= divisions * 75) {	//goto right
                    resStr = String.format("%s %02d-%02d", context.getResources().getString(R.string.right), az3 / 100, az3 % 100);
                } else {
                    if (currentAz <= divisions * 25 && startAz >= divisions * 75)//goto left
                    {
                        resStr = String.format("%s %02d-%02d", context.getResources().getString(R.string.left), az3 / 100, az3 % 100);
                    }
                }
            }
        }

        // As in the instance version, the result is empty when no case matches.
        return resStr;
    }


    /**
     * Asks before deleting. removeLastCorrection runs only from the Delete button; Cancel just
     * dismisses the dialog and changes nothing.
     */
    private void confirmDeleteLastCorr() {

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getResources().getString(R.string.AreYouSure));
        dlg.setMessage(getResources().getString(R.string.LastCorrWillRemove));
        dlg.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dlg.setPositiveButton(getResources().getString(R.string.Delete), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                removeLastCorrection();
            }
        });
        dlg.show();
    }

    /**
     * Clearing happens only after confirmation. clearCorrections runs first, then both amendment
     * inputs are emptied and the amendment switch is turned off, so the screen matches the reset
     * data.
     */
    private void confirmClearTaskData() {

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getResources().getString(R.string.AreYouSure));
        dlg.setMessage(getResources().getString(R.string.TaskDataWillBeRemoved));
        dlg.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dlg.setPositiveButton(getResources().getString(R.string.Clear), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                clearCorrections();
                amendFirstInput.setText("");
                amendSecondInput.setText("");
                amendSwitch.setChecked(false);
            }
        });
        dlg.show();
    }

    /**
     * Sizes the controls of correction page pageIndex (1 to 4) as fractions of the screen width
     * and binds that page's buttons and write image. Any other index leaves corrImage as it was,
     * so the margin code acts on an image bound earlier, or fails if none was bound. Pages 1 and 2
     * also resize the altCoord fields, and page 1 the page button, all of which must already be
     * bound.
     */
    private void layoutButtons(int pageIndex) {
        // 0 means landscape (width greater than height) and 1 means portrait, based on the sizes
        // readScreenSize stored.
        int orientation = (screenWidth > breakpointWidth) ? 0 : 1;

        switch (pageIndex) {
            case 1:
                cancelButton1 = (Button) findViewById(R.id.Corr1Cancel);
                calculateButton1 = (Button) findViewById(R.id.Pr1_CalculatCorr);

                // Cancel and calculate split 92 percent of the width between them. On a 1080-pixel
                // screen, (int)(993.6) is 993, and halved that gives 496 pixels each.
                cancelButton1.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                calculateButton1.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;

                emptyHintView = (ImageView) findViewById(R.id.Pr1_img_Write);

                if (orientation == 0) {
                    altCoordFirst.getLayoutParams().width = (int) (screenWidth * 0.225);
                    altCoordThird.getLayoutParams().width = (int) (screenWidth * 0.225);
                    altCoordFourth.getLayoutParams().width = (int) (screenWidth * 0.15);
                    pageButton.getLayoutParams().width = (int) (screenWidth * 0.3);
                } else {
                    altCoordFirst.getLayoutParams().width = (int) (screenWidth * 0.3);
                    altCoordThird.getLayoutParams().width = (int) (screenWidth * 0.3);
                    altCoordFourth.getLayoutParams().width = (int) (screenWidth * 0.2);
                    // On large screens the page button keeps its layout width in portrait.
                    if (!MainActivity.isLargeScreen) {
                        pageButton.getLayoutParams().width = (int) (screenWidth * 0.45);
                    }
                }
                break;
            case 2:
                cancelButton2 = (Button) findViewById(R.id.Corr2Cancel);
                calculateButton2 = (Button) findViewById(R.id.Pr2_CalculatCorr);

                cancelButton2.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                calculateButton2.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;

                if (orientation == 0) {
                    firstSpinner.getLayoutParams().width = (int) (screenWidth * 0.4);
                    point2Spinner.getLayoutParams().width = (int) (screenWidth * 0.4);
                    leftDirectionSpinner.getLayoutParams().width = (int) (screenWidth * 0.3);
                    fourthSpinner.getLayoutParams().width = (int) (screenWidth * 0.3);

                    altCoordFirst.getLayoutParams().width = (int) (screenWidth * 0.2);
                    altCoordThird.getLayoutParams().width = (int) (screenWidth * 0.2);
                    altCoordFourth.getLayoutParams().width = (int) (screenWidth * 0.1);
                } else {
                    firstSpinner.getLayoutParams().width = (int) (screenWidth * 0.5);
                    point2Spinner.getLayoutParams().width = (int) (screenWidth * 0.5);

                    leftDirectionSpinner.getLayoutParams().width = (int) (screenWidth * 0.25);
                    fourthSpinner.getLayoutParams().width = (int) (screenWidth * 0.25);
                    altCoordFirst.getLayoutParams().width = (int) (screenWidth * 0.3);
                    altCoordThird.getLayoutParams().width = (int) (screenWidth * 0.3);
                    altCoordFourth.getLayoutParams().width = (int) (screenWidth * 0.15);
                }

                emptyHintView = (ImageView) findViewById(R.id.Pr2_img_Write);
                break;
            case 3:
                cancelButton3 = (Button) findViewById(R.id.Corr3Cancel);
                calculateButton3 = (Button) findViewById(R.id.Pr3_CalculatCorr);

                cancelButton3.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                calculateButton3.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                emptyHintView = (ImageView) findViewById(R.id.Pr3_img_Write);
                break;
            case 4:
                cancelButton4 = (Button) findViewById(R.id.Corr4Cancel);
                calculateButton4 = (Button) findViewById(R.id.Pr4_CalculatCorr);

                cancelButton4.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                calculateButton4.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                emptyHintView = (ImageView) findViewById(R.id.Pr4_img_Write);
                break;
        }

        // The write image's right margin is 7.5 percent of the width in landscape. In portrait,
        // large screens get 5 percent and others 7.5 percent, except on page 2, where small
        // screens get no margin and large screens keep 5 percent.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) emptyHintView.getLayoutParams();
        if (orientation == 0) {
            params.rightMargin = (int) (screenWidth * 0.075);
        } else {
            params.rightMargin = (int) (screenWidth * 0.05);
            if (!MainActivity.isLargeScreen) {
                params.rightMargin = (int) (screenWidth * 0.075);
            }
            if (pageIndex == 2 && !MainActivity.isLargeScreen) {
                params.rightMargin = 0;
            }
            if (pageIndex == 2 && MainActivity.isLargeScreen) {
                params.rightMargin = (int) (screenWidth * 0.05);
            }
        }
        // Setting the params again applies the margin change, and the image then sends its clicks
        // to this activity.
        emptyHintView.setLayoutParams(params);
        emptyHintView.setOnClickListener(this);

        updateHintVisibility();
    }


    /**
     * breakpointWidth receives the display height rather than a fixed breakpoint, so the layout
     * threshold follows the screen's own proportions.
     */
    private void readScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        breakpointWidth = size.y;
    }

    /**
     * Combines the stored readings against the first one. For listId 0 it adds bearingValues[0] -
     * bearingValues[i] for every later entry, with no wrapping. For listId 1 it adds circularDiff
     * from azList[0] to each later entry, then adds azList[0] itself and wraps the total once into
     * the range 0 to azimuthDivisions*100. Any other id returns 0.
     */
    private int sumAngles(int listId) {
        int total = 0;
        if (listId == 0) {
            for (int i = 1; i < bearingValues.size(); i++) {
                total += bearingValues.get(0) - bearingValues.get(i);
            }
        }
        if (listId == 1) {
            for (int i = 1; i < azList.size(); i++) {
                total += circularDiff(azList.get(0), azList.get(i), azimuthDivisions);
            }
            // An empty azList makes this get(0) throw, while an empty bearingValues simply yields
            // 0.
            total += azList.get(0);
            // Only one correction is applied in each direction. With azimuthDivisions 60,
            // azList[0] of 5900 and deltas totalling 200 give 6100, which becomes 100; a total of
            // 12100 would only come down to 6100.
            if (total >= azimuthDivisions * 100) total -= azimuthDivisions * 100;
            if (total < 0) total += azimuthDivisions * 100;
        }
        return total;
    }



    /**
     * Copied from fireCodeList at the selected firing-position index and passed on as
     * rasch.originHemisphere.
     * Angles are counted in units where a full circle is azimuthDivisions*100; every wrap-around
     * below uses that modulus.
     * Holds the FP_Hemi integer of the current firing position, taken from saved prefs or from
     * fireCodeList on selection.
     */
    public int bearing;
    String chargeLabel, fpTz;
    ImageView corrImage, hintImage2;
    boolean russianLocale;
    String resultBuffer;
    public String commentText, fpCode, chargeCode, fpCodeD, fpCanones;
    int fpOtn;


    private void initLists2() {

        modeLabels = new ArrayList<String>();
        labelValues = new ArrayList<String>();
        shotLabels = new ArrayList<String>();
        distanceValues = new ArrayList<String>();
        angleValues = new ArrayList<String>();
        altitudeValues = new ArrayList<String>();
        secondaryValues = new ArrayList<String>();
        shotUnits = new ArrayList<String>();
        floatListA = new ArrayList<Float>();

        floatListB = new ArrayList<Float>();
        directionValues = new ArrayList<Integer>();
        idValues = new ArrayList<Integer>();
        floatListC = new ArrayList<Float>();
        floatListD = new ArrayList<Float>();
    }    //initLists2


    private void initSpinners(){
        ammoSpinner = (Spinner) findViewById(R.id.Sel_Snar);
        chargeSpinner = (Spinner) findViewById(R.id.Sel_Vzr);
        chargeSpinner2 = (Spinner) findViewById(R.id.Sel_Zar);
        calcSpinner = (Spinner) findViewById(R.id.Sel_Vid);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.Snarad, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ammoSpinner.setAdapter(adapter);
        ammoSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.Fuze, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chargeSpinner.setAdapter(adapter2);

        ArrayAdapter<CharSequence> adapter1c = ArrayAdapter.createFromResource(this,
                R.array.Zarad, android.R.layout.simple_spinner_item);
        adapter1c.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chargeSpinner2.setAdapter(adapter1c);

        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
                R.array.VidStrel, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        calcSpinner.setAdapter(adapter3);
    }

    private void pushPointsToView() {
        try {
            placePointsView.owner = this;
            placePointsView.drawMode = drawMode;
            placePointsView.firePhase = firePhase;
            placePointsView.azimuthDivisions = azimuthDivisions;

            placePointsView.drawType = 1;
            placePointsView.range1 = 8624;
            placePointsView.range2 = 7218;
            placePointsView.markSize = 30;

            clearSecondaryLists();
            if(pointXField.getText().toString().length() > 0 && angleInput.getText().toString().length()> 0) {
                corrTargets.add(heightText.getText().toString());
                corrNames.add(pointXField.getText().toString());
                corrLabels.add(angleInput.getText().toString());
            }

            if (knpSpinner.getSelectedItemPosition() > 0) {
                corrPaths.add(knpXs.get(knpSpinner.getSelectedItemPosition() - 1));
                corrUnits.add(elevationList.get(knpSpinner.getSelectedItemPosition() - 1));
                if (knpSpinner.getSelectedItemPosition() > 0) {
                    corrNotes.add(knpSpinner.getSelectedItem().toString());
                } else corrNotes.add("");
            }

            if (!commentText.equals("") && ! chargeCode.equals("")){
                corrPaths.add(commentText);
                corrUnits.add(chargeCode);
                corrNotes.add(getResources().getString(R.string.FP_1));
            }

            placePointsView.targetNumbers = corrTargets;
            placePointsView.targetXs = corrNames;
            placePointsView.targetYs = corrLabels;
            placePointsView.pointLabels = corrNotes;
            placePointsView.pointXs = corrPaths;
            placePointsView.pointYs = corrUnits;
            placePointsView.lineYs = flYs;
            placePointsView.lineXs = flXs;
            placePointsView.invalidate();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    void fillInputs(int parametr, String a, String b, String c, String d, int pos) {
        if(parametr==1) {
            pointXField.setText(a);
            distanceInput.setText(b);
            angleInput.setText(c);
            altitudeInput.setText(d);
            correctionSpinner.setSelection(pos);
        }
        if(parametr==2 && displayMode==1){
            altCoordFirst.setText(a);
            altCoordSecond.setText(b);
            altCoordThird.setText(c);
            altCoordFourth.setText(d);
            altCoordSpinner.setSelection(pos);
        }
    }

    public void FireTask_pgz(View view) { //запускаем ПГз
        if (knpSpinner.getSelectedItemPosition() == 0) return;
        currentStage = 1;  //ПГз
        showMeasureDialog(1);
    }

    public void Fire_Calculate(View view) {
        sendSpinner.setVisibility(View.GONE);
        clearCorrections();
        hideKeyboard();
        statusLabel.setText("");
        goniometerValue = -10000;
        azOtn = -1;
        try {
            if (commentText.equals("") || chargeCode.equals("")) {
                statusLabel.setText(getResources().getString(R.string.noFP_data));
                return;
            }
            if (pointXField.getText().toString().trim().length() == 0 || angleInput.getText().toString().trim().length() == 0) {
                statusLabel.setText(getResources().getString(R.string.noTrg_data));
                return;
            }
            if (amendSwitch.isChecked() && amendFirstInput.getText().toString().trim().isEmpty() && amendSecondInput.getText().toString().trim().isEmpty()) {
                statusLabel.setText(getResources().getString(R.string.NoTargetedAmendments));
                return;
            }

            if (amendSwitch.isChecked() && chargeSpinner2.getSelectedItemPosition() == 0) {
                statusLabel.setText(getResources().getString(R.string.SelectCharge));
                return;
            }
            resultBuffer = "";
            CorrectionRecord cr = new CorrectionRecord();
            cr.azimuthDivisions = azimuthDivisions;
            cr.originX = commentText;
            cr.originZone = fpCode;
            cr.originY = chargeCode;
            cr.originHeight = fpCodeD;
            cr.targetX = pointXField.getText().toString().trim();
            cr.targetZone = distanceInput.getText().toString().trim();
            cr.targetY = angleInput.getText().toString().trim();
            cr.targetHeight = altitudeInput.getText().toString().trim();
            cr.originHemisphere = bearing;
            cr.targetHemisphere = correctionSpinner.getSelectedItemPosition();
            cr.coordSystem = chargeFactor;
            resultBuffer="";
            String[] errStrings = null;
            int errCode = cr.calculate();
            GameTables gt = null;
            if (errCode == 0) {
                resultLines.clear();
                corr1List.clear();
                angleLines.clear();
                corrDistances.clear();
                bearingValues.clear();
                azList.clear();
                statusLabel.setText("");
                sendSpinner.setVisibility(View.GONE);

                gt = new GameTables(this, fpNames, chargeNames, fpCodes,
                        fpName, chargeLabel, fpTz, fpOtklv
                );
                gt.category = ammoSpinner.getSelectedItemPosition();
                gt.phase = chargeSpinner.getSelectedItemPosition();
                gt.tier = chargeSpinner2.getSelectedItemPosition();
                gt.mode = calcSpinner.getSelectedItemPosition();
                gt.countL = cr.distance;
                gt.angle = cr.azimuth;
                gt.cartridgeCode = cr.heightDifference;
                gt.indexQ = cr.siteAngle;
                gt.endDistance = cr.targetAltitude;
                gt.alternate = shockCheck.isChecked();
                gt.context = this;

                if (gt.enabled = amendSwitch.isChecked()) {
                    if (!amendFirstInput.getText().toString().trim().isEmpty())
                        gt.count2 = Integer.parseInt(amendFirstInput.getText().toString().trim());
                    if (!amendSecondInput.getText().toString().trim().isEmpty())
                        gt.countG = Integer.parseInt(amendSecondInput.getText().toString().trim());
                }

                if (gt.calculate() > 0) {
                    errStrings = getResources().getStringArray(R.array.ErrRU);
                    int errorCode = gt.errorCode;
                    if (errorCode <= errStrings.length && errorCode != 9) {
                        statusLabel.setText(errStrings[errorCode - 1]);
                        return;
                    }
                }
                if (addedFire.isEmpty())
                    setTitle(getString(R.string.lab_trg5) + ":  " + atlasFolder);
                else setTitle(getString(R.string.lab_trg5) + " (" + addedFire + "): " + atlasFolder);

                if(MainActivity.linkEnabled) sendSpinner.setVisibility(View.VISIBLE);
                hintImage2.setVisibility(View.VISIBLE);

                if (russianLocale) {
                    corrImage.setVisibility(View.VISIBLE);
                    dataFile = gt.label2;
                }

                if (gt.alternate) shockCheck.setChecked(true);
                chargeSpinner2.setSelection(gt.tier);

                resultBuffer += getResources().getString(R.string.Charge) + " " + gt.chargeName + " "
                        + getResources().getString(R.string.Pric) +
                        String.format(" %d", gt.sight)
                ;
                if (gt.secondaryOffset > 0) resultBuffer += String.format("   N: %d", gt.secondaryOffset);
                resultBuffer += System.getProperty("line.separator");

                if (firePhase >= 0) {
                    resultBuffer += getResources().getString(R.string.ON) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, firePhase * 100);
                    if (corrType == 1 && fpOtn >= 0) {
                        azOtn = (firePhase + azimuthDivisions / 2) * 100 - fpOtn;
                        if (azOtn >= azimuthDivisions * 100) azOtn -= azimuthDivisions * 100;
                        goniometerValue = Fireposition.adjustMil(cr.azimuth + gt.deltaAzimuth, azOtn, azimuthDivisions);
                        if (goniometerValue >= 0) {
                            resultBuffer += "\n" + getResources().getString(R.string.Goniometer)
                                    + String.format("%02d-%02d", goniometerValue / 100, goniometerValue % 100)
                            ;
                        }
                    }
                } else
                    resultBuffer += getResources().getString(R.string.direction) + " " +
                            String.format(" %d", cr.azimuth + gt.deltaAzimuth)
                    ;

                if (gt.rangeStep > 0) {
                    resultBuffer += System.getProperty("line.separator") +
                            getResources().getString(R.string.dXtys) +
                            String.format("%d", gt.rangeStep)
                    ;
                    if (bearingText.getText().toString().trim().length() > 0) {
                        int sk = Integer.parseInt(bearingText.getText().toString().trim());
                        sk = sk / (gt.rangeStep * 3);
                        resultBuffer += "   " + getResources().getString(R.string.SkPric) +
                                String.format("%d", sk)
                        ;
                    }
                }

                if (corrType != 1 && fInput.getText().toString().trim().length() > 0 && fpCanones.length() > 0 && baseString.length() > 0) {
                    if (gt.category != 5 && gt.category != 6 && gt.category != 7) {
                        int canones = Integer.parseInt(fpCanones.trim());
                        int fp_tz = Integer.parseInt(baseString.trim());
                        int knp_tz = Integer.parseInt(fInput.getText().toString().trim());
                        if (canones > 1 && cr.distance > 0) {
                            double dAzimuth = Math.abs((double) (knp_tz - fp_tz) / canones);
                            dAzimuth = Math.atan(dAzimuth / cr.distance);
                            dAzimuth /= (2 * Math.PI / (azimuthDivisions * 100));
                            int iAzimuth = (int) (dAzimuth + 0.5);
                            if (knp_tz > fp_tz) {
                                resultBuffer += System.getProperty("line.separator") + getResources().getString(R.string.veer_plus) + " " +
                                        String.format("%02d-%02d", iAzimuth / 100, iAzimuth % 100);
                            } else {
                                resultBuffer += System.getProperty("line.separator") + getResources().getString(R.string.veer_minus) + " " +
                                        String.format("%02d-%02d", iAzimuth / 100, iAzimuth % 100);
                            }
                        }
                    }
                }
                if (gt.errorCode == 9) {
                    resultBuffer += System.getProperty("line.separator");
                    resultBuffer += errStrings[gt.errorCode - 1];
                }

                resultBuffer += System.getProperty("line.separator");
                if (firePhase >= 0)
                    resultBuffer += "---- " + getResources().getString(R.string.Trg_data) + " ----" + System.getProperty("line.separator") +
                            getResources().getString(R.string.distanse) + cr.distanceText + "  " +
                            getResources().getString(R.string.direction) + cr.directionText +
                            " ("
                            + getResources().getString(R.string.ON) + ", " + buildDirectionLabel(cr.azimuth, firePhase * 100)
                            + ")"
                    ;
                else
                    resultBuffer += "---- " + getResources().getString(R.string.Trg_data) + " ----" +
                            System.getProperty("line.separator") + getResources().getString(R.string.distanse) + cr.distanceText + "  " +
                            getResources().getString(R.string.direction) + cr.directionText
                    ;
                if (cr.siteAngleText.length() >= 0) {
                    resultBuffer += System.getProperty("line.separator");
                    resultBuffer += getResources().getString(R.string.lab_UM) + " " + cr.siteAngleText;
                }

                busy = true;
                resultLines.add(getResources().getString(R.string.FireData));
                if (gt.secondaryOffset > 0) {
                    corr1List.add(String.format("D: " + cr.distanceText) + "  " +
                            getResources().getString(R.string.Pric) +
                            String.format(" %d", gt.sight) +
                            String.format("  N:%d", gt.secondaryOffset) +
                            String.format("\n%s %d, %s %d", getResources().getString(R.string.deltaD), gt.curveCount - cr.distance,
                                    getResources().getString(R.string.deltaAz), gt.deltaAzimuth)
                    );
                } else {
                    corr1List.add(String.format("D: " + cr.distanceText) + " " +
                            getResources().getString(R.string.Pric) +
                            String.format(" %d", gt.sight) +
                            String.format("\n%s %d, %s %d", getResources().getString(R.string.deltaD), gt.curveCount - cr.distance,
                                    getResources().getString(R.string.deltaAz), gt.deltaAzimuth)
                    );
                }

                if (firePhase >= 0) {
                    if (corrType != 1) {
                        angleLines.add(getResources().getString(R.string.ON_short) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, firePhase * 100));

                    } else if (fpOtn >= 0){
                        if (goniometerValue >= 0) angleLines.add(getResources().getString(R.string.ON_short) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, firePhase * 100)
                                        + "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometerValue / 100, goniometerValue % 100)
                        );
                    } else angleLines.add(getResources().getString(R.string.ON_short) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, firePhase * 100));

                } else
                    angleLines.add(String.format("A: %d-%02d", (cr.azimuth + gt.deltaAzimuth) / 100, (cr.azimuth + gt.deltaAzimuth) % 100));
                corrDistances.add("");
                corrAdapter.notifyDataSetChanged();

                bearingValues.add(cr.distance); //начальная длина
                azList.add(cr.azimuth); //начальный Азимут
                azList.add(cr.azimuth + gt.deltaAzimuth); //предельный
            }

            if (knpSpinner.getSelectedItemPosition() > 0) {
                cr.originX = knpXs.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originZone = correctionList2.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originY = elevationList.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originHeight = knpHeights.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originHemisphere = idList.get(knpSpinner.getSelectedItemPosition() - 1);   //id здесь!!!

                errCode = cr.calculate();

                if (errCode == 0) {

                    resultBuffer += System.getProperty("line.separator") + "---- " +
                            getResources().getString(R.string.FromOCP_data) + "---- " +
                            System.getProperty("line.separator") + getResources().getString(R.string.distanse) + cr.distanceText + "  " +
                            getResources().getString(R.string.direction) + cr.directionText
                    ;
                    if (cr.siteAngleText.length() >= 0) {
                        resultBuffer += System.getProperty("line.separator");
                        resultBuffer += getResources().getString(R.string.lab_UM) + " " + cr.siteAngleText;
                    }
                }
                azKnp = cr.azimuth;     //часы, мили
                baseOffset = cr.distance;   //метры

                if (baseOffset > 0 && gt != null) {
                    resultBuffer += System.getProperty("line.separator");

                    //рассчитаем по ТГ
                    int psi_x = angularDifference(azKnp, gt.angle);   //Пс

                    if (psi_x >= azimuthDivisions * 50) psi_x -= azimuthDivisions * 50;

                    resultBuffer +=
                            String.format("%s = %02d-%02d  %s = %6.3f  ",
                                    getResources().getString(R.string.PS), psi_x / 100, psi_x % 100,
                                    getResources().getString(R.string.KU), (float) baseOffset / gt.countL)
                    ;
                    int shu_x = (int) ((float) psi_x / ((float) gt.countL * 0.01) + 0.5);
                    resultBuffer += String.format("%s = %02d-%02d  ",
                            getResources().getString(R.string.ShU), shu_x / 100, shu_x % 100)
                    ;
                }
            }
            statusLabel.setText(resultBuffer);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }


    public void   sendResult(String where){

        try {
            Handler mainHandler = new Handler();
            mainHandler.post(new  Runnable() {
                public void run() {
                    sendSpinner.setEnabled(false);
                    sendSpinner.setSelection(0);
                }
            });

            if(!where.isEmpty()){
                if(statusLabel!=null && !statusLabel.getText().toString().isEmpty())
                {
                    if(MainActivity.serviceBound && MainActivity.linkService!= null) {
                        String message = context.getResources().getString(R.string.Number);
                        message += heightText.getText().toString().isEmpty()?
                                "-" + "  " +fpListSpinner.getSelectedItem().toString():
                                heightText.getText().toString() + "  " +fpListSpinner.getSelectedItem().toString();

                        message += " " + ammoSpinner.getSelectedItem().toString()+ ",  " + chargeSpinner.getSelectedItem().toString();
                        message += "\n" + statusLabel.getText().toString();
                        MainActivity.linkService.sendMessage(where, message);
                    }
                }
            }

            mainHandler = new Handler();
            mainHandler.post(new  Runnable() {
                public void run() {
                    sendSpinner.setEnabled(true);
                }
            });
        } catch (RemoteException re) {
            // Exception in service communication
            Log.e("SEND to IADL", re.toString());
            new Handler().post(() -> sendSpinner.setEnabled(true));
        }
    }


    /*
     * Restores a saved firing setup from shared preferences and turns the correction-point coordinates
     * a user types in into an appended adjustment history. loadFireTrgData reads keys that begin with
     * addedFire. It selects the firing position by name and copies the matching entries of parallel
     * lists into scalar fields. It then rebuilds six history lists, in which element zero of
     * bearingValues and azList is the reference for every later entry. Pr1_Calculate and
     * Pr2_CalculateCorrecture each run a CorrectionRecord computation on the typed point, feed its
     * distance and azimuth into a GameTables computation, and append one entry to every history list
     * before refreshing corrAdapter. updateTabState keeps the title label, action bar and map edit
     * mode in step with the ViewFlipper page.
     */
    /**
     * The public methods that take a single View match the signature Android uses for click handlers
     * wired from a layout.
     */
    TextView              coordSystemLabel;

    /**
     * Copies the selected firing position's data and the saved correction history from prefs into
     * fields, spinners and lists. The history lists are appended to, not cleared first, so a
     * second call adds duplicate entries.
     */
    void loadFireTrgData() {
        try {
            // With no firing positions at all, the spinner is disabled and the position fields
            // keep whatever values they already had.
            if (fireDeltaList.size() != 0) {
                // получаем значение настроечного параметра - Имя стрельбы
                String curfName = prefs.getString(addedFire + "Sel_FPs_Name", "");

                // если эти параметры не сохранены, то использовать имя ОП
                if (curfName.equals("")) {

                    // Falls back to the general FP_NAME key when no per-fire selection has been
                    // stored.
                    curfName = prefs.getString("FP_NAME", "");
                }
                int i;

                // сравниваем имена со всем имеющимся массивом ОП
                for (i = 0; i < fireDeltaList.size(); i++) {
                    // Uses an exact, case-sensitive comparison; if a name appears twice, the first
                    // match wins.
                    if (curfName.equals(fireDeltaList.get(i))) { // Если нашли в массиве, то откапываем все данные...

                        // Index i addresses every parallel list, so all of them must hold an entry
                        // at this position.
                        fpListSpinner.setSelection(i);
                        commentText = fireRangeList.get(i + 0);
                        fpCode = fireTimeList.get(i + 0);

                        chargeCode = fireChargeList.get(i + 0);

                        fpCodeD = fireNoteList.get(i + 0);

                        baseString = fireSpreadList.get(i + 0);

                        fpCanones= fireDistList.get(i + 0);

                        bearing = fireCodeList.get(i + 0);

                        fpTz = fireHeightList.get(i + 0);

                        fpOtklv = fireSlopeList.get(i + 0);
                        atlasFolder = fireDeltaList.get(i + 0);
                        fpOtn = fpOtnList.get(i + 0);
                        corrType = fpArtList.get(i + 0);
                        // заголовок окна-вкладки
                        if (!addedFire.isEmpty()) {
                            // With prefix "B", the title reads "<label> (B):  <name>"; without a
                            // prefix, it reads "<label>: <name>".
                            setTitle(getString(R.string.lab_trg5) + " (" + addedFire + "):  " + atlasFolder);
                        } else {
                            setTitle(getString(R.string.lab_trg5) + ": " + atlasFolder);
                        }

                        break;
                    }
                }
                // i reaches the list size only when the loop ended without a break, meaning the
                // saved name was not found.
                if (i >= fireDeltaList.size()) {
                    clearCorrections();
                }
            } else {
                fpListSpinner.setEnabled(false);
            }

            // The status text is restored even when no firing position matched.
            statusLabel.setText(prefs.getString(addedFire + "FireTrgText", ""));
            // читаем поправки
            corrCount = prefs.getInt(addedFire + "CorrNum", 0);
            // Keys are indexed from zero, e.g. CorrMain0, Corr1_0, Corr2_0. A missing string key
            // yields "", and a missing int key yields 0.
            for (int i = 0; i < corrCount; i++) {
                resultLines.add (prefs.getString(addedFire + String.format("CorrMain%d", i), ""));
                corr1List.add(prefs.getString(addedFire + String.format("Corr1_%d", i), ""));
                angleLines.add(prefs.getString(addedFire + String.format("Corr2_%d", i), ""));
                corrDistances.add(prefs.getString(addedFire + String.format("CorrSumm_%d", i), ""));
                bearingValues.add(prefs.getInt(addedFire + String.format("IntCorrDal_%d", i), 0));
            }
            for (int i = 0; i < prefs.getInt(addedFire + "AzNum", corrCount); i++) {
                azList.add(prefs.getInt(addedFire + String.format("IntCorrAz_%d", i), 0));
            }

            // Any restored entry supplies the reference distance and azimuth that both calculate
            // methods read at index 0.
            if (!bearingValues.isEmpty()) {
                busy = true;
            }

            int curKnp = prefs.getInt(addedFire + "CurKNP", 0);
            // An out-of-range stored index is ignored and the spinner keeps its current selection.
            if (curKnp < knpList.size()) {
                knpSpinner.setSelection(prefs.getInt(addedFire + "CurKNP", 0));
            }
            int currTrg = prefs.getInt(addedFire + "CurTrg", 0);
            // Only a positive index selects a listed target; 0 is kept for a target typed in
            // locally.
            if (currTrg < knpNames.size() && currTrg > 0) {
                gunSpinner.setSelection(currTrg);
            }
            // The typed target fields are refilled from Trg_ keys only when the local target is
            // selected and the TrgLocalized flag was saved as 1.
            if (currTrg == 0 && prefs.getInt(addedFire + "TrgLocalized", 0) == 1) {
                this.pointXField.setText(prefs.getString(addedFire + "Trg_X", ""));
                this.angleInput.setText(prefs.getString(addedFire + "Trg_Y", ""));
                this.distanceInput.setText(prefs.getString(addedFire + "Trg_NZ", ""));
                this.altitudeInput.setText(prefs.getString(addedFire + "Trg_H", ""));
                this.fInput.setText(prefs.getString(addedFire + "Trg_F", ""));
                this.bearingText.setText(prefs.getString(addedFire + "Trg_G", ""));
            }

            // читаем остальное

            azOtn = prefs.getInt(addedFire + "AzOTN", -1);
            // azOtn, read just above, defaults to -1 when absent, while these two offsets default
            // to 0.
            azKnp = prefs.getInt(addedFire + "Az_Knp_trg", 0);
            baseOffset = prefs.getInt(addedFire + "D_Knp_trg", 0);
            // The stored spinner positions are applied without a range check against the adapters.
            ammoSpinner.setSelection(prefs.getInt(addedFire + "Sel_Snar", 0));
            chargeSpinner.setSelection(prefs.getInt(addedFire + "Sel_Vzr", 0));
            chargeSpinner2.setSelection(prefs.getInt(addedFire + "Sel_Zar", 0));
            calcSpinner.setSelection(prefs.getInt(addedFire + "Sel_VS", 0));
            shockCheck.setChecked(prefs.getBoolean(addedFire + "IsShock", false));

            // Restores the fire-preparation mode and its two input texts, which both calculate
            // methods parse when the switch is on.
            amendSwitch.setChecked(prefs.getBoolean(addedFire + "FirePrepMode", false));
            amendFirstInput.setText(prefs.getString(addedFire + "PrPD", ""));
            amendSecondInput.setText(prefs.getString(addedFire + "PrPN", ""));

        } catch (Exception e) {
            // Any exception stops the rest of the restore; fields already set keep their new
            // values and the error is only logged.
            Log.e("SetCurrFireTrgData", e.toString());
        }
    }

    /**
     * Updates the header text, action bar visibility and map edit mode to match the flipper page
     * currently shown (0 to 3).
     */
    void updateTabState() {
        // Each page is tested separately; page 0 also pushes the current points to the view.
        if (flipper.getDisplayedChild() == 0) {
            fireLabel.setText(getResources().getString(R.string.Pristr_Fire));
            actionBar.hide();
            pushPointsToView();
            if (fireMode == 3 && fireCalculator != null) {
                fireCalculator.setEditMode(false);
            }
        }
        if (flipper.getDisplayedChild() == 1) {
            fireLabel.setText(getResources().getString(R.string.Plan_Map));
            actionBar.hide();
            if (fireMode == 3 && fireCalculator != null) {
                fireCalculator.setEditMode(false);
            }
        }
        if (flipper.getDisplayedChild() == 2) {
            fireLabel.setText(getResources().getString(R.string.Fire_Pristr));
            actionBar.hide();
            if (fireMode == 3 && fireCalculator != null) {
                // Page 2 is the only page that turns edit mode on, and only while fireMode is 3
                // and the calculator exists.
                fireCalculator.setEditMode(true);
            }

        }
        if (flipper.getDisplayedChild() == 3) {
            fireLabel.setText(getResources().getString(R.string.Fire_Plan));
            // Page 3 is the only page that shows the action bar.
            actionBar.show();
            if (fireMode == 3 && fireCalculator != null) {
                fireCalculator.setEditMode(false);
            }
        }

        // A displayMode of 0 leaves the navigation selection unchanged.
        if (displayMode > 0) {
            actionBar.setSelectedNavigationItem(displayMode);
        }
    }

    /**
     * Computes one correction from the coordinates in the altCoord fields and appends it to every
     * history list. Any validation or calculation failure shows a toast and returns before any
     * list changes.
     */
    public void Pr1_Calculate(View view) {
        // Does nothing until a reference correction exists, because the code below reads
        // bearingValues.get(0) and azList.get(0).
        if (!busy) return;
        // The first and third coordinates are required; the second may be empty.
        if (altCoordFirst.getText().toString().trim().length() < 1) {
            altCoordFirst.requestFocus();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (altCoordThird.getText().toString().trim().length() < 1) {
            altCoordThird.requestFocus();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }

        CorrectionRecord rasch = new CorrectionRecord(); // специальный класс для расчетов

        rasch.azimuthDivisions = azimuthDivisions;
        rasch.originX = commentText;
        rasch.originZone = fpCode;
        rasch.originY = chargeCode;
        rasch.originHeight = fpCodeD;

        rasch.targetX = altCoordFirst.getText().toString().trim();
        rasch.targetZone = altCoordSecond.getText().toString().trim();
        rasch.targetY = altCoordThird.getText().toString().trim();
        // An empty fourth field falls back to the general altitude input.
        rasch.targetHeight = (altCoordFourth.getText().toString().trim().isEmpty()) ? "" : altCoordFourth.getText().toString().trim();
        if (rasch.targetHeight.isEmpty()) rasch.targetHeight = altitudeInput.getText().toString().trim();

        rasch.originHemisphere = bearing;
        // Hemisphere comes from altCoordSpinner, and its position 0 is shown as N in the chargeFactor
        // 2 label below.
        rasch.targetHemisphere = altCoordSpinner.getSelectedItemPosition();
        rasch.coordSystem = chargeFactor;

        // A nonzero result stops the method. Error code 3 shows FaultCod entry 2; code 0, or a
        // code larger than the array, shows the generic text.
        if (rasch.calculate() != 0) {
            String[] errorNotes = getResources().getStringArray(R.array.FaultCod);
            Toast toast0 = (rasch.errorCode > 0 && errorNotes.length >= rasch.errorCode) ? Toast.makeText(getApplicationContext(), errorNotes[rasch.errorCode-1], Toast.LENGTH_SHORT) :
                                                  Toast.makeText(getApplicationContext(), "Krd: Error", Toast.LENGTH_SHORT);
            toast0.show();
            return;
        }

        // GameTables is given the firing-position names and codes plus the spinner positions, and
        // produces the count values used in the history text.
        GameTables h = new GameTables(this, fpNames, chargeNames, fpCodes, fpName, chargeLabel, fpTz, fpOtklv);
        h.category = ammoSpinner.getSelectedItemPosition();
        h.phase = chargeSpinner.getSelectedItemPosition();
        h.tier = chargeSpinner2.getSelectedItemPosition();
        h.mode = calcSpinner.getSelectedItemPosition();

        // The result is twice the reference distance, plus sumAngles(0), minus the new distance.
        // For example, a reference of 5000, a sum of 0 and a distance of 4800 give 5200.
        h.countL = bearingValues.get(0) + sumAngles(0) + bearingValues.get(0) - rasch.distance;
        h.angle = rasch.azimuth;
        h.cartridgeCode = rasch.heightDifference;
        h.indexQ = rasch.siteAngle;

        h.endDistance = rasch.targetAltitude;

        h.alternate = shockCheck.isChecked();

        h.context = this;

        // When fire preparation is on, the two inputs override count2 and countG. Empty fields
        // leave them unchanged, and non-numeric text makes Integer.parseInt throw
        // NumberFormatException, so amendmentsValid refuses such text first.
        h.enabled = amendSwitch.isChecked(); // Подготовка огня
        //  если включена подготовка огня
        if (h.enabled && !amendmentsValid()) return;
        if (h.enabled) {
            if (!amendFirstInput.getText().toString().trim().isEmpty())
                h.count2 = Integer.parseInt(amendFirstInput.getText().toString().trim());
            if (!amendSecondInput.getText().toString().trim().isEmpty())
                h.countG = Integer.parseInt(amendSecondInput.getText().toString().trim());
        }
        int runStatus = h.calculate();
        // Error code 9 does not stop the method, so the result is still recorded. Any other
        // positive status shows ErrRU entry errorCode-1 and returns before the lists change.
        if (runStatus > 0 && h.errorCode != 9) {
            String[] arr = getResources().getStringArray(R.array.ErrRU);
            Toast toast0 = Toast.makeText(getApplicationContext(), arr[h.errorCode - 1], Toast.LENGTH_SHORT);
            toast0.show();
            return;
        }

        // The label number is bearingValues.size() before the new distance is added. With only the
        // reference stored, the first correction is numbered 1.
        if (chargeFactor < 2) {
            resultLines.add(rasch.targetX + "  " +          // координаты точки коррект
                    rasch.targetZone + " " +
                    rasch.targetY + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", bearingValues.size()));
        }
        // For chargeFactor 2, the third coordinate comes before the second and is followed by N or S.
        // Other chargeFactor values above 2 add no label here.
        if (chargeFactor == 2) {
            String pk = rasch.targetHemisphere == 0 ? "N" : "S";
            resultLines.add(rasch.targetX + "  " +          // координаты точки коррект
                    rasch.targetY + " " +
                    rasch.targetZone +
                    pk + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", bearingValues.size()));
        }

        // ДОБАВИТЬ РЕЗУЛЬТАТ В ИСТОРИЮ
        String str0 = getResources().getString(R.string.deltaD) + String.format(" %d", (bearingValues.get(0) - rasch.distance)) + " " +
                    getResources().getString(R.string.Pric) + String.format("  %d", h.sight);
        // str0 shows the reference minus the new distance (5000 and 4800 give 200) and the
        // GameTables count. The N part is added only when secondaryOffset is positive.
        if(h.secondaryOffset > 0) {
            str0+= String.format("  N: %d", h.secondaryOffset);
        }
        corr1List.add(str0);

        // Added only after the size-based label above has been built.
        bearingValues.add(rasch.distance);
        int azNext = 0;
        // When corrType is not 1, the absolute azimuth is stored. When it is 1, the offset from the
        // reference is added to the last stored azimuth, so corrections accumulate.
        if(corrType != 1) {
            angleLines.add(buildDirectionLabel(azList.get(0), rasch.azimuth));
            azList.add(rasch.azimuth);
            azNext = accumulatedAzimuth();
        } else {
            String azStr = buildDirectionLabel(azList.get(0), rasch.azimuth);
            // Offset of the new azimuth from the reference, used as a step from the previous entry
            // rather than from the reference.
            int az = signedOffset(azList.get(0), rasch.azimuth);
            azNext = azList.get(azList.size()-1) + az;
            // приводим угол к диапазону 0 .. azimuthDivisions*100
            if (azNext >= azimuthDivisions*100) azNext-= azimuthDivisions*100;
            if (azNext < 0) azNext+=(azimuthDivisions*100);

            azList.add(azNext);
            // The adjusted value is split into hundreds and remainder; for example, 3207 displays
            // as 32-07.
            goniometerValue = Fireposition.adjustMil(azNext, azOtn, azimuthDivisions);
            azStr+= "\n" + getResources().getString(R.string.Goniometer) +
                    String.format("%02d-%02d", goniometerValue/100, goniometerValue%100);
            angleLines.add(azStr);
        }

        // The summary shows GameTables curveCount minus the reference distance, and azNext minus
        // the reference azimuth; in battery mode azNext totals the rows' steps as gun mode does.
        String strSum = getResources().getString(R.string.SummCorr) + "  " +
                        String.format("%s %d   ", getResources().getString(R.string.deltaD), h.curveCount - bearingValues.get(0)) +
                        ",  " + getResources().getString(R.string.deltaAz) + " " +
                        signedOffset(azNext, azList.get(0)) ;
        corrDistances.add(strSum);
        // Called only after all six lists have grown by one, so the adapter sees them at equal
        // length.
        corrAdapter.notifyDataSetChanged();

        // The point fields are cleared only after a successful calculation, so a failed attempt
        // keeps the user's input.
        altCoordFirst.setText("");
        altCoordThird.setText("");
        altCoordSecond.setText("");
        altCoordFourth.setText("");
        updateHintVisibility();
// закрываем экранную клавиатуру
        hideKeyboard();

        corrImage.setVisibility(View.VISIBLE);

        // Keeps the label2 text of the last successful GameTables run.
        dataFile = h.label2;

    }

    /**
     * Requires more than one history line, so the reference entry at index 0 can never be removed
     * this way.
     */
    public void Pr1_Cancel(View view) {
        if (resultLines.size()>1) confirmDeleteLastCorr();
    }

    /**
     * Same flow as Pr1_Calculate, with three differences: the height always comes from
     * altitudeInput, the hemisphere comes from corrSpinner, and GameTables is not given an
     * explicit context field.
     */
    public void Pr2_CalculateCorrecture(View view) {
        if (!busy) return;
        if (altCoordFirst.getText().toString().trim().length() < 1) {
            altCoordFirst.requestFocus();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (altCoordThird.getText().toString().trim().length() < 1) {
            altCoordThird.requestFocus();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }

        CorrectionRecord rasch = new CorrectionRecord(); // специальный класс для расчетов

        rasch.azimuthDivisions = azimuthDivisions;
        rasch.originX = commentText;
        rasch.originZone = fpCode;
        rasch.originY = chargeCode;
        rasch.originHeight = fpCodeD;

        rasch.targetX = altCoordFirst.getText().toString().trim();
        rasch.targetZone = altCoordSecond.getText().toString().trim();
        rasch.targetY = altCoordThird.getText().toString().trim();
        // The fourth coordinate field is ignored here, unlike in Pr1_Calculate.
        rasch.targetHeight =  altitudeInput.getText().toString().trim();

        rasch.originHemisphere = bearing;
        // corrSpinner position 0 is labelled N in the chargeFactor 2 line below.
        rasch.targetHemisphere = corrSpinner.getSelectedItemPosition();
        rasch.coordSystem = chargeFactor;

        // Error codes from 1 up to the array length show FaultCod entry errorCode-1; any other
        // code shows the generic text.
        if (rasch.calculate() != 0) {
            String[] errorNotes = getResources().getStringArray(R.array.FaultCod);
            Toast toast0 = (rasch.errorCode > 0 && errorNotes.length >= rasch.errorCode) ? Toast.makeText(getApplicationContext(), errorNotes[rasch.errorCode-1], Toast.LENGTH_SHORT) :
                    Toast.makeText(getApplicationContext(), "Krd: Error", Toast.LENGTH_SHORT);
            toast0.show();
            return;
        }

        GameTables h = new GameTables(this, fpNames, chargeNames, fpCodes, fpName, chargeLabel, fpTz, fpOtklv);
        h.category = ammoSpinner.getSelectedItemPosition();
        h.phase = chargeSpinner.getSelectedItemPosition();
        h.tier = chargeSpinner2.getSelectedItemPosition();
        h.mode = calcSpinner.getSelectedItemPosition();

        // Same derivation as in Pr1_Calculate: twice the reference distance, plus sumAngles(0),
        // minus the new distance.
        h.countL = bearingValues.get(0) + sumAngles(0) + bearingValues.get(0) - rasch.distance;
        h.angle = rasch.azimuth;
        h.cartridgeCode = rasch.heightDifference;
        h.indexQ = rasch.siteAngle;

        h.endDistance = rasch.targetAltitude;

        h.alternate = shockCheck.isChecked();

        h.enabled = amendSwitch.isChecked(); // Подготовка огня
        //  если включена подготовка огня
        if (h.enabled && !amendmentsValid()) return;
        if (h.enabled) {
            if (!amendFirstInput.getText().toString().trim().isEmpty())
                h.count2 = Integer.parseInt(amendFirstInput.getText().toString().trim());
            if (!amendSecondInput.getText().toString().trim().isEmpty())
                h.countG = Integer.parseInt(amendSecondInput.getText().toString().trim());
        }
        int runStatus = h.calculate();
        // Error code 9 is allowed through and the result is recorded. Any other positive status
        // aborts before the lists change.
        if (runStatus > 0 && h.errorCode != 9) {
            String[] arr = getResources().getStringArray(R.array.ErrRU);
            Toast toast0 = Toast.makeText(getApplicationContext(), arr[h.errorCode - 1], Toast.LENGTH_SHORT);
            toast0.show();
            return;
        }

        if (chargeFactor < 2) {
            resultLines.add(rasch.targetX + "  " +          // координаты точки коррект
                    rasch.targetZone + " " +
                    rasch.targetY + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", bearingValues.size()));
        }
        if (chargeFactor == 2) {
            String pk = rasch.targetHemisphere == 0 ? "N" : "S";
            resultLines.add(rasch.targetX + "  " +          // координаты точки коррект
                    rasch.targetY + " " +
                    rasch.targetZone +
                    pk + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", bearingValues.size()));
        }

        // ДОБАВИТЬ РЕЗУЛЬТАТ В ИСТОРИЮ
        String str0 = getResources().getString(R.string.deltaD) + String.format(" %d", (bearingValues.get(0) - rasch.distance)) + " " +
                getResources().getString(R.string.Pric) + String.format("  %d", h.sight);
        if(h.secondaryOffset > 0) {
            str0+= String.format("  N: %d", h.secondaryOffset);
        }
        // The history text is appended before the distance, matching Pr1_Calculate's order.
        corr1List.add(str0);

        bearingValues.add(rasch.distance);

        int azNext = 0;
        // The same absolute versus accumulated azimuth choice as in Pr1_Calculate, driven by
        // corrType.
        if(corrType != 1) {
            angleLines.add(buildDirectionLabel(azList.get(0), rasch.azimuth));
            azList.add(rasch.azimuth);
            azNext = accumulatedAzimuth();
        } else {
            String azStr = buildDirectionLabel(azList.get(0), rasch.azimuth);
            int az = signedOffset(azList.get(0), rasch.azimuth);
            azNext = azList.get(azList.size()-1) + az;
            // приводим угол к диапазону 0 .. azimuthDivisions*100
            if (azNext >= azimuthDivisions*100) azNext-= azimuthDivisions*100;
            if (azNext < 0) azNext+=(azimuthDivisions*100);

            azList.add(azNext);
            // The goniometer value is computed with azOtn, which is -1 when no value was saved.
            goniometerValue = Fireposition.adjustMil(azNext, azOtn, azimuthDivisions);
            azStr+= "\n" + getResources().getString(R.string.Goniometer) +
                    String.format("%02d-%02d", goniometerValue/100, goniometerValue%100);
            angleLines.add(azStr);
        }

        String strSum = getResources().getString(R.string.SummCorr) + "  " +
                String.format("  %s %d   ", getResources().getString(R.string.deltaD), h.curveCount - bearingValues.get(0)) +
                ", " + getResources().getString(R.string.deltaAz) + " " +
                signedOffset(azNext, azList.get(0)) ;

        // Appended last, so all six history lists have the same length before the adapter refresh.
        corrDistances.add(strSum);
        corrAdapter.notifyDataSetChanged();

        altCoordFirst.setText("");
        altCoordThird.setText("");
        altCoordSecond.setText("");
        altCoordFourth.setText("");
        updateHintVisibility();
// закрываем экранную клавиатуру

        hideKeyboard();


        corrImage.setVisibility(View.VISIBLE);
        // Overwritten on every successful correction; a failed one leaves the previous value.
        dataFile = h.label2;
    }


    /*
     * Screen logic that turns two chosen points, plus typed direction and distance values, into three
     * output fields using KrdCalculator, and then logs successive fire corrections. Each correction
     * goes through a CorrectionRecord and then a GameTables, and its text lines are appended to
     * lists shown through corrAdapter. knpXs, elevationList, correctionList2 and idList are parallel
     * lists, read at spinner position minus one. Pr3_CorrCalculate treats the first entries of
     * bearingValues and azList as a baseline, so both must already hold one value before it runs. The
     * cancel handlers remove a correction only while resultLines holds more than one line.
     */
	
	

	
	
	

    /**
     * Checks the chosen points and the typed direction and distance fields, feeds them to
     * KrdCalculator, and writes its results into altCoordFirst, altCoordSecond and altCoordThird,
     * or shows a toast on any failure.
     */
    public void Pr2_CalculateKrd(View v) {
        int leftCode, rightCode, lergRaw, rergRaw;
        int zk1, diap1, azl, sm, zk2, sm2, diap2, dst1, dst2;

        String[] fNameCod;
        int corrPar;

        // Position 0 means no point has been chosen.
        if(firstSpinner.getSelectedItemPosition()==0){
            Toast.makeText(getApplicationContext(), (getResources().getString(R.string.SelectLeft)), Toast.LENGTH_SHORT).show();
            return;
        }
        if(point2Spinner.getSelectedItemPosition()==firstSpinner.getSelectedItemPosition()){
            Toast.makeText(getApplicationContext(), (getResources().getString(R.string.SelectRight)), Toast.LENGTH_SHORT).show();
            return;
        }
        if(point2Spinner.getSelectedItemPosition()==0){
            Toast.makeText(getApplicationContext(), (getResources().getString(R.string.SelectDiffOCP)), Toast.LENGTH_SHORT).show();
            return;
        }
        // Spinner positions are one ahead of list indices, so 1 is subtracted before each lookup;
        // the list strings must parse as integers.
        zk1=Integer.parseInt(knpXs.get(firstSpinner.getSelectedItemPosition()-1));
        diap1=Integer.parseInt(elevationList.get(firstSpinner.getSelectedItemPosition()-1));
        zk2=Integer.parseInt(knpXs.get(point2Spinner.getSelectedItemPosition()-1));
        diap2=Integer.parseInt(elevationList.get(point2Spinner.getSelectedItemPosition()-1));
        corrPar=0;
        // An empty entry counts as 0.
        if(correctionList2.get(firstSpinner.getSelectedItemPosition()-1).length()>0) corrPar=Integer.parseInt(correctionList2.get(firstSpinner.getSelectedItemPosition()-1));
        if(correctionList2.get(point2Spinner.getSelectedItemPosition()-1).length()>0) sm=Integer.parseInt(correctionList2.get(point2Spinner.getSelectedItemPosition()-1));else sm=0;
        // The check is keyed on corrPar. When both values are 2 or more they may differ by at most
        // 1. When corrPar is 1 or 60, sm must be its neighbour on a 1–60 wrap: 60 or 2 for 1, and
        // 1 or 59 for 60. For example 60 and 1 pass, but 5 and 7 are rejected.
        if (sm != corrPar) {
            if (((Math.abs(sm - corrPar) > 1) && (corrPar >= 2) && (sm >= 2)) ||
                    ((corrPar == 1) && (sm != 60) && (sm != 2)) ||
                    ((corrPar == 60) && (sm != 1) && (sm != 59))) {
                Toast.makeText(getApplicationContext(), (getResources().getString(R.string.SelectedWrongNZ)), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        resultBuffer=leftBduInput.getText().toString().trim();
        // An empty direction reads as 0; a typed one must be below azimuthDivisions.
        if(resultBuffer.length()==0) azl=0;else{
            azl=Integer.parseInt(resultBuffer);
            if(azl>=azimuthDivisions){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_Left), Toast.LENGTH_SHORT).show();
                leftBduInput.requestFocus();
                return;
            }
        }
        resultBuffer=fireDistanceInput.getText().toString().trim();
        // An empty distance is allowed only when the direction is non-zero; the field is then
        // filled with "00".
        if(resultBuffer.length()==0){
            if (azl == 0) {
                Toast.makeText(getApplicationContext(), (getResources().getString(R.string.SelectDir_Left)), Toast.LENGTH_SHORT).show();
                fireDistanceInput.requestFocus();
                return;
            }
            fireDistanceInput.setText("00");
            dst1=0;
        }else dst1 = Integer.parseInt(fireDistanceInput.getText().toString().trim());
        // Direction and distance are packed into one code, e.g. azl 12 and dst1 34 give 1234.
        leftCode=azl*100+dst1;
        lergRaw=leftDirectionSpinner.getSelectedItemPosition();

        resultBuffer=rightBduInput.getText().toString().trim();
        if(resultBuffer.length()==0) sm2=0;else{
            sm2 = Integer.parseInt(resultBuffer);
            if (sm2>=azimuthDivisions) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_R), Toast.LENGTH_SHORT).show();
                rightBduInput.requestFocus();
                return;
            }
        }
        resultBuffer=rightMduInput.getText().toString().trim();
        if(resultBuffer.length() == 0){
            if (sm2 == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_R), Toast.LENGTH_SHORT).show();
                rightMduInput.requestFocus();
                return;
            }
            rightMduInput.setText("00");
            dst2=0;
        }else dst2 = Integer.parseInt(rightMduInput.getText().toString().trim());
        rightCode=sm2*100+dst2;
        rergRaw=fourthSpinner.getSelectedItemPosition();
        // Each side passes two literal zeros; the extra settings below must be assigned before
        // compute().
        KrdCalculator calc=new KrdCalculator(zk1, corrPar, diap1, 0, 0, leftCode, lergRaw,
                zk2, sm, diap2, 0, 0, rightCode, rergRaw);
        calc.azimuthDivisions=azimuthDivisions;
        calc.coordSystem=chargeFactor;
        calc.firstHemisphere=idList.get(firstSpinner.getSelectedItemPosition()-1);
        calc.secondHemisphere=idList.get(point2Spinner.getSelectedItemPosition()-1);
        calc.compute();
        // With a positive burstZone, burstX is padded to 8 digits when chargeFactor is below 2
        // and to 7 otherwise; without a correction it is padded to 5, e.g. 1234 becomes "01234".
        if(calc.isValid()){
            if(calc.burstZone>0) {
                resultBuffer = chargeFactor < 2 ? String.format("%08d", calc.burstX) :String.format("%07d", calc.burstX);
            }else resultBuffer=String.format("%05d", calc.burstX);
            altCoordFirst.setText(resultBuffer);
            // The second field is left blank when there is no correction.
            resultBuffer=calc.burstZone>0?String.format("%02d", calc.burstZone): "";
            altCoordSecond.setText(resultBuffer);
            resultBuffer=calc.burstZone>0?String.format("%06d", calc.burstY):String.format("%05d", calc.burstY);
            altCoordThird.setText(resultBuffer);
            // Only burstHemisphere values up to 1 are copied to corrSpinner.
            if(calc.burstHemisphere<=1) corrSpinner.setSelection(calc.burstHemisphere);
            hideKeyboard();
            return;
        }
        // faultCode is a 1-based index into FaultCod; 0 or an out-of-range value falls back to
        // calc.faultText().
        fNameCod=getResources().getStringArray(R.array.FaultCod);
        if(calc.faultCode>0 && fNameCod.length>=calc.faultCode) Toast.makeText(getApplicationContext(),
                fNameCod[calc.faultCode-1], Toast.LENGTH_SHORT).show(); else
            Toast.makeText(getApplicationContext(), calc.faultText(), Toast.LENGTH_SHORT).show();

    }
    /**
     * Requiring more than one line means the first result line is never offered for deletion.
     */
    public void Pr2_Cancel(View v) {if(resultLines.size()>1)confirmDeleteLastCorr();}
    public void Pr3_Cancel(View v) {if(resultLines.size()>1)confirmDeleteLastCorr();}
    /**
     * Applies the typed offsets to the current correction, runs CorrectionRecord and GameTables,
     * and appends one entry to each display list before resetting the inputs.
     */
    public void Pr3_CorrCalculate(View v) {
		// Nothing happens unless busy is true.
		if(!busy)return;
		// Sign spinner position 1 makes the value negative; direction spinner position 0 makes the
		// lateral offset negative.
		int znak = corrSignSpinner.getSelectedItemPosition()==1?-1:1;
		int dirChar = corrDirectionSpinner.getSelectedItemPosition()==0?-1:1;
		// Empty fields read as 0.
		int corrVal = corrValueEditor.getText().toString().trim().length()>0? Integer.parseInt(corrValueEditor.getText().toString().trim()):0;
        int corrDir = altOverride.getText().toString().trim().length()>0? Integer.parseInt(altOverride.getText().toString().trim()):0;
        corrVal*=znak;
		corrDir*=dirChar;
		int corrEnr = 0;
		int bearingValue = pointXField.getText().toString().trim().length()>0? Integer.parseInt(pointXField.getText().toString().trim()):0;
		int angleValue = angleInput.getText().toString().trim().length()>0? Integer.parseInt(angleInput.getText().toString().trim()):0;
        // parsed only to reject a malformed number
        if(distanceInput.getText().toString().trim().length()>0) Integer.parseInt(distanceInput.getText().toString().trim());

        bearingValue+=corrVal;
		angleValue+=corrDir;
		
		CorrectionRecord correctionRecord = new CorrectionRecord();
		correctionRecord.azimuthDivisions=azimuthDivisions;
		correctionRecord.originX=commentText;
		correctionRecord.originZone=fpCode;
		correctionRecord.originY=chargeCode;
		correctionRecord.originHeight=fpCodeD;
		// Without disturbanceCheck the shifted values are used directly as the record's texts.
		if(!disturbanceCheck.isChecked()){
			correctionRecord.targetX=String.format("%d",bearingValue);
			correctionRecord.targetY=String.format("%d", angleValue);
		}else {
			// This branch needs a non-zero baseline distance in bearingValues.get(0); otherwise it
			// returns silently.
			if (bearingValues.isEmpty()) return;
			else {
				if (bearingValues.get(0)==0)return;
				corrEnr = bearingValues.get(0)+ corrVal;
				// Converts the lateral offset into an angle in circle units, rounding with +0.5.
				// With azimuthDivisions 60, corrDir 100 and a baseline of 1000,
				// atan(0.1)/(2π/6000) is about 95.2, which gives 95.
				int x = (int) (
						Math.atan(
								Math.abs((float) corrDir) / bearingValues.get(0)
						)/(2*Math.PI/(azimuthDivisions * 100)) + 0.5);
				// The angle is added on the side given by dirChar to the baseline azimuth, then
				// wrapped into [0, azimuthDivisions*100).
				x= azList.get(0)+x * dirChar;
				if (x>= azimuthDivisions * 100) {
					x -= azimuthDivisions * 100;
				}
				if(x<0)x+= azimuthDivisions * 100;
				// commentText and chargeCode must parse as integers, or parseInt throws.
				OrbitTracker ob = new OrbitTracker(Integer.parseInt(commentText),
						0, Integer.parseInt(chargeCode), 0);
				ob.sides = azimuthDivisions;
				// The reference coordinates, distance (baseline plus corrVal), azimuth and mode
				// are all set before update(), which produces ob.x and ob.y.
				ob.angleVal = -1.0;
				ob.angle = -1.0;
				ob.radius = corrEnr;
				ob.phase = x;
				ob.index = 0;
				ob.update();
				correctionRecord.targetX=String.format("%d", ob.x);
				correctionRecord.targetY= String.format("%d", ob.y);
            }
			}
        correctionRecord.targetZone= distanceInput.getText().toString().trim();
		if (!altitudeInput.getText().toString().trim().isEmpty())
			correctionRecord.targetHeight = altitudeInput.getText().toString().trim();else
				correctionRecord.targetHeight = "";
		correctionRecord.originHemisphere=bearing;
		correctionRecord.targetHemisphere=correctionSpinner.getSelectedItemPosition();
		correctionRecord.coordSystem= chargeFactor;
		// A non-zero return means failure; errorCode is looked up in FaultCod with the same
		// 1-based rule as in Pr2_CalculateKrd.
		if(correctionRecord.calculate()!=0) {
			String e[]=getResources().getStringArray(R.array.FaultCod);
			if(correctionRecord.errorCode>0 && e.length>=correctionRecord.errorCode)
					Toast.makeText(getApplicationContext(),e[correctionRecord.errorCode-1],Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(),"Krd: Error",Toast.LENGTH_SHORT).show();
			return;// error
		}
					// Calculate fire correction
		GameTables fireCorrCalc = new GameTables(this,fpNames,chargeNames,fpCodes,fpName,chargeLabel,fpTz,fpOtklv);
		fireCorrCalc.category=ammoSpinner.getSelectedItemPosition();
		fireCorrCalc.phase=chargeSpinner.getSelectedItemPosition();
		fireCorrCalc.tier=chargeSpinner2.getSelectedItemPosition();
		fireCorrCalc.mode=calcSpinner.getSelectedItemPosition();
		fireCorrCalc.countL=bearingValues.get(0)+ sumAngles(0)+bearingValues.get(0)- correctionRecord.distance;
		fireCorrCalc.angle=correctionRecord.azimuth;
		fireCorrCalc.cartridgeCode=correctionRecord.heightDifference;
		fireCorrCalc.indexQ=correctionRecord.siteAngle;
		fireCorrCalc.endDistance=correctionRecord.targetAltitude;
		fireCorrCalc.alternate=shockCheck.isChecked();
		// A typed altitude overrides the one taken from correctionRecord.
		if(!altitudeInput.getText().toString().trim().isEmpty())fireCorrCalc.endDistance=Integer.parseInt(altitudeInput.getText().toString().trim());
		fireCorrCalc.enabled=amendSwitch.isChecked();
		// Amend values are read only while amendSwitch is on.
		if(fireCorrCalc.enabled && !amendmentsValid()) return;
		if(fireCorrCalc.enabled){
			if(!amendFirstInput.getText().toString().trim().isEmpty())
					fireCorrCalc.count2=Integer.parseInt(amendFirstInput.getText().toString().trim());
			if(!amendSecondInput.getText().toString().trim().isEmpty())
				fireCorrCalc.countG=Integer.parseInt(amendSecondInput.getText().toString().trim());
		}
		// A positive result aborts, except errorCode 9, which is let through; errorCode is a
		// 1-based index into ErrRU.
		if((fireCorrCalc.calculate()>0)&&(fireCorrCalc.errorCode!=9)){
			String e[]=getResources().getStringArray(R.array.ErrRU);
			Toast.makeText(getApplicationContext(),e[fireCorrCalc.errorCode-1],Toast.LENGTH_SHORT).show();
			return;
		}
		// The line layout depends on chargeFactor: below 2 it is x, distance, y; at 2 it is x, y,
		// distance plus N or S from hemisphere 0. The FireCorr suffix uses bearingValues.size()
		// before this correction's distance is appended.
		if(chargeFactor<2)
			resultLines.add(correctionRecord.targetX+"  "+correctionRecord.targetZone+" "+correctionRecord.targetY +"    "+getResources().getString(R.string.FireCorr)+String.format("%d", bearingValues.size()));
		if(chargeFactor==2)
			resultLines.add(correctionRecord.targetX+"  "+correctionRecord.targetY+" "+correctionRecord.targetZone+(correctionRecord.targetHemisphere==0?"N":"S")+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", bearingValues.size()));
		// deltaD is the baseline distance minus the new distance.
		String s = getResources().getString(R.string.deltaD)
						+String.format(" %d", bearingValues.get(0)-correctionRecord.distance)+" "
						+getResources().getString(R.string.Pric)
						+String.format("  %d", fireCorrCalc.sight);
		if(fireCorrCalc.secondaryOffset>0)s+=(String.format("  N: %d", fireCorrCalc.secondaryOffset));
		corr1List.add(s);
		bearingValues.add(correctionRecord.distance);
		int azSum=0;
		// With corrType 1 the azimuth accumulates: the signedOffset step is added to the last stored
		// azimuth and wrapped into range. The goniometer value prints as two digit pairs, e.g.
		// 1234 becomes "12-34". In the other branch the record's azimuth is stored as is.
		if(corrType==1){
			String angleString = buildDirectionLabel(azList.get(0), correctionRecord.azimuth);
            angleString+= "\n"+getResources().getString(R.string.Goniometer);
            azSum=azList.get(azList.size()-1)+signedOffset(azList.get(0), correctionRecord.azimuth);
			if(azSum>=azimuthDivisions*100) azSum-=azimuthDivisions*100;
			if(azSum<0)azSum+=azimuthDivisions*100;
			azList.add(azSum);
			goniometerValue=Fireposition.adjustMil(azSum,azOtn,azimuthDivisions);
			angleString+=String.format("%02d-%02d", goniometerValue/100, goniometerValue%100);
            angleLines.add(angleString);
		}else
			{	angleLines.add(buildDirectionLabel(azList.get(0), correctionRecord.azimuth));
				azList.add(correctionRecord.azimuth);
				azSum = accumulatedAzimuth();
		}
		// The azimuth delta is azSum minus the baseline; in battery mode azSum totals the rows' steps.
		corrDistances.add(getResources().getString(R.string.SummCorr)+ "  "+
				String.format("%s %d   ",getResources().getString(R.string.deltaD), fireCorrCalc.curveCount - bearingValues.get(0))+
				",  "+getResources().getString(R.string.deltaAz) +" "+signedOffset(azSum, azList.get(0)));
		corrAdapter.notifyDataSetChanged();
		// The correction inputs are cleared so the next correction starts from zero offsets.
		corrValueEditor.setText("");
        altOverride.setText("");
        corrSignSpinner.setSelection(0);
		corrDirectionSpinner.setSelection(0);
		updateHintVisibility();
		hideKeyboard();
		corrImage.setVisibility(View.VISIBLE);
		// dataFile keeps the value GameTables reports after this run.
		dataFile = fireCorrCalc.label2;
		}

    public void Pr4_Cancel(View v) {if(resultLines.size()>1)confirmDeleteLastCorr();}
	

    /*
     * Collects correction inputs from text fields and spinners, turns them into coordinates and
     * fire-table results, and appends readable lines to lists that corrAdapter displays.
     * Pr4_NZRCorrecture runs the main path: an observation point chosen in knpSpinner plus a typed
     * range and azimuth offset goes to OrbitTracker, then is checked by CorrectionRecord.calculate,
     * then is calculated by GameTables. The point data lives in parallel lists read at knpSpinner
     * position minus one, because position 0 holds no point. bearingValues and azList keep a baseline
     * at index 0 and grow by one entry per accepted correction. validateInputs converts a typed range
     * and azimuth into coordinates that fillInputs writes for the current currentStage.
     */
    /**
     * Acts as its own listener for touch, item selection, tab, click and checked-change events, so
     * widgets can be wired to this activity directly.
     */

    /**
     * X coordinate of the last ACTION_DOWN, compared with the ACTION_UP X in onTouch to tell the
     * swipe direction.
     */
    float timeScale;
    LinearLayout manualPanel;

    /**
     * Ends the activity on back rather than stepping through any page history.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Click handler. It builds a polar offset from the selected point, converts it to coordinates,
     * validates and calculates it, then records the result lines. Missing point data makes it
     * return silently; bad input shows a toast. Integer.parseInt exceptions on non-numeric text
     * are not caught here.
     */
    public void Pr4_NZRCorrecture(View el) {
        if(!busy) return;
        String value;
        int azMill, degLeft, distLeft, azimuthValue, xValue, calibration, nzValue;
        // Position 0 is the empty entry; every point list below is read at position minus one.
        if(knpSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(trbw.note_2b16.R.string.SelectOCP), Toast.LENGTH_SHORT).show();
            return;
        }
        // The first nzrDirSpinner entry makes the azimuth correction negative.
        int prefix = nzrDirSpinner.getSelectedItemPosition() == 0 ? -1 : 1;
        // The third directionSpinner entry makes the range correction negative.
        int bearingDir = (directionSpinner.getSelectedItemPosition() == 2) ? -1 : 1;
        int trrOffset;

        if(correctionText.getText().toString().trim().length()>0) trrOffset = Integer.parseInt(correctionText.getText().toString().trim()); else trrOffset = 0;
        value = ammoInput.getText().toString().trim();
        if(value.length() == 0) azMill = 0;
        else {
            azMill = Integer.parseInt(value);
            if( azMill >= azimuthDivisions/4) { // 90 deg.
                Toast.makeText(getApplicationContext(), getResources().getString(trbw.note_2b16.R.string.SelectDeltaAzimut), Toast.LENGTH_SHORT).show();
                ammoInput.requestFocus();
                return;
            }
        }
        // deltaMinutesText holds the hundredths part; an empty value is rejected only when the
        // whole-unit part is also 0 and no direction is chosen.
        value = deltaMinutesText.getText().toString().trim();
        if(value.length() == 0) {
            if((azMill == 0) && (directionSpinner.getSelectedItemPosition() == 0)) {
                Toast.makeText(getApplicationContext(), getResources().getString(trbw.note_2b16.R.string.SelectDeltaAzimut), Toast.LENGTH_SHORT).show();
                deltaMinutesText.requestFocus();
                return;
            }
            degLeft = 0;
        } else degLeft = Integer.parseInt(value);
        // Joins whole units and hundredths and applies the sign, e.g. azMill 2, degLeft 35, prefix
        // -1 gives (35 + 200) * -1 = -235.
        degLeft = (degLeft + azMill*100)*prefix;
        // With a direction chosen but no azimuth or range value, a range correction of 200 is used
        // by default.
        if((degLeft == 0) && (trrOffset == 0) && (directionSpinner.getSelectedItemPosition() > 0))  trrOffset = 200;
        // For example trrOffset 100, bearingDir -1 and baseOffset 3000 give a distance of 2900.
        distLeft = trrOffset*bearingDir + baseOffset;

        // keep the azimuth inside one full circle
        azimuthValue = degLeft + azKnp;
        // With azimuthDivisions 60: azOtn 5900 plus degLeft 235 gives 6135, which becomes 135.
        if(azimuthValue >= azimuthDivisions*100) azimuthValue -= azimuthDivisions*100;
        if(azimuthValue < 0) azimuthValue += azimuthDivisions*100;

        // An empty X or calibration for the point ends the call with no message.
        value = knpXs.get(knpSpinner.getSelectedItemPosition() - 1);
        if(value.length() == 0) return;
        xValue = Integer.parseInt(value);
        value = elevationList.get(knpSpinner.getSelectedItemPosition() - 1);
        if(value.length() == 0) return;
        calibration = Integer.parseInt(value);
        value = correctionList2.get(knpSpinner.getSelectedItemPosition() - 1);
        if(value.length() == 0) nzValue = 0;
        else {
            nzValue = Integer.parseInt(value);
            // A correction value above 60 ends the call with no message.
            if(nzValue > 60) return;
        }

        // Altitude is passed as 0, and every field is set before update(); isReady() decides
        // whether the coordinates can be used.
        OrbitTracker orbit = new OrbitTracker(xValue, nzValue, calibration, 0);
        orbit.angleVal = -1.0;
        orbit.angle = -1.0;
        orbit.radius = distLeft;
        orbit.phase = azimuthValue;
        orbit.index = 0;
        orbit.sides = azimuthDivisions;
        orbit.wrapEnabled = chargeFactor;
        orbit.lastSegment = idList.get(knpSpinner.getSelectedItemPosition() - 1);
        orbit.update();
        if(!orbit.isReady()) return;

        // Combines the activity-level codes with the converted x and y; calculate() fills distance,
        // azimuth, heightDifference, siteAngle and targetAltitude, which GameTables reads below.
        CorrectionRecord newCorrection = new CorrectionRecord();
        newCorrection.azimuthDivisions = azimuthDivisions;
        newCorrection.originX = commentText;
        newCorrection.originZone = fpCode;
        newCorrection.originY = chargeCode;
        newCorrection.originHeight = fpCodeD;
        newCorrection.targetX = String.format("%d", orbit.x);
        newCorrection.targetZone = correctionList2.get(knpSpinner.getSelectedItemPosition() - 1);
        newCorrection.targetY = String.format("%d", orbit.y);
        if(!altitudeInput.getText().toString().trim().isEmpty())
            newCorrection.targetHeight =  altitudeInput.getText().toString().trim();
        else newCorrection.targetHeight = "";
        newCorrection.originHemisphere = bearing;
        newCorrection.targetHemisphere = orbit.wrapped;
        newCorrection.coordSystem = chargeFactor;

        if(newCorrection.calculate() != 0) {
            String ferr[] = getResources().getStringArray(trbw.note_2b16.R.array.FaultCod);
            // faultCode is a 1-based index into FaultCod; 0 or a value past the array end shows
            // the generic text.
            if(newCorrection.errorCode > 0 && ferr.length >= newCorrection.errorCode) Toast.makeText(getApplicationContext(), ferr[newCorrection.errorCode - 1], Toast.LENGTH_SHORT).show();
            else  Toast.makeText(getApplicationContext(), "Krd: Error", Toast.LENGTH_SHORT).show();
            return;
        }

        // The spinner positions are handed over as raw indices, so the order of their entries must
        // match what GameTables expects.
        GameTables gm = new GameTables(this, fpNames, chargeNames, fpCodes, fpName, chargeLabel, fpTz, fpOtklv);
        gm.category = ammoSpinner.getSelectedItemPosition();
        gm.phase = this.chargeSpinner.getSelectedItemPosition();
        gm.tier = chargeSpinner2.getSelectedItemPosition();
        gm.mode = calcSpinner.getSelectedItemPosition();
        // Twice the baseline plus sumAngles(0) minus the new deltaD, e.g. baseline 5000,
        // sumAngles(0) 10, deltaD 4900 gives 5110.
        gm.countL = bearingValues.get(0) + sumAngles(0) + bearingValues.get(0) - newCorrection.distance;
        gm.angle = newCorrection.azimuth;
        gm.cartridgeCode = newCorrection.heightDifference;
        gm.indexQ = newCorrection.siteAngle;
        gm.endDistance = newCorrection.targetAltitude;
        gm.alternate = shockCheck.isChecked();
        gm.context = this;
        gm.enabled = amendSwitch.isChecked();
        // Manual amendments are read only while amendSwitch is on; an empty field leaves the
        // matching GameTables value unchanged.
        if(gm.enabled && !amendmentsValid()) return;
        if(gm.enabled) {
            if(!amendFirstInput.getText().toString().trim().isEmpty())
                gm.count2 = Integer.parseInt(amendFirstInput.getText().toString().trim());
            if(!amendSecondInput.getText().toString().trim().isEmpty())
                gm.countG = Integer.parseInt(amendSecondInput.getText().toString().trim());
               }
        // A positive return means failure. Error code 9 does not stop the flow, so its result is
        // still recorded; other codes index ErrRU from 1.
        if(gm.calculate() > 0)
            if(gm.errorCode != 9) {
                String ferr[] = getResources().getStringArray(trbw.note_2b16.R.array.ErrRU);
                Toast.makeText(getApplicationContext(), ferr[gm.errorCode - 1], Toast.LENGTH_SHORT).show();
                return;
            }
        // chargeFactor picks the order of the result line; the number shown is
        // bearingValues.size() before the append below, so the first correction after the baseline
        // is 1.
        if(chargeFactor < 2) resultLines.add(newCorrection.targetX + "  " + newCorrection.targetZone + " " + newCorrection.targetY + "    " + getResources().getString(trbw.note_2b16.R.string.FireCorr) + String.format("%d", bearingValues.size()));
        if(chargeFactor == 2) {
            // A wrapped value of 0 is marked N, anything else S.
            String range = (newCorrection.targetHemisphere == 0) ? "N" : "S";
            resultLines.add(newCorrection.targetX + "  " + newCorrection.targetY + " " + newCorrection.targetZone + range + "    " + getResources().getString(trbw.note_2b16.R.string.FireCorr) + String.format("%d", bearingValues.size()));
        }

        // The shown deltaD is the baseline minus the new deltaD; the N part is appended only when
        // secondaryOffset is positive.
        String data = getResources().getString(trbw.note_2b16.R.string.deltaD) + String.format(" %d", bearingValues.get(0) - newCorrection.distance) + " " + getResources().getString(trbw.note_2b16.R.string.Pric) + String.format("  %d", gm.sight);
        if(gm.secondaryOffset > 0) data += String.format("  N: %d", gm.secondaryOffset);
        corr1List.add(data);
        // Appended only after the lines above are built, so their numbering and baseline reads use
        // the earlier size.
        bearingValues.add(newCorrection.distance);
        // In battery mode azMill totals the rows' steps for the summary line below.
        if(corrType != 1) {
            angleLines.add(buildDirectionLabel(azList.get(0), newCorrection.azimuth));
            azList.add(newCorrection.azimuth);
            azMill = accumulatedAzimuth();
        } else {
            // The signed offset from the baseline is added to the last stored azimuth and wrapped,
            // e.g. with 60 divisions, 5950 plus 100 gives 6050, which becomes 50.
            data = buildDirectionLabel(azList.get(0), newCorrection.azimuth);
            azMill = signedOffset(azList.get(0), newCorrection.azimuth);
            azMill += azList.get(azList.size() - 1);
            if(azMill >= azimuthDivisions*100) azMill -= azimuthDivisions*100;
            if(azMill < 0) azMill += azimuthDivisions*100;
            azList.add(azMill);
            goniometerValue = Fireposition.adjustMil(azMill, azOtn, azimuthDivisions);
            // The goniometer value prints as two two-digit groups, e.g. 1234 becomes 12-34.
            angleLines.add(data + "\n" + getResources().getString(trbw.note_2b16.R.string.Goniometer) + String.format("%02d-%02d", goniometerValue/100, goniometerValue%100));
        }
        // The summary line shows the total change from the baseline: gm.curveCount minus the
        // baseline deltaD, and the azimuth minus azList.get(0).
        data = getResources().getString(trbw.note_2b16.R.string.SummCorr) + "  " + String.format("%s %d   ", getResources().getString(trbw.note_2b16.R.string.deltaD), gm.curveCount - bearingValues.get(0));
        data += ",  " + getResources().getString(trbw.note_2b16.R.string.deltaAz) + " " + signedOffset(azMill, azList.get(0));
        corrDistances.add(data);
        corrAdapter.notifyDataSetChanged();
        // Inputs and direction spinners are reset so the next press does not apply the same
        // correction again.
        ammoInput.setText("");
        deltaMinutesText.setText("");
        directionSpinner.setSelection(0);
        nzrDirSpinner.setSelection(0);
        correctionText.setText("");
        hideKeyboard();
        corrImage.setVisibility(View.VISIBLE);
        dataFile = gm.label2;
    }
        
   /**
    * Acts only when a point is chosen and page 1 is shown; currentStage is set before the dialog so
    * later results go to the matching fields.
    */
   public void Pristr1_pgz(View el) {
        if(knpSpinner.getSelectedItemPosition() == 0) return;   // KNP
        if(displayMode != 1)  return;
        currentStage = 2;
        showMeasureDialog(2);
    }

    /**
     * Builds a new dialog each call, replacing popupBuilder, with dataFile shown in a scrollable
     * text view 80% of screenWidth wide. The single button only cancels.
     */
    public void showCorrectionDialog() {
        popupBuilder = new AlertDialog.Builder(this);
        popupBuilder.setTitle(getResources().getString(trbw.note_2b16.R.string.PoprUSL));
        ScrollView scroller = new ScrollView(this);
        popupBuilder.setView(scroller);
        TextView tv = new TextView(this);
        tv.setWidth((int) (screenWidth*0.8));
        tv.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/libertine_it.ttf"));
        tv.setText(dataFile);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.LEFT);
        tv.setPadding(15, 20, 0, 0);
        tv.setTextSize(17.0f);
        scroller.addView(tv);
        popupBuilder.setNegativeButton(getResources().getString(trbw.note_2b16.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        popupBuilder.show();
    }

    /**
     * buttonView is not checked, so any compound button wired to this listener toggles
     * manualPanel.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         manualPanel.setVisibility(isChecked? LinearLayout.VISIBLE : LinearLayout.GONE);
    }


    /**
     * A known page is inflated and appended to flipper, then the child at index 3 is removed. The
     * new view therefore takes index 3, which assumes flipper held four children before the call.
     * setupPage then prepares the new page.
     */
    void changePage(int value) {
        if(value == displayMode) return;
        displayMode = value;
        switch (value) {
            case 1:
                flipper.addView(layoutInflater.inflate(trbw.note_2b16.R.layout.pristrelka_dlnmr, null));
                break;
            case 2:
                flipper.addView(layoutInflater.inflate(trbw.note_2b16.R.layout.pristrelka_sopr, null));
                break;
            case 3:
                flipper.addView(layoutInflater.inflate(trbw.note_2b16.R.layout.pristrelka_strsveta, null));
                break;
            case 4:
                flipper.addView(layoutInflater.inflate(trbw.note_2b16.R.layout.pristrelka_nzr, null));
                break;
            default: return;
        }
        flipper.removeViewAt(3);
        setupPage(value);
    }
    
    /**
     * Returns the plain difference when the two azimuths are at most half a circle apart.
     * Otherwise it takes a wrap-around branch, e.g. with 60 divisions, a 5900 and b 100 give 100 +
     * 6000 - 5900 = 200.
     */
    int angularDifference(int a, int b) {
        int diff;
        if(((a > b) && ((a - b) <= azimuthDivisions*50)) || ((b > a) && ((b - a) <= azimuthDivisions*50))) {
            if(a > b) diff = a - b;
            else diff = b - a;
        } else if(a <= azimuthDivisions*25) diff = a + azimuthDivisions*100 - b;
            else if(b <= azimuthDivisions*25) diff = b + azimuthDivisions*100 - a;
                else diff = azimuthDivisions*100 - Math.abs(a - b);
        return Math.abs(diff) >= azimuthDivisions*100 ? diff - azimuthDivisions*100 : diff;
     }

    /**
     * Does nothing when no view has focus or it has no window token.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if((getCurrentFocus()) != null)
            if((getCurrentFocus().getWindowToken()) != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * True when each amendment field is empty or holds a whole number. Otherwise the field is
     * focused, its message is shown and the caller returns before any list changes.
     */
    boolean amendmentsValid() {
        EditText[] fields = {amendFirstInput, amendSecondInput};
        int[] messages = {R.string.SelectD, R.string.SelectDeltaAzimut};
        for (int k = 0; k < fields.length; k++) {
            try {
                if (!fields[k].getText().toString().trim().isEmpty()) Integer.parseInt(fields[k].getText().toString().trim());
            } catch (NumberFormatException e) {
                fields[k].requestFocus();
                Toast.makeText(getApplicationContext(), getResources().getString(messages[k]), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a typed range, azimuth and height offset from the selected point into formatted
     * coordinates for fillInputs. It returns false only for missing range or azimuth, a selected
     * point whose X, calibration or zone is no number, an
     * out-of-range azimuth or a correction value above 60, and sets statusLabel in those cases.
     */
    final boolean validateInputs(EditText inputD, EditText azimuthMin, EditText azimuthMil, EditText altitude, EditText height) {
        int D, Altitude, azDegMask, kVal, cVal, nzValue, i, value;

        if(inputD.getText().toString().trim().length() == 0) {
            statusLabel.setText(getResources().getString(trbw.note_2b16.R.string.SelectD));
            return false;
        }
        D = Integer.parseInt(inputD.getText().toString().trim());

        kVal = cVal = nzValue = 0;
        // With no point selected, get(-1) throws before anything is assigned, so all three values
        // stay 0.
        try {
            kVal = Integer.parseInt(knpXs.get(knpSpinner.getSelectedItemPosition() - 1).trim());
            cVal = Integer.parseInt(elevationList.get(knpSpinner.getSelectedItemPosition() - 1).trim());
            if(correctionList2.get(knpSpinner.getSelectedItemPosition() - 1).trim().length() == 0) nzValue = 0;
                else {
                     nzValue = Integer.parseInt(correctionList2.get(knpSpinner.getSelectedItemPosition() - 1).trim());
                     if(nzValue > 60) {
                           statusLabel.setText(getResources().getString(trbw.note_2b16.R.string.SelectNZ));
                           return false;
                     }
             }
        } catch (Exception ex) {
            // values read before the failure are kept
            // when no point is selected; a selected point with unreadable values is refused
            if (knpSpinner.getSelectedItemPosition() > 0) {
                statusLabel.setText(getResources().getStringArray(R.array.FaultCod)[0]);
                return false;
            }
        }

        // With no point, an empty height or an unparseable one, the fixed value 9999999 is passed
        // as altitude.
        if((knpSpinner.getSelectedItemPosition() == 0) || (knpHeights.get(knpSpinner.getSelectedItemPosition() - 1).isEmpty()))
             Altitude = 9999999; else try {
                Altitude = Integer.parseInt(knpHeights.get(knpSpinner.getSelectedItemPosition() - 1).trim());
            } catch (Exception ex) {
                Altitude = 9999999;
            }

        if(height.getText().toString().trim().length() == 0) value = 0;
        else {
            value = Integer.parseInt(height.getText().toString().trim());
        }
        String altitudeText = altitude.getText().toString().trim();

        // i is the sign: a lone "-" in the altitude field makes a positive height negative. For
        // example altitude "2" with height "35" gives 235, and "-" with "35" gives -35.
        i = 1;
        if(altitudeText.length() > 0) {
                if((altitudeText.length() == 1) && (altitudeText.charAt(0) == '-')) i = -1;
                else if (altitudeText.charAt(0) == '-') { i = -1; value += Integer.parseInt(altitudeText.substring(1))*100; }
                else value += Integer.parseInt(altitudeText)*100;
        }
        if(value > 0) value *= i;

        // i is reused here for the whole-unit azimuth, which must be below azimuthDivisions; for
        // example 12 and 34 combine to 1234.
        if(azimuthMin.getText().toString().trim().length() == 0) i = 0;
        else {
            i = Integer.parseInt(azimuthMin.getText().toString().trim());
            if(i >= azimuthDivisions) {
                statusLabel.setText(getResources().getString(trbw.note_2b16.R.string.SelectAzimut));
                azimuthMin.requestFocus();
                return false;
            }
        }
        if(azimuthMil.getText().toString().trim().length() == 0) {
            if(i == 0) {
                statusLabel.setText(getResources().getString(trbw.note_2b16.R.string.SelectAzimut));
                return false;
            } else azDegMask = 0;
        } else azDegMask = Integer.parseInt(azimuthMil.getText().toString().trim());

        azDegMask = i*100 + azDegMask;

        OrbitTracker orbit = new OrbitTracker(kVal, nzValue, cVal, Altitude);
        orbit.angleVal = -1.0;
        orbit.angle = -1.0;
        orbit.radius = D;
        orbit.phase = azDegMask;
        orbit.index = value;
        orbit.sides = azimuthDivisions;
        orbit.wrapEnabled = chargeFactor;
        if(knpSpinner.getSelectedItemPosition() > 0) {
            orbit.lastSegment = idList.get(knpSpinner.getSelectedItemPosition() - 1);
        }
        orbit.update();
        // When the point has a correction value, x gets 8 digits (7 when chargeFactor is 2), y 6
        // digits and a 2-digit zone. Otherwise both get 5 digits and no zone. altitudeY of 9999 or
        // more is shown as empty.
        if(orbit.isReady()) {
            clearFieldsForMode(currentStage);
            String xText = (nzValue > 0)
                    ? ((chargeFactor < 2) ? String.format("%08d", orbit.x) : String.format("%07d", orbit.x))
                    : String.format("%05d", orbit.x);
            String zoneText = (nzValue > 0) ? String.format("%02d", orbit.baseIndex) : "";
            String yText = (nzValue > 0) ? String.format("%06d", orbit.y) : String.format("%05d", orbit.y);
            int altitudeY = orbit.altitudeY;
            String heightValue = (altitudeY < 9999) ? String.format("%d", altitudeY) : "";

            fillInputs(currentStage, xText, zoneText, yText, heightValue, orbit.wrapped);
        }
        // Returns true even when the conversion was not ready, in which case no field is written.
        return true;
    }

    /**
     * Also returns correctionSpinner to its first entry.
     */
    void clearInputFields() {
        pointXField.setText("");
        distanceInput.setText("");
        angleInput.setText("");
        altitudeInput.setText("");
        heightText.setText("");
        fInput.setText("");
        bearingText.setText("");
        correctionSpinner.setSelection(0);
    }

    void resetOcpSpinner() {
        knpSpinner.setSelection(0);
    }

    /**
     * All parallel lists are cleared together so the indices stay aligned with their spinners.
     */
    void clearAllLists() {
        knpList.clear();
        knpNames.clear();
        knpNames2.clear();
        pointCodes.clear();
        pointYs.clear();
        pointHeights.clear();
        pointFs.clear();
        pointGs.clear();
        pointHemis.clear();

        indexList.clear();

        pointCodes2.clear();
        knpXs.clear();
        elevationList.clear();
        knpHeights.clear();
        correctionList2.clear();
        idList.clear();

        fireDeltaList.clear();
        fireAzimuthList.clear();
        fireRangeList.clear();
        fireTimeList.clear();
        fireChargeList.clear();
        fireCodeList.clear();
        fireNoteList.clear();
        fireDistList.clear();
        fireSpreadList.clear();
        fireHeightList.clear();
        fireSlopeList.clear();
        fpDovs.clear();
        fireElevationList.clear();
        fireWeightList.clear();
    }

    void clearSecondaryLists() {
        corrIds.clear();
        corrNames.clear();
        corrLabels.clear();
        corrNotes.clear();
        corrTargets.clear();
        corrPaths.clear();
        corrUnits.clear();
        corrTypes.clear();
    }

    /**
     * Only mode 1 clears fields; validateInputs calls this with currentStage before writing, so other
     * modes keep their old text.
     */
    void clearFieldsForMode(int mode) {
        if(mode == 1) {
            pointXField.setText("");
            distanceInput.setText("");
            angleInput.setText("");
            altitudeInput.setText("");
        }
    }

    /*
     * Runs the target-fire screen: onCreate builds a ViewFlipper of four pages (a plan, the input
     * form, a map page chosen by the "MapsService" preference, and a rangefinder page), wires the
     * inputs and spinners, then fills them from intent extras or stored data. onCreate must finish
     * before any click arrives, because onClick reads the views and lists it sets up. The four
     * index-aligned lists resultLines, corr1List, angleLines and corrDistances are shared by the save
     * buttons in onClick and the CorrectionListAdapter. floatListA and floatListB supply the target
     * position shown on the offline-atlas page, and loadPreferences runs last, 1.5 seconds after
     * creation.
     */
    /**
     * Activity для пристрелки целей
     */

	int stateCode;
	int itemCount;

	/**
	 * Dispatches on the clicked view's id: saves records through LogsLoader, swaps the two
	 * correction spinner adapters, or shows or hides the atlas target.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.Pr1_img_Write:// обе картинки с сохранением пристрелки
			case R.id.Pr2_img_Write:
			case R.id.Pr3_img_Write:
			case R.id.Pr4_img_Write: {
				// The header is the Number string, then the height text or "-", then the selected
				// fire-position item; for example, height "12" gives Number + "12  " + item.
				String Numb = context.getResources().getString(R.string.Number);
				if (!(heightText.getText().toString().isEmpty()))
					Numb = Numb + heightText.getText().toString() + "  ";
				else
					Numb = Numb + "-  ";
				Numb = Numb + fpListSpinner.getSelectedItem().toString();

				String comm5 = "";
				// If resultLines is null, control falls through to the return after this block; if
				// it is empty, it returns at once. Either way nothing is logged and no toast is
				// shown.
				if (resultLines != null) {
					if (!resultLines.isEmpty()) {
						// Record 0 becomes the main comment, and its corrDistances entry is left
						// out. Records from index 1 onward go into comm5, four lines each,
						// separated by a blank line, so three results give one comment plus two
						// blocks in comm5.
						String comment = resultLines.get(0) + "\n" +
								corr1List.get(0) + "  " +
								angleLines.get(0);
						int nanvska = resultLines.size();
						//каждой записи своя строка
						if (nanvska > 1) {
							for (int i = 1; i < resultLines.size(); i++) {
								comm5 = comm5 + resultLines.get(i) + "\n" +
										corr1List.get(i) + "\n" +
										angleLines.get(i) + "\n" +
										corrDistances.get(i) + "\n\n";
							}
						}

						new LogsLoader(this).writeLog(comment,
								Numb,
								ammoSpinner.getSelectedItem().toString(),
								chargeSpinner.getSelectedItem().toString(),
								comm5);
						new MessageToast(context, (ViewGroup) findViewById(R.id.ImgToast),
								getResources().getString(R.string.DataSaved), 2).show();
						// The break is reached only after a record has been written, so the toast
						// appears only on a real save.
						break;
					} else {
						return;
					}
				}

				return;
			}
			case R.id.fire_trg_img_Write:
				// Passing 4 sets the icon to INVISIBLE, so it stays hidden after a save.
				hintImage2.setVisibility(4);
				// The toast is shown before the log is written, unlike the save buttons above,
				// which write first.
				new MessageToast(context, (ViewGroup) findViewById(R.id.ImgToast),
						getResources().getString(R.string.DataSaved), 2).show();
				String Numb = context.getResources().getString(R.string.Number);
				if (!(heightText.getText().toString().isEmpty()))
					Numb = Numb + heightText.getText().toString() + "  ";
				else
					Numb = Numb + "-  ";
				Numb = Numb + fpListSpinner.getSelectedItem().toString();

				// The log uses the status label text as its comment and dataFile as its last
				// argument, where the save buttons above pass comm5.
				new LogsLoader(this).writeLog(statusLabel.getText().toString(),
						Numb,
						ammoSpinner.getSelectedItem().toString(),
						chargeSpinner.getSelectedItem().toString(),
						dataFile);
				break;
			case R.id.img_ShowPopr:
				showCorrectionDialog();
				break;
			case R.id.Pr3_FromFireDir:
				// When the checkbox is unchecked, the sign and direction spinners get the LineNS
				// and LineWE arrays; when it is checked, they get Otkl_dal and NZR_dir. The two
				// tests exclude each other, so exactly one pair is installed.
				if (disturbanceCheck.isChecked() == false) {
					ArrayAdapter<CharSequence> SignAdapter = ArrayAdapter.createFromResource(
							this, R.array.LineNS, android.R.layout.simple_spinner_item);
					SignAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					corrSignSpinner.setAdapter(SignAdapter);
					ArrayAdapter<CharSequence> SignAdapter2 = ArrayAdapter.createFromResource(
							this, R.array.LineWE, android.R.layout.simple_spinner_item);
					SignAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					corrDirectionSpinner.setAdapter(SignAdapter2);
				}
				if (disturbanceCheck.isChecked()) {
					ArrayAdapter<CharSequence> SignAdapter = ArrayAdapter.createFromResource(
							this, R.array.Otkl_dal, android.R.layout.simple_spinner_item);
					SignAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					corrSignSpinner.setAdapter(SignAdapter);
					ArrayAdapter<CharSequence> SignAdapter2 = ArrayAdapter.createFromResource(
							this, R.array.NZR_dir, android.R.layout.simple_spinner_item);
					SignAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					corrDirectionSpinner.setAdapter(SignAdapter2);
				}
				break;

			case R.id.OffAtlasOnDist:
				// Checking the box shows the target only when floatListA has a first element;
				// floatListB must then also have at least one element. Unchecking always hides the
				// icon and the presenter target.
				if (onDistCheck.isChecked()) {
					if (floatListA != null) {
						if (!(floatListA.isEmpty())) {
							trgLocImage.setVisibility(View.VISIBLE);
							if (floatListA != null) {
								// A zero coordinate in either list is treated as "no target", so
								// the icon becomes visible but showTarget is skipped.
								if ((!(floatListA.isEmpty()))
										&& (floatListA.get(0) != 0)
										&& (floatListB.get(0) != 0)) {
									coursePresenter.showTarget(floatListA.get(0),
											floatListB.get(0), displayMode);
								}
							}
						}
					}
				} else {
					trgLocImage.setVisibility(View.INVISIBLE);
					coursePresenter.hideTarget();
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.main_trg_fire);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle(
				getString(R.string.lab_trg5));
		context = this;
		lastSelectTime = System.currentTimeMillis();

		readScreenSize();
		// Only a positive extra is used: 17 gives the title suffix " (17)", while a missing extra
		// (-1) or 0 leaves the title plain.
		int fromReport = getIntent().getIntExtra("AddedFire", -1);
		if (fromReport > 0) {
			addedFire = String.format("%d", fromReport);
		} else {
			addedFire = "";
		}
		if (!(addedFire.isEmpty())) {
			setTitle(getString(R.string.lab_trg5) + " (" + addedFire + ")");
		}

		fpOtklv = "";
		fpTz = "";
		fpCanones = "";
		baseString = "";
		fpCodeD = "";
		chargeCode = "";
		fpCode = "";
		commentText = "";
		calcEnabled = true;
		// Start-up flags; selectedIndex -1 means no item has been picked yet.
		isDirty = true;
		busy = false;
		selectedIndex = -1;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference must hold an integer string; the default "0" selects the default map
		// page.
		fireMode = Integer.parseInt(prefs.getString("MapsService", "0"));

		flipper = (ViewFlipper) findViewById(R.id.trg_fire_flipper);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Pages are added in a fixed order: 0 is the plan, 1 is the input form, 2 is the map page
		// for fireMode, and 3 is the rangefinder page added after the switch.
		flipper.addView(
				layoutInflater.inflate(R.layout.trg_fire_plan, null));
		flipper.addView(
				layoutInflater.inflate(R.layout.trg_fire, null));
		switch (fireMode) {
			case 3:
				flipper.addView(
						layoutInflater.inflate(R.layout.content_mapbox_2, null));
				//цели на карте
				atlasLabel = (TextView) findViewById(R.id.mapMB2_lab);
				fireLabel = (TextView) findViewById(R.id.mapMB2_lab);
				dal1Label = (TextView) findViewById(R.id.mapMB2_Dal1);
				dalMinLabel = (TextView) findViewById(R.id.mapMB2_DalMin);
				fireCalculator = new FireMapView();

				getSupportFragmentManager().beginTransaction().add(R.id.fr_MapBox2, fireCalculator).addToBackStack(null).commit();
				break;
			case 4:
				//цели на оффлайн карте
				org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(new File(MainActivity.appFolderPath + "/OffLineMaps"));
				flipper.addView(layoutInflater.inflate(R.layout.content_offline_atlas, null));

				// The offline atlas page has its own distance labels, checkbox, delete button and
				// target icon; the delete button starts hidden.
				dal1Label = (TextView) findViewById(R.id.OffAtlas_Dal1);
				dalMinLabel = (TextView) findViewById(R.id.OffAtlas_DalMin);
				atlasLabel = (TextView) findViewById(R.id.OffAtlas_lab);
				onDistCheck = (CheckBox) findViewById(R.id.OffAtlasOnDist);

				onDistCheck.setOnClickListener(this);
				onDistCheck.setVisibility(View.VISIBLE);

				onDistCheck.setText(getResources().getString(R.string.OtklRazr));
				onDistCheck.setBackgroundColor(Color.argb(200, 200, 200, 200));

				deleteButton = (ImageButton) findViewById(R.id.OffAtlasBtDelete);
				deleteButton.setVisibility(View.INVISIBLE);
				trgLocImage = (ImageView) findViewById(R.id.OffAtlas_TrgLoc);
				break;
			default:
				flipper.addView(
						layoutInflater.inflate(R.layout.g_map_main, null));
				fireLabel = (TextView) findViewById(R.id.map_lab);
				dal1Label = (TextView) findViewById(R.id.map_Dal1);
				dalMinLabel = (TextView) findViewById(R.id.map_DalMin);
				break;
		}

		flipper.addView(
				layoutInflater.inflate(R.layout.pristrelka_dlnmr, null));

		//Хинт задачи пристрелки
		fireLabel = (TextView) findViewById(R.id.trg_fire_hint);

		statusLabel = (TextView) findViewById(R.id.fire_trg_state);
		coordSystemLabel = (TextView) findViewById(R.id.Main_trg_fire_state);


		topLayout = (LinearLayout) findViewById(R.id.trg_fire_main_layout);
		bottomLayout = (LinearLayout) findViewById(R.id.trg_fireLayoutImg);
		// Touches on the image area go to this activity's onTouch.
		bottomLayout.setOnTouchListener(this);

		// Opens on the input form, page 1, rather than the plan.
		flipper.setDisplayedChild(1);
		((ImageView) findViewById(R.id.trg_fireImgToRght))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Animations are set before each step, so forward and back movements look
						// different; showNext wraps from the last page to the first.
						flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.go_next_in));
						flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.go_next_out));
						flipper.showNext();
						updateTabState();
					}
				});
		((ImageView) findViewById(R.id.trg_fireimageImgToLeft))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.go_prev_in));
						flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.go_prev_out));
						flipper.showPrevious();
						updateTabState();
					}
				});

		scrollView = (ScrollView) findViewById(R.id.fire_trg_sw);

		pointXField = (EditXY) findViewById(R.id.fire_trg_X);

		distanceInput = (EditText) findViewById(R.id.fire_trg_NZ);
		angleInput = (EditXY) findViewById(R.id.fire_trg_Y);

		altitudeInput = (EditText) findViewById(R.id.fire_trg_H);
		heightText = (EditText) findViewById(R.id.fire_trg_N);
		fInput = (EditText) findViewById(R.id.fire_trg_F);
		bearingText = (EditText) findViewById(R.id.fire_trg_G);
		knpButton = (Button) findViewById(R.id.fire_trg_pgz);


		pointXField.setNextField(7, distanceInput);
		distanceInput.addTextChangedListener(new AutoAdvanceWatcher(distanceInput, angleInput, 2));
		angleInput.setNextField(6, altitudeInput);

		calculateButton = (Button) findViewById(R.id.fire_trg_BtCalculate);

		shockCheck = (CheckBox) findViewById(R.id.isShock);


		// Order matters: later steps read the list fields (smsItems.add, the pointCodes lookup and
		// the CorrectionListAdapter arguments), and none of them is assigned in onCreate itself.
		initLists();
		initCorrLists();
		initSpinners();

		gunSpinner = (Spinner) findViewById(R.id.fire_trg_Selectpoint);
		knpSpinner = (Spinner) findViewById(R.id.fire_trg_SelectKNP);
		fpListSpinner = (Spinner) findViewById(R.id.fire_fp);
		// The cast works because context is this activity, which implements
		// OnItemSelectedListener.
		fpListSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) context);

		// Each of the four controls gets half the width left after 18 px of margins; a 1080 px
		// screen gives (1080 - 18) / 2 = 531.
		gunSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
		knpButton.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
		fpListSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
		knpSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
		loadFromPrefs(gunSpinner, knpSpinner);
		placePointsView = (DrawPlacePoints) findViewById(R.id.fire_trg_img);

		fireLabel.setText(getResources().getString(R.string.scheme));

		coordSystemLabel.setText("");

		currentStage = 0;


		actionBar = getActionBar();

		// Five tabs are added in a fixed order, and the bar is hidden at the end, so none is
		// visible at start.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.GRAY));

		ActionBar.Tab tab = actionBar.newTab();
		tab.setText(getResources().getString(R.string.ClearFireTask));
		tab.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar.newTab();
		tab.setText(getResources().getString(R.string.PristrDalnmr));
		tab.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar.newTab();
		tab.setText(getResources().getString(R.string.PristrSopr));
		tab.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar.newTab();
		tab.setText(getResources().getString(R.string.PristrOtkl));
		tab.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar.newTab();
		tab.setText(getResources().getString(R.string.PristrNZR));
		tab.setTabListener(this);
		actionBar.addTab(tab);

		actionBar.hide();

		fireLabel.setText(getResources().getString(R.string.Plan_Map));
		// The adapter receives the same four index-aligned lists that the save buttons read,
		// together with itemCount.
		corrAdapter = new CorrectionListAdapter(
				this, resultLines, corr1List, angleLines, corrDistances, itemCount);
		corrAdapter.highlight = true;

		displayMode = -1;
		changePage(1);
		flipper.setDisplayedChild(1);
		shockCheck.setVisibility(View.INVISIBLE);

		// Each spinner gets a third of 97% of the width; 1080 px gives 1047 / 3 = 349.
		ammoSpinner.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;
		chargeSpinner.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;
		chargeSpinner2.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;

		ArrayAdapter<CharSequence> CorrPointAdapter =
				ArrayAdapter.createFromResource(this, R.array.HemiS,
						android.R.layout.simple_spinner_item);
		CorrPointAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		correctionSpinner = (Spinner) findViewById(R.id.fire_trg_hemi2);
		correctionSpinner.setAdapter(CorrPointAdapter);
		correctionSpinner.setSelection(0);

		// The hemisphere spinner appears only when chargeFactor is 2 or more; otherwise GONE
		// removes it from the layout.
		if (chargeFactor >= 2) {
			correctionSpinner.setVisibility(View.VISIBLE);
		} else {
			correctionSpinner.setVisibility(View.GONE);
		}

		corrImage = (ImageView) findViewById(R.id.img_ShowPopr);
		corrImage.setOnClickListener(this);
		// Square icons sized at 8% of the width (86 px on a 1080 px screen), both hidden at start.
		corrImage.getLayoutParams().width = (int) (screenWidth * 0.08);
		corrImage.getLayoutParams().height = (int) (screenWidth * 0.08);
		corrImage.setVisibility(View.INVISIBLE);

		hintImage2 = (ImageView) findViewById(R.id.fire_trg_img_Write);
		hintImage2.setOnClickListener(this);
		hintImage2.getLayoutParams().width = (int) (screenWidth * 0.08);
		hintImage2.getLayoutParams().height = (int) (screenWidth * 0.08);
		hintImage2.setVisibility(View.INVISIBLE);

		calculateButton.getLayoutParams().width = (int) (screenWidth * 0.5);

		Configuration systemConfiguration = getResources().getSystem().getConfiguration();
		// Only the first two characters of the system locale are compared; russianLocale stays
		// false for any other language.
		if (systemConfiguration.locale.toString().substring(0, 2).equals("ru")) {
			russianLocale = true;
		}

		//вывод координат в ряд в панели ввода координат в зависимости от ширины
		boolean isExpand = screenWidth <= breakpointWidth;

		if (isExpand) {
			pointXField.getLayoutParams().width = (int) (screenWidth * 0.3);
			angleInput.getLayoutParams().width = (int) (screenWidth * 0.3);
			altitudeInput.getLayoutParams().width = (int) (screenWidth * 0.15);
			if (!MainActivity.isLargeScreen)
				calculateButton.getLayoutParams().width = (int) (screenWidth * 0.45);
		} else {
			pointXField.getLayoutParams().width = (int) (screenWidth * 0.2);
			angleInput.getLayoutParams().width = (int) (screenWidth * 0.2);
			altitudeInput.getLayoutParams().width = (int) (screenWidth * 0.1);
		}

		sendSpinner = (Spinner) findViewById(R.id.btSendSms);
		sendSpinner.setVisibility(View.GONE);
		// Entry 0 is a prompt, and each following entry is "phone  name". subscriberNames is read
		// at the same index, so it must be at least as long as subscriberPhones.
		smsItems.add(getResources().getString(R.string.SendingData));

		if (MainActivity.subscriberPhones != null && !(MainActivity.subscriberPhones.isEmpty())) {
			for (int i = 0; i < MainActivity.subscriberPhones.size(); i++) {
				smsItems.add(MainActivity.subscriberPhones.get(i)
						+ "  " + MainActivity.subscriberNames.get(i));
			}
		}

		ArrayAdapter<String> smsAdapter;
		smsAdapter = new ArrayAdapter<>(
				this,
				android.R.layout.simple_spinner_dropdown_item,
				smsItems);
		sendSpinner.setAdapter(smsAdapter);
		sendSpinner.setOnItemSelectedListener(this);


		//Поправки
		manualPanel = (LinearLayout) findViewById(R.id.fire_trg_PntPrPopr);
		amendSwitch = (Switch) findViewById(R.id.fire_trg_FirePrepMode);
		amendSwitch.setTextOff(getResources().
				getText(R.string.FullFiringPreparation));
		amendSwitch.setTextOn(
				getResources().getText(R.string.TargetedAmendments));
		amendSwitch.setText("");
		amendSwitch.setTextColor(Color.WHITE);
		amendSwitch.setThumbDrawable(new ColorDrawable(Color.GRAY));
		amendSwitch.getLayoutParams().height = (int) (MainActivity.buttonHeight);
		// The listener is attached before setChecked(false); since the switch is already off, the
		// call changes nothing and the listener does not fire.
		amendSwitch.setOnCheckedChangeListener(this);
		amendSwitch.setChecked(false);
		manualPanel.setVisibility(View.GONE);

		amendFirstInput = (EditText) findViewById(R.id.fire_trg_PD);
		amendSecondInput = (EditText) findViewById(R.id.fire_trg_PN);
		if ((breakpointWidth > screenWidth) && (!(MainActivity.isLargeScreen)))
			amendSwitch.setTextSize(12);

		String trgName = getIntent().getStringExtra("TRG");
		// A matching target name selects position i + 1, so spinner position 0 is not taken by a
		// target code; if codes repeat, the last match wins, and clearCorrections runs once for
		// each match.
		if (pointCodes != null)
			if ((!(pointCodes.isEmpty())) && (trgName != null))
				for (int i = 0; i < pointCodes.size(); i++)
					if (pointCodes.get(i).equals(trgName)) {
						clearCorrections();
						gunSpinner.setSelection(i + 1);
					}

		// This path fills X, NZ and Y from extras and applies "HS" only when it is 0 or 1;
		// otherwise the stored fire data is loaded.
		if (getIntent().getBooleanExtra("NOT_PLAN_TRG", false)) {
			clearCorrections();
			gunSpinner.setSelection(0);
			pointXField.setText(getIntent().getStringExtra("X"));
			distanceInput.setText(getIntent().getStringExtra("NZ"));
			angleInput.setText(getIntent().getStringExtra("Y"));
			if ((getIntent().getIntExtra("HS", -1) >= 0) && (getIntent().getIntExtra("HS", -1) <= 1))
				correctionSpinner.setSelection(getIntent().getIntExtra("HS", -1));
		} else {
			loadFireTrgData();
		}


		applyTheme();

		initLists2();

		// The Handler is created on the main thread, so loadPreferences runs there 1500 ms after
		// onCreate returns, once the setup above is complete.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadPreferences();
			}
		}, 1500);
	}

    /*
     * Builds the screen for computing fire on a target. Stored targets, observation posts (KNP),
     * firing positions and measurement slots are read from SharedPreferences into parallel lists, and
     * those lists feed the spinners. loadFromPrefs must run first: it creates prefs, which
     * loadMeasurements and the selection handlers rely on. onItemSelected branches on the spinner id,
     * copies the chosen record into input fields or state fields, then starts a calculation. Swipes
     * flip pages of a ViewFlipper, and a measurement dialog collects a direction, an angle and a
     * distance, then keeps itself open until validateInputs accepts them.
     */
    /**
     * The activity registers itself as the listener for its own spinners, touches, tabs, clicks and
     * checkboxes, so one onItemSelected serves every spinner and tells them apart by view id.
     */



    EditText distanceEdit;
    EditText azimuthDegEdit;
    EditText azimuthMilEdit;
    EditText rangeDegEdit;
    EditText rangeMilEdit;

    // точки целеуказания

    // список КНП


    //======================================================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The settings are saved after the base teardown, so they are written each time the
        // activity is destroyed.
        saveState();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view2, int i, long id) {
        // Stays null; it is used only to reach View's static visibility constants, which Java
        // resolves from the declared type without dereferencing the variable.
        View view = null;
        Spinner spin = (Spinner) adapterView;
        if (spin.getId() == R.id.fire_trg_Selectpoint) {   // список целей
            // Position 0 is the empty choice: the inputs are cleared only if the fields exist and
            // more than 1200 ms have passed since lastSelectTime.
            if (i == 0) {
                long timeNow = System.currentTimeMillis();
                if (pointXField != null && (timeNow - lastSelectTime) > 1200) {
                    clearInputFields();
                }
            } else {
                // Spinner position i maps to list index i-1; for example, with three stored
                // targets, position 3 reads index 2, the last target.
                pointXField.setText(knpNames2.get(i - 1));
                distanceInput.setText(pointCodes2.get(i - 1));
                angleInput.setText(pointYs.get(i - 1));
                altitudeInput.setText(pointHeights.get(i - 1));
                correctionSpinner.setSelection(pointHemis.get(i - 1));
                heightText.setText(pointCodes.get(i - 1));
                fInput.setText(pointFs.get(i - 1));
                bearingText.setText(pointGs.get(i - 1));
                selectedIndex = i;   //индекс в общем списке
                // Runs only after every field holds the chosen target's values, so collectInputs
                // and then refreshMapMarkers see the new point and not the previous one.
                collectInputs();
                refreshMapMarkers();
            }
            // The correction and hint images are hidden after any target change, because they no
            // longer match the current inputs.
            corrImage.setVisibility(view2.INVISIBLE);
            hintImage2.setVisibility(view2.INVISIBLE);
            sendSpinner.setVisibility(View.GONE);
        } else if (spin.getId() == R.id.fire_trg_SelectKNP) {
            // Position 0 is OCP, which has no stored KNP record, so the button that acts on a KNP
            // is disabled; applyKnpSelection runs for every choice.
            if (i == 0) { //ОЦП
                resetOcpSpinner();
                knpButton.setEnabled(false);
            } else {
                knpButton.setEnabled(true);
            }

            knpButton.invalidate();

            applyKnpSelection();

        } else if (spin.getId() == R.id.Sel_Snar) {
            corrImage.setVisibility(view2.INVISIBLE);
            hintImage2.setVisibility(view2.INVISIBLE);
            sendSpinner.setVisibility(View.GONE);
            // The projectile choice presets the other spinners. For i=1, 2 or 5 the charge is set
            // to 1; for i=4 the charge is set to 3 and calculation to 2; for i=6 the same is done
            // and the checkbox appears labelled IsShock.
            if (i == 1 || i == 2 || i == 5) {
                chargeSpinner.setSelection(1);
            }
            if (i == 3) {
                chargeSpinner.setSelection(2);
            }
            if (i == 4) {
                chargeSpinner.setSelection(3);
                calcSpinner.setSelection(2);
            }
            if (i == 6) {
                chargeSpinner.setSelection(3);
                calcSpinner.setSelection(2);
                shockCheck.setVisibility(view.VISIBLE);
                shockCheck.setText(getResources().getString(R.string.IsShock));
            } else {
                shockCheck.setVisibility(view.INVISIBLE);
            }
            // For i=3 this block runs after the else above has hidden the checkbox, so the
            // checkbox ends up visible with the old label and charge 2.
            if (i == 3) {
                chargeSpinner.setSelection(2);
                shockCheck.setText(getResources().getString(R.string.old));
                shockCheck.setVisibility(view.VISIBLE);
            }

        } else if (spin.getId() == R.id.fire_fp) {// выбор ОП
            hintImage2.setVisibility(view.INVISIBLE);
            corrImage.setVisibility(view.INVISIBLE);

            // Index i is used directly with no offset, because the firing-position lists are
            // filled without a placeholder. The state fields receive values whose names differ
            // from the keys they came from; for example, commentText gets the FP_X value.
            commentText = fireRangeList.get(i);
            fpCode = fireTimeList.get(i);
            chargeCode = fireChargeList.get(i);
            fpCodeD = fireNoteList.get(i);
            baseString = fireSpreadList.get(i);
            fpCanones = fireDistList.get(i);
            bearing = fireCodeList.get(i);
            atlasFolder = fireDeltaList.get(i);
            fpOtklv = fireSlopeList.get(i);
            fpTz = fireHeightList.get(i);
            // An empty or blank FP_ON entry gives -1; otherwise the trimmed text is parsed, so
            // "12" gives 12. The entry must be empty or an integer.
            firePhase = fireAzimuthList.get(i).trim().length() > 0 ? (int) Integer.parseInt(
                    fireAzimuthList.get(i).trim()) : -1;
            corrType = fpArtList.get(i);
            fpOtn = fpOtnList.get(i);
            centerLat = fireElevationList.get(i);
            centerLng = fireWeightList.get(i);

            long timeNow = System.currentTimeMillis();
            // Corrections are reset only if more than 1000 ms have passed since lastSelectTime, so
            // a selection reported soon after that stamp keeps the current corrections.
            if ((timeNow - lastSelectTime) > 1000) {
                clearCorrections();
                // Amendments are cleared and the switch turned off before the calculation, so the new
                // position is computed without the previous position's amendments.
                amendFirstInput.setText("");
                amendSecondInput.setText("");
                amendSwitch.setChecked(false);
            }

            startCalculation();
        } else if (spin.getId() == R.id.Sel_Vzr | spin.getId() == R.id.Sel_Zar) {
            corrImage.setVisibility(view2.INVISIBLE);
            hintImage2.setVisibility(view2.INVISIBLE);
            sendSpinner.setVisibility(View.GONE);
        }

        if (spin.getId() == R.id.btSendSms) {
            // The bounds 0 < i <= size keep get(i-1) in range; position 0 is the prompt. For
            // example, with two phones, i=2 sends to the second phone.
            if (MainActivity.subscriberPhones != null && i <= MainActivity.subscriberPhones.size() && i > 0) {
                sendResult(MainActivity.subscriberPhones.get(i - 1));
            }
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
        return;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab 0 asks for confirmation unless calcEnabled is set; any other tab, or tab 0 while
        // calcEnabled is true, switches directly.
        if (tab.getPosition() == 0 && !calcEnabled) {
            confirmClearTaskData();
        } else {
            changePage(tab.getPosition());
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Same rule as on reselection, so a first selection and a repeated tap on tab 0 behave
        // alike.
        if (tab.getPosition() == 0 && !calcEnabled) {
            confirmClearTaskData();
        } else {
            changePage(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    //=========================================================================
    // обработка нажатий на экран=============================================
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {

            // The ACTION_DOWN X is stored and compared at ACTION_UP; other actions only fall
            // through to updateTabState.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {  // Первое нажатие
                    timeScale = event.getX();
                    break;
                }
                case MotionEvent.ACTION_UP: {  // Отпускание пальца
                    // A release left of the start shows the next page, and a release right of it
                    // shows the previous page; if the X is equal, the page does not change.
                    if (timeScale > event.getX()) {// палец ушел влево
                        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
                        flipper.showNext();
                    } else {
                        if (timeScale < event.getX()) {
                            flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
                            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));
                            flipper.showPrevious();
                        }
                    }
                    break;
                }
            }
            // The tab state is refreshed after every touch event, so the highlighted tab follows
            // the flipper page.
            updateTabState();
        } catch (Exception e) {
            // Any exception from the flip or the tab update is shown as a toast instead of ending
            // the touch handling.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // Reached even after an exception, so every touch clears calcEnabled; returning true
        // consumes the event.
        calcEnabled = false;
        return true;
    }

    /**
     * Чтение информации по батареям из настроек.
     */
    void loadMeasurements() {
        // Each call replaces the three lists with fresh ones, so data from earlier calls is
        // dropped.
        fpNames = new ArrayList<String>();
        chargeNames = new ArrayList<String>();
        fpCodes = new ArrayList<String>();

        fpNames.clear();
        chargeNames.clear();
        fpCodes.clear();

        // Always 19 slots, TT0..TT18, YY0..YY18 and SS0..SS18; missing keys become empty strings,
        // so every index exists even when nothing was stored.
        for (int i = 0; i < 19; i++) {
            fpNames.add(i, prefs.getString(String.format("TT%d", i), ""));
            chargeNames.add(i, prefs.getString(String.format("YY%d", i), ""));
            fpCodes.add(i, prefs.getString(String.format("SS%d", i), ""));
        }

        // Reads prefs, which is created in loadFromPrefs, so this method must run after that
        // assignment.
        chargeLabel = prefs.getString("MSR_TTT", "");
        fpName = prefs.getString("MSR_PPP", "");

        // Missing coordinates default to 0.
        centerLat = prefs.getFloat("Lat_FP", 0);
        centerLng = prefs.getFloat("Lng_FP", 0);
    }

    /**
     * Диалог для измерения.
     */
    @SuppressWarnings("deprecation")
    void showMeasureDialog(int mode) {
        // The title names the KNP currently chosen in knpSpinner, which must therefore have a
        // selected item when the dialog opens.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(getResources().getString(R.string.meas_from)
                + "  " + knpSpinner.getSelectedItem().toString());

        LinearLayout ll0 = new LinearLayout(this);
        ll0.setOrientation(LinearLayout.VERTICAL);

        //получение и расчет размеров
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        // собственно текст

        TextView text1 = new TextView(this);
        text1.setText(getResources().getString(R.string.direction));
        // Portrait screens give labels 40% of the width and landscape screens 20%; for example,
        // 1080x1920 gives a 432 px label, and the 15% fields below get 162 px.
        double mult = width < height ? 0.4 : 0.2; //коэффициент для текстовых полей

        text1.setWidth((int) (width * mult));
        text1.setGravity(Gravity.CENTER);

        TextView text2 = new TextView(this);
        text2.setText(" - ");

        // вводной градус
        azimuthDegEdit = new EditText(this);
        azimuthDegEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Each direction and angle part allows at most two digits, which is also the length at
        // which AutoAdvanceWatcher is set to move focus onward.
        azimuthDegEdit.setFilters(new InputFilter[]{new LengthFilter(2)});
        azimuthDegEdit.setBackgroundColor(Color.rgb(245, 255, 255));
        int size2 = (int) (width * 0.15);
        azimuthDegEdit.setWidth(size2); // пропорционально
        azimuthDegEdit.setGravity(Gravity.CENTER);

        // вводной градус тысячи
        azimuthMilEdit = new EditText(this);
        azimuthMilEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        azimuthMilEdit.setFilters(new InputFilter[]{new LengthFilter(2)});
        azimuthMilEdit.setBackgroundColor(Color.rgb(245, 255, 255));
        azimuthMilEdit.setWidth(size2); // пропорционально
        azimuthMilEdit.setGravity(Gravity.CENTER);

        ll.addView(text1);
        ll.addView(azimuthDegEdit);
        ll.addView(text2);
        ll.addView(azimuthMilEdit);
        //

        // 2-ая строка
        LinearLayout ll2 = new LinearLayout(this);
        ll2.setOrientation(LinearLayout.HORIZONTAL);

        // собственно текст
        TextView text21 = new TextView(this);
        text21.setText(" - ");

        TextView text22 = new TextView(this);
        text22.setText(getResources().getString(R.string.lab_UM));
        text22.setWidth((int) (width * (width < height ? 0.4 : 0.2)));
        text22.setGravity(Gravity.CENTER);
        //
        // вводной градус
        rangeDegEdit = new EditText(this);
        // 4098 combines the number class (2) with the signed flag (4096), so unlike the other
        // fields a minus sign can be typed here.
        rangeDegEdit.setInputType(4098); // signed
        rangeDegEdit.setFilters(new InputFilter[]{new LengthFilter(2)});
        rangeDegEdit.setBackgroundColor(Color.rgb(245, 255, 255));
        rangeDegEdit.setWidth(size2); // пропорционально
        rangeDegEdit.setGravity(Gravity.CENTER);

        // вводной градус тысячи
        rangeMilEdit = new EditText(this);
        rangeMilEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        rangeMilEdit.setFilters(new InputFilter[]{new LengthFilter(2)});
        rangeMilEdit.setBackgroundColor(Color.rgb(245, 255, 255));
        rangeMilEdit.setWidth(size2); // пропорционально
        rangeMilEdit.setGravity(Gravity.CENTER);

        ll2.addView(text22);
        ll2.addView(rangeDegEdit);
        ll2.addView(text21);
        ll2.addView(rangeMilEdit);

        LinearLayout.LayoutParams par1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Only a 3 px top margin; the same params object is reused for the third row.
        par1.setMargins(0, 3, 0, 0);
        ll2.setLayoutParams(par1);
        //=====

        LinearLayout ll3 = new LinearLayout(this);
        ll3.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ;
        ll3.setLayoutParams(par1);

        //собственно текст
        TextView text31 = new TextView(this);
        text31.setText(getResources().getString(R.string.distanse));

        text31.setWidth((int) (width * (width < height ? 0.4 : 0.2)));
        text31.setGravity(Gravity.CENTER);
        // расстояние
        distanceEdit = new EditText(this);
        distanceEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The distance allows up to five digits, in a field 25% of the screen wide (270 px on a
        // 1080 px screen).
        distanceEdit.setFilters(new InputFilter[]{new LengthFilter(5)});
        distanceEdit.setBackgroundColor(Color.rgb(245, 255, 255));
        size2 = (int) (width * 0.25);
        distanceEdit.setWidth(size2); // пропорционально
        distanceEdit.setGravity(Gravity.CENTER);

        ll3.addView(text31);
        ll3.addView(distanceEdit);

        ImageView sight = new ImageView(this);
        ll3.addView(sight);
        sight.setBackground(getResources().getDrawable(R.drawable.dark_button));

        // The sight icon is decoded and then scaled to a fixed 70x70 px, whatever the screen size.
        Bitmap b2 = BitmapFactory.decodeResource(getResources(), R.mipmap.sight);
        sight.setImageBitmap(Bitmap.createScaledBitmap(b2, 70, 70, true));

        LinearLayout.LayoutParams par3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        par3.setMargins(50, 10, 0, 0);
        sight.setLayoutParams(par3);

        // Tapping the sight opens GeoConverter on distanceEdit with the current azimuthDivisions.
        sight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GeoConverter(context, MainActivity.screenWidth, MainActivity.screenHeight,
                        distanceEdit, azimuthDivisions).show();
            }
        });

        ll0.addView(ll);
        ll0.addView(ll2);
        ll0.addView(ll3);

        LinearLayout.LayoutParams par4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        ;
        ll0.setLayoutParams(par4);
        dlgBuilder.setView(ll0);

        // автопереход к следующему полю
        azimuthDegEdit.addTextChangedListener(new AutoAdvanceWatcher(azimuthDegEdit, azimuthMilEdit));
        azimuthMilEdit.addTextChangedListener(new AutoAdvanceWatcher(azimuthMilEdit, rangeDegEdit));
        rangeDegEdit.addTextChangedListener(new AutoAdvanceWatcher(rangeDegEdit, rangeMilEdit));
        rangeMilEdit.addTextChangedListener(new AutoAdvanceWatcher(rangeMilEdit, distanceEdit));

        // This overrides the MATCH_PARENT width set above with 90% of the screen, for example 972
        // px on a 1080 px screen; getLayoutParams is non-null only because par4 was set first.
        ll0.getLayoutParams().width = (int) (width * 0.9);

        //----------------------------
        // кнопка отмена
        dlgBuilder.setNegativeButton(getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        //кнопка выбор и расчет
        dlgBuilder.setPositiveButton(getResources().getString(R.string.Calculate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        final AlertDialog dialog = dlgBuilder.create();
        dialog.show();
        // подвешиваем реакцию на позитивную кнопку, чтобы диалог не закрывался при ошибке ввода
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog closes only when validateInputs returns true; otherwise it
                        // stays open with the typed values.
                        if (validateInputs(distanceEdit, azimuthDegEdit, azimuthMilEdit, rangeDegEdit, rangeMilEdit)) {
                            dialog.dismiss();
                        }
                    }
                }
        );
    }

    //===================================================================
    // заполнение переменных из настроек
    //===================================================================
    void loadFromPrefs(Spinner spinner, Spinner fpSpinner) {
        String txt;

        //чтение из настроек информации по системе координат или БДУ
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        chargeFactor = prefs.getInt("SysKrd", 1);
        txt = getResources().getString(R.string.SK42_short);
        // Only chargeFactor 2 selects the UTM label; any other value keeps SK42.
        if (chargeFactor == 2) txt = getResources().getString(R.string.UTM);

        stateCode = prefs.getInt(getResources().getString(R.string.PrefBDU), 1);
        // PrefBDU 1, which is also the default, gives 60 divisions and the 6000 label; any other
        // value gives 64 and the 6400 label.
        if (stateCode == 1) {
            azimuthDivisions = 60;
            coordSystemLabel.setText(txt + "  " + getResources().getString(R.string.Mil6000));

        } else {
            azimuthDivisions = 64;
            coordSystemLabel.setText(txt + "  " + getResources().getString(R.string.Mil6400));
        }

        drawMode = prefs.getInt(getResources().getString(R.string.PrefColor), 0);

        // Everything below appends to the lists, so they are cleared first to keep repeated loads
        // from duplicating entries.
        clearAllLists();

        // Any exception ends loading at that point and shows a toast; entries already added stay,
        // so the lists may be only partly filled.
        try {
            //список целей
            knpNames.add(getString(R.string.lab_trg2));  //начальное значение
            // The stored count decides how many N%d, X%d, Y%d and other indexed keys are read;
            // missing keys give empty strings, 0 or 0f.
            int optionsSize = prefs.getInt(getResources().getString(R.string.Points), 0);

            for (int i = 0; i < optionsSize; i++) {
                pointCodes.add(prefs.getString(String.format("N%d", i), ""));
                // The spinner label is the code and the name joined by a space, while pointCodes
                // keeps only the code.
                txt = prefs.getString(String.format("N%d", i), "") + " ";
                txt += prefs.getString(String.format("Name%d", i), "");
                knpNames.add(txt);

                knpNames2.add(prefs.getString(String.format("X%d", i), ""));
                pointCodes2.add(prefs.getString(String.format("Z%d", i), ""));

                pointYs.add(prefs.getString(String.format("Y%d", i), ""));
                pointHeights.add(prefs.getString(String.format("H%d", i), ""));
                pointFs.add(prefs.getString(String.format("F%d", i), ""));
                pointGs.add(prefs.getString(String.format("G%d", i), ""));
                pointHemis.add(prefs.getInt(String.format("Hemi%d", i), 0));
                indexList.add(prefs.getInt(String.format("Img%d", i), 0));

                latValues.add(prefs.getFloat(String.format("Lat%d", i), (float) 0.));
                angleList.add(prefs.getFloat(String.format("Lng%d", i), (float) 0.));
            }


            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, knpNames);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
            // With no stored targets only the placeholder remains, so the spinner is disabled.
            if (knpNames.size() == 1) spinner.setEnabled(false);//если только начальное значение - то отключаем

            //загрузили сохраненное ОП
            firePhase = -1;
            txt = prefs.getString("FP_ON", "");
            if (txt.length() > 0) {
                firePhase = (int) Integer.parseInt(txt); //загрузка сохраненного
            }
            corrType = prefs.getInt("FP_Art", 0);
            fpOtn = prefs.getInt("FP_OTN", -1);

            // список КНП

            knpList.add(getString(R.string.OCP)); //ОЦП
            // KNP records come from the Keep_KNP count and the KNP_*%d keys, placed after the OCP
            // entry.
            int fpListSize = prefs.getInt("Keep_KNP", 0);
            for (int i = 0; i < fpListSize; i++) {
                txt = prefs.getString(String.format("KNP_NAME%d", i), "");
                knpList.add(txt);
                knpXs.add(prefs.getString(String.format("KNP_X%d", i), ""));
                correctionList2.add(prefs.getString(String.format("KNP_Z%d", i), ""));
                elevationList.add(prefs.getString(String.format("KNP_Y%d", i), ""));
                knpHeights.add(prefs.getString(String.format("KNP_H%d", i), ""));
                idList.add(prefs.getInt(String.format("KNP_Hemi%d", i), 0));
            }
            // делаем КНП-с
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, knpList);
            fpSpinner.setAdapter(adapter2);
            fpSpinner.setOnItemSelectedListener(this);
            // With only OCP present there is nothing to choose, so the spinner is disabled.
            if (knpList.size() == 1) fpSpinner.setEnabled(false);//если только ОЦП - то отключаем
            //данные сохраненной ОП - если занесены
            txt = prefs.getString("FP_X", "");
            // The saved current-position fields are loaded only when FP_X is non-empty; otherwise
            // they keep their previous values. The FP_TZ and FP_OTKLV reads below are outside this
            // check and always run.
            if (txt.length() > 0) {
                commentText = prefs.getString("FP_X", "");
                fpCode = prefs.getString("FP_NZ", "");
                chargeCode = prefs.getString("FP_Y", "");
                fpCodeD = prefs.getString("FP_H", "");
                baseString = prefs.getString("FP_F", "");
                fpCanones = prefs.getString("FP_CANONES", "");
                bearing = prefs.getInt("FP_Hemi", 0);
                atlasFolder = prefs.getString("FP_NAME", "");
                txt = prefs.getString("FP_DOV", "");
                if (txt.trim().length() > 0) {

                }
            }
            fpTz = prefs.getString("FP_TZ", "");
            fpOtklv = prefs.getString("FP_OTKLV", "");

            loadMeasurements();

            // список линий ЕФ
            int flCount = prefs.getInt("FrLine", 0);
            for (int i = 0; i < flCount; i++) {
                txt = prefs.getString(String.format("FL_X%d", i), "");
                flXs.add(txt);
                txt = prefs.getString(String.format("FL_Y%d", i), "");
                flYs.add(txt);
            }

            // список огневых позиций
            int fpCount = prefs.getInt("Keep_FP", 0);
            // не более 40 позиций
            for (int i = 0; i < fpCount && i < 40; i++) {
                fireDeltaList.add(prefs.getString(String.format("FP_Name%d", i), ""));
                fireRangeList.add(prefs.getString(String.format("FP_X%d", i), ""));
                fireTimeList.add(prefs.getString(String.format("FP_Z%d", i), ""));
                fireChargeList.add(prefs.getString(String.format("FP_Y%d", i), ""));
                fireCodeList.add(prefs.getInt(String.format("FP_Hemi%d", i), 0));
                fireNoteList.add(prefs.getString(String.format("FP_H%d", i), ""));
                fireSpreadList.add(prefs.getString(String.format("FP_F%d", i), ""));
                fireAzimuthList.add(prefs.getString(String.format("FP_ON%d", i), "")); //ON
                fireDistList.add(prefs.getString(String.format("FP_Guns%d", i), ""));
                fireHeightList.add(prefs.getString(String.format("FP_TZ%d", i), ""));
                fireSlopeList.add(prefs.getString(String.format("FP_dV%d", i), ""));
                fpDovs.add(prefs.getString(String.format("FP_Dov%d", i), ""));
                fireElevationList.add(prefs.getFloat(String.format("FP_Lat%d", i), (float) 0.));
                fireWeightList.add(prefs.getFloat(String.format("FP_Lng%d", i), (float) 0.));
                fpOtnList.add(prefs.getInt(String.format("FP_OTN%d", i), -1));
                fpArtList.add(prefs.getInt(String.format("FP_Art%d", i), 0));
            }

            // The firing-position spinner shows the FP_Name%d values held in fireDeltaList, so its
            // position equals the index into all the parallel firing lists.
            ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, fireDeltaList);
            fpListSpinner.setAdapter(adapter3);
        } catch (Exception e) {
            Toast.makeText(this, "Err. BadData - ClearCash  " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

}

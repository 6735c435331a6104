/*
 * Activity that holds the target screen's widgets and a large set of index-aligned lists for
 * posts, targets, fire positions, corrections and map points, most of them filled after
 * construction. The correction lists are edited together so that each index describes one
 * correction row, and removeLastCorrection and clearCorrections keep them in step.
 * clearCorrections resets that state and then calls saveState, which writes the screen state into
 * one preference file under keys prefixed with addedFire. refreshMapMarkers redraws the current
 * point on one of three map back ends chosen by mapMode, and circularDiff gives the signed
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
    EditXY trgXInput;
    /**
     * Selects the map back end: 4 uses offlineAtlas, 3 uses fireMap, any other value
     * uses googleMap (only when isGooglePlayServicesAvailable returns ConnectionResult.SUCCESS).
     * Read from the "MapsService" preference. loadPreferences treats 3 as the FireMapView, 4 as the
     * offline atlas and any other value as Google Maps.
     * The map's edit mode is switched only while this equals 3.
     * Parsed from the "MapsService" preference; 3 and 4 pick their own map layouts and every other
     * value falls to the default map page.
     */
    int mapMode;
    EditText trgZoneInput;
    EditXY trgYInput;
    public float fpLng;
    EditText trgHeightInput;
    /**
     * Fire position latitude passed unchanged to setMapParams in sendMapParams, together with
     * fpLng.
     */
    public float fpLat;
    Button calculateButton;
    public boolean showTrgSize;
    Button pageButton;
    ActionBar actionBar;
    TextView dalMinLabel;
    EditText trgFInput;
    Button knpButton;
    TextView dal1Label;
    EditText trgGInput;
    TextView statusLabel;
    ImageButton deleteButton;
    ListView correctionList;
    String msrPpp;
    /**
     * Assigned and clickable only in map mode 4, so in any other mode it stays null.
     */
    public CheckBox onDistCheck;
    DrawPlacePoints placePointsView;
    OfflineAtlas offlineAtlas;
    Spinner knpSpinner;
    /**
     * Set to the creation time in onCreate.
     * Millisecond timestamp that onItemSelected compares with the current time, so that clearing
     * fields (1200 ms) or resetting corrections (1000 ms) is skipped for selections reported
     * shortly after it.
     */
    long openTime;
    public EditText corrXInput;
    AlertDialog.Builder popupBuilder;
    public EditText corrZoneInput;
    Spinner fpListSpinner;
    public EditText corrYInput;
    /**
     * Searched by name for the saved firing position. The same index then reads every other fire*
     * and fp* list, so those lists must be at least as long as this one.
     * Данные огневых позиций.
     */
    ArrayList<String> fpNameList;
    /**
     * layoutButtons resizes these fields on pages 1 and 2, so they must be bound before it runs.
     */
    public EditText corrHeightInput;
    EditText leftBduInput;
    EditText rightBduInput;
    EditText leftMduInput;
    LayoutInflater layoutInflater;
    ViewFlipper flipper;
    /**
     * Pixel width that most layout sizes in onCreate are derived from, so it must be set before
     * those sizes are computed.
     */
    int screenWidth;
    Spinner point1Spinner;
    boolean isDirty;
    /**
     * Filled by readScreenSize. screenHeight holds the display height, so layoutButtons uses
     * its landscape layout whenever width exceeds height.
     * Compared with screenWidth: at or below it the coordinate fields widen, and strictly below it
     * (unless on a large screen) the switch text shrinks.
     */
    int screenHeight;
    Spinner sendSpinner;
    public boolean showTrgNum;
    /**
     * Coordinate format code: 1 sets the northern flag for the Gauss-Kruger path, 2 uses the
     * TorsaTro path, and values of 2 or more show the hemisphere spinners on pages 1 and 2.
     */
    public int sysKrd;
    /**
     * Base azimuth, in hundredths, that the signed azimuth correction in Pr4_NZRCorrecture is
     * added to.
     */
    int azKnp;
    /**
     * A value of 1 makes Pr4_NZRCorrecture accumulate azimuths from the last stored one and add a
     * goniometer reading; any other value stores the raw azimuth.
     */
    int artMode;
    /**
     * mapDx and mapDy are the last two arguments of every GaussKrugerInverse built in
     * collectInputs.
     */
    int mapDx;
    /**
     * Base distance that the signed range correction is added to.
     */
    int knpDistance;
    /**
     * Cleared on every touch; while false, choosing or reselecting tab 0 asks for confirmation
     * instead of switching.
     */
    boolean untouched;
    Spinner ammoSpinner;
    /**
     * Set to true only when loadFireTrgData restored at least one corrDalList entry. Both
     * calculate methods return at once while it is false, so their get(0) calls always have a
     * reference entry.
     * When false, Pr4_NZRCorrecture returns at once without reading any input.
     */
    boolean hasReference;
    /**
     * Theme selector read by applyTheme: 0 gives tinted backgrounds with blue text, 1 gives
     * transparent panels with black text; it is also copied into placePointsView.drawMode.
     */
    int drawMode;
    Spinner fuzeSpinner;
    int azOtn;
    String fpOtklv;
    Spinner chargeSpinner;
    Context context;
    /**
     * Page currently shown in flipper; changePage does nothing when asked for this same value.
     * Passed to offlineAtlas.showTarget as the last argument; it is -1 until changePage(1) runs
     * in onCreate.
     */
    int correctionPage;
    Spinner vsSpinner;
    ImageView trgLocImage;
    public String fpFront;
    CheckBox shockCheck;
    ScrollView scrollView;
    Switch amendSwitch;
    LinearLayout topLayout;
    LinearLayout bottomLayout;
    EditText prepDInput;
    Spinner trgSpinner;
    EditText prepNInput;
    /**
     * These three final values are assigned only in the constructor and never change afterwards.
     */
    public final int sectorWidth;
    public final int range1;
    public final int range2;
    SharedPreferences prefs;
    /**
     * Backs both point spinners on page 2 through a single shared adapter.
     */
    ArrayList<String> knpList;
    ArrayList<String> knpXs;
    ArrayList<String> knpYs;
    ArrayList<String> knpZones;
    ArrayList<String> knpHeights;
    /**
     * corrDalList and azList hold the readings that sumAngles combines. Index 0 is the reference
     * that each later entry is measured against.
     */
    ArrayList<Integer> knpHemis;
    ArrayList<String> pointNames;
    ArrayList<String> pointXs;
    /**
     * knpXs, knpYs, knpZones, knpHeights and knpHemis are read at knpSpinner position
     * minus one, so they must line up with the spinner entries after the first.
     */
    ArrayList<String> pointYs;
    ArrayList<Float> pointLats;
    ArrayList<Float> pointLngs;
    ArrayList<String> pointHeights;
    ArrayList<Integer> pointHemis;
    ArrayList<String> pointZones;
    ArrayList<String> pointFs;
    ArrayList<String> pointGs;
    /**
     * knpList starts with the OCP entry, so entry j of the other KNP lists belongs to knpList
     * entry j+1; pointImages is filled alongside the target lists instead, from the Img%d keys.
     */
    ArrayList<Integer> pointImages;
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
     * resultLines, corr1List, angleLines, corrSumList, corrDalList and azList form one table:
     * saveState reads index i from each, so all six must be as long as resultLines or get(index)
     * throws.
     * Each of these six history lists holds one entry per correction, all at the same index.
     * Element zero of corrDalList and azList is the reference that later distances and azimuths
     * are measured against.
     * Index-aligned with corr1List, angleLines and corrSumList: the save handler reads index i
     * from all four, so each must hold at least as many entries as this one.
     */
    ArrayList<String> resultLines;
    ArrayList<String> corr1List;
    ArrayList<String> angleLines;
    /**
     * resultLines, corr1List, angleLines and corrSumList each gain one line per accepted
     * correction, and corrAdapter is notified once all four are appended.
     */
    ArrayList<String> corrSumList;
    /**
     * Index 0 holds the baseline deltaD; later entries are the deltaD of each accepted correction,
     * so size() numbers the next correction.
     */
    ArrayList<Integer> corrDalList;
    /**
     * Index 0 holds the baseline azimuth against which later azimuth changes are measured.
     */
    ArrayList<Integer> azList;
    ArrayList<String> meteoTemps;
    ArrayList<String> meteoWindDirs;
    /**
     * knpHeights, knpXs, knpYs and knpZones line up with the KNP spinners, offset
     * by one because spinner position 0 is not a KNP.
     */
    ArrayList<String> meteoWindSpeeds;
    /**
     * azimuthLabels holds 19 strings while rangeTable holds 20 ascending values starting at 0.0,
     * so one index does not cover both arrays in step.
     */
    String[] azimuthLabels;
    double[] rangeTable;
    /**
     * Holds gm.correctionsText from the last accepted correction; showCorrectionDialog displays it.
     */
    String correctionsText;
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
    FireMapView fireMap;
    public GoogleMapHelper googleMap;
    /**
     * Final, so it is built once in the constructor and can be posted or run more than once.
     */
    final Runnable selectRunnable;
    /**
     * Each list from here to mapTargetImages is filled by collectInputs with one value per call.
     */
    public ArrayList<String> mapTargetNames;
    public ArrayList<String> mapTargetNumbers;
    public ArrayList<String> mapTargetXs;
    public ArrayList<String> mapTargetZones;
    public ArrayList<String> mapTargetYs;
    public ArrayList<String> mapTargetHeights;
    /**
     * mapTargetNames, mapTargetNumbers, mapTargetFronts, mapTargetXs, mapTargetZones, mapTargetYs and
     * mapTargetDepths, together with mapTargetLats/Lngs and mapTargetHemis/mapTargetImages, are parallel per-target
     * lists handed to the FireMapView. Index 0 of each must exist whenever mapTargetNames is
     * non-empty.
     */
    public ArrayList<String> mapTargetFronts;
    public ArrayList<String> mapTargetDepths;
    /**
     * The first elements of mapTargetLats and mapTargetLngs form the target position; a zero in either
     * one means there is no target to show.
     */
    public ArrayList<Float> mapTargetLats;
    public ArrayList<Float> mapTargetLngs;
    public ArrayList<Integer> mapTargetHemis;
    public ArrayList<Integer> mapTargetImages;
    public ArrayList<Float> frontLineLats;
    /**
     * frontLineLats and frontLineLngs carry the front line's latitudes and longitudes. They are restored
     * from the FL_Lat/FL_Lng preferences and shared with whichever map back end is active.
     */
    public ArrayList<Float> frontLineLngs;

    /**
     * Views stay null here until the activity builds its layout; only constants, defaults and
     * empty or null collections are set, and smsItems is the only list allocated at this point.
     */
    public MainTrgFire() {
        sectorWidth = 30;
        range1 = 8624;
        range2 = 7218;
        prefs = null;
        knpList = null;
        knpXs = null;
        knpYs = null;
        knpZones = null;
        knpHeights = null;
        knpHemis = null;
        pointNames = null;
        pointXs = null;
        pointYs = null;
        pointLats = null;
        pointLngs = null;
        pointHeights = null;
        pointHemis = null;
        pointZones = null;
        pointFs = null;
        pointGs = null;
        pointImages = null;
        corrTypes = null;
        caption = "";
        currentStage = 25;
        corrAdapter = null;
        resultLines = null;
        corr1List = null;
        angleLines = null;
        corrSumList = null;
        corrDalList = null;
        azList = null;
        meteoTemps = null;
        meteoWindDirs = null;
        meteoWindSpeeds = null;
        azimuthLabels = new String[]{"02", "04", "08", "12", "16", "20", "24", "30", "40", "50", "60", "80", "10", "12", "14",
                "18", "22", "26", "30"};
        rangeTable = new double[]{0.0, 200.0, 400.0, 800.0, 1200.0, 1600.0, 2000.0, 2400.0, 3000.0, 4000.0, 5000.0, 6000.0,
                8000.0, 10000.0, 12000.0, 14000.0, 18000.0, 22000.0, 26000.0, 30000.0};
        correctionsText = "";
        smsItems = new ArrayList<>();
        selectedIndex = -1;
        // Starts at -1, while clearCorrections sets it to -10000, so the two states can be told
        // apart.
        goniometerValue = -1;
        addedFire = "";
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
        mapTargetNames = null;
        mapTargetNumbers = null;
        mapTargetXs = null;
        mapTargetZones = null;
        mapTargetYs = null;
        mapTargetHeights = null;
        mapTargetFronts = null;
        mapTargetDepths = null;
        mapTargetLats = null;
        mapTargetLngs = null;
        mapTargetHemis = null;
        mapTargetImages = null;
        frontLineLats = null;
        frontLineLngs = null;
    }

    /** Redraws the points on the map of the current map mode. */
    private void refreshMapMarkers() {
        // Mode 3 uses fireMap, mode 4 uses offlineAtlas, and every other mode uses googleMap, but
        // only when GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) returns 0.
        if (mapMode != 3) {
            if (mapMode != 4) {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                    if (googleMap != null) {
                        googleMap.clearMarkers();
                        // Markers are cleared before drawing so that repeated refreshes do not
                        // stack duplicates, and the camera is moved last so it frames the new set.
                        googleMap.drawMarkers();
                        googleMap.moveCamera();
                    }
                }
            } else {
                if (offlineAtlas != null) {
                    offlineAtlas.hideTarget();
                    // This branch reads index 0 of mapTargetLats and mapTargetLngs, so at least one map
                    // point must exist before mode 4 is refreshed.
                    offlineAtlas.showTarget(mapTargetLats.get(0), mapTargetLngs.get(0), correctionPage);
                }
            }
        } else if (fireMap != null && !mapTargetNames.isEmpty()) {
            fireMap.clearMarkers();
            fireMap.showTarget(mapTargetNames.get(0), mapTargetNumbers.get(0), mapTargetLats.get(0),
                    mapTargetLngs.get(0), mapTargetImages.get(0), mapTargetFronts.get(0),
                    mapTargetDepths.get(0));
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
            corrSumList.remove(last);
            corrDalList.remove(last);
            // An int argument makes ArrayList.remove drop the element by position rather than by
            // value, and this is the same index as last while the lists stay aligned.
            azList.remove(azList.size() - 1);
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
        corrSumList.clear();
        corrDalList.clear();
        azList.clear();
        statusLabel.setText("");
        // Unlike removeLastCorrection, this empties every list, including the first row.
        goniometerValue = -10000;
        azOtn = -1;
        // sendSpinner and trgLocImage are null-checked, so this reset can run
        // before those views exist; statusLabel is dereferenced without a check and must already
        // exist.
        if (sendSpinner != null) {
            sendSpinner.setVisibility(View.GONE);
        }
        knpDistance = 0;
        azKnp = 0;
        if (corrAdapter != null) {
            corrAdapter.notifyDataSetChanged();
        }
        // Runs after the lists are emptied, so the stored CorrNum becomes 0 and a later restore
        // finds no rows; saveState also reads several spinners and inputs, which must already be
        // created.
        saveState();
        hasReference = false;
        if (trgLocImage != null) {
            trgLocImage.setVisibility(View.INVISIBLE);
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
                .getString(trbw.note_2b16.R.string.Pref_FileName), MODE_PRIVATE).edit();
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
            editor.putString(addedFire + String.format("CorrMain%d", index), resultLines.get(index)).commit();
            editor.putString(addedFire + String.format("Corr1_%d", index), corr1List.get(index)).commit();
            editor.putString(addedFire + String.format("Corr2_%d", index), angleLines.get(index)).commit();
            editor.putString(addedFire + String.format("CorrSumm_%d", index), corrSumList.get(index)).commit();
            editor.putInt(addedFire + String.format("IntCorrDal_%d", index), corrDalList.get(index)).commit();
        }
        // azList holds one more entry than there are rows (the start and the limit direction), so
        // it is stored whole under its own count.
        editor.putInt(addedFire + "AzNum", azList.size()).commit();
        for (int index = 0; index < azList.size(); index++) {
            editor.putInt(addedFire + String.format("IntCorrAz_%d", index), azList.get(index)).commit();
        }
        editor.putInt(addedFire + "Az_Knp_trg", azKnp).commit();
        editor.putInt(addedFire + "D_Knp_trg", knpDistance).commit();
        editor.putInt(addedFire + "Sel_Snar", ammoSpinner.getSelectedItemPosition()).commit();
        editor.putInt(addedFire + "Sel_Vzr", fuzeSpinner.getSelectedItemPosition()).commit();
        editor.putInt(addedFire + "Sel_Zar", chargeSpinner.getSelectedItemPosition()).commit();
        editor.putInt(addedFire + "Sel_VS", vsSpinner.getSelectedItemPosition()).commit();
        editor.putBoolean(addedFire + "IsShock", shockCheck.isChecked()).commit();
        editor.putInt(addedFire + "CurKNP", knpSpinner.getSelectedItemPosition()).commit();
        editor.putInt(addedFire + "CurTrg", trgSpinner.getSelectedItemPosition()).commit();
        // The selected fire-position name is written only when the list is non-empty and the
        // spinner position lies inside it; otherwise the previous Sel_FPs_Name stays in the file.
        if (fpNameList.size() > 0 && fpListSpinner.getSelectedItemPosition() < fpNameList.size()) {
            editor.putString(addedFire + "Sel_FPs_Name", fpNameList.get(fpListSpinner.getSelectedItemPosition())).commit();
        }
        // Typed target coordinates are saved only when spinner position 0 is selected and X is
        // non-blank, and TrgLocalized records 1 in that case and 0 otherwise.
        if (trgSpinner.getSelectedItemPosition() == 0 && trgXInput.getText().toString().trim().length() > 0) {
            editor.putInt(addedFire + "TrgLocalized", 1);
            editor.commit();
            editor.putString(addedFire + "Trg_X", trgXInput.getText().toString()).commit();
            editor.putString(addedFire + "Trg_Y", trgYInput.getText().toString()).commit();
            editor.putString(addedFire + "Trg_NZ", trgZoneInput.getText().toString()).commit();
            editor.putString(addedFire + "Trg_H", trgHeightInput.getText().toString()).commit();
            editor.putString(addedFire + "Trg_F", trgFInput.getText().toString()).commit();
            editor.putString(addedFire + "Trg_G", trgGInput.getText().toString()).commit();
        } else {
            editor.putInt(addedFire + "TrgLocalized", 0).commit();
        }
        // These fire-prep values are saved on every call, whichever target branch ran.
        editor.putString(addedFire + "PrPD", prepDInput.getText().toString()).commit();
        editor.putString(addedFire + "PrPN", prepNInput.getText().toString()).commit();
        editor.putBoolean(addedFire + "FirePrepMode", amendSwitch.isChecked()).commit();
    }

    /*
     * Builds and drives the input pages of a fire-calculation screen: it wires page-specific fields
     * and spinners, colours the form, reads the entered point and converts it to latitude/longitude,
     * and forwards map and KNP choices to one of three map back ends. The integer mapMode picks the
     * back end everywhere: 4 goes to offlineAtlas, 3 to fireMap, any other value to
     * googleMap. sysKrd picks the coordinate format, both for showing the hemisphere
     * spinners and for the conversion in collectInputs. The shared lists (mapTargetNames, mapTargetLats and
     * the like) are refilled by collectInputs and hold one entry each afterwards.
     */
    /**
     * One activity acts as its own listener for touches, spinner selections, action-bar tabs, clicks
     * and checkbox changes, so handlers set up in setupPage (such as the checkbox on page 3) call back
     * into this object.
     */

    Spinner trgHemiSpinner;
    EditText trgNumberInput;
    public Spinner pr1HemiSpinner;
    Spinner point2Spinner;
    Spinner leftDirectionSpinner;
    Spinner rightDirectionSpinner;
    EditText rightMduInput;
    Spinner pr2HemiSpinner;
    public Spinner corrSignSpinner;
    public Spinner corrDirectionSpinner;
    public EditText otklNsInput;
    public EditText otklWeInput;
    CheckBox fromFireDirCheck;
    Spinner nzrDirSpinner;
    Spinner nzrRangeSpinner;
    EditText nzrRangeInput;
    EditText nzrBduInput;
    /**
     * Passed as the second argument of setMapParams for both the fireMap and
     * googleMap back ends.
     */
    public int fpOn;
    EditText nzrMduInput;
    ImageView pageWriteImage;
    /**
     * Passed to the map back ends. The "Atlas" preference read for the offline atlas goes into
     * a local of its own name and leaves this field unchanged.
     */
    public String fpName;
    /**
     * When sysKrd is 1, the FireMapView applies the saved dX/dY offset held in mapDx
     * and mapDy; sysKrd is also passed to the offline atlas info view.
     */
    public int mapDy;

    /**
     * Binds the widgets of page 1 to 4 and styles them. Several fields (corrXInput..corrYInput,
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

                corrXInput = (EditText) findViewById(R.id.Pr1_X1);

                corrZoneInput = (EditText) findViewById(R.id.Pr1_NZ1);

                corrYInput = (EditText) findViewById(R.id.Pr1_Y1);

                corrHeightInput = (EditText) findViewById(R.id.Pr1_H1);

                corrXInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                corrYInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                corrZoneInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                corrHeightInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                corrXInput.setTextColor(Color.BLUE);

                corrYInput.setTextColor(Color.BLUE);

                corrZoneInput.setTextColor(Color.BLUE);

                corrHeightInput.setTextColor(Color.BLUE);
                // Chains focus from field to field: once a field reaches the given length (7, then
                // 2, then 6) input moves to the next field. The fourth field has no watcher, so
                // input ends there.
                corrXInput.addTextChangedListener(new AutoAdvanceWatcher(corrXInput, corrZoneInput, 7));
                corrZoneInput.addTextChangedListener(new AutoAdvanceWatcher(corrZoneInput, corrYInput, 2));
                corrYInput.addTextChangedListener(new AutoAdvanceWatcher(corrYInput, corrHeightInput, 6));

                // Rebinding the list on every page lets the single corrAdapter appear on whichever
                // page is active.
                correctionList = (ListView) findViewById(R.id.Pr1_CorrList);

                correctionList.setAdapter(corrAdapter);

                pageButton = (Button) findViewById(R.id.Pr1_pgz);

                pageButton.setEnabled(true);

                ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);

                spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                pr1HemiSpinner = (Spinner) findViewById(R.id.Pr1_hemi);

                pr1HemiSpinner.setAdapter(spAdapter);

                // The spinner always starts at its first hemisphere entry; it is visible only for
                // sysKrd 2 or more, so lower formats never offer a hemisphere choice.
                pr1HemiSpinner.setSelection(0);
                if (sysKrd >= 2){

                    pr1HemiSpinner.setVisibility(View.VISIBLE);}
                else{
                    pr1HemiSpinner.setVisibility(View.GONE);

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

                point1Spinner = (Spinner) findViewById(R.id.Pr2_SelectP1);

                point1Spinner.setAdapter(spAdapter2);

                point2Spinner = (Spinner) findViewById(R.id.Pr2_SelectP2);

                point2Spinner.setAdapter(spAdapter2);
                ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(this, R.array.ModeSN, android.R.layout.simple_spinner_item);

                spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                leftDirectionSpinner = (Spinner) findViewById(R.id.Pr2_Left);

                leftDirectionSpinner.setAdapter(spAdapter);

                rightDirectionSpinner = (Spinner) findViewById(R.id.Pr2_Right);

                rightDirectionSpinner.setAdapter(spAdapter);

                corrXInput = (EditText) findViewById(R.id.Pr2_Xrez);

                corrZoneInput = (EditText) findViewById(R.id.Pr2_NZrez);

                corrYInput = (EditText) findViewById(R.id.Pr2_Yrez);

                corrXInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                corrXInput.setTextColor(Color.BLUE);

                corrYInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                corrYInput.setTextColor(Color.BLUE);

                corrZoneInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                corrZoneInput.setTextColor(Color.BLUE);

                leftBduInput = (EditText) findViewById(R.id.Pr2_bduLeft);

                leftMduInput = (EditText) findViewById(R.id.Pr2_mduLeft);

                rightBduInput = (EditText) findViewById(R.id.Pr2_bduRight);

                rightMduInput = (EditText) findViewById(R.id.Pr2_mduRight);

                leftBduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                leftBduInput.setTextColor(Color.BLUE);
                leftMduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                leftMduInput.setTextColor(Color.BLUE);

                rightBduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                rightBduInput.setTextColor(Color.BLUE);

                rightMduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                rightMduInput.setTextColor(Color.BLUE);
                // Each two-character field hands focus on to the next one: left, then the field
                // after it, then the two right-side fields. rightMduInput is last and has no
                // watcher.
                leftBduInput.addTextChangedListener(new AutoAdvanceWatcher(leftBduInput, leftMduInput, 2));
                leftMduInput.addTextChangedListener(new AutoAdvanceWatcher(leftMduInput, rightBduInput, 2));
                rightBduInput.addTextChangedListener(new AutoAdvanceWatcher(rightBduInput, rightMduInput, 2));
                ArrayAdapter<CharSequence> spAdapter1 = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);

                spAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                pr2HemiSpinner = (Spinner) findViewById(R.id.Pr2_hemi);

                pr2HemiSpinner.setAdapter(spAdapter1);

                pr2HemiSpinner.setSelection(0);
                // Same rule as page 1: hemisphere choice only for sysKrd 2 or more.
                if (sysKrd >= 2){
                    pr2HemiSpinner.setVisibility(View.VISIBLE);}
                else{
                    pr2HemiSpinner.setVisibility(View.GONE);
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
                otklNsInput = (EditText) findViewById(R.id.Pr3_otklNS);
                otklNsInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                otklNsInput.setTextColor(Color.BLUE);
                otklWeInput = (EditText) findViewById(R.id.Pr3_otklWE);
                otklWeInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                otklWeInput.setTextColor(Color.BLUE);

                // Widths are fractions of screenWidth: with screenWidth 1080 each spinner gets
                // (int)(356.4) = 356 pixels and each field (int)(216.0) = 216. invalidate then
                // redraws with the new sizes.
                corrSignSpinner.getLayoutParams().width = (int) (screenWidth*0.33);
                otklNsInput.getLayoutParams().width = (int) (screenWidth*0.2);

                corrDirectionSpinner.getLayoutParams().width = (int) (screenWidth*0.33);
                otklWeInput.getLayoutParams().width = (int) (screenWidth*0.2);
                otklNsInput.invalidate();
                corrSignSpinner.invalidate();
                otklWeInput.invalidate();
                corrDirectionSpinner.invalidate();
                // After three characters in the first correction value, focus moves to the second
                // one.
                otklNsInput.addTextChangedListener(new AutoAdvanceWatcher(otklNsInput, otklWeInput, 3));

                fromFireDirCheck= (CheckBox) findViewById(R.id.Pr3_FromFireDir);
                fromFireDirCheck.setOnClickListener(this);
            }

            // Page 4: direction and range spinners and three numeric fields; the two two-character
            // fields lead on to nzrRangeInput.
            case 4 -> {

                ((LinearLayout) findViewById(R.id.Pr4_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                correctionList = (ListView) findViewById(R.id.Pr4_CorrList); correctionList.setAdapter(corrAdapter);
                nzrDirSpinner = (Spinner) findViewById(R.id.Pr4_NZR_Dir);
                ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(this, R.array.NZR_dir, android.R.layout.simple_spinner_item);
                spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                nzrDirSpinner.setAdapter(spAdapter);
                nzrRangeSpinner = (Spinner) findViewById(R.id.Pr4_NZR_Dal);
                ArrayAdapter<CharSequence> spAdapter1 = ArrayAdapter.createFromResource(this, R.array.NZR_dal, android.R.layout.simple_spinner_item);
                spAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                nzrRangeSpinner.setAdapter(spAdapter1);
                nzrRangeInput = (EditText) findViewById(R.id.Pr4_nzrdal);
                nzrRangeInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzrRangeInput.setTextColor(Color.BLUE);
                nzrBduInput = (EditText) findViewById(R.id.Pr4_nzrbdu);
                nzrBduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzrBduInput.setTextColor(Color.BLUE);
                nzrMduInput = (EditText) findViewById(R.id.Pr4_nzrmdu);
                nzrMduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzrMduInput.setTextColor(Color.BLUE);
                nzrBduInput.addTextChangedListener(new AutoAdvanceWatcher(nzrBduInput, nzrMduInput, 2));
                nzrMduInput.addTextChangedListener(new AutoAdvanceWatcher(nzrMduInput, nzrRangeInput, 2));
            }
        }//endswitch
        // Runs after the switch for every page number, so button layout follows the requested page
        // even when no case matched.
        layoutButtons(page);
        // Only the atlas back end records the current page; other map modes ignore it.
        if (mapMode == 4 && offlineAtlas != null) {

            offlineAtlas.currentPage = page;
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

                trgXInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                trgNumberInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                trgYInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                trgZoneInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                trgHeightInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                trgFInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                trgGInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                trgXInput.setTextColor(Color.BLUE);

                trgYInput.setTextColor(Color.BLUE);

                trgZoneInput.setTextColor(Color.BLUE);

                trgHeightInput.setTextColor(Color.BLUE);

                trgNumberInput.setTextColor(Color.BLUE);

                trgFInput.setTextColor(Color.BLUE);

                trgGInput.setTextColor(Color.BLUE);

                prepDInput.setTextColor(Color.BLUE);

                prepNInput.setTextColor(Color.BLUE);

                prepDInput.setBackgroundColor(Color.argb(120, 230, 230, 230));

                prepNInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                break;

            // Mode 1 changes only backgrounds of the two panels and text colours; the field
            // backgrounds set by an earlier mode-0 call are not reset.
            case 1:
                topLayout.setBackgroundColor(Color.TRANSPARENT);

                scrollView.setBackgroundColor(Color.TRANSPARENT);
                trgXInput.setTextColor(Color.BLACK);
                trgYInput.setTextColor(Color.BLACK);

                trgZoneInput.setTextColor(Color.BLACK);

                trgHeightInput.setTextColor(Color.BLACK);
                trgNumberInput.setTextColor(Color.BLACK);
                trgFInput.setTextColor(Color.BLACK);
                trgGInput.setTextColor(Color.BLACK);
                prepDInput.setTextColor(Color.BLACK);
                prepNInput.setTextColor(Color.BLACK);
                break;
        }
        // Status text is red whatever drawMode is.
        statusLabel.setTextColor(Color.RED);

        placePointsView.drawMode = drawMode;

        // invalidate makes the view redraw with the mode just set.
        placePointsView.invalidate();
    }

    /**
     * Sends map parameters to the back end picked by mapMode and asks it to redraw. Each branch
     * does nothing when its back end is null. The default branch also does nothing unless isGooglePlayServicesAvailable
     * returns ConnectionResult.SUCCESS.
     */
    private void sendMapParams() {// Передача параметров расчёта в активную карту

        prefs.getFloat("Lat_FP", 0.0F);
        prefs.getFloat("Lng_FP", 0.0F);

        switch (mapMode) {
            case 4:
                if (offlineAtlas != null) {
                    offlineAtlas.scale = 30;
                    offlineAtlas.refreshMap();
                }
                break;
            case 3:
                if (fireMap != null) {

                    // Map parameters are identical for fireMap and googleMap: the
                    // fpName, fpOn, 30, the two fixed ranges and the fire position.
                    fireMap.setMapParams(fpName, fpOn, sectorWidth, range1, range2, fpLat, fpLng);
                    fireMap.refreshMap();}
                break;
            default:
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

                    if (googleMap != null) {
                        googleMap.setMapParams(fpName, fpOn, sectorWidth, range1, range2, fpLat,fpLng);
                        googleMap.refreshMap();
                    }
                }
                break;
        }
    }

    /**
     * Looks up the KNP chosen in knpSpinner and shows it on the active back end. Coordinates are
     * looked up only for map modes 0 and 3; the atlas back end takes just the name.
     */
    private void applyKnpSelection() {

        String selectedName = "";

        float selectedLat = 0.0F;

        float selectedLng = 0.0F;

        // Шаг 1. Определяем выбранное KNP из спиннера
        if (mapMode == 3 || mapMode == 0) {
            // Position 0 counts as "nothing selected", so name and coordinates stay empty and
            // zero.
            if (knpSpinner.getSelectedItemPosition() > 0) {

                selectedName = knpSpinner.getSelectedItem().toString();

                // KNP entries live in the preferences file named by the Pref_FileName string,
                // stored as parallel indexed keys KNP_NAME<i>, Lat_KNP<i>, Lng_KNP<i> for i from 0
                // to Keep_KNP - 1.
                SharedPreferences knpPrefs = context.getSharedPreferences(context.getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);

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
        switch (mapMode) {
            // The atlas back end resolves the KNP from its name alone.
            case 4:

                if (offlineAtlas != null) {

                    if (knpSpinner != null && knpSpinner.getSelectedItemPosition() > 0)  {

                        offlineAtlas.showKnp(knpSpinner.getSelectedItem().toString());
                    }
                }
                break;

                // Clearing before showing keeps a single KNP marker on fireMap.
                case 3:

                    if (fireMap != null) {
                        if (knpSpinner != null && knpSpinner.getSelectedItemPosition() > 0)  {
                            fireMap.clearKnp();

                            fireMap.showKnp(selectedName, selectedLat, selectedLng);
                        }
                    }
                    break;
                // Unlike cases 4 and 3, this branch does not test the spinner position. It clears
                // and shows even when nothing is selected, passing an empty name and zero
                // coordinates.
                default:

                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

                        if (googleMap != null) {
                            googleMap.clearKnp();
                            googleMap.showKnp(selectedName, selectedLat, selectedLng);
                        }
                    }
                    break;

        }

    }

    /**
     * Reads the main form into the shared single-entry lists and works out the point's
     * latitude/longitude into mapTargetLats/mapTargetLngs. A point comes either from manual fields
     * (spinner position 0), converted according to sysKrd, or from the stored lists at
     * position minus one. Integer.parseInt throws NumberFormatException on any non-numeric,
     * non-empty field text.
     */
    private void collectInputs() {

        mapTargetNames.clear();

        // Position 0 means a manually entered point, which has no label, so an empty string is
        // stored.
        if (trgSpinner.getSelectedItemPosition() == 0) {
            mapTargetNames.add("");
        } else {
            mapTargetNames.add(trgSpinner.getSelectedItem().toString());
        }
        mapTargetNumbers.clear();

        mapTargetNumbers.add(trgNumberInput.getText().toString()); mapTargetXs.clear();

        mapTargetXs.add(trgXInput.getText().toString());

        mapTargetYs.clear(); mapTargetYs.add(trgYInput.getText().toString());
        mapTargetZones.clear();
        mapTargetZones.add(trgZoneInput.getText().toString());

        mapTargetHeights.clear(); mapTargetHeights.add(trgHeightInput.getText().toString());
        mapTargetFronts.clear();
        mapTargetFronts.add(trgFInput.getText().toString());
        mapTargetDepths.clear(); mapTargetDepths.add(trgGInput.getText().toString());

        mapTargetHemis.clear();
        mapTargetImages.clear();

        // Stores the hemisphere spinner's position, not its text.
        mapTargetHemis.add(trgHemiSpinner.getSelectedItemPosition());

        mapTargetLats.clear(); mapTargetLngs.clear();

        if (trgSpinner.getSelectedItemPosition() == 0) {

            float calcLat = 0.0F;
            float calcLng = 0.0F;
            // Branch choice by example: sysKrd 0 or 1 with a non-empty zone field uses
            // Gauss-Kruger. sysKrd 2 with a non-empty zone uses TorsaTro.utmToLatLng. An empty
            // zone field, or sysKrd 3 or more, leaves the result at 0, 0.
            if (trgZoneInput.getText().toString().isEmpty() || sysKrd >= 2) {
                // Формат 2: пересчёт координат выполняет нативный код
                if (!trgZoneInput.getText().toString().isEmpty() && sysKrd == 2) {
                    // Argument order here is X field, Y field, zone field, plus the
                    // hemisphere spinner position. Elements 0 and 1 of the returned array are
                    // taken as latitude and longitude.
                    double targetX = trgXInput.getText().toString().isEmpty()
                            ? 0.0 : Integer.parseInt(trgXInput.getText().toString());
                    double targetY = !trgYInput.getText().toString().isEmpty()
                            ? Integer.parseInt(trgYInput.getText().toString()) : 0.0;
                    int targetZone = trgZoneInput.getText().toString().isEmpty()
                            ? 0 : Integer.parseInt(trgZoneInput.getText().toString());

                    float[] latLng = TorsaTro.utmToLatLng(targetX, targetY, targetZone, trgHemiSpinner.getSelectedItemPosition());
                    calcLat = latLng[0];
                    calcLng = latLng[1];

                }
            } else {
                // Формат 0/1: Гаусс-Крюгер → WGS84
                boolean hemiNorth = sysKrd == 1;
                // Here the order differs from the NDK path: X field, then zone field, then
                // Y field, followed by the hemisphere flag and mapDx/mapDy. Empty
                // fields count as 0.
                GaussKrugerInverse gkInv = new GaussKrugerInverse(trgXInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(trgXInput.getText().toString()), trgZoneInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(trgZoneInput.getText().toString()), trgYInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(trgYInput.getText().toString()), hemiNorth,mapDx, mapDy);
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
            mapTargetLats.add(calcLat);
            mapTargetLngs.add(calcLng);

            mapTargetImages.add(0);

        } else {
            // Subtracting one maps spinner position 1 to stored index 0. The three lists must be
            // at least as long as the spinner's item count minus one.
            mapTargetLats.add(pointLats.get(trgSpinner.getSelectedItemPosition() - 1));
            mapTargetLngs.add(pointLngs.get(trgSpinner.getSelectedItemPosition() - 1));

            mapTargetImages.add(pointImages.get(trgSpinner.getSelectedItemPosition() - 1));
        }
    }

    /**
     * Hides the empty-list hint while resultLines is null or empty and shows it once there are
     * results.
     */
    private void updatePageWriteImage() {
        if ((resultLines == null || resultLines.isEmpty()) && pageWriteImage != null) {
            pageWriteImage.setVisibility(View.INVISIBLE);} else { pageWriteImage.setVisibility(View.VISIBLE);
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
    ArrayList<String> fpOnList;
    ArrayList<String> fpXList, fpZoneList;
    /**
     * Per-fire-position lists; clearAllLists empties them together with the point lists so all
     * stay the same length.
     */
    ArrayList<String> fpYList, fpHeightList;
    ArrayList<String> fpGunsList, fpFrontList;
    ArrayList<String> fpTzList, fpDvList;
    public ArrayList<String> fpDovs;
    ArrayList<Float> fpLatList, fpLngList;
    ArrayList<Integer> fpHemiList, fpArtList, fpOtnList;
    /**
     * Parallel per-target lists: entry j belongs to pointNames entry j+1, because pointNames starts
     * with a placeholder.
     */
    ArrayList<String> pointNumbers;
    ArrayList<String> planTargetYs, planTargetXs, planPointLabels, corrIds;
    ArrayList<String> planTargetNumbers, planPointYs, planPointXs;

    ArrayList<String> flXs, flYs;



    /**
     * Restores settings from the app's private preference file, fills the two range labels and
     * appends the saved front-line points. It then builds the map view chosen by mapMode and
     * finally calls applyKnpSelection. Every call appends to frontLineLats and frontLineLngs, so calling
     * it twice without clearing them doubles the front line.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        mapGrid = prefs.getInt("MapGrid", 0);
        showTrgSize = prefs.getBoolean("ShowTrgSize", false);
        showTrgNum = prefs.getBoolean("ShowTrgNum", false);
        mapMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("MapsService", "0"));
        mapPreference = prefs.getInt(getResources().getString(R.string.MapPref), 0);
        mapDx = prefs.getInt("dX", 0);
        mapDy = prefs.getInt("dY", 0);
        dal1Label.setText("");
        dalMinLabel.setText("");
        dal1Label.setTextColor(Color.RED);
        dal1Label.setWidth((int) (screenWidth * 0.07));
        dalMinLabel.setTextColor(Color.rgb(255, 0, 255));
        dalMinLabel.setWidth((int) (screenWidth * 0.07));

        // The two labels always show these fixed figures, the same pair later given to the Google
        // map helper as its ranges.
        dal1Label.setText(String.format("%d", range1));
        dalMinLabel.setText(String.format("%d", range2));

        collectInputs();

        // FrLine stores how many points were saved, and point hh sits under FL_Lat<hh> and
        // FL_Lng<hh>. A count of 3 reads keys 0 to 2, and a missing key yields 0.
        int frontLineCount = prefs.getInt("FrLine", 0);
        if (frontLineCount > 0) {
            for (int hh = 0; hh < frontLineCount; hh++) {
                frontLineLats.add(prefs.getFloat(String.format("FL_Lat%d", hh), 0));
                frontLineLngs.add(prefs.getFloat(String.format("FL_Lng%d", hh), 0));
            }
        }


        switch (mapMode) {
            case 3: {
                // The offset is applied before configure, and only when sysKrd is 1.
                if (sysKrd == 1) {
                    fireMap.setOffset(mapDx, mapDy);
                }

                fireMap.configure(azimuthDivisions, sysKrd, MainActivity.isLargeScreen, atlasLabel, showTrgNum, false, showTrgSize,
                        mapGrid, mapPreference);
                // The target lists are handed over after sendMapParams and before redraw, so
                // the first drawing already includes them and the front line.
                sendMapParams();
                fireMap.setTargets(mapTargetNames, mapTargetNumbers, mapTargetXs, mapTargetZones, mapTargetYs,null,
                         null, mapTargetFronts, mapTargetDepths, mapTargetLats,
                        mapTargetLngs,mapTargetHemis,mapTargetImages
                );

                fireMap.setFrontLine(frontLineLats, frontLineLngs);
                fireMap.setOwner(this);
                fireMap.refreshMap();
                // When at least one target exists, the first one is shown straight away, reading
                // index 0 of each parallel list.
                if (mapTargetNames != null) {

                    if (!mapTargetNames.isEmpty()) {
                        fireMap.showTarget(mapTargetNames.get(0), mapTargetNumbers.get(0),
                                mapTargetLats.get(0), mapTargetLngs.get(0), mapTargetImages.get(0),
                                mapTargetFronts.get(0), mapTargetDepths.get(0));
                    }

                }

            }
            break;
            case  4: {
                offlineAtlas = new OfflineAtlas(context, 4);
                offlineAtlas.setMapView((MapView) findViewById(R.id.OffAtlasMapView));
                offlineAtlas.setInfoView(atlasLabel, sysKrd);
                Spinner mapSpinner;

                // Position 0 of the KNP spinner is skipped, so showKnp only gets a choice past
                // the first entry.
                if (knpSpinner != null) {
                    if (knpSpinner.getSelectedItemPosition() > 0) {
                        offlineAtlas.showKnp(knpSpinner.getSelectedItem().toString());
                    }
                }

                if (offlineAtlas != null) {
                    boolean atlasOpened = false;
                    offlineAtlas.currentDataView = findViewById(R.id.OffAtlas_CurrData);
                    // Maps default to the OffLineMaps folder under the app data folder. The saved
                    // SelectedAtlasFolder replaces it only when MapFolder is not "0" and that
                    // folder name is non-empty.
                    String defaultMapFolder = MainActivity.dataFolder + "/OffLineMaps";

                    SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(this);
                    String selectedFolder = prf.getString("SelectedAtlasFolder", "");
                    String mapFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("MapFolder", "0");
                    if (!mapFolder.equals("0") && !selectedFolder.isEmpty()) {
                        defaultMapFolder = selectedFolder;
                    }
                    offlineAtlas.setMapsFolder(defaultMapFolder);

                    // An atlas opens only when the Atlas preference names one. The list, tile,
                    // overlay, show, centering and refresh steps run, in this order, only if
                    // openAtlas reports success.
                    String atlasName = PreferenceManager.getDefaultSharedPreferences(this).getString("Atlas", "");
                    if (!atlasName.isEmpty()) {
                        atlasOpened = offlineAtlas.openAtlas(defaultMapFolder + '/' + atlasName);
                        if (atlasOpened) {
                            offlineAtlas.loadMapList();
                            offlineAtlas.loadTiles();
                            offlineAtlas.loadOverlays();
                            offlineAtlas.showAtlas();
                            offlineAtlas.centerMap();
                            offlineAtlas.refreshMap();
                        }
                    }

                    // The map-selection spinner is attached even when no atlas was opened.
                    mapSpinner = findViewById(R.id.OffAtlas_SelectMaps);
                    offlineAtlas.setMapSpinner(mapSpinner);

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
                    googleMap = new GoogleMapHelper(context, 4);
                    SupportMapFragment mapFragment =
                            (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                    // All settings reach the helper before getMapAsync, because the helper is the
                    // callback that receives the map later, once it is ready.
                    googleMap.initialize();
                    googleMap.setMainDirection(fpOn);
                    googleMap.setSectorWidth(sectorWidth);
                    googleMap.setRanges(range1, range2);
                    googleMap.setFrontLine(frontLineLats, frontLineLngs);
                    googleMap.setMapParams(fpName, fpOn, sectorWidth, range1, range2, fpLat, fpLng);
                    mapFragment.getMapAsync(googleMap);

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
        corrSumList = new ArrayList<>();
        corrDalList = new ArrayList<>();
        azList = new ArrayList<>();

        resultLines.clear();
        corr1List.clear();
        angleLines.clear();
        corrSumList.clear();
        corrDalList.clear();
        azList.clear();
    }


    /**
     * Creates empty lists for KNP, point, correction and fire data. Of the front-line lists, only
     * frontLineLngs is created here, so frontLineLats and the per-target lists must already exist before
     * loadPreferences uses them.
     */
    private void initLists() {
        pointNames = new ArrayList<>();
        pointXs = new ArrayList<>();
        pointZones = new ArrayList<>();
        pointYs = new ArrayList<>();

        pointHeights = new ArrayList<>();
        pointFs = new ArrayList<>();
        pointGs = new ArrayList<>();
        pointNumbers = new ArrayList<>();

        pointLngs = new ArrayList<>();
        pointLats = new ArrayList<>();
        pointHemis = new ArrayList<>();

        pointImages = new ArrayList<>();
        knpList = new ArrayList<>();
        knpXs = new ArrayList<>();
        knpYs = new ArrayList<>();
        knpZones = new ArrayList<>();
        knpHeights = new ArrayList<>();
        knpHemis = new ArrayList<>();

        planTargetXs = new ArrayList<>();
        corrIds = new ArrayList<>();
        planTargetYs = new ArrayList<>();
        planPointLabels = new ArrayList<>();
        planPointXs = new ArrayList<>();
        corrTypes = new ArrayList<>();
        planPointYs = new ArrayList<>();
        planTargetNumbers = new ArrayList<>();

        flXs = new ArrayList<>();
        flYs = new ArrayList<>();
        flXs.clear();
        flYs.clear();
        fpNameList = new ArrayList<>();
        fpOnList = new ArrayList<>();
        fpXList = new ArrayList<>();
        fpZoneList = new ArrayList<>();

        fpYList = new ArrayList<>();
        fpHemiList = new ArrayList<>();
        fpHeightList = new ArrayList<>();
        fpGunsList = new ArrayList<>();

        fpFrontList = new ArrayList<>();
        fpTzList = new ArrayList<>();
        fpDvList = new ArrayList<>();
        fpDovs = new ArrayList<>();
        fpLatList = new ArrayList<>();
        fpLngList = new ArrayList<>();
        fpArtList = new ArrayList<>();
        fpOtnList = new ArrayList<>();
        frontLineLngs = new ArrayList<>();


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
                prepDInput.setText("");
                prepNInput.setText("");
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
        int orientation = (screenWidth > screenHeight) ? 0 : 1;

        switch (pageIndex) {
            case 1:
                cancelButton1 = (Button) findViewById(R.id.Corr1Cancel);
                calculateButton1 = (Button) findViewById(R.id.Pr1_CalculatCorr);

                // Cancel and calculate split 92 percent of the width between them. On a 1080-pixel
                // screen, (int)(993.6) is 993, and halved that gives 496 pixels each.
                cancelButton1.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                calculateButton1.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;

                pageWriteImage = (ImageView) findViewById(R.id.Pr1_img_Write);

                if (orientation == 0) {
                    corrXInput.getLayoutParams().width = (int) (screenWidth * 0.225);
                    corrYInput.getLayoutParams().width = (int) (screenWidth * 0.225);
                    corrHeightInput.getLayoutParams().width = (int) (screenWidth * 0.15);
                    pageButton.getLayoutParams().width = (int) (screenWidth * 0.3);
                } else {
                    corrXInput.getLayoutParams().width = (int) (screenWidth * 0.3);
                    corrYInput.getLayoutParams().width = (int) (screenWidth * 0.3);
                    corrHeightInput.getLayoutParams().width = (int) (screenWidth * 0.2);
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
                    point1Spinner.getLayoutParams().width = (int) (screenWidth * 0.4);
                    point2Spinner.getLayoutParams().width = (int) (screenWidth * 0.4);
                    leftDirectionSpinner.getLayoutParams().width = (int) (screenWidth * 0.3);
                    rightDirectionSpinner.getLayoutParams().width = (int) (screenWidth * 0.3);

                    corrXInput.getLayoutParams().width = (int) (screenWidth * 0.2);
                    corrYInput.getLayoutParams().width = (int) (screenWidth * 0.2);
                    corrHeightInput.getLayoutParams().width = (int) (screenWidth * 0.1);
                } else {
                    point1Spinner.getLayoutParams().width = (int) (screenWidth * 0.5);
                    point2Spinner.getLayoutParams().width = (int) (screenWidth * 0.5);

                    leftDirectionSpinner.getLayoutParams().width = (int) (screenWidth * 0.25);
                    rightDirectionSpinner.getLayoutParams().width = (int) (screenWidth * 0.25);
                    corrXInput.getLayoutParams().width = (int) (screenWidth * 0.3);
                    corrYInput.getLayoutParams().width = (int) (screenWidth * 0.3);
                    corrHeightInput.getLayoutParams().width = (int) (screenWidth * 0.15);
                }

                pageWriteImage = (ImageView) findViewById(R.id.Pr2_img_Write);
                break;
            case 3:
                cancelButton3 = (Button) findViewById(R.id.Corr3Cancel);
                calculateButton3 = (Button) findViewById(R.id.Pr3_CalculatCorr);

                cancelButton3.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                calculateButton3.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                pageWriteImage = (ImageView) findViewById(R.id.Pr3_img_Write);
                break;
            case 4:
                cancelButton4 = (Button) findViewById(R.id.Corr4Cancel);
                calculateButton4 = (Button) findViewById(R.id.Pr4_CalculatCorr);

                cancelButton4.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                calculateButton4.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                pageWriteImage = (ImageView) findViewById(R.id.Pr4_img_Write);
                break;
        }

        // The write image's right margin is 7.5 percent of the width in landscape. In portrait,
        // large screens get 5 percent and others 7.5 percent, except on page 2, where small
        // screens get no margin and large screens keep 5 percent.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pageWriteImage.getLayoutParams();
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
        pageWriteImage.setLayoutParams(params);
        pageWriteImage.setOnClickListener(this);

        updatePageWriteImage();
    }


    /**
     * screenHeight receives the display height rather than a fixed breakpoint, so the layout
     * threshold follows the screen's own proportions.
     */
    private void readScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Combines the stored readings against the first one. For listId 0 it adds corrDalList[0] -
     * corrDalList[i] for every later entry, with no wrapping. For listId 1 it adds circularDiff
     * from azList[0] to each later entry, then adds azList[0] itself and wraps the total once into
     * the range 0 to azimuthDivisions*100. Any other id returns 0.
     */
    private int sumAngles(int listId) {
        int total = 0;
        if (listId == 0) {
            for (int i = 1; i < corrDalList.size(); i++) {
                total += corrDalList.get(0) - corrDalList.get(i);
            }
        }
        if (listId == 1) {
            for (int i = 1; i < azList.size(); i++) {
                total += circularDiff(azList.get(0), azList.get(i), azimuthDivisions);
            }
            // An empty azList makes this get(0) throw, while an empty corrDalList simply yields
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
     * Copied from fpHemiList at the selected firing-position index and passed on as
     * rasch.originHemisphere.
     * Angles are counted in units where a full circle is azimuthDivisions*100; every wrap-around
     * below uses that modulus.
     * Holds the FP_Hemi integer of the current firing position, taken from saved prefs or from
     * fpHemiList on selection.
     */
    public int fpHemi;
    String msrTtt, fpTz;
    ImageView corrImage, fireWriteImage;
    boolean russianLocale;
    String resultBuffer;
    public String fpX, fpZone, fpY, fpHeight, fpCanones;
    int fpOtn;


    private void initMapLists() {

        mapTargetNames = new ArrayList<String>();
        mapTargetNumbers = new ArrayList<String>();
        mapTargetXs = new ArrayList<String>();
        mapTargetZones = new ArrayList<String>();
        mapTargetYs = new ArrayList<String>();
        mapTargetHeights = new ArrayList<String>();
        mapTargetFronts = new ArrayList<String>();
        mapTargetDepths = new ArrayList<String>();
        mapTargetLats = new ArrayList<Float>();

        mapTargetLngs = new ArrayList<Float>();
        mapTargetHemis = new ArrayList<Integer>();
        mapTargetImages = new ArrayList<Integer>();
        frontLineLats = new ArrayList<Float>();
        frontLineLngs = new ArrayList<Float>();
    }    //initMapLists


    private void initSpinners(){
        ammoSpinner = (Spinner) findViewById(R.id.Sel_Snar);
        fuzeSpinner = (Spinner) findViewById(R.id.Sel_Vzr);
        chargeSpinner = (Spinner) findViewById(R.id.Sel_Zar);
        vsSpinner = (Spinner) findViewById(R.id.Sel_Vid);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.Snarad, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ammoSpinner.setAdapter(adapter);
        ammoSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.Fuze, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fuzeSpinner.setAdapter(adapter2);

        ArrayAdapter<CharSequence> adapter1c = ArrayAdapter.createFromResource(this,
                R.array.Zarad, android.R.layout.simple_spinner_item);
        adapter1c.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chargeSpinner.setAdapter(adapter1c);

        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
                R.array.VidStrel, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vsSpinner.setAdapter(adapter3);
    }

    private void pushPointsToView() {
        try {
            placePointsView.owner = this;
            placePointsView.drawMode = drawMode;
            placePointsView.firePhase = fpOn;
            placePointsView.azimuthDivisions = azimuthDivisions;

            placePointsView.drawType = 1;
            placePointsView.range1 = range1;
            placePointsView.range2 = range2;
            placePointsView.markSize = 30;

            clearPlanLists();
            if(trgXInput.getText().toString().length() > 0 && trgYInput.getText().toString().length()> 0) {
                planTargetNumbers.add(trgNumberInput.getText().toString());
                planTargetXs.add(trgXInput.getText().toString());
                planTargetYs.add(trgYInput.getText().toString());
            }

            if (knpSpinner.getSelectedItemPosition() > 0) {
                planPointXs.add(knpXs.get(knpSpinner.getSelectedItemPosition() - 1));
                planPointYs.add(knpYs.get(knpSpinner.getSelectedItemPosition() - 1));
                if (knpSpinner.getSelectedItemPosition() > 0) {
                    planPointLabels.add(knpSpinner.getSelectedItem().toString());
                } else planPointLabels.add("");
            }

            if (!fpX.equals("") && ! fpY.equals("")){
                planPointXs.add(fpX);
                planPointYs.add(fpY);
                planPointLabels.add(getResources().getString(R.string.FP_1));
            }

            placePointsView.targetNumbers = planTargetNumbers;
            placePointsView.targetXs = planTargetXs;
            placePointsView.targetYs = planTargetYs;
            placePointsView.pointLabels = planPointLabels;
            placePointsView.pointXs = planPointXs;
            placePointsView.pointYs = planPointYs;
            placePointsView.lineYs = flYs;
            placePointsView.lineXs = flXs;
            placePointsView.invalidate();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    void fillInputs(int stage, String x, String zone, String y, String height, int hemi) {
        if(stage==1) {
            trgXInput.setText(x);
            trgZoneInput.setText(zone);
            trgYInput.setText(y);
            trgHeightInput.setText(height);
            trgHemiSpinner.setSelection(hemi);
        }
        if(stage==2 && correctionPage==1){
            corrXInput.setText(x);
            corrZoneInput.setText(zone);
            corrYInput.setText(y);
            corrHeightInput.setText(height);
            pr1HemiSpinner.setSelection(hemi);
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
            if (fpX.equals("") || fpY.equals("")) {
                statusLabel.setText(getResources().getString(R.string.noFP_data));
                return;
            }
            if (trgXInput.getText().toString().trim().length() == 0 || trgYInput.getText().toString().trim().length() == 0) {
                statusLabel.setText(getResources().getString(R.string.noTrg_data));
                return;
            }
            if (amendSwitch.isChecked() && prepDInput.getText().toString().trim().isEmpty() && prepNInput.getText().toString().trim().isEmpty()) {
                statusLabel.setText(getResources().getString(R.string.NoTargetedAmendments));
                return;
            }

            if (amendSwitch.isChecked() && chargeSpinner.getSelectedItemPosition() == 0) {
                statusLabel.setText(getResources().getString(R.string.SelectCharge));
                return;
            }
            resultBuffer = "";
            CorrectionRecord cr = new CorrectionRecord();
            cr.azimuthDivisions = azimuthDivisions;
            cr.originX = fpX;
            cr.originZone = fpZone;
            cr.originY = fpY;
            cr.originHeight = fpHeight;
            cr.targetX = trgXInput.getText().toString().trim();
            cr.targetZone = trgZoneInput.getText().toString().trim();
            cr.targetY = trgYInput.getText().toString().trim();
            cr.targetHeight = trgHeightInput.getText().toString().trim();
            cr.originHemisphere = fpHemi;
            cr.targetHemisphere = trgHemiSpinner.getSelectedItemPosition();
            cr.coordSystem = sysKrd;
            resultBuffer="";
            String[] errStrings = null;
            int errCode = cr.calculate();
            GameTables gt = null;
            if (errCode == 0) {
                resultLines.clear();
                corr1List.clear();
                angleLines.clear();
                corrSumList.clear();
                corrDalList.clear();
                azList.clear();
                statusLabel.setText("");
                sendSpinner.setVisibility(View.GONE);

                gt = new GameTables(this, meteoTemps, meteoWindDirs, meteoWindSpeeds,
                        msrPpp, msrTtt, fpTz, fpOtklv
                );
                gt.ammoType = ammoSpinner.getSelectedItemPosition();
                gt.fuzeType = fuzeSpinner.getSelectedItemPosition();
                gt.charge = chargeSpinner.getSelectedItemPosition();
                gt.fireMode = vsSpinner.getSelectedItemPosition();
                gt.distance = cr.distance;
                gt.azimuth = cr.azimuth;
                gt.heightDifference = cr.heightDifference;
                gt.siteAngle = cr.siteAngle;
                gt.targetAltitude = cr.targetAltitude;
                gt.shockFuze = shockCheck.isChecked();
                gt.context = this;

                if (gt.useAmendments = amendSwitch.isChecked()) {
                    if (!prepDInput.getText().toString().trim().isEmpty())
                        gt.rangeAmendment = Integer.parseInt(prepDInput.getText().toString().trim());
                    if (!prepNInput.getText().toString().trim().isEmpty())
                        gt.directionAmendment = Integer.parseInt(prepNInput.getText().toString().trim());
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
                    setTitle(getString(R.string.lab_trg5) + ":  " + fpName);
                else setTitle(getString(R.string.lab_trg5) + " (" + addedFire + "): " + fpName);

                if(MainActivity.linkEnabled) sendSpinner.setVisibility(View.VISIBLE);
                fireWriteImage.setVisibility(View.VISIBLE);

                if (russianLocale) {
                    corrImage.setVisibility(View.VISIBLE);
                    correctionsText = gt.correctionsText;
                }

                if (gt.shockFuze) shockCheck.setChecked(true);
                chargeSpinner.setSelection(gt.charge);

                resultBuffer += getResources().getString(R.string.Charge) + " " + gt.chargeName + " "
                        + getResources().getString(R.string.Pric) +
                        String.format(" %d", gt.sight)
                ;
                if (gt.fuzeSetting > 0) resultBuffer += String.format("   N: %d", gt.fuzeSetting);
                resultBuffer += System.getProperty("line.separator");

                if (fpOn >= 0) {
                    resultBuffer += getResources().getString(R.string.ON) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, fpOn * 100);
                    if (artMode == 1 && fpOtn >= 0) {
                        azOtn = (fpOn + azimuthDivisions / 2) * 100 - fpOtn;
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
                    if (trgGInput.getText().toString().trim().length() > 0) {
                        int sk = Integer.parseInt(trgGInput.getText().toString().trim());
                        sk = sk / (gt.rangeStep * 3);
                        resultBuffer += "   " + getResources().getString(R.string.SkPric) +
                                String.format("%d", sk)
                        ;
                    }
                }

                if (artMode != 1 && trgFInput.getText().toString().trim().length() > 0 && fpCanones.length() > 0 && fpFront.length() > 0) {
                    if (gt.ammoType != 5 && gt.ammoType != 6 && gt.ammoType != 7) {
                        int canones = Integer.parseInt(fpCanones.trim());
                        int fp_front = Integer.parseInt(fpFront.trim());
                        int trg_front = Integer.parseInt(trgFInput.getText().toString().trim());
                        if (canones > 1 && cr.distance > 0) {
                            double dAzimuth = Math.abs((double) (trg_front - fp_front) / canones);
                            dAzimuth = Math.atan(dAzimuth / cr.distance);
                            dAzimuth /= (2 * Math.PI / (azimuthDivisions * 100));
                            int iAzimuth = (int) (dAzimuth + 0.5);
                            if (trg_front > fp_front) {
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
                if (fpOn >= 0)
                    resultBuffer += "---- " + getResources().getString(R.string.Trg_data) + " ----" + System.getProperty("line.separator") +
                            getResources().getString(R.string.distanse) + cr.distanceText + "  " +
                            getResources().getString(R.string.direction) + cr.directionText +
                            " ("
                            + getResources().getString(R.string.ON) + ", " + buildDirectionLabel(cr.azimuth, fpOn * 100)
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

                hasReference = true;
                resultLines.add(getResources().getString(R.string.FireData));
                if (gt.fuzeSetting > 0) {
                    corr1List.add(String.format("D: " + cr.distanceText) + "  " +
                            getResources().getString(R.string.Pric) +
                            String.format(" %d", gt.sight) +
                            String.format("  N:%d", gt.fuzeSetting) +
                            String.format("\n%s %d, %s %d", getResources().getString(R.string.deltaD), gt.tableRange - cr.distance,
                                    getResources().getString(R.string.deltaAz), gt.deltaAzimuth)
                    );
                } else {
                    corr1List.add(String.format("D: " + cr.distanceText) + " " +
                            getResources().getString(R.string.Pric) +
                            String.format(" %d", gt.sight) +
                            String.format("\n%s %d, %s %d", getResources().getString(R.string.deltaD), gt.tableRange - cr.distance,
                                    getResources().getString(R.string.deltaAz), gt.deltaAzimuth)
                    );
                }

                if (fpOn >= 0) {
                    if (artMode != 1) {
                        angleLines.add(getResources().getString(R.string.ON_short) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, fpOn * 100));

                    } else if (fpOtn >= 0){
                        if (goniometerValue >= 0) angleLines.add(getResources().getString(R.string.ON_short) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, fpOn * 100)
                                        + "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometerValue / 100, goniometerValue % 100)
                        );
                    } else angleLines.add(getResources().getString(R.string.ON_short) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, fpOn * 100));

                } else
                    angleLines.add(String.format("A: %d-%02d", (cr.azimuth + gt.deltaAzimuth) / 100, (cr.azimuth + gt.deltaAzimuth) % 100));
                corrSumList.add("");
                corrAdapter.notifyDataSetChanged();

                corrDalList.add(cr.distance); //начальная длина
                azList.add(cr.azimuth); //начальный Азимут
                azList.add(cr.azimuth + gt.deltaAzimuth); //предельный
            }

            if (knpSpinner.getSelectedItemPosition() > 0) {
                cr.originX = knpXs.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originZone = knpZones.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originY = knpYs.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originHeight = knpHeights.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originHemisphere = knpHemis.get(knpSpinner.getSelectedItemPosition() - 1);   //id здесь!!!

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
                knpDistance = cr.distance;   //метры

                if (knpDistance > 0 && gt != null) {
                    resultBuffer += System.getProperty("line.separator");

                    //рассчитаем по ТГ
                    int psi_x = angularDifference(azKnp, gt.azimuth);   //Пс

                    if (psi_x >= azimuthDivisions * 50) psi_x -= azimuthDivisions * 50;

                    resultBuffer +=
                            String.format("%s = %02d-%02d  %s = %6.3f  ",
                                    getResources().getString(R.string.PS), psi_x / 100, psi_x % 100,
                                    getResources().getString(R.string.KU), (float) knpDistance / gt.distance)
                    ;
                    int shu_x = (int) ((float) psi_x / ((float) gt.distance * 0.01) + 0.5);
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
                        message += trgNumberInput.getText().toString().isEmpty()?
                                "-" + "  " +fpListSpinner.getSelectedItem().toString():
                                trgNumberInput.getText().toString() + "  " +fpListSpinner.getSelectedItem().toString();

                        message += " " + ammoSpinner.getSelectedItem().toString()+ ",  " + fuzeSpinner.getSelectedItem().toString();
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
     * corrDalList and azList is the reference for every later entry. Pr1_Calculate and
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
            if (fpNameList.size() != 0) {
                // получаем значение настроечного параметра - Имя стрельбы
                String savedFpName = prefs.getString(addedFire + "Sel_FPs_Name", "");

                // если эти параметры не сохранены, то использовать имя ОП
                if (savedFpName.equals("")) {

                    // Falls back to the general FP_NAME key when no per-fire selection has been
                    // stored.
                    savedFpName = prefs.getString("FP_NAME", "");
                }
                int i;

                // сравниваем имена со всем имеющимся массивом ОП
                for (i = 0; i < fpNameList.size(); i++) {
                    // Uses an exact, case-sensitive comparison; if a name appears twice, the first
                    // match wins.
                    if (savedFpName.equals(fpNameList.get(i))) { // Если нашли в массиве, то откапываем все данные...

                        // Index i addresses every parallel list, so all of them must hold an entry
                        // at this position.
                        fpListSpinner.setSelection(i);
                        fpX = fpXList.get(i + 0);
                        fpZone = fpZoneList.get(i + 0);

                        fpY = fpYList.get(i + 0);

                        fpHeight = fpHeightList.get(i + 0);

                        fpFront = fpFrontList.get(i + 0);

                        fpCanones= fpGunsList.get(i + 0);

                        fpHemi = fpHemiList.get(i + 0);

                        fpTz = fpTzList.get(i + 0);

                        fpOtklv = fpDvList.get(i + 0);
                        fpName = fpNameList.get(i + 0);
                        fpOtn = fpOtnList.get(i + 0);
                        artMode = fpArtList.get(i + 0);
                        // заголовок окна-вкладки
                        if (!addedFire.isEmpty()) {
                            // With prefix "B", the title reads "<label> (B):  <name>"; without a
                            // prefix, it reads "<label>: <name>".
                            setTitle(getString(R.string.lab_trg5) + " (" + addedFire + "):  " + fpName);
                        } else {
                            setTitle(getString(R.string.lab_trg5) + ": " + fpName);
                        }

                        break;
                    }
                }
                // i reaches the list size only when the loop ended without a break, meaning the
                // saved name was not found.
                if (i >= fpNameList.size()) {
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
                corrSumList.add(prefs.getString(addedFire + String.format("CorrSumm_%d", i), ""));
                corrDalList.add(prefs.getInt(addedFire + String.format("IntCorrDal_%d", i), 0));
            }
            for (int i = 0; i < prefs.getInt(addedFire + "AzNum", corrCount); i++) {
                azList.add(prefs.getInt(addedFire + String.format("IntCorrAz_%d", i), 0));
            }

            // Any restored entry supplies the reference distance and azimuth that both calculate
            // methods read at index 0.
            if (!corrDalList.isEmpty()) {
                hasReference = true;
            }

            int curKnp = prefs.getInt(addedFire + "CurKNP", 0);
            // An out-of-range stored index is ignored and the spinner keeps its current selection.
            if (curKnp < knpList.size()) {
                knpSpinner.setSelection(prefs.getInt(addedFire + "CurKNP", 0));
            }
            int currTrg = prefs.getInt(addedFire + "CurTrg", 0);
            // Only a positive index selects a listed target; 0 is kept for a target typed in
            // locally.
            if (currTrg < pointNames.size() && currTrg > 0) {
                trgSpinner.setSelection(currTrg);
            }
            // The typed target fields are refilled from Trg_ keys only when the local target is
            // selected and the TrgLocalized flag was saved as 1.
            if (currTrg == 0 && prefs.getInt(addedFire + "TrgLocalized", 0) == 1) {
                this.trgXInput.setText(prefs.getString(addedFire + "Trg_X", ""));
                this.trgYInput.setText(prefs.getString(addedFire + "Trg_Y", ""));
                this.trgZoneInput.setText(prefs.getString(addedFire + "Trg_NZ", ""));
                this.trgHeightInput.setText(prefs.getString(addedFire + "Trg_H", ""));
                this.trgFInput.setText(prefs.getString(addedFire + "Trg_F", ""));
                this.trgGInput.setText(prefs.getString(addedFire + "Trg_G", ""));
            }

            // читаем остальное

            azOtn = prefs.getInt(addedFire + "AzOTN", -1);
            // azOtn, read just above, defaults to -1 when absent, while these two offsets default
            // to 0.
            azKnp = prefs.getInt(addedFire + "Az_Knp_trg", 0);
            knpDistance = prefs.getInt(addedFire + "D_Knp_trg", 0);
            // The stored spinner positions are applied without a range check against the adapters.
            ammoSpinner.setSelection(prefs.getInt(addedFire + "Sel_Snar", 0));
            fuzeSpinner.setSelection(prefs.getInt(addedFire + "Sel_Vzr", 0));
            chargeSpinner.setSelection(prefs.getInt(addedFire + "Sel_Zar", 0));
            vsSpinner.setSelection(prefs.getInt(addedFire + "Sel_VS", 0));
            shockCheck.setChecked(prefs.getBoolean(addedFire + "IsShock", false));

            // Restores the fire-preparation mode and its two input texts, which both calculate
            // methods parse when the switch is on.
            amendSwitch.setChecked(prefs.getBoolean(addedFire + "FirePrepMode", false));
            prepDInput.setText(prefs.getString(addedFire + "PrPD", ""));
            prepNInput.setText(prefs.getString(addedFire + "PrPN", ""));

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
            if (mapMode == 3 && fireMap != null) {
                fireMap.setEditMode(false);
            }
        }
        if (flipper.getDisplayedChild() == 1) {
            fireLabel.setText(getResources().getString(R.string.Plan_Map));
            actionBar.hide();
            if (mapMode == 3 && fireMap != null) {
                fireMap.setEditMode(false);
            }
        }
        if (flipper.getDisplayedChild() == 2) {
            fireLabel.setText(getResources().getString(R.string.Fire_Pristr));
            actionBar.hide();
            if (mapMode == 3 && fireMap != null) {
                // Page 2 is the only page that turns edit mode on, and only while mapMode is 3
                // and the map exists.
                fireMap.setEditMode(true);
            }

        }
        if (flipper.getDisplayedChild() == 3) {
            fireLabel.setText(getResources().getString(R.string.Fire_Plan));
            // Page 3 is the only page that shows the action bar.
            actionBar.show();
            if (mapMode == 3 && fireMap != null) {
                fireMap.setEditMode(false);
            }
        }

        // A correctionPage of 0 leaves the navigation selection unchanged.
        if (correctionPage > 0) {
            actionBar.setSelectedNavigationItem(correctionPage);
        }
    }

    /**
     * Computes one correction from the coordinates in the altCoord fields and appends it to every
     * history list. Any validation or calculation failure shows a toast and returns before any
     * list changes.
     */
    public void Pr1_Calculate(View view) {
        // Does nothing until a reference correction exists, because the code below reads
        // corrDalList.get(0) and azList.get(0).
        if (!hasReference) return;
        // The first and third coordinates are required; the second may be empty.
        if (corrXInput.getText().toString().trim().length() < 1) {
            corrXInput.requestFocus();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (corrYInput.getText().toString().trim().length() < 1) {
            corrYInput.requestFocus();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }

        CorrectionRecord rasch = new CorrectionRecord(); // специальный класс для расчетов

        rasch.azimuthDivisions = azimuthDivisions;
        rasch.originX = fpX;
        rasch.originZone = fpZone;
        rasch.originY = fpY;
        rasch.originHeight = fpHeight;

        rasch.targetX = corrXInput.getText().toString().trim();
        rasch.targetZone = corrZoneInput.getText().toString().trim();
        rasch.targetY = corrYInput.getText().toString().trim();
        // An empty fourth field falls back to the general altitude input.
        rasch.targetHeight = (corrHeightInput.getText().toString().trim().isEmpty()) ? "" : corrHeightInput.getText().toString().trim();
        if (rasch.targetHeight.isEmpty()) rasch.targetHeight = trgHeightInput.getText().toString().trim();

        rasch.originHemisphere = fpHemi;
        // Hemisphere comes from pr1HemiSpinner, and its position 0 is shown as N in the sysKrd
        // 2 label below.
        rasch.targetHemisphere = pr1HemiSpinner.getSelectedItemPosition();
        rasch.coordSystem = sysKrd;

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
        GameTables h = new GameTables(this, meteoTemps, meteoWindDirs, meteoWindSpeeds, msrPpp, msrTtt, fpTz, fpOtklv);
        h.ammoType = ammoSpinner.getSelectedItemPosition();
        h.fuzeType = fuzeSpinner.getSelectedItemPosition();
        h.charge = chargeSpinner.getSelectedItemPosition();
        h.fireMode = vsSpinner.getSelectedItemPosition();

        // The result is twice the reference distance, plus sumAngles(0), minus the new distance.
        // For example, a reference of 5000, a sum of 0 and a distance of 4800 give 5200.
        h.distance = corrDalList.get(0) + sumAngles(0) + corrDalList.get(0) - rasch.distance;
        h.azimuth = rasch.azimuth;
        h.heightDifference = rasch.heightDifference;
        h.siteAngle = rasch.siteAngle;

        h.targetAltitude = rasch.targetAltitude;

        h.shockFuze = shockCheck.isChecked();

        h.context = this;

        // When fire preparation is on, the two inputs override rangeAmendment and directionAmendment. Empty fields
        // leave them unchanged, and non-numeric text makes Integer.parseInt throw
        // NumberFormatException, so amendmentsValid refuses such text first.
        h.useAmendments = amendSwitch.isChecked(); // Подготовка огня
        //  если включена подготовка огня
        if (h.useAmendments && !amendmentsValid()) return;
        if (h.useAmendments) {
            if (!prepDInput.getText().toString().trim().isEmpty())
                h.rangeAmendment = Integer.parseInt(prepDInput.getText().toString().trim());
            if (!prepNInput.getText().toString().trim().isEmpty())
                h.directionAmendment = Integer.parseInt(prepNInput.getText().toString().trim());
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

        // The label number is corrDalList.size() before the new distance is added. With only the
        // reference stored, the first correction is numbered 1.
        if (sysKrd < 2) {
            resultLines.add(rasch.targetX + "  " +          // координаты точки коррект
                    rasch.targetZone + " " +
                    rasch.targetY + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", corrDalList.size()));
        }
        // For sysKrd 2, the third coordinate comes before the second and is followed by N or S.
        // Other sysKrd values above 2 add no label here.
        if (sysKrd == 2) {
            String hemi = rasch.targetHemisphere == 0 ? "N" : "S";
            resultLines.add(rasch.targetX + "  " +          // координаты точки коррект
                    rasch.targetY + " " +
                    rasch.targetZone +
                    hemi + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", corrDalList.size()));
        }

        // ДОБАВИТЬ РЕЗУЛЬТАТ В ИСТОРИЮ
        String str0 = getResources().getString(R.string.deltaD) + String.format(" %d", (corrDalList.get(0) - rasch.distance)) + " " +
                    getResources().getString(R.string.Pric) + String.format("  %d", h.sight);
        // str0 shows the reference minus the new distance (5000 and 4800 give 200) and the
        // GameTables count. The N part is added only when fuzeSetting is positive.
        if(h.fuzeSetting > 0) {
            str0+= String.format("  N: %d", h.fuzeSetting);
        }
        corr1List.add(str0);

        // Added only after the size-based label above has been built.
        corrDalList.add(rasch.distance);
        int azNext = 0;
        // When artMode is not 1, the absolute azimuth is stored. When it is 1, the offset from the
        // reference is added to the last stored azimuth, so corrections accumulate.
        if(artMode != 1) {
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

        // The summary shows GameTables tableRange minus the reference distance, and azNext minus
        // the reference azimuth; in battery mode azNext totals the rows' steps as gun mode does.
        String strSum = getResources().getString(R.string.SummCorr) + "  " +
                        String.format("%s %d   ", getResources().getString(R.string.deltaD), h.tableRange - corrDalList.get(0)) +
                        ",  " + getResources().getString(R.string.deltaAz) + " " +
                        signedOffset(azNext, azList.get(0)) ;
        corrSumList.add(strSum);
        // Called only after all six lists have grown by one, so the adapter sees them at equal
        // length.
        corrAdapter.notifyDataSetChanged();

        // The point fields are cleared only after a successful calculation, so a failed attempt
        // keeps the user's input.
        corrXInput.setText("");
        corrYInput.setText("");
        corrZoneInput.setText("");
        corrHeightInput.setText("");
        updatePageWriteImage();
// закрываем экранную клавиатуру
        hideKeyboard();

        corrImage.setVisibility(View.VISIBLE);

        // Keeps the correctionsText text of the last successful GameTables run.
        correctionsText = h.correctionsText;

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
     * trgHeightInput, the hemisphere comes from pr2HemiSpinner, and GameTables is not given an
     * explicit context field.
     */
    public void Pr2_CalculateCorrecture(View view) {
        if (!hasReference) return;
        if (corrXInput.getText().toString().trim().length() < 1) {
            corrXInput.requestFocus();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (corrYInput.getText().toString().trim().length() < 1) {
            corrYInput.requestFocus();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }

        CorrectionRecord rasch = new CorrectionRecord(); // специальный класс для расчетов

        rasch.azimuthDivisions = azimuthDivisions;
        rasch.originX = fpX;
        rasch.originZone = fpZone;
        rasch.originY = fpY;
        rasch.originHeight = fpHeight;

        rasch.targetX = corrXInput.getText().toString().trim();
        rasch.targetZone = corrZoneInput.getText().toString().trim();
        rasch.targetY = corrYInput.getText().toString().trim();
        // The fourth coordinate field is ignored here, unlike in Pr1_Calculate.
        rasch.targetHeight =  trgHeightInput.getText().toString().trim();

        rasch.originHemisphere = fpHemi;
        // pr2HemiSpinner position 0 is labelled N in the sysKrd 2 line below.
        rasch.targetHemisphere = pr2HemiSpinner.getSelectedItemPosition();
        rasch.coordSystem = sysKrd;

        // Error codes from 1 up to the array length show FaultCod entry errorCode-1; any other
        // code shows the generic text.
        if (rasch.calculate() != 0) {
            String[] errorNotes = getResources().getStringArray(R.array.FaultCod);
            Toast toast0 = (rasch.errorCode > 0 && errorNotes.length >= rasch.errorCode) ? Toast.makeText(getApplicationContext(), errorNotes[rasch.errorCode-1], Toast.LENGTH_SHORT) :
                    Toast.makeText(getApplicationContext(), "Krd: Error", Toast.LENGTH_SHORT);
            toast0.show();
            return;
        }

        GameTables h = new GameTables(this, meteoTemps, meteoWindDirs, meteoWindSpeeds, msrPpp, msrTtt, fpTz, fpOtklv);
        h.ammoType = ammoSpinner.getSelectedItemPosition();
        h.fuzeType = fuzeSpinner.getSelectedItemPosition();
        h.charge = chargeSpinner.getSelectedItemPosition();
        h.fireMode = vsSpinner.getSelectedItemPosition();

        // Same derivation as in Pr1_Calculate: twice the reference distance, plus sumAngles(0),
        // minus the new distance.
        h.distance = corrDalList.get(0) + sumAngles(0) + corrDalList.get(0) - rasch.distance;
        h.azimuth = rasch.azimuth;
        h.heightDifference = rasch.heightDifference;
        h.siteAngle = rasch.siteAngle;

        h.targetAltitude = rasch.targetAltitude;

        h.shockFuze = shockCheck.isChecked();

        h.useAmendments = amendSwitch.isChecked(); // Подготовка огня
        //  если включена подготовка огня
        if (h.useAmendments && !amendmentsValid()) return;
        if (h.useAmendments) {
            if (!prepDInput.getText().toString().trim().isEmpty())
                h.rangeAmendment = Integer.parseInt(prepDInput.getText().toString().trim());
            if (!prepNInput.getText().toString().trim().isEmpty())
                h.directionAmendment = Integer.parseInt(prepNInput.getText().toString().trim());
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

        if (sysKrd < 2) {
            resultLines.add(rasch.targetX + "  " +          // координаты точки коррект
                    rasch.targetZone + " " +
                    rasch.targetY + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", corrDalList.size()));
        }
        if (sysKrd == 2) {
            String hemi = rasch.targetHemisphere == 0 ? "N" : "S";
            resultLines.add(rasch.targetX + "  " +          // координаты точки коррект
                    rasch.targetY + " " +
                    rasch.targetZone +
                    hemi + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", corrDalList.size()));
        }

        // ДОБАВИТЬ РЕЗУЛЬТАТ В ИСТОРИЮ
        String str0 = getResources().getString(R.string.deltaD) + String.format(" %d", (corrDalList.get(0) - rasch.distance)) + " " +
                getResources().getString(R.string.Pric) + String.format("  %d", h.sight);
        if(h.fuzeSetting > 0) {
            str0+= String.format("  N: %d", h.fuzeSetting);
        }
        // The history text is appended before the distance, matching Pr1_Calculate's order.
        corr1List.add(str0);

        corrDalList.add(rasch.distance);

        int azNext = 0;
        // The same absolute versus accumulated azimuth choice as in Pr1_Calculate, driven by
        // artMode.
        if(artMode != 1) {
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
                String.format("  %s %d   ", getResources().getString(R.string.deltaD), h.tableRange - corrDalList.get(0)) +
                ", " + getResources().getString(R.string.deltaAz) + " " +
                signedOffset(azNext, azList.get(0)) ;

        // Appended last, so all six history lists have the same length before the adapter refresh.
        corrSumList.add(strSum);
        corrAdapter.notifyDataSetChanged();

        corrXInput.setText("");
        corrYInput.setText("");
        corrZoneInput.setText("");
        corrHeightInput.setText("");
        updatePageWriteImage();
// закрываем экранную клавиатуру

        hideKeyboard();


        corrImage.setVisibility(View.VISIBLE);
        // Overwritten on every successful correction; a failed one leaves the previous value.
        correctionsText = h.correctionsText;
    }


    /*
     * Screen logic that turns two chosen points, plus typed direction and distance values, into three
     * output fields using KrdCalculator, and then logs successive fire corrections. Each correction
     * goes through a CorrectionRecord and then a GameTables, and its text lines are appended to
     * lists shown through corrAdapter. knpXs, knpYs, knpZones and knpHemis are parallel
     * lists, read at spinner position minus one. Pr3_CorrCalculate treats the first entries of
     * corrDalList and azList as a baseline, so both must already hold one value before it runs. The
     * cancel handlers remove a correction only while resultLines holds more than one line.
     */
	
	

	
	
	

    /**
     * Checks the chosen points and the typed direction and distance fields, feeds them to
     * KrdCalculator, and writes its results into corrXInput, corrZoneInput and corrYInput,
     * or shows a toast on any failure.
     */
    public void Pr2_CalculateKrd(View v) {
        int leftCode, rightCode, leftMode, rightMode;
        int x1, y1, leftBdu, zone2, x2, rightBdu, y2, leftMdu, rightMdu;

        String[] faultNames;
        int zone1;

        // Position 0 means no point has been chosen.
        if(point1Spinner.getSelectedItemPosition()==0){
            Toast.makeText(getApplicationContext(), (getResources().getString(R.string.SelectLeft)), Toast.LENGTH_SHORT).show();
            return;
        }
        if(point2Spinner.getSelectedItemPosition()==point1Spinner.getSelectedItemPosition()){
            Toast.makeText(getApplicationContext(), (getResources().getString(R.string.SelectRight)), Toast.LENGTH_SHORT).show();
            return;
        }
        if(point2Spinner.getSelectedItemPosition()==0){
            Toast.makeText(getApplicationContext(), (getResources().getString(R.string.SelectDiffOCP)), Toast.LENGTH_SHORT).show();
            return;
        }
        // Spinner positions are one ahead of list indices, so 1 is subtracted before each lookup;
        // the list strings must parse as integers.
        x1=Integer.parseInt(knpXs.get(point1Spinner.getSelectedItemPosition()-1));
        y1=Integer.parseInt(knpYs.get(point1Spinner.getSelectedItemPosition()-1));
        x2=Integer.parseInt(knpXs.get(point2Spinner.getSelectedItemPosition()-1));
        y2=Integer.parseInt(knpYs.get(point2Spinner.getSelectedItemPosition()-1));
        zone1=0;
        // An empty entry counts as 0.
        if(knpZones.get(point1Spinner.getSelectedItemPosition()-1).length()>0) zone1=Integer.parseInt(knpZones.get(point1Spinner.getSelectedItemPosition()-1));
        if(knpZones.get(point2Spinner.getSelectedItemPosition()-1).length()>0) zone2=Integer.parseInt(knpZones.get(point2Spinner.getSelectedItemPosition()-1));else zone2=0;
        // The check is keyed on zone1. When both values are 2 or more they may differ by at most
        // 1. When zone1 is 1 or 60, zone2 must be its neighbour on a 1–60 wrap: 60 or 2 for 1, and
        // 1 or 59 for 60. For example 60 and 1 pass, but 5 and 7 are rejected.
        if (zone2 != zone1) {
            if (((Math.abs(zone2 - zone1) > 1) && (zone1 >= 2) && (zone2 >= 2)) ||
                    ((zone1 == 1) && (zone2 != 60) && (zone2 != 2)) ||
                    ((zone1 == 60) && (zone2 != 1) && (zone2 != 59))) {
                Toast.makeText(getApplicationContext(), (getResources().getString(R.string.SelectedWrongNZ)), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        resultBuffer=leftBduInput.getText().toString().trim();
        // An empty direction reads as 0; a typed one must be below azimuthDivisions.
        if(resultBuffer.length()==0) leftBdu=0;else{
            leftBdu=Integer.parseInt(resultBuffer);
            if(leftBdu>=azimuthDivisions){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_Left), Toast.LENGTH_SHORT).show();
                leftBduInput.requestFocus();
                return;
            }
        }
        resultBuffer=leftMduInput.getText().toString().trim();
        // An empty distance is allowed only when the direction is non-zero; the field is then
        // filled with "00".
        if(resultBuffer.length()==0){
            if (leftBdu == 0) {
                Toast.makeText(getApplicationContext(), (getResources().getString(R.string.SelectDir_Left)), Toast.LENGTH_SHORT).show();
                leftMduInput.requestFocus();
                return;
            }
            leftMduInput.setText("00");
            leftMdu=0;
        }else leftMdu = Integer.parseInt(leftMduInput.getText().toString().trim());
        // Direction and distance are packed into one code, e.g. leftBdu 12 and leftMdu 34 give 1234.
        leftCode=leftBdu*100+leftMdu;
        leftMode=leftDirectionSpinner.getSelectedItemPosition();

        resultBuffer=rightBduInput.getText().toString().trim();
        if(resultBuffer.length()==0) rightBdu=0;else{
            rightBdu = Integer.parseInt(resultBuffer);
            if (rightBdu>=azimuthDivisions) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_R), Toast.LENGTH_SHORT).show();
                rightBduInput.requestFocus();
                return;
            }
        }
        resultBuffer=rightMduInput.getText().toString().trim();
        if(resultBuffer.length() == 0){
            if (rightBdu == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_R), Toast.LENGTH_SHORT).show();
                rightMduInput.requestFocus();
                return;
            }
            rightMduInput.setText("00");
            rightMdu=0;
        }else rightMdu = Integer.parseInt(rightMduInput.getText().toString().trim());
        rightCode=rightBdu*100+rightMdu;
        rightMode=rightDirectionSpinner.getSelectedItemPosition();
        // Each side passes two literal zeros; the extra settings below must be assigned before
        // compute().
        KrdCalculator calc=new KrdCalculator(x1, zone1, y1, 0, 0, leftCode, leftMode,
                x2, zone2, y2, 0, 0, rightCode, rightMode);
        calc.azimuthDivisions=azimuthDivisions;
        calc.coordSystem=sysKrd;
        calc.firstHemisphere=knpHemis.get(point1Spinner.getSelectedItemPosition()-1);
        calc.secondHemisphere=knpHemis.get(point2Spinner.getSelectedItemPosition()-1);
        calc.compute();
        // With a positive burstZone, burstX is padded to 8 digits when sysKrd is below 2
        // and to 7 otherwise; without a correction it is padded to 5, e.g. 1234 becomes "01234".
        if(calc.isValid()){
            if(calc.burstZone>0) {
                resultBuffer = sysKrd < 2 ? String.format("%08d", calc.burstX) :String.format("%07d", calc.burstX);
            }else resultBuffer=String.format("%05d", calc.burstX);
            corrXInput.setText(resultBuffer);
            // The second field is left blank when there is no correction.
            resultBuffer=calc.burstZone>0?String.format("%02d", calc.burstZone): "";
            corrZoneInput.setText(resultBuffer);
            resultBuffer=calc.burstZone>0?String.format("%06d", calc.burstY):String.format("%05d", calc.burstY);
            corrYInput.setText(resultBuffer);
            // Only burstHemisphere values up to 1 are copied to pr2HemiSpinner.
            if(calc.burstHemisphere<=1) pr2HemiSpinner.setSelection(calc.burstHemisphere);
            hideKeyboard();
            return;
        }
        // faultCode is a 1-based index into FaultCod; 0 or an out-of-range value falls back to
        // calc.faultText().
        faultNames=getResources().getStringArray(R.array.FaultCod);
        if(calc.faultCode>0 && faultNames.length>=calc.faultCode) Toast.makeText(getApplicationContext(),
                faultNames[calc.faultCode-1], Toast.LENGTH_SHORT).show(); else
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
		// Nothing happens unless hasReference is true.
		if(!hasReference)return;
		// Sign spinner position 1 makes the value negative; direction spinner position 0 makes the
		// lateral offset negative.
		int znak = corrSignSpinner.getSelectedItemPosition()==1?-1:1;
		int dirChar = corrDirectionSpinner.getSelectedItemPosition()==0?-1:1;
		// Empty fields read as 0.
		int corrVal = otklNsInput.getText().toString().trim().length()>0? Integer.parseInt(otklNsInput.getText().toString().trim()):0;
        int corrDir = otklWeInput.getText().toString().trim().length()>0? Integer.parseInt(otklWeInput.getText().toString().trim()):0;
        corrVal*=znak;
		corrDir*=dirChar;
		int corrRange = 0;
		int trgX = trgXInput.getText().toString().trim().length()>0? Integer.parseInt(trgXInput.getText().toString().trim()):0;
		int trgY = trgYInput.getText().toString().trim().length()>0? Integer.parseInt(trgYInput.getText().toString().trim()):0;
        // parsed only to reject a malformed number
        if(trgZoneInput.getText().toString().trim().length()>0) Integer.parseInt(trgZoneInput.getText().toString().trim());

        trgX+=corrVal;
		trgY+=corrDir;
		
		CorrectionRecord correctionRecord = new CorrectionRecord();
		correctionRecord.azimuthDivisions=azimuthDivisions;
		correctionRecord.originX=fpX;
		correctionRecord.originZone=fpZone;
		correctionRecord.originY=fpY;
		correctionRecord.originHeight=fpHeight;
		// Without fromFireDirCheck the shifted values are used directly as the record's texts.
		if(!fromFireDirCheck.isChecked()){
			correctionRecord.targetX=String.format("%d",trgX);
			correctionRecord.targetY=String.format("%d", trgY);
		}else {
			// This branch needs a non-zero baseline distance in corrDalList.get(0); otherwise it
			// returns silently.
			if (corrDalList.isEmpty()) return;
			else {
				if (corrDalList.get(0)==0)return;
				corrRange = corrDalList.get(0)+ corrVal;
				// Converts the lateral offset into an angle in circle units, rounding with +0.5.
				// With azimuthDivisions 60, corrDir 100 and a baseline of 1000,
				// atan(0.1)/(2π/6000) is about 95.2, which gives 95.
				int x = (int) (
						Math.atan(
								Math.abs((float) corrDir) / corrDalList.get(0)
						)/(2*Math.PI/(azimuthDivisions * 100)) + 0.5);
				// The angle is added on the side given by dirChar to the baseline azimuth, then
				// wrapped into [0, azimuthDivisions*100).
				x= azList.get(0)+x * dirChar;
				if (x>= azimuthDivisions * 100) {
					x -= azimuthDivisions * 100;
				}
				if(x<0)x+= azimuthDivisions * 100;
				// fpX and fpY must parse as integers, or parseInt throws.
				OrbitTracker ob = new OrbitTracker(Integer.parseInt(fpX),
						0, Integer.parseInt(fpY), 0);
				ob.sides = azimuthDivisions;
				// The reference coordinates, distance (baseline plus corrVal), azimuth and mode
				// are all set before update(), which produces ob.x and ob.y.
				ob.angleVal = -1.0;
				ob.angle = -1.0;
				ob.radius = corrRange;
				ob.phase = x;
				ob.index = 0;
				ob.update();
				correctionRecord.targetX=String.format("%d", ob.x);
				correctionRecord.targetY= String.format("%d", ob.y);
            }
			}
        correctionRecord.targetZone= trgZoneInput.getText().toString().trim();
		if (!trgHeightInput.getText().toString().trim().isEmpty())
			correctionRecord.targetHeight = trgHeightInput.getText().toString().trim();else
				correctionRecord.targetHeight = "";
		correctionRecord.originHemisphere=fpHemi;
		correctionRecord.targetHemisphere=trgHemiSpinner.getSelectedItemPosition();
		correctionRecord.coordSystem= sysKrd;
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
		GameTables fireCorrCalc = new GameTables(this,meteoTemps,meteoWindDirs,meteoWindSpeeds,msrPpp,msrTtt,fpTz,fpOtklv);
		fireCorrCalc.ammoType=ammoSpinner.getSelectedItemPosition();
		fireCorrCalc.fuzeType=fuzeSpinner.getSelectedItemPosition();
		fireCorrCalc.charge=chargeSpinner.getSelectedItemPosition();
		fireCorrCalc.fireMode=vsSpinner.getSelectedItemPosition();
		fireCorrCalc.distance=corrDalList.get(0)+ sumAngles(0)+corrDalList.get(0)- correctionRecord.distance;
		fireCorrCalc.azimuth=correctionRecord.azimuth;
		fireCorrCalc.heightDifference=correctionRecord.heightDifference;
		fireCorrCalc.siteAngle=correctionRecord.siteAngle;
		fireCorrCalc.targetAltitude=correctionRecord.targetAltitude;
		fireCorrCalc.shockFuze=shockCheck.isChecked();
		// A typed altitude overrides the one taken from correctionRecord.
		if(!trgHeightInput.getText().toString().trim().isEmpty())fireCorrCalc.targetAltitude=Integer.parseInt(trgHeightInput.getText().toString().trim());
		fireCorrCalc.useAmendments=amendSwitch.isChecked();
		// Amend values are read only while amendSwitch is on.
		if(fireCorrCalc.useAmendments && !amendmentsValid()) return;
		if(fireCorrCalc.useAmendments){
			if(!prepDInput.getText().toString().trim().isEmpty())
					fireCorrCalc.rangeAmendment=Integer.parseInt(prepDInput.getText().toString().trim());
			if(!prepNInput.getText().toString().trim().isEmpty())
				fireCorrCalc.directionAmendment=Integer.parseInt(prepNInput.getText().toString().trim());
		}
		// A positive result aborts, except errorCode 9, which is let through; errorCode is a
		// 1-based index into ErrRU.
		if((fireCorrCalc.calculate()>0)&&(fireCorrCalc.errorCode!=9)){
			String e[]=getResources().getStringArray(R.array.ErrRU);
			Toast.makeText(getApplicationContext(),e[fireCorrCalc.errorCode-1],Toast.LENGTH_SHORT).show();
			return;
		}
		// The line layout depends on sysKrd: below 2 it is x, distance, y; at 2 it is x, y,
		// distance plus N or S from hemisphere 0. The FireCorr suffix uses corrDalList.size()
		// before this correction's distance is appended.
		if(sysKrd<2)
			resultLines.add(correctionRecord.targetX+"  "+correctionRecord.targetZone+" "+correctionRecord.targetY +"    "+getResources().getString(R.string.FireCorr)+String.format("%d", corrDalList.size()));
		if(sysKrd==2)
			resultLines.add(correctionRecord.targetX+"  "+correctionRecord.targetY+" "+correctionRecord.targetZone+(correctionRecord.targetHemisphere==0?"N":"S")+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", corrDalList.size()));
		// deltaD is the baseline distance minus the new distance.
		String s = getResources().getString(R.string.deltaD)
						+String.format(" %d", corrDalList.get(0)-correctionRecord.distance)+" "
						+getResources().getString(R.string.Pric)
						+String.format("  %d", fireCorrCalc.sight);
		if(fireCorrCalc.fuzeSetting>0)s+=(String.format("  N: %d", fireCorrCalc.fuzeSetting));
		corr1List.add(s);
		corrDalList.add(correctionRecord.distance);
		int azSum=0;
		// With artMode 1 the azimuth accumulates: the signedOffset step is added to the last stored
		// azimuth and wrapped into range. The goniometer value prints as two digit pairs, e.g.
		// 1234 becomes "12-34". In the other branch the record's azimuth is stored as is.
		if(artMode==1){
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
		corrSumList.add(getResources().getString(R.string.SummCorr)+ "  "+
				String.format("%s %d   ",getResources().getString(R.string.deltaD), fireCorrCalc.tableRange - corrDalList.get(0))+
				",  "+getResources().getString(R.string.deltaAz) +" "+signedOffset(azSum, azList.get(0)));
		corrAdapter.notifyDataSetChanged();
		// The correction inputs are cleared so the next correction starts from zero offsets.
		otklNsInput.setText("");
        otklWeInput.setText("");
        corrSignSpinner.setSelection(0);
		corrDirectionSpinner.setSelection(0);
		updatePageWriteImage();
		hideKeyboard();
		corrImage.setVisibility(View.VISIBLE);
		// correctionsText keeps the value GameTables reports after this run.
		correctionsText = fireCorrCalc.correctionsText;
		}

    public void Pr4_Cancel(View v) {if(resultLines.size()>1)confirmDeleteLastCorr();}
	

    /*
     * Collects correction inputs from text fields and spinners, turns them into coordinates and
     * fire-table results, and appends readable lines to lists that corrAdapter displays.
     * Pr4_NZRCorrecture runs the main path: an observation point chosen in knpSpinner plus a typed
     * range and azimuth offset goes to OrbitTracker, then is checked by CorrectionRecord.calculate,
     * then is calculated by GameTables. The point data lives in parallel lists read at knpSpinner
     * position minus one, because position 0 holds no point. corrDalList and azList keep a baseline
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
    float touchDownX;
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
        if(!hasReference) return;
        String value;
        int azMill, azimuthCorr, distance, azimuthValue, xValue, yValue, nzValue;
        // Position 0 is the empty entry; every point list below is read at position minus one.
        if(knpSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(trbw.note_2b16.R.string.SelectOCP), Toast.LENGTH_SHORT).show();
            return;
        }
        // The first nzrDirSpinner entry makes the azimuth correction negative.
        int azimuthSign = nzrDirSpinner.getSelectedItemPosition() == 0 ? -1 : 1;
        // The third nzrRangeSpinner entry makes the range correction negative.
        int rangeSign = (nzrRangeSpinner.getSelectedItemPosition() == 2) ? -1 : 1;
        int rangeCorr;

        if(nzrRangeInput.getText().toString().trim().length()>0) rangeCorr = Integer.parseInt(nzrRangeInput.getText().toString().trim()); else rangeCorr = 0;
        value = nzrBduInput.getText().toString().trim();
        if(value.length() == 0) azMill = 0;
        else {
            azMill = Integer.parseInt(value);
            if( azMill >= azimuthDivisions/4) { // 90 deg.
                Toast.makeText(getApplicationContext(), getResources().getString(trbw.note_2b16.R.string.SelectDeltaAzimut), Toast.LENGTH_SHORT).show();
                nzrBduInput.requestFocus();
                return;
            }
        }
        // nzrMduInput holds the hundredths part; an empty value is rejected only when the
        // whole-unit part is also 0 and no direction is chosen.
        value = nzrMduInput.getText().toString().trim();
        if(value.length() == 0) {
            if((azMill == 0) && (nzrRangeSpinner.getSelectedItemPosition() == 0)) {
                Toast.makeText(getApplicationContext(), getResources().getString(trbw.note_2b16.R.string.SelectDeltaAzimut), Toast.LENGTH_SHORT).show();
                nzrMduInput.requestFocus();
                return;
            }
            azimuthCorr = 0;
        } else azimuthCorr = Integer.parseInt(value);
        // Joins whole units and hundredths and applies the sign, e.g. azMill 2, azimuthCorr 35, azimuthSign
        // -1 gives (35 + 200) * -1 = -235.
        azimuthCorr = (azimuthCorr + azMill*100)*azimuthSign;
        // With a direction chosen but no azimuth or range value, a range correction of 200 is used
        // by default.
        if((azimuthCorr == 0) && (rangeCorr == 0) && (nzrRangeSpinner.getSelectedItemPosition() > 0))  rangeCorr = 200;
        // For example rangeCorr 100, rangeSign -1 and knpDistance 3000 give a distance of 2900.
        distance = rangeCorr*rangeSign + knpDistance;

        // keep the azimuth inside one full circle
        azimuthValue = azimuthCorr + azKnp;
        // With azimuthDivisions 60: azOtn 5900 plus azimuthCorr 235 gives 6135, which becomes 135.
        if(azimuthValue >= azimuthDivisions*100) azimuthValue -= azimuthDivisions*100;
        if(azimuthValue < 0) azimuthValue += azimuthDivisions*100;

        // An empty X or yValue for the point ends the call with no message.
        value = knpXs.get(knpSpinner.getSelectedItemPosition() - 1);
        if(value.length() == 0) return;
        xValue = Integer.parseInt(value);
        value = knpYs.get(knpSpinner.getSelectedItemPosition() - 1);
        if(value.length() == 0) return;
        yValue = Integer.parseInt(value);
        value = knpZones.get(knpSpinner.getSelectedItemPosition() - 1);
        if(value.length() == 0) nzValue = 0;
        else {
            nzValue = Integer.parseInt(value);
            // A correction value above 60 ends the call with no message.
            if(nzValue > 60) return;
        }

        // Altitude is passed as 0, and every field is set before update(); isReady() decides
        // whether the coordinates can be used.
        OrbitTracker orbit = new OrbitTracker(xValue, nzValue, yValue, 0);
        orbit.angleVal = -1.0;
        orbit.angle = -1.0;
        orbit.radius = distance;
        orbit.phase = azimuthValue;
        orbit.index = 0;
        orbit.sides = azimuthDivisions;
        orbit.wrapEnabled = sysKrd;
        orbit.lastSegment = knpHemis.get(knpSpinner.getSelectedItemPosition() - 1);
        orbit.update();
        if(!orbit.isReady()) return;

        // Combines the activity-level codes with the converted x and y; calculate() fills distance,
        // azimuth, heightDifference, siteAngle and targetAltitude, which GameTables reads below.
        CorrectionRecord newCorrection = new CorrectionRecord();
        newCorrection.azimuthDivisions = azimuthDivisions;
        newCorrection.originX = fpX;
        newCorrection.originZone = fpZone;
        newCorrection.originY = fpY;
        newCorrection.originHeight = fpHeight;
        newCorrection.targetX = String.format("%d", orbit.x);
        newCorrection.targetZone = knpZones.get(knpSpinner.getSelectedItemPosition() - 1);
        newCorrection.targetY = String.format("%d", orbit.y);
        if(!trgHeightInput.getText().toString().trim().isEmpty())
            newCorrection.targetHeight =  trgHeightInput.getText().toString().trim();
        else newCorrection.targetHeight = "";
        newCorrection.originHemisphere = fpHemi;
        newCorrection.targetHemisphere = orbit.wrapped;
        newCorrection.coordSystem = sysKrd;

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
        GameTables gm = new GameTables(this, meteoTemps, meteoWindDirs, meteoWindSpeeds, msrPpp, msrTtt, fpTz, fpOtklv);
        gm.ammoType = ammoSpinner.getSelectedItemPosition();
        gm.fuzeType = this.fuzeSpinner.getSelectedItemPosition();
        gm.charge = chargeSpinner.getSelectedItemPosition();
        gm.fireMode = vsSpinner.getSelectedItemPosition();
        // Twice the baseline plus sumAngles(0) minus the new deltaD, e.g. baseline 5000,
        // sumAngles(0) 10, deltaD 4900 gives 5110.
        gm.distance = corrDalList.get(0) + sumAngles(0) + corrDalList.get(0) - newCorrection.distance;
        gm.azimuth = newCorrection.azimuth;
        gm.heightDifference = newCorrection.heightDifference;
        gm.siteAngle = newCorrection.siteAngle;
        gm.targetAltitude = newCorrection.targetAltitude;
        gm.shockFuze = shockCheck.isChecked();
        gm.context = this;
        gm.useAmendments = amendSwitch.isChecked();
        // Manual amendments are read only while amendSwitch is on; an empty field leaves the
        // matching GameTables value unchanged.
        if(gm.useAmendments && !amendmentsValid()) return;
        if(gm.useAmendments) {
            if(!prepDInput.getText().toString().trim().isEmpty())
                gm.rangeAmendment = Integer.parseInt(prepDInput.getText().toString().trim());
            if(!prepNInput.getText().toString().trim().isEmpty())
                gm.directionAmendment = Integer.parseInt(prepNInput.getText().toString().trim());
               }
        // A positive return means failure. Error code 9 does not stop the flow, so its result is
        // still recorded; other codes index ErrRU from 1.
        if(gm.calculate() > 0)
            if(gm.errorCode != 9) {
                String ferr[] = getResources().getStringArray(trbw.note_2b16.R.array.ErrRU);
                Toast.makeText(getApplicationContext(), ferr[gm.errorCode - 1], Toast.LENGTH_SHORT).show();
                return;
            }
        // sysKrd picks the order of the result line; the number shown is
        // corrDalList.size() before the append below, so the first correction after the baseline
        // is 1.
        if(sysKrd < 2) resultLines.add(newCorrection.targetX + "  " + newCorrection.targetZone + " " + newCorrection.targetY + "    " + getResources().getString(trbw.note_2b16.R.string.FireCorr) + String.format("%d", corrDalList.size()));
        if(sysKrd == 2) {
            // A wrapped value of 0 is marked N, anything else S.
            String hemi = (newCorrection.targetHemisphere == 0) ? "N" : "S";
            resultLines.add(newCorrection.targetX + "  " + newCorrection.targetY + " " + newCorrection.targetZone + hemi + "    " + getResources().getString(trbw.note_2b16.R.string.FireCorr) + String.format("%d", corrDalList.size()));
        }

        // The shown deltaD is the baseline minus the new deltaD; the N part is appended only when
        // fuzeSetting is positive.
        String data = getResources().getString(trbw.note_2b16.R.string.deltaD) + String.format(" %d", corrDalList.get(0) - newCorrection.distance) + " " + getResources().getString(trbw.note_2b16.R.string.Pric) + String.format("  %d", gm.sight);
        if(gm.fuzeSetting > 0) data += String.format("  N: %d", gm.fuzeSetting);
        corr1List.add(data);
        // Appended only after the lines above are built, so their numbering and baseline reads use
        // the earlier size.
        corrDalList.add(newCorrection.distance);
        // In battery mode azMill totals the rows' steps for the summary line below.
        if(artMode != 1) {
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
        // The summary line shows the total change from the baseline: gm.tableRange minus the
        // baseline deltaD, and the azimuth minus azList.get(0).
        data = getResources().getString(trbw.note_2b16.R.string.SummCorr) + "  " + String.format("%s %d   ", getResources().getString(trbw.note_2b16.R.string.deltaD), gm.tableRange - corrDalList.get(0));
        data += ",  " + getResources().getString(trbw.note_2b16.R.string.deltaAz) + " " + signedOffset(azMill, azList.get(0));
        corrSumList.add(data);
        corrAdapter.notifyDataSetChanged();
        // Inputs and direction spinners are reset so the next press does not apply the same
        // correction again.
        nzrBduInput.setText("");
        nzrMduInput.setText("");
        nzrRangeSpinner.setSelection(0);
        nzrDirSpinner.setSelection(0);
        nzrRangeInput.setText("");
        hideKeyboard();
        corrImage.setVisibility(View.VISIBLE);
        correctionsText = gm.correctionsText;
    }
        
   /**
    * Acts only when a point is chosen and page 1 is shown; currentStage is set before the dialog so
    * later results go to the matching fields.
    */
   public void Pristr1_pgz(View el) {
        if(knpSpinner.getSelectedItemPosition() == 0) return;   // KNP
        if(correctionPage != 1)  return;
        currentStage = 2;
        showMeasureDialog(2);
    }

    /**
     * Builds a new dialog each call, replacing popupBuilder, with correctionsText shown in a scrollable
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
        tv.setText(correctionsText);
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
        if(value == correctionPage) return;
        correctionPage = value;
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
        EditText[] fields = {prepDInput, prepNInput};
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
     * point whose X, Y or zone is no number, an
     * out-of-range azimuth or a correction value above 60, and sets statusLabel in those cases.
     */
    final boolean validateInputs(EditText distanceField, EditText azimuthBigField, EditText azimuthSmallField, EditText siteBigField, EditText siteSmallField) {
        int distance, knpHeight, azimuth, knpX, knpY, nzValue, i, siteAngle;

        if(distanceField.getText().toString().trim().length() == 0) {
            statusLabel.setText(getResources().getString(trbw.note_2b16.R.string.SelectD));
            return false;
        }
        distance = Integer.parseInt(distanceField.getText().toString().trim());

        knpX = knpY = nzValue = 0;
        // With no point selected, get(-1) throws before anything is assigned, so all three values
        // stay 0.
        try {
            knpX = Integer.parseInt(knpXs.get(knpSpinner.getSelectedItemPosition() - 1).trim());
            knpY = Integer.parseInt(knpYs.get(knpSpinner.getSelectedItemPosition() - 1).trim());
            if(knpZones.get(knpSpinner.getSelectedItemPosition() - 1).trim().length() == 0) nzValue = 0;
                else {
                     nzValue = Integer.parseInt(knpZones.get(knpSpinner.getSelectedItemPosition() - 1).trim());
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
             knpHeight = 9999999; else try {
                knpHeight = Integer.parseInt(knpHeights.get(knpSpinner.getSelectedItemPosition() - 1).trim());
            } catch (Exception ex) {
                knpHeight = 9999999;
            }

        if(siteSmallField.getText().toString().trim().length() == 0) siteAngle = 0;
        else {
            siteAngle = Integer.parseInt(siteSmallField.getText().toString().trim());
        }
        String siteBigText = siteBigField.getText().toString().trim();

        // i is the sign: a lone "-" as the siteBigText value makes a positive siteAngle negative. For
        // example siteBigText "2" with siteSmallField "35" gives 235, and "-" with "35" gives -35.
        i = 1;
        if(siteBigText.length() > 0) {
                if((siteBigText.length() == 1) && (siteBigText.charAt(0) == '-')) i = -1;
                else if (siteBigText.charAt(0) == '-') { i = -1; siteAngle += Integer.parseInt(siteBigText.substring(1))*100; }
                else siteAngle += Integer.parseInt(siteBigText)*100;
        }
        if(siteAngle > 0) siteAngle *= i;

        // i is reused here for the whole-unit azimuth, which must be below azimuthDivisions; for
        // example 12 and 34 combine to 1234.
        if(azimuthBigField.getText().toString().trim().length() == 0) i = 0;
        else {
            i = Integer.parseInt(azimuthBigField.getText().toString().trim());
            if(i >= azimuthDivisions) {
                statusLabel.setText(getResources().getString(trbw.note_2b16.R.string.SelectAzimut));
                azimuthBigField.requestFocus();
                return false;
            }
        }
        if(azimuthSmallField.getText().toString().trim().length() == 0) {
            if(i == 0) {
                statusLabel.setText(getResources().getString(trbw.note_2b16.R.string.SelectAzimut));
                return false;
            } else azimuth = 0;
        } else azimuth = Integer.parseInt(azimuthSmallField.getText().toString().trim());

        azimuth = i*100 + azimuth;

        OrbitTracker orbit = new OrbitTracker(knpX, nzValue, knpY, knpHeight);
        orbit.angleVal = -1.0;
        orbit.angle = -1.0;
        orbit.radius = distance;
        orbit.phase = azimuth;
        orbit.index = siteAngle;
        orbit.sides = azimuthDivisions;
        orbit.wrapEnabled = sysKrd;
        if(knpSpinner.getSelectedItemPosition() > 0) {
            orbit.lastSegment = knpHemis.get(knpSpinner.getSelectedItemPosition() - 1);
        }
        orbit.update();
        // When the point has a correction value, x gets 8 digits (7 when sysKrd is 2), y 6
        // digits and a 2-digit zone. Otherwise both get 5 digits and no zone. altitudeY of 9999 or
        // more is shown as empty.
        if(orbit.isReady()) {
            clearFieldsForMode(currentStage);
            String xText = (nzValue > 0)
                    ? ((sysKrd < 2) ? String.format("%08d", orbit.x) : String.format("%07d", orbit.x))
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
     * Also returns trgHemiSpinner to its first entry.
     */
    void clearInputFields() {
        trgXInput.setText("");
        trgZoneInput.setText("");
        trgYInput.setText("");
        trgHeightInput.setText("");
        trgNumberInput.setText("");
        trgFInput.setText("");
        trgGInput.setText("");
        trgHemiSpinner.setSelection(0);
    }

    void resetOcpSpinner() {
        knpSpinner.setSelection(0);
    }

    /**
     * All parallel lists are cleared together so the indices stay aligned with their spinners.
     */
    void clearAllLists() {
        knpList.clear();
        pointNames.clear();
        pointXs.clear();
        pointNumbers.clear();
        pointYs.clear();
        pointHeights.clear();
        pointFs.clear();
        pointGs.clear();
        pointHemis.clear();

        pointImages.clear();

        pointZones.clear();
        knpXs.clear();
        knpYs.clear();
        knpHeights.clear();
        knpZones.clear();
        knpHemis.clear();

        fpNameList.clear();
        fpOnList.clear();
        fpXList.clear();
        fpZoneList.clear();
        fpYList.clear();
        fpHemiList.clear();
        fpHeightList.clear();
        fpGunsList.clear();
        fpFrontList.clear();
        fpTzList.clear();
        fpDvList.clear();
        fpDovs.clear();
        fpLatList.clear();
        fpLngList.clear();
    }

    void clearPlanLists() {
        corrIds.clear();
        planTargetXs.clear();
        planTargetYs.clear();
        planPointLabels.clear();
        planTargetNumbers.clear();
        planPointXs.clear();
        planPointYs.clear();
        corrTypes.clear();
    }

    /**
     * Only mode 1 clears fields; validateInputs calls this with currentStage before writing, so other
     * modes keep their old text.
     */
    void clearFieldsForMode(int mode) {
        if(mode == 1) {
            trgXInput.setText("");
            trgZoneInput.setText("");
            trgYInput.setText("");
            trgHeightInput.setText("");
        }
    }

    /*
     * Runs the target-fire screen: onCreate builds a ViewFlipper of four pages (a plan, the input
     * form, a map page chosen by the "MapsService" preference, and a rangefinder page), wires the
     * inputs and spinners, then fills them from intent extras or stored data. onCreate must finish
     * before any click arrives, because onClick reads the views and lists it sets up. The four
     * index-aligned lists resultLines, corr1List, angleLines and corrSumList are shared by the save
     * buttons in onClick and the CorrectionListAdapter. mapTargetLats and mapTargetLngs supply the target
     * position shown on the offline-atlas page, and loadPreferences runs last, 1.5 seconds after
     * creation.
     */
    /**
     * Activity для пристрелки целей
     */

	int prefBdu;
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
				// The header is the Number string, then the number text or "-", then the selected
				// fire-position item; for example, number "12" gives Number + "12  " + item.
				String header = context.getResources().getString(R.string.Number);
				if (!(trgNumberInput.getText().toString().isEmpty()))
					header = header + trgNumberInput.getText().toString() + "  ";
				else
					header = header + "-  ";
				header = header + fpListSpinner.getSelectedItem().toString();

				String laterRows = "";
				// If resultLines is null, control falls through to the return after this block; if
				// it is empty, it returns at once. Either way nothing is logged and no toast is
				// shown.
				if (resultLines != null) {
					if (!resultLines.isEmpty()) {
						// Record 0 becomes the main comment, and its corrSumList entry is left
						// out. Records from index 1 onward go into laterRows, four lines each,
						// separated by a blank line, so three results give one comment plus two
						// blocks in laterRows.
						String comment = resultLines.get(0) + "\n" +
								corr1List.get(0) + "  " +
								angleLines.get(0);
						int rowCount = resultLines.size();
						//каждой записи своя строка
						if (rowCount > 1) {
							for (int i = 1; i < resultLines.size(); i++) {
								laterRows = laterRows + resultLines.get(i) + "\n" +
										corr1List.get(i) + "\n" +
										angleLines.get(i) + "\n" +
										corrSumList.get(i) + "\n\n";
							}
						}

						new LogsLoader(this).writeLog(comment,
								header,
								ammoSpinner.getSelectedItem().toString(),
								fuzeSpinner.getSelectedItem().toString(),
								laterRows);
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
				// The icon stays hidden after a save.
				fireWriteImage.setVisibility(View.INVISIBLE);
				// The toast is shown before the log is written, unlike the save buttons above,
				// which write first.
				new MessageToast(context, (ViewGroup) findViewById(R.id.ImgToast),
						getResources().getString(R.string.DataSaved), 2).show();
				String header = context.getResources().getString(R.string.Number);
				if (!(trgNumberInput.getText().toString().isEmpty()))
					header = header + trgNumberInput.getText().toString() + "  ";
				else
					header = header + "-  ";
				header = header + fpListSpinner.getSelectedItem().toString();

				// The log uses the status label text as its comment and correctionsText as its last
				// argument, where the save buttons above pass laterRows.
				new LogsLoader(this).writeLog(statusLabel.getText().toString(),
						header,
						ammoSpinner.getSelectedItem().toString(),
						fuzeSpinner.getSelectedItem().toString(),
						correctionsText);
				break;
			case R.id.img_ShowPopr:
				showCorrectionDialog();
				break;
			case R.id.Pr3_FromFireDir:
				// When the checkbox is unchecked, the sign and direction spinners get the LineNS
				// and LineWE arrays; when it is checked, they get Otkl_dal and NZR_dir. The two
				// tests exclude each other, so exactly one pair is installed.
				if (!fromFireDirCheck.isChecked()) {
					ArrayAdapter<CharSequence> SignAdapter = ArrayAdapter.createFromResource(
							this, R.array.LineNS, android.R.layout.simple_spinner_item);
					SignAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					corrSignSpinner.setAdapter(SignAdapter);
					ArrayAdapter<CharSequence> SignAdapter2 = ArrayAdapter.createFromResource(
							this, R.array.LineWE, android.R.layout.simple_spinner_item);
					SignAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					corrDirectionSpinner.setAdapter(SignAdapter2);
				}
				if (fromFireDirCheck.isChecked()) {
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
				// Checking the box shows the target only when mapTargetLats has a first element;
				// mapTargetLngs must then also have at least one element. Unchecking always hides the
				// icon and the atlas target.
				if (onDistCheck.isChecked()) {
					if (mapTargetLats != null) {
						if (!(mapTargetLats.isEmpty())) {
							trgLocImage.setVisibility(View.VISIBLE);
							if (mapTargetLats != null) {
								// A zero coordinate in either list is treated as "no target", so
								// the icon becomes visible but showTarget is skipped.
								if ((!(mapTargetLats.isEmpty()))
										&& (mapTargetLats.get(0) != 0)
										&& (mapTargetLngs.get(0) != 0)) {
									offlineAtlas.showTarget(mapTargetLats.get(0),
											mapTargetLngs.get(0), correctionPage);
								}
							}
						}
					}
				} else {
					trgLocImage.setVisibility(View.INVISIBLE);
					offlineAtlas.hideTarget();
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
		openTime = System.currentTimeMillis();

		readScreenSize();
		// Only a positive extra is used: 17 gives the title suffix " (17)", while a missing extra
		// (-1) or 0 leaves the title plain.
		int addedFireExtra = getIntent().getIntExtra("AddedFire", -1);
		if (addedFireExtra > 0) {
			addedFire = String.format("%d", addedFireExtra);
		} else {
			addedFire = "";
		}
		if (!(addedFire.isEmpty())) {
			setTitle(getString(R.string.lab_trg5) + " (" + addedFire + ")");
		}

		fpOtklv = "";
		fpTz = "";
		fpCanones = "";
		fpFront = "";
		fpHeight = "";
		fpY = "";
		fpZone = "";
		fpX = "";
		untouched = true;
		// Start-up flags; selectedIndex -1 means no item has been picked yet.
		isDirty = true;
		hasReference = false;
		selectedIndex = -1;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference must hold an integer string; the default "0" selects the default map
		// page.
		mapMode = Integer.parseInt(prefs.getString("MapsService", "0"));

		flipper = (ViewFlipper) findViewById(R.id.trg_fire_flipper);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Pages are added in a fixed order: 0 is the plan, 1 is the input form, 2 is the map page
		// for mapMode, and 3 is the rangefinder page added after the switch.
		flipper.addView(
				layoutInflater.inflate(R.layout.trg_fire_plan, null));
		flipper.addView(
				layoutInflater.inflate(R.layout.trg_fire, null));
		switch (mapMode) {
			case 3:
				flipper.addView(
						layoutInflater.inflate(R.layout.content_mapbox_2, null));
				//цели на карте
				atlasLabel = (TextView) findViewById(R.id.mapMB2_lab);
				fireLabel = (TextView) findViewById(R.id.mapMB2_lab);
				dal1Label = (TextView) findViewById(R.id.mapMB2_Dal1);
				dalMinLabel = (TextView) findViewById(R.id.mapMB2_DalMin);
				fireMap = new FireMapView();

				getSupportFragmentManager().beginTransaction().add(R.id.fr_MapBox2, fireMap).addToBackStack(null).commit();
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

		trgXInput = (EditXY) findViewById(R.id.fire_trg_X);

		trgZoneInput = (EditText) findViewById(R.id.fire_trg_NZ);
		trgYInput = (EditXY) findViewById(R.id.fire_trg_Y);

		trgHeightInput = (EditText) findViewById(R.id.fire_trg_H);
		trgNumberInput = (EditText) findViewById(R.id.fire_trg_N);
		trgFInput = (EditText) findViewById(R.id.fire_trg_F);
		trgGInput = (EditText) findViewById(R.id.fire_trg_G);
		knpButton = (Button) findViewById(R.id.fire_trg_pgz);


		trgXInput.setNextField(7, trgZoneInput);
		trgZoneInput.addTextChangedListener(new AutoAdvanceWatcher(trgZoneInput, trgYInput, 2));
		trgYInput.setNextField(6, trgHeightInput);

		calculateButton = (Button) findViewById(R.id.fire_trg_BtCalculate);

		shockCheck = (CheckBox) findViewById(R.id.isShock);


		// Order matters: later steps read the list fields (smsItems.add, the pointNumbers lookup and
		// the CorrectionListAdapter arguments), and none of them is assigned in onCreate itself.
		initLists();
		initCorrLists();
		initSpinners();

		trgSpinner = (Spinner) findViewById(R.id.fire_trg_Selectpoint);
		knpSpinner = (Spinner) findViewById(R.id.fire_trg_SelectKNP);
		fpListSpinner = (Spinner) findViewById(R.id.fire_fp);
		// The cast works because context is this activity, which implements
		// OnItemSelectedListener.
		fpListSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) context);

		// Each of the four controls gets half the width left after 18 px of margins; a 1080 px
		// screen gives (1080 - 18) / 2 = 531.
		trgSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
		knpButton.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
		fpListSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
		knpSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
		loadFromPrefs(trgSpinner, knpSpinner);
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
				this, resultLines, corr1List, angleLines, corrSumList, itemCount);
		corrAdapter.highlight = true;

		correctionPage = -1;
		changePage(1);
		flipper.setDisplayedChild(1);
		shockCheck.setVisibility(View.INVISIBLE);

		// Each spinner gets a third of 97% of the width; 1080 px gives 1047 / 3 = 349.
		ammoSpinner.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;
		fuzeSpinner.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;
		chargeSpinner.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;

		ArrayAdapter<CharSequence> hemiAdapter =
				ArrayAdapter.createFromResource(this, R.array.HemiS,
						android.R.layout.simple_spinner_item);
		hemiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		trgHemiSpinner = (Spinner) findViewById(R.id.fire_trg_hemi2);
		trgHemiSpinner.setAdapter(hemiAdapter);
		trgHemiSpinner.setSelection(0);

		// The hemisphere spinner appears only when sysKrd is 2 or more; otherwise GONE
		// removes it from the layout.
		if (sysKrd >= 2) {
			trgHemiSpinner.setVisibility(View.VISIBLE);
		} else {
			trgHemiSpinner.setVisibility(View.GONE);
		}

		corrImage = (ImageView) findViewById(R.id.img_ShowPopr);
		corrImage.setOnClickListener(this);
		// Square icons sized at 8% of the width (86 px on a 1080 px screen), both hidden at start.
		corrImage.getLayoutParams().width = (int) (screenWidth * 0.08);
		corrImage.getLayoutParams().height = (int) (screenWidth * 0.08);
		corrImage.setVisibility(View.INVISIBLE);

		fireWriteImage = (ImageView) findViewById(R.id.fire_trg_img_Write);
		fireWriteImage.setOnClickListener(this);
		fireWriteImage.getLayoutParams().width = (int) (screenWidth * 0.08);
		fireWriteImage.getLayoutParams().height = (int) (screenWidth * 0.08);
		fireWriteImage.setVisibility(View.INVISIBLE);

		calculateButton.getLayoutParams().width = (int) (screenWidth * 0.5);

		Configuration systemConfiguration = getResources().getSystem().getConfiguration();
		// Only the first two characters of the system locale are compared; russianLocale stays
		// false for any other language.
		if (systemConfiguration.locale.toString().substring(0, 2).equals("ru")) {
			russianLocale = true;
		}

		//вывод координат в ряд в панели ввода координат в зависимости от ширины
		boolean isExpand = screenWidth <= screenHeight;

		if (isExpand) {
			trgXInput.getLayoutParams().width = (int) (screenWidth * 0.3);
			trgYInput.getLayoutParams().width = (int) (screenWidth * 0.3);
			trgHeightInput.getLayoutParams().width = (int) (screenWidth * 0.15);
			if (!MainActivity.isLargeScreen)
				calculateButton.getLayoutParams().width = (int) (screenWidth * 0.45);
		} else {
			trgXInput.getLayoutParams().width = (int) (screenWidth * 0.2);
			trgYInput.getLayoutParams().width = (int) (screenWidth * 0.2);
			trgHeightInput.getLayoutParams().width = (int) (screenWidth * 0.1);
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
		amendSwitch.getLayoutParams().height = MainActivity.buttonHeight;
		// The listener is attached before setChecked(false); since the switch is already off, the
		// call changes nothing and the listener does not fire.
		amendSwitch.setOnCheckedChangeListener(this);
		amendSwitch.setChecked(false);
		manualPanel.setVisibility(View.GONE);

		prepDInput = (EditText) findViewById(R.id.fire_trg_PD);
		prepNInput = (EditText) findViewById(R.id.fire_trg_PN);
		if ((screenHeight > screenWidth) && (!(MainActivity.isLargeScreen)))
			amendSwitch.setTextSize(12);

		String trgName = getIntent().getStringExtra("TRG");
		// A matching target name selects position i + 1, so spinner position 0 is not taken by a
		// target code; if codes repeat, the last match wins, and clearCorrections runs once for
		// each match.
		if (pointNumbers != null)
			if ((!(pointNumbers.isEmpty())) && (trgName != null))
				for (int i = 0; i < pointNumbers.size(); i++)
					if (pointNumbers.get(i).equals(trgName)) {
						clearCorrections();
						trgSpinner.setSelection(i + 1);
					}

		// This path fills X, NZ and Y from extras and applies "HS" only when it is 0 or 1;
		// otherwise the stored fire data is loaded.
		if (getIntent().getBooleanExtra("NOT_PLAN_TRG", false)) {
			clearCorrections();
			trgSpinner.setSelection(0);
			trgXInput.setText(getIntent().getStringExtra("X"));
			trgZoneInput.setText(getIntent().getStringExtra("NZ"));
			trgYInput.setText(getIntent().getStringExtra("Y"));
			if ((getIntent().getIntExtra("HS", -1) >= 0) && (getIntent().getIntExtra("HS", -1) <= 1))
				trgHemiSpinner.setSelection(getIntent().getIntExtra("HS", -1));
		} else {
			loadFireTrgData();
		}


		applyTheme();

		initMapLists();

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
     * loadMeteo and the selection handlers rely on. onItemSelected branches on the spinner id,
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
    EditText siteAngleDegEdit;
    EditText siteAngleMilEdit;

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
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        Spinner spin = (Spinner) adapterView;
        if (spin.getId() == R.id.fire_trg_Selectpoint) {   // список целей
            // Position 0 is the empty choice: the inputs are cleared only if the fields exist and
            // more than 1200 ms have passed since openTime.
            if (i == 0) {
                long timeNow = System.currentTimeMillis();
                if (trgXInput != null && (timeNow - openTime) > 1200) {
                    clearInputFields();
                }
            } else {
                // Spinner position i maps to list index i-1; for example, with three stored
                // targets, position 3 reads index 2, the last target.
                trgXInput.setText(pointXs.get(i - 1));
                trgZoneInput.setText(pointZones.get(i - 1));
                trgYInput.setText(pointYs.get(i - 1));
                trgHeightInput.setText(pointHeights.get(i - 1));
                trgHemiSpinner.setSelection(pointHemis.get(i - 1));
                trgNumberInput.setText(pointNumbers.get(i - 1));
                trgFInput.setText(pointFs.get(i - 1));
                trgGInput.setText(pointGs.get(i - 1));
                selectedIndex = i;   //индекс в общем списке
                // Runs only after every field holds the chosen target's values, so collectInputs
                // and then refreshMapMarkers see the new point and not the previous one.
                collectInputs();
                refreshMapMarkers();
            }
            // The correction and hint images are hidden after any target change, because they no
            // longer match the current inputs.
            corrImage.setVisibility(View.INVISIBLE);
            fireWriteImage.setVisibility(View.INVISIBLE);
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
            corrImage.setVisibility(View.INVISIBLE);
            fireWriteImage.setVisibility(View.INVISIBLE);
            sendSpinner.setVisibility(View.GONE);
            // The projectile choice presets the other spinners. For i=1, 2 or 5 the charge is set
            // to 1; for i=4 the charge is set to 3 and calculation to 2; for i=6 the same is done
            // and the checkbox appears labelled IsShock.
            if (i == 1 || i == 2 || i == 5) {
                fuzeSpinner.setSelection(1);
            }
            if (i == 3) {
                fuzeSpinner.setSelection(2);
            }
            if (i == 4) {
                fuzeSpinner.setSelection(3);
                vsSpinner.setSelection(2);
            }
            if (i == 6) {
                fuzeSpinner.setSelection(3);
                vsSpinner.setSelection(2);
                shockCheck.setVisibility(View.VISIBLE);
                shockCheck.setText(getResources().getString(R.string.IsShock));
            } else {
                shockCheck.setVisibility(View.INVISIBLE);
            }
            // For i=3 this block runs after the else above has hidden the checkbox, so the
            // checkbox ends up visible with the old label and charge 2.
            if (i == 3) {
                fuzeSpinner.setSelection(2);
                shockCheck.setText(getResources().getString(R.string.old));
                shockCheck.setVisibility(View.VISIBLE);
            }

        } else if (spin.getId() == R.id.fire_fp) {// выбор ОП
            fireWriteImage.setVisibility(View.INVISIBLE);
            corrImage.setVisibility(View.INVISIBLE);

            // Index i is used directly with no offset, because the firing-position lists are
            // filled without a placeholder. The state fields receive values whose names follow
            // from the keys they came from; for example, fpX gets the FP_X value.
            fpX = fpXList.get(i);
            fpZone = fpZoneList.get(i);
            fpY = fpYList.get(i);
            fpHeight = fpHeightList.get(i);
            fpFront = fpFrontList.get(i);
            fpCanones = fpGunsList.get(i);
            fpHemi = fpHemiList.get(i);
            fpName = fpNameList.get(i);
            fpOtklv = fpDvList.get(i);
            fpTz = fpTzList.get(i);
            // An empty or blank FP_ON entry gives -1; otherwise the trimmed text is parsed, so
            // "12" gives 12. The entry must be empty or an integer.
            fpOn = fpOnList.get(i).trim().length() > 0 ? Integer.parseInt(
                    fpOnList.get(i).trim()) : -1;
            artMode = fpArtList.get(i);
            fpOtn = fpOtnList.get(i);
            fpLat = fpLatList.get(i);
            fpLng = fpLngList.get(i);

            long timeNow = System.currentTimeMillis();
            // Corrections are reset only if more than 1000 ms have passed since openTime, so
            // a selection reported soon after that stamp keeps the current corrections.
            if ((timeNow - openTime) > 1000) {
                clearCorrections();
                // Amendments are cleared and the switch turned off before the calculation, so the new
                // position is computed without the previous position's amendments.
                prepDInput.setText("");
                prepNInput.setText("");
                amendSwitch.setChecked(false);
            }

            sendMapParams();
        } else if (spin.getId() == R.id.Sel_Vzr | spin.getId() == R.id.Sel_Zar) {
            corrImage.setVisibility(View.INVISIBLE);
            fireWriteImage.setVisibility(View.INVISIBLE);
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
        // Tab 0 asks for confirmation unless untouched is set; any other tab, or tab 0 while
        // untouched is true, switches directly.
        if (tab.getPosition() == 0 && !untouched) {
            confirmClearTaskData();
        } else {
            changePage(tab.getPosition());
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Same rule as on reselection, so a first selection and a repeated tap on tab 0 behave
        // alike.
        if (tab.getPosition() == 0 && !untouched) {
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
                    touchDownX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_UP: {  // Отпускание пальца
                    // A release left of the start shows the next page, and a release right of it
                    // shows the previous page; if the X is equal, the page does not change.
                    if (touchDownX > event.getX()) {// палец ушел влево
                        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
                        flipper.showNext();
                    } else {
                        if (touchDownX < event.getX()) {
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
        // Reached even after an exception, so every touch clears untouched; returning true
        // consumes the event.
        untouched = false;
        return true;
    }

    /**
     * Чтение информации по батареям из настроек.
     */
    void loadMeteo() {
        // Each call replaces the three lists with fresh ones, so data from earlier calls is
        // dropped.
        meteoTemps = new ArrayList<String>();
        meteoWindDirs = new ArrayList<String>();
        meteoWindSpeeds = new ArrayList<String>();

        meteoTemps.clear();
        meteoWindDirs.clear();
        meteoWindSpeeds.clear();

        // Always 19 slots, TT0..TT18, YY0..YY18 and SS0..SS18; missing keys become empty strings,
        // so every index exists even when nothing was stored.
        for (int i = 0; i < 19; i++) {
            meteoTemps.add(i, prefs.getString(String.format("TT%d", i), ""));
            meteoWindDirs.add(i, prefs.getString(String.format("YY%d", i), ""));
            meteoWindSpeeds.add(i, prefs.getString(String.format("SS%d", i), ""));
        }

        // Reads prefs, which is created in loadFromPrefs, so this method must run after that
        // assignment.
        msrTtt = prefs.getString("MSR_TTT", "");
        msrPpp = prefs.getString("MSR_PPP", "");

        // Missing coordinates default to 0.
        fpLat = prefs.getFloat("Lat_FP", 0);
        fpLng = prefs.getFloat("Lng_FP", 0);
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
        siteAngleDegEdit = new EditText(this);
        // 4098 combines the number class (2) with the signed flag (4096), so unlike the other
        // fields a minus sign can be typed here.
        siteAngleDegEdit.setInputType(4098); // signed
        siteAngleDegEdit.setFilters(new InputFilter[]{new LengthFilter(2)});
        siteAngleDegEdit.setBackgroundColor(Color.rgb(245, 255, 255));
        siteAngleDegEdit.setWidth(size2); // пропорционально
        siteAngleDegEdit.setGravity(Gravity.CENTER);

        // вводной градус тысячи
        siteAngleMilEdit = new EditText(this);
        siteAngleMilEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        siteAngleMilEdit.setFilters(new InputFilter[]{new LengthFilter(2)});
        siteAngleMilEdit.setBackgroundColor(Color.rgb(245, 255, 255));
        siteAngleMilEdit.setWidth(size2); // пропорционально
        siteAngleMilEdit.setGravity(Gravity.CENTER);

        ll2.addView(text22);
        ll2.addView(siteAngleDegEdit);
        ll2.addView(text21);
        ll2.addView(siteAngleMilEdit);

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
        azimuthMilEdit.addTextChangedListener(new AutoAdvanceWatcher(azimuthMilEdit, siteAngleDegEdit));
        siteAngleDegEdit.addTextChangedListener(new AutoAdvanceWatcher(siteAngleDegEdit, siteAngleMilEdit));
        siteAngleMilEdit.addTextChangedListener(new AutoAdvanceWatcher(siteAngleMilEdit, distanceEdit));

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
                        if (validateInputs(distanceEdit, azimuthDegEdit, azimuthMilEdit, siteAngleDegEdit, siteAngleMilEdit)) {
                            dialog.dismiss();
                        }
                    }
                }
        );
    }

    //===================================================================
    // заполнение переменных из настроек
    //===================================================================
    void loadFromPrefs(Spinner pointChoice, Spinner knpChoice) {
        String txt;

        //чтение из настроек информации по системе координат или БДУ
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        sysKrd = prefs.getInt("SysKrd", 1);
        txt = getResources().getString(R.string.SK42_short);
        // Only sysKrd 2 selects the UTM label; any other value keeps SK42.
        if (sysKrd == 2) txt = getResources().getString(R.string.UTM);

        prefBdu = prefs.getInt(getResources().getString(R.string.PrefBDU), 1);
        // PrefBDU 1, which is also the default, gives 60 divisions and the 6000 label; any other
        // value gives 64 and the 6400 label.
        if (prefBdu == 1) {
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
            pointNames.add(getString(R.string.lab_trg2));  //начальное значение
            // The stored count decides how many N%d, X%d, Y%d and other indexed keys are read;
            // missing keys give empty strings, 0 or 0f.
            int pointCount = prefs.getInt(getResources().getString(R.string.Points), 0);

            for (int i = 0; i < pointCount; i++) {
                pointNumbers.add(prefs.getString(String.format("N%d", i), ""));
                // The spinner label is the code and the name joined by a space, while pointNumbers
                // keeps only the code.
                txt = prefs.getString(String.format("N%d", i), "") + " ";
                txt += prefs.getString(String.format("Name%d", i), "");
                pointNames.add(txt);

                pointXs.add(prefs.getString(String.format("X%d", i), ""));
                pointZones.add(prefs.getString(String.format("Z%d", i), ""));

                pointYs.add(prefs.getString(String.format("Y%d", i), ""));
                pointHeights.add(prefs.getString(String.format("H%d", i), ""));
                pointFs.add(prefs.getString(String.format("F%d", i), ""));
                pointGs.add(prefs.getString(String.format("G%d", i), ""));
                pointHemis.add(prefs.getInt(String.format("Hemi%d", i), 0));
                pointImages.add(prefs.getInt(String.format("Img%d", i), 0));

                pointLats.add(prefs.getFloat(String.format("Lat%d", i), 0f));
                pointLngs.add(prefs.getFloat(String.format("Lng%d", i), 0f));
            }


            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, pointNames);
            pointChoice.setAdapter(adapter);
            pointChoice.setOnItemSelectedListener(this);
            // With no stored targets only the placeholder remains, so the spinner is disabled.
            if (pointNames.size() == 1) pointChoice.setEnabled(false);//если только начальное значение - то отключаем

            //загрузили сохраненное ОП
            fpOn = -1;
            txt = prefs.getString("FP_ON", "");
            if (txt.length() > 0) {
                fpOn = Integer.parseInt(txt); //загрузка сохраненного
            }
            artMode = prefs.getInt("FP_Art", 0);
            fpOtn = prefs.getInt("FP_OTN", -1);

            // список КНП

            knpList.add(getString(R.string.OCP)); //ОЦП
            // KNP records come from the Keep_KNP count and the KNP_*%d keys, placed after the OCP
            // entry.
            int knpCount = prefs.getInt("Keep_KNP", 0);
            for (int i = 0; i < knpCount; i++) {
                txt = prefs.getString(String.format("KNP_NAME%d", i), "");
                knpList.add(txt);
                knpXs.add(prefs.getString(String.format("KNP_X%d", i), ""));
                knpZones.add(prefs.getString(String.format("KNP_Z%d", i), ""));
                knpYs.add(prefs.getString(String.format("KNP_Y%d", i), ""));
                knpHeights.add(prefs.getString(String.format("KNP_H%d", i), ""));
                knpHemis.add(prefs.getInt(String.format("KNP_Hemi%d", i), 0));
            }
            // делаем КНП-с
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, knpList);
            knpChoice.setAdapter(adapter2);
            knpChoice.setOnItemSelectedListener(this);
            // With only OCP present there is nothing to choose, so the spinner is disabled.
            if (knpList.size() == 1) knpChoice.setEnabled(false);//если только ОЦП - то отключаем
            //данные сохраненной ОП - если занесены
            txt = prefs.getString("FP_X", "");
            // The saved current-position fields are loaded only when FP_X is non-empty; otherwise
            // they keep their previous values. The FP_TZ and FP_OTKLV reads below are outside this
            // check and always run.
            if (txt.length() > 0) {
                fpX = prefs.getString("FP_X", "");
                fpZone = prefs.getString("FP_NZ", "");
                fpY = prefs.getString("FP_Y", "");
                fpHeight = prefs.getString("FP_H", "");
                fpFront = prefs.getString("FP_F", "");
                fpCanones = prefs.getString("FP_CANONES", "");
                fpHemi = prefs.getInt("FP_Hemi", 0);
                fpName = prefs.getString("FP_NAME", "");
                txt = prefs.getString("FP_DOV", "");
                if (txt.trim().length() > 0) {

                }
            }
            fpTz = prefs.getString("FP_TZ", "");
            fpOtklv = prefs.getString("FP_OTKLV", "");

            loadMeteo();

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
                fpNameList.add(prefs.getString(String.format("FP_Name%d", i), ""));
                fpXList.add(prefs.getString(String.format("FP_X%d", i), ""));
                fpZoneList.add(prefs.getString(String.format("FP_Z%d", i), ""));
                fpYList.add(prefs.getString(String.format("FP_Y%d", i), ""));
                fpHemiList.add(prefs.getInt(String.format("FP_Hemi%d", i), 0));
                fpHeightList.add(prefs.getString(String.format("FP_H%d", i), ""));
                fpFrontList.add(prefs.getString(String.format("FP_F%d", i), ""));
                fpOnList.add(prefs.getString(String.format("FP_ON%d", i), "")); //ON
                fpGunsList.add(prefs.getString(String.format("FP_Guns%d", i), ""));
                fpTzList.add(prefs.getString(String.format("FP_TZ%d", i), ""));
                fpDvList.add(prefs.getString(String.format("FP_dV%d", i), ""));
                fpDovs.add(prefs.getString(String.format("FP_Dov%d", i), ""));
                fpLatList.add(prefs.getFloat(String.format("FP_Lat%d", i), 0f));
                fpLngList.add(prefs.getFloat(String.format("FP_Lng%d", i), 0f));
                fpOtnList.add(prefs.getInt(String.format("FP_OTN%d", i), -1));
                fpArtList.add(prefs.getInt(String.format("FP_Art%d", i), 0));
            }

            // The firing-position spinner shows the FP_Name%d values held in fpNameList, so its
            // position equals the index into all the parallel firing lists.
            ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, fpNameList);
            fpListSpinner.setAdapter(adapter3);
        } catch (Exception e) {
            Toast.makeText(this, "Err. BadData - ClearCash  " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

}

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
package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;

import firemap.FireMapView;
import googlemap.GoogleMapHelper;
import java.util.ArrayList;
import offlinemap.OfflineAtlas;

import org.osmdroid.views.MapView;

import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.note_2b16.R;

/**
 * The activity is its own touch, spinner-selection, action-bar tab, click and checked-change
 * listener, so views can be wired straight to it; layoutButtons, for one, registers it on each
 * page's corrImage.
 */
public class MainTrgFire extends FragmentActivity
        implements View.OnTouchListener, AdapterView.OnItemSelectedListener,
        ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    Context context;
    LayoutInflater layoutInflater;
    FireMapView fireCalculator;
    public GoogleMapHelper mapFragmentHelper;
    OfflineAtlas coursePresenter;
    DrawPlacePoints placePointsView;
    ViewFlipper flipper;
    TextView dal1Label;
    TextView dalMinLabel;
    TextView fireLabel;
    public TextView atlasLabel;
    ImageView corrImage;
    EditText angleInput;
    EditText altitudeInput;
    EditText ammoInput;
    EditText amendFirstInput;
    EditText amendSecondInput;
    public EditText altOverride;
    /**
     * layoutButtons resizes these fields on pages 1 and 2, so they must be bound before it runs.
     */
    public EditText altCoordFirst,  altCoordThird,  altCoordFourth;

    Spinner knpSpinner, correctionSpinner, firstSpinner, point2Spinner, leftDirectionSpinner, fourthSpinner, gunSpinner;
    public Spinner corrDirectionSpinner;
    Switch amendSwitch;
    Button calculateButton1, calculateButton2, calculateButton3, calculateButton4;
    Button cancelButton1, cancelButton2, cancelButton3, cancelButton4;
    int selectedIndex, corrCount;
    /**
     * Read from the "MapService" preference. loadPreferences treats 3 as the FireMapView, 4 as the
     * offline atlas and any other value as Google Maps.
     */
    int fireMode;
    boolean calcEnabled, busy, isDirty;
    /**
     * azimuthDivisions scales the angle circle: a full turn is azimuthDivisions*100 units, half a
     * turn *50 and a quarter *25, as used by the offset, label and sum methods.
     */
    public int mapGrid, azimuthDivisions;
    /**
     * When chargeFactor is 1, the FireMapView applies the saved dX/dY offset held in calcParam1
     * and calcParam2; chargeFactor is also passed to the offline atlas info view.
     */
    public int chargeFactor, calcParam1, calcParam2;
    /**
     * Filled by readScreenSize. breakpointWidth holds the display height, so layoutButtons uses
     * its landscape layout whenever width exceeds height.
     */
    public int screenWidth, breakpointWidth;
    public int mapPreference;
    public int firePhase;
    public int currentStep;
    public boolean showTrgNum;
    public boolean showTrgSize;
    public float centerLat, centerLng;
    Button pageButton;
    public final int gridStepA;
    public final int fireMode2;
    public final int displayMode;

    ArrayList<String> fireDeltaList, fireAzimuthList;
    ArrayList<String> fireRangeList, fireTimeList;
    ArrayList<String> fireChargeList, fireNoteList;
    ArrayList<String> fireDistList, fireSpreadList;
    ArrayList<String> fireHeightList, fireSlopeList;
    public ArrayList<String> fpDovs;
    ArrayList<Float> fireElevationList, fireWeightList;
    ArrayList<Integer> fireCodeList, fpArtList, fpOtnList;
    ArrayList<String> knpNames, knpNames2, pointCodes2, pointNames, pointFs, pointGs, pointHeights;
    ArrayList<String> pointCodes, elevationList, knpList;
    ArrayList<String> knpXs, knpHeights, correctionList2;
    ArrayList<String> corrLabels, corrNames, corrNotes, corrIds;
    ArrayList<String> corrTargets, corrUnits, corrTypes, corrPaths, resultLines, corr1List,
            angleLines, corrDistances;
    /**
     * bearingValues and azList hold the readings that sumAngles combines. Index 0 is the reference
     * that each later entry is measured against.
     */
    ArrayList<Integer> bearingValues, azList, indexList, pointHemis, idList;

    ArrayList<Float> latValues, angleList;
    ArrayList<String> flXs, flYs;
    EditXY knpXySpinner;

    /**
     * modeLabels, labelValues, secondaryValues, shotLabels, distanceValues, angleValues and
     * shotUnits, together with floatListA/B and directionValues/idValues, are parallel per-target
     * lists handed to the FireMapView. Index 0 of each must exist whenever modeLabels is
     * non-empty.
     */
    public ArrayList<String> modeLabels, labelValues, secondaryValues;
    public ArrayList<String> angleValues, distanceValues, shotLabels;
    public ArrayList<String> shotUnits;
    /**
     * floatListC and floatListD carry the front line's latitudes and longitudes. They are restored
     * from the FL_Lat/FL_Lng preferences and shared with whichever map back end is active.
     */
    public ArrayList<Float> floatListA, floatListB, floatListC, floatListD;
    public ArrayList<Integer> directionValues, idValues;
    /**
     * Passed to the Google map helper. The "Atlas" preference read for the offline atlas goes into
     * a local of the same name and leaves this field unchanged.
     */
    public String atlasFolder;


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
        fireMode = prefs.getInt("MapService", 0);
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
                fireCalculator.redraw();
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

                // Position 0 of the KNP spinner is skipped, so selectKnp only gets a choice past
                // the first entry.
                if (knpSpinner != null) {
                    if (knpSpinner.getSelectedItemPosition() > 0) {
                        coursePresenter.selectKnp(knpSpinner.getSelectedItem().toString());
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
                            coursePresenter.refresh();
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
                    mapFragmentHelper.configure(atlasFolder, firePhase, 30, 8624, 7218, centerLat, centerLng);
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
        pointNames = new ArrayList<>();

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
     * Clearing happens only after confirmation. resetCorrections runs first, then both amendment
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
                resetCorrections();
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

                corrImage = (ImageView) findViewById(R.id.Pr1_img_Write);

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

                corrImage = (ImageView) findViewById(R.id.Pr2_img_Write);
                break;
            case 3:
                cancelButton3 = (Button) findViewById(R.id.Corr3Cancel);
                calculateButton3 = (Button) findViewById(R.id.Pr3_CalculatCorr);

                cancelButton3.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                calculateButton3.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                corrImage = (ImageView) findViewById(R.id.Pr3_img_Write);
                break;
            case 4:
                cancelButton4 = (Button) findViewById(R.id.Corr4Cancel);
                calculateButton4 = (Button) findViewById(R.id.Pr4_CalculatCorr);

                cancelButton4.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                calculateButton4.getLayoutParams().width = (int) (screenWidth * 0.92) / 2;
                corrImage = (ImageView) findViewById(R.id.Pr4_img_Write);
                break;
        }

        // The write image's right margin is 7.5 percent of the width in landscape. In portrait,
        // large screens get 5 percent and others 7.5 percent, except on page 2, where small
        // screens get no margin and large screens keep 5 percent.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) corrImage.getLayoutParams();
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
        corrImage.setLayoutParams(params);
        corrImage.setOnClickListener(this);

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
     * bearingValues[i] for every later entry, with no wrapping. For listId 1 it adds angleDelta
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
                total += angleDelta(azList.get(0), azList.get(i), azimuthDivisions);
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

}

/*
 * Builds and drives the input pages of a fire-calculation screen: it wires page-specific fields
 * and spinners, colours the form, reads the entered point and converts it to latitude/longitude,
 * and forwards map and KNP choices to one of three map back ends. The integer fireMode picks the
 * back end everywhere: 4 goes to coursePresenter, 3 to fireCalculator, any other value to
 * mapFragmentHelper. chargeFactor picks the coordinate format, both for showing the hemisphere
 * spinners and for the conversion in collectInputs. The shared lists (modeLabels, floatListA and
 * the like) are refilled by collectInputs and hold one entry each afterwards.
 */
package caltaro.anote;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.j_2;

import atlas.FireMapView;
import java.util.ArrayList;

import course.CoursePresenter;

import geo.convert.AutoAdvanceWatcher;
import geo.convert.GaussKrugerInverse;
import geo.convert.Sk42ToWgs;

import googlemap.MapFragmentHelper;

import torsatro.TorsaTro;

import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.common.CorrectionListAdapter;
import trbw.common.ViewUtils;
import trbw.note_2b16.R;

/**
 * One activity acts as its own listener for touches, spinner selections, action-bar tabs, clicks
 * and checkbox changes, so handlers set up in setupPage (such as the checkbox on page 3) call back
 * into this object.
 */
public class MainTrgFire extends FragmentActivity

        implements

        View.OnTouchListener,

        AdapterView.OnItemSelectedListener,

        ActionBar.TabListener,

        View.OnClickListener,

        CompoundButton.OnCheckedChangeListener  {

    /**
     * Point field read as the first coordinate in collectInputs; an empty field counts as 0 there.
     */
    EditXY pointXField;
    /**
     * Selects the map back end: 4 uses coursePresenter, 3 uses fireCalculator, any other value
     * uses mapFragmentHelper (only when j_2.g returns ConnectionResult.SUCCESS).
     */
    int fireMode;
    EditText distanceInput;
    EditXY angleInput;
    /**
     * Map centre latitude passed unchanged to setMapParams in startCalculation, together with
     * centerLng.
     */
    public float centerLat;
    EditText altitudeInput;
    public float centerLng;
    Spinner zoneHemiSpinner;
    public int screenWidth;
    EditText heightText;
    EditText fInput;
    EditText bearingText;
    Button pageButton;
    TextView statusLabel;
    ListView correctionList;
    TextView extraLabel;
    DrawPlacePoints placePointsView;
    CoursePresenter coursePresenter;
    Spinner knpSpinner;
    public EditText altCoordFirst;
    public EditText altCoordSecond;
    public EditText altCoordThird;
    public EditText altCoordFourth;
    public Spinner altCoordSpinner;
    Spinner firstSpinner;
    Spinner point2Spinner;
    Spinner leftDirectionSpinner;
    Spinner fourthSpinner;
    EditText leftBduInput;
    EditText fireDistanceInput;
    EditText rightBduInput;
    EditText rightMduInput;
    Spinner correctionSpinner;
    public Spinner corrSignSpinner;
    ArrayList<Float> floatValues;
    public Spinner corrDirectionSpinner;
    public EditText corrValueEditor;
    public EditText altOverride;
    ImageView imageView;
    CheckBox disturbanceCheck;
    /**
     * Theme selector read by applyTheme: 0 gives tinted backgrounds with blue text, 1 gives
     * transparent panels with black text; it is also copied into placePointsView.mode.
     */
    int drawMode;
    Spinner nzrDirSpinner;
    Spinner directionSpinner;
    /**
     * Coordinate format code: 1 sets the northern flag for the Gauss-Kruger path, 2 uses the
     * TorsaTro path, and values of 2 or more show the hemisphere spinners on pages 1 and 2.
     */
    public int chargeFactor;
    EditText correctionText;
    EditText ammoInput;
    /**
     * Passed as the second argument of setMapParams for both the fireCalculator and
     * mapFragmentHelper back ends.
     */
    public int firePhase;
    EditText deltaMinutesText;
    public int selectionIndex;
    Context context;
    ImageView emptyHintView;
    ScrollView scrollView;
    LinearLayout topLayout;
    EditText amendFirstInput;
    Spinner gunSpinner;
    EditText amendSecondInput;
    SharedPreferences prefs;
    /**
     * pointNames, latValues, angleList and indexList are indexed by gun spinner position minus
     * one, because position 0 of that spinner means a manually entered point.
     */
    ArrayList<String> pointNames;
    ArrayList<Float> latValues;
    ArrayList<Float> angleList;
    /**
     * Backs both point spinners on page 2 through a single shared adapter.
     */
    ArrayList<String> knpList;
    ArrayList<Integer> indexList;
    public String atlasFolder;
    /**
     * One adapter shared by the correction list of whichever page was set up last, so every page
     * shows the same correction entries.
     */
    CorrectionListAdapter corrAdapter;
    ArrayList<String> resultLines;
    /**
     * calcParam1 and calcParam2 are the last two arguments of every GaussKrugerInverse built in
     * collectInputs.
     */
    public int calcParam1;
    public int calcParam2;
    FireMapView fireCalculator;
    public MapFragmentHelper mapFragmentHelper;
    /**
     * Each list from here to idValues is filled by collectInputs with one value per call; idValues
     * is appended to rather than cleared.
     */
    public ArrayList<String> modeLabels;
    public ArrayList<String> labelValues;
    public ArrayList<String> shotLabels;
    public ArrayList<String> distanceValues;
    public ArrayList<String> angleValues;
    public ArrayList<String> altitudeValues;
    public ArrayList<String> secondaryValues;
    public ArrayList<String> shotUnits;
    public ArrayList<Float> floatListA;
    public ArrayList<Float> floatListB;
    public ArrayList<Integer> directionValues;
    public ArrayList<Integer> idValues;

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
                altCoordFirst.addTextChangedListener(new ViewUtils.FieldWatcher(altCoordFirst, altCoordSecond, 7));
                altCoordSecond.addTextChangedListener(new ViewUtils.FieldWatcher(altCoordSecond, altCoordThird, 2));
                altCoordThird.addTextChangedListener(new ViewUtils.FieldWatcher(altCoordThird, altCoordFourth, 6));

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

                correctionSpinner = (Spinner) findViewById(R.id.Pr2_hemi);

                correctionSpinner.setAdapter(spAdapter1);

                correctionSpinner.setSelection(0);
                // Same rule as page 1: hemisphere choice only for chargeFactor 2 or more.
                if (chargeFactor >= 2){
                    correctionSpinner.setVisibility(View.VISIBLE);}
                else{
                    correctionSpinner.setVisibility(View.GONE);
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

        placePointsView.mode = drawMode;

        // invalidate makes the view redraw with the mode just set.
        placePointsView.invalidate();
    }

    /**
     * Sends map parameters to the back end picked by fireMode and asks it to redraw. Each branch
     * does nothing when its back end is null. The default branch also does nothing unless j_2.g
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
                if (j_2.g(this) == ConnectionResult.SUCCESS) {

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

                    if (j_2.g(this) == ConnectionResult.SUCCESS) {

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

        // Stores the hemisphere spinner's position, not its text.
        directionValues.add(zoneHemiSpinner.getSelectedItemPosition());

        floatListA.clear(); floatListB.clear();

        if (gunSpinner.getSelectedItemPosition() == 0) {

            float calcLat = 0.0F;
            float calcLng = 0.0F;
            // Branch choice by example: chargeFactor 0 or 1 with a non-empty distance field uses
            // Gauss-Kruger. chargeFactor 2 with a non-empty distance uses TorsaTro.c. An empty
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

                    float[] wgs_tmp = TorsaTro.c(easting, northing, heightVal, zoneHemiSpinner.getSelectedItemPosition());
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
}

/*
 * Builds the screen for computing fire on a target. Stored targets, observation posts (KNP),
 * firing positions and measurement slots are read from SharedPreferences into parallel lists, and
 * those lists feed the spinners. loadFromPrefs must run first: it creates prefs, which
 * loadMeasurements and the selection handlers rely on. onItemSelected branches on the spinner id,
 * copies the chosen record into input fields or state fields, then starts a calculation. Swipes
 * flip pages of a ViewFlipper, and a measurement dialog collects a direction, an angle and a
 * distance, then keeps itself open until validateInputs accepts them.
 */
package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;

import geo.convert.AutoAdvanceWatcher;
import geo.GeoConverter;

import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.note_2b16.R;

/**
 * The activity registers itself as the listener for its own spinners, touches, tabs, clicks and
 * checkboxes, so one onItemSelected serves every spinner and tells them apart by view id.
 */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    EditXY pointXField;
    EditText distanceInput;
    /**
     * Holds the FP_Hemi integer of the current firing position, taken from saved prefs or from
     * fireCodeList on selection.
     */
    public int bearing;
    EditXY angleInput;
    public float centerLat;
    EditText altitudeInput;
    public float centerLng;
    Spinner correctionSpinner;
    EditText heightText;
    EditText fInput;
    Button knpButton;
    EditText bearingText;
    TextView coordSystemLabel;
    String fpName;
    TextView infoText;
    String chargeLabel;
    DrawPlacePoints placePointsView;
    String fpTz;
    Spinner knpSpinner;
    String fpOtklv;
    /**
     * Millisecond timestamp that onItemSelected compares with the current time, so that clearing
     * fields (1200 ms) or resetting corrections (1000 ms) is skipped for selections reported
     * shortly after it.
     */
    long lastSelectTime;
    Spinner fpListSpinner;

    /**
     * Данные огневых позиций.
     */
    ArrayList<String> fireDeltaList;
    /**
     * These lists run in parallel, one entry per firing position at the same index, filled from
     * the FP_*%d keys in loadFromPrefs; the fire_fp branch reads all of them with one index, so
     * they must stay the same length and order.
     */
    ArrayList<String> fireAzimuthList;
    ArrayList<String> fireRangeList;
    ArrayList<String> fireTimeList;
    ArrayList<String> fireChargeList;
    ArrayList<Integer> fireCodeList;
    ArrayList<String> fireNoteList;
    ArrayList<String> fireDistList;
    ArrayList<String> fireSpreadList;
    ArrayList<String> fireHeightList;
    ArrayList<String> fireSlopeList;
    Spinner gunSpinner;
    public ArrayList<String> fpDovs;
    ArrayList<Float> fireElevationList;
    ArrayList<Float> fireWeightList;

    ViewFlipper flipper;
    public EditText altOverride;
    ImageView corrImage;
    /**
     * X coordinate of the last ACTION_DOWN, compared with the ACTION_UP X in onTouch to tell the
     * swipe direction.
     */
    float timeScale;
    CheckBox disturbanceCheck;
    ImageView hintImage2;
    int drawMode;
    int stateCode;
    public int chargeFactor;
    /**
     * 60 or 64 depending on the stored PrefBDU setting, and also passed to GeoConverter from the
     * measurement dialog.
     */
    public int azimuthDivisions;
    EditText distanceEdit;
    ArrayList<Integer> fpOtnList;
    public int firePhase;
    EditText azimuthDegEdit;
    ArrayList<Integer> fpArtList;
    EditText azimuthMilEdit;
    int corrType;
    /**
     * Spinner position of the chosen target, so it is one greater than the matching index in the
     * point lists.
     */
    int selectedIndex;
    EditText rangeDegEdit;
    /**
     * Cleared on every touch; while false, choosing or reselecting tab 0 asks for confirmation
     * instead of switching.
     */
    boolean calcEnabled;
    EditText rangeMilEdit;
    boolean isDirty;
    Spinner chargeSpinner;
    Context context;
    public String commentText;
    Spinner calcSpinner;
    public String fpCode;
    CheckBox shockCheck;
    public String chargeCode;
    Switch amendSwitch;
    LinearLayout topLayout;
    public String fpCodeD;
    LinearLayout bottomLayout;
    public String baseString;
    EditText amendFirstInput;
    Spinner corrSpinner;
    public String fpCanones;
    EditText amendSecondInput;
    public final int FORMULARY;
    SharedPreferences prefs;

    // точки целеуказания
    ArrayList<String> knpNames;
    /**
     * Parallel per-target lists: entry j belongs to knpNames entry j+1, because knpNames starts
     * with a placeholder.
     */
    ArrayList<String> pointCodes;
    ArrayList<String> pointXs;
    ArrayList<String> pointCodes2;
    ArrayList<String> pointYs;
    ArrayList<Integer> pointHemis;
    ArrayList<String> pointHeights;
    ArrayList<String> pointFs;
    ArrayList<String> pointGs;
    ArrayList<Float> latValues;
    ArrayList<Float> angleList;

    // список КНП
    ArrayList<String> knpList;
    /**
     * knpList starts with the OCP entry, so entry j of the other KNP lists belongs to knpList
     * entry j+1; indexList is filled alongside the target lists instead, from the Img%d keys.
     */
    ArrayList<Integer> indexList;
    ArrayList<String> knpXs2;
    ArrayList<String> correctionList2;
    ArrayList<String> elevationList;
    ArrayList<Integer> idList;
    ArrayList<String> knpHeights;

    public String atlasFolder;
    ArrayList<String> fpNames;
    ArrayList<String> chargeNames;
    ArrayList<String> fpCodes;
    ArrayList<String> flXs;
    ArrayList<String> flYs;
    int fpOtn;

    //======================================================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The settings are saved after the base teardown, so they are written each time the
        // activity is destroyed.
        savePrefs();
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
                pointXField.setText(pointXs.get(i - 1));
                distanceInput.setText(pointCodes2.get(i - 1));
                angleInput.setText(pointYs.get(i - 1));
                altitudeInput.setText(pointHeights.get(i - 1));
                correctionSpinner.setSelection(pointHemis.get(i - 1));
                heightText.setText(pointCodes.get(i - 1));
                fInput.setText(pointFs.get(i - 1));
                bearingText.setText(pointGs.get(i - 1));
                selectedIndex = i;   //индекс в общем списке
                // Runs only after every field holds the chosen target's values, so collectInputs
                // and then dispatchPending see the new point and not the previous one.
                collectInputs();
                dispatchPending();
            }
            // The correction and hint images are hidden after any target change, because they no
            // longer match the current inputs.
            corrImage.setVisibility(view2.INVISIBLE);
            hintImage2.setVisibility(view2.INVISIBLE);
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

            long timeNow = System.currentTimeMillis();
            // Corrections are reset only if more than 1000 ms have passed since lastSelectTime, so
            // a selection reported soon after that stamp keeps the current corrections.
            if ((timeNow - lastSelectTime) > 1000) {
                resetCorrections();
            }

            // Amendments are cleared and the switch turned off before the calculation, so the new
            // position is computed without the previous position's amendments.
            amendFirstInput.setText("");
            amendSecondInput.setText("");
            amendSwitch.setChecked(false);

            startCalculation();
        } else if (spin.getId() == R.id.Sel_Vzr | spin.getId() == R.id.Sel_Zar) {
            corrImage.setVisibility(view2.INVISIBLE);
            hintImage2.setVisibility(view2.INVISIBLE);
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
            selectTab(tab.getPosition());
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Same rule as on reselection, so a first selection and a repeated tap on tab 0 behave
        // alike.
        if (tab.getPosition() == 0 && !calcEnabled) {
            confirmClearTaskData();
        } else {
            selectTab(tab.getPosition());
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

                pointXs.add(prefs.getString(String.format("X%d", i), ""));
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
                knpXs2.add(prefs.getString(String.format("KNP_X%d", i), ""));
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
                atlasFolder = prefs.getString("FP_Name", "");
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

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
package caltaro.anote;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import mapview.FireMapView;
import trbw.common.CorrectionListAdapter;
import trbw.common.CorrectionRecord;
import trbw.common.EditXY;
import trbw.note_2b16.R;

/**
 * The public methods that take a single View match the signature Android uses for click handlers
 * wired from a layout.
 */
public class MainTrgFire extends FragmentActivity
        implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener,
        ActionBar.TabListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
    EditXY                pointXField;
    /**
     * The map's edit mode is switched only while this equals 3.
     */
    int                   fireMode;
    EditText              distanceInput;
    /**
     * Copied from fireCodeList at the selected firing-position index and passed on as
     * rasch.bearing.
     */
    public int            bearing;
    EditXY                angleInput;
    EditText              altitudeInput;
    ActionBar             actionBar;
    EditText              fInput;
    EditText              bearingText;
    TextView              statusLabel;
    TextView              coordSystemLabel;
    String                fpName;
    TextView              fireLabel;
    String                chargeLabel;
    String                fpTz;
    Spinner               knpSpinner;
    String                fpOtklv;
    public EditText       altCoordFirst;
    public EditText       altCoordSecond;
    Spinner               fpListSpinner;
    public EditText       altCoordThird;
    /**
     * Searched by name for the saved firing position. The same index then reads every other fire*
     * and fp* list, so those lists must be at least as long as this one.
     */
    ArrayList<String>     fireDeltaList;
    public EditText       altCoordFourth;
    public Spinner        altCoordSpinner;
    ArrayList<String>     fireRangeList;
    ArrayList<String>     fireTimeList;
    ArrayList<String>     fireChargeList;
    ArrayList<Integer>    fireCodeList;
    ArrayList<String>     fireNoteList;
    ArrayList<String>     fireSlopeList;
    ArrayList<String>     fireSpreadList;
    ArrayList<String>     fireHeightList;
    ArrayList<String>     fpOtklvList;
    Spinner               corrSpinner;
    ViewFlipper           flipper;
    public EditText       ammoInput;
    ImageView             corrImage;
    public int            coordType;
    /**
     * Azimuths are kept in the range 0 to azimuthDivisions*100; for example, 60 gives 0..5999.
     */
    public int            azimuthDivisions;
    EditText              extraInput;
    ArrayList<Integer>    fpArtList;
    ArrayList<Integer>    fpOtnList;
    public int            displayMode;
    int                   azKnp;
    int                   fpOtn;
    int                   baseOffset;
    boolean               isDirty;
    Spinner               ammoSpinner;
    boolean               isInitialized;
    Spinner               chargeSpinner;
    int                   azOtn;
    /**
     * Set to true only when loadFireTrgData restored at least one bearingValues entry. Both
     * calculate methods return at once while it is false, so their get(0) calls always have a
     * reference entry.
     */
    boolean               busy;
    Spinner               chargeSpinner2;
    int                   corrCount;
    public String         commentText;
    Spinner               calcSpinner;
    public String         fpCode;
    CheckBox              shockCheck;
    public String         chargeCode;
    Switch                amendSwitch;
    public String         fpCodeD;
    LinearLayout          bottomLayout;
    public String         baseString;
    EditText              amendFirstInput;
    Spinner               gunSpinner;
    public String         fpCanones;
    EditText              amendSecondInput;
    public final int      fixedValue;
    public final int      gridStepA;
    SharedPreferences     prefs;
    ArrayList<String>     knpNames;
    ArrayList<String>     knpNames2;
    ArrayList<Float>      angleList;
    ArrayList<String>     knpList;
    public String         atlasFolder;
    CorrectionListAdapter corrAdapter;
    /**
     * Each of these six history lists holds one entry per correction, all at the same index.
     * Element zero of bearingValues and azList is the reference that later distances and azimuths
     * are measured against.
     */
    ArrayList<String>     resultLines;
    ArrayList<String>     corr1List;
    ArrayList<String>     angleLines;
    ArrayList<String>     corrDistances;
    ArrayList<Integer>    bearingValues;
    ArrayList<Integer>    azList;
    ArrayList<String>     fpNames;
    ArrayList<String>     chargeNames;
    ArrayList<String>     fpCodes;
    String                dataFile;
    int                   fpArt;
    int                   goniometerValue;
    /**
     * Prefix for every preference key, so each fire keeps its own saved state. When it is empty,
     * the window title is built without the bracketed part.
     */
    String                addedFire;
    /**
     * May be null; every use checks for that first.
     */
    FireMapView           fireCalculator;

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

                        fpCanones= fireSlopeList.get(i + 0);

                        bearing = fireCodeList.get(i + 0);

                        fpTz = fireHeightList.get(i + 0);

                        fpOtklv = fpOtklvList.get(i + 0);
                        atlasFolder = fireDeltaList.get(i + 0);
                        fpOtn = fpOtnList.get(i + 0);
                        fpArt = fpArtList.get(i + 0);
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
                    resetCorrections();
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
        rasch.commentText = commentText;
        rasch.fpCode = fpCode;
        rasch.chargeCode = chargeCode;
        rasch.fpCodeD = fpCodeD;

        rasch.firstCoord = altCoordFirst.getText().toString().trim();
        rasch.secondCoord = altCoordSecond.getText().toString().trim();
        rasch.thirdCoord = altCoordThird.getText().toString().trim();
        // An empty fourth field falls back to the general altitude input.
        rasch.height = (altCoordFourth.getText().toString().trim().isEmpty()) ? "" : altCoordFourth.getText().toString().trim();
        if (rasch.height.isEmpty()) rasch.height = altitudeInput.getText().toString().trim();

        rasch.bearing = bearing;
        // Hemisphere comes from altCoordSpinner, and its position 0 is shown as N in the coordType
        // 2 label below.
        rasch.hemisphere = altCoordSpinner.getSelectedItemPosition();
        rasch.coordType = coordType;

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
        h.cartridgeCode = rasch.cartridgeCode;
        h.indexQ = rasch.pointIndex;

        h.endDistance = rasch.endDistance;

        h.alternate = shockCheck.isChecked();

        h.context = this;

        // When fire preparation is on, the two inputs override count2 and countG. Empty fields
        // leave them unchanged, and non-numeric text makes Integer.parseInt throw
        // NumberFormatException, which this method does not catch.
        h.enabled = amendSwitch.isChecked(); // Подготовка огня
        //  если включена подготовка огня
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
        if (coordType < 2) {
            resultLines.add(rasch.firstCoord + "  " +          // координаты точки коррект
                    rasch.secondCoord + " " +
                    rasch.thirdCoord + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", bearingValues.size()));
        }
        // For coordType 2, the third coordinate comes before the second and is followed by N or S.
        // Other coordType values above 2 add no label here.
        if (coordType == 2) {
            String pk = rasch.hemisphere == 0 ? "N" : "S";
            resultLines.add(rasch.firstCoord + "  " +          // координаты точки коррект
                    rasch.thirdCoord + " " +
                    rasch.secondCoord +
                    pk + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", bearingValues.size()));
        }

        // ДОБАВИТЬ РЕЗУЛЬТАТ В ИСТОРИЮ
        String str0 = getResources().getString(R.string.deltaD) + String.format(" %d", (bearingValues.get(0) - rasch.distance)) + " " +
                    getResources().getString(R.string.Pric) + String.format("  %d", h.count);
        // str0 shows the reference minus the new distance (5000 and 4800 give 200) and the
        // GameTables count. The N part is added only when secondaryOffset is positive.
        if(h.secondaryOffset > 0) {
            str0+= String.format("  N: %d", h.secondaryOffset);
        }
        corr1List.add(str0);

        // Added only after the size-based label above has been built.
        bearingValues.add(rasch.distance);
        int azNext = 0;
        // When fpOtn is not 1, the absolute azimuth is stored. When it is 1, the offset from the
        // reference is added to the last stored azimuth, so corrections accumulate.
        if(fpOtn != 1) {
            angleLines.add(buildDirectionLabel(azList.get(0), rasch.azimuth));
            azList.add(rasch.azimuth);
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
        // the reference azimuth. azNext stays 0 unless the relative branch ran.
        String strSum = getResources().getString(R.string.SummCorr) + "  " +
                        String.format("%s %d   ", getResources().getString(R.string.deltaD), h.curveCount - bearingValues.get(0)) +
                        ",  " + getResources().getString(R.string.deltaAz) + " " +
                        (azNext - azList.get(0)) ;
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
        rasch.commentText = commentText;
        rasch.fpCode = fpCode;
        rasch.chargeCode = chargeCode;
        rasch.fpCodeD = fpCodeD;

        rasch.firstCoord = altCoordFirst.getText().toString().trim();
        rasch.secondCoord = altCoordSecond.getText().toString().trim();
        rasch.thirdCoord = altCoordThird.getText().toString().trim();
        // The fourth coordinate field is ignored here, unlike in Pr1_Calculate.
        rasch.height =  altitudeInput.getText().toString().trim();

        rasch.bearing = bearing;
        // corrSpinner position 0 is labelled N in the coordType 2 line below.
        rasch.hemisphere = corrSpinner.getSelectedItemPosition();
        rasch.coordType = coordType;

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
        h.cartridgeCode = rasch.cartridgeCode;
        h.indexQ = rasch.pointIndex;

        h.endDistance = rasch.endDistance;

        h.alternate = shockCheck.isChecked();

        h.enabled = amendSwitch.isChecked(); // Подготовка огня
        //  если включена подготовка огня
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

        if (coordType < 2) {
            resultLines.add(rasch.firstCoord + "  " +          // координаты точки коррект
                    rasch.secondCoord + " " +
                    rasch.thirdCoord + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", bearingValues.size()));
        }
        if (coordType == 2) {
            String pk = rasch.hemisphere == 0 ? "N" : "S";
            resultLines.add(rasch.firstCoord + "  " +          // координаты точки коррект
                    rasch.thirdCoord + " " +
                    rasch.secondCoord +
                    pk + "    " +
                    getResources().getString(R.string.FireCorr) +
                    String.format("%d", bearingValues.size()));
        }

        // ДОБАВИТЬ РЕЗУЛЬТАТ В ИСТОРИЮ
        String str0 = getResources().getString(R.string.deltaD) + String.format(" %d", (bearingValues.get(0) - rasch.distance)) + " " +
                getResources().getString(R.string.Pric) + String.format("  %d", h.count);
        if(h.secondaryOffset > 0) {
            str0+= String.format("  N: %d", h.secondaryOffset);
        }
        // The history text is appended before the distance, matching Pr1_Calculate's order.
        corr1List.add(str0);

        bearingValues.add(rasch.distance);

        int azNext = 0;
        // The same absolute versus accumulated azimuth choice as in Pr1_Calculate, driven by
        // fpOtn.
        if(fpOtn != 1) {
            angleLines.add(buildDirectionLabel(azList.get(0), rasch.azimuth));
            azList.add(rasch.azimuth);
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
                (azNext - azList.get(0)) ;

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

}

/*
 * Collects correction inputs from text fields and spinners, turns them into coordinates and
 * fire-table results, and appends readable lines to lists that corrAdapter displays.
 * Pr4_NZRCorrecture runs the main path: an observation point chosen in knpSpinner plus a typed
 * range and azimuth offset goes to OrbitTracker, then is checked by CorrectionRecord.validate,
 * then is calculated by GameTables. The point data lives in parallel lists read at knpSpinner
 * position minus one, because position 0 holds no point. bearingValues and azList keep a baseline
 * at index 0 and grow by one entry per accepted correction. validateInputs converts a typed range
 * and azimuth into coordinates that setDataFromNu writes for the current stateCode.
 */
package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import geo.convert.OrbitTracker;
import trbw.common.EditXY;
import trbw.common.CorrectionListAdapter;
import trbw.common.CorrectionRecord;

/**
 * Acts as its own listener for touch, item selection, tab, click and checked-change events, so
 * widgets can be wired to this activity directly.
 */
public class MainTrgFire extends FragmentActivity
        implements View.OnTouchListener, AdapterView.OnItemSelectedListener, ActionBar.TabListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    EditXY pointXField;
    EditText distanceInput;
    public int baseOffset;
    EditXY angleInput;
    EditText altitudeInput;
    Spinner correctionSpinner;
    public int screenWidth;
    EditText heightText;
    EditText fInput;
    EditText bearingText;
    TextView statusLabel;
    String fpName;
    String chargeLabel;
    String fpTz;
    Spinner knpSpinner;
    String fpOtklv;
    AlertDialog.Builder popupBuilder;
    /**
     * Per-fire-position lists; clearAllLists empties them together with the point lists so all
     * stay the same length.
     */
    ArrayList<String> fireDeltaList, fireAzimuthList, fireRangeList, fireTimeList, fireChargeList;
    ArrayList<Integer> fireCodeList;
    ArrayList<String> fireNoteList, fireDistList, fireSpreadList, fireHeightList, fireSlopeList;
    public ArrayList<String> fpDovs;
    ArrayList<Float> fireElevationList;
    ArrayList<Float> fireWeightList;
    LayoutInflater layoutInflater;
    ViewFlipper flipper;
    ImageView corrImage;
    float timeScale;
    int bearing;
    Spinner nzrDirSpinner;
    int drawMode;
    Spinner directionSpinner;
    public int chargeFactor;
    EditText correctionText;
    /**
     * Size of a full circle in whole units; azimuths are kept in hundredths, so the circle spans
     * azimuthDivisions*100 (6000 when this is 60).
     */
    public int azimuthDivisions;
    EditText ammoInput;
    ArrayList<Integer> fpOtnList;
    public int corrType;
    EditText deltaMinutesText;
    /**
     * Page currently shown in flipper; changePage does nothing when asked for this same value.
     */
    public int displayMode;
    /**
     * Base azimuth, in hundredths, that the signed azimuth correction in Pr4_NZRCorrecture is
     * added to.
     */
    int azOtn;
    /**
     * A value of 1 makes Pr4_NZRCorrecture accumulate azimuths from the last stored one and add a
     * goniometer reading; any other value stores the raw azimuth.
     */
    int firePhase;
    /**
     * Base distance that the signed range correction is added to.
     */
    int corrRadius;
    boolean busy;
    Spinner ammoSpinner;
    /**
     * Set to 2 by Pristr1_pgz, then passed by validateInputs to clearFieldsForMode and
     * setDataFromNu to pick which fields get the result.
     */
    int stateCode;
    Spinner chargeSpinner;
    int corrAzimuth;
    /**
     * When false, Pr4_NZRCorrecture returns at once without reading any input.
     */
    boolean calcEnabled;
    Spinner chargeSpinner2;
    public String commentText;
    Spinner calcSpinner;
    public String fpCode;
    CheckBox shockCheck;
    public String chargeCode;
    Switch amendSwitch;
    LinearLayout topLayout;
    public String fpCodeD;
    LinearLayout manualPanel;
    EditText amendFirstInput;
    EditText amendSecondInput;
    public final int fixedValue;
    /**
     * knpXs, elevationList, correctionList2, knpHeights and idList are read at knpSpinner position
     * minus one, so they must line up with the spinner entries after the first.
     */
    ArrayList<String> knpNames, knpList, knpNames2, pointCodes, knpRanges;
    ArrayList<Integer> pointHemis;
    ArrayList<String> pointHeights, pointFs, pointGs;
    ArrayList<Float> angleList;
    ArrayList<String> knpCodes;
    ArrayList<Integer> indexList;
    ArrayList<String> knpXs, correctionList2, elevationList;
    ArrayList<Integer> idList;
    ArrayList<String> knpHeights, corrNames, corrNotes, corrLabels, corrIds, corrPaths, corrTypes, corrUnits, corrTargets;
    CorrectionListAdapter corrAdapter;
    /**
     * resultLines, corr1List, angleLines and corrDistances each gain one line per accepted
     * correction, and corrAdapter is notified once all four are appended.
     */
    ArrayList<String> resultLines, corr1List, angleLines, corrDistances;
    /**
     * Index 0 holds the baseline deltaD; later entries are the deltaD of each accepted correction,
     * so size() numbers the next correction.
     */
    ArrayList<Integer> bearingValues;
    /**
     * Index 0 holds the baseline azimuth against which later azimuth changes are measured.
     */
    ArrayList<Integer> azList;
    ArrayList<String> fpNames, chargeNames, fpCodes;
    /**
     * Holds gm.label2 from the last accepted correction; showCorrectionDialog displays it.
     */
    String dataFile;
    int goniometerValue;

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
        if(!calcEnabled) return;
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
        // For example trrOffset 100, bearingDir -1 and corrRadius 3000 give a distance of 2900.
        distLeft = trrOffset*bearingDir + corrRadius;

        // keep the azimuth inside one full circle
        azimuthValue = degLeft + azOtn;
        // With azimuthDivisions 60: azOtn 5900 plus degLeft 235 gives 6135, which becomes 135.
        if(azimuthValue > azimuthDivisions*100) azimuthValue -= azimuthDivisions*100;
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
        orbit.fixedAngle = -1.0;
        orbit.angle = -1.0;
        orbit.radius = distLeft;
        orbit.phase = azimuthValue;
        orbit.index = 0;
        orbit.sides = azimuthDivisions;
        orbit.wrapEnabled = chargeFactor;
        orbit.segment = idList.get(knpSpinner.getSelectedItemPosition() - 1);
        orbit.update();
        if(!orbit.isReady()) return;

        // Combines the activity-level codes with the converted x and y; validate() fills deltaD,
        // azimuth, cartridge, indexValue and endDistance, which GameTables reads below.
        CorrectionRecord newCorrection = new CorrectionRecord();
        newCorrection.divisions = azimuthDivisions;
        newCorrection.comment = commentText;
        newCorrection.fpCode = fpCode;
        newCorrection.chargeCode = chargeCode;
        newCorrection.fpCodeD = fpCodeD;
        newCorrection.xCode = String.format("%d", orbit.x);
        newCorrection.nzCode = correctionList2.get(knpSpinner.getSelectedItemPosition() - 1);
        newCorrection.yCode = String.format("%d", orbit.y);
        if(!altitudeInput.getText().toString().trim().isEmpty())
            newCorrection.note =  altitudeInput.getText().toString().trim();
        else newCorrection.note = "";
        newCorrection.baseOffset = baseOffset;
        newCorrection.wrapped = orbit.wrapped;
        newCorrection.chargeFactor = chargeFactor;

        if(newCorrection.validate() != 0) {
            String ferr[] = getResources().getStringArray(trbw.note_2b16.R.array.FaultCod);
            // faultCode is a 1-based index into FaultCod; 0 or a value past the array end shows
            // the generic text.
            if(newCorrection.faultCode > 0 && ferr.length >= newCorrection.faultCode) Toast.makeText(getApplicationContext(), ferr[newCorrection.faultCode - 1], Toast.LENGTH_SHORT).show();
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
        // Twice the baseline plus getAngle(0) minus the new deltaD, e.g. baseline 5000,
        // getAngle(0) 10, deltaD 4900 gives 5110.
        gm.countL = bearingValues.get(0) + getAngle(0) + bearingValues.get(0) - newCorrection.deltaD;
        gm.angle = newCorrection.azimuth;
        gm.cartridgeCode = newCorrection.cartridge;
        gm.indexQ = newCorrection.indexValue;
        gm.endDistance = newCorrection.endDistance;
        gm.alternate = shockCheck.isChecked();
        gm.context = this;
        gm.enabled = amendSwitch.isChecked();
        // Manual amendments are read only while amendSwitch is on; an empty field leaves the
        // matching GameTables value unchanged.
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
        if(chargeFactor < 2) resultLines.add(newCorrection.xCode + "  " + newCorrection.nzCode + " " + newCorrection.yCode + "    " + getResources().getString(trbw.note_2b16.R.string.FireCorr) + String.format("%d", bearingValues.size()));
        if(chargeFactor == 2) {
            // A wrapped value of 0 is marked N, anything else S.
            String range = (newCorrection.wrapped == 0) ? "N" : "S";
            resultLines.add(newCorrection.xCode + "  " + newCorrection.yCode + " " + newCorrection.nzCode + range + "    " + getResources().getString(trbw.note_2b16.R.string.FireCorr) + String.format("%d", bearingValues.size()));
        }

        // The shown deltaD is the baseline minus the new deltaD; the N part is appended only when
        // secondaryOffset is positive.
        String data = getResources().getString(trbw.note_2b16.R.string.deltaD) + String.format(" %d", bearingValues.get(0) - newCorrection.deltaD) + " " + getResources().getString(trbw.note_2b16.R.string.Pric) + String.format("  %d", gm.count);
        if(gm.secondaryOffset > 0) data += String.format("  N: %d", gm.secondaryOffset);
        corr1List.add(data);
        // Appended only after the lines above are built, so their numbering and baseline reads use
        // the earlier size.
        bearingValues.add(newCorrection.deltaD);
        // azMill is zeroed on this branch, and that zero goes into the summary line below.
        if(firePhase != 1) {
            angleLines.add(buildDirectionLabel(azList.get(0), newCorrection.azimuth));
            azList.add(newCorrection.azimuth);
            azMill = 0;
        } else {
            // The signed offset from the baseline is added to the last stored azimuth and wrapped,
            // e.g. with 60 divisions, 5950 plus 100 gives 6050, which becomes 50.
            data = buildDirectionLabel(azList.get(0), newCorrection.azimuth);
            azMill = signedOffset(azList.get(0), newCorrection.azimuth);
            azMill += azList.get(azList.size() - 1);
            if(azMill >= azimuthDivisions*100) azMill -= azimuthDivisions*100;
            if(azMill < 0) azMill += azimuthDivisions*100;
            azList.add(azMill);
            goniometerValue = Fireposition.adjustMil(azMill, corrAzimuth, azimuthDivisions);
            // The goniometer value prints as two two-digit groups, e.g. 1234 becomes 12-34.
            angleLines.add(data + "\n" + getResources().getString(trbw.note_2b16.R.string.Goniometer) + String.format("%02d-%02d", goniometerValue/100, goniometerValue%100));
        }
        // The summary line shows the total change from the baseline: gm.curveCount minus the
        // baseline deltaD, and the azimuth minus azList.get(0).
        data = getResources().getString(trbw.note_2b16.R.string.SummCorr) + "  " + String.format("%s %d   ", getResources().getString(trbw.note_2b16.R.string.deltaD), gm.curveCount - bearingValues.get(0));
        data += ",  " + getResources().getString(trbw.note_2b16.R.string.deltaAz) + " " + ( azMill - azList.get(0));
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
    * Acts only when a point is chosen and page 1 is shown; stateCode is set before the dialog so
    * later results go to the matching fields.
    */
   public void Pristr1_pgz(View el) {
        if(knpSpinner.getSelectedItemPosition() == 0) return;   // KNP
        if(displayMode != 1)  return;
        stateCode = 2;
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
        } else if(a <= 1500) diff = a + azimuthDivisions*100 - b;
            else if(b <= azimuthDivisions*25) diff = b + azimuthDivisions*100 - a;
                else diff = a + b - azimuthDivisions*100;
        return Math.abs(diff) >= 6000 ? diff - 6000 : diff;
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
     * Converts a typed range, azimuth and height offset from the selected point into formatted
     * coordinates for setDataFromNu. It returns false only for missing range or azimuth, an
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
        orbit.fixedAngle = -1.0;
        orbit.angle = -1.0;
        orbit.radius = D;
        orbit.phase = azDegMask;
        orbit.index = value;
        orbit.sides = azimuthDivisions;
        orbit.wrapEnabled = chargeFactor;
        if(knpSpinner.getSelectedItemPosition() > 0) {
            orbit.segment = idList.get(knpSpinner.getSelectedItemPosition() - 1);
        }
        orbit.update();
        // When the point has a correction value, x gets 8 digits (7 when chargeFactor is 2), y 6
        // digits and a 2-digit zone. Otherwise both get 5 digits and no zone. altitudeY of 9999 or
        // more is shown as empty.
        if(orbit.isReady()) {
            clearFieldsForMode(stateCode);
            String xText = (nzValue > 0)
                    ? ((chargeFactor < 2) ? String.format("%08d", orbit.x) : String.format("%07d", orbit.x))
                    : String.format("%05d", orbit.x);
            String zoneText = (nzValue > 0) ? String.format("%02d", orbit.zoneNumber) : "";
            String yText = (nzValue > 0) ? String.format("%06d", orbit.y) : String.format("%05d", orbit.y);
            int altitudeY = orbit.altitudeY;
            String heightValue = (altitudeY < 9999) ? String.format("%d", altitudeY) : "";

            setDataFromNu(stateCode, xText, zoneText, yText, heightValue, orbit.wrapped);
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
        knpRanges.clear();
        pointHeights.clear();
        pointFs.clear();
        pointGs.clear();
        pointHemis.clear();

        indexList.clear();

        knpCodes.clear();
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
     * Only mode 1 clears fields; validateInputs calls this with stateCode before writing, so other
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
}

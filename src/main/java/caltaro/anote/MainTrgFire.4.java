package caltaro.anote;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;

import trbw.common.CorrectionListAdapter;
import trbw.common.CorrectionRecord;
import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.note_2b16.R;

public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener,
        ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    EditXY pointXField;
    EditText distanceInput;
    public int bearing;
    EditXY angleInput;
    EditText altitudeInput;
    Spinner correctionSpinner;
    EditText fInput;
    EditText heightText;
    EditText bearingText;
    TextView statusLabel;
    String fpName, chargeLabel, fpTable, fpOtklv;
    DrawPlacePoints placePointsView;
    Spinner knpSpinner;
    public EditText altCoordFirst, altCoordSecond, altCoordThird, altCoordFourth;
    public Spinner altCoordSpinner;
    Spinner labelSpinner;
    EditText ammoInput, chargeInput, fpLabel;
    Spinner fpListSpinner;
    public EditText deltaMinutesText, corrValueEditor;
    ImageView corrImage, hintImage2;
    int drawMode;
    boolean russianLocale;
    Spinner sendSpinner;
    public int displayMode, azimuthDivisions, firePhase, chargeFactor;
    int azKnp, corrType, baseOffset, backDirection;
    Spinner ammoSpinner, chargeSpinner, chargeSpinner2, calcSpinner;
    boolean isDirty, busy;
    int currentStage;
    String resultBuffer;
    public String fpCode, fpCodeD, chargeCode, fpHeight, fpTz, fpCanones;
    CheckBox shockCheck;
    ScrollView scrollView;
    Switch amendSwitch;
    LinearLayout topLayout, bottomLayout;
    EditText amendFirstInput, amendSecondInput;
    public final int fixedValue;
    public final int gridStepA;
    SharedPreferences prefs;
    ArrayList<String> pendingValues, pendingNames;
    ArrayList<Float> floatValues;
    ArrayList<Integer> indexList;
    ArrayList<String> knpXs, correctionList2, elevationList;
    ArrayList<Integer> idList;
    ArrayList<String> knpHeights;
    ArrayList<String> corrNames, corrLabels, corrTargets, corrPaths, corrUnits, corrNotes;
    public String atlasFolder;
    CorrectionListAdapter corrAdapter;
    ArrayList<String> resultLines, corr1List, angleLines, corrDistances;
    ArrayList<Integer> rangeList, azList;
    ArrayList<String> fpNames, fpCodes, chargeNames;
    ArrayList<String> flYs, flXs;
    String dataFile;
    int fpOtn, goniometerValue;
    String addedFire;
    Context context;
    public ArrayList<String> modeLabels, labelValues, shotLabels, distanceValues, angleValues, altitudeValues, secondaryValues, shotUnits;
    public ArrayList<Float> floatListA, floatListB;
    public ArrayList<Integer> directionValues, bearingValues;
    public ArrayList<Float> floatListC, floatListD;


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
        bearingValues = new ArrayList<Integer>();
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
            placePointsView.baseX = 8624;
            placePointsView.baseY = 7218;
            placePointsView.markSize = 30;

            clearSecondaryLists();
            if(pointXField.getText().toString().length() > 0 && angleInput.getText().toString().length()> 0) {
                corrTargets.add(fInput.getText().toString());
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

            if (!fpCode.equals("") && ! chargeCode.equals("")){
                corrPaths.add(fpCode);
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
        resetCorrections();
        hideKeyboard();
        statusLabel.setText("");
        goniometerValue = -10000;
        backDirection = -1;
        try {
            if (fpCode.equals("") || chargeCode.equals("")) {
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
            cr.divisions = azimuthDivisions;
            cr.originX = fpCode;
            cr.originXd = fpCodeD;
            cr.originY = chargeCode;
            cr.originHeight = fpHeight;
            cr.targetX = pointXField.getText().toString().trim();
            cr.targetXd = distanceInput.getText().toString().trim();
            cr.targetY = angleInput.getText().toString().trim();
            cr.targetHeight = altitudeInput.getText().toString().trim();
            cr.originId = bearing;
            cr.correctionIndex = correctionSpinner.getSelectedItemPosition();
            cr.chargeFactor = chargeFactor;
            resultBuffer="";
            String[] errStrings = null;
            int errCode = cr.calculate();
            GameTables gt = null;
            if (errCode == 0) {
                resultLines.clear();
                corr1List.clear();
                angleLines.clear();
                corrDistances.clear();
                rangeList.clear();
                azList.clear();
                statusLabel.setText("");
                sendSpinner.setVisibility(View.GONE);

                gt = new GameTables(this, fpNames, fpCodes, chargeNames,
                        fpName, chargeLabel, fpTable, fpOtklv
                );
                gt.ammoType = ammoSpinner.getSelectedItemPosition();
                gt.fuzeType = chargeSpinner.getSelectedItemPosition();
                gt.charge = chargeSpinner2.getSelectedItemPosition();
                gt.fireMode = calcSpinner.getSelectedItemPosition();
                gt.distance = cr.distance;
                gt.azimuth = cr.azimuth;
                gt.heightDelta = cr.heightDelta;
                gt.slope = cr.slope;
                gt.targetAltitude = cr.targetAltitude;
                gt.shockFuze = shockCheck.isChecked();
                gt.owner = this;

                if (gt.useAmendments = amendSwitch.isChecked()) {
                    if (!amendFirstInput.getText().toString().trim().isEmpty())
                        gt.rangeAmendment = Integer.parseInt(amendFirstInput.getText().toString().trim());
                    if (!amendSecondInput.getText().toString().trim().isEmpty())
                        gt.directionAmendment = Integer.parseInt(amendSecondInput.getText().toString().trim());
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
                    dataFile = gt.tableFile;
                }

                if (gt.shockFuze) shockCheck.setChecked(true);
                chargeSpinner2.setSelection(gt.charge);

                resultBuffer += getResources().getString(R.string.Charge) + " " + gt.chargeName + " "
                        + getResources().getString(R.string.Pric) +
                        String.format(" %d", gt.sight)
                ;
                if (gt.fuzeSetting > 0) resultBuffer += String.format("   N: %d", gt.fuzeSetting);
                resultBuffer += System.getProperty("line.separator");

                if (firePhase >= 0) {
                    resultBuffer += getResources().getString(R.string.ON) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, firePhase * 100);
                    if (corrType == 1 && fpOtn >= 0) {
                        backDirection = (firePhase + azimuthDivisions / 2) * 100 - fpOtn;
                        if (backDirection >= azimuthDivisions * 100) backDirection -= azimuthDivisions * 100;
                        goniometerValue = Fireposition.adjustMil(cr.azimuth + gt.deltaAzimuth, backDirection, azimuthDivisions);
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

                if (corrType != 1 && heightText.getText().toString().trim().length() > 0 && fpCanones.length() > 0 && fpTz.length() > 0) {
                    if (gt.ammoType != 5 && gt.ammoType != 6 && gt.ammoType != 7) {
                        int canones = Integer.parseInt(fpCanones.trim());
                        int fp_tz = Integer.parseInt(fpTz.trim());
                        int knp_tz = Integer.parseInt(heightText.getText().toString().trim());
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

                if (firePhase >= 0) {
                    if (corrType != 1) {
                        angleLines.add(getResources().getString(R.string.ON_short) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, firePhase * 100));

                    } else if (fpOtn >= 0){
                        if (goniometerValue >= 0) angleLines.add(getResources().getString(R.string.ON_short) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, firePhase * 100)
                                        + "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometerValue / 100, goniometerValue % 100)
                        );
                    } else angleLines.add(getResources().getString(R.string.ON_short) + ", " + buildDirectionLabel(cr.azimuth + gt.deltaAzimuth, firePhase * 100));

                } else
                    angleLines.add(String.format("A: %d-%d", (cr.azimuth + gt.deltaAzimuth) / 100, (cr.azimuth + gt.deltaAzimuth) % 100));
                corrDistances.add("");
                corrAdapter.notifyDataSetChanged();

                rangeList.add(cr.distance); //начальная длина
                azList.add(cr.azimuth); //начальный Азимут
                azList.add(cr.azimuth + gt.deltaAzimuth); //предельный
            }

            if (knpSpinner.getSelectedItemPosition() > 0) {
                cr.originX = knpXs.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originXd = correctionList2.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originY = elevationList.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originHeight = knpHeights.get(knpSpinner.getSelectedItemPosition() - 1);
                cr.originId = idList.get(knpSpinner.getSelectedItemPosition() - 1);   //id здесь!!!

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

                if (baseOffset > 0) {
                    resultBuffer += System.getProperty("line.separator");

                    //рассчитаем по ТГ
                    int psi_x = angularDifference(azKnp, gt.azimuth);   //Пс

                    if (psi_x >= azimuthDivisions * 50) psi_x -= azimuthDivisions * 50;

                    resultBuffer +=
                            String.format("%s = %02d-%02d  %s = %6.3f  ",
                                    getResources().getString(R.string.PS), psi_x / 100, psi_x % 100,
                                    getResources().getString(R.string.KU), (float) baseOffset / gt.distance)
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
                        message += fInput.getText().toString().isEmpty()?
                                "-" + "  " +labelSpinner.getSelectedItem().toString():
                                fInput.getText().toString() + "  " +labelSpinner.getSelectedItem().toString();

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
        }
    }

}

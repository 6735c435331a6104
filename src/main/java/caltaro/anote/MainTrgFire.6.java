/*
 * Screen logic that turns two chosen points, plus typed direction and distance values, into three
 * output fields using KrdCalculator, and then logs successive fire corrections. Each correction
 * goes through a CorrectionRecord and then a FireCorrCalc, and its text lines are appended to
 * lists shown through corrAdapter. knpXs, elevationList, correctionList2 and idList are parallel
 * lists, read at spinner position minus one. Pr3_CorrCalculate treats the first entries of
 * bearingValues and azList as a baseline, so both must already hold one value before it runs. The
 * cancel handlers remove a correction only while resultLines holds more than one line.
 */
package caltaro.anote;

import android.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import geo.convert.OrbitTracker;
import trbw.common.EditXY;
import trbw.common.CorrectionListAdapter;
import trbw.common.CorrectionRecord;
import trbw.common.KrdCalculator;
import trbw.note_2b16.R;

public class MainTrgFire  extends FragmentActivity implements View.OnTouchListener,
		AdapterView.OnItemSelectedListener,
		ActionBar.TabListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    public EditText altCoordFirst, altCoordSecond, altCoordThird, altOverride;
	EditXY angleInput;
	public Spinner corrSignSpinner, corrDirectionSpinner;
	Spinner ammoSpinner, chargeSpinner, chargeSpinner2, calcSpinner, correctionSpinner, corrSpinner;
	EditText leftBduInput, rightBduInput, fireDistanceInput, editText1, ammoInput, altitudeInput, amendFirstInput, amendSecondInput;
	public EditText corrValueEditor;
	EditXY pointXField;
	EditText distanceInput;
	CheckBox shockCheck, disturbanceCheck;
	LinearLayout bottomLayout;
	
	
	/**
	 * Angles are counted in units where a full circle is azimuthDivisions*100; every wrap-around
	 * below uses that modulus.
	 */
	public int azimuthDivisions,chargeFactor, bearing;
	public final int gridStepA;
	public final int fixedValue;

	ViewFlipper flipper;
	int corrCount, corrType;
	boolean calcEnabled;
	String resultBuffer;
	boolean busy;
	int  azOtn, goniometerValue;
	
	/**
	 * knpNames, knpXs, elevationList and correctionList2 line up with the point spinners, offset
	 * by one because spinner position 0 is not a point.
	 */
	ArrayList<String> knpNames, knpXs, elevationList, correctionList2, fpNames, chargeNames,fpCodes;
	ArrayList<Integer> idList, azList;
	ArrayList<Float> angleList;
	ArrayList<String> resultLines, angleLines, corr1List,corrDistances;
	
	public String fpCode, chargeCode, fpCodeD, commentText;	
	String fpName, chargeLabel, fpTz, fpOtklv, dataFile;
	
	Switch amendSwitch;
	Spinner firstSpinner, point2Spinner, fourthSpinner, leftDirectionSpinner;
	CorrectionListAdapter corrAdapter;
	ArrayList<Integer> bearingValues;
	ImageView corrImage;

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
        resultBuffer=editText1.getText().toString().trim();
        if(resultBuffer.length() == 0){
            if (sm2 == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_R), Toast.LENGTH_SHORT).show();
                editText1.requestFocus();
                return;
            }
            editText1.setText("00");
            dst2=0;
        }else dst2 = Integer.parseInt(editText1.getText().toString().trim());
        rightCode=sm2*100+dst2;
        rergRaw=fourthSpinner.getSelectedItemPosition();
        // Each side passes two literal zeros; the extra settings below must be assigned before
        // compute().
        KrdCalculator calc=new KrdCalculator(zk1, corrPar, diap1, 0, 0, leftCode, lergRaw,
                zk2, sm, diap2, 0, 0, rightCode, rergRaw);
        calc.azimuthDivisions=azimuthDivisions;
        calc.chargeFactor=chargeFactor;
        calc.idFirst=idList.get(firstSpinner.getSelectedItemPosition()-1);
        calc.idSecond=idList.get(point2Spinner.getSelectedItemPosition()-1);
        calc.compute();
        // With a positive correction, krdValue is padded to 8 digits when chargeFactor is below 2
        // and to 7 otherwise; without a correction it is padded to 5, e.g. 1234 becomes "01234".
        if(calc.isValid()){
            if(calc.correction>0) {
                resultBuffer = chargeFactor < 2 ? String.format("%08d", calc.krdValue) :String.format("%07d", calc.krdValue);
            }else resultBuffer=String.format("%05d", calc.krdValue);
            altCoordFirst.setText(resultBuffer);
            // The second field is left blank when there is no correction.
            resultBuffer=calc.correction>0?String.format("%02d", calc.correction): "";
            altCoordSecond.setText(resultBuffer);
            resultBuffer=calc.correction>0?String.format("%06d", calc.pointValue):String.format("%05d", calc.pointValue);
            altCoordThird.setText(resultBuffer);
            // Only fixedShift values up to 1 are copied to corrSpinner.
            if(calc.fixedShift<=1) corrSpinner.setSelection(calc.fixedShift);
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
     * Applies the typed offsets to the current correction, runs CorrectionRecord and FireCorrCalc,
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
		correctionRecord.commentText=commentText;
		correctionRecord.fpCode=fpCode;
		correctionRecord.chargeCode=chargeCode;
		correctionRecord.fpCodeD=fpCodeD;
		// Without disturbanceCheck the shifted values are used directly as the record's texts.
		if(!disturbanceCheck.isChecked()){
			correctionRecord.xText=String.format("%d",bearingValue);
			correctionRecord.yText=String.format("%d", angleValue);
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
				ob.azimuthDivisions = azimuthDivisions;
				// The reference coordinates, distance (baseline plus corrVal), azimuth and mode
				// are all set before update(), which produces resultX and resultY.
				ob.refX = -1.0;
				ob.refY = -1.0;
				ob.distance = corrEnr;
				ob.azimuth = x;
				ob.mode = 0;
				ob.update();
				correctionRecord.xText=String.format("%d", ob.resultX);
				correctionRecord.yText= String.format("%d", ob.resultY);
            }
			}
        correctionRecord.distanceText= distanceInput.getText().toString().trim();
		if (!altitudeInput.getText().toString().trim().isEmpty())
			correctionRecord.altitudeText = altitudeInput.getText().toString().trim();else
				correctionRecord.altitudeText = "";
		correctionRecord.bearing=bearing;
		correctionRecord.hemisphere=correctionSpinner.getSelectedItemPosition();
		correctionRecord.chargeFactor= chargeFactor;
		// A non-zero return means failure; faultCode is looked up in FaultCod with the same
		// 1-based rule as in Pr2_CalculateKrd.
		if(correctionRecord.calculate()!=0) {
			String e[]=getResources().getStringArray(R.array.FaultCod);
			if(correctionRecord.faultCode>0 && e.length>=correctionRecord.faultCode)
					Toast.makeText(getApplicationContext(),e[correctionRecord.faultCode-1],Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(),"Krd: Error",Toast.LENGTH_SHORT).show();
			return;// error
		}
					// Calculate fire correction
		FireCorrCalc fireCorrCalc = new FireCorrCalc(this,fpNames,chargeNames,fpCodes,fpName,chargeLabel,fpTz,fpOtklv);
		fireCorrCalc.ammoIndex=ammoSpinner.getSelectedItemPosition();
		fireCorrCalc.chargeIndex=chargeSpinner.getSelectedItemPosition();
		fireCorrCalc.charge2Index=chargeSpinner2.getSelectedItemPosition();
		fireCorrCalc.calcIndex=calcSpinner.getSelectedItemPosition();
		fireCorrCalc.distance=bearingValues.get(0)+ sumAngles(0)+bearingValues.get(0)- correctionRecord.distance;
		fireCorrCalc.azimuth=correctionRecord.azimuth;
		fireCorrCalc.direction=correctionRecord.direction;
		fireCorrCalc.elevation=correctionRecord.elevation;
		fireCorrCalc.altitude=correctionRecord.altitude;
		fireCorrCalc.shock=shockCheck.isChecked();
		// A typed altitude overrides the one taken from correctionRecord.
		if(!altitudeInput.getText().toString().trim().isEmpty())fireCorrCalc.altitude=Integer.parseInt(altitudeInput.getText().toString().trim());
		fireCorrCalc.amendEnabled=amendSwitch.isChecked();
		// Amend values are read only while amendSwitch is on.
		if(fireCorrCalc.amendEnabled){
			if(!amendFirstInput.getText().toString().trim().isEmpty())
					fireCorrCalc.amendFirst=Integer.parseInt(amendFirstInput.getText().toString().trim());
			if(!amendSecondInput.getText().toString().trim().isEmpty())
				fireCorrCalc.amendSecond=Integer.parseInt(amendSecondInput.getText().toString().trim());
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
			resultLines.add(correctionRecord.xText+"  "+correctionRecord.distanceText+" "+correctionRecord.yText +"    "+getResources().getString(R.string.FireCorr)+String.format("%d", bearingValues.size()));
		if(chargeFactor==2)
			resultLines.add(correctionRecord.xText+"  "+correctionRecord.yText+" "+correctionRecord.distanceText+(correctionRecord.hemisphere==0?"N":"S")+"    "+getResources().getString(R.string.FireCorr)+String.format("%d", bearingValues.size()));
		// deltaD is the baseline distance minus the new distance.
		String s = getResources().getString(R.string.deltaD)
						+String.format(" %d", bearingValues.get(0)-correctionRecord.distance)+" "
						+getResources().getString(R.string.Pric)
						+String.format("  %d", fireCorrCalc.sight);
		if(fireCorrCalc.nValue>0)s+=(String.format("  N: %d", fireCorrCalc.nValue));
		corr1List.add(s);
		bearingValues.add(correctionRecord.distance);
		int azSum=0;
		// With corrType 1 the azimuth accumulates: the Pr3_AzCorr step is added to the last stored
		// azimuth and wrapped into range. The goniometer value prints as two digit pairs, e.g.
		// 1234 becomes "12-34". In the other branch the record's azimuth is stored as is.
		if(corrType==1){
			String angleString = Pr3_AddAzValue(azList.get(0), correctionRecord.azimuth);
            angleString+= "\n"+getResources().getString(R.string.Goniometer);
            azSum=azList.get(azList.size()-1)+Pr3_AzCorr(azList.get(0), correctionRecord.azimuth);
			if(azSum>=azimuthDivisions*100) azSum-=azimuthDivisions*100;
			if(azSum<0)azSum+=azimuthDivisions*100;
			azList.add(azSum);
			goniometerValue=Fireposition.adjustMil(azSum,azOtn,azimuthDivisions);
			angleString+=String.format("%02d-%02d", goniometerValue/100, goniometerValue%100);
            angleLines.add(angleString);
		}else
			{	angleLines.add(Pr3_AddAzValue(azList.get(0), correctionRecord.azimuth));
				azList.add(correctionRecord.azimuth);
		}
		// The azimuth delta is azSum minus the baseline; azSum stays 0 when corrType is not 1.
		corrDistances.add(getResources().getString(R.string.SummCorr)+ "  "+
				String.format("%s %d   ",getResources().getString(R.string.deltaD), fireCorrCalc.totalDistance - bearingValues.get(0))+
				",  "+getResources().getString(R.string.deltaAz) +" "+(azSum-azList.get(0)));
		corrAdapter.notifyDataSetChanged();
		// The correction inputs are cleared so the next correction starts from zero offsets.
		corrValueEditor.setText("");
        altOverride.setText("");
        corrSignSpinner.setSelection(0);
		corrDirectionSpinner.setSelection(0);
		updateHintVisibility();
		hideKeyboard();
		corrImage.setVisibility(View.VISIBLE);
		// dataFile keeps the value FireCorrCalc reports after this run.
		dataFile = fireCorrCalc.dataFile;
		}

    public void Pr4_Cancel(View v) {if(resultLines.size()>1)confirmDeleteLastCorr();}
	
}

/*
 * Runs a two-tab screen for entering fire positions and focus points, storing them, and computing
 * an aiming value for the current position. The first tab edits one current fire position whose
 * fields and aiming state are mirrored into SharedPreferences. It also keeps up to 40 saved
 * positions as eighteen parallel lists written under indexed preference keys. The second tab edits
 * focus points kept in the app database through focusPointDao: writes run on
 * AppRoomDB.databaseExecutor, and PointsLoadTask reloads and sorts them off the main thread. The
 * aiming dialog takes a focus point or typed coordinates, CorrectionRecord gives distance and
 * azimuth from the current position, and adjustMil turns these into the BDU/MDU pair.
 */
package caltaro.anote;

import ForRoomDB.AppRoomDB;

import focus.FocusPoint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import pager.FocusPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import geo.convert.AutoAdvanceWatcher;
import geo.convert.FocusPointAdapter;
import geo.convert.GaussKrugerInverse;
import geo.convert.GeoConverter;
import geo.convert.MessageToast;
import geo.convert.Sk42ToWgs;
import geo.convert.UtmCoordinate;
import geo.convert.WgsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import trbw.common.CorrectionRecord;
import trbw.common.EditXY;
import trbw.common.ViewUtils;
import trbw.note_2b16.R;

public class Fireposition extends Activity
        implements CompoundButton.OnCheckedChangeListener , View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Read from the "dX" and "dY" preferences in loadFpList and passed to GaussKrugerInverse when
     * savePointAndLocate converts the current position; both default to 0.
     */
    int dX = 0, dY = 0;
    /**
     * True when width is not greater than height, set once in onCreate; MakeContentFocusPoints
     * uses it to size the X and Y fields at 0.3 of the width in portrait and 0.2 otherwise.
     */
    boolean portrait;
    /**
     * Reassigned from getSharedPreferences by several methods before use; the one named file holds
     * the current position, the saved list and the aiming values.
     */
    SharedPreferences prefs = null;
    Button calcButton, clearButton, setCurrButton;
    EditXY editX, focusXEdit, editY, focusYEdit;
    EditText editNz, focusNzEdit;
    EditText editTz, focusNameEdit;
    EditText editHeight;
    EditText editMdu;
    EditText editFront, editOn, dialogEditX, dialogEditY;
    EditText editCanones, dialogEditNz ;
    EditText nameEdit;
    Spinner hemiSpinner, focusHemiSpinner;
    EditText editOtklV, otnBduEdit, otnMduEdit;
    TextView stateText, ringText, distanceText;
    LinearLayout mainLayout, focusLayout;
    ListView pointsList, focusList ;
    Switch switchGun;
    /**
     * Shows the saved fire positions from the parallel lists; removeAt and calculateFp notify it
     * after changing them, and its checkedStates drive setCurrentPoint.
     */
    FpListAdapter pointsAdapter = null;
    FocusPointAdapter focusAdapter = null;
    /**
     * The same object as this, assigned in onCreate; used as the click and item-selected listener
     * and as the Context for toasts and dialogs.
     */
    Fireposition activity;
    Button calcOtnButton;
    ImageView focusSaveImage;
    //**************************************
    private float latitude;
    /**
     * Latitude and longitude of the current position, recomputed by savePointAndLocate from the X,
     * NZ and Y fields and left at 0 when no conversion applies; copied into latValues and
     * lngValues when a position is stored.
     */
    private float longitude;
    /**
     * Parallel lists with one entry per saved fire position: index i in every list belongs to the
     * same position. loadFpList, calculateFp and removeAt add, set or remove at the same index in
     * all of them so the lengths stay equal; a new per-position value has to be added in
     * initLists, loadFpList, removeAt, calculateFp, saveFpList and both copy-into-form paths.
     */
    ArrayList<String> names, xValues, nzValues, hValues, frontValues, onValues, gunValues, yValues, tzValues,dvValues;
    ArrayList<Integer> hemiValues;
    /**
     * Coordinates per saved position, stored as floats, with 0 where none were derived.
     */
    ArrayList<Float> latValues = null, lngValues = null;
    /**
     * Aiming value in hundredths of a large division, so 1205 means BDU 12 and MDU 05; -1 means no
     * value is set.
     */
    int otnValue = -1;
    /**
     * Count stored under "Keep_FP"; loadFpList reads at most 40 positions whatever this holds.
     */
    int keepCount ;
    /**
     * Fixed id given to the focus-point spinner in the aiming dialog, so onItemSelected reacts to
     * that spinner and no other.
     */
    final int spinnerId = 146797654;
    /**
     * Aiming-point coordinates per saved position; artValues holds 0 or 1 for the switch state and
     * otnValues the aiming value or -1.
     */
    ArrayList<String> xOtnValues, nzOtnValues, yOtnValues;
    ArrayList<Integer>  artValues, otnValues;
    /**
     * Aiming-point coordinates last typed in the dialog; they prefill the next dialog and are
     * stored with the position and under the LastOTN_* keys.
     */
    String lastOtnY, lastOtnX, lastOtnNz;
    /**
     * 0 while switchGun is off and 1 while it is on; onCheckedChanged keeps it in step and commits
     * it as "FP_Art".
     */
    int  artMode;
    /**
     * Display size in pixels read in onCreate; field and button widths are fractions of
     * screenWidth.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Focus points shown in the second tab, sorted by name; PointsLoadTask replaces its contents
     * in place, and the aiming dialog's spinner and onItemSelected index into it.
     */
    List<FocusPoint> focusPoints;
    /**
     * Name of the focus-list row whose context menu is open; set in onCreateContextMenu and
     * cleared by the Cancel item.
     */
    String selectedName = "";
    FocusPoint selectedPoint;
    /**
     * Set when a scan of names finds the text of nameEdit; calculateFp and resetForm set it false
     * before a scan, and deleteCurrentPoint reads it after its own scan.
     */
    boolean nameExists;
    /**
     * Row of the fire-position list whose context menu was opened; -1 after Cancel.
     */
    int selectedIndex = -1;
    /**
     * Theme from the PrefColor preference: 0 and 1 change colours, other values keep the layout
     * colours. With theme 0, ViewUtils.highlight is passed the light grey field background,
     * otherwise 0.
     */
    int colorTheme;
    /**
     * Coordinate system from the SysKrd preference: 0 and 1 take the GaussKrugerInverse path in
     * savePointAndLocate, 2 takes the UtmCoordinate path and makes the hemisphere spinners
     * visible.
     */
    int sysKrd;
    /**
     * Large divisions per circle, 60 or 64, chosen in loadPrefs; aiming values must stay below
     * milDivisions * 100.
     */
    int milDivisions;

    /**
     * Empties the first tab's inputs and state text; editMdu, the hemisphere spinner and the ring
     * label keep their values. Turning switchGun off, when it was on, runs onCheckedChanged, which
     * shows the guns/front row and commits FP_Art as 0.
     */
    private void clearFields()
    {
        editX.setText("");
        editNz.setText("");
        editY.setText("");
        editHeight.setText("");
        editOn.setText("");
        editCanones.setText("");
        editFront.setText("");
        editTz.setText("");
        editOtklV.setText("");
        stateText.setText("");
        nameEdit.setText("");
        otnBduEdit.setText("");
        otnMduEdit.setText("");
        switchGun.setChecked(false);
    }

    /**
     * calculateOtn shows a warning toast for aiming distances outside 300 to 2500 but still
     * computes and shows the value. The dialog's own distance line in onItemSelected uses 2000 as
     * its colour threshold instead.
     */
    static final int MAX_AIMING_DISTANCE = 2500;

    /**
     * Runs the DAO delete on the calling thread; removeFocusPoint calls it from
     * AppRoomDB.databaseExecutor so the main thread does not touch the database.
     */
    private void deletePoint(FocusPoint point) {
        App_Application.getDatabase().focusPointDao().deleteFocusPoint(point);
    }

    /**
     * Runs the DAO update on the calling thread; saveFocusPoint calls it from the database
     * executor with a FocusPoint built from the form fields.
     */
    private void updatePoint(FocusPoint point) {
        App_Application.getDatabase().focusPointDao().updateFocusPoint(point);
    }

    /**
     * Adds half a circle to ON, subtracts otn and wraps the result into one full circle.
     * All values are in hundredths of a large division.
     *
     * @param ON  base direction
     * @param otn direction to subtract
     * @param bdu large divisions per circle (60 or 64)
     * @return adjusted value
     */
    public static int adjustMil(int ON, int otn, int bdu) {
        int adjusted;
        int halfVal = bdu / 2;
        int maxCount = 100 * bdu;
        // Worked example with bdu 60, so maxCount 6000: ON 1500 and otn 2000 give 3000 + 1500 =
        // 4500, then 4500 - 2000 = 2500. With ON 4000, 3000 + 4000 = 7000 wraps to 1000; otn 2500
        // is not below it, so the result is 1000 + (6000 - 2500) = 4500.
        adjusted = halfVal * 100 + ON;
        if (adjusted >= maxCount) {
            adjusted -= maxCount;
        }
        // When otn is not below adjusted, a direct subtraction would go negative, so the value
        // goes the other way round the circle by adding maxCount - otn.
        if (otn >= adjusted) {
            adjusted = adjusted + (maxCount - otn);
        } else {
            adjusted = adjusted - otn;
        }
        // Only reached when otn equals adjusted: for example 0 and 0 give 0 + 6000, which wraps
        // back to 0. So the result lies in 0..maxCount-1 when ON and otn are in that range.
        if (adjusted >= maxCount) {
            adjusted -= maxCount;
        }
        return adjusted;
    }

    /**
     * Returns false, which keeps the dialog open, when any X or Y is empty, when both points share
     * X and Y, or when CorrectionRecord reports an error code that has a message. In the remaining
     * cases it returns true, letting the dialog close.
     */
    private boolean calculateOtn(String otnX, String otnY, String otnNz, String frX, String frY, String frNz, String on) {
        if (otnX == null || otnX.isEmpty() || otnY == null || otnY.isEmpty() ||
                frX == null || frX.isEmpty() || frY == null || frY.isEmpty()) {
            return false;
        }
        // The fire position is the origin and the aiming point the target; both heights are passed
        // as "0".
        CorrectionRecord record = new CorrectionRecord();
        record.azimuthDivisions = milDivisions;
        record.originX = frX;
        record.originZone = frNz;
        record.originY = frY;
        record.originHeight = "0";
        record.targetX = otnX;
        record.targetZone = otnNz;
        record.targetY = otnY;
        record.targetHeight = "0";
        // The comparison is on the text as typed, so "012" and "12" count as different here.
        if (otnX.equals(frX) && otnY.equals(frY)) {
            MessageToast mt = new MessageToast(activity,
                    findViewById(R.id.ImgToast),
                    getResources().getString(R.string.CoordinatesMatch),
                    3);
            mt.show();
            return false;
        }
        record.coordSystem = sysKrd;
        // On 0 the code reads record.distance and record.azimuth; on any other result it looks up
        // record.errorCode.
        int result = record.calculate();
        if (result == 0) {
            // calculate aiming point
            if (record.distance < 300 || record.distance > MAX_AIMING_DISTANCE) {
                MessageToast mt = new MessageToast(activity,
                        findViewById(R.id.ImgToast),
                        getResources().getString(R.string.AimingDistance) + " "+ record.distance,
                        3);
                mt.show();
            }
            // Both fields are cleared first, so a negative result leaves them empty instead of
            // showing the previous value.
            otnBduEdit.setText("");
            otnMduEdit.setText("");
            // on holds whole large divisions and is scaled to hundredths to match
            // record.azimuth. It must parse as an integer. The dialog is opened only when the ON
            // field is non-empty.
            int otn = adjustMil(Integer.parseInt(on) * 100,
                    record.azimuth, milDivisions);
            // Example with milDivisions 60: ON "15" gives 1500, and with azimuth 2000 adjustMil
            // returns 2500. The fields show BDU "25" and MDU "00", and saveOtnPrefs commits FP_OTN
            // 2500 with the LastOTN_* coordinates.
            if (otn >= 0) {
                otnBduEdit.setText(otn / 100 + "");
                otnMduEdit.setText(String.format("%02d", otn % 100));
                otnValue = otn;
                saveOtnPrefs();
            } else {
                MessageToast mt = new MessageToast(activity,
                        findViewById(R.id.ImgToast),
                        getResources().getString(R.string.AimingDistance),
                        3);
                mt.show();
            }
            }else {
                // Error codes are 1-based indexes into the FaultCod array, so code 1 shows its
                // first message.
                String[] faultTable = getResources().getStringArray(R.array.FaultCod);
                if (record.errorCode <= faultTable.length) {
                    MessageToast mt = new MessageToast(this,
                            findViewById(R.id.ImgToast),
                            faultTable[record.errorCode-1],
                            3);
                    mt.show();
                    return false;
                }
            }
            return true;
    }

    /**
     * Hands the first tab's X, NZ and Y fields and hemisphere spinner to WgsDialog. The flag is
     * true only when width is below height, a stricter test than the portrait field uses.
     */
    public void showWgsDialog() {
        WgsDialog dialog = new WgsDialog(activity,
                screenWidth < screenHeight, screenWidth);
        dialog.bindFields(this.editX, editNz,
                editY, hemiSpinner);
        dialog.show();
    }

    /**
     * Confirm step of resetForm: the positive button runs deleteCurrentPoint, which removes the
     * saved position named in nameEdit, if there is one, and clears the form; Cancel changes
     * nothing.
     */
    private void showClearConfirm() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.AreYouSure));
        alert.setMessage(getResources().getString(R.string.DataWillBeRemoved));
        alert.setIcon(R.drawable.my_error);
        alert.setNegativeButton(getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface in,int id) {
                        in.cancel();
                    }
                });
        alert.setPositiveButton(getResources().getString(R.string.Clear),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface in,int id) {
                        deleteCurrentPoint();
                    }
                });
        alert.show();
    }

    /**
     * Confirm step for deleting a row other than the one in the form: the message shows the row's
     * name, and confirming removes selectedIndex from every parallel list and rewrites the saved
     * list. selectedIndex must still be a valid row when the dialog is built.
     */
    private void showDeleteConfirm() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.AreYouSure));
        alert.setMessage(names.get(selectedIndex) + "\n"
                + getResources().getString(R.string.DataWillBeRemoved));
        alert.setIcon(R.drawable.my_error);
        alert.setNegativeButton(getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface in,int id) {
                        in.cancel();
                    }
                });
        alert.setPositiveButton(getResources().getString(R.string.Clear),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface in,int id) {
                        removeAt(selectedIndex);
                        saveFpList();
                    }
                });
        alert.show();
    }

    /**
     * Rebuilds otnValue from the BDU and MDU fields. Both blank sets it to -1; one blank part is
     * filled in as "0" or "00"; a part out of range is blanked and highlighted.
     */
    private void updateOtnValue() {
        String bduText = otnBduEdit.getText().toString();
        String mduText = otnMduEdit.getText().toString();
        if ((bduText == null || bduText.trim().isEmpty()) && (mduText == null || mduText.trim().isEmpty())) {
            otnValue = -1;
            // Both parts blank means no aiming value, so -1 is stored and the BDU field is
            // highlighted.
            ViewUtils.highlight(otnBduEdit, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        if (bduText.trim().isEmpty() && !mduText.trim().isEmpty()) {
            otnBduEdit.setText("0");
        }
        if (!bduText.trim().isEmpty() && mduText.trim().isEmpty()) {
            otnMduEdit.setText("00");
        }
        // bduText and mduText were read before the setText calls above, so an empty part still parses as 0
        // here.
        int otnBdu = bduText.trim().isEmpty() ? 0 : Integer.parseInt(bduText);
        int otnMdu = mduText.trim().isEmpty() ? 0 : Integer.parseInt(mduText);
        // BDU is whole large divisions and must stay below milDivisions: 0..59 for a 6000 ring,
        // 0..63 for a 6400 ring.
        if (otnBdu >= milDivisions) {
            otnBduEdit.setText("");
            ViewUtils.highlight(otnBduEdit, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        // MDU must be 0..99; "120" would be blanked here.
        if (otnMdu > 99 || otnMdu < 0)
        {
            otnMduEdit.setText("");
            ViewUtils.highlight(otnMduEdit, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        // otnValue is stored in hundredths: BDU = 12 and MDU = 5 give 1205, which is shown again as
        // "12" and "05". An out-of-range BDU or MDU above returns early, so the previous otnValue
        // stays unchanged.
        otnValue = otnBdu * 100 + otnMdu;
    }

    /**
     * Writes empty or zero values to FireTrgText, CorrNum, CurKNP, CurTrg and TrgLocalized,
     * committing after each put. Runs whenever the current position is changed or stored and when
     * the form is reset.
     */
    private void resetSavedSettings() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString("FireTrgText", "" );
        editor.commit();
        editor.putInt("CorrNum", 0);
        editor.commit();
        editor.putInt("CurKNP", 0);
        editor.commit();
        editor.putInt("CurTrg", 0);
        editor.commit();
        editor.putInt("TrgLocalized", 0);
        editor.commit();
    }

    /**
     * Copies a focus point into the second tab's form for editing; a zone of 0 or less is shown
     * blank and the hemisphere spinner is not touched. Null leaves the form unchanged.
     */
    private void fillFocusFields(FocusPoint point) {
        if (point != null) {
            focusNameEdit.setText(point.name);
            focusXEdit.setText("" + point.x);
            focusYEdit.setText("" + point.y);
            focusNzEdit.setText(point.nz > 0 ? ("" + point.nz) : "");
        }
    }

    /**
     * The delete runs on the database executor, and nothing waits for it. The reload is delayed
     * 750 ms on the main looper so that the delete has time to finish before getAll runs.
     */
    private void removeFocusPoint(FocusPoint point) {
        App_Application.getDatabase();
        AppRoomDB.databaseExecutor.execute(() -> {
            deletePoint(point);
        });
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                PointsLoadTask task =
                        new PointsLoadTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 750);
    }

    /**
     * Validates the second tab's form, then writes a FocusPoint built from it on the database
     * executor and reloads the list. Checks run in order: non-empty name, zone not above 60, X and
     * Y both present. The first failure highlights its field and stops.
     */
    private void saveFocusPoint() {
        if (focusNameEdit.getText().toString().trim().isEmpty()) {
            ViewUtils.highlight(focusNameEdit, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        if (!focusNzEdit.getText().toString().isEmpty() &&
                Integer.parseInt(focusNzEdit.getText().toString()) > 60 ) {
            ViewUtils.highlight(focusNzEdit, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        if (focusXEdit.getText().toString().isEmpty() && !focusYEdit.getText().toString().isEmpty()) {
            ViewUtils.highlight(focusXEdit, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        if (focusYEdit.getText().toString().isEmpty() && !focusXEdit.getText().toString().isEmpty()) {
            ViewUtils.highlight(focusYEdit, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        if (focusYEdit.getText().toString().isEmpty() && focusXEdit.getText().toString().isEmpty()) {
            ViewUtils.highlight(focusXEdit, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            ViewUtils.highlight(focusYEdit, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        // The name is trimmed; the zone is set only when its field is non-empty.
        FocusPoint point = new FocusPoint(focusNameEdit.getText().toString().trim());
        point.x = Integer.parseInt(focusXEdit.getText().toString());
        point.y = Integer.parseInt(focusYEdit.getText().toString());
        if (!focusNzEdit.getText().toString().isEmpty()) {
            point.nz = Integer.parseInt(focusNzEdit.getText().toString());
        }
        App_Application.getDatabase();
        AppRoomDB.databaseExecutor.execute(() -> {
            updatePoint(point);
        });
        MessageToast mt = new MessageToast(this,
                findViewById(R.id.ImgToast),
                getResources().getString(R.string.Saved),
                6);
        mt.show();
        // Hides the keyboard from whatever view holds focus after saving.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Two reloads follow: one now and one 750 ms later, after the executor has had time to run
        // the update, as in removeFocusPoint.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                PointsLoadTask task =
                        new PointsLoadTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 750);
        PointsLoadTask task =
                new PointsLoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks for the text of nameEdit among the saved names, the last match winning, and removes
     * that row when found; it relies on resetForm having set nameExists false. In every case the
     * form and coordinates are cleared and the list is rewritten.
     */
    private void deleteCurrentPoint() {
        int index = 0;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(nameEdit.getText().toString().trim())) {
                nameExists = true;
                index = i;
            }
        }
        if (nameExists) {
            removeAt(index);
             }
        longitude = 0f;
        latitude = 0f;
        clearFields();
        saveFpList();
    }

    /**
     * Removes index from all eighteen parallel lists together so they stay aligned, then refreshes
     * the list view; callers save with saveFpList. index must be valid for every list.
     */
    private void removeAt(int index)
    {
        names.remove(index);
        xValues.remove(index);
        nzValues.remove(index);
        yValues.remove(index);
        hemiValues.remove(index);
        hValues.remove(index);
        frontValues.remove(index);
        onValues.remove(index);
        gunValues.remove(index);
        tzValues.remove(index);
        dvValues.remove(index);
        latValues.remove(index);
        lngValues.remove(index);
        artValues.remove(index);
        otnValues.remove(index);
        xOtnValues.remove(index);
        nzOtnValues.remove(index);
        yOtnValues.remove(index);
        pointsAdapter.notifyDataSetChanged();
    }

    /**
     * Commits the last aiming coordinates and otnValue right after calculateOtn succeeds, so they
     * are kept even if the position is never stored. The editor is reused and each put is
     * committed on its own.
     */
    private void saveOtnPrefs() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastOTN_X", lastOtnX).commit();
        editor.putString("LastOTN_Y", lastOtnY).commit();
        editor.putString("LastOTN_NZ", lastOtnNz).commit();
        editor.putInt("FP_OTN", otnValue).commit();
    }

    /**
     * Called from onDestroy: rereads the BDU and MDU fields through updateOtnValue, then commits
     * FP_OTN and FP_Art, which loadPrefs restores on the next start.
     */
    private void savePrefs() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null)
            return;
        updateOtnValue();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("FP_OTN", otnValue).commit();
        editor.putInt("FP_Art", artMode).commit();
       }

    /**
     * Theme 0 gives a tinted background and blue text on light grey fields, theme 1 a transparent
     * background and black text; other themes keep the layout colours. State, ring and MDU colours
     * are set for every theme. tabs is read here, and onCreate assigns it before the pager gets
     * its adapter.
     */
    private void applyColorTheme() {
        switch (colorTheme) {
            case 0:
                tabs.setBackgroundColor(Color.argb(200, 180, 180, 120));
                mainLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
                editX.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editNz.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editY.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editHeight.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editOn.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editMdu.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editCanones.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editTz.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editOtklV.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editFront.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editX.setTextColor(Color.BLUE);
                editNz.setTextColor(Color.BLUE);
                editY.setTextColor(Color.BLUE);
                editHeight.setTextColor(Color.BLUE);
                editOn.setTextColor(Color.BLUE);
                editCanones.setTextColor(Color.BLUE);
                editTz.setTextColor(Color.BLUE);
                editOtklV.setTextColor(Color.BLUE);
                editFront.setTextColor(Color.BLUE);
                nameEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nameEdit.setTextColor(Color.BLUE);
                pointsList.setBackgroundColor(Color.argb(120, 180, 180, 120));
                otnMduEdit.setTextColor(Color.BLUE);
                otnBduEdit.setTextColor(Color.BLUE);
                otnMduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                otnBduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                break;

            case 1:
                mainLayout.setBackgroundColor(Color.TRANSPARENT);
                tabs.setBackgroundColor(Color.LTGRAY);
                editX.setTextColor(Color.BLACK);
                editNz.setTextColor(Color.BLACK);
                editY.setTextColor(Color.BLACK);
                editHeight.setTextColor(Color.BLACK);
                editOn.setTextColor(Color.BLACK);
                editCanones.setTextColor(Color.BLACK);
                editTz.setTextColor(Color.BLACK);
                editOtklV.setTextColor(Color.BLACK);
                editFront.setTextColor(Color.BLACK);
                nameEdit.setTextColor(Color.BLACK);
                otnMduEdit.setTextColor(Color.BLACK);
                otnBduEdit.setTextColor(Color.BLACK);
                break;

            case 2:
                break;
            default:
                break;
        }
        stateText.setTextColor(Color.RED);
        ringText.setTextColor(Color.GRAY);
        editMdu.setTextColor(Color.GRAY);
    }

    /**
     * Second-tab counterpart of applyColorTheme: theme 0 tints the layout and fields, theme 1
     * clears the layout background, and both then set blue field text. Other themes return early
     * after setting the shared state, ring and MDU colours.
     */
    private void applyFocusTheme() {
        switch (colorTheme) {
            case 0:
                focusLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
                focusNameEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                focusXEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                focusNzEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                focusYEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                focusNzEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                break;
            case 1:
                focusLayout.setBackgroundColor(Color.TRANSPARENT);
                break;
            default:
                stateText.setTextColor(Color.RED);
                ringText.setTextColor(Color.GRAY);
                editMdu.setTextColor(Color.GRAY);
                return;
        }
        focusNameEdit.setTextColor(Color.BLUE);
        focusXEdit.setTextColor(Color.BLUE);
        focusNzEdit.setTextColor(Color.BLUE);
        focusYEdit.setTextColor(Color.BLUE);
        focusNzEdit.setTextColor(Color.BLUE);
        stateText.setTextColor(Color.RED);
        ringText.setTextColor(Color.GRAY);
        editMdu.setTextColor(Color.GRAY);

    }

    // update header.
    private void updateFocusHeader() {
        // Sets the focus list's header to the FocusPoints string and the count, for three points "
        // <label> - 3". The cast holds because a header view was added before setAdapter, which
        // makes ListView wrap its adapter in a HeaderViewListAdapter; getView(0) returns that
        // header.
        if (this.focusList == null)
            return;
        HeaderViewListAdapter hv = (HeaderViewListAdapter)this.focusList.getAdapter();
        TextView t = (TextView) hv.getView(0, null, null);
        // The font is loaded from assets each time the header is refreshed.
        t.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Roboto-BoldItalic.ttf"));
        if (this.focusPoints != null && !this.focusPoints.isEmpty()) {
            String s = String.format("  %s - %d",
                    getResources().getString(R.string.FocusPoints),
                    this.focusPoints.size());
            t.setText(s);
        } else {
            String s = String.format("  %s - 0",
                    getResources().getString(R.string.FocusPoints));
            t.setText(s);
        }
    }

    //Focus Points Tab content. (Второй таб)
    public void MakeContentFocusPoints(View view) {
        // Binds the second tab's views from the inflated page, sizes them, applies the theme and
        // starts the first load of focus points. The header TextView is added before setAdapter so
        // that updateFocusHeader's cast works; focusPoints starts empty and PointsLoadTask fills
        // it.
        focusLayout = (LinearLayout) view.findViewById(R.id.focus_ML);
        focusNameEdit = (EditText) view.findViewById(R.id.focus_name);
        focusHemiSpinner = (Spinner) view.findViewById(R.id.focus_hemi);
        focusXEdit = (EditXY) view.findViewById(R.id.focus_X);
        focusNzEdit = (EditText) view.findViewById(R.id.focus_NZ);
        focusYEdit = (EditXY) view.findViewById(R.id.focus_Y);
        focusSaveImage = (ImageView) view.findViewById(R.id.focus_Save);
        // The save icon is a square three quarters of MainActivity.buttonHeight.
        focusSaveImage.getLayoutParams().width = (int)(MainActivity.buttonHeight * 0.75);
        focusSaveImage.getLayoutParams().height = (int)(MainActivity.buttonHeight * 0.75);
        focusSaveImage.setOnClickListener(activity);
        if (portrait) {
            focusXEdit.getLayoutParams().width = (int)(screenWidth * 0.3);
            focusYEdit.getLayoutParams().width = (int)(screenWidth * 0.3);
        } else {
            focusXEdit.getLayoutParams().width = (int)(screenWidth * 0.2);
            focusYEdit.getLayoutParams().width = (int)(screenWidth * 0.2);
        }
        focusXEdit.setNextField(7, focusNzEdit);
        focusNzEdit.addTextChangedListener(new AutoAdvanceWatcher(focusNzEdit, focusYEdit, 2));
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.HemiS,
                android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        focusHemiSpinner.setAdapter(spinnerAdapter); // Вызываем адаптер
        focusHemiSpinner.setSelection(0);
        // sysKrd and colorTheme are read in onCreate, before the pages are built.
        if (sysKrd < 2) {
            focusHemiSpinner.setVisibility(View.GONE);
        } else {
            focusHemiSpinner.setVisibility(View.VISIBLE);
        }
        applyFocusTheme();
        //focus list
        focusPoints = new ArrayList<>();
        focusList = (ListView) view.findViewById(R.id.focus_FocusList);
        focusAdapter = new FocusPointAdapter(this, sysKrd, colorTheme, focusPoints);
        TextView t = new TextView(this);
        focusList.addHeaderView(t);
        focusList.setAdapter(focusAdapter);
        focusAdapter.notifyDataSetChanged();
        updateFocusHeader();
        registerForContextMenu(focusList);
        PointsLoadTask task =
                new PointsLoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Fire points Tab 1 (Первый таб)!
    //Fire points Tab content
    @SuppressLint("DefaultLocale")
    public void MakeContentFPs(View view) {
        // Binds the first tab's views, wires its buttons and restores state. initLists replaces
        // the lists made in onCreate before they are handed to FpListAdapter, loadFpList then
        // fills them, loadPrefs restores the form and posts the switch and aiming restore, and
        // applyColorTheme runs after loadPrefs has reread colorTheme.
        mainLayout = (LinearLayout) view.findViewById(R.id.fp_ML);
        editX = (EditXY) view.findViewById(R.id.fp_X);
        editNz = (EditText) view.findViewById(R.id.fp_NZ);
        editY = (EditXY) view.findViewById(R.id.fp_Y);
        editHeight = (EditText) view.findViewById(R.id.fp_H);
        editOn = (EditText) view.findViewById(R.id.fp_ON);
        editMdu = (EditText) view.findViewById(R.id.fp_mdu);
        editCanones = (EditText) view.findViewById(R.id.fp_Canones);
        editFront = (EditText) view.findViewById(R.id.fp_Front);
        editTz = (EditText) view.findViewById(R.id.fp_TZ);
        editOtklV = (EditText) view.findViewById(R.id.fp_OtklV);
        stateText = (TextView) view.findViewById(R.id.fp_state);
        editX.setNextField(7, editNz);
        editNz.addTextChangedListener(new AutoAdvanceWatcher(editNz, editY, 2));
        editY.setNextField(6, editHeight);
        ringText = (TextView) view.findViewById(R.id.fp_Ring);
        ringText.setEnabled(false);
        // editMdu is fixed at "00" and disabled, so ON is entered in whole large divisions;
        // calculateOtn scales it by 100.
        editMdu.setText("00");
        editMdu.setEnabled(false);
        stateText.setText("");
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.HemiS,
                android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hemiSpinner = (Spinner) view.findViewById(R.id.fp_hemi);
        hemiSpinner.setAdapter(spinnerAdapter); // Вызываем адаптер
        hemiSpinner.setSelection(0);
        nameEdit = (EditText) view.findViewById(R.id.fp_name);
        calcButton = (Button) view.findViewById(R.id.fp_BtCalculate);
        clearButton = (Button) view.findViewById(R.id.fp_BtClear);
        setCurrButton = (Button) view.findViewById(R.id.fp_btSetCurr);
        // The three buttons share 97% of the width: 1080 px gives (int) 1047.6 = 1047, divided by
        // 3 = 349 px each.
        setCurrButton.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;
        clearButton.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;
        calcButton.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;
        calcButton.setOnClickListener(activity);
        clearButton.setOnClickListener(activity);
        setCurrButton.setOnClickListener(activity);
        // Hemisphere selection is shown only for UTM
        if (sysKrd < 2) {
            hemiSpinner.setVisibility(View.GONE);
        }
        else {
            hemiSpinner.setVisibility(View.VISIBLE);
        }
        initLists();
        pointsList = (ListView) view.findViewById(R.id.listFPs);
        // 40 matches the row cap used by loadFpList, saveFpList and calculateFp.
        pointsAdapter = new FpListAdapter(this, names, xValues, nzValues, yValues,
                hemiValues, hValues, onValues, gunValues, frontValues, tzValues, dvValues, null, artValues, otnValues,
                colorTheme, 40, sysKrd);
        pointsList.setAdapter(pointsAdapter);
        pointsAdapter.colorMode = colorTheme;
        pointsAdapter.sysKrd = this.sysKrd;
        pointsAdapter.notifyDataSetChanged();
        nameExists = false;
        // Gun switch
        switchGun = (Switch) view.findViewById(R.id.switch_FP_Gun);
        // Off shows the guns/front inputs and on shows the aiming inputs; the labels come from
        // Div_Batr and Div_Canone.
        switchGun.setShowText(true);
        switchGun.setTextOff(getResources().getText(R.string.Div_Batr));
        switchGun.setTextOn(getResources().getText(R.string.Div_Canone));
        switchGun.setText("");
        switchGun.setThumbDrawable(new ColorDrawable(Color.GRAY));
        switchGun.setOnCheckedChangeListener(this);
        switchGun.setChecked(false);
        //ОТН
        otnBduEdit = (EditText) view.findViewById(R.id.fp_OTNbdu);
        otnMduEdit = (EditText) view.findViewById(R.id.fp_OTNmdu);
        //OTN AutoAdvanceWatchers
        otnBduEdit.addTextChangedListener(new AutoAdvanceWatcher(otnBduEdit, otnMduEdit, 2));
        otnMduEdit.addTextChangedListener(new AutoAdvanceWatcher(otnMduEdit, editTz, 2));
        LinearLayout gunsFrontLayout = (LinearLayout)view.findViewById(R.id.Layot_GunsFront);
        gunsFrontLayout.setVisibility(View.VISIBLE);
        LinearLayout otnLayout = (LinearLayout)view.findViewById(R.id.Layot_OTN);
        // The aiming row starts hidden to match the switch being off; loadPrefs may turn it on
        // later.
        otnLayout.setVisibility(View.GONE);
        switchGun.setChecked(false);
        //OTN Dialog
        calcOtnButton = (Button) view.findViewById(R.id.fp_btCalcOTN);
        calcOtnButton.setOnClickListener(this);
        // Reset last aiming point coordinates
        lastOtnNz = lastOtnY = lastOtnX = "";
        // The aiming coordinates are cleared above and reread by loadPrefs below. Same portrait
        // test as onCreate: in portrait X and Y take 30% and height 15% of the width, in landscape
        // 20% and 10%, and front and TZ take the narrow share.
        boolean portrait = screenWidth <= screenHeight;
        double narrowWidth;
        if (portrait) {
            editX.getLayoutParams().width = (int) (screenWidth * 0.3);
            editY.getLayoutParams().width = (int) (screenWidth * 0.3);
            editHeight.getLayoutParams().width = (int) (screenWidth * 0.15);
            narrowWidth = 0.15;
        } else {
            editX.getLayoutParams().width = (int) (screenWidth * 0.2);
            editY.getLayoutParams().width = (int) (screenWidth * 0.2);
            editHeight.getLayoutParams().width = (int) (screenWidth * 0.1);
            narrowWidth = 0.1;
        }
        editFront.getLayoutParams().width = (int) (screenWidth * narrowWidth);
        editTz.getLayoutParams().width = (int) (screenWidth * narrowWidth);
        // Button sizes
        if (MainActivity.isLargeScreen) {
            // On large screens the three main buttons take the shared height and text size; the
            // OTN button height is set twice and ends at 70% of buttonHeight.
            setCurrButton.getLayoutParams().height = MainActivity.buttonHeight;
            setCurrButton.setTextSize(MainActivity.textSize);
            clearButton.getLayoutParams().height = MainActivity.buttonHeight;
            clearButton.setTextSize(MainActivity.textSize);
            calcButton.getLayoutParams().height = MainActivity.buttonHeight;
            calcButton.setTextSize(MainActivity.textSize);
            calcOtnButton.getLayoutParams().height =  (int)(MainActivity.buttonHeight * 0.6);
            switchGun.getLayoutParams().height =  (int)(MainActivity.buttonHeight * 0.6);
            calcOtnButton.getLayoutParams().height = (int)(MainActivity.buttonHeight * 0.7);
        }
        else { //телефон
            switchGun.getLayoutParams().height = (int)(MainActivity.buttonHeight * 1.25);
            // height of button reduced by 25%
            calcOtnButton.getLayoutParams().height = (int)(MainActivity.buttonHeight * 0.75);
        }
        //fpSave
        ImageView iv = (ImageView) view.findViewById(R.id.fpSave);
        iv.getLayoutParams().width = (int) (MainActivity.buttonHeight * 0.75);
        iv.getLayoutParams().height = (int) (MainActivity.buttonHeight * 0.75);
        iv.setOnClickListener(activity);
        registerForContextMenu(pointsList);
        // loadFpList fills the lists after the adapter was created; loadPrefs then restores the
        // form and the theme value before applyColorTheme uses it.
        loadFpList();
        loadPrefs();
        // Apply Color Theme
        applyColorTheme();
        Button wgsButton = (Button) view.findViewById(R.id.fp_WGS);
        wgsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWgsDialog();
            }
        });
        ImageView clearImage = (ImageView) view.findViewById(R.id.fpClear);
        clearImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearFields();
            }
        });
    }

    /**
     * Appends each saved position from keys such as FP_Name0 and FP_X0, up to Keep_FP or 40,
     * whichever is smaller; missing keys default to "", 0, 0f, or -1 for FP_OTN. It appends
     * instead of replacing, so the lists must be empty, as after initLists.
     */
    void loadFpList() {
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null)
            return;
        keepCount = prefs.getInt("Keep_FP", 0);
        for (int i = 0; i < keepCount && i < 40; i++) {
            names.add(prefs.getString(String.format("FP_Name%d", i), ""));
            xValues.add(prefs.getString(String.format("FP_X%d", i), ""));
            nzValues.add(prefs.getString(String.format("FP_Z%d", i), ""));
            yValues.add(prefs.getString(String.format("FP_Y%d", i), ""));
            hemiValues.add(prefs.getInt(String.format("FP_Hemi%d", i), 0));
            hValues.add(prefs.getString(String.format("FP_H%d", i), ""));
            frontValues.add(prefs.getString(String.format("FP_F%d", i), ""));
            onValues.add(prefs.getString(String.format("FP_ON%d", i), ""));
            gunValues.add(prefs.getString(String.format("FP_Guns%d", i), ""));
            tzValues.add(prefs.getString(String.format("FP_TZ%d", i), ""));
            dvValues.add(prefs.getString(String.format("FP_dV%d", i), ""));
            latValues.add(prefs.getFloat(String.format("FP_Lat%d", i), 0f));
            lngValues.add(prefs.getFloat(String.format("FP_Lng%d", i), 0f));
            xOtnValues.add(prefs.getString(String.format("FP_X_OTN%d", i), ""));
            nzOtnValues.add(prefs.getString(String.format("FP_Z_OTN%d", i), ""));
            yOtnValues.add(prefs.getString(String.format("FP_Y_OTN%d", i), ""));
            artValues.add(prefs.getInt(String.format("FP_Art%d", i), 0));
            otnValues.add(prefs.getInt(String.format("FP_OTN%d", i), -1));
        }
        // dX and dY are stored outside the list and feed the GaussKrugerInverse conversion.
        dX = prefs.getInt("dX", 0);
        dY = prefs.getInt("dY", 0);
    }

    /**
     * Restores the ring, theme and last current position from preferences. A PrefBDU value of 1,
     * the default, gives a 60-division ring and any other value 64; the ring label joins the SK42
     * or UTM name with the matching ring name.
     */
    void loadPrefs() {
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        sysKrd = prefs.getInt("SysKrd",0);
        String Krd = getResources().getString(R.string.SK42);
        if (sysKrd == 2) {
            Krd = getResources().getString(R.string.UTM);
        }
        int bdu = prefs.getInt(getResources().getString(R.string.PrefBDU), 1);
        if (bdu == 1) {
            milDivisions = 60;
            ringText.setText(Krd + "  " + getResources().getString(R.string.Mil6000));
        }
        else {
            milDivisions = 64;
            ringText.setText(Krd+"  "+getResources().getString(R.string.Mil6400));
        }
        //Установить цветовую тему сразу.
        colorTheme = prefs.getInt(getResources().getString(R.string.PrefColor), 0);
        editX.setText(prefs.getString("FP_X", ""));
        editNz.setText(prefs.getString("FP_NZ", ""));
        editY.setText(prefs.getString("FP_Y", ""));
        editHeight.setText(prefs.getString("FP_H", ""));
        editOn.setText(prefs.getString("FP_ON", ""));
        editCanones.setText(prefs.getString("FP_CANONES", ""));
        editFront.setText(prefs.getString("FP_F", ""));
        editTz.setText(prefs.getString("FP_TZ", ""));
        editOtklV.setText(prefs.getString("FP_OTKLV", ""));
        nameEdit.setText(prefs.getString("FP_NAME", ""));
        // Only stored positions 0 and 1 are applied to the spinner; larger values are ignored.
        if (prefs.getInt("FP_Hemi", 0) <= 1) {
            hemiSpinner.setSelection(prefs.getInt("FP_Hemi", 0));
        }
        artMode = prefs.getInt("FP_Art", 0);
        otnValue = prefs.getInt("FP_OTN",-1);
        lastOtnX = prefs.getString("LastOTN_X", "");
        lastOtnY = prefs.getString("LastOTN_Y", "");
        lastOtnNz = prefs.getString("LastOTN_NZ", "");
        // The switch and aiming fields are set in a posted runnable that runs after the current
        // setup; turning the switch on there runs onCheckedChanged, which swaps the visible rows.
        // A stored value outside 0..milDivisions*100-1, such as 6100 on a 60 ring, is not shown.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (artMode == 0) {
                    switchGun.setChecked(false);
                } else {
                    switchGun.setChecked(true);
                    if (otnValue >= 0 && otnValue < milDivisions * 100) {
                        if (otnBduEdit != null && otnMduEdit != null) {
                            otnBduEdit.setText("" + otnValue / 100);
                            otnMduEdit.setText(String.format("%02d", otnValue % 100));
                        }
                    }
                }
            }
        });
    }

    /**
     * Makes the first checked row of the saved list the current position: copies its fields into
     * the form, resets the five progress keys, saves the form through savePointAndLocate and
     * restores the row's aiming state. savePointAndLocate recomputes latitude and longitude from
     * the copied coordinates, replacing the stored ones just loaded. With no row checked nothing
     * changes.
     */
    public void setCurrentPoint() {
        for (int i = 0; i < pointsList.getCount(); i++) {
            if (pointsAdapter.checkedStates.get(i) != 1)
                continue;
            nameEdit.setText(names.get(i));
            editX.setText(xValues.get(i));
            editY.setText(yValues.get(i));
            editNz.setText(nzValues.get(i));
            editHeight.setText(hValues.get(i));
            editFront.setText(frontValues.get(i));
            editOn.setText(onValues.get(i));
            editCanones.setText(gunValues.get(i));
            editTz.setText(tzValues.get(i));
            editOtklV.setText(dvValues.get(i));
            hemiSpinner.setSelection(hemiValues.get(i));
            this.latitude = latValues.get(i);
            this.longitude = lngValues.get(i);
            resetSavedSettings();
            // save the current fire position
            savePointAndLocate();
            stateText.setText("");
            this.lastOtnX = this.xOtnValues.get(i);
            this.lastOtnY = this.yOtnValues.get(i);
            this.lastOtnNz = this.nzOtnValues.get(i);
            this.otnValue = this.otnValues.get(i);
            this.artMode = this.artValues.get(i);
            if (this.artMode == 0) {
                switchGun.setChecked(false);
            } else {
                switchGun.setChecked(true);
                this.otnValue = this.otnValues.get(i);
                if (this.otnValue >= 0 && this.otnValue < milDivisions * 100) {
                    if (otnBduEdit != null && otnMduEdit != null) {
                        otnBduEdit.setText("" + this.otnValue / 100);
                        otnMduEdit.setText(String.format("%02d", this.otnValue % 100));
                    }
                }
            }
            // Clears the adapter's check states and also unchecks the boxes of the rows currently
            // on screen; setting i to the count below ends the loop, so later checked rows are
            // ignored.
            pointsAdapter.resetChecks();
            pointsAdapter.notifyDataSetChanged();
            for (int j = 0; j < pointsList.getChildCount(); j++) {
                View v = pointsList.getChildAt(j);
                CheckBox chBox = (CheckBox) v.findViewById(R.id.fp_chBox);
                if (chBox.isChecked()) {
                    chBox.setChecked(false);
                }
            }
            i = pointsList.getCount();
        }
    }

    /**
     * The five progress keys are reset at once, before the confirm; only the row removal and form
     * clearing wait for the user. nameExists is cleared so deleteCurrentPoint's scan starts fresh.
     */
    public void resetForm() {
        resetSavedSettings();
        nameExists = false;
        showClearConfirm();
    }

    /**
     * Validates the first tab, saves it as the current position, then stores it in the saved list
     * under its name, replacing a row with the same name or appending a new one. Each failed check
     * writes a message to stateText, highlights its field and returns.
     */
    public void calculateFp() {
        stateText.setText("");
        int len = editX.getText().toString().trim().length();
        if (len < 1) {
            stateText.setText(getResources().getString(R.string.SelectX));
            ViewUtils.highlight(editX, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        // A lone minus sign in X is rejected like an empty field.
        if (editX.getText().toString().equals("-")) {
            stateText.setText(getResources().getString(R.string.SelectX));
            ViewUtils.highlight(editX, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        len = editY.getText().toString().trim().length();
        if (len < 1) {
            stateText.setText(getResources().getString(R.string.SelectY));
            ViewUtils.highlight(editY, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        len = editNz.getText().toString().trim().length();
        // A zone above 60, such as "61", is rejected; an empty zone passes.
        if (len > 0 && Integer.parseInt(editNz.getText().toString().trim()) > 60) {
            stateText.setText(getResources().getString(R.string.SelectNZ));
            ViewUtils.highlight(editNz, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        len = editOn.getText().toString().trim().length();
        // ON above milDivisions is rejected: on a 60 ring "61" fails.
        if (len > 0 && Integer.parseInt(editOn.getText().toString().trim()) > milDivisions) {
            stateText.setText(getResources().getString(R.string.SelectON));
            ViewUtils.highlight(editOn, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        len = editCanones.getText().toString().trim().length();
        // A gun count of 0 is rejected; an empty count passes.
        if (len > 0 && Integer.parseInt(editCanones.getText().toString().trim()) == 0) {
            stateText.setText(getResources().getString(R.string.SelectPositivNum));
            ViewUtils.highlight(editCanones, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        len = nameEdit.getText().toString().trim().length();
        if (len < 1) {
            stateText.setText(getResources().getString(R.string.SelectName));
            ViewUtils.highlight(nameEdit, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
            return;
        }
        // Spaces become underscores, so "A B" is stored as "A_B", and the field is updated to
        // match.
        String name = nameEdit.getText().toString().trim().replace(" ", "_");
        nameEdit.setText(name);
        // The form is saved as the current position before the cap is checked, so with 40 rows the
        // current position is still saved but the list is neither updated nor extended.
        savePointAndLocate();
        if (pointsList.getCount() >= 40)
            return;
        nameExists = false;
        int i = 0;
        // The last matching row wins.
        for (int pos = 0; pos < names.size(); pos++) {
            if (names.get(pos).equals(nameEdit.getText().toString().trim())) {
                nameExists = true;
                i = pos;
            }
        }
        if (nameExists) {
            names.set(i, nameEdit.getText().toString().trim());
            xValues.set(i, editX.getText().toString().trim());
            nzValues.set(i, editNz.getText().toString().trim());
            yValues.set(i, editY.getText().toString().trim());
            hemiValues.set(i, hemiSpinner.getSelectedItemPosition());
            hValues.set(i, editHeight.getText().toString().trim());
            frontValues.set(i, editFront.getText().toString().trim());
            onValues.set(i, editOn.getText().toString().trim());
            gunValues.set(i, editCanones.getText().toString().trim());
            tzValues.set(i, editTz.getText().toString().trim());
            dvValues.set(i, editOtklV.getText().toString().trim());
            latValues.set(i, this.latitude);
            lngValues.set(i, this.longitude);
            xOtnValues.set(i, lastOtnX);
            yOtnValues.set(i, lastOtnY);
            nzOtnValues.set(i, lastOtnNz);
            artValues.set(i, switchGun.isChecked() ? 1 : 0);
            // updateOtnValue rereads the BDU and MDU fields so the stored value matches what is
            // shown.
            updateOtnValue();
            otnValues.set(i, otnValue);
        }
        if (!nameExists) {
            names.add(nameEdit.getText().toString().trim());
            xValues.add(editX.getText().toString().trim());
            nzValues.add(editNz.getText().toString().trim());
            yValues.add(editY.getText().toString().trim());
            hemiValues.add(hemiSpinner.getSelectedItemPosition());
            hValues.add(editHeight.getText().toString().trim());
            frontValues.add(editFront.getText().toString().trim());
            onValues.add(editOn.getText().toString().trim());
            gunValues.add(editCanones.getText().toString().trim());
            tzValues.add(editTz.getText().toString().trim());
            dvValues.add(editOtklV.getText().toString().trim());
            latValues.add(this.latitude);
            lngValues.add(this.longitude);
            xOtnValues.add(lastOtnX);
            yOtnValues.add(lastOtnY);
            nzOtnValues.add(lastOtnNz);
            artValues.add(switchGun.isChecked() ? 1 : 0);
            updateOtnValue();
            otnValues.add(otnValue);
        }
        // After the list is written, row checks are cleared and the five progress keys are reset.
        saveFpList();
        pointsAdapter.resetChecks();
        pointsAdapter.notifyDataSetChanged();
        for (i = 0; i < pointsList.getChildCount(); i++) {
            View v = pointsList.getChildAt(i);
            CheckBox chBox = (CheckBox) v.findViewById(R.id.fp_chBox);
            if (chBox.isChecked()) {
                chBox.setChecked(false);
            }
        }
        stateText.setText("");
        resetSavedSettings();
        MessageToast mt = new MessageToast(this,
                findViewById(R.id.ImgToast),
                getResources().getString(R.string.Saved),
                6);
        mt.show();
    }

    /**
     * Only switchGun registers this listener. Off shows the guns/front row and hides the aiming
     * row; on does the reverse. artMode follows and is committed at once, so the state survives a
     * restart.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!switchGun.isChecked()) {
            LinearLayout gunsFrontLayout = (LinearLayout) findViewById(R.id.Layot_GunsFront);
            gunsFrontLayout.setVisibility(View.VISIBLE);
            LinearLayout otnLayout = (LinearLayout) findViewById(R.id.Layot_OTN);
            otnLayout.setVisibility(View.GONE);
            artMode = 0;
        } else {
            LinearLayout gunsFrontLayout = (LinearLayout) findViewById(R.id.Layot_GunsFront);
            gunsFrontLayout.setVisibility(View.GONE);
            LinearLayout otnLayout = (LinearLayout) findViewById(R.id.Layot_OTN);
            otnLayout.setVisibility(View.VISIBLE);
            artMode = 1;
        }
        editor.putInt("FP_Art", artMode).commit();
    }

    /**
     * Shared listener for the buttons and save icons of both tabs, dispatched by view id; fpSave
     * and the calculate button both run calculateFp.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.focus_Save: {
                saveFocusPoint();
                break;
            }
            case R.id.fp_btCalcOTN: {
                // Each empty required field is highlighted before the shared check, so every
                // missing field shows at once; the aiming dialog opens only with X, Y and ON
                // present.
                if (editX.getText().toString().isEmpty()) {
                    ViewUtils.highlight(editX, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
                }
                if (editY.getText().toString().isEmpty()) {
                    ViewUtils.highlight(editY, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
                }
                if (editOn.getText().toString().isEmpty()) {
                    ViewUtils.highlight(editOn, colorTheme == 0 ? Color.argb(120, 230, 230, 230) : 0);
                }
                if (editX.getText().toString().isEmpty() ||
                        editY.getText().toString().isEmpty() ||
                        editOn.getText().toString().isEmpty()) {
                    MessageToast mt = new MessageToast(this,
                            this.findViewById(R.id.ImgToast),
                            this.getResources().getString(R.string.SpecifyAllDataForCalculation),
                            3);
                    mt.show();
                    return;
                }
                showOtnDialog();
                break;
            }
            case R.id.fpSave: {
                calculateFp();
                break;
            }
            case R.id.fp_BtCalculate: {
                calculateFp();
                break;
            }
            case R.id.fp_BtClear: {
                resetForm();
                break;
            }
            case R.id.fp_btSetCurr: {
                setCurrentPoint();
                break;
            }
        }
    }

    /**
     * Item ids 0, 1 and 2 are Delete, the set/Correct item and Cancel as added in
     * onCreateContextMenu; the current pager page tells which list the menu came from. The event
     * is always reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (pager.getCurrentItem() == 0) {
            if (item.getItemId() == 0) {
                // Remove point
                if (selectedIndex >= 0 &&
                        selectedIndex < names.size()) {
                    // Deleting the row shown in the form goes through resetForm, which also clears
                    // the form; any other row is removed after its own confirm.
                    if (nameEdit.getText().toString().trim().equals(names.get(selectedIndex))) {
                        resetForm();
                    } else {
                        showDeleteConfirm();
                    }
                }
            }
            if (item.getItemId() == 1) {
                // Set current
                if (selectedIndex >= 0 &&
                        selectedIndex < names.size()) {
                    // Same copy-into-form steps as setCurrentPoint, for the pressed row instead of
                    // the checked one.
                    nameEdit.setText(names.get(selectedIndex));
                    editX.setText(xValues.get(selectedIndex));
                    editY.setText(yValues.get(selectedIndex));
                    editNz.setText(nzValues.get(selectedIndex));
                    editHeight.setText(hValues.get(selectedIndex));
                    editFront.setText(frontValues.get(selectedIndex));
                    editOn.setText(onValues.get(selectedIndex));
                    editCanones.setText(gunValues.get(selectedIndex));
                    editTz.setText(tzValues.get(selectedIndex));
                    editOtklV.setText(dvValues.get(selectedIndex));
                    hemiSpinner.setSelection(hemiValues.get(selectedIndex));
                    this.latitude = latValues.get(selectedIndex);
                    this.longitude = lngValues.get(selectedIndex);
                    resetSavedSettings();
                    // save the current fire position
                    savePointAndLocate();
                    stateText.setText("");
                    this.lastOtnX = this.xOtnValues.get(selectedIndex);
                    this.lastOtnY = this.yOtnValues.get(selectedIndex);
                    this.lastOtnNz = this.nzOtnValues.get(selectedIndex);
                    this.otnValue = this.otnValues.get(selectedIndex);
                    this.artMode = artValues.get(selectedIndex);
                    if (this.artMode == 0) {
                        switchGun.setChecked(false);
                    } else {
                        switchGun.setChecked(true);
                        this.otnValue = this.otnValues.get(selectedIndex);
                        if (this.otnValue >= 0 && this.otnValue < milDivisions * 100) {
                            if (otnBduEdit != null && otnMduEdit != null) {
                                otnBduEdit.setText("" + this.otnValue / 100);
                                otnMduEdit.setText(String.format("%02d", this.otnValue % 100));
                            }
                        }
                    }
                    nameExists = false;
                }
            }
            if (item.getItemId() == 2) {
                // Cancel
                selectedIndex = -1;
            }
        }
        // Focus list: Delete removes the pressed point from the database and reloads; Correct
        // copies it into the form, where saving writes it back.
        if (pager.getCurrentItem() == 1) {
            if (item.getItemId() == 0) {
                // Remove point
                removeFocusPoint(selectedPoint);
            }
            if (item.getItemId() == 1) {
                // Edit point
                fillFocusFields(selectedPoint);
            }
            if (item.getItemId() == 2) {
                // Cancel
                selectedName = "";
                selectedPoint = null;
            }
        }
        return true;
    }

    /**
     * The pager hosts the two tabs; tabs mirror its pages once the adapter is attached.
     */
    ViewPager pager;
    FocusPagerAdapter pagerAdapter;
    TabLayout tabs;

    /**
     * Sets up a full-screen window without a title, reads the screen size, coordinate system and
     * theme, then attaches the two-page pager 100 ms later and applies intent coordinates after
     * that.
     */
    @SuppressLint({"ClickableViewAccessibility", "DefaultLocale"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature is called before setContentView, as Android requires.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fps);
        // The screen size decides portrait mode and every fractional width.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;
        this.portrait = screenWidth <= screenHeight;
        initLists();
        activity = this;
        // The pages read these while they are built, before loadPrefs runs.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        sysKrd = prefs.getInt("SysKrd", 0);
        colorTheme = prefs.getInt(getResources().getString(R.string.PrefColor), 0);
        this.pager = (ViewPager) findViewById(R.id.fp_viewpager);
        // A limit of 2 keeps both pages built, so both tabs' fields stay available while the other
        // tab is shown.
        this.pager.setOffscreenPageLimit(2);
        this.pagerAdapter = new FocusPagerAdapter(getApplicationContext(), 2, this);
        this.tabs = (TabLayout)findViewById(R.id.fp_tabs);
        // Attaching the adapter is delayed by 100 ms; until it runs, the page views and the field
        // references they set do not exist.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                pager.setAdapter(pagerAdapter);
                tabs.setupWithViewPager(pager);
            }
        }, 100);
        // Coordinates passed in the intent as X_gps, NZ_gps, Y_gps and H_gps are written into the
        // first tab after 800 ms, after the pager was attached, so they replace the restored
        // values; red text marks them.
        if (!(getIntent().getStringExtra("X_gps") == null) &&
                !getIntent().getStringExtra("X_gps").isEmpty()) {
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                public void run() {
                    if (getIntent().getStringExtra("X_gps") != null) {
                        editX.setText(getIntent().getStringExtra("X_gps"));
                        editX.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("NZ_gps") != null) {
                        editNz.setText(getIntent().getStringExtra("NZ_gps"));
                        editNz.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("Y_gps") != null) {
                        editY.setText(getIntent().getStringExtra("Y_gps"));
                        editY.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("H_gps") != null) {
                        editHeight.setText(getIntent().getStringExtra("H_gps"));
                        editHeight.setTextColor(Color.RED);
                    }
                }
            }, 800); // setTextColor(Color.RED) and Text
        }
        // X_tn, NZ_tn and Y_tn go into the focus-point form after 700 ms, and the pager then shows
        // the second tab.
        if (!(getIntent().getStringExtra("X_tn") == null) &&
                !getIntent().getStringExtra("X_tn").isEmpty()) {
            Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                public void run() {
                    if (getIntent().getStringExtra("X_tn") != null) {
                        focusXEdit.setText(getIntent().getStringExtra("X_tn"));
                        focusXEdit.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("NZ_tn") != null) {
                        focusNzEdit.setText(getIntent().getStringExtra("NZ_tn"));
                        focusNzEdit.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("Y_tn") != null) {
                        focusYEdit.setText(getIntent().getStringExtra("Y_tn"));
                        focusYEdit.setTextColor(Color.RED);
                    }
                    pager.setCurrentItem(1);
                }
            }, 700); // setTextColor(Color.RED) and Text
        }
    }

    /**
     * Records which row was long-pressed and builds a three-item menu whose ids
     * onContextItemSelected matches. In the focus list row p maps to focusPoints[p-1]; pressing
     * the header keeps the previous selection.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (view.getId() == R.id.focus_FocusList) {
            // position 0 is the list header
            if (this.focusPoints != null && info.position > 0 && this.focusPoints.size() > info.position-1) {
                selectedName = this.focusPoints.get(info.position - 1).name;
                selectedPoint = (FocusPoint) this.focusAdapter.getItem(info.position - 1);
            }
            menu.setHeaderTitle(Html.fromHtml(String.format("<font color='#0000ff'>%s</font>",
                    selectedName)));
            menu.add(0, 0, 0,activity.getResources().getString(R.string.Delete));
            menu.add(0, 1, 0,activity.getResources().getString(R.string.Correct));
            menu.add(0, 2, 0,activity.getResources().getString(R.string.Cancel));
        }
        if (view.getId() == R.id.listFPs) {

            // An out-of-range position keeps the earlier selectedIndex, which the title then uses.
            if (this.names != null && this.names.size() > info.position) {
                selectedIndex = info.position;
            }
            menu.setHeaderTitle(Html.fromHtml(String.format("<font color='#0000ff'>%s</font>",
                    names.get(this.selectedIndex))));
            menu.add(0, 0, 0,activity.getResources().getString(R.string.Delete));
            menu.add(0, 1, 0,activity.getResources().getString(R.string.FP_1) +
                    " / " + activity.getResources().getString(R.string.Correct));
            menu.add(0, 2, 0,activity.getResources().getString(R.string.Cancel));
        }
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Persists the aiming value and switch state through savePrefs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        savePrefs();
    }

    /**
     * Handles only the aiming dialog's spinner. Entry 0 is the title, so entry p is
     * focusPoints[p-1]; choosing it fills the dialog fields and shows the distance from the
     * current fire position. Distances up to 2000 are dark grey, longer ones red; a failed
     * calculation clears the line.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        if (adapter.getId() == spinnerId) {
            if (position > 0 &&
                    this.focusPoints != null &&
                    position <= this.focusPoints.size()) {
                if (this.dialogEditX != null) {
                    this.dialogEditX.setText("" + this.focusPoints.get(position - 1).x);
                }
                if (this.dialogEditY != null) {
                    this.dialogEditY.setText("" + this.focusPoints.get(position - 1).y);
                }
                if (this.dialogEditNz != null) {
                    this.dialogEditNz.setText("" + this.focusPoints.get(position - 1).nz);
                }
                // Calculate distance
                CorrectionRecord rec = new CorrectionRecord();
                rec.azimuthDivisions = this.milDivisions;
                rec.originX = this.editX.getText().toString().trim();
                rec.originY = this.editY.getText().toString().trim();
                rec.originZone = this.editNz.getText().toString().trim();
                // Both heights are "0", as in calculateOtn.
                rec.originHeight = "0";
                rec.targetX = this.dialogEditX.getText().toString();
                rec.targetZone = this.dialogEditNz.getText().toString();
                rec.targetY = this.dialogEditY.getText().toString();
                rec.targetHeight = "0";
                rec.coordSystem = sysKrd;
                int result = rec.calculate();
                if (result == 0) {
                    this.distanceText.setText(activity.getResources().getString(R.string.AimingDistance)
                            + " " + rec.distance + " m");
                    if (rec.distance <= 2000) {
                        this.distanceText.setTextColor(Color.DKGRAY);
                    }
                    else {
                        this.distanceText.setTextColor(Color.RED);
                    }
                } else {
                    this.distanceText.setText("");
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Creates fresh, empty versions of all eighteen per-position lists. MakeContentFPs calls it
     * again just before building FpListAdapter, replacing the lists made in onCreate.
     */
    void initLists(){
        gunValues = new ArrayList<String>();
        names = new ArrayList<String>();
        xValues = new ArrayList<String>();
        nzValues = new ArrayList<String>();
        yValues = new ArrayList<String>();
        hValues = new ArrayList<String>();
        frontValues = new ArrayList<String>();
        onValues = new ArrayList<String>();
        tzValues = new ArrayList<String>();
        dvValues = new ArrayList<String>();
        hemiValues = new ArrayList<Integer>();
        latValues = new ArrayList<Float>();
        lngValues= new ArrayList<Float>();
        names.clear();
        xValues.clear();
        nzValues.clear();
        yValues.clear();
        hValues.clear();
        frontValues.clear();
        onValues.clear();
        tzValues.clear();
        dvValues.clear();
        gunValues.clear();
        hemiValues.clear();
        latValues.clear();
        lngValues.clear();
        xOtnValues = new ArrayList<String>();
        nzOtnValues = new ArrayList<String>();
        yOtnValues = new ArrayList<String>();
        artValues = new ArrayList<Integer>();
        otnValues = new ArrayList<Integer>();
    }

    /**
     * Builds the aiming-point dialog in code: an optional spinner of focus points, X, Y and zone
     * fields prefilled from the last entry, and a distance line. Its positive button is rewired
     * after show so that calculateOtn can keep the dialog open on bad input.
     */
    void showOtnDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.KrdOfFocusPoint));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // This local screenWidth shadows the field and is read fresh, so the dialog follows the
        // current orientation.
        int screenWidth = size.x;
        Spinner s = new Spinner(this);
        // The spinner is added only when focus points exist; its first entry is the FocusPoints
        // title, so no point is picked on opening.
        if (this.focusPoints != null && this.focusPoints.size() > 0) {
            ArrayList<String> spinnerList = new ArrayList<String>();
            spinnerList.add(activity.getResources().getString(R.string.FocusPoints));
            for (int i = 0; i < this.focusPoints.size(); i++) {
                spinnerList.add(this.focusPoints.get(i).name);
            }
            s.setId(spinnerId);
            ArrayAdapter adapter = new ArrayAdapter(this,
                    android.R.layout.simple_spinner_dropdown_item, spinnerList);
            s.setAdapter(adapter);
            s.setSelection(0);
            layout.addView(s);
            s.setOnItemSelectedListener(activity);
        }
        LinearLayout x = new LinearLayout(this);
        x.setOrientation(LinearLayout.HORIZONTAL);
        TextView tx = new TextView(this);
        tx.setText(getResources().getString(R.string.lab_X));
        tx.setWidth((int) (screenWidth * 0.15));
        tx.setGravity(Gravity.CENTER);
        dialogEditX = new EditText(this);
        dialogEditX.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Length limits of 8, 6 and 2 for X, Y and zone match the lengths given to the watchers
        // below.
        dialogEditX.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
        dialogEditX.setBackgroundColor(Color.rgb(245, 255, 255));
        dialogEditX.setWidth((int) (screenWidth * 0.6));
        dialogEditX.setGravity(Gravity.CENTER);
        x.addView(tx);
        x.addView(dialogEditX);
        LinearLayout y = new LinearLayout(this);
        y.setOrientation(LinearLayout.HORIZONTAL);
        TextView ty = new TextView(this);
        ty.setText(getResources().getString(R.string.lab_Y));
        ty.setWidth((int) (screenWidth * 0.15));
        ty.setGravity(Gravity.CENTER);
        dialogEditY = new EditText(this);
        dialogEditY.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialogEditY.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        dialogEditY.setBackgroundColor(Color.rgb(245, 255, 255));
        dialogEditY.setWidth((int) (screenWidth * 0.6));
        dialogEditY.setGravity(Gravity.CENTER);
        y.addView(ty);
        y.addView(dialogEditY);
        LinearLayout nz = new LinearLayout(this);
        nz.setOrientation(LinearLayout.HORIZONTAL);
        TextView tnz = new TextView(this);
        tnz.setText(getResources().getString(R.string.lab_NZ));
        tnz.setWidth((int) (screenWidth * 0.15));
        tnz.setGravity(Gravity.CENTER);
        dialogEditNz = new EditText(this);
        dialogEditNz.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialogEditNz.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
        dialogEditNz.setBackgroundColor(Color.rgb(245, 255, 255));
        dialogEditNz.setWidth((int) (screenWidth * 0.15));
        dialogEditNz.setGravity(Gravity.CENTER);
        nz.addView(tnz);
        nz.addView(dialogEditNz);
        //OTN AutoAdvanceWatchers
        dialogEditX.addTextChangedListener(new AutoAdvanceWatcher(dialogEditX, dialogEditY, 8));
        dialogEditY.addTextChangedListener(new AutoAdvanceWatcher(dialogEditY, dialogEditNz, 6));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 4, 0, 4);
        layout.addView(x);
        layout.addView(y, layoutParams);
        layout.addView(nz);
        // distanceText is the view onItemSelected writes to; it is recreated with each dialog.
        distanceText = new TextView(this);
        layout.addView(distanceText, layoutParams);
        distanceText.setText("");
        distanceText.setTextColor(Color.DKGRAY);
        distanceText.setGravity(Gravity.CENTER);
        builder.setView(layout);
        if (this.lastOtnX != null && !this.lastOtnX.isEmpty()) {
            dialogEditX.setText(lastOtnX);
        }
        if (this.lastOtnY != null && !this.lastOtnY.isEmpty()) {
            dialogEditY.setText(lastOtnY);
        }
        if (this.lastOtnNz != null && !this.lastOtnNz.isEmpty()) {
            dialogEditNz.setText(lastOtnNz);
        }
        builder.setNegativeButton(getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface in, int i) {
                        in.cancel();
                    }
                });
        // The empty listener only makes the button exist; its real handler is set after show.
        builder.setPositiveButton(getResources().getString(R.string.Calculate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface in, int i) {
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        //Override positive button
        Button button = dialog.getButton(AlertDialog.BUTTON1);
        // getButton returns the button only after show, and BUTTON1 is the positive button.
        // Replacing its OnClickListener stops the default dismiss, so the dialog closes only when
        // calculateOtn returns true.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed coordinates are kept even when the calculation fails, so the next
                // dialog opens with them.
                lastOtnX = dialogEditX.getText().toString().trim();
                lastOtnY = dialogEditY.getText().toString().trim();
                lastOtnNz = dialogEditNz.getText().toString().trim();
                if (calculateOtn(dialogEditX.getText().toString().trim(),
                        dialogEditY.getText().toString().trim(),
                        dialogEditNz.getText().toString().trim(),
                        editX.getText().toString().trim(),
                        editY.getText().toString().trim(),
                        editNz.getText().toString().trim(),
                        editOn.getText().toString().trim())) {
                    dialog.dismiss();
                }
            }
        });
    }

    //Save longitude and latitude
    void savePointAndLocate() {
        // Commits the first tab's fields as the current position, derives latitude and longitude
        // from X, zone and Y, and commits those with the aiming state. The coordinates stay 0 when
        // X is empty, parsing fails, the zone is 0 or sysKrd has no branch here.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("FP_X", editX.getText().toString().trim());
            editor.commit();
            editor.putString("FP_NZ", editNz.getText().toString().trim());
            editor.commit();
            editor.putString("FP_Y", editY.getText().toString().trim());
            editor.commit();
            editor.putString("FP_H", editHeight.getText().toString().trim());
            editor.commit();
            editor.putString("FP_ON", editOn.getText().toString().trim());
            editor.commit();
            editor.putString("FP_CANONES", editCanones.getText().toString().trim());
            editor.commit();
            editor.putString("FP_F", editFront.getText().toString().trim());
            editor.commit();
            editor.putString("FP_TZ", editTz.getText().toString().trim());
            editor.commit();
            editor.putString("FP_OTKLV", editOtklV.getText().toString().trim());
            editor.commit();
            editor.putInt("FP_Hemi", hemiSpinner.getSelectedItemPosition());
            editor.commit();
            editor.putString("FP_NAME", nameEdit.getText().toString());
            editor.commit();
        }
        this.longitude = 0f;
        this.latitude = 0f;
        if (editX.getText().toString().length() > 0) {
            GeoConverter converter = new GeoConverter(this,
                    editX.getText().toString().trim(),
                    editNz.getText().toString().trim(),
                    editY.getText().toString().trim(), "");
            boolean ok = converter.parse();
            if (ok) {
                // sysKrd 0 and 1 use GaussKrugerInverse with the sysKrd == 1 flag and the dX/dY
                // values, and sysKrd 1 then converts the result through Sk42ToWgs. sysKrd 2 uses
                // UtmCoordinate with the hemisphere position and keeps 0 when toLatLon returns
                // false.
                if (converter.zone > 0 && sysKrd < 2) {
                    GaussKrugerInverse gk =
                            new GaussKrugerInverse(converter.x, converter.zone,
                                    converter.y,
                                    (sysKrd == 1), dX, dY);
                    gk.computeLatLon();
                    if (sysKrd == 0) {
                        this.latitude = (float) gk.longitude;
                        this.longitude = (float) gk.latitude;
                    } else {
                        Sk42ToWgs wgs = new Sk42ToWgs(gk.longitude, gk.latitude);
                        wgs.toWgs84();
                        this.latitude = (float) wgs.wgsLatitude;
                        this.longitude = (float) wgs.wgsLongitude;
                    }
                }
                else if (converter.zone > 0 && sysKrd == 2) {
                        UtmCoordinate utm = new UtmCoordinate(converter.x, converter.y,
                                converter.zone, hemiSpinner.getSelectedItemPosition());
                        if (utm.toLatLon()) {
                            this.latitude = (float) utm.latitude;
                            this.longitude = (float) utm.longitude;
                        }
                    }
            }
        }
        // The aiming values are written here too, so the current-position keys hold one complete
        // set.
        editor.putFloat("Lat_FP", this.latitude);
        editor.commit();
        editor.putFloat("Lng_FP", this.longitude);
        editor.commit();
        editor.putInt("FP_OTN", otnValue).commit();
        editor.putInt("FP_Art", artMode).commit();
        editor.putString("LastOTN_X", lastOtnX).commit();
        editor.putString("LastOTN_Y", lastOtnY).commit();
        editor.putString("LastOTN_NZ", lastOtnNz).commit();
        }

    /**
     * Writes Keep_FP and every row i under keys such as FP_Name0 and FP_X_OTN0, committing after
     * each put. Keys of rows above the new count stay in the file, but loadFpList reads only up to
     * Keep_FP, so they are ignored.
     */
    void saveFpList() {
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("Keep_FP", names.size());
            editor.commit();
            // keepCount is read back from the file after the commit.
            keepCount = prefs.getInt("Keep_FP", 0);
            for (int i = 0; i < names.size() && i < 40; i++) {
                editor.putString(String.format("FP_Name%d", i), names.get(i));
                editor.commit();
                editor.putString(String.format("FP_X%d", i), xValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_Z%d", i), nzValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_Y%d", i), yValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_H%d", i), hValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_F%d", i), frontValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_ON%d", i), onValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_Guns%d", i), gunValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_TZ%d", i), tzValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_dV%d", i), dvValues.get(i));
                editor.commit();
                editor.putInt(String.format("FP_Hemi%d", i), hemiValues.get(i));
                editor.commit();
                editor.putFloat(String.format("FP_Lat%d", i), latValues.get(i));
                editor.commit();
                editor.putFloat(String.format("FP_Lng%d", i), lngValues.get(i));
                editor.commit();
                //OTN
                editor.putInt(String.format("FP_Art%d", i), this.artValues.get(i));
                editor.commit();
                editor.putInt(String.format("FP_OTN%d", i), otnValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_X_OTN%d", i), xOtnValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_Z_OTN%d", i), nzOtnValues.get(i));
                editor.commit();
                editor.putString(String.format("FP_Y_OTN%d", i), yOtnValues.get(i));
                editor.commit();
            }
        }
    }

    /**
     * Loads all focus points off the main thread, sorts them by name, and on the main thread
     * replaces focusPoints and refreshes the list; the header count follows 750 ms later. Several
     * tasks can run at once on the thread pool, and the last one to post sets the list.
     */
    private class PointsLoadTask
            extends AsyncTask<Void, Integer, Void> {
        List<FocusPoint> loadedPoints;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                this.loadedPoints = App_Application.getDatabase().focusPointDao().getAll();
                if (this.loadedPoints != null && focusPoints != null) {
                // String.compareTo is case-sensitive, so "B" sorts before "a".
                Collections.sort(this.loadedPoints, new Comparator<FocusPoint>() {
                        @Override
                        public int compare(FocusPoint p1, FocusPoint p2) {
                            return p1.name.compareTo(p2.name);
                        }
                    });
                }
            } catch (Exception e) {
                // Failures are only logged; if getAll threw, loadedPoints stays null and
                // onPostExecute leaves the list as it was.
                Log.e("M1", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (this.loadedPoints != null 
                        && focusPoints != null 
                        && focusAdapter != null) {
                    // The list is cleared and refilled in place, then the adapter is notified.
                    focusPoints.clear();
                    focusPoints.addAll(this.loadedPoints);
                    focusAdapter.notifyDataSetChanged();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            updateFocusHeader();
                        }
                    }, 750);
                }
            } catch (Exception e) {
                Log.e("Err", e.toString());
            }
        }
    } //private class PointsLoadTask extends AsyncTask<Void, Integer, Void>.
}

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
package caltaro.anote;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import atlas.CoursePresenter;
import mapview.FireMapView;
import geo.convert.MessageToast;

import java.io.File;
import java.util.ArrayList;

import trbw.common.CorrectionListAdapter;
import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.common.LogsLoader;
import trbw.common.ViewUtils;
import trbw.note_2b16.R;

/**
 * Activity для пристрелки целей
 */
public class MainTrgFire extends FragmentActivity implements
        View.OnTouchListener,
        AdapterView.OnItemSelectedListener,
        ActionBar.TabListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

	EditXY pointXField;
	/**
	 * Parsed from the "MapsService" preference; 3 and 4 pick their own map layouts and every other
	 * value falls to the default map page.
	 */
	int fireMode;
	EditText distanceInput;
	EditXY angleInput;
	EditText altitudeInput;
	Spinner correctionSpinner;
	Button calculateButton;
	/**
	 * Pixel width that most layout sizes in onCreate are derived from, so it must be set before
	 * those sizes are computed.
	 */
	public int screenWidth;
	EditText heightText;
	ActionBar actionBar;
	/**
	 * Compared with screenWidth: at or below it the coordinate fields widen, and strictly below it
	 * (unless on a large screen) the switch text shrinks.
	 */
	public int breakpointWidth;
	TextView dal1Label;
	EditText fInput;
	Button knpButton;
	TextView dalMinLabel;
	EditText bearingText;
	ImageView trgLocImage;
	TextView statusLabel;
	ImageButton deleteButton;
	TextView coordSystemLabel;
	/**
	 * Assigned and clickable only in map mode 4, so in any other mode it stays null.
	 */
	public CheckBox onDistCheck;
	TextView fireLabel;
	public TextView atlasLabel;
	DrawPlacePoints placePointsView;
	String fpCanones;
	CoursePresenter coursePresenter;
	Spinner knpSpinner;
	String fpOtklv;
	/**
	 * Set to the creation time in onCreate.
	 */
	long lastSelectTime;
	Spinner fpListSpinner;
	public Spinner corrSignSpinner;
	public Spinner corrDirectionSpinner;
	LayoutInflater layoutInflater;
	ViewFlipper flipper;
	public EditText altitudePopr3;
	ImageView corrImage;
	CheckBox disturbanceCheck;
	ImageView hintImage2;
	boolean russianLocale;
	int stateCode;
	Spinner sendSpinner;
	public int chargeFactor;
	public int chargeNumber;
	/**
	 * Passed to coursePresenter.showTarget as the last argument; it is -1 until switchMode(1) runs
	 * in onCreate.
	 */
	public int displayMode;
	int selectedIndex;
	boolean calcEnabled;
	Spinner ammoSpinner;
	boolean isDirty;
	int currentStage;
	Spinner chargeSpinner;
	int azOtn;
	boolean busy;
	Context context;
	int corrCount;
	public String baseString;
	public String ammoDesc;
	CheckBox shockCheck;
	ScrollView scrollView;
	public String fpCode3;
	Switch amendSwitch;
	LinearLayout topLayout;
	public String fpCode2;
	LinearLayout manualPanel;
	LinearLayout bottomLayout;
	public String fpCodeZ;
	EditText amendFirstInput;
	Spinner gunSpinner;
	public String fpZrdMdv;
	EditText amendSecondInput;
	public final int fixedValue;
	SharedPreferences sharedPreferences;
	ArrayList<String> pointCodes;
	ArrayList<String> pointCodes2;
	ArrayList<String> knpNames;
	ArrayList<String> pointLabels;
	ArrayList<Integer> idList;
	ArrayList<String> correctionList2;
	ArrayList<String> knpCodes;
	ArrayList<Integer> knpIdList;
	int itemCount;
	CorrectionListAdapter corrAdapter;
	/**
	 * Index-aligned with corr1List, angleLines and corrDistances: the save handler reads index i
	 * from all four, so each must hold at least as many entries as this one.
	 */
	ArrayList<String> resultLines;
	ArrayList<String> corr1List;
	ArrayList<String> angleLines;
	ArrayList<String> corrDistances;
	String dataFile;
	ArrayList<String> smsItems;
	/**
	 * Holds the positive "AddedFire" extra as text, or "" when it is absent or not positive.
	 */
	String addedFire;
	FireMapView fireCalculator;
	/**
	 * The first elements of floatListA and floatListB form the target position; a zero in either
	 * one means there is no target to show.
	 */
	public ArrayList<Float> floatListA;
	public ArrayList<Float> floatListB;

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
		fpCanones = "";
		fpZrdMdv = "";
		fpCodeZ = "";
		fpCode2 = "";
		fpCode3 = "";
		ammoDesc = "";
		baseString = "";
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

				getSupportFragmentManager().m().b(R.id.fr_MapBox2, fireCalculator).g(null).h();
				break;
			case 4:
				//цели на оффлайн карте
				v7.a_2.a().n(new File(MainActivity.appFolderPath + "/OffLineMaps"));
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


		pointXField.linkNext(7, distanceInput);
		distanceInput.addTextChangedListener(new ViewUtils.AutoFocusWatcher(distanceInput, angleInput, 2));
		angleInput.linkNext(6, altitudeInput);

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
		corrAdapter.enabled = true;

		displayMode = -1;
		switchMode(1);
		flipper.setDisplayedChild(1);
		shockCheck.setVisibility(View.INVISIBLE);

		// Each spinner gets a third of 97% of the width; 1080 px gives 1047 / 3 = 349.
		ammoSpinner.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;
		chargeSpinner.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;
		chargeSpinner.getLayoutParams().width = (int) (screenWidth * 0.97) / 3;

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
		// target code; if codes repeat, the last match wins, and resetCorrections runs once for
		// each match.
		if (pointCodes != null)
			if ((!(pointCodes.isEmpty())) && (trgName != null))
				for (int i = 0; i < pointCodes.size(); i++)
					if (pointCodes.get(i).equals(trgName)) {
						resetCorrections();
						gunSpinner.setSelection(i + 1);
					}

		// This path fills X, NZ and Y from extras and applies "HS" only when it is 0 or 1;
		// otherwise the stored fire data is loaded.
		if (getIntent().getBooleanExtra("NOT_PLAN_TRG", false)) {
			resetCorrections();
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
}

/*
 * Lets the user enter a delivery address in one of three forms chosen by country code, and returns
 * the shared Session with a selected street to the caller with RESULT_OK. A "co" address is built
 * from a department, street, number and cross number; a "br" address starts from a CEP and can
 * pass through several service tasks (address, cities, prefixes, CEP search) and dialogs; other
 * countries use one free-text field. Each lookup runs as a task whose callback hands the result to
 * a handle method. That method finishes, opens a selection dialog or the odd-city map, or chains
 * to the next task. The steps share brazilCep, streetResults, auxCity, currentCity, currentCountry
 * and lastTaskName. Most task entry points record lastTaskName and call initApplication when the
 * token has expired, and onTrackingFinished can repeat the recorded step.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.privodex.model.Address;
import com.privodex.model.BrazilCepEntity;
import com.privodex.model.CepsResult;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.Session;
import com.privodex.model.Street;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.countrymanager.GetCitiesResult;
import com.privodex.services.countrymanager.GetCitiesTask;
import com.privodex.services.functionmanager.GetCoordinatesResult;
import com.privodex.services.functionmanager.GetCoordinatesTask;
import com.privodex.services.googlemaps.GoogleFindLocationResult;
import com.privodex.services.googlemaps.GoogleFindLocationTask;
import com.privodex.services.googlemaps.GoogleResult;
import com.privodex.services.locations.BrAddressResult;
import com.privodex.services.locations.BrAddressTask;
import com.privodex.services.locations.BrCepResult;
import com.privodex.services.locations.BrCepTask;
import com.privodex.services.locations.BrPrefixesResult;
import com.privodex.services.locations.BrPrefixesTask;
import com.privodex.services.usermanager.GetSavedAddressResult;
import com.privodex.services.usermanager.GetSavedAddressTask;
import com.privodex.utils.AccentStripper;
import com.privodex.utils.AddressBuilder;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.CepsDialog;
import com.privodex.utils.Pair;
import com.privodex.utils.StreetsDialog;
import com.privodex.utils.TintableImageView;
import com.privodex.utils.TintableImageViewTutorials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppboyTracker;
import unnamed.EventTracker;
import unnamed.FilterableItemAdapter;
import unnamed.GtmEventTracker;
import unnamed.IndexListeners;
import unnamed.R;
import unnamed.SelectableItem;

/**
 * Registers itself as the TextWatcher for the free-text, CEP and "co" inputs, so each keystroke
 * recomputes addressReady. It is also an IndexListener, whose callback does nothing on this
 * screen.
 */
public class SearchByAddressActivity extends BaseActivity implements TextWatcher, IndexListeners.IndexListener {

	//Declare the resources----------------------------------------------------------------------
	int whereAreYouResId;
	/**
	 * Both resource ids are looked up by name from a country code; for example "uy" gives
	 * "uy_home_enter_location_where_are_you". getIdentifier yields 0 when no string with that name
	 * exists.
	 */
	int departmentResId;

	//Declare the dialogs
	Dialog addressDialog; 
	/**
	 * Managed dialogs are kept after onCreateDialog so onPrepareDialog and the setup methods can
	 * refill them. The ids are 86 for the address dialog, 87 for state, 88 for city, 89 for prefix
	 * and 84 for department.
	 */
	Dialog stateDialog; 
	Dialog cityDialog; 
	Dialog prefixDialog; 
	Dialog departmentDialog; 

	//Declare the adapters
	FilterableItemAdapter departmentAdapter; 
	/**
	 * A new adapter is built each time its dialog is set up, so the items always reflect brazilCep
	 * and the text shown at that moment rather than an earlier list.
	 */
	FilterableItemAdapter stateAdapter; 
	FilterableItemAdapter cityAdapter; 
	FilterableItemAdapter prefixAdapter;
	
	//Declare the views----------------------------------------------------------------------
    ScrollView scrollView;
    RelativeLayout contentRoot;
    RelativeLayout colombiaLayout;
    RelativeLayout coLayout;
    RelativeLayout coHelpLayout;
    RelativeLayout cityLayout;
    RelativeLayout cityRow;
    RelativeLayout prefixLayout;
    RelativeLayout departmentLayout;
    /**
     * Used by countries other than "co" and "br". It also offers the saved addresses as
     * suggestions, and its text is read for the other-country search, the odd-city street name and
     * the last-search entry.
     */
    AutoCompleteTextView addressAutoComplete;
    /**
     * Shown only in full-screen mode for other countries, where it shows the prompt text. Like the
     * header and the locate button, a tap on it leaves full-screen mode.
     */
    AutoCompleteTextView otherAddressInput;
    Button locateButton;

    //Cep dialog inputs
    TextView cityText;
    /**
     * These views live inside the address dialog (86) and are looked up again each time
     * applyLoginResult runs. They are only meaningful once that dialog's content has been built.
     */
    TextView stateText;
    TextView prefixText;
    EditText streetInput;
    EditText numberInput;

    //Declare views
    LinearLayout cepLayout;
    /**
     * In the "br" form the prefix field holds the whole CEP, such as 12345-678, and the suffix
     * field is passed on as the door number when the CEP result is geocoded.
     */
    EditText cepPrefixInput;
    EditText cepSuffixInput;
    Button searchCepButton;

    LinearLayout brCepLayout;
    RelativeLayout helpLayout;
    TextView headerText;
    TintableImageViewTutorials tutorialImage;
    TextView departmentText;
    TextView departmentLabel;
    EditText hiddenInputOne;
    EditText hiddenInputTwo;
    View headerClickView;
    View streetTypeView;
    View cepHintView;

    //Colombia input
    EditText coStreetInput;
    EditText coNumberInput;
    EditText coCrossNumberInput;

    private TextView titleText;
    private TextView subtitleText;

    private Button btnContinue;

    //Declare the types and auxiliars
    boolean firstCepAttempt = false;
    /**
     * Last tapped row in each selection dialog; -1 means nothing has been chosen. The cancel
     * buttons set a field back to -1.
     */
    int stateSelection = -1;
    int citySelection = -1;
    int prefixSelection = -1;
    int departmentSelection = -1;
    //Scroll values
    int departmentScroll = 0;
    /**
     * First visible row of each list. It is saved when the dialog is dismissed and restored with
     * setSelectionFromTop on the next setup, so the list reopens where the user left it.
     */
    int stateScroll = 0;
    int cityScroll = 0;
    int prefixScroll = 0;


	/**
	 * The country code in force when the screen was built or after a country change.
	 * onActivityResult compares a returned city's country with it to decide whether the saved
	 * addresses can be kept.
	 */
	private String currentCountryCode = "";
	/**
	 * Set by the check methods whenever watched text changes. onSearchByAddressClick shows the
	 * invalid-search message instead of searching while it is false.
	 */
	private boolean addressReady = false;

	//Declare the strings
	String hintPrefix = "";

	//Declare the dialogs
	private StreetsDialog streetDialog;
	private CepsDialog cepDialog;

	//Declare the others
	private ColorStateList hintColors;

	//Declare the helpers
	private ProgressDialog progressDialog;


	//Declare the application specific models----------------------------------------------------------------------
	boolean citySelectionPending = false;
	/**
	 * Set by onCountryChanged so that handleSavedAddresses finishes the screen once the new
	 * country's addresses have arrived.
	 */
	private boolean reloadAfterCountry = false;
	/**
	 * Place context, read in priority order. auxCity is a city picked on this screen and beats
	 * currentCity, the incoming city. currentCountry is used when only a country was given, as on
	 * the "br" path.
	 */
	City currentCity = null;
	City auxCity = null;
	Country currentCountry = null;

	String streetQuery = "";
	String numberQuery = "";

	/**
	 * True while the full-screen help mode is shown. In that mode the inputs are disabled, and a
	 * tap on the header, locate button or overlays switches to the editable mode.
	 */
	boolean fullScreen = false;

	/**
	 * Coordinates returned by the odd-city map (request 103). When set, finishWithResult builds
	 * the street from them instead of using the entered street.
	 */
	LatLng targetLatLng = null;

	/**
	 * Working state of the "br" flow: city, state, prefix, street, number and CEP, plus the city,
	 * state and prefix lists that fill the dialogs. It is created by handleBrAddress, handleCities
	 * or handlePrefixes, whichever runs first.
	 */
	BrazilCepEntity brazilCep;

    //Declare the tasks----------------------------------------------------------------------
    private GetCoordinatesTask coordinatesTask;
    /**
     * The latest instance of each task is kept here so onDestroy can cancel it and close its
     * dialog.
     */
    private GoogleFindLocationTask googleLocationTask;
    private GetSavedAddressTask savedAddressTask;
    private BrAddressTask brAddressTask;
    private BrPrefixesTask brPrefixesTask;
    private BrCepTask brCepTask;
    private GetCitiesTask citiesTask;

    private TextView countryNameText;

    /**
     * Candidate streets for the street dialog (58), with cepResults for the CEP dialog (90).
     * onPrepareDialog pushes both lists again because those dialogs are reused.
     */
    private ArrayList<Street> streetResults;
    private ArrayList<CepsResult> cepResults;

    /**
     * Reads the session and place from the intent or from saved state, then binds the views and
     * refills the form for the current place. It then installs the CEP formatter and the
     * full-screen exit handler, lays the form out for the country, and on a first visit ends in
     * full-screen mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up the layout.
        setContentView(R.layout.activity_search_by_address);
        getWindow().setBackgroundDrawableResource(R.drawable.home_background);

        //Start in full screen mode unless one of the stored flags is set
		if (!AppPreferences.isAddressTutorialShown(this) && !AppPreferences.isAddressTutorialSkipped(getApplicationContext())){
	        
			// Full-screen mode is used only when the tutorial was neither shown nor skipped
			// before. The end of onCreate marks it as shown, so it appears on one visit only.
			fullScreen = true;
	        
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    }

		hintColors = getResources().getColorStateList(R.color.hint_colour);
		
		setupCustomActionBar(getString(R.string.search_by_address_title), false, scrollView, false);
        
        //Get the extras
        final Intent i = getIntent();
        // A fresh start reads the intent. A re-creation reads the bundle written by
        // onSaveInstanceState, which also holds auxCity.
        if (savedInstanceState == null) {
            session = (Session) i.getSerializableExtra("extra_session");
            currentCity = (City) i.getSerializableExtra("extra_city");
            currentCountry = (Country) i.getSerializableExtra("extra_country");
        } else {
            session = (Session) savedInstanceState.getSerializable("extra_session");
            currentCity = (City) savedInstanceState.getSerializable("extra_city");
            auxCity = (City) savedInstanceState.getSerializable("extra_city_aux");
            currentCountry = (Country) savedInstanceState.getSerializable("extra_country");
        }

		// A city picked on this screen before the re-creation replaces the incoming city.
		if (auxCity != null){
			currentCity = auxCity;
		}

		// The prompt and department ids come from the country code; "co", for example, looks up
		// "co_home_enter_location_departament". With no country the city's country is used, so one
		// of the two must be present.
		if (currentCountry != null){
			whereAreYouResId = getResources().getIdentifier(currentCountry.getCode()+"_home_enter_location_where_are_you", "string", getPackageName());
			departmentResId = getResources().getIdentifier(currentCountry.getCode()+"_home_enter_location_departament", "string", getPackageName());
		} else {
	        whereAreYouResId = getResources().getIdentifier(currentCity.getCountry().getCode()+"_home_enter_location_where_are_you", "string", getPackageName());
	        departmentResId = getResources().getIdentifier(currentCity.getCountry().getCode()+"_home_enter_location_departament", "string", getPackageName());
		}
        
        //Scroll view
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        //Simple relative layout outer main content (use it to handle padding)
        contentRoot = (RelativeLayout) findViewById(R.id.content_root);
        //Header text view
        headerText = (TextView) findViewById(R.id.tv_complete_location_header);
        headerText.setTypeface(robotoRegular);        
        
        //Tutorial image
        tutorialImage = (TintableImageViewTutorials) findViewById(R.id.iv_help_sat);
        headerClickView = findViewById(R.id.v_header_button_click_overlay);
        streetTypeView = findViewById(R.id.v_streets_dd);
        cepHintView = findViewById(R.id.v_view);

        
        //Title text view
        titleText = (TextView) findViewById(R.id.tv_complete_location_title);
        titleText.setTypeface(robotoRegular);
        subtitleText = (TextView) findViewById(R.id.tv_complete_location_subtitle);
        subtitleText.setTypeface(robotoLight);
        
        //Colombia search
        colombiaLayout = (RelativeLayout) findViewById(R.id.rl_colombia_str_address);
        countryNameText = (TextView) findViewById(R.id.tv_colombia_address_input_prefix);
        countryNameText.setTypeface(robotoRegular);
        
        //Help view
        helpLayout = (RelativeLayout) findViewById(R.id.rl_colombia_help_layout);
        departmentLabel = (TextView) findViewById(R.id.tv_co_department_label);
        departmentLabel.setTypeface(robotoRegular);
        
        //Colombia address layout
        coLayout = (RelativeLayout) findViewById(R.id.rl_co_address);
        
        //Colombia help view
        coHelpLayout = (RelativeLayout) findViewById(R.id.rl_address_help);
    
        //Search by address autocomplete text view
        addressAutoComplete = (AutoCompleteTextView) findViewById(R.id.actv_address_search);
        // A threshold of 1 shows saved-address suggestions from the first typed character.
        addressAutoComplete.setThreshold(1);
        addressAutoComplete.setTypeface(robotoRegular);
        
        otherAddressInput = (AutoCompleteTextView) findViewById(R.id.actv_address_results);
        otherAddressInput.setTypeface(robotoRegular);
        
        //Locate button
        locateButton = (Button) findViewById(R.id.b_address_locate);
        
        //Department layout
        departmentLayout = (RelativeLayout) findViewById(R.id.rl_colombia_department);
        departmentText = (TextView) findViewById(R.id.tv_colombia_input_department);
        departmentText.setTypeface(robotoRegular);
        
        coStreetInput = (EditText) findViewById(R.id.et_street_input);
        coStreetInput.setTypeface(robotoRegular);
        coNumberInput = (EditText) findViewById(R.id.et_number_input);
        coNumberInput.setTypeface(robotoRegular);
        coCrossNumberInput = (EditText) findViewById(R.id.et_cross_number_input);
        coCrossNumberInput.setTypeface(robotoRegular);
        
        //Search by address continue button
        btnContinue = (Button) findViewById(R.id.b_search_by_address);
        btnContinue.setTypeface(robotoMedium);
        
        
        
        //Cep's
        cepLayout = (LinearLayout) findViewById(R.id.ll_cep_selection);

        cepPrefixInput = (EditText) findViewById(R.id.et_cep_prefix_input);
        cepPrefixInput.setTypeface(robotoRegular);
        cepSuffixInput = (EditText) findViewById(R.id.et_cep_suffix_input);
        cepSuffixInput.setTypeface(robotoRegular);

        searchCepButton = (Button) findViewById(R.id.b_search_by_cep);
        searchCepButton.setTypeface(robotoLight);
        
        brCepLayout = (LinearLayout) findViewById(R.id.ll_br_helper_view);
        
        hiddenInputOne = (EditText) findViewById(R.id.et_hidden_prefix_1);
        hiddenInputOne.setTypeface(robotoRegular);
        hiddenInputTwo = (EditText) findViewById(R.id.et_hidden_prefix_2);
        hiddenInputTwo.setTypeface(robotoRegular);
        
        //Set on text change listener for search edit text
        addressAutoComplete.addTextChangedListener(this);
        //Consume the "next" action
        addressAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {

          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true for IME_ACTION_NEXT consumes that action, so focus does not jump to
            // another field. Other actions keep their default handling.
            return actionId == EditorInfo.IME_ACTION_NEXT;
          }
          
        });
        
        //Text for country and city
        if (this.currentCountry != null){
        	// Saved addresses are fetched only for a logged-in user (non-null hash) whose session
        	// holds none yet. Otherwise the session's current list is used as it is.
        	if (session.getMyLocations().size() == 0 && session.getUserHash() != null){
        		loadSavedAddressesForCountry(currentCountry);
        	}
        	restoreCountryInput(currentCountry);
        	this.currentCountryCode = currentCountry.getCode();
        } else {
	        countryNameText.setText(currentCity.getName());
	        if (session.getMyLocations().size() == 0 && session.getUserHash() != null){
	        	loadSavedAddresses(currentCity);
	        }
	        restoreCityInput(currentCity);
	        this.currentCountryCode = currentCity.getCountry().getCode();
        }
        
        // Runs even while a fetch is pending, so suggestions start from the session's list.
        // handleSavedAddresses refills them when the results arrive.
        populateSavedAddresses();

		//Listeners for the cep fields
		cepPrefixInput.addTextChangedListener(this);
		cepSuffixInput.addTextChangedListener(this);
		
		cepPrefixInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Is Brazil
				Country curCountry = auxCity != null ? auxCity.getCountry() : currentCountry != null ? currentCountry : currentCity != null ? currentCity.getCountry() : session.getSelectedCountry();
				// The country is resolved in the usual priority: auxCity, then currentCountry,
				// then currentCity, then the session's selection. Formatting only applies to "br".
				if (curCountry.getCode().equals("br")){
					String cepHelper = cepPrefixInput.getText().toString();

					// Triggers when exactly five digits are present. After typing, a hyphen is
					// added: 12345 becomes 12345- with the cursor at the end. If the fifth
					// character was reached by deleting the hyphen, the fifth digit goes too, so
					// backspacing 12345- gives 1234. setText and append re-enter this watcher, but
					// the new length is no longer 5, so the recursion stops there.
					if (cepHelper != null && cepHelper.length() == 5 && Pattern.compile("^([0-9]{5})").matcher(cepHelper).find()) {
						if (!cepBackspace) {
							cepPrefixInput.append("-");
							cepPrefixInput.setSelection(cepPrefixInput.getText().length());
						} else if (cepHelper.length() == 5) {
							cepPrefixInput.setText(cepHelper.substring(0,4));
							cepPrefixInput.setSelection(cepPrefixInput.getText().length());
						}
					}
				}

			}

			//Detects a single character deleted at the end of the text
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
											int after) {
				// Sets cepBackspace when the pending edit removes exactly one character at the
				// very end, and clears it for any other edit. onTextChanged reads the flag to tell
				// typing from backspacing.
				if (count == 1 && after == 0 && start == s.length() - 1) {
					if (s.length() >= 2) {
						cepPrefixInput.setSelection(s.length() - 1);
					}
					cepBackspace = true;
				} else {
					cepBackspace = false;
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
        });

        //Check the current country if auxCity exists (prioritize)
        Country country = null;
        // The layout and the full-screen handler use the same priority as above: auxCity first,
        // then currentCountry, then the incoming city's country.
        if (auxCity != null){
        	country = auxCity.getCountry();
        } else if (currentCountry != null){
        	country = currentCountry;
        } else {
        	country = currentCity.getCountry();
        }
        
        int overlayWidth = (int) (150.0F * displayMetrics.density);
        findViewById(R.id.right_overlay);
        // Captured once, so the handler always leaves full-screen mode for the country known at
        // creation, even after the user later picks another country.
        final Country clickCountry = country;
        //Set on click listener
        View.OnClickListener clickHandler = new View.OnClickListener(){
        	 @Override
        	 public void onClick(View v) {
  				// Leaving full-screen mode re-enables the inputs and forces the keyboard up so the
  				// user can type straight away.
  				setAddressMode(clickCountry, false); 
  				fullScreen = false;
  				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  			}
        };
        
        locateButton.setOnClickListener(clickHandler);
        headerClickView.setOnClickListener(clickHandler);
        headerText.setOnClickListener(clickHandler);
        brCepLayout.setOnClickListener(clickHandler);
        otherAddressInput.setOnClickListener(clickHandler);

        // setLayoutForCountry reads fullScreen to decide whether to open the department picker or
        // focus the CEP field, so fullScreen has to be set before this call.
        setLayoutForCountry(country);

		if (fullScreen){
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			// Marking the tutorial as shown here makes the next visit start in the editable mode.
			AppPreferences.setAddressTutorialShown(this, true);
			setAddressMode(country, true);
		} else {
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

    }

    @Override
    protected void onResume() {
      super.onResume();
      // Clears the guard set by openCitySelection once this screen is visible again, so the city
      // picker can be opened anew.
      citySelectionPending = false;
    }

    @Override
    protected void onPause() {
      super.onPause();
    }

    @Override
    public void onStop(){
    	super.onStop();
    }
    
    @Override
    protected void onStart() {
      super.onStart();
    }

    /**
     * Only the stored intent changes here. The views, session and place fields keep the values
     * read in onCreate.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
      //Set the intent on the activity
      this.setIntent(intent);
    }

    //Layout logic
    private void setLayoutForCountry(Country country){
      // Chooses one of three forms by country code ("co", "br" or any other). It shows that form's
      // views, hides the others, and chains RelativeLayout BELOW rules so the continue button sits
      // under whichever input block is visible.
      if (country.getCode().equals("co")){
        //Default colombia layout
        coLayout.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.VISIBLE);
        
        colombiaLayout.setVisibility(View.VISIBLE);
        addressAutoComplete.setVisibility(View.GONE);
        
        cepLayout.setVisibility(View.GONE);
        searchCepButton.setVisibility(View.GONE);
        
        //Text changed listeners
        coNumberInput.addTextChangedListener(this);
        coStreetInput.addTextChangedListener(this);
        coCrossNumberInput.addTextChangedListener(this);
        
        // Set the layout for co
        RelativeLayout.LayoutParams coLayoutParams = (RelativeLayout.LayoutParams)coLayout.getLayoutParams();
        // Vertical order for "co": subtitle, then the "co" block, then the address row, then the
        // continue button.
        coLayoutParams.addRule(RelativeLayout.BELOW, subtitleText.getId());
        coLayout.setLayoutParams(coLayoutParams);
        
        // Set address layout for co
        RelativeLayout.LayoutParams addressLayoutParams = (RelativeLayout.LayoutParams)colombiaLayout.getLayoutParams();
        addressLayoutParams.addRule(RelativeLayout.BELOW, coLayout.getId());
        colombiaLayout.setLayoutParams(addressLayoutParams);
        
        RelativeLayout.LayoutParams btnContinueParams = (RelativeLayout.LayoutParams)btnContinue.getLayoutParams();
        btnContinueParams.addRule(RelativeLayout.BELOW, colombiaLayout.getId());
        btnContinue.setLayoutParams(btnContinueParams);
        
        //Set on focus for the number edit text
        coNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

          // Placing the cursor last on focus lets restored text be extended rather than edited in
          // the middle.
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus){
              //Set cursor on the end of the text
              coNumberInput.setSelection(coNumberInput.getText().length());
            }
          }
          
        });
        //Set on focus for the street edit text
        coStreetInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus){
              //Set cursor on the end of the text
              coStreetInput.setSelection(coStreetInput.getText().length());
            }
          }
          
        });
        //Set on focus for the cross number edit text
        coCrossNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus){
              //Set cursor on the end of the text
              coCrossNumberInput.setSelection(coCrossNumberInput.getText().length());
            }
          }
          
        });
        
        //Open the street type selection when there is no stored search
        String resultText = AppPreferences.getLastSearch(this, "co");
        // performClick runs the department row's click handling right away when nothing was
        // searched before. It is skipped in full-screen mode, where the inputs are disabled.
        if (resultText.equals("") && !fullScreen) {
        	departmentLayout.performClick();
        }
        
        RelativeLayout.LayoutParams helpLayoutParams = (RelativeLayout.LayoutParams)helpLayout.getLayoutParams();
        helpLayoutParams.addRule(RelativeLayout.BELOW, coLayout.getId());
        helpLayout.setLayoutParams(helpLayoutParams);
      } else if (country.getCode().equals("br")){
    	  // The "br" chain is subtitle, CEP block, continue button, CEP search button and then the
    	  // hint view, with the street-type view aligned to the hint's bottom.
    	  addressAutoComplete.setVisibility(View.GONE);
    	  coLayout.setVisibility(View.GONE);
    	  colombiaLayout.setVisibility(View.GONE);
    	  cepLayout.setVisibility(View.VISIBLE);
		  searchCepButton.setVisibility(View.VISIBLE);
    	  
    	  RelativeLayout.LayoutParams cepLayoutParams = (RelativeLayout.LayoutParams) cepLayout.getLayoutParams();
    	  cepLayoutParams.addRule(RelativeLayout.BELOW, subtitleText.getId());
		  cepLayout.setLayoutParams(cepLayoutParams);
    	  
    	  RelativeLayout.LayoutParams continueParams = (RelativeLayout.LayoutParams) btnContinue.getLayoutParams();
    	  continueParams.addRule(RelativeLayout.BELOW, cepLayout.getId());
    	  btnContinue.setLayoutParams(continueParams);
    	  
    	  RelativeLayout.LayoutParams searchParams = (RelativeLayout.LayoutParams) searchCepButton.getLayoutParams();
    	  searchParams.addRule(RelativeLayout.BELOW, btnContinue.getId());
    	  searchCepButton.setLayoutParams(searchParams);
    	  
    	  RelativeLayout.LayoutParams hintViewParams = (RelativeLayout.LayoutParams) cepHintView.getLayoutParams();
    	  hintViewParams.addRule(RelativeLayout.BELOW, searchCepButton.getId());
    	  cepHintView.setLayoutParams(hintViewParams);
    	  
    	  RelativeLayout.LayoutParams streetsDDParams = (RelativeLayout.LayoutParams) streetTypeView.getLayoutParams();
    	  streetsDDParams.addRule(RelativeLayout.ALIGN_BOTTOM, cepHintView.getId());
    	  streetTypeView.setLayoutParams(streetsDDParams);
          
          //Set on focus for the cep prefix (main display text view)
          cepPrefixInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (hasFocus){
                //Set cursor on the end of the text
                cepPrefixInput.setSelection(cepPrefixInput.getText().length());
              }
            }
            
          });
          
          //Set on focus for the cep suffix (main display text view)
          cepSuffixInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (hasFocus){
                //Set cursor on the end of the text
                cepSuffixInput.setSelection(cepSuffixInput.getText().length());
              }
            }
            
          });
          
          // Focus goes to the CEP field only in the editable mode, because full-screen mode
          // disables it.
          if (!fullScreen){
      		//Focus on the first edit text
              cepPrefixInput.requestFocus();
          }
    	  
      } else {
        // Other countries show the free-text field under the subtitle. otherAddressInput, the help
        // block and the locate button are aligned to the bottoms of the field, the address row and
        // the continue button, so they line up with them in full-screen mode.
        addressAutoComplete.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.VISIBLE);
        
        colombiaLayout.setVisibility(View.VISIBLE);
        
        // Set the layout for other countries
        RelativeLayout.LayoutParams addressLayoutParams = (RelativeLayout.LayoutParams)addressAutoComplete.getLayoutParams();
        addressLayoutParams.addRule(RelativeLayout.BELOW, subtitleText.getId());
        addressAutoComplete.setLayoutParams(addressLayoutParams);
        
        // Set the layout for other countries
        RelativeLayout.LayoutParams coLayoutParams = (RelativeLayout.LayoutParams)colombiaLayout.getLayoutParams();
        coLayoutParams.addRule(RelativeLayout.BELOW, addressAutoComplete.getId());
        colombiaLayout.setLayoutParams(coLayoutParams);

        // Set the layout for other countries
        RelativeLayout.LayoutParams btnContinueParams = (RelativeLayout.LayoutParams)btnContinue.getLayoutParams();
        btnContinueParams.addRule(RelativeLayout.BELOW, colombiaLayout.getId());
        btnContinue.setLayoutParams(btnContinueParams);
		  
        RelativeLayout.LayoutParams otherParams = (RelativeLayout.LayoutParams) otherAddressInput.getLayoutParams();
        otherParams.addRule(RelativeLayout.ALIGN_BOTTOM, addressAutoComplete.getId());
        otherAddressInput.setLayoutParams(otherParams);
		  
		  RelativeLayout.LayoutParams helpParams= (RelativeLayout.LayoutParams) helpLayout.getLayoutParams();
        helpParams.addRule(RelativeLayout.ALIGN_BOTTOM, colombiaLayout.getId());
        helpLayout.setLayoutParams(helpParams);
		  
		  RelativeLayout.LayoutParams locateParams = (RelativeLayout.LayoutParams) locateButton.getLayoutParams();
        locateParams.addRule(RelativeLayout.ALIGN_BOTTOM, btnContinue.getId());
        locateButton.setLayoutParams(locateParams);
		  
        coLayout.setVisibility(View.GONE);
        cepLayout.setVisibility(View.GONE);
        searchCepButton.setVisibility(View.GONE);

      }
    }


	/**
	 * Refills the form from the last search saved for the city's country, then updates
	 * addressReady and the prompt hint; countries mx, ve, pa and ec are left untouched. The saved
	 * string is split on spaces. A "co" entry "Calle 10 5-20" fills department Calle, street 10,
	 * number 5 and cross number 20; a "br" entry "12345-678 100" fills the CEP and the number.
	 */
	private void restoreCityInput(City city){
		if (!city.getCountry().getCode().equals("mx") &&
				!city.getCountry().getCode().equals("ve") &&
				!city.getCountry().getCode().equals("pa") &&
				!city.getCountry().getCode().equals("ec")){
			//Get result
			String resultText = AppPreferences.getLastSearch(this, city.getCountry().getCode());

			if (city.getCountry().getCode().equals("co")){
				if (!resultText.equals("")){
					// A saved string with too few parts, such as one with no hyphen in the third
					// part, throws out of bounds. The fields set before that point keep their new
					// values, and the rest stay as they were.
					try {
			        	String [] resultArray = resultText.split(" ");
			        	departmentText.setText(resultArray[0]);
			        	coStreetInput.setText(resultArray[1]);
			        	coNumberInput.setText(resultArray[2].split("-")[0]);
			        	coCrossNumberInput.setText(resultArray[2].split("-")[1]);
			        } catch (Exception e) {
			        	e.printStackTrace();
			        }
				}
			} else if (city.getCountry().getCode().equals("br")) {
				if (!resultText.equals("")){
					try {
			        	String [] resultArray = resultText.split(" ");
			        	cepPrefixInput.setText(resultArray[0]);
			        	int pos = cepPrefixInput.getText().length();
			        	cepPrefixInput.setSelection(pos);
			        	cepSuffixInput.setText(resultArray[1]);
			        } catch (Exception e) {
			        	e.printStackTrace();
			        }
				} else {
					// With nothing saved, both CEP fields are cleared so values from another
					// country do not remain.
					cepPrefixInput.setText("");
					cepSuffixInput.setText("");
				}
			} else {
				if (!resultText.equals("")){
					addressAutoComplete.setText(resultText);
					int pos = addressAutoComplete.getText().length();
					addressAutoComplete.setSelection(pos);
				} else {
		        	addressAutoComplete.setText("");		
				}
			}

			// Called explicitly so addressReady matches the form even when no field changed, for
			// example an empty "co" entry.
			this.updateSearchEnabled();

          	whereAreYouResId = getResources().getIdentifier(city.getCountry().getCode()+"_home_enter_location_where_are_you", "string", getPackageName());
          	// The leading newline puts the prompt on its own line when hintPrefix is appended to
          	// an error message. hintPrefix stays empty until a restore method runs for a country
          	// outside mx, ve, pa and ec.
          	hintPrefix = "\n" + getString(whereAreYouResId);
			addressAutoComplete.setHint(whereAreYouResId);
		}
	}
	
	/**
	 * The same refill as restoreCityInput, keyed by a country for the case where only a country is
	 * known, as after choosing "br".
	 */
	private void restoreCountryInput(Country country){
		if (!country.getCode().equals("mx") &&
				!country.getCode().equals("ve") &&
				!country.getCode().equals("pa") &&
				!country.getCode().equals("ec")){
			//Get result
			String resultText = AppPreferences.getLastSearch(this, country.getCode());

			if (country.getCode().equals("co")){
				if (!resultText.equals("")){
					try {
			        	String [] resultArray = resultText.split(" ");
			        	departmentText.setText(resultArray[0]);
			        	coStreetInput.setText(resultArray[1]);
			        	coNumberInput.setText(resultArray[2].split("-")[0]);
			        	coCrossNumberInput.setText(resultArray[2].split("-")[1]);
			        } catch (Exception e) {
			        	e.printStackTrace();
			        }
				}
			} else if (country.getCode().equals("br")) {
				if (!resultText.equals("")){
					try {
			        	String [] resultArray = resultText.split(" ");
			        	cepPrefixInput.setText(resultArray[0]);
			        	int pos = cepPrefixInput.getText().length();
			        	cepPrefixInput.setSelection(pos);
			        	cepSuffixInput.setText(resultArray[1]);
			        } catch (Exception e) {
			        	e.printStackTrace();
			        }
				} else {
					cepPrefixInput.setText("");
					cepSuffixInput.setText("");
				}
			} else {
				if (!resultText.equals("")){
					addressAutoComplete.setText(resultText);
					int pos = addressAutoComplete.getText().length();
					addressAutoComplete.setSelection(pos);
				} else {
		        	addressAutoComplete.setText("");		
				}
			}

			this.updateSearchEnabled();

          	whereAreYouResId = getResources().getIdentifier(country.getCode()+"_home_enter_location_where_are_you", "string", getPackageName());
          	hintPrefix = "\n" + getString(whereAreYouResId);
			addressAutoComplete.setHint(whereAreYouResId);
		}
	}

    /**
     * Builds one suggestion label per saved location, in session order, and installs a click
     * handler that maps the chosen label back to its location. A location with no street, or whose
     * street is the my-location label, shows its notes and city, such as "Home (Montevideo)". Any
     * other shows "street door", followed by " - complement" when a complement exists.
     */
    private void populateSavedAddresses(){
      //Populate the autocomplete with saved addresses if any
    	String [] autocompletes = new String[session.getMyLocations().size()];
    	for (int i = 0; i < session.getMyLocations().size(); i++){
    		if (session.getMyLocations().get(i).getStreet() == null || session.getMyLocations().get(i).getStreet().equals(getString(R.string.search_by_address_my_location_input)) ){
    			autocompletes[i] = session.getMyLocations().get(i).getNotes()+" ("+session.getMyLocations().get(i).getCityName()+")";
    		} else {
    			if (session.getMyLocations().get(i).getComplement() == null || session.getMyLocations().get(i).getComplement().equals("")){
            		autocompletes[i] = session.getMyLocations().get(i).getStreet()+" "+session.getMyLocations().get(i).getDoorNumber();
    			} else {
            		autocompletes[i] = session.getMyLocations().get(i).getStreet()+" "+session.getMyLocations().get(i).getDoorNumber()+" - "+session.getMyLocations().get(i).getComplement();
    			}
    		}
    	}
    	ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item_autoc_complete, autocompletes);
        addressAutoComplete.setAdapter(itemsAdapter);
        
        //Click handler
        addressAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener(){

          @Override
          public void onItemClick(AdapterView<?> parent, View view,
              int position, long id) {
              // Each saved location is compared with the chosen label after removing spaces and
              // cutting at the first hyphen. For example, "Rivera 1234 - Apto 5" becomes
              // "Rivera1234", which matches street Rivera with door 1234. A match sets the text to
              // street and door, with bis, BIS or Bis removed from the door only. The loop does
              // not stop at a match, so the last match wins.
              for (int i = 0; i < session.getMyLocations().size(); i++){
                //Get the string value
                final String text = parent.getItemAtPosition(position).toString().replace(" ", "");
                final String [] textArray = text.split("-");
                
                final String otherText = (session.getMyLocations().get(i).getStreet()+" "+session.getMyLocations().get(i).getDoorNumber()).replace(" ", "");

            	if (textArray[0].equals(otherText)){
            		addressAutoComplete.setText(session.getMyLocations().get(i).getStreet()+" "+session.getMyLocations().get(i).getDoorNumber().replace("bis", "").replace("BIS", "").replace("Bis", ""));
            	}
              }
              //Set the cursor position
              int pos = addressAutoComplete.getText().length();
              addressAutoComplete.setSelection(pos);
              //Hide the dropdown
              addressAutoComplete.dismissDropDown();
          }
        });
    }
    
    
    /**
     * Validates the typed address for the country and starts the matching lookup. The country
     * comes from auxCity (which also becomes currentCity), then currentCity, then currentCountry.
     * streetQuery and numberQuery are reset first so stale parts never reach a task.
     */
    @SuppressLint("DefaultLocale")
    private void startLocationSearch(){
      //Initiate location search based on defined country rules and
      //type of search introduced by user
      
      //get the value
      String value = AccentStripper.getTrimmedText(addressAutoComplete);
      
      //Check if it's from auxCity
      Country country = null;
      if (auxCity != null){
        currentCity = auxCity;
        country = currentCity.getCountry();
      } else if (currentCity != null){
    	country = currentCity.getCountry();
      } else {
    	  country = currentCountry;
      }
      
      this.streetQuery = "";
      this.numberQuery = "";

      if (country.getCode().equals("co")){
        //Case search type is Colombia
        Pattern r1 = Pattern.compile("((carrera|avenida|calle|diagonal|transversal)\\s\\w*(\\s|#)\\w*(\\s|-)\\w*)+");
        // The composed "co" value is matched in lower case. It needs a street type, a word, a
        // space or #, a word, a space or hyphen, and a word. For example, department Calle, street
        // 10, number 5 and cross 20 give "calle 10 5-20", which passes. The whole string becomes
        // streetQuery, and numberQuery stays empty.
        value = departmentText.getText() + " " + coStreetInput.getText() + " " + coNumberInput.getText() + "-" + coCrossNumberInput.getText();
        Matcher m1 = r1.matcher(value.toLowerCase());
        
        if (!m1.matches()){
          //Show hint, return
          dialogMessage = getString(R.string.search_by_address_error_invalid_format)+hintPrefix;
          showDialog(60);
          
          return;
        }
        
        this.streetQuery = value;
        
      } else if (!currentCity.isOddCity() && !country.getCode().equals("br")){
        //Street name followed by the door number
        Pattern r2 = Pattern.compile("(.*)\\s(\\d+)");
        // Other non-odd cities need the text to end in a space and digits. Greedy matching splits
        // "Calle 8 de Octubre 2500" into street "Calle 8 de Octubre" and number "2500"; text with
        // no trailing number gets the format error. "br" addresses and odd cities are not split at
        // all.
        Matcher m2 = r2.matcher(value);
        
        if (!m2.matches()){
          //Show hint, return
          dialogMessage = getString(R.string.search_by_address_error_invalid_format)+hintPrefix;
          showDialog(60);
          
          return;
        }
        
        this.streetQuery = m2.group(1);
        this.numberQuery = m2.group(2);
      }

      //Track the search string
      Map<String, String> trackInfo = new HashMap<String, String>();
      trackInfo.put("CountryName", country.getName());
      trackInfo.put("Value", value);
      
      // Odd cities send the raw text to the geocoding task unsplit, with the city left out for
      // "pr" and no request made for "br". lastTaskName is set before the token check so
      // onTrackingFinished can rerun this method after initApplication.
      if (currentCity.isOddCity()){
    	  lastTaskName = "mTaskGoogleGetLocation";
          if (AppPreferences.isTokenExpired(getApplicationContext())){
            	initApplication();
            } else {
            	googleLocationTask = new GoogleFindLocationTask(this, JSONClient.DialogType.NORMAL);
                googleLocationTask.setCallback(googleCallback);
                String city = currentCity.getName();
                if (country.getCode().equals("pr")){
                	city = null;
                }
                String r = country.getName();
                if (!country.getCode().equals("br")){
                	googleLocationTask.execute("", addressAutoComplete.getText().toString(), city, r);
                }
          }
      } else if (country.getCode().equals("uy") || country.getCode().equals("co")){
    	  // uy and co get coordinates from the in-house coordinates task, called with the country
    	  // id, the city id and an Address holding the parsed street and number.
    	  lastTaskName = "mTaskGetCoordinates";
    	  if (AppPreferences.isTokenExpired(getApplicationContext())){
          	initApplication();
          } else {
	    	  Address address = new Address();
	    	  address.setStreet(this.streetQuery);
	    	  address.setDoorNumber(this.numberQuery);
	    	  
	    	  coordinatesTask = new GetCoordinatesTask(this, JSONClient.DialogType.NORMAL);
	    	  coordinatesTask.setCallback(coordinatesCallback);
	    	  coordinatesTask.execute(country.getId(), currentCity.getId(), address);
          }
      } else if (country.getCode().equals("pe")){
          // pe passes a fixed "lima" between the street and the city name. All remaining countries
          // pass number, street, city (null for "pr") and country name.
          lastTaskName = "mTaskGoogleGetLocation";
          if (AppPreferences.isTokenExpired(getApplicationContext())){
      		initApplication();
          } else {
          	googleLocationTask = new GoogleFindLocationTask(this, JSONClient.DialogType.NORMAL);
              googleLocationTask.setCallback(googleCallback);
              String city = currentCity.getName();
              String r = country.getName();
              googleLocationTask.execute(numberQuery, streetQuery, "lima", city, r);
          }
      } else {
          lastTaskName = "mTaskGoogleGetLocation";
          if (AppPreferences.isTokenExpired(getApplicationContext())){
          	initApplication();
          } else {
          	googleLocationTask = new GoogleFindLocationTask(this, JSONClient.DialogType.NORMAL);
              googleLocationTask.setCallback(googleCallback);
              String city = currentCity.getName();
              if (country.getCode().equals("pr")){
            	  city = null;
              }
              String r = country.getName();
              googleLocationTask.execute(numberQuery, streetQuery, city, r);
          }
      }
    }

    /**
     * Opens the map screen with the candidate streets, possibly none, so the user can pick a
     * point. Its RESULT_OK under request 103 returns coordinates that finishWithResult turns into
     * the street.
     */
    private void openOddCitiesMap(ArrayList<Street> potentialStreetsArray, City currentCity){
    	Intent i = new Intent(SearchByAddressActivity.this, OddCitiesMapActivity.class);
		i.putExtra("extra_session", session);
		i.putExtra("extra_city", currentCity);
		i.putExtra("extra_street", potentialStreetsArray);
		startActivityForResult(i, 103);
    }
    
    /**
     * Shows the department picker, dialog 84, whose list comes from setupDepartmentDialog.
     */
    public void onEditStreetType(View v){
    	showDialog(84);
    }
    
    /**
     * Android reuses a managed dialog after its first onCreateDialog, so this runs before every
     * show to refresh it. The street and CEP dialogs get the latest result lists, and the list
     * dialogs rebuild their items from brazilCep and the text currently shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d){
    	super.onPrepareDialog(id, d);
    	if (58 == id){
    		streetDialog = (StreetsDialog) d;
    		streetDialog.setStreets(streetResults);
    	} else if (90 == id){
    		cepDialog = (CepsDialog) d;
    		cepDialog.setCeps(cepResults);
    	} else if (84 == id) {
          departmentDialog = d;
          departmentDialog.setCanceledOnTouchOutside(true);
          departmentDialog.setCancelable(true);
          setupDepartmentDialog(d);
        } else if (86 == id) {
          // The address dialog is refilled from brazilCep every time, so brazilCep must hold
          // cities and prefixes before dialog 86 is shown.
          addressDialog = d;
          applyLoginResult();
        } else if (87 == id) {
          stateDialog = d;
          setupStateDialog(d);
        } else if (88 == id) {
          cityDialog = d;
          setupCityDialog(d);
        } else if (89 == id) {
          prefixDialog = d;
          setupPrefixDialog(d);
        }
    }

    /**
     * Builds each managed dialog on its first request. Ids not handled here, such as 59 and 60, go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      if (86 == id) {
        addressDialog = new Dialog(this);
        addressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addressDialog.setCancelable(true);
        addressDialog.setContentView(R.layout.address_set_layout);
        applyLoginResult();
        dialog = addressDialog;
      } else if (87 == id) {
        stateDialog = new Dialog(this);
        stateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        stateDialog.setCancelable(true);
        stateDialog.setCanceledOnTouchOutside(true);
        setupStateDialog(stateDialog);
        dialog = stateDialog;
      } else if (88 == id) {
        cityDialog = new Dialog(this);
        cityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cityDialog.setCancelable(true);
        cityDialog.setCanceledOnTouchOutside(true);
        setupCityDialog(cityDialog);
        dialog = cityDialog;
      } else if (89 == id) {
        prefixDialog = new Dialog(this);
        prefixDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        prefixDialog.setCancelable(true);
        prefixDialog.setCanceledOnTouchOutside(true);
        setupPrefixDialog(prefixDialog);
        dialog = prefixDialog;
      } else if (58 == id) {
    		streetDialog = new StreetsDialog(this, robotoMedium, robotoRegular, robotoLight);
    		streetDialog.setOnStreetSelectedListener(new StreetsDialog.OnStreetSelectedListener() {
			
			@Override
			public void onStreetSelected(Street activeStreet, int postion) {
				// A pick with neither coordinate is refused with a message. Otherwise the
				// session's city and country come from brazilCep's city when a CEP flow ran, else
				// from auxCity, else from currentCity.
				String latitude = activeStreet.getLatitude();
				String longitude = activeStreet.getLongitude();
				if (latitude != null || longitude != null) {

					if (brazilCep != null){
						session.setSelectedCity(brazilCep.getCityForString(brazilCep.getCity()));
						currentCity = session.getSelectedCity();
						session.setSelectedCountry(brazilCep.getCityForString(brazilCep.getCity()).getCountry());
					} else if (auxCity != null) {
						session.setSelectedCity(auxCity);
						session.setSelectedCountry(auxCity.getCountry());
					} else if (currentCity != null) {
						session.setSelectedCity(currentCity);
						session.setSelectedCountry(currentCity.getCountry());
					}

				    AppPreferences.setStreetSelected(getApplicationContext(), true);
				    AppPreferences.saveStreet(getApplicationContext(), activeStreet);
				    // Multiple marks a street picked from a list of candidates, unlike the Direct
				    // mode used when exactly one result came back.
				    AppPreferences.setStreetSelectionMode(getApplicationContext(), "Multiple");

					//Validation for cep
					if (session.returnCountryCode().equals("br") && (activeStreet.getCEP() == null || activeStreet.getCEP().equals("")) ){
						// A "br" street without a CEP takes Google's postal code when it has the
						// 12345-678 form. Failing that, it takes the typed CEP if the CEP was
						// known and is well formed; otherwise the CEP is set empty.
						Pattern cepRegex = Pattern.compile("([0-9]{5}-[0-9]{3})");
						if (cepRegex.matcher(activeStreet.getGooglePostalCode()).matches()){
							activeStreet.setCEP(activeStreet.getGooglePostalCode());
						} else if (!dontKnowCep && !cepPrefixInput.getText().toString().equals("")) {

							if (cepRegex.matcher(cepPrefixInput.getText().toString()).matches()){
								activeStreet.setCEP(cepPrefixInput.getText().toString());

							} else {
								activeStreet.setCEP("");
							}

						} else {
								activeStreet.setCEP("");
						}

					}

					session.setEnteredStreet(activeStreet);
					if (AppPreferences.isAppboyEnabled(getApplicationContext())){
						AppboyTracker.getInstance();
						AppboyTracker.setLastCity(SearchByAddressActivity.this, session);
					}

					// Finishing hands the session, which now holds the chosen street, back to the
					// caller with RESULT_OK.
					finishWithResult();
				} else {
					dialogMessage = getString(R.string.search_by_address_value_not_available);
					showDialog(60);
				}

			}
		});
    		streetDialog.setStreets(streetResults);
    		streetDialog.setCanceledOnTouchOutside(true);
    		dialog = streetDialog;


    	} else if (90 == id){
    		cepDialog = new CepsDialog(this, robotoMedium, robotoRegular, robotoLight);

    		cepDialog.setOnCepSelectedListener(new CepsDialog.OnCepSelectedListener() {
				@Override
				public void onCepSelected(CepsResult activeCep, int position) {

					// Keeps the chosen CEP and geocodes the dialog's number, the prefix plus
					// street, and the city with fromCep true, so the request carries this CEP and
					// the country name Brasil.
					brazilCep.setCep(activeCep.getCep());
					searchGoogleLocation(numberInput.getText().toString(), activeCep.getPrefix()+ " " + activeCep.getStreet(), activeCep.getCity(), true);
				}
			});

    		cepDialog.setCeps(cepResults);
    		cepDialog.setCanceledOnTouchOutside(true);
    		dialog = cepDialog;
    	} else if (84 == id) {
        departmentDialog = new Dialog(this);
			departmentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			departmentDialog.setCanceledOnTouchOutside(true);
			departmentDialog.setCancelable(true);
			setupDepartmentDialog(departmentDialog);
			dialog = departmentDialog;
    	} else {
			dialog = super.onCreateDialog(id);
        }

      return dialog;
    }
    
    //Cep selection
    boolean dontKnowCep = false;

    //Declare the session
    private City pendingCity;
    /**
     * The city or country of the last saved-address request, kept so onTrackingFinished can repeat
     * it. A non-null pendingCountry takes precedence over pendingCity.
     */
    private Country pendingCountry;

    //Task callbacks----------------------------------------------------------------------
    private ServiceTaskCallback<BrAddressResult> brAddressCallback = new ServiceTaskCallback<BrAddressResult>() {

      @Override
      public void onSuccess(BrAddressResult result) {
            handleBrAddress(result);
      }

      @Override
      public void onFail() {
    	  // Failures close the spinner before dialog 59 is shown. The try keeps a failure to show
    	  // the dialog from escaping the callback.
    	  try{
				hideProgress();
    		  showDialog(59);
    	  } catch (Exception e){
    		  e.printStackTrace();
    	  }
      }

      @Override
      public void onRefreshToken() {
        // A token refresh goes through initApplication; the step to repeat afterwards is whatever
        // lastTaskName holds.
        initApplication();
      }

    };

  //Handlers----------------------------------------------------------------------
    private void handleBrAddress(BrAddressResult result){
      // Branches on the CEP lookup. A response code of 0 only closes the spinner and logs.
      // CEP_NOT_FOUND starts the manual path, and CEP_NOT_EXISTS reports the CEP as invalid. Any
      // other result fills a new brazilCep with the returned city, prefix, street and state, then
      // loads the cities list.
      if (result != null && result.responseCode == 0){
        hideProgress();
        
        //Log the event
        logEvent("invokeBrAddress", "");
      } else if (result != null && result.msg != null && result.msg.equals("CEP_NOT_FOUND")) {

				showDontKnowCep();

      } else if (result != null && result.msg != null && result.msg.equals("CEP_NOT_EXISTS")) {
				hideProgress();
				dialogMessage = getString(R.string.search_by_address_cep_not_exists);
				showDialog(60);
			}else {

        brazilCep = new BrazilCepEntity();
        brazilCep.setCity(result.getCity());
        brazilCep.setPrefix(result.getPrefix());

				brazilCep.setStreet(result.getStreet());
				// The second argument to setState is true only when the lookup also returned a
				// street.
				if ( brazilCep.getStreet() != null && !brazilCep.getStreet().equals("")){
					brazilCep.setState(result.getState(), true);
				} else {
					brazilCep.setState(result.getState(), false);
				}

        // Cities are loaded for the session's country when only a city context exists, otherwise
        // for currentCountry. handleCities then continues the flow.
        if (this.currentCountry == null){
        	loadCities(session.returnCountryId());
        } else {
        	loadCities(currentCountry.getId());
        }
      }
    }

    //Sets up the cep address dialog
    public void applyLoginResult() {
      //Header at the big white display
    	((TextView) addressDialog.findViewById(R.id.registration_header)).setTypeface(robotoMedium);
    	((TextView)addressDialog.findViewById(R.id.tv_cep_city_label)).setTypeface(robotoRegular);
    	((TextView)addressDialog.findViewById(R.id.tv_cep_street_label)).setTypeface(robotoRegular);
    	((TextView)addressDialog.findViewById(R.id.tv_cep_number_label)).setTypeface(robotoRegular);
    	((TextView)addressDialog.findViewById(R.id.tv_cep_prefix_label)).setTypeface(robotoRegular);
    	((TextView)addressDialog.findViewById(R.id.tv_cep_state_label)).setTypeface(robotoRegular);

    	// Fills the address dialog (86) from brazilCep, which must already hold cities and at
    	// least one prefix. The city shown is brazilCep's city when it is in the list, else the
    	// session's selected city if listed, else the select-location placeholder. The state comes
    	// from whichever city was found.
    	String cityName = "";
    	String cityState = "";
      
      //Look for the city of the cep
      for (int i = 0; i < brazilCep.getCities().size(); i++){
          if (brazilCep.getCity() != null && !brazilCep.getCity().equals("") && brazilCep.getCities().get(i).getName().equals(brazilCep.getCity())){
          	cityName = brazilCep.getCities().get(i).getName();
          	cityState = brazilCep.getCities().get(i).getState();
            break;
          }
        }
      
      // The fallback search uses the session's selected city, so a user whose city is already
      // known starts with it filled in.
      if (cityName.equals("")){
        for (int i = 0; i < brazilCep.getCities().size(); i++){
            if (session.getSelectedCity() != null && brazilCep.getCities().get(i).getName().equals(session.getSelectedCity().getName())){
            	cityName = brazilCep.getCities().get(i).getName();
            	cityState = brazilCep.getCities().get(i).getState();
              break;
            }
          }
      }
      
      //City selection widget
      cityLayout = (RelativeLayout) addressDialog.findViewById(R.id.rl_cep_cities);
      cityText = (TextView) addressDialog.findViewById(R.id.tv_cep_city);
      TintableImageView cityImage = (TintableImageView) addressDialog.findViewById(R.id.iv_cep_city);
      cityText.setTypeface(robotoLight);
      if (cityName.equals("")){
      	cityText.setText(getString(R.string.registration_select_location));
      } else {
      	cityText.setText(cityName);
      	cityText.setTextColor(getResources().getColor(R.color.white));
      }

      // The icon, the row and the text all open the city list (88), so a tap anywhere on the row
      // works. The state and prefix rows below follow the same pattern with 87 and 89.
      cityImage.setOnClickListener(new View.OnClickListener() {
		
    	  @Override
    	  public void onClick(View v) {
    		  showDialog(88);
    	  }
    	});
      cityLayout.setOnClickListener(new View.OnClickListener() {
		
    	  @Override
    	  public void onClick(View v) {
    		  showDialog(88);
    	  }
    	});
      cityText.setOnClickListener(new View.OnClickListener() {
		
    	  @Override
    	  public void onClick(View v) {
    		  showDialog(88);
    	  }
    	});
      
      //State row
      cityRow = (RelativeLayout) addressDialog.findViewById(R.id.rl_cep_cities_2);
      stateText = (TextView) addressDialog.findViewById(R.id.tv_cep_state);
      TintableImageView stateImage = (TintableImageView) addressDialog.findViewById(R.id.iv_cep_state);
      stateText.setTypeface(robotoLight);
      // When no city matched but brazilCep has a state, the state is copied from any listed city
      // whose name equals brazilCep's city. If none matches, stateText keeps the text it had.
      if (cityState.equals("") && brazilCep.getState() != null && !brazilCep.getState().equals("")){
          for (int i = 0; i < brazilCep.getCities().size(); i++){
              if (brazilCep.getCity() != null && brazilCep.getCities().get(i).getName().equals(brazilCep.getCity())){
              	stateText.setText(brazilCep.getCities().get(i).getState());
                stateText.setTextColor(getResources().getColor(R.color.white));
              }
            }
      } else if (cityState.equals("")){
    	stateText.setText(getResources().getString(R.string.registration_select_location));
      } else {
    	stateText.setText(cityState);
        stateText.setTextColor(getResources().getColor(R.color.white));
      }
      
      // A two-letter state from the CEP lookup, such as "SP", replaces the placeholder when
      // nothing better was found.
      if (stateText.getText().equals(getResources().getString(R.string.registration_select_location)) && brazilCep != null && brazilCep.getState() != null && !brazilCep.getState().equals("") && brazilCep.getState().length() == 2){
      	stateText.setText(brazilCep.getState());
        stateText.setTextColor(getResources().getColor(R.color.white));
      }

      stateImage.setOnClickListener(new View.OnClickListener() {
		
    	  @Override
    	  public void onClick(View v) {
    		  showDialog(87);
    	  }
    	});
      cityRow.setOnClickListener(new View.OnClickListener() {
		
    	  @Override
    	  public void onClick(View v) {
    		  showDialog(87);
    	  }
    	});
      stateText.setOnClickListener(new View.OnClickListener() {
		
    	  @Override
    	  public void onClick(View v) {
    		  showDialog(87);
    	  }
    	});

      //Prefix layout
      prefixLayout = (RelativeLayout) addressDialog.findViewById(R.id.rl_cep_prefixes);
      prefixText = (TextView) addressDialog.findViewById(R.id.tv_cep_prefix);
      TintableImageView prefixImage = (TintableImageView) addressDialog.findViewById(R.id.iv_cep_prefix);
      prefixText.setTypeface(robotoLight);
      prefixText.setTextColor(getResources().getColor(R.color.white));
      // Shows the first prefix, then replaces it with the CEP lookup's own prefix when there is
      // one.
      prefixText.setText(brazilCep.getPrefixes().get(0));
      
      if (brazilCep != null && brazilCep.getPrefix() != null && !brazilCep.getPrefix().equals("")){
    	  prefixText.setText(brazilCep.getPrefix());
      } else {
    	  prefixText.setText(brazilCep.getPrefixes().get(0));
      }
      prefixImage.setOnClickListener(new View.OnClickListener() {
      		
    	  @Override
    	  public void onClick(View v) {
    		  showDialog(89);
    	  }
    	});

      prefixLayout.setOnClickListener(new View.OnClickListener() {
			
  		@Override
  		public void onClick(View v) {
  			showDialog(89);
  		}
  	});
      
      prefixText.setOnClickListener(new View.OnClickListener() {
			
  		@Override
  		public void onClick(View v) {
  			showDialog(89);
  		}
  	});
      
      
      
      //Street input
      streetInput = (EditText) addressDialog.findViewById(R.id.cep_street);
      streetInput.setTypeface(robotoRegular);
      //Number input
      numberInput = (EditText) addressDialog.findViewById(R.id.cep_number);
      numberInput.setTypeface(robotoRegular);
      
      //Cancel button
      Button cancel = ((Button) addressDialog.findViewById(R.id.cancel));
      cancel.setTypeface(robotoRegular);
      cancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          addressDialog.dismiss();
        }
      });


      //Save button
      Button save = (Button) addressDialog.findViewById(R.id.save);
      save.setTypeface(robotoRegular);
      save.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
			  // Cleared on every save tap, so later geocoding uses the CEP found by the lookup
			  // rather than the typed one.
			  firstCepAttempt = false;

          // Saving needs a street, a number, a chosen city and a chosen state; a tap with any of
          // these missing does nothing. Prefix, city and state are taken from the dialog only
          // where the lookup left them null, while street and number always come from the inputs.
          // firstCepSearch is reset so handleBrCeps may retry once without the number.
          if (!streetInput.getText().toString().equals("") && !numberInput.getText().toString().equals("")
        		  && !cityText.getText().toString().equals(getResources().getString(R.string.registration_select_location))
        		  &&!stateText.getText().toString().equals(getResources().getString(R.string.registration_select_location))
            ){
          
        	if (brazilCep.getPrefix() == null){
        		brazilCep.setPrefix(prefixText.getText().toString());
        	}
        	if (brazilCep.getCity() == null){
        		brazilCep.setCity(cityText.getText().toString());
        	}
        	if (brazilCep.getState() == null){
        		brazilCep.setState(stateText.getText().toString(), false);
        	}
        	
        	brazilCep.setStreet(streetInput.getText().toString());
        	brazilCep.setNumber(numberInput.getText().toString());
        	
        	firstCepSearch = true;
        	searchBrCep();
        	
        	addressDialog.dismiss();
          }
          
        }
      });
    }
    
    //State dialog
    private void setupStateDialog(final Dialog d){
      // Rebuilt on every show through onPrepareDialog. The dismiss listener saves the scroll row
      // so the next build reopens at it.
      stateDialog = d;
      //Set the storefront view
      stateDialog.setContentView(R.layout.selectable_item_list);
      final ListView listView = (ListView) stateDialog.findViewById(R.id.lv_items_list);
      TextView header = (TextView) stateDialog.findViewById(R.id.tv_selectable_header);
      header.setTypeface(robotoMedium);
		//Set on dismiss listener to set the last scrolled position
	  stateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    @Override
	    public void onDismiss(DialogInterface dialog) {
	      stateScroll = listView.getFirstVisiblePosition();
	    }
	  });
      
      header.setText(getString(R.string.registration_state));

      ArrayList<SelectableItem> items = new ArrayList<SelectableItem>();

      //Add the state items
      for (int i = 0; i < brazilCep.getStates().size(); i++) {
        // With no state yet, each known state is listed and the one matching the shown text is
        // marked as selected.
        if (brazilCep.getState() == null){
        	items.add(new SelectableItem(brazilCep.getStates().get(i).equals(stateText.getText().toString()), brazilCep.getStates().get(i)));
        } else if (brazilCep.getStates().get(i).equals(brazilCep.getState())) {
          items.add(new SelectableItem(true, brazilCep.getStates().get(i)));
        } else {
          items.add(new SelectableItem(false, brazilCep.getStates().get(i)));
        }
      }
      
      stateAdapter = new FilterableItemAdapter(this, items, this, robotoLight, robotoRegular);
      listView.setAdapter(stateAdapter);
		listView.setSelectionFromTop(stateScroll, 0);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
          //Update the selectable values
          FilterableItemAdapter sia = (FilterableItemAdapter) arg0.getAdapter();
          final SelectableItem selected = sia.getItemAt(arg2);
          //Set all to false
          for (int i = 0; i < sia.getCount(); i++) {
            sia.getItemAt(i).setEnabled(false);
          }
          //Set the current selected selectable to true
          selected.setEnabled(true);
          //Set the selected position
          stateSelection = arg2;
          sia.notifyDataSetChanged();
          
          // Choosing a state also fills in the first listed city of that state, both in brazilCep
          // and on screen. A state with no cities leaves the city unchanged.
          if (stateSelection != -2){
        	  brazilCep.setState(selected.getLabel(), false);
              stateText.setText(selected.getLabel());
              stateText.setTextColor(getResources().getColor(R.color.white));
              for (int i = 0; i < brazilCep.getCities().size(); i++){
	    		  if (brazilCep.getCities().get(i).getState().equals(stateText.getText().toString()) ){
	    			  cityText.setText(brazilCep.getCities().get(i).getName());
	    			  cityText.setTextColor(getResources().getColor(R.color.white));
	    			  brazilCep.setCity(brazilCep.getCities().get(i).getName());
	    			  break;
	    		  }
	    	  }
          }
          
          // Recomputes addressReady, because choosing from the list changes fields without going
          // through the text watchers.
          updateSearchEnabled();
          stateDialog.dismiss();
        }
      });
      
      Button cancel = ((Button) stateDialog.findViewById(R.id.sl_cancel));
      cancel.setTypeface(robotoRegular);
      cancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          //Reset the state selection
          stateSelection = -1;
          stateDialog.dismiss();
        }
      });
      
    }
    
    //City dialog
    private void setupCityDialog(final Dialog d){
      // Lists only the cities whose state equals the text in stateText, so the state must be
      // chosen before the city list means anything.
      cityDialog = d;
      //Set the storefront view
      cityDialog.setContentView(R.layout.selectable_item_list);
	    final ListView listView = (ListView) cityDialog.findViewById(R.id.lv_items_list);
      TextView header = (TextView) cityDialog.findViewById(R.id.tv_selectable_header);
      header.setTypeface(robotoMedium);
		//Set on dismiss listener to set the last scrolled position
		cityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cityScroll = listView.getFirstVisiblePosition();
			}
		});
      
      header.setText(getString(R.string.registration_city));

      ArrayList<SelectableItem> items = new ArrayList<SelectableItem>();

      //Add the city items of the selected state
      for (int i = 0; i < brazilCep.getCities().size(); i++) {
    	if (!brazilCep.getCities().get(i).getState().equals(stateText.getText().toString())){
    		continue;
    	}
        // With no city stored yet, the first matching row adds the shown city text, marked
        // selected, and stores it in brazilCep. Later rows then compare their names against that
        // stored value.
        if (brazilCep.getCity() == null){
        	//Add the current city
          	items.add(new SelectableItem(true, cityText.getText().toString()));
          	brazilCep.setCity(cityText.getText().toString());
        } else if (brazilCep.getCities().get(i).getName().equals(brazilCep.getCity())) {
          items.add(new SelectableItem(true, brazilCep.getCities().get(i).getName()));
        } else {
          items.add(new SelectableItem(false, brazilCep.getCities().get(i).getName()));
        }
      }
      
      cityAdapter = new FilterableItemAdapter(this, items, this, robotoLight, robotoRegular);
      listView.setAdapter(cityAdapter);
		listView.setSelectionFromTop(cityScroll, 0);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
          //Update the selectable values
          FilterableItemAdapter sia = (FilterableItemAdapter) arg0.getAdapter();
          final SelectableItem selected = sia.getItemAt(arg2);
          //Set all to false
          for (int i = 0; i < sia.getCount(); i++) {
            sia.getItemAt(i).setEnabled(false);
          }
          //Set the current selected selectable to true
          selected.setEnabled(true);
          //Set the selected position
          citySelection = arg2;
          sia.notifyDataSetChanged();
          
          if (citySelection != -2){
        	  // The chosen name goes to brazilCep and to the city text, where the save button
        	  // checks it is no longer the placeholder.
        	  brazilCep.setCity(selected.getLabel());
              
        	  cityText.setText(selected.getLabel());
              cityText.setTextColor(getResources().getColor(R.color.shuttle_grey));
          }
          
          updateSearchEnabled();
          cityDialog.dismiss();
        }
      });
      
      Button cancel = ((Button) cityDialog.findViewById(R.id.sl_cancel));
      cancel.setTypeface(robotoRegular);
      cancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          stateSelection = -1;
          cityDialog.dismiss();
        }
      });
      
    }
    
    //Prefix dialog
    private void setupPrefixDialog(final Dialog d){
      prefixDialog = d;
      //Set the storefront view
      prefixDialog.setContentView(R.layout.selectable_item_list);
		final ListView listView = (ListView) prefixDialog.findViewById(R.id.lv_items_list);
      TextView header = (TextView) prefixDialog.findViewById(R.id.tv_selectable_header);
      header.setTypeface(robotoMedium);
		//Set on dismiss listener to set the last scrolled position
		prefixDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				prefixScroll = listView.getFirstVisiblePosition();
			}
		});
      
      header.setText(getString(R.string.registration_city));

      ArrayList<SelectableItem> items = new ArrayList<SelectableItem>();

      //Add the prefix items
      for (int i = 0; i < brazilCep.getPrefixes().size(); i++) {
        // With no prefix stored yet, the first pass adds the shown prefix text, marked selected,
        // and stores it. Later passes compare each prefix against that value.
        if (brazilCep.getPrefix() == null){
        	items.add(new SelectableItem(true, prefixText.getText().toString()));
        	brazilCep.setPrefix(prefixText.getText().toString());
        } else if (brazilCep.getPrefixes().get(i).equals(brazilCep.getPrefix())) {
          items.add(new SelectableItem(true, brazilCep.getPrefixes().get(i)));
        } else {
          items.add(new SelectableItem(false, brazilCep.getPrefixes().get(i)));
        }
      }
      
      prefixAdapter = new FilterableItemAdapter(this, items, this, robotoLight, robotoRegular);
      listView.setAdapter(prefixAdapter);
		listView.setSelectionFromTop(prefixScroll, 0);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
          //Update the selectable values
          FilterableItemAdapter sia = (FilterableItemAdapter) arg0.getAdapter();
          final SelectableItem selected = sia.getItemAt(arg2);
          //Set all to false
          for (int i = 0; i < sia.getCount(); i++) {
            sia.getItemAt(i).setEnabled(false);
          }
          //Set the current selected selectable to true
          selected.setEnabled(true);
          //Set the selected position
          prefixSelection = arg2;
          sia.notifyDataSetChanged();
          
          if (prefixSelection != -2){
        	  //Set the prefix text
              brazilCep.setPrefix(selected.getLabel());
              prefixText.setText(selected.getLabel());
              prefixText.setTextColor(getResources().getColor(R.color.white));
          }
          
          updateSearchEnabled();
          
          prefixDialog.dismiss();
        }
      });
      
      Button cancel = ((Button) prefixDialog.findViewById(R.id.sl_cancel));
      cancel.setTypeface(robotoRegular);
      cancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          stateSelection = -1;
          prefixDialog.dismiss();
        }
      });
      
    }


    private void setupDepartmentDialog(final Dialog d){
      // Entries come from the co_department_array resource, and the one equal to the department
      // text is marked selected. A pick only changes the text, which startLocationSearch later
      // puts at the front of the address.
      departmentDialog = d;
      //Set the storefront view
      departmentDialog.setContentView(R.layout.selectable_item_list);
		final ListView listView = (ListView) departmentDialog.findViewById(R.id.lv_items_list);
      TextView header = (TextView) departmentDialog.findViewById(R.id.tv_selectable_header);
      header.setTypeface(robotoMedium);
		//Set on dismiss listener to set the last scrolled position
		departmentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				departmentScroll = listView.getFirstVisiblePosition();
			}
		});
      
      header.setText(getString(R.string.search_complete_by_address_choose_department));

      List<String> departments = Arrays.asList(getApplicationContext().getResources().getStringArray(R.array.co_department_array));
      
      ArrayList<SelectableItem> items = new ArrayList<SelectableItem>();

      //Add the department items
      for (int i = 0; i < departments.size(); i++) {
        if (departmentText.getText().toString().equals(departments.get(i))) {
          items.add(new SelectableItem(true, departments.get(i)));
        } else {
          items.add(new SelectableItem(false, departments.get(i)));
        }
      }
      
      departmentAdapter = new FilterableItemAdapter(this, items, this, robotoLight, robotoRegular);
      listView.setAdapter(departmentAdapter);
		listView.setSelectionFromTop(departmentScroll, 0);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
          //Update the selectable values
          FilterableItemAdapter sia = (FilterableItemAdapter) arg0.getAdapter();
          final SelectableItem selected = sia.getItemAt(arg2);
          //Set all to false
          for (int i = 0; i < sia.getCount(); i++) {
            sia.getItemAt(i).setEnabled(false);
          }
          //Set the current selected selectable to true
          selected.setEnabled(true);
          //Set the selected position
          departmentSelection = arg2;
          sia.notifyDataSetChanged();
          
          if (departmentSelection != -2){
        	  //Set the department text
            departmentText.setText(selected.getLabel());
          }
          
          updateSearchEnabled();
          
          
          departmentDialog.dismiss();
        }
      });
      
      Button cancel = ((Button) departmentDialog.findViewById(R.id.sl_cancel));
      cancel.setTypeface(robotoRegular);
      cancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          //Reset the department selection
          departmentSelection = -1;
          departmentDialog.dismiss();
        }
      });
    }
    
    @Override
    protected void onDestroy() {
      // Closes the spinner, then cancels every task still referenced along with its dialog.
      super.onDestroy();
      
      hideProgress();
      
      if (googleLocationTask != null) {
          googleLocationTask.cancelDialog();
          googleLocationTask.cancel(true);
      }

        if (coordinatesTask != null) {
            coordinatesTask.cancelDialog();
            coordinatesTask.cancel(true);
        }

        if (savedAddressTask != null) {
            savedAddressTask.cancelDialog();
            savedAddressTask.cancel(true);
        }

        if (brAddressTask != null) {
            brAddressTask.cancelDialog();
            brAddressTask.cancel(true);
        }

        if (brPrefixesTask != null) {
            brPrefixesTask.cancelDialog();
            brPrefixesTask.cancel(true);
        }

        if (brCepTask != null) {
            brCepTask.cancelDialog();
            brCepTask.cancel(true);
        }

        if (citiesTask != null) {
            citiesTask.cancelDialog();
            citiesTask.cancel(true);
        }
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
      //remove possible dialogs
      removeDialog(60);
      // Managed dialogs are dropped before saving so they are not rebuilt on re-creation, when
      // brazilCep, which is not saved, would be null.
      removeDialog(84);
      removeDialog(58);
      removeDialog(90);
      removeDialog(86);
      removeDialog(87);
      removeDialog(88);
      removeDialog(89);
      // The session and the three place fields are all that survives re-creation; onCreate reads
      // them back under the same keys.
      savedInstanceState.putSerializable("extra_session", session);
      savedInstanceState.putSerializable("extra_city", currentCity);
      savedInstanceState.putSerializable("extra_country", currentCountry);
      savedInstanceState.putSerializable("extra_city_aux", auxCity);
      super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
      // The action bar's home arrow goes through onBackPressed, so it saves the last search and
      // returns the session just as the back key does.
      boolean success = false;
      switch (item.getItemId()) {
        case android.R.id.home:
          onBackPressed();
          success = true;
          break;
        default:
          success = super.onOptionsItemSelected(item);
          break;
      }
      return success;
    }
    
    //Check
    private boolean isColombiaAddress(){
    	//From cities and countries
    	boolean isColombia = true;
    	
    	// Decides whether the "co" form is in use. A picked city decides on its own. Without one,
    	// a "co" currentCity means yes; otherwise the session's country must be "co" and
    	// currentCountry must not be "br". For example, no auxCity, a "uy" currentCity and a "uy"
    	// session give false.
    	if (auxCity != null && auxCity.getCountry().getCode().equals("co")){
    		//Is Colombia
    	} else if (auxCity == null){
    		//Check for logged in country
    		if (currentCity != null && currentCity.getCountry().getCode().equals("co")){
    			//Is Colombia
    		} else if (currentCity == null || (currentCity != null && !currentCity.getCountry().getCode().equals("co"))){
    			if (!session.returnCountryCode().equals("co")) {
    				isColombia = false;
    			} else if (session.returnCountryCode().equals("co")) {
    				//Is Colombia
    				if (currentCountry != null && currentCountry.getCode().equals("br")){
    					isColombia = false;
    				}
    			} else {
    				//Is not Colombia
    				isColombia = false;
    			}
    		} else {
    			//Is not Colombia
    			isColombia = false;
    		}
    	} else {
    		//Is not Colombia
    		isColombia = false;
    	}

    	
    	return isColombia;
    }

	//Check
	private boolean isBrazilAddress(){
		//From cities and countries
		boolean isBrazil = true;

		// Checks in order: a "br" currentCountry means yes; a non-"br" auxCity or currentCity
		// means no; otherwise the session's country decides. For example, with no place fields and
		// a session set to "br", the result is true.
		if (currentCountry != null && currentCountry.getCode().equals("br")){
			//Is Brazil
		} else if (auxCity != null && !auxCity.getCountry().getCode().equals("br")){
			//Is not Brazil
			isBrazil = false;
		} else if (currentCity != null && !currentCity.getCountry().getCode().equals("br")){
			//Is not Brazil
			isBrazil = false;
		} else if (!session.returnCountryCode().equals("br")) {
			//Is not Brazil
			isBrazil = false;
		}

		return isBrazil;
	}
    
    /**
     * Switches between the full screen help mode and the editable mode.
     * 
     * @param country The country whose inputs are shown
     * @param fullscreen If the full screen help mode is shown
     */
    public void setAddressMode(Country country, boolean fullscreen){
    	
    	// The flag is stored first, so code that reads fullScreen later, such as
    	// setLayoutForCountry's department tap, sees the mode now in force.
    	fullScreen = fullscreen;
    	if (fullscreen){
    		//Padding
    		contentRoot.setPadding(0, 0, 0, 0);
    		//Scroll view resizable (no padding)
    		scrollView.setFillViewport(true);
    		//Header (complete your location)
    		titleText.setVisibility(View.INVISIBLE);
    		subtitleText.setVisibility(View.INVISIBLE);
    		headerClickView.setVisibility(View.VISIBLE);
    		headerText.setVisibility(View.VISIBLE);
    		//Action bar background
    		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid_pedidos_ya_transparent));
    		//Header custom title
    		setupCustomActionBar(getString(R.string.search_by_address_title), false, scrollView, true);
    		
    		if (country.getCode().equals("co")){
           
    			// Inputs are disabled and their cursors hidden, so in this mode the form is only
    			// shown. Taps go to the header and locate handlers installed in onCreate.
    			this.departmentLayout.setEnabled(false);
          
			  this.departmentLayout.setEnabled(false);
    			this.coStreetInput.setCursorVisible(false);
    			this.coStreetInput.setEnabled(false);
    			this.coCrossNumberInput.setCursorVisible(false);
    			this.coCrossNumberInput.setEnabled(false);
    			this.coNumberInput.setCursorVisible(false);
    			this.coNumberInput.setEnabled(false);

    			//Show the help
            	coHelpLayout.setVisibility(View.VISIBLE);
            	tutorialImage.drawableStateChanged();
            	helpLayout.setVisibility(View.VISIBLE);
            	departmentLabel.setText(getString(R.string.search_by_address_co_department_label));
            	locateButton.setVisibility(View.VISIBLE);
            	this.colombiaLayout.setEnabled(false);

    		} else if (country.getCode().equals("br")) {
    			this.brCepLayout.setVisibility(View.VISIBLE);
    			
    			cepPrefixInput.setEnabled(false);
    			cepPrefixInput.setCursorVisible(false);
    			cepSuffixInput.setEnabled(false);
    			cepSuffixInput.setCursorVisible(false);
    			this.searchCepButton.setEnabled(false);
          
          //Show the locator button
          locateButton.setVisibility(View.VISIBLE);
    		} else {
				//Set edit text uneditable and cursor string
    			int depResId = getStringResId(country.getCode()+"_home_enter_location_departament", this);
    			// Prompt strings are looked up by country code, for example
    			// "uy_home_enter_location_where_are_you", and the id is passed straight to
    			// getString.
    			departmentLabel.setText(getString(depResId));
    			
    			int whereAreResId = getStringResId(country.getCode()+"_home_enter_location_where_are_you", this);
    			otherAddressInput.setText(getString(whereAreResId));
    			
    			addressAutoComplete.setCursorVisible(false);
    			
    			tutorialImage.drawableStateChanged();
    			
    			this.colombiaLayout.setEnabled(false);
    			
    			this.otherAddressInput.setVisibility(View.VISIBLE);
    			
          //Show the help layout
          helpLayout.setVisibility(View.VISIBLE);
          //Show the locator button
          locateButton.setVisibility(View.VISIBLE);

    		}
    		
    		// setStatusBarColor exists only from Lollipop (API 21) onwards, hence the version
    		// check here and in the editable branch.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
    			//Set the status bar transparent
      		  	getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_transparent));
    		}
    	} else {
    		//Padding
    		contentRoot.setPadding(0, 0, 0, (int) (20.0F * displayMetrics.density));
    		//Scroll view resizable (no padding)
    		scrollView.setFillViewport(false);
    		//Header (complete your location)
    		titleText.setVisibility(View.VISIBLE);
    		subtitleText.setVisibility(View.VISIBLE);
    		headerClickView.setVisibility(View.GONE);
    		headerText.setVisibility(View.GONE);
    		//Action bar background
    		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.status_bar));
    		//Header custom title
    		setupCustomActionBar(getString(R.string.search_by_address_title), false, scrollView, false);
    		
        //Colombia general layout
          
          if (country.getCode().equals("co")){
        	  //Hide the help
          	coHelpLayout.setVisibility(View.GONE);
              coLayout.setVisibility(View.VISIBLE);
              
              this.departmentLayout.setEnabled(true);

    			this.departmentLayout.setEnabled(true);
    			this.coStreetInput.setCursorVisible(true);
    			this.coStreetInput.setEnabled(true);
    			this.coCrossNumberInput.setCursorVisible(true);
    			this.coCrossNumberInput.setEnabled(true);
    			this.coNumberInput.setCursorVisible(true);
    			this.coNumberInput.setEnabled(true);

            this.colombiaLayout.setEnabled(true);

		          //Hide the locator button
		          locateButton.setVisibility(View.GONE);

			  this.helpLayout.setVisibility(View.GONE);

    		} else if (country.getCode().equals("br")) {
    			this.brCepLayout.setVisibility(View.GONE);
    			
    			cepPrefixInput.setEnabled(true);
    			cepPrefixInput.setCursorVisible(true);
    			cepSuffixInput.setEnabled(true);
    			cepSuffixInput.setCursorVisible(true);
    			
    			this.searchCepButton.setEnabled(true);
    			//Hide the locator button
		        locateButton.setVisibility(View.GONE);
    		} else {
          //Restore text
			this.otherAddressInput.setVisibility(View.GONE);
          addressAutoComplete.setCursorVisible(true);

	        //Editable
	          this.colombiaLayout.setEnabled(true);

		  this.helpLayout.setVisibility(View.GONE);

            //Hide the locator button
            locateButton.setVisibility(View.GONE);
    		}
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
    			//Restore the status bar color
      		  	getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
    		}
    	}
    }
    
    /**
     * Returns 0 when the lookup throws. 0 is also what getIdentifier itself returns for a name it
     * does not know.
     */
    private int getStringResId(String resourceName, Context context){
        int result = 0;
        try {
      	  result = context.getResources()
      	        .getIdentifier(resourceName, "string", context.getPackageName());
        } catch (Exception e) {
      	  Log.i(logTag, "Failure to get string id.", e);
        }
        
        return result;
    }
    
    /**
     * Entry point of the search button. When the form is ready, it clears the deep-link targets,
     * saves the composed text as the last search for the country, validates it for the active form
     * and starts the matching lookup. Otherwise it shows the invalid-search message.
     */
    public void onSearchByAddressClick(View view) {
      if (this.addressReady){
        //Reset search to complete store
        this.dontKnowCep = false;
				// Marks a fresh direct search, so handleGoogleLocation takes the CEP from the
				// prefix field. The address dialog's save button clears the flag again.
				firstCepAttempt = true;
        
        //Set the deep link values
        this.session.setDeepLinkCategory(null);
        this.session.setDeepLinkRestaurant(null);
        this.session.setDeepLinkChain(null);
        this.session.setDeepLinkDiscount(false);
        this.session.setDeepLinkS2criteria(false);
        
        String addressPreviousCheck = addressAutoComplete.getText().toString();
        boolean isCo = isColombiaAddress();
	      boolean isBR = isBrazilAddress();
        // The saved text follows the form: "co" fields joined as "department street number-cross",
        // "br" as "CEP number", and the free text otherwise. restoreCityInput splits the same
        // shapes back apart.
        if (isCo){
   			addressPreviousCheck = this.departmentText.getText() + " " + this.coStreetInput.getText() + " " + this.coNumberInput.getText() + "-" + this.coCrossNumberInput.getText();
    	} else if (isBR){
   			addressPreviousCheck = this.cepPrefixInput.getText() + " " + this.cepSuffixInput.getText();
    	}
        
        if (isBR){
      	  AppPreferences.saveLastSearch(this, addressPreviousCheck, "br");
        } else {
	        //Check if we must save the city to retrieve the address later
			if (auxCity != null){
			  //Store search term if any
			  AppPreferences.saveLastSearch(this, addressPreviousCheck, auxCity.getCountry().getCode());
			} else {
			  //Store search term if any
			  AppPreferences.saveLastSearch(this, addressPreviousCheck, currentCity.getCountry().getCode());
			}
        }
        
        //Get the search field text
        if (isCo){
          // Empty "co" fields or an unchosen department stop the search with the format message
          // before startLocationSearch applies its stricter pattern.
          if (AccentStripper.isEmptyText(coCrossNumberInput) || AccentStripper.isEmptyText(this.coStreetInput) || AccentStripper.isEmptyText(this.coNumberInput) || this.departmentText.getText().toString().equals(getString(R.string.registration_select_location)) ){
            dialogMessage = getString(R.string.search_by_address_error_invalid_format)+hintPrefix;
            showDialog(60);
          } else {
          	startLocationSearch();
          }
		} else if (isBR) {
			// The prefix field must hold the whole CEP, such as 12345-678, and the number must be
			// filled in. A valid pair starts the CEP address lookup in startTracking.
			Pattern cepRegex = Pattern.compile("([0-9]{5}-[0-9]{3})");
			Matcher matcher = cepRegex.matcher(this.cepPrefixInput.getText().toString());
			
			if (AccentStripper.isEmptyText(this.cepPrefixInput) || AccentStripper.isEmptyText(this.cepSuffixInput) || !matcher.matches()){
				dialogMessage = getString(R.string.search_by_address_error_invalid_cep);
	            showDialog(60);
			} else {
				//Launch brazilian cep search
				startTracking();
			}
		} else { 
          if (AccentStripper.isEmptyText(addressAutoComplete)){
            dialogMessage = getString(R.string.search_by_address_error_invalid_format)+hintPrefix;
            showDialog(60);
          } else {
        	startLocationSearch();
          }
        }
      } else {
        //Show search defect message
        dialogMessage = getString(R.string.search_by_address_error_invalid_search);
        showDialog(60);
      }
    }
    
    public void onSelectCityAndCountryClick(View view) {
      openCitySelection();
    }

    private void openCitySelection(){
    	// The flag blocks a second launch from a quick double tap until onResume clears it on
    	// return.
    	if (!citySelectionPending){
    		citySelectionPending = true;
    		String addressPreviousCheck = addressAutoComplete.getText().toString();
    		boolean isCo = isColombiaAddress();
    		boolean isBR = isBrazilAddress();
    		if (isCo){
    			addressPreviousCheck = this.departmentText.getText() + " " + this.coStreetInput.getText() + " " + this.coNumberInput.getText() + "-" + this.coCrossNumberInput.getText();
    		} else if (isBR){
    			addressPreviousCheck = this.cepPrefixInput.getText() + " " + this.cepSuffixInput.getText();
    		}

    		//Check if we must save the city to retrieve the address later
    		if (auxCity != null){
    			//Store search term if any
    			AppPreferences.saveLastSearch(this, addressPreviousCheck, auxCity.getCountry().getCode());
    		} else {
    			//Store search term if any
    			AppPreferences.saveLastSearch(this, addressPreviousCheck, currentCity != null ? currentCity.getCountry().getCode() : currentCountry.getCode());
    		}

    		//Launch the intent
    		Intent i = new Intent(SearchByAddressActivity.this, SelectCityActivity.class);
    		i.putExtra("extra_session", session);
    		if (auxCity != null){
    			i.putExtra("extra_city", auxCity);
    		} else {
    			i.putExtra("extra_city", currentCity);
    		}
    		// Request 14. onActivityResult applies the returned city or country, or only the
    		// country list when the pick was cancelled.
    		this.startActivityForResult(i, 14);
    	}
    }

  /**
   * Uses the free-text field's window token. Every view in the activity's window shares that
   * token, so the keyboard hides for the "co" and "br" forms as well.
   */
  private void hideKeyboard() {
      try {
          ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(addressAutoComplete.getWindowToken(), 0);
      } catch (Exception e) {
          e.printStackTrace();
      }
  }
    
  @Override
  public void onBackPressed() {
	//Check for tab changes
			if (currentCity != null && !currentCity.getCountry().getCode().equals(session.returnCountryCode())){
				// Saved addresses belong to the session's country, so they are dropped when the
				// place on this screen lies in another country.
				session.getMyLocations().clear();
			}
  
      
      if (auxCity != null && !auxCity.getCountry().getCode().equals(session.returnCountryCode())){
    		session.getMyLocations().clear();
      }
      
      // The text to keep is composed as in onSearchByAddressClick. It is then saved under "br"
      // when a "br" country is current, otherwise under the picked or incoming city's country.
      String addressPreviousCheck = addressAutoComplete.getText().toString();
      boolean isCo = isColombiaAddress();
      boolean isBR = isBrazilAddress();
      if (isCo){
    	addressPreviousCheck = this.departmentText.getText() + " " + this.coStreetInput.getText() + " " + this.coNumberInput.getText() + "-" + this.coCrossNumberInput.getText();
      } else if (isBR){
      	addressPreviousCheck = this.cepPrefixInput.getText() + " " + this.cepSuffixInput.getText();
      }
      
      //Check if we must save the city to retrieve the address later
      if (currentCountry != null && currentCountry.getCode().equals("br")){
    	  //Store search term if any
    	  AppPreferences.saveLastSearch(this, addressPreviousCheck, "br");
      } else if (auxCity != null){
    	  //Store search term if any
    	  AppPreferences.saveLastSearch(this, addressPreviousCheck, auxCity.getCountry().getCode());
      } else if (currentCity != null){
    	  //Store search term if any
    	  AppPreferences.saveLastSearch(this, addressPreviousCheck, currentCity.getCountry().getCode());
      } else if (isBR){
    	  AppPreferences.saveLastSearch(this, addressPreviousCheck, "br");
      }
    
      hideKeyboard();

      final Intent i = new Intent();
      i.putExtra("extra_session", session);
      // RESULT_CANCELED still carries the session, so changes such as cleared locations reach the
      // caller.
      setResult(RESULT_CANCELED, i);
      finish();

      return;
  }

  /**
   * Stores the chosen place in preferences and the session, records the coordinates, and ends the
   * screen with RESULT_OK and the session. When only a country is known, as on the "br" path, the
   * city comes from brazilCep, so brazilCep must be set by then.
   */
  private void finishWithResult() {

	if (auxCity != null){
		AppPreferences.saveCountryCode(this, auxCity.getCountry().getCode());
		AppPreferences.saveCity(this, auxCity);
		session.setSelectedCity(auxCity);
		session.setSelectedCountry(auxCity.getCountry());
	} else if (currentCity != null){
		AppPreferences.saveCountryCode(this, currentCity.getCountry().getCode());
		AppPreferences.saveCity(this, currentCity);
		session.setSelectedCity(currentCity);
		session.setSelectedCountry(currentCity.getCountry());
	} else if (currentCountry != null) {
		AppPreferences.saveCountryCode(this, currentCountry.getCode());
		AppPreferences.saveCity(this, brazilCep.getCityForString(brazilCep.getCity()));
		session.setSelectedCountry(currentCountry);
	}

	// Coordinates from the odd-city map take precedence. A Street tagged OddCity is built from
	// them, named after the typed text except in "br", saved with mode Direct and made the entered
	// street.
	if (targetLatLng != null){
		Street pickedOddCityStreet = new Street();
		pickedOddCityStreet.setTag("OddCity");
		pickedOddCityStreet.setLatitude(String.valueOf(targetLatLng.latitude));
		pickedOddCityStreet.setLongitude(String.valueOf(targetLatLng.longitude));
		
		if (!session.returnCountryCode().equals("br")){
			pickedOddCityStreet.setName(addressAutoComplete.getText().toString());
		}
		
		if (auxCity != null) {
			session.setSelectedCity(auxCity);
			session.setSelectedCountry(auxCity.getCountry());
		} else if (currentCity != null) {
			session.setSelectedCity(currentCity);
			session.setSelectedCountry(currentCity.getCountry());
		}

	    AppPreferences.setStreetSelected(getApplicationContext(), true);
	    AppPreferences.saveStreet(getApplicationContext(), pickedOddCityStreet);
	    AppPreferences.setStreetSelectionMode(getApplicationContext(), "Direct");

		session.setEnteredStreet(pickedOddCityStreet);

			AppPreferences.saveCoordinates(SearchByAddressActivity.this, session.getEnteredStreet().getLatitude(), session.getEnteredStreet().getLongitude());
			GtmEventTracker.getInstance().trackAddressSubmitted(SearchByAddressActivity.this, session.getEnteredStreet().getLatitude(), session.getEnteredStreet().getLongitude(), this.session, AppPreferences.getTrackingOrigin(SearchByAddressActivity.this));
			
	}else if (session.getEnteredStreet() != null && session.getEnteredStreet().getLatitude() != null && !session.getEnteredStreet().getLatitude().equals("0") && !session.getEnteredStreet().getLatitude().equals("0.0") && session.getEnteredStreet().getLongitude() != null && !session.getEnteredStreet().getLongitude().equals("0") && !session.getEnteredStreet().getLongitude().equals("0.0")){

			// Otherwise the entered street's coordinates are saved and tracked only when both
			// exist and neither reads "0" or "0.0". For example, "-34.90" passes and "0.0" is
			// skipped.
			AppPreferences.saveCoordinates(SearchByAddressActivity.this, session.getEnteredStreet().getLatitude(), session.getEnteredStreet().getLongitude());
			GtmEventTracker.getInstance().trackAddressSubmitted(SearchByAddressActivity.this, session.getEnteredStreet().getLatitude(), session.getEnteredStreet().getLongitude(), this.session, AppPreferences.getTrackingOrigin(SearchByAddressActivity.this));
	}

      hideKeyboard();
      
      final Intent i = new Intent();
      session.setHomeAddress(null);
      i.putExtra("extra_session", session);
      setResult(RESULT_OK, i);
      finish();

      return;
  }
  
  /**
   * Handles the city picker (14, with 13 handled the same way) and the odd-city map (103), and
   * defers anything else to the base class. The whole body is in a try, so a missing extra only
   * prints a trace.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    try {
      // A cancelled city pick keeps the current place and only copies the available countries list
      // back into this session.
      if (RESULT_CANCELED == resultCode && 14 == requestCode) {
        Session _returnIntent = (Session) data.getSerializableExtra("extra_session");
        try {
          session.setAvailableCuntries(_returnIntent.getAvailableCuntries());
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (RESULT_OK == resultCode && 14 == requestCode) {
        Session _returnIntent = (Session) data.getSerializableExtra("extra_session");
        session = _returnIntent;
  			//Brazil
  			if (data.getBooleanExtra("isBrazil", false) == true){
  				//Select the brazilian container
  				currentCountry = (Country) data.getSerializableExtra("extra_country");
          // Choosing "br" switches to country mode. Both city fields are cleared, saved locations
          // and all text inputs are emptied and addressReady is reset, then the "br" layout and
          // its last CEP are restored.
          currentCity = null;
          auxCity = null;
          
          session.getMyLocations().clear();
          addressAutoComplete.setText("");
          coStreetInput.setText("");
          coNumberInput.setText("");
          coCrossNumberInput.setText("");
			  addressReady = false;
          
  				//Clear the layout
          setLayoutForCountry(currentCountry);
          
  				restoreCountryInput(currentCountry);
  			} else {
          // Any other choice becomes auxCity, and the shown city name is updated.
          City _returnCity = (City) data.getSerializableExtra("extra_city");
          currentCountry = null;
          auxCity = _returnCity;
          countryNameText.setText(_returnCity.getName());
          boolean isRestore = false;
          // For mx, ve, pa and ec the city is selected in the session at once, and
          // onCountryChanged reloads the locations or finishes, since the restore methods have no
          // form for these countries.
          if (_returnCity.getCountry().getCode().equals("mx") || _returnCity.getCountry().getCode().equals("ve") || _returnCity.getCountry().getCode().equals("pa") || _returnCity.getCountry().getCode().equals("ec")){
        	isRestore = true;
            session.setSelectedCity(_returnCity);
            session.setSelectedCountry(_returnCity.getCountry());
            this.onCountryChanged();
          }
          
          if (!isRestore) {
            //Handler for colombia
            if (_returnCity.getCountry().getCode().equals("co")){
              // A "co" city clears the free text and the locations, rebuilds the "co" form from
              // its last search, and puts focus at the end of the street field.
              session.getMyLocations().clear();
              addressAutoComplete.setText("");
			  addressReady = false;
              setLayoutForCountry(_returnCity.getCountry());
              restoreCityInput(_returnCity);
              
              //Set the cursor
              coStreetInput.setSelection(coStreetInput.getText().length());
              coStreetInput.requestFocus();
              
            } else {
              //Refresh the ui
              setLayoutForCountry(_returnCity.getCountry());
              // Other countries reset the "co" fields and addressReady. A non-odd "uy" city other
              // than Montevideo is then selected outright through onCountryChanged; any other city
              // keeps or reloads the saved addresses.
              addressReady = false;
              coStreetInput.setText("");
              coNumberInput.setText("");
              coCrossNumberInput.setText("");
              
              //Handler for UY
              if (!_returnCity.isOddCity() && _returnCity.getCountry().getCode().equals("uy") && !_returnCity.getName().equals("Montevideo")){
                //Set as new city
                session.setSelectedCity(_returnCity);
                session.setSelectedCountry(_returnCity.getCountry());
                
                //Do currentCity refresh
                this.onCountryChanged();
              } else {
                reloadAfterCountry = false;
                // Staying in the same country keeps the session's locations. A new country empties
                // them and reloads them for a logged-in user, after which handleSavedAddresses
                // restores the input.
                if (currentCountryCode.equals(_returnCity.getCountry().getCode())){
                  //Restore previous values
                  restoreCityInput(_returnCity);
                  populateSavedAddresses();
                } else {
                  session.getMyLocations().clear();
                  //Check if the user is logged in
                  if (session.getUserHash() != null){
                  	//	We need to load the locations !
                  	this.loadSavedAddresses(_returnCity);
                  } else {
                    restoreCityInput(_returnCity);
                    populateSavedAddresses();
                  }
                }
              }
            }
          }
  			}
      } else if (RESULT_CANCELED == resultCode && 13 == requestCode) {
        //Nothing to do
      } else if (RESULT_OK == resultCode && 13 == requestCode) {
        // Request 13 repeats the request-14 handling step for step.
        Session _returnIntent = (Session) data.getSerializableExtra("extra_session");
        session = _returnIntent;
  			//Brazil
  			if (data.getBooleanExtra("isBrazil", false) == true){
  				//Select the brazilian container
  				currentCity = null;
          auxCity = null;
          currentCountry = (Country) data.getSerializableExtra("extra_country");
          
          session.getMyLocations().clear();
          addressAutoComplete.setText("");
          coStreetInput.setText("");
          coNumberInput.setText("");
          coCrossNumberInput.setText("");
			  addressReady = false;
          
  				//Clear the layout
          setLayoutForCountry(currentCountry);
          
  				restoreCountryInput(currentCountry);
  			} else {
          City _returnCity = (City) data.getSerializableExtra("extra_city");
          currentCountry = null;
          auxCity = _returnCity;
          countryNameText.setText(_returnCity.getName());
          boolean isRestore = false;
          if (_returnCity.getCountry().getCode().equals("mx") || _returnCity.getCountry().getCode().equals("ve") || _returnCity.getCountry().getCode().equals("pa") || _returnCity.getCountry().getCode().equals("ec")){
        	isRestore = true;
            session.setSelectedCity(_returnCity);
            session.setSelectedCountry(_returnCity.getCountry());
            this.onCountryChanged();
          }
          
          if (!isRestore) {
            //Handler for colombia
            if (_returnCity.getCountry().getCode().equals("co")){
              session.getMyLocations().clear();
              addressAutoComplete.setText("");
			  addressReady = false;
              setLayoutForCountry(_returnCity.getCountry());
              restoreCityInput(_returnCity);
              
              //Set the cursor
              coStreetInput.setSelection(coStreetInput.getText().length());
              coStreetInput.requestFocus();
              
            } else {
              //Refresh the ui
              setLayoutForCountry(_returnCity.getCountry());
              addressReady = false;
              coStreetInput.setText("");
              coNumberInput.setText("");
              coCrossNumberInput.setText("");
              
              //Handler for UY
              if (!_returnCity.isOddCity() && _returnCity.getCountry().getCode().equals("uy") && !_returnCity.getName().equals("Montevideo")){
                //Set as new city
                session.setSelectedCity(_returnCity);
                session.setSelectedCountry(_returnCity.getCountry());
                
                //Do currentCity refresh
                this.onCountryChanged();
              } else {
                reloadAfterCountry = false;
                if (currentCountryCode.equals(_returnCity.getCountry().getCode())){
                  //Restore previous values
                  restoreCityInput(_returnCity);
                  populateSavedAddresses();
                } else {
                  session.getMyLocations().clear();
                  //Check if the user is logged in
                  if (session.getUserHash() != null){
                  	//	We need to load the locations !
                  	this.loadSavedAddresses(_returnCity);
                  } else {
                    restoreCityInput(_returnCity);
                    populateSavedAddresses();
                  }
                }
              }
            }
          }
  			}
      } else if (RESULT_OK == resultCode && 103 == requestCode){
    	  // The map returns the session and a Pair of latitude and longitude as Doubles. These
    	  // become targetLatLng before finishing.
    	  session = (Session) data.getSerializableExtra("extra_session");
    	  Pair coordinates = (Pair) data.getSerializableExtra("coordinates");
    	  this.targetLatLng = new LatLng((Double) coordinates.getFirst(), (Double) coordinates.getSecond());
    	  this.finishWithResult();
      } else {
        super.onActivityResult(requestCode, resultCode, data);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

/**
 * Adopts the session's country, drops its locations and entered street, and sets
 * reloadAfterCountry so the screen closes once the locations arrive. Without a logged-in user it
 * closes at once.
 */
private void onCountryChanged(){
	reloadAfterCountry = true;
	  
	this.currentCountryCode = session.returnCountryCode();
    session.getMyLocations().clear();
    session.setEnteredStreet(null);
    if (session.getUserHash() != null){
    	//	We need to load the locations !
    	this.loadSavedAddresses(session.getSelectedCity());
    } else {
    	this.finishWithResult();
    }
}
  
/**
 * Fetches saved addresses for the city's country. The city is remembered in pendingCity so the
 * request can be repeated after a token refresh.
 */
private void loadSavedAddresses(City city){
	lastTaskName = "mTaskGetMyLocations";
	this.pendingCity = city;
	if (AppPreferences.isTokenExpired(getApplicationContext())){
  		initApplication();
	} else {
		savedAddressTask = new GetSavedAddressTask(SearchByAddressActivity.this, JSONClient.DialogType.NORMAL);
		savedAddressTask.setCallback(savedAddressCallback);
		savedAddressTask.execute(city.getCountry().getId());
	}
  }

/**
 * Country variant of loadSavedAddresses. pendingCountry is not cleared in this file, so once it is
 * set, onTrackingFinished retries by country.
 */
private void loadSavedAddressesForCountry(Country country){
	lastTaskName = "mTaskGetMyLocations";
	this.pendingCountry = country;
	if (AppPreferences.isTokenExpired(getApplicationContext())){
		initApplication();
	} else {
		savedAddressTask = new GetSavedAddressTask(SearchByAddressActivity.this, JSONClient.DialogType.NORMAL);
		savedAddressTask.setCallback(savedAddressCallback);
		savedAddressTask.execute(country.getId());
	}
}

  private ServiceTaskCallback<GetSavedAddressResult> savedAddressCallback = new ServiceTaskCallback<GetSavedAddressResult>() {

    @Override
    public void onSuccess(GetSavedAddressResult result) {
      handleSavedAddresses(result);
    }

    @Override
    public void onFail() {
    	try{
    		// Failures are reported with dialog 59, and any error from showing it is ignored.
    		showDialog(59);
    	}catch (Exception e){
    	}
    }

    @Override
    public void onRefreshToken() {
      initApplication();
    }

  };

  /**
   * A response code of 0 only logs. Any other result replaces the session's locations, restores
   * the form for the current place, refreshes the suggestions and, after a country change,
   * finishes the screen.
   */
  public void handleSavedAddresses(GetSavedAddressResult result){
    if (result != null && result.responseCode == 0){
        logEvent("GetLocations", "");
    } else {
        //Add the addresses
        session.setMyLocations(result.getAddress());

		if (auxCity != null){
			restoreCityInput(auxCity);
		} else if (currentCity != null){
			restoreCityInput(currentCity);
		} else {
			restoreCountryInput(currentCountry);
		}

        if (AppPreferences.isAppboyEnabled(getApplicationContext())){
    		AppboyTracker.getInstance();
    		AppboyTracker.setDeliveryAddresses(this, result.getAddress());
    	}
        
        //Now populate the autocomplete...
        populateSavedAddresses();
        
        if (reloadAfterCountry){
        	this.finishWithResult();
        }
    }
  }
  
  //Text watcher
  private boolean cepBackspace;
	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
  	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every watched field, whatever the country, leads to the same readiness check.
		this.updateSearchEnabled();
	}

	/**
	 * Picks the readiness check for the active form, looking at auxCity first, then currentCity,
	 * then the session's country and currentCountry. A "br" currentCountry sends a non-"co" city
	 * to the CEP check.
	 */
	private void updateSearchEnabled(){
		if (auxCity != null){
			if (auxCity.getCountry().getCode().equals("co")){
		        this.checkColombiaFieldsFilled();
			} else if (auxCity.getCountry().getCode().equals("br") || (currentCountry != null && currentCountry.getCode().equals("br"))){
				this.checkBrazilFieldsFilled();
			} else {
				this.checkSearchFieldFilled();
			}
		} else if (currentCity != null){
			if (currentCity.getCountry().getCode().equals("co")){
		        this.checkColombiaFieldsFilled();
			} else if (currentCity.getCountry().getCode().equals("br") || (currentCountry != null && currentCountry.getCode().equals("br"))){
				this.checkBrazilFieldsFilled();
			} else {
				this.checkSearchFieldFilled();
			}
		} else if (session.returnCountryCode().equals("co") && (currentCountry != null && !currentCountry.getCode().equals("br"))){
		    this.checkColombiaFieldsFilled();
		} else if (session.returnCountryCode().equals("br") || (currentCountry != null && currentCountry.getCode().equals("br"))){
			this.checkBrazilFieldsFilled();
		} else {
			this.checkSearchFieldFilled();
		}
	}
    
    /**
     * Ready only when all three "co" number fields are filled and a department is chosen, meaning
     * the department text no longer shows the select-location placeholder.
     */
    private void checkColombiaFieldsFilled(){
      //check
      if (AccentStripper.isEmptyText(coCrossNumberInput) || AccentStripper.isEmptyText(coStreetInput) || AccentStripper.isEmptyText(coNumberInput) || this.departmentText.getText().toString().equals(getString(R.string.registration_select_location))){
    	this.addressReady = false;
      } else {
    	this.addressReady = true;
      }
    }

	  /**
	   * Ready once both the CEP and the number are non-empty. The CEP pattern is checked later,
	   * when the button is tapped.
	   */
	  private void checkBrazilFieldsFilled(){
		  //check
		  if (this.cepPrefixInput.getText().toString().equals("") || this.cepSuffixInput.getText().toString().equals("")){
			  this.addressReady = false;
		  } else {
			  this.addressReady = true;
		  }
	  }
    
    /**
     * Any non-empty text counts here; splitting into street and number happens in
     * startLocationSearch.
     */
    private void checkSearchFieldFilled(){
        //check
        if (this.addressAutoComplete.getText().toString().equals("")){
      	  this.addressReady = false;
        } else {
      	  this.addressReady = true;
        }
      }

	/**
	 * Required by IndexListener; index picks are not used on this screen.
	 */
	@Override
	public void onIndexSelected(int index) {
		// Nothing to do
	}
	
	/**
	 * Starts the manual path straight from a button, with no CEP lookup first.
	 */
	public void onDontKnowCEPClick(View v){
		this.showDontKnowCep();
	}
	
	/**
	 * Sets dontKnowCep, which marks the manual "br" path. With cities and prefixes already loaded,
	 * it opens the address dialog (86) at once. Otherwise it loads the cities; because dontKnowCep
	 * is now true, handleCities chains to the prefixes, whose handler opens the dialog.
	 */
	private void showDontKnowCep(){
		dontKnowCep = true;
      if (brazilCep != null && brazilCep.getCities() != null && brazilCep.getPrefixes() != null) {
      	hideProgress();
    		//Show the dialog
    		this.showDialog(86);
      } else {
      	if (this.currentCountry == null){
      		this.loadCities(session.returnCountryId());
      } else {
      	this.loadCities(this.currentCountry.getId());
      }
      }
	}


  /**
   * Creates a new non-cancelable spinner on each call, so callers check isShowing first to avoid
   * stacking two.
   */
  private void showProgress() {
    this.progressDialog = new ProgressDialog(this, R.style.RestaurantStyle);
    this.progressDialog.setIndeterminate(true);
    this.progressDialog.setCancelable(false);
    progressDialog.show();
    // The custom content is set after show(), since the dialog fills in its own content when first
    // shown and would replace a view set earlier.
    this.progressDialog.setContentView(R.layout.progress_inverse_bg);
    ProgressBar progressBar = ((ProgressBar) progressDialog.findViewById(R.id.inverse_progress_bar));
    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.pedidos_ya_red),
        PorterDuff.Mode.SRC_IN);
  }

  /**
   * Does nothing when no spinner exists. The field is set to null so the next caller's isShowing
   * check creates a new spinner.
   */
  private void hideProgress() {
    if (this.progressDialog != null) {
      if (this.progressDialog.isShowing()) {
        this.progressDialog.dismiss();
      }
      this.progressDialog = null;
    }
  }

  //Looks up the address of the entered cep
  public void startTracking(){
	  // Looks up the CEP held in the prefix field. The task uses DialogType.NONE, so this method
	  // shows the activity's own spinner, which the handlers close later. dontKnowCep is reset so
	  // the flow starts as a known-CEP search.
	  lastTaskName = "mTaskBrAddress";
      if (AppPreferences.isTokenExpired(getApplicationContext())){
    	initApplication();
	  } else {
    	this.showProgress();
	    this.dontKnowCep = false;
	    this.brAddressTask = new BrAddressTask(SearchByAddressActivity.this, JSONClient.DialogType.NONE);
	    this.brAddressTask.setCallback(brAddressCallback);
		this.brAddressTask.execute(cepPrefixInput.getText().toString());
      }
  }

  //Declare the session
  private Long cityId;
  
  /**
   * Callers pass a country id here. The argument is kept in cityId so onTrackingFinished can
   * repeat the same request after a token refresh.
   */
  private void loadCities(Long cityId){
	  lastTaskName = "mTaskGetCities";
      if (AppPreferences.isTokenExpired(getApplicationContext())){
    	 initApplication();
	  } else {
    	this.cityId = cityId;
    	//Check, if another progress dialog exist, don't show the message, else, show one
    	if (progressDialog == null || ( progressDialog != null && !progressDialog.isShowing()) ){
	         this.showProgress();
	    }
        this.citiesTask = new GetCitiesTask(SearchByAddressActivity.this, JSONClient.DialogType.NONE);
        this.citiesTask.setCallback(citiesCallback);
        this.citiesTask.execute(cityId);
      }
  }

		//Task callbacks----------------------------------------------------------------------
	  private ServiceTaskCallback<GetCitiesResult> citiesCallback = new ServiceTaskCallback <GetCitiesResult>() {

      @Override
      public void onSuccess(GetCitiesResult result) {
        handleCities(result);
      }

      @Override
      public void onFail() {
    	  try{
    		  hideProgress();
    		  showDialog(59);
    		} catch (Exception e){
    			e.printStackTrace();
    		}
      }

      @Override
      public void onRefreshToken() {
        initApplication();
      }

	  };

	//Handlers----------------------------------------------------------------------
	  public void handleCities(GetCitiesResult result){
	    // A response code of 0 only closes the spinner and logs. Otherwise the list is stored in
	    // brazilCep, created if missing. Each city under the "br" entry of the available countries
	    // gets that country and adds its state once, and the city named in brazilCep becomes
	    // selectedCity, a later duplicate name winning. Without a "br" entry, no states are
	    // collected and no city is selected.
	    if (result != null && result.responseCode == 0){
	        hideProgress();
	        
	        //Log the event
	        logEvent("invokeGetCities", "");
	      } else {
			ArrayList<City> cities = result.getCities();

	        
	        if (brazilCep != null){
	        	brazilCep.setCities(cities);
	        } else {
	        	brazilCep = new BrazilCepEntity();
	        	brazilCep.setCities(cities);
	        }
	        
	        ArrayList<String> states = new ArrayList<String>();
	        City selectedCity = null;
	        for (int i = 0; i < session.getAvailableCuntries().size(); i++){
	      	  if (session.getAvailableCuntries().get(i).getCode().equals("br") ){
	            //City match
	            for (int j = 0; j < cities.size(); j++){
	              if (brazilCep.getCity() != null && brazilCep.getCity().equals(cities.get(j).getName())){
	            	selectedCity = cities.get(j);
	              }
	              
	              //Add the state
	              if (!states.contains(cities.get(j).getState())){
	            	  states.add(cities.get(j).getState());
	            	}
	              
	              //Set the country
		          cities.get(j).setCountry(session.getAvailableCuntries().get(i));
	            }
	            
	            session.getAvailableCuntries().get(i).setCities(cities);
	        	  
	          }
	        }
	        
	        brazilCep.setStates(states);
	        
	        if (selectedCity != null){
	        	currentCity = selectedCity;
	        }
	        
	        // The manual path fetches prefixes next. Otherwise an unmatched city ends in the
	        // generic error, and a CEP with no street opens the manual path. A complete CEP is
	        // geocoded with the number field, the prefix plus street, and the city name.
	        if (dontKnowCep){
	        	loadBrPrefixes();
	        } else {
		        if (selectedCity == null){
		        	dialogMessage = getString(R.string.registration_generic_error);
		        	hideProgress();
		            showDialog(60);
		        } else if (brazilCep != null && (brazilCep.getStreet() == null || brazilCep.getStreet().equals(""))){
		        	this.showDontKnowCep();
		        } else {
					searchGoogleLocation(cepSuffixInput.getText().toString(), brazilCep.getPrefix()+" "+brazilCep.getStreet(), selectedCity.getName(), false);
		        }
	        }
	        
	      }
	  }

	  private ServiceTaskCallback<BrPrefixesResult> prefixesCallback = new ServiceTaskCallback<BrPrefixesResult>() {

      @Override
      public void onSuccess(BrPrefixesResult result) {
            handlePrefixes(result);
      }

      @Override
      public void onFail() {
    	  try{
				hideProgress();
    		  showDialog(59);
    	  } catch (Exception e){
    		  e.printStackTrace();
    	  }
      }

      @Override
      public void onRefreshToken() {
        initApplication();
      }

    };

  //Handlers----------------------------------------------------------------------
    public void handlePrefixes(BrPrefixesResult result){
      // Stores the prefixes in brazilCep, creating it if the cities step did not, then opens the
      // address dialog (86), whose prefix row starts with the first entry.
      if (result != null && result.responseCode == 0){
        hideProgress();
        
        //Log the event
        logEvent("invokeBrPrefixes", "");
      } else {
    	  if (brazilCep != null){
    		  brazilCep.setPrefixes(result.getPrefixes());
          } else {
          	brazilCep = new BrazilCepEntity();
          	brazilCep.setPrefixes(result.getPrefixes());
          }
        //Hide progress
          hideProgress();
        //Show the dialog
		this.showDialog(86);
      }
    }
  
    /**
     * True until handleBrCeps has retried once without the number; each save in the address dialog
     * sets it back to true.
     */
    boolean firstCepSearch = true;

  //Task callbacks----------------------------------------------------------------------
    private ServiceTaskCallback<BrCepResult> brCepCallback = new ServiceTaskCallback<BrCepResult>() {

      @Override
      public void onSuccess(BrCepResult result) {
          handleBrCeps(result);
      }

      @Override
      public void onFail() {
    	  try{
				hideProgress();
    		  showDialog(59);
    	  } catch (Exception e){
    		  e.printStackTrace();
    	  }
      }

      @Override
      public void onRefreshToken() {
        initApplication();
      }

    };

  //Handlers----------------------------------------------------------------------
    public void handleBrCeps(BrCepResult cepResult){
      // With no CEP found, the first pass retries with an empty number, so street X number 100
      // becomes street X alone. The second pass falls back to geocoding street, number and city.
      // Several CEPs open the choice dialog (90). Exactly one is taken with its city and the
      // dialog's number, then geocoded.
      if (cepResult != null && cepResult.responseCode == 0){
        hideProgress();
        
        //Log the event
        logEvent("invokeBrCeps", "");
      } else if (cepResult.getCeps().size() == 0) {
  		   if (firstCepSearch){
  			   firstCepSearch = false;
  			   brazilCep.setNumber("");
  			   searchBrCep();
  		   } else {
  			   //Search for google
  			   searchGoogleLocation(brazilCep.getNumber(), brazilCep.getStreet(), brazilCep.getCity(), true);
  		   }
       } else if (cepResult.getCeps().size() > 1) {
      	hideProgress();

      	cepResults = cepResult.getCeps();

		  showDialog(90);
      } else {
      		CepsResult theCep = cepResult.getCeps().get(0);
      		brazilCep.setCep(theCep.getCep());
      		brazilCep.setCity(theCep.getCity());
  			brazilCep.setNumber(numberInput.getText().toString());
      		
      		searchGoogleLocation(brazilCep.getNumber(), brazilCep.getStreet(), brazilCep.getCity(), true);
      }
    }

	  @SuppressLint("DefaultLocale")
	  private void searchGoogleLocation(String number, String street, String city, boolean fromCep){
	  	// Geocodes a "br" address with the state and a CEP as extra arguments. After the CEP
	  	// lookup (fromCep false) it sends the country name and the typed CEP. After a CEP search
	  	// or choice it sends the literal Brasil and brazilCep's CEP. There is no token check here.
	  	if (progressDialog == null || ( progressDialog != null && !progressDialog.isShowing()) ){
			 this.showProgress();
		}
	  	googleLocationTask = new GoogleFindLocationTask(SearchByAddressActivity.this, JSONClient.DialogType.NONE);
		googleLocationTask.setCallback(googleCallback);
		Map<String, String> trackInfo = new HashMap<String, String>();
		if (currentCountry == null){
			trackInfo.put("CountryName", session.getSelectedCountry().getName());
		} else {
			trackInfo.put("CountryName", currentCountry.getName());
		}
        trackInfo.put("Value", cepPrefixInput.getText().toString()+" "+cepSuffixInput.getText().toString());
        if (!fromCep){
        	if (currentCountry == null){
        		googleLocationTask.execute(number, street, city, session.getSelectedCity().getCountry().getName(), "", brazilCep.getState(), this.cepPrefixInput.getText().toString());
        	} else {
        		googleLocationTask.execute(number, street, city, currentCountry.getName(), "", brazilCep.getState(), this.cepPrefixInput.getText().toString());
        	}
        } else {
      	  	googleLocationTask.execute(number, street, city, "Brasil", "", brazilCep.getState(), brazilCep.getCep());
        }
		
    }

  /**
   * Fetches all street prefixes; handlePrefixes takes the result and opens the address dialog.
   */
  public void loadBrPrefixes(){
	  lastTaskName = "mTaskBrPrefixes";
      if (AppPreferences.isTokenExpired(getApplicationContext())){
    	initApplication();
	  } else {
	    this.brPrefixesTask = new BrPrefixesTask(SearchByAddressActivity.this, JSONClient.DialogType.NONE);
	    this.brPrefixesTask.setCallback(prefixesCallback);
	    this.brPrefixesTask.execute();
      }
  }

//Handlers----------------------------------------------------------------------
  public void searchBrCep(){
	  // Searches for CEPs by state, city, prefix, street and number from brazilCep, so the address
	  // dialog must have filled those first. handleBrCeps takes the answer.
	  lastTaskName = "mTaskBrCep";
      if (AppPreferences.isTokenExpired(getApplicationContext())){
    	initApplication();
	  } else {
    	if (progressDialog == null || ( progressDialog != null && !progressDialog.isShowing()) ){
	         this.showProgress();
	    }
	    this.brCepTask = new BrCepTask(SearchByAddressActivity.this, JSONClient.DialogType.NONE);
	    this.brCepTask.setCallback(brCepCallback);
		this.brCepTask.execute(brazilCep.getState(), brazilCep.getCity(), brazilCep.getPrefix(), brazilCep.getStreet(), brazilCep.getNumber());
      }
  }
  

	@Override
	public void onTrackingFinished() {
		// Repeats the step named by lastTaskName, which each entry point records before its token
		// check. The coordinates and Google location steps both rerun startLocationSearch; a name
		// not listed here does nothing.
		if (lastTaskName.equals("mTaskGoogleGetLocation")) {
			startLocationSearch();
		} else if (lastTaskName.equals("mTaskGetCoordinates")) {
			startLocationSearch();
		} else if (lastTaskName.equals("mTaskGetMyLocations")) {
			if (pendingCountry != null){
				loadSavedAddressesForCountry(pendingCountry);
			} else {
				loadSavedAddresses(pendingCity);
			}
		}else if (lastTaskName.equals("mTaskBrAddress")) {
			startTracking();
		} else if (lastTaskName.equals("mTaskGetCities")) {
			loadCities(cityId);
		} else if (lastTaskName.equals("mTaskBrPrefixes")) {
			loadBrPrefixes();
		} else if (lastTaskName.equals("mTaskBrCep")) {
			searchBrCep();
		}
	}
	
    private ServiceTaskCallback<GetCoordinatesResult> coordinatesCallback = new ServiceTaskCallback<GetCoordinatesResult>() {

        @Override
        public void onSuccess(GetCoordinatesResult result) {
            handleCoordinates(result);
        }

        @Override
        public void onFail() {
            try{
                // A failed lookup clears any previously entered street and the stored selected
                // flag before the error dialog is shown.
                session.setEnteredStreet(null);
           	    AppPreferences.setStreetSelected(getApplicationContext(), false);
                showDialog(59);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
            initApplication();
        }

    };

    /**
     * A response code of 0 only logs. Otherwise the addresses are turned into streets for the
     * country. With none, the failure is tracked for "uy" or "co" and the no-results message is
     * shown. Several open the street dialog (58); exactly one is entered directly with mode Direct
     * and the screen finishes.
     */
    public void handleCoordinates(GetCoordinatesResult result){
        if (result != null && result.responseCode == 0){
            logEvent("GetCoordinates", "");
        } else {
            ArrayList<Address> addresses = result.getAddresses();
            //	Check result
			if (this.auxCity != null){
				this.streetResults = result.getAsStreet(this.auxCity.getCountry().getCode());
			} else {
				this.streetResults = result.getAsStreet(this.currentCity.getCountry().getCode());
			}
            if (addresses.isEmpty() || streetResults == null || streetResults.size() == 0){

            	Country countryToTrack = null;
				String searchString = "";
            	if (auxCity != null){
					// auxCity is promoted to currentCity here as well, matching
					// startLocationSearch.
					currentCity = auxCity;
					countryToTrack = currentCity.getCountry();
				} else if (currentCity != null) {
            		countryToTrack = currentCity.getCountry();
				} else {
            		countryToTrack = currentCountry;
				}
                
                if (AppPreferences.isGtmEnabled(getApplicationContext())){
            	    if (countryToTrack.getCode().equals("uy")){
            	    	searchString = this.addressAutoComplete.getText().toString();
						EventTracker.getInstance().trackSearchFailed(this.session, searchString, this.getApplicationContext());
            	    } else if (countryToTrack.getCode().equals("co")){
            	    	searchString = this.departmentText.getText() + " " + this.coStreetInput.getText().toString() + " " + this.coNumberInput.getText().toString() + "-" + this.coCrossNumberInput.getText().toString();
            	    	EventTracker.getInstance().trackSearchFailed(this.session, searchString, this.getApplicationContext());
            	    }
                }

                dialogMessage = getString(R.string.search_by_address_no_results);
                showDialog(60);
            } else {
            	
            	// The choice counts the raw addresses, while the dialog lists the streetResults
            	// built from them.
            	if (addresses.size() > 1){
            		//Show the street selection
                    showDialog(58);
            	} else {
            		this.session.setEnteredStreet(streetResults.get(0));
					AppPreferences.setStreetSelected(getApplicationContext(), true);
					AppPreferences.saveStreet(getApplicationContext(), streetResults.get(0));

					if (auxCity != null) {
						this.session.setSelectedCity(auxCity);
					} else {
						this.session.setSelectedCity(currentCity);
					}
		            AppPreferences.setStreetSelectionMode(getApplicationContext(), "Direct");

		            if (AppPreferences.isAppboyEnabled(getApplicationContext())){
			    		AppboyTracker.getInstance();
			    		AppboyTracker.setLastCity(SearchByAddressActivity.this, session);
			    	}

					this.finishWithResult();
            	}
            }
        }
    }


  private ServiceTaskCallback<GoogleFindLocationResult> googleCallback = new ServiceTaskCallback<GoogleFindLocationResult>() {

    @Override
    public void onSuccess(GoogleFindLocationResult result) {
        handleGoogleLocation(result);
    }

    @Override
    public void onFail() {
      try{
        // A failed geocode clears the selected flag and the entered street, so a street from an
        // earlier attempt is not reused.
        AppPreferences.setStreetSelected(getApplicationContext(), false);
        session.setEnteredStreet(null);
          showDialog(59);
      } catch (Exception e){
          e.printStackTrace();
      }
    }

    @Override
    public void onRefreshToken() {
      initApplication();
    }

  };

  //Handlers----------------------------------------------------------------------
  public void handleGoogleLocation(GoogleFindLocationResult result){
    // Turns geocoding results into streets, labels each with an address string for the country,
    // then decides. No result opens the odd-city map empty or reports no results. Several open the
    // map for odd cities or the street dialog otherwise. Exactly one goes to the map for odd
    // cities or otherwise becomes the entered street.
    if (result != null && result.responseCode == 0){
        hideProgress();
        logEvent("GetGoogleLocation", "");
    } else {
      //	Set the results
      streetResults = result.getAsStreet();
      
      //Create a list of addresses from the result
      ArrayList<GoogleResult> googleResults = result.getResults();

        City cityForOddCity = null;
        boolean isOddCity = false;


		//Build the address labels for the current country
		ArrayList<String> addresses;
		Country curCountry = null;
      // Labels are built for the country in the usual priority. The loop below reads
      // addresses.get(i) for every street, so buildAddresses must return at least as many labels
      // as there are streets.
      if (auxCity != null) {
		  addresses = AddressBuilder.buildAddresses(googleResults, auxCity.getCountry().getCode());
		  curCountry = auxCity.getCountry();
      } else if (currentCity != null){
		  addresses = AddressBuilder.buildAddresses(googleResults, currentCity.getCountry().getCode());
		  curCountry = currentCity.getCountry();
      } else if (currentCountry != null){
		  addresses = AddressBuilder.buildAddresses(googleResults, currentCountry.getCode());
		  curCountry = currentCountry;
      } else {
		  addresses = AddressBuilder.buildAddresses(googleResults, session.returnCountryCode());
		  curCountry = session.getSelectedCountry();
      }
        
        // A picked odd city takes precedence over the incoming one; either way, the odd city's
        // results go to the map instead of being entered directly.
        if (auxCity != null && auxCity.isOddCity()){
      	  cityForOddCity = auxCity;
      	  isOddCity = true;
        } else if (currentCity != null && currentCity.isOddCity()){
      	  cityForOddCity = currentCity;
      	  isOddCity = true;
        }
        
        for (int i = 0; i < streetResults.size(); i++){
      	  streetResults.get(i).setStringToShowIfMultipleStreets(addresses.get(i));
        }
        
        if (googleResults.isEmpty() || streetResults.isEmpty() || streetResults == null || streetResults.size() == 0){

	        hideProgress();
          	if (isOddCity){
          		//Finish with in-house odd city search
		      	  this.openOddCitiesMap(new ArrayList<Street>(), cityForOddCity);
		        } else {
		  			if (AppPreferences.isGtmEnabled(getApplicationContext())){
		  				// When tracking is enabled, a failure records the CEP and number for "br"
		  				// and the free text elsewhere.
		  				if (curCountry.getCode().equals("br")){
		      			//Event tracking
			    	    	EventTracker.getInstance().trackSearchFailed(session, cepPrefixInput.getText().toString()+" "+cepSuffixInput.getText().toString(), this.getApplicationContext());
		  				} else {
			    	    	//Event tracking
			    	    	EventTracker.getInstance().trackSearchFailed(session, addressAutoComplete.getText().toString(), this.getApplicationContext());
		  				}
		  			}
		            dialogMessage = getString(R.string.search_by_address_no_results);
		            showDialog(60);
	          	}
        } else {
          	
		          if (googleResults.size() > 1){
		              	hideProgress();
		              	//We need to open the map with options for odd cities
		              	if (isOddCity){
		              		this.openOddCitiesMap(streetResults, cityForOddCity);
		              	} else {
		              		//Show the street selection
		              		showDialog(58);
		              	}
		          } else {
		          	Street selectedStreet = streetResults.get(0);
		          	
		          	if (isOddCity){
		          		hideProgress();
		          		ArrayList<Street> street = new ArrayList<Street>();
		          		street.add(selectedStreet);
		          		
		          		//Finish with in-house odd city search
		          		this.openOddCitiesMap(street, cityForOddCity);
		          	} else {
			              AppPreferences.setStreetSelected(getApplicationContext(), true);
					        AppPreferences.saveStreet(getApplicationContext(), selectedStreet);
					        
					        // The session city follows brazilCep's city when a CEP flow ran, so
					        // the returned city matches the CEP. Otherwise it is auxCity, then
					        // currentCity.
					        if (brazilCep != null){
					        	session.setSelectedCity(brazilCep.getCityForString(brazilCep.getCity()));
					        	currentCity = session.getSelectedCity();
					        } else if (auxCity != null) {
								session.setSelectedCity(auxCity);
							} else if (currentCity != null){
								session.setSelectedCity(currentCity);
							}
			          
			          
					        // CEP choice, in order. A direct search in "br" with a filled CEP
					        // field uses that text, such as 12345-678. Otherwise it uses the CEP
					        // held in brazilCep. If the CEP is still empty, Google's postal code
					        // is used when it has the 12345-678 form.
					        if (firstCepAttempt && session.returnCountryCode().equals("br") && !cepPrefixInput.getText().toString().equals("")){
			       			 //Apply the filter prefix
			       			  selectedStreet.setCEP(cepPrefixInput.getText().toString());
							} else if (brazilCep != null && brazilCep.getCep() != null){
								//	Restore cep from brCep
								selectedStreet.setCEP(brazilCep.getCep());
							}
							
					        //Validation for cep
							if (session.returnCountryCode().equals("br") && (selectedStreet.getCEP() == null || selectedStreet.getCEP().equals("")) ){
								Pattern cepRegex = Pattern.compile("([0-9]{5}-[0-9]{3})");
								if (cepRegex.matcher(selectedStreet.getGooglePostalCode()).matches()){
									selectedStreet.setCEP(selectedStreet.getGooglePostalCode());
								}
							}

					        session.setEnteredStreet(selectedStreet);
					            AppPreferences.setStreetSelectionMode(getApplicationContext(), "Direct");
			          
			        	  hideProgress();
			              finishWithResult();
		          	}
		          }
        }
    }
  }



}

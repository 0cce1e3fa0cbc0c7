/*
 * Lets the user enter a delivery address in one of three layouts, chosen by country code: a
 * four-part street form for "co", a CEP form for "br", and a single free-text field for every
 * other country. The address is resolved to a street with coordinates through the app's service
 * tasks, and the screen then opens HomeActivity with the updated Session. The fields city, auxCity
 * and country hold the current location choice; auxCity, once set, wins in most fallback chains,
 * and results from SelectCityActivity rewrite all three. Each search is a chain of asynchronous
 * tasks whose callbacks start the next task, open a picker dialog or call goToHome. Before most
 * service calls the code records lastTaskName, and if the last call has expired it runs
 * initApplication instead; onTrackingFinished then replays the recorded step.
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
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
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
import com.privodex.utils.CacheManager;
import com.privodex.utils.CepsDialog;
import com.privodex.utils.Pair;
import com.privodex.utils.StreetsDialog;
import com.privodex.utils.TintableImageView;
import com.privodex.utils.TintableImageViewTutorials;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.R;
import unnamed.ExperimentManager;
import unnamed.FilterableItemAdapter;
import unnamed.IndexListeners;
import unnamed.Listeners;
import unnamed.MenuListAdapter;
import unnamed.SelectableItem;
import unnamed.EventTracker;
import unnamed.ActivityScreenMapper;
import unnamed.AppboyTracker;
import unnamed.AnalyticsTracker;
import unnamed.GtmEventTracker;

/**
 * The activity is its own TextWatcher for the address, CEP and Colombian fields, so every edit
 * re-runs updateSearchEnabled. It also serves as the listener passed to MenuListAdapter and to
 * every FilterableItemAdapter picker.
 */
public class SearchByAddressActivityAux extends BaseActivity implements
        TextWatcher, Listeners.Listener,
        IndexListeners.IndexListener {

	/**
	 * True when the search started from the main search button and false when it started from the
	 * manual Brazilian address dialog. googleLocationCallback reads it to decide whether the typed
	 * CEP is copied onto the single street it found.
	 */
	boolean searchedFromForm = false;
	/**
	 * Primary Brazilian field, expected as five digits, a dash and three digits, e.g. "12345-678".
	 * The watcher added in onCreate inserts the dash by itself.
	 */
	EditText cepEditText;
	/**
	 * Second Brazilian field. Its text is saved next to the CEP as the last entered address, and
	 * it is sent as the street number when geocoding after a successful CEP lookup.
	 */
	EditText cepSuffixEditText;
	TextView brazilHintText;
	LinearLayout brazilCepLayout;
	RelativeLayout selectCityRow;
	TextView departmentText;
	Button changeCountryButton;
	View countryOverlay;
	View helpView;
	View separatorView;
	RelativeLayout cityRow;
	TextView cityText;
	RelativeLayout stateRow;
	TextView stateText;
	RelativeLayout prefixRow;
	TextView prefixText;
	EditText streetField;
	EditText numberField;
	/**
	 * Managed dialogs. Each reference is assigned both in onCreateDialog and in onPrepareDialog,
	 * so that listeners built later can dismiss whichever instance is currently showing.
	 */
	Dialog manualAddressDialog;
	Dialog stateDialog;
	Dialog cityDialog;
	Dialog prefixDialog;
	FilterableItemAdapter streetTypeAdapter;
	FilterableItemAdapter stateAdapter;
	FilterableItemAdapter cityAdapter;
	FilterableItemAdapter prefixAdapter;
	/**
	 * Row last tapped in each picker. The picker's Done button resets the value to -1.
	 */
	int streetTypeIndex = -1;
	int stateIndex = -1;
	int cityIndex = -1;
	int prefixIndex = -1;
	/**
	 * First visible row of each picker list. It is saved when the dialog is dismissed and restored
	 * with setSelectionFromTop when the picker is next prepared, so the list reopens at the same
	 * scroll position.
	 */
	int streetTypeScroll = 0;
	int stateScroll = 0;
	int cityScroll = 0;
	int prefixScroll = 0;
	ScrollView scrollView;
	RelativeLayout contentLayout;
	StreetsDialog streetsDialog;
	CepsDialog cepsDialog;
	Dialog appDownloadDialog;
	Dialog streetTypeDialog;
	TextView titleText;
	TintableImageViewTutorials tutorialImage;
	ImageView logoImage;
	Dialog helpDialog;
	MenuListAdapter menuAdapter;
	/**
	 * String resource ids for country-specific hints. They are built from the country code with
	 * fixed suffixes, and getIdentifier returns 0 when no such string exists.
	 */
	int whereAreYouHintId;
	int departmentHintId;
	/**
	 * City passed in by the launching intent or restored from saved state. searchByTypedAddress
	 * overwrites it with auxCity, and citiesCallback can replace it with the Brazilian city that
	 * matches the CEP.
	 */
	City city;
	/**
	 * City picked in SelectCityActivity. When non-null it takes priority over city in nearly every
	 * lookup, and only saved instance state carries it across recreation.
	 */
	City auxCity;
	/**
	 * When true, onCreate shows dialog 60 with a fixed message. The flag is saved and restored
	 * together with the session.
	 */
	boolean gpsNotification;
	private DrawerLayout drawerLayout;
	private ListView menuList;
	private ActionBarDrawerToggle drawerToggle;
	private ColorStateList tintList;
	/**
	 * Set by DrawerListener. onBackPressed reads it to decide between closing the drawer and
	 * sending the task to the background.
	 */
	public boolean drawerOpen = false;
	/**
	 * Row labels handed to MenuListAdapter. The literal "Separator" entry is passed through as a
	 * row like any other.
	 */
	ArrayList<String> loggedOutMenuItems = new ArrayList<>();
	ArrayList<String> loggedInMenuItems = new ArrayList<>();
	/**
	 * Working state of the Brazilian lookup chain: city, state, prefix, street, number and CEP,
	 * plus the lists of cities, states and prefixes. brAddressCallback, citiesCallback or
	 * prefixesCallback creates it, whichever runs first. The manual address dialog, the pickers
	 * and the geocoder calls then read it.
	 */
	BrazilCepEntity brazilAddress;

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.a_z);
		getWindow().setBackgroundDrawableResource(R.drawable.au);

		// The tutorial overlay (fullScreen) appears only while the tutorial flag is unset and the
		// test flag is off. The keyboard is kept hidden while the overlay is up.
		if (!AppPreferences.isSearchByAddressTutorialSeen(this)
		        && !AppPreferences.isTest(getApplicationContext())) {
			fullScreen = true;
			getWindow().setSoftInputMode(
			        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		logoImage = (ImageView) findViewById(R.id.gQ);
		drawerLayout = (DrawerLayout) findViewById(R.id.dd);

		menuList = (ListView) findViewById(R.id.hc);

		// Drawer events keep drawerOpen in step and feed the action bar toggle. Row taps go to
		// MenuClickListener.
		drawerLayout.setDrawerListener(new DrawerListener());
		menuList.setOnItemClickListener(new MenuClickListener());
		// A cache colour hint of 0 is transparent, and the scrolling cache is switched off, so
		// rows are drawn over the real background while the list scrolls.
		menuList.setCacheColorHint(0);
		menuList.setScrollingCacheEnabled(false);
		menuList.setScrollContainer(false);
		menuList.setFastScrollEnabled(true);
		menuList.setSmoothScrollbarEnabled(true);
		// In DrawerLayout, lock mode 0 means unlocked and 1 means locked closed. Both values are
		// used throughout this class.
		drawerLayout.setDrawerLockMode(0);

		// The toggle drives the drawer icon in the action bar. syncState aligns the icon with the
		// drawer's current open state.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
		        R.drawable.bd, R.string.co, R.string.cc);
		drawerToggle.syncState();

		tintList = getResources().getColorStateList(R.color.u);

		setupCustomActionBar("", false, drawerLayout, false);

		gpsNotification = false;

		// Saved instance state takes precedence over the intent. Only the saved-state path
		// restores auxCity, and only the intent path initialises AnalyticsTracker when a country
		// is present.
		Intent intent = getIntent();
		if (instance != null) {
			session = (Session) instance.getSerializable("extra_session");
			city = (City) instance.getSerializable("extra_city");
			auxCity = (City) instance.getSerializable("extra_city_aux");
			gpsNotification = instance.getBoolean("gps_notification");
			// The selected city is written to the session even when it is null. A country given
			// separately then overrides the selected country.
			session.setSelectedCity(city);
			country = (Country) instance.getSerializable("extra_country");
			if (country != null)
				session.setSelectedCountry(country);
		} else {
			session = (Session) intent
			        .getSerializableExtra("extra_session");
			city = (City) intent.getSerializableExtra("extra_city");
			gpsNotification = intent.getBooleanExtra(
			        "gps_notification", false);
			session.setSelectedCity(city);
			country = (Country) intent
			        .getSerializableExtra("extra_country");
			if (country != null) {
				session.setSelectedCountry(country);
				AnalyticsTracker.getInstance().init(getApplication(), session);
			}
		}

		// A city picked earlier on this screen replaces the one that came with the intent.
		if (auxCity != null)
			city = auxCity;

		// Hint resource names are built from the country code; for "co" the result is
		// "co_home_enter_location_where_are_you". A country passed on its own takes priority over
		// the city's country.
		if (country != null) {
			whereAreYouHintId = getResources().getIdentifier(
			        country.getCode()
			                + "_home_enter_location_where_are_you",
			        "string", getPackageName());
			departmentHintId = getResources().getIdentifier(
			        country.getCode()
			                + "_home_enter_location_departament", "string",
			        getPackageName());
			// Persists the chosen country. setCityCode receives the country code and setCityId
			// receives the country id.
			AppPreferences.setCountry(getApplicationContext(), country);
			AppPreferences.setCityCode(getApplicationContext(),
			        country.getCode());
			AppPreferences.setCityId(getApplicationContext(),
			        country.getId());
		} else if (city != null) {
			whereAreYouHintId = getResources()
			        .getIdentifier(
			                city.getCountry().getCode()
			                        + "_home_enter_location_where_are_you",
			                "string", getPackageName());
			departmentHintId = getResources().getIdentifier(
			        city.getCountry().getCode()
			                + "_home_enter_location_departament", "string",
			        getPackageName());
		}

		// When the preference allows it, the screen is reported to EventTracker as the initial
		// "Home" page.
		if (AppPreferences.isAmplitudeEnabled(this))
			EventTracker.getInstance().trackInitialPage(session, "Home",
			        "", this);
		logoImage.setImageResource(R.drawable.q);
		scrollView = (ScrollView) findViewById(R.id.lT);
		contentLayout = (RelativeLayout) findViewById(R.id.kQ);
		tutorialImage = (TintableImageViewTutorials) findViewById(R.id.cZ);

		// The logged-out drawer always has these five rows in this order.
		loggedOutMenuItems.add(getString(R.string.cd));
		loggedOutMenuItems.add(getString(R.string.cf));
		loggedOutMenuItems.add(getString(R.string.cb));
		loggedOutMenuItems.add("Separator");
		loggedOutMenuItems.add(getString(R.string.cp));

		// The logged-in drawer adds rows that depend on two boolean resources, the stamps
		// onboarding preference and a non-empty promo button text. A third boolean resource
		// removes the last row.
		loggedInMenuItems.add(getString(R.string.cd));
		loggedInMenuItems.add(getString(R.string.cf));
		loggedInMenuItems.add(getString(R.string.cm));
		loggedInMenuItems.add(getString(R.string.cn));
		if (getResources().getBoolean(R.bool.j))
			loggedInMenuItems.add(getString(R.string.ce));
		if (AppPreferences.isStampsOnboarding(this))
			loggedInMenuItems.add(getString(R.string.ht));
		if (getResources().getBoolean(R.bool.A))
			loggedInMenuItems.add(getString(R.string.cb));
		if (!session.getPromoButtonText().equals(""))
			loggedInMenuItems.add(session.getPromoButtonText());
		loggedInMenuItems.add("Separator");
		loggedInMenuItems.add(getString(R.string.cr));
		if (!getResources().getBoolean(R.bool.a))
			loggedInMenuItems.add(getString(R.string.cl));

		// screenHeight and actionBarHeight are passed to every MenuListAdapter built in this
		// class.
		screenHeight = displayMetrics.heightPixels;

		// The action bar height is resolved from the theme attribute and stays 0 when the
		// attribute cannot be resolved.
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(
			        tv.data, getResources().getDisplayMetrics());

		// A null userHash means nobody is logged in. The adapter then gets the logged-out rows and
		// empty name, avatar and nickname.
		if (session.getUserHash() == null) {
			menuAdapter = new MenuListAdapter(this, loggedOutMenuItems,
			        "", "", screenHeight, actionBarHeight, "", this,
			        session.getPromoButtonText(),
			        getString(R.string.ht), session.isStampNew(),
			        AppPreferences.isStampsOnboarding(this),
			        session.getPromoButtonIcon(), robotoRegular);
			menuList.setAdapter(menuAdapter);

		} else {

			menuAdapter = new MenuListAdapter(this, loggedInMenuItems,
			        session.getUserName() + " "
			                + session.getUserLastName(),
			        session.getUserAvatar(), screenHeight,
			        actionBarHeight, session.getUserNickname(), this,
			        session.getPromoButtonText(),
			        getString(R.string.ht), session.isStampNew(),
			        AppPreferences.isStampsOnboarding(this),
			        session.getPromoButtonIcon(), robotoRegular);
			menuList.setAdapter(menuAdapter);

		}

		titleText = (TextView) findViewById(R.id.tc);
		titleText.setText(getString(R.string.gB));
		titleText.setTypeface(robotoRegular);
		countryOverlay = findViewById(R.id.uL);
		helpView = findViewById(R.id.uC);
		separatorView = findViewById(R.id.uA);
		locationLabel = (TextView) findViewById(R.id.rz);
		locationLabel.setTypeface(robotoRegular);
		locationLabel.setText(getString(R.string.gw));
		countryLabel = (TextView) findViewById(R.id.rx);
		countryLabel.setTypeface(robotoLight);
		countryLabel.setText(getString(R.string.gD));
		streetNumberRow = (RelativeLayout) findViewById(R.id.kT);
		cityNameText = (TextView) findViewById(R.id.rJ);
		cityNameText.setTypeface(robotoRegular);
		selectCityRow = (RelativeLayout) findViewById(R.id.kW);
		departmentText = (TextView) findViewById(R.id.rL);
		departmentText.setTypeface(robotoRegular);
		streetTypeRow = (RelativeLayout) findViewById(R.id.jx);
		pinRow = (RelativeLayout) findViewById(R.id.jz);
		streetTypeButton = (RelativeLayout) findViewById(R.id.kY);
		streetTypeText = (TextView) findViewById(R.id.rQ);
		streetTypeText.setTypeface(robotoLight);
		streetNameField = (EditText) findViewById(R.id.dH);
		houseNumberField = (EditText) findViewById(R.id.dJ);
		houseSuffixField = (EditText) findViewById(R.id.du);
		addressField = (AutoCompleteTextView) findViewById(R.id.U);
		// A threshold of 1 makes the saved-address suggestions appear after the first typed
		// character.
		addressField.setThreshold(1);
		addressField.setTypeface(robotoRegular);
		locationField = (AutoCompleteTextView) findViewById(R.id.W);
		locationField.setTypeface(robotoRegular);
		changeCountryButton = (Button) findViewById(R.id.cw);
		searchButton = (Button) findViewById(R.id.cd);
		searchButton.setTypeface(robotoMedium);
		brazilCepLayout = (LinearLayout) findViewById(R.id.hg);
		cepEditText = (EditText) findViewById(R.id.eo);
		cepEditText.setTypeface(robotoRegular);
		cepSuffixEditText = (EditText) findViewById(R.id.es);
		cepSuffixEditText.setTypeface(robotoRegular);
		brazilHintText = (TextView) findViewById(R.id.bh);
		brazilHintText.setTypeface(robotoLight);
		brazilHintText.setText(getString(R.string.gt));
		brazilAreaLayout = (LinearLayout) findViewById(R.id.hi);
		extraFieldOne = (EditText) findViewById(R.id.eq);
		extraFieldOne.setTypeface(robotoRegular);
		extraFieldTwo = (EditText) findViewById(R.id.eu);
		extraFieldTwo.setTypeface(robotoRegular);

		// Edits in the free-text field recompute canSearch through this activity's onTextChanged.
		addressField.addTextChangedListener(this);
		addressField
		        .setOnEditorActionListener(new TextView.OnEditorActionListener() {

			        @Override
			        public boolean onEditorAction(TextView v,
			                int actionId, KeyEvent event) {

				        // The Next action is consumed, so it does not move focus out of the
				        // address field. Any other action gets the default handling.
				        if (actionId == EditorInfo.IME_ACTION_NEXT) {

				        	return true;
				        } else {

				        	return false;
				        }
			        }
		        });

		// Saved addresses are fetched only for a logged-in user whose session holds none yet. The
		// form is also filled from the last stored entry right away, and refilled when the saved
		// addresses arrive.
		if (country != null) {
			if (session.getMyLocations().size() == 0
			        && session.getUserHash() != null) {
				loadSavedAddresses();
			}
			setupCountryFields(country);
			// countryCode remembers the country shown at start. onActivityResult compares a newly
			// picked city's country with it to decide whether the saved addresses must be
			// reloaded.
			countryCode = country.getCode();
		} else if (city != null) {
			cityNameText.setText(city.getName());
			if (session.getMyLocations().size() == 0
			        && session.getUserHash() != null) {
				loadSavedAddresses();
			}
			setupCityFields(city);
			countryCode = city.getCountry().getCode();
		}

		// The dropdown lists whatever locations the session holds at this moment.
		// savedAddressCallback rebuilds it when the fetched list is non-empty.
		setupSavedAddressesDropdown();

		// Both CEP fields recompute canSearch on every edit, just as the free-text field does.
		cepEditText.addTextChangedListener(this);
		cepSuffixEditText.addTextChangedListener(this);
		// Inserts the CEP dash after the first five digits and removes it again when deleting
		cepEditText.addTextChangedListener(new TextWatcher() {

			// Reformats the CEP only when the resolved country is "br". The country is taken from
			// auxCity, then the country field, then city, then the session.
			@Override
			public void onTextChanged(CharSequence s, int start,
			        int before, int count) {
				try {

					Country country;
					if (auxCity != null)
						country = auxCity.getCountry();
					else if (SearchByAddressActivityAux.this.country != null)
						country = SearchByAddressActivityAux.this.country;
					else if (city != null)
						country = city.getCountry();
					else
						country = session.getSelectedCountry();

					if (country.getCode().equals("br")) {

						String cep = cepEditText.getText().toString();

						// Acts only when the text is exactly five characters long and all digits.
						// Typing the fifth digit of "12345" appends a dash, giving "12345-". The
						// nested onTextChanged that append triggers sees six characters and does
						// nothing. Backspacing from "12345-" leaves "12345" with deleting set, so
						// the fifth digit is also removed and the field becomes "1234".
						if (cep != null && cep.length() == 5) {
							Pattern pattern = Pattern
							        .compile("^([0-9]{5})");
							Matcher matcher = pattern.matcher(cep);
							if (matcher.find()) {
								if (!deleting) {

									cepEditText.append("-");
									cepEditText
									        .setSelection(cepEditText
									                .getText()
									                .length());

								} else {

									if (cep.length() == 5) {
										cepEditText.setText(cep
										        .substring(0, 4));
										cepEditText.setSelection(cepEditText
										        .getText()
										        .length());
									}

								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception while reformatting, such as a null country, is printed and the
					// edit stands unchanged.
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
			        final int count, int after) {
				// Marks a single-character deletion at the very end of the text, which
				// onTextChanged reads next. Deleting the last character of "12345-" gives count 1,
				// after 0 and start 5, which equals length 6 minus 1.
				if (count == 1 && after == 0
				        && start == s.length() - 1) {
					// Moves the cursor to the deleted position, which becomes the end of the
					// shortened text. Text shorter than two characters is left alone.
					if (s.length() >= 2)
						cepEditText.setSelection(s.length() - 1);
					deleting = true;
				} else {
					deleting = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Set from the intent or the saved state, and shown once per creation.
		if (gpsNotification) {

			dialogMessage = getString(R.string.gC);
			showDialog(60);

		}

		// Makes the first onResume after creation lock the drawer closed and then clear this flag.
		layoutReady = true;

		// The country that decides the layout. It is taken from auxCity, then the country field,
		// then city, and there is no session fallback here.
		Country country;
		if (auxCity != null)
			country = auxCity.getCountry();
		else if (this.country != null)
			country = this.country;
		else
			country = city.getCountry();

		// A size difference larger than 150 dp is treated as the soft keyboard being open. At
		// density 2 the threshold is 300 px.
		int MIN_KEYBOARD_HEIGHT_PX = (int) (150 * getResources()
		        .getDisplayMetrics().density);

		drawerLayout
		        .getViewTreeObserver()
		        .addOnGlobalLayoutListener(
		                new ViewTreeObserver.OnGlobalLayoutListener() {
			                @Override
			                public void onGlobalLayout() {
				                // Root view height minus drawer height grows when the window
				                // shrinks for the keyboard. While the difference is above the
				                // threshold the drawer is locked closed (1); otherwise it is
				                // unlocked (0).
				                int heightDiff = drawerLayout
				                        .getRootView()
				                        .getHeight()
				                        - drawerLayout.getHeight();
				                if (heightDiff > MIN_KEYBOARD_HEIGHT_PX) {

					                drawerLayout.setDrawerLockMode(1);

				                } else {

					                drawerLayout.setDrawerLockMode(0);

				                }
			                }
		                });

		// Ends the tutorial overlay: the form becomes editable and the keyboard is shown. The same
		// listener is attached to five views below, so tapping any of them leaves the overlay.
		View.OnClickListener countryClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFullScreenMode(country, false);
				fullScreen = false;
				getWindow()
				        .setSoftInputMode(
				                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		};

		changeCountryButton.setOnClickListener(countryClickListener);
		countryOverlay.setOnClickListener(countryClickListener);
		titleText.setOnClickListener(countryClickListener);

		brazilAreaLayout.setOnClickListener(countryClickListener);
		locationField.setOnClickListener(countryClickListener);

		// An exception while laying out one country is printed, and onCreate continues to the
		// tutorial setup.
		try {
			configureCountryLayout(country);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The tutorial-seen flag is written as soon as the overlay is shown, so later launches
		// open straight into the editable form.
		if (fullScreen) {
			getWindow()
			        .setSoftInputMode(
			                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			AppPreferences.setSearchByAddressTutorialSeen(this, true);
			setFullScreenMode(country, true);
		} else {
			getWindow()
			        .setSoftInputMode(
			                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * pinRow is shown only in the "co" tutorial layout, and brazilAreaLayout only in the "br"
	 * tutorial layout, where it acts as one of the overlay's tap targets.
	 */
	RelativeLayout pinRow;
	LinearLayout brazilAreaLayout;
	EditText extraFieldOne;
	EditText extraFieldTwo;

	/**
	 * Shows the rows for the given country's form and stacks them with RelativeLayout BELOW rules.
	 * It is called from onCreate and again when the country changes in onActivityResult. addRule
	 * with the same verb replaces the earlier anchor, so a repeated call re-chains the same views
	 * instead of piling up rules.
	 */
	private void configureCountryLayout(Country country) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Colombian form: a street type picker row plus street name, house number and suffix
		// fields. The free-text field and the CEP rows are hidden.
		if (country.getCode().equals("co")) {
			streetTypeRow.setVisibility(View.VISIBLE);
			countryLabel.setVisibility(View.VISIBLE);
			streetNumberRow.setVisibility(View.VISIBLE);
			addressField.setVisibility(View.GONE);
			brazilCepLayout.setVisibility(View.GONE);
			brazilHintText.setVisibility(View.GONE);
			// Each of the three Colombian fields recomputes canSearch on every edit.
			houseNumberField.addTextChangedListener(this);
			streetNameField.addTextChangedListener(this);
			houseSuffixField.addTextChangedListener(this);
			// Top-to-bottom order: country label, street type row, street number row, search
			// button.
			RelativeLayout.LayoutParams countryParams2 = (RelativeLayout.LayoutParams) streetTypeRow
			        .getLayoutParams();
			countryParams2.addRule(RelativeLayout.BELOW,
			        countryLabel.getId());
			streetTypeRow.setLayoutParams(countryParams2);

			countryParams2 = (RelativeLayout.LayoutParams) streetNumberRow
			        .getLayoutParams();
			countryParams2.addRule(RelativeLayout.BELOW,
			        streetTypeRow.getId());
			streetNumberRow.setLayoutParams(countryParams2);

			countryParams2 = (RelativeLayout.LayoutParams) searchButton
			        .getLayoutParams();
			countryParams2.addRule(RelativeLayout.BELOW,
			        streetNumberRow.getId());
			searchButton.setLayoutParams(countryParams2);

			// Each field moves the cursor to the end of its text when focused, so typing continues
			// after any restored value.
			houseNumberField
			        .setOnFocusChangeListener(new View.OnFocusChangeListener() {

				        @Override
				        public void onFocusChange(View v, boolean hasFocus) {
					        if (hasFocus) {
						        houseNumberField
						                .setSelection(houseNumberField
						                        .getText()
						                        .length());
					        }

				        }
			        });

			streetNameField
			        .setOnFocusChangeListener(new View.OnFocusChangeListener() {

				        @Override
				        public void onFocusChange(View v, boolean hasFocus) {
					        if (hasFocus) {
						        streetNameField
						                .setSelection(streetNameField
						                        .getText()
						                        .length());
					        }

				        }
			        });

			houseSuffixField
			        .setOnFocusChangeListener(new View.OnFocusChangeListener() {

				        @Override
				        public void onFocusChange(View v, boolean hasFocus) {
					        if (hasFocus) {
						        houseSuffixField
						                .setSelection(houseSuffixField
						                        .getText()
						                        .length());
					        }

				        }
			        });

			// With no stored Colombian address and no tutorial overlay, the code simulates a tap
			// on the street type row so the user starts by choosing a street type.
			if (AppPreferences.getEnteredAddressByCountry(this, "co")
			        .equals("") && !fullScreen) {
				streetTypeButton.performClick();
			}

			// The city picker row sits under the street type row; it is visible only in the
			// tutorial overlay.
			countryParams2 = (RelativeLayout.LayoutParams) selectCityRow
			        .getLayoutParams();
			countryParams2.addRule(RelativeLayout.BELOW,
			        streetTypeRow.getId());
			selectCityRow.setLayoutParams(countryParams2);

		} else if (country.getCode().equals("br")) {
			float dpValue = 125;
			float screenHeight = getWindowManager().getDefaultDisplay()
			        .getHeight() - dpValue * metrics.density;
			float density = metrics.density;
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			        ViewGroup.LayoutParams.MATCH_PARENT,
			        (int) density * 45);
			layoutParams.setMargins(0, (int) screenHeight, 0, 0);

			// Brazilian form: the free-text and Colombian rows are hidden. The chain is location
			// label, CEP row, search button, hint text and separator, and the help view is
			// bottom-aligned with the separator.
			addressField.setVisibility(View.GONE);
			streetTypeRow.setVisibility(View.GONE);
			streetNumberRow.setVisibility(View.GONE);
			brazilCepLayout.setVisibility(View.VISIBLE);
			brazilHintText.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams countryParams3 = (RelativeLayout.LayoutParams) brazilCepLayout
			        .getLayoutParams();
			countryParams3.addRule(RelativeLayout.BELOW,
			        locationLabel.getId());
			brazilCepLayout.setLayoutParams(countryParams3);

			countryParams3 = (RelativeLayout.LayoutParams) searchButton
			        .getLayoutParams();
			countryParams3.addRule(RelativeLayout.BELOW,
			        brazilCepLayout.getId());
			searchButton.setLayoutParams(countryParams3);

			countryParams3 = (RelativeLayout.LayoutParams) brazilHintText
			        .getLayoutParams();
			countryParams3.addRule(RelativeLayout.BELOW,
			        searchButton.getId());
			brazilHintText.setLayoutParams(countryParams3);

			countryParams3 = (RelativeLayout.LayoutParams) separatorView.getLayoutParams();
			countryParams3.addRule(RelativeLayout.BELOW,
			        brazilHintText.getId());
			separatorView.setLayoutParams(countryParams3);

			countryParams3 = (RelativeLayout.LayoutParams) helpView.getLayoutParams();
			countryParams3.addRule(RelativeLayout.ALIGN_BOTTOM,
			        separatorView.getId());
			helpView.setLayoutParams(countryParams3);

			// Both CEP fields move the cursor to the end of their text when focused.
			cepEditText
			        .setOnFocusChangeListener(new View.OnFocusChangeListener() {

				        @Override
				        public void onFocusChange(View v, boolean hasFocus) {
					        if (hasFocus) {
						        cepEditText
						                .setSelection(cepEditText
						                        .getText()
						                        .length());
					        }

				        }
			        });

			cepSuffixEditText
			        .setOnFocusChangeListener(new View.OnFocusChangeListener() {

				        @Override
				        public void onFocusChange(View v, boolean hasFocus) {
					        if (hasFocus) {
						        cepSuffixEditText
						                .setSelection(cepSuffixEditText
						                        .getText()
						                        .length());
					        }

				        }
			        });

			// The CEP field takes focus, so the keyboard opens on it.
			cepEditText.requestFocus();

		} else {
			// Every other country gets a single free-text address field under the country label,
			// followed by the number row and the search button.
			addressField.setVisibility(View.VISIBLE);
			countryLabel.setVisibility(View.VISIBLE);
			streetNumberRow.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams countryParams = (RelativeLayout.LayoutParams) addressField
			        .getLayoutParams();
			countryParams.addRule(RelativeLayout.BELOW,
			        countryLabel.getId());
			addressField.setLayoutParams(countryParams);

			countryParams = (RelativeLayout.LayoutParams) streetNumberRow
			        .getLayoutParams();
			countryParams.addRule(RelativeLayout.BELOW,
			        addressField.getId());
			streetNumberRow.setLayoutParams(countryParams);

			countryParams = (RelativeLayout.LayoutParams) searchButton
			        .getLayoutParams();
			countryParams.addRule(RelativeLayout.BELOW,
			        streetNumberRow.getId());
			searchButton.setLayoutParams(countryParams);
			streetTypeRow.setVisibility(View.GONE);
			brazilCepLayout.setVisibility(View.GONE);
			brazilHintText.setVisibility(View.GONE);
		}
	}

	/**
	 * With true, shows the tutorial: fields are disabled and lose their cursor, the overlay and
	 * title appear, the logo is hidden and the country's city picker row is shown. With false, it
	 * undoes each of these. The mode is also stored in fullScreen.
	 */
	public void setFullScreenMode(Country country, boolean fullScreenMode) {
		fullScreen = fullScreenMode;
		if (fullScreenMode) {
			contentLayout.setPadding(0, 0, 0, 0);
			scrollView.setFillViewport(true);
			locationLabel.setVisibility(View.INVISIBLE);
			countryLabel.setVisibility(View.INVISIBLE);
			countryOverlay.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.VISIBLE);
			logoImage.setVisibility(View.GONE);
			setupCustomActionBar("", false, drawerLayout, true);

			// In the "co" tutorial all four street inputs are disabled and the pin row appears.
			if (country.getCode().equals("co")) {

				streetTypeButton.setEnabled(false);
				streetTypeButton.setEnabled(false);
				streetNameField.setCursorVisible(false);
				streetNameField.setEnabled(false);
				houseSuffixField.setCursorVisible(false);
				houseSuffixField.setEnabled(false);
				houseNumberField.setCursorVisible(false);
				houseNumberField.setEnabled(false);
				// drawableStateChanged asks the tutorial image to refresh its state-dependent
				// drawable for the new layout.
				pinRow.setVisibility(View.VISIBLE);
				tutorialImage.drawableStateChanged();
				selectCityRow.setVisibility(View.VISIBLE);
				departmentText.setText(getString(R.string.bK));
				changeCountryButton.setVisibility(View.VISIBLE);
				streetNumberRow.setEnabled(false);

			} else if (country.getCode().equals("br")) {
				brazilAreaLayout.setVisibility(View.VISIBLE);
				cepEditText.setEnabled(false);
				cepEditText.setCursorVisible(false);
				cepSuffixEditText.setEnabled(false);
				cepSuffixEditText.setCursorVisible(false);
				brazilHintText.setEnabled(false);
				changeCountryButton.setVisibility(View.VISIBLE);
			} else {
				// Loads the department label and the location prompt by resource name, e.g.
				// "pe_home_enter_location_departament" for "pe".
				int resId = getStringResourceId(country.getCode()
				        + "_home_enter_location_departament", this);
				departmentText.setText(getString(resId));
				resId = getStringResourceId(country.getCode()
				        + "_home_enter_location_where_are_you", this);
				locationField.setText(getString(resId));
				addressField.setCursorVisible(false);
				tutorialImage.drawableStateChanged();
				streetNumberRow.setEnabled(false);
				locationField.setVisibility(View.VISIBLE);

				selectCityRow.setVisibility(View.VISIBLE);
				changeCountryButton.setVisibility(View.VISIBLE);
			}

			// Window.setStatusBarColor exists only from API level 21, so older devices keep their
			// default status bar colour.
			if (Build.VERSION.SDK_INT >= 21)
				getWindow().setStatusBarColor(
				        getResources().getColor(R.color.J));
		} else {
			logoImage.setVisibility(View.VISIBLE);
			// Restores a 20 dp bottom padding converted to pixels; at density 3 this is 60 px.
			contentLayout.setPadding(0, 0, 0, (int) (20 * displayMetrics.density));
			scrollView.setFillViewport(false);
			locationLabel.setVisibility(View.VISIBLE);
			countryLabel.setVisibility(View.VISIBLE);
			countryOverlay.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
			setupCustomActionBar("", false, drawerLayout, false);
			if (country.getCode().equals("co")) {

				pinRow.setVisibility(View.GONE);
				streetTypeRow.setVisibility(View.VISIBLE);
				streetTypeButton.setEnabled(true);
				streetTypeButton.setEnabled(true);
				streetNameField.setCursorVisible(true);
				streetNameField.setEnabled(true);
				houseSuffixField.setCursorVisible(true);
				houseSuffixField.setEnabled(true);
				houseNumberField.setCursorVisible(true);
				houseNumberField.setEnabled(true);
				streetNumberRow.setEnabled(true);
				selectCityRow.setVisibility(View.GONE);
				changeCountryButton.setVisibility(View.GONE);

			} else if (country.getCode().equals("br")) {
				brazilAreaLayout.setVisibility(View.GONE);
				cepEditText.setEnabled(true);
				cepEditText.setCursorVisible(true);
				cepSuffixEditText.setEnabled(true);
				cepSuffixEditText.setCursorVisible(true);
				brazilHintText.setEnabled(true);
				changeCountryButton.setVisibility(View.GONE);
			} else {
				locationField.setVisibility(View.GONE);
				addressField.setCursorVisible(true);
				streetNumberRow.setEnabled(true);
				selectCityRow.setVisibility(View.GONE);
				changeCountryButton.setVisibility(View.GONE);
			}
			if (Build.VERSION.SDK_INT >= 21)
				getWindow().setStatusBarColor(
				        getResources().getColor(R.color.a));
		}
	}

	/**
	 * Returns the id of the string resource with this name, or 0 when the name is unknown. A
	 * lookup that throws is logged at info level and also yields 0.
	 */
	private int getStringResourceId(String resourceName, Context context) {
		int nResourceId = 0;
		try {
			nResourceId = context.getResources().getIdentifier(resourceName,
			        "string", context.getPackageName());

		} catch (Exception e) {
			Log.i(logTag, "Failure to get string id.", e);
		}

		return nResourceId;
	}

	/**
	 * Opens the street type picker. onCreateDialog builds it once, and onPrepareDialog rebuilds
	 * its list on every later show.
	 */
	public void onEditStreetType(View v) {
		showDialog(84);
	}

	/**
	 * Index selection from the pickers needs no handling on this screen.
	 */
	@Override
	public void onIndexSelected(int section) {

	}

	/**
	 * Hides the keyboard through addressField's window token; any failure is printed and ignored.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
			        addressField.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Removes every managed dialog this screen uses before saving. After recreation, each is
		// therefore built fresh by onCreateDialog instead of being restored.
		removeDialog(60);
		removeDialog(88);
		removeDialog(87);
		removeDialog(99);
		removeDialog(89);
		removeDialog(62);
		removeDialog(58);
		removeDialog(90);
		removeDialog(84);
		removeDialog(59);
		removeDialog(86);
		// These keys match the ones onCreate reads from a non-null saved bundle.
		outState.putSerializable("extra_session", session);
		outState.putSerializable("extra_country", country);
		outState.putSerializable("extra_city", city);
		outState.putSerializable("extra_city_aux", auxCity);
		outState.putBoolean("gps_notification", gpsNotification);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-allows onSelectCityAndCountryClick, which refuses to start while selectingCity is
		// true.
		selectingCity = false;
		refreshMenuList();
		// Only the first resume after onCreate locks the drawer closed; every later resume unlocks
		// it.
		if (layoutReady) {

			layoutReady = false;
			drawerLayout.setDrawerLockMode(1);

		} else {

			drawerLayout.setDrawerLockMode(0);
		}

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The drawer is locked closed while paused, and the inherited infoDialog is dismissed if
		// it is showing.
		drawerLayout.setDrawerLockMode(1);
		if (infoDialog != null && infoDialog.isShowing())
			infoDialog.dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the stored intent; the extras are not re-read, because that happens in
		// onCreate.
		setIntent(intent);
	}

	/**
	 * Always builds the logged-in menu. It is used after the login screen (request 10) and the
	 * account screen (request 20) return.
	 */
	private void refreshMenuAdapter() {

		menuAdapter = new MenuListAdapter(this, loggedInMenuItems,
		        session.getUserName() + " " + session.getUserLastName(),
		        session.getUserAvatar(), screenHeight, actionBarHeight,
		        session.getUserNickname(), this,
		        session.getPromoButtonText(),
		        getString(R.string.ht), session.isStampNew(),
		        AppPreferences.isStampsOnboarding(this),
		        session.getPromoButtonIcon(), robotoRegular);
		if (menuList != null) {

			menuList.setAdapter(menuAdapter);
			menuAdapter.notifyDataSetChanged();
			menuList.invalidateViews();
		}
		refreshMenuList();
	}

	/**
	 * For any country except "mx", "ve", "pa" and "ec", refills the form from the last address
	 * stored for the city's country, recomputes canSearch and sets the hint. For those four codes
	 * nothing on the form changes.
	 */
	private void setupCityFields(City city) {

		if (!city.getCountry().getCode().equals("mx")
		        && !city.getCountry().getCode().equals("ve")
		        && !city.getCountry().getCode().equals("pa")
		        && !city.getCountry().getCode().equals("ec")) {

			String lastAddress = AppPreferences
			        .getEnteredAddressByCountry(this, city.getCountry()
			                .getCode());

			if (city.getCountry().getCode().equals("co")) {
				if (!lastAddress.equals("")) {
					try {
						// The stored "co" entry has the shape built in onSearchByAddressClick.
						// "Calle 80 12-34" splits into type "Calle", name "80", number "12" and
						// suffix "34". An entry with fewer parts throws, the exception is printed,
						// and the fields set so far remain.
						String[] items = lastAddress.split(" ");
						streetTypeText.setText(items[0]);
						streetNameField.setText(items[1]);
						houseNumberField.setText(items[2].split("-")[0]);
						houseSuffixField.setText(items[2].split("-")[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (city.getCountry().getCode().equals("br")) {
				if (!lastAddress.equals("")) {
					try {
						// The stored "br" entry is the CEP, a space and the second field.
						// "12345-678 200" fills "12345-678" and "200".
						String[] items = lastAddress.split(" ");
						cepEditText.setText(items[0]);
						int length = cepEditText.getText().length();
						cepEditText.setSelection(length);
						cepSuffixEditText.setText(items[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					cepEditText.setText("");
					cepSuffixEditText.setText("");
				}
			} else {
				// Any other country restores the whole stored text and puts the cursor at its end.
				if (!lastAddress.equals("")) {
					addressField.setText(lastAddress);
					int length = addressField.getText().length();
					addressField.setSelection(length);
				} else {
					addressField.setText("");
				}
			}

			updateSearchEnabled();

			whereAreYouHintId = getResources().getIdentifier(
			        city.getCountry().getCode()
			                + "_home_enter_location_where_are_you",
			        "string", getPackageName());
			// hintSuffix puts the prompt on a new line after the incomplete-address message in
			// onSearchByAddressClick.
			hintSuffix = "\n" + getString(whereAreYouHintId);
			addressField.setHint(whereAreYouHintId);
		}
	}

	/**
	 * Same refill as setupCityFields, but keyed by a country alone. It is used when only a country
	 * is chosen, as in the Brazilian flow, and when neither auxCity nor city is set.
	 */
	private void setupCountryFields(Country country) {

		if (!country.getCode().equals("mx")
		        && !country.getCode().equals("ve")
		        && !country.getCode().equals("pa")
		        && !country.getCode().equals("ec")) {

			String lastAddress = AppPreferences.getEnteredAddressByCountry(
			        this, country.getCode());

			if (country.getCode().equals("co")) {
				if (!lastAddress.equals("")) {
					try {
						String[] items = lastAddress.split(" ");
						streetTypeText.setText(items[0]);
						streetNameField.setText(items[1]);
						houseNumberField.setText(items[2].split("-")[0]);
						houseSuffixField.setText(items[2].split("-")[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (country.getCode().equals("br")) {
				if (!lastAddress.equals("")) {
					try {
						String[] items = lastAddress.split(" ");
						cepEditText.setText(items[0]);
						int length = cepEditText.getText().length();
						cepEditText.setSelection(length);
						cepSuffixEditText.setText(items[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					cepEditText.setText("");
					cepSuffixEditText.setText("");
				}
			} else {
				if (!lastAddress.equals("")) {
					addressField.setText(lastAddress);
					int length = addressField.getText().length();
					addressField.setSelection(length);
				} else {
					addressField.setText("");
				}
			}

			updateSearchEnabled();

			whereAreYouHintId = getResources().getIdentifier(
			        country.getCode()
			                + "_home_enter_location_where_are_you",
			        "string", getPackageName());
			hintSuffix = "\n" + getString(whereAreYouHintId);
			addressField.setHint(whereAreYouHintId);
		}
	}

	private void setupSavedAddressesDropdown() {

		// Builds one label per saved location, at the same index as in the session list.
		String[] items = new String[session.getMyLocations().size()];

		for (int i = 0; i < session.getMyLocations().size(); i++) {

			// A location with a street (other than one fixed placeholder string) shows "street
			// number" plus " - complement" when a complement exists, e.g. "Av Brasil 1234 - Apt
			// 5". Any other location shows "notes (city name)".
			if (session.getMyLocations().get(i).getStreet() != null
			        && !session.getMyLocations().get(i).getStreet()
			                .equals(getString(R.string.eF))) {
				if (session.getMyLocations().get(i).getComplement() != null
				        && !session.getMyLocations().get(i)
				                .getComplement().equals("")) {
					items[i] = session.getMyLocations().get(i)
					        .getStreet()
					        + " "
					        + session.getMyLocations().get(i)
					                .getDoorNumber()
					        + " - "
					        + session.getMyLocations().get(i)
					                .getComplement();
				} else {
					items[i] = session.getMyLocations().get(i)
					        .getStreet()
					        + " "
					        + session.getMyLocations().get(i)
					                .getDoorNumber();
				}
			} else {
				items[i] = session.getMyLocations().get(i).getNotes()
				        + " ("
				        + session.getMyLocations().get(i)
				                .getCityName() + ")";
			}

		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        R.layout.a_y, items);
		addressField.setAdapter(adapter);
		addressField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {

				// Matches the chosen label with a saved location by comparing text without spaces,
				// taking the label only up to its first dash. "Av Brasil 1234 - Apt 5" becomes
				// "AvBrasil1234", which equals the street and door number "Av Brasil" + "1234"
				// with spaces removed.
				for (int i = 0; i < session.getMyLocations().size(); i++) {

					String selectedItem = parent.getItemAtPosition(position)
					        .toString().replace(" ", "").split("-")[0];
					String value = (session.getMyLocations().get(i).getStreet()
					        + " " + session.getMyLocations().get(i)
					        .getDoorNumber()).replace(" ", "");

					if (selectedItem.equals(value)) {

						// The field gets "street number" with "bis", "BIS" and "Bis" removed from
						// the door number, so "12bis" becomes "12".
						addressField.setText(session.getMyLocations().get(i)
						        .getStreet()
						        + " "
						        + session.getMyLocations().get(i)
						                .getDoorNumber()
						                .replace("bis", "")
						                .replace("BIS", "")
						                .replace("Bis", ""));

					}
				}

				// Puts the cursor at the end and closes the suggestion list after the replacement.
				int length = addressField.getText().length();
				addressField.setSelection(length);
				addressField.dismissDropDown();
			}
		});
	}

	/**
	 * Validates the typed address for the current location and starts the lookup task that fits
	 * it. It is called from onSearchByAddressClick and replayed by onTrackingFinished.
	 */
	private void searchByTypedAddress() {
		// Clears every deep-link target held in the session before a fresh search.
		session.setDeepLinkCategory(null);
		session.setDeepLinkRestaurant(null);
		session.setDeepLinkChain(null);
		session.setDeepLinkDiscount(false);
		session.setDeepLinkS2criteria(false);

		String searchTerms = AccentStripper.getTrimmedText(addressField);

		Pattern pattern;
		Matcher matcher;
		Country country;
		boolean isColombia = false;

		// A picked city is copied into city, so this method and the callbacks that follow work
		// with the same city.
		if (auxCity != null) {
			isColombia = auxCity.getCountry().getCode().equals("co");
			city = auxCity;
			country = city.getCountry();
		} else {
			if (city != null) {
				isColombia = city.getCountry().getCode().equals("co");
				country = city.getCountry();
			} else {
				country = this.country;
			}
		}

		// Reset on every call. For "co", streetName holds the whole typed address and streetNumber
		// stays empty.
		streetName = "";
		streetNumber = "";

		// Splits the text at the last space before a trailing number. "Av Brasil 1234" gives
		// street "Av Brasil" and number "1234"; text without a trailing number fails the match and
		// shows dialog 60.
		pattern = Pattern.compile("(.*)\\s(\\d+)");
		String typedAddress = null;

		if (isColombia) {
			typedAddress = streetTypeText.getText() + " " + streetNameField.getText() + " " + houseNumberField.getText() + "-" + houseSuffixField.getText();
			// The lower-cased Colombian address must begin with one of the listed street types.
			// "calle 80 12-34" matches: type, space, "80", space, "12", dash, "34".
			pattern = Pattern.compile("((carrera|avenida|calle|diagonal|transversal)\\s\\w*(\\s|#)\\w*(\\s|-)\\w*)+");
			matcher = pattern.matcher(typedAddress.toLowerCase(Locale.getDefault()));

			if (!matcher.matches()) {
				dialogMessage = getString(R.string.gu);
				showDialog(60);
				return;
			} else {
				streetName = typedAddress;
			}
		} else if (!city.isOddCity() && !country.getCode().equals("br")) {
			matcher = pattern.matcher(searchTerms);
			if (!matcher.matches()) {
				dialogMessage = getString(R.string.gu);
				showDialog(60);
				return;
			}

			streetName = matcher.group(1);
			streetNumber = matcher.group(2);

		}

		// Odd cities always go to the geocoder with the raw field text and are resolved on a map
		// afterwards. Uruguay and Colombia use the coordinates service. Every other country goes
		// through the geocoder. Each path first checks whether the last service call has expired;
		// if it has, the app is re-initialised, and onTrackingFinished later repeats this search by
		// way of lastTaskName.
		if (city.isOddCity()) {

			lastTaskName = "mTaskGoogleGetLocation";
			if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {

				initApplication();

			} else {

				googleLocationTask = new GoogleFindLocationTask(this,
				        JSONClient.DialogType.NORMAL);
				googleLocationTask.setCallback(googleLocationCallback);
				// For "pr" the city name is sent as null.
				String cityName = city.getName();
				if (country.getCode().equals("pr"))
					cityName = null;

				String countryName = country.getName();
				// An odd city whose country is "br" starts no task here.
				if (!country.getCode().equals("br"))
					googleLocationTask.execute("", addressField
					        .getText().toString(), cityName, countryName);
			}

		} else if (country.getCode().equals("uy")
		        || country.getCode().equals("co")) {

			lastTaskName = "mTaskGetCoordinates";

			if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {

				initApplication();

			} else {
				// The coordinates service receives country id, city id and an Address holding the
				// parsed street and door number. The reply arrives in coordinatesCallback.
				Address address = new Address();
				address.setStreet(streetName);
				address.setDoorNumber(streetNumber);
				coordinatesTask = new GetCoordinatesTask(this,
				        JSONClient.DialogType.NORMAL);
				coordinatesTask.setCallback(coordinatesCallback);
				coordinatesTask.execute(country.getId(),
				        city.getId(),
				        address);

			}
		} else if (country.getCode().equals("pe")) {
			lastTaskName = "mTaskGoogleGetLocation";

			if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {

				initApplication();

			} else {

				googleLocationTask = new GoogleFindLocationTask(this,
				        JSONClient.DialogType.NORMAL);
				googleLocationTask.setCallback(googleLocationCallback);
				String cityName = city.getName();
				String countryName = country.getName();

				// For "pe", the fixed value "lima" is passed before the city and country names.
				googleLocationTask.execute(streetNumber,
				        streetName, "lima", cityName, countryName);
			}
		} else if (country.getCode().equals("br")) {
			lastTaskName = "mTaskGoogleGetLocation";

			if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {

				initApplication();

			} else {

				googleLocationTask = new GoogleFindLocationTask(this,
				        JSONClient.DialogType.NORMAL);
				googleLocationTask.setCallback(googleLocationCallback);
				// For "br", number and street come from the manual dialog's fields, and city and
				// state from brazilAddress. This branch therefore needs dialog 86 to have been
				// created already.
				googleLocationTask.execute(numberField.getText()
				        .toString(), streetField.getText()
				        .toString(), brazilAddress.getCity(), country
				        .getName(), null, brazilAddress.getState(),
				        null);
			}
		} else {

			lastTaskName = "mTaskGoogleGetLocation";

			if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {

				initApplication();

			} else {

				googleLocationTask = new GoogleFindLocationTask(this,
				        JSONClient.DialogType.NORMAL);
				googleLocationTask.setCallback(googleLocationCallback);
				String name = city.getName();

				if (country.getCode().equals("pr"))
					name = null;

				String countryName = country.getName();
				googleLocationTask.execute(streetNumber,
				        streetName, name, countryName);

			}
		}
	}

	/**
	 * Blocks a second SelectCityActivity start from repeated taps; onResume clears it.
	 */
	boolean selectingCity = false;
	/**
	 * Set only when a country is chosen without a city (the "br" flows). Picking a city in
	 * onActivityResult clears it.
	 */
	Country country = null;
	/**
	 * Country code when the screen was set up, compared against newly picked cities in
	 * onActivityResult.
	 */
	private String countryCode = "";

	/**
	 * Opens the odd-city map with any candidate streets. Its result (request 103) carries the
	 * chosen coordinates back to onActivityResult.
	 */
	private void openOddCitiesMap(ArrayList<Street> streets, City oddCity) {

		Intent oddMapIntent = new Intent(this, OddCitiesMapActivity.class);
		oddMapIntent.putExtra("extra_session", session);
		oddMapIntent.putExtra("extra_city", oddCity);
		oddMapIntent.putExtra("extra_street", streets);
		startActivityForResult(oddMapIntent, 103);

	}

	/**
	 * Handles a street picked from the several candidates shown in dialog 58.
	 */
	private StreetsDialog.OnStreetSelectedListener streetsListener = new StreetsDialog.OnStreetSelectedListener() {

		@Override
		public void onStreetSelected(Street selectedStreet, int position) {

			String lat = selectedStreet.getLatitude();
			String lon = selectedStreet.getLongitude();

			// A street with neither latitude nor longitude cannot be used, so dialog 60 explains
			// the failure instead.
			if (lat == null && lon == null) {

				dialogMessage = getString(R.string.eC);
				showDialog(60);

			} else {
				// The selected city comes from the Brazilian lookup when there is one, otherwise
				// from auxCity, otherwise from city.
				if (brazilAddress != null) {

					session.setSelectedCity(brazilAddress
					        .getCityForString(brazilAddress.getCity()));
					city = session.getSelectedCity();
					session.setSelectedCountry(brazilAddress
					        .getCityForString(
					                brazilAddress.getCity()).getCountry());
				} else if (auxCity != null) {
					session.setSelectedCity(auxCity);
					session.setSelectedCountry(auxCity.getCountry());
				} else if (city != null) {
					session.setSelectedCity(city);
					session.setSelectedCountry(city.getCountry());
				}

				// For "br", a street without a CEP takes the geocoder's postal code when it has
				// the form 12345-678. Failing that, it takes the typed CEP if the search was not
				// manual and that CEP has the same form. Otherwise the CEP is set to "".
				if (session.returnCountryCode().equals("br")) {

					if (selectedStreet.getCEP() == null
					        || selectedStreet.getCEP().equals("")) {
						Pattern pattern = Pattern
						        .compile("([0-9]{5}-[0-9]{3})");

						if (pattern.matcher(
						        selectedStreet.getGooglePostalCode())
						        .matches()) {
							selectedStreet
							        .setCEP(selectedStreet
							                .getGooglePostalCode());
						} else if (!manualEntry
						        && !cepEditText.getText()
						                .toString().equals("")) {
							if (pattern
							        .matcher(
							                cepEditText
							                        .getText()
							                        .toString())
							        .matches()) {
								selectedStreet
								        .setCEP(cepEditText
								                .getText()
								                .toString());
							} else
								selectedStreet.setCEP("");
						} else {
							selectedStreet.setCEP("");
						}

					}
				}

				// Stores the picked street for the restaurant search and marks the flow as
				// "Multiple" before moving on.
				AppPreferences.setSearchRestosForStreet(
				        getApplicationContext(), true);
				AppPreferences.setAddress(getApplicationContext(),
				        selectedStreet);
				session.setEnteredStreet(selectedStreet);
				AppPreferences.setSearchFlow(getApplicationContext(),
				        "Multiple");
				goToHome();
			}
		}
	};

	/**
	 * Handles a CEP picked among several: the chosen CEP goes into brazilAddress, then the "prefix
	 * street" text is geocoded with the number from the manual dialog. Passing true makes
	 * searchGoogleLocation send this CEP.
	 */
	private CepsDialog.OnCepSelectedListener cepsListener = new CepsDialog.OnCepSelectedListener() {

		@Override
		public void onCepSelected(CepsResult cep, int position) {

			brazilAddress.setCep(cep.getCep());
			searchGoogleLocation(numberField.getText().toString(),
			        cep.getPrefix() + " " + cep.getStreet(),
			        cep.getCity(), true);
		}
	};

	String streetName = "";
	String streetNumber = "";
	/**
	 * Candidates from the last lookup. Dialog 58 shows them, and streetsListener receives the
	 * pick.
	 */
	private ArrayList<Street> streets;
	/**
	 * CEP candidates from brCepCallback that dialog 90 lists.
	 */
	private ArrayList<CepsResult> ceps;

	/**
	 * Runs before every showing of a managed dialog. It re-binds the data that may have changed
	 * since creation: the street and CEP lists, the manual Brazilian form, and the contents of
	 * each picker.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (99 == id) {

			appDownloadDialog = dialog;

			ImageView appBackground = (ImageView) appDownloadDialog
			        .findViewById(R.id.fe);
			ImageView iphoneBackground = (ImageView) appDownloadDialog
			        .findViewById(R.id.fd);
			Button downloadButton = (Button) appDownloadDialog
			        .findViewById(R.id.aY);

			// Images and button text follow the session's country code: "ec", "pe" or any other.
			if (session.returnCountryCode().equals("ec")) {
				appBackground.setImageResource(R.drawable.y);
				iphoneBackground.setImageResource(R.drawable.v);
				downloadButton.setText(getString(R.string.bY));
			} else if (session.returnCountryCode().equals("pe")) {

				appBackground.setImageResource(R.drawable.z);
				iphoneBackground.setImageResource(R.drawable.w);
				downloadButton.setText(getString(R.string.bZ));
			} else {

				appBackground.setImageResource(R.drawable.x);
				iphoneBackground.setImageResource(R.drawable.u);
				downloadButton.setText(getString(R.string.bX));
			}

			if (session.returnCountryCode().equals("ec")) {
				appBackground.setImageResource(R.drawable.y);
				iphoneBackground.setImageResource(R.drawable.v);
				downloadButton.setText(getString(R.string.bY));
			} else if (session.returnCountryCode().equals("pe")) {

				appBackground.setImageResource(R.drawable.z);
				iphoneBackground.setImageResource(R.drawable.w);
				downloadButton.setText(getString(R.string.bZ));
			} else {
				appBackground.setImageResource(R.drawable.x);
				iphoneBackground.setImageResource(R.drawable.u);
				downloadButton.setText(getString(R.string.bX));
			}
			// The button opens an app store page, chosen by the same country code, through an
			// ACTION_VIEW intent.
			downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (session.returnCountryCode().equals("ec")) {
						startActivity(
						        new Intent(
						                Intent.ACTION_VIEW,
						                Uri.parse("http://play.google.com/store/apps/details?id=YOUR_APP_ID_EC")));
					} else if (session.returnCountryCode().equals("pe")) {

						startActivity(
						        new Intent(
						                Intent.ACTION_VIEW,
						                Uri.parse("http://play.google.com/store/apps/details?id=YOUR_APP_ID_PE")));
					} else {
						startActivity(
						        new Intent(
						                Intent.ACTION_VIEW,
						                Uri.parse("http://play.google.com/store/apps/details?id=YOUR_APP_ID_CO")));
					}
				}
			});
		}

		else if (58 == id) {
			// Refreshes the street list, since dialog 58 is built once and reused for later
			// searches.
			streetsDialog = (StreetsDialog) dialog;
			streetsDialog.setStreets(streets);
		}

		else if (90 == id) {
			cepsDialog = (CepsDialog) dialog;
			cepsDialog.setCeps(ceps);
		}

		else if (84 == id) {
			streetTypeDialog = dialog;
			streetTypeDialog.setCanceledOnTouchOutside(true);
			streetTypeDialog.setCancelable(true);
			setupStreetTypeDialog(dialog);
		} else if (86 == id) {
			// The manual form is refilled on every show, so it reflects the current brazilAddress.
			manualAddressDialog = dialog;
			applyLoginResult();

		} else if (87 == id) {
			stateDialog = dialog;
			setupStateDialog(dialog);
		} else if (88 == id) {
			cityDialog = dialog;
			setupCityDialog(dialog);
		} else if (89 == id) {
			prefixDialog = dialog;
			setupPrefixDialog(dialog);
		} else if (62 == id) {
			helpDialog = dialog;
		}
	}

	/**
	 * Builds each managed dialog the first time its id is shown. Ids not handled here go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		if (86 == id) {
			manualAddressDialog = new Dialog(this);
			manualAddressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			manualAddressDialog.setCancelable(true);
			manualAddressDialog.setContentView(R.layout.v);
			applyLoginResult();
			return manualAddressDialog;

		} else if (99 == id) {

			// The download prompt has a transparent window background and cannot be cancelled with
			// back; its two image buttons close it.
			appDownloadDialog = new Dialog(this);
			appDownloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			appDownloadDialog.getWindow().setBackgroundDrawable(
			        new ColorDrawable(0));
			appDownloadDialog.setCancelable(false);
			appDownloadDialog.setContentView(R.layout.x);
			ImageView closeButton = (ImageView) appDownloadDialog
			        .findViewById(R.id.fc);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					appDownloadDialog.dismiss();
				}
			});
			ImageView cancelButton = (ImageView) appDownloadDialog
			        .findViewById(R.id.ud);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					appDownloadDialog.dismiss();

				}
			});
			return appDownloadDialog;

		} else if (87 == id) {

			// Each picker closes on back and on a touch outside. Its content comes from the
			// matching setup method.
			stateDialog = new Dialog(this);
			stateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			stateDialog.setCancelable(true);
			stateDialog.setCanceledOnTouchOutside(true);
			setupStateDialog(stateDialog);
			return stateDialog;
		} else if (88 == id) {

			cityDialog = new Dialog(this);
			cityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			cityDialog.setCancelable(true);
			cityDialog.setCanceledOnTouchOutside(true);

			setupCityDialog(cityDialog);
			return cityDialog;

		} else if (89 == id) {

			prefixDialog = new Dialog(this);
			prefixDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			prefixDialog.setCancelable(true);
			prefixDialog.setCanceledOnTouchOutside(true);

			setupPrefixDialog(prefixDialog);
			return prefixDialog;

		} else if (58 == id) {
			// The street picker reports choices to streetsListener, and the CEP picker below
			// reports to cepsListener.
			streetsDialog = new StreetsDialog(this, robotoMedium,
			        robotoRegular, robotoLight);
			streetsDialog.setOnStreetSelectedListener(streetsListener);
			streetsDialog.setStreets(streets);
			streetsDialog.setCanceledOnTouchOutside(true);

			return streetsDialog;
		} else if (90 == id) {
			cepsDialog = new CepsDialog(this, robotoMedium,
			        robotoRegular, robotoLight);
			cepsDialog.setOnCepSelectedListener(cepsListener);
			cepsDialog.setCeps(ceps);
			cepsDialog.setCanceledOnTouchOutside(true);

			return cepsDialog;
		} else if (84 == id) {
			streetTypeDialog = new Dialog(this);
			streetTypeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			streetTypeDialog.setCanceledOnTouchOutside(true);
			streetTypeDialog.setCancelable(true);
			setupStreetTypeDialog(streetTypeDialog);
			return streetTypeDialog;
		} else if (62 == id) {
			// The help dialog has two buttons: one only closes it, the other logs out and closes
			// it.
			helpDialog = new Dialog(this);
			helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			helpDialog.setContentView(R.layout.u);
			TextView messageText = (TextView) helpDialog
			        .findViewById(R.id.tF);
			messageText.setTypeface(robotoMedium);
			messageText.setText(getString(R.string.cl));
			TextView dialogMessage = (TextView) helpDialog
			        .findViewById(R.id.mS);
			dialogMessage.setTypeface(robotoRegular);
			dialogMessage.setText((getString(R.string.dr)));
			Button cancelButton = (Button) helpDialog.findViewById(R.id.ay);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					helpDialog.dismiss();

				}
			});
			Button forgottenPasswordButton = (Button) helpDialog
			        .findViewById(R.id.ab);
			forgottenPasswordButton.setTypeface(robotoRegular);
			forgottenPasswordButton
			        .setOnClickListener(new View.OnClickListener() {

				        @Override
				        public void onClick(View v) {

					        logout();
					        helpDialog.dismiss();

				        }
			        });
			return helpDialog;
		} else if (62 == id) {
			helpDialog = new Dialog(this);
			helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			helpDialog.setContentView(R.layout.u);
			TextView messageText = (TextView) helpDialog
			        .findViewById(R.id.tF);
			messageText.setTypeface(robotoMedium);
			messageText.setText(getString(R.string.cl));
			TextView dialogMessage = (TextView) helpDialog
			        .findViewById(R.id.mS);
			dialogMessage.setTypeface(robotoRegular);
			dialogMessage.setText((getString(R.string.dr)));
			Button cancelButton = (Button) helpDialog.findViewById(R.id.ay);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					helpDialog.dismiss();

				}
			});
			Button forgottenPasswordButton = (Button) helpDialog
			        .findViewById(R.id.ab);
			forgottenPasswordButton.setTypeface(robotoRegular);
			forgottenPasswordButton
			        .setOnClickListener(new View.OnClickListener() {

				        @Override
				        public void onClick(View v) {

					        logout();
					        helpDialog.dismiss();

				        }
			        });
			return helpDialog;
		}

		else
			return super.onCreateDialog(id);
	}

	/**
	 * Fills and wires the manual Brazilian address dialog (86). It reads brazilAddress's city
	 * list, and its first prefix when none is set, so it needs those lists to be loaded;
	 * showManualAddressDialog and prefixesCallback show the dialog only after loading them.
	 */
	public void applyLoginResult() {

		((TextView) manualAddressDialog.findViewById(R.id.tD)).setTypeface(robotoMedium);

		((TextView) manualAddressDialog.findViewById(R.id.nu))
		        .setTypeface(robotoRegular);

		((TextView) manualAddressDialog.findViewById(R.id.nr))
		        .setTypeface(robotoRegular);
		((TextView) manualAddressDialog.findViewById(R.id.nt))
		        .setTypeface(robotoRegular);

		((TextView) manualAddressDialog.findViewById(R.id.nv))
		        .setTypeface(robotoRegular);

		((TextView) manualAddressDialog.findViewById(R.id.ns))
		        .setTypeface(robotoRegular);

		// City and state come from the list entry whose name equals brazilAddress's city. If none
		// matches, the session's selected city is used, and if that fails too, both stay empty.
		String city = "";
		String state = "";
		for (int i = 0; i < brazilAddress.getCities().size(); i++) {
			if (brazilAddress.getCity() != null
			        && !brazilAddress.getCity().equals("")
			        && brazilAddress.getCities().get(i).getName()
			                .equals(brazilAddress.getCity())) {
				city = brazilAddress.getCities().get(i).getName();
				state = brazilAddress.getCities().get(i).getState();
				break;
			}
		}
		if (city.equals("")) {
			for (int i = 0; i < brazilAddress.getCities().size(); i++) {
				if (session.getSelectedCity() != null
				        && brazilAddress.getCities().get(i).getName()
				                .equals(session.getSelectedCity().getName())) {
					city = brazilAddress.getCities().get(i).getName();
					state = brazilAddress.getCities().get(i).getState();
					break;
				}
			}
		}

		cityRow = (RelativeLayout) manualAddressDialog.findViewById(R.id.jB);
		cityText = (TextView) manualAddressDialog.findViewById(R.id.no);

		TintableImageView cityRowImage = (TintableImageView) manualAddressDialog
		        .findViewById(R.id.da);

		cityText.setTypeface(robotoLight);
		// The placeholder string gG means "not chosen". The OK button refuses to search while the
		// city or state still shows it.
		if (city.equals(""))
			cityText.setText(getResources().getString(R.string.gG));
		else {
			cityText.setText(city);
			cityText.setTextColor(getResources().getColor(R.color.g));
		}

		// The row, its icon and its text all open the city picker (88).
		cityRowImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showDialog(88);

			}
		});

		cityRow.setOnClickListener(new View.OnClickListener() {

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

		stateRow = (RelativeLayout) manualAddressDialog.findViewById(R.id.jD);
		stateText = (TextView) manualAddressDialog.findViewById(R.id.nq);

		TintableImageView stateRowImage = (TintableImageView) manualAddressDialog
		        .findViewById(R.id.dc);

		stateText.setTypeface(robotoLight);
		if (state.equals(""))
			stateText.setText(getResources().getString(R.string.gG));
		else {
			stateText.setText(state);
			stateText.setTextColor(getResources().getColor(R.color.g));
		}

		// If no state was found via the city, a two-character state already held by brazilAddress
		// is shown instead.
		if (stateText.getText().equals(getResources().getString(R.string.gG))
		        && brazilAddress != null
		        && brazilAddress.getState() != null
		        && !brazilAddress.getState().equals("")
		        && brazilAddress.getState().length() == 2) {
			stateText.setText(brazilAddress.getState());
			stateText.setTextColor(getResources().getColor(R.color.g));
		}

		stateRowImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showDialog(87);

			}
		});

		stateRow.setOnClickListener(new View.OnClickListener() {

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

		prefixRow = (RelativeLayout) manualAddressDialog.findViewById(R.id.jC);
		prefixText = (TextView) manualAddressDialog.findViewById(R.id.np);

		TintableImageView prefixRowImage = (TintableImageView) manualAddressDialog
		        .findViewById(R.id.db);

		prefixText.setTypeface(robotoLight);
		prefixText.setTextColor(getResources().getColor(R.color.g));
		// Shows the stored prefix, or else the first prefix in the list.
		if (brazilAddress != null && brazilAddress.getPrefix() != null
		        && !brazilAddress.getPrefix().equals(""))
			prefixText.setText(brazilAddress.getPrefix());
		else {
			prefixText.setText(brazilAddress.getPrefixes().get(0));
		}

		prefixRowImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showDialog(89);

			}
		});

		prefixRow.setOnClickListener(new View.OnClickListener() {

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

		// searchByTypedAddress, cepsListener, brCepCallback and googleLocationCallback read these
		// two fields later, after the dialog is closed.
		streetField = (EditText) manualAddressDialog.findViewById(R.id.dm);
		streetField.setTypeface(robotoRegular);
		numberField = (EditText) manualAddressDialog.findViewById(R.id.dl);
		numberField.setTypeface(robotoRegular);

		Button manualCancelButton = (Button) manualAddressDialog
		        .findViewById(R.id.aw);
		manualCancelButton.setTypeface(robotoRegular);
		manualCancelButton
		        .setOnClickListener(new View.OnClickListener() {

			        @Override
			        public void onClick(View v) {

				        manualAddressDialog.dismiss();

			        }
		        });

		Button manualOkButton = (Button) manualAddressDialog
		        .findViewById(R.id.Z);
		manualOkButton.setTypeface(robotoRegular);
		manualOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks this search as manual, so googleLocationCallback does not copy the main
				// screen's CEP onto the result.
				searchedFromForm = false;

				// Requires street and number text, and a city and state other than the
				// placeholder.
				if (!streetField.getText().toString().equals("")
				        && !numberField.getText().toString().equals("")
				        && !cityText
				                .getText()
				                .toString()
				                .equals(getResources().getString(
				                        R.string.gG))
				        && !stateText
				                .getText()
				                .toString()
				                .equals(getResources().getString(
				                        R.string.gG))) {

					// Only missing parts are taken from the labels; values already set by the
					// pickers are kept.
					if (brazilAddress.getPrefix() == null)
						brazilAddress
						        .setPrefix(prefixText.getText()
						                .toString());
					if (brazilAddress.getCity() == null)
						brazilAddress.setCity(cityText.getText()
						        .toString());
					if (brazilAddress.getState() == null)
						brazilAddress.setState(stateText.getText()
						        .toString(), false);
					brazilAddress.setStreet(streetField.getText()
					        .toString());
					brazilAddress.setNumber(numberField.getText()
					        .toString());
					// Allows brCepCallback one retry without the house number if the first CEP
					// query returns nothing.
					firstCepLookup = true;
					searchBrazilCep();
					manualAddressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Builds the state picker from brazilAddress's states. Choosing a state also updates the city
	 * label and brazilAddress.
	 */
	private void setupStateDialog(Dialog dialog) {
		stateDialog = dialog;
		stateDialog.setContentView(R.layout.f);
		final ListView list = (ListView) stateDialog.findViewById(R.id.iv);
		TextView noResultsText = (TextView) stateDialog
		        .findViewById(R.id.tK);
		noResultsText.setTypeface(robotoMedium);

		stateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				stateScroll = list.getFirstVisiblePosition();

			}
		});

		noResultsText.setText(getString(R.string.aj));
		ArrayList<SelectableItem> states = new ArrayList<SelectableItem>();
		for (int i = 0; i < brazilAddress.getStates().size(); i++) {
			// While no state is set, each known state is listed and the one matching the current
			// label is marked as selected.
			if (brazilAddress.getState() == null) {
				states.add(new SelectableItem(brazilAddress.getStates().get(i)
				        .equals(stateText.getText().toString()),
				        brazilAddress.getStates().get(i)));
			} else {
				// Once a state is set, only that state is marked as selected.
				if (brazilAddress.getStates().get(i)
				        .equals(brazilAddress.getState()))
					states.add(new SelectableItem(true, brazilAddress
					        .getStates().get(i)));
				else
					states.add(new SelectableItem(false, brazilAddress
					        .getStates().get(i)));
			}

		}
		stateAdapter = new FilterableItemAdapter(this, states,
		        this, robotoLight, robotoRegular);
		list.setAdapter(stateAdapter);
		list.setSelectionFromTop(stateScroll, 0);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {

				// Keeps exactly one row marked: every item is cleared, then the tapped one is set.
				FilterableItemAdapter adapter = (FilterableItemAdapter) parent
				        .getAdapter();
				SelectableItem item = adapter.getItemAt(position);
				for (int i = 0; i < adapter.getCount(); i++)
					adapter.getItemAt(i).setEnabled(false);
				item.setEnabled(true);
				stateIndex = position;
				adapter.notifyDataSetChanged();

				if (stateIndex != -2) {

					// Choosing a state also picks the first city of that state in the cities list,
					// keeping city and state consistent. A state with no listed city leaves the
					// previous city untouched.
					brazilAddress.setState(item.getLabel(), false);
					stateText.setText(item.getLabel());
					stateText.setTextColor(getResources().getColor(
					        R.color.g));
					for (int i = 0; i < brazilAddress.getCities()
					        .size(); i++) {
						if (brazilAddress.getCities().get(i)
						        .getState()
						        .equals(stateText.getText().toString())) {
							cityText.setText(brazilAddress
							        .getCities().get(i)
							        .getName());
							cityText.setTextColor(getResources()
							        .getColor(R.color.g));
							brazilAddress.setCity(brazilAddress
							        .getCities().get(i)
							        .getName());
							break;
						}
					}
				}

				// Recomputes canSearch for the current country's form.
				updateSearchEnabled();

				stateDialog.dismiss();
			}
		});

		Button doneButton = (Button) stateDialog.findViewById(R.id.aE);
		doneButton.setTypeface(robotoRegular);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Done closes the picker without changing the current choice.
				stateIndex = -1;
				stateDialog.dismiss();
			}
		});
	}

	/**
	 * Lists only the cities whose state equals the state label, with the current city marked.
	 */
	private void setupCityDialog(Dialog dialog) {
		cityDialog = dialog;
		cityDialog.setContentView(R.layout.f);
		final ListView list = (ListView) cityDialog.findViewById(R.id.iv);
		TextView noResultsText = (TextView) cityDialog
		        .findViewById(R.id.tK);
		noResultsText.setTypeface(robotoMedium);

		cityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				cityScroll = list.getFirstVisiblePosition();

			}
		});

		noResultsText.setText(getString(R.string.ai));
		ArrayList<SelectableItem> cities = new ArrayList<SelectableItem>();
		for (int i = 0; i < brazilAddress.getCities().size(); i++) {
			if (brazilAddress.getCities().get(i).getState()
			        .equals(stateText.getText().toString())) {

				// While no city is stored, each matching row adds the current city label as a
				// selected entry and stores that label as the city. Later rows then compare by
				// name.
				if (brazilAddress.getCity() == null) {
					cities.add(new SelectableItem(true, cityText
					        .getText().toString()));
					brazilAddress.setCity(cityText.getText()
					        .toString());
				} else {
					if (brazilAddress.getCities().get(i).getName()
					        .equals(brazilAddress.getCity()))
						cities.add(new SelectableItem(true,
						        brazilAddress.getCities().get(i)
						                .getName()));
					else
						cities.add(new SelectableItem(false,
						        brazilAddress.getCities().get(i)
						                .getName()));
				}

			}
		}
		cityAdapter = new FilterableItemAdapter(this, cities, this,
		        robotoLight, robotoRegular);
		list.setAdapter(cityAdapter);
		list.setSelectionFromTop(cityScroll, 0);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {

				FilterableItemAdapter adapter = (FilterableItemAdapter) parent
				        .getAdapter();
				SelectableItem item = adapter.getItemAt(position);
				for (int i = 0; i < adapter.getCount(); i++)
					adapter.getItemAt(i).setEnabled(false);
				item.setEnabled(true);
				cityIndex = position;
				adapter.notifyDataSetChanged();

				if (cityIndex != -2) {

					brazilAddress.setCity(item.getLabel());
					cityText.setText(item.getLabel());
					cityText.setTextColor(getResources().getColor(
					        R.color.g));
				}

				updateSearchEnabled();

				cityDialog.dismiss();
			}
		});

		Button doneButton = (Button) cityDialog.findViewById(R.id.aE);
		doneButton.setTypeface(robotoRegular);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stateIndex = -1;
				cityDialog.dismiss();
			}
		});
	}

	private void setupPrefixDialog(Dialog dialog) {
		prefixDialog = dialog;
		prefixDialog.setContentView(R.layout.f);
		TextView noResultsText = (TextView) prefixDialog
		        .findViewById(R.id.tK);
		noResultsText.setTypeface(robotoMedium);
		final ListView list = (ListView) prefixDialog.findViewById(R.id.iv);

		prefixDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				prefixScroll = list.getFirstVisiblePosition();

			}
		});

		noResultsText.setText(getString(R.string.ai));
		ArrayList<SelectableItem> prefixes = new ArrayList<SelectableItem>();
		for (int i = 0; i < brazilAddress.getPrefixes().size(); i++) {
			// While no prefix is stored, the current label is added as selected and stored. Once a
			// prefix exists, each prefix is listed and the stored one is marked.
			if (brazilAddress.getPrefix() == null) {
				prefixes.add(new SelectableItem(true, prefixText
				        .getText().toString()));
				brazilAddress.setPrefix(prefixText.getText()
				        .toString());
			} else {
				if (brazilAddress.getPrefixes().get(i)
				        .equals(brazilAddress.getPrefix())) {
					prefixes.add(new SelectableItem(true,
					        brazilAddress.getPrefixes().get(i)));

				} else {
					prefixes.add(new SelectableItem(false,
					        brazilAddress.getPrefixes().get(i)));

				}
			}
		}
		prefixAdapter = new FilterableItemAdapter(this, prefixes,
		        this, robotoLight, robotoRegular);
		list.setAdapter(prefixAdapter);
		list.setSelectionFromTop(prefixScroll, 0);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {

				FilterableItemAdapter adapter = (FilterableItemAdapter) parent
				        .getAdapter();
				SelectableItem item = adapter.getItemAt(position);
				for (int i = 0; i < adapter.getCount(); i++)
					adapter.getItemAt(i).setEnabled(false);
				item.setEnabled(true);
				prefixIndex = position;
				adapter.notifyDataSetChanged();

				if (prefixIndex != -2) {

					brazilAddress.setPrefix(item.getLabel());
					prefixText.setText(item.getLabel());
					prefixText.setTextColor(getResources().getColor(
					        R.color.g));
				}

				updateSearchEnabled();

				prefixDialog.dismiss();
			}
		});

		Button doneButton = (Button) prefixDialog.findViewById(R.id.aE);
		doneButton.setTypeface(robotoRegular);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stateIndex = -1;
				prefixDialog.dismiss();
			}
		});
	}

	/**
	 * Builds the Colombian street type picker from a string array; no entry starts selected.
	 */
	private void setupStreetTypeDialog(Dialog dialog) {
		streetTypeDialog = dialog;
		streetTypeDialog.setContentView(R.layout.f);
		final ListView list = (ListView) streetTypeDialog
		        .findViewById(R.id.iv);
		TextView noResultsText = (TextView) streetTypeDialog
		        .findViewById(R.id.tK);
		noResultsText.setTypeface(robotoMedium);

		streetTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				streetTypeScroll = list.getFirstVisiblePosition();

			}
		});

		noResultsText.setText(getString(R.string.ez));
		List<String> types = Arrays.asList(getApplicationContext()
		        .getResources().getStringArray(R.array.f));

		ArrayList<SelectableItem> streetItems = new ArrayList<SelectableItem>();
		for (int i = 0; i < types.size(); i++)
			streetItems.add(new SelectableItem(false, types.get(i)));

		streetTypeAdapter = new FilterableItemAdapter(this, streetItems,
		        this, robotoLight, robotoRegular);
		list.setAdapter(streetTypeAdapter);
		list.setSelectionFromTop(streetTypeScroll, 0);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {

				FilterableItemAdapter adapter = (FilterableItemAdapter) parent
				        .getAdapter();
				SelectableItem item = adapter.getItemAt(position);
				for (int i = 0; i < adapter.getCount(); i++)
					adapter.getItemAt(i).setEnabled(false);
				item.setEnabled(true);
				streetTypeIndex = position;
				adapter.notifyDataSetChanged();
				if (streetTypeIndex != -2)
					streetTypeText.setText(item.getLabel());
				// After a type is picked, focus moves to the street name field, the next part to
				// fill in.
				streetNameField.requestFocus();

				updateSearchEnabled();

				streetTypeDialog.dismiss();
			}
		});

		Button doneButton = (Button) streetTypeDialog.findViewById(R.id.aE);
		doneButton.setTypeface(robotoRegular);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				streetTypeIndex = -1;
				streetTypeDialog.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the progress dialog, then cancels every task that was started along with its own
		// dialog, so no callback runs against this destroyed activity.
		dismissProgressDialog();
		if (googleLocationTask != null) {
			this.googleLocationTask.cancelDialog();
			this.googleLocationTask.cancel(true);
		}

		if (coordinatesTask != null) {
			this.coordinatesTask.cancelDialog();
			this.coordinatesTask.cancel(true);
		}

		if (savedAddressTask != null) {
			this.savedAddressTask.cancelDialog();
			this.savedAddressTask.cancel(true);
		}

		if (brAddressTask != null) {
			this.brAddressTask.cancelDialog();
			this.brAddressTask.cancel(true);
		}

		if (brCepTask != null) {
			this.brCepTask.cancelDialog();
			this.brCepTask.cancel(true);
		}

		if (brPrefixesTask != null) {
			this.brPrefixesTask.cancelDialog();
			this.brPrefixesTask.cancel(true);
		}

		if (citiesTask != null) {
			this.citiesTask.cancelDialog();
			this.citiesTask.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean selection = false;
		switch (item.getItemId()) {
			case android.R.id.home:

				// The home button hides the keyboard, redraws the menu rows and lets the toggle
				// open or close the drawer.
				hideKeyboard();
				refreshMenuList();
				drawerToggle.onOptionsItemSelected(item);
				selection = true;
				break;

			default:
				selection = super.onOptionsItemSelected(item);
				break;
		}
		return selection;
	}

	/**
	 * Opens the saved-addresses screen. Its OK result (request 11) selects the home address's city
	 * and goes home.
	 */
	public void startTracking() {

		Intent trackingIntent = new Intent(this, UserAddressesActivity.class);
		trackingIntent.putExtra("extra_session", session);
		trackingIntent.putExtra("go_to_my_addresses", true);
		startActivityForResult(trackingIntent, 11);

	}

	/**
	 * When auxCity is set, its country decides; otherwise the session's country code decides.
	 */
	private boolean isColombiaSelected() {
		boolean isColombiaSelected = false;
		if (auxCity != null && auxCity.getCountry().getCode().equals("co")) {
			isColombiaSelected = true;
		} else if (auxCity != null && !auxCity.getCountry().getCode().equals("co")) {
			isColombiaSelected = false;
		} else if (!session.returnCountryCode().equals("co")) {
			isColombiaSelected = false;
		} else if (!session.returnCountryCode().equals("co")) {
			isColombiaSelected = false;
		} else {
			isColombiaSelected = true;
		}
		return isColombiaSelected;
	}

	/**
	 * A country field of "br" decides first. Otherwise an auxCity or city from another country
	 * rules Brazil out, and the session's country code decides last.
	 */
	private boolean isBrazilSelected() {
		boolean isBrazilSelected = false;
		if (country != null && country.getCode().equals("br")) {
			isBrazilSelected = true;
		} else if (auxCity != null && !auxCity.getCountry().getCode().equals("br")) {
			isBrazilSelected = false;
		} else if (city != null && !city.getCountry().getCode().equals("br")) {
			isBrazilSelected = false;
		} else if (!session.returnCountryCode().equals("br")) {
			isBrazilSelected = false;
		} else if (!session.returnCountryCode().equals("br")) {
			isBrazilSelected = false;
		} else {
			isBrazilSelected = true;
		}
		return isBrazilSelected;
	}

	/**
	 * Validates the form for the current country and starts the lookup. While canSearch is false
	 * it only shows a message.
	 */
	public void onSearchByAddressClick(View v) {

		if (canSearch) {

			// A search from the main button is never manual, and any previously chosen home
			// address is dropped.
			manualEntry = false;
			searchedFromForm = true;
			session.setHomeAddress(null);

			// The entry is stored per country before validation, so even a rejected entry is
			// restored next time. For "co" it is stored as "Calle 80 12-34", and for "br" as
			// "12345-678 200".
			String hint = addressField.getText().toString();

			boolean isColombiaSelected = isColombiaSelected();
			boolean isBrazilSelected = isBrazilSelected();

			if (isColombiaSelected) {
				hint = streetTypeText.getText() + " " + streetNameField.getText() + " " + houseNumberField.getText() + "-" + houseSuffixField.getText();
			} else if (isBrazilSelected) {
				hint = cepEditText.getText() + " " + cepSuffixEditText.getText();
			}

			// The entry is stored under "br", else under auxCity's country code, else under city's
			// country code.
			if (isBrazilSelected)
				AppPreferences.setEnteredAddressByCountry(this, hint,
				        "br");
			else {
				if (auxCity != null) {
					AppPreferences.setEnteredAddressByCountry(this,
							hint,
					        auxCity.getCountry().getCode());

				} else {
					AppPreferences.setEnteredAddressByCountry(this,
					        hint, city.getCountry().getCode());

				}
			}

			if (isColombiaSelected) {

				// All four Colombian parts must be filled, and the street type must not still be
				// the placeholder.
				if (AccentStripper.isEmptyText(houseSuffixField)
				                || AccentStripper.isEmptyText(streetNameField)
				                || AccentStripper.isEmptyText(
				                        houseNumberField)
				                || streetTypeText.getText()
				                        .toString()
				                        .equals(getString(R.string.gG))) {
					// Show dialog because address is not complete
					dialogMessage = getString(R.string.gu) + hintSuffix;
					showDialog(60);
					return;
				} else {
					searchByTypedAddress();
				}

			} else if (isBrazilSelected) {
				// The CEP must have exactly the form 12345-678 and the second field must be
				// non-empty. On success the Brazilian lookup chain starts.
				Pattern pattern = Pattern
				        .compile("([0-9]{5}-[0-9]{3})");
				Matcher matcher = pattern
				        .matcher(cepEditText.getText().toString());
				if (AccentStripper.isEmptyText(cepEditText)
				                || AccentStripper
				                        .isEmptyText(cepSuffixEditText)
				                || !matcher.matches()) {

					dialogMessage = getString(R.string.gs);
					showDialog(60);
					return;
				} else {
					searchBrazilAddress();
				}

			} else {

				// Other countries only need non-empty text here; searchByTypedAddress checks the
				// format.
				if (AccentStripper.isEmptyText(addressField)) {
					// Show dialog because address is not complete
					dialogMessage = getString(R.string.gu) + hintSuffix;
					showDialog(60);
					return;
				} else {

					searchByTypedAddress();
				}
			}

		} else {
			dialogMessage = getString(R.string.gy);
			showDialog(60);
		}
	}

	/**
	 * Stores the current entry for its country, then opens SelectCityActivity with the current
	 * city. The result arrives as request 14.
	 */
	public void onSelectCityAndCountryClick(View v) {

		if (!selectingCity) {
			selectingCity = true;
			String hint = addressField.getText().toString();

			if (isColombiaSelected()) {
				hint = streetTypeText.getText() + " " + streetNameField.getText() + " " + houseNumberField.getText() + "-" + houseSuffixField.getText();
			}

			if (auxCity != null)
				AppPreferences.setEnteredAddressByCountry(this, hint,
				        auxCity.getCountry().getCode());
			else
				AppPreferences.setEnteredAddressByCountry(this, hint,
				        city.getCountry().getCode());

			Intent selectCityIntent = new Intent(this,
			        SelectCityActivity.class);
			selectCityIntent.putExtra("extra_session", session);

			if (auxCity != null)
				selectCityIntent.putExtra("extra_city", auxCity);
			else
				selectCityIntent.putExtra("extra_city", city);
			startActivityForResult(selectCityIntent, 14);
		}
	}

	/**
	 * Records the final city and country, stores the coordinates when there are any, then opens
	 * HomeActivity and finishes this screen. City and country come from auxCity, then city, then
	 * the Brazilian lookup when only a country is set.
	 */
	private void goToHome() {
		if (auxCity != null) {
			AppPreferences.setCityCode(this, auxCity.getCountry().getCode());
			AppPreferences.setCity(this, auxCity);
			session.setSelectedCity(auxCity);
			session.setSelectedCountry(auxCity.getCountry());
		} else if (city != null) {
			AppPreferences.setCityCode(this, city.getCountry().getCode());
			AppPreferences.setCity(this, city);
			session.setSelectedCity(city);
			session.setSelectedCountry(city.getCountry());
		} else if (country != null) {
			AppPreferences.setCityCode(this, country.getCode());
			if (brazilAddress != null) {
				AppPreferences.setCity(this,
				        brazilAddress.getCityForString(brazilAddress.getCity()));
				session.setSelectedCity(brazilAddress.getCityForString(brazilAddress.getCity()));
				session.setSelectedCountry(brazilAddress.getCityForString(
				        brazilAddress.getCity()).getCountry());
			}
		}
		// Coordinates exist only after the odd-city map returns (request 103). They are wrapped in
		// a Street tagged "OddCity" and stored with the "Direct" flow.
		if (coordinates != null) {
			Street coordinatesStreet = new Street();
			coordinatesStreet.setTag("OddCity");
			coordinatesStreet.setLatitude(String.valueOf(coordinates.latitude));
			coordinatesStreet
			        .setLongitude(String.valueOf(coordinates.longitude));
			if (auxCity != null) {
				session.setSelectedCity(auxCity);
				session.setSelectedCountry(auxCity.getCountry());
			} else if (city != null) {
				session.setSelectedCity(city);
				session.setSelectedCountry(city.getCountry());
			}

			// The address text is used as the street name for every country except "br".
			if (!session.returnCountryCode().equals("br"))
				coordinatesStreet.setName(addressField.getText().toString());
			AppPreferences
			        .setSearchRestosForStreet(getApplicationContext(), true);
			AppPreferences.setAddress(getApplicationContext(), coordinatesStreet);
			AppPreferences.setSearchFlow(getApplicationContext(), "Direct");
			session.setEnteredStreet(coordinatesStreet);
			AppPreferences.setCoordinates(SearchByAddressActivityAux.this, session
			        .getEnteredStreet().getLatitude(), session
			        .getEnteredStreet().getLongitude());

			GtmEventTracker.getInstance().trackAddressSubmitted(
			        SearchByAddressActivityAux.this, session.getEnteredStreet()
			                .getLatitude(), session.getEnteredStreet()
					        .getLongitude(), session,
			        AppPreferences.getAreaName(SearchByAddressActivityAux.this));
		} else if (session.getEnteredStreet() != null
		        && session.getEnteredStreet().getLatitude() != null
		        && !session.getEnteredStreet().getLatitude().equals("0")
		        && !session.getEnteredStreet().getLatitude().equals("0.0")
		        && session.getEnteredStreet().getLongitude() != null
		        && !session.getEnteredStreet().getLongitude().equals("0")
		        && !session.getEnteredStreet().getLongitude()
		                .equals("0.0")) {
			// Stores and reports the coordinates only when both are non-null and neither is "0" or
			// "0.0".
			AppPreferences.setCoordinates(SearchByAddressActivityAux.this, session
			        .getEnteredStreet().getLatitude(), session
			        .getEnteredStreet().getLongitude());

			GtmEventTracker.getInstance().trackAddressSubmitted(
			        SearchByAddressActivityAux.this, session.getEnteredStreet()
			                .getLatitude(), session.getEnteredStreet()
					        .getLongitude(), session,
			        AppPreferences.getAreaName(SearchByAddressActivityAux.this));
		}
		Intent intent = new Intent(this, HomeActivity.class);

		// auxCity is applied again, except when returning from saved addresses (request 11), where
		// selectCityFromHomeAddress has already chosen the city.
		if (!returnedFromAddresses && auxCity != null) {
			session.setSelectedCity(auxCity);
			session.setSelectedCountry(auxCity.getCountry());
		}

		intent.putExtra("extra_session", session);
		startActivity(intent);
		// Finishing removes this screen, so back from HomeActivity does not return to it.
		finish();
	}

	/**
	 * Chooses, as the session city, the city of the current country whose name equals the home
	 * address's city name, and resets the session's areas. If nothing matches, the session is left
	 * as it is.
	 */
	private void selectCityFromHomeAddress() {

		String cityName = session.getHomeAddress().getCityName();

		City city;
		if (auxCity != null) {
			city = auxCity;
		} else {
			city = this.city;
		}
		for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
			if (session.getAvailableCuntries().get(i).getCode()
			        .equals(city.getCountry().getCode())) {
				for (int j = 0; j < city.getCountry().getCities()
				        .size(); j++) {
					if (city.getCountry().getCities().get(j)
					        .getName().equals(cityName)) {
						session.setSelectedCity(city
						        .getCountry().getCities()
						        .get(j));
						session.setSelectedCountry(city
						        .getCountry());
						session.setAreas(null);
					}
				}
			}
		}

	}

	/**
	 * Set when request 11 returns, so goToHome keeps the city chosen from the home address.
	 */
	boolean returnedFromAddresses = false;
	int screenHeight = 0;
	int actionBarHeight = 0;
	/**
	 * Set at the end of onCreate and cleared on the first onResume.
	 */
	boolean layoutReady = false;

	/**
	 * Fetches the user's saved addresses for the current country. The id comes from country, then
	 * auxCity, then city.
	 */
	private void loadSavedAddresses() {

		lastTaskName = "mTaskGetMyLocations";

		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {

			initApplication();
		} else {

			savedAddressTask = new GetSavedAddressTask(this, JSONClient.DialogType.NORMAL);
			savedAddressTask.setCallback(savedAddressCallback);
			if (country != null)
				savedAddressTask.execute(country.getId());
			else if (auxCity != null)
				savedAddressTask.execute(auxCity
				        .getCountry().getId());
			else
				savedAddressTask.execute(city.getCountry().getId());
		}
	}

	/**
	 * Recomputed on every edit and picker choice. onSearchByAddressClick refuses to search while
	 * it is false.
	 */
	private boolean canSearch = false;

	/**
	 * Picks the fill check for the active form: "co" uses all four street parts, "br" (from the
	 * city or the country field) uses both CEP fields, and any other country uses the free-text
	 * field.
	 */
	private void updateSearchEnabled() {

		if (auxCity != null) {
			if (auxCity.getCountry().getCode().equals("co"))
				checkColombiaFieldsFilled();
			else if (auxCity.getCountry().getCode().equals("br") || (country != null && country.getCode().equals("br")))
				checkBrazilFieldsFilled();
			else
				checkSimpleFieldFilled();
		} else if (city != null) {
			if (city.getCountry().getCode().equals("co"))
				checkColombiaFieldsFilled();
			else if (city.getCountry().getCode().equals("br") || (country != null && country.getCode().equals("br")))
				checkBrazilFieldsFilled();
			else
				checkSimpleFieldFilled();
		} else if (country != null && country.getCode().equals("br")) {
			checkBrazilFieldsFilled();
		} else
			checkSimpleFieldFilled();
	}

	private void checkColombiaFieldsFilled() {

		if (AccentStripper.isEmptyText(houseSuffixField)
		                || AccentStripper.isEmptyText(streetNameField)
		                || AccentStripper.isEmptyText(houseNumberField)
		                || streetTypeText
		                        .getText()
		                        .toString()
		                        .equals(getString(R.string.gG))) {
			canSearch = false;
		} else {
			canSearch = true;
		}
	}

	/**
	 * Only requires both CEP fields to be non-empty; the CEP format is checked when searching.
	 */
	private void checkBrazilFieldsFilled() {

		if (cepEditText.getText().toString().equals("")
		        || cepSuffixEditText.getText().toString().equals("")) {
			canSearch = false;
		} else {
			canSearch = true;
		}
	}

	private void checkSimpleFieldFilled() {

		if (addressField.getText().toString().equals(""))
			canSearch = false;
		else
			canSearch = true;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
	        int after) {

	}

	/**
	 * Only onTextChanged reacts, so canSearch follows every keystroke in the watched fields.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		updateSearchEnabled();
	}

	/**
	 * With the drawer open, locking it closed (1) shuts it. Otherwise the task moves to the
	 * background instead of finishing this screen.
	 */
	@Override
	public void onBackPressed() {
		addressField.clearFocus();
		drawerLayout.setDrawerLockMode(0);
		if (drawerOpen)
			drawerLayout.setDrawerLockMode(1);
		else
			moveTaskToBack(true);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled city selection (request 14) is ignored. Every other result is handled inside
		// a try block.
		if ((RESULT_CANCELED != resultCode || 14 != requestCode)) {

			try {
				if (RESULT_OK == resultCode && 14 == requestCode) {

					session = (Session) data
					        .getSerializableExtra("extra_session");
					// "isBrazil" switches to country-only mode: city and auxCity are cleared,
					// saved locations and fields are wiped, and a new City holding only the
					// country becomes the selected city.
					if (data.getBooleanExtra("isBrazil", false)) {

						country = (Country) data
						        .getSerializableExtra("extra_country");

						city = null;
						auxCity = null;
						logoImage.setImageResource(0);
						logoImage.setImageResource(R.drawable.q);
						session.getMyLocations().clear();
						addressField.setText("");
						streetNameField.setText("");
						houseNumberField.setText("");
						houseSuffixField.setText("");
						canSearch = false;
						configureCountryLayout(country);
						setupCountryFields(country);
						City thisCity = new City();
						thisCity.setCountry(country);
						session.setSelectedCity(thisCity);
						session.setSelectedCountry(country);
					} else {
						logoImage.setImageResource(0);
						logoImage.setImageResource(R.drawable.q);

						// A picked city becomes auxCity and clears country. For "mx", "ve", "pa"
						// and "ec" the screen stores the city and goes home at once.
						City city = (City) data
						        .getSerializableExtra("extra_city");
						country = null;
						auxCity = city;
						cityNameText.setText(city.getName());

						if (!city.getCountry().getCode().equals("mx")
						        && !city.getCountry().getCode()
						                .equals("ve")
						        && !city.getCountry().getCode()
						                .equals("pa")
						        && !city.getCountry().getCode()
						                .equals("ec")) {

							// For "co", saved locations are cleared and the Colombian form is
							// rebuilt and refilled, with focus on the street name.
							if (city.getCountry().getCode()
							        .equals("co")) {
								session.getMyLocations()
								        .clear();
								addressField.setText("");
								canSearch = false;

								configureCountryLayout(city
								        .getCountry());
								setupCityFields(city);
								streetNameField
								        .setSelection(streetNameField
								                .getText()
								                .length());
								streetNameField
								        .requestFocus();
							} else {

								configureCountryLayout(city
								        .getCountry());

								canSearch = false;

								streetNameField.setText("");
								houseNumberField.setText("");
								houseSuffixField.setText("");

								// For "uy", any city other than "Montevideo" goes straight home. A
								// city in the same country as before refills the form. A new
								// country reloads the saved addresses when logged in, and
								// otherwise just refills the form.
								if (city.getCountry().getCode()
								        .equals("uy")
								        && !city.getName()
								                .equals("Montevideo")) {

									session.setSelectedCity(city);
									session.setSelectedCountry(city.getCountry());

									clearLocationAndGoHome();
								} else if (countryCode.equals(city
								        .getCountry()
								        .getCode())) {
									setupCityFields(city);
									setupSavedAddressesDropdown();
								} else {
									session.getMyLocations().clear();

									if (session.getUserHash() != null) {
										loadSavedAddresses();
									} else {
										setupCityFields(city);
										setupSavedAddressesDropdown();
									}
								}
							}
							session.setSelectedCity(auxCity);
							session.setSelectedCountry(auxCity
							        .getCountry());

						} else {

							session.setSelectedCity(city);
							session.setSelectedCountry(city
							        .getCountry());

							clearLocationAndGoHome();
						}
					}
					refreshAfterLocationChange();
				} else if (RESULT_CANCELED == resultCode
				        && 13 == requestCode) {

				} else if (RESULT_OK == resultCode
				        && 13 == requestCode) {
					// Request 13 is handled exactly like request 14.
					session = (Session) data
					        .getSerializableExtra("extra_session");
					if (data.getBooleanExtra("isBrazil", false)) {

						logoImage.setImageResource(0);
						logoImage.setImageResource(R.drawable.q);
						city = null;
						auxCity = null;
						country = (Country) data
						        .getSerializableExtra("extra_country");

						session.getMyLocations().clear();
						addressField.setText("");
						streetNameField.setText("");
						houseNumberField.setText("");
						houseSuffixField.setText("");
						canSearch = false;
						configureCountryLayout(country);
						setupCountryFields(country);
						City thisCity = new City();
						thisCity.setCountry(country);
						session.setSelectedCity(thisCity);
						session.setSelectedCountry(country);
					} else {
						logoImage.setImageResource(0);
						logoImage.setImageResource(R.drawable.q);
						City city = (City) data
						        .getSerializableExtra("extra_city");
						// This path clears country, as request 14 does, so the city choice
						// takes over in every fallback chain.
						country = null;
						auxCity = city;
						cityNameText.setText(city.getName());
						if (!city.getCountry().getCode()
						        .equals("mx")
						        && !city.getCountry().getCode()
						                .equals("ve")
						        && !city.getCountry().getCode()
						                .equals("pa")
						        && !city.getCountry().getCode()
						                .equals("ec")) {

							if (city.getCountry().getCode()
							        .equals("co")) {
								session.getMyLocations()
								        .clear();
								addressField.setText("");
								canSearch = false;

								configureCountryLayout(city
								        .getCountry());
								setupCityFields(city);
								streetNameField
								        .setSelection(streetNameField
								                .getText()
								                .length());
								streetNameField
								        .requestFocus();
							} else {

								configureCountryLayout(city
								        .getCountry());

								canSearch = false;

								streetNameField.setText("");
								houseNumberField.setText("");
								houseSuffixField.setText("");

								if (city.getCountry().getCode()
								        .equals("uy")
								        && !city.getName()
								                .equals("Montevideo")) {

									session.setSelectedCity(city);
									session.setSelectedCountry(city.getCountry());

									clearLocationAndGoHome();
								} else if (countryCode.equals(city
								        .getCountry()
								        .getCode())) {
									setupCityFields(city);
									setupSavedAddressesDropdown();
								} else {
									session.getMyLocations().clear();

									if (session.getUserHash() != null) {
										loadSavedAddresses();
									} else {
										setupCityFields(city);
										setupSavedAddressesDropdown();
									}
								}
							}
							session.setSelectedCity(auxCity);
							session.setSelectedCountry(auxCity
							        .getCountry());

						} else {

							session.setSelectedCity(city);
							session.setSelectedCountry(city
							        .getCountry());
							clearLocationAndGoHome();
						}
					}
					refreshAfterLocationChange();
				} else if (RESULT_OK == resultCode
				        && 10 == requestCode) {

					// After login (request 10), the menu and labels are rebuilt for the returned
					// session and the form is refilled.
					session = (Session) data
					        .getSerializableExtra("extra_session");
					refreshAfterLocationChange();
					refreshMenuAdapter();
					if (auxCity != null)
						setupCityFields(auxCity);
					else
						setupCityFields(city);
					setupSavedAddressesDropdown();
				} else if (RESULT_CANCELED == resultCode
				        && 10 == requestCode) {

				} else if (RESULT_OK == resultCode
				        && 11 == requestCode) {
					// From saved addresses (request 11), the home address's city is selected and
					// the screen goes home.
					returnedFromAddresses = true;
					session = (Session) data
					        .getSerializableExtra("extra_session");
					selectCityFromHomeAddress();
					goToHome();

				} else if (RESULT_CANCELED == resultCode
				        && 11 == requestCode) {

					session = (Session) data
					        .getSerializableExtra("extra_session");

				} else if (20 == requestCode
				        && RESULT_CANCELED == resultCode) {

					// The account screen reports a follow-up action: "" with no logged-in user
					// logs out, and "MyOrders", "Favorite" and "MyAddresses" open the matching
					// screen.
					session = (Session) data
					        .getSerializableExtra("extra_session");
					String action = (String) data
					        .getSerializableExtra("my_account_action");
					refreshMenuAdapter();
					refreshAfterLocationChange();
					if (menuAdapter != null) {
						menuAdapter.notifyDataSetChanged();
					}

					if (action.equals("")) {

						if (session.getUserHash() == null) {

							logout();

						}

					} else if (action.equals("MyOrders")) {

						openMyOrders();

					} else if (action.equals("Favorite")) {

						openFavorites();

					} else if (action.equals("MyAddresses")) {

						startTracking();
					}

				} else if (RESULT_OK == resultCode
				        && 103 == requestCode) {
					// The map returns a Pair of latitude and longitude as Doubles. goToHome turns
					// them into an "OddCity" street.
					session = (Session) data
					        .getSerializableExtra("extra_session");
					Pair coordinatesPair = (Pair) data
					        .getSerializableExtra("coordinates");
					coordinates = new LatLng((Double) coordinatesPair.getFirst(), (Double) coordinatesPair.getSecond());

					goToHome();
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
			} catch (Exception e) {

				// Failures such as missing extras are printed, and the screen stays as it was.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops saved locations and the entered street before going home, so HomeActivity starts
	 * without an address.
	 */
	private void clearLocationAndGoHome() {
		session.getMyLocations().clear();
		session.setEnteredStreet(null);
		goToHome();
	}

	/**
	 * Request codes 110, 16 and 17 have no case in onActivityResult and reach the superclass.
	 */
	private void openStamps() {
		Intent stampsIntent = new Intent(this, UserStampsActivity.class);
		stampsIntent.putExtra("extra_session", session);
		startActivityForResult(stampsIntent, 110);
	}

	public void openMyOrders() {

		Intent ordersIntent = new Intent(this, UserOrdersActivity.class);
		ordersIntent.putExtra("extra_session", session);
		startActivityForResult(ordersIntent, 16);
	}

	public void openFavorites() {

		Intent favoritesIntent = new Intent(this, UserFavoritesActivity.class);
		favoritesIntent.putExtra("extra_session", session);
		startActivityForResult(favoritesIntent, 17);
	}

	/**
	 * Refreshes the action bar, hint, labels and both menu lists after the location changes.
	 */
	private void refreshAfterLocationChange() {
		setupCustomActionBar("", false, drawerLayout, false);
		String city;
		logoImage.setImageResource(0);
		logoImage.setImageResource(R.drawable.q);
		// The local city string holds a country code, taken from auxCity, then city, then the
		// country field.
		if (auxCity != null)
			city = auxCity.getCountry().getCode();
		else if (this.city != null)
			city = this.city.getCountry().getCode();
		else
			city = country.getCode();

		int whereResId;
		// An empty code falls back to the code stored in AppPreferences.
		if (city != null && !city.equals(""))
			whereResId = getResources().getIdentifier(
			        city + "_home_enter_location_where_are_you",
			        "string", getPackageName());
		else
			whereResId = getResources().getIdentifier(
			        AppPreferences
			                .getCityCode(getApplicationContext())
			                + "_home_enter_location_where_are_you",
			        "string", getPackageName());

		addressField.setHint(whereResId);
		locationLabel.setText(R.string.gD);
		countryLabel.setText(R.string.gv);
		brazilHintText.setText(getString(R.string.gt));

		loggedOutMenuItems.clear();
		loggedInMenuItems.clear();

		loggedOutMenuItems.add(getString(R.string.cd));
		// The second menu row differs for "mx", "ve" and all other codes.
		if (city != null && city.equals("mx")) {
			loggedOutMenuItems.add(getString(R.string.ch));
		} else if (city != null && city.equals("ve")) {
			loggedOutMenuItems.add(getString(R.string.ck));
		} else {
			loggedOutMenuItems.add(getString(R.string.cf));
		}
		loggedOutMenuItems.add(getString(R.string.cb));
		loggedOutMenuItems.add("Separator");
		loggedOutMenuItems.add(getString(R.string.cp));

		loggedInMenuItems.add(getString(R.string.cd));
		if (city != null && city.equals("mx")) {
			loggedInMenuItems.add(getString(R.string.ch));
		} else if (city != null && city.equals("ve")) {
			loggedInMenuItems.add(getString(R.string.ck));
		} else {
			loggedInMenuItems.add(getString(R.string.cf));
		}
		loggedInMenuItems.add(getString(R.string.cm));
		loggedInMenuItems.add(getString(R.string.cn));
		if (getResources().getBoolean(R.bool.j))
			loggedInMenuItems.add(getString(R.string.ce));
		if (AppPreferences.isStampsOnboarding(this))
			loggedInMenuItems.add(getString(R.string.ht));
		if (getResources().getBoolean(R.bool.A))
			loggedInMenuItems.add(getString(R.string.cb));
		if (!session.getPromoButtonText().equals(""))
			loggedInMenuItems.add(session.getPromoButtonText());
		loggedInMenuItems.add("Separator");
		loggedInMenuItems.add(getString(R.string.cr));
		if (!getResources().getBoolean(R.bool.a))
			loggedInMenuItems.add(getString(R.string.cl));

		if (session.getUserHash() == null) {

			menuAdapter = new MenuListAdapter(this, loggedOutMenuItems,
			        "", "", screenHeight, actionBarHeight, "", this,
			        session.getPromoButtonText(),
			        getString(R.string.ht), session.isStampNew(),
			        AppPreferences.isStampsOnboarding(this),
			        session.getPromoButtonIcon(), robotoRegular);
		} else {

			menuAdapter = new MenuListAdapter(this, loggedInMenuItems,
			        session.getUserName() + " "
			                + session.getUserLastName(),
			        session.getUserAvatar(), screenHeight,
			        actionBarHeight, session.getUserNickname(), this,
			        session.getPromoButtonText(),
			        getString(R.string.ht), session.isStampNew(),
			        AppPreferences.isStampsOnboarding(this),
			        session.getPromoButtonIcon(), robotoRegular);

		}

		menuList.setAdapter(menuAdapter);
		if (menuAdapter != null) {
			menuAdapter.notifyDataSetChanged();
		}

		refreshMenuList();

	}

	/**
	 * Clears login data in AppPreferences, the session, the Facebook and Twitter logins, the cache
	 * and favorites. It then switches the menu to the logged-out rows and re-initialises the app.
	 */
	public void logout() {
		GtmEventTracker.getInstance().trackLogout(this, session,
		        appVersionName);
		AppPreferences.setApiToken(getApplicationContext(), (String) null);
		AppPreferences.setUserHash(getApplicationContext(), "");
		AppPreferences.clearEnteredAddresses(getApplicationContext());
		AppPreferences.setUserPhoto(getApplicationContext(), "");
		AppPreferences.setAddress(getApplicationContext(), (Object) null);
		AppPreferences.resetSearchModeAndArea(getApplicationContext());
		AppPreferences.setUserId(getApplicationContext(), Long.valueOf(0L));
		ExperimentManager.initExperiments(getApplicationContext());
		session.setUserHash(null);
		session.setUserMobile(null);
		session.setUserReceiveSMS(false);
		session.setAddress(null);
		session.setHomeAddress(null);
		session.setUserNickname("");

		session.getMyLocations().clear();
		session.setUserReceivesPushReviewReminder(false);
		session.setUserReceivesPushNewsletter(false);
		session.setUserReceivesNewsletter(false);
		session.setUserReceivesReviewReminder(false);
		session.setUserFacebookAutoShare(false);
		session.setUserOrderNotificationSMS(null);
		session.setUserReceivesPushOrderConfirmation(false);
		LoginManager.getInstance().logOut();
		setupSavedAddressesDropdown();

		AppPreferences.setTwitterLoggedIn(getApplicationContext(), false);
		AppPreferences.setTwitterOauthToken(getApplicationContext(), "");
		AppPreferences.setTwitterOauthTokenSecret(getApplicationContext(), "");

		CacheManager.getInstance(getApplicationContext()).clear();

		AppPreferences.setFavorites(getApplicationContext(), (ArrayList) null);

		menuAdapter = new MenuListAdapter(this, loggedOutMenuItems, "",
		        "", screenHeight, actionBarHeight, "", this,
		        session.getPromoButtonText(),
		        getString(R.string.ht), session.isStampNew(),
		        AppPreferences.isStampsOnboarding(this),
		        session.getPromoButtonIcon(), robotoRegular);
		if (menuList != null) {
			menuList.setAdapter(menuAdapter);
		}

		initApplication();

	}

	/**
	 * Starts the manual Brazilian address entry for users without a CEP.
	 */
	public void onDontKnowCEPClick(View v) {
		showManualAddressDialog();

	}

	/**
	 * Switches to manual entry. The dialog opens at once if cities and prefixes are already
	 * loaded; otherwise fetchCities runs, and with manualEntry set, citiesCallback fetches
	 * prefixes and prefixesCallback shows the dialog.
	 */
	private void showManualAddressDialog() {
		manualEntry = true;
		if (brazilAddress != null && brazilAddress.getCities() != null
		        && brazilAddress.getPrefixes() != null) {
			dismissProgressDialog();
			showDialog(86);
		} else {
			if (country == null)
				fetchCities(session.returnCountryId());
			else
				fetchCities(country.getId());
		}
	}

	private ProgressDialog progressDialog;

	/**
	 * The custom layout is set after show(), once the dialog window exists, and the spinner is
	 * tinted with SRC_IN.
	 */
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this, R.style.d);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setContentView(R.layout.h);

		ProgressBar progressBar = (ProgressBar) progressDialog
		        .findViewById(R.id.iZ);
		progressBar
		        .getIndeterminateDrawable()
		        .setColorFilter(
		                getResources().getColor(R.color.F),
		                PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Nulls the field after dismissing, so the next "null or not showing" check creates a new
	 * dialog.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Kept in fields so onDestroy can cancel any task still running.
	 */
	private GetSavedAddressTask savedAddressTask;
	private GoogleFindLocationTask googleLocationTask;
	private GetCoordinatesTask coordinatesTask;
	private BrAddressTask brAddressTask;
	private BrCepTask brCepTask;
	private BrPrefixesTask brPrefixesTask;
	private GetCitiesTask citiesTask;
	/**
	 * True while the manual Brazilian path is active. citiesCallback uses it to fetch prefixes
	 * instead of geocoding, and the CEP fallbacks use it to ignore the main screen's CEP.
	 */
	boolean manualEntry = false;

	/**
	 * Handles the coordinates service reply for "uy" and "co" searches.
	 */
	private ServiceTaskCallback<GetCoordinatesResult> coordinatesCallback = new ServiceTaskCallback<GetCoordinatesResult>() {

		@Override
		public void onSuccess(GetCoordinatesResult result) {
			handleResult(result);
		}

		private void handleResult(GetCoordinatesResult result) {

			// A non-null result with responseCode 0 only logs an event; any other result is
			// treated as data.
			if (result != null && result.responseCode == 0) {
				logEvent("GetCoordinates", "");
			} else {

				ArrayList<Address> addresses = result.getAddresses();

				// Addresses are turned into streets using the current country code.
				if (auxCity != null)
					streets = result.getAsStreet(auxCity
					        .getCountry().getCode());
				else
					streets = result.getAsStreet(city
					        .getCountry().getCode());

				if ((addresses.isEmpty() || streets.isEmpty())
				        || (streets == null || streets.size() == 0)) {

					Country country;
					if (auxCity != null) {
						city = auxCity;
						country = city.getCountry();
					} else if (city != null) {

						country = city.getCountry();
					} else
						country = SearchByAddressActivityAux.this.country;

					// The failed search is reported with the text the user typed: the free-text
					// field for "uy", the four joined parts for "co".
					if (AppPreferences
					        .isAmplitudeEnabled(getApplicationContext())) {
						if (country.getCode().equals("uy")) {
							EventTracker
							        .getInstance()
							        .trackSearchFailed(
							                session,
							                addressField
							                        .getText()
							                        .toString(),
							                getApplicationContext());
						} else if (country.getCode().equals("co")) {

							EventTracker
							        .getInstance()
							        .trackSearchFailed(
							                session,
							                streetTypeText
							                        .getText()
							                        + " "
							                        + streetNameField
							                                .getText()
							                        + " "
							                        + houseNumberField
							                                .getText()
							                        + "-"
							                        + houseSuffixField
							                                .getText(),
							                getApplicationContext());

						}
					}

					dialogMessage = getString(R.string.cZ);
					showDialog(60);

				} else {
					// Several addresses open the street picker; a single one is stored at once
					// with the "Direct" flow.
					if (addresses.size() > 1) {

						showDialog(58);

					} else {

						AppPreferences.setSearchRestosForStreet(
						        getApplicationContext(), true);
						AppPreferences.setAddress(
						        getApplicationContext(),
						        (Object) streets.get(0));
						session.setEnteredStreet(streets.get(0));
						AppPreferences.setSearchFlow(
						        getApplicationContext(),
						        "Direct");
						if (AppPreferences
						        .isUsesAppboy(getApplicationContext())) {

							AppboyTracker.getInstance();
							AppboyTracker.setLastCity(
							        SearchByAddressActivityAux.this,
							        session);

						}
						goToHome();
					}
				}
			}

		}

		// A failed call turns off the street search, clears the entered street and shows dialog
		// 59. Exceptions here are swallowed.
		@Override
		public void onFail() {
			try {
				AppPreferences.setSearchRestosForStreet(
				        getApplicationContext(), false);
				session.setEnteredStreet(null);
				showDialog(59);
			} catch (Exception e) {
			}

		}

		@Override
		public void onRefreshToken() {
			initApplication();

		}
	};
	/**
	 * Handles geocoder replies from searchByTypedAddress, searchGoogleLocation and the Brazilian
	 * chain.
	 */
	private ServiceTaskCallback<GoogleFindLocationResult> googleLocationCallback = new ServiceTaskCallback<GoogleFindLocationResult>() {

		@Override
		public void onSuccess(GoogleFindLocationResult result) {
			handleResult(result);
		}

		private void handleResult(final GoogleFindLocationResult result) {

			// responseCode 0 only closes the progress dialog and logs an event.
			if (result != null && result.responseCode == 0) {
				dismissProgressDialog();
				if (auxCity != null) {
					logEvent("GetGoogleLocation", "");

				} else if (city != null) {
					logEvent("GetGoogleLocation", "");

				}
			} else {

				streets = result.getAsStreet();

				ArrayList<GoogleResult> results = result.getResults();
				ArrayList<String> buildedStreets;

				Country country;
				if (auxCity != null) {
					// Builds a display label for each result using the country code from auxCity,
					// city, the country field or the session, in that order.
					buildedStreets = AddressBuilder
					        .buildAddresses(results, auxCity
					                .getCountry()
					                .getCode());
					country = auxCity.getCountry();
				} else if (city != null) {
					buildedStreets = AddressBuilder
					        .buildAddresses(results, city
					                .getCountry()
					                .getCode());
					country = city.getCountry();
				} else if (SearchByAddressActivityAux.this.country != null) {
					buildedStreets = AddressBuilder
					        .buildAddresses(results, SearchByAddressActivityAux.this.country
					                .getCode());
					country = SearchByAddressActivityAux.this.country;
				} else {
					buildedStreets = AddressBuilder
					        .buildAddresses(results, session
					                .returnCountryCode());
					country = session.getSelectedCountry();
				}

				boolean isOddCity = false;
				// This local auxCity is the odd city the map opens for; the field of the same name
				// is reached through SearchByAddressActivityAux.this.
				City auxCity = null;
				if (SearchByAddressActivityAux.this.auxCity != null
				        && SearchByAddressActivityAux.this.auxCity.isOddCity()) {
					isOddCity = true;
					auxCity = SearchByAddressActivityAux.this.auxCity;
				} else if (city != null && city.isOddCity()) {
					isOddCity = true;
					auxCity = city;
				}

				// Display labels are paired with streets by index, so both lists must have the
				// same order.
				for (int i = 0; i < streets.size(); i++) {
					streets.get(i).setStringToShowIfMultipleStreets(
					        buildedStreets.get(i));
				}

				// No results: an odd city still opens the map with no candidates; every other
				// search reports the failure and shows dialog 60.
				if ((results.isEmpty() || streets.isEmpty())
				        || (streets == null || streets.size() == 0)) {

					dismissProgressDialog();
					if (isOddCity) {
						openOddCitiesMap(new ArrayList<Street>(), auxCity);
					} else {

						if (AppPreferences
						        .isAmplitudeEnabled(getApplicationContext())) {

							if (country.getCode().equals("br")) {

								// For "br", the failed-search text is the manual dialog's number,
								// street, city, country and state, or else the two CEP fields.
								if (manualEntry && session.getSelectedCity() != null) {
									String streetAddress = numberField
									        .getText()
									        .toString()
									        + " "
									        + streetField
									                .getText()
									                .toString()
									        + " "
									        + brazilAddress
									                .getCity()
									        + " "
									        + country
									                .getName()
									        + " "
									        + brazilAddress
									                .getState();

									EventTracker
									        .getInstance()
									        .trackSearchFailed(
									                session,
									                streetAddress,
									                getApplicationContext());

								} else {

									if (session.getSelectedCity() != null)
										EventTracker
										        .getInstance()
										        .trackSearchFailed(
										                session,
										                cepEditText
										                        .getText()
										                        .toString()
										                        + " "
										                        + cepSuffixEditText
										                                .getText()
										                                .toString(),
										                getApplicationContext());
								}
							} else {

								EventTracker
								        .getInstance()
								        .trackSearchFailed(
								                session,
								                addressField
								                        .getText()
								                        .toString(),
								                getApplicationContext());
							}

						}

						dialogMessage = getString(R.string.cZ);
						showDialog(60);
					}
				} else {
					// Several results open the odd-city map or the street picker.
					if (results.size() > 1) {
						dismissProgressDialog();
						if (isOddCity) {

							openOddCitiesMap(streets, auxCity);
						} else
							showDialog(58);

					} else {

						// A single result for an odd city still goes through the map, so the user
						// can confirm the point.
						Street singleStreet = streets.get(0);
						final boolean oddCityFlag = isOddCity;

						if (oddCityFlag) {
							dismissProgressDialog();

							ArrayList<Street> oddStreet = new ArrayList<Street>();
							oddStreet.add(singleStreet);
							openOddCitiesMap(oddStreet, auxCity);
						} else {

							AppPreferences.setSearchRestosForStreet(
							        getApplicationContext(), true);
							AppPreferences.setAddress(
							        getApplicationContext(),
							        singleStreet);

							// The session city comes from the Brazilian lookup, then auxCity, then
							// city.
							if (brazilAddress != null) {

								session.setSelectedCity(brazilAddress
								        .getCityForString(
								                brazilAddress
								                        .getCity()));
								city = session.getSelectedCity();
								session.setSelectedCountry(brazilAddress
								        .getCityForString(
								                brazilAddress
								                        .getCity())
								        .getCountry());
							} else if (SearchByAddressActivityAux.this.auxCity != null) {
								session.setSelectedCity(SearchByAddressActivityAux.this.auxCity);
								session.setSelectedCountry(SearchByAddressActivityAux.this.auxCity
								        .getCountry());
							} else if (city != null) {
								session.setSelectedCity(city);
								session.setSelectedCountry(city
								        .getCountry());
							}

							// A search from the main form copies the typed CEP onto the street;
							// otherwise a CEP found by brazilAddress is used.
							if (searchedFromForm
							        && session.returnCountryCode()
							                .equals("br")
							        && !cepEditText.getText()
							                .equals(""))
								singleStreet.setCEP(cepEditText
								        .getText().toString());
							else if (brazilAddress != null
							        && brazilAddress.getCep() != null) {
								singleStreet.setCEP(brazilAddress
								        .getCep());
							}
							// If the street still has no CEP, the same postal code and typed-CEP
							// fallbacks as in streetsListener apply.
							if (session.returnCountryCode()
							        .equals("br")
							        && (singleStreet.getCEP() == null || singleStreet
							                .getCEP().equals(
							                        ""))) {
								Pattern pattern = Pattern
								        .compile("([0-9]{5}-[0-9]{3})");

								if (pattern
								        .matcher(singleStreet
								                .getGooglePostalCode())
								        .matches()) {
									singleStreet.setCEP(singleStreet
									        .getGooglePostalCode());
								} else if (!manualEntry
								        && !cepEditText
								                .getText()
								                .toString()
								                .equals("")) {
									if (pattern
									        .matcher(
									                cepEditText
									                        .getText()
									                        .toString())
									        .matches()) {
										singleStreet
										        .setCEP(cepEditText
										                .getText()
										                .toString());
									} else
										singleStreet.setCEP("");
								} else {
									singleStreet.setCEP("");
								}

							}

							session.setEnteredStreet(singleStreet);
							AppPreferences.setSearchFlow(
							        getApplicationContext(),
							        "Direct");
							if (AppPreferences
							        .isUsesAppboy(getApplicationContext())) {

								AppboyTracker.getInstance();
								AppboyTracker.setLastCity(
								        SearchByAddressActivityAux.this,
								        session);

							}

							dismissProgressDialog();
							goToHome();
						}
					}
				}
			}

		}

		@Override
		public void onFail() {
			try {
				AppPreferences.setSearchRestosForStreet(
				        getApplicationContext(), false);
				session.setEnteredStreet(null);
				showDialog(59);
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		@Override
		public void onRefreshToken() {
			initApplication();

		}
	};

	/**
	 * Geocodes a Brazilian street while showing this screen's progress dialog, since the task is
	 * created with DialogType.NONE. The reply goes to googleLocationCallback.
	 */
	@SuppressLint("DefaultLocale")
	private void searchGoogleLocation(final String streetNumber,
	        final String streetName, String cityName, boolean searchedFromCep) {
		if (progressDialog == null
		        || (progressDialog != null && !progressDialog.isShowing()))
			showProgressDialog();
		googleLocationTask = new GoogleFindLocationTask(this,
		        JSONClient.DialogType.NONE);
		googleLocationTask.setCallback(googleLocationCallback);
		Map<String, String> params = new HashMap<String, String>();
		if (country == null)
			params.put("CountryName", session.getSelectedCountry().getName());
		else
			params.put("CountryName", country.getName());
		params.put(
		        "Value",
		        cepEditText.getText().toString() + " "
		                + cepSuffixEditText.getText().toString());

		// With searchedFromCep false, the country name comes from the session or the country field
		// and the typed CEP is sent. With true, the country is "Brasil" and brazilAddress's CEP is
		// sent.
		if (!searchedFromCep) {
			if (country == null)
				googleLocationTask.execute(streetNumber, streetName,
				        cityName, session.getSelectedCity()
				                .getCountry().getName(), "",
				        brazilAddress.getState(), cepEditText
				                .getText().toString());
			else {
				googleLocationTask.execute(streetNumber, streetName,
				        cityName, country.getName(), "",
				        brazilAddress.getState(), cepEditText
				                .getText().toString());
			}
		} else
			googleLocationTask.execute(streetNumber, streetName,
			        cityName, "Brasil", "", brazilAddress.getState(),
			        brazilAddress.getCep());
	}

	/**
	 * Allows one CEP query without the house number after an empty first answer; the manual
	 * dialog's OK button resets it to true.
	 */
	boolean firstCepLookup = true;
	/**
	 * Handles the saved-addresses reply and refills the form whatever the outcome.
	 */
	private ServiceTaskCallback<GetSavedAddressResult> savedAddressCallback = new ServiceTaskCallback<GetSavedAddressResult>() {

		@Override
		public void onSuccess(GetSavedAddressResult result) {
			handleResult(result);
		}

		private void handleResult(GetSavedAddressResult result) {

			if (result != null && result.responseCode == 0) {
				logEvent("GetLocations", "");
			} else {

				refreshMenuList();
				if (result.getAddress() != null
				        && !result.getAddress().isEmpty()) {

					// A non-empty list replaces the session's locations, the form is refilled, and
					// the dropdown is rebuilt.
					session.setMyLocations(result.getAddress());

					if (auxCity != null)
						setupCityFields(auxCity);
					else if (city != null)
						setupCityFields(city);
					else
						setupCountryFields(country);
					if (AppPreferences
					        .isUsesAppboy(getApplicationContext())) {

						AppboyTracker.getInstance();
						AppboyTracker.setDeliveryAddresses(
						        SearchByAddressActivityAux.this,
						        result.getAddress());

					}

					if (session.getMyLocations().size() != 0) {
						setupSavedAddressesDropdown();
					}

				} else {
					if (auxCity != null)
						setupCityFields(auxCity);
					else if (city != null)
						setupCityFields(city);
					else
						setupCountryFields(country);
				}
			}

		}

		@Override
		public void onFail() {
			try {
				refreshMenuList();
				showDialog(59);
			} catch (Exception e) {
			}

		}

		@Override
		public void onRefreshToken() {
			initApplication();

		}
	};
	/**
	 * Handles the reply to a CEP lookup.
	 */
	private ServiceTaskCallback<BrAddressResult> brAddressCallback = new ServiceTaskCallback<BrAddressResult>() {

		@Override
		public void onSuccess(BrAddressResult result) {
			handleResult(result);
		}

		private void handleResult(final BrAddressResult result) {

			if (result != null && result.responseCode == 0) {

				dismissProgressDialog();
				logEvent("invokeBrAddress", "");
			} else {
				// "CEP_NOT_FOUND" switches to manual entry, and "CEP_NOT_EXISTS" shows a message.
				// Any other message builds brazilAddress and loads the city list.
				if (result != null
				        && result.msg != null
				        && result.msg
				                .equals("CEP_NOT_FOUND")) {
					showManualAddressDialog();
				} else if (result != null
				        && result.msg != null
				        && result.msg.equals(
				                "CEP_NOT_EXISTS")) {

					dismissProgressDialog();
					dialogMessage = getString(R.string.eu);
					showDialog(60);
				} else {
					brazilAddress = new BrazilCepEntity();
					brazilAddress
					        .setCity(result.getCity());
					brazilAddress.setPrefix(result
					        .getPrefix());
					brazilAddress.setStreet(result
					        .getStreet());
					// The state is stored with true as the second argument when the reply includes
					// a street, and with false otherwise.
					if (brazilAddress.getStreet() != null
					        && !brazilAddress.getStreet()
					                .equals("")) {
						brazilAddress.setState(result
						        .getState(), true);
					} else
						brazilAddress.setState(result
						        .getState(), false);

					if (country == null)
						fetchCities(session
						        .returnCountryId());
					else
						fetchCities(country.getId());
				}
			}

		}

		@Override
		public void onFail() {
			try {
				dismissProgressDialog();
				showDialog(59);
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		@Override
		public void onRefreshToken() {
			initApplication();

		}
	};

	/**
	 * Handles the reply to a CEP search by state, city, prefix, street and number.
	 */
	private ServiceTaskCallback<BrCepResult> brCepCallback = new ServiceTaskCallback<BrCepResult>() {

		@Override
		public void onSuccess(BrCepResult result) {
			handleResult(result);
		}

		private void handleResult(final BrCepResult result) {

			if (result != null && result.responseCode == 0) {

				dismissProgressDialog();
				logEvent("invokeBrCeps", "");
			} else {
				// No CEP on the first try repeats the query with an empty number. No CEP on the
				// second try geocodes the street directly. Several CEPs open picker 90, and a
				// single one is stored and geocoded.
				if (result.getCeps().size() == 0) {

					if (firstCepLookup) {

						firstCepLookup = false;
						brazilAddress.setNumber("");
						searchBrazilCep();

					} else {

						searchGoogleLocation(
						        brazilAddress.getNumber(),
						        brazilAddress.getStreet(),
						        brazilAddress.getCity(),
						        true);
					}
				} else if (result.getCeps().size() > 1) {

					dismissProgressDialog();
					ceps = result.getCeps();
					showDialog(90);

				} else {

					brazilAddress.setCep(result.getCeps()
					        .get(0).getCep());
					brazilAddress.setCity(result.getCeps()
					        .get(0).getCity());
					brazilAddress.setNumber(numberField
					        .getText().toString());

					searchGoogleLocation(
					        brazilAddress.getNumber(),
					        brazilAddress.getStreet(),
					        brazilAddress.getCity(), true);

				}
			}

		}

		@Override
		public void onFail() {
			try {
				dismissProgressDialog();

				showDialog(59);
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		@Override
		public void onRefreshToken() {
			initApplication();

		}
	};

	/**
	 * Sends only the first CEP field to BrAddressTask and clears manualEntry. The progress dialog
	 * opens before the expiry check.
	 */
	public void searchBrazilAddress() {
		if (progressDialog == null
		        || (progressDialog != null && !progressDialog.isShowing()))
			showProgressDialog();

		lastTaskName = "mTaskBrAddress";

		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {

			initApplication();
		} else {
			manualEntry = false;

			brAddressTask = new BrAddressTask(this, JSONClient.DialogType.NONE);
			brAddressTask.setCallback(brAddressCallback);
			brAddressTask.execute(cepEditText.getText().toString());
		}

	}

	/**
	 * Queries CEPs for brazilAddress's state, city, prefix, street and number. Unlike the other
	 * lookups, this one has no expiry check.
	 */
	public void searchBrazilCep() {

		if (progressDialog == null
		        || (progressDialog != null && !progressDialog.isShowing()))
			showProgressDialog();
		brCepTask = new BrCepTask(this, JSONClient.DialogType.NONE);
		lastTaskName = "mTaskBrCep";

		brCepTask.setCallback(brCepCallback);
		brCepTask.execute(brazilAddress.getState(),
		        brazilAddress.getCity(), brazilAddress.getPrefix(),
		        brazilAddress.getStreet(), brazilAddress.getNumber());

	}

	/**
	 * Handles the Brazilian city list and decides the next step in the chain.
	 */
	private ServiceTaskCallback<GetCitiesResult> citiesCallback = new ServiceTaskCallback<GetCitiesResult>() {

		@Override
		public void onSuccess(GetCitiesResult result) {
			handleResult(result);
		}

		private void handleResult(final GetCitiesResult result) {

			if (result != null && result.responseCode == 0) {

				dismissProgressDialog();
				logEvent("invokeGetCities", "");
			} else {
				ArrayList<City> cities = result.getCities();

				City city = null;
				if (brazilAddress != null)
					brazilAddress.setCities(cities);
				else {
					brazilAddress = new BrazilCepEntity();
					brazilAddress.setCities(cities);

				}
				ArrayList<String> states = new ArrayList<String>();

				// Only country entries with code "br" are touched. Each city gets that country
				// attached, and states are collected without repeats in first-seen order, so
				// cities in SP, RJ and SP give [SP, RJ].
				for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
					if (session.getAvailableCuntries().get(i).getCode()
					        .equals("br")) {

						for (int j = 0; j < cities.size(); j++) {

							if (brazilAddress.getCity() != null && brazilAddress
							        .getCity()
							        .equals(cities.get(j).getName())) {
								city = cities.get(j);
							}

							if (!states.contains(cities.get(j).getState()))
								states.add(cities.get(j).getState());
							cities.get(j).setCountry(
							        session.getAvailableCuntries()
							                .get(i));
						}

						session.getAvailableCuntries().get(i).setCities(cities);
					}
				}

				brazilAddress.setStates(states);

				// The city whose name matches brazilAddress's city becomes this screen's city.
				if (city != null)
					SearchByAddressActivityAux.this.city = city;

				// Manual entry goes on to fetch prefixes. Otherwise, an unknown city shows a
				// message, a CEP without a street opens the manual dialog, and a full address is
				// geocoded with the second CEP field as the number.
				if (manualEntry) {
					searchBrazilPrefixes();
				} else {
					if (city == null) {
						dismissProgressDialog();
						dialogMessage = getString(R.string.gx);
						showDialog(60);
					} else {
						if (brazilAddress != null
						        && (brazilAddress.getStreet() == null || brazilAddress
						                .getStreet().equals(
						                        ""))) {
							showManualAddressDialog();
						} else {

							searchGoogleLocation(
							        cepSuffixEditText
							                .getText()
							                .toString(),
							        brazilAddress
							                .getPrefix()
							                + " "
							                + brazilAddress
							                        .getStreet(),
							        city.getName(), false);
						}
					}
				}
			}

		}

		@Override
		public void onFail() {
			try {
				dismissProgressDialog();
				showDialog(59);
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		@Override
		public void onRefreshToken() {
			initApplication();

		}
	};

	/**
	 * The id of the last fetchCities call, kept so onTrackingFinished can repeat it.
	 */
	Long cityId;

	private void fetchCities(Long id) {

		lastTaskName = "mTaskGetCities";
		this.cityId = id;

		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {

			initApplication();
		} else {
			if (progressDialog == null
			        || (progressDialog != null && !progressDialog
			                .isShowing()))
				showProgressDialog();

			citiesTask = new GetCitiesTask(this, JSONClient.DialogType.NONE);
			citiesTask.setCallback(citiesCallback);
			citiesTask.execute(id);
		}

	}

	/**
	 * Stores the street prefixes in brazilAddress and opens the manual address dialog.
	 */
	private ServiceTaskCallback<BrPrefixesResult> prefixesCallback = new ServiceTaskCallback<BrPrefixesResult>() {

		@Override
		public void onSuccess(BrPrefixesResult result) {
			handleResult(result);
		}

		private void handleResult(final BrPrefixesResult result) {

			if (result != null && result.responseCode == 0) {

				dismissProgressDialog();
				logEvent("invokeBrPrefixes", "");
			} else {

				if (brazilAddress != null)
					brazilAddress.setPrefixes(result.getPrefixes());
				else {
					brazilAddress = new BrazilCepEntity();
					brazilAddress.setPrefixes(result.getPrefixes());
				}
				dismissProgressDialog();
				showDialog(86);
			}

		}

		@Override
		public void onFail() {
			try {
				dismissProgressDialog();
				showDialog(59);
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		@Override
		public void onRefreshToken() {
			initApplication();

		}
	};

	public void searchBrazilPrefixes() {
		lastTaskName = "mTaskBrPrefixes";

		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {

			initApplication();
		} else {

			brPrefixesTask = new BrPrefixesTask(this, JSONClient.DialogType.NONE);
			brPrefixesTask.setCallback(prefixesCallback);
			brPrefixesTask.execute();
		}

	}

	/**
	 * After one second, asks the adapter to rebind each row from the first visible position,
	 * passing the existing child as the convertView, so labels and badges redraw without a new
	 * adapter.
	 */
	public void refreshMenuList() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					int firstVisiblePosition = menuList
					        .getFirstVisiblePosition();
					int lastvisibleposition = menuList
					        .getCount();

					for (int i = firstVisiblePosition; i < lastvisibleposition; i++) {
						View v = menuList.getChildAt(i
						        - firstVisiblePosition);

						ListAdapter adapter = menuList.getAdapter();
						adapter.getView(i, v, menuList);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1000);

	}

	// Repeats the service call that was pending when the session had to be refreshed
	@Override
	public void onTrackingFinished() {
		// Both geocoder and coordinates steps restart from searchByTypedAddress, which chooses the
		// task again.
		if (lastTaskName.equals("mTaskGoogleGetLocation")) {
			searchByTypedAddress();
		} else if (lastTaskName.equals("mTaskGetCoordinates")) {
			searchByTypedAddress();
		} else if (lastTaskName.equals("mTaskGetMyLocations")) {
			loadSavedAddresses();
		} else if (lastTaskName.equals("mTaskBrAddress")) {
			searchBrazilAddress();
		} else if (lastTaskName.equals("mTaskGetCities")) {
			fetchCities(cityId);
		} else if (lastTaskName.equals("mTaskBrPrefixes")) {
			searchBrazilPrefixes();
		} else if (lastTaskName.equals("mTaskBrCep")) {
			searchBrazilCep();
		}
	}

	/**
	 * Identifies the tapped row by comparing its label with string resources and the promo text;
	 * the first match decides.
	 */
	private class MenuClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
		        final int position, long id) {

			String clickedItemName = menuAdapter.getItem(position);

			// The first row clears the entered street and home address and goes home without an
			// address.
			if (clickedItemName.equals(getString(R.string.cd))) {
				AnalyticsTracker.getInstance().trackGpsLocation(getApplicationContext());
				session.setHomeAddress(null);
				AppPreferences.setSearchRestosForStreet(
				        getApplicationContext(), false);
				session.setEnteredStreet(null);

				goToHome();

				drawerLayout.closeDrawers();

			} else if (clickedItemName.equals(getString(R.string.cf))) {

				drawerLayout.closeDrawers();

			} else if (clickedItemName.equals(getString(R.string.cp))) {

				Intent intent = new Intent(
				        SearchByAddressActivityAux.this,
				        UserLoginRegisterUserInterface.class);
				intent.putExtra("extra_session", session);
				intent.putExtra("register_page", "Results");
				startActivityForResult(intent, 10);

				drawerLayout.closeDrawers();

			} else if (clickedItemName.equals(getString(R.string.cm))
			        && (session.getSelectedCity() != null
			        || country.getCode().equals("br"))) {

				startTracking();

				drawerLayout.closeDrawers();
			} else if (clickedItemName.equals(getString(R.string.cn))
			        && (session.getSelectedCity() != null
			        || country.getCode().equals("br"))) {

				drawerLayout.closeDrawers();

				if (session.returnCountryCode().equals("co")
				        || session.returnCountryCode().equals("ec")
				        || session.returnCountryCode().equals("pe")) {
					showDialog(99);

				} else {

					openMyOrders();

				}
			} else if (clickedItemName.equals(getString(R.string.ce))
			        && (session.getSelectedCity() != null
			        || country.getCode().equals("br"))) {

				drawerLayout.closeDrawers();

				if (session.returnCountryCode().equals("co")
				        || session.returnCountryCode().equals("ec")
				        || session.returnCountryCode().equals("pe")) {
					showDialog(99);

				} else {

					openFavorites();

				}
			} else if (clickedItemName.equals(getString(R.string.ht))) {

				drawerLayout.closeDrawers();
				// Opens the screen 450 ms after closeDrawers is called.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						openStamps();

					}
				}, 450);

			}

			else if (clickedItemName.equals(getString(R.string.cl))) {

				showDialog(62);
				drawerLayout.closeDrawers();

			}

			else if (clickedItemName.equals(getString(R.string.cb))) {
				drawerLayout.closeDrawers();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// Chat visitor details depend on login state: no details when logged out,
						// otherwise email, a name (the nickname when present, else first and last
						// name) and the mobile number or "".
						VisitorInfo visitorInfo;
						if (session.getUserHash() == null
						        || session.getUserHash().equals("")) {

							visitorInfo = new VisitorInfo.Builder()
							        .build();
							Pair<String, String> screenPair = ActivityScreenMapper
							        .getScreenForActivity("ChatActivity");
							GtmEventTracker.getInstance().trackScreenOpened(getApplicationContext(),
							        session,
							        screenPair.getFirst(),
							        screenPair.getSecond());
						} else if (session.getUserNickname() != null
						        && !session.getUserNickname()
						                .equals("")) {

							if (session.getUserMobile() != null
							        && !session.getUserMobile()
							                .equals("")) {

								visitorInfo = new VisitorInfo.Builder()
								        .phoneNumber(
								                session.getUserMobile())
								        .email(session
								                .getUserEmail())
								        .name(session
								                .getUserNickname())
								        .build();
								Pair<String, String> screenPair = ActivityScreenMapper
								        .getScreenForActivity("ChatActivity");
								GtmEventTracker
								        .getInstance()
								        .trackScreenOpened(
								                getApplicationContext(),
								                session,
								                screenPair
								                        .getFirst(),
								                screenPair
								                        .getSecond());
							} else {
								visitorInfo = new VisitorInfo.Builder()
								        .phoneNumber("")
								        .email(session
								                .getUserEmail())
								        .name(session
								                .getUserNickname())
								        .build();
								Pair<String, String> screenPair = ActivityScreenMapper
								        .getScreenForActivity("ChatActivity");
								GtmEventTracker
								        .getInstance()
								        .trackScreenOpened(
								                getApplicationContext(),
								                session,
								                screenPair
								                        .getFirst(),
								                screenPair
								                        .getSecond());
							}

						} else {

							if (session.getUserMobile() != null
							        && !session.getUserMobile()
							                .equals("")) {
								visitorInfo = new VisitorInfo.Builder()
								        .phoneNumber(
								                session.getUserMobile())
								        .email(session
								                .getUserEmail())
								        .name(session.getUserName() + " "
								                + session.getUserLastName())
								        .build();
								Pair<String, String> screenPair = ActivityScreenMapper
								        .getScreenForActivity("ChatActivity");
								GtmEventTracker
								        .getInstance()
								        .trackScreenOpened(
								                getApplicationContext(),
								                session,
								                screenPair
								                        .getFirst(),
								                screenPair
								                        .getSecond());
							} else {
								visitorInfo = new VisitorInfo.Builder()
								        .phoneNumber("")
								        .email(session
								                .getUserEmail())
								        .name(session.getUserName() + " "
								                + session.getUserLastName())
								        .build();
								Pair<String, String> screenPair = ActivityScreenMapper
								        .getScreenForActivity("ChatActivity");
								GtmEventTracker
								        .getInstance()
								        .trackScreenOpened(
								                getApplicationContext(),
								                session,
								                screenPair
								                        .getFirst(),
								                screenPair
								                        .getSecond());
							}
						}

						ZopimChat.setVisitorInfo(visitorInfo);

						// Every pre-chat field is required, and the department comes from a string
						// resource.
						PreChatForm preChatForm = new PreChatForm.Builder()
						        .name(PreChatForm.Field.REQUIRED)
						        .email(PreChatForm.Field.REQUIRED)
						        .phoneNumber(PreChatForm.Field.REQUIRED)
						        .department(PreChatForm.Field.REQUIRED)
						        .message(PreChatForm.Field.REQUIRED)
						        .build();
						ZopimChat.SessionConfig config = new ZopimChat.SessionConfig()
						        .preChatForm(preChatForm)
						        .department(
						                getString(R.string.ir));

						ZopimChatActivity.startActivity(
						        SearchByAddressActivityAux.this,
						        config);

					}
				}, 450);

			}

			else if (clickedItemName.equals(session
			        .getPromoButtonText())
			        && !session.getPromoButtonText().equals("")) {

				drawerLayout.closeDrawers();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(
						        SearchByAddressActivityAux.this,
						        PromotionsActivity.class);
						intent.putExtra("extra_session", session);

						startActivity(intent);

					}
				}, 450);

			} else if (clickedItemName.equals(getString(R.string.cr))
			        && getResources().getBoolean(R.bool.a)) {

				drawerLayout.closeDrawers();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(
						        SearchByAddressActivityAux.this,
						        UserAccountActivity.class);
						intent.putExtra("extra_session",
						        session);
						startActivityForResult(intent, 20);

					}
				}, 450);

			} else if (clickedItemName.equals(getString(R.string.cl))) {

				drawerLayout.closeDrawers();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						showDialog(62);

					}
				}, 450);
			}

		}
	}

	public class DrawerListener implements DrawerLayout.DrawerListener {

		@Override
		public void onDrawerOpened(View drawerView) {
			// While the drawer is open, the scroll view is disabled and the menu list is raised to
			// the front.
			drawerOpen = true;
			drawerToggle.onDrawerOpened(drawerView);
			menuList.bringToFront();
			scrollView.setEnabled(false);
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			drawerOpen = false;
			drawerToggle.onDrawerClosed(drawerView);
			scrollView.setEnabled(true);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			drawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			drawerToggle.onDrawerStateChanged(newState);
		}
	}

	private RelativeLayout streetTypeButton;

	private TextView streetTypeText;
	private RelativeLayout streetTypeRow;
	private EditText streetNameField;
	private EditText houseNumberField;
	private EditText houseSuffixField;

	private RelativeLayout streetNumberRow;
	private TextView cityNameText;

	AutoCompleteTextView locationField;
	private TextView locationLabel;
	private TextView countryLabel;
	private AutoCompleteTextView addressField;
	private Button searchButton;
	/**
	 * Set by the CEP watcher's beforeTextChanged when a single character is deleted at the end of
	 * the text.
	 */
	private boolean deleting;

	/**
	 * Newline and prompt appended to incomplete-address messages; setupCityFields and
	 * setupCountryFields set it.
	 */
	String hintSuffix = "";
	/**
	 * True while the tutorial overlay is shown. configureCountryLayout reads it to avoid opening
	 * the street type picker under the overlay.
	 */
	boolean fullScreen = false;
	/**
	 * Coordinates returned by the odd-city map. When non-null, goToHome stores them as the entered
	 * street.
	 */
	LatLng coordinates = null;

}

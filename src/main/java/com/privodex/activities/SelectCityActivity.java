/*
 * Shows the cities of one country in a ListView under a flag-and-name header, lets the user pick
 * one, and hands the choice back to the caller through setResult. showCountry fills currentCities,
 * and populateCities groups them under state headers. buildSections then builds the letter index:
 * for "México" it reuses the state-ordered rows, and for other countries it regroups the rows by
 * first letter. applyLoginResult draws that index as a touchable side bar. For some country codes,
 * picking a city first fetches its areas and opens SelectAreaActivity with request code 39, whose
 * result is forwarded. An empty city list starts a cities fetch whose callback runs showCountry
 * again.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.Session;
import com.privodex.services.citymanager.GetAreasByCityIDResult;
import com.privodex.services.citymanager.GetAreasByCityIDTask;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.countrymanager.GetCitiesResult;
import com.privodex.services.countrymanager.GetCitiesTask;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import unnamed.R;
import unnamed.CityAdapter;
import unnamed.EventTracker;
import unnamed.ListItem;
import unnamed.NamedSection;

public class SelectCityActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Rows handed to CityAdapter, with NamedSection headers mixed among City rows. Because the
	 * country header view sits at list position 0, list position p maps to index p-1 here.
	 */
	private ArrayList<ListItem> listItems;
	private ListView cityList;
	/**
	 * Static, so every instance shares it. It holds the last touch point on the index bar and is
	 * also shifted by scroll deltas in ScrollGestureListener.
	 */
	private static float touchX;
	private static float touchY;
	/**
	 * Cities of the shown country. The same City objects get their background and selected flags
	 * changed in place by showCountry, populateCities and buildSections.
	 */
	private ArrayList<City> currentCities;
	/**
	 * City to mark as selected and scroll to. It is restored from saved state or the "extra_city"
	 * extra, and replaced by the session's selected city after a cities fetch.
	 */
	private City selectedCity;
	ArrayList<NamedSection> stateHeaders;
	View headerView;
	CityAdapter adapter;
	Country country;
	/**
	 * Makes a tap on the header row go back, and makes showCountry(null) take the flag and name
	 * from the country field instead of the selected city's country.
	 */
	boolean cameFromHome = false;
	private GetAreasByCityIDTask areasTask;
	private GetCitiesTask citiesTask;

	private int indexBarHeight;
	ViewGroup rootView;
	private int sectionCount;

	/**
	 * When true, back presses are ignored, and dialog 60 is shown only if the matching preference
	 * is also set.
	 */
	boolean gpsErrorCityWithArea = false;
	/**
	 * Blocks a second child activity launch from repeated taps until onResume clears it.
	 */
	boolean isLaunching = false;
	Button actionButton;
	private GestureDetector gestureDetector;
	/**
	 * Each entry is {upper-case letter, first row index, last row index}. startTracking reads only
	 * the first row index.
	 */
	private List<Object[]> sectionIndex;
	private HashMap<String, Integer> sectionPositions;
	/**
	 * True when the activity was opened because no city matched. In that case up navigation is
	 * hidden, back sends the task to the background, and a pick is returned without fetching
	 * areas.
	 */
	private boolean noCityMatchedFromHome = false;
	/**
	 * City waiting for its areas. selectCity must set it before requestAreas, because requestAreas
	 * and openSelectArea both read it.
	 */
	private City pendingCity;

	public SelectCityActivity() {
		listItems = new ArrayList<ListItem>();
		sectionIndex = new ArrayList<Object[]>();
		sectionPositions = new HashMap<String, Integer>();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_city);
		rootView = (ViewGroup) findViewById(R.id.select_city_root);

		Intent intentThatLaunchedActivity = getIntent();
		// Saved state wins over the intent so a recreated activity keeps its session and
		// selection. The cameFromHome, country and gpsErrorCityWithArea values are still read from
		// the intent in both cases.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState
					.getSerializable("extra_session");
			selectedCity = (City) savedInstanceState
					.getSerializable("extra_city");
			noCityMatchedFromHome = savedInstanceState
					.getBoolean("no_city_matched_from_home");
		} else {
			session = (Session) intentThatLaunchedActivity
					.getSerializableExtra("extra_session");
			selectedCity = (City) intentThatLaunchedActivity
					.getSerializableExtra("extra_city");
			noCityMatchedFromHome = intentThatLaunchedActivity.getBooleanExtra(
					"no_city_matched_from_home", false);
		}

		if (AppPreferences.isAmplitudeEnabled(this)) {
			EventTracker.getInstance().trackInitialPage(session,
					"City Landing", "", this);
		}

		gestureDetector = new GestureDetector(this,
				new ScrollGestureListener());
		cityList = (ListView) findViewById(R.id.city_list);

		cityList.setVerticalFadingEdgeEnabled(false);
		// Over-scroll mode exists only on newer API levels, which is why this check and the NewApi
		// suppression are here.
		if (Build.VERSION.SDK_INT > 8) {
			cityList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		cameFromHome = intentThatLaunchedActivity.getBooleanExtra(
				"cameFromHome", false);

		setupCustomActionBar(getString(R.string.select_city_title), false, rootView,
				false);

		// Without up or home navigation, the user cannot leave this screen through the action bar
		// and must pick a city.
		if (noCityMatchedFromHome) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setHomeButtonEnabled(false);
		} else {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setHomeButtonEnabled(true);
		}

		country = (Country) intentThatLaunchedActivity
				.getSerializableExtra("extra_country");
		// Both branches pass the same value. With null, showCountry builds the list from the
		// country field or the selected city's country.
		if (country != null) {
			showCountry(country);
		} else {
			showCountry(null);
		}
		gpsErrorCityWithArea = intentThatLaunchedActivity.getBooleanExtra(
				"gps_error_city_with_area", false);
		// The GPS error dialog appears only when the launch extra and the stored preference are
		// both true. openSelectArea and onNotFindCityClick clear that preference.
		if (gpsErrorCityWithArea
				&& AppPreferences.isGpsErrorSelectCity(getApplicationContext())) {
			dialogMessage = getString(R.string.gps_error_select_city);
			showDialog(60);
		}
		actionButton = (Button) findViewById(R.id.action_button);
		actionButton.setTypeface(robotoMedium);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared here so a new pick can launch a child activity after returning from the previous
		// one.
		isLaunching = false;
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses a visible info dialog so it is not left showing while the activity is paused.
		if (infoDialog != null && infoDialog.isShowing()) {
			infoDialog.dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the stored intent. Extras are read only in onCreate, so the shown list
		// does not change here.
		this.setIntent(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Position 0 is the country header row. It goes back only when cameFromHome is set and
		// otherwise does nothing.
		if (position == 0) {
			if (cameFromHome) {
				session.setAreas(null);
				onBackPressed();
			}
		} else if (listItems.get(position - 1) instanceof City) {
			session.setAreas(null);
			City tempCity = (City) listItems.get(position - 1);
			// Clears the selected flag on every adapter city, then marks the tapped row, so only
			// one city stays highlighted.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i) instanceof City) {
					((City) adapter.getItem(i)).setSelected(false);
				}
			}
			if (adapter.getItem(position - 1) instanceof City) {
				((City) adapter.getItem(position - 1)).setSelected(true);
				adapter.notifyDataSetChanged();
				selectCity(tempCity);
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Removing managed dialog 60 before saving keeps it from being restored when the activity
		// is recreated.
		this.removeDialog(60);
		outState.putSerializable("extra_session", session);
		outState.putSerializable("extra_city", selectedCity);
		outState.putBoolean("no_city_matched_from_home", noCityMatchedFromHome);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isMenuActionSelected;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			isMenuActionSelected = true;
			break;
		default:
			isMenuActionSelected = super.onOptionsItemSelected(item);
		}
		return isMenuActionSelected;
	}

	/**
	 * Routes by country code. "mx", "ve", "pa" and "ec" always go through area selection. "uy"
	 * goes through it only for non-odd cities other than "Montevideo". Any other city is returned
	 * at once after the saved address is cleared. For example, Montevideo in "uy" takes the final
	 * branch and returns RESULT_OK with the city.
	 */
	public void selectCity(City city) {
		if (city.getCountry().getCode().equals("mx")
				|| city.getCountry().getCode().equals("ve")
				|| city.getCountry().getCode().equals("pa")
				|| city.getCountry().getCode().equals("ec")) {
			// In no-match mode the city is returned directly, with no area fetch and without
			// clearing the saved address.
			if (noCityMatchedFromHome) {
				Intent intent = new Intent();
				intent.putExtra("extra_session", session);
				intent.putExtra("extra_city", city);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// pendingCity must be set before requestAreas runs, because the request sends its
				// id.
				this.pendingCity = city;
				requestAreas();
			}
		}
		// Uruguay
		else if (!city.isOddCity()
				&& city.getCountry().getCode().equals("uy") && !city
						.getName().equals("Montevideo")) {
			if (noCityMatchedFromHome) {
				Intent intent = new Intent();
				intent.putExtra("extra_session", session);
				intent.putExtra("extra_city", city);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				this.pendingCity = city;
				requestAreas();
			}
		} else {
			Intent intent = new Intent();
			AppPreferences.setAddress(getApplicationContext(), null);
			intent.putExtra("extra_session", session);
			intent.putExtra("extra_city", city);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Three outcomes: no-match mode moves the task to the background and keeps this screen,
		// the GPS-error case ignores back, and otherwise every country's selected flag is cleared
		// and the session is returned with RESULT_CANCELED.
		if (!noCityMatchedFromHome) {
			if (gpsErrorCityWithArea) {

			} else {
				Intent intent = new Intent();
				for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
					session.getAvailableCuntries().get(i).setSelected(false);
				}
				intent.putExtra("extra_session", session);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		} else {
			moveTaskToBack(true);
		}
	}

	/**
	 * Request code 40 is ReportCityActivity, 39 is SelectAreaActivity and 13 returns a country.
	 * Any exception, such as from missing result data, is caught and printed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			if (RESULT_CANCELED == resultCode
					&& 40 == requestCode) {
				// Even a cancelled report returns a session, which replaces the current one.
				session = (Session) data.getSerializableExtra("extra_session");
			}

			else if (RESULT_CANCELED == resultCode
					&& 13 == requestCode) {
				// A cancelled country pick flagged isBrazil is passed upward as RESULT_OK, along
				// with the country, so the caller can act on it.
				if (data.getBooleanExtra("isBrazil", false)) {
					Country tempCountry = (Country) data
							.getSerializableExtra("extra_country");
					Intent intent = new Intent();
					intent.putExtra("extra_session", session);
					intent.putExtra("isBrazil", true);
					intent.putExtra("extra_country", tempCountry);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (RESULT_OK == resultCode
					&& 13 == requestCode) {
				session = (Session) data.getSerializableExtra("extra_session");
				Country tempCountry = (Country) data
						.getSerializableExtra("extra_country");
				// Storing the picked country in the field keeps later showCountry(null) calls and
				// the report screen on the same country.
				country = tempCountry;
				showCountry(tempCountry);
			} else if (RESULT_OK == resultCode
					&& 39 == requestCode) {
				session = (Session) data.getSerializableExtra("extra_session");
				City tempCity = (City) data.getSerializableExtra("extra_city");
				// The city chosen on the area screen is stored in preferences, its country code
				// under setCityCode, before being forwarded to the caller.
				AppPreferences.setCityCode(this, tempCity.getCountry()
						.getCode());
				AppPreferences.setCity(this, tempCity);
				Intent intent = new Intent();
				intent.putExtra("extra_session", session);
				intent.putExtra("extra_city", tempCity);
				setResult(RESULT_OK, intent);
				finish();
			} else if (RESULT_CANCELED == resultCode
					&& 39 == requestCode) {

			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes its cities from one of three places. A given country supplies its own cities. With
	 * null, cameFromHome or a missing selected city makes it use the country field and the
	 * session's selected country. Otherwise it uses the selected city's country, and also copies
	 * that list into the matching session country if that country's list is non-null and empty.
	 */
	private void showCountry(Country tempCountry) {

		// remove header view before adding it again
		if (headerView != null) {
			cityList.removeHeaderView(headerView);
			// The adapter is cleared together with the header, so the header can be added again
			// before a new adapter is set, as ListView requires on older platforms.
			cityList.setAdapter(null);
		}

		headerView = getLayoutInflater().inflate(R.layout.select_city_header, cityList,
				false);
		ImageView flagImage = (ImageView) headerView
				.findViewById(R.id.flag_image);
		flagImage.bringToFront();

		TextView countryLabel = (TextView) headerView
				.findViewById(R.id.country_name);
		countryLabel.bringToFront();

		if (tempCountry != null) {
			flagImage.setImageResource(tempCountry.getFlagResource());

			countryLabel.setTextColor(getResources().getColor(
					R.color.country_name_text));
			countryLabel.setTypeface(robotoMedium);
			countryLabel.setText(tempCountry.getName());
			cityList.addHeaderView(headerView, null, true);

			// Gives each city a "middle" background and the last one "bottom". populateCities and
			// buildSections may replace these per group.
			currentCities = tempCountry.getCities();
			for (int j = 0; j < currentCities.size(); j++) {
				if (j == currentCities.size() - 1) {
					currentCities.get(j).setBackground("bottom");
				} else {
					currentCities.get(j).setBackground("middle");
				}

				// Selection is matched by id, because these may be different City objects from
				// selectedCity.
				if (selectedCity != null
						&& currentCities.get(j).getId()
								.equals(selectedCity.getId())) {
					currentCities.get(j).setSelected(true);
				} else {
					currentCities.get(j).setSelected(false);
				}
			}

		} else {
			if (cameFromHome || selectedCity == null) {
				flagImage.setImageResource(country.getFlagResource());
				countryLabel.setText(country.getName());
				countryLabel.setTypeface(robotoMedium);
				currentCities = session.getSelectedCountry().getCities();
			} else {
				flagImage.setImageResource(selectedCity.getCountry()
						.getFlagResource());
				countryLabel.setText(selectedCity.getCountry().getName());
				countryLabel.setTypeface(robotoMedium);
				currentCities = selectedCity.getCountry().getCities();

				// Only fills a session country whose list is empty, so a list that is already
				// loaded is never replaced.
				for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
					if (session.getAvailableCuntries().get(i).getId()
							.equals(selectedCity.getCountry().getId())
							&& session.getAvailableCuntries().get(i)
									.getCities() != null
							&& session.getAvailableCuntries().get(i)
									.getCities().size() == 0) {
						session.getAvailableCuntries().get(i)
								.setCities(currentCities);
					}
				}
			}

			countryLabel.setTextColor(getResources().getColor(
					R.color.country_name_text));
			countryLabel.setTypeface(robotoRegular);
			cityList.addHeaderView(headerView, null, true);

			for (int j = 0; j < currentCities.size(); j++) {
				if (j == currentCities.size() - 1) {
					currentCities.get(j).setBackground("bottom");
				} else {
					currentCities.get(j).setBackground("middle");
				}

				if (selectedCity != null
						&& currentCities.get(j).getId()
								.equals(selectedCity.getId())) {
					currentCities.get(j).setSelected(true);
				} else {
					currentCities.get(j).setSelected(false);
				}
			}
		}

		// Order matters: populateCities reads the country label set above, and buildSections reads
		// the listItems that populateCities produced.
		populateCities();

		buildSections();

		// An empty or null city list starts a network fetch, and its callback calls
		// showCountry(null) again once a non-empty city list is stored. A null currentCities would already
		// have failed in the loops above, so only the empty case reaches this point.
		if (currentCities == null || currentCities.size() == 0) {
			requestCities();
		}
	}

	/**
	 * Scrolls once the list has laid out, because before layout getHeight is not yet known. Row
	 * position+1 skips the header, and the offset centres the row. For example, with list height
	 * 800 and density 2 the separator is 80, so the row lands at 400-40=360 px from the top.
	 */
	private void scrollToSelectedCity(final ListView listView, final int position) {
		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				try {
					// The flag makes only the first layout pass scroll, so later layouts do not
					// move the list again.
					if (!scrolledToSelection) {
						scrolledToSelection = true;
						int listHeight = listView.getHeight();
						int separatorHeight = (int) (40 * displayMetrics.density);
						listView.setSelectionFromTop(position + 1, listHeight
								/ 2 - separatorHeight / 2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Never reset here, so once it is set, later rebuilds such as a country change do not
	 * auto-scroll.
	 */
	private boolean scrolledToSelection = false;

	@SuppressLint({ "NewApi", "DefaultLocale" })
	private void buildSections() {
		// Resets the section entries for the rows about to be indexed, while sectionPositions
		// keeps its earlier entries.
		sectionIndex.clear();
		Pattern pattern = Pattern.compile("[0-9]");
		TextView countryView = (TextView) headerView
				.findViewById(R.id.country_name);
		countryName = countryView.getText().toString();

		// For "México", the state-grouped rows from populateCities are indexed as they stand.
		// Headers whose first character falls under the same letter (digits become "#") merge into
		// one section, which ends at the last City row before the next letter.
		if (countryName.equals("México")) {
			String name, letter = null;
			String tmp = null;
			int tempInt = 0;
			int start = 0;
			for (int i = 0; i < listItems.size(); i++) {

				if (listItems.get(i) instanceof NamedSection) {
					name = ((NamedSection) listItems.get(i)).getName()
							.substring(0, 1);
					if (pattern.matcher(name).matches()) {
						letter = "#";
					} else {
						letter = name;
					}

					// Example: rows [header "Baja", City, City, header "Campeche", City]. B starts
					// at 0. At index 3 the letter changes, so {B,0,2} is added and start becomes
					// 3. After the loop, {C,3,4} is added.
					if (tmp != null && !letter.equals(tmp)) {
						Object[] section = { tmp.toUpperCase(Locale.UK),
								start, tempInt };
						sectionIndex.add(section);
						start = tempInt + 1;
					}

					if (!letter.equals(tmp)) {
						sectionPositions.put(letter, start);
					}

					tmp = letter;

				} else {
					tempInt = i;
				}
			}

			if (tmp != null) {
				Object[] section = { tmp.toUpperCase(Locale.UK), start,
						listItems.size() - 1 };
				sectionIndex.add(section);
			}

			applyLoginResult();
		}
		else {
			String name, letter = null;
			int start = 0;
			// For other countries the state grouping is discarded and the rows are rebuilt in
			// currentCities order, grouped by the first character of each city name. Example:
			// "Apan", "Atoyac", "Bravo" give header A at 0 with cities at 1 and 2, then {A,0,2},
			// then header B at 3 with its city at 4, giving {B,3,4}.
			listItems.clear();
			for (City city : currentCities) {
				name = city.getName().substring(0, 1);
				if (pattern.matcher(name).matches()) {
					name = "#";
				}

				if (letter != null && !name.equals(letter)) {
					int end = listItems.size() - 1;
					Object[] section = { letter.toUpperCase(Locale.UK), start,
							end };
					sectionIndex.add(section);
					start = end + 1;
				}

				if (!name.equals(letter)) {
					letter = name;
					listItems.add(new NamedSection(name, "middle"));
					sectionPositions.put(letter, start);
				}

				listItems.add(city);
			}

			if (letter != null) {
				Object[] section = { letter.toUpperCase(),
						start, listItems.size() - 1 };
				sectionIndex.add(section);
			}

			// give each letter group's cities their top/middle/bottom backgrounds
			ArrayList<Pair<City, Integer>> list = new ArrayList<Pair<City, Integer>>();
			// Scans forward from each header up to the next header or the end of the list. One
			// city gets "alone", two get "top" and "bottom", and longer groups get "top",
			// "middle"… and "bottom".
			for (int i = 0; i < listItems.size(); i++) {
				if (listItems.get(i) instanceof NamedSection) {
					for (int j = i + 1; j <= listItems.size(); j++) {
						if (j == listItems.size()
								|| listItems.get(j) instanceof NamedSection) {

							if (list.size() == 1) {
								list.get(0).getFirst().setBackground("alone");
							} else if (list.size() == 2) {
								list.get(0).getFirst().setBackground("top");
								list.get(1).getFirst().setBackground("bottom");
							} else {
								for (int k = 0; k < list.size(); k++) {
									if (k == 0) {
										list.get(k).getFirst().setBackground("top");
									} else if (k == list.size() - 1) {
										list.get(k)
												.getFirst()
												.setBackground(
														"bottom");
									} else {
										list.get(k)
												.getFirst()
												.setBackground(
														"middle");
									}
								}
							}

							for (int k = 0; k < list.size(); k++) {
								((City) listItems.get(list.get(k).getSecond())).setBackground(list.get(k).getFirst().getBackground());
							}

							list.clear();

							break;
						} else {
							list.add(new Pair<City, Integer>((City) listItems
									.get(j), j));
						}

					}
				}
			}

			adapter = new CityAdapter(this, listItems, robotoLight,
					robotoRegular);
			cityList.setAdapter(adapter);
			cityList.setDivider(null);
			adapter.notifyDataSetChanged();
			cityList.setOnItemClickListener(this);
			// Each selected city registers a layout listener, but the shared scrolledToSelection
			// flag lets only the first one that runs scroll.
			for (int i = 0; i < listItems.size(); i++) {
				if (listItems.get(i) instanceof City
						&& ((City) listItems.get(i)).isSelected()) {
					scrollToSelectedCity(cityList, i);
				}
			}

			applyLoginResult();
		}

	}

	String countryName;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by child views go to the gesture detector, which updates the
		// index-bar touch point.
		return gestureDetector.onTouchEvent(event);
	}

	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// Subtracting the scroll distances makes the stored point follow the finger. A jump
			// happens only while both coordinates stay non-negative.
			touchX -= distanceX;
			touchY -= distanceY;
			if (touchX >= 0 && touchY >= 0) {
				startTracking();
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * Rebuilds the index bar from sectionIndex. Labels are thinned out so roughly one fits per 10
	 * px of bar height.
	 */
	public void applyLoginResult() {
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.section_index);
		mLayout.removeAllViews();
		int height;
		sectionCount = sectionIndex.size();

		if (sectionCount >= 1) {
			height = mLayout.getHeight();
			// Example: height 120 gives maxCount 12. For 26 sections, scaleFactor goes 26→13→6 and
			// divisor is 26/6=4 in integer division. Labels are then shown for sections 1, 5, 9, …
			// 25, which is seven labels. If the height is 0, scaleFactor falls to 0 and every
			// section gets a label.
			int maxCount = (int) Math.floor(height / 10);
			int scaleFactor = sectionCount;
			while (scaleFactor > maxCount) {
				scaleFactor = scaleFactor / 2;
			}

			double divisor;
			if (scaleFactor > 0) {
				divisor = sectionCount / scaleFactor;
			} else {
				divisor = 1;
			}

			for (double j = 1; j <= sectionCount; j += divisor) {
				String tmpKey = sectionIndex.get((int) j - 1)[0].toString();
				TextView textView = new TextView(this);
				textView.setTypeface(robotoRegular);
				textView.setText(tmpKey);
				textView.setGravity(Gravity.CENTER);
				// getDimension returns pixels, and dividing by density turns that back into a
				// value for setTextSize, which reads it as sp.
				textView.setTextSize((int) (getResources().getDimension(
						R.dimen.section_index_text_size) / getResources().getDisplayMetrics().density));
				textView.setTextColor(getResources().getColor(
						R.color.section_index_text));
				textView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						1f));
				mLayout.addView(textView);
			}

			indexBarHeight = mLayout.getHeight();

			mLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the touch unconsumed. The jump is driven by the
					// stored coordinates.
					touchX = event.getX();
					touchY = event.getY();
					startTracking();
					return false;
				}
			});
		}
	}

	/**
	 * Splits the bar height evenly over all sections, not just the labelled ones. Example: height
	 * 520 and 26 sections give a scale of 20, so touchY 130 gives section 6. The list then jumps
	 * to that section's first row plus one for the header.
	 */
	public void startTracking() {
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.section_index);
		indexBarHeight = mLayout.getHeight();
		double scale = (double) indexBarHeight / (double) sectionCount;

		int section = (int) (touchY / scale);
		// The bound check protects against touches below the last section.
		if (section < sectionIndex.size()) {
			Object[] indexKeys = sectionIndex.get(section);
			int posSection = ((Integer) indexKeys[1]).intValue();
			cityList.setSelection(posSection + 1);
		}
	}

	/**
	 * Reads the country label that showCountry set, so headerView must already be inflated and
	 * labelled. For "México", currentCities itself is re-sorted in place.
	 */
	private void populateCities() {
		stateHeaders = new ArrayList<NamedSection>();
		NamedSection stateCity;
		listItems.clear();

		stateCity = new NamedSection("", "middle");

		ArrayList<City> cities = new ArrayList<City>();

		TextView countryView = (TextView) headerView
				.findViewById(R.id.country_name);
		countryName = countryView.getText().toString();

		// Make sure Mexico cities are sorted alphabetically
		if (countryName.equals("México")) {
			Collections.sort(currentCities, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					return compareCities((City) o1, (City) o2);
				}

				public int compareCities(City c1, City c2) {
					return c1.getName().replace("Á", "A")
							.compareTo(c2.getName().replace("Á", "A"));
				}
			});
		}

		// Collect the distinct non-empty states as section headers
		for (int i = 0; i < currentCities.size(); i++) {

			// stateCity is one reused probe object for the contains check, renamed for each city.
			stateCity.setName(currentCities.get(i).getState());
			if (currentCities.get(i).getState() != null
					&& !(currentCities.get(i).getState().equals(""))
					&& !stateHeaders.contains(stateCity)) {
				stateHeaders.add(
						stateHeaders.size(),
						new NamedSection(currentCities.get(i).getState(),
								"none"));
			}
		}

		if (stateHeaders.size() > 0) {
			Collections.sort(stateHeaders, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					return compareSections((NamedSection) o1, (NamedSection) o2);
				}

				public int compareSections(NamedSection c1, NamedSection c2) {
					return c1.getName().compareTo(c2.getName());
				}
			});
		}

		// Find cities for all found states
		for (int i = 0; i < stateHeaders.size(); i++) {
			listItems.add(stateHeaders.get(i));
			cities.clear();

			// When at least one state exists, cities with a null or empty state match no header
			// and are left out of the rows.
			for (int k = 0; k < currentCities.size(); k++) {
				if (currentCities.get(k).getState() != null
						&& currentCities
								.get(k)
								.getState()
								.equals(stateHeaders
										.get(i).getName())) {
					cities.add(currentCities.get(k));
				}
			}

			// Each group has at least one city, because every header came from a city's state.
			if (cities.size() == 1) {
				cities.get(0).setBackground("alone");
				listItems.addAll(cities);

			} else if (cities.size() == 2) {
				cities.get(0).setBackground("top");
				cities.get(1).setBackground("bottom");
				listItems.addAll(cities);
			} else {
				for (int j = 0; j < cities.size(); j++) {
					if (j == 0) {
						cities.get(j).setBackground("top");
					} else if (j == cities.size() - 1) {
						cities.get(j).setBackground("bottom");
					} else {
						cities.get(j).setBackground("middle");
					}
					listItems.add(cities.get(j));

				}
			}

		}

		// No states were found
		if (stateHeaders.size() == 0) {
			// With no states, a flat list is built that keeps the backgrounds set in showCountry.
			for (int i = 0; i < currentCities.size(); i++) {
				listItems.add(currentCities.get(i));
			}
		}

		// A new adapter is set each time. Outside "México", buildSections replaces it again right
		// after.
		adapter = new CityAdapter(this, listItems, robotoLight, robotoRegular);
		cityList.setAdapter(adapter);
		cityList.setDivider(null);
		adapter.notifyDataSetChanged();
		cityList.setOnItemClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running fetch and its progress dialog when the screen goes away.
		if (areasTask != null) {
			areasTask.cancelDialog();
			areasTask.cancel(true);
		}
		if (citiesTask != null) {
			citiesTask.cancelDialog();
			citiesTask.cancel(true);
		}
	}

	private void openSelectArea() {
		// The isLaunching guard stops repeated taps from opening several area screens. Result code
		// 39 is handled in onActivityResult.
		if (!isLaunching) {
			isLaunching = true;
			AppPreferences.setGpsErrorSelectCity(getApplicationContext(), false);
			Intent selectAreaIntent = new Intent(this, SelectAreaActivity.class);
			selectAreaIntent.putExtra("extra_session", session);
			selectAreaIntent.putExtra("extra_city", pendingCity);
			startActivityForResult(selectAreaIntent, 39);
		}
	}

	private void requestAreas() {
		// lastTaskName lets onTrackingFinished re-issue this request after initApplication when
		// the last service call has expired.
		lastTaskName = "mTaskGetCityAreas";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			areasTask = new GetAreasByCityIDTask(this, JSONClient.DialogType.NORMAL);
			areasTask.setCallback(areasCallback);
			areasTask.execute(pendingCity.getId(), true);
		}
	}

	private ServiceTaskCallback<GetAreasByCityIDResult> areasCallback = new ServiceTaskCallback<GetAreasByCityIDResult>() {
		public void onSuccess(GetAreasByCityIDResult result) {
			handleAreas(result);
		}

		public void handleAreas(GetAreasByCityIDResult result) {
			// A result with responseCode 0 only logs an event. Any other non-null result stores
			// the areas on the session and opens the area screen.
			if (result != null && result.responseCode == 0) {
				logEvent("GetAreas", "");
			} else if (result != null) {
				session.setAreasWithRestos(result.getAreas());
				openSelectArea();
			}
		}

		@Override
		public void onFail() {
			try {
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
	 * The View parameter lets this be bound as a click handler from the layout. A cancelled report
	 * comes back through request code 40.
	 */
	public void onNotFindCityClick(View view) {
		if (!isLaunching) {
			isLaunching = true;

			AppPreferences.setGpsErrorSelectCity(getApplicationContext(), false);
			Intent reportIntent = new Intent(this, ReportCityActivity.class);
			reportIntent.putExtra("extra_session", session);
			reportIntent.putExtra("extra_country", country);
			startActivityForResult(reportIntent, 40);
		}
	}

	private void requestCities() {
		// Same expiry handling as requestAreas, keyed on "mTaskGetCities". The country id comes
		// from the session.
		lastTaskName = "mTaskGetCities";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			citiesTask = new GetCitiesTask(this, JSONClient.DialogType.NORMAL);
			citiesTask.setCallback(citiesCallback);
			citiesTask.execute(session.returnCountryId());
		}
	}

	private ServiceTaskCallback<GetCitiesResult> citiesCallback = new ServiceTaskCallback<GetCitiesResult>() {
		public void onSuccess(GetCitiesResult result) {
			handleCities(result);
		}

		public void handleCities(GetCitiesResult result) {
			if (result != null && result.responseCode == 0) {
				logEvent("GetCities", "");
			} else {

				// Each fetched city gets its country set to the session country with the matching
				// id, and the list is stored there and on the selected country.
				ArrayList<City> list = result.getCities();
				for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
					if (session.getAvailableCuntries().get(i).getId()
							.equals(session.returnCountryId())) {
						for (int j = 0; j < list.size(); j++) {
							list.get(j).setCountry(session.getAvailableCuntries().get(i));
						}
						session.getAvailableCuntries().get(i).setCities(list);
					}
				}

				session.getSelectedCountry().setCities(list);

				if (session.getSelectedCity() != null) {
					session.getSelectedCity().setCountry(
							session.getSelectedCountry());
				}

				// After a fetch, the selection is taken from the session, so showCountry marks
				// that city.
				selectedCity = session.getSelectedCity();
				// Only a non-empty list re-renders. An empty list passed to showCountry would
				// start yet another fetch.
				if (list.size() > 0) {
					showCountry(null);
				}
			}
		}

		@Override
		public void onFail() {
			try {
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

	@Override
	public void onTrackingFinished() {
		// Re-issues whichever request last set lastTaskName. Any other value does nothing.
		if (lastTaskName.equals("mTaskGetCityAreas")) {
			requestAreas();
		} else if (lastTaskName.equals("mTaskGetCities")) {
			requestCities();
		}
	}

}

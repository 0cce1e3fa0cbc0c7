/*
 * Reacts to the results of activities launched from the home screen and keeps the restaurant list
 * in step with them. onActivityResult dispatches on the pair of request code and result code. Most
 * branches read the updated Session back from the "extra_session" extra, refresh the city label
 * and the drawer adapter, and then start a load or another search flow through homeFragment. State
 * is shared through the session field, AppPreferences and public fields of homeFragment, so the
 * order of calls within a branch matters: flags on the fragment are set before any load starts.
 * updateLocalizedTexts rewrites the visible texts after a language change. goToMyAddress restarts
 * loading for the home address, loading the country's cities first when none are cached.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.model.Address;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.Pair;
import java.util.ArrayList;
import unnamed.R;
import unnamed.ListLoadingAnimator;
import unnamed.Listeners;
import unnamed.MenuListAdapter;

/**
 * Lint's Recycle check is suppressed for the whole activity, not for a single method.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, Listeners.Listener {

	/**
	 * Restaurant list fragment that nearly every result branch drives through resetHomeState,
	 * loadRestaurants or routeStart; most branches dereference it without a null check, so it has
	 * to exist before any result arrives.
	 */
	RestaurantListFragment homeFragment;

	/**
	 * Set to GONE right after the list loader is shown in most branches, and made VISIBLE only
	 * when request 12 is cancelled with a non-empty deep-link chain.
	 */
	RelativeLayout progressLayout;
	public TextView titleView2;

	/**
	 * Drawer adapter; after the session changes it gets computeRowHeight with whether a user hash
	 * exists, then notifyDataSetChanged, so rows follow the logged-in state.
	 */
	MenuListAdapter drawerAdapter;

    TextView categoryLabel;

	TextView cityLabel, countryLabel, addressLabel2;

	Button cancelButton, backButton, fallbackButton;

	/**
	 * Its visibility decides, after request 18, whether openSearchByCity or openSearchByAddressAux
	 * runs, and in updateLocalizedTexts whether the visible items are refreshed.
	 */
	private RelativeLayout overlayLayout;
	private ImageView logoView;
	ImageView logoImage;

	/**
	 * Updated in place when request 103 returns coordinates; homeFragment always receives a copy
	 * made with new Location, so later edits here do not reach the fragment's instance. It must be
	 * non-null before any 103 result.
	 */
	Location lastLocation;//cached

	private TextView cartText;

	// Action request flags
	ArrayList<String> userMenuItems = new ArrayList<String>();
	/**
	 * Static, so it survives across instances; filled from the "my_account_action" extra when
	 * request 20 is cancelled. An empty value logs out a user without a hash, "MyOrders" opens
	 * orders, and "MyAddresses" goes to the address flow.
	 */
	static String myAccountAction;
	/**
	 * When true, address and city results route to openSelectDelivery instead of the usual
	 * location or address handling.
	 */
	public boolean autoSelectCity = false;
	/**
	 * Cleared on any 103 result, whether it is OK or cancelled.
	 */
	boolean locationRequestPending = false;
	/**
	 * Static switch that chooses homeFragment.requestLocation with ApiConfig.timeoutMillis over
	 * startGpsUpdates whenever location has to be restarted.
	 */
	static boolean alternateFlow = false;

	/**
	 * Reset at the start of every result, whatever its codes.
	 */
	boolean activityResultPending = false;
	/**
	 * Cleared when request 12 returns OK; set when request 18 picks a city that leads to a city or
	 * address search.
	 */
	boolean cityOrCountryChosen = false;
	/**
	 * Any result leaves search mode first, so no branch runs while search mode is active.
	 */
	boolean isInSearchMode = false;
	TextView emptyText;

	Button clearButton, applyButton, aboutButton, contactButton, clearFoodButton, chainButton;

	@Override
	@SuppressLint("InlinedApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every branch runs inside this try. An exception, for example from a null data Intent on
		// getSerializableExtra, is printed and swallowed, and changes already made in that branch
		// such as a replaced session or a visibility change stay in place.
		try {

			// Cleared before any dispatch, so it is reset even for request codes that no branch
			// handles.
			AppPreferences.setRefreshedShippingAndWentBack(this, false);
			activityResultPending = false;

			if (isInSearchMode)
				exitSearchMode();

			// Result code 8 is tested before any request code, so it takes precedence for every
			// request; the drawer is rebuilt only when the returned session has a user hash.
			if (8 == resultCode) {
				session = (Session) data.getSerializableExtra("extra_session");
				if (session.getUserHash() != null)
					setupListAdapter();

			} else if (10 == requestCode && Activity.RESULT_OK == resultCode) {

				// Loader first, then the fragment's state and list are cleared before routeStart,
				// so the new search starts from an empty list with the new session.
				ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont, "onactivityresult");
				homeFragment.addressRequested = false;
				progressLayout.setVisibility(View.GONE);
				homeFragment.resetHomeState();
				session = (Session) data.getSerializableExtra("extra_session");

				homeFragment.clearRestaurants();
				updateCityLabel(true, true);

				setupListAdapter();

				routeStart();

			} else if (10 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				// Login cancelled: nothing to do
			} else if (11 == requestCode && Activity.RESULT_OK == resultCode) {
				// Redirect to my addresses
				if (autoSelectCity) {
					session = (Session) data.getSerializableExtra("extra_session");
					openSelectDelivery();
				} else {
					goToMyAddress(data);
				}

			} else if (11 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				// Even a cancelled request 11 carries a session. When restaurants are loaded and
				// the home address was not deleted, the saved addresses are scanned for one with
				// the home address's id that is no longer equal to it. Example: home id "5" with
				// an old street and a saved entry with id "5" and a new street gives
				// homeAddressChanged true, and that entry becomes the home address. If several
				// entries match, the last one wins.
				session = (Session) data.getSerializableExtra("extra_session");
				boolean homeAddressDeleted = data.getBooleanExtra("homeAddressDeleted", false);
				if ((homeFragment.restaurants != null) && (!homeAddressDeleted)) {
					Address addr = null;
					boolean homeAddressChanged = false;
					if (AppPreferences.isSearchRestosForMyAddresses(this)) {
						for (int i = 0; i < session.getMyLocations().size(); i++) {
							if (session.getHomeAddress().getId().equals(((Address) session.getMyLocations().get(i)).getId())
									&& (!session.getHomeAddress().equals(session.getMyLocations().get(i)))) {
								addr = (Address) session.getMyLocations().get(i);
								homeAddressChanged = true;

							}
						}
						// With no edited match, nothing restarts and the current list stays as it
						// is.
						if (homeAddressChanged) {
							session.setHomeAddress(addr);
							ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont,
									"onactivityresult");
							// The location and address buttons and the nav buttons are disabled
							// before routeStart, and none of them are re-enabled in this branch.
							homeFragment.locationButton.setEnabled(false);
							homeFragment.addressButton.setEnabled(false);
							progressLayout.setVisibility(View.GONE);
							setNavButtonsEnabled(false);
							routeStart();
						}
					}
				} else {
					ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont, "onactivityresult");
					homeFragment.locationButton.setEnabled(false);
					homeFragment.addressButton.setEnabled(false);
					progressLayout.setVisibility(View.GONE);
					setNavButtonsEnabled(false);
					routeStart();
				}

			} else if (12 == requestCode && Activity.RESULT_OK == resultCode) {
				cityOrCountryChosen = false;
				ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont, "onactivityresult");
				progressLayout.setVisibility(View.GONE);
				session = (Session) data.getSerializableExtra("extra_session");

				// The promo entry is dropped only if it is present and the stored city code is not
				// in promotion.
				if (userMenuItems.contains(session.getPromoButtonText())
						&& !session.isInPromotion(AppPreferences.getCityCode(this)))
					userMenuItems.remove(session.getPromoButtonText());

				// The row height is computed before the label and the notify call, so the adapter
				// redraws with the height for the current login state.
				drawerAdapter.computeRowHeight(session.getUserHash() != null);
				if (session.getUserHash() == null)
					updateCityLabel(false, true);
				else
					updateCityLabel(true, true);

				drawerAdapter.notifyDataSetChanged();

				// Any running search task is cancelled before the new country's load starts.
				if (homeFragment != null && homeFragment.searchTask != null)
					homeFragment.searchTask.cancel(true);

				// The dialog set (mx, ec, co, pe) and the direct-load set (ve, mx, pa, ec) differ.
				// For example, "mx" shows the dialog and loads without coordinates, "co" shows the
				// dialog and then calls routeStart, and "ve" loads without a dialog.
				if (session.returnCountryCode().equals("mx")
						|| session.returnCountryCode().equals("ec")
						|| session.returnCountryCode().equals("co")
						|| session.returnCountryCode().equals("pe"))
					showCountryDialog(session.returnCountryCode());
				if (session.returnCountryCode().equals("ve")
						|| session.returnCountryCode().equals("mx")
						|| session.returnCountryCode().equals("pa")
						|| session.returnCountryCode().equals("ec")) {
					homeFragment.resetHomeState();
					homeFragment.loadRestaurants("", "", null);
				} else
					routeStart();

			} else if (12 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				// Continue deep link flow

				session = (Session) data.getSerializableExtra("extra_session");
				// Progress and list are shown only when the session carries a non-empty deep-link
				// chain; otherwise nothing changes.
				if (session.getDeepLinkChain() == null || session.getDeepLinkChain().equals(""))
					;

				else {
					progressLayout.setVisibility(View.VISIBLE);
					homeFragment.getListView().setVisibility(View.VISIBLE);
				}
			} else if (16 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				restoreFavorites();

			} else if (17 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				session = (Session) data.getSerializableExtra("extra_session");
				restoreFavorites();
			} else if (13 == requestCode && Activity.RESULT_OK == resultCode) {
				// Both fragment flags are set before any branch below, including the Brazil path,
				// starts a search.
				homeFragment.cityRequested = true;
				homeFragment.locating = true;
				session = (Session) data.getSerializableExtra("extra_session");

				City city = (City) data.getSerializableExtra("extra_city");
				// With "isBrazil" the city is not stored here; the address search receives the
				// city together with the country from the extra.
				if (data.getBooleanExtra("isBrazil", false)) {
					openSearchByAddressAux(city, (Country) data.getSerializableExtra("extra_country"), false);
				} else {

					ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont, "onactivityresult");

					// The city and its country go into both the session and AppPreferences, so
					// later reads of the city code see the new city.
					session.setSelectedCity(city);
					session.setSelectedCountry(city.getCountry());

					AppPreferences.setCityCode(this, city.getCountry().getCode());
					AppPreferences.setCity(this, city);

					// Takes the normal path unless the pending action stored while no country or
					// city was set equals the by-city or the alternative search action.
					if (!AppPreferences.getActionRequestedWhenNoCountryOrCity(getApplicationContext()).equals(
							getString(R.string.action_search_by_city))
							&& !AppPreferences.getActionRequestedWhenNoCountryOrCity(getApplicationContext()).equals(
									getString(R.string.action_search_alternative))) {

						if (session.getUserHash() != null) {
							// A logged-in user's saved locations are cleared once a new city is
							// set.
							session.getMyLocations().clear();
						}

						// Coordinates default to "" so the checks below can detect that the aux
						// coordinates are missing.
						String latitude = "", longitude = "";
						if (AppPreferences.getCoordinatesAux(getApplicationContext()) != null) {

							latitude = (String) AppPreferences.getCoordinatesAux(getApplicationContext()).getFirst();
							longitude = (String) AppPreferences.getCoordinatesAux(getApplicationContext()).getSecond();
						}

						// Matches odd cities in mx, ve, pa or ec, and odd Uruguayan cities other
						// than Montevideo. For example, an odd city in "uy" named Salto takes this
						// branch, while Montevideo goes to the else branch.
						if (city.isOddCity()
								&& ((city.getCountry().getCode().equals("mx"))
								|| (city.getCountry().getCode().equals("ve"))
								|| (city.getCountry().getCode().equals("pa"))
								|| (city.getCountry().getCode().equals("ec"))
								|| (city.getCountry().getCode().equals("uy") && !city.getName().equals("Montevideo")))) {
							if (session.getUserHash() == null)
								updateCityLabel(false, true);
							else
								updateCityLabel(true, true);

							// Loads by position only when stored coordinates exist and both aux
							// strings are non-empty; the area id is reset to -1 and
							// current-location search is turned on first. Otherwise it loads
							// without coordinates.
							if (homeFragment != null && AppPreferences.getCoordinates(getApplicationContext()) != null
									&& !latitude.equals("") && !longitude.equals("")) {
								AppPreferences.setAreaId(getApplicationContext(), -1L);
								AppPreferences.setSearchRestosForCurrentLocation(getApplicationContext(), true);

								homeFragment.locationEnabled = true;
								homeFragment.loadRestaurants(latitude, longitude, null);
							} else {
								homeFragment.loadRestaurants("", "", null);
							}

						} else {
							// The check uses getCoordinates while the load passes the aux latitude
							// and longitude; with no stored coordinates the flow falls back to
							// searching by address in the city.
							if (homeFragment != null && AppPreferences.getCoordinates(getApplicationContext()) != null
									&& !AppPreferences.getCoordinates(getApplicationContext()).equals("")) {

								AppPreferences.setSearchRestosForCurrentLocation(getApplicationContext(), true);

								homeFragment.locationEnabled = true;

								homeFragment.loadRestaurants(latitude, longitude, null);

							} else {
								openSearchByAddressAux(city, null, false);
							}
						}
						drawerAdapter.notifyDataSetChanged();
					} else {
						// Resetting the pending action to "None" makes sure it is acted on only
						// once.
						AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), "None");
						if (session.returnCountryCode().equals("mx")
								|| session.returnCountryCode().equals("ec")
								|| session.returnCountryCode().equals("co")
								|| session.returnCountryCode().equals("pe"))
							showCountryDialog(session.returnCountryCode());

						// The condition is the negation of the one used in the first branch:
						// cities that are not odd in the listed countries load directly without
						// coordinates.
						if (!city.isOddCity()
								&& ((city.getCountry().getCode().equals("mx"))
								|| (city.getCountry().getCode().equals("ve"))
								|| (city.getCountry().getCode().equals("pa"))
								|| (city.getCountry().getCode().equals("ec"))
								|| (city.getCountry().getCode().equals("uy") && !city.getName().equals("Montevideo")))) {

							ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont,
									"onactivityresult");
							homeFragment.loadRestaurants("", "", null);

						} else {
							openSearchByAddressAux(city, null, false);
						}
					}

				}

			} else if (14 == requestCode && Activity.RESULT_OK == resultCode) {
				// Request 14 stores the city the same way as request 13, but it has no Brazil
				// path, and it updates the labels and the drawer before any search starts.
				homeFragment.cityRequested = true;
				homeFragment.locating = true;
				session = (Session) data.getSerializableExtra("extra_session");
				City city2 = (City) data.getSerializableExtra("extra_city");
				session.setSelectedCity(city2);
				session.setSelectedCountry(city2.getCountry());
				AppPreferences.setCityCode(this, city2.getCountry().getCode());
				AppPreferences.setCity(this, city2);
				if (session.getUserHash() != null)
					session.getMyLocations().clear();
				if (session.getUserHash() == null)
					updateCityLabel(false, true);
				else
					updateCityLabel(true, true);

				drawerAdapter.notifyDataSetChanged();
				String latitude = "", longitude = "";
				if (AppPreferences.getCoordinatesAux(getApplicationContext()) != null) {

					latitude = (String) AppPreferences.getCoordinatesAux(getApplicationContext()).getFirst();
					longitude = (String) AppPreferences.getCoordinatesAux(getApplicationContext()).getSecond();
				}

				if (session.returnCountryCode().equals("mx")
						|| session.returnCountryCode().equals("ec")
						|| session.returnCountryCode().equals("co")
						|| session.returnCountryCode().equals("pe"))
					showCountryDialog(session.returnCountryCode());

				// When the pending action was the by-city search, it is consumed and the city
				// search opens instead of a restaurant load.
				if (AppPreferences.getActionRequestedWhenNoCountryOrCity(getApplicationContext()).equals(
						getString(R.string.action_search_by_city))) {
					AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), "None");

					openSearchByCity(city2);

				} else {
					ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont, "onactivityresult");
					if (!city2.isOddCity()
							&& ((city2.getCountry().getCode().equals("mx"))
							|| (city2.getCountry().getCode().equals("ve"))
							|| (city2.getCountry().getCode().equals("pa"))
							|| (city2.getCountry().getCode().equals("ec"))
							|| (city2.getCountry().getCode().equals("uy") && !city2.getName().equals("Montevideo")))) {

						// Logged with "latitude,longitude"; with no aux coordinates the value is
						// just ",".
						homeFragment.logEvent("cityNotFound", latitude + "," + longitude);
						if (homeFragment != null && AppPreferences.getCoordinates(getApplicationContext()) != null
								&& !latitude.equals("") && !longitude.equals("")) {

							AppPreferences.setSearchRestosForCurrentLocation(getApplicationContext(), true);

							homeFragment.locationEnabled = true;

							homeFragment.loadRestaurants(latitude, longitude, null);
						} else {
							homeFragment.loadRestaurants("", "", null);
						}
					} else {

						// Area search is turned off before the coordinates check in this branch
						// only.
						AppPreferences.setSearchRestosForArea(getApplicationContext(), false);
						homeFragment.logEvent("cityNotFound", latitude + "," + longitude);
						if (homeFragment != null && AppPreferences.getCoordinates(getApplicationContext()) != null
								&& !AppPreferences.getCoordinates(getApplicationContext()).equals("")) {

							AppPreferences.setSearchRestosForCurrentLocation(getApplicationContext(), true);

							homeFragment.locationEnabled = true;
							homeFragment.loadRestaurants(latitude, longitude, null);
						} else {
							openSearchByAddressAux(city2, null, false);
						}
					}
				}

			} else if (14 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				// A cancelled request 14 restarts location through the same switches as a
				// cancelled request 15.
				if (autoSelectCity) {
					openSelectDelivery();

				} else {
					if (alternateFlow) {
						homeFragment.requestLocation(ApiConfig.timeoutMillis);
					}
					else
					{
						homeFragment.startGpsUpdates();
					}
					
				}

			} else if (15 == requestCode
					&& resultCode == Activity.RESULT_CANCELED) {

				// Settings.Secure.LOCATION_MODE exists only from API 19, so older devices check
				// the providers instead and act only when the network provider is on and GPS is
				// off.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
					if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
							&& !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						homeFragment.refreshRestaurants(false, false);
						logoView.setVisibility(View.GONE);
						cartText.setVisibility(View.GONE);

						if (alternateFlow) {
							homeFragment.requestLocation(ApiConfig.timeoutMillis);
						} else if (homeFragment.googleApiClient.d() && !homeFragment.googleApiClient.e()) {
							homeFragment.startLocationUpdates();
							homeFragment.locationHandler.postDelayed(homeFragment.locationTask, ApiConfig.timeoutMillis);
						} else {
							homeFragment.stopLocationUpdates();
						}

					}

				} else { // End if no kitkat
					// Defaults to OFF, so a missing setting takes the OFF case.
					int locationMode = Settings.Secure.LOCATION_MODE_OFF;
					try {
						locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
					}

					// OFF breaks and then hides the list. Any of the three enabled modes refreshes
					// the list and restarts locating before hiding it. An unknown mode returns
					// early, which leaves the list visible.
					switch (locationMode) {
						case Settings.Secure.LOCATION_MODE_OFF:
							break;
						case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
						case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
						case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
							homeFragment.refreshRestaurants(false, false);
							logoView.setVisibility(View.GONE);
							cartText.setVisibility(View.GONE);
							if (autoSelectCity) {
								openSelectDelivery();

							} else {
								if (alternateFlow) {
									homeFragment.requestLocation(ApiConfig.timeoutMillis);
								}
								else{
									homeFragment.startGpsUpdates();
								}
							}
							break;
						default:
							return;
					}
					homeFragment.getListView().setVisibility(View.GONE);

				}

			} else if (17 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				session = (Session) data.getSerializableExtra("extra_session");

			} else if (18 == requestCode && Activity.RESULT_OK == resultCode) {
				// The old country code is captured before the session is replaced, so it can be
				// compared with the newly chosen country.
				String oldCountryCode = session.returnCountryCode();
				session = (Session) data.getSerializableExtra("extra_session");

				if (data.getBooleanExtra("isBrazil", false)) {
					Country country = (Country) data.getSerializableExtra("extra_country");
					// Saved locations are cleared only when the country actually changed and a
					// user is logged in.
					if (!oldCountryCode.equals(country.getCode())) {
						if (session.getUserHash() != null) {
							session.getMyLocations().clear();
						}
					}
					openSearchByCountry(country);

				} else {
					City city = (City) data.getSerializableExtra("extra_city");
					if (!oldCountryCode.equals(city.getCountry().getCode())) {
						if (session.getUserHash() != null) {
							session.getMyLocations().clear();
						}
					}

					AppPreferences.setCityCode(this, city.getCountry().getCode());
					AppPreferences.setCity(this, city);

					if (session.getUserHash() == null)
						updateCityLabel(false, true);
					else
						updateCityLabel(true, true);

					drawerAdapter.notifyDataSetChanged();
					if (city.getCountry().getCode().equals("mx")
							|| city.getCountry().getCode().equals("ec")
							|| city.getCountry().getCode().equals("co")
							|| city.getCountry().getCode().equals("pe"))
						showCountryDialog(city.getCountry().getCode());
					// Cities that are not odd in the listed countries load at once without
					// coordinates. Any other city marks cityOrCountryChosen and opens the city
					// search, or the address search when the overlay is visible.
					if (!city.isOddCity()
							&& ((city.getCountry().getCode().equals("mx"))
							|| (city.getCountry().getCode().equals("ve"))
							|| (city.getCountry().getCode().equals("pa"))
							|| (city.getCountry().getCode().equals("ec"))
							|| (city.getCountry().getCode().equals("uy") && !city.getName().equals("Montevideo")))) {
						ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont, "onactivityresult");
						progressLayout.setVisibility(View.GONE);
						homeFragment.resetHomeState();
						homeFragment.loadRestaurants("", "", null);
					} else {
						cityOrCountryChosen = true;
						if (homeFragment != null && overlayLayout.getVisibility() != View.VISIBLE)
							openSearchByCity(city);
						else {
							openSearchByAddressAux(city, null, false);

						}
					}

				}

			} else if (18 == requestCode && resultCode == Activity.RESULT_CANCELED) {

				// A cancelled request 18 only refreshes the label and the drawer for the current
				// login state.
				if (session.getUserHash() == null)
					updateCityLabel(false, true);
				else
					updateCityLabel(true, true);

				drawerAdapter.notifyDataSetChanged();

			} else if (19 == requestCode && Activity.RESULT_OK == resultCode) {
				session = (Session) data.getSerializableExtra("extra_session");

				Restaurant changedRestaurant = (Restaurant) data.getSerializableExtra("extra_restaurant");
				// Looks up the changed restaurant's index in the loaded list; if several match,
				// the last one wins, and if none matches the index stays 0. Example: a match at
				// index 2 gives clickedPosition 3, and no match gives 1.
				int countPromotion = 0;
				if (homeFragment != null && homeFragment.restaurants != null) {
					for (int i = 0; i < homeFragment.restaurants.size(); i++) {

						if (changedRestaurant.getId().equals(homeFragment.restaurants.get(i).getId()))
							countPromotion = i;

					}

				}
				homeFragment.clickedPosition = countPromotion + 1;
				homeFragment.openRestaurant(changedRestaurant, true, null);

			} else if (19 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				if (data.getBooleanExtra("mapError", false)) {

				}

				else {
					session = (Session) data.getSerializableExtra("extra_session");

				}

			} else if (23 == requestCode) {
				// No action for this request

			} else if (20 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				// Request 20 restores favourites and rebuilds the drawer before acting on the
				// account action, so the menu already reflects the returned session.
				session = (Session) data.getSerializableExtra("extra_session");
				restoreFavorites();
				myAccountAction = (String) data.getSerializableExtra("my_account_action");
				boolean languageChanged = data.getBooleanExtra("language_changed", false);
				setupListAdapter();
				if (drawerAdapter != null) {
					drawerAdapter.notifyDataSetChanged();
				}

				// Texts are re-localised only when the extra reports a language change.
				if (languageChanged) {
					updateLocalizedTexts();

				}

				// An empty action with no user hash hides the list and logs out; an empty action
				// while logged in does nothing more.
				if (myAccountAction.equals("")) {
					if (session.getUserHash() == null) {
						if (homeFragment != null)
							homeFragment.getListView().setVisibility(View.GONE);
						logout();
					}
				} else if (myAccountAction.equals("MyOrders")) {
					openUserOrders();
				} else if (myAccountAction.equals("MyAddresses")) {
					if (autoSelectCity) {
						session = (Session) data.getSerializableExtra("extra_session");
						openSelectDelivery();
					} else {
						goToMyAddress(data);
					}

				}

			} else if ((21 == requestCode) && Activity.RESULT_OK == resultCode) {
				session = (Session) data.getSerializableExtra("extra_session");

			} else if ((22 == requestCode) && resultCode == Activity.RESULT_CANCELED) {
				session = (Session) data.getSerializableExtra("extra_session");

			} else if (Activity.RESULT_OK == resultCode && 103 == requestCode) {
				locationRequestPending = false;
				session = (Session) data.getSerializableExtra("extra_session");
				// The "coordinates" Pair holds Double values, latitude first, which are copied
				// into the cached location.
				Pair locationCoords = (Pair) data.getSerializableExtra("coordinates");
				lastLocation.setLatitude((Double) locationCoords.getFirst());
				lastLocation.setLongitude((Double) locationCoords.getSecond());

				// The loader is hidden and shown again to restart it; the fragment then gets a
				// copy of the location before locateUser runs.
				ListLoadingAnimator.getInstance().hideLoader(this, homeFragment, false, "onactivityresult");
				ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont, "onactivityresult");
				homeFragment.lastLocation = new Location(lastLocation);
				homeFragment.locateUser();

			} else if (Activity.RESULT_CANCELED == resultCode && 103 == requestCode) {
				locationRequestPending = false;
				session = (Session) data.getSerializableExtra("extra_session");
				// When the result is cancelled, the fragment locates from the cached location as
				// it was, without new coordinates.
				homeFragment.lastLocation = new Location(lastLocation);
				ListLoadingAnimator.getInstance().hideLoader(this, homeFragment, false, "onactivityresult");
				ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont, "onactivityresult");
				homeFragment.locateUser();

			} else if ((Activity.RESULT_OK == resultCode) && (121 == requestCode)) {

				session = (Session) data.getSerializableExtra("extra_session");
				// Pick-up results reload without coordinates. Otherwise the first enabled search
				// preference wins, in this order: my addresses, street, area, then the device
				// location.
				if (session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.PICK_UP) {
					ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont, "onactivityresult");
					progressLayout.setVisibility(View.GONE);
					homeFragment.resetHomeState();
					homeFragment.loadRestaurants("", "", null);
				} else {

					if (AppPreferences.isSearchRestosForMyAddresses(getApplicationContext())) {
						goToMyAddress(data);

					} else if (AppPreferences.isSearchRestosForStreet(getApplicationContext())) {
						homeFragment.showEnteredStreet();

					} else if (AppPreferences.isSearchRestosForArea(getApplicationContext())) {

						homeFragment.resetHomeState();

						homeFragment.loadRestaurants("", "", null);
					} else
						searchByMyLocation(false);

				}
			} else if (resultCode == Activity.RESULT_CANCELED && 121 == requestCode) {

				// A cancelled request 121 follows the same preference order, without the pick-up
				// check.
				session = (Session) data.getSerializableExtra("extra_session");
				if (AppPreferences.isSearchRestosForMyAddresses(getApplicationContext())) {
					goToMyAddress(data);

				} else if (AppPreferences.isSearchRestosForStreet(getApplicationContext())) {
					homeFragment.showEnteredStreet();

				} else if (AppPreferences.isSearchRestosForArea(getApplicationContext())) {

					homeFragment.resetHomeState();

					homeFragment.loadRestaurants("", "", null);
				} else
					searchByMyLocation(false);

			} else {
				// Unhandled pairs still take the returned session, then pass to the base class.
				session = (Session) data.getSerializableExtra("extra_session");
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Called after request 20 reports a language change: it re-applies every visible string from
	 * resources and rebuilds the menu items. Nav buttons are re-enabled first.
	 */
	private void updateLocalizedTexts() {

		setNavButtonsEnabled(true);

		logoImage.setImageResource(R.drawable.home_logo);

		cityLabel.setText(getString(R.string.city_label));
		addressLabel2.setText(getString(R.string.address_label));
		countryLabel.setText(getString(R.string.country_label));
		backButton.setText(getString(R.string.back_label));
		fallbackButton.setText(getString(R.string.fallback_label));
		cancelButton.setText(getString(R.string.cancel_label));
		// The badge is updated only when both pending results and the adapter exist, using the
		// adapter's current count.
		if (homeFragment.pendingResults != null && homeFragment.restaurantAdapter != null)
			homeFragment.updateBadge(homeFragment.restaurantAdapter.getCount());

		// The empty-list text quotes the last search; for a last search of "pizza" it reads as the
		// no_results_for string followed by "pizza" in quotes and a period.
		emptyText.setText(getString(R.string.no_results_for) + " \"" + homeFragment.lastSearch + "\".");
		cartText.setText(getString(R.string.cart_label));

		// Adapter labels and the category count are refreshed only when the adapter exists;
		// visible items are refreshed when either the overlay or the logo is showing.
		if (homeFragment.restaurantAdapter != null || overlayLayout.getVisibility() == View.VISIBLE || logoView.getVisibility() == View.VISIBLE) {
			if (homeFragment.restaurantAdapter != null) {

				categoryLabel.setText(""+homeFragment.restaurantAdapter.getCount());
				homeFragment.restaurantAdapter.refreshLabels();
				homeFragment.restaurantAdapter.notifyDataSetChanged();
			}

			refreshVisibleItems();

		}

		buildMenuItems();

		applyButton.setText(getString(R.string.apply_label));
		clearFoodButton.setText(getString(R.string.apply_label));

		// This uses the resource-id overload of setText, which resolves the string itself.
		titleView2.setText(R.string.title_label);

		// These buttons get fresh text from resources after the language change.
		chainButton.setText(getString(R.string.chain_label));
		aboutButton.setText(getString(R.string.about_label));
		contactButton.setText(getString(R.string.contact_label));
        clearButton.setText(getString(R.string.apply_label));
		
	}

	/**
	 * Shared by requests 11, 20 and 121: it shows the loader, takes the returned session and
	 * resets the fragment before reloading around the home address.
	 */
	private void goToMyAddress(Intent data) {

		ListLoadingAnimator.getInstance().showLoader(this, homeFragment, loaderFont, "handlegotomyaddress");
		progressLayout.setVisibility(View.GONE);

		session = (Session) data.getSerializableExtra("extra_session");
		homeFragment.resetHomeState();

		// With no cities cached for the selected country, the cities are loaded by country id with
		// firstLoad set; otherwise the home address's city is applied directly. getSelectedCountry
		// must be non-null here.
		if (session.getSelectedCountry().getCities().size() == 0) {

			homeFragment.firstLoad = true;
			homeFragment.loadCities(session.returnCountryId());
		} else {

			applyHomeAddressCity(true);
		}
	}

}

/*
 * Runs the home screen that lists restaurants. It routes each incoming intent that carries a
 * serialized Session into one flow: password-reset login, a deep-linked category, discount, chain
 * or single restaurant, or a plain refresh by address or location. Each flow drives the
 * RestaurantListFragment held in homeFragment. One Session object is shared with every activity
 * started from here under the "extra_session" key. Drawer text lives in two lists, guestMenuItems
 * and userMenuItems. buildMenuItems fills them, and updateCityLabel later patches them in place,
 * relying on the city entry sitting at index 1. checkCalendarTimeout compares the saved calendar
 * with a timeout and, once it has passed, clears every filter and restarts the home flow.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.q;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.FilterConfiguration;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.services.core.JSONClient;
import com.privodex.services.restaurantmanager.SearchRestaurantsResult;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.CardImageUtils;
import com.privodex.utils.Pair;
import com.privodex.utils.RestaurantGroups;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import unnamed.R;
import unnamed.ItemHandler;
import unnamed.ListLoadingAnimator;
import unnamed.MenuListAdapter;
import unnamed.RestaurantFilters;
import unnamed.RestaurantListItem;

@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.OnInsetsCallback, ItemHandler.ItemCallback {

    /**
     * Hidden each time ListLoadingAnimator shows its loader, so only one loading indicator is
     * visible at a time.
     */
    RelativeLayout progressLayout;
    /**
     * Dereferenced without a null check in searchByMyLocation, openOddCitiesMap,
     * applyHomeAddressCity and most onNewIntent branches, so it must be set before those run.
     */
    RestaurantListFragment homeFragment;

    /**
     * May still be null when setupListAdapter runs, which is why that method checks it;
     * refreshVisibleItems relies on its own catch instead.
     */
    private ListView drawerList2;
    /**
     * Rebuilt by setupListAdapter from userMenuItems; applyHomeAddressCity always calls
     * notifyDataSetChanged on it, so it must exist before that method runs.
     */
    MenuListAdapter drawerAdapter;

    /**
     * Checked from code by the discount deep link, just before applyRefineFilters reads the refine
     * settings.
     */
    public SwitchCompat discountSwitch;


    public FilterConfiguration filterConfiguration;

    /**
     * Together with selectedPaymentMethod, set back to null only when checkCalendarTimeout finds
     * the timeout has passed.
     */
    Category selectedCategory;
    PaymentMethodForRefine selectedPaymentMethod;

    Dialog dialog;

    Dialog errorDialog;

    Button cancelButton;

    /**
     * Cleared on every new intent and saved in onSaveInstanceState under the "search" key.
     */
    private String searchQuery = "";

    /**
     * Entry text for the drawer, guest and logged-in variants; both lists keep the home entry at
     * index 0 and the city entry at index 1.
     */
    ArrayList<String> guestMenuItems = new ArrayList<>();
    ArrayList<String> userMenuItems = new ArrayList<>();

    TextView titleView;

    /**
     * Zero by default and passed unchanged, with actionBarHeight, into the MenuListAdapter built
     * by setupListAdapter.
     */
    int orderCount = 0;

    int actionBarHeight = 0;

    /**
     * Deep link branches set this and chainModeActive as a pair: the category and discount
     * branches turn this on, and the chain branches turn chainModeActive on, always clearing the
     * other.
     */
    boolean categoryModeActive = false;
    boolean chainModeActive = false;

    /**
     * Set once a restaurant deep link is handled; while true, a later category or discount deep
     * link throws away the cached category adapter and starts a full init. Saved as
     * "deeplinking_made".
     */
    boolean deepLinkHandled = false;

    /**
     * Set by openOddCitiesMap before that activity starts and saved as "navigateToOddCities".
     */
    boolean locationRequestPending = false;

    boolean cityOrCountryChosen = false;

    /**
     * Cleared by both chain deep link branches when they start handling the chain.
     */
    public boolean chainDeepLinkPending = false;

    /**
     * Saved as the "coordinates" parcelable; openOddCitiesMap reads homeFragment.lastLocation
     * instead of this field.
     */
    Location lastLocation;

    /**
     * Switches the session to the city whose name equals the home address city name. It then
     * rewrites the drawer city label and, when refreshResults is true, reloads or re-shows
     * results. Only cities of the currently selected city's country are searched, and only when
     * some available country's code matches the session country code. There is no break, so if
     * several names match, the last one wins. If none match, the selected city stays as it was.
     */
    private void applyHomeAddressCity(boolean refreshResults) {
        String addressCity = session.getHomeAddress().getCityName();

        for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
            if (((Country) session.getAvailableCuntries().get(i)).getCode().equals(session.returnCountryCode())) {
                for (int j = 0; j < session.getSelectedCity().getCountry().getCities().size(); j++) {
                    if (((City) session.getSelectedCity().getCountry().getCities().get(j)).getName().equals(addressCity)) {
                        session.setSelectedCity((City) session.getSelectedCity().getCountry().getCities().get(j));
                        session.setSelectedCountry(session.getSelectedCity().getCountry());
                        // Areas are cleared whenever the selected city changes, and the new city
                        // is stored in preferences in the same step.
                        session.setAreas(null);
                        AppPreferences.setCity(this, session.getSelectedCity());
                    }
                }
            }
        }

        // For "ve", "mx", "pa" and "ec" a refresh always reloads the list with empty arguments.
        // For other countries only a non-odd city in "uy" other than Montevideo reloads;
        // everything else shows the home address. Example: "uy" with the city Montevideo ends in
        // showHomeAddress.
        if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("pa") || session.returnCountryCode().equals("ec")) {
            if (session.getUserHash() == null) {
                // Passing true as replaceEntry overwrites index 1 of the guest list (no user hash)
                // or of the user list, so neither list grows.
                updateCityLabel(false, true);
            } else {
                updateCityLabel(true, true);
            }

            if (refreshResults) {
                homeFragment.loadRestaurants("", "", null);
            }
        } else {

            if (session.getUserHash() == null) {
                updateCityLabel(false, true);
            } else {
                updateCityLabel(true, true);
            }

            if (refreshResults) {
                if (!session.getSelectedCity().isOddCity() && session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")) {
                    homeFragment.loadRestaurants("", "", null);
                } else {
                    homeFragment.showHomeAddress();
                }
            }
        }

        // The menu lists were edited in place, so the adapter must be told before the drawer
        // redraws.
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Merges the session from the new intent into this activity, then picks exactly one flow in a
     * fixed order: password reset, deep link category, discount, chain without S2 criteria,
     * restaurant extra, and finally S2 chain or a normal refresh. Example: a session with both a
     * deep link category and a chain takes only the category branch. Any exception is printed and
     * swallowed, so a failure midway leaves the state set up to that point.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so later getIntent calls see this one rather than the intent
        // that first created the activity.
        setIntent(intent);

        try {

            // These resets run for every new intent, even one without a session extra.
            AppPreferences.setSearchRestosForFavorites(getApplicationContext(), false);

            searchQuery = "";

            if (homeFragment != null) {
                if (homeFragment.searchMenuItem != null) {
                    q.c(homeFragment.searchMenuItem);
                }
            }

            // All routing below needs a session extra; an intent without one stops after the
            // resets above.
            if (intent.getSerializableExtra("extra_session") != null) {
                // With a session already present, only the listed fields move from the incoming s
                // into the existing object, so references to it stay valid. The available
                // countries and tags dictionary go the other way, from the current session into s.
                if (session != null) {
                    Session s = (Session) (intent.getSerializableExtra("extra_session"));
                    s.setAvailableCuntries(session.getAvailableCuntries());
                    s.setTagsDictionary(session.getTagsDictionary());

                    session.setDeepLinkCountry(s.getDeepLinkCountry());
                    session.setDeepLinkChain(s.getDeepLinkChain());
                    session.setDeepLinkS2criteria(s.isDeepLinkS2criteria());
                    session.setDeepLinkCategory(s.getDeepLinkCategory());
                    session.setDeepLinkLanding(s.getDeepLinkLanding());
                    session.setDeepLinkRestaurant(s.getDeepLinkRestaurant());
                    session.setDeepLinkURL(s.getDeepLinkURL());
                    session.setDeepLinkCompleteURL(s.getDeepLinkCompleteURL());
                    session.setDeepLinkDiscount(s.isDeepLinkDiscount());
                    session.setViewedStampInfo(s.isViewedStampInfo());
                    session.setFilteredStamps(s.isFilteredStamps());
                    session.setUserReceivesPushOrderConfirmation(s.isUserReceivesPushOrderConfirmation());
                    session.setUserOrderNotificationSMS(s.getUserOrderNotificationSMS());
                    session.setUserMobile(s.getUserMobile());
                    session.setRecentrlyResetPassword(s.isRecentrlyResetPassword());

                    // The full user data is taken over only when the intent flags a successful
                    // checkout.
                    if (intent.getBooleanExtra("came_from_chekcout_successful", false)) {
                        session.setUserData(s);
                    }

                    // Null home address, Visanet keys or Edenred keys in s never overwrite the
                    // values already held.
                    if (s.getHomeAddress() != null) {
                        session.setHomeAddress(s.getHomeAddress());
                        session.setHomeAddressChangedInCheckoutsuccessful(s.isHomeAddressChangedInCheckoutsuccessful());
                    }

                    if (s.getVisanetKeys() != null) {
                        session.setVisanetKeys(s.getVisanetKeys());
                    }

                    if (s.getEdenredKeys() != null) {
                        session.setEdenredKeys(s.getEdenredKeys());
                    }

                } else {
                    // With no current session the incoming one is adopted as a whole.
                    session = (Session) (intent.getSerializableExtra("extra_session"));
                }

                // Read before the branch chain but used only by the restaurant branch, which runs
                // only when no category, discount or chain deep link is set.
                Restaurant r1 = (Restaurant) intent.getSerializableExtra("extra_restaurant");

                // The reset flag is cleared before the login screen opens, so this redirect
                // happens once; the screen starts with request code 10.
                if (session.isRecentrlyResetPassword()) {
                    session.setRecentrlyResetPassword(false);
                    Intent intent0 = new Intent(HomeActivity.this, UserLoginRegisterUserInterface.class);
                    intent0.putExtra("extra_session", session);
                    intent0.putExtra("register_page", "Results");
                    startActivityForResult(intent0, 10);
                } else if (session.getDeepLinkCategory() != null && !session.getDeepLinkCategory().equals("")) {

                    // After a restaurant deep link the cached categories are dropped, which sends
                    // this branch down the full init path.
                    if (deepLinkHandled) {
                        homeFragment.cachedCategoryAdapter = null;
                    }

                    // Category and discount deep links hide the cancel button, rebuild the filter
                    // buttons and reset filters before loading.
                    cancelButton.setVisibility(View.GONE);
                    setupFilterButtons();

                    resetFilters();

                    categoryModeActive = true;
                    chainModeActive = false;

                    // Without cached categories, the pending fragment tasks are cancelled so their
                    // results cannot land during the new init. The loader replaces progressLayout,
                    // and the app re-inits with an empty URL. With a cache, the matching category
                    // is selected from it directly.
                    if (homeFragment.cachedCategoryAdapter == null) {
                        if (homeFragment.searchTask != null) {
                            homeFragment.searchTask.cancel(true);
                        }
                        if (homeFragment.groupsTask != null) {
                            homeFragment.groupsTask.cancel(true);
                        }
                        if (homeFragment.deepLinkTask != null) {
                            homeFragment.deepLinkTask.cancel(true);
                        }

                        lastTaskName = "invokeAPPInit";
                        ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, lastTaskName);
                        homeFragment.resetHomeState();
                        progressLayout.setVisibility(View.GONE);

                        super.initApplicationForUrl("", JSONClient.DialogType.NONE);
                    } else {
                        int foundIndex = 0;
                        // Each cached name is entity-decoded and lowercased with the default
                        // locale before the equals check, so the deep link value must already be
                        // lowercase to match; with several matches the last index is kept.
                        for (int i1 = 0; i1 < homeFragment.cachedCategoryAdapter.getCount(); i1++) {
                            if (CardImageUtils.DecodeEntity(homeFragment.cachedCategoryAdapter.getItem(i1).getName()).toLowerCase(Locale.getDefault()).equals(session.getDeepLinkCategory())) {
                                foundIndex = i1;
                            }
                        }

                        if (foundIndex != 0) {
                            selectCategory(homeFragment.cachedCategoryAdapter, foundIndex);
                        }
                    }
                } else if (session.isDeepLinkDiscount()) {

                    // Prepares exactly like the category branch; only the cached path differs,
                    // filtering by discount instead of selecting a category.
                    if (deepLinkHandled) {
                        homeFragment.cachedCategoryAdapter = null;
                    }

                    cancelButton.setVisibility(View.GONE);
                    setupFilterButtons();

                    resetFilters();

                    categoryModeActive = true;
                    chainModeActive = false;

                    if (homeFragment.cachedCategoryAdapter == null) {
                        if (homeFragment.searchTask != null) {
                            homeFragment.searchTask.cancel(true);
                        }
                        if (homeFragment.groupsTask != null) {
                            homeFragment.groupsTask.cancel(true);
                        }
                        if (homeFragment.deepLinkTask != null) {
                            homeFragment.deepLinkTask.cancel(true);
                        }

                        lastTaskName = "invokeAPPInit";
                        ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, lastTaskName);
                        progressLayout.setVisibility(View.GONE);
                        homeFragment.resetHomeState();

                        super.initApplicationForUrl("", JSONClient.DialogType.NONE);
                    } else {
                        // Scans the loaded restaurants for any discount above zero. The switch is
                        // turned on, the refine filters applied and the panel hidden only if at
                        // least one restaurant qualifies. Otherwise the list stays unfiltered.
                        boolean hasDiscount = false;
                        for (Restaurant r : homeFragment.restaurants) {
                            if (r.getDiscount() > 0)
                                hasDiscount = true;
                        }

                        if (hasDiscount) {
                            discountSwitch.setChecked(true);
                            applyRefineFilters();
                            hideRefinePanel();
                        }
                    }
                } else if (session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("") && !session.isDeepLinkS2criteria()) {
                    // A chain deep link without S2 criteria stops app init, search and group tasks
                    // first, so only the chain groups loaded below fill the list.
                    chainDeepLinkPending = false;

                    cancelButton.setVisibility(View.GONE);
                    setupFilterButtons();

                    categoryModeActive = false;
                    chainModeActive = true;

                    if (appInitTask != null) {
                        appInitTask.cancel(true);
                    }
                    if (homeFragment.searchTask != null) {
                        homeFragment.searchTask.cancel(true);
                    }
                    if (homeFragment.groupsTask != null) {
                        homeFragment.groupsTask.cancel(true);
                    }
                    if (homeFragment.googleApiClient.e()) {
                        homeFragment.googleApiClient.c();
                    }

                    homeFragment.loadRestaurantGroups();
                } else if (r1 != null) {
                    // Marks that a restaurant deep link was handled, which affects the next
                    // category or discount deep link.
                    deepLinkHandled = true;

                    cancelButton.setVisibility(View.GONE);
                    setupFilterButtons();
                    // With no list loaded yet, running work is cancelled and the restaurant is
                    // fetched by link. Otherwise a one-restaurant search result is built from r1
                    // and passed straight to onSearchResults without a network call.
                    if (homeFragment.restaurants == null) {
                        if (appInitTask != null) {
                            appInitTask.cancel(true);
                        }

                        if (homeFragment.searchTask != null) {
                            homeFragment.searchTask.cancel(true);
                        }
                        if (homeFragment.groupsTask != null) {
                            homeFragment.groupsTask.cancel(true);
                        }
                        if (homeFragment.googleApiClient.e()) {
                            homeFragment.googleApiClient.c();
                        }
                        homeFragment.loadRestaurantByLink();
                    } else {
                        ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onnewintent");
                        homeFragment.pendingResults = new RestaurantGroups();
                        SearchRestaurantsResult r = RestaurantFilters.buildSearchResult(r1, this.getResources().getString(R.string.search_result_title), session.returnCountryCode());
                        // The old list object is emptied before the field is pointed at the new
                        // result's list.
                        homeFragment.restaurants.clear();
                        homeFragment.restaurants = r.getRestaurants();

                        homeFragment.onSearchResults(r);
                    }
                } else {
                    // Every path below clears the waiting-new-intent flag before continuing.
                    AppPreferences.setWaitingNewIntent(getApplicationContext(), false);

                    // A chain deep link with S2 criteria starts from an empty group list and goes
                    // through routeStart instead of loadRestaurantGroups.
                    if (session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("") && session.isDeepLinkS2criteria()) {
                        chainDeepLinkPending = false;

                        cancelButton.setVisibility(View.GONE);
                        setupFilterButtons();

                        categoryModeActive = false;
                        chainModeActive = true;

                        homeFragment.restaurantGroups = new ArrayList<>();
                        progressLayout.setVisibility(View.GONE);
                        ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "restogroup");

                        routeStart();
                    } else {
                        boolean refreshResults = false;

                        // Only an explicit "new_search" extra set to true asks for refreshed
                        // results.
                        if (intent.getBooleanExtra("new_search", false)) {
                            refreshResults = true;
                        }

                        // Both lists are emptied before initDrawerMenu rebuilds them, so entries
                        // are not added twice.
                        guestMenuItems.clear();
                        userMenuItems.clear();

                        initDrawerMenu();

                        // The user-mode drawer adapter is built only when a user hash exists.
                        if (session.getUserHash() != null) {
                            setupListAdapter();
                        }

                        restoreFavorites();

                        // Replaces index 1 of the user list with the label for the current country
                        // and city.
                        updateCityLabel(true, true);

                        if (session.isHomeAddressChangedInCheckoutsuccessful() && session.getHomeAddress() != null && homeFragment != null) {

                            // The flag is cleared first, so this address-change handling runs once
                            // per checkout.
                            session.setHomeAddressChangedInCheckoutsuccessful(false);

                            homeFragment.refreshRestaurants(false, false);
                            progressLayout.setVisibility(View.GONE);

                            if (homeFragment.restaurantGroups == null) {
                                homeFragment.restaurantGroups = new ArrayList<>();
                            }

                            // Called with false so it only switches the city and label; the
                            // branches below choose how to load.
                            applyHomeAddressCity(false);

                            if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("pa") || session.returnCountryCode().equals("ec")) {
                                homeFragment.resetHomeState();
                                homeFragment.loadRestaurants("", "", null);
                            } else {
                                if (session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")) {
                                    // For a Uruguayan city other than Montevideo the search is set
                                    // to use the user's addresses before reloading.
                                    AppPreferences.setSearchRestosForMyAddresses(getApplicationContext(), true);
                                    homeFragment.resetHomeState();

                                    homeFragment.loadRestaurants("", "", null);
                                } else {
                                    // Coordinates count only when both are non-null and neither is
                                    // the string "0.0" or "0". Example: a latitude of "0" clears
                                    // the home address and falls back to a current-location
                                    // search.
                                    if (session.getHomeAddress().getLatitude() != null && session.getHomeAddress().getLongitude() != null && !session.getHomeAddress().getLatitude().equals("0.0") && !session.getHomeAddress().getLongitude().equals("0.0") && !session.getHomeAddress().getLatitude().equals("0") && !session.getHomeAddress().getLongitude().equals("0")) {
                                        homeFragment.showHomeAddress();
                                    } else {
                                        session.setHomeAddress(null);
                                        AppPreferences.setSearchRestosForCurrentLocation(getApplicationContext(), true);

                                        homeFragment.reloadHome(false);
                                    }
                                }
                            }
                        } else if (refreshResults) {
                            // A new search clears the entered street and reloads through
                            // applyHomeAddressCity with refresh enabled.
                            progressLayout.setVisibility(View.GONE);
                            homeFragment.refreshRestaurants(false, false);

                            session.setEnteredStreet(null);
                            applyHomeAddressCity(true);

                        } else if (AppPreferences.isOnActivityCreatedHome(getApplicationContext()) && homeFragment != null) {
                            // The first-open flag is cleared before loading, so this path runs
                            // once after the activity is created.
                            AppPreferences.setOnActivityCreatedHome(getApplicationContext(), false);
                            homeFragment.loadRestaurants();
                        } else if (homeFragment != null) {
                            // Default path: no new search and no address change, so results come
                            // from the current location.
                            progressLayout.setVisibility(View.GONE);
                            homeFragment.refreshRestaurants(false, false);

                            searchByMyLocation(true);
                        }
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Applies favorite changes saved in preferences to the rows already shown, then refreshes the
     * adapter. The stored flag is cleared before the loop, so the changes are applied once even if
     * the loop throws. Each stored pair holds a restaurant id and its favorite state. Rows whose
     * item reports getSelected true are left untouched.
     */
    public void restoreFavorites() {
        try {
            if (AppPreferences.isFavorite(getApplicationContext())) {
                AppPreferences.setFavorite(getApplicationContext(), false);
                ArrayList<Pair<Long, Boolean>> favorites = AppPreferences.getFavorites(getApplicationContext());
                if (favorites != null) {
                    for (int i = 0; i < favorites.size(); i++) {
                        for (int i1 = 0; i1 < homeFragment.restaurantGroups.size(); i1++) {
                            if (!((RestaurantListItem) homeFragment.restaurantAdapter.getItems().get(i1)).getSelected()) {
                                if (((RestaurantListItem) homeFragment.restaurantAdapter.getItems().get(i1)).getRestaurant().getId().equals(favorites.get(i).getFirst())) {
                                    ((RestaurantListItem) homeFragment.restaurantAdapter.getItems().get(i1)).getRestaurant().setFavorite(favorites.get(i).getSecond());
                                }
                            }
                        }
                    }
                }
                homeFragment.restaurantAdapter.refreshItems();
                homeFragment.restaurantAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the shared session, search text, flags and last location so the screen can be
        // rebuilt after the process is restored.
        savedInstanceState.putSerializable("extra_session", session);
        savedInstanceState.putBoolean("deeplinking_made", deepLinkHandled);
        savedInstanceState.putSerializable("search", searchQuery);
        savedInstanceState.putBoolean("wentToCityOrCountrySelection", cityOrCountryChosen);
        // The timeout clock restarts at save time, so checkCalendarTimeout measures from this
        // moment.
        calendar = Calendar.getInstance();
        savedInstanceState.putSerializable("calendar_timeout", calendar);
        // These dialogs are removed before saving so they are not part of the saved state.
        removeDialog(78);
        removeDialog(85);
        removeDialog(99);
        removeDialog(108);
        savedInstanceState.putSerializable("navigateToOddCities", locationRequestPending);

        // putParcelable also accepts a null location, so saving works before any location is
        // known.
        savedInstanceState.putParcelable("coordinates", lastLocation);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds the logged-in drawer adapter from userMenuItems and the session's name, avatar,
     * nickname, promo text and icon, and stamp state. It then marks the restaurant adapter as
     * showing a logged user and rebinds the visible drawer rows.
     */
    private void setupListAdapter() {
        drawerAdapter = new MenuListAdapter(this, userMenuItems, session.getUserName() + " " + session.getUserLastName(), session.getUserAvatar(), orderCount, actionBarHeight, session.getUserNickname(), this, session.getPromoButtonText(), getString(R.string.menu_stamps), session.isStampNew(), isLocationServiceEnabled(), session.getPromoButtonIcon(), robotoRegular);

        // The list view may not exist yet; the adapter is still kept in drawerAdapter for later
        // use.
        if (drawerList2 != null) {
            drawerList2.setAdapter(drawerAdapter);
            drawerAdapter.notifyDataSetChanged();
            drawerList2.invalidateViews();
        }

        if (homeFragment != null) {
            if (homeFragment.restaurantAdapter != null) {
                homeFragment.restaurantAdapter.setUserLogged(true);
                homeFragment.restaurantAdapter.notifyDataSetChanged();
            }
        }

        refreshVisibleItems();
    }

    private void openOddCitiesMap() {
        // Set before the activity starts so the pending state is saved if the process is restored
        // while the map is open.
        locationRequestPending = true;
        Intent intentCitiesMap = new Intent(HomeActivity.this, OddCitiesMapActivity.class);
        intentCitiesMap.putExtra("extra_session", session);
        // Requires homeFragment.lastLocation to be non-null; the Pair holds latitude first, then
        // longitude.
        intentCitiesMap.putExtra("coordinates", new Pair(homeFragment.lastLocation.getLatitude(), homeFragment.lastLocation.getLongitude()));
        startActivityForResult(intentCitiesMap, 103);
    }

    /**
     * Opens the orders screen with the shared session, using request code 16; openUserFavorites
     * uses 17.
     */
    public void openUserOrders() {
        Intent intent4 = new Intent(HomeActivity.this, UserOrdersActivity.class);
        intent4.putExtra("extra_session", session);
        startActivityForResult(intent4, 16);
    }

    public void openUserFavorites() {
        Intent intent4 = new Intent(HomeActivity.this, UserFavoritesActivity.class);
        intent4.putExtra("extra_session", session);
        startActivityForResult(intent4, 17);
    }

    /**
     * Switches the home list to the device location. It first clears every deep link field, so
     * later intents do not route back into a deep link branch. It then drops the entered street,
     * home address, address and stored area id (set to -1L). The fragment's address and city
     * request flags are reset before reloadHome.
     */
    public void searchByMyLocation(boolean closeDrawer) {

        session.setDeepLinkCategory(null);
        session.setDeepLinkRestaurant(null);
        session.setDeepLinkChain(null);
        session.setDeepLinkDiscount(false);
        session.setDeepLinkS2criteria(false);

        homeFragment.cityRequested = false;

        ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "searchbymylocation");
        progressLayout.setVisibility(View.GONE);
        homeFragment.addressRequested = false;
        AppPreferences.setSearchRestosForCurrentLocation(this, true);
        session.setEnteredStreet(null);
        session.setHomeAddress(null);
        session.setAddress(null);
        AppPreferences.setAreaId(this, -1L);
        homeFragment.reloadHome(closeDrawer);
    }

    /**
     * Rebuilds both drawer lists from scratch. Home goes in first and the city label second, which
     * keeps the index 1 layout that updateCityLabel's replace mode relies on. Example for a guest
     * with the optional entry enabled: home, city label, optional, "Separator", guest footer.
     */
    private void buildMenuItems() {
        guestMenuItems.clear();
        userMenuItems.clear();

        guestMenuItems.add(getString(R.string.menu_home));

        // Passing false appends the city label instead of replacing index 1, because the list is
        // being rebuilt.
        updateCityLabel(false, false);

        if (getResources().getBoolean(R.bool.show_menu_optional)) {
            guestMenuItems.add(getString(R.string.menu_optional));
        }
        // The literal "Separator" is added as an ordinary entry between the main items and the
        // footer.
        guestMenuItems.add("Separator");
        guestMenuItems.add(getString(R.string.menu_guest_footer));

        userMenuItems.add(getString(R.string.menu_home));

        updateCityLabel(true, false);

        userMenuItems.add(getString(R.string.menu_orders));
        userMenuItems.add(getString(R.string.menu_favorites));

        if (getResources().getBoolean(R.bool.show_menu_user_optional)) {
            userMenuItems.add(getString(R.string.menu_user_optional));
        }

        // The stamps entry appears only once stamps onboarding is recorded in preferences.
        if (AppPreferences.isStampsOnboarding(this)) {
            userMenuItems.add(getString(R.string.menu_stamps));
        }

        if (getResources().getBoolean(R.bool.show_menu_optional)) {
            userMenuItems.add(getString(R.string.menu_optional));
        }

        // The promo text must be non-null; an empty string leaves out the promo entry.
        if (!session.getPromoButtonText().equals("")) {
            userMenuItems.add(session.getPromoButtonText());
        }
        userMenuItems.add("Separator");
        userMenuItems.add(getString(R.string.menu_user_footer));
        if (!getResources().getBoolean(R.bool.hide_menu_user_footer_extra)) {
            userMenuItems.add(getString(R.string.menu_user_footer_extra));
        }
    }

    /**
     * Rebinds the drawer rows 200 ms later on a Handler bound to the calling thread's looper. For
     * each position from the first visible one, the adapter's getView is handed the existing child
     * view, so rows are refreshed without notifyDataSetChanged. Any exception, such as a null
     * drawerList2, is printed and ignored.
     */
    public void refreshVisibleItems() {
        new android.os.Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                try {

                    int firstVisiblePosition = drawerList2.getFirstVisiblePosition();

                    int lastVisiblePosition = drawerList2.getCount();

                    for (int i = firstVisiblePosition; i < lastVisiblePosition; i++) {
                        // getChildAt is indexed from the first visible row, so position i maps to
                        // child i minus firstVisiblePosition.
                        View view = drawerList2.getChildAt(i - firstVisiblePosition);

                        drawerList2.getAdapter().getView(i, view, drawerList2);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        }, 200);
    }

    /**
     * Chooses the city label by country: "mx", "ve", "pa" and "ec" each have their own string, a
     * non-odd "uy" city other than Montevideo uses the "uy" string, and anything else uses the
     * generic one. With replaceEntry the entry at index 1 is removed and the new label inserted
     * there, keeping the list length. Otherwise the label is appended. Example: user list home,
     * city, orders with code "ec" and replace mode gives home, menu_city_ec, orders.
     */
    private void updateCityLabel(boolean forUserMenu, boolean replaceEntry) {

        try {
            if (forUserMenu) {
                // With no selected city the generic label is appended, whatever replaceEntry says.
                if (session.getSelectedCity() == null) {
                    userMenuItems.add(getString(R.string.menu_city));
                } else {
                    if (session.returnCountryCode().equals("mx")) {
                        if (replaceEntry) {
                            // remove(1) needs at least two entries; on a shorter list the
                            // exception is caught and printed, and the list is left unchanged.
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city_mx));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city_mx));
                        }

                    } else if (session.returnCountryCode().equals("ve")) {
                        if (replaceEntry) {
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city_ve));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city_ve));
                        }

                    } else if (session.returnCountryCode().equals("pa")) {
                        if (replaceEntry) {
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city_pa));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city_pa));
                        }

                    } else if (session.returnCountryCode().equals("ec")) {
                        if (replaceEntry) {
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city_ec));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city_ec));
                        }

                    } else if (!session.getSelectedCity().isOddCity() && session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")) {
                        if (replaceEntry) {
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city_uy));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city_uy));
                        }
                    } else {
                        if (replaceEntry) {
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city));
                        }
                    }
                }

            } else {
                if (session.getSelectedCity() == null) {
                    guestMenuItems.add(getString(R.string.menu_city));
                } else {
                    if (session.returnCountryCode().equals("mx")) {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city_mx));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city_mx));
                        }
                    } else if (session.returnCountryCode().equals("ve")) {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city_ve));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city_ve));
                        }
                    } else if (session.returnCountryCode().equals("pa")) {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city_pa));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city_pa));
                        }
                    } else if (session.returnCountryCode().equals("ec")) {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city_ec));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city_ec));
                        }
                    } else if (!session.getSelectedCity().isOddCity() && session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")) {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city_uy));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city_uy));
                        }
                    } else {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard using the cancel button's window token; if the button or token is
     * missing, the exception is printed.
     */
    private void hideKeyboard2() {

        try {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(cancelButton.getWindowToken(), 0);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Takes its timeout in minutes from ApiConfig.maxAttempts and converts it to milliseconds; for
     * example, 5 gives 300000 ms. If the time since calendar reaches that, all filters, sorting,
     * refine panel, keyboard and search mode are reset and the home flow restarts through
     * routeStart. Otherwise calendar is set to now, so the timeout measures the gap between calls.
     * calendar must already be set.
     */
    public void checkCalendarTimeout() {

        Calendar calendarNewTime = Calendar.getInstance();
        long mRequestTimeout = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts,
                TimeUnit.MINUTES);
        long timeDifference = calendarNewTime.getTime().getTime() - calendar.getTime().getTime();
        if (timeDifference >= mRequestTimeout) {
            selectedCategory = null;
            selectedPaymentMethod = null;

            // The filter configuration and filters are reset only when a configuration exists; the
            // selected category and payment method are cleared in either case.
            if (filterConfiguration != null) {
                filterConfiguration.resetFilterConfiguration();
                resetFilters();
            }

            Restaurant.sortBy = Restaurant.SortType.NONE;

            setupFilterButtons();

            handleBackPress();
            hideRefinePanel();
            Restaurant.sortBy = Restaurant.SortType.NONE;

            hideKeyboard();

            exitSearchMode();
            // The home flow restarts only if the fragment exists; the loader replaces
            // progressLayout before routeStart runs.
            if (homeFragment != null) {
                homeFragment.resetHomeState();
                ListLoadingAnimator.getInstance().showLoader(HomeActivity.this, homeFragment, robotoRegular, "handlecalendar");
                progressLayout.setVisibility(View.GONE);
                routeStart();
            }
        } else {
            calendar = Calendar.getInstance();
        }
    }

}

/*
 * Shows the signed-in user's favorite restaurants in a swipe-to-refresh list and lets them toggle
 * favorites or open a restaurant's detail screen. The activity holds the session, a timer and the
 * error layout, and it hosts FavoritesFragment, which runs GetFavoriteRestaurantsTask and
 * UpdateFavoriteTask and builds the list items from the results. The fragment reads shared state
 * (session, fonts, flags) by casting getActivity() to this class, so the fragment only works
 * inside it. Favorite on/off states are kept as id/flag pairs and written to AppPreferences after
 * each load and each successful update. When the last service call has expired, a request is
 * deferred, and lastTaskName tells onTrackingFinished which request to repeat.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.activities.swipefragments.SwipeFragment;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.filter.Category;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.GetFavoriteRestaurantsResult;
import com.privodex.services.usermanager.GetFavoriteRestaurantsTask;
import com.privodex.services.usermanager.UpdateFavoriteResult;
import com.privodex.services.usermanager.UpdateFavoriteTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.Pair;
import com.privodex.utils.AppPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.EventTracker;
import unnamed.RestaurantAdapter;
import unnamed.RestaurantListItem;
import unnamed.RestaurantListeners;

public class UserFavoritesActivity extends BaseActivity {

    TextView titleView;
    TextView subtitleView;
    ViewGroup contentContainer;

    RelativeLayout errorLayout;
    Dialog favoritesDialog;
    FragmentManager fragmentManager;
    FavoritesFragment favoritesFragment;
    /**
     * Set when onCreate receives saved state; together with the fragment lookup it decides whether
     * a new fragment is added.
     */
    boolean wasRestored = false;
    /**
     * Set by any favorite toggle and returned to the caller as "hasToRefreshAccount" when the user
     * backs out.
     */
    boolean accountChanged = false;
    /**
     * Written by reloadFavorites; true only for a swipe refresh, which makes the result handler
     * refresh the adapter's favorites instead of recording favorite states.
     */
    boolean forceRefresh = false;


    /**
     * List fragment that loads favorites, turns them into header and restaurant rows, and handles
     * row clicks and favorite check changes.
     */
    public static class FavoritesFragment extends SwipeFragment implements
            RestaurantListeners.RestaurantListener {

        private RestaurantAdapter adapter;
        private GetFavoriteRestaurantsTask favoritesTask;
        private UpdateFavoriteTask updateTask;

        /**
         * Latest restaurants from the favorites call; openRestaurant uses its size for tracking.
         */
        ArrayList<Restaurant> restaurants;
        /**
         * Rows handed to the adapter: header rows (no restaurant, selected true) mixed with
         * restaurant rows (selected false).
         */
        private ArrayList<RestaurantListItem> items;
        private ServiceTaskCallback<GetFavoriteRestaurantsResult> favoritesCallback = new ServiceTaskCallback<GetFavoriteRestaurantsResult>() {

            @Override
            public void onSuccess(GetFavoriteRestaurantsResult result) {
                handleFavoritesResult(result);
            }

            // The row-building branch runs when the check below passes; in the other branch only a
            // "GetFavorites" event is logged and the list is left as it was.
            private void handleFavoritesResult(GetFavoriteRestaurantsResult result) {

                if (result == null || result.responseCode != 0) {
                    restaurants = result.getRestaurants();
                    if(!restaurants.isEmpty()){
                        // With new categories enabled, each restaurant's categories are sorted in
                        // place before any rows are built.
                        if (((UserFavoritesActivity)getActivity()).session.hasNewCategoriesEnabled()) {

                            for (Restaurant r : restaurants) {
                                Collections.sort(r.getCategoriesObject(), new Comparator() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return compareCategories((Category) o1, (Category) o2);
                                    }
                                    public int compareCategories(Category first, Category second) {

                                        // Orders by sorting index when both have one; otherwise by
                                        // percentage when both have one; otherwise treats them as
                                        // equal. For example, indexes 2 and 1 put the second
                                        // first, while index null against index 1 falls back to
                                        // percentages, and with a null percentage too they compare
                                        // as 0.
                                        return first.getSortingIndex() == null || second.getSortingIndex() == null ?
                                                first.getPercentage() != null && second.getPercentage() != null ?
                                                        first.getPercentage().compareTo(second.getPercentage()) : 0 : first.getSortingIndex().compareTo(second.getSortingIndex());
                                    }
                                });


                            }
                        }

                        // The list is being shown, so the shared static paused flag is set; the
                        // empty branch below clears it instead.
                        paused = true;
                        ((UserFavoritesActivity)getActivity()).errorLayout.setVisibility(View.GONE);

                        // Items may still hold rows if it was not cleared first; reloadFavorites
                        // and applyLoginResult clear it before fetching.
                        if (items == null)
                            items = new ArrayList<RestaurantListItem>();

                        // adds the stamp mark to restaurants with stamps
                        for (Restaurant restaurant : restaurants) {
                            // A stamp mark is added when stamps are on for the session and the
                            // restaurant has stamps, unless they are ABANDONED with an average of
                            // 0 or less. For example, ABANDONED with average 3 still gets the
                            // mark.
                            if (((UserFavoritesActivity)getActivity()).session.stampsEnabled()
                                    && restaurant.getStamps() != null
                                    && (!restaurant.getStamps().getState().equals("ABANDONED") || (restaurant.getStamps().getState().equals("ABANDONED")
                                    && restaurant.getStamps().getAverage() > 0)))
                                if (restaurant.getMarks() == null) {
                                    ArrayList<String> mMarkList = new ArrayList<>();
                                    mMarkList.add("##stamp");
                                    restaurant.setMarks(mMarkList);
                                } else
                                    restaurant.getMarks().add("##stamp");
                        }

                        // Rows are grouped as delivering, then not delivering. For 3 restaurants
                        // where 2 deliver, items becomes header(2, "delivers"), r1, r2, header(1,
                        // "not_delivers"), r3, which is 5 rows.
                        int nDelivers = 0;
                        for (Restaurant restaurant : restaurants) {
                            if (restaurant.isDeliversToCoordinates())
                                ++nDelivers;
                        }

                        // Compact mode is used only when no restaurant delivers to the stored
                        // coordinates.
                        boolean convertToCompact = true;
                        if (nDelivers > 0) {
                            convertToCompact = false;
                            RestaurantListItem item = new RestaurantListItem(null);
                            item.setPosition(nDelivers);
                            item.setNote("delivers");
                            item.setSelected(true);
                            items.add(item);

                            for (Restaurant restaurant : restaurants) {
                                if (restaurant.isDeliversToCoordinates()) {
                                    items.add(new RestaurantListItem(restaurant));
                                }
                            }
                        }

                        int nNotDelivers = 0;
                        for (Restaurant restaurant : restaurants) {
                            if (!restaurant.isDeliversToCoordinates())
                                ++nNotDelivers;
                        }

                        if (nNotDelivers > 0) {
                            RestaurantListItem item = new RestaurantListItem(null);
                            item.setPosition(nNotDelivers);
                            item.setNote("not_delivers");
                            item.setSelected(true);
                            items.add(item);
                            for (Restaurant restaurant : restaurants) {
                                if (!restaurant.isDeliversToCoordinates())
                                    items.add(new RestaurantListItem(restaurant));
                            }
                        }

                        // The first load creates the adapter over items; later loads pass the
                        // rebuilt list to the existing adapter.
                        if (adapter == null)
                            createAdapter();
                        else
                            adapter.setRestaurants(items);

                        if (convertToCompact)
                            adapter.setCompact(true);

                        LocationManager lm = (LocationManager) getActivity()
                                .getSystemService(Context.LOCATION_SERVICE);
                        // Without the network location provider, fetchFavorites sent empty
                        // coordinates, so delivery info is hidden.
                        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false)
                            adapter.setShowDelivery(false);

                        if (!((UserFavoritesActivity)getActivity()).forceRefresh) {
                            for (int j = 0; j < items.size(); j++) {
                                // Only restaurant rows (selected false) are recorded; header rows
                                // have no restaurant.
                                if (items.get(j).getSelected() == false) {
                                    // An earlier pair for the same id is replaced, so each id
                                    // keeps one pair and ids no longer listed keep theirs.
                                    for (int k = favoriteStates.size() - 1; k >= 0; k--) {
                                        if (favoriteStates.get(k).getFirst().equals(items.get(j).getRestaurant().getId()))
                                            favoriteStates.remove(k);
                                    }
                                    favoriteStates.add(new Pair(items.get(j).getRestaurant()
                                            .getId(), items.get(j).getRestaurant().isFavorite()));

                                }
                            }
                            // The merged states, including those of ids no longer returned, are
                            // saved after every non-forced load.
                            AppPreferences.setFavorites(getActivity(), favoriteStates);
                        } else {

                            adapter.refreshFavorites(items);
                        }

                        // The adapter is set again on every load, including the first one created
                        // above.
                        setListAdapter(adapter);
                    }
                    else{
                        ((UserFavoritesActivity)getActivity()).errorLayout.bringToFront();
                        ((UserFavoritesActivity)getActivity()).errorLayout.setVisibility(View.VISIBLE);
                        // No favorites: the error layout is shown in front and paused is cleared
                        // so a swipe can reload.
                        paused = false;
                    }
                    // Runs for both the filled and the empty case, so the list view is brought
                    // back to the front after the error layout.
                    getListView().bringToFront();
                    getListView().setVisibility(View.VISIBLE);

                }
                else{
                    ((UserFavoritesActivity)getActivity()).logEvent("GetFavorites", "");
                }


            }

            // Any exception while showing dialog 59, for example when the fragment is no longer
            // attached, is only printed.
            @Override
            public void onFail() {
                // alerting error
                try {
                    ((UserFavoritesActivity)getActivity()).showDialog(59);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRefreshToken() {
                ((UserFavoritesActivity)getActivity()).initApplication();
            }
        };
        /**
         * Handles the result of a single favorite toggle started by updateFavorite.
         */
        private ServiceTaskCallback<UpdateFavoriteResult> updateCallback = new ServiceTaskCallback<UpdateFavoriteResult>() {

            @Override
            public void onSuccess(UpdateFavoriteResult result) {
                handleUpdateResult(result);
            }

            // Both branches clear updatingFavorite so back navigation works again.
            private void handleUpdateResult(UpdateFavoriteResult result) {

                if (result == null || result.responseCode != 0) {
                    ((UserFavoritesActivity)getActivity()).updatingFavorite = false;
                    AppPreferences.setFavorite(getActivity(), true);
                    boolean setFavorite = false;
                    int position = 0;
                    // No break, so when an id appears more than once the last matching index is
                    // replaced.
                    for (int j = 0; j < favoriteStates.size(); j++) {
                        if (favoriteStates.get(j).getFirst().equals(pendingId)) {
                            position = j;
                            setFavorite = true;
                        }
                    }

                    // Adds a pair for a new id or overwrites the stored flag, using the values
                    // captured when the task started.
                    if (setFavorite == false)
                        favoriteStates.add(new Pair(pendingId, pendingFavorite));
                    else
                        favoriteStates.set(position, new Pair<>(pendingId, pendingFavorite));

                    if (AppPreferences.isUsesAppboy(getContext())) {
                        AppboyTracker.logRestaurantFavorite(((UserFavoritesActivity)getActivity()), favoriteFlag, pendingRestaurant);
                    }
                    // Saves the whole state list after each successful toggle, as the favorites
                    // handler does after a load.
                    AppPreferences.setFavorites(getActivity(), favoriteStates);
                }
                else{
                    ((UserFavoritesActivity)getActivity()).updatingFavorite = false;
                    ((UserFavoritesActivity)getActivity()).logEvent("UpdateFavorites", "");
                }
            }

            // Failure also clears updatingFavorite before the dialog, so a failed toggle does not
            // block onBackPressed.
            @Override
            public void onFail() {
                // alerting error
                try{
                    ((UserFavoritesActivity)getActivity()).updatingFavorite = false;

                    ((UserFavoritesActivity)getActivity()).showDialog(59);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRefreshToken() {
                ((UserFavoritesActivity)getActivity()).initApplication();

            }
        };

        /**
         * Kept so onTrackingFinished can repeat the fetch with the same coordinates.
         */
        String latitude;
        String longitude;

        /**
         * Stores the coordinates and lastTaskName first, so a fetch deferred because the last
         * service call expired can be repeated by onTrackingFinished.
         */
        public void fetchFavorites(final String lat, final String lon) {

            ((UserFavoritesActivity)getActivity()).lastTaskName = "mTaskGetFavorites";
            latitude = lat;
            longitude = lon;
            if (AppPreferences.isLastServiceCallExpired(getContext()))
                ((UserFavoritesActivity)getActivity()).initApplication();
            else {
                // These locals shadow the fields: the request sends empty coordinates unless the
                // network provider is enabled, while the fields keep the values passed in.
                String latitude = "";
                String longitude = "";

                LocationManager lm = (LocationManager) getActivity()
                        .getSystemService(Context.LOCATION_SERVICE);
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
                    latitude = lat;
                    longitude = lon;
                }
                boolean hasNewCategoriesEnabled = ((UserFavoritesActivity)getActivity()).session.hasNewCategoriesEnabled();
                // Visa and Edenred need both the session item enabled for the current environment
                // and the resource flag; Sodexo and Swile need only the resource flag; Decidir
                // needs the session flag and the resource flag.
                boolean hasVisaEnabled = ((UserFavoritesActivity)getActivity()).session.getVisaNetItem(AppPreferences
                        .isProd(getContext())).isEnabled()
                        && getResources()
                        .getBoolean(R.bool.has_visanet_enabled);

                boolean hasEdenredEnabled = ((UserFavoritesActivity)getActivity()).session.getEdenredItem(
                        AppPreferences.isProd(getContext())).isEnabled()
                        && getResources()
                        .getBoolean(R.bool.has_edenred_enabled);

                boolean hasSodexoEnabled = getResources().getBoolean(
                        R.bool.has_sodexo_enabled);
                boolean hasSwileEnabled = getResources().getBoolean(
                        R.bool.has_swile_enabled);
                boolean hasDecidirEnabled = ((UserFavoritesActivity)getActivity()).session.isDecidirEnabled() && getResources()
                        .getBoolean(R.bool.has_decidir_enabled);
                // The task gets a new callback reference each time, and results arrive in
                // favoritesCallback.
                favoritesTask = new GetFavoriteRestaurantsTask(getActivity(),
                        JSONClient.DialogType.NORMAL, hasNewCategoriesEnabled);
                favoritesTask.setCallback(favoritesCallback);
                latitude = latitude.trim();
                longitude = longitude.trim();
                favoritesTask.execute(((UserFavoritesActivity)getActivity()).session.returnCountryId(), latitude,
                        longitude, hasVisaEnabled, hasEdenredEnabled,
                        hasSodexoEnabled, hasSwileEnabled, hasDecidirEnabled);
            }
        }

        /**
         * Passes the live items list and this fragment as the restaurant listener, so check
         * changes come back to onRestaurantChecked.
         */
        private void createAdapter() {
            boolean hasNewCategoriesEnabled = ((UserFavoritesActivity)getActivity()).session.hasNewCategoriesEnabled();
            adapter = new RestaurantAdapter(getActivity(), items, ((UserFavoritesActivity)getActivity()).session.getCurrencySymbol(),
                    this, ((UserFavoritesActivity)getActivity()).session.getSpecialTag(), hasNewCategoriesEnabled, ((UserFavoritesActivity)getActivity()).robotoLight,
                    ((UserFavoritesActivity)getActivity()).robotoRegular, ((UserFavoritesActivity)getActivity()).robotoMedium, ((UserFavoritesActivity)getActivity()).robotoBold);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            final RestaurantListItem entry = adapter.getEntry(position);
            // Header rows are selected and ignore clicks.
            if (entry.getSelected() == false) {

                // Stored before the check so the activity's dialog 78 can read it when building
                // its message and its Yes action.
                selectedRestaurant = entry.getRestaurant();

                // 2 = closed
                if (selectedRestaurant.getOpened() != 2 && selectedRestaurant.deliveryTypeEnum != Restaurant.DeliveryType.PICK_UP &&
                         !selectedRestaurant.getDeliveryTime().contains("horas")) {

                    openRestaurant(entry.getRestaurant());
                } else {
                    ((UserFavoritesActivity)getActivity()).showDialog(78);
                }
            }
        }

        /**
         * Configures the list view's look, starts the first load without force, and wires swipe
         * refresh to a forced reload.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint({"NewApi", "InlinedApi"})
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);



            this.registerForContextMenu(getListView());

            setHasOptionsMenu(true);
            // Show the list to the user
            setListShown(true);

            // creating list divider
            getListView().setDividerHeight(0);
            getListView().setDivider(
                    getActivity().getResources().getDrawable(
                            R.color.transparent));

            getListView().setSelector(
                    getActivity().getResources().getDrawable(
                            R.drawable.restaurant_listview_selector));
            getListView().setCacheColorHint(
                    getActivity().getResources().getColor(
                            R.color.transparent));
            getListView().setBackgroundColor(
                    getActivity().getResources().getColor(
                            R.color.background_color));

            getListView().setScrollingCacheEnabled(false);
            getListView().setVerticalScrollBarEnabled(false);

            // Over-scroll methods exist only above API level 8, so they are called only there.
            if (Build.VERSION.SDK_INT > 8) {
                // making list non overscrollable using Gingerbread methods.
                getListView().setOverScrollMode(
                        ListView.OVER_SCROLL_NEVER);
                getListView().setOverscrollHeader(null);
                getListView().setOverscrollFooter(null);
            }

            // 10 density-independent pixels of bottom padding; at density 2.0 this is 20 px.
            int bottomPadding = (int) (10 * ((UserFavoritesActivity)getActivity()).displayMetrics.density);
            getListView().setPadding(0, 0, 0, bottomPadding);

            getListView().setVerticalFadingEdgeEnabled(false);
            getListView().setSmoothScrollbarEnabled(true);

            // Initial load: forceRefresh false, so favorite states are recorded from the result.
            reloadFavorites(false);

            setColorScheme(R.color.swipe_refresh_first, R.color.background_color,
                    R.color.background_color, R.color.swipe_refresh_last);

            setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The spinner is stopped at once; the task runs with its own dialog.
                            setRefreshing(false);
                            reloadFavorites(true);
                        }
                    });
        }

        /**
         * Clears the current rows, then fetches with saved coordinates, or with empty strings when
         * none are stored.
         */
        public void reloadFavorites(boolean forceRefresh) {
            ((UserFavoritesActivity)getActivity()).forceRefresh = forceRefresh;
            try {
                if (adapter != null)
                    adapter.clear();
                if (items != null)
                    items.clear();

                Pair<String, String> location = AppPreferences.getCoordinates(getActivity());
                if (location == null) {
                    fetchFavorites("", "");
                } else {
                    fetchFavorites(location.getFirst(), location.getSecond());
                }
            } catch (Exception e) {
                // Any exception during the reload is printed and the error layout is shown instead
                // of the list.
                e.printStackTrace();
                ((UserFavoritesActivity)getActivity()).errorLayout.bringToFront();
                ((UserFavoritesActivity)getActivity()).errorLayout.setVisibility(View.VISIBLE);
            }
        }

        Restaurant selectedRestaurant;

        /**
         * Cancels any favorite update still running, sets the navigation and tracking preferences,
         * then starts the detail screen with request code 8.
         */
        public void openRestaurant(Restaurant restaurant) {
            if (updateTask != null) {
                updateTask.cancelDialog();
                updateTask.cancel(true);
            }
            // Marks a restaurant outside the delivery area as chosen from favorites.
            if (!restaurant.isDeliversToCoordinates()) {
                AppPreferences.setSelectedRestoFromFavorites(getActivity(), true);
            }

            if (getActivity() != null) {
                AppPreferences.setSearchRestosForFavorites(getActivity().getApplicationContext(), true);
                if (AppPreferences.isAmplitudeEnabled(getActivity())) {
                    AppPreferences.setSearchBar(getActivity().getApplicationContext(), false);
                    AppPreferences.setFilteredFood(getActivity().getApplicationContext(), false);
                    AppPreferences.setMapViewed(getActivity().getApplicationContext(), false);
                    // Logs a results page with the current favorites count and no distance.
                    EventTracker.getInstance().trackResultsPage(((UserFavoritesActivity)getActivity()).session, restaurants.size(), getActivity().getApplicationContext(), false, (float) 0.0);
                }
            }

            if (AppPreferences.isUsesAppboy(getActivity().getApplicationContext())) {
                AppboyTracker.getInstance().logRestaurantViewed(getActivity(), restaurant);
            }
            Intent intent = new Intent(getActivity(),
                    RestaurantDetailActivity.class);
            intent.putExtra("extra_session", ((UserFavoritesActivity)getActivity()).session);
            intent.putExtra("extra_restaurant", restaurant);
            startActivityForResult(intent, 8);
        }


        /**
         * Cancels both tasks and their dialogs so their callbacks do not run against a destroyed
         * view.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (favoritesTask != null) {
                favoritesTask.cancelDialog();
                favoritesTask.cancel(true);
            }
            if (updateTask != null) {
                updateTask.cancelDialog();
                updateTask.cancel(true);
            }
        }

        /**
         * Only the home button is handled, and it goes through the activity's back logic, which
         * can refuse while an update runs.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case android.R.id.home:
                    ((UserFavoritesActivity)getActivity()).onBackPressed();
                    result = true;
                    break;

            }
            return result;
        }


        /**
         * Every check change counts as an account change and starts a server update.
         */
        @Override
        public void onRestaurantChecked(Restaurant restaurant,
                                        boolean isChecked) {
            ((UserFavoritesActivity)getActivity()).accountChanged = true;
            updateFavorite(restaurant, isChecked);
        }

        /**
         * pendingRestaurant and favoriteFlag hold the latest request for replay; pendingId and
         * pendingFavorite are set only when a task starts and are read by updateCallback;
         * favoriteStates holds id/flag pairs saved to preferences.
         */
        Restaurant pendingRestaurant = null;
        boolean favoriteFlag;
        Long pendingId = 0L;
        ArrayList<Pair<Long, Boolean>> favoriteStates = new ArrayList<Pair<Long, Boolean>>();
        boolean pendingFavorite = false;

        /**
         * Saves the request before the expiry check so onTrackingFinished can call this again with
         * the same restaurant and flag.
         */
        private void updateFavorite(final Restaurant restaurant, boolean isChecked) {
            ((UserFavoritesActivity)getActivity()).lastTaskName = "mTaskGetMyUpdateFavorite";
            pendingRestaurant = restaurant;
            favoriteFlag = isChecked;
            if (AppPreferences.isLastServiceCallExpired(getActivity()))
                ((UserFavoritesActivity)getActivity()).initApplication();
            else {
                ((UserFavoritesActivity)getActivity()).updatingFavorite = true;
                // updatingFavorite stays true until updateCallback clears it, and onBackPressed is
                // ignored while it is true.
                updateTask = new UpdateFavoriteTask(getActivity(), isChecked);
                updateTask.setCallback(updateCallback);
                pendingId = pendingRestaurant.getId();
                pendingFavorite = isChecked;
                updateTask.execute(pendingRestaurant.getId());
            }

        }

    }

    /**
     * Takes the session from saved state or from the launching intent, then adds a new fragment or
     * looks up the one the fragment manager restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_favorites);
        contentContainer = (ViewGroup) findViewById(R.id.container);



        setupCustomActionBar(
                getString(R.string.favorites), false,
                contentContainer,false);

        Intent intent = getIntent();

        if (savedInstanceState != null) {
            session = (Session) savedInstanceState
                    .getSerializable("extra_session");
            wasRestored = true;

            // A restored timer is checked right away by applyLoginResult.
            calendar = (Calendar) savedInstanceState.getSerializable("calendar_timeout");
            applyLoginResult();
        } else {
            session = (Session) intent
                    .getSerializableExtra("extra_session");
            calendar = Calendar.getInstance();
        }

        errorLayout = (RelativeLayout) findViewById(R.id.error_layout);
        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setTypeface(robotoMedium);
        subtitleView = (TextView) findViewById(R.id.subtitle_text);
        subtitleView.setTypeface(robotoLight);


        fragmentManager = getSupportFragmentManager();
        // A new fragment is added only on a fresh start; after a restore the fragment manager has
        // re-created it in the container.
        if (fragmentManager.findFragmentById(android.R.id.content) == null && !wasRestored ) {
            favoritesFragment = new FavoritesFragment();

            fragmentManager.beginTransaction().add(R.id.container, favoritesFragment).commit();
        } else {
            favoritesFragment = (FavoritesFragment) fragmentManager.findFragmentById(R.id.container);

        }
    }

    /**
     * Reloads favorites when at least the session timeout has passed since calendar was last set.
     * A maxAttempts value of 5 gives a timeout of 300000 ms, so a gap of 6 minutes reloads and a
     * gap of 2 minutes only resets the timer.
     */
    public void applyLoginResult() {
        Calendar current = Calendar.getInstance();
        java.util.Date currentTime = current.getTime();
        java.util.Date lastTime = calendar.getTime();

        long sessionTimeout = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);
        long differenceTime = currentTime.getTime() - lastTime.getTime();

        // The reload branch leaves calendar as it was; only the other branch restarts the timer
        // from now.
        if (differenceTime >= sessionTimeout && favoritesFragment != null) {
            try{

                if (favoritesFragment.adapter != null)
                    favoritesFragment.adapter.clear();
                if (favoritesFragment.items != null)
                    favoritesFragment.items.clear();
                Pair<String, String> location = AppPreferences.getCoordinates(getApplicationContext());
                // reloading favorites in the fragment

                if (location == null) {
                    favoritesFragment.fetchFavorites("", "");
                } else {
                    favoritesFragment.fetchFavorites(location.getFirst(),
                            location.getSecond());

                }
            }
            catch(Exception e){
                e.printStackTrace();
                errorLayout.bringToFront();
                errorLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Restarts the idle timer, so the timeout counts from the last check that did not
            // reload.
            calendar = Calendar.getInstance();
        }
    }
    /**
     * Clears paused when the error layout is visible, then checks the timeout and may reload.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (errorLayout.getVisibility() == View.VISIBLE) {
            SwipeFragment.paused = false;
        }
        applyLoginResult();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shared static flag; it is set again on pause and on back.
        SwipeFragment.paused = true;
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    /**
     * Saves the session and the current time, which also becomes this activity's timer, so the
     * restored instance measures the timeout from this moment.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("extra_session", session);

        Calendar calendar = Calendar.getInstance();


        outState.putSerializable("calendar_timeout", calendar);
        this.calendar = calendar;
        // Dialog 78 reads the fragment's selectedRestaurant, a field that is not saved, so the
        // dialog is removed rather than restored.
        removeDialog(78);
        super.onSaveInstanceState(outState);

    }

    /**
     * Ignored while a favorite update is in flight. Otherwise it clears the favorites navigation
     * flags and returns the session and accountChanged with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (!updatingFavorite) {
            SwipeFragment.paused = true;
            AppPreferences.setSearchRestosForFavorites(getApplicationContext(), false);
            AppPreferences.setSelectedRestoFromFavorites(getApplicationContext(), false);
            Intent intent = new Intent();
            intent.putExtra("extra_session", session);
            intent.putExtra("hasToRefreshAccount", accountChanged);
            setResult(Activity.RESULT_CANCELED, intent);
            this.finish();
        }
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A result code of 8 carries an updated session back from the detail screen; any other
            // code goes to the base class.
            if (resultCode == 8) {
                session = (Session) data
                        .getSerializableExtra("extra_session");
            } else
                super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds dialog 78 each time it is shown so its message matches the restaurant clicked last.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 78) {
            favoritesDialog = dialog;

            setupDialog(dialog);
        }
    }

    /**
     * Picks the message from the first matching case: closed without pre-order, closed with
     * pre-order, pick-up only, or delivery time in hours. These match the conditions that made
     * onListItemClick show this dialog.
     */
    public void setupDialog(Dialog dialog) {
        favoritesDialog = dialog;
        favoritesDialog.setCancelable(true);
        favoritesDialog.setContentView(R.layout.dialog_scheduled_delivery);
        TextView title = (TextView) favoritesDialog.findViewById(R.id.title_txt);
        title.setTypeface(robotoMedium);
        title.setText(getString(R.string.scheduling_delivery));

        TextView message = (TextView) favoritesDialog.findViewById(R.id.message);
        message.setTypeface(robotoRegular);

        if (!favoritesFragment.selectedRestaurant.isAcceptsPreOrder() && favoritesFragment.selectedRestaurant.getOpened() == 2)
            message.setText(getString(R.string.no_deliveries_before_warning));
        else if (favoritesFragment.selectedRestaurant.isAcceptsPreOrder() && favoritesFragment.selectedRestaurant.getOpened() == 2)
            message.setText(getString(R.string.no_deliveries_now_warning));
        else if (favoritesFragment.selectedRestaurant.deliveryTypeEnum == Restaurant.DeliveryType.PICK_UP)
            message.setText(getString(R.string.no_deliveries_available_now_warning));
        else if (favoritesFragment.selectedRestaurant.getDeliveryTime().contains("horas"))
            message.setText(getString(R.string.no_deliveries_available_hours_warning) + " " + favoritesFragment.selectedRestaurant.getDeliveryTime() + " " + getString(R.string.scheduled_delivery_hours_warning));

        Button positiveBtn = (Button) favoritesDialog
                .findViewById(R.id.yes_button);
        positiveBtn.setTypeface(robotoRegular);
        positiveBtn.setText(getString(R.string.yes_button));
        // Yes opens the restaurant anyway through the fragment, which also cancels any update
        // task.
        positiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                favoritesDialog.dismiss();

                favoritesFragment.openRestaurant(favoritesFragment.selectedRestaurant);
            }
        });

        Button negativeBtn = (Button) favoritesDialog
                .findViewById(R.id.no_button);
        negativeBtn.setTypeface(robotoRegular);
        negativeBtn.setText(getString(R.string.cancel_button));
        negativeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                favoritesDialog.dismiss();


            }
        });
    }


    /**
     * Only id 78 is built here, as a dialog without a title; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 78) {
            favoritesDialog = new Dialog(UserFavoritesActivity.this);
            favoritesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            setupDialog(favoritesDialog);
            dialog = favoritesDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    @Override
    protected void onStart() {

        super.onStart();
    }

    /**
     * Repeats the deferred request named by lastTaskName, using the coordinates or restaurant and
     * flag the fragment stored.
     */
    @Override
    public void onTrackingFinished() {

        if (lastTaskName.equals("mTaskGetFavorites")) {
            favoritesFragment.fetchFavorites(favoritesFragment.latitude, favoritesFragment.longitude);
        } else if (lastTaskName.equals("mTaskGetMyUpdateFavorite")) {

            favoritesFragment.updateFavorite(favoritesFragment.pendingRestaurant,favoritesFragment.favoriteFlag);
        }
    }

    /**
     * True while an UpdateFavoriteTask is in flight; set in updateFavorite and cleared by each
     * updateCallback path.
     */
    boolean updatingFavorite = false;
}

/*
 * Holds the home screen, whose nested fragment turns a restaurant search result into the rows of
 * the restaurant list and then refreshes the screen around it. applyRestaurantResults is the core
 * step: it optionally groups restaurants into a "delivers" and a "not_delivers" section, each
 * headed by an item that carries its count, filters by the delivery type held in the session, and
 * tags stamp and just-opened restaurants. It then hands the rows to one RestaurantListAdapter,
 * reports tracking events, rebuilds the special-tag filter switches, loads banners or featured
 * products, and replays search text and deep links. The fragment reaches the activity's views and
 * fields by casting getActivity() to HomeActivity, so it only works while attached to that
 * activity. setupSortOptions fills the activity's restaurantList with sort options, and the two
 * pager adapters supply banner and featured-product pages.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.aa;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.f;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.activities.swipefragments.SwipeFragment2;
import com.privodex.model.FilterConfiguration;
import com.privodex.model.Restaurant;
import com.privodex.model.SpecialTag;
import com.privodex.model.banner.FeaturedProduct;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.SortingOption;
import com.privodex.services.restaurantmanager.SearchRestaurantsTask;
import com.privodex.utils.CardImageUtils;
import com.privodex.utils.Pair;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.RestaurantGroups;
import java.util.ArrayList;
import unnamed.R;
import unnamed.BannerDisplayListener;
import unnamed.ServerCallback;
import unnamed.ListLoadingAnimator;
import unnamed.BannerManager;
import unnamed.SpecialTagViewBuilder;
import unnamed.LocationFinder;
import unnamed.CategoryAdapter;
import unnamed.PaymentMethodAdapter2;
import unnamed.RestaurantListAdapter;
import unnamed.SortingOptionAdapter;
import unnamed.Listeners;
import unnamed.RestaurantListeners;
import unnamed.IndexListeners;
import unnamed.RestaurantListItem;
import unnamed.EventTracker;
import unnamed.AppboyTracker;
import unnamed.GtmEventTracker;

/**
 * Home screen activity with the restaurant list.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements
        ScrimInsetsFrameLayout.InsetsListener,
        Listeners.Listener {
    Dialog gpsDialog;
    Dialog errorDialog;
    RestaurantListFragment homeFragment;
    Dialog loadingDialog;
    LinearLayout bottomBar;
    Button clearFoodButton;
    Button sortButton;
    /**
     * Its two special-tag lists are kept index-aligned with the fragment's filterChecks: entry i
     * holds the on/off flag and the tag name of switch i.
     */
    public FilterConfiguration filterConfiguration;
    Button refineButton;
    Button aboutButton;
    Button contactButton;
    /**
     * Besides user input, applyRestaurantResults checks this switch itself when a discount deep
     * link is active and the results contain a discount.
     */
    public SwitchCompat discountSwitch;
    TextView emptyText;
    RelativeLayout progressLayout;
    Button backButton;
    Button cancelButton;
    private RelativeLayout overlayLayout;
    private ImageView logoView;
    /**
     * setupSortOptions puts the sort-option adapter on this list, so it shows sort choices rather
     * than restaurants.
     */
    ListView restaurantList;
    private TextView cartText;
    private DrawerLayout drawerLayout;
    /**
     * Chooses which pair of branches applyRestaurantResults takes; only the true side filters
     * restaurants by the session's delivery type.
     */
    public boolean autoSelectCity = false;
    public boolean showGpsAlert = false;
    /**
     * Cleared and the scroll position reset to 0 every time results are applied.
     */
    boolean isLoading = false;
    int scrollPosition = 0;

    /**
     * Fragment that displays the list of restaurants
     */
    public static class RestaurantListFragment extends SwipeFragment2
            implements AbsListView.OnScrollListener, GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, f,
            BannerDisplayListener, ServerCallback, LocationFinder.LocationCallback,
            RestaurantListeners.RestaurantListener, IndexListeners.IndexListener {

        private static aa featuredAdapter2;

        View emptyView;
        /**
         * Its size goes to the shop-list tracking event, with 0 sent while it is null; it is reset
         * to null before featured products are reloaded.
         */
        ArrayList<FeaturedProduct> featuredProducts;

        String searchQuery;
        String logQuery;

        /**
         * Scanned by name when a deep-link category has to be matched after results arrive.
         */
        public CategoryAdapter cachedCategoryAdapter;
        private RestaurantListAdapter restaurantAdapter;
        /**
         * Holds the sort-option adapter built by setupSortOptions, not restaurant rows.
         */
        private SortingOptionAdapter featuredAdapter;
        private SearchRestaurantsTask searchTask;
        private RelativeLayout bannerLayout;
        private RelativeLayout bannerLayout2;
        private View contentView;
        String lastQuery;
        String[] categoryNames;
        int bannerHeight;
        public CategoryAdapter categoryAdapter;
        public PaymentMethodAdapter2 paymentAdapter;
        /**
         * Rows fed to the restaurant adapter; items built with a null restaurant are section
         * headers whose position field holds the number of restaurants in that section. The same
         * list instance is cleared and refilled on each apply.
         */
        public ArrayList<RestaurantListItem> restaurantGroups;
        /**
         * Source of the rows in the grouped branches, while the counts, discount and stamp checks
         * read the result object; both must hold the same restaurants for headers and rows to
         * agree.
         */
        public ArrayList<Restaurant> restaurants;
        MenuItem searchMenuItem;
        MenuItem filterMenuItem;
        AutoCompleteTextView searchField;

        /**
         * lastLocation gates the results-location tracking, and currentLocation is preferred over
         * it when set; currentLocation is cleared after every apply.
         */
        Location lastLocation;
        Location currentLocation;

        int scrollIndex;

        public int selectedIndex = 0;
        public boolean isBlocked = false;

        boolean locating = false;
        boolean refreshing = false;
        Long requestTime = 0L;

        /**
         * Set true when an apply produced rows and false when it produced none.
         */
        boolean chainSearchDone = false;

        /**
         * Restaurants whose ids match an incoming result are marked just opened; the list is
         * emptied after every apply, so a match counts only once.
         */
        ArrayList<Restaurant> nearbyRestaurants = new ArrayList<Restaurant>();

        public boolean deepLinkHandled = false;

        /**
         * Passed to the special-tag view builder when filter switches are rebuilt.
         */
        public ArrayList<String> marks = new ArrayList<String>();
        /**
         * Each pair is a label and its switch; the switch's tag carries the special-tag name read
         * back as a String.
         */
        public ArrayList<Pair<TextView, SwitchCompat>> filterChecks = new ArrayList<Pair<TextView, SwitchCompat>>();
        /**
         * Cleared together with the refresh and filter preferences once results are shown.
         */
        boolean hasPendingFilter = false;
        boolean listScrolled = false;
        boolean listEndReached = false;

        /**
         * Produces one BannerPageFragment per index up to bannerCount; being a state pager
         * adapter, pages far from the current one are dropped and rebuilt from saved state.
         */
        private class BannerPagerAdapter extends FragmentStatePagerAdapter {
            public BannerPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                return new BannerPageFragment(position);
            }

            @Override
            public int getCount() {
                return bannerCount;
            }

        }

        /**
         * Same pattern for featured products, with one FeaturedProductPageFragment per index up to
         * featuredCount.
         */
        private class BannerPagerAdapter2 extends FragmentStatePagerAdapter {
            public BannerPagerAdapter2(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                return new FeaturedProductPageFragment(position);
            }

            @Override
            public int getCount() {
                return featuredCount;
            }

            @Override
            public float getPageWidth(int position) {
                // With more than one product each page takes 85% of the width so the next page
                // shows at the edge; a single product takes 97%.
                return featuredCount > 1 ? 0.85f : 0.97f;
            }

        }

        /**
         * Runnable that plays the button animation, meant to be posted or run later.
         */
        public class ButtonAnimator implements Runnable {

            private Button button;

            public ButtonAnimator(Button button) {
                this.button = button;
                // Loads into the shared buttonAnimation field, so each new ButtonAnimator replaces
                // the animation every instance plays.
                buttonAnimation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.button_animation);
                // All three callbacks are empty; the listener exists only to satisfy the
                // interface.
                buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }

            /**
             * Starts whatever animation buttonAnimation holds when run, which may come from a
             * later ButtonAnimator.
             */
            @Override
            public void run() {
                this.button.startAnimation(buttonAnimation);
            }
        }

        /**
         * Builds the sort-option list shown in the activity's restaurantList and selects the
         * default option.
         */
        private void setupSortOptions() {
            // A non-empty deep-link chain switches to the chain-specific option array; null and
            // empty both fall back to the normal array.
            if (((HomeActivity) getActivity()).session.getDeepLinkChain() != null &&
                    !((HomeActivity) getActivity()).session.getDeepLinkChain().equals("")) {
                categoryNames = getResources().getStringArray(
                        R.array.sorting_options_chain);
            } else {

                categoryNames = getResources().getStringArray(
                        R.array.sorting_options);

            }

            ArrayList<SortingOption> options = new ArrayList<SortingOption>();

            // Each option gets a position style for drawing: first is "top", last is "bottom", the
            // rest "middle". With a single option i is 0, so it is "top", since that test comes
            // first.
            for (int i = 0; i < categoryNames.length; i++) {

                SortingOption sortOption;

                if (i == 0) {
                    sortOption = new SortingOption(categoryNames[i], false,
                            "top");
                } else if (i == categoryNames.length - 1) {
                    sortOption = new SortingOption(categoryNames[i], false,
                            "bottom");
                } else {
                    sortOption = new SortingOption(categoryNames[i], false,
                            "middle");
                }

                // Matching is by display name against a string resource, so the default must equal
                // one array entry exactly to be preselected.
                if (sortOption.getName().equals(getResources().getString(R.string.sort_option_default))) {
                    sortOption.setSelected(true);
                }

                // The country-limited option is left out for the country codes "br" and "co" and
                // kept for any other code.
                if (sortOption.getName().equals(getResources().getString(R.string.sort_option_country_limited))) {
                    if (!((HomeActivity) getActivity()).session.returnCountryCode()
                            .equals("br")
                            &&
                            !((HomeActivity) getActivity()).session.returnCountryCode()
                                    .equals("co")) {
                        options.add(sortOption);
                    }

                } else if (sortOption.getName().equals(
                        getResources().getString(R.string.sort_option_conditional))) {
                    // The conditional option is kept unless the stored preference says to hide it.
                    if (!AppPreferences.hideConditionalSortOption(getActivity())) {
                        options.add(sortOption);
                    }

                } else {
                    options.add(sortOption);
                }

            }

            // The adapter also takes the activity's light and regular typefaces, which must
            // already be loaded.
            featuredAdapter = new SortingOptionAdapter(getActivity(), options,
                    ((HomeActivity) getActivity()).robotoLight, ((HomeActivity) getActivity()).robotoRegular);
            ((HomeActivity) getActivity()).restaurantList.setAdapter(featuredAdapter);
        }

        /**
         * Applies one search result to the screen; fromCache true keeps the current special-tag
         * filter state instead of clearing and rebuilding it. Order matters: rows are built and
         * tagged first, then the adapter is set, then empty or non-empty handling, then search
         * text and deep links are replayed on the new rows.
         */
        @SuppressLint("DefaultLocale")
        private void applyRestaurantResults(RestaurantGroups obj, boolean fromCache) {

            ((HomeActivity) getActivity()).isLoading = false;
            ((HomeActivity) getActivity()).scrollPosition = 0;

            // Location tracking runs only when a last location exists, reporting the fresher
            // currentLocation if one is set.
            if (AppPreferences.isTrackingEnabled(getActivity()) && lastLocation != null) {
                if (currentLocation != null) {
                    EventTracker.getInstance().trackResultsLocation(((HomeActivity) getActivity()).session,
                            obj.getRestaurants().size(), currentLocation, getActivity());
                } else {
                    EventTracker.getInstance().trackResultsLocation(((HomeActivity) getActivity()).session,
                            obj.getRestaurants().size(), lastLocation, getActivity());
                }

            }
            Log.i(BaseActivity.logTag, "Set all Restaurants");

            // Results arriving means any pending refresh or filter request is done, so both stored
            // flags are cleared.
            AppPreferences.setRefreshPending(getActivity().getApplicationContext(), false);
            AppPreferences.setFilterPending(getActivity().getApplicationContext(), false);
            hasPendingFilter = false;

            // Reuses the existing list object rather than allocating a new one for each result.
            if (restaurantGroups == null) {
                restaurantGroups = new ArrayList<RestaurantListItem>();
            } else {
                restaurantGroups.clear();
            }
            // Add items to the list
            int deliversToRegionCount = 0;
            // Number of restaurants outside the delivery area; its header is added only when it is
            // above 0.
            int other = 0;
            // Set true only when no "delivers" header is added, so the adapter can drop the top
            // margin that header would need.
            boolean disableTopSeparator = false;
            boolean hasDiscounts = false;
            boolean hasStamps = false;

            // Four branches follow: auto-selected city or not, times grouping by delivery area or
            // not; only the auto-selected side filters by delivery type.
            if (((HomeActivity) getActivity()).autoSelectCity) {
                // Grouped mode: a pass over all results counts deliverers and sets flags, then
                // header plus rows are added for each section.
                if (getResources().getBoolean(R.bool.group_by_delivery_area)) {
                    hasDiscounts = false;

                    // Also marks just-opened restaurants by id against nearbyRestaurants, a nested
                    // scan of results times nearby entries.
                    for (Restaurant rest : obj.getRestaurants()) {
                        if (rest.isDeliversToCoordinates()) {
                            ++deliversToRegionCount;
                        }
                        if (rest.getDiscount().intValue() > 0) {
                            hasDiscounts = true;
                        }

                        for (Restaurant res2 : nearbyRestaurants) {
                            if (res2.getId().equals(rest.getId())) {
                                rest.setJustOpened(true);
                            }
                        }

                        if (((HomeActivity) getActivity()).session.stampsEnabled()) {

                            // A restaurant gets the "##stamp" mark when it has stamps whose state
                            // is not "ABANDONED", or is "ABANDONED" with an average above 0. For
                            // example an abandoned card with average 0 gets no mark.
                            if (rest.getStamps() != null &&
                                    (!rest.getStamps().getState()
                                            .equals("ABANDONED") || rest.getStamps()
                                            .getState().equals("ABANDONED")
                                            && rest.getStamps().getAverage() > 0.0)) {
                                hasStamps = true;

                                // Creates the marks list when absent so the mark is never lost; a
                                // restaurant already marked by an earlier apply gets a second
                                // "##stamp" entry.
                                if (rest.getMarks() == null) {

                                    ArrayList<String> marks = new ArrayList<String>();
                                    marks.add("##stamp");

                                    rest.setMarks(marks);
                                } else {
                                    rest.getMarks().add("##stamp");
                                }
                            }
                        }

                        rest.setDeliveryType(rest.getDeliveryType());

                    }

                    // Header item: null restaurant, position holds the count, note "delivers"
                    // names the section.
                    if (deliversToRegionCount > 0) {
                        RestaurantListItem groupRes = new RestaurantListItem(
                                null);
                        groupRes.setPosition(deliversToRegionCount);
                        groupRes.setNote("delivers");
                        groupRes.setSelected(true);
                        restaurantGroups.add(groupRes);

                        // A delivering restaurant is listed when its type equals the session type,
                        // or either side is ALL. For example session DELIVERY and restaurant
                        // PICK_UP is skipped.
                        for (Restaurant rest : restaurants) {
                            if (rest.isDeliversToCoordinates() && (rest.deliveryTypeEnum == ((HomeActivity) getActivity()).session
                                    .getHomeResultsDeliveryType()
                                    || rest.deliveryTypeEnum == Restaurant.DeliveryType.ALL
                                    || ((HomeActivity) getActivity()).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.ALL)) {
                                RestaurantListItem res = new RestaurantListItem(rest);
                                restaurantGroups.add(res);
                            }
                        }
                        disableTopSeparator = false;
                    } else {
                        disableTopSeparator = true;
                    }

                    // Counts non-delivering restaurants with the same type rule before any row is
                    // added, so the header can carry the count.
                    for (Restaurant rest : restaurants) {
                        if (!rest.isDeliversToCoordinates() && (rest.deliveryTypeEnum == ((HomeActivity) getActivity()).session
                                .getHomeResultsDeliveryType()
                                || ((HomeActivity) getActivity()).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.ALL
                                || rest.deliveryTypeEnum == Restaurant.DeliveryType.ALL)) {
                            ++other;

                        }
                    }

                    // The "not_delivers" header is added only when at least one restaurant
                    // qualifies; with none, no empty section appears.
                    if (other > 0) {

                        RestaurantListItem otherGroup = new RestaurantListItem(null);
                        otherGroup.setPosition(other);
                        otherGroup.setNote("not_delivers");
                        otherGroup.setSelected(true);
                        restaurantGroups.add(otherGroup);

                        // Same filter as the count above, so the header number equals the rows
                        // that follow it.
                        for (Restaurant rest : restaurants) {
                            if (!rest.isDeliversToCoordinates() && (rest.deliveryTypeEnum == ((HomeActivity) getActivity()).session
                                    .getHomeResultsDeliveryType()
                                    || ((HomeActivity) getActivity()).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.ALL
                                    || rest.deliveryTypeEnum == Restaurant.DeliveryType.ALL)) {
                                RestaurantListItem res = new RestaurantListItem(rest);
                                restaurantGroups.add(res);
                            }
                        }
                    }

                } else {
                    // Ungrouped, filtered mode: each result becomes one row unless the
                    // delivery-type rule below skips it.
                    hasDiscounts = false;

                    for (Restaurant rest : obj.getRestaurants()) {
                        // Done before the filter below, which compares deliveryTypeEnum.
                        rest.setDeliveryType(rest.getDeliveryType());

                        // Skip restaurants that don't match the selected delivery type
                        if (rest.deliveryTypeEnum != ((HomeActivity) getActivity()).session
                                .getHomeResultsDeliveryType()
                                && rest.deliveryTypeEnum != Restaurant.DeliveryType.ALL
                                && ((HomeActivity) getActivity()).session.getHomeResultsDeliveryType() != Restaurant.DeliveryType.ALL
                                ||
                                (Restaurant.DeliveryType.DELIVERY != ((HomeActivity) getActivity()).session
                                        .getHomeResultsDeliveryType()
                                        || !rest.isDeliversToCoordinates())
                                        && ((HomeActivity) getActivity()).session
                                        .getHomeResultsDeliveryType() != Restaurant.DeliveryType.ALL
                                        && Restaurant.DeliveryType.PICK_UP != rest.deliveryTypeEnum
                                        && Restaurant.DeliveryType.ALL != rest.deliveryTypeEnum) {

                            // Skipped when types differ and neither side is ALL, or when the
                            // session type is not ALL, the restaurant is neither PICK_UP nor ALL,
                            // and it is not a DELIVERY session restaurant that delivers here. With
                            // session DELIVERY: a DELIVERY restaurant that delivers here is kept,
                            // one that does not is skipped; a PICK_UP restaurant is skipped by the
                            // first test. With session PICK_UP a PICK_UP restaurant is kept.
                            continue;
                        }

                        if (rest.getDiscount().intValue() > 0) {
                            hasDiscounts = true;
                        }

                        // Just-opened marking happens only for restaurants that pass the filter.
                        for (Restaurant res2 : nearbyRestaurants) {
                            if (res2.getId().equals(rest.getId())) {
                                rest.setJustOpened(true);
                            }
                        }

                        if (((HomeActivity) getActivity()).session.stampsEnabled()) {

                            if (rest.getStamps() != null &&
                                    (!rest.getStamps().getState()
                                            .equals("ABANDONED") || rest.getStamps()
                                            .getState().equals("ABANDONED")
                                            && rest.getStamps().getAverage() > 0.0)) {
                                hasStamps = true;
                                if (rest.getMarks() == null) {

                                    ArrayList<String> marks = new ArrayList<String>();
                                    marks.add("##stamp");

                                    rest.setMarks(marks);
                                } else {
                                    rest.getMarks().add("##stamp");
                                }
                            }
                        }

                        // Rows here come from the result object itself, unlike the grouped
                        // branches.
                        RestaurantListItem res = new RestaurantListItem(rest);
                        restaurantGroups.add(res);


                    }
                }
            } else {
                // Grouped without delivery-type filtering: every restaurant lands in one of the
                // two sections.
                if (getResources().getBoolean(R.bool.group_by_delivery_area)) {
                    hasDiscounts = false;

                    for (Restaurant rest : obj.getRestaurants()) {

                        if (rest.isDeliversToCoordinates()) {
                            ++deliversToRegionCount;
                        }

                        if (rest.getDiscount().intValue() > 0) {
                            hasDiscounts = true;
                        }

                        for (Restaurant res2 : nearbyRestaurants) {
                            if (res2.getId().equals(rest.getId())) {
                                rest.setJustOpened(true);
                            }
                        }

                        if (((HomeActivity) getActivity()).session.stampsEnabled()) {

                            if (rest.getStamps() != null &&
                                    (!rest.getStamps().getState()
                                            .equals("ABANDONED") || rest.getStamps()
                                            .getState().equals("ABANDONED")
                                            && rest.getStamps().getAverage() > 0.0)) {
                                hasStamps = true;
                                if (rest.getMarks() == null) {

                                    ArrayList<String> marks = new ArrayList<String>();
                                    marks.add("##stamp");

                                    rest.setMarks(marks);
                                } else {
                                    rest.getMarks().add("##stamp");
                                }
                            }
                        }

                    }

                    if (deliversToRegionCount > 0) {
                        RestaurantListItem groupRes = new RestaurantListItem(
                                null);
                        groupRes.setPosition(deliversToRegionCount);
                        groupRes.setNote("delivers");
                        groupRes.setSelected(true);
                        restaurantGroups.add(groupRes);

                        // Without the type filter, the header count from the result matches these
                        // rows whenever restaurants holds the same list.
                        for (Restaurant rest : restaurants) {
                            if (rest.isDeliversToCoordinates()) {
                                RestaurantListItem res = new RestaurantListItem(rest);
                                restaurantGroups.add(res);
                            }
                        }
                        disableTopSeparator = false;
                    } else {
                        disableTopSeparator = true;
                    }

                    // Counted from restaurants, so this header matches the rows added below.
                    for (Restaurant rest : restaurants) {
                        if (!rest.isDeliversToCoordinates()) {
                            ++other;
                        }

                    }

                    if (other > 0) {

                        RestaurantListItem otherGroup = new RestaurantListItem(
                                null);
                        otherGroup.setPosition(other);
                        otherGroup.setNote("not_delivers");
                        otherGroup.setSelected(true);
                        restaurantGroups.add(otherGroup);

                        for (Restaurant rest : restaurants) {
                            if (!rest.isDeliversToCoordinates()) {
                                RestaurantListItem res = new RestaurantListItem(
                                        rest);
                                restaurantGroups.add(res);
                            }
                        }
                    }

                } else {
                    // Plain mode: every result becomes a row with no grouping or filtering.
                    hasDiscounts = false;
                    for (Restaurant rest : obj.getRestaurants()) {

                        if (rest.getDiscount().intValue() > 0) {
                            hasDiscounts = true;
                        }

                        for (Restaurant res2 : nearbyRestaurants) {
                            if (res2.getId().equals(rest.getId())) {
                                rest.setJustOpened(true);
                            }
                        }

                        if (((HomeActivity) getActivity()).session.stampsEnabled()) {

                            if (rest.getStamps() != null &&
                                    (!rest.getStamps().getState()
                                            .equals("ABANDONED") || rest.getStamps()
                                            .getState().equals("ABANDONED")
                                            && rest.getStamps().getAverage() > 0.0)) {
                                hasStamps = true;
                                if (rest.getMarks() == null) {

                                    ArrayList<String> marks = new ArrayList<String>();
                                    marks.add("##stamp");

                                    rest.setMarks(marks);
                                } else {
                                    rest.getMarks().add("##stamp");
                                }
                            }
                        }

                        RestaurantListItem res = new RestaurantListItem(rest);
                        restaurantGroups.add(res);

                    }
                }
            }


            // When any restaurant got a stamp mark, a "stamp" special tag is stored in the
            // session's tag list for the selected country.
            if (hasStamps) {
                ArrayList<SpecialTag> tags = ((HomeActivity) getActivity()).session.getTagsDictionary().get(
                        ((HomeActivity) getActivity()).session.getSelectedCountry().getCode());

                SpecialTag stampTag = new SpecialTag();

                // Display texts are filled only when loyalty data exists; otherwise the tag keeps
                // only its tag key and active flag. "@@" is passed as the format argument of the
                // has-stamps text.
                if (((HomeActivity) getActivity()).session.getLoyalty() != null) {
                    stampTag.setName(getString(R.string.stamps_tag_name));
                    stampTag.setHasStampsTag(getString(R.string.stamps_tag_has_stamps,
                            "@@"));
                    stampTag.setNoStampsTag(getString(R.string.stamps_tag_no_stamps));

                }

                stampTag.setTag("stamp");
                stampTag.setActive(true);

                // Removing an equal tag and then adding this one replaces any earlier stamp tag
                // with the current texts; the put writes the list back under the country code.
                if (tags.contains(stampTag)) {
                    tags.remove(stampTag);
                }

                if (!tags.contains(stampTag)) {
                    tags.add(stampTag);
                    ((HomeActivity) getActivity()).session.getTagsDictionary().put(
                            ((HomeActivity) getActivity()).session.getSelectedCountry()
                                    .getCode(), tags);
                }
            }

            // Emptied here so a restaurant is flagged just opened only on the apply that follows
            // its arrival.
            nearbyRestaurants.clear();

            // Set the adapter to show the restaurants/headers
            if (restaurantAdapter == null) {

                // Created once and reused; later applies push new rows, currency, login state and
                // special tag through updateData.
                restaurantAdapter = new RestaurantListAdapter(
                        getActivity(),
                        restaurantGroups,
                        ((HomeActivity) getActivity()).session.getCurrencySymbol(),
                        this,
                        ((HomeActivity) getActivity()).session.getUserHash() != null,
                        this, ((HomeActivity) getActivity()).session.returnCountryCode(),
                        ((HomeActivity) getActivity()).session.getSpecialTag(), ((HomeActivity) getActivity()).session.hasNewCategoriesEnabled(),
                        ((HomeActivity) getActivity()).robotoLight, ((HomeActivity) getActivity()).robotoRegular, ((HomeActivity) getActivity()).robotoMedium
                        );
            } else {

                restaurantAdapter.updateData(
                        restaurantGroups,
                        ((HomeActivity) getActivity()).session.getCurrencySymbol(),
                        ((HomeActivity) getActivity()).session.getUserHash() != null,
                        ((HomeActivity) getActivity()).session.getSpecialTag());
            }

            // No "delivers" header means the first row is a restaurant or the other header, so the
            // top margin is hidden.
            if (disableTopSeparator) {
                restaurantAdapter.setHideTopMargin(true);
            } else {
                restaurantAdapter.setHideTopMargin(false);
            }

            ((HomeActivity) getActivity()).setNavButtonsEnabled(true);

            // Set on every apply, then notified, so the list view redraws from the refilled rows.
            getListView().setAdapter(restaurantAdapter);

            restaurantAdapter.notifyDataSetChanged();

            updateBadge(restaurantAdapter.getCount());
            ((HomeActivity) getActivity()).cancelButton.setVisibility(View.GONE);

            // Distance between the two locations is reported, or 0 when either is missing.
            if (AppPreferences.isTrackingEnabled(getActivity())) {
                float distance = 0f;

                if (currentLocation != null && lastLocation != null) {
                    distance = currentLocation.distanceTo(lastLocation);
                }

                EventTracker.getInstance().trackResultsLoaded(((HomeActivity) getActivity()).session,
                        obj.getRestaurants().size(), getActivity().getApplicationContext(),
                        true, distance);
                EventTracker.getInstance().trackScreenView(((HomeActivity) getActivity()).session, "Results",
                        "", getActivity().getApplicationContext());
            }

            // Cleared so the next apply's tracking does not reuse this location.
            currentLocation = null;

            // The last city is sent only when the Appboy preference is on and a city is selected.
            if (AppPreferences.isAppboyEnabled(getActivity().getApplicationContext())) {
                if (((HomeActivity) getActivity()).session.getSelectedCity() != null) {
                    AppboyTracker.getInstance();
                    AppboyTracker.setLastCity(((HomeActivity) getActivity()),
                            ((HomeActivity) getActivity()).session);
                }
            }

            // Fresh results drop the special-tag views and both activated lists; cached results
            // keep the user's current filter switches.
            if (!fromCache) {
                SpecialTagViewBuilder.getInstance().clearSpecialTagViews((HomeActivity) getActivity());
                ((HomeActivity) getActivity()).filterConfiguration.getSpecialTagsActivatedName()
                        .clear();
                ((HomeActivity) getActivity()).filterConfiguration.getSpecialTagsActivated()
                        .clear();
            }

            // No rows after filtering: the overlay is shown, list, banners and menu items are
            // hidden. restaurants may still hold entries that the delivery-type rule removed.
            if (restaurantGroups.isEmpty()) {
                String names = "[";
                String ids = "[";

                // Collects up to the first three ids and names, with ", " after the first and
                // second entry. For three restaurants a, b, c this gives "[a, b, c]".
                for (int position = 0; position < 3; position++) {

                    if (restaurants.size() > position) {
                        ids = ids + restaurants.get(position).getId();
                        names = names
                                + restaurants.get(position).getName();

                        if (position < 2) {
                            ids = ids + ", ";
                            names = names + ", ";

                        }

                    } else {
                        break;
                    }
                }

                ids = ids + "]";
                names = names + "]";

                // Reports the empty list under the "all" category, with total and shown both set
                // to restaurants.size().
                GtmEventTracker.getInstance().trackShopListLoaded(getActivity(),
                        ((HomeActivity) getActivity()).session, new Category(getString(R.string.category_all)),
                        false,
                        restaurants.size(), restaurants.size(), ids, names,
                        featuredProducts != null ? featuredProducts.size() : 0);

                // hasResults is static, so every SwipeFragment2 sees the outcome of the latest
                // apply.
                chainSearchDone = false;
                SwipeFragment2.hasResults = false;
                ((HomeActivity) getActivity()).progressLayout.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).overlayLayout.setVisibility(View.VISIBLE);
                ((HomeActivity) getActivity()).overlayLayout.bringToFront();

                getListView().setVisibility(View.GONE);

                // Hides the loading indicator; the last string names the caller.
                ListLoadingAnimator.getInstance().hideLoader(getActivity(),
                        ((HomeActivity) getActivity()).homeFragment, true, "setallrestaurants");

                if (bannerLayout2 != null) {
                    bannerLayout2.setVisibility(View.GONE);
                }

                if (bannerLayout != null) {
                    bannerLayout.setVisibility(View.GONE);
                }

                if (filterMenuItem != null) {
                    filterMenuItem.setVisible(false);
                }

                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(false);
                }

            } else {
                // Fresh results with special-tag filters enabled rebuild one switch per tag from
                // marks and reset every activated flag to false.
                if (!fromCache
                        && getResources().getBoolean(
                        R.bool.special_tag_filters_enabled)) {
                    filterChecks = SpecialTagViewBuilder.getInstance().buildSpecialTagViews(((HomeActivity) getActivity()),
                            marks, ((HomeActivity) getActivity()).robotoRegular);

                    ((HomeActivity) getActivity()).refreshFilterViews();

                    // Clear all activated filters
                    ((HomeActivity) getActivity()).filterConfiguration.getSpecialTagsActivated()
                            .clear();
                    ((HomeActivity) getActivity()).filterConfiguration
                            .getSpecialTagsActivatedName().clear();

                    // Fills both lists in switch order so index i in each refers to filterChecks
                    // entry i.
                    for (int i = 0; i < filterChecks.size(); i++) {
                        ((HomeActivity) getActivity()).filterConfiguration.getSpecialTagsActivated()
                                .add(false);
                        ((HomeActivity) getActivity()).filterConfiguration
                                .getSpecialTagsActivatedName().add(
                                (String) filterChecks.get(i).getSecond()
                                        .getTag());
                    }
                }

                // Rows exist, so the logo and cart text are hidden and banner loading starts.
                chainSearchDone = true;
                SwipeFragment2.hasResults = true;

                ((HomeActivity) getActivity()).logoView.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).cartText.setVisibility(View.GONE);

                // With banners on, this fragment is handed to the banner manager as its listener;
                // with banners off, the banner area is hidden and featured products are reloaded
                // from null.
                if (getResources().getBoolean(
                        R.bool.banners_enabled)) {

                    BannerManager.getInstance().loadBanners(getActivity(),
                            ((HomeActivity) getActivity()).session,
                            ((HomeActivity) getActivity()).homeFragment.restaurants, ((HomeActivity) getActivity()).homeFragment);
                } else {

                    if (bannerLayout != null) {
                        bannerLayout.setVisibility(View.GONE);
                    }
                    featuredProducts = null;
                    loadFeaturedProducts();
                }
            }

            // Text already typed in the search field is applied to the new rows; searchField must
            // be non-null here.
            if (!searchField.getText().toString().equals("")) {
                applySearchFilter(searchField.getText().toString());
            }

            ((HomeActivity) getActivity()).drawerLayout.a(0);

            // A non-empty deep-link category takes precedence over a discount deep link.
            if (((HomeActivity) getActivity()).session.getDeepLinkCategory() != null &&
                    !((HomeActivity) getActivity()).session.getDeepLinkCategory().equals("")) {


                    int index = 0;

                    // Matches the normalized lower-case category name; the last match wins.
                    // toLowerCase without a locale is why the method suppresses DefaultLocale.
                    for (int i = 0; i < ((HomeActivity) getActivity()).homeFragment.cachedCategoryAdapter
                            .getCount(); i++) {
                        if (CardImageUtils.normalize(((HomeActivity) getActivity()).homeFragment.cachedCategoryAdapter
                                .getItem(i).getName()).toLowerCase().equals(((HomeActivity) getActivity()).session
                                .getDeepLinkCategory())) {
                            index = i;
                        }
                    }

                    // Index 0 also means "no match", so a deep link to the first category selects
                    // nothing.
                    if (index != 0) {
                        ((HomeActivity) getActivity()).selectCategory(
                                cachedCategoryAdapter, index);
                    }
            } else {

                // Was the discount deep link selected? If so check the box
                if (((HomeActivity) getActivity()).session.isDeepLinkDiscount() && hasDiscounts) {

                    ((HomeActivity) getActivity()).discountSwitch.setChecked(true);
                    ((HomeActivity) getActivity()).applyRefineFilters();
                    ((HomeActivity) getActivity()).hideRefinePanel();
                }

            }


            // Localized texts are refreshed only when no deep link is still pending.
            if (!AppPreferences.hasPendingDeepLink(
                    getContext(),
                    AppPreferences.getPendingDeepLink(getContext()),
                    AppPreferences.getPendingDeepLinkExtra(getContext())))  {

                ((HomeActivity) getActivity()).updateLocalizedTexts();
            }


        }
    }
}

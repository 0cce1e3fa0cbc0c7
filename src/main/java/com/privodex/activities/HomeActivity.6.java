/*
 * Drives the filter bar of the restaurant list screen. Three buttons open bottom panels that slide
 * in over overlayView, one at a time: orderPanel for sorting, bannerLayout for food categories and
 * emptyStateLayout for refine options. When a panel opens, its widgets are filled from the shared
 * filterConfiguration. Changes are pushed through RestaurantFilter into homeFragment, whose lists,
 * toggles, search field and banners this activity reads and writes directly. The isHomeVisible
 * flag must be raised around any programmatic change to the switches or tag toggles, because their
 * listeners would otherwise re-run filtering. Each applied category or refine filter is also
 * stored in AppPreferences and reported to GtmEventTracker along with its first three results.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.model.FilterConfiguration;
import com.privodex.model.Restaurant;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.utils.AppPreferences;
import java.util.ArrayList;
import unnamed.R;
import unnamed.RestaurantFilter;
import unnamed.LayoutAnimations;
import unnamed.CategoryAdapter;
import unnamed.Listeners;
import unnamed.GtmEventTracker;

/**
 * The public methods that take a View have the signature Android uses for layout click handlers;
 * the rest are reached from list, toggle and switch callbacks.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, Listeners.ItemCallback {
    /**
     * Text colour for the button whose panel is open; the other filter buttons get
     * defaultTextColor.
     */
    private int accentColor;
    private ColorStateList defaultTextColor;
    ListView categoryList;
    Button sortButton;
    Button categoryButton;
    Button countryButton;
    ImageView toolbarTitle;
    /**
     * Locked closed while the food or refine panel is open and unlocked again when it hides, so
     * the side drawer cannot be swiped open over a panel.
     */
    private DrawerLayout drawerLayout;
    TextView addressLabel;
    Button clearFoodButton;
    /**
     * Set to true on the first selection of a specific category; nothing in this class sets it
     * back to false.
     */
    private boolean categoryChanged = false;
    public FilterConfiguration filterConfiguration;
    RestaurantListFragment homeFragment;
    private com.google.android.gms.common.api.c apiClient;
    TextView categoryLabel;
    public TextView cityView;
    RelativeLayout emptyStateLayout;
    public TextView cityText;
    public RelativeLayout bannerContainer;
    Dialog errorDialog2;
    Dialog citySelectDialog;
    /**
     * Names of every specific category picked, in order and including duplicates; the
     * all-categories entry is never added.
     */
    ArrayList<String> categoryHistory = new ArrayList<>();
    View overlayView;
    Dialog cityDialog;
    /**
     * While true, the three filter button handlers ignore taps.
     */
    boolean animating = false;
    /**
     * True from a food or refine panel's show method until its matching hide method.
     */
    boolean filterPanelOpen = false;
    /**
     * Suppression flag: while it is true, onDiscountToggled, onOnlinePaymentToggled and
     * refreshResults skip filtering, so code that sets switches to mirror filterConfiguration
     * raises it first and lowers it afterwards.
     */
    public boolean isHomeVisible = false;
    /**
     * Payment method picked in the refine panel but not yet committed; onRefineCloseClick resets
     * it to filterConfiguration.getPmfr(), and onSeePaymentMethodsClick prefers it over the
     * committed one.
     */
    PaymentMethodForRefine selectedPaymentMethod;

    ListView drawerList;
    Button orderButton;
    RelativeLayout orderPanel;
    public SwitchCompat discountSwitch;
    public SwitchCompat deliverySwitch;
    public TextView titleView;
    Category selectedCategory;
    RelativeLayout bannerLayout;
    TextView emptyText;
    Button clearButton;
    boolean isSearchActive = false;

    // Index of the selected payment method, used to scroll the payment list to it
    int retryCount = 0;

    /**
     * Chooses getDescriptionPT over getDescriptionES for the payment label in the refine panel.
     */
    boolean hasCity;
    /**
     * Its height is the base from which the top margins of the food and refine panels are
     * computed.
     */
    Display display;

    /**
     * Toggles the sorting panel. The food and refine panels are forced to GONE first so that only
     * one panel shows, then orderPanel is hidden if it is visible and shown otherwise.
     */
    public void onFilterOrder(View view) {
        if (!animating) {
            bannerLayout.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.GONE);
            if (!(orderPanel.getVisibility() == View.GONE)) {
                hideFilterPanel();
            }else {
                showFilterPanel();
            }
        }
    }

    /**
     * Same pattern as onFilterOrder for emptyStateLayout, the refine panel: the food and sort
     * panels are hidden first.
     */
    public void onFilterRefine(View view) {
        if (animating) {
        } else {
            bannerLayout.setVisibility(View.GONE);
            orderPanel.setVisibility(View.GONE);
            if (!(emptyStateLayout.getVisibility() == View.GONE)) {
                hideRefinePanel();
            }else {
                showRefinePanel();
            }
        }
    }


    /**
     * Same pattern for bannerLayout, the food category panel: the refine and sort panels are
     * hidden first.
     */
    public void onFilterFood(View view) {
        if (animating) {
        } else {
            emptyStateLayout.setVisibility(View.GONE);
            orderPanel.setVisibility(View.GONE);
            if (!(bannerLayout.getVisibility() == View.GONE)) {
                hideFoodPanel();
            }else {
                showFoodPanel();
            }
        }
    }

    // Clears the selected category, payment method, sorting and refine switches
    public void resetFilters() {
        // Raised for the whole reset so that the switch and toggle changes below do not trigger
        // filtering through their listeners.
        isHomeVisible = true;
        selectedCategory = null;
        selectedPaymentMethod = null;
        // Restaurant.sortBy is static, so this resets sorting for every reader of Restaurant, not
        // only this screen.
        Restaurant.sortBy = Restaurant.SortType.NONE;
        discountSwitch.setChecked(false);
        titleView.setTextColor(getResources().getColor(R.color.filter_option_text));
        deliverySwitch.setChecked(false);
        cityText.setTextColor(getResources().getColor(R.color.filter_option_text));

        // The payment adapter, the payment label and the tag toggles are reset only when a
        // configuration exists; the switches and their labels above are reset regardless.
        if (filterConfiguration != null) {
            filterConfiguration.resetFilterConfiguration();
            cityView.setText("");
            cityView.setVisibility(View.INVISIBLE);
            if (homeFragment != null && homeFragment.paymentAdapter != null) {
                // Every payment entry is deselected and the adapter notified, so the list redraws
                // with nothing marked.
                for (int i = 0; i < homeFragment.paymentAdapter.getCount(); i++) {
                    homeFragment.paymentAdapter.getItem(i).setSelected(false);
                }
                homeFragment.paymentAdapter.notifyDataSetChanged();
            }
            if (homeFragment != null) {
                for (int i = 0; i < homeFragment.filterChecks.size(); i++) {
                    homeFragment.filterChecks.get(i).getToggle().setChecked(false);
                    homeFragment.filterChecks.get(i).getLabel().setTextColor(getResources().getColor(R.color.filter_option_text));
                }
            }
            selectedPaymentMethod = null;
        }
        isHomeVisible = false;
    }
    /**
     * Only decides banner visibility in homeFragment. Both banners may show only when no filter is
     * active: category null or all-categories, no discount, no special tag, no payment method, no
     * online payment, and sorting null or equal to categoryNames[0]. An active filter, or a
     * non-empty deep-link chain in the session, hides both. Nothing changes when homeFragment or
     * its emptyView is null.
     */
    public void refreshClearButtons(){
        if ((filterConfiguration != null && (filterConfiguration.getCategory() == null || filterConfiguration.getCategory().getName().equals(getString(R.string.all_categories)))) && (!filterConfiguration.isDiscount()) && (!filterConfiguration.hasAnySpecialTagActivated()) && (filterConfiguration.getPmfr() == null) && (!filterConfiguration.isOnlinePayment()) && (filterConfiguration.getSortingOption() == null || filterConfiguration.getSortingOption().getName().equals(homeFragment.categoryNames[0]))) {
            if (homeFragment != null && homeFragment.emptyView != null && session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("")) {
                if (homeFragment.bannerLayout != null) {
                    homeFragment.bannerLayout.setVisibility(View.GONE);
                }
                if (homeFragment.bannerLayout2 != null) {
                    homeFragment.bannerLayout2.setVisibility(View.GONE);
                }
            } else if (homeFragment != null && homeFragment.emptyView != null) {
                // Each banner is shown only if its static count is positive; a zero count leaves
                // that banner's current visibility untouched instead of hiding it.
                if (homeFragment.bannerLayout != null && RestaurantListFragment.bannerCount > 0) {
                    homeFragment.bannerLayout.setVisibility(View.VISIBLE);
                }
                if (homeFragment.bannerLayout2 != null && RestaurantListFragment.featuredCount > 0) {
                    homeFragment.bannerLayout2.setVisibility(View.VISIBLE);
                }
            }

        }
        else if (homeFragment != null && homeFragment.emptyView != null && session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("")) {
            if (homeFragment.bannerLayout != null) {
                homeFragment.bannerLayout.setVisibility(View.GONE);
            }
            if (homeFragment.bannerLayout2 != null) {
                homeFragment.bannerLayout2.setVisibility(View.GONE);
            }
        }
        else if (homeFragment != null && homeFragment.emptyView != null) {
            if (homeFragment.bannerLayout != null) {
                homeFragment.bannerLayout.setVisibility(View.GONE);
            }
            if (homeFragment.bannerLayout2 != null) {
                homeFragment.bannerLayout2.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Opens the food panel. foodScrollDone is reset so the layout listener from selectCategory
     * re-centres the list once for this opening. The category button gets the open icon, in its
     * active variant when a specific category is filtered, plus the accent colour. The refine and
     * sort buttons get active or plain icons from filterConfiguration and the default colour.
     */
    public void showFoodPanel() {
        foodScrollDone = false;
        hideKeyboard();
        if (filterConfiguration != null && filterConfiguration.getCategory() != null && !filterConfiguration.getCategory().getName().equals(getString(R.string.all_categories))) {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_open_active, 0, 0, 0);
        } else {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_open, 0, 0, 0);
        }
        this.categoryButton.setTextColor(accentColor);
        if (filterConfiguration != null && (filterConfiguration.getPmfr() != null || filterConfiguration.isDiscount() || filterConfiguration.hasAnySpecialTagActivated() || filterConfiguration.isOnlinePayment())) {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine_active, 0, 0, 0);
        } else {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine, 0, 0, 0);
        }
        this.countryButton.setTextColor(defaultTextColor);

        if (filterConfiguration != null && filterConfiguration.getSortingOption() != null && !filterConfiguration.getSortingOption().getName().equals(homeFragment.categoryNames[0])) {
            this.sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
        } else {
            this.sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort, 0, 0, 0);
        }
        refreshClearButtons();

        this.sortButton.setTextColor(defaultTextColor);
        // getDimension returns pixels; dividing by the resource density and multiplying by
        // displayMetrics.density converts back to pixels. For example, a 300 dp dimension at
        // density 3 gives 900 px, so on a 1920 px display the top margin is 1020 px.
        float panelHeight = display.getHeight() - (((getResources().getDimension(R.dimen.food_panel_height)) / getResources().getDisplayMetrics().density) * (displayMetrics.density));
        FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width and anchored to the bottom, with its top margin at panelHeight, so the panel
        // occupies the bottom strip of the dimension's height.
        rlParams.setMargins((int) 0, (int) panelHeight, 0, 0);
        rlParams.gravity = Gravity.BOTTOM;
        bannerLayout.setLayoutParams(rlParams);
        filterPanelOpen = true;
        // Mode 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED.
        this.drawerLayout.setDrawerLockMode(1);
        // The overlay is brought to the front before the panel, so the panel ends up stacked above
        // it.
        overlayView.setVisibility(View.VISIBLE);
        overlayView.bringToFront();

        bannerLayout.startAnimation(LayoutAnimations.getInstance().showLayoutAnimation(bannerLayout));
        bannerLayout.setVisibility(View.VISIBLE);
        bannerLayout.bringToFront();

    }

    /**
     * Closes the food panel. It resets the category button to its active or plain icon from
     * filterConfiguration, clears homeFragment.searchField, unlocks the drawer (mode 0 is
     * LOCK_MODE_UNLOCKED) and re-evaluates the banners. homeFragment must be non-null here.
     */
    public void hideFoodPanel() {
        // When filterConfiguration is null this condition is false, so the active icon is shown.
        if (filterConfiguration != null && (filterConfiguration.getCategory() == null || filterConfiguration.getCategory().getName().equals(getString(R.string.all_categories)))) {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food, 0, 0, 0);
        } else {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_active, 0, 0, 0);
        }
        this.categoryButton.setTextColor(defaultTextColor);
        filterPanelOpen = false;
        homeFragment.searchField.setText("");
        this.drawerLayout.setDrawerLockMode(0);
        overlayView.setVisibility(View.GONE);
        bannerLayout.startAnimation(LayoutAnimations.getInstance().hideLayoutAnimation(bannerLayout));
        bannerLayout.setVisibility(View.GONE);
        refreshClearButtons();
    }

    public void onFoodCloseClick(View view) {
        hideFoodPanel();
    }

    /**
     * Routes clicks in categoryList to selectCategory. The adapter is read from the parent view
     * and cast, so it must be a CategoryAdapter.
     */
    private void bindCategoryListListener() {
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                CategoryAdapter adapter = (CategoryAdapter) parent.getAdapter();
                selectCategory(adapter, position);
            }
        });
    }


    /**
     * Last clicked category position, read later by the layout listener to re-centre the list.
     */
    int scrollPosition = 0;
    /**
     * Ensures only one layout listener is ever added to categoryList, however many selections are
     * made.
     */
    boolean foodListenerAttached = false;

    /**
     * Applies a food category. It marks the category as the only selected entry and filters
     * through RestaurantFilter.filterByCategory. It then reports the result, stores in
     * AppPreferences whether a specific category is filtered, closes the panel and arranges the
     * re-centring scroll.
     */
    private void selectCategory(CategoryAdapter adapter, int position) {
        selectedCategory = adapter.getItem(position);
        // Choosing the all-categories entry sets no flag, makes no apiClient call and adds nothing
        // to categoryHistory.
        if (!selectedCategory.getName().equals(getString(R.string.all_categories))) {
            categoryChanged = true;
            apiClient.b();
            String category = selectedCategory.getName();
            categoryHistory.add(selectedCategory.getName());
        }
        // Every item is cleared before the chosen one is marked, so exactly one stays selected.
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).setSelected(false);
        }

        selectedCategory.setSelected(true);
        adapter.notifyDataSetChanged();
        ArrayList<Restaurant> filteredRestaurants = RestaurantFilter.filterByCategory(HomeActivity.this, homeFragment, drawerList, filterConfiguration, selectedCategory);
        // Builds bracketed lists of the first three results' ids and names. The separator is added
        // after positions 0 and 1 whatever the list length, so five results starting with ids 4, 9
        // and 12 give "[4, 9, 12]".
        String restaurants = "[";
        String restaurantNames = "[";
        for (int i = 0; i < 3 && filteredRestaurants.size() > i; i++) {
            restaurants += filteredRestaurants.get(i).getId();
            restaurantNames += filteredRestaurants.get(i).getName();
            if (i < 2) {
                restaurants += ", ";
                restaurantNames += ", ";
            }
        }
        restaurants += "]";
        restaurantNames += "]";
        // The sorting argument is true unless no sorting option is set or its name equals the
        // sort_default string. The last argument counts featured products, and is 0 when that list
        // is null.
        GtmEventTracker.getInstance().trackShopListLoaded(
                HomeActivity.this,
                session,
                selectedCategory,
                (filterConfiguration.getSortingOption() == null || filterConfiguration.getSortingOption().getName().equals(getString(R.string.sort_default)) ? false : true),
                filteredRestaurants.size(),
                homeFragment.restaurants.size(),
                restaurants,
                restaurantNames,
                homeFragment.featuredProducts != null ? homeFragment.featuredProducts.size() : 0);

        if (selectedCategory.getName().equals(getString(R.string.all_categories))) {
            AppPreferences.setFilteredFood(getApplicationContext(), false);
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food, 0, 0, 0);
        } else {
            AppPreferences.setFilteredFood(getApplicationContext(), true);
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_active, 0, 0, 0);
        }
        // hideFoodPanel sets the category icon again from filterConfiguration, so after closing
        // the icon follows the configuration rather than the lines just above.
        hideFoodPanel();
        scrollPosition = position;
        android.util.Log.v("clicked", String.valueOf(scrollPosition));
        if (!foodListenerAttached) {
            foodListenerAttached = true;
            // Fires on every layout of categoryList. The scroll is posted to the main looper and
            // runs only while foodScrollDone is false, which means once after each showFoodPanel.
            categoryList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    try {
                        Handler handler = new Handler(HomeActivity.this.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!foodScrollDone) {

                                    foodScrollDone = true;
                                    int listSize = categoryList.getHeight();
                                    int itemSize = (int) (30 * displayMetrics.density);
                                    // Centres the entry one past the clicked position. At density
                                    // 3 the item is 90 px, so a 900 px list places it 450 - 45 =
                                    // 405 px from the top.
                                    categoryList.setSelectionFromTop(scrollPosition + 1, (listSize / 2) - (itemSize / 2));
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * False after showFoodPanel and true once the re-centring scroll has run.
     */
    boolean foodScrollDone = false;

    ///FILTERS
    private void showRefinePanel() {
        // Opens the refine panel after copying filterConfiguration into its widgets: the switches,
        // the tag toggles and the payment label. filterConfiguration and homeFragment must be
        // non-null, since several calls below dereference them without a check.
        filterPanelOpen = true;
        hideKeyboard();
        this.drawerLayout.setDrawerLockMode(1);
        if (filterConfiguration != null && (filterConfiguration.getPmfr() != null || filterConfiguration.isDiscount() || filterConfiguration.hasAnySpecialTagActivated() || filterConfiguration.isOnlinePayment())) {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine_open_active, 0, 0, 0);
        } else {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine_open, 0, 0, 0);
        }
        this.countryButton.setTextColor(accentColor);
        if (filterConfiguration != null && filterConfiguration.getCategory() != null && !filterConfiguration.getCategory().getName().equals(getString(R.string.all_categories))) {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_active, 0, 0, 0);
        } else {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food, 0, 0, 0);
        }
        this.categoryButton.setTextColor(defaultTextColor);

        if (filterConfiguration != null && filterConfiguration.getSortingOption() != null && !filterConfiguration.getSortingOption().getName().equals(homeFragment.categoryNames[0])) {
            this.sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
        } else {
            this.sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort, 0, 0, 0);
        }
        refreshClearButtons();
        this.sortButton.setTextColor(defaultTextColor);
        // Raised so that setting the switches and tag toggles to the stored values does not re-run
        // filtering through their listeners; it is lowered again before the layout work.
        isHomeVisible = true;
        if (filterConfiguration.isDiscount()) {
            discountSwitch.setChecked(true);
        } else {
            discountSwitch.setChecked(false);
        }
        if (filterConfiguration.isOnlinePayment()) {
            deliverySwitch.setChecked(true);
        } else {
            deliverySwitch.setChecked(false);
        }
        // When homeFragment.deepLinkHandled is false, titleView is greyed and the discount switch
        // is hidden. In the same way, gpsEnabled controls cityText and the online payment switch.
        if (!homeFragment.deepLinkHandled) {
            titleView.setTextColor(getResources().getColor(R.color.filter_option_text_disabled));
            discountSwitch.setVisibility(View.INVISIBLE);
        } else {
            titleView.setTextColor(getResources().getColor(R.color.filter_option_text));
            discountSwitch.setVisibility(View.VISIBLE);
        }
        if (!homeFragment.gpsEnabled) {
            cityText.setTextColor(getResources().getColor(R.color.filter_option_text_disabled));
            deliverySwitch.setVisibility(View.INVISIBLE);
        } else {
            cityText.setTextColor(getResources().getColor(R.color.filter_option_text));
            deliverySwitch.setVisibility(View.VISIBLE);
        }
        // The toggles follow getSpecialTagsActivated index by index, so filterChecks needs at
        // least as many entries. With no active tag, all of them are unchecked.
        if (filterConfiguration.hasAnySpecialTagActivated()) {
            for (int i = 0; i < filterConfiguration.getSpecialTagsActivated().size(); i++) {
                if (filterConfiguration.getSpecialTagsActivated().get(i)) {
                    homeFragment.filterChecks.get(i).getToggle().setChecked(true);
                } else {
                    homeFragment.filterChecks.get(i).getToggle().setChecked(false);
                }
            }
        } else {
            for (int i = 0; i < filterConfiguration.getSpecialTagsActivated().size(); i++) {
                homeFragment.filterChecks.get(i).getToggle().setChecked(false);
            }
        }
        isHomeVisible = false;
        // Shows the committed method's description, PT or ES according to hasCity. The label is
        // removed from layout when no method is set.
        if (filterConfiguration.getPmfr() != null) {
            if (hasCity) {
                cityView.setText(filterConfiguration.getPmfr().getDescriptionPT());
            } else {
                cityView.setText(filterConfiguration.getPmfr().getDescriptionES());
            }
            cityView.setVisibility(View.VISIBLE);
        } else {
            cityView.setVisibility(View.GONE);
        }
        overlayView.setVisibility(View.VISIBLE);
        overlayView.bringToFront();
        // Uses the same dp-to-pixel arithmetic as the food panel, with the refine dimension.
        float panelHeight = display.getHeight() - (((getResources().getDimension(R.dimen.refine_panel_height)) / getResources().getDisplayMetrics().density) * (displayMetrics.density));
        // When the session has a special tag, each activated tag name moves the top up by a 48 dp
        // row plus a 1 dp divider, each truncated separately. At density 3 that is 144 + 3 = 147
        // px per tag, so two names raise the panel by 294 px.
        if (session.getSpecialTag() != null) {
            panelHeight -= ((filterConfiguration.getSpecialTagsActivatedName().size()) * (((int) (48 * displayMetrics.density)) + ((int) (1 * displayMetrics.density))));
        }
        // Unlike the food panel this uses MATCH_PARENT height, with the top margin limiting how
        // much of the screen it covers.
        FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlParams.setMargins((int) 0, (int) panelHeight, 0, 0);
        rlParams.gravity = Gravity.BOTTOM;
        emptyStateLayout.setLayoutParams(rlParams);
        emptyStateLayout.startAnimation(LayoutAnimations.getInstance().showLayoutAnimation(emptyStateLayout));
        emptyStateLayout.setVisibility(View.VISIBLE);
        emptyStateLayout.bringToFront();
    }

    /**
     * Closes the refine panel and re-applies the committed filterConfiguration, so unsaved toggle
     * changes are reverted. A tag toggle is checked only if the activated list has the same length
     * as filterChecks and its entry is true; otherwise it is unchecked. The three RestaurantFilter
     * calls then run with isHomeVisible lowered. The whole reapplication is skipped when
     * homeFragment or its restaurants list is null.
     */
    private void hideRefinePanel() {
        isHomeVisible = true;
        if (homeFragment != null && homeFragment.restaurants != null) {
            for (int i = 0; i < homeFragment.filterChecks.size(); i++) {
                if (filterConfiguration != null && filterConfiguration.getSpecialTagsActivated().size() == homeFragment.filterChecks.size() && filterConfiguration.getSpecialTagsActivated().get(i)) {
                    homeFragment.filterChecks.get(i).getToggle().setChecked(true);
                } else {
                    homeFragment.filterChecks.get(i).getToggle().setChecked(false);
                }
            }
            isHomeVisible = false;
            RestaurantFilter.updateDiscountFilter(HomeActivity.this, homeFragment, drawerList, filterConfiguration, filterConfiguration.getPmfr(), filterConfiguration.isDiscount(), filterConfiguration.isOnlinePayment());
            RestaurantFilter.applyPaymentMethod(HomeActivity.this, homeFragment, filterConfiguration, filterConfiguration.getPmfr());

            // Here the pending selectedPaymentMethod is passed with a final true, whereas
            // refreshResults passes false.
            RestaurantFilter.updateSpecialTagFilter(HomeActivity.this, homeFragment, drawerList, filterConfiguration, selectedPaymentMethod, filterConfiguration.isDiscount(), filterConfiguration.isOnlinePayment(), true);

        }

        // Plain icon when nothing refine-related is active, active icon otherwise. With
        // filterConfiguration null neither branch runs and the icon is left as it is.
        if (filterConfiguration != null && !filterConfiguration.isDiscount() && filterConfiguration.getPmfr() == null && !filterConfiguration.hasAnySpecialTagActivated() && !filterConfiguration.isOnlinePayment()) {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine, 0, 0, 0);
        } else if (filterConfiguration != null && ((filterConfiguration.isDiscount()) || (filterConfiguration.getPmfr() != null || filterConfiguration.hasAnySpecialTagActivated() || filterConfiguration.isOnlinePayment()))) {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine_active, 0, 0, 0);
        }
        this.countryButton.setTextColor(defaultTextColor);
        filterPanelOpen = false;
        this.drawerLayout.setDrawerLockMode(0);
        overlayView.setVisibility(View.GONE);
        emptyStateLayout.startAnimation(LayoutAnimations.getInstance().hideLayoutAnimation(emptyStateLayout));
        emptyStateLayout.setVisibility(View.GONE);
        refreshClearButtons();
    }

    /**
     * Commits the refine panel. The filters are applied first, and hideRefinePanel then re-syncs
     * the widgets from filterConfiguration.
     */
    public void onApplyRefineClick(View view) {
        applyRefineFilters();
        hideRefinePanel();
    }

    /**
     * Runs RestaurantFilter.applyRefineFilter with the pending payment method and the session's
     * new-categories setting, and reports the first three results the same way selectCategory
     * does. It then stores the refine state in AppPreferences and the session and sets the
     * countryButton icon.
     */
    private void applyRefineFilters() {
        ArrayList<Restaurant> filteredRestaurants = RestaurantFilter.applyRefineFilter(HomeActivity.this, homeFragment, categoryList, filterConfiguration, selectedPaymentMethod, session.hasNewCategoriesEnabled());
        String restaurants = "[";
        String restaurantNames = "[";
        for (int i = 0; i < 3 && filteredRestaurants.size() > i; i++) {
            restaurants += filteredRestaurants.get(i).getId();
            restaurantNames += filteredRestaurants.get(i).getName();
            if (i < 2) {
                restaurants += ", ";
                restaurantNames += ", ";
            }
        }
        restaurants += "]";
        restaurantNames += "]";
        GtmEventTracker.getInstance().trackShopListLoaded(
                getApplicationContext(),
                session,
                selectedCategory,
                (filterConfiguration.getSortingOption() == null || filterConfiguration.getSortingOption().getName().equals(getString(R.string.sort_default)) ? false : true),
                filteredRestaurants.size(),
                homeFragment.restaurants.size(),
                restaurants,
                restaurantNames,
                homeFragment.featuredProducts != null ? homeFragment.featuredProducts.size() : 0);
        if (filterConfiguration.getPmfr() == null && !filterConfiguration.isDiscount() && !filterConfiguration.hasAnySpecialTagActivated() && !filterConfiguration.isOnlinePayment()) {
            if (Build.VERSION.SDK_INT >= 16) {
                // With no refine filter active, categoryLabel gets a fixed width of 225 times
                // density. The cast truncates density first, so at 2.625 the width is 2 × 225 =
                // 450 px. Both branches change the layout params only on API 16 or later.
                android.widget.RelativeLayout.LayoutParams rlParams = new android.widget.RelativeLayout.LayoutParams((int) displayMetrics.density * 225, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
                rlParams.addRule(android.widget.RelativeLayout.RIGHT_OF, addressLabel.getId());
                categoryLabel.setLayoutParams(rlParams);
            }
            AppPreferences.setFilteredDiscount(this, false);
            AppPreferences.setFilteredPayment(this, false);
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine, 0, 0, 0);
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                android.widget.RelativeLayout.LayoutParams rlParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rlParams.addRule(android.widget.RelativeLayout.RIGHT_OF, addressLabel.getId());
                categoryLabel.setLayoutParams(rlParams);
            }
            if (filterConfiguration.isDiscount()) {
                AppPreferences.setFilteredDiscount(this, true);
            } else {
                AppPreferences.setFilteredDiscount(this, false);
            }
            if (filterConfiguration.getPmfr() == null) {
                AppPreferences.setFilteredPayment(this, false);
            } else {
                AppPreferences.setFilteredPayment(this, true);
            }
            // The session's stamps flag becomes true when any activated tag is named "stamp". It
            // is rewritten only when some tag is active. An exception from the lookups, for
            // example from lists of unequal length, is printed and leaves the flag as it was.
            try {
                if (filterConfiguration.hasAnySpecialTagActivated()) {
                    boolean hasStamps = false;
                    for (int i = 0; i < filterConfiguration.getSpecialTagsActivated().size(); i++) {
                        hasStamps = (filterConfiguration.getSpecialTagsActivated().get(i) && filterConfiguration.getSpecialTagsActivatedName().get(i).equals("stamp")) || hasStamps;
                    }
                    if (hasStamps) {
                        session.setFilteredStamps(true);
                    } else {
                        session.setFilteredStamps(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine_active, 0, 0, 0);
        }
        // The search field is cleared so the filtered list is not narrowed further by stale search
        // text.
        homeFragment.searchField.setText("");
    }

    /**
     * Closes the refine panel without applying. The pending payment method is put back to the
     * committed one, and hideRefinePanel restores the toggles from filterConfiguration.
     */
    public void onRefineCloseClick(View view) {
        if (filterConfiguration.getPmfr() == null) {
            selectedPaymentMethod = null;
        } else {
            selectedPaymentMethod = filterConfiguration.getPmfr();
        }
        hideRefinePanel();
    }

    // The switches are ignored while their state is being set programmatically
    public void onDiscountToggled(boolean on) {
        // Passes the other switch's current state, so the two refine switches are always filtered
        // together.
        if (!isHomeVisible) {
            RestaurantFilter.updateDiscountFilter(HomeActivity.this, homeFragment, drawerList, filterConfiguration, selectedPaymentMethod, on, deliverySwitch.isChecked());
        }
    }

    public void onOnlinePaymentToggled(boolean on) {
        if (!isHomeVisible) {
            RestaurantFilter.updateOnlinePaymentFilter(HomeActivity.this, homeFragment, drawerList, filterConfiguration, selectedPaymentMethod, discountSwitch.isChecked(), on);
        }
    }

    /**
     * Adds one listener to each tag toggle. Each listener re-filters only when homeFragment.marks
     * is non-empty and restaurants are loaded. Entries added to filterChecks after this runs get
     * no listener.
     */
    public void bindSpecialTagListeners() {
        if (homeFragment.filterChecks.size() > 0) {
            for (int i = 0; i < homeFragment.filterChecks.size(); i++) {
                homeFragment.filterChecks.get(i).getToggle().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (homeFragment.marks.size() > 0 && homeFragment.restaurants != null) {
                            refreshResults();
                        }
                    }
                });
            }
        }
    }

    /**
     * Skipped while isHomeVisible is raised, which is how the programmatic toggle changes in
     * showRefinePanel and hideRefinePanel avoid triggering it.
     */
    public void refreshResults() {
        if (!isHomeVisible) {
            RestaurantFilter.updateSpecialTagFilter(HomeActivity.this, homeFragment, drawerList, filterConfiguration, selectedPaymentMethod, discountSwitch.isChecked(), deliverySwitch.isChecked(), false);
        }
    }
//PAYMENT METHODS

    public void onSeePaymentMethodsClick(View view) {
        // Opens the payment method list in bannerContainer with the matching entry selected. The
        // pending selectedPaymentMethod takes priority over the committed getPmfr(); entries are
        // compared by getDescriptionES and all others are deselected. If several entries match,
        // retryCount keeps the last one; if none match, no scroll is arranged.
        boolean foundSelectedPayment = false;
        // Cleared so that the scroll listener acts once for this opening.
        isSearchActive = false;
        if (selectedPaymentMethod != null) {
            for (int i = 0; i < homeFragment.paymentAdapter.getItems().size(); i++) {
                if (selectedPaymentMethod.getDescriptionES().equals(homeFragment.paymentAdapter.getItems().get(i).getDescriptionES())) {
                    homeFragment.paymentAdapter.getItems().get(i).setSelected(true);
                    retryCount = i;
                    foundSelectedPayment = true;
                } else {
                    homeFragment.paymentAdapter.getItems().get(i).setSelected(false);
                }

            }
        } else {
            for (int i = 0; i < homeFragment.paymentAdapter.getItems().size(); i++) {
                if ((filterConfiguration.getPmfr() != null && filterConfiguration.getPmfr().getDescriptionES().equals(homeFragment.paymentAdapter.getItems().get(i).getDescriptionES()))) {
                    homeFragment.paymentAdapter.getItems().get(i).setSelected(true);
                    retryCount = i;
                    foundSelectedPayment = true;
                } else {
                    homeFragment.paymentAdapter.getItems().get(i).setSelected(false);
                }
            }
        }
        homeFragment.paymentAdapter.notifyDataSetChanged();
        bannerContainer.setVisibility(View.VISIBLE);
        bannerContainer.bringToFront();
        if (foundSelectedPayment) {
            scrollToSelectedPayment(drawerList);
        }
    }

    /**
     * Adds a layout listener to drawerList that posts to the main looper and, while isSearchActive
     * is false, centres the row at retryCount. At density 3 the 40 dp row is 120 px, so a 1200 px
     * list places it 600 - 60 = 540 px from the top.
     */
    private void scrollToSelectedPayment(ListView list) {
        drawerList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    final Handler handler = new Handler(HomeActivity.this.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isSearchActive) {
                                isSearchActive = true;
                                int listSize = drawerList.getHeight();
                                int itemSize = (int) (40 * displayMetrics.density);
                                drawerList.setSelectionFromTop(retryCount, (listSize / 2) - (itemSize / 2));
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

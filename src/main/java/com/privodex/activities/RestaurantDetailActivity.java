package com.privodex.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privodex.model.Country;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.utils.AppPreferences;

import java.util.ArrayList;

import unnamed.AnalyticsTracker;
import unnamed.EventTracker;
import unnamed.PromotionCalculator;
import unnamed.R;

/**
 * One restaurant: a tab bar over a pager with the menu, the restaurant information, the reviews
 * and, for the pizza chain only, its promotions, plus a cart button that appears once the cart
 * holds products. Opened with "extra_restaurant" from the lists, or by link
 * ("restaurant_menu_deeplinking" with "restaurant_name_deeplinking"), in which case the app is
 * initialised and the restaurant loaded by its link first. The cart stays in the session; back
 * returns it with result code 8 and "extra_session".
 */
public class RestaurantDetailActivity extends BaseActivity {

    static final int REQUEST_CART = 4;

    /**
     * Country of the menu's section pictures when the screen was opened by link, where the session
     * may have no country yet.
     */
    public String countryCode;
    /**
     * Product to open as soon as the menu is loaded; -1 when none was asked for.
     */
    public Long featuredProductId = -1L;
    public FragmentManager fragmentManager;
    /**
     * Set for a repeated order of the pizza chain: the menu refreshes the cart's products from the
     * loaded menu and then opens the cart.
     */
    public boolean isPizzaPizza = false;
    public boolean menuDeeplinking = false;
    public RestaurantMenuFragment menuFragment;
    public String restaurantArrival = "";
    public int restaurantPosition = 0;
    public boolean onlyForPickup = false;

    RestaurantInfoFragment infoFragment;
    ReviewsFragment reviewsFragment;
    PromotionsFragment promotionsFragment;

    ViewGroup rootContainer;
    ViewPager pager;
    ArrayList<TextView> tabViews = new ArrayList<TextView>();
    ColorStateList tabTextColors;
    Button cartButton;
    ProgressBar loadingProgress;
    boolean reorder = false;
    boolean animationShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_detail);

        rootContainer = (ViewGroup) findViewById(R.id.restaurant_detail_root);
        pager = (ViewPager) findViewById(R.id.restaurant_pager);
        loadingProgress = (ProgressBar) findViewById(R.id.restaurant_progress);
        cartButton = (Button) findViewById(R.id.cart_button);
        cartButton.setTypeface(robotoMedium);
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCart();
            }
        });
        tabViews.add((TextView) findViewById(R.id.tab_menu));
        tabViews.add((TextView) findViewById(R.id.tab_info));
        tabViews.add((TextView) findViewById(R.id.tab_reviews));
        tabViews.add((TextView) findViewById(R.id.tab_promotions));
        tabTextColors = tabViews.get(0).getTextColors();

        fragmentManager = getSupportFragmentManager();

        Intent intent = getIntent();
        if (savedInstanceState != null) {
            session = (Session) savedInstanceState.getSerializable("extra_session");
            restaurant = (Restaurant) savedInstanceState.getSerializable("extra_restaurant");
            countryCode = savedInstanceState.getString("country_code");
        } else {
            session = (Session) intent.getSerializableExtra("extra_session");
            restaurant = (Restaurant) intent.getSerializableExtra("extra_restaurant");
            reorder = intent.getBooleanExtra("reorder", false);
        }
        menuDeeplinking = intent.getBooleanExtra("restaurant_menu_deeplinking", false);
        featuredProductId = intent.getLongExtra("featured_product_id", -1L);
        restaurantPosition = intent.getIntExtra("restaurant_position", 0);
        if (intent.getStringExtra("restaurant_arrival") != null) {
            restaurantArrival = intent.getStringExtra("restaurant_arrival");
        }
        onlyForPickup = intent.getBooleanExtra("is_only_for_pickup", false);

        if (restaurant != null) {
            showRestaurant();
        } else if (menuDeeplinking) {
            // The link is the restaurant's; the app is initialised first and onTrackingFinished
            // then loads the restaurant by it.
            if (intent.getStringExtra("restaurant_name_deeplinking") != null) {
                session.setDeepLinkRestaurant(intent.getStringExtra("restaurant_name_deeplinking"));
            }
            loadingProgress.setVisibility(View.VISIBLE);
            initApplicationWithDialog(JSONClient.DialogType.NONE);
        }
    }

    /**
     * Title, tabs and cart of the loaded restaurant. A repeated order goes on to the cart at once,
     * except for the pizza chain, whose menu has to refresh the cart first.
     */
    private void showRestaurant() {
        loadingProgress.setVisibility(View.GONE);
        setupCustomActionBar(restaurant.getName(), false, rootContainer, false);

        // A restaurant that does not deliver to the user's point, or only hands over at its
        // counter, is ordered from for pick-up.
        if (onlyForPickup || restaurant.deliveryTypeEnum == Restaurant.DeliveryType.PICK_UP) {
            restaurant.setPickUp(true);
        }

        final boolean showPromotions = PromotionCalculator.getInstance().isPromotionRestaurant(restaurant, session);
        final int pageCount = showPromotions ? 4 : 3;
        tabViews.get(3).setVisibility(showPromotions ? View.VISIBLE : View.GONE);
        for (int i = 0; i < pageCount; i++) {
            final int page = i;
            tabViews.get(i).setTypeface(robotoMedium);
            tabViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
        }

        pager.setAdapter(new RestaurantPagerAdapter(fragmentManager, pageCount));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                // The menu's search (and, on tablets, share) actions belong to the menu tab only.
                RestaurantMenuFragment.setMenuItemsVisible(position == 0);
                if (position == 0) {
                    AnalyticsTracker.getInstance().trackViewMenuSegment(getApplicationContext());
                } else if (position == 1) {
                    AnalyticsTracker.getInstance().trackViewInfoSegment(getApplicationContext());
                } else if (position == 2) {
                    AnalyticsTracker.getInstance().trackViewCommentsSegment(getApplicationContext());
                }
            }
        });
        selectTab(pager.getCurrentItem());

        // Tablets share from the menu tab's action bar; phones from the button beside the tabs.
        findViewById(R.id.share_button).setVisibility(getResources().getBoolean(R.bool.is_tablet) ? View.GONE : View.VISIBLE);

        if (AppPreferences.isEventTrackingEnabled(getApplicationContext())) {
            EventTracker.getInstance().trackProfilePage(session, getApplicationContext(), restaurant, restaurantPosition, restaurantArrival);
        }

        // The cart holds one restaurant's products: another restaurant starts from an empty cart,
        // except for a repeated order, whose cart was just filled for this one.
        if (!reorder && restaurant.getId() != AppPreferences.getLastRestaurantId(getApplicationContext())) {
            session.getCart().clear();
        }
        AppPreferences.setLastRestaurantId(getApplicationContext(), restaurant.getId());
        updateCartButton(session);

        if (reorder) {
            reorder = false;
            if (showPromotions) {
                isPizzaPizza = true;
            } else {
                openCart();
            }
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabViews.size(); i++) {
            if (i == position) {
                tabViews.get(i).setTextColor(getResources().getColor(R.color.color_accent));
            } else {
                tabViews.get(i).setTextColor(tabTextColors);
            }
        }
    }

    /**
     * Share button beside the tabs: offers the apps that can send the restaurant's link.
     */
    public void onShareClick(View view) {
        if (menuFragment != null && menuFragment.isAdded()) {
            menuFragment.shareMenu();
        }
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    /**
     * The restaurant shown on this screen (the tabs read and complete it through this name).
     */
    public Restaurant startTracking() {
        return restaurant;
    }

    /**
     * Takes the session a product screen returned and shows the cart button with the number of
     * products and the cart total, or hides it while the cart is empty.
     */
    public void updateCartButton(Session session) {
        if (session != null) {
            this.session = session;
        }
        if (this.session.getCart() != null && this.session.getCart().hasProducts()) {
            cartButton.setText(getString(R.string.cart_label) + " (" + this.session.getCart().cartItemsQuantity() + ")  "
                    + this.session.getCurrencySymbol() + twoDecimalFormat.format(this.session.getCart().getAmountTotal()));
            cartButton.setVisibility(View.VISIBLE);
        } else {
            cartButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called with true once a product was added; the cart button then bounces to show where the
     * product went.
     */
    public void setAnimationShown(boolean shown) {
        animationShown = shown;
        if (shown && cartButton.getVisibility() == View.VISIBLE) {
            cartButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_bounce));
        }
    }

    /**
     * Opens the cart screen, which lists the cart's products and goes on from there towards the
     * order.
     */
    public void openCart() {
        // A repeated pizza order hands over to the cart only once.
        isPizzaPizza = false;

        if (session.getCart() == null || !session.getCart().hasProducts()) {
            return;
        }

        Intent cartIntent = new Intent(this, CartActivity.class);
        cartIntent.putExtra("extra_session", session);
        cartIntent.putExtra("extra_restaurant", restaurant);
        startActivityForResult(cartIntent, REQUEST_CART);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CART == requestCode && data != null) {
            // Back from the cart: its products, the user and the addresses may have changed.
            updateCartButton((Session) data.getSerializableExtra("extra_session"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After the app was initialised: the restaurant of a link is loaded now; otherwise the tabs
     * repeat the loads they put off for it.
     */
    @Override
    public void onTrackingFinished() {
        if (restaurant == null && menuDeeplinking) {
            fetchRestaurantByLink();
        } else {
            if (menuFragment != null) {
                menuFragment.retryPendingLoads();
            }
            if (infoFragment != null) {
                infoFragment.reloadIfNeeded();
            }
            if (reviewsFragment != null) {
                reviewsFragment.reloadAfterTokenRefresh();
            }
            if (promotionsFragment != null) {
                promotionsFragment.reloadIfPending();
            }
        }
    }

    /**
     * The restaurant of the link. Its country comes from the link (its "co" value, else the
     * domain ending), then from the restaurant itself, and becomes the session's country when
     * there is none yet. No restaurant under the link leads home.
     */
    @Override
    public void onRestaurantLoaded(Restaurant result) {
        if (result == null) {
            goHome();
            return;
        }
        restaurant = result;

        if (session.getDeepLinkCountry() != null && !session.getDeepLinkCountry().equals("")) {
            countryCode = session.getDeepLinkCountry();
        } else if (session.getDeepLinkURL() != null) {
            countryCode = extractCountryCode(session.getDeepLinkURL());
        }
        if (countryCode == null && restaurant.getCountry() != null) {
            countryCode = restaurant.getCountry().getCode();
        }
        if (session.getSelectedCountry() == null && countryCode != null) {
            Country country = findCountryByCode(countryCode);
            if (country != null) {
                session.setSelectedCountry(country);
            }
        }
        showRestaurant();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the session (with the cart) to the list that opened the screen. Opened by link there
     * is no such screen, so the app goes on at home.
     */
    @Override
    public void onBackPressed() {
        // The minimum validated at checkout is this restaurant's, not the next one's.
        Session.newMinimumFromValidateCoordinates = 0;
        if (menuDeeplinking) {
            goHome();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("extra_session", session);
            setResult(8, returnIntent);
            finish();
        }
    }

    private void goHome() {
        // Home would open the linked restaurant again while the session still names it.
        session.setDeepLinkRestaurant("");
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("extra_session", session);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The happy-hour warnings belong to this restaurant's menu.
        RestaurantMenuFragment.cancelToasts();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        removeDialog(60);
        outState.putSerializable("extra_session", session);
        outState.putSerializable("extra_restaurant", restaurant);
        outState.putString("country_code", countryCode);
        super.onSaveInstanceState(outState);
    }

    /**
     * The tabs in their order: menu, information, reviews and, when there are four, promotions.
     * The pages are kept in fields so the screen can reach them, also when the fragment manager
     * brings back the ones of a recreated screen instead of asking for new ones.
     */
    private class RestaurantPagerAdapter extends FragmentPagerAdapter {
        private final int count;

        RestaurantPagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new RestaurantMenuFragment();
            } else if (position == 1) {
                return new RestaurantInfoFragment();
            } else if (position == 2) {
                return new ReviewsFragment();
            }
            return new PromotionsFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            if (page instanceof RestaurantMenuFragment) {
                menuFragment = (RestaurantMenuFragment) page;
            } else if (page instanceof RestaurantInfoFragment) {
                infoFragment = (RestaurantInfoFragment) page;
            } else if (page instanceof ReviewsFragment) {
                reviewsFragment = (ReviewsFragment) page;
            } else if (page instanceof PromotionsFragment) {
                promotionsFragment = (PromotionsFragment) page;
            }
            return page;
        }

        @Override
        public int getCount() {
            return count;
        }
    }
}

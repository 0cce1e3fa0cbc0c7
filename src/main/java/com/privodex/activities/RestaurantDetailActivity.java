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
import com.privodex.model.ShippingAmountRange;
import com.privodex.model.User;
import com.privodex.services.core.JSONClient;
import com.privodex.utils.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.AnalyticsTracker;
import unnamed.EventTracker;
import unnamed.GtmEventTracker;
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

    // Request codes of the order path that starts at the cart button
    static final int REQUEST_LOGIN = 10;
    static final int REQUEST_ADDRESSES = 11;
    static final int REQUEST_CHECKOUT = 6;
    static final int REQUEST_NOTIFICATIONS = 117;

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
     * Goes on with the cart towards the order: a guest logs in first (the login screen comes back
     * here and this runs again), the totals the checkout shows are put in the session, then a
     * delivery order picks its address (which leads on to checkout) and a pick-up order goes to
     * checkout, through the order notification settings when the user never chose them.
     */
    public void openCart() {
        // A repeated pizza order hands over to the cart only once.
        isPizzaPizza = false;

        if (session.getCart() == null || !session.getCart().hasProducts()) {
            return;
        }

        // The minimum order is measured on the prices before discounts, as checkout does.
        if (!restaurant.isPickUp() && restaurant.isMinDeliveryEnabled() && session.getCart().getAmountSubTotal() < restaurant.getMinDeliveryAmount()) {
            dialogMessage = getString(R.string.minimum_amount_prefix) + " " + session.getCurrencySymbol()
                    + twoDecimalFormat.format(restaurant.getMinDeliveryAmount() - session.getCart().getAmountSubTotal()) + " " + getString(R.string.minimum_amount_suffix);
            showDialog(60);
            return;
        }

        GtmEventTracker.getInstance().trackCheckoutClicked(this, session, restaurant);

        if (session.getUserHash() == null || session.getUserHash().equals("")) {
            Intent loginIntent = new Intent(this, UserLoginRegisterUserInterface.class);
            loginIntent.putExtra("extra_session", session);
            loginIntent.putExtra("register_page", "Cart");
            loginIntent.putExtra("came_from_cart", true);
            startActivityForResult(loginIntent, REQUEST_LOGIN);
            return;
        }

        updateOrderTotals();

        boolean applyNotificationsFlow = session.getUserOrderNotificationSMS() == null || session.getUserOrderNotificationSMS() == User.NotificationSmsType.ASK;

        if (!restaurant.isPickUp()) {
            Intent addressesIntent = new Intent(this, UserAddressesActivity.class);
            addressesIntent.putExtra("extra_session", session);
            addressesIntent.putExtra("extra_restaurant", restaurant);
            addressesIntent.putExtra("came_from_cart", true);
            addressesIntent.putExtra("apply_notifications_flow", applyNotificationsFlow);
            startActivityForResult(addressesIntent, REQUEST_ADDRESSES);
        } else if (applyNotificationsFlow) {
            Intent notificationsIntent = new Intent(this, UserNotificationsActivity.class);
            notificationsIntent.putExtra("extra_session", session);
            notificationsIntent.putExtra("extra_restaurant", restaurant);
            notificationsIntent.putExtra("came_from_cart", true);
            startActivityForResult(notificationsIntent, REQUEST_NOTIFICATIONS);
        } else {
            Intent checkoutIntent = new Intent(this, CheckOutActivity.class);
            checkoutIntent.putExtra("extra_session", session);
            checkoutIntent.putExtra("extra_restaurant", restaurant);
            startActivityForResult(checkoutIntent, REQUEST_CHECKOUT);
        }
    }

    /**
     * The amounts checkout starts from: the subtotal is the products (with their discounts) less
     * the pizza chain's 2x1 and happy-hour discounts plus shipping; the total is that less a
     * complete stamp card's reward, never below 0. Example: products 200, shipping 30 and a reward
     * of 50 give a subtotal of 230 and a total of 180.
     */
    private void updateOrderTotals() {
        double productsTotal = session.getCart().getAmountTotal();
        if (PromotionCalculator.getInstance().isPromotionRestaurant(restaurant, session)) {
            productsTotal -= PromotionCalculator.getInstance().happyHourDiscount(session.getCart().getProducts())
                    + PromotionCalculator.getInstance().calculate2x1Discount(session.getCart().getProducts());
        }

        double shipping = 0;
        if (!restaurant.isPickUp()) {
            if (restaurant.getShippingAmountRanges() != null && restaurant.getShippingAmountRanges().size() > 0) {
                // The first range (in their order) holding the total wins; an upper bound of 0
                // holds any total.
                Collections.sort(restaurant.getShippingAmountRanges());
                for (ShippingAmountRange range : restaurant.getShippingAmountRanges()) {
                    if ((range.getFrom() <= productsTotal && range.getTo() > productsTotal) || range.getTo() == 0) {
                        shipping = range.isPercentage() ? range.getShippingAmount() / 100 * productsTotal : range.getShippingAmount();
                        break;
                    }
                }
            } else if (restaurant.getShippingAmount() != null) {
                if (restaurant.isRestaurantShippingAmountIsPerecentage() != null && restaurant.isRestaurantShippingAmountIsPerecentage()) {
                    shipping = session.getCart().getAmountSubTotal() * (restaurant.getShippingAmount() / 100);
                } else {
                    shipping = restaurant.getShippingAmount();
                }
            }
            // Shipping is free from the restaurant's maximum on.
            if (restaurant.getMaxShippingAmount() != null && restaurant.getMaxShippingAmount() > 0 && productsTotal >= restaurant.getMaxShippingAmount()) {
                shipping = 0;
            }
        }

        double subtotal = productsTotal + shipping;
        double total = subtotal;
        if (restaurant.getStamps() != null && session.stampsEnabled() && restaurant.getStamps().getAverage() != null
                && (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded() || "ABANDONED".equals(restaurant.getStamps().getState()))
                && restaurant.getStamps().getAverage() > 0) {
            total = Math.max(0, subtotal - restaurant.getStamps().getAverage());
        }

        session.setShippingAmount(String.valueOf(shipping));
        session.setSubtotal(subtotal);
        session.setTotal(String.valueOf(total));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_LOGIN == requestCode) {
            if (RESULT_OK == resultCode && data != null) {
                session = (Session) data.getSerializableExtra("extra_session");
                updateCartButton(session);
                openCart();
            }
        } else if ((REQUEST_ADDRESSES == requestCode || REQUEST_CHECKOUT == requestCode || REQUEST_NOTIFICATIONS == requestCode)
                && data != null && data.getSerializableExtra("extra_session") != null) {
            // Back from the order path: the user, the addresses and the cart may have changed.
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

package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.MenuProduct;
import com.privodex.model.MenuProductOption;
import com.privodex.model.MenuProductOptionDetail;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.ShippingAmountRange;
import com.privodex.model.User;

import java.util.Collections;

import unnamed.GtmEventTracker;
import unnamed.PromotionCalculator;
import unnamed.R;

/**
 * The cart of the restaurant being ordered from: each product with its options, notes, quantity
 * and price, the pizza chain's 2x1 and happy-hour discounts, shipping and the total. Tapping a
 * product opens it for changes, its remove button drops it. Continue goes on towards the order;
 * back returns the session, with the cart, to the restaurant ("extra_session", RESULT_OK).
 */
public class CartActivity extends BaseActivity {

    // Request codes of the product edit and of the order path that starts at continue
    static final int REQUEST_EDIT = 9;
    static final int REQUEST_LOGIN = 10;
    static final int REQUEST_ADDRESSES = 11;
    static final int REQUEST_CHECKOUT = 6;
    static final int REQUEST_NOTIFICATIONS = 117;

    ViewGroup rootContainer;
    LinearLayout productsLayout;
    RelativeLayout promo2x1Layout;
    RelativeLayout promoDividerLayout;
    RelativeLayout happyHourLayout;
    TextView amount2x1View;
    TextView happyHourTextView;
    TextView amountHappyHourView;
    TextView shippingView;
    TextView totalView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        rootContainer = (ViewGroup) findViewById(R.id.cart_root);
        productsLayout = (LinearLayout) findViewById(R.id.cart_products);
        promo2x1Layout = (RelativeLayout) findViewById(R.id.promo_2x1_layout);
        promoDividerLayout = (RelativeLayout) findViewById(R.id.promo_divider);
        happyHourLayout = (RelativeLayout) findViewById(R.id.happy_hour_layout);
        amount2x1View = (TextView) findViewById(R.id.promo_2x1_amount);
        happyHourTextView = (TextView) findViewById(R.id.happy_hour_text);
        amountHappyHourView = (TextView) findViewById(R.id.happy_hour_amount);
        shippingView = (TextView) findViewById(R.id.cart_shipping);
        totalView = (TextView) findViewById(R.id.cart_total);
        totalView.setTypeface(robotoMedium);

        if (savedInstanceState != null) {
            session = (Session) savedInstanceState.getSerializable("extra_session");
            restaurant = (Restaurant) savedInstanceState.getSerializable("extra_restaurant");
        } else {
            session = (Session) getIntent().getSerializableExtra("extra_session");
            restaurant = (Restaurant) getIntent().getSerializableExtra("extra_restaurant");
        }
        setupCustomActionBar(getString(R.string.cart_label), false, rootContainer, false);
        showCart();
    }

    /**
     * One row per cart product, the promotion rows and the totals; an emptied cart goes back to
     * the restaurant.
     */
    private void showCart() {
        if (!session.getCart().hasProducts()) {
            onBackPressed();
            return;
        }
        productsLayout.removeAllViews();
        for (int i = 0; i < session.getCart().getProducts().size(); i++) {
            final int index = i;
            MenuProduct product = session.getCart().getProducts().get(i);
            View row = getLayoutInflater().inflate(R.layout.cart_item, productsLayout, false);
            ((TextView) row.findViewById(R.id.cart_item_name)).setText(product.getCount() + " x " + product.getName());
            ((TextView) row.findViewById(R.id.cart_item_details)).setText(detailsText(product));
            ((TextView) row.findViewById(R.id.cart_item_price)).setText(session.getCurrencySymbol() + twoDecimalFormat.format(product.calculateMenuProductTotal()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editProduct(index);
                }
            });
            row.findViewById(R.id.cart_item_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.getCart().remove(index, restaurant.isPickUp());
                    showCart();
                }
            });
            productsLayout.addView(row);
        }

        // Only the pizza chain's cart carries promotions.
        if (PromotionCalculator.getInstance().hasPromotions(session.getCart().getPromotions())) {
            PromotionCalculator.getInstance().updatePromoViews(restaurant, session, promo2x1Layout, promoDividerLayout, happyHourLayout, amount2x1View,
                    happyHourTextView, amountHappyHourView, twoDecimalFormat);
        }
        updateOrderTotals();
        shippingView.setText(session.getCurrencySymbol() + twoDecimalFormat.format(Double.valueOf(session.getShippingAmount())) + " " + getString(R.string.shipping));
        totalView.setText(session.getCurrencySymbol() + twoDecimalFormat.format(Double.valueOf(session.getTotal())));
    }

    /**
     * The chosen option details, as checkout sends them (the selected list, else the selected
     * flags), then the notes.
     */
    private String detailsText(MenuProduct product) {
        String text = "";
        for (MenuProductOption option : product.getOptions()) {
            for (MenuProductOptionDetail detail : option.getSelectedDetails() != null ? option.getSelectedDetails() : option.getDetails()) {
                // A repeated order's details carry ids and prices only, no names.
                if ((option.getSelectedDetails() != null || detail.isSelected()) && detail.getName() != null) {
                    text += (text.equals("") ? "" : ", ") + detail.getName();
                }
            }
        }
        if (product.getNotes() != null && !product.getNotes().equals("")) {
            text += (text.equals("") ? "" : "\n") + product.getNotes();
        }
        return text;
    }

    /**
     * Opens the product of the row to change its options, quantity or notes; it comes back in
     * place of the row.
     */
    private void editProduct(int index) {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("extra_session", session);
        intent.putExtra("extra_restaurant", restaurant);
        intent.putExtra("extra_menu_product", session.getCart().getProducts().get(index));
        intent.putExtra("modifying_menu_product", true);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    public void onContinueClick(View view) {
        continueOrder();
    }

    /**
     * Goes on with the cart towards the order: a guest logs in first (the login screen comes back
     * here and this runs again), the totals the checkout shows are put in the session, then a
     * delivery order picks its address (which leads on to checkout) and a pick-up order goes to
     * checkout, through the order notification settings when the user never chose them.
     */
    public void continueOrder() {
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
                showCart();
                continueOrder();
            }
        } else if (data != null && data.getSerializableExtra("extra_session") != null) {
            // Back from a product or the order path: the user, the addresses and the cart may
            // have changed.
            session = (Session) data.getSerializableExtra("extra_session");
            showCart();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("extra_session", session);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        removeDialog(60);
        outState.putSerializable("extra_session", session);
        outState.putSerializable("extra_restaurant", restaurant);
        super.onSaveInstanceState(outState);
    }
}

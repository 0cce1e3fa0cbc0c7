package com.privodex.activities;

import static com.privodex.AppHarness.giveBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privodex.AppHarness;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import unnamed.R;

/**
 * The cart, from the cart to the address, checkout, paying in cash or by card,
 * pick-up, stamps, notifications, the pizza chain's happy hour. The backend is shared, so the
 * order is fixed: the saved card is paid with before it is deleted, and the orders before the last
 * test fill the stamp card it uses.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w411dp-h2000dp")
public class CheckoutTest {

    /**
     * Every Home in this class starts at this point, the one whose restaurants and saved address
     * the tests use.
     */
    private static final double LAT = -34.6037;
    private static final double LNG = -58.3816;

    /**
     * Runs first, while the user has never chosen the order notifications, so the
     * way to checkout asks for them: SMS to a mobile chosen there goes with the order.
     */
    @Test
    public void aMobileChosenForSmsOnTheWayGoesWithTheOrder() throws Exception {
        // The saved address is picked in the address list; with notifications never chosen, the
        // next screen is the notifications one, taken directly instead of through toCheckout.
        CartActivity cart = loggedInCart(openRestaurant(AppHarness.startApp(LAT, LNG), "PizzaPizza Centro", false), "Napolitana");
        UserNotificationsActivity notifications = AppHarness.next(pickSavedAddress(cart), UserNotificationsActivity.class);
        notifications.findViewById(R.id.sms_options_container).performClick();
        idle();
        ((android.app.AlertDialog) ((android.app.DialogFragment) notifications.getFragmentManager().findFragmentByTag("116")).getDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        Dialog phone = ((android.app.DialogFragment) notifications.getFragmentManager().findFragmentByTag("52")).getDialog();
        ((EditText) phone.findViewById(R.id.mobile_dialog_field)).setText("1166554433");
        phone.findViewById(R.id.mobile_dialog_confirm_button).performClick();
        // The row then reads SMS a mi celular, the choice the order carries.
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(notifications), "SMS a mi celular"));
        notifications.findViewById(R.id.continue_button).performClick();
        CheckOutActivity checkout = AppHarness.next(notifications, CheckOutActivity.class);
        payCashWithoutChange(checkout);
        send(checkout);
        // The mobile typed on the way is on the backend's profile once the order is sent.
        assertEquals("1166554433", AppHarness.backend().profile("test@example.com").get("mobile").getAsString());
    }

    /** A cart of three lines; one line's size changed, one line removed; the 2x1 row and the total go on to checkout. */
    @Test
    public void cartLinesAreChangedAndRemovedAndItsTotalGoesToCheckout() throws Exception {
        HomeActivity home = AppHarness.startApp(LAT, LNG);
        RestaurantDetailActivity detail = openRestaurant(home, "PizzaPizza Centro", false);
        ProductDetailActivity muzzarella = RestaurantTest.openProduct(detail, "Muzzarella");
        // Muzzarella is added with the Chica size; Napolitana and Empanada de carne are added as
        // they come.
        RestaurantTest.pick(RestaurantTest.tapForDialog(muzzarella, RestaurantTest.optionButton(muzzarella, "Opción")), R.id.single_choice_list, "Chica");
        addProduct(detail, muzzarella);
        addProduct(detail, "Napolitana");
        addProduct(detail, "Empanada de carne");
        detail.findViewById(R.id.cart_button).performClick();
        CartActivity cart = AppHarness.next(detail, CartActivity.class);
        View lines = cart.findViewById(R.id.cart_products);
        List<String> shown = AppHarness.visibleTexts(cart);
        // Before any change the cart shows the size, a -$300 line and a $410 total.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Chica", "-$300", "$410")));

        // Tapping the line reopens the product screen to edit it; the size becomes Grande and
        // add_to_cart finishes the screen.
        rowWith(lines, "Muzzarella").performClick();
        ProductDetailActivity edit = AppHarness.next(cart, ProductDetailActivity.class);
        RestaurantTest.pick(RestaurantTest.tapForDialog(edit, RestaurantTest.optionButton(edit, "Opción")), R.id.single_choice_list, "Grande");
        edit.findViewById(R.id.add_to_cart_button).performClick();
        idleUntil(edit::isFinishing);
        giveBack(cart, edit);
        // The remove button is the one inside the row rowWith finds for Empanada.
        rowWith(lines, "Empanada").findViewById(R.id.cart_item_remove).performClick();
        shown = AppHarness.visibleTexts(cart);
        // After the edit and the removal the total reads $420 and the discount line -$350; no
        // Empanada text remains.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("1 x Muzzarella", "Grande", "$420", "1 x Napolitana", "-$350")));
        assertFalse(shown.toString(), AppHarness.shows(shown, "Empanada"));

        cart.findViewById(R.id.continue_button).performClick();
        // Continue asks a guest to log in, so logIn runs before the address list comes.
        logIn(cart);
        CheckOutActivity checkout = toCheckout(pickSavedAddress(cart));
        // The checkout total equals the cart's last total, $420.
        assertEquals("$420", ((TextView) checkout.findViewById(R.id.total_text)).getText().toString());
    }

    /** A Vacío added at La Parrilla is in its cart, shipping after its amount, when the user comes back to it; not in the next restaurant's. */
    @Test
    public void cartStaysWithItsRestaurant() throws Exception {
        HomeActivity home = AppHarness.startApp(LAT, LNG);
        RestaurantDetailActivity parrilla = openRestaurant(home, "La Parrilla de Corrientes", false);
        // A Vacío goes into restaurant 1's cart; backTo then returns to Home, pausing and resuming
        // it around the back press.
        addProduct(parrilla, "Vacío");
        backTo(home, parrilla);
        RestaurantDetailActivity again = openRestaurant(home, "La Parrilla de Corrientes", false);
        again.findViewById(R.id.cart_button).performClick();
        List<String> shown = AppHarness.visibleTexts(AppHarness.next(again, CartActivity.class));
        // Back in the same restaurant, the cart still holds the line and the shipping text $30 de
        // envío.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("1 x Vacío", "$30 de envío")));
        backTo(home, again);
        // Another restaurant opened afterwards shows no cart button, so its cart is empty.
        assertFalse(openRestaurant(home, "PizzaPizza Centro", false).findViewById(R.id.cart_button).isShown());
    }

    @Test
    public void cashOrderWithChangeIsSentAndConfirmed() throws Exception {
        // checkoutWithSavedAddress gives a logged-in checkout at restaurant 1 with the saved
        // address chosen.
        CheckOutActivity checkout = checkoutWithSavedAddress("Vacío");
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(checkout), "Avenida Corrientes 1200"));
        assertTrue("product 380 and shipping 30", AppHarness.shows(AppHarness.visibleTexts(checkout), "$410"));

        checkout.findViewById(R.id.payment_method_button).performClick();
        idle();
        // The payment row first shows a warning dialog; its delivery button leads to the
        // pay-on-delivery methods.
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_warning_delivery_button).performClick();
        PaymentMethodDeliveryActivity methods = AppHarness.next(checkout, PaymentMethodDeliveryActivity.class);
        rowWith(methods.findViewById(R.id.payment_methods_container), "Efectivo").performClick();
        idle();
        Dialog amount = ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.amount_field)).setText("100");
        amount.findViewById(R.id.proceed_button).performClick();
        idle();
        assertFalse("less than the total is refused", methods.isFinishing());
        assertTrue(AppHarness.shows(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                methods.getString(R.string.error_amount_below_total)));
        ((EditText) amount.findViewById(R.id.amount_field)).setText("1000");
        amount.findViewById(R.id.proceed_button).performClick();
        idleUntil(methods::isFinishing);
        giveBack(checkout, methods);
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(checkout), "Efectivo"));

        CheckOutSuccessfulActivity done = send(checkout);
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(done), "La Parrilla de Corrientes"));
        // repeatedOrderId on the checkout is the id orderSent looks the sent order up by.
        JsonObject order = AppHarness.backend().orderSent(checkout.repeatedOrderId);
        assertNotNull("the backend keeps the order", order);
        assertEquals(1, order.get("restaurant").getAsLong());
        assertEquals(1, order.get("paymentMethod").getAsLong());
        assertEquals(1, order.get("address").getAsLong());
        // The backend keeps restaurant 1, payment method 1 for cash, address 1 and the 1000 typed
        // as the amount.
        assertEquals(1000.0, order.get("paymentAmount").getAsDouble(), 0.001);
    }

    /** The minimum checkout validated at PizzaPizza Centro (150) stays there: La Parrilla keeps its own 200. */
    @Test
    public void eachRestaurantKeepsItsOwnMinimum() throws Exception {
        // A first checkout at the pizza restaurant, then back out of checkout, cart and
        // restaurant, each result handed back.
        RestaurantDetailActivity pizza = openRestaurant(AppHarness.startApp(LAT, LNG), "PizzaPizza Centro", false);
        CartActivity cart = loggedInCart(pizza, "Napolitana");
        CheckOutActivity checkout = toCheckout(pickSavedAddress(cart));
        checkout.onBackPressed();
        giveBack(cart, checkout);
        cart.onBackPressed();
        giveBack(pizza, cart);
        pizza.onBackPressed();

        // A new Home; restaurant 1 must show its own minimum, $200, in its detail.
        RestaurantDetailActivity parrilla = openRestaurant(AppHarness.startApp(LAT, LNG), "La Parrilla de Corrientes", false);
        assertTrue(AppHarness.visibleTexts(parrilla).toString(), AppHarness.shows(AppHarness.visibleTexts(parrilla), parrilla.getString(R.string.min_delivery) + " $200"));
        addProduct(parrilla, "Provoleta");
        // A lone Provoleta is under that minimum, so continuing from the cart shows the minimum
        // dialog.
        CartActivity under = continueFromCart(parrilla);
        idle();
        assertTrue(AppHarness.shows(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()), under.getString(R.string.minimum_amount_prefix)));
    }

    /** A Bife de chorizo, Jugoso with Ensalada, is sent; the backend keeps its option groups; it is repeated. */
    @Test
    public void orderWithOptionGroupsIsSentWithThem() throws Exception {
        RestaurantDetailActivity detail = openRestaurant(AppHarness.startApp(LAT, LNG), "La Parrilla de Corrientes", false);
        ProductDetailActivity bife = RestaurantTest.openProduct(detail, "Bife de chorizo");
        // Punto gets Jugoso from a single-choice list; Guarnición opens a multi-choice list where
        // Ensalada is ticked and confirmed.
        RestaurantTest.pick(RestaurantTest.tapForDialog(bife, RestaurantTest.optionButton(bife, "Punto")), R.id.single_choice_list, "Jugoso");
        Dialog sides = RestaurantTest.tapForDialog(bife, RestaurantTest.optionButton(bife, "Guarnición"));
        RestaurantTest.pick(sides, R.id.multi_choice_list, "Ensalada");
        sides.findViewById(R.id.multi_choice_confirm).performClick();
        addProduct(detail, bife);
        CartActivity cart = continueFromCart(detail);
        logIn(cart);
        CheckOutActivity checkout = toCheckout(pickSavedAddress(cart));
        payCashWithoutChange(checkout);
        CheckOutSuccessfulActivity done = send(checkout);
        // The details of the sent order are read as JSON text; each chosen option must appear
        // beside its group's id.
        String groups = AppHarness.backend().orderSent(checkout.repeatedOrderId).get("details").toString();
        assertTrue(groups, groups.contains("\"productOptionGroup\":1001") && groups.contains("\"productOption\":10011"));
        assertTrue(groups, groups.contains("\"productOptionGroup\":1002") && groups.contains("\"productOption\":10022"));

        // Once confirmed, the order is repeated from my orders; its cart names no option it does not know.
        AppHarness.backend().confirmAfterSeconds = 0;
        done.findViewById(R.id.go_home_button).performClick();
        UserOrdersActivity orders = MyThingsTest.openFromDrawer(AppHarness.next(done, HomeActivity.class), R.string.menu_my_orders, UserOrdersActivity.class);
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(orders), "Bife de chorizo"));
        // In the order's row, reject_button is the control that repeats it: it opens the
        // restaurant, which opens the cart.
        MyThingsTest.orderRow(orders, checkout.repeatedOrderId).findViewById(R.id.reject_button).performClick();
        List<String> repeated = AppHarness.visibleTexts(AppHarness.next(AppHarness.next(orders, RestaurantDetailActivity.class), CartActivity.class));
        assertTrue(repeated.toString(), repeated.contains("1 x Bife de chorizo") && !AppHarness.shows(repeated, "null"));
        // The repeated Bife costs what the first did: the Ensalada's $60 comes back with the order's details.
        assertTrue(repeated.toString(), repeated.contains("$510"));
    }

    /** A new card: PizzaPizza Centro takes MercadoPago; the user has no card of it, so the card form opens. */
    @Test
    public void onlinePaymentWithANewCard() throws Exception {
        HomeActivity home = AppHarness.startApp(LAT, LNG);
        RestaurantDetailActivity detail = openRestaurant(home, "PizzaPizza Centro", false);
        addProduct(detail, "Napolitana");
        CartActivity cart = continueFromCart(detail);
        logIn(cart);
        CheckOutActivity checkout = toCheckout(pickSavedAddress(cart));

        checkout.findViewById(R.id.payment_method_button).performClick();
        idle();
        // The online button of the payment warning opens the card manager, which starts the card
        // form itself since no card of this user is saved.
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_warning_online_button).performClick();
        PaymentMethodOnlineCreditCardManagerActivity cards = AppHarness.next(checkout, PaymentMethodOnlineCreditCardManagerActivity.class);
        // The form's result goes to the card manager, which then finishes; its own result goes to
        // checkout.
        payWithCard(cards, AppHarness.next(cards, PaymentMethodOnlineFormActivity.class), "4509 9535 6623 3704");
        idleUntil(cards::isFinishing);
        giveBack(checkout, cards);
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(checkout), checkout.getString(R.string.checkout_online_payment_label)));

        CheckOutSuccessfulActivity done = send(checkout);
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(done), "PizzaPizza Centro"));
        JsonObject order = AppHarness.backend().orderSent(checkout.repeatedOrderId);
        assertNotNull("the backend keeps the order", order);
        assertEquals("paid through MercadoPago", 4, order.get("paymentMethod").getAsLong());
        JsonObject data = order.getAsJsonObject("data");
        // The order's data holds a card token starting with mp- and the card type.
        assertTrue(data.toString(), data.get("cardToken").getAsString().startsWith("mp-"));
        assertEquals("VISA", data.get("cardType").getAsString());
    }

    /** A new card at a Decidir restaurant: the card chooser leads to the card form, and the card pays through Decidir. */
    @Test
    public void decidirPaysWithANewCard() throws Exception {
        CheckOutActivity checkout = checkoutWithSavedAddress("Vacío");
        PaymentMethodOnlineCreditCardManagerActivity cards = openCards(checkout);
        ListView list = (ListView) cards.findViewById(R.id.credit_cards_list);
        // The last row of the card list holds the add-card control; tapping it opens the provider
        // chooser.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.add_card_container).performClick();
        PaymentMethodOnlineCreditCardChooser chooser = AppHarness.next(cards, PaymentMethodOnlineCreditCardChooser.class);
        ListView providers = (ListView) chooser.findViewById(R.id.chooser_list);
        // The first provider row is built with getView and clicked at position 0, which opens the
        // card form.
        providers.performItemClick(providers.getAdapter().getView(0, null, providers), 0, 0);
        payWithCard(chooser, AppHarness.next(chooser, PaymentMethodOnlineFormActivity.class), "4111 1111 1111 1111");
        idleUntil(chooser::isFinishing);
        // Results go back innermost first: form to chooser, chooser to card manager, card manager
        // to checkout.
        giveBack(cards, chooser);
        idleUntil(cards::isFinishing);
        giveBack(checkout, cards);

        send(checkout);
        JsonObject order = AppHarness.backend().orderSent(checkout.repeatedOrderId);
        assertEquals("paid through Decidir", 3, order.get("paymentMethod").getAsLong());
        // A positive operation id in the order's data and the 1111 suffix on the backend show the
        // new card went through the gateway.
        assertTrue(order.toString(), order.getAsJsonObject("data").get("decidirOperationId").getAsLong() > 0);
        assertTrue("the gateway took the new card", AppHarness.backend().cardSuffixes("test@example.com").contains("1111"));
    }

    @Test
    public void onlinePaymentWithTheSavedCard() throws Exception {
        CheckOutActivity checkout = checkoutWithSavedAddress("Vacío");
        PaymentMethodOnlineCreditCardManagerActivity cards = openCards(checkout);
        // The card ending in 4905 is the saved one this test pays with and the delete test
        // removes; accept pays with it.
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(cards), "4905"));

        cards.findViewById(R.id.accept_button).performClick();
        idleUntil(cards::isFinishing);
        giveBack(checkout, cards);
        assertTrue(AppHarness.visibleTexts(checkout).toString(),
                AppHarness.shows(AppHarness.visibleTexts(checkout), checkout.getString(R.string.checkout_online_payment_label)));

        send(checkout);
        JsonObject order = AppHarness.backend().orderSent(checkout.repeatedOrderId);
        assertNotNull("the backend keeps the order", order);
        assertEquals("paid through Decidir", 3, order.get("paymentMethod").getAsLong());
    }

    @Test
    public void savedCardIsDeletedAfterConfirming() throws Exception {
        CheckOutActivity checkout = checkoutWithSavedAddress("Vacío");
        PaymentMethodOnlineCreditCardManagerActivity cards = openCards(checkout);
        ListView list = (ListView) cards.findViewById(R.id.credit_cards_list);
        // Row 0 is the 4905 card; its delete button asks for confirmation in a dialog.
        list.getChildAt(0).findViewById(R.id.card_delete).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.shows(texts(confirm.getWindow().getDecorView()), cards.getString(R.string.delete_card_title)));
        confirm.findViewById(R.id.dialog_accept_button).performClick();
        // The screen is polled until 4905 is gone, then the backend's card list must lack it too.
        idleUntil(() -> !AppHarness.shows(AppHarness.visibleTexts(cards), "4905"));
        assertFalse(AppHarness.backend().cardSuffixes("test@example.com").contains("4905"));
    }

    /**
     * At happy hour (the device's time zone set so that its clock reads 18:30): a personal
     * pizza of three ingredients (ham twice, as its cap allows), a drink and a fainá; the pizza goes
     * at half price.
     */
    @Test
    public void personalPizzaAndHappyHourDrinkAreOrdered() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Minutes from the current UTC time to 18:30; e.g. at 10:00 UTC, 1110 - 600 = 510, and at
        // 20:00 UTC, 1110 - 1200 = -90.
        int minutes = (18 * 60 + 30) - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60;
        // Wraps the difference into -720 to 719 minutes: 510 gives (510 + 2160) % 1440 - 720 =
        // 510, an offset of +08:30, and -90 gives (-90 + 2160) % 1440 - 720 = -90, an offset of
        // -01:30; either way the default zone's clock reads 18:30.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(((minutes + 1440 + 720) % 1440 - 720) * 60)));
        try {
            HomeActivity home = AppHarness.startApp(LAT, LNG);
            RestaurantDetailActivity detail = openRestaurant(home, "PizzaPizza Centro", false);
            ProductDetailActivity pizza = RestaurantTest.openProduct(detail, "Pizza personal");
            pizza.findViewById(R.id.add_to_cart_button).performClick();
            ProductDetailSecondaryActivity ingredients = AppHarness.next(pizza, ProductDetailSecondaryActivity.class);
            // The secondary screen fills the pizza's three ingredient slots in order, ham twice,
            // then hands back to the product screen.
            RestaurantTest.fillSlots(ingredients, "Jamón", "Jamón", "Morrón");
            giveBack(pizza, ingredients);
            addProduct(detail, pizza);
            addProduct(detail, "Cerveza");
            addProduct(detail, "Fainá");
            detail.findViewById(R.id.cart_button).performClick();
            CartActivity cart = AppHarness.next(detail, CartActivity.class);
            List<String> shown = AppHarness.visibleTexts(cart);
            // -$160 is half of the pizza's $320; $400 is the cart total.
            assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Jamón, Jamón, Morrón", "$320", "Happy Hour", "-$160", "$400")));

            cart.findViewById(R.id.continue_button).performClick();
            logIn(cart);
            CheckOutActivity checkout = toCheckout(pickSavedAddress(cart));
            assertEquals("$400", ((TextView) checkout.findViewById(R.id.total_text)).getText().toString());
            payCashWithoutChange(checkout);
            send(checkout);
            JsonObject order = AppHarness.backend().orderSent(checkout.repeatedOrderId);
            // The backend keeps the 160 discount, with notes ending in Happy Hour.
            assertEquals(160, order.get("discount").getAsInt());
            assertTrue(order.get("discountNotes").getAsString().endsWith("Happy Hour"));
        } finally {
            // The default zone is restored even when the test fails, so later tests see the real
            // clock.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pickUpOrderTakesAContactPhone() throws Exception {
        HomeActivity home = AppHarness.startApp(LAT, LNG, true);
        // The restaurant is opened with pickUp true, so Home's pick-up notice is accepted first.
        RestaurantDetailActivity detail = openRestaurant(home, "Café del Puerto", true);
        addProduct(detail, "Vacío");
        CartActivity cart = continueFromCart(detail);
        logIn(cart);
        // No address list for a pick-up: toCheckout goes straight from the cart.
        CheckOutActivity checkout = toCheckout(cart);
        assertFalse("no address for a pick-up", checkout.findViewById(R.id.address_button).isShown());

        // Sending without a contact phone opens the phone dialog instead; the typed number then
        // shows in checkout, and send below taps send again.
        checkout.findViewById(R.id.send_order_button).performClick();
        idle();
        Dialog phone = ShadowDialog.getLatestDialog();
        ((EditText) phone.findViewById(R.id.contact_phone_field)).setText("1144443333");
        phone.findViewById(R.id.contact_phone_confirm_button).performClick();
        idle();
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(checkout), "1144443333"));

        send(checkout);
        JsonObject order = AppHarness.backend().orderSent(checkout.repeatedOrderId);
        assertEquals(5, order.get("restaurant").getAsLong());
        assertTrue(order.get("pickup").getAsBoolean());
        // Restaurant 5 keeps the order as a pick-up with the typed phone as addressPhone.
        assertEquals("1144443333", order.get("addressPhone").getAsString());
    }

    @Test
    public void smsNotificationOfTheOrderGoesToTheMobileEntered() throws Exception {
        CheckOutActivity checkout = checkoutWithSavedAddress("Vacío");
        // The SMS button opens the mobile dialog, the fragment tagged 52 as on the notifications
        // screen.
        checkout.findViewById(R.id.sms_button).performClick();
        idle();
        Dialog mobile = ((android.app.DialogFragment) checkout.getFragmentManager().findFragmentByTag("52")).getDialog();
        ((EditText) mobile.findViewById(R.id.mobile_dialog_field)).setText("12");
        mobile.findViewById(R.id.mobile_dialog_confirm_button).performClick();
        idle();
        // Two digits are refused: the dialog stays showing after confirm.
        assertTrue("a short number is refused", mobile.isShowing());
        ((EditText) mobile.findViewById(R.id.mobile_dialog_field)).setText("1166667777");
        mobile.findViewById(R.id.mobile_dialog_confirm_button).performClick();
        idle();
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(checkout), "1166667777"));

        payCashWithoutChange(checkout);
        send(checkout);
        JsonObject user = AppHarness.backend().profile("test@example.com");
        assertEquals("1166667777", user.get("mobile").getAsString());
        // Sending the order stores the mobile on the user's backend profile and turns SMS on.
        assertTrue(user.get("receivesSMS").getAsBoolean());
    }

    @Test
    public void orderUnderTheMinimumIsRefused() throws Exception {
        HomeActivity home = AppHarness.startApp(LAT, LNG);
        RestaurantDetailActivity detail = openRestaurant(home, "La Parrilla de Corrientes", false);
        // Provoleta alone is under restaurant 1's $200 minimum.
        addProduct(detail, "Provoleta");

        CartActivity cart = continueFromCart(detail);
        idle();
        assertTrue(AppHarness.shows(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                cart.getString(R.string.minimum_amount_prefix)));
        // getNextStartedActivity is null, so the cart started no screen and the order went no
        // further.
        assertEquals(null, shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void addressOutsideTheZoneIsRefused() throws Exception {
        HomeActivity home = AppHarness.startApp(LAT, LNG);
        RestaurantDetailActivity detail = openRestaurant(home, "La Parrilla de Corrientes", false);
        addProduct(detail, "Vacío");
        CartActivity cart = continueFromCart(detail);
        logIn(cart);
        // The logged-in cart opens the address list; its continue_button opens the new-address
        // form.
        UserAddressesActivity addresses = AppHarness.next(cart, UserAddressesActivity.class);
        dismissNearbyOffer(addresses);
        addresses.findViewById(R.id.continue_button).performClick();
        CreateModifyAddressActivity form = AppHarness.next(addresses, CreateModifyAddressActivity.class);
        // Fills the form with the first area of the searched city and this street, number, corner
        // and phone.
        fillAddress(form, "Avenida Rivadavia", "10000", "Pergamino", "1144445555");
        form.findViewById(R.id.submit_button).performClick();

        UserAddressesActivity again = AppHarness.next(form, UserAddressesActivity.class);
        idle();
        List<String> message = new ArrayList<>();
        // The texts of every dialog still showing are gathered, so the error is found even when it
        // is not the latest dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing()) {
                message.addAll(texts(shown.getWindow().getDecorView()));
            }
        }
        assertTrue(message.toString(), AppHarness.shows(message, again.getString(R.string.geo_out_of_zone_error)));
        // The refused address starts no further screen.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    /** Runs last: by then the orders above have filled the stamp card of restaurant 1 (3 stamps in the seed, 5 needed). */
    @Test
    public void stampCardCoversTheWholeOrder() throws Exception {
        HomeActivity home = AppHarness.startApp(LAT, LNG);
        // Home is logged in from its drawer rather than from a cart: the row with the login label
        // is clicked with its own view.
        ListView drawer = (ListView) home.findViewById(R.id.drawer2);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (home.getString(R.string.menu_login_register).equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the drawer closes first
        logIn(home);
        // Waits for the seed user's hash in Home's session and for its list before opening the
        // restaurant.
        idleUntil(() -> "user-hash-1".equals(home.session.getUserHash()) && AppHarness.listShown(home));
        RestaurantDetailActivity detail = openRestaurant(home, "La Parrilla de Corrientes", false);
        addProduct(detail, "Vacío");
        CheckOutActivity checkout = toCheckout(pickSavedAddress(continueFromCart(detail)));

        assertTrue(checkout.findViewById(R.id.stamps_container).isShown());
        // With the stamps covering the order, checkout shows $0 and hides the payment row.
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(checkout), "$0"));
        assertFalse("nothing left to pay", checkout.findViewById(R.id.payment_method_button).isShown());
        send(checkout);
        JsonObject order = AppHarness.backend().orderSent(checkout.repeatedOrderId);
        assertTrue(order.getAsJsonObject("data").get("consumesStamps").getAsBoolean());
        // The backend keeps consumesStamps true and records cash, method 1, though nothing was
        // left to pay.
        assertEquals("paid in cash", 1, order.get("paymentMethod").getAsLong());
    }

    // ------------------------------------------------------------------ helpers

    /** A guest at the served point opens restaurant 1, adds the product, goes to the cart, logs in and picks the saved address. */
    private static CheckOutActivity checkoutWithSavedAddress(String product) throws Exception {
        // Chains a new Home, restaurant 1, the product, continue, login, the saved address and
        // checkout.
        return toCheckout(pickSavedAddress(loggedInCart(openRestaurant(AppHarness.startApp(LAT, LNG), "La Parrilla de Corrientes", false), product)));
    }

    /** Adds the product, continues from the cart and logs in there; the cart then asks for the address. */
    private static CartActivity loggedInCart(RestaurantDetailActivity detail, String product) throws Exception {
        addProduct(detail, product);
        CartActivity cart = continueFromCart(detail);
        logIn(cart);
        return cart;
    }

    /** Taps the restaurant's row in Home, accepting the pick-up notice Home shows for a pick-up restaurant. */
    static RestaurantDetailActivity openRestaurant(HomeActivity home, String name, boolean pickUp) throws Exception {
        ListView list = (ListView) home.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built afresh with getView to read its texts; the first row holding the
            // name is clicked with the adapter's id.
            View row = adapter.getView(i, null, list);
            if (AppHarness.shows(texts(row), name)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                if (pickUp) {
                    // Home first tells that the order is picked up at the counter.
                    idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
                    ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
                }
                // peekNextStartedActivity leaves the started intent queued for the step that
                // follows.
                idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
                RestaurantDetailActivity detail = AppHarness.next(home, RestaurantDetailActivity.class);
                // The menu must be loaded before callers look for products; menuShown decides
                // that.
                idleUntil(() -> menuShown(detail));
                return detail;
            }
        }
        // No row holding the name fails the test, naming it.
        throw new AssertionError("no restaurant " + name);
    }

    /** Back from the restaurant: Home takes its session and, shown again, its rows can be tapped again. */
    private static void backTo(HomeActivity home, RestaurantDetailActivity detail) {
        // Home is paused before the back press and resumed after the result is given back, as the
        // platform does around the screen it started.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        detail.onBackPressed();
        giveBack(home, detail);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        idle();
    }

    static UserAddressesActivity pickSavedAddress(Activity from) throws Exception {
        UserAddressesActivity addresses = AppHarness.next(from, UserAddressesActivity.class);
        dismissNearbyOffer(addresses);
        // The saved address must be listed before its row is tapped; the tap leads to the next
        // screen, which callers take.
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(addresses), "Avenida Corrientes 1200"));
        rowWith(addresses.findViewById(R.id.addresses_list), "Avenida Corrientes 1200").performClick();
        return addresses;
    }

    /** The cart offers a saved address near the searched place (dialog 66): the person picks from the list instead. */
    private static void dismissNearbyOffer(Activity addresses) {
        idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        // Only a showing dialog that belongs to this screen is dismissed; a dialog left from an
        // earlier screen is left alone.
        if (offer != null && offer.isShowing() && offer.getOwnerActivity() == addresses) {
            offer.dismiss();
            idle();
        }
    }

    /** Taps the cart button, then continue in the cart that opens. */
    static CartActivity continueFromCart(RestaurantDetailActivity detail) throws Exception {
        detail.findViewById(R.id.cart_button).performClick();
        CartActivity cart = AppHarness.next(detail, CartActivity.class);
        // The cart may open login, the address list or the minimum dialog next; callers take what
        // follows.
        cart.findViewById(R.id.continue_button).performClick();
        return cart;
    }

    /** Continues through the notifications screen when it is asked for, to the checkout. */
    private static CheckOutActivity toCheckout(Activity from) throws Exception {
        // A one-element array lets the lambda keep the intent it peeked.
        final android.content.Intent[] started = new android.content.Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).peekNextStartedActivity()) != null);
        // The notifications screen comes between only when it is the one started; its continue
        // then leads to checkout.
        if (started[0].getComponent().getClassName().equals(UserNotificationsActivity.class.getName())) {
            UserNotificationsActivity notifications = AppHarness.next(from, UserNotificationsActivity.class);
            notifications.findViewById(R.id.continue_button).performClick();
            return AppHarness.next(notifications, CheckOutActivity.class);
        }
        return AppHarness.next(from, CheckOutActivity.class);
    }

    /** Payment row, "online" in the payment choice: the saved cards of the restaurant's gateway. */
    private static PaymentMethodOnlineCreditCardManagerActivity openCards(CheckOutActivity checkout) throws Exception {
        checkout.findViewById(R.id.payment_method_button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_warning_online_button).performClick();
        PaymentMethodOnlineCreditCardManagerActivity cards = AppHarness.next(checkout, PaymentMethodOnlineCreditCardManagerActivity.class);
        // The card container showing marks the saved cards as loaded.
        idleUntil(() -> cards.findViewById(R.id.credit_cards_container).isShown());
        return cards;
    }

    /** Types the card into the card form, pays, and hands the form's result back. */
    private static void payWithCard(Activity caller, PaymentMethodOnlineFormActivity form, String number) throws Exception {
        ((EditText) form.findViewById(R.id.card_number_input)).setText(number);
        android.widget.Spinner year = (android.widget.Spinner) form.findViewById(R.id.year_spinner);
        // The expiry year 2030 is chosen by scanning the spinner's items; an adapter without it
        // leaves the selection as it was.
        for (int i = 0; i < year.getAdapter().getCount(); i++) {
            if ("2030".equals(year.getAdapter().getItem(i))) {
                year.setSelection(i);
            }
        }
        ((EditText) form.findViewById(R.id.security_code_input)).setText("123");
        ((EditText) form.findViewById(R.id.cardholder_name_input)).setText("ANA PRUEBA");
        ((EditText) form.findViewById(R.id.identification_number_input)).setText("30123456");
        // Idling lets the form take the typed values before pay is tapped.
        idle();
        form.findViewById(R.id.pay_button).performClick();
        idleUntil(form::isFinishing);
        giveBack(caller, form);
    }

    private static void payCashWithoutChange(CheckOutActivity checkout) throws Exception {
        checkout.findViewById(R.id.payment_method_button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_warning_delivery_button).performClick();
        PaymentMethodDeliveryActivity methods = AppHarness.next(checkout, PaymentMethodDeliveryActivity.class);
        rowWith(methods.findViewById(R.id.payment_methods_container), "Efectivo").performClick();
        idle();
        // Proceed with the amount field as it comes, which the methods screen accepts and finishes
        // on.
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed_button).performClick();
        idleUntil(methods::isFinishing);
        giveBack(checkout, methods);
    }

    /** Sends the order, confirming the warning about a recent order to the same restaurant if it comes. */
    private static CheckOutSuccessfulActivity send(CheckOutActivity checkout) throws Exception {
        checkout.findViewById(R.id.send_order_button).performClick();
        // Each poll taps the positive button of the fragment tagged dialog if its dialog is
        // showing, and the wait ends once checkout has started a screen; with no warning the first
        // poll that sees the start ends it.
        idleUntil(() -> {
            android.app.Fragment recent = checkout.getFragmentManager().findFragmentByTag("dialog");
            if (recent instanceof android.app.DialogFragment && ((android.app.DialogFragment) recent).getDialog() != null
                    && ((android.app.DialogFragment) recent).getDialog().isShowing()) {
                ((android.app.AlertDialog) ((android.app.DialogFragment) recent).getDialog())
                        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return shadowOf(checkout).peekNextStartedActivity() != null;
        });
        // The screen started must be the success screen.
        return AppHarness.next(checkout, CheckOutSuccessfulActivity.class);
    }

    private static void fillAddress(CreateModifyAddressActivity form, String street, String number, String corner,
            String phone) throws Exception {
        // the city is the one of the search; once its areas have loaded the person picks one
        idleUntil(() -> form.session.getAreas() != null && form.session.getAreas().size() > 0);
        ((View) form.findViewById(R.id.area_text).getParent()).performClick();
        idle();
        // The tap opens a dialog; the first area in its list is clicked.
        ListView areas = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        areas.performItemClick(areas.getAdapter().getView(0, null, areas), 0, 0);
        idle();
        ((EditText) form.findViewById(R.id.street_field)).setText(street);
        ((EditText) form.findViewById(R.id.number_field)).setText(number);
        ((EditText) form.findViewById(R.id.corner_field)).setText(corner);
        ((EditText) form.findViewById(R.id.phone_field)).setText(phone);
    }

    /**
     * More than two adapter rows is the sign used for the menu having loaded.
     */
    private static boolean menuShown(RestaurantDetailActivity detail) {
        return detail.menuFragment != null && detail.menuFragment.getView() != null
                && detail.menuFragment.getListView().getAdapter() != null
                && detail.menuFragment.getListView().getAdapter().getCount() > 2;
    }

    /** Taps the product in the menu and adds it to the cart as it comes. */
    static void addProduct(RestaurantDetailActivity detail, String name) throws Exception {
        // Reads the menu's rows as openRestaurant reads Home's.
        ListView menu = detail.menuFragment.getListView();
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, menu);
            if (AppHarness.shows(texts(row), name)) {
                menu.performItemClick(row, i, adapter.getItemId(i));
                ProductDetailActivity product = AppHarness.next(detail, ProductDetailActivity.class);
                // The product screen's add button showing marks it ready; the overload below then
                // adds the product as it comes, with no option changed.
                idleUntil(() -> product.findViewById(R.id.add_to_cart_button).isShown());
                addProduct(detail, product);
                return;
            }
        }
        throw new AssertionError("no product " + name);
    }

    /** Adds the open product to the cart. */
    private static void addProduct(RestaurantDetailActivity detail, ProductDetailActivity product) throws Exception {
        // Add finishes the product screen; after giveBack the restaurant's cart button must show.
        product.findViewById(R.id.add_to_cart_button).performClick();
        idleUntil(product::isFinishing);
        giveBack(detail, product);
        idleUntil(() -> detail.findViewById(R.id.cart_button).isShown());
    }

    /** The cart asks a guest to log in: test@example.com through the app's login screen. */
    private static void logIn(Activity caller) throws Exception {
        UserLoginRegisterUserInterface chooser = AppHarness.next(caller, UserLoginRegisterUserInterface.class);
        chooser.findViewById(R.id.login_register_login_button).performClick();
        UserLoginActivity login = AppHarness.next(chooser, UserLoginActivity.class);
        ((EditText) login.findViewById(R.id.email_field)).setText("test@example.com");
        ((EditText) login.findViewById(R.id.password_field)).setText("secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        idleUntil(login::isFinishing);
        giveBack(chooser, login);
        idleUntil(chooser::isFinishing);
        // Login's result goes to the chooser, which finishes, and the chooser's result goes to
        // caller.
        giveBack(caller, chooser);
    }

    /**
     * Takes the first visible TextView whose text contains the given text, then climbs to the
     * nearest clickable ancestor; e.g. a label inside a clickable row gives the row.
     */
    private static View rowWith(View container, String text) {
        List<View> found = new ArrayList<>();
        find(container, text, found);
        if (found.isEmpty()) {
            throw new AssertionError("no row " + text + " in " + texts(container));
        }
        View view = found.get(0);
        // The climb stops at container even when nothing clickable was met on the way.
        while (!view.isClickable() && view.getParent() instanceof View && view != container) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void find(View view, String text, List<View> found) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden rows never
        // match.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // contains, not equals: Empanada matches the row Empanada de carne.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * Depth first over the whole tree, hidden views too, unlike find.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void idle() {
        // Advances the main looper by 200 ms, running the tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Every wait in this class polls through AppHarness.idleUntil with a 20-second limit.
        AppHarness.idleUntil(condition, 20000);
    }
}

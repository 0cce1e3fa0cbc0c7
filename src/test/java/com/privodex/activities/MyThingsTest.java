/*
 * Robolectric tests that drive a logged-in user's own screens from the home screen's drawer: saved
 * addresses, favourites, past orders (repeating and reviewing them), the SMS notification choice
 * and the stamp card. Most tests start from loggedInHome, which starts the app at a fixed point
 * and signs in the fixture account through the drawer's login chooser. openFromDrawer then opens a
 * screen, and each activity started after it is followed with AppHarness.next. Server answers and
 * animations run on the main looper, so every wait goes through idleUntil, which polls a condition
 * until it holds. When a child screen finishes, giveBack is called with parent and child before
 * the parent is checked. The row helpers only search rows laid out as list children, which the
 * tall 2000dp screen of the configuration makes room for.
 */
package com.privodex.activities;

import static com.privodex.AppHarness.giveBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privodex.AppHarness;
import com.privodex.model.Address;
import com.privodex.model.Session;
import com.privodex.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import unnamed.R;

/** My addresses, favourites, orders, reviews and stamps of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class MyThingsTest {

    /**
     * Latitude and longitude passed to AppHarness.startApp by loggedInHome and
     * aNewUserAddsAFirstAddress, so every test searches from the same point.
     */
    private static final double LAT = -34.6037;
    private static final double LNG = -58.3816;

    /**
     * Covers a full address cycle: add, edit the number from 100 to 250, then delete. Each step is
     * checked on screen, and the deletion is also checked in the session's saved locations.
     */
    @Test
    public void savedAddressIsAddedEditedAndDeleted() throws Exception {
        HomeActivity home = loggedInHome();
        UserAddressesActivity addresses = openFromDrawer(home, R.string.menu_my_addresses, UserAddressesActivity.class);
        // Waiting for the account's existing address makes sure the list has loaded before a row
        // is added to it.
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(addresses), "Avenida Corrientes 1200"));

        addFlorida100(addresses);

        // edit: select the row, tap edit, change the number
        selectRow(addresses, "Florida 100");
        // The action buttons act on the row checked by selectRow, so the selection must happen
        // first.
        addresses.findViewById(R.id.second_action_button).performClick();
        CreateModifyAddressActivity edit = AppHarness.next(addresses, CreateModifyAddressActivity.class);
        // The edit form opens with the saved street already filled in, which shows that the
        // selected address was passed to it.
        assertEquals("Florida", ((EditText) edit.findViewById(R.id.street_field)).getText().toString());
        ((EditText) edit.findViewById(R.id.number_field)).setText("250");
        edit.findViewById(R.id.submit_button).performClick();
        // The form finishes only after the save is answered; giveBack then lets the list screen
        // receive its result.
        idleUntil(edit::isFinishing);
        giveBack(addresses, edit);
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(addresses), "Florida 250"));
        // The old number must be gone, which proves the edit replaced the entry instead of adding
        // a second one.
        assertFalse(AppHarness.shows(AppHarness.visibleTexts(addresses), "Florida 100"));

        // delete: select the row, tap delete, confirm
        selectRow(addresses, "Florida 250");
        addresses.findViewById(R.id.first_action_button).performClick();
        // The latest dialog is the confirmation that the delete click just opened.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive_button).performClick();
        // the row slides out, then the list is built again from the server's answer
        idleUntil(() -> {
            // Each poll moves the clock forward 300 ms so the slide-out can finish. listHolds,
            // unlike rowWith, also counts rows that are still sliding out, so the wait ends only
            // once the list has been rebuilt.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return !listHolds(addresses, "Florida 250");
        });
        // The account's older address is still shown, so only the selected row was removed.
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(addresses), "Avenida Corrientes 1200"));
        // The removal must also reach the session: no remaining location may still have the street
        // of the added address.
        for (Address left : addresses.session.getMyLocations()) {
            assertFalse("Florida".equals(left.getStreet()));
        }
    }

    /**
     * An empty street must be refused: the form stays open, shows the complete-fields message and
     * moves focus to the street field.
     */
    @Test
    public void addressFormRefusesAnEmptyStreet() throws Exception {
        HomeActivity home = loggedInHome();
        UserAddressesActivity addresses = openFromDrawer(home, R.string.menu_my_addresses, UserAddressesActivity.class);
        addresses.findViewById(R.id.continue_button).performClick();
        CreateModifyAddressActivity form = AppHarness.next(addresses, CreateModifyAddressActivity.class);
        fillAddress(form, "", "100", "Lavalle", "1144445555");

        form.findViewById(R.id.submit_button).performClick();
        // Running the posted work lets the message dialog appear before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // A form that is not finishing shows that nothing was submitted.
        assertFalse(form.isFinishing());
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertTrue(AppHarness.shows(dialogTexts(message), form.getString(R.string.complete_fields_message)));
        assertTrue(form.findViewById(R.id.street_field).hasFocus());
    }

    /**
     * A freshly registered account must see the add button and be able to save its first address
     * through the same form.
     */
    @Test
    public void aNewUserAddsAFirstAddress() throws Exception {
        HomeActivity home = AppHarness.startApp(LAT, LNG);
        // Registers a new account through AccountTest.register instead of signing in the fixture
        // account used by loggedInHome.
        AccountTest.register(home, "Carla", "Nueva", "carla@example.com", "secret9");
        UserAddressesActivity addresses = openFromDrawer(home, R.string.menu_my_addresses, UserAddressesActivity.class);
        AppHarness.settle(addresses);

        assertTrue("the add button shows", addresses.findViewById(R.id.continue_button).isShown());
        addFlorida100(addresses);
    }

    /**
     * Tapping a saved address picks it. The addresses screen finishes, and home then lists
     * restaurants for that address and records the search mode.
     */
    @Test
    public void restaurantsAreListedForAPickedSavedAddress() throws Exception {
        HomeActivity home = loggedInHome();
        UserAddressesActivity addresses = openFromDrawer(home, R.string.menu_my_addresses, UserAddressesActivity.class);
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(addresses), "Avenida Corrientes 1200"));

        // Tapping the row itself, not its checkbox as selectRow does, picks the address.
        rowWith(addresses, "Avenida Corrientes 1200").performClick();
        idleUntil(addresses::isFinishing);
        giveBack(home, addresses);
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(home), "La Parrilla de Corrientes"));

        // The session's home address is now the picked one, and AppPreferences records that
        // searches use saved addresses.
        assertEquals("Avenida Corrientes", home.session.getHomeAddress().getStreet());
        assertTrue("the mode is remembered", AppPreferences.isSearchRestosForMyAddresses(home));
    }


    /**
     * A restaurant marked on the home list shows up in favourites next to the account's existing
     * favourite. After it is removed there and the screen is reopened, it is gone.
     */
    @Test
    public void restaurantMarkedFavouriteIsInFavouritesUntilRemoved() throws Exception {
        HomeActivity home = loggedInHome();
        // The home list labels names with restaurant_name while favourites uses l_restaurant_name,
        // which is why restaurantRow takes the id as a parameter.
        restaurantRow((ListView) home.findViewById(android.R.id.list), R.id.restaurant_name, "PizzaPizza Centro")
                .findViewById(R.id.favorite_button).performClick();

        UserFavoritesActivity favorites = openFromDrawer(home, R.string.menu_favorites, UserFavoritesActivity.class);
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(favorites), "PizzaPizza Centro"));
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(favorites), "La Parrilla de Corrientes"));

        restaurantRow((ListView) favorites.findViewById(android.R.id.list), R.id.l_restaurant_name, "PizzaPizza Centro")
                .findViewById(R.id.v_l_favorite).performClick();
        // back is held while the change is being sent
        idleUntil(() -> {
            // Back is pressed again on every poll. The loop ends on the first press that actually
            // finishes the screen.
            favorites.onBackPressed();
            return favorites.isFinishing();
        });
        giveBack(home, favorites);

        // A new instance of the screen shows the list as loaded after the removal, not the list
        // that was changed in place.
        UserFavoritesActivity again = openFromDrawer(home, R.string.menu_favorites, UserFavoritesActivity.class);
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(again), "La Parrilla de Corrientes"));
        assertFalse(AppHarness.shows(AppHarness.visibleTexts(again), "PizzaPizza Centro"));
    }

    /**
     * Repeating past order 1 starts the restaurant screen with the reorder flag and a session
     * whose cart holds the old products.
     */
    @Test
    public void pastOrderIsRepeatedIntoTheCart() throws Exception {
        Intent started = repeatOrder(1L, "La Parrilla de Corrientes");

        assertEquals(RestaurantDetailActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("reorder", false));
        Session session = (Session) started.getSerializableExtra("extra_session");
        // Lines and units differ: 2 lines holding 3 units means one line has quantity 2 and the
        // other quantity 1.
        assertEquals(2, session.getCart().getProducts().size());
        assertEquals(3, session.getCart().cartItemsQuantity());
        // the restaurant, not the last one opened, keeps the repeated cart and opens it
        AppHarness.next(org.robolectric.Robolectric.buildActivity(RestaurantDetailActivity.class, started).setup().get(), CartActivity.class);
    }

    @Test
    public void repeatedPizzasGetTheTwoForOnePerPair() throws Exception {
        Intent started = repeatOrder(2L, "PizzaPizza Centro");
        // The cart is reached by building the restaurant screen from the repeat intent. The
        // expected discount is 4 / 2 = 2 pairs, with one free pizza per pair, so 2 × 350 = 700.
        CartActivity cart = AppHarness.next(Robolectric.buildActivity(RestaurantDetailActivity.class, started).setup().get(), CartActivity.class);
        // four Napolitanas at $350 are two pairs
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(cart), "-$700"));
    }

    /**
     * A delivered order is reviewed. Sending with no stars is refused first; after three scores
     * and a comment the review is shown.
     */
    @Test
    public void deliveredOrderIsReviewedAndTheReviewShown() throws Exception {
        HomeActivity home = loggedInHome();
        UserOrdersActivity orders = openFromDrawer(home, R.string.menu_my_orders, UserOrdersActivity.class);
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(orders), "La Parrilla de Corrientes"));

        // On an order row, accept_button opens the review form, while reject_button is the repeat
        // action used by repeatOrder.
        orderRow(orders, 1L).findViewById(R.id.accept_button).performClick();
        OrderReviewActivity review = AppHarness.next(orders, OrderReviewActivity.class);
        // no score yet: the form refuses to send
        review.findViewById(R.id.send_button).performClick();
        // Running posted work lets the refusal dialog show before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHarness.shows(dialogTexts(ShadowDialog.getLatestDialog()), review.getString(R.string.ratings_required)));
        // Dismissing the dialog puts the form back in front before the stars are tapped.
        ShadowDialog.getLatestDialog().dismiss();

        // Each star id sets one score: food 4, speed 5 and service 3.
        review.findViewById(R.id.food_star_4).performClick();
        review.findViewById(R.id.speed_star_5).performClick();
        review.findViewById(R.id.service_star_3).performClick();
        ((EditText) review.findViewById(R.id.comment_edit_text)).setText("Todo muy rico y caliente");
        review.findViewById(R.id.send_button).performClick();
        SeeOrderReviewActivity seen = AppHarness.next(review, SeeOrderReviewActivity.class);

        List<String> texts = AppHarness.visibleTexts(seen);
        assertTrue(texts.toString(), AppHarness.shows(texts, "Todo muy rico y caliente"));
        // The texts are the failure message, so a failure lists what was on screen. "4.0" equals
        // both the food score and the mean (4 + 5 + 3) / 3 of the three scores.
        assertTrue(texts.toString(), AppHarness.shows(texts, "4.0"));
    }

    /** On the way to checkout, each SMS choice of the notifications screen saves its own value. */
    @Test
    public void eachSmsChoiceSavesItsOwnValue() throws Exception {
        // Reaches the notifications screen through checkout: open the restaurant, add a product,
        // continue from the cart, then pick a saved address.
        RestaurantDetailActivity detail = CheckoutTest.openRestaurant(loggedInHome(), "La Parrilla de Corrientes", false);
        CheckoutTest.addProduct(detail, "Vacío");
        UserNotificationsActivity notifications = AppHarness.next(CheckoutTest.pickSavedAddress(CheckoutTest.continueFromCart(detail)), UserNotificationsActivity.class);
        // Each pair holds the label shown in the options list and the value expected in the
        // backend profile afterwards.
        String[][] choices = {{"Solo en la web", "WEB"}, {"SMS a mi celular", "MOBILE"}, {"Siempre", "ALWAYS"}, {"Nunca", "NEVER"}};
        for (String[] choice : choices) {
            // Tapping the container opens the options dialog, which is then fetched from the
            // fragment manager by its tag.
            notifications.findViewById(R.id.sms_options_container).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView options = ((android.app.AlertDialog) ((android.app.DialogFragment) notifications.getFragmentManager().findFragmentByTag("116")).getDialog()).getListView();
            // Clicks the item whose label equals the choice exactly. If nothing matches, nothing
            // is clicked and the wait below runs out.
            for (int i = 0; i < options.getCount(); i++) {
                if (choice[0].equals(options.getItemAtPosition(i))) {
                    options.performItemClick(null, i, i);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Only the MOBILE and ALWAYS choices open the phone dialog here, and its number must
            // be confirmed before continuing.
            if (choice[1].matches("MOBILE|ALWAYS")) {
                Dialog phone = ((android.app.DialogFragment) notifications.getFragmentManager().findFragmentByTag("52")).getDialog();
                ((EditText) phone.findViewById(R.id.mobile_dialog_field)).setText("1166667777");
                phone.findViewById(R.id.mobile_dialog_confirm_button).performClick();
            }
            notifications.findViewById(R.id.continue_button).performClick();
            // All four passes use the same screen and account, so each choice overwrites the one
            // before. The wait proves that this pass's value reached the profile.
            idleUntil(() -> choice[1].equals(AppHarness.backend().profile("test@example.com").get("orderNotificationSMS").getAsString()));
        }
    }

    /**
     * The stamp introduction on home links to the terms. The stamps list then shows the card's
     * filled slots, and tapping the card opens its restaurant.
     */
    @Test
    public void stampCardShowsItsProgressAndItsTerms() throws Exception {
        HomeActivity home = loggedInHome();
        // the stamps are introduced once on Home; their terms open from there
        Dialog info = null;
        // The introduction is found among all shown dialogs by its terms view, so it need not be
        // the latest one. If several match, the last one still showing is kept.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.stamp_dialog_terms) != null) {
                info = shown;
            }
        }
        assertTrue("the stamps are introduced", info != null);
        // The terms screen is started from home, and the dialog is closed with its ok button
        // afterwards.
        info.findViewById(R.id.stamp_dialog_terms).performClick();
        TermsAndLegalActivity terms = AppHarness.next(home, TermsAndLegalActivity.class);
        assertTrue(AppHarness.visibleTexts(terms).contains(terms.getString(R.string.terms_and_legal_title)));
        info.findViewById(R.id.stamp_dialog_ok).performClick();

        UserStampsActivity stamps = openFromDrawer(home, R.string.menu_stamps, UserStampsActivity.class);
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(stamps), "La Parrilla de Corrientes"));

        View row = restaurantRow((ListView) stamps.findViewById(android.R.id.list), R.id.restaurant_name_label, "La Parrilla de Corrientes");
        // Five slots: with i < 3, slots 0, 1 and 2 must be filled and slots 3 and 4 empty, so
        // three of five stamps.
        int[] slots = {R.id.stamp_slot0_icon, R.id.stamp_slot1_icon, R.id.stamp_slot2_icon, R.id.stamp_slot3_icon,
                R.id.stamp_slot4_icon};
        for (int i = 0; i < slots.length; i++) {
            // getCreatedFromResId names the drawable resource the slot's background was built
            // from.
            int drawn = shadowOf(row.findViewById(slots[i]).getBackground()).getCreatedFromResId();
            assertEquals("slot " + i, i < 3 ? R.drawable.stamp_filled : R.drawable.stamp_empty, drawn);
        }

        // tap the card to order there
        ListView list = (ListView) stamps.findViewById(android.R.id.list);
        // The adapter position is the first visible position plus the child index; for example,
        // first visible 2 and child 1 give item 3.
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent. getNextStartedActivity takes it off
        // the queue, so the captured intent is the one checked below.
        idleUntil(() -> (started[0] = shadowOf(stamps).getNextStartedActivity()) != null);
        assertEquals(RestaurantDetailActivity.class.getName(), started[0].getComponent().getClassName());
        // The restaurant extra must name the card that was tapped.
        assertEquals("La Parrilla de Corrientes",
                ((com.privodex.model.Restaurant) started[0].getSerializableExtra("extra_restaurant")).getName());
    }

    /**
     * A stamps screen started with the pushed_stamp flag and the session must show its list again
     * after being recreated.
     */
    @Test
    public void pushedStampScreenIsRecreatedWithItsList() throws Exception {
        HomeActivity home = loggedInHome();
        Intent pushed = new Intent(home, UserStampsActivity.class).putExtra("extra_session", home.session)
                .putExtra("pushed_stamp", true);
        ActivityController<UserStampsActivity> stamps = Robolectric.buildActivity(UserStampsActivity.class, pushed).setup();
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(stamps.get()), "La Parrilla de Corrientes"));
        // Recreating through the controller rebuilds the activity, and stamps.get() then returns
        // the new instance that the wait reads.
        stamps.recreate();
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(stamps.get()), "La Parrilla de Corrientes"));
    }

    // ------------------------------------------------------------------ helpers

    private static View restaurantRow(ListView list, int nameId, String name) {
        // Only rows laid out as children are searched, and the label must be shown and equal the
        // name exactly. Otherwise an AssertionError is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = (TextView) row.findViewById(nameId);
            if (label != null && label.isShown() && name.equals(label.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps Repeat on a past order in My orders; returns the restaurant screen it starts. */
    private static Intent repeatOrder(long orderId, String restaurant) throws Exception {
        // Each call starts a new logged-in app, so the two repeat tests do not share state.
        HomeActivity home = loggedInHome();
        UserOrdersActivity orders = openFromDrawer(home, R.string.menu_my_orders, UserOrdersActivity.class);
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(orders), restaurant));
        // reject_button on an order row is the repeat action, and the started restaurant screen is
        // caught below.
        orderRow(orders, orderId).findViewById(R.id.reject_button).performClick();
        Intent[] started = new Intent[1];
        // Polled because the screen starts only after the order's data is loaded.
        idleUntil(() -> (started[0] = shadowOf(orders).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Finds the order by the id of its OrdersListData item, skipping items of other types, then
     * turns the adapter index into a child index. For example, item 5 with first visible 2 is
     * child 3. The row must be laid out, or getChildAt returns null.
     */
    static View orderRow(UserOrdersActivity orders, long orderId) {
        ListView list = (ListView) orders.findViewById(R.id.orders_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.privodex.model.OrdersListData
                    && Long.valueOf(orderId).equals(((com.privodex.model.OrdersListData) item).getOrderId())) {
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no order " + orderId);
    }

    /**
     * The order matters: the login screen finishes and gives back to the chooser, then the chooser
     * finishes and gives back to home. Each giveBack follows a wait for its child to finish.
     */
    private static HomeActivity loggedInHome() throws Exception {
        HomeActivity home = AppHarness.startApp(LAT, LNG);
        UserLoginRegisterUserInterface chooser = openFromDrawer(home, R.string.menu_login_register,
                UserLoginRegisterUserInterface.class);
        chooser.findViewById(R.id.login_register_login_button).performClick();
        UserLoginActivity login = AppHarness.next(chooser, UserLoginActivity.class);
        ((EditText) login.findViewById(R.id.email_field)).setText("test@example.com");
        ((EditText) login.findViewById(R.id.password_field)).setText("secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        idleUntil(login::isFinishing);
        giveBack(chooser, login);
        idleUntil(chooser::isFinishing);
        giveBack(home, chooser);
        // The expected user hash shows the login reached home's session; the restaurant list is
        // then awaited so callers start from a loaded home.
        idleUntil(() -> "user-hash-1".equals(home.session.getUserHash()));
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(home), "La Parrilla de Corrientes"));
        return home;
    }

    /**
     * Matches drawer items by their label string, clicks the first match and returns the activity
     * it starts. An unknown label throws an AssertionError.
     */
    static <T extends Activity> T openFromDrawer(HomeActivity home, int label, Class<T> type) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.drawer2);
        String text = home.getString(label);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (text.equals(drawer.getAdapter().getItem(i))) {
                // With a null convertView, getView builds a new row view to pass with the click.
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                // Moves the clock forward 500 ms so delayed work posted by the click runs before
                // the started activity is looked up.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return AppHarness.next(home, type);
            }
        }
        throw new AssertionError("no drawer entry " + text);
    }

    /** Adds "Florida 100" through the add button and its form, and waits for its row. */
    private static void addFlorida100(UserAddressesActivity addresses) throws Exception {
        // continue_button is the add button of the addresses screen, which opens an empty form.
        addresses.findViewById(R.id.continue_button).performClick();
        CreateModifyAddressActivity form = AppHarness.next(addresses, CreateModifyAddressActivity.class);
        fillAddress(form, "Florida", "100", "Lavalle", "1144445555");
        form.findViewById(R.id.submit_button).performClick();
        idleUntil(form::isFinishing);
        giveBack(addresses, form);
        idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(addresses), "Florida 100"));
    }

    /**
     * The area must be chosen before the text fields are filled. It waits for the session's areas,
     * opens the picker from the area field's parent and takes the first area.
     */
    private static void fillAddress(CreateModifyAddressActivity form, String street, String number, String corner,
            String phone) throws Exception {
        // the city is the one of the search; once its areas are in, pick the first
        idleUntil(() -> form.session.getAreas() != null && !form.session.getAreas().isEmpty());
        ((View) form.findViewById(R.id.area_text).getParent()).performClick();
        // The checks run in order, so each later step reads only a dialog, list or adapter that an
        // earlier check found present and loaded.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.list_view) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view)).getAdapter() != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view)).getAdapter().getCount() > 0);
        ListView areas = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        areas.performItemClick(areas.getAdapter().getView(0, null, areas), 0, 0);
        // The 200 ms let the area pick be applied before the text fields are set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((EditText) form.findViewById(R.id.street_field)).setText(street);
        ((EditText) form.findViewById(R.id.number_field)).setText(number);
        ((EditText) form.findViewById(R.id.corner_field)).setText(corner);
        ((EditText) form.findViewById(R.id.phone_field)).setText(phone);
    }

    /**
     * Matches by substring among visible rows only, so a row still sliding out is not returned.
     */
    private static View rowWith(Activity activity, String text) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.addresses_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.address_name);
            if (name != null && row.getVisibility() == View.VISIBLE && name.getText().toString().contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Whether a row of the list, shown or sliding out, holds this text. */
    private static boolean listHolds(Activity activity, String text) {
        // Like rowWith, but rows are matched whatever their visibility.
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.addresses_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.address_name);
            if (name != null && name.getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void selectRow(Activity activity, String text) {
        ((CheckBox) rowWith(activity, text).findViewById(R.id.address_checkbox)).performClick();
        // Running posted work applies the checked state before an action button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gathers every text in the dialog's window, starting from its decor view.
     */
    private static List<String> dialogTexts(Dialog dialog) {
        List<String> texts = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Walks the tree depth first. Hidden views are included, and so are EditText contents, since
     * EditText is a TextView.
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

    /**
     * Every wait in this class shares the 20000 limit handed to AppHarness.idleUntil.
     */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        AppHarness.idleUntil(condition, 20000);
    }
}

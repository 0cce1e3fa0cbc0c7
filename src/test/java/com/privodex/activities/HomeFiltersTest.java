/*
 * Robolectric tests that start the app through AppHarness at fixed coordinates, wait for Home's
 * list, drive its panels and lists by clicking views and adapter rows, and then read the outcome
 * from the screen's visible texts or from the Intent of the next activity started. Each test
 * begins at startHome or AppHarness.startApp, and every click goes through tap or pick, which
 * first assert that the target is shown and then let the main thread settle. The suggestion and
 * service-down tests share the backend server object from AppHarness.backend(): its outbox list
 * collects sent messages and its down flag is raised only around one send.
 */
package com.privodex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.gson.JsonObject;
import com.privodex.AppHarness;
import com.privodex.model.Restaurant;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.model.filter.SortingOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import backend.BackendServer;
import unnamed.R;

/**
 * Home's list tools and the screens around it: filter by category or payment method, sort,
 * search, the map, the banner and featured product, suggest a restaurant, and information and
 * service down, driven from the launch screen against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class HomeFiltersTest {

    /** Delivered to by La Parrilla (cash, online card), PizzaPizza Centro and Pizzería Cerrada (closed); Café del Puerto is pick-up only. */
    private static final double LAT = -34.6037, LNG = -58.3816;
    /** In Capital Federal, but no restaurant serves it. */
    private static final double NONE_LAT = -34.66, NONE_LNG = -58.47;

    /**
     * Pizzas should keep exactly the two pizza places, including the closed one, and drop the
     * grill and the pick-up café. Choosing "all categories" afterwards must bring back the three
     * delivery restaurants.
     */
    @Test
    public void choosingAFoodCategoryShowsOnlyItsRestaurants() throws Exception {
        HomeActivity home = startHome();

        tap(home, R.id.drawer_open);
        // The category is matched against Category.getName() exactly, so the text must equal the
        // row's name and not just part of it.
        pick(home, R.id.category_listview, "Pizzas");

        List<String> texts = AppHarness.visibleTexts(home);
        // Each assertion uses the whole list of visible texts as its message, so a failure shows
        // what the screen held.
        assertTrue(texts.toString(), AppHarness.shows(texts, "PizzaPizza Centro"));
        assertTrue(texts.toString(), AppHarness.shows(texts, "Pizzería Cerrada"));
        assertFalse(texts.toString(), AppHarness.shows(texts, "La Parrilla de Corrientes"));
        assertFalse(texts.toString(), AppHarness.shows(texts, "Café del Puerto"));

        tap(home, R.id.drawer_open);
        // The "all" row is looked up through the string resource, so the test follows whatever
        // label the resources give it.
        pick(home, R.id.category_listview, home.getString(R.string.all_categories));
        texts = AppHarness.visibleTexts(home);
        assertTrue("all categories shows every restaurant again: " + texts, AppHarness.shows(texts, "La Parrilla de Corrientes")
                && AppHarness.shows(texts, "PizzaPizza Centro") && AppHarness.shows(texts, "Pizzería Cerrada"));
    }

    /**
     * The chosen payment method's text must appear in cityPanel_city once it is selected, and
     * before Apply is tapped. Only Apply changes the list.
     */
    @Test
    public void choosingAPaymentMethodShowsOnlyTheRestaurantsThatTakeIt() throws Exception {
        HomeActivity home = startHome();

        tap(home, R.id.country_panel_open);
        tap(home, R.id.payment_methods_row);
        // Payment rows are matched by getDescriptionES(), which is the Spanish description and not
        // a code.
        pick(home, R.id.filter_listview, "Tarjeta online");
        tap(home, R.id.payment_method_select);
        assertEquals("Tarjeta online", ((TextView) home.findViewById(R.id.cityPanel_city)).getText().toString());
        tap(home, R.id.filter_apply);
        List<String> texts = AppHarness.visibleTexts(home);
        assertTrue(texts.toString(), AppHarness.shows(texts, "La Parrilla de Corrientes"));
        assertFalse(texts.toString(), AppHarness.shows(texts, "PizzaPizza Centro"));
        assertFalse(texts.toString(), AppHarness.shows(texts, "Café del Puerto"));
        // Of the restaurants delivering to LAT/LNG, only La Parrilla lists online card, so each of
        // the other three must disappear.
        assertFalse(texts.toString(), AppHarness.shows(texts, "Pizzería Cerrada"));
    }

    @Test
    public void sortingByDistancePutsTheClosestRestaurantFirst() throws Exception {
        HomeActivity home = startHome();
        List<String> before = AppHarness.visibleTexts(home);
        // This checks that the default order has La Parrilla above PizzaPizza. Without it, the
        // check after sorting could pass on an order that never changed.
        assertTrue(before.toString(), indexOf(before, "La Parrilla de Corrientes") < indexOf(before, "PizzaPizza Centro"));

        tap(home, R.id.order_panel_open);
        pick(home, R.id.orderList, home.getString(R.string.sort_distance));

        List<String> after = AppHarness.visibleTexts(home);
        // The order flips after sorting by distance, which means PizzaPizza Centro is nearer to
        // LAT/LNG than La Parrilla.
        assertTrue(after.toString(), indexOf(after, "PizzaPizza Centro") < indexOf(after, "La Parrilla de Corrientes"));
        // Picking a sort option must also hide the order panel, so isShown() turns false.
        assertFalse("the panel closed", home.findViewById(R.id.orderPanel).isShown());
    }

    @Test
    public void typingPartOfANameInTheSearchShowsTheMatch() throws Exception {
        HomeActivity home = startHome();

        // The search is opened through the toolbar menu action, the same path as a menu tap, and
        // not by clicking a view.
        home.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        // A condition that is already true makes this a single settle step rather than a wait, so
        // the search field it opens is laid out before it is read.
        AppHarness.idleUntil(() -> true, 0);
        EditText search = (EditText) home.toolbar.findViewById(R.id.search_field);
        assertTrue("the search field opened", search.isShown());
        search.setText("parri");
        // This waits up to 5000 ms for PizzaPizza to leave the list, which marks that the "parri"
        // filter has run. Only then are the results checked.
        AppHarness.idleUntil(() -> !AppHarness.shows(AppHarness.visibleTexts(home), "PizzaPizza Centro"), 5000);

        List<String> texts = AppHarness.visibleTexts(home);
        assertTrue(texts.toString(), AppHarness.shows(texts, "La Parrilla de Corrientes"));
        // "Café del Puerto" does not contain "parri", so the filter must drop it.
        assertFalse(texts.toString(), AppHarness.shows(texts, "Café del Puerto"));
    }

    @Test
    public void aSearchWithNoMatchSaysSo() throws Exception {
        HomeActivity home = startHome();
        home.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        AppHarness.idleUntil(() -> true, 0);
        ((EditText) home.toolbar.findViewById(R.id.search_field)).setText("sushi");
        // The expected message is the no_results_for string, a space, the query in double quotes
        // and a period. For "sushi" that gives the resource text followed by ` "sushi".`.
        String says = home.getString(R.string.no_results_for) + " \"sushi\".";
        // The grill leaving the list marks that the search has been applied.
        AppHarness.idleUntil(() -> !AppHarness.shows(AppHarness.visibleTexts(home), "La Parrilla"), 5000);

        // List.contains needs one visible text equal to the whole message, so any change to the
        // spacing or quoting fails the test.
        assertTrue(AppHarness.visibleTexts(home).toString(), AppHarness.visibleTexts(home).contains(says));
    }

    @Test
    public void pickingARestaurantOnTheMapOpensIt() throws Exception {
        HomeActivity home = startHome();

        home.toolbar.getMenu().performIdentifierAction(R.id.action_map, 0);
        // AppHarness.next returns the activity of this type started from Home. Here that is the
        // map screen.
        MapActivity map = AppHarness.next(home, MapActivity.class);
        GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment)).getExtendedMap();
        Marker pizza = null;
        // Each marker's info window is rendered through the map's own adapter and its texts are
        // read to find PizzaPizza. Markers without a window are skipped, and if several match, the
        // last one wins.
        for (Marker marker : googleMap.getMarkers()) {
            View window = googleMap.getInfoWindowAdapter().getInfoWindow(marker);
            if (window != null && texts(window).contains("PizzaPizza Centro")) {
                pizza = marker;
            }
        }
        assertNotNull("a marker's info window shows PizzaPizza Centro", pizza);
        // The click listener is called directly, standing in for a tap on the info window, which
        // the map fragment cannot receive here.
        googleMap.getOnInfoWindowClickListener().onInfoWindowClick(pizza);
        assertTrue(map.isFinishing());
        // A click on a restaurant finishes the map. Home is then handed the finished map and goes
        // on to start the detail screen.
        AppHarness.giveBack(home, map);

        RestaurantDetailActivity detail = AppHarness.next(home, RestaurantDetailActivity.class);
        // The restaurant travels to the detail screen as a Serializable extra under
        // "extra_restaurant".
        assertEquals("PizzaPizza Centro",
                ((Restaurant) detail.getIntent().getSerializableExtra("extra_restaurant")).getName());
    }

    @Test
    public void tappingThePromoBannerOpensItsRestaurant() throws Exception {
        HomeActivity home = startHome();
        // The null check is needed because the banner view may not be in the layout until its
        // content loads. The wait lasts up to 10 s.
        AppHarness.idleUntil(() -> home.findViewById(R.id.banner_image) != null
                && home.findViewById(R.id.banner_image).isShown(), 10000);

        home.findViewById(R.id.banner_image).performClick();

        RestaurantDetailActivity detail = AppHarness.next(home, RestaurantDetailActivity.class);
        assertEquals("La Parrilla de Corrientes",
                ((Restaurant) detail.getIntent().getSerializableExtra("extra_restaurant")).getName());
    }

    @Test
    public void tappingTheFeaturedProductOpensItsRestaurantAtThatProduct() throws Exception {
        HomeActivity home = startHome();
        // The featured product block also appears only after loading, so the test waits up to 10 s
        // for it to be present and shown.
        AppHarness.idleUntil(() -> home.findViewById(R.id.featured_product_layout) != null
                && home.findViewById(R.id.featured_product_layout).isShown(), 10000);
        assertTrue(AppHarness.shows(AppHarness.visibleTexts(home), "Bife con papas"));

        home.findViewById(R.id.featured_product_layout).performClick();

        RestaurantDetailActivity detail = AppHarness.next(home, RestaurantDetailActivity.class);
        assertEquals("La Parrilla de Corrientes",
                ((Restaurant) detail.getIntent().getSerializableExtra("extra_restaurant")).getName());
        // The detail screen must open at product 101. The default of -1 makes a missing extra fail
        // here instead of passing.
        assertEquals(101L, detail.getIntent().getLongExtra("featured_product_id", -1));
    }

    /**
     * A payment method is chosen and then filter_clear is tapped instead of Apply. The list must
     * keep all three delivery restaurants with no empty state. Reopening the panel must show no
     * chosen method in cityPanel_city.
     */
    @Test
    public void closingTheRefinePanelWithoutApplyingKeepsEveryRestaurant() throws Exception {
        HomeActivity home = startHome();

        tap(home, R.id.country_panel_open);
        tap(home, R.id.payment_methods_row);
        pick(home, R.id.filter_listview, "Tarjeta online");
        tap(home, R.id.payment_method_select);
        tap(home, R.id.filter_clear);

        assertFalse(home.findViewById(R.id.empty_state).isShown());
        List<String> texts = AppHarness.visibleTexts(home);
        assertTrue(texts.toString(), AppHarness.shows(texts, "La Parrilla de Corrientes")
                && AppHarness.shows(texts, "PizzaPizza Centro") && AppHarness.shows(texts, "Pizzería Cerrada"));
        tap(home, R.id.country_panel_open);
        assertFalse("no payment method stays chosen", home.findViewById(R.id.cityPanel_city).isShown());
    }

    @Test
    public void suggestingARestaurantSendsItAndAnEmptyEmailIsRefused() throws Exception {
        // The outbox size is read after the report screen opens, so only messages sent by this
        // test are counted.
        BackendServer server = AppHarness.backend();
        // NONE_LAT/NONE_LNG is used so Home shows no restaurants; the contact button is then
        // tapped.
        HomeActivity home = AppHarness.startApp(NONE_LAT, NONE_LNG);
        tap(home, R.id.contact_bt);
        ReportRestaurantActivity report = AppHarness.next(home, ReportRestaurantActivity.class);
        int sent = server.outbox.size();

        ((EditText) report.findViewById(R.id.report_restaurant_name)).setText("Bodegón del Sur");
        ((EditText) report.findViewById(R.id.report_restaurant_comment)).setText("Cerca de casa");
        // A send without an email must show the email error and add nothing to the outbox.
        tap(report, R.id.report_restaurant_send_button);
        assertTrue(report.findViewById(R.id.report_restaurant_email_error).isShown());
        assertEquals("nothing was sent", sent, server.outbox.size());

        ((EditText) report.findViewById(R.id.report_restaurant_email)).setText("vecino@example.com");
        tap(report, R.id.report_restaurant_send_button);
        // Once the email is filled, the test waits up to 10 s for the success view. The newest
        // outbox entry is then taken as the message just sent.
        AppHarness.idleUntil(() -> report.findViewById(R.id.report_restaurant_success).isShown(), 10000);
        JsonObject message = server.outbox.get(server.outbox.size() - 1);
        assertEquals("vecino@example.com", message.get("fromUserEmail").getAsString());
        // The message text must carry the city found for NONE_LAT/NONE_LNG, Capital Federal, even
        // though the user never typed it.
        assertTrue(message.toString(), message.get("text").getAsString().contains("Capital Federal"));
    }

    @Test
    public void whenTheServiceIsDownItSaysSoAndGoingBackRetries() throws Exception {
        BackendServer server = AppHarness.backend();
        HomeActivity home = AppHarness.startApp(NONE_LAT, NONE_LNG);
        tap(home, R.id.contact_bt);
        ReportRestaurantActivity report = AppHarness.next(home, ReportRestaurantActivity.class);
        ((EditText) report.findViewById(R.id.report_restaurant_name)).setText("Bodegón del Sur");
        ((EditText) report.findViewById(R.id.report_restaurant_email)).setText("vecino@example.com");
        ((EditText) report.findViewById(R.id.report_restaurant_comment)).setText("Cerca de casa");
        ServiceNotAvailableActivity down;
        // The backend is down only for this send. The finally block lowers the flag even if the
        // tap or the wait throws, so later requests in this test and in other tests reach a
        // working backend.
        server.down = true;
        try {
            tap(report, R.id.report_restaurant_send_button);
            down = AppHarness.next(report, ServiceNotAvailableActivity.class);
        } finally {
            server.down = false;
        }
        // The down screen must show the service_not_available_message text as one whole visible
        // text.
        assertTrue(AppHarness.visibleTexts(down).contains(down.getString(R.string.service_not_available_message)));

        // Going back finishes the down screen, which is then handed back to the report screen.
        tap(down, R.id.go_back_button);
        assertTrue(down.isFinishing());
        AppHarness.giveBack(report, down);

        // The report screen retries by finishing and starting a fresh copy of itself. The new copy
        // must show its form again.
        assertTrue("the screen behind is restarted", report.isFinishing());
        ReportRestaurantActivity again = AppHarness.next(report, ReportRestaurantActivity.class);
        assertTrue(again.findViewById(R.id.report_restaurant_form).isShown());
    }

    @Test
    public void theInformationScreenOpensFromHome() throws Exception {
        // NONE_LAT/NONE_LNG is used because this test needs only Home's about button, not a
        // restaurant list.
        HomeActivity home = AppHarness.startApp(NONE_LAT, NONE_LNG);

        tap(home, R.id.about_bt);

        InformationActivity information = AppHarness.next(home, InformationActivity.class);
        assertTrue(AppHarness.visibleTexts(information).contains(information.getString(R.string.information_text)));
    }

    /** Launches the app where restaurants deliver and waits until Home shows their rows. */
    private static HomeActivity startHome() throws Exception {
        // LAT/LNG is the point where the delivering restaurants are found.
        HomeActivity home = AppHarness.startApp(LAT, LNG);
        // The wait is on one known row name and lasts up to 10 s, so each test starts with the
        // list loaded.
        AppHarness.idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(home), "La Parrilla de Corrientes"), 10000);
        return home;
    }

    /**
     * The view must be shown before the click; otherwise the failure names its resource entry
     * instead of sending a click to a hidden view. The main thread then settles so the click's
     * effects are visible to the next check.
     */
    private static void tap(Activity activity, int id) throws Exception {
        View view = activity.findViewById(id);
        assertTrue("shown: " + activity.getResources().getResourceEntryName(id), view.isShown());
        view.performClick();
        AppHarness.idleUntil(() -> true, 0);
    }

    /** Taps the row of the list that shows this text. */
    private static void pick(Activity activity, int listId, String text) throws Exception {
        // The list must be visible; its rows are then read from the adapter, which holds every
        // item, including rows off screen.
        ListView list = (ListView) activity.findViewById(listId);
        assertTrue("shown: " + activity.getResources().getResourceEntryName(listId), list.isShown());
        Adapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Each row's name depends on the item type: category and sort rows use getName(), and
            // payment rows use getDescriptionES(). Any other type gets null, which never equals
            // the text.
            String name = item instanceof Category ? ((Category) item).getName()
                    : item instanceof SortingOption ? ((SortingOption) item).getName()
                    : item instanceof PaymentMethodForRefine ? ((PaymentMethodForRefine) item).getDescriptionES() : null;
            // Every row name is kept so that a failed pick can list all the rows it saw.
            rows.append(name).append(" | ");
            if (text.equals(name)) {
                // setSelection scrolls the row into view. After the settle step, getChildAt(i -
                // firstVisible) finds its view, because only visible rows have child views.
                list.setSelection(i);
                AppHarness.idleUntil(() -> true, 0);
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // The click goes through performItemClick with the row's position and adapter id,
                // the way a tap reaches the list's item listener.
                list.performItemClick(row, i, adapter.getItemId(i));
                AppHarness.idleUntil(() -> true, 0);
                return;
            }
        }
        // Reached only when no row's name equals the text. The message gives the list's resource
        // name and every row name seen.
        throw new AssertionError("no row " + text + " in " + activity.getResources().getResourceEntryName(listId) + ": " + rows);
    }

    /**
     * This returns the index of the first visible text that contains the given part. It throws
     * instead of returning -1, so the order comparisons in the sorting test cannot pass when a
     * restaurant is missing.
     */
    private static int indexOf(List<String> texts, String part) {
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).contains(part)) {
                return i;
            }
        }
        throw new AssertionError(part + " not in " + texts);
    }

    /**
     * The view tree is walked depth first, adding each TextView's text plus a newline before its
     * children. For a group with TextViews "A" and "B" the result is "A\nB\n"; a view that is
     * neither TextView nor group adds nothing.
     */
    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) {
            b.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }
}

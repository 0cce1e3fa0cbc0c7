/*
 * Robolectric tests for choosing where Home delivers: a city and area from Uruguay's list, a typed
 * street with the choice between same-named streets, a pin on the map for a city without street
 * data, an address that matches nothing, a Brazilian CEP, pick-up, and reporting or falling back
 * to the city list. Each starts the app through AppHarness and, where a chosen country or city is
 * needed, feeds Home the result of the country choice directly. Screens hand results back
 * innermost first once finishing. Row taps here wait for the row to be laid out and match trimmed
 * text, hidden views included.
 */
package com.privodex.activities;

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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.privodex.AppHarness;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.Restaurant;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.StreetsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.R;

/** Where to deliver, chosen by city and area, typed address, pick-up; a missing city. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class WhereToDeliverTest {

    /**
     * Cities and areas are handed back innermost first, areas to cities and then cities to Home,
     * as Android returns them; Home then lists the area's restaurant and has stored area 212 with
     * the chosen city.
     */
    @Test
    public void chosenCityAndAreaListTheirRestaurants() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        SelectCityActivity cities = openPuntaDelEste(home);
        SelectAreaActivity areas = AppHarness.next(cities, SelectAreaActivity.class);
        tapRow((ListView) areas.findViewById(R.id.area_list), "La Barra");
        giveBack(cities, areas);
        giveBack(home, cities);

        waitForText(home, "Parador La Barra");
        assertEquals(212L, AppPreferences.getAreaId(home));
        assertEquals("Punta del Este", home.session.getSelectedCity().getName());
    }

    /**
     * The exact match picks the row reading just "L", a letter header, not "La Barra"; tapping it
     * must not leave the area list unable to take a real area afterwards.
     */
    @Test
    public void areaIsChosenAfterALetterHeaderWasTapped() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        SelectCityActivity cities = openPuntaDelEste(home);
        SelectAreaActivity areas = AppHarness.next(cities, SelectAreaActivity.class);
        tapRow((ListView) areas.findViewById(R.id.area_list), "L");
        tapRow((ListView) areas.findViewById(R.id.area_list), "La Barra");
        giveBack(cities, areas);
        assertEquals(212L, AppPreferences.getAreaId(home));
    }

    /**
     * Starts at a different point, where the restaurant later checked for is not listed.
     */
    @Test
    public void typedStreetAndNumberListTheRestaurantsThatDeliverThere() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.66, -58.47);
        SearchByAddressActivity search = openAddressSearch(home);

        type(search, "Corrientes 700");
        search.findViewById(R.id.b_search_by_address).performClick();
        // Both checks are needed: the latest dialog can be an earlier one, or a StreetsDialog not
        // yet showing.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof StreetsDialog && ShadowDialog.getLatestDialog().isShowing(), 20000);
        StreetsDialog streets = (StreetsDialog) ShadowDialog.getLatestDialog();
        // The dialog's list is found by walking its decor view for the first ListView.
        ListView list = findList(streets.getWindow().getDecorView());
        assertEquals("both streets of that name are offered", 2, list.getAdapter().getCount());
        // The part flag matches the row by a piece of its text, as the row can carry more than the
        // street and number.
        tapRow(list, "Avenida Corrientes 700", true);
        giveBack(home, search);

        waitForText(home, "La Parrilla de Corrientes");
        assertFalse("not delivered at that street", AppHarness.shows(AppHarness.visibleTexts(home), "Sushi Palermo"));
    }

    @Test
    public void placeInACityWithoutStreetDataIsPinnedOnTheMap() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        SearchByAddressActivity search = openAddressSearch(home);
        // This view on the search form opens the city list, here used to choose Rosario.
        search.findViewById(R.id.rl_colombia_str_address).performClick();
        SelectCityActivity cities = AppHarness.next(search, SelectCityActivity.class);
        tapRow((ListView) cities.findViewById(R.id.city_list), "Rosario");
        giveBack(search, cities);

        // No street data for this one: the map opens on the city itself.
        type(search, "Pellegrini 1100");
        search.findViewById(R.id.b_search_by_address).performClick();
        OddCitiesMapActivity map = AppHarness.next(search, OddCitiesMapActivity.class);
        // The camera starts at latitude zero, so a non-zero target shows the map has moved to the
        // city.
        AppHarness.idleUntil(() -> map.googleMap.getCameraPosition().target.latitude != 0, 20000);
        assertEquals(-32.9442, map.googleMap.getCameraPosition().target.latitude, 0.001);

        // A pin dropped on the river is refused, one back on land is taken.
        dragMap(map, -34.55, -58.2);
        AppHarness.idleUntil(() -> !map.findViewById(R.id.confirm_button).isShown(), 20000);
        dragMap(map, -32.9475, -60.6398);
        AppHarness.idleUntil(() -> map.findViewById(R.id.confirm_button).isShown(), 20000);
        map.findViewById(R.id.confirm_button).performClick();
        giveBack(search, map);
        giveBack(home, search);

        waitForText(home, "Bulevar Burgers");
        assertEquals("Rosario", home.session.getSelectedCity().getName());
        // The session keeps the confirmed pin's latitude as a string, the point set by the second
        // drag.
        assertEquals(-32.9475, Double.parseDouble(home.session.getEnteredStreet().getLatitude()), 0.001);
    }

    @Test
    public void addressThatMatchesNothingSaysSo() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        SearchByAddressActivity search = openAddressSearch(home);

        type(search, "Calle Inexistente 123");
        search.findViewById(R.id.b_search_by_address).performClick();
        // The wait ends on the no-results dialog, showing the search did run.
        AppHarness.idleUntil(() -> dialogShows(search.getString(R.string.search_by_address_no_results)), 20000);

        // Text without a door number is refused before anything is asked.
        ShadowDialog.getLatestDialog().dismiss();
        type(search, "Corrientes");
        search.findViewById(R.id.b_search_by_address).performClick();
        // A single idle is enough here: the refusal comes without waiting for a reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.dialogMessage, search.dialogMessage.startsWith(
                search.getString(R.string.search_by_address_error_invalid_format)));
        // A refused format keeps the search screen open.
        assertFalse(search.isFinishing());
    }

    @Test
    public void brazilianCepAndNumberListTheRestaurantsThere() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        // Brazil chosen as the country [13]: Home hands over to the full-screen address search.
        Intent picked = new Intent().putExtra("extra_session", home.session).putExtra("isBrazil", true)
                .putExtra("extra_country", country(home, "br"));
        // Request code 13 is Home's country choice; with isBrazil set, Home opens the full-screen
        // address search.
        home.onActivityResult(13, Activity.RESULT_OK, picked);
        SearchByAddressActivityAux search = AppHarness.next(home, SearchByAddressActivityAux.class);

        EditText cep = (EditText) search.findViewById(R.id.eo);
        // Typed one digit at a time, so the field's formatting runs per character: "01310100"
        // becomes "01310-100" with the hyphen after the fifth digit.
        for (char c : "01310100".toCharArray()) {
            cep.append(String.valueOf(c));
        }
        assertEquals("01310-100", cep.getText().toString());
        ((EditText) search.findViewById(R.id.es)).setText("1000");
        search.findViewById(R.id.cd).performClick();
        // Submitting opens a fresh Home for the results rather than handing a result back.
        HomeActivity results = AppHarness.next(search, HomeActivity.class);

        waitForText(results, "Lanchonete Paulista");
        assertEquals("01310-100", results.session.getEnteredStreet().getCEP());
    }

    @Test
    public void pickUpChoiceListsPickUpRestaurants() throws Exception {
        // The extra true argument to startApp is the case under test; Home then lists pick-up
        // restaurants.
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816, true);

        waitForText(home, "Café del Puerto");
        assertEquals(Restaurant.DeliveryType.PICK_UP, home.session.getHomeResultsDeliveryType());
        assertFalse(AppHarness.shows(AppHarness.visibleTexts(home), "Sushi Palermo"));
    }

    @Test
    public void missingCityIsReported() throws Exception {
        // Outside the app's country no city matches, so Home asks for one; the user's city is not listed.
        HomeActivity home = AppHarness.startApp(-34.9627, -54.9451);
        SelectCityActivity cities = AppHarness.next(home, SelectCityActivity.class);
        cities.findViewById(R.id.action_button).performClick();
        ReportCityActivity report = AppHarness.next(cities, ReportCityActivity.class);
        // The outbox size before sending, so the checks count only what this test adds.
        int before = AppHarness.backend().outbox.size();

        ((EditText) report.findViewById(R.id.report_city_email_input)).setText("ana@example.com");
        report.findViewById(R.id.report_city_send_button).performClick();
        assertTrue(report.findViewById(R.id.report_city_city_error).isShown());
        // An email alone is refused: the city error shows and the outbox is unchanged.
        assertEquals("nothing sent", before, AppHarness.backend().outbox.size());

        ((EditText) report.findViewById(R.id.report_city_city_input)).setText("Tandil");
        report.findViewById(R.id.report_city_send_button).performClick();
        AppHarness.idleUntil(() -> report.findViewById(R.id.report_city_success).isShown(), 20000);
        assertEquals(before + 1, AppHarness.backend().outbox.size());
        // The entry at the old size is the one just added, and it carries the typed city.
        assertTrue(AppHarness.backend().outbox.get(before).toString().contains("Tandil"));
    }

    @Test
    public void startOutsideEverySeededCountryEndsInTheCityList() throws Exception {
        // Paris geocodes to nothing: Home asks the device's GPS again, three times, then for a city.
        HomeActivity home = AppHarness.startApp(48.8566, 2.3522);
        SelectCityActivity cities = AppHarness.next(home, SelectCityActivity.class);
        // Lets the city screen finish loading before its texts are read.
        AppHarness.settle(cities);
        List<String> texts = AppHarness.visibleTexts(cities);
        assertTrue(texts.toString(), AppHarness.shows(texts, "Capital Federal") && AppHarness.shows(texts, "Rosario"));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens Uruguay's city list on Punta del Este, whose cities have areas, and taps it. */
    private static SelectCityActivity openPuntaDelEste(HomeActivity home) throws Exception {
        // This build's country is Argentina; another country comes in through Home's handling of the
        // country choice [13], whose picker screen has no class here.
        chooseCountry(home, "uy", "{id:21,name:'Punta del Este'}");
        // The false argument is passed as is; the city list opens for the country just fed in.
        home.openSelectCity(false);
        SelectCityActivity cities = AppHarness.next(home, SelectCityActivity.class);
        tapRow((ListView) cities.findViewById(R.id.city_list), "Punta del Este");
        return cities;
    }

    /** Moves the map under the pin as a drag does, and lets the drop's water check run. */
    private static void dragMap(OddCitiesMapActivity map, double latitude, double longitude) {
        // Start, move and end are called in the order a real drag would, so the end handler sees
        // the new camera target.
        map.onMapDragStarted();
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        map.onMapDragEnded();
        // A whole second of looper time lets the drop's check finish before the confirm button is
        // looked at.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The country the user picks, as app init listed it. */
    private static Country country(HomeActivity home, String code) {
        // Matches on the country code among those the session lists; an unknown code fails the
        // test.
        for (Country country : home.session.getAvailableCuntries()) {
            if (code.equals(country.getCode())) {
                return country;
            }
        }
        throw new AssertionError("no country " + code);
    }

    /** Feeds Home the result of the country choice [13]: that country and one of its cities. */
    private static void chooseCountry(HomeActivity home, String code, String city) {
        // The city is built from a small JSON holding only id and name; its country is then set
        // from the session's list.
        City chosen = new Gson().fromJson(city, City.class);
        chosen.setCountry(country(home, code));
        home.onActivityResult(13, Activity.RESULT_OK,
                new Intent().putExtra("extra_session", home.session).putExtra("extra_city", chosen));
        // Runs the work Home posts on taking the chosen city.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drawer entry for the address search, then the screen's own switch from its intro to the form. */
    private static SearchByAddressActivity openAddressSearch(HomeActivity home) throws Exception {
        // The drawer entry is found by its label string.
        tapDrawer(home, home.getString(R.string.menu_city));
        SearchByAddressActivity search = AppHarness.next(home, SearchByAddressActivity.class);
        // Switches the screen from its intro to the form whose field type fills.
        search.findViewById(R.id.b_address_locate).performClick();
        return search;
    }

    /**
     * On timeout the failure names the visible texts and the next started screen, which tells a
     * missing row from a jump elsewhere.
     */
    private static void waitForText(final Activity screen, final String text) throws Exception {
        try {
            AppHarness.idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(screen), text), 20000);
        } catch (AssertionError e) {
            throw new AssertionError(text + " not in " + AppHarness.visibleTexts(screen)
                    + ", next screen " + shadowOf(screen).peekNextStartedActivity());
        }
    }

    private static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.actv_address_search)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * False when no dialog exists or the latest is not showing; otherwise its decor view is
     * searched for the text.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return AppHarness.shows(texts, text);
    }

    /**
     * Depth first, returning the first ListView met, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Taps the drawer entry with this label and lets the drawer close. */
    private static void tapDrawer(HomeActivity home, String label) {
        // Items are compared with the label by equals, so the adapter's items must be the label
        // strings; without a break, the last matching position wins. All items are kept for the
        // failure message.
        ListView drawer = (ListView) home.findViewById(R.id.drawer2);
        int position = -1;
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            items.add(drawer.getAdapter().getItem(i));
            if (label.equals(drawer.getAdapter().getItem(i))) {
                position = i;
            }
        }
        assertTrue("drawer has " + label + ": " + items, position >= 0);
        // No row view is passed, only the position, used also as the id.
        drawer.performItemClick(null, position, position);
        // Half a second of looper time lets the drawer close before the next screen is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for a row showing this text and taps it. */
    private static void tapRow(final ListView list, final String text) throws Exception {
        tapRow(list, text, false);
    }

    /**
     * Waits until the row is among the laid-out children, since only those are searched; a timeout
     * reports the adapter's row count, the number shown and their texts.
     */
    private static void tapRow(final ListView list, final String text, final boolean part) throws Exception {
        try {
            AppHarness.idleUntil(() -> rowOf(list, text, part) >= 0, 20000);
        } catch (AssertionError e) {
            List<String> texts = new ArrayList<>();
            collect(list, texts);
            throw new AssertionError("no row " + text + " in " + (list.getAdapter() == null ? null : list.getAdapter().getCount())
                    + " rows, " + list.getChildCount() + " shown: " + texts);
        }
        // The position is found again after the wait, and the clicked child is at position minus
        // the first visible position.
        int position = rowOf(list, text, part);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With part set the match goes through AppHarness.shows, otherwise a trimmed text must equal
     * the given one exactly. Only laid-out children are searched; the result is an adapter
     * position, or -1 when no child matches.
     */
    private static int rowOf(ListView list, String text, boolean part) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (part ? AppHarness.shows(texts, text) : texts.contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /**
     * Unlike RestaurantTest's collect, hidden views are included and each text is trimmed.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Once the screen has finished, hands its result to the one that started it, as Android does. */
    private static void giveBack(Activity caller, final Activity screen) throws Exception {
        // Waiting for finishing first makes sure the screen has set its result before it is handed
        // back.
        AppHarness.idleUntil(screen::isFinishing, 20000);
        AppHarness.giveBack(caller, screen);
    }
}

/*
 * Robolectric tests drive the restaurant screens as a user would: each starts the app through
 * AppHarness, taps a restaurant's row on Home, then works through the detail's tabs, the product
 * screen and its option dialogs or secondary screens. A screen hands its result back with giveBack
 * only after it is finishing, so the caller sees the new cart or option as Android would deliver
 * it. Text checks go through texts, listTexts and collect, which gather the strings of visible
 * TextViews and build list rows from the adapter, so rows off screen count too. The main looper is
 * advanced by hand.
 */
package com.privodex.activities;

import static com.privodex.AppHarness.giveBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privodex.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import unnamed.R;

/**
 * A restaurant opened from Home with its menu, information, reviews and
 * promotions; sharing it; a product with options into the cart; the pizza chain's halves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class RestaurantTest {

    /**
     * Home row for the restaurant most tests open; its slug in the shared link is checked in
     * sharingSendsTheRestaurantLink.
     */
    private static final String PARRILLA = "La Parrilla de Corrientes";
    /**
     * Home row for the chain that has a promotions tab and the products built from halves or
     * ingredient slots.
     */
    private static final String PIZZA_CHAIN = "PizzaPizza Centro";

    /** The menu's sections and products, the information tab and the reviews, page by page. */
    @Test
    public void restaurantShowsItsMenuInformationAndReviews() throws Exception {
        // openFromHome returns only once the menu fragment has a view and an adapter, so the list
        // can be read at once.
        RestaurantDetailActivity detail = openFromHome(PARRILLA);

        // Section headers and product rows are collected together, so both kinds are looked for in
        // one list.
        List<String> menu = texts(detail.menuFragment.getListView());
        assertTrue(menu.toString(), menu.contains("Parrilla"));
        assertTrue(menu.toString(), menu.contains("Bebidas"));
        assertTrue(menu.toString(), AppHarness.shows(menu, "Bife de chorizo"));
        assertTrue(menu.toString(), AppHarness.shows(menu, "Gaseosa"));

        detail.findViewById(R.id.tab_info).performClick();
        // The info fragment is created on the first tab click, so the null check must come first
        // or texts would fail on a missing field.
        idleUntil(() -> detail.infoFragment != null && AppHarness.shows(texts(detail.infoFragment), "Carnes a la parrilla"));
        List<String> info = texts(detail.infoFragment);
        assertTrue(info.toString(), AppHarness.shows(info, "00:00"));

        detail.findViewById(R.id.tab_reviews).performClick();
        // The && order keeps reviewList from being called before reviewsFragment exists.
        idleUntil(() -> detail.reviewsFragment != null && AppHarness.shows(listTexts(reviewList(detail)), "Excelente carne"));
        ListView reviews = reviewList(detail);
        // Selecting the last row scrolls the list to its end; the wait below then expects a
        // further review, and the count check expects more than ten rows.
        reviews.setSelection(reviews.getAdapter().getCount() - 1);
        idleUntil(() -> AppHarness.shows(listTexts(reviewList(detail)), "Muy bueno todo"));
        assertTrue("a second page of ten came", detail.reviewsFragment.reviewAdapter.getCount() > 10);
        assertFalse("reviews without text are left out", AppHarness.shows(listTexts(reviewList(detail)), "Nico"));
    }

    /** The menu's search finds products by name without minding accents, and says when nothing matches. */
    @Test
    public void menuSearchFindsProductsAndSaysWhenNothingMatches() throws Exception {
        RestaurantDetailActivity detail = openFromHome(PARRILLA);
        ListView menu = detail.menuFragment.getListView();

        detail.menuFragment.searchField.setText("vacio");
        // Gaseosa disappearing is the sign that the filter has run; checking results before that
        // could see the unfiltered menu.
        idleUntil(() -> !AppHarness.shows(texts(menu), "Gaseosa"));
        List<String> found = texts(menu);
        // The query was typed without the accent, so this finding proves matching ignores it.
        assertTrue(found.toString(), AppHarness.shows(found, "Vacío"));
        assertFalse(found.toString(), AppHarness.shows(found, "Bife de chorizo"));

        detail.menuFragment.searchField.setText("sushi");
        TextView empty = (TextView) detail.menuFragment.getView().findViewById(R.id.empty_text);
        // The empty text only becomes shown once the filter has found nothing, so waiting on it
        // also waits for the search.
        idleUntil(empty::isShown);
        // The message must quote the query, here as "sushi" with its quote marks.
        assertTrue(empty.getText().toString(), empty.getText().toString().contains("\"sushi\""));
        assertFalse(menu.isShown());
    }

    /** A closed restaurant shows its menu, but takes no products. */
    @Test
    public void closedRestaurantShowsItsMenuButTakesNoProducts() throws Exception {
        RestaurantDetailActivity detail = openFromHome("Pizzería Cerrada");

        tapRow(detail.menuFragment.getListView(), "Napolitana");
        idle();

        // Tapping a product in a closed restaurant must not start the product screen; the refusal
        // comes as a dialog instead.
        assertNull(shadowOf(detail).getNextStartedActivity());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals(detail.getString(R.string.restaurant_not_accepting_orders),
                ((TextView) refusal.findViewById(R.id.dialog_info_text)).getText().toString());
    }

    /** The share button offers the apps that send text; the one picked gets the restaurant's link. */
    @Test
    public void sharingSendsTheRestaurantLink() throws Exception {
        // Registers a made-up activity with a filter for ACTION_SEND of text/plain, so the package
        // manager offers at least one app to share with.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(chat);
        IntentFilter sendsText = new IntentFilter(Intent.ACTION_SEND);
        sendsText.addCategory(Intent.CATEGORY_DEFAULT);
        sendsText.addDataType("text/plain");
        packages.addIntentFilterForActivity(chat, sendsText);
        RestaurantDetailActivity detail = openFromHome(PARRILLA);

        detail.findViewById(R.id.share_button).performClick();
        idle();
        AlertDialog apps = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = apps.getListView();
        // Row 0 is built from the adapter and clicked at position 0, the way a tap in the app list
        // would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();

        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The started intent names the picked activity directly rather than going through a
        // chooser.
        assertEquals(chat.getClassName(), sent.getComponent().getClassName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(PARRILLA));
        // The text starts with the restaurant's name and ends with its link, whose path ends in
        // this restaurant's slug and query.
        assertTrue(text, text.endsWith("/restaurant/la-parrilla?ic=si"));
    }

    /** Required and optional choices and a quantity; the cart button then shows the count and the total. */
    @Test
    public void productWithOptionsGoesIntoTheCart() throws Exception {
        RestaurantDetailActivity detail = openFromHome(PARRILLA);
        ProductDetailActivity product = openProduct(detail, "Bife de chorizo");

        // A single-choice pick closes its dialog by itself; the multi-choice one below needs its
        // confirm button.
        pick(tapForDialog(product, optionButton(product, "Punto")), R.id.single_choice_list, "A punto");
        Dialog sides = tapForDialog(product, optionButton(product, "Guarnición"));
        pick(sides, R.id.multi_choice_list, "Papas fritas");
        sides.findViewById(R.id.multi_choice_confirm).performClick();
        // One press on increase takes the quantity from one to two, the count the cart then shows.
        Dialog quantity = tapForDialog(product, product.findViewById(R.id.quantity_button));
        quantity.findViewById(R.id.quantity_increase).performClick();
        quantity.findViewById(R.id.quantity_confirm).performClick();
        idle();
        String add = ((Button) product.findViewById(R.id.add_to_cart_button)).getText().toString();
        // The add button's label ends with the price for both units and the chosen options, $1060.
        assertTrue(add, add.endsWith("($1060)"));

        product.findViewById(R.id.add_to_cart_button).performClick();
        // The product screen finishes on a successful add; giveBack runs only after that so its
        // result reaches the detail.
        idleUntil(product::isFinishing);
        giveBack(detail, product);

        String cart = ((Button) detail.findViewById(R.id.cart_button)).getText().toString();
        assertTrue(cart, detail.findViewById(R.id.cart_button).isShown());
        assertTrue(cart, cart.contains("(2)"));
        assertTrue(cart, cart.endsWith("$1060"));
    }

    /** Adding without the required choice is refused; the option is marked and its choices reopen. */
    @Test
    public void productWithoutItsRequiredOptionIsRefused() throws Exception {
        RestaurantDetailActivity detail = openFromHome(PARRILLA);
        ProductDetailActivity product = openProduct(detail, "Bife de chorizo");
        Button punto = optionButton(product, "Punto");
        // The background before any error, kept so the test can see it come back after a valid
        // pick.
        int normal = color(punto.getBackground());

        product.findViewById(R.id.add_to_cart_button).performClick();
        idle();

        assertFalse(product.isFinishing());
        // Both sides go through color, so both backgrounds must be ColorDrawables or the cast
        // fails.
        assertEquals(color(product.getResources().getDrawable(R.drawable.option_button_error)), color(punto.getBackground()));
        Dialog choices = ShadowDialog.getLatestDialog();
        assertTrue(choices.isShowing());
        // The reopened dialog must be the one for the missing option, named in its title.
        assertEquals("Punto", ((TextView) choices.findViewById(R.id.single_choice_title)).getText().toString());

        pick(choices, R.id.single_choice_list, "Jugoso");
        // A valid pick restores the normal background.
        assertEquals(normal, color(punto.getBackground()));
        product.findViewById(R.id.add_to_cart_button).performClick();
        idleUntil(product::isFinishing);
    }

    /** The pizza chain shows its promotions; a pizza of two halves goes into the cart. */
    @Test
    public void pizzaChainTakesAPizzaOfTwoHalves() throws Exception {
        RestaurantDetailActivity detail = openFromHome(PIZZA_CHAIN);
        // The promotions tab is shown for this chain; the test then switches to it.
        assertTrue(detail.findViewById(R.id.tab_promotions).isShown());
        detail.findViewById(R.id.tab_promotions).performClick();
        idleUntil(() -> detail.promotionsFragment != null && AppHarness.shows(texts(detail.promotionsFragment), "Dos pizzas grandes"));
        assertTrue(AppHarness.shows(texts(detail.promotionsFragment), "Happy Hour"));
        // Back to the menu tab, since openProduct taps a row in the menu fragment's list.
        detail.findViewById(R.id.tab_menu).performClick();
        idle();

        ProductDetailActivity product = openProduct(detail, "Mitad y mitad");
        optionButton(product, "Mitades").performClick();
        // This option opens its own screen rather than a dialog, one button per half.
        ProductDetailSecondaryActivity halves = AppHarness.next(product, ProductDetailSecondaryActivity.class);
        fillSlots(halves, "Muzzarella", "Napolitana");
        giveBack(product, halves);
        // Once the halves come back, the option's button text carries the chosen flavours.
        assertTrue(optionButton(product, "Mitades").getText().toString().contains("Napolitana"));

        product.findViewById(R.id.add_to_cart_button).performClick();
        idleUntil(product::isFinishing);
        giveBack(detail, product);

        String cart = ((Button) detail.findViewById(R.id.cart_button)).getText().toString();
        assertTrue(cart, cart.contains("(1)"));
        assertTrue("the dearer half sets the price: " + cart, cart.endsWith("$350"));
    }

    /** A personal pizza's slot that changes ingredient no longer counts the one it held. */
    @Test
    public void personalPizzaSlotGivesBackTheIngredientItHeld() throws Exception {
        RestaurantDetailActivity detail = openFromHome(PIZZA_CHAIN);
        ProductDetailActivity product = openProduct(detail, "Pizza personal");
        optionButton(product, "Ingredientes").performClick();
        ProductDetailSecondaryActivity ingredients = AppHarness.next(product, ProductDetailSecondaryActivity.class);
        View firstSlot = ((LinearLayout) ingredients.findViewById(R.id.buttons_container)).getChildAt(0);
        // The first slot holds Jamón before fillSlots re-picks it, so the change of that slot is
        // what is tested.
        pick(tapForDialog(ingredients, firstSlot), R.id.lv_selection, "Jamón");
        // Jamón goes on two slots, its maximum, once the first slot takes Morrón instead
        fillSlots(ingredients, "Morrón", "Jamón", "Jamón");
        giveBack(product, ingredients);
        // Jamón is still accepted for two slots and shows on the option.
        assertTrue(optionButton(product, "Ingredientes").getText().toString().contains("Jamón"));
    }

    // ------------------------------------------------------------------ helpers

    /** From Home at the served point, taps the restaurant's row and waits for its menu. */
    private static RestaurantDetailActivity openFromHome(String name) throws Exception {
        // The same start point for every test here; its restaurant list holds both restaurants
        // used.
        HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        tapRow((ListView) home.findViewById(android.R.id.list), name);
        RestaurantDetailActivity detail = AppHarness.next(home, RestaurantDetailActivity.class);
        // All three must be set before a test reads the menu list; the fragment and its view can
        // exist before the adapter.
        idleUntil(() -> detail.menuFragment != null && detail.menuFragment.getView() != null
                && detail.menuFragment.getListAdapter() != null);
        return detail;
    }

    /** Taps the product's row in the menu and waits for its options. */
    static ProductDetailActivity openProduct(RestaurantDetailActivity detail, String name) throws Exception {
        tapRow(detail.menuFragment.getListView(), name);
        ProductDetailActivity product = AppHarness.next(detail, ProductDetailActivity.class);
        // The quantity button being shown marks the product screen as laid out with its options.
        idleUntil(() -> product.findViewById(R.id.quantity_button).isShown());
        return product;
    }

    /** Picks one choice for each slot of the option's screen, in order, and accepts. */
    static void fillSlots(ProductDetailSecondaryActivity screen, String... choices) throws Exception {
        LinearLayout slots = (LinearLayout) screen.findViewById(R.id.buttons_container);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < slots.getChildCount(); i++) {
            if (slots.getChildAt(i) instanceof Button) {
                buttons.add((Button) slots.getChildAt(i));
            }
        }
        assertEquals(choices.length, buttons.size());
        for (int i = 0; i < choices.length; i++) {
            pick(tapForDialog(screen, buttons.get(i)), R.id.lv_selection, choices[i]);
        }
        screen.findViewById(R.id.btn_accept).performClick();
        idleUntil(screen::isFinishing);
    }

    /** Taps the list's row that shows this text. */
    private static void tapRow(ListView list, String text) {
        // Rows are built afresh from the adapter, so a row below the screen is found; the first
        // match is clicked, and a miss fails listing every row's text.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (AppHarness.shows(texts(row), text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + listTexts(list));
    }

    /** Taps the choice in a dialog's list. */
    static void pick(Dialog dialog, int listId, String choice) {
        tapRow((ListView) dialog.findViewById(listId), choice);
        // Lets the click's handlers run, so the dialog has closed and the choice is applied before
        // the caller goes on.
        idle();
    }

    /**
     * Matches by prefix, because the button text starts with the option's name and later gains the
     * chosen values, as Mitades does with Napolitana. Fails listing the texts of the options
     * layout when nothing matches.
     */
    static Button optionButton(ProductDetailActivity product, String option) {
        ViewGroup options = (ViewGroup) product.findViewById(R.id.options_layout);
        for (int i = 0; i < options.getChildCount(); i++) {
            View child = options.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().startsWith(option)) {
                return (Button) child;
            }
        }
        throw new AssertionError("no option " + option + " in " + texts(options));
    }

    private static ListView reviewList(RestaurantDetailActivity detail) {
        // Needs reviewsFragment and its view to exist; callers check the fragment first.
        return (ListView) detail.reviewsFragment.getView().findViewById(R.id.reviews_list);
    }

    private static int color(Drawable drawable) {
        // Works only on plain colour backgrounds; any other drawable throws ClassCastException.
        return ((ColorDrawable) drawable).getColor();
    }

    private static List<String> texts(Fragment fragment) {
        // An empty list before the fragment has a view lets wait conditions be polled while it is
        // still being created.
        return fragment.getView() == null ? new ArrayList<>() : texts(fragment.getView());
    }

    /** The texts of every row of a list, laid out or not. */
    private static List<String> listTexts(ListView list) {
        // A missing adapter gives an empty list, not an error.
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, list), texts);
            }
        }
        return texts;
    }

    /**
     * A ListView goes to listTexts so its rows come from the adapter; any other view is walked as
     * laid out.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof ListView) {
            return listTexts((ListView) view);
        }
        collect(view, texts);
        return texts;
    }

    /**
     * A view that is not VISIBLE is skipped along with all its children, so hidden text never
     * matches.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
     * Taps a view that shows one of the screen's managed dialogs and returns it. Android prepares a
     * managed dialog (onPrepareDialog) every time it shows it; Robolectric's showDialog only the
     * first time, so for a dialog shown before the test does that part of the host.
     */
    static Dialog tapForDialog(Activity activity, View view) {
        // The shadow's map of dialogs created so far is read by reflection, and its ids are copied
        // before the click; taking the snapshot after the click would make a new dialog look old.
        Map<Integer, Dialog> created = ReflectionHelpers.getField(shadowOf(activity), "dialogForId");
        Set<Integer> before = new HashSet<>(created.keySet());
        view.performClick();
        int id = shadowOf(activity).getLastShownDialogId();
        Dialog dialog = shadowOf(activity).getDialogById(id);
        // Only a dialog created before this tap is prepared by hand; a new one was already
        // prepared when the shadow first showed it.
        if (before.contains(id)) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, null));
        }
        idle();
        return dialog;
    }

    private static void idle() {
        // Moves the paused main looper's clock 200 ms ahead, running whatever was posted to fall
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Hands the condition to AppHarness with a limit of 20000.
        AppHarness.idleUntil(condition, 20000);
    }
}

/*
 * Robolectric tests that open the app from links and push messages and check where each one leads.
 * Links enter as ACTION_VIEW Intents to DeepLinkingActivity, and the test reads which activity it
 * starts next and with which extras or Session. Pushes take a longer path: a broadcast goes to the
 * receiver, then to GcmIntentService, then to the shown notification, whose content Intent starts
 * the router. Screens that need a user pass through logIn, which fills in the login form and
 * forwards each result by hand. Most tests call AppHarness.startApp first, so app init has run
 * before a link or push arrives. The backend's outbox and AppPreferences, the stored user hash and
 * the don't-show-again flag, carry state between steps.
 */
package com.privodex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.privodex.AppHarness;
import com.privodex.model.Session;
import com.privodex.services.pushnotifications.GcmIntentService;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.DialogUtils;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;
import unnamed.R;

/**
 * Promotions, the rating prompt and its feedback form, chat with support, campaign
 * landings, opening the app from a link and acting on a push.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class LinksTest {

    /**
     * This is the point where La Parrilla and PizzaPizza Centro deliver, the same one Home's tests
     * use.
     */
    private static final double LAT = -34.6037;
    private static final double LNG = -58.3816;
    /**
     * This is the base for every link in these tests; each test appends a path and query to it.
     */
    private static final String SITE = "https://www.orderapp.example.ar/";

    // ---------------------------------------------------------------- links

    @Test
    public void restaurantLinkOpensItsMenu() throws Exception {
        // startApp runs first, so the link reaches an app whose init has already finished.
        AppHarness.startApp(LAT, LNG);

        final RestaurantDetailActivity detail = AppHarness.next(openLink(SITE + "restaurantes/la-parrilla-menu"),
                RestaurantDetailActivity.class);

        // The detail screen loads the restaurant after it opens, so the test waits up to 20 s for
        // getRestaurant() to be non-null.
        AppHarness.idleUntil(() -> detail.getRestaurant() != null, 20000);
        assertEquals("La Parrilla de Corrientes", detail.getRestaurant().getName());
        assertTrue(AppHarness.visibleTexts(detail).toString(),
                AppHarness.shows(AppHarness.visibleTexts(detail), "La Parrilla de Corrientes"));
    }

    @Test
    public void categoryLinkOpensHomeOnThatCategory() throws Exception {
        // Pick-up: Home answers Delivery with "near me", which drops the link's category.
        AppHarness.startApp(LAT, LNG, true);

        // The link path "pizzas-delivery" must leave "pizzas" as the Session's deep-link category.
        final HomeActivity home = AppHarness.next(openLink(SITE + "pizzas-delivery"), HomeActivity.class);

        assertEquals("pizzas", home.session.getDeepLinkCategory());
        AppHarness.idleUntil(() -> AppHarness.listShown(home), 30000);
        // what the list holds: the category's restaurants only (Home's list keeps 0 height in
        // category mode for now, so its rows are read from the list itself)
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // Rows are read through the adapter items' toString(), so the checks rely on that text
        // including each restaurant's name.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(list.getAdapter().getItem(i)).append('|');
        }
        assertTrue(rows.toString(), rows.toString().contains("PizzaPizza Centro"));
        assertTrue(rows.toString(), !rows.toString().contains("La Parrilla de Corrientes"));
    }

    @Test
    public void resetPasswordLinkOpensTheNewPasswordForm() throws Exception {
        AppHarness.startApp(LAT, LNG);

        UserResetPasswordActivity reset = AppHarness.next(openLink(SITE + "resetPassword?x=user-hash-1"),
                UserResetPasswordActivity.class);

        // The link's x parameter is passed on unchanged as the user_hash extra.
        assertEquals("user-hash-1", reset.getIntent().getStringExtra("user_hash"));
    }

    @Test
    public void otherLinkFormsReachTheirScreens() throws Exception {
        AppHarness.startApp(LAT, LNG);

        // Each link form is only routed: the Intent it would start is checked, not the screen
        // itself.
        Intent shared = routed(SITE + "restaurant/la-parrilla?ic=si", RestaurantDetailActivity.class);
        assertEquals("la-parrilla", shared.getStringExtra("restaurant_name_deeplinking"));
        Intent campaign = routed(SITE + "menu?s=me&co=ar&re=la-parrilla", RestaurantDetailActivity.class);
        assertEquals("la-parrilla", campaign.getStringExtra("restaurant_name_deeplinking"));
        // The fi value "comida-china" arrives as "comida china", with its hyphen turned into a
        // space, while the comidas path below keeps "empanadas" as is.
        assertEquals("comida china", session(routed(SITE + "buscar?s=re&fi=comida-china", HomeActivity.class)).getDeepLinkCategory());
        assertEquals("empanadas", session(routed(SITE + "comidas/empanadas", HomeActivity.class)).getDeepLinkCategory());
        assertEquals("pizzapizza", session(routed(SITE + "cadenas/pizzapizza", HomeActivity.class)).getDeepLinkChain());
        assertTrue(session(routed(SITE + "restaurantes?discount=1", HomeActivity.class)).isDeepLinkDiscount());
        // Both the query form with cu= and a bare landing path give the same landing name in the
        // Session.
        assertEquals("semana-parrilla", session(routed(SITE + "l?s=re&co=ar&cu=semana-parrilla",
                CustomLandingActivity.class)).getDeepLinkLanding());
        assertEquals("semana-parrilla", session(routed(SITE + "semana-parrilla-especial",
                CustomLandingActivity.class)).getDeepLinkLanding());
        // For a user who is not logged in, the stamps link goes to the login chooser and carries
        // pushed_stamp true.
        assertTrue("a guest logs in before the stamps", routed(SITE + "myStamps",
                UserLoginRegisterUserInterface.class).getBooleanExtra("pushed_stamp", false));
    }

    @Test
    public void unknownLinkStartsTheAppNormally() throws Exception {
        AppHarness.startApp(LAT, LNG);

        // An unrecognized path starts the launch screen with is_deeplinking true, not any specific
        // screen.
        PedidosYaActivity launch = AppHarness.next(openLink(SITE + "about/who-we-are"), PedidosYaActivity.class);

        assertTrue(launch.getIntent().getBooleanExtra("is_deeplinking", false));
    }

    // ---------------------------------------------------------------- campaign landing

    @Test
    public void landingLinkListsTheLandingsRestaurants() throws Exception {
        AppHarness.startApp(LAT, LNG);
        final CustomLandingActivity landing = AppHarness.next(openLink(SITE + "semana-parrilla-landing"),
                CustomLandingActivity.class);

        // The wait is for the landing's list to show and lasts up to 30 s.
        AppHarness.idleUntil(() -> AppHarness.listShown(landing), 30000);
        List<String> texts = AppHarness.visibleTexts(landing);
        assertTrue(texts.toString(), AppHarness.shows(texts, "La Parrilla de Corrientes"));
        assertTrue(texts.toString(), !AppHarness.shows(texts, "Sushi Palermo"));
        // the pick-up-only header row shows its text and none of a restaurant's views (no heart)
        ListView list = (ListView) landing.findViewById(android.R.id.list);
        View header = null;
        // Only rows with a child view are scanned, so the header must be on screen. If several
        // rows show landing_header, the last one is kept.
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(R.id.landing_header);
            if (text != null && text.isShown()) {
                header = list.getChildAt(i);
            }
        }
        assertNotNull(texts.toString(), header);
        assertEquals(landing.getString(R.string.pickup_only_header),
                ((TextView) header.findViewById(R.id.landing_header)).getText().toString());
        // The header row reuses the restaurant row layout, so its favorite icon exists but must
        // not be shown.
        assertTrue("the header row shows no heart", !header.findViewById(R.id.favorite_icon).isShown());
    }

    // ---------------------------------------------------------------- push

    @Test
    public void reviewPushOpensTheReviewFormAfterLogin() throws Exception {
        BackendServer backend = AppHarness.backend();
        AppHarness.startApp(LAT, LNG);
        // backend.orderHash(1) supplies the hash the backend holds for order 1, so the review
        // screen can load that order.
        Intent tap = push("type", "Review", "userHash", "user-hash-1", "rid", "1",
                "orderHash", backend.orderHash(1), "alert", "How was your order?");
        assertNotNull("a notification is shown", tap);
        DeepLinkingActivity router = Robolectric.buildActivity(DeepLinkingActivity.class, tap).setup().get();

        // No user is logged in yet, so the router sends the push to the login chooser first.
        UserLoginRegisterUserInterface chooser = AppHarness.next(router, UserLoginRegisterUserInterface.class);
        logIn(chooser);
        final OrderReviewActivity review = AppHarness.next(chooser, OrderReviewActivity.class);
        // The review form loads its order after opening, so the test waits up to 20 s for the
        // restaurant name.
        AppHarness.idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(review), "La Parrilla de Corrientes"), 20000);
        assertTrue(review.findViewById(R.id.send_button).isShown());
    }

    @Test
    public void otherPushesOpenTheAppOrNothing() throws Exception {
        AppHarness.startApp(LAT, LNG);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // A message with no type must post no notification at all, so push returns null here.
        push("alert", "Hello");
        assertEquals("a message without a type shows nothing", 0, shadowOf(manager).getAllNotifications().size());

        Intent tap = push("type", "Confirmation", "userHash", "user-hash-1", "rid", "1", "orderHash", "abc", "alert", "Confirmed");
        // The rid "1" is parsed into the long extra push_order_id, giving 1.
        assertEquals(1L, tap.getLongExtra("push_order_id", 0));
        DeepLinkingActivity router = Robolectric.buildActivity(DeepLinkingActivity.class, tap).setup().get();
        // With no user logged in, a confirmation push leads to the launch screen.
        AppHarness.next(router, PedidosYaActivity.class);

        tap = push("type", "Review", "userHash", "user-hash-1", "rid", "x", "orderHash", "abc", "alert", "Rate it");
        // A rid of "x" cannot be parsed, so no new notification is posted. push then reads the
        // earlier Confirmation notification, which still holds the same NOTIFICATION_ID.
        assertEquals("a bad order id drops the notification", "Confirmation", tap.getStringExtra("push_type"));
    }

    @Test
    public void confirmationPushOpensMyOrdersAndAnotherUsersReviewDoesNot() throws Exception {
        // Don't-show-again is set before Home starts; the rating test, which leaves it unset, is
        // the one that sees the prompt.
        AppPreferences.setDontShowAgain(RuntimeEnvironment.getApplication(), true);
        loggedInHome();

        DeepLinkingActivity router = Robolectric.buildActivity(DeepLinkingActivity.class,
                push("type", "Confirmation", "userHash", "user-hash-1", "rid", "1", "orderHash", "abc", "alert", "Confirmed")).setup().get();
        // For the logged-in user, user-hash-1, a confirmation push opens their orders.
        AppHarness.next(router, UserOrdersActivity.class);

        router = Robolectric.buildActivity(DeepLinkingActivity.class,
                push("type", "Review", "userHash", "user-hash-2", "rid", "1", "orderHash", "abc", "alert", "Rate it")).setup().get();
        // A review push addressed to user-hash-2 does not match the logged-in user, so it only
        // reaches the launch screen.
        AppHarness.next(router, PedidosYaActivity.class);
    }

    // ---------------------------------------------------------------- rating prompt

    @Test
    public void ratingPromptNoSendsFeedback() throws Exception {
        BackendServer backend = AppHarness.backend();
        DialogUtils.dismissDialogs(); // a prompt left open by an earlier test's screen
        HomeActivity home = loggedInHome();

        // The prompt is the newest dialog shown. Tapping No and then sending feedback opens the
        // feedback form from Home.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue("the rating prompt is shown", prompt != null && prompt.isShowing());
        prompt.findViewById(R.id.rating_like_no).performClick();
        prompt.findViewById(R.id.rating_feedback_send).performClick();
        final RateNoActivity form = AppHarness.next(home, RateNoActivity.class);

        // The outbox size is read before any send, so the sends that follow are measured against
        // it.
        int before = backend.outbox.size();
        form.findViewById(R.id.rate_no_send_button).performClick();
        assertTrue("an empty message is refused", form.findViewById(R.id.rate_no_message_error).isShown());
        ((EditText) form.findViewById(R.id.rate_no_message_input)).setText("   ");
        form.findViewById(R.id.rate_no_send_button).performClick();
        assertTrue("blanks are no message", form.findViewById(R.id.rate_no_message_error).isShown());
        // Two seconds of main-looper time are run so that a send posted with a delay would reach
        // the outbox before the count is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("nothing sent", before, backend.outbox.size());

        ((EditText) form.findViewById(R.id.rate_no_message_input)).setText("The delivery was late");
        form.findViewById(R.id.rate_no_send_button).performClick();

        AppHarness.idleUntil(() -> form.findViewById(R.id.rate_no_success).isShown(), 20000);
        JsonObject sent = backend.outbox.get(backend.outbox.size() - 1);
        assertTrue(backend.outbox.size() > before);
        // The sent message must carry both the typed text and the logged-in user's email.
        assertTrue(sent.toString(), sent.toString().contains("The delivery was late"));
        assertTrue(sent.toString(), sent.toString().contains("test@example.com"));
    }

    // ---------------------------------------------------------------- promotions

    @Test
    public void promotionsLinkOpensThePageAfterLogin() throws Exception {
        AppHarness.startApp(LAT, LNG);

        PromotionsActivity promotions = AppHarness.next(openLink(SITE + "promociones?s=cu&co=ar"),
                PromotionsActivity.class);
        UserLoginRegisterUserInterface chooser = AppHarness.next(promotions, UserLoginRegisterUserInterface.class);
        // logIn returns the chooser's result, which is then delivered to the promotions screen as
        // the answer to its login request.
        Intent result = logIn(chooser);
        shadowOf(promotions).receiveResult(new Intent(promotions, UserLoginRegisterUserInterface.class),
                Activity.RESULT_OK, result);

        WebView page = (WebView) promotions.findViewById(R.id.web_view);
        String url = shadowOf(page).getLastLoadedUrl();
        assertNotNull("the promotions page is loaded", url);
        // The promotions page URL must include the logged-in user's hash as its u parameter.
        assertTrue(url, url.contains("u=user-hash-1"));
    }

    // ---------------------------------------------------------------- chat

    @Test
    public void chatOpensWithThePreChatFormFilled() throws Exception {
        AppPreferences.setDontShowAgain(RuntimeEnvironment.getApplication(), true);
        HomeActivity home = loggedInHome();

        // The chat entry is found by its visible label in the drawer.
        tapDrawer(home, home.getString(R.string.menu_chat));
        ZopimChatActivity chat = AppHarness.next(home, ZopimChatActivity.class);

        List<String> texts = AppHarness.visibleTexts(chat);
        // The pre-chat form must already hold the test user's name, email and phone as whole
        // visible texts.
        assertTrue(texts.toString(), texts.contains("ana"));
        assertTrue(texts.toString(), texts.contains("test@example.com"));
        assertTrue(texts.toString(), texts.contains("1155551234"));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the link and returns the Intent of the screen it leads to, which must be of this type. */
    private static Intent routed(String url, Class<? extends Activity> type) {
        DeepLinkingActivity router = openLink(url);
        // The main looper is idled so the router's work has run before its started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns the Intent the router started without creating that
        // screen. The test fails if no Intent was started.
        Intent started = shadowOf(router).getNextStartedActivity();
        assertNotNull(url, started);
        // The target class is compared by name with the Intent's component.
        assertEquals(url, type.getName(), started.getComponent().getClassName());
        return started;
    }

    private static Session session(Intent intent) {
        // The Session travels as a Serializable extra under "extra_session"; it is null when the
        // Intent has none.
        return (Session) intent.getSerializableExtra("extra_session");
    }

    /** GCM delivers a message with these extras; returns the Intent its notification opens, or null. */
    private static Intent push(String... extras) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras alternate key then value, so push("type", "Review", "rid", "1") puts two extras.
        // An odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        // The broadcast goes to the app's receiver, which is expected to pass the message on by
        // starting a service.
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        Intent toService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the receiver hands the message to the service", toService);
        // The service is built and its handleIntent run at once on this thread, so the
        // notification exists before it is read.
        Robolectric.buildIntentService(GcmIntentService.class, toService).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by its fixed id, so a push that posts nothing leaves an
        // earlier notification under that id in place.
        Notification notification = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The system opens this link in the app, as a tap on it in a browser or e-mail would. */
    private static DeepLinkingActivity openLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setPackage keeps the lookup inside this app, and resolveActivity proves the manifest's
        // link filter accepts the URL.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("the app takes this link", RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0));
        // setup() takes the router through create, start and resume, so by return it has handled
        // the link.
        return Robolectric.buildActivity(DeepLinkingActivity.class, intent).setup().get();
    }

    /** On the login-or-register screen: log in as the test user; returns the chooser's result. */
    private static Intent logIn(UserLoginRegisterUserInterface chooser) throws Exception {
        // The fixed test credentials are entered and sign-in is tapped. The wait for the login
        // screen to finish lasts up to 20 s.
        chooser.findViewById(R.id.login_register_login_button).performClick();
        final UserLoginActivity login = AppHarness.next(chooser, UserLoginActivity.class);
        ((EditText) login.findViewById(R.id.email_field)).setText("test@example.com");
        ((EditText) login.findViewById(R.id.password_field)).setText("secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        AppHarness.idleUntil(login::isFinishing, 20000);
        // Login must end with RESULT_OK; anything else fails here before the result is forwarded.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Robolectric does not pass results between activities, so the login's result Intent is
        // handed to the chooser by hand.
        shadowOf(chooser).receiveResult(new Intent(chooser, UserLoginActivity.class), Activity.RESULT_OK,
                shadowOf(login).getResultIntent());
        return shadowOf(chooser).getResultIntent();
    }

    /** A user who logged in from the drawer and opens the app again (Home asks to rate the app then). */
    private static HomeActivity loggedInHome() throws Exception {
        // The first start is used only to log in from the drawer, and the stored user hash
        // confirms it.
        HomeActivity home = AppHarness.startApp(LAT, LNG);
        tapDrawer(home, home.getString(R.string.menu_login_register));
        UserLoginRegisterUserInterface chooser = AppHarness.next(home, UserLoginRegisterUserInterface.class);
        logIn(chooser);
        assertEquals("user-hash-1", AppPreferences.getUserHash(home));
        // A second startApp opens Home again as a returning logged-in user, and that Home is
        // returned.
        return AppHarness.startApp(LAT, LNG);
    }

    private static void tapDrawer(HomeActivity home, String item) {
        ListView drawer = (ListView) home.findViewById(R.id.drawer2);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // The drawer's adapter items are compared with the label string using equals(), so the
            // label must match exactly.
            if (item.equals(drawer.getAdapter().getItem(i))) {
                // The click passes no row view and uses the position as the id. Half a second of
                // looper time then lets the screen act on it.
                drawer.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return;
            }
        }
        // Reached only when no drawer item equals the label.
        throw new AssertionError("no drawer item " + item);
    }
}

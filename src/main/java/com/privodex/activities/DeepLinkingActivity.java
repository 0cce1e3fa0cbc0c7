/*
 * Entry activity for external launches. It records where the launch came from, makes sure an app
 * language is set, then turns a push payload or a link URI into deep-link fields on a fresh
 * Session, starts the matching screen and finishes itself. onCreate either calls handleIntent at
 * once or shows a dialog, after which onLanguageChanged calls it. handleIntent separates push
 * launches from link launches; links reach handleDeepLink directly or after RedirectResolverTask
 * resolves a redirect on a background thread. Each open or navigation method sends the session as
 * extra_session and calls finish.
 */
package com.privodex.activities;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.google.android.gms.appindexing.AndroidAppUri;
import com.privodex.model.City;
import com.privodex.model.GTMTracking;
import com.privodex.model.Session;
import com.privodex.utils.AppPreferences;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import unnamed.AnalyticsTracker;
import unnamed.FabricLogger;
import unnamed.GtmEventTracker;

public class DeepLinkingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new Session is built on every create. Only the stored city and its country are copied
        // in here; every deep-link field is set later by handleDeepLink.
        session = new Session();
        City city = AppPreferences.getCity(this);
        if(city != null) {

            session.setSelectedCity(city);
            session.setSelectedCountry(AppPreferences.getCity(this).getCountry());
        }

        // getReferrer is overridden below to fall back to intent extras before API 22. A web
        // referrer stores its host for SEO tracking. An android-app referrer stores the host of
        // its embedded deep link only when the referring package is the quick search box, and the
        // crawler package stores nothing.
        Uri referrer = getReferrer();
        if(referrer != null) {
            // Any failure here, such as a referrer without a scheme or an android-app URI that
            // cannot be parsed, is only printed, so the launch still continues to routing.
            try {
                if(referrer.getScheme().equals("http") || referrer.getScheme().equals("https")) {
                    String host = referrer.getHost();
                    AppPreferences.setSeoTracking(this, host);
                } else if(referrer.getScheme().equals("android-app")) {
                    AndroidAppUri deepLink = AndroidAppUri.newAndroidAppUri(referrer);
                    String referrerPackageName = deepLink.getPackageName();
                    if("com.google.android.googlequicksearchbox".equals(referrerPackageName)) {
                        //Normal use case
                        Uri qrURI = deepLink.getDeepLinkUri();

                        String host = qrURI.getHost();
                        AppPreferences.setSeoTracking(this, host);
                    } else if("com.google.appcrawler".equals(referrerPackageName)) {
                        //Crawler: nothing to track
                    }
                }
            }catch (Exception err){
                err.printStackTrace();
            }
        }

        // The language is the device locale's ISO code, e.g. "es" for a Spanish locale, whatever
        // the app stored before.
        String appLang = getResources().getConfiguration().locale.getLanguage();
        Log.v("LANGUAGE", appLang);
        // Ask for a language unless the device uses Spanish or Portuguese or one was chosen before
        if (appLang.equalsIgnoreCase("es") || appLang.equalsIgnoreCase("pt") || AppPreferences.getLanguage(this) != null){
            // A device language of es or pt is saved as the app language even when another
            // language was stored earlier. resetSettings then runs before any routing starts.
            if (appLang.equalsIgnoreCase("es")) AppPreferences.setLanguage(this,"es");
            else if(appLang.equalsIgnoreCase("pt")) AppPreferences.setLanguage(this, "pt");
            ((PedidosYa)getApplication()).resetSettings();

            handleIntent(getIntent());
        } else {

            // handleIntent is not called on this path; routing waits until onLanguageChanged runs.
            showDialog(112);
        }

    }

    /**
     * Resumes the routing that onCreate deferred while the language dialog was shown. It reads
     * getIntent, so an intent stored by onNewIntent in the meantime is the one handled.
     */
    @Override
    public void onLanguageChanged() {
        handleIntent(getIntent());
    }

    /**
     * Chooses one of three launch kinds, in this order: a push with the appboy_push flag, a
     * transactional push with push_received, or a URI in the intent data. With none of them the
     * fallback screen opens. Both push flags default to false when their extras are absent.
     */
    private void handleIntent(Intent intent) {

        boolean push = intent.getBooleanExtra("appboy_push", false);
        boolean pushReceived = intent.getBooleanExtra("push_received", false);
        String userHash = intent.getStringExtra("user_hash");
        String orderHash = intent.getStringExtra("order_hash");
        String pushTipo = intent.getStringExtra("push_type");

        Uri data = intent.getData();

        // A missing appboy_push_data still reaches handleDeepLink, whose null check opens the
        // fallback screen.
        if(push) {
            String deepLinkData = intent.getStringExtra("appboy_push_data");
            if(deepLinkData != null) {

                Log.v("Appboy push", deepLinkData);
                // The raw payload is stored as the last tracked deep link and the launch source is
                // marked before its UTM values are read.
                AppPreferences.setLastDeeplinkTracked(this.getApplicationContext(), deepLinkData);
                AppPreferences.setAppOpenedByPush(this.getApplicationContext(), "Appboy");

                trackUtmParams(deepLinkData);
            }

            handleDeepLink(deepLinkData);
        } else if(pushReceived) {

            AppPreferences.setAppOpenedByPush(this.getApplicationContext(), "Transactional");
            // push_type picks the target. Review opens the review flow, and Confirmation or
            // Rejection opens the order list for a logged-in user. Any other value opens the
            // fallback screen. An empty stored user hash means no user is logged in.
            if(pushTipo.equals("Review")) {
                openOrderReview(pushReceived, userHash, orderHash, "push");
            } else if(pushTipo.equals("Confirmation") || pushTipo.equals("Rejection")) {
                if(!AppPreferences.getUserHash(this).equals("")) {

                    openUserOrders();
                } else {

                    openPedidosYa();
                }
            } else {

                openPedidosYa();
            }
        } else {

            //Links from e-mails are redirects that have to be resolved first
            if(data != null && data.toString().contains("links.mailer.example")) {

                // The task follows the redirect off the main thread and passes the final URL to
                // handleDeepLink. Unlike the direct-link branch below, nothing is tracked or
                // stored on this path.
                new RedirectResolverTask().execute(data.toString());
            } else if(data != null) {

                String deepLinkData = data.toString();
                // The attribution SDK is told about the opened URI before the link is stored, read
                // for UTM values and routed.
                Adjust.appWillOpenUrl(data);
                AppPreferences.setLastDeeplinkTracked(this.getApplicationContext(), deepLinkData);

                trackUtmParams(deepLinkData);
                handleDeepLink(deepLinkData);
            } else {

                openPedidosYa();
            }
        }

    }

    /**
     * Splits the link into path and query and reads the known query keys. It then tests the path's
     * last segment and other patterns in a fixed order. The first match fills the session's
     * deep-link fields, clearing the ones that do not apply, and opens one screen. Any exception,
     * such as a query key with no = and value, is logged with the path and falls back to
     * openPedidosYa.
     */
    public void handleDeepLink(String deepLinkData) {

        if(deepLinkData == null) {
            openPedidosYa();
            return;
        } else {

            String uri = deepLinkData;
            try {
                // The full link, query included, is kept for the app-opened events that the open
                // methods send.
                session.setDeepLinkCompleteURL(deepLinkData);

                String datosSplit[] = null;
                // The path is the text before the first ? and the query is the text between the
                // first and second ?. For a/b-menu?s=me&re=x, the path is a/b-menu and the query
                // is s=me&re=x.
                if(deepLinkData.contains("?")) {

                    datosSplit = deepLinkData.split("\\?");
                } else {

                    datosSplit = new String[]{deepLinkData};
                }
                uri = datosSplit[0];
                String query;
                if (datosSplit.length > 1)
                    query = datosSplit[1];
                else
                    query = "";
                // An empty query yields one empty pair, which matches no key below.
                datosSplit = query.split("&");

                // The query keys map to locals as follows: s fills source, co fills co and is also
                // stored on the session, re fills me, fi fills ca, ca fills chain and cu fills
                // landing. de=1 sets discount and s2=re sets the s2 flag. A repeated key keeps its
                // last value.
                boolean s2_where_re = false;
                int discount = 0;
                String landing = "";
                String chain = "";
                String ca = "";
                String cu = "";
                String co = "";
                String me = "";
                String source = "";
                for (int j = 0; j < datosSplit.length; j++) {

                    // Only the text between the first and second = is read as the value, so a=b=c
                    // gives b.
                    String[] splitter = datosSplit[j].split("=");

                    if (splitter[0].equals("s")) {
                        source = splitter[1];
                    }
                    //Country
                    if (splitter[0].equals("co")) {
                        co = splitter[1];
                        session.setDeepLinkCountry(co);
                    }

                    if (splitter[0].equals("re")) {
                        me = splitter[1];
                    }

                    if (splitter[0].equals("fi")) {
                        ca = splitter[1];
                    }
                    if (splitter[0].equals("ca")) {
                        chain = splitter[1];
                    }
                    if (splitter[0].equals("cu")) {
                        landing = splitter[1];
                    }
                    if (splitter[0].equals("de")) {
                        String value = splitter[1];
                        if (value.equals("1"))
                            discount = 1;
                    }
                    if (splitter[0].equals("s2")) {
                        String value = splitter[1];
                        if (value.equals("re"))
                            s2_where_re = true;
                    }


                }

                // The session gets the path without the query.
                session.setDeepLinkURL(uri);

                String[] datosUri = uri.split("/");

                // S1: category links ending in -delivery or a-domicilio
                if (datosUri != null && (datosUri[datosUri.length - 1].endsWith("-delivery") || datosUri[datosUri.length - 1].endsWith("a-domicilio"))) {
                    // For fast-food-delivery the category becomes "fast food". The other deep-link
                    // fields are cleared and HomeActivity opens through applyLoginResult.
                    String deeplink = datosUri[datosUri.length - 1].replace("-delivery", "").replace("a-domicilio", "").replace("-", " ");
                    session.setDeepLinkCategory(deeplink);
                    session.setDeepLinkRestaurant("");
                    session.setDeepLinkChain("");
                    session.setDeepLinkLanding("");
                    session.setDeepLinkDiscount(false);
                    session.setDeepLinkS2criteria(s2_where_re);
                    applyLoginResult();
                    // S2: restaurant menu links ending in -menu
                } else if (datosUri != null && datosUri[datosUri.length - 1].endsWith("-menu")) {
                    // The whole segment, -menu suffix included, is used as the restaurant name.
                    String username = datosUri[datosUri.length - 1];
                    session.setDeepLinkRestaurant(username);
                    session.setDeepLinkCategory("");
                    session.setDeepLinkChain("");
                    session.setDeepLinkLanding("");
                    session.setDeepLinkDiscount(false);
                    session.setDeepLinkS2criteria(s2_where_re);
                    openRestaurantMenu(username);
                } else if (datosUri != null && datosUri[datosUri.length - 1].endsWith("-landing")) {
                    String username = datosUri[datosUri.length - 1];
                    // The landing name is the text before the first -landing, so summer-landing
                    // gives summer.
                    String landingFormated = username.substring(0, username.indexOf("-landing"));
                    session.setDeepLinkLanding(landingFormated);
                    session.setDeepLinkCategory("");
                    session.setDeepLinkChain("");
                    session.setDeepLinkRestaurant("");
                    session.setDeepLinkDiscount(false);
                    session.setDeepLinkS2criteria(s2_where_re);
                    openCustomLanding();
                } else if (datosUri != null && datosUri[datosUri.length - 1].endsWith("-especial")) {
                    String username = datosUri[datosUri.length - 1];
                    // This works like the -landing case but with the -especial suffix; both open
                    // CustomLandingActivity.
                    String landingFormated = username.substring(0, username.indexOf("-especial"));
                    session.setDeepLinkLanding(landingFormated);
                    session.setDeepLinkCategory("");
                    session.setDeepLinkChain("");
                    session.setDeepLinkRestaurant("");
                    session.setDeepLinkDiscount(false);
                    session.setDeepLinkS2criteria(s2_where_re);
                    openCustomLanding();
                } else if (AppPreferences.getCountry(this) != null && uri.contains("myOrders") && !query.equals("") && !query.contains("ac=")) {
                    // Query holds u=<user hash>&o=<order>
                    String myOrder[] = query.split("&");
                    // This case needs a stored country and a non-empty query without ac=. The
                    // query is expected to hold u= first and o= second, so u=abc&o=123 gives user
                    // hash abc and order 123. A query with one pair throws and falls back through
                    // the catch.
                    String userHash = myOrder[0].replace("u=", "");
                    String orderNro = myOrder[1].replace("o=", "");
                    openOrderReview(true, userHash, orderNro, "email");
                } else if (uri.contains("resetPassword")) {

                    // The reset value is the text after the first = in the query, so h=xyz gives
                    // xyz.
                    openResetPassword(query.split("=")[1]);
                } else if (uri.contains("comidas")) {
                    // Any path containing comidas uses its last segment as the category, with
                    // dashes turned into spaces; comidas/sushi-bar gives "sushi bar".
                    String deeplink = datosUri[datosUri.length - 1].replace("-", " ");
                    session.setDeepLinkCategory(deeplink);
                    session.setDeepLinkRestaurant("");
                    session.setDeepLinkLanding("");
                    session.setDeepLinkChain("");
                    session.setDeepLinkDiscount(false);
                    session.setDeepLinkS2criteria(s2_where_re);
                    applyLoginResult();

                } else if(datosUri != null && datosUri.length > 1 && (datosUri[datosUri.length - 2].contains("cadenas") || datosUri[datosUri.length - 2].contains("redes"))) {
                    // Chain links
                    String username = datosUri[datosUri.length - 1];
                    // A chain link is one whose second-to-last segment contains cadenas or redes.
                    // The last segment is used as the chain name, and HomeActivity opens through
                    // startTracking.
                    session.setDeepLinkChain(username);
                    session.setDeepLinkRestaurant("");
                    session.setDeepLinkCategory("");
                    session.setDeepLinkLanding("");
                    session.setDeepLinkDiscount(false);
                    session.setDeepLinkS2criteria(s2_where_re);
                    startTracking();
                } else {
                    //S4: discount links
                    if (query.contains("discount=1")) {
                        // This case tests the raw query text for discount=1, unlike the de key
                        // parsed above.
                        session.setDeepLinkChain("");
                        session.setDeepLinkRestaurant("");
                        session.setDeepLinkCategory("");
                        session.setDeepLinkLanding("");
                        session.setDeepLinkDiscount(true);
                        session.setDeepLinkS2criteria(s2_where_re);
                        applyLoginResult();
                    } else if (AppPreferences.getCountry(this) != null && uri.contains("myStamps")) {
                        openStamps();
                    } else if (AppPreferences.getCountry(this) != null && source.equals("se")) {
                        openStamps();
                    } else if (AppPreferences.getCountry(this) != null && source.equals("cu")) {
                        // Promotions receive the co value, which is empty when the link had no co
                        // key.
                        openPromotions(co);
                    } else if (AppPreferences.getCountry(this) != null && source.equals("se")) {
                        openStamps();
                    } else if (source.equals("me") && !co.equals("") && !me.equals("")) {
                        session.setDeepLinkRestaurant(me);
                        session.setDeepLinkCategory("");
                        session.setDeepLinkChain("");
                        session.setDeepLinkLanding("");
                        session.setDeepLinkDiscount(false);
                        session.setDeepLinkS2criteria(s2_where_re);
                        openRestaurantMenu(me);
                    } else if (source.equals("re") && !ca.equals("")) {
                        String category = ca.replace("-", " ");
                        session.setDeepLinkCategory(category);
                        session.setDeepLinkRestaurant("");
                        session.setDeepLinkChain("");
                        session.setDeepLinkLanding("");
                        session.setDeepLinkDiscount(false);
                        session.setDeepLinkS2criteria(s2_where_re);
                        applyLoginResult();
                    } else if (source.equals("re") && !chain.equals("")) {
                        session.setDeepLinkChain(chain);
                        session.setDeepLinkRestaurant("");
                        session.setDeepLinkCategory("");
                        session.setDeepLinkLanding("");
                        session.setDeepLinkDiscount(false);
                        session.setDeepLinkS2criteria(s2_where_re);
                        startTracking();
                    } else if (source.equals("re") && !co.equals("") && !landing.equals("")) {
                        session.setDeepLinkLanding(landing);
                        session.setDeepLinkCategory("");
                        session.setDeepLinkChain("");
                        session.setDeepLinkRestaurant("");
                        session.setDeepLinkDiscount(false);
                        session.setDeepLinkS2criteria(s2_where_re);
                        openCustomLanding();
                    } else if (source.equals("re") && discount != 0) {
                        session.setDeepLinkChain("");
                        session.setDeepLinkRestaurant("");
                        session.setDeepLinkCategory("");
                        session.setDeepLinkLanding("");
                        session.setDeepLinkDiscount(true);
                        session.setDeepLinkS2criteria(s2_where_re);
                        applyLoginResult();
                    } else if( query.equals("ic=si")
                            || query.equals("ic=wh")) {

                        // With a query of exactly ic=si or ic=wh, the last path segment is taken
                        // as the restaurant name.
                        String restaurantName = datosUri[datosUri.length - 1];
                        session.setDeepLinkRestaurant(datosUri[datosUri.length - 1]);
                        session.setDeepLinkCategory("");
                        session.setDeepLinkChain("");
                        session.setDeepLinkLanding("");
                        session.setDeepLinkDiscount(false);
                        session.setDeepLinkS2criteria(s2_where_re);

                        openRestaurantMenu(restaurantName);
                    } else {

                        openPedidosYa();
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
                // The logged value is the path, or the full link if the split had not run yet,
                // along with the debug flag.
                FabricLogger.logDeepLinkException(uri, AppPreferences.isDebug(this.getApplicationContext()), getClass().getSimpleName().toString() + " (DeepLink Fail)", err);
                openPedidosYa();
            }

        }

    }

    /**
     * Reads utm_source, utm_campaign and utm_medium from the query into the stored GTM tracking
     * object, creating one if none is stored, and saves it back. Keys match by containment, so a
     * key such as x_utm_source also counts. Stored values for keys absent from this link are kept.
     * A link without ? saves nothing, and errors are logged without stopping routing.
     */
    private void trackUtmParams(String deepLinkData) {

        try{
            GTMTracking gtmTracking = AppPreferences.getGtmTrackingObject(this);
            if(gtmTracking == null)
                gtmTracking = new GTMTracking();

            String datosSplit[] = deepLinkData.split("\\?");
            if(datosSplit.length > 1) {
                String trackingInfo[] = datosSplit[1].split("&");
                for (int j = 0; j < trackingInfo.length; j++) {
                    String[] splitter = trackingInfo[j].split("=");

                    if (splitter[0].contains("utm_source")) {
                        gtmTracking.setUtm_source(splitter[1]);
                    } else if(splitter[0].contains("utm_campaign")) {
                        gtmTracking.setUtm_campaign(splitter[1]);
                    } else if(splitter[0].contains("utm_medium")) {
                        gtmTracking.setUtm_medium(splitter[1]);
                    }
                }

                AppPreferences.setGtmTrackingObject(this, gtmTracking);
            }
        }catch (Exception err) {
            err.printStackTrace();
            FabricLogger.logDeepLinkException(deepLinkData, AppPreferences.isDebug(this.getApplicationContext()), getClass().getSimpleName().toString() + " (DeepLink Fail)", err);
        }
    }

    /**
     * Nothing is routed here. The new intent is only seen by later getIntent calls, such as the
     * one in onLanguageChanged or the referrer fallback.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Keep the latest intent for getIntent()
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the review screen only when the logged-in user's hash equals the hash from the link or
     * push. With no logged-in user it opens login, passing pushed_review and the hashes; with a
     * different user it opens the fallback screen. The app-opened event is tracked first in all
     * three cases.
     */
    public void openOrderReview(boolean pushReceived, String userHash, String orderHash, String reviewReminderChannel) {

        GtmEventTracker.getInstance().trackAppOpened(this.getApplicationContext(), session.getDeepLinkCompleteURL());
        if(AppPreferences.getUserHash(getApplicationContext()).equals("")) {

            Intent intent = new Intent(this, UserLoginRegisterUserInterface.class);
            intent.putExtra("extra_session", session);
            intent.putExtra("pushed_review", true);
            intent.putExtra("user_hash", userHash);
            intent.putExtra("order_hash", orderHash);

            // NEW_TASK with CLEAR_TASK replaces the whole task stack with the started screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if(!AppPreferences.getUserHash(getApplicationContext()).equals(userHash)) {

            openPedidosYa();
        } else {

            Intent intent = new Intent(getApplicationContext(), OrderReviewActivity.class);
            intent.putExtra("extra_session", session);
            intent.putExtra("push_received", pushReceived);
            intent.putExtra("user_hash", userHash);
            intent.putExtra("order_hash", orderHash);
            intent.putExtra("review_reminder_channel", reviewReminderChannel);

            startActivity(intent);
            finish();
        }
    }

    public void openResetPassword(String user_hash) {

        GtmEventTracker.getInstance().trackAppOpened(this.getApplicationContext(), session.getDeepLinkCompleteURL());
        Intent intent = new Intent(this, UserResetPasswordActivity.class);
        intent.putExtra("extra_session", session);
        intent.putExtra("user_hash", user_hash);

        startActivity(intent);
        finish();

    }

    /**
     * Screen and app-opened events are tracked before RestaurantDetailActivity starts in a new,
     * cleared task with the name and a deep-link flag.
     */
    private void openRestaurantMenu(String restaurantName) {

        AnalyticsTracker.getInstance().trackScreen(getApplication(), this, session, "LandingMenu");

        GtmEventTracker.getInstance().trackAppOpened(this.getApplicationContext(), session.getDeepLinkCompleteURL());

        Intent intent = new Intent(this, RestaurantDetailActivity.class);
        intent.putExtra("extra_session", session);
        intent.putExtra("restaurant_menu_deeplinking", true);
        intent.putExtra("restaurant_name_deeplinking", restaurantName);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

    /**
     * Opens HomeActivity with the session after tracking a category landing screen. handleDeepLink
     * reaches it for category and discount links.
     */
    public void applyLoginResult() {

        AnalyticsTracker.getInstance().trackScreen(getApplication(), this, session, "LandingCategory");

        GtmEventTracker.getInstance().trackAppOpened(this.getApplicationContext(), session.getDeepLinkCompleteURL());

        final Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("extra_session", session);

        startActivity(intent);
        finish();
    }

    /**
     * This does the same as applyLoginResult but tracks a chain landing screen; handleDeepLink
     * uses it for chain links.
     */
    public void startTracking() {

        AnalyticsTracker.getInstance().trackScreen(getApplication(), this, session, "LandingChain");

        GtmEventTracker.getInstance().trackAppOpened(this.getApplicationContext(), session.getDeepLinkCompleteURL());

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("extra_session", session);

        startActivity(intent);
        finish();
    }


    public void openCustomLanding() {

        GtmEventTracker.getInstance().trackAppOpened(this.getApplicationContext(), session.getDeepLinkCompleteURL());

        Intent intent = new Intent(this, CustomLandingActivity.class);
        intent.putExtra("extra_session", session);

        startActivity(intent);
        finish();
    }

    /**
     * This is the target for every unmatched or failed case. It is the only open method here that
     * sends no app-opened event, and it adds is_deeplinking.
     */
    private void openPedidosYa() {

        Intent intent = new Intent(this, PedidosYaActivity.class);
        intent.putExtra("extra_session", session);
        intent.putExtra("is_deeplinking", true);
        startActivity(intent);
        finish();
    }

    /**
     * co is the country taken from the link's query and is passed as extra_country.
     */
    public void openPromotions(String co) {

        GtmEventTracker.getInstance().trackAppOpened(this.getApplicationContext(), session.getDeepLinkCompleteURL());

        Intent intent = new Intent(this, PromotionsActivity.class);
        intent.putExtra("extra_session", session);
        intent.putExtra("push_received", true);
        intent.putExtra("extra_country", co);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

    public void openUserOrders() {

        GtmEventTracker.getInstance().trackAppOpened(this.getApplicationContext(), session.getDeepLinkCompleteURL());

        Intent intent = new Intent(this, UserOrdersActivity.class);
        intent.putExtra("extra_session", session);
        intent.putExtra("push_order_deeplinking", true);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

    /**
     * A logged-in user is needed. An empty stored hash sends the user to login with pushed_stamp;
     * otherwise UserStampsActivity opens.
     */
    public void openStamps() {

        GtmEventTracker.getInstance().trackAppOpened(this.getApplicationContext(), session.getDeepLinkCompleteURL());
        if(AppPreferences.getUserHash(getApplicationContext()).equals("")) {

            Intent intent = new Intent(this, UserLoginRegisterUserInterface.class);
            intent.putExtra("extra_session", session);
            intent.putExtra("pushed_stamp", true);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {

            Intent intent = new Intent(this, UserStampsActivity.class);
            intent.putExtra("extra_session", session);
            intent.putExtra("pushed_stamp", true);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

    }

    /**
     * From API 22 the platform referrer is used; older versions read the same extras by hand in
     * getReferrerFallback.
     */
    @Override
    public Uri getReferrer() {
        return Build.VERSION.SDK_INT >= 22 ? super.getReferrer() : getReferrerFallback();
    }

    /**
     * Tries the REFERRER Uri extra first, then parses the REFERRER_NAME string. It returns null
     * when neither is present.
     */
    private Uri getReferrerFallback() {
        Intent intent = this.getIntent();
        Uri referrer = intent.getParcelableExtra("android.intent.extra.REFERRER");
        if(referrer == null) {
            String referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
            if(referrerName != null) {
                try {
                    referrer = Uri.parse(referrerName);
                } catch (ParseException e) {
                    // Unparsable referrer name: no referrer
                }
            }
        }

        return referrer;
    }

    /**
     * Resolves a redirecting link by opening a connection and reading where it ended up.
     * doInBackground runs off the main thread, and onPostExecute hands the result to
     * handleDeepLink back on it.
     */
    class RedirectResolverTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... aurl) {
            String destUrl = null;
            try {
                URL oldUrl = new URL(aurl[0]);
                URLConnection urlConnection = oldUrl.openConnection();
                urlConnection.connect();
                Log.i(logTag, "Connected URL: " + urlConnection.getURL());
                // The URL is read again after getInputStream, because the connection reports the
                // redirect target once the response has been fetched. The body is closed unread.
                InputStream in = urlConnection.getInputStream();
                Log.i(logTag, "Redirected URL: " + urlConnection.getURL());
                in.close();
                destUrl = urlConnection.getURL().toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null result after any failure makes handleDeepLink open the fallback screen.
            return destUrl;

        }

        @Override
        protected void onPostExecute(String resultUrl) {
            handleResolvedUrl(resultUrl);
        }

        protected void handleResolvedUrl(String resultUrl) {
            handleDeepLink(resultUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

/*
 * Sends Google Analytics screen views and events through one Tracker and one campaign string held
 * in static fields, so every instance shares them. Either init or the first trackScreen call fills
 * the tracker from the application object, and until then each event method drops its hit. The
 * campaign string comes from the SEO tracking preference when that is non-empty, otherwise from
 * the referrer, and is attached to every hit. Event methods return early in debug mode and differ
 * only in the category, action and label they send.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.privodex.activities.PedidosYa;
import com.privodex.model.Session;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.Pair;

public class AnalyticsTracker {

    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static AnalyticsTracker instance = null;

    /**
     * Shared by all instances; null until init or trackScreen assigns it, and every event method
     * checks it before sending.
     */
    private static Tracker t = null;

    /**
     * Passed to setCampaignParamsFromUrl on each hit; refreshed by init and again on every
     * trackScreen call.
     */
    private static String clientId;

    /**
     * Provides instance of class using the singleton pattern.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Initializes the tracker and the client id.
     */
    public void init(Application application, Session session) {
        // The cast requires the Application to be the app's own subclass that exposes getTracker;
        // any other type throws ClassCastException here, which init does not catch.
        t = ((PedidosYa)application).getTracker();
        // A non-empty SEO tracking value takes precedence; only when it equals the empty string is
        // the referrer used instead.
        if (!AppPreferences.getSeoTracking(application.getApplicationContext()).equals("")) {
            clientId = AppPreferences.getSeoTracking(application.getApplicationContext());
        }
        else {
            clientId = AppPreferences.getReferrer(application.getApplicationContext());
        }
    }

    /**
     * Sets the screen name mapped from the given activity and sends a screen view.
     *
     * @param activity The activity name
     */
    public void trackScreen(Application application, Context context, Session session, String activity) {

        // Every step, including the tracker lookup, runs inside the try, so a failure at any point
        // skips the rest and never reaches the caller; unlike the event methods, there is no
        // debug-mode check here.
        try {
            // The lazy lookup lets screen tracking work even if init was never called, and it also
            // lets the event methods send from then on.
            if (t == null)
                t = ((PedidosYa)application).getTracker();
            // Set the screen name
            Pair<String, String> analyticsMapping = ActivityScreenMapper.getScreenForActivity(activity);
            // The mapping's first value names the screen for both the tracker and the GTM call,
            // and the second goes only to GtmEventTracker. The name set here stays on the tracker
            // for later hits.
            t.setScreenName(analyticsMapping.getFirst());

            // Re-reading preferences from the given context means that a referrer or SEO value
            // stored after init is used from this screen on.
            if (!AppPreferences.getSeoTracking(context).equals("")) {
                clientId = AppPreferences.getSeoTracking(context);
            }
            else {
                clientId = AppPreferences.getReferrer(context);
            }

            // Runs before the screen view is built, so an exception here also prevents the screen
            // view from being sent.
            GtmEventTracker.getInstance().trackScreenOpened(context, session, analyticsMapping.getFirst(), analyticsMapping.getSecond());

            // Send a screen view
            t.send(new HitBuilders.ScreenViewBuilder()
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        } catch (Exception e) {
            // Failures are only printed; callers get no signal that the screen view was lost.
            e.printStackTrace();
        }
    }

    /**
     * The event methods below share one shape: a debug check, a null-tracker check, then a single
     * event hit that carries clientId as campaign parameters.
     */
    public void trackEndOrder(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        // A null tracker means neither init nor trackScreen has run yet; the hit is dropped, not
        // queued.
        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Cart")
                    .setAction("ButtonPressed")
                    .setLabel("EndOrder")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * Shares its category and action with trackRegistrationFromCart; only the label separates the
     * two in reports.
     */
    public void trackLoginFromCart(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Cart")
                    .setAction("actionSheet")
                    .setLabel("LoginFromCart")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * Counterpart of trackLoginFromCart, told apart by its label alone.
     */
    public void trackRegistrationFromCart(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Cart")
                    .setAction("actionSheet")
                    .setLabel("RegistrationFromCart")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * The label is built from both arguments: restaurantId "42" and userStatus "new" give
     * "Restaurant 42 UserStatus: new". Null arguments appear as the text null through string
     * concatenation.
     */
    public void trackServerCallback(Context context, String restaurantId, String userStatus) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Purchase")
                    .setAction("ServerCallback")
                    .setLabel("Restaurant " + restaurantId + " " + "UserStatus: " + userStatus)
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * Same category and label as trackViewMenuSegment; the ViewDidLoad action is what tells them
     * apart.
     */
    public void trackViewMenu(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("RestaurantProfile")
                    .setAction("ViewDidLoad")
                    .setLabel("ViewMenu")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * Paired with trackShowSearchBar; the two differ only in label.
     */
    public void trackHideSearchBar(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("RestaurantResults")
                    .setAction("ButtonPressed")
                    .setLabel("HideSearchBar")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * Counterpart of trackHideSearchBar, using the ShowSearchBar label.
     */
    public void trackShowSearchBar(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("RestaurantResults")
                    .setAction("ButtonPressed")
                    .setLabel("ShowSearchBar")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * Paired with trackManualLocation under the same category and action; only the label differs.
     */
    public void trackGpsLocation(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("GetLocation")
                    .setAction("ButtonPressed")
                    .setLabel("GPSLocation")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    public void trackManualLocation(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("GetLocation")
                    .setAction("ButtonPressed")
                    .setLabel("ManualLocation")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * The banner string becomes the label unchanged, so each distinct banner value forms its own
     * label in reports.
     */
    public void trackBannerResults(Context context, String banner) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Banners")
                    .setAction("Results")
                    .setLabel(banner)
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * Paired with trackAddComments; both use the AddItemsToCart category and differ only in label.
     */
    public void trackCancelComments(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("AddItemsToCart")
                    .setAction("ButtonPressed")
                    .setLabel("CancelComments")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    public void trackAddComments(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("AddItemsToCart")
                    .setAction("ButtonPressed")
                    .setLabel("AddComments")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * Sent under the Registration category, kept apart from the LoginregisterUserInterface option
     * events below.
     */
    public void trackEmailRegistration(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Registration")
                    .setAction("ButtonPressed")
                    .setLabel("EmailRegistration")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * The registration and login option events share a category and action; the label selects
     * which one it is.
     */
    public void trackRegistrationOption(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("LoginregisterUserInterface")
                    .setAction("actionSheet")
                    .setLabel("Registration")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    public void trackLoginOption(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("LoginregisterUserInterface")
                    .setAction("actionSheet")
                    .setLabel("Login")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * Login counterpart of trackEmailRegistration, under its own Login category.
     */
    public void trackEmailLogin(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Login")
                    .setAction("ButtonPressed")
                    .setLabel("EmailLogin")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * The label is fixed, so the hit does not record which order was pressed.
     */
    public void trackReorderPressed(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Reorder")
                    .setAction("OrderPressed")
                    .setLabel("OneOfMyOrdersPressed")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * The country name is appended after a fixed prefix, for example "CountryName Chile"; a null
     * name yields "CountryName null".
     */
    public void trackAddressPressed(Context context, String countryName) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("SearchByMyAddresses")
                    .setAction("AddressPressed")
                    .setLabel("CountryName " + countryName)
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * Shares the Cart category and ButtonPressed action with trackEndOrder; the label tells them
     * apart.
     */
    public void trackCancelOrderCart(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Cart")
                    .setAction("ButtonPressed")
                    .setLabel("CancelOrderCart")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    /**
     * The three segment events share a category and action; the label names the selected segment:
     * ViewMenu, ViewInfo or ViewComments.
     */
    public void trackViewMenuSegment(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("RestaurantProfile")
                    .setAction("SegmentValueChanged")
                    .setLabel("ViewMenu")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    public void trackViewInfoSegment(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("RestaurantProfile")
                    .setAction("SegmentValueChanged")
                    .setLabel("ViewInfo")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

    public void trackViewCommentsSegment(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        // Last of the three segment events; like the others, it sends nothing before a tracker
        // exists.
        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("RestaurantProfile")
                    .setAction("SegmentValueChanged")
                    .setLabel("ViewComments")
                    .setCampaignParamsFromUrl(clientId)
                    .build());
        }
    }

}

package unnamed;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.privodex.activities.PedidosYa;
import com.privodex.model.Session;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.Pair;

/**
 * Holds the analytics tracker and client id. Both are static, so every instance shares them.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance = null;

    private static Tracker t = null;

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
        // The application must be the app's own Application subclass, or this cast throws
        // ClassCastException.
        t = ((PedidosYa)application).getTracker();
        // The SEO tracking value wins. The referrer is used only when the SEO value is empty.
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

        // Any exception, such as one from the cast or the screen lookup, is printed and dropped,
        // so screen tracking never fails the caller. Unlike the event methods below, this method
        // also runs in debug mode.
        try {
            // Gets the tracker from the application when init has not set it yet.
            if (t == null)
                t = ((PedidosYa)application).getTracker();
            // Set the screen name
            Pair<String, String> analyticsMapping = ActivityScreenMapper.getScreenForActivity(activity);
            // The first value of the mapping is the screen name, and it is also sent to GTM below.
            t.setScreenName(analyticsMapping.getFirst());

            // The client id is read again on every screen, so a SEO value stored after init is
            // picked up.
            if (!AppPreferences.getSeoTracking(context).equals("")) {
                clientId = AppPreferences.getSeoTracking(context);
            }
            else {
                clientId = AppPreferences.getReferrer(context);
            }

            // The second mapping value is passed only to GTM.
            GtmEventTracker.getInstance().trackScreenOpened(context, session, analyticsMapping.getFirst(), analyticsMapping.getSecond());

            // Send a screen view
            t.send(new com.google.android.gms.analytics.d.a()
                    .d(clientId)
                    .a());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every event method has the same shape. It returns early in debug mode, then sends three
     * fixed strings plus the client id.
     */
    public void trackEndOrder(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        // Sent only once a tracker exists. Events before init or the first trackScreen are
        // dropped, not queued.
        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("Cart")
                    .b("ButtonPressed")
                    .c("EndOrder")
                    .d(clientId)
                    .a());
        }
    }

    public void trackLoginFromCart(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("Cart")
                    .b("actionSheet")
                    .c("LoginFromCart")
                    .d(clientId)
                    .a());
        }
    }

    public void trackRegistrationFromCart(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("Cart")
                    .b("actionSheet")
                    .c("RegistrationFromCart")
                    .d(clientId)
                    .a());
        }
    }

    /**
     * The third string carries both inputs, e.g. "Restaurant 42 UserStatus: new".
     */
    public void trackServerCallback(Context context, String restaurantId, String userStatus) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("Purchase")
                    .b("ServerCallback")
                    .c("Restaurant " + restaurantId + " " + "UserStatus: " + userStatus)
                    .d(clientId)
                    .a());
        }
    }

    /**
     * Shares "ViewMenu" with trackViewMenuSegment but differs in the second string, so the two
     * stay distinct.
     */
    public void trackViewMenu(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("RestaurantProfile")
                    .b("ViewDidLoad")
                    .c("ViewMenu")
                    .d(clientId)
                    .a());
        }
    }

    public void trackHideSearchBar(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("RestaurantResults")
                    .b("ButtonPressed")
                    .c("HideSearchBar")
                    .d(clientId)
                    .a());
        }
    }

    public void trackShowSearchBar(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("RestaurantResults")
                    .b("ButtonPressed")
                    .c("ShowSearchBar")
                    .d(clientId)
                    .a());
        }
    }

    public void trackGpsLocation(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("GetLocation")
                    .b("ButtonPressed")
                    .c("GPSLocation")
                    .d(clientId)
                    .a());
        }
    }

    public void trackManualLocation(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("GetLocation")
                    .b("ButtonPressed")
                    .c("ManualLocation")
                    .d(clientId)
                    .a());
        }
    }

    /**
     * The banner text is the only varying part of this event.
     */
    public void trackBannerResults(Context context, String banner) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("Banners")
                    .b("Results")
                    .c(banner)
                    .d(clientId)
                    .a());
        }
    }

    public void trackCancelComments(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("AddItemsToCart")
                    .b("ButtonPressed")
                    .c("CancelComments")
                    .d(clientId)
                    .a());
        }
    }

    public void trackAddComments(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("AddItemsToCart")
                    .b("ButtonPressed")
                    .c("AddComments")
                    .d(clientId)
                    .a());
        }
    }

    public void trackEmailRegistration(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("Registration")
                    .b("ButtonPressed")
                    .c("EmailRegistration")
                    .d(clientId)
                    .a());
        }
    }

    /**
     * Differs from trackLoginOption only in the third string.
     */
    public void trackRegistrationOption(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("LoginregisterUserInterface")
                    .b("actionSheet")
                    .c("Registration")
                    .d(clientId)
                    .a());
        }
    }

    public void trackLoginOption(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("LoginregisterUserInterface")
                    .b("actionSheet")
                    .c("Login")
                    .d(clientId)
                    .a());
        }
    }

    public void trackEmailLogin(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("Login")
                    .b("ButtonPressed")
                    .c("EmailLogin")
                    .d(clientId)
                    .a());
        }
    }

    public void trackReorderPressed(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("Reorder")
                    .b("OrderPressed")
                    .c("OneOfMyOrdersPressed")
                    .d(clientId)
                    .a());
        }
    }

    /**
     * The country goes into the third string, e.g. "CountryName Uruguay".
     */
    public void trackAddressPressed(Context context, String countryName) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("SearchByMyAddresses")
                    .b("AddressPressed")
                    .c("CountryName " + countryName)
                    .d(clientId)
                    .a());
        }
    }

    public void trackCancelOrderCart(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("Cart")
                    .b("ButtonPressed")
                    .c("CancelOrderCart")
                    .d(clientId)
                    .a());
        }
    }

    /**
     * The three segment methods differ only in their third string.
     */
    public void trackViewMenuSegment(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("RestaurantProfile")
                    .b("SegmentValueChanged")
                    .c("ViewMenu")
                    .d(clientId)
                    .a());
        }
    }

    public void trackViewInfoSegment(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("RestaurantProfile")
                    .b("SegmentValueChanged")
                    .c("ViewInfo")
                    .d(clientId)
                    .a());
        }
    }

    public void trackViewCommentsSegment(Context context) {
        // Skip tracking in debug mode
        if (AppPreferences.isDebug(context))
            return;

        if (t != null) {
            t.send(new com.google.android.gms.analytics.d.b()
                    .a("RestaurantProfile")
                    .b("SegmentValueChanged")
                    .c("ViewComments")
                    .d(clientId)
                    .a());
        }
    }

}

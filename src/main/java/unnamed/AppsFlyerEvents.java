/*
 * Reports cart and purchase events to AppsFlyer, built from the session's cart: a bracketed item
 * list, the summed item count and the cart total, with the currency code set to ARS before each
 * send. Registration is reported with no event values.
 */
package unnamed;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerEvents {

    public static void trackCartStarted(Context context, Session session) {

        Map<String, Object> eventValue = new HashMap<String, Object>();

        String description = "";

        // Brackets each product as count and name, with a comma between entries but none after the
        // last; for 2 Pizza then 1 Soda the result is "[2 Pizza],[1 Soda]". An empty cart leaves
        // the description empty.
        for (int i = 0; i < session.getCart().getProducts().size(); i++) {
            description =
                    i == session.getCart().getProducts().size() - 1 ?
                            description + "[" + session.getCart().getProducts().get(i)
                                    .getCount() + " " + session.getCart().getProducts().get(i)
                                    .getName() + "]" :
                            description + "[" + session.getCart().getProducts().get(i)
                                    .getCount() + " " + session.getCart().getProducts().get(i)
                                    .getName() + "],";
        }

        int quantity = 0;

        // Quantity sums counts, not entries: the cart above yields 3, and an empty cart yields 0.
        for (int i = 0; i < session.getCart().getProducts().size(); i++) {
            quantity += session.getCart().getProducts().get(i).getCount();
        }

        // The currency is set on the shared library instance rather than in the event map.
        AppsFlyerLib.getInstance().setCurrencyCode("ARS");

        eventValue.put("af_quantity", quantity);
        eventValue.put("af_description", description);
        eventValue.put("af_revenue", session.getCart().getAmountTotal());

        AppsFlyerLib.getInstance().trackEvent(context, "cart started", eventValue);

    }

    /**
     * Builds the description and quantity the same way as trackCartStarted, then adds the
     * restaurant name under sucursal.
     */
    public static void trackPurchase(Context context, Session session, Restaurant restaurant, boolean isFirstPurchase) {

        Map<String, Object> eventValue = new HashMap<String, Object>();

        String description = "";

        for (int i = 0; i < session.getCart().getProducts().size(); i++) {
            description =
                    i == session.getCart().getProducts().size() - 1 ?
                            description + "[" + session.getCart().getProducts().get(i)
                                    .getCount() + " " + session.getCart().getProducts().get(i)
                                    .getName() + "]" :
                            description + "[" + session.getCart().getProducts().get(i)
                                    .getCount() + " " + session.getCart().getProducts().get(i)
                                    .getName() + "],";
        }

        int quantity = 0;

        for (int i = 0; i < session.getCart().getProducts().size(); i++) {
            quantity += session.getCart().getProducts().get(i).getCount();
        }

        AppsFlyerLib.getInstance().setCurrencyCode("ARS");

        eventValue.put("af_quantity", quantity);
        eventValue.put("af_description", description);
        eventValue.put("af_revenue", session.getCart().getAmountTotal());
        eventValue.put("sucursal", restaurant.getName());

        AppsFlyerLib.getInstance().trackEvent(context, "purchase", eventValue);

        // A first purchase sends the same map twice, once as purchase and again as firstOrder.
        if (isFirstPurchase) {
            AppsFlyerLib.getInstance().trackEvent(context, "firstOrder", eventValue);
        }
    }

    public static void trackRegistration(Context context) {

        // Registration carries no event values, passed as null.
        AppsFlyerLib.getInstance().trackEvent(context, "registration", null);
    }
}

/*
 * Reports diagnostic context to Crashlytics and mirrors each message to Logcat under the tag
 * "Fabric". logSessionState and logDeepLinkException report only when told the session is invalid,
 * while logWsException always reports. Each method catches any exception thrown while building or
 * sending its report and prints the stack trace, so logging never passes a failure back to the
 * caller.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.privodex.model.Cart;
import com.privodex.model.MenuProduct;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.services.core.WSResult;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.Pair;

import java.util.Iterator;

public class FabricLogger {

    /**
     * Builds one line covering city, restaurant, cart, search mode, home address, coordinates and
     * the last tracked deep link. Placeholders such as "noCity" or "noCart" stand in for missing
     * parts, and the line is logged at priority 1 under sourceTag.
     */
    public static void logSessionState(boolean sessionIsValid, String sourceTag, Session session, Restaurant r, Pair<String, String> coordinates, Context context) {

        try {

            if (sessionIsValid) {
                return;
            }

            // With no session, only an empty message is logged under sourceTag, so the tag alone
            // marks where the invalid session was found.
            if (session == null) {
                Crashlytics.log(1, sourceTag, "");
                return;
            }

            String cityString = "noCity";

            if (session.getSelectedCity() != null) {
                if (session.getSelectedCity().getName() != null) {
                    cityString = session.getSelectedCity().getName();
                }
            }

            // The email is checked for presence, but the identifier that gets attached is the user
            // hash; both go onto the Crashlytics user context.
            if(session.getUserEmail() != null) {
                Crashlytics.setUserIdentifier(session.getUserHash());
                Crashlytics.setUserEmail(session.getUserEmail());
            }

            String cartString = "noCart";
            if (session.getCart() != null) {
                Cart cart = session.getCart();
                cartString = "";
                // Each product name is prefixed with a space, so products Pizza and Soda give "
                // Pizza Soda". A cart with no products gives an empty string rather than "noCart".
                Iterator iterator = cart.getProducts().iterator();
                while (iterator.hasNext()) {
                    cartString += " " + ((MenuProduct) iterator.next()).getName();
                }
            }

            String restaurantString = "noRestaurant";
            if (r != null) {
                restaurantString = r.getName();
            }

            String homeAddressString = "homeAddressNotSet";
            if (session.getHomeAddress() != null) {
                homeAddressString = session.getHomeAddress().toString();
            }

            String coordinatesString = "noCoordinates";
            if (coordinates != null) {
                // Both parts must be non-null, otherwise "noCoordinates" stays. For example, 10.5
                // and -66.9 give "Lat: 10.5 , Lon: -66.9".
                if (coordinates.getFirst() != null && coordinates.getSecond() != null) {

                    String lat = "Lat: " + coordinates.getFirst();
                    String lon = "Lon: " + coordinates.getSecond();

                    coordinatesString = lat + " , " + lon;
                }
            }

            String streetString = "";
            // The entered street is read only when the global search-mode label is exactly "Search
            // By Street". An empty result selects the message variant that has no street part.
            if(AppPreferences.searchModeLabel.equals("Search By Street")){
                streetString = session.getEnteredStreet().toString();
            }

            if(streetString.equals("")){
                String lastDeeplink = AppPreferences.getLastDeeplinkTracked(context);
                Crashlytics.log(1, sourceTag, ", Ciudad: (" + cityString + ") , " + " Restaurant: (" + restaurantString + ") , " + "Cart: (" + cartString + ")" + ", SearchMode (" + AppPreferences.searchModeLabel + ")" + ", Home Address: (" + homeAddressString + ")" + ", Coordinates: (" + coordinatesString + ") " + ", Last Deeplink Used: (" + lastDeeplink + ")");
                Log.v("Fabric", ", Ciudad: (" + cityString + ") , " + " Restaurant: (" + restaurantString + ") , " + "Cart: (" + cartString + ")" + ", SearchMode (" + AppPreferences.searchModeLabel + ")" + ", Home Address: (" + homeAddressString + ")" + ", Coordinates: (" + coordinatesString + ") " + ", Last Deeplink Used: (" + lastDeeplink + ")");
            }else{
                String lastDeeplink = AppPreferences.getLastDeeplinkTracked(context);
                Crashlytics.log(1, sourceTag, ", Ciudad: (" + cityString + ") , " + "Restaurant: (" + restaurantString + ") , " + "Cart: (" + cartString + ")" + ", SearchMode (" + AppPreferences.searchModeLabel + " ->Street: " +  streetString+ ")" + ", Home Address: (" + homeAddressString + ")" + ", Coordinates: (" + coordinatesString + ") " + ", Last Deeplink Used: (" + lastDeeplink + ")");
                Log.v("Fabric", ", Ciudad: (" + cityString + ") , " + "Restaurant: (" + restaurantString + ") , " + "Cart: (" + cartString + ")" + ", SearchMode (" + AppPreferences.searchModeLabel + " ->Street: " +  streetString+ ")" + ", Home Address: (" + homeAddressString + ")" + ", Coordinates: (" + coordinatesString + ") " + ", Last Deeplink Used: (" + lastDeeplink + ")");
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void logDeepLinkException(String deeplinkURL, boolean sessionIsValid, String sourceTag, Exception ex) {
        if (sessionIsValid) {
            return;
        }

        try {
            // The original exception becomes the cause of a new one whose message holds sourceTag
            // and the URL, so Crashlytics records a non-fatal carrying both.
            String exception = sourceTag + " DeepLink: (" + deeplinkURL + ") ";
            Crashlytics.logException(new Exception (exception, ex));
            Log.v("Fabric", exception );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logWsException(WSResult result, Exception ex, String url, String data) {
        try {
            // For data "login", url "/u" and a result with code 500 and no msg, this yields "login
            // URL: [/u]  CODE: [500] ERROR: [not set]". A null result leaves only the data and URL
            // part.
            String error = data + " URL: [" + url + "] ";
            if (result != null) {
                error += " CODE: [" + result.responseCode + "] " + "ERROR: [" + (result.msg != null ? result.msg : "not set") + "]";
            }

            Crashlytics.logException(new Exception (error, ex));
            Log.v("Fabric", error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

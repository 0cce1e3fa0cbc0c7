/*
 * Builds analytics events for app screens and user actions and sends them through the Amplitude
 * SDK. Each public track method returns at once when the trackingEnabled boolean resource is
 * false. Otherwise it fills a fresh JSONObject, first through addCommonProperties, which also
 * pushes the same city, country and login values as Amplitude user properties. It then adds
 * event-specific values read from the Session, the Restaurant and AppPreferences, and calls
 * logEvent last. The one shared instance from getInstance holds lastSharedRestaurant, which
 * trackShareWhatsapp sets and trackOrderPlaced reads, so the share must be tracked before the
 * order for the order to carry the share flag. Any exception while building an event is printed
 * and that event is not sent.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amplitude.api.Amplitude;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.services.tracking.TrackingResult;
import com.privodex.utils.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

	/**
	 * Created lazily on the first getInstance call and reused afterwards, so lastSharedRestaurant
	 * survives between calls made from different screens.
	 */
	private static EventTracker instance = null;
	String lastSharedRestaurant = ""; //> set in trackShareWhatsapp; if it's the same as the restaurant of a placed order we track it

	public static EventTracker getInstance() {
		if(instance == null) {
			instance = new EventTracker();
		}
		return instance;
	}

	/**
	 * Writes the same keys into a new user-properties object and into the caller's event object,
	 * then sends the former with setUserProperties, so the user profile and every event agree on
	 * city, country, login state and platform. The caller's object is changed in place. A
	 * JSONException is printed and swallowed, leaving propertiesForTracking with only the keys
	 * added before it.
	 */
	public void addCommonProperties(Session session, JSONObject propertiesForTracking, Context context) {
		try {
			JSONObject userData = new JSONObject();
			// A missing city or country is recorded with a placeholder string rather than omitted,
			// so these keys are present on every event that gets past this method without an
			// exception.
			if (session.getSelectedCity() != null) {
				userData.put("City Name", session.getSelectedCity().getName());
				propertiesForTracking.put("City Name", session.getSelectedCity().getName());
			} else {
				userData.put("City Name", "No city");
				propertiesForTracking.put("City Name", "No city");
			}

			if (session.getSelectedCountry() != null) {
				userData.put("Country Name", session.getSelectedCountry().getName());
				propertiesForTracking.put("Country Name", session.getSelectedCountry().getName());
			} else {
				userData.put("Country Name", "No country");
				propertiesForTracking.put("Country Name", "No country");
			}

			// Here a non-null hash alone counts as logged in, even an empty one; the stamp blocks
			// in the track methods also require it to be non-empty. User Id is added only in this
			// branch, so logged-out events lack that key.
			if (session.getUserHash() != null) {
				userData.put("Logged In", true);
				propertiesForTracking.put("Logged In", true);
				userData.put("User Id", session.getUserId());
				propertiesForTracking.put("User Id", session.getUserId());
			} else {
				userData.put("Logged In", false);
				propertiesForTracking.put("Logged In", false);
			}

			userData.put("Platform", "Android");
			propertiesForTracking.put("Platform", "Android");

			userData.put("White Label", "SampleEats");
			propertiesForTracking.put("White Label", "SampleEats");

			userData.put("Is Widget", false);
			propertiesForTracking.put("Is Widget", false);

			// Sent only after both objects are complete; if any put above throws, the user
			// properties are not updated for this call.
			Amplitude.getInstance().setUserProperties(userData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * IT IS TRACKED EVEN IF THE USER IS NOT LOGGED IN
	 *
	 * @param session
	 * @param selectedPageToken Page Token
	 * @param selectedPageValue Page Value
	 * @param appContext		Context
	 */
	public void trackInitialPage(Session session, String selectedPageToken, String selectedPageValue, Context appContext) {
		// The trackingEnabled resource is read on every call; when it is false the method returns
		// before touching Amplitude or AppPreferences.
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();

		try {
			addCommonProperties(session, propertiesForTracking, appContext);
			// If reading this result or any of its getters throws, the catch below drops the whole
			// event, because logEvent is the last statement in the try block.
			TrackingResult trackingResult = AppPreferences.getTrackingResult(appContext);
			propertiesForTracking.put("Page Value", selectedPageValue);

			propertiesForTracking.put("Mkt Tracking data", AppPreferences.getTrackingData(appContext));
			propertiesForTracking.put("Mkt Camp Category", trackingResult.getCampaignCategory());
			propertiesForTracking.put("Mkt Camp Source", trackingResult.getCampaignSource());
			propertiesForTracking.put("Mkt Camp Name", trackingResult.getCampaignName());
			propertiesForTracking.put("Mkt Camp Medium", trackingResult.getCampaignMedium());
			propertiesForTracking.put("Mkt Adgroup", trackingResult.getAdGroup());
			propertiesForTracking.put("Mkt Keyword", trackingResult.getKeyword());
			propertiesForTracking.put("Mkt Placement", trackingResult.getPlacement());
			propertiesForTracking.put("Mkt Matchtype", trackingResult.getMatchType());
			propertiesForTracking.put("Mkt Network", trackingResult.getNetwork());
			propertiesForTracking.put("Mkt Device", trackingResult.getDevice());
			propertiesForTracking.put("Mkt Branded", trackingResult.getBranded());
			propertiesForTracking.put("Mkt gclid", trackingResult.getGclid());
			propertiesForTracking.put("Mkt Search term", trackingResult.getSearchTerm());
			propertiesForTracking.put("Mkt App", trackingResult.getApp());
			propertiesForTracking.put("Mkt Sub Publisher", trackingResult.getSubPublisher());
			propertiesForTracking.put("Mkt Click", trackingResult.getClick());
			// The stored install date has the shape yyyy-MM-ddTHH:mm:ssZ; replacing T with a space
			// and dropping Z gives yyyy-MM-dd HH:mm:ss. An empty stored date stays empty.
			propertiesForTracking.put("Mkt Install", AppPreferences.getInstallDate(appContext).replace("T", " ").replace("Z", ""));

			propertiesForTracking.put("Page", selectedPageToken);
			propertiesForTracking.put("Deeplink", AppPreferences.getDeeplink(appContext));
			propertiesForTracking.put("Opening push", AppPreferences.getOpeningPush(appContext));

			Amplitude.getInstance().logEvent("Initial Page", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * isUserWaiting only matters when a waiting start time was stored, and a confirmedInaccuracy
	 * of exactly 0 means there is none to report.
	 */
	public void trackResultsPage(Session session, int restaurantsCount, Context appContext, boolean isUserWaiting, float confirmedInaccuracy) {
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();

		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			propertiesForTracking.put("Results", restaurantsCount);

			// Reports the wait in whole seconds, e.g. a start stored 4,750 ms ago gives 4. The
			// stored start is then reset to 0 so a later results event does not report the same
			// wait again; a stored 0 means no wait is pending.
			if (isUserWaiting && AppPreferences.getWaitingStartTime(appContext) != 0) {
				propertiesForTracking.put("User waiting time", (System.currentTimeMillis() - AppPreferences.getWaitingStartTime(appContext)) / 1000);
				AppPreferences.setWaitingStartTime(appContext, 0L);
			}

			// Exactly 0 is treated as no confirmed inaccuracy, and the key is left out.
			if (confirmedInaccuracy != 0.0)
				propertiesForTracking.put("Confirmed inaccuracy", confirmedInaccuracy);

			propertiesForTracking.put("Data connection", getConnectionType(appContext));

			// The flags are checked in a fixed order, favorites first and location last, so when
			// several are set only the first one counts. If none is set, neither Search Type nor
			// Results Type is sent.
			if (AppPreferences.isSearchFromFavorites(appContext)) {
				//From favorites
				propertiesForTracking.put("Search Type", "Favorites");
				propertiesForTracking.put("Results Type", "Favorites");
			} else if (AppPreferences.isSearchFromArea(appContext)) {
				//From area
				propertiesForTracking.put("Search Type", "Area");
				propertiesForTracking.put("Results Type", "Area");
			} else if (AppPreferences.isSearchFromMyAddresses(appContext)) {
				//From dialog my addresses
				propertiesForTracking.put("Search Type", "MyAddresses");
				propertiesForTracking.put("Results Type", "MyAddresses");
				// Only this branch and the new-address branch add Search Address, taken from the
				// session's home address here and from the typed street below.
				propertiesForTracking.put("Search Address", session.getHomeAddress());
			} else if (AppPreferences.isSearchFromAddress(appContext)) {
				//From new address
				propertiesForTracking.put("Search Type", "Address");
				propertiesForTracking.put("Results Type", "Address");
				propertiesForTracking.put("Search Address", session.getEnteredStreet());
				propertiesForTracking.put("Search Flow", AppPreferences.getSearchFlow(appContext));
			} else if (AppPreferences.isSearchFromLocation(appContext)) {
				//From GPS
				propertiesForTracking.put("Search Type", "Location");
				propertiesForTracking.put("Results Type", "Location");
			}

			Amplitude.getInstance().logEvent("Results Page", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Combines the list position and arrival method passed by the caller with the filter and map
	 * values currently stored in AppPreferences, plus the restaurant's stamp details.
	 */
	public void trackProfilePage(Session session, Context appContext, Restaurant restaurant, int restaurantPosition, String arrivalMethod) {
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();

		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			propertiesForTracking.put("Restaurant", restaurant.getName());
			propertiesForTracking.put("Position", restaurantPosition);

			propertiesForTracking.put("Filter Discount", AppPreferences.getFilterDiscount(appContext));
			propertiesForTracking.put("Filter Payment", AppPreferences.getFilterPayment(appContext));
			propertiesForTracking.put("Filter Food", AppPreferences.getFilterFood(appContext));
			propertiesForTracking.put("Filter Search bar", AppPreferences.getFilterSearchBar(appContext));
			propertiesForTracking.put("Map Viewed", AppPreferences.getMapViewed(appContext));

			propertiesForTracking.put("Arrival", arrivalMethod);

			propertiesForTracking.put("Filter Stamps", session.isFilteredStamps());
			propertiesForTracking.put("Stamp Info Viewed", session.isViewedStampInfo());

			// A logged-in user (non-null, non-empty hash) reports the restaurant's own stamp
			// count, and anyone else reports 0. Free Order compares has with needed whatever the
			// login state, e.g. has 10 and needed 10 gives true and adds Free Saldo from
			// getAverage, while has 9 gives false and no Free Saldo key.
			if (restaurant.getStamps() != null) {
				propertiesForTracking.put("With Stamps", true);

				if (session.getUserHash() != null && !session.getUserHash().equals("")) {
					propertiesForTracking.put("User Stamps", restaurant.getStamps().getHas());
				} else {
					propertiesForTracking.put("User Stamps", 0);
				}

				propertiesForTracking.put("Stamps Needed", restaurant.getStamps().getNeeded());
				propertiesForTracking.put("Free Order", (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded()));

				if (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded()) { //User already has free order
					propertiesForTracking.put("Free Saldo", restaurant.getStamps().getAverage());
				}
			} else {
				propertiesForTracking.put("With Stamps", false);
			}
			propertiesForTracking.put("Banner Clicked", AppPreferences.getBannerClicked(appContext));

			Amplitude.getInstance().logEvent("Profile Page", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tracks the "Cart Started" event.
	 */
	public void trackCartStarted(Session session, Context appContext, Restaurant restaurant, int restaurantPosition, String arrivalMethod) {
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();

		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			propertiesForTracking.put("Restaurant", restaurant.getName());
			propertiesForTracking.put("Position", restaurantPosition);
			propertiesForTracking.put("Profiles Viewed", AppPreferences.getProfilesViewed(appContext));

			// Time since the stored session start, truncated to whole seconds by toSeconds, e.g.
			// 125,900 ms becomes 125.
			long currentTime = Calendar.getInstance().getTime().getTime();
			long startTime = AppPreferences.getSessionStartTime(appContext);
			propertiesForTracking.put("Session Time Start", TimeUnit.MILLISECONDS.toSeconds(currentTime - startTime));

			// Minute ranges are normalised by removing apostrophes, turning every y into a dash,
			// removing spaces and then Entre. For example, Entre 30' y 45' becomes Entre 30 y 45,
			// then Entre 30 - 45, then Entre30-45, then 30-45 mins. Values that contain horas only
			// have that word shortened to hs.
			if (!restaurant.getDeliveryTime().contains("horas")) {
				propertiesForTracking.put("Delivery Time", restaurant.getDeliveryTime().replace("'", "").replace("y", "-").replace(" ", "").replace("Entre", "") + " mins");
			} else {
				propertiesForTracking.put("Delivery Time", restaurant.getDeliveryTime().replace("horas", "hs"));
			}

			propertiesForTracking.put("Filter Discount", AppPreferences.getFilterDiscount(appContext));
			propertiesForTracking.put("Filter Payment", AppPreferences.getFilterPayment(appContext));
			propertiesForTracking.put("Filter Food", AppPreferences.getFilterFood(appContext));
			propertiesForTracking.put("Filter Search bar", AppPreferences.getFilterSearchBar(appContext));
			propertiesForTracking.put("Map Viewed", AppPreferences.getMapViewed(appContext));

			propertiesForTracking.put("Arrival", arrivalMethod);

			propertiesForTracking.put("Filter Stamps", session.isFilteredStamps());
			propertiesForTracking.put("Stamp Info Viewed", session.isViewedStampInfo());

			if (restaurant.getStamps() != null) {
				propertiesForTracking.put("With Stamps", true);

				if (session.getUserHash() != null && !session.getUserHash().equals("")) {
					propertiesForTracking.put("User Stamps", restaurant.getStamps().getHas());
				} else {
					propertiesForTracking.put("User Stamps", 0);
				}

				propertiesForTracking.put("Stamps Needed", restaurant.getStamps().getNeeded());
				propertiesForTracking.put("Free Order", (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded()));

				if (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded()) { //User already has free order
					propertiesForTracking.put("Free Saldo", restaurant.getStamps().getAverage());
				}
			} else {
				propertiesForTracking.put("With Stamps", false);
			}
			propertiesForTracking.put("Banner Clicked", AppPreferences.getBannerClicked(appContext));

			Amplitude.getInstance().logEvent("Cart Started", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same marketing attribution keys as trackInitialPage, read from the stored
	 * TrackingResult, together with where the signup started.
	 */
	public void trackSignup(Session session, String signupOrigin, Context appContext) {
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();

		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			TrackingResult trackingResult = AppPreferences.getTrackingResult(appContext);

			propertiesForTracking.put("Mkt Tracking data", AppPreferences.getTrackingData(appContext));
			propertiesForTracking.put("Mkt Camp Category", trackingResult.getCampaignCategory());
			propertiesForTracking.put("Mkt Camp Source", trackingResult.getCampaignSource());
			propertiesForTracking.put("Mkt Camp Name", trackingResult.getCampaignName());
			propertiesForTracking.put("Mkt Camp Medium", trackingResult.getCampaignMedium());
			propertiesForTracking.put("Mkt Adgroup", trackingResult.getAdGroup());
			propertiesForTracking.put("Mkt Keyword", trackingResult.getKeyword());
			propertiesForTracking.put("Mkt Placement", trackingResult.getPlacement());
			propertiesForTracking.put("Mkt Matchtype", trackingResult.getMatchType());
			propertiesForTracking.put("Mkt Network", trackingResult.getNetwork());
			propertiesForTracking.put("Mkt Device", trackingResult.getDevice());
			propertiesForTracking.put("Mkt Branded", trackingResult.getBranded());
			propertiesForTracking.put("Mkt gclid", trackingResult.getGclid());
			propertiesForTracking.put("Mkt Search term", trackingResult.getSearchTerm());
			propertiesForTracking.put("Mkt App", trackingResult.getApp());
			propertiesForTracking.put("Mkt Sub Publisher", trackingResult.getSubPublisher());
			propertiesForTracking.put("Mkt Click", trackingResult.getClick());
			propertiesForTracking.put("Mkt Install", AppPreferences.getInstallDate(appContext).replace("T", " ").replace("Z", ""));

			// Flow signup is true only when the origin equals Cart exactly, case included. A null
			// origin throws here, and the catch drops the event.
			propertiesForTracking.put("Flow signup", signupOrigin.equals("Cart"));
			propertiesForTracking.put("Page", signupOrigin);

			Amplitude.getInstance().logEvent("Signup", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the profile and cart events, Arrival comes from the value stored in AppPreferences
	 * rather than from a parameter, and User Log comes from the stored isFromSignup flag.
	 */
	public void trackCheckout(Session session, Restaurant restaurant, Context appContext) {
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();

		try {
			addCommonProperties(session, propertiesForTracking, appContext);
			propertiesForTracking.put("Restaurant", restaurant.getName());
			propertiesForTracking.put("Profiles Viewed", AppPreferences.getProfilesViewed(appContext));

			long currentTime = Calendar.getInstance().getTime().getTime();
			long startTime = AppPreferences.getSessionStartTime(appContext);
			long cartTime = AppPreferences.getCartStartTime(appContext);

			propertiesForTracking.put("Session Time Start", TimeUnit.MILLISECONDS.toSeconds(currentTime - startTime));
			// Measured from the stored cart start time with the same currentTime as the session
			// span; both differences are truncated to whole seconds.
			propertiesForTracking.put("Session Time Cart", TimeUnit.MILLISECONDS.toSeconds(currentTime - cartTime));

			if (!restaurant.getDeliveryTime().contains("horas")) {
				propertiesForTracking.put("Delivery Time", restaurant.getDeliveryTime().replace("'", "").replace("y", "-").replace(" ", "").replace("Entre", "") + " mins");
			} else {
				propertiesForTracking.put("Delivery Time", restaurant.getDeliveryTime().replace("horas", "hs"));
			}

			propertiesForTracking.put("Info Viewed", AppPreferences.getInfoViewed(appContext));
			propertiesForTracking.put("Reviews Viewed", AppPreferences.getReviewsViewed(appContext));
			propertiesForTracking.put("Products Viewed", AppPreferences.getProductsViewed(appContext));

			if (AppPreferences.isFromSignup(appContext)) {
				propertiesForTracking.put("User Log", "Signup");
			} else {
				propertiesForTracking.put("User Log", "Login");
			}

			propertiesForTracking.put("Filter Discount", AppPreferences.getFilterDiscount(appContext));
			propertiesForTracking.put("Filter Payment", AppPreferences.getFilterPayment(appContext));
			propertiesForTracking.put("Filter Food", AppPreferences.getFilterFood(appContext));
			propertiesForTracking.put("Filter Search bar", AppPreferences.getFilterSearchBar(appContext));
			propertiesForTracking.put("Map Viewed", AppPreferences.getMapViewed(appContext));

			propertiesForTracking.put("Arrival", AppPreferences.getArrival(appContext));

			propertiesForTracking.put("Filter Stamps", session.isFilteredStamps());
			propertiesForTracking.put("Stamp Info Viewed", session.isViewedStampInfo());

			if (restaurant.getStamps() != null) {
				propertiesForTracking.put("With Stamps", true);

				if (session.getUserHash() != null && !session.getUserHash().equals("")) {
					propertiesForTracking.put("User Stamps", restaurant.getStamps().getHas());
				} else {
					propertiesForTracking.put("User Stamps", 0);
				}

				propertiesForTracking.put("Stamps Needed", restaurant.getStamps().getNeeded());
				propertiesForTracking.put("Free Order", (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded()));

				if (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded()) { //User already has free order
					propertiesForTracking.put("Free Saldo", restaurant.getStamps().getAverage());
				}
			} else {
				propertiesForTracking.put("With Stamps", false);
			}
			propertiesForTracking.put("Banner Clicked", AppPreferences.getBannerClicked(appContext));

			Amplitude.getInstance().logEvent("Checkout", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param session
	 * @param restaurant                   Restaurant purchased from
	 * @param appContext                   application's Context
	 * @param isPreOrder                   scheduled order
	 * @param smsStepUsed                  boolean indicating if user used SMS step
	 * @param paymentType                  token of payment method used
	 * @param amountOfErrorsBeforeSuccess  integer
	 * @param orderTotalAmount             double
	 * @param totalUniqueIds               unique products amount
	 * @param totalAmountOfDiscounts       integer amount of amount discounted
	 * @param isOrderFirstSuccessfulOrder  check if user has any previous order
	 * @param activeDeliveryAreaForAddress area name
	 */
	public void trackOrderPlaced(Session session, Restaurant restaurant, Context appContext, boolean isPreOrder,
								 boolean smsStepUsed, String paymentType, int amountOfErrorsBeforeSuccess,
								 double orderTotalAmount, int totalUniqueIds, int totalAmountOfDiscounts,
								 boolean isOrderFirstSuccessfulOrder, String activeDeliveryAreaForAddress) {
		// Position comes from AppPreferences rather than from a parameter. Three elapsed times are
		// measured against the stored session, cart and checkout starts, and the marketing
		// attribution, share and install-age values are added to the order details passed in.
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();

		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			TrackingResult trackingResult = AppPreferences.getTrackingResult(appContext);

			propertiesForTracking.put("Restaurant", restaurant.getName());
			propertiesForTracking.put("Position", AppPreferences.getRestaurantPosition(appContext));
			propertiesForTracking.put("Profiles Viewed", AppPreferences.getProfilesViewed(appContext));

			propertiesForTracking.put("Data connection", getConnectionType(appContext));

			long currentTime = Calendar.getInstance().getTime().getTime();
			long startTime = AppPreferences.getSessionStartTime(appContext);
			long cartTime = AppPreferences.getCartStartTime(appContext);
			// The three spans share one currentTime, so they agree with one another; e.g. starts
			// stored 600 s, 120 s and 30 s ago give 600, 120 and 30.
			long checkoutTime = AppPreferences.getCheckoutStartTime(appContext);

			propertiesForTracking.put("Session Time Start", TimeUnit.MILLISECONDS.toSeconds(currentTime - startTime));
			propertiesForTracking.put("Session Time Cart", TimeUnit.MILLISECONDS.toSeconds(currentTime - cartTime));
			propertiesForTracking.put("Session Time Checkout", TimeUnit.MILLISECONDS.toSeconds(currentTime - checkoutTime));

			propertiesForTracking.put("Info Viewed", AppPreferences.getInfoViewed(appContext));
			propertiesForTracking.put("Reviews Viewed", AppPreferences.getReviewsViewed(appContext));
			propertiesForTracking.put("Products Viewed", AppPreferences.getProductsViewed(appContext));

			if (AppPreferences.isFromSignup(appContext)) {
				propertiesForTracking.put("User Log", "Signup"); // << Signup | Login |
			} else {
				propertiesForTracking.put("User Log", "Login");
			}

			propertiesForTracking.put("Filter Discount", AppPreferences.getFilterDiscount(appContext));
			propertiesForTracking.put("Filter Payment", AppPreferences.getFilterPayment(appContext));
			propertiesForTracking.put("Filter Food", AppPreferences.getFilterFood(appContext));
			propertiesForTracking.put("Filter Search bar", AppPreferences.getFilterSearchBar(appContext));
			propertiesForTracking.put("Map Viewed", AppPreferences.getMapViewed(appContext));

			propertiesForTracking.put("Address Step", AppPreferences.getAddressStep(appContext));
			propertiesForTracking.put("Is Pickup", restaurant.isPickUp());
			propertiesForTracking.put("Is Pre order", isPreOrder);

			if (!restaurant.getDeliveryTime().contains("horas")) {
				propertiesForTracking.put("Delivery Time", restaurant.getDeliveryTime().replace("'", "").replace("y", "-").replace(" ", "").replace("Entre", "") + " mins");
			} else {
				propertiesForTracking.put("Delivery Time", restaurant.getDeliveryTime().replace("horas", "hs"));
			}

			propertiesForTracking.put("SMS Step", smsStepUsed);
			propertiesForTracking.put("Payment Step", paymentType);
			propertiesForTracking.put("Errors Count", amountOfErrorsBeforeSuccess);

			// Values are passed through as given, and their Java types set the JSON types: Total
			// Amount is a double, while Items Quantity and Discount Amount are integers.
			propertiesForTracking.put("Total Amount", orderTotalAmount);
			propertiesForTracking.put("Items Quantity", totalUniqueIds);
			propertiesForTracking.put("Discount Amount", totalAmountOfDiscounts);
			propertiesForTracking.put("First Order", isOrderFirstSuccessfulOrder);

			propertiesForTracking.put("Mkt Tracking data", AppPreferences.getTrackingData(appContext));
			propertiesForTracking.put("Mkt Camp Category", trackingResult.getCampaignCategory());
			propertiesForTracking.put("Mkt Camp Source", trackingResult.getCampaignSource());
			propertiesForTracking.put("Mkt Camp Name", trackingResult.getCampaignName());
			propertiesForTracking.put("Mkt Camp Medium", trackingResult.getCampaignMedium());
			propertiesForTracking.put("Mkt Adgroup", trackingResult.getAdGroup());
			propertiesForTracking.put("Mkt Keyword", trackingResult.getKeyword());
			propertiesForTracking.put("Mkt Placement", trackingResult.getPlacement());
			propertiesForTracking.put("Mkt Matchtype", trackingResult.getMatchType());
			propertiesForTracking.put("Mkt Network", trackingResult.getNetwork());
			propertiesForTracking.put("Mkt Device", trackingResult.getDevice());
			propertiesForTracking.put("Mkt Branded", trackingResult.getBranded());
			propertiesForTracking.put("Mkt gclid", trackingResult.getGclid());
			propertiesForTracking.put("Mkt Search term", trackingResult.getSearchTerm());
			propertiesForTracking.put("Mkt App", trackingResult.getApp());
			propertiesForTracking.put("Mkt Sub Publisher", trackingResult.getSubPublisher());
			propertiesForTracking.put("Mkt Click", trackingResult.getClick());
			propertiesForTracking.put("Mkt Install", AppPreferences.getInstallDate(appContext).replace("T", " ").replace("Z", ""));

			propertiesForTracking.put("Area Name", activeDeliveryAreaForAddress);

			// Set only when a share was tracked on this instance and its restaurant name equals
			// this order's; the empty check keeps a fresh instance from matching. The field is not
			// cleared here, so later orders from a restaurant with the same name also match until
			// another share replaces it.
			if (!lastSharedRestaurant.equals("") && lastSharedRestaurant.equals(restaurant.getName())) {
				propertiesForTracking.put("Share Whatsapp", true);

				// The frame is in milliseconds, not days. millisSinceWhatsappShare would throw on
				// an empty date, which this check avoids.
				if (!AppPreferences.getWhatsappShareDate(appContext).equals("")) { // If user has shared Whatsapp before
					propertiesForTracking.put("Share Whatsapp frame", millisSinceWhatsappShare(appContext));
				}
			}

			// Guarded because daysSinceInstall reads the second half of a split on T, which an
			// empty date lacks; without the check the exception would drop the entire order event.
			if (!AppPreferences.getInstallDate(appContext).equals("")) { // If an install date exists
				propertiesForTracking.put("Mkt Tracking frame", daysSinceInstall(appContext));
			}

			Calendar cal = Calendar.getInstance();
			// The quotes make T and Z literal characters, so the current time is written with the
			// device's default time zone and Z is added as text, not as an offset.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			propertiesForTracking.put("Registered Date", sdf.format(cal.getTime()));

			propertiesForTracking.put("Filter Stamps", session.isFilteredStamps());
			propertiesForTracking.put("Stamp Info Viewed", session.isViewedStampInfo());

			if (restaurant.getStamps() != null) {
				propertiesForTracking.put("With Stamps", true);

				if (session.getUserHash() != null && !session.getUserHash().equals("")) {
					propertiesForTracking.put("User Stamps", restaurant.getStamps().getHas());
				} else {
					propertiesForTracking.put("User Stamps", 0);
				}
				propertiesForTracking.put("Stamps Needed", restaurant.getStamps().getNeeded());
				propertiesForTracking.put("Free Order", (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded()));

				if (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded()) { //User already has free order
					propertiesForTracking.put("Free Saldo", restaurant.getStamps().getAverage());
				}
			} else {
				propertiesForTracking.put("With Stamps", false);
			}

			propertiesForTracking.put("Banner Clicked", AppPreferences.getBannerClicked(appContext));
			propertiesForTracking.put("Deeplink", AppPreferences.getDeeplink(appContext));
			propertiesForTracking.put("Opening push", AppPreferences.getOpeningPush(appContext));

			Amplitude.getInstance().logEvent("Order Placed", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends only the common keys and the autocompleted address the search failed for.
	 */
	public void trackSearchFailed(Session session, String autocompletedSearchValue, Context appContext) {
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();
		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			propertiesForTracking.put("Address", autocompletedSearchValue);
			Amplitude.getInstance().logEvent("Search Failed", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tracks the location's accuracy and coordinates together with a restaurants count.
	 *
	 * @param session
	 * @param appContext
	 * @param location          Location
	 */
	public void trackInaccurateLocation(Session session, int pickUpRestaurantsCount, Location location, Context appContext) {
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();

		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			propertiesForTracking.put("Accuracy", location.getAccuracy());
			// Latitude and longitude are joined into one string, e.g. 1.5 and -2.25 give lat:1.5,
			// long:-2.25, while Accuracy stays a number.
			propertiesForTracking.put("Coordinates", "lat:" + location.getLatitude() +", long:" + location.getLongitude());
			propertiesForTracking.put("Restaurants Quantity", pickUpRestaurantsCount);
			Amplitude.getInstance().logEvent("Inaccurate Location", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both counts come from the caller; no stored preference values are added to this event.
	 */
	public void trackStampPage(Session session, int availableRestaurantsAmount, int unavailableRestaurantsAmount, Context appContext) {
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();
		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			propertiesForTracking.put("Available Results", availableRestaurantsAmount);
			propertiesForTracking.put("Unavailable Results", unavailableRestaurantsAmount);
			Amplitude.getInstance().logEvent("Stamp Page", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the stored install date by hand. It splits on T into date and time, splits the date
	 * on dashes into year, month and day, and splits the time on colons into hours, minutes and
	 * seconds, with the trailing Z removed. The string month is 1-based and Calendar expects
	 * 0-based, so one is subtracted. A malformed value makes split indexing or parseInt throw, and
	 * the calling track method catches it.
	 */
	private long daysSinceInstall(Context appContext) {
		String strDateTime = AppPreferences.getInstallDate(appContext);

		String[] dateAndTime = strDateTime.split("T");
		String[] dateElems = dateAndTime[0].split("-");
		String[] timeElems = dateAndTime[1].split(":");

		Calendar lastLaunchCal = Calendar.getInstance();
		lastLaunchCal.set(Calendar.YEAR, Integer.parseInt(dateElems[0]));
		lastLaunchCal.set(Calendar.MONTH, Integer.parseInt(dateElems[1]) - 1);
		lastLaunchCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateElems[2]));
		lastLaunchCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeElems[0]));
		lastLaunchCal.set(Calendar.MINUTE, Integer.parseInt(timeElems[1]));
		lastLaunchCal.set(Calendar.SECOND, Integer.parseInt(timeElems[2].replace("Z", "")));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		String lastLaunchStringFormat = sdf.format(lastLaunchCal.getTime());

		Calendar currentCal = Calendar.getInstance();

		long millisSinceLastLaunch = currentCal.getTimeInMillis() - lastLaunchCal.getTimeInMillis();
		// Integer division by 86,400,000 ms truncates, e.g. 90,000,000 ms since install gives 1
		// day, and 86,399,999 gives 0.
		long daysSinceLastLaunch = millisSinceLastLaunch / (24 * 60 * 60 * 1000);
		return daysSinceLastLaunch;
	}

	/**
	 * Uses the same hand parsing as daysSinceInstall on the stored share date but returns the raw
	 * difference in milliseconds, without truncating it to days.
	 */
	private long millisSinceWhatsappShare(Context appContext) {
		String strDateTime = AppPreferences.getWhatsappShareDate(appContext);

		String[] dateAndTime = strDateTime.split("T");
		String[] dateElems = dateAndTime[0].split("-");
		String[] timeElems = dateAndTime[1].split(":");

		Calendar lastShareCal = Calendar.getInstance();
		lastShareCal.set(Calendar.YEAR, Integer.parseInt(dateElems[0]));
		lastShareCal.set(Calendar.MONTH, Integer.parseInt(dateElems[1]) - 1);
		lastShareCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateElems[2]));
		lastShareCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeElems[0]));
		lastShareCal.set(Calendar.MINUTE, Integer.parseInt(timeElems[1]));
		lastShareCal.set(Calendar.SECOND, Integer.parseInt(timeElems[2].replace("Z", "")));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		String lastShareStringFormat = sdf.format(lastShareCal.getTime());

		Calendar currentCal = Calendar.getInstance();

		// Positive for a share in the past, e.g. a share two minutes ago yields about 120,000.
		return currentCal.getTimeInMillis() - lastShareCal.getTimeInMillis();
	}

	/**
	 * Logs the share event and remembers the restaurant's name, which trackOrderPlaced compares
	 * against the ordered restaurant.
	 */
	public void trackShareWhatsapp(Session session, Restaurant restaurant, Context appContext) {
		// When tracking is disabled the name is not remembered either, so no order carries the
		// share flag in that case.
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();
		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			propertiesForTracking.put("Restaurant", restaurant.getName());
			Amplitude.getInstance().logEvent("Share Whatsapp", propertiesForTracking);
			// Assigned only after logEvent returns, so a failure while building or sending the
			// event leaves the previous name in place.
			lastSharedRestaurant = restaurant.getName();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns WiFi, Mobile network or No connection. WiFi is checked first, so a device connected
	 * to both reports WiFi.
	 */
	public String getConnectionType(Context appContext) {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfoWIFI = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo dataInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		String connection = "";

		// Devices without a radio of a given type return no NetworkInfo for it
		if (nInfoWIFI != null && nInfoWIFI.isConnected())
			connection = "WiFi";
		else if (dataInfo != null && dataInfo.isConnected())
			connection = "Mobile network";
		else
			connection = "No connection";

		return connection;
	}

	/**
	 * Tracks a login attempt.
	 *
	 * @param session
	 * @param appContext
	 * @param buttonType   string
	 * @param loginSuccess boolean indicating successful login
	 * @param loginPage    string
	 */
	public void trackLogin(Session session, Context appContext, String buttonType, boolean loginSuccess, String loginPage) {
		// All three values come from the caller, and failed attempts are logged too, with Login
		// Success set to false.
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();
		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			propertiesForTracking.put("Button Type", buttonType);
			propertiesForTracking.put("Login Success", loginSuccess);
			propertiesForTracking.put("Login Page", loginPage);
			Amplitude.getInstance().logEvent("Login", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both outcomes go under the same event name and differ only in the Success key.
	 */
	public void trackChangePassword(Session session, Context appContext, boolean success) {
		if (!appContext.getResources().getBoolean(R.bool.trackingEnabled))
			return;

		JSONObject propertiesForTracking = new JSONObject();
		try {
			addCommonProperties(session, propertiesForTracking, appContext);

			propertiesForTracking.put("Success", success);
			Amplitude.getInstance().logEvent("Change Password", propertiesForTracking);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Sends app analytics to the Appboy SDK as custom events, user attributes and purchases. Each
 * public method first reads the R.bool.appboy_enabled resource and does nothing when it is false,
 * so a resource value switches tracking off. Attributes go through
 * Appboy.getInstance(context).getCurrentUser(), so they land on whichever user the SDK currently
 * holds; identifyUser and completeRegistration change that user with changeUser. logOrderPlaced is
 * the main combined path: it records last-order attributes, classifies the order time, logs the
 * purchase through logPurchase2, resets abandoned-cart state locally and remotely, and then
 * flushes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.appboy.Appboy;
import com.appboy.models.outgoing.AppboyProperties;
import com.privodex.model.Address;
import com.privodex.model.MenuProduct;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.User;
import com.privodex.model.apidata.OrderDT;
import com.privodex.utils.AppPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public class AppboyTracker {

	private static AppboyTracker instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static AppboyTracker getInstance() {
		if (instance == null) {
			instance = new AppboyTracker();
		}

		return instance;
	}

	// Tracking

	public static void logSearchCity(Activity activity) {
		// When the resource flag is false the event is dropped without any error; the same check
		// opens every public method.
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).logCustomEvent("app_search_city");
		}
	}

	public static void logSearchCountry(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).logCustomEvent("app_search_country");
		}
	}

	public static void logRestaurantOpened(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).logCustomEvent("app_restaurant_opened");
		}
	}

	public static void logDishOpened(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).logCustomEvent("app_dish_opened");
		}
	}

	public static void logAddToBasket(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).logCustomEvent("app_add_to_basket");
		}
	}

	public static void logStartRegistration(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).logCustomEvent(
					"app_start_registration");
		}
	}

	public static void logFinishRegistration(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).logCustomEvent(
					"app_finish_registration");
		}
	}

	public static void logStartSocialLogin(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).logCustomEvent("start_social_login");
		}
	}

	public static void logFinishSocialLogin(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).logCustomEvent("finish_social_login");
		}
	}

	/**
	 * Reports a purchase whose product id is the order id turned into a string. currentSession
	 * must have an address, a selected city and a selected country, and order.restaurant and
	 * order.totalAmount must be non-null, because each is dereferenced or unboxed.
	 */
	public static void logPurchase2(Activity activity, Session currentSession,
			OrderDT order, long orderId, String paymentMethod) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {

			// Create custom attributes list
			AppboyProperties customAttributes = new AppboyProperties();

			customAttributes.addProperty("fisrt_user_name",
					currentSession.getUserName());
			customAttributes.addProperty("last_user_name",
					currentSession.getUserLastName());
			// The address property is the street and the door number joined by a single space.
			customAttributes.addProperty("address",
					currentSession.getAddress().getStreet() + " "
							+ currentSession.getAddress().getDoorNumber());
			// Sends the restaurant field of the order as a long.
			customAttributes.addProperty("restaurant",
					order.restaurant.longValue());
			customAttributes.addProperty("city", currentSession
					.getSelectedCity().getName());
			customAttributes.addProperty("order_value",
					order.totalAmount.doubleValue());
			customAttributes.addProperty("payment_method", paymentMethod);
			String userPhone;

			// A null or empty mobile number is sent as an empty string, so the phone_number
			// property is always present.
			if (currentSession.getUserMobile() != null
					&& !currentSession.getUserMobile().equals("")) {
				userPhone = currentSession.getUserMobile();
			} else {
				userPhone = "";
			}
			customAttributes.addProperty("phone_number", userPhone);

			customAttributes.addProperty("platform", "Android");
			// Converts the order total with the selected country's currency rate and reports the
			// result under the code USD. For example, a total of 500 at a rate of 0.002 reports
			// 1.0. Both values are unboxed, so neither may be null.
			Double purchaseValue = order.totalAmount
					* currentSession.getSelectedCountry().getCurrencyRate();
			// Log purchase
			Appboy.getInstance(activity).logPurchase(String.valueOf(orderId),
					"USD", BigDecimal.valueOf(purchaseValue.doubleValue()),
					customAttributes);
		}
	}

	// User Info

	public static void identifyUser(Activity activity, User user,
			boolean isPreAppboyUser) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).changeUser(user.getId().toString());
			Appboy.getInstance(activity).getCurrentUser()
					.setFirstName(user.getName());
			Appboy.getInstance(activity).getCurrentUser()
					.setPhoneNumber(user.getUserMobile());
			Appboy.getInstance(activity).getCurrentUser()
					.setEmail(user.getEmail());
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("appboy_user_id",
							user.getId().longValue());
			if (isPreAppboyUser) {
				Appboy.getInstance(activity)
						.getCurrentUser()
						.setCustomUserAttribute("app_pre_appboy_user",
								isPreAppboyUser);
			}
			// The opt-in attribute always mirrors the user's push newsletter setting, whether that
			// is true or false.
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_optin_novedades_y_promociones",
							user.isUserReceivesPushNewsletter());
		}

	}

	public static void setNewsletterOptin(Activity activity, boolean optin) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_optin_novedades_y_promociones",
							optin);
		}
	}

	/**
	 * Each address becomes "street doorNumber". The array has the same length as the list, so an
	 * empty list sends an empty array.
	 */
	public static void setDeliveryAddresses(Activity activity,
			ArrayList<Address> addresses) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			String[] delivAddresses = new String[addresses.size()];
			for (int i = 0; i < delivAddresses.length; i++) {
				delivAddresses[i] = addresses.get(i).getStreet() + " "
						+ addresses.get(i).getDoorNumber();
			}

			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomAttributeArray(
							"app_user_delivery_address",
							delivAddresses);
		}
	}

	/**
	 * Stamps the attribute with the current time at the moment of the call.
	 */
	public static void setLastCheckoutDate(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttributeToNow(
							"app_last_proceed_checkout_date");

		}
	}

	/**
	 * restaurant, currentSession's address and city, and id must all be non-null, because each is
	 * dereferenced or unboxed.
	 */
	public static void logOrderPlaced(Activity activity,
			Session currentSession, Restaurant restaurant, OrderDT order,
			Long id, String paymentMethodName) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute(
							"app_last_ordered_city",
							currentSession.getSelectedCity()
									.getName());
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_ordered_restaurant",
							restaurant.getName());
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_ordered_restaurant_id",
							restaurant.getId().longValue());
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_ordered_zipcode", null);
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute(
							"app_last_ordered_delivery_address",
							currentSession.getAddress().getStreet() + " "
									+ currentSession.getAddress().getDoorNumber());
			// Raises the per-user order count by one for each placed order.
			Appboy.getInstance(activity).getCurrentUser()
					.incrementCustomUserAttribute("app_number_of_orders");
			Appboy.getInstance(activity).getCurrentUser()
					.setCustomUserAttributeToNow("app_last_order_date");
			// Both helpers run inside this method's enabled check. recordOrderTimeSlot has no
			// check of its own and relies on that.
			recordOrderTimeSlot(activity, order);
			logPurchase2(activity, currentSession, order, id.longValue(),
					paymentMethodName);
			// Clear the stored abandoned cart state
			AppPreferences.setAbandonedCartProductId(activity, 0L);
			AppPreferences.setAbandonedCartProductCount(activity, 0);
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_abandoned_cart_product_name",
							"");
			Appboy.getInstance(activity).getCurrentUser()
					.setCustomUserAttribute("app_abandoned_cart_product_id", 0);
			// Asks the SDK to send its queued data now, so this order's attributes and purchase go
			// out at once.
			Appboy.getInstance(activity).requestImmediateDataFlush();
		}
	}

	/**
	 * Increments one of four counters by time of day. 07:00 to 11:00 counts as breakfast, 11:00 to
	 * 16:00 as lunch, and 16:00 to 19:00 as afternoon; anything after 19:00 or before 07:00 counts
	 * as dinner. The boundaries are today's date at those hours, and the comparisons are strict
	 * after/before checks.
	 */
	private static void recordOrderTimeSlot(Activity activity,
			OrderDT orderDT2) {
		// Defaults to the current time, which is used when the order has no delivery date.
		Calendar orderTime = Calendar.getInstance();
		Calendar dayStartTime = Calendar.getInstance();
		dayStartTime.set(Calendar.HOUR_OF_DAY, 7);
		dayStartTime.set(Calendar.MINUTE, 0);
		dayStartTime.set(Calendar.SECOND, 0);
		Calendar lunchStartTime = Calendar.getInstance();
		lunchStartTime.set(Calendar.HOUR_OF_DAY, 11);
		lunchStartTime.set(Calendar.MINUTE, 0);
		lunchStartTime.set(Calendar.SECOND, 0);
		Calendar afternoonStartTime = Calendar.getInstance();
		afternoonStartTime.set(Calendar.HOUR_OF_DAY, 16);
		afternoonStartTime.set(Calendar.MINUTE, 0);
		afternoonStartTime.set(Calendar.SECOND, 0);
		Calendar dinnerStartTime = Calendar.getInstance();
		dinnerStartTime.set(Calendar.HOUR_OF_DAY, 19);
		dinnerStartTime.set(Calendar.MINUTE, 0);
		dinnerStartTime.set(Calendar.SECOND, 0);

		// deliveryDate must be a date, then "T", then HH:mm:ss with an optional trailing Z. Only
		// the hour, minute and second are copied onto today's calendar; the date part is not
		// applied. A value without "T", or with fewer than three time fields, throws. Example:
		// "yyyy-MM-ddT13:45:00Z" gives 13:45:00, which falls after 11:00 and before 16:00, so the
		// lunch counter goes up.
		if (orderDT2.deliveryDate != null && !orderDT2.deliveryDate.isEmpty()) {

			String[] deliveryDateSplit = orderDT2.deliveryDate.split("T");
			String deliveryDate = deliveryDateSplit[0];
			String deliveryTime = deliveryDateSplit[1];

			// Fecha
			String[] dParts = deliveryDate.split("-");
			// Time
			deliveryTime = deliveryTime.replace("Z", "");
			// The Z is removed before splitting, because parseInt would reject a seconds field
			// such as "00Z".
			String[] tParts = deliveryTime.split(":");

			orderTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tParts[0]));
			orderTime.set(Calendar.MINUTE, Integer.parseInt(tParts[1]));
			orderTime.set(Calendar.SECOND, Integer.parseInt(tParts[2]));
		}
		if (orderTime.after(dayStartTime) && orderTime.before(lunchStartTime)) {
			// Breakfast
			Appboy.getInstance(activity).getCurrentUser()
					.incrementCustomUserAttribute("app_timeorder_breakfast");
		} else if (orderTime.after(lunchStartTime)
				&& orderTime.before(afternoonStartTime)) {
			// Lunch
			Appboy.getInstance(activity).getCurrentUser()
					.incrementCustomUserAttribute("app_timeorder_lunch");
		} else if (orderTime.after(afternoonStartTime)
				&& orderTime.before(dinnerStartTime)) {
			// Afternoon
			Appboy.getInstance(activity).getCurrentUser()
					.incrementCustomUserAttribute("app_timeorder_afternoon");
		} else if (orderTime.after(dinnerStartTime)
				|| orderTime.before(dayStartTime)) {
			// Dinner
			Appboy.getInstance(activity).getCurrentUser()
					.incrementCustomUserAttribute("app_timeorder_dinner");
		}

	}

	/**
	 * Stores the viewed restaurant's id and name, then also fires the restaurant-opened event.
	 */
	public static void logRestaurantViewed(Activity activity,
			Restaurant restaurant) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_viewed_restaurant_id",
							restaurant.getId().longValue());
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_viewed_restaurant_name",
							restaurant.getName());
			logRestaurantOpened(activity);
		}
	}

	/**
	 * Stores the viewed product's id and name, then also fires the dish-opened event.
	 * product.getId() must be non-null.
	 */
	public static void logProductViewed(Activity activity, MenuProduct product) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_viewed_product_id",
							product.getId().longValue());
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_viewed_product_name",
							product.getName());
			logDishOpened(activity);
		}
	}

	/**
	 * Requires the session to have a selected city, because its name is read directly.
	 */
	public static void setLastCity(Activity activity, Session currentSession) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_city",
							currentSession.getSelectedCity().getName());
		}

	}

	public static void setUserStatus(Activity activity, String status) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity).getCurrentUser()
					.setCustomUserAttribute("app_user_status", status);
		}
	}

	/**
	 * Stores the product's name and id remotely; logOrderPlaced blanks both again after an order.
	 */
	public static void setAbandonedCartProduct(Activity activity,
			MenuProduct mProduct) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_abandoned_cart_product_name",
							mProduct.getName());
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_abandoned_cart_product_id",
							mProduct.getId().longValue());
		}
	}

	public static void setPreAppboyUser(Activity activity,
			boolean isPreAppboyUser) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_pre_appboy_user",
							isPreAppboyUser);
		}
	}

	/**
	 * Behaves like setPreAppboyUser but accepts any Context, so it can be called where no Activity
	 * is at hand.
	 */
	public static void setPreAppboyUserForContext(Context activity,
			boolean isPreAppboyUser) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_pre_appboy_user",
							isPreAppboyUser);
		}
	}

	/**
	 * Sets the opt-in attribute to true, logs the finish event and marks registration as finished.
	 * changeUser(logInId) runs last, so everything above is recorded before the SDK switches its
	 * current user to logInId.
	 */
	public static void completeRegistration(Activity activity, String logInId) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			// Optin push
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_optin_novedades_y_promociones",
							true);
			logFinishRegistration(activity);
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_user_registration", "finished");
			// Login user to create user
			Appboy.getInstance(activity).changeUser(logInId);
		}
	}

	/**
	 * Sets the stamp attributes before logging the stamp-generated event.
	 */
	public static void logStampGenerated(Activity activity, int stampCount,
			int stampGoal, String restaurantName) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			setStampAttributes(activity, stampCount, stampGoal, restaurantName);
			Appboy.getInstance(activity).logCustomEvent("app_stamp_generated");
		}
	}

	public static void logFreeOrderUsed(Activity activity, int stampCount,
			int stampGoal, String restaurantName) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			setStampAttributes(activity, stampCount, stampGoal, restaurantName);
			Appboy.getInstance(activity).logCustomEvent("app_free_order_used");
		}
	}

	public static void logReviewSent(Activity activity, double reviewScore,
			Restaurant restaurant) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			setReviewAttributes(activity, reviewScore, restaurant);
			Appboy.getInstance(activity).logCustomEvent("app_review_sent");
		}
	}

	/**
	 * The favorited-restaurant attributes are written both when favoriting and when unfavoriting;
	 * only the event name depends on favorit.
	 */
	public static void logRestaurantFavorite(Activity activity, boolean favorit,
			Restaurant restaurant) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			setFavoritedRestaurantAttributes(activity, restaurant);
			if (favorit)
				Appboy.getInstance(activity).logCustomEvent(
						"app_restaurant_favorited");
			else
				Appboy.getInstance(activity).logCustomEvent(
						"app_restaurant_unfavorited");
		}
	}

	/**
	 * Sends the counts as strings, so 3 stamps toward a goal of 10 are stored as "3" and "10". The
	 * last stamp date is also set to now.
	 */
	private static void setStampAttributes(Activity activity, int stampCount,
			int stampGoal, String restaurantName) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_generated_stamp_number",
							String.valueOf(stampCount));
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute(
							"app_last_stampcard_stamps_needed",
							String.valueOf(stampGoal));
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute(
							"app_last_generated_stamp_restaurant_name",
							restaurantName);
			Appboy.getInstance(activity).getCurrentUser()
					.setCustomUserAttributeToNow("app_last_stamp_date");
		}
	}

	/**
	 * String.valueOf turns a null name, link or id into the text "null" instead of throwing.
	 */
	private static void setFavoritedRestaurantAttributes(Activity activity,
			Restaurant restaurant) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute(
							"app_last_favorited_restaurant_name",
							String.valueOf(restaurant.getName()));
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute(
							"app_last_favorited_restaurant_link",
							String.valueOf(restaurant.getRestaurantLink()));
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_favorited_restaurant_id",
							String.valueOf(restaurant.getId()));
		}
	}

	/**
	 * Sends the score as text, so 4.5 becomes "4.5". The restaurant fields go through
	 * String.valueOf in the same way as in the favorited helper.
	 */
	private static void setReviewAttributes(Activity activity,
			double reviewScore, Restaurant restaurant) {
		if (activity.getResources().getBoolean(R.bool.appboy_enabled)) {
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_review_score",
							String.valueOf(reviewScore));
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute(
							"app_last_reviewed_restaurant_name",
							String.valueOf(restaurant.getName()));
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute(
							"app_last_reviewed_restaurant_link",
							String.valueOf(restaurant.getRestaurantLink()));
			Appboy.getInstance(activity)
					.getCurrentUser()
					.setCustomUserAttribute("app_last_reviewed_restaurant_id",
							String.valueOf(restaurant.getId()));
		}
	}
}

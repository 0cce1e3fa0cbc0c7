/*
 * Turns a screen identifier string into a pair of labels by comparing it against a fixed chain of
 * literal names and returning a new Pair on the first match. The first element is a label for one
 * screen, and the second is a broader group that many screens share, such as "landing",
 * "product_details" or "other". A name that matches nothing yields null, so callers must handle a
 * missing mapping. Nothing is shared between calls, and each call builds a fresh Pair.
 */
package unnamed;

import com.privodex.utils.Pair;

public class ActivityScreenMapper {
	/**
	 * Matching is exact and case-sensitive through String.equals, so "cartactivity" does not map
	 * to the Cart pair. activityName must be non-null because equals is called on it. The checks
	 * run in order and stop at the first hit, so if a name appeared twice, only the earlier pair
	 * would ever be returned.
	 */
	public static Pair<String, String> getScreenForActivity(String activityName){
		// Stays null when no branch matches, and that null is what the method returns for unknown
		// names.
		Pair<String, String> screen = null;

		// Three different names share one splash pair, so each of them reports the same screen.
		if (activityName.equals("PedidosYaActivity")
				|| activityName.equals("OleoDeliveryActivity")
				|| activityName.equals("BurgerKingActivity")) {
			screen = new Pair<String, String>("Splash", "splash");
		} else if (activityName.equals("SearchByAddressActivityAux")) {
			// Gives the same pair as the SearchByAddressActivity branch further down, so both
			// names report identically.
			screen = new Pair<String, String>("SearchByAddress", "home");
		} else if (activityName.equals("CustomLandingActivity")) {
			screen = new Pair<String, String>("CustomLanding", "landing");
		} else if (activityName.equals("LandingCategory")) {
			screen = new Pair<String, String>("LandingCategory", "landing");
		} else if (activityName.equals("LandingMenu")) {
			screen = new Pair<String, String>("LandingMenu", "landing");
		} else if (activityName.equals("LandingChain")) {
			screen = new Pair<String, String>("LandingChain", "landing");
		} else if (activityName.equals("HomeActivity")) {
			// The first label is not derived from the input name: "HomeActivity" yields
			// ("RestaurantSearchResults", "shop_list").
			screen = new Pair<String, String>("RestaurantSearchResults", "shop_list");
		} else if (activityName.equals("FragmentMenu")) {
			screen = new Pair<String, String>("RestaurantMenu", "shop_details");
		} else if (activityName.equals("FragmentPromoPizzaPizza")) {
			screen = new Pair<String, String>("PizzaPizzaPromos", "other");
		} else if (activityName.equals("Single_Choice")) {
			screen = new Pair<String, String>("ProductDetail", "product_details");
		} else if (activityName.equals("Multiple_Choice")) {
			screen = new Pair<String, String>("ProductDetailMultipleOptionals", "product_details");
		} else if (activityName.equals("ProductDetailActivity")) {
			screen = new Pair<String, String>("ProductView", "product_details");
		} else if (activityName.equals("ProductDetailSecondaryActivity")) {
			screen = new Pair<String, String>("ProductDetailMultipleSelection", "product_details");
		} else if (activityName.equals("CartActivity")) {
			screen = new Pair<String, String>("Cart", "cart");
		} else if (activityName.equals("CheckOutActivity")) {
			screen = new Pair<String, String>("CheckoutView", "checkout");
		} else if (activityName.equals("CheckOutSuccessfulActivity")) {
			screen = new Pair<String, String>("Confirmation", "order_confirmation");
		} else if (activityName.equals("ChatActivity")) {
			screen = new Pair<String, String>("Chat", "company_content");
		} else if (activityName.equals("UserAddressesActivity")) {
			screen = new Pair<String, String>("SavedAddressList", "user_account");
		} else if (activityName.equals("RateNoActivity")) {
			screen = new Pair<String, String>("RateNegative", "other");
		} else if (activityName.equals("SearchByAddressActivity")) {
			screen = new Pair<String, String>("SearchByAddress", "home");
		} else if (activityName.equals("CreateModifyAddressActivity")) {
			screen = new Pair<String, String>("CreateAddress", "other");
		} else if (activityName.equals("CreateModifyAddressVenezuelaEcuadorActivity")) {
			// Two address-form names collapse into the same CreateAddress pair.
			screen = new Pair<String, String>("CreateAddress", "other");
		} else if (activityName.equals("SelectCityActivity")) {
			screen = new Pair<String, String>("CitiesList", "home");
		} else if (activityName.equals("SelectAreaActivity")) {
			screen = new Pair<String, String>("AreasList", "other");
		} else if (activityName.equals("FragmentInformation")) {
			screen = new Pair<String, String>("RestaurantInfo", "shop_details");
		} else if (activityName.equals("FragmentComment")) {
			screen = new Pair<String, String>("RestaurantComments", "shop_details");
		} else if (activityName.equals("UserFavoritesActivity")) {
			screen = new Pair<String, String>("Favorites", "other");
		} else if (activityName.equals("SelectUrbanizationActivity")) {
			// Reuses the AreasList pair from the SelectAreaActivity branch.
			screen = new Pair<String, String>("AreasList", "other");
		} else if (activityName.equals("UserLoginActivity")) {
			screen = new Pair<String, String>("LoginByEmail", "user_account");
		}  else if (activityName.equals("UserLoginRegisterUserInterface")) {
			screen = new Pair<String, String>("LoginPreview", "user_account");
		}  else if (activityName.equals("UserOrdersActivity")) {
			screen = new Pair<String, String>("MyOrders", "other");
		} else if (activityName.equals("OrderReviewActivity")) {
			screen = new Pair<String, String>("AddReview", "other");
		} else if (activityName.equals("SeeOrderReviewActivity")) {
			screen = new Pair<String, String>("ViewReview", "other");
		} else if (activityName.equals("SeeCommentActivity")) {
			// Shares ViewReview with the SeeOrderReviewActivity branch, so both report as one
			// screen.
			screen = new Pair<String, String>("ViewReview", "other");
		} else if (activityName.equals("UserRegisterActivity")) {
			screen = new Pair<String, String>("Signup", "user_account");
		} else if (activityName.equals("MapActivity")) {
			screen = new Pair<String, String>("Map", "other");
		} else if (activityName.equals("ReportCityActivity")) {
			screen = new Pair<String, String>("ReportCity", "other");
		} else if (activityName.equals("ReportRestaurantActivity")) {
			screen = new Pair<String, String>("ReportRestaurant", "other");
		} else if (activityName.equals("InformationActivity")) {
			screen = new Pair<String, String>("Information", "other");
		} else if (activityName.equals("UserResetPasswordActivity")) {
			screen = new Pair<String, String>("ResetPassword", "other");
		} else if (activityName.equals("UserSettingsActivity")) {
			screen = new Pair<String, String>("Settings", "other");
		} else if (activityName.equals("UserChangeEmailActivity")) {
			screen = new Pair<String, String>("ChangeEmail", "other");
		} else if (activityName.equals("UserChangePasswordActivity")) {
			screen = new Pair<String, String>("ChangePassword", "other");
		} else if (activityName.equals("PasswordRecoveryActivity")) {
			screen = new Pair<String, String>("PasswordRecovery", "other");

		} else if (activityName.equals("PasswordRecoverySuccessActivity")) {
			screen = new Pair<String, String>("PasswordRecoverySuccess", "other");
		} else if (activityName.equals("PaymentMethodDeliveryActivity")) {
			screen = new Pair<String, String>("PaymentMethodDelivery", "other");
		} else if (activityName.equals("PaymentMethodOnlineFormActivity")) {
			screen = new Pair<String, String>("PaymentMethodOnline", "other");
		} else if (activityName.equals("PaymentMethodOnlineCreditCardChooser")) {
			// Both online payment names map to the same PaymentMethodOnline pair.
			screen = new Pair<String, String>("PaymentMethodOnline", "other");
		} else if (activityName.equals("OddCitiesMapActivity")) {
			screen = new Pair<String, String>("OddCitiesMap", "other");
		} else if (activityName.equals("PaymentMethodOnlineCreditCardManagerActivity")) {
			// Some later branches, like this one, use the input name itself as the first label
			// instead of a shorter one.
			screen = new Pair<String, String>("PaymentMethodOnlineCreditCardManagerActivity", "other");
		} else if (activityName.equals("PromotionsActivity")) {
			screen = new Pair<String, String>("Promotions", "other");
		} else if (activityName.equals("UserStampsActivity")) {
			screen = new Pair<String, String>("Stamps", "other");
		} else if (activityName.equals("GatewayCreditCardWebViewActivity")) {
			screen = new Pair<String, String>("VisaNetWebView", "other");
		} else if (activityName.equals("DeepLinkingActivity")) {
			screen = new Pair<String, String>("DeepLinkingActivity", "other");
		} else if (activityName.equals("UserNotificationsActivity")) {
			screen = new Pair<String, String>("UserNotificationsActivity", "other");
		} else if (activityName.equals("SelectDeliveryActivity")) {
			screen = new Pair<String, String>("SelectDeliveryActivity", "other");
		}
		// Returns the matched pair, or null for any name not listed. For example, "CartActivity"
		// returns ("Cart", "cart"), and "Unknown" returns null.
		return screen;
	}
}

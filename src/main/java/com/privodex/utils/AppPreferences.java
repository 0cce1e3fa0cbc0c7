package com.privodex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.privodex.model.Area;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.GTMTracking;
import com.privodex.model.Street;
import com.privodex.services.tracking.TrackingResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The app's stored settings and state, all in one SharedPreferences file. Every value lives under
 * one key; where two screens read or write the same value under different method names, those
 * methods share that key (each such method says so). Model objects are stored as Gson JSON.
 *
 * Getters return a fixed default while nothing is stored: false, 0, "" for texts, null for
 * objects, unless the getter says otherwise. Flags that nothing in the app writes (isDebug, isProd
 * and the like) therefore keep their default unless the host writes their key.
 */
public class AppPreferences {

	private static final String PREFERENCES_NAME = "app_preferences";

	// Session and account
	private static final String KEY_API_TOKEN = "api_token";
	private static final String KEY_USER_HASH = "user_hash";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_IS_NEW = "user_is_new";
	private static final String KEY_USER_PHOTO = "user_photo";
	private static final String KEY_LAST_SERVICE_CALL = "last_service_call";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_APP_VERSION = "app_version";
	private static final String KEY_GCM_REG_ID = "gcm_reg_id";
	private static final String KEY_VERSION_REINIT_COUNT = "version_reinit_count";
	private static final String KEY_MILISECONDS_INIT_APP = "miliseconds_init_app";
	private static final String KEY_TWITTER_LOGGED_IN = "twitter_logged_in";
	private static final String KEY_TWITTER_OAUTH_TOKEN = "twitter_oauth_token";
	private static final String KEY_TWITTER_OAUTH_TOKEN_SECRET = "twitter_oauth_token_secret";
	private static final String KEY_LAST_ORDER_CONFIRMED = "last_order_confirmed";

	// Environment flags (nothing in the app writes them)
	private static final String KEY_DEBUG = "debug";
	private static final String KEY_PROD = "prod";
	private static final String KEY_TEST = "test";
	private static final String KEY_SHOW_REQUESTS = "show_requests";
	private static final String KEY_DEVICE_ID = "device_id";

	// Country, city and area
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_COUNTRY_ID = "country_id";
	private static final String KEY_CITY_CODE = "city_code";
	private static final String KEY_COUNTRY_CODE = "country_code";
	private static final String KEY_CITY = "city";
	private static final String KEY_CITY_RESOLVED = "city_resolved";
	private static final String KEY_AREA_ID = "area_id";
	private static final String KEY_AREA_NAME = "area_name";
	private static final String KEY_VENEZUELA_AREA = "venezuela_area";
	private static final String KEY_CURRENCIES = "currencies";
	private static final String KEY_COUNTRY_CHANGED = "country_changed";
	private static final String KEY_BANNER_CUSTOM_LANDING_COUNTRY = "banner_custom_landing_country";

	// Search location and mode
	private static final String KEY_COORDINATES = "coordinates";
	private static final String KEY_SELECTED_LOCATION = "selected_location";
	private static final String KEY_SEARCH_RESTOS_FOR_AREA = "search_restos_for_area";
	private static final String KEY_SEARCH_RESTOS_FOR_STREET = "search_restos_for_street";
	private static final String KEY_SEARCH_RESTOS_FOR_MY_ADDRESSES = "search_restos_for_my_addresses";
	private static final String KEY_SEARCH_RESTOS_FOR_CURRENT_LOCATION = "search_restos_for_current_location";
	private static final String KEY_SEARCH_RESTOS_FOR_FAVORITES = "search_restos_for_favorites";
	private static final String KEY_SEARCH_FLOW = "search_flow";
	private static final String KEY_ADDRESS_STEP = "address_step";
	private static final String KEY_ENTERED_ADDRESS_PREFIX = "entered_address_";
	private static final String KEY_ACTION_REQUESTED_WHEN_NO_COUNTRY_OR_CITY = "action_requested_when_no_country_or_city";
	private static final String KEY_GPS_ERROR_SELECT_CITY = "gps_error_select_city";
	private static final String KEY_CAME_FROM_SEARCH = "came_from_search";
	private static final String KEY_CAME_FROM_SEARCH_AUX = "came_from_search_aux";
	private static final String KEY_SELECTED_RESTO_FROM_FAVORITES = "selected_resto_from_favorites";
	private static final String KEY_LAST_RESTAURANT_ID = "last_restaurant_id";

	// Home screen state
	private static final String KEY_WAITING_NEW_INTENT = "waiting_new_intent";
	private static final String KEY_ON_ACTIVITY_CREATED_HOME = "on_activity_created_home";
	private static final String KEY_REFRESH_PENDING = "refresh_pending";
	private static final String KEY_FILTER_PENDING = "filter_pending";
	private static final String KEY_SAVED_FILTER = "saved_filter";
	private static final String KEY_HIDE_CONDITIONAL_SORT_OPTION = "hide_conditional_sort_option";
	private static final String KEY_TIME_UNTIL_ANY_RESTO_RESULT = "time_until_any_resto_result";
	private static final String KEY_PENDING_DEEP_LINK = "pending_deep_link";
	private static final String KEY_PENDING_DEEP_LINK_EXTRA = "pending_deep_link_extra";
	private static final String KEY_FAVORITE = "favorite";
	private static final String KEY_FAVORITE_CHANGED = "favorite_changed";
	private static final String KEY_FAVORITES = "favorites";

	// Tutorials and prompts
	private static final String KEY_HOME_TUTORIAL_SEEN = "home_tutorial_seen";
	private static final String KEY_MENU_TUTORIAL_SEEN = "menu_tutorial_seen";
	private static final String KEY_SEARCH_BY_ADDRESS_TUTORIAL_SEEN = "search_by_address_tutorial_seen";
	private static final String KEY_ADDRESS_TUTORIAL_SHOWN = "address_tutorial_shown";
	private static final String KEY_ADDRESS_TUTORIAL_SKIPPED = "address_tutorial_skipped";
	private static final String KEY_STAMPS_ONBOARDING = "stamps_onboarding";
	private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";

	// Cart and checkout
	private static final String KEY_CART_UUID = "cart_uuid";
	private static final String KEY_CART_START_TIME = "cart_start_time";
	private static final String KEY_CHECKOUT_TIME = "checkout_time";
	private static final String KEY_RESTAURANT_ARRIVAL = "restaurant_arrival";
	private static final String KEY_REPEATED_ORDER_ID = "repeated_order_id";
	private static final String KEY_HAS_TO_REFRESH_SHIPPING = "has_to_refresh_shipping";
	private static final String KEY_REFRESHED_SHIPPING_AND_WENT_BACK = "refreshed_shipping_and_went_back";
	private static final String KEY_ABANDONED_CART_PRODUCT_ID = "abandoned_cart_product_id";
	private static final String KEY_ABANDONED_CART_PRODUCT_PRICE = "abandoned_cart_product_price";
	private static final String KEY_ABANDONED_CART_PRODUCT_COUNT = "abandoned_cart_product_count";

	// Payment gateway keys
	private static final String KEY_STG_KEY_AR = "stg_key_ar";
	private static final String KEY_STG_KEY_BR = "stg_key_br";
	private static final String KEY_STG_KEY_CL = "stg_key_cl";
	private static final String KEY_STG_KEY_DEFAULT = "stg_key_default";
	private static final String KEY_PROD_KEY_AR = "prod_key_ar";
	private static final String KEY_PROD_KEY_BR = "prod_key_br";
	private static final String KEY_PROD_KEY_CL = "prod_key_cl";
	private static final String KEY_PROD_KEY_DEFAULT = "prod_key_default";

	// Tracking and analytics
	private static final String KEY_TRACKING_RESULT = "tracking_result";
	private static final String KEY_TRACKING_STATE = "tracking";
	private static final String KEY_TRACKING_DATA = "tracking_data";
	private static final String KEY_GTM_TRACKING_OBJECT = "gtm_tracking_object";
	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_GCLID = "gclid";
	private static final String KEY_CLICK_DATE = "click_date";
	private static final String KEY_INSTALL_DATE = "install_date";
	private static final String KEY_SEO_TRACKING = "seo_tracking";
	private static final String KEY_LAST_DEEPLINK_TRACKED = "last_deeplink_tracked";
	private static final String KEY_APP_OPENED_BY_PUSH = "app_opened_by_push";
	private static final String KEY_LAST_BANNER_CLICKED_NAME = "last_banner_clicked_name";
	private static final String KEY_WHATSAPP_SHARE_DATE = "whatsapp_share_date";
	private static final String KEY_WAITING_START_TIME = "waiting_start_time";
	private static final String KEY_INFO_VIEWED = "info_viewed";
	private static final String KEY_REVIEWS_VIEWED = "reviews_viewed";
	private static final String KEY_MAP_VIEWED = "map_viewed";
	private static final String KEY_PRODUCTS_VIEWED = "products_viewed";
	private static final String KEY_PROFILES_VIEWED = "profiles_viewed";
	private static final String KEY_RESTAURANT_POSITION = "restaurant_position";
	private static final String KEY_FILTERED_DISCOUNT = "filtered_discount";
	private static final String KEY_FILTERED_PAYMENT = "filtered_payment";
	private static final String KEY_FILTERED_FOOD = "filtered_food";
	private static final String KEY_SEARCH_BAR = "search_bar";
	private static final String KEY_TRACKING_ENABLED = "tracking_enabled";
	private static final String KEY_EVENT_TRACKING_ENABLED = "event_tracking_enabled";
	private static final String KEY_TRACKER_ENABLED = "tracker_enabled";
	private static final String KEY_AD_TRACKING_DISABLED = "ad_tracking_disabled";
	private static final String KEY_GTM_ENABLED = "gtm_enabled";
	private static final String KEY_GTM_SOURCE = "gtm_source";
	private static final String KEY_GTM_PENDING = "gtm_pending";
	private static final String KEY_USE_GTM_DH = "use_gtm_dh";
	private static final String KEY_APPBOY_ENABLED = "appboy_enabled";
	private static final String KEY_USES_APPBOY = "uses_appboy";
	private static final String KEY_APPBOY_IS_PROSPECT = "appboy_is_prospect";
	private static final String KEY_AMPLITUDE_ENABLED = "amplitude_enabled";
	private static final String KEY_AMPLITUDE_KEY = "amplitude_key";

	// Last web service exchange, sent with error logs
	private static final String KEY_URL = "url";
	private static final String KEY_REQUEST = "request";
	private static final String KEY_RESPONSE = "response";

	/**
	 * Set while the service-not-available screen is open, so a burst of 503 replies opens it once.
	 * Kept in memory only.
	 */
	public static boolean forceRefresh = false;

	/**
	 * Label of the current search mode, written into crash logs. Kept in memory only.
	 */
	public static String searchModeLabel = "no_search_mode";

	/**
	 * A country lists its cities and each city points back to its country, so the list is left out
	 * of the stored JSON. A stored country therefore comes back without cities.
	 */
	private static final Gson gson = new GsonBuilder()
			.setExclusionStrategies(new ExclusionStrategy() {
				@Override
				public boolean shouldSkipField(FieldAttributes f) {
					return f.getDeclaringClass() == Country.class && f.getName().equals("cities");
				}

				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return false;
				}
			})
			.create();

	/**
	 * Activities, fragments' activities and the application all reach the same file.
	 */
	private static SharedPreferences prefs(Context context) {
		Context appContext = context.getApplicationContext();
		return (appContext != null ? appContext : context)
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	/**
	 * A null value removes the key, so the getter returns its default again.
	 */
	private static void putString(Context context, String key, String value) {
		if (value == null) {
			prefs(context).edit().remove(key).apply();
		} else {
			prefs(context).edit().putString(key, value).apply();
		}
	}

	private static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	private static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	private static int getInt(Context context, String key, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	private static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	private static long getLong(Context context, String key, long defaultValue) {
		return prefs(context).getLong(key, defaultValue);
	}

	private static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}

	/**
	 * A null value removes the key.
	 */
	private static void putLong(Context context, String key, Long value) {
		if (value == null) {
			prefs(context).edit().remove(key).apply();
		} else {
			putLong(context, key, value.longValue());
		}
	}

	/**
	 * Stores the object as JSON; null removes the key.
	 */
	private static void putObject(Context context, String key, Object value) {
		putString(context, key, value == null ? null : gson.toJson(value));
	}

	/**
	 * Returns null when nothing is stored or the stored JSON no longer fits the type.
	 */
	private static <T> T getObject(Context context, String key, Type type) {
		String json = getString(context, key, null);
		if (json == null) {
			return null;
		}
		try {
			return gson.fromJson(json, type);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stores an object whose class the reader does not know in advance, with its class name next
	 * to its JSON. Null removes the key.
	 */
	private static void putTypedObject(Context context, String key, Object value) {
		if (value == null) {
			putString(context, key, null);
			return;
		}
		JsonObject wrapper = new JsonObject();
		wrapper.addProperty("class", value.getClass().getName());
		wrapper.add("value", gson.toJsonTree(value));
		putString(context, key, wrapper.toString());
	}

	private static Object getTypedObject(Context context, String key) {
		String json = getString(context, key, null);
		if (json == null) {
			return null;
		}
		try {
			JsonObject wrapper = new JsonParser().parse(json).getAsJsonObject();
			Class<?> type = Class.forName(wrapper.get("class").getAsString());
			return gson.fromJson(wrapper.get("value"), type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Whole file

	/**
	 * Removes every stored value. The in-memory fields are left as they are.
	 */
	public static void clearPreferences(Context context) {
		prefs(context).edit().clear().apply();
	}

	/**
	 * Removes the value stored under the given key name, such as "tracking".
	 */
	public static void resetPreference(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	// ---------------------------------------------------------------------------------------
	// Session and account

	/**
	 * Access token sent as the Authorization header. Null clears it.
	 */
	public static String getApiToken(Context context) {
		return getString(context, KEY_API_TOKEN, "");
	}

	public static void setApiToken(Context context, String token) {
		putString(context, KEY_API_TOKEN, token);
	}

	/**
	 * The logged-in user's hash; "" when logged out.
	 */
	public static String getUserHash(Context context) {
		return getString(context, KEY_USER_HASH, "");
	}

	public static void setUserHash(Context context, String userHash) {
		putString(context, KEY_USER_HASH, userHash);
	}

	/**
	 * The logged-in user's id; 0 when logged out.
	 */
	public static Long getUserId(Context context) {
		return getLong(context, KEY_USER_ID, 0L);
	}

	public static void setUserId(Context context, Long userId) {
		putLong(context, KEY_USER_ID, userId);
	}

	/**
	 * Whether the current user has just signed up. isFromSignup reads the same value.
	 */
	public static boolean isNewUser(Context context) {
		return getBoolean(context, KEY_USER_IS_NEW, false);
	}

	public static boolean isFromSignup(Context context) {
		return getBoolean(context, KEY_USER_IS_NEW, false);
	}

	public static void setUserIsNew(Context context, boolean isNew) {
		putBoolean(context, KEY_USER_IS_NEW, isNew);
	}

	public static void setUserPhoto(Context context, String photoUrl) {
		putString(context, KEY_USER_PHOTO, photoUrl);
	}

	/**
	 * Records now as the time of the last web service call.
	 */
	public static void updateLastServiceCall(Context context) {
		putLong(context, KEY_LAST_SERVICE_CALL, System.currentTimeMillis());
	}

	/**
	 * True when no web service was called for ApiConfig.maxAttempts minutes, or never, so the
	 * caller initialises the app again before its next call. isTokenExpired, isSessionExpired,
	 * hasToInitialize and needsInitialization give the same answer.
	 */
	public static boolean isLastServiceCallExpired(Context context) {
		long lastCall = getLong(context, KEY_LAST_SERVICE_CALL, 0L);
		if (lastCall == 0L) {
			return true;
		}
		long limit = TimeUnit.MINUTES.toMillis(ApiConfig.maxAttempts);
		return System.currentTimeMillis() - lastCall >= limit;
	}

	public static boolean isTokenExpired(Context context) {
		return isLastServiceCallExpired(context);
	}

	public static boolean isSessionExpired(Context context) {
		return isLastServiceCallExpired(context);
	}

	public static boolean hasToInitialize(Context context) {
		return isLastServiceCallExpired(context);
	}

	public static boolean needsInitialization(Context context) {
		return isLastServiceCallExpired(context);
	}

	/**
	 * The language chosen for the app ("es", "pt"), or null when none was chosen yet.
	 */
	public static String getLanguage(Context context) {
		return getString(context, KEY_LANGUAGE, null);
	}

	public static void setLanguage(Context context, String language) {
		putString(context, KEY_LANGUAGE, language);
	}

	/**
	 * Switches the context's resources to the language and, when it is a real code (not "No"),
	 * the country given. Nothing is stored, and a null or empty language changes nothing.
	 */
	public static void updateLocale(Context context, String countryCode, String language) {
		if (language == null || language.equals("")) {
			return;
		}
		Locale locale;
		if (countryCode != null && !countryCode.equals("") && !countryCode.equals("No")) {
			locale = new Locale(language, countryCode.toUpperCase(Locale.US));
		} else {
			locale = new Locale(language);
		}
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/**
	 * Version code the push registration id was saved under; Integer.MIN_VALUE when none.
	 */
	public static int getAppVersion(Context context) {
		return getInt(context, KEY_APP_VERSION, Integer.MIN_VALUE);
	}

	public static void setAppVersion(Context context, int appVersion) {
		putInt(context, KEY_APP_VERSION, appVersion);
	}

	public static String getGcmRegId(Context context) {
		return getString(context, KEY_GCM_REG_ID, "");
	}

	public static void setGcmRegId(Context context, String regId) {
		putString(context, KEY_GCM_REG_ID, regId);
	}

	public static int getVersionReinitCount(Context context) {
		return getInt(context, KEY_VERSION_REINIT_COUNT, 0);
	}

	public static void setVersionReinitCount(Context context, int count) {
		putInt(context, KEY_VERSION_REINIT_COUNT, count);
	}

	/**
	 * Start time of the app in epoch milliseconds. getSessionStartTime reads the same value.
	 */
	public static void setMilisecondsInitApp(Context context, long millis) {
		putLong(context, KEY_MILISECONDS_INIT_APP, millis);
	}

	public static long getSessionStartTime(Context context) {
		return getLong(context, KEY_MILISECONDS_INIT_APP, 0L);
	}

	public static void setTwitterLoggedIn(Context context, boolean loggedIn) {
		putBoolean(context, KEY_TWITTER_LOGGED_IN, loggedIn);
	}

	public static void setTwitterOauthToken(Context context, String token) {
		putString(context, KEY_TWITTER_OAUTH_TOKEN, token);
	}

	public static void setTwitterOauthTokenSecret(Context context, String secret) {
		putString(context, KEY_TWITTER_OAUTH_TOKEN_SECRET, secret);
	}

	public static void setLastOrderConfirmed(Context context, boolean confirmed) {
		putBoolean(context, KEY_LAST_ORDER_CONFIRMED, confirmed);
	}

	// ---------------------------------------------------------------------------------------
	// Environment flags

	public static boolean isDebug(Context context) {
		return getBoolean(context, KEY_DEBUG, false);
	}

	/**
	 * True (the default) for the production environment. getPaymentProvidersConfig reads the same
	 * value, for picking the production or test payment gateways.
	 */
	public static boolean isProd(Context context) {
		return getBoolean(context, KEY_PROD, true);
	}

	public static boolean getPaymentProvidersConfig(Context context) {
		return getBoolean(context, KEY_PROD, true);
	}

	/**
	 * True when the app runs under a test, which skips tutorials and prompts.
	 */
	public static boolean isTest(Context context) {
		return getBoolean(context, KEY_TEST, false);
	}

	/**
	 * True to log web service requests and replies in full.
	 */
	public static boolean isShowRequests(Context context) {
		return getBoolean(context, KEY_SHOW_REQUESTS, false);
	}

	public static String getDeviceId(Context context) {
		return getString(context, KEY_DEVICE_ID, "");
	}

	// ---------------------------------------------------------------------------------------
	// Country, city and area

	/**
	 * The selected country, or null. saveCountry and saveSelectedCountry write the same value.
	 */
	public static Country getCountry(Context context) {
		return getObject(context, KEY_COUNTRY, Country.class);
	}

	public static void setCountry(Context context, Country country) {
		putObject(context, KEY_COUNTRY, country);
	}

	public static void saveCountry(Context context, Country country) {
		setCountry(context, country);
	}

	public static void saveSelectedCountry(Context context, Country country) {
		setCountry(context, country);
	}

	/**
	 * The selected country's id (the callers store a country id here), or null. setCountryId and
	 * saveCountryId write the same value.
	 */
	public static Long getCityId(Context context) {
		if (!prefs(context).contains(KEY_COUNTRY_ID)) {
			return null;
		}
		return getLong(context, KEY_COUNTRY_ID, 0L);
	}

	public static void setCityId(Context context, Long countryId) {
		putLong(context, KEY_COUNTRY_ID, countryId);
	}

	public static void setCountryId(Context context, Long countryId) {
		putLong(context, KEY_COUNTRY_ID, countryId);
	}

	public static void saveCountryId(Context context, Long countryId) {
		putLong(context, KEY_COUNTRY_ID, countryId);
	}

	/**
	 * Code of the country the locale and city rules follow ("ar", "uy" ...); "No" when none.
	 */
	public static String getCityCode(Context context) {
		return getString(context, KEY_CITY_CODE, "No");
	}

	public static void setCityCode(Context context, String code) {
		putString(context, KEY_CITY_CODE, code);
	}

	/**
	 * Code of the country of the last resolved city; "No" when none.
	 */
	public static String getCountryCode(Context context) {
		return getString(context, KEY_COUNTRY_CODE, "No");
	}

	public static void saveCountryCode(Context context, String code) {
		putString(context, KEY_COUNTRY_CODE, code);
	}

	/**
	 * The selected city, or null. saveCity writes and getSavedAddress reads the same value.
	 */
	public static City getCity(Context context) {
		return getObject(context, KEY_CITY, City.class);
	}

	public static void setCity(Context context, City city) {
		putObject(context, KEY_CITY, city);
	}

	public static void saveCity(Context context, City city) {
		setCity(context, city);
	}

	public static City getSavedAddress(Context context) {
		return getCity(context);
	}

	public static void setCityResolved(Context context, boolean resolved) {
		putBoolean(context, KEY_CITY_RESOLVED, resolved);
	}

	/**
	 * Id of the area searched by; -1 when the search is not by area.
	 */
	public static long getAreaId(Context context) {
		return getLong(context, KEY_AREA_ID, -1L);
	}

	public static void setAreaId(Context context, long areaId) {
		putLong(context, KEY_AREA_ID, areaId);
	}

	/**
	 * Name of the area searched by. getTrackingOrigin reads the same value.
	 */
	public static String getAreaName(Context context) {
		return getString(context, KEY_AREA_NAME, "");
	}

	public static void setAreaName(Context context, String name) {
		putString(context, KEY_AREA_NAME, name);
	}

	public static String getTrackingOrigin(Context context) {
		return getAreaName(context);
	}

	public static Area getVenezuelaArea(Context context) {
		return getObject(context, KEY_VENEZUELA_AREA, Area.class);
	}

	public static void setVenezuelaArea(Context context, Area area) {
		putObject(context, KEY_VENEZUELA_AREA, area);
	}

	/**
	 * Each country's (currency prefix, country code). getCurrencyPrefixes returns the stored list,
	 * or an empty one.
	 */
	public static void setCurrencies(Context context, ArrayList<Pair> currencies) {
		putObject(context, KEY_CURRENCIES, currencies);
	}

	public static ArrayList<Pair<String, String>> getCurrencyPrefixes(Context context) {
		ArrayList<Pair<String, String>> currencies = getObject(context, KEY_CURRENCIES,
				new TypeToken<ArrayList<Pair<String, String>>>() { }.getType());
		return currencies != null ? currencies : new ArrayList<Pair<String, String>>();
	}

	public static boolean isCountryChanged(Context context) {
		return getBoolean(context, KEY_COUNTRY_CHANGED, false);
	}

	/**
	 * Country name carried by a landing banner, applied once on the next start; "" when none.
	 */
	public static String getBannerCustomLandingCountry(Context context) {
		return getString(context, KEY_BANNER_CUSTOM_LANDING_COUNTRY, "");
	}

	public static void setBannerCustomLandingCountry(Context context, String countryName) {
		putString(context, KEY_BANNER_CUSTOM_LANDING_COUNTRY, countryName);
	}

	// ---------------------------------------------------------------------------------------
	// Search location and mode

	/**
	 * The (latitude, longitude) searched around, or null when none is stored. saveCoordinates and
	 * saveLocation write, getLocation, getCoordinatesAux and getCurrentLocation read the same
	 * value.
	 */
	public static Pair<String, String> getCoordinates(Context context) {
		return getObject(context, KEY_COORDINATES, new TypeToken<Pair<String, String>>() { }.getType());
	}

	public static void setCoordinates(Context context, String latitude, String longitude) {
		putObject(context, KEY_COORDINATES, new Pair<String, String>(latitude, longitude));
	}

	public static void saveCoordinates(Context context, String latitude, String longitude) {
		setCoordinates(context, latitude, longitude);
	}

	public static void saveLocation(Context context, String latitude, String longitude) {
		setCoordinates(context, latitude, longitude);
	}

	public static Pair<String, String> getLocation(Context context) {
		return getCoordinates(context);
	}

	public static Pair<String, String> getCoordinatesAux(Context context) {
		return getCoordinates(context);
	}

	public static Pair<String, String> getCurrentLocation(Context context) {
		return getCoordinates(context);
	}

	/**
	 * The place searched by: an Area, an Address, a Street, or null. It comes back as the class it
	 * was stored as, and the search flags tell which one it is. saveStreet writes and
	 * getSelectedLocation reads the same value.
	 */
	public static Object getAddress(Context context) {
		return getTypedObject(context, KEY_SELECTED_LOCATION);
	}

	public static void setAddress(Context context, Object location) {
		putTypedObject(context, KEY_SELECTED_LOCATION, location);
	}

	public static void saveStreet(Context context, Street street) {
		setAddress(context, street);
	}

	public static Object getSelectedLocation(Context context) {
		return getAddress(context);
	}

	/**
	 * Searching by a chosen area. isSearchFromArea and isAreaSelected read the same flag.
	 */
	public static boolean isSearchRestosForArea(Context context) {
		return getBoolean(context, KEY_SEARCH_RESTOS_FOR_AREA, false);
	}

	public static void setSearchRestosForArea(Context context, boolean value) {
		putBoolean(context, KEY_SEARCH_RESTOS_FOR_AREA, value);
	}

	public static boolean isSearchFromArea(Context context) {
		return isSearchRestosForArea(context);
	}

	public static boolean isAreaSelected(Context context) {
		return isSearchRestosForArea(context);
	}

	/**
	 * Searching by an entered street. setStreetSelected writes, isStreetSelected and
	 * isSearchFromAddress read the same flag.
	 */
	public static boolean isSearchRestosForStreet(Context context) {
		return getBoolean(context, KEY_SEARCH_RESTOS_FOR_STREET, false);
	}

	public static void setSearchRestosForStreet(Context context, boolean value) {
		putBoolean(context, KEY_SEARCH_RESTOS_FOR_STREET, value);
	}

	public static void setStreetSelected(Context context, boolean value) {
		setSearchRestosForStreet(context, value);
	}

	public static boolean isStreetSelected(Context context) {
		return isSearchRestosForStreet(context);
	}

	public static boolean isSearchFromAddress(Context context) {
		return isSearchRestosForStreet(context);
	}

	/**
	 * Searching by one of the user's saved addresses. isSearchFromMyAddresses and
	 * isAddressSelected read the same flag.
	 */
	public static boolean isSearchRestosForMyAddresses(Context context) {
		return getBoolean(context, KEY_SEARCH_RESTOS_FOR_MY_ADDRESSES, false);
	}

	public static void setSearchRestosForMyAddresses(Context context, boolean value) {
		putBoolean(context, KEY_SEARCH_RESTOS_FOR_MY_ADDRESSES, value);
	}

	public static boolean isSearchFromMyAddresses(Context context) {
		return isSearchRestosForMyAddresses(context);
	}

	public static boolean isAddressSelected(Context context) {
		return isSearchRestosForMyAddresses(context);
	}

	/**
	 * Searching around the device's location. isSearchFromLocation and isCurrentLocationSelected
	 * read the same flag.
	 */
	public static boolean isSearchRestosForCurrentLocation(Context context) {
		return getBoolean(context, KEY_SEARCH_RESTOS_FOR_CURRENT_LOCATION, false);
	}

	public static void setSearchRestosForCurrentLocation(Context context, boolean value) {
		putBoolean(context, KEY_SEARCH_RESTOS_FOR_CURRENT_LOCATION, value);
	}

	public static boolean isSearchFromLocation(Context context) {
		return isSearchRestosForCurrentLocation(context);
	}

	public static boolean isCurrentLocationSelected(Context context) {
		return isSearchRestosForCurrentLocation(context);
	}

	/**
	 * Showing the user's favorite restaurants. isSearchFromFavorites reads the same flag.
	 */
	public static void setSearchRestosForFavorites(Context context, boolean value) {
		putBoolean(context, KEY_SEARCH_RESTOS_FOR_FAVORITES, value);
	}

	public static boolean isSearchFromFavorites(Context context) {
		return getBoolean(context, KEY_SEARCH_RESTOS_FOR_FAVORITES, false);
	}

	/**
	 * Clears the five search-mode flags and the searched area (id back to -1, name to "").
	 */
	public static void resetSearchModeAndArea(Context context) {
		prefs(context).edit()
				.putBoolean(KEY_SEARCH_RESTOS_FOR_AREA, false)
				.putBoolean(KEY_SEARCH_RESTOS_FOR_STREET, false)
				.putBoolean(KEY_SEARCH_RESTOS_FOR_MY_ADDRESSES, false)
				.putBoolean(KEY_SEARCH_RESTOS_FOR_CURRENT_LOCATION, false)
				.putBoolean(KEY_SEARCH_RESTOS_FOR_FAVORITES, false)
				.putLong(KEY_AREA_ID, -1L)
				.putString(KEY_AREA_NAME, "")
				.apply();
	}

	/**
	 * How the street was picked ("Direct", "Multiple"). setStreetSelectionMode writes the same
	 * value.
	 */
	public static String getSearchFlow(Context context) {
		return getString(context, KEY_SEARCH_FLOW, "");
	}

	public static void setSearchFlow(Context context, String flow) {
		putString(context, KEY_SEARCH_FLOW, flow);
	}

	public static void setStreetSelectionMode(Context context, String mode) {
		setSearchFlow(context, mode);
	}

	/**
	 * How the delivery address was reached ("New", "Selected", "Auto Selected"). setAddressStatus
	 * writes the same value.
	 */
	public static String getAddressStep(Context context) {
		return getString(context, KEY_ADDRESS_STEP, "");
	}

	public static void setAddressStep(Context context, String step) {
		putString(context, KEY_ADDRESS_STEP, step);
	}

	public static void setAddressStatus(Context context, String status) {
		setAddressStep(context, status);
	}

	/**
	 * The address text last typed for a country, by country code; "" when none. getLastSearch and
	 * saveLastSearch read and write the same values.
	 */
	public static String getEnteredAddressByCountry(Context context, String countryCode) {
		return getString(context, KEY_ENTERED_ADDRESS_PREFIX + countryCode, "");
	}

	public static void setEnteredAddressByCountry(Context context, String address, String countryCode) {
		putString(context, KEY_ENTERED_ADDRESS_PREFIX + countryCode, address);
	}

	public static String getLastSearch(Context context, String countryCode) {
		return getEnteredAddressByCountry(context, countryCode);
	}

	public static void saveLastSearch(Context context, String address, String countryCode) {
		setEnteredAddressByCountry(context, address, countryCode);
	}

	/**
	 * Forgets the typed address of every country.
	 */
	public static void clearEnteredAddresses(Context context) {
		SharedPreferences preferences = prefs(context);
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : preferences.getAll().keySet()) {
			if (key.startsWith(KEY_ENTERED_ADDRESS_PREFIX)) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	/**
	 * What the user asked for while no country or city was chosen, replayed once one is.
	 */
	public static String getActionRequestedWhenNoCountryOrCity(Context context) {
		return getString(context, KEY_ACTION_REQUESTED_WHEN_NO_COUNTRY_OR_CITY, "None");
	}

	public static void setActionRequestedWhenNoCountryOrCity(Context context, String action) {
		putString(context, KEY_ACTION_REQUESTED_WHEN_NO_COUNTRY_OR_CITY, action);
	}

	public static boolean isGpsErrorSelectCity(Context context) {
		return getBoolean(context, KEY_GPS_ERROR_SELECT_CITY, false);
	}

	public static void setGpsErrorSelectCity(Context context, boolean value) {
		putBoolean(context, KEY_GPS_ERROR_SELECT_CITY, value);
	}

	public static void setCameFromSearch(Context context, boolean value) {
		putBoolean(context, KEY_CAME_FROM_SEARCH, value);
	}

	public static void setCameFromSearchAux(Context context, boolean value) {
		putBoolean(context, KEY_CAME_FROM_SEARCH_AUX, value);
	}

	public static boolean getSelectedRestoFromFavorites(Context context) {
		return getBoolean(context, KEY_SELECTED_RESTO_FROM_FAVORITES, false);
	}

	public static void setSelectedRestoFromFavorites(Context context, boolean value) {
		putBoolean(context, KEY_SELECTED_RESTO_FROM_FAVORITES, value);
	}

	public static long getLastRestaurantId(Context context) {
		return getLong(context, KEY_LAST_RESTAURANT_ID, 0L);
	}

	public static void setLastRestaurantId(Context context, Long restaurantId) {
		putLong(context, KEY_LAST_RESTAURANT_ID, restaurantId);
	}

	// ---------------------------------------------------------------------------------------
	// Home screen state

	public static boolean isWaitingNewIntent(Context context) {
		return getBoolean(context, KEY_WAITING_NEW_INTENT, false);
	}

	public static void setWaitingNewIntent(Context context, boolean value) {
		putBoolean(context, KEY_WAITING_NEW_INTENT, value);
	}

	public static boolean isOnActivityCreatedHome(Context context) {
		return getBoolean(context, KEY_ON_ACTIVITY_CREATED_HOME, false);
	}

	public static void setOnActivityCreatedHome(Context context, boolean value) {
		putBoolean(context, KEY_ON_ACTIVITY_CREATED_HOME, value);
	}

	public static void setRefreshPending(Context context, boolean value) {
		putBoolean(context, KEY_REFRESH_PENDING, value);
	}

	public static void setFilterPending(Context context, boolean value) {
		putBoolean(context, KEY_FILTER_PENDING, value);
	}

	public static String getSavedFilter(Context context) {
		return getString(context, KEY_SAVED_FILTER, "");
	}

	public static boolean hideConditionalSortOption(Context context) {
		return getBoolean(context, KEY_HIDE_CONDITIONAL_SORT_OPTION, false);
	}

	public static void setTimeUntilAnyRestoResult(Context context, long millis) {
		putLong(context, KEY_TIME_UNTIL_ANY_RESTO_RESULT, millis);
	}

	/**
	 * Deep link still to be opened once the home screen is ready; "" when none.
	 */
	public static String getPendingDeepLink(Context context) {
		return getString(context, KEY_PENDING_DEEP_LINK, "");
	}

	public static String getPendingDeepLinkExtra(Context context) {
		return getString(context, KEY_PENDING_DEEP_LINK_EXTRA, "");
	}

	/**
	 * True when the given deep link or its extra is not empty.
	 */
	public static boolean hasPendingDeepLink(Context context, String deepLink, String extra) {
		return (deepLink != null && !deepLink.equals("")) || (extra != null && !extra.equals(""));
	}

	/**
	 * Set when the favorites screen changed favorites, so the home list applies them once.
	 */
	public static boolean isFavorite(Context context) {
		return getBoolean(context, KEY_FAVORITE, false);
	}

	public static void setFavorite(Context context, boolean value) {
		putBoolean(context, KEY_FAVORITE, value);
	}

	public static void setFavoriteChanged(Context context, boolean favorite) {
		putBoolean(context, KEY_FAVORITE_CHANGED, favorite);
	}

	/**
	 * (restaurant id, is favorite) for each changed restaurant, or an empty list.
	 * saveFavoriteUpdates writes the same value; null clears it.
	 */
	public static ArrayList<Pair<Long, Boolean>> getFavorites(Context context) {
		ArrayList<Pair<Long, Boolean>> favorites = getObject(context, KEY_FAVORITES,
				new TypeToken<ArrayList<Pair<Long, Boolean>>>() { }.getType());
		return favorites != null ? favorites : new ArrayList<Pair<Long, Boolean>>();
	}

	public static void setFavorites(Context context, ArrayList<?> favorites) {
		putObject(context, KEY_FAVORITES, favorites);
	}

	public static void saveFavoriteUpdates(Context context, ArrayList<Pair<Long, Boolean>> favorites) {
		setFavorites(context, favorites);
	}

	// ---------------------------------------------------------------------------------------
	// Tutorials and prompts

	public static boolean isHomeTutorialSeen(Context context) {
		return getBoolean(context, KEY_HOME_TUTORIAL_SEEN, false);
	}

	public static void setHomeTutorialSeen(Context context, boolean value) {
		putBoolean(context, KEY_HOME_TUTORIAL_SEEN, value);
	}

	public static boolean isMenuTutorialSeen(Context context) {
		return getBoolean(context, KEY_MENU_TUTORIAL_SEEN, false);
	}

	public static void setMenuTutorialSeen(Context context, boolean value) {
		putBoolean(context, KEY_MENU_TUTORIAL_SEEN, value);
	}

	public static boolean isSearchByAddressTutorialSeen(Context context) {
		return getBoolean(context, KEY_SEARCH_BY_ADDRESS_TUTORIAL_SEEN, false);
	}

	public static void setSearchByAddressTutorialSeen(Context context, boolean value) {
		putBoolean(context, KEY_SEARCH_BY_ADDRESS_TUTORIAL_SEEN, value);
	}

	public static boolean isAddressTutorialShown(Context context) {
		return getBoolean(context, KEY_ADDRESS_TUTORIAL_SHOWN, false);
	}

	public static void setAddressTutorialShown(Context context, boolean value) {
		putBoolean(context, KEY_ADDRESS_TUTORIAL_SHOWN, value);
	}

	public static boolean isAddressTutorialSkipped(Context context) {
		return getBoolean(context, KEY_ADDRESS_TUTORIAL_SKIPPED, false);
	}

	public static boolean isStampsOnboarding(Context context) {
		return getBoolean(context, KEY_STAMPS_ONBOARDING, false);
	}

	public static void setStampsOnboarding(Context context, boolean value) {
		putBoolean(context, KEY_STAMPS_ONBOARDING, value);
	}

	/**
	 * Set when the user declined the rating prompt for good.
	 */
	public static boolean getDontShowAgain(Context context) {
		return getBoolean(context, KEY_DONT_SHOW_AGAIN, false);
	}

	public static void setDontShowAgain(Context context, boolean value) {
		putBoolean(context, KEY_DONT_SHOW_AGAIN, value);
	}

	// ---------------------------------------------------------------------------------------
	// Cart and checkout

	/**
	 * Id of the current cart, sent as the order's client GUID; "" when none. getClientGuid reads
	 * the value saveCartUuid writes.
	 */
	public static void saveCartUuid(Context context, String uuid) {
		putString(context, KEY_CART_UUID, uuid);
	}

	public static String getClientGuid(Context context) {
		return getString(context, KEY_CART_UUID, "");
	}

	public static long getCartStartTime(Context context) {
		return getLong(context, KEY_CART_START_TIME, 0L);
	}

	public static void saveCartStartTime(Context context, long millis) {
		putLong(context, KEY_CART_START_TIME, millis);
	}

	/**
	 * Time checkout was opened. getCheckoutStartTime reads the value saveCheckoutTime writes.
	 */
	public static void saveCheckoutTime(Context context, long millis) {
		putLong(context, KEY_CHECKOUT_TIME, millis);
	}

	public static long getCheckoutStartTime(Context context) {
		return getLong(context, KEY_CHECKOUT_TIME, 0L);
	}

	/**
	 * How the user reached the restaurant the product is added from. getArrival reads the value
	 * saveRestaurantArrival writes.
	 */
	public static void saveRestaurantArrival(Context context, String arrival) {
		putString(context, KEY_RESTAURANT_ARRIVAL, arrival);
	}

	public static String getArrival(Context context) {
		return getString(context, KEY_RESTAURANT_ARRIVAL, "");
	}

	/**
	 * Forgets the arrival recorded for the previous product, before a new one is added.
	 */
	public static void resetCartState(Context context) {
		prefs(context).edit().remove(KEY_RESTAURANT_ARRIVAL).apply();
	}

	/**
	 * Id of the order being repeated; 0 when the order is not a repeat. setRepeatOrderId writes
	 * the same value.
	 */
	public static long getRepeatedOrderId(Context context) {
		return getLong(context, KEY_REPEATED_ORDER_ID, 0L);
	}

	public static void setRepeatOrderId(Context context, Long orderId) {
		putLong(context, KEY_REPEATED_ORDER_ID, orderId);
	}

	public static void setHasToRefreshShipping(Context context, boolean value) {
		putBoolean(context, KEY_HAS_TO_REFRESH_SHIPPING, value);
	}

	public static void setRefreshedShippingAndWentBack(Context context, boolean value) {
		putBoolean(context, KEY_REFRESHED_SHIPPING_AND_WENT_BACK, value);
	}

	/**
	 * Id of the most expensive product added to the cart so far; 0 when none.
	 */
	public static long getAbandonedCartProductId(Context context) {
		return getLong(context, KEY_ABANDONED_CART_PRODUCT_ID, 0L);
	}

	public static void saveAbandonedCartProductId(Context context, Long productId) {
		putLong(context, KEY_ABANDONED_CART_PRODUCT_ID, productId);
	}

	public static void setAbandonedCartProductId(Context context, long productId) {
		putLong(context, KEY_ABANDONED_CART_PRODUCT_ID, productId);
	}

	public static int getAbandonedCartProductPrice(Context context) {
		return getInt(context, KEY_ABANDONED_CART_PRODUCT_PRICE, 0);
	}

	public static void saveAbandonedCartProductPrice(Context context, int price) {
		putInt(context, KEY_ABANDONED_CART_PRODUCT_PRICE, price);
	}

	public static void setAbandonedCartProductCount(Context context, int count) {
		putInt(context, KEY_ABANDONED_CART_PRODUCT_COUNT, count);
	}

	// ---------------------------------------------------------------------------------------
	// Payment gateway keys

	public static String getStgKeyAr(Context context) {
		return getString(context, KEY_STG_KEY_AR, "");
	}

	public static void setStgKeyAr(Context context, String key) {
		putString(context, KEY_STG_KEY_AR, key);
	}

	public static String getStgKeyBr(Context context) {
		return getString(context, KEY_STG_KEY_BR, "");
	}

	public static void setStgKeyBr(Context context, String key) {
		putString(context, KEY_STG_KEY_BR, key);
	}

	public static String getStgKeyCl(Context context) {
		return getString(context, KEY_STG_KEY_CL, "");
	}

	public static void setStgKeyCl(Context context, String key) {
		putString(context, KEY_STG_KEY_CL, key);
	}

	public static String getStgKeyDefault(Context context) {
		return getString(context, KEY_STG_KEY_DEFAULT, "");
	}

	public static String getProdKeyAr(Context context) {
		return getString(context, KEY_PROD_KEY_AR, "");
	}

	public static void setProdKeyAr(Context context, String key) {
		putString(context, KEY_PROD_KEY_AR, key);
	}

	public static String getProdKeyBr(Context context) {
		return getString(context, KEY_PROD_KEY_BR, "");
	}

	public static void setProdKeyBr(Context context, String key) {
		putString(context, KEY_PROD_KEY_BR, key);
	}

	public static String getProdKeyCl(Context context) {
		return getString(context, KEY_PROD_KEY_CL, "");
	}

	public static void setProdKeyCl(Context context, String key) {
		putString(context, KEY_PROD_KEY_CL, key);
	}

	public static String getProdKeyDefault(Context context) {
		return getString(context, KEY_PROD_KEY_DEFAULT, "");
	}

	// ---------------------------------------------------------------------------------------
	// Tracking and analytics

	/**
	 * The campaign data answered by the tracking service, or null. getTrackingObject,
	 * setTrackingObject and saveTrackingResult read and write the same value.
	 */
	public static TrackingResult getTrackingResult(Context context) {
		return getObject(context, KEY_TRACKING_RESULT, TrackingResult.class);
	}

	public static void saveTrackingResult(Context context, TrackingResult result) {
		putObject(context, KEY_TRACKING_RESULT, result);
	}

	public static TrackingResult getTrackingObject(Context context) {
		return getTrackingResult(context);
	}

	public static void setTrackingObject(Context context, TrackingResult result) {
		saveTrackingResult(context, result);
	}

	/**
	 * State of the tracking step, stored under the key "tracking" (resetPreference(context,
	 * "tracking") clears it). "broadcast" makes checkout refresh the tracking data before sending
	 * the order. setLastTrackingState writes the same value.
	 */
	public static String getTrackingFlow(Context context) {
		return getString(context, KEY_TRACKING_STATE, "");
	}

	public static void setLastTrackingState(Context context, String state) {
		putString(context, KEY_TRACKING_STATE, state);
	}

	public static String getTrackingData(Context context) {
		return getString(context, KEY_TRACKING_DATA, "");
	}

	public static GTMTracking getGtmTrackingObject(Context context) {
		return getObject(context, KEY_GTM_TRACKING_OBJECT, GTMTracking.class);
	}

	public static void setGtmTrackingObject(Context context, GTMTracking tracking) {
		putObject(context, KEY_GTM_TRACKING_OBJECT, tracking);
	}

	/**
	 * The raw install referrer; "" when none. getRawTracking reads the same value.
	 */
	public static String getReferrer(Context context) {
		return getString(context, KEY_REFERRER, "");
	}

	public static String getRawTracking(Context context) {
		return getReferrer(context);
	}

	public static String getGclid(Context context) {
		return getString(context, KEY_GCLID, "");
	}

	/**
	 * Date of the ad click that led to the install. getInstall reads the same value.
	 */
	public static String getClickDate(Context context) {
		return getString(context, KEY_CLICK_DATE, "");
	}

	public static String getInstall(Context context) {
		return getClickDate(context);
	}

	/**
	 * Install date as yyyy-MM-ddTHH:mm:ssZ; "" when unknown.
	 */
	public static String getInstallDate(Context context) {
		return getString(context, KEY_INSTALL_DATE, "");
	}

	public static String getSeoTracking(Context context) {
		return getString(context, KEY_SEO_TRACKING, "");
	}

	public static void setSeoTracking(Context context, String seoTracking) {
		putString(context, KEY_SEO_TRACKING, seoTracking);
	}

	/**
	 * The last deep link opened; "not set" after a start. getDeeplink reads the same value.
	 */
	public static String getLastDeeplinkTracked(Context context) {
		return getString(context, KEY_LAST_DEEPLINK_TRACKED, "");
	}

	public static void setLastDeeplinkTracked(Context context, String deepLink) {
		putString(context, KEY_LAST_DEEPLINK_TRACKED, deepLink);
	}

	public static String getDeeplink(Context context) {
		return getLastDeeplinkTracked(context);
	}

	/**
	 * Which push opened the app ("Appboy", "Transactional", "not set"). getOpeningPush reads the
	 * same value.
	 */
	public static void setAppOpenedByPush(Context context, String source) {
		putString(context, KEY_APP_OPENED_BY_PUSH, source);
	}

	public static String getOpeningPush(Context context) {
		return getString(context, KEY_APP_OPENED_BY_PUSH, "");
	}

	/**
	 * Name of the last banner tapped. getBannerClicked reads the same value.
	 */
	public static void setLastBannerClickedName(Context context, String name) {
		putString(context, KEY_LAST_BANNER_CLICKED_NAME, name);
	}

	public static String getBannerClicked(Context context) {
		return getString(context, KEY_LAST_BANNER_CLICKED_NAME, "");
	}

	/**
	 * When a restaurant was last shared, as yyyy-MM-ddTHH:mm:ssZ; "" when never.
	 * getWhatsappShareDate reads the value setWhatsapp writes.
	 */
	public static void setWhatsapp(Context context, String date) {
		putString(context, KEY_WHATSAPP_SHARE_DATE, date);
	}

	public static String getWhatsappShareDate(Context context) {
		return getString(context, KEY_WHATSAPP_SHARE_DATE, "");
	}

	/**
	 * When the user started waiting for results; 0 when not waiting.
	 */
	public static long getWaitingStartTime(Context context) {
		return getLong(context, KEY_WAITING_START_TIME, 0L);
	}

	public static void setWaitingStartTime(Context context, long millis) {
		putLong(context, KEY_WAITING_START_TIME, millis);
	}

	public static boolean getInfoViewed(Context context) {
		return getBoolean(context, KEY_INFO_VIEWED, false);
	}

	public static void setInfoViewed(Context context, boolean value) {
		putBoolean(context, KEY_INFO_VIEWED, value);
	}

	public static boolean getReviewsViewed(Context context) {
		return getBoolean(context, KEY_REVIEWS_VIEWED, false);
	}

	public static void setReviewsViewed(Context context, boolean value) {
		putBoolean(context, KEY_REVIEWS_VIEWED, value);
	}

	public static boolean getMapViewed(Context context) {
		return getBoolean(context, KEY_MAP_VIEWED, false);
	}

	public static void setMapViewed(Context context, boolean value) {
		putBoolean(context, KEY_MAP_VIEWED, value);
	}

	public static int getProductsViewed(Context context) {
		return getInt(context, KEY_PRODUCTS_VIEWED, 0);
	}

	public static int getProfilesViewed(Context context) {
		return getInt(context, KEY_PROFILES_VIEWED, 0);
	}

	public static int getRestaurantPosition(Context context) {
		return getInt(context, KEY_RESTAURANT_POSITION, 0);
	}

	/**
	 * Whether the list was filtered by discount. getFilterDiscount reads the value
	 * setFilteredDiscount writes; the payment, food and search-bar filters pair the same way.
	 */
	public static void setFilteredDiscount(Context context, boolean value) {
		putBoolean(context, KEY_FILTERED_DISCOUNT, value);
	}

	public static boolean getFilterDiscount(Context context) {
		return getBoolean(context, KEY_FILTERED_DISCOUNT, false);
	}

	public static void setFilteredPayment(Context context, boolean value) {
		putBoolean(context, KEY_FILTERED_PAYMENT, value);
	}

	public static boolean getFilterPayment(Context context) {
		return getBoolean(context, KEY_FILTERED_PAYMENT, false);
	}

	public static void setFilteredFood(Context context, boolean value) {
		putBoolean(context, KEY_FILTERED_FOOD, value);
	}

	public static boolean getFilterFood(Context context) {
		return getBoolean(context, KEY_FILTERED_FOOD, false);
	}

	public static void setSearchBar(Context context, boolean value) {
		putBoolean(context, KEY_SEARCH_BAR, value);
	}

	public static boolean getFilterSearchBar(Context context) {
		return getBoolean(context, KEY_SEARCH_BAR, false);
	}

	public static boolean isTrackingEnabled(Context context) {
		return getBoolean(context, KEY_TRACKING_ENABLED, false);
	}

	public static boolean isEventTrackingEnabled(Context context) {
		return getBoolean(context, KEY_EVENT_TRACKING_ENABLED, false);
	}

	public static boolean isTrackerEnabled(Context context) {
		return getBoolean(context, KEY_TRACKER_ENABLED, false);
	}

	public static boolean isAdTrackingDisabled(Context context) {
		return getBoolean(context, KEY_AD_TRACKING_DISABLED, false);
	}

	public static boolean isGtmEnabled(Context context) {
		return getBoolean(context, KEY_GTM_ENABLED, false);
	}

	/**
	 * Whether the order counts as an in-app acquisition for Tag Manager.
	 */
	public static boolean getGtmSource(Context context) {
		return getBoolean(context, KEY_GTM_SOURCE, false);
	}

	public static void setGtmPending(Context context, boolean value) {
		putBoolean(context, KEY_GTM_PENDING, value);
	}

	public static boolean isUseGtmDh(Context context) {
		return getBoolean(context, KEY_USE_GTM_DH, false);
	}

	public static void setUseGtmDh(Context context, boolean value) {
		putBoolean(context, KEY_USE_GTM_DH, value);
	}

	public static boolean isAppboyEnabled(Context context) {
		return getBoolean(context, KEY_APPBOY_ENABLED, false);
	}

	public static boolean isUsesAppboy(Context context) {
		return getBoolean(context, KEY_USES_APPBOY, false);
	}

	/**
	 * True until the first start has reported the user as a prospect.
	 */
	public static boolean isAppboyIsProspect(Context context) {
		return getBoolean(context, KEY_APPBOY_IS_PROSPECT, true);
	}

	public static void setAppboyIsProspect(Context context, boolean value) {
		putBoolean(context, KEY_APPBOY_IS_PROSPECT, value);
	}

	public static boolean isAmplitudeEnabled(Context context) {
		return getBoolean(context, KEY_AMPLITUDE_ENABLED, false);
	}

	public static void setAmplitudeEnabled(Context context, boolean value) {
		putBoolean(context, KEY_AMPLITUDE_ENABLED, value);
	}

	public static String getAmplitudeKey(Context context) {
		return getString(context, KEY_AMPLITUDE_KEY, "");
	}

	public static void setAmplitudeKey(Context context, String key) {
		putString(context, KEY_AMPLITUDE_KEY, key);
	}

	// ---------------------------------------------------------------------------------------
	// Last web service exchange

	public static String getUrl(Context context) {
		return getString(context, KEY_URL, "");
	}

	public static void setUrl(Context context, String url) {
		putString(context, KEY_URL, url);
	}

	public static String getRequest(Context context) {
		return getString(context, KEY_REQUEST, "");
	}

	public static void setRequest(Context context, String request) {
		putString(context, KEY_REQUEST, request);
	}

	public static String getResponse(Context context) {
		return getString(context, KEY_RESPONSE, "");
	}

	public static void setResponse(Context context, String response) {
		putString(context, KEY_RESPONSE, response);
	}
}

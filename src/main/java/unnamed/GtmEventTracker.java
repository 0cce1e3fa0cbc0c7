/*
 * Turns app activity such as installs, screen views, address entry, shop and product interactions,
 * cart changes, checkout, purchases, account actions and reviews into Google Tag Manager
 * data-layer pushes, each a map stored under a dotted key like "shop.clicked". Callers reach it
 * through the getInstance singleton, and each public track method first checks a stored preference
 * and does nothing when it is off. Most methods start from buildBaseParams, which resolves city
 * and country from the session with stored preferences as fallback, and then add their own fields.
 * The singleton keeps city, country and locationArea between calls, so a value written by one
 * method, notably the area from trackAddressSubmitted, shows up in later pushes. Each method wraps
 * its work in a catch-all that logs the failure, so bad input drops that one push instead of
 * reaching the caller.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adjust.sdk.AdjustAttribution;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.privodex.model.Country;
import com.privodex.model.GTMTracking;
import com.privodex.model.MenuProduct;
import com.privodex.model.OrdersListData;
import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.apidata.OrderDT;
import com.privodex.model.filter.Category;
import com.privodex.services.tracking.TrackingResult;
import com.privodex.utils.AppPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GtmEventTracker {

    /**
     * Created on the first getInstance call and then reused, so the fields below carry values from
     * one tracking call to the next.
     */
    private static GtmEventTracker instance = null;
    /**
     * Written only by trackAddressSubmitted and read by the shop list, shop click, call click,
     * shop details, checkout and review pushes. It stays empty until an address has been submitted
     * on this instance, and a null area passed there is stored as is.
     */
    String locationArea = "";
    /**
     * Last resolved names, holding the placeholder text until something sets them. buildBaseParams
     * overwrites both on every call. trackAppOpened updates country, and the cart-removal,
     * registration, login and logout methods update city, but only from a non-null source, so
     * those methods may send a name left over from an earlier call.
     */
    String city="no_city_selected_yet", country="no_country_selected_yet";
    /**
     * Formats ratings with a dot as decimal separator whatever the device locale, with one or two
     * decimals and no forced integer digit: 4 gives "4.0", 4.567 gives "4.57" and 0.5 gives ".5".
     */
    DecimalFormat ratingFormat = new DecimalFormat("#.0#", new DecimalFormatSymbols(Locale.US));;

    public static GtmEventTracker getInstance() {
        if(instance == null) {
            instance = new GtmEventTracker();
        }
        return instance;
    }

    /**
     * Starts a fresh map with locationCity and locationCountry, plus currencyCode when asked. It
     * also stores the resolved names in the city and country fields for methods that reuse them.
     * Country and city are resolved separately, each from the session first, then from stored
     * preferences, then a placeholder. Example: with no country in the session but one in
     * preferences, and currencyCode true, both the name and the currency code come from
     * preferences.
     */
    private Map<String, Object> buildBaseParams(Context ctx, Session session, boolean currencyCode) {
        Map<String, Object> map = new HashMap<>();
        String curCode = "";
        // The currency code is taken from the same source as the country name, so the two always
        // describe the same country within one push.
        if (session.getSelectedCountry() != null) {
            this.country = session.getSelectedCountry().getName();
            if(currencyCode) {
                curCode = session.getSelectedCountry().getCurrencyIsoCode();
            }
        } else if (AppPreferences.getCountry(ctx) != null) {
            this.country = AppPreferences.getCountry(ctx).getName();
            if(currencyCode) {
                curCode = AppPreferences.getCountry(ctx).getCurrencyIsoCode();
            }
        } else {
            // Resetting here keeps a country from an earlier call out of this push; without it the
            // field would still hold the old name.
            this.country = "no_country_selected_yet";
        }
        // City is resolved independently of country, so a session city can be paired with a
        // country that came from preferences.
        if (session.getSelectedCity() != null) {
            this.city = session.getSelectedCity().getName();
        } else if (AppPreferences.getCity(ctx) != null) {
            this.city = AppPreferences.getCity(ctx).getName();
        } else {
            this.city = "no_city_selected_yet";
        }
        map.put("locationCity", city);
        map.put("locationCountry", country);
        // When no country source exists, currencyCode is still added, as the empty string it
        // started as.
        if(currencyCode) {
            map.put("currencyCode", curCode);
        }
        return map;
    }

    // App installed
    public void trackAppInstalled(Context ctx, AdjustAttribution attribution) {
        // Copies the four attribution fields into the push, replacing any null with an empty
        // string so all four keys are present. No location or base parameters are added. A null
        // attribution object throws on first use and is caught below, so nothing is pushed.
        try {
            String installNetwork = "", installAdgroup = "", installCampaign = "", installCreative = "";
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();
                if(attribution.network != null) installNetwork = attribution.network;
                if(attribution.adgroup != null) installAdgroup = attribution.adgroup;
                if(attribution.campaign != null) installCampaign = attribution.campaign;
                if(attribution.creative != null) installCreative = attribution.creative;

                Map<String, Object> map = new HashMap<>();
                map.put("installNetwork", installNetwork);
                map.put("installAdgroup", installAdgroup);
                map.put("installCampaign", installCampaign);
                map.put("installCreative", installCreative);
                // DataLayer.push with a key and a value is equivalent to pushing a one-entry map,
                // so the whole parameter map lands under "app.installed".
                cc.push("app.installed", map);

                Log.v("GTM DH", "Success [app.installed]");
                Log.v("GTM DH PUSH", "[Event] app.installed [Params] "
                        + "installNetwork:" + installNetwork
                        + " ,installAdgroup:" + installAdgroup
                        + " ,installCampaign:" + installCampaign
                        + " ,installCreative:" + installCreative);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [app.installed]");
            e.printStackTrace();
        }
    }

    // App opened
    public void trackAppOpened(Context ctx, String dpLk) {
        // Chooses one campaign source: a stored tag-tracking object wins, then the stored tracking
        // result, and when both are missing nothing is pushed at all. A tracking result whose
        // campaign name is "Not set" produces a non-campaign push with empty source, campaign and
        // medium plus an empty campaignCode, which only that branch adds. Any other name yields a
        // campaign push built from its source, name and medium.
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                TrackingResult tr = AppPreferences.getTrackingObject(ctx);
                GTMTracking gtmTracking = AppPreferences.getGtmTrackingObject(ctx);

                Country cntry = AppPreferences.getCountry(ctx);
                // shopCountry uses the stored country when present; otherwise it keeps whatever
                // the country field last held, which may be the placeholder.
                if(cntry != null) {
                    this.country = cntry.getName();
                }

                // A null deep link is sent as an empty string, so the deeplink key carries text in
                // every branch.
                if (dpLk == null){
                    dpLk = "";
                }
                Map<String, Object> map = new HashMap<>();
                if (gtmTracking != null) {
                    // isCampaign is sent as the text "True" or "False" with a capital first
                    // letter, unlike the lowercase flags that String.valueOf produces in other
                    // pushes.
                    map.put("isCampaign", "True");
                    map.put("source", gtmTracking.getUtm_source());
                    map.put("campaign", gtmTracking.getUtm_campaign());
                    map.put("medium", gtmTracking.getUtm_medium());
                    map.put("shopCountry", this.country);
                    map.put("deeplink", dpLk);

                    cc.push("app.opened", map);
                    Log.v("GTM DH", "Success [app.opened]");
                    Log.v("GTM DH PUSH", "[Event] app.opened [Params] " + map);
                } else if (tr != null) {
                    // getCampaignName() is used without a null check, so a null name throws here
                    // and the catch below drops the push.
                    if (tr.getCampaignName().equals("Not set")) {
                        map.put("isCampaign", "False");
                        map.put("source", "");
                        map.put("campaign", "");
                        map.put("medium", "");
                        map.put("shopCountry", this.country);
                        map.put("campaignCode", "");
                        map.put("deeplink", dpLk);

                        cc.push("app.opened", map);
                        Log.v("GTM DH", "Success");
                        Log.v("GTM DH PUSH", "[Event] app.opened [Params] " + map);
                    } else {
                        map.put("isCampaign", "True");
                        map.put("source", tr.getCampaignSource());
                        map.put("campaign", tr.getCampaignName());
                        map.put("medium", tr.getCampaignMedium());
                        map.put("shopCountry", this.country);
                        map.put("deeplink", dpLk);

                        cc.push("app.opened", map);
                        Log.v("GTM DH", "Success [app.opened]");
                        Log.v("GTM DH PUSH", "[Event] app.opened [Params] " + map);
                    }
                }
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [app.opened]");
            e.printStackTrace();
        }
    }

    // Screen opened
    public void trackScreenOpened(Context ctx, Session session,
                                  String screenName, String screenTye) {
        // Sends the given screen name and type with the base location fields and a login state.
        // The breadcrumb is always empty here, and the session is read before buildBaseParams, so
        // a null session throws and drops the push.
        try {
            Map<String, Object> map = new HashMap<>();
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                boolean userLoggedIn = false;
                String userId = "";

                // A user counts as logged in when the session id is non-null and not equal to an
                // empty string, or else when the stored preference id is not 0L; the id sent is
                // the one that decided it, or an empty string. Example: no session id and a stored
                // id of 42 give userLoggedIn "true" and userId "42".
                if (session.getUserId() != null && !session.getUserId().equals("")) {
                    userId = String.valueOf(session.getUserId());
                    userLoggedIn = true;
                } else if (!AppPreferences.getUserId(ctx).equals(0l)) {
                    userId = String.valueOf(AppPreferences.getUserId(ctx));
                    userLoggedIn = true;
                }

                map = buildBaseParams(ctx, session, false);
                map.put("screenName", screenName);
                map.put("screenType", screenTye);
                map.put("screenBreadCrumb", "");
                // The flag goes out as the text "true" or "false", matching the string values used
                // for the rest of the push.
                map.put("userLoggedIn", String.valueOf(userLoggedIn));
                map.put("userId", userId);

                cc.push("screen.opened", map);

                Log.v("GTM DH", "Success [screen.opened]");
                Log.v("GTM DH PUSH", "[Event] screen.opened [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [screen.opened]");
            e.printStackTrace();
        }
    }

    // Address entered
    public void trackAddressSubmitted(Context ctx, String latitude, String longitude, Session session, String area) {

        // Remembers the area for later pushes and sends the coordinates exactly as passed in,
        // unlike most other methods, which read them from the session. The area is stored inside
        // the preference check, so when tracking is off it is not remembered either.
        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                String addr = "";

                // The street text is its name, then a space and its number when the number is
                // non-null: a street Elm with number 12 gives "Elm 12", and with no number just
                // "Elm". With no street the address stays empty. The other methods build the
                // address the same way.
                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }
                // Stored before the map is built, so the area is kept even if building or pushing
                // the map then fails.
                this.locationArea = area;

                map = buildBaseParams(ctx, session, false);
                map.put("locationLat", latitude);
                map.put("locationLon", longitude);
                map.put("locationAddress", addr);
                map.put("locationArea", area);

                cc.push("address.submitted", map);

                Log.v("GTM DH", "Success [address.submitted]");
                Log.v("GTM DH PUSH", "[Event] address.submitted [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [address.submitted]");
            e.printStackTrace();
        }
    }

    // Shop list loaded
    public void trackShopListLoaded(Context ctx, Session session, Category category, boolean sorting,
                                    int shopsShown, int shopsTotal,
                                    String shopIds, String shopNames, int featuredProductsQuantity) {

        // Reports what the list shows: shown and total shop counts, the featured-product count and
        // the caller's pre-joined shop ids and names. Location comes from the session, and the
        // area is the one remembered from the last address submission.
        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                String addr = "";

                boolean filteringSelected = true;
                // Sorting is taken from the caller as is; only filtering is worked out here from
                // the category.
                boolean sortingSelected = sorting;

                int categoryQuantity = 0;

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                // A category counts as a filter only when it is non-null and its name differs from
                // the all-categories label; then one category is reported as selected, otherwise
                // zero and no filtering. A null category name throws here and drops the push.
                if(category != null && !category.getName().equals(ctx.getString(R.string.all_categories)))
                {
                    filteringSelected = true;
                    categoryQuantity = 1;
                }
                else{
                    filteringSelected = false;
                }

                map = buildBaseParams(ctx, session, false);
                map.put("locationAddress", addr);
                // Latitude and longitude come from the session's tracking getters, not from the
                // values passed to trackAddressSubmitted.
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("locationArea", locationArea);
                map.put("shopCategorySelectedQuantity", String.valueOf(categoryQuantity));
                map.put("shopFilteringSelected", String.valueOf(filteringSelected));
                map.put("shopSortingSelected", String.valueOf(sortingSelected));
                map.put("shopQuantityShown", String.valueOf(shopsShown));
                map.put("shopQuantityTotal", String.valueOf(shopsTotal));
                map.put("featuredProducts", String.valueOf(featuredProductsQuantity));
                map.put("shopIds", shopIds);
                map.put("shopNames", shopNames);

                cc.push("shop_list.loaded", map);

                Log.v("GTM DH", "Success [shop_list.loaded]");
                Log.v("GTM DH PUSH", "[Event] shop_list.loaded [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [shop_list.loaded]");
            e.printStackTrace();
        }
    }

    // Shop clicked
    public void trackShopClicked(Context ctx, Session session, long shopId, boolean shopSponsoring, boolean shopFeaturedProduct) {

        // Sends the shop id and both flags as text on top of the location fields, so id 15 with
        // sponsoring true gives "15" and "true".
        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                String addr = "";

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                map = buildBaseParams(ctx, session, false);
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("locationArea", locationArea);
                map.put("shopId", String.valueOf(shopId));
                map.put("shopSponsoring", String.valueOf(shopSponsoring));
                map.put("featuredProduct", String.valueOf(shopFeaturedProduct));
                cc.push("shop.clicked", map);

                Log.v("GTM DH", "Success [shop.clicked]");
                Log.v("GTM DH PUSH", "[Event] shop.clicked [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [shop.clicked]");
            e.printStackTrace();
        }
    }

    /**
     * Logged-in state here comes from a non-empty user hash, not from the user id. The id is sent
     * as text when present and as an empty string when null, under the key userID. A null shop
     * throws at getId() and the push is dropped.
     */
    public void trackCallTrackingClicked(Context ctx, Session session, Restaurant shop) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                String addr = "";
                boolean userLoggedIn = false;
                String userId = "";

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                if (session.getUserId() != null) {
                    userId = String.valueOf(session.getUserId());
                }

                if(session.getUserHash() != null && !session.getUserHash().equals("")) {
                    userLoggedIn = true;
                }

                map = buildBaseParams(ctx, session, false);
                map.put("userID", userId);
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("locationArea", locationArea);
                map.put("shopId", String.valueOf(shop.getId()));
                map.put("shopName", shop.getName());
                map.put("userLoggedIn", String.valueOf(userLoggedIn));

                cc.push("call_tracking.clicked", map);

                Log.v("GTM DH", "Success [call_tracking.clicked]");
                Log.v("GTM DH PUSH", "[Event] call_tracking.clicked [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [call_tracking.clicked]");
            e.printStackTrace();
        }
    }

    /**
     * Adds the device's ANDROID_ID and the call duration as given by the caller. Unlike the click
     * push it sends no locationArea and no logged-in flag.
     */
    public void trackCallTrackingCompleted(Context ctx, Session session, Restaurant shop, long duration) {
        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                String addr = "";
                String userId = "";

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                if (session.getUserId() != null) {
                    userId = String.valueOf(session.getUserId());
                }

                // When this lookup returns null, String.valueOf below sends the text "null" as the
                // device id.
                String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

                map = buildBaseParams(ctx, session, false);
                map.put("userID", userId);
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("shopId", String.valueOf(shop.getId()));
                map.put("shopName", shop.getName());
                map.put("deviceId", String.valueOf(deviceId));
                map.put("callDuration", String.valueOf(duration));

                cc.push("call_tracking.completed", map);
                Log.v("GTM DH", "Success [call_tracking.completed]");
                Log.v("GTM DH PUSH", "[Event] call_tracking.completed [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [call_tracking.completed]");
            e.printStackTrace();
        }
    }

    /**
     * Parses the shop's average rating first, so a null or non-numeric rating throws before any
     * map is built and the push is dropped. The same formatted rating goes out under two keys, and
     * two review counts are sent: the size of the reviews list and the valid-review count.
     * shopCategoryQuantity is the caller's cuisineQuantity, which need not match the number of
     * names in cuisineNames, as those stop at three. Currency is included.
     */
    public void trackShopDetailsLoaded(Context ctx, Session session, Restaurant shop, int cuisineQuantity, boolean popularProducts) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();
                Double avgRating = Double.parseDouble(shop.getAvgRating());

                String addr = "";
                String categoriesStr ="[";
                boolean shopOpen = false;

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                // Only the value 1 counts as open; any other value gives "false".
                if (shop.getOpened() == 1) {
                    shopOpen = true;
                }

                // At most the first three categories are listed. A separator goes between listed
                // entries. With three categories A, B and C this gives "[A, B, C]", and
                // with none it gives "[]".
                for (int i=0; (i<3) && (shop.getCategoriesObject().size() > i); i++){
                    // Every element of the category list is taken as a Category. Anything else
                    // throws and drops the event.
                    categoriesStr += shop.getCategoriesObject().get(i).getName();
                    // With more than three categories the loop stops after the third, and this
                    // test fails at i = 2, so no separator trails the last name: five categories
                    // still give "[A, B, C]".
                    if (i<2 && shop.getCategoriesObject().size() > i+1) {
                        categoriesStr += ", ";
                    }
                }

                categoriesStr+="]";

                map = buildBaseParams(ctx, session, true);
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("locationArea", locationArea);
                map.put("shopId", String.valueOf(shop.getId()));
                map.put("shopSponsoring", String.valueOf(shop.isGoldVip()));
                map.put("shopName", shop.getName());
                map.put("shopCategoryQuantity", String.valueOf(cuisineQuantity));
                map.put("shopRatingQuality", ratingFormat.format(avgRating));
                // getReviews() must be non-null, or the push is dropped at this line.
                map.put("shopRatingQuantity", String.valueOf(shop.getReviews().size()));
                map.put("shopOpen", String.valueOf(shopOpen));
                map.put("shopMinimumOrderValue", String.valueOf(shop.getMinDeliveryAmount()));
                map.put("shopDeliveryFee", String.valueOf(shop.getShippingAmount()));
                map.put("hasPopularDishesCarousel", String.valueOf(popularProducts));
                map.put("avg_vendor_rating", ratingFormat.format(avgRating));
                map.put("vendor_reviews", String.valueOf(shop.getValidReviewsCount()));
                map.put("cuisineNames", categoriesStr);

                cc.push("shop_details.loaded", map);

                Log.v("GTM DH", "Success [shop_details.loaded]");
                Log.v("GTM DH PUSH", "[Event] shop_details.loaded [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [shop_details.loaded]");
            e.printStackTrace();
        }
    }

    /**
     * The user id goes through String.valueOf, so a missing id becomes the text "null" rather than
     * an empty string. Logged-in state again comes from the user hash, and the deep link is sent
     * as given.
     */
    public void trackProfileShareClicked(Context ctx, Session session, Restaurant shop, String deepLink) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();
                String addr = "";
                boolean userLoggedIn = false;

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                if(session.getUserHash() != null && !session.getUserHash().equals("")) {
                    userLoggedIn = true;
                }

                map = buildBaseParams(ctx, session, false);
                map.put("userID", String.valueOf(session.getUserId()));
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("shopId", String.valueOf(shop.getId()));
                map.put("shopName", shop.getName());
                map.put("userLoggedIn", String.valueOf(userLoggedIn));
                map.put("sharedDeeplink", deepLink);

                cc.push("profile_share.clicked", map);

                Log.v("GTM DH", "Success [profile_share.clicked]");
                Log.v("GTM DH PUSH", "[Event] profile_share.clicked [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [profile_share.clicked]");
            e.printStackTrace();
        }
    }

    /**
     * Marks a product as popular when its rating's integer part is above zero or the caller's
     * isSelected flag is set, and sends that same flag as sectionType. The screen name and type
     * are fixed strings in this method.
     */
    public void trackProductClicked(Context ctx, Session session, MenuProduct product, boolean isSelected) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                boolean isPpProd;

                // The single | evaluates both sides, so getRating() is called even when isSelected
                // is true. intValue truncates, so a rating of 0.7 counts as 0 and is popular only
                // when isSelected is true. A null rating throws and drops the push.
                if (product.getRating().intValue() >0 | isSelected){
                    isPpProd = true;
                }
                else{
                    isPpProd = false;
                }


                String addr = "";

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                map = buildBaseParams(ctx, session, false);
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("screenName", "RestaurantMenu");
                map.put("screenType", "shop_details");
                // getSection() must be non-null, or the push is dropped.
                map.put("sectionName", product.getSection().getSectionName());
                map.put("sectionType", String.valueOf(isSelected));
                map.put("productHasCustomPhoto", String.valueOf(product.hasCustomPhoto()));
                map.put("popularProduct", String.valueOf(isPpProd));

                cc.push("product.clicked", map);

                Log.v("GTM DH", "Success [product.clicked]");
                Log.v("GTM DH PUSH", "[Event] product.clicked [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [product.clicked]");
            e.printStackTrace();
        }
    }

    /**
     * Here popularity comes from a positive integer rating or a custom photo, not from a selection
     * flag as in trackProductClicked. Currency is included, and device maker, model and the
     * computed screen diagonal are added to the product fields.
     */
    public void trackAddCartClicked(Context ctx, Session session, Restaurant shop, MenuProduct product, String appVersion, boolean featProd) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                boolean isPpProd;

                if (product.getRating().intValue() >0 | product.hasCustomPhoto()){
                    isPpProd = true;
                }
                else{
                    isPpProd = false;
                }

                String addr = "";

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                map = buildBaseParams(ctx, session, true);
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("shopId", String.valueOf(shop.getId()));
                map.put("shopName", shop.getName());
                // productDetails is "true" whenever the product has a non-null options object,
                // whatever that object holds.
                map.put("productDetails", String.valueOf((product.getOptions() == null ? false : true)));
                map.put("productSku", String.valueOf(product.getId()));
                map.put("productQuantity", String.valueOf(product.getCount()));
                map.put("productName", product.getName());
                map.put("productCategory", product.getSection().getSectionName());
                map.put("productVariant", "");
                map.put("productUnitSalePrice", "<productUnitSalePrice>");
                map.put("productUnitPrice", "<productUnitPrice>");
                map.put("user_id", String.valueOf(session.getUserId()));
                map.put("app_version", appVersion);
                // The diagonal is put as a boxed double, not as text, unlike most values in this
                // map.
                map.put("display_size", computeScreenDiagonal(ctx));
                map.put("device_manufacturer", Build.MANUFACTURER);
                map.put("device_model", Build.MODEL);
                map.put("device", "Phone");
                map.put("price", String.valueOf(product.getPrice()));
                map.put("productHasCustomPhoto", String.valueOf(product.hasCustomPhoto()));
                map.put("popularProduct", String.valueOf(isPpProd));
                map.put("featuredProduct",String.valueOf(featProd));

                cc.push("add_cart.clicked", map);

                Log.v("GTM DH", "Success [add_cart.clicked]");
                Log.v("GTM DH PUSH", "[Event] add_cart.clicked [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [add_cart.clicked]");
            e.printStackTrace();
        }
    }

    /**
     * Builds its map without buildBaseParams, so it uses the keys city, latitude and longitude
     * instead of the location keys. City falls back to the field's last value when the session has
     * none, and a null user id is sent as the text "null".
     */
    public void trackRemoveCartClicked(Context ctx, Session session, Restaurant shop, MenuProduct product, String appVersion) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                map = new HashMap<>();
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                // Writing the field here also changes the city that later pushes see when they
                // fall back to it.
                if(session.getSelectedCity() != null) {
                    city = session.getSelectedCity().getName();
                }

                map.put("user_id", String.valueOf(session.getUserId()));
                map.put("product_id", String.valueOf(product.getId()));
                map.put("vendor_id", String.valueOf(shop.getId()));
                map.put("vendor_name", shop.getName());
                map.put("price", String.valueOf(product.getPrice()));
                map.put("city", city);
                map.put("latitude", session.getLatitudeForGoogleTracking());
                map.put("longitude", session.getLongitudeForGoogleTracking());
                map.put("app_version", appVersion);
                map.put("display_size", computeScreenDiagonal(ctx));
                map.put("device_manufacturer", Build.MANUFACTURER);
                map.put("device_model", Build.MODEL);
                map.put("device", "Phone");

                cc.push("remove_cart.clicked", map);

                Log.v("GTM DH", "Success [remove_cart.clicked]");
                Log.v("GTM DH PUSH", "[Event] remove_cart.clicked [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [remove_cart.clicked]");
            e.printStackTrace();
        }
    }

    /**
     * Cart value is the session cart's total, so the session must hold a cart; a null cart drops
     * the push. Currency and the remembered area are included.
     */
    public void trackCheckoutClicked(Context ctx, Session session, Restaurant shop) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();
                String addr = "";

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                map = buildBaseParams(ctx, session, true);
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("locationArea", locationArea);
                map.put("shopId", String.valueOf(shop.getId()));
                map.put("cartValue", String.valueOf(session.getCart().getAmountTotal()));

                cc.push("checkout.clicked", map);

                Log.v("GTM DH", "Success [checkout.clicked]");
                Log.v("GTM DH PUSH", "[Event] checkout.clicked [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [checkout.clicked]");
            e.printStackTrace();
        }
    }

    /**
     * Same fields as the checkout click, plus whether the cart holds featured products.
     */
    public void trackCheckoutLoaded(Context ctx, Session session, Restaurant shop) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();
                String addr = "";

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                map = buildBaseParams(ctx, session, true);
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("locationArea", locationArea);
                map.put("shopId", String.valueOf(shop.getId()));
                map.put("cartValue", String.valueOf(session.getCart().getAmountTotal()));
                map.put("featuredProduct", String.valueOf(session.getCart().hasFeaturedProducts()));

                cc.push("checkout.loaded", map);

                Log.v("GTM DH", "Success [checkout.loaded]");
                Log.v("GTM DH PUSH", "[Event] checkout.loaded [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [checkout.loaded]");
            e.printStackTrace();
        }
    }

    /**
     * Sends the description of the method passed in, which is read separately from the session's
     * stored method that trackTransaction uses. No locationArea is sent here.
     */
    public void trackPaymentMethodChosen(Context ctx, Session session, Restaurant shop, PaymentMethod paymentMethod) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();
                String addr = "";

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }

                map = buildBaseParams(ctx, session, true);
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("shopId", String.valueOf(shop.getId()));
                map.put("cartValue", String.valueOf(session.getCart().getAmountTotal()));
                map.put("orderPaymentMethod", paymentMethod.getDescriptionES());

                cc.push("order_payment_method.chosen", map);

                Log.v("GTM DH", "Success [order_payment_method.chosen]");
                Log.v("GTM DH PUSH", "[Event] order_payment_method.chosen [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [order_payment_method.chosen]");
            e.printStackTrace();
        }
    }

    /**
     * Builds the purchase push: location, order flags and device details go in the top-level map,
     * and a nested ecommerce map holds currency, order id, revenue, shipping and one entry per
     * cart product. locationArea comes from the fcmArea argument rather than the remembered area.
     * Currency is read straight from the session's selected country with no fallback, so a session
     * without one drops the whole push. Some values are put as raw objects, such as user id,
     * acquisition flag and review count, while most are text.
     */
    public void trackTransaction(Context ctx, Session session, Restaurant shop, OrderDT orderDT, boolean isPreOrdr,
                                 boolean firstTransaction,Long order_id, boolean inAppAcquisition, String appVersion, String fcmArea) {
        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                String addr = "";
                String customerType = "";

                if (session.getEnteredStreet() != null && !session.getEnteredStreet().equals("")) {
                    addr = session.getEnteredStreet().getName() + (session.getEnteredStreet().getNumber() != null ? " " + session.getEnteredStreet().getNumber() : "");
                }
                if (firstTransaction) {
                    customerType = "acquisition";
                } else {
                    customerType = "reorder";
                }

                // When this lookup returns null, the raw null is stored under deviceID, since it
                // is put without String.valueOf.
                String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

                // one entry per cart product
                List<Object> products = new ArrayList<>();

                // Each cart line becomes a string map with name, id, price, the shop name as
                // brand, the section name as category, a fixed variant and the quantity. An empty
                // cart gives an empty products list.
                for (MenuProduct menuProduct : session.getCart().getProducts()) {
                    Map<String, String> mapProd = new HashMap<>();
                    mapProd.put("name", menuProduct.getName());
                    mapProd.put("id", String.valueOf(menuProduct.getId()));
                    mapProd.put("price", String.valueOf(menuProduct.getPrice()));
                    mapProd.put("brand", shop.getName());
                    mapProd.put("category", menuProduct.getSection().getSectionName());
                    mapProd.put("variant", "not set");
                    mapProd.put("quantity", String.valueOf(menuProduct.getCount()));
                    products.add(mapProd);
                }

                // Currency is left out of the base map here; it goes inside the ecommerce map
                // below.
                map = buildBaseParams(ctx, session, false);
                map.put("user_id", session.getUserId());
                map.put("locationAddress", addr);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                map.put("locationArea", fcmArea);
                map.put("shopId", String.valueOf(shop.getId()));
                map.put("shopName", String.valueOf(shop.getName()));
                // Uses the session's stored payment method, so a session without one throws and
                // drops the push.
                map.put("orderPaymentMethod", session.getPaymentMethod().getDescriptionES());
                map.put("orderPickup", String.valueOf((orderDT.pickup)));
                map.put("orderPreorder", String.valueOf(isPreOrdr));
                map.put("transactionType", customerType);
                map.put("app_version", appVersion);
                // Put as a boxed Boolean, not as text.
                map.put("in_app_acquisition", inAppAcquisition);
                map.put("display_size", computeScreenDiagonal(ctx));
                map.put("device_manufacturer", Build.MANUFACTURER);
                map.put("device_model", Build.MODEL);
                map.put("device", "Phone");
                map.put("total_transaction", String.valueOf(orderDT.totalAmount));
                map.put("deal", String.valueOf(orderDT.discount));
                map.put("avg_vendor_rating", shop.getAvgRating());
                map.put("vendor_reviews", shop.getValidReviewsCount());
                map.put("deviceID", deviceId);
                map.put("featuredProduct", String.valueOf(session.getCart().hasFeaturedProducts()));


                // DataLayer.mapOf takes alternating keys and values, and listOf takes the product
                // maps, giving the shape {currencyCode, purchase: {actionField: {id, revenue, tax,
                // shipping, coupon}, products: [...]}}. Revenue is the cart total, tax is fixed at
                // "0", shipping is the amount before discount, and a null order_id becomes the
                // text "null".
                Map<String, Object> ecommerce = DataLayer.mapOf("currencyCode", session.getSelectedCountry().getCurrencyIsoCode(),
                        "purchase", DataLayer.mapOf("actionField", DataLayer.mapOf("id", String.valueOf(order_id),
                                "revenue", String.valueOf(session.getCart().getAmountTotal()),
                                "tax", String.valueOf(0), "shipping",
                                String.valueOf(orderDT.shippingAmountNoDiscount), "coupon", "none"),
                                "products", DataLayer.listOf(products.toArray())));

                map.put("ecommerce", ecommerce);

                cc.push("transaction", map);
                Log.v("GTM DH", "Success [transaction]");
                Log.v("GTM DH PUSH", "[Event] transaction [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [transaction]");
            e.printStackTrace();
        }
    }

    /**
     * The push key is "register." followed by the status, so "completed" gives
     * "register.completed", and only that status carries the user id; other statuses send an empty
     * id. A null status throws at the comparison and drops the push.
     */
    public void trackRegistration(Context ctx, Session session, String status, String registrationType, String appVersion) {
        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                map = new HashMap<>();
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                String userId = "";

                if (status.equals("completed")) {
                    userId = String.valueOf(session.getUserId());
                }

                if(session.getSelectedCity() != null) {
                    city = session.getSelectedCity().getName();
                }

                map.put("registrationType", registrationType);
                map.put("userId", userId);
                map.put("city", city);
                map.put("latitude", session.getLatitudeForGoogleTracking());
                map.put("longitude", session.getLongitudeForGoogleTracking());
                map.put("app_version", appVersion);
                map.put("display_size", computeScreenDiagonal(ctx));
                map.put("device_manufacturer", Build.MANUFACTURER);
                map.put("device_model", Build.MODEL);
                map.put("device", "Phone");

                // The status is used verbatim in the key, so any status the caller passes creates
                // its own key.
                cc.push("register."+status, map);

                Log.v("GTM DH", "Success [register."+status+"]");
                Log.v("GTM DH PUSH", "[Event] register."+status+" [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [register"+status+"]");
            e.printStackTrace();
        }
    }

    /**
     * Pushes under "login." plus the status, with loginType fixed to email. Only the status
     * "succeeded" carries the user id; any other sends an empty id. City follows the same
     * session-or-last-value rule as trackRemoveCartClicked.
     */
    public void trackEmailLogin(Context ctx, Session session, String status, String appVersion) {
        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                map = new HashMap<>();
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                String userId = "";

                if (status.equals("succeeded")) {
                    userId = String.valueOf(session.getUserId());
                }

                if(session.getSelectedCity() != null) {
                    city = session.getSelectedCity().getName();
                }

                map.put("loginType", "email");
                map.put("userId", userId);
                map.put("city", city);
                map.put("latitude", session.getLatitudeForGoogleTracking());
                map.put("longitude", session.getLongitudeForGoogleTracking());
                map.put("app_version", appVersion);
                map.put("display_size", computeScreenDiagonal(ctx));
                map.put("device_manufacturer", Build.MANUFACTURER);
                map.put("device_model", Build.MODEL);
                map.put("device", "Phone");

                cc.push("login."+status, map);

                Log.v("GTM DH", "Success [login."+status+"]");
                Log.v("GTM DH PUSH", "[Event] login."+status+" [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [login."+status+"]");
            e.printStackTrace();
        }
    }

    /**
     * Same fields and status rules as trackEmailLogin, with the same push key; only the loginType
     * value tells the two apart.
     */
    public void trackFacebookLogin(Context ctx, Session session, String status, String appVersion) {
        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                map = new HashMap<>();
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                String userId = "";

                if (status.equals("succeeded")) {
                    userId = String.valueOf(session.getUserId());
                }

                if(session.getSelectedCity() != null) {
                    city = session.getSelectedCity().getName();
                }

                map.put("loginType", "Facebook");
                map.put("userId", userId);
                map.put("city", city);
                map.put("latitude", session.getLatitudeForGoogleTracking());
                map.put("longitude", session.getLongitudeForGoogleTracking());
                map.put("app_version", appVersion);
                map.put("display_size", computeScreenDiagonal(ctx));
                map.put("device_manufacturer", Build.MANUFACTURER);
                map.put("device_model", Build.MODEL);
                map.put("device", "Phone");

                cc.push("login."+status, map);

                Log.v("GTM DH", "Success [login."+status+"]");
                Log.v("GTM DH PUSH", "[Event] login."+status+" [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [login."+status+"]");
            e.printStackTrace();
        }
    }

    /**
     * Unlike the login pushes, the user id is sent on every call, as the text "null" when the
     * session has none.
     */
    public void trackLogout(Context ctx, Session session, String appVersion) {
        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                map = new HashMap<>();
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                if(session.getSelectedCity() != null) {
                    city = session.getSelectedCity().getName();
                }

                map.put("userId", String.valueOf(session.getUserId()));
                map.put("city", city);
                map.put("latitude", session.getLatitudeForGoogleTracking());
                map.put("longitude", session.getLongitudeForGoogleTracking());
                map.put("app_version", appVersion);
                map.put("display_size", computeScreenDiagonal(ctx));
                map.put("device_manufacturer", Build.MANUFACTURER);
                map.put("device_model", Build.MODEL);
                map.put("device", "Phone");

                cc.push("logout.submitted", map);

                Log.v("GTM DH", "Success [logout.submitted]");
                Log.v("GTM DH PUSH", "[Event] logout.submitted [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [logout.submitted]");
            e.printStackTrace();
        }
    }

    /**
     * The overall rating comes from the order's stored review score, while the three sub-ratings
     * are the caller's ints. The order data must carry a review and a restaurant, or the push is
     * dropped. Base location, the remembered area and device details are included.
     */
    public void trackReviewSubmitted(Context ctx, Session session, OrdersListData data, int foodRating,
                                     int speedRating, int serviceRating, String appVersion) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                map = buildBaseParams(ctx, session, false);
                map.put("userId", String.valueOf(session.getUserId()));
                map.put("locationArea", locationArea);
                map.put("locationLat", session.getLatitudeForGoogleTracking());
                map.put("locationLon", session.getLongitudeForGoogleTracking());
                // getGeneralScore() is read from the stored review, not computed from the three
                // ratings passed in.
                map.put("rating", String.valueOf(data.getReview().getGeneralScore()));
                map.put("speed_rating", String.valueOf(speedRating));
                map.put("food_rating", String.valueOf(foodRating));
                map.put("service_rating", String.valueOf(serviceRating));
                map.put("transaction_id", String.valueOf(data.getOrderId()));
                map.put("shopId", String.valueOf(data.getRestaurant().getId()));
                map.put("shopName", data.getRestaurant().getName());
                map.put("app_version", appVersion);
                map.put("display_size", computeScreenDiagonal(ctx));
                map.put("device_manufacturer", Build.MANUFACTURER);
                map.put("device_model", Build.MODEL);
                map.put("device", "Phone");

                cc.push("review.submitted", map);

                Log.v("GTM DH", "Success [review.submitted]");
                Log.v("GTM DH PUSH", "[Event] review.submitted [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [review.submitted]");
            e.printStackTrace();
        }
    }

    /**
     * Pushes under the same "review.submitted" key as trackReviewSubmitted, carrying only the base
     * location fields and the three strings given; which review push happened shows only in the
     * fields present.
     */
    public void trackReviewActionSubmitted(Context ctx, Session session, String type, String action, String clickLocation) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                map = buildBaseParams(ctx, session, false);
                map.put("type", type);
                map.put("action", action);
                map.put("clickLocation", clickLocation);

                cc.push("review.submitted", map);

                Log.v("GTM DH", "Success [review.submitted]");
                Log.v("GTM DH PUSH", "[Event] review.submitted [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [review.submitted]");
            e.printStackTrace();
        }
    }

    /**
     * Same key once more, with the base location fields and the type only.
     */
    public void trackReviewTypeSubmitted(Context ctx, Session session, String type) {

        Map<String, Object> map = new HashMap<>();
        try {
            if (AppPreferences.isUseGtmDh(ctx)) {
                DataLayer cc = TagManager.getInstance(ctx).getDataLayer();

                map = buildBaseParams(ctx, session, false);
                map.put("type", type);

                cc.push("review.submitted", map);

                Log.v("GTM DH", "Success [review.submitted]");
                Log.v("GTM DH PUSH", "[Event] review.submitted [Params] " + map);
            }
        } catch (Exception e) {
            Log.v("GTM DH", "Error [review.submitted]");
            e.printStackTrace();
        }
    }

    /**
     * Estimates the diagonal in inches from pixel size and density by Pythagoras. Example: 1080 x
     * 1920 px at 480 dpi gives 2.25 and 4.0 inches, and the square root of 5.0625 + 16 is about
     * 4.59. densityDpi is the screen's generalized density, so the result is an approximation.
     * Swapping width and height on rotation leaves it unchanged.
     */
    private double computeScreenDiagonal(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int widthPx = dm.widthPixels;
        int heightPx = dm.heightPixels;
        int dens = dm.densityDpi;
        // The division is in double, so a density of 0 gives Infinity here rather than throwing.
        double wi = (double) widthPx / (double) dens;
        double hi = (double) heightPx / (double) dens;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);

        return Math.sqrt(x + y);
    }
}

/*
 * Holds the addresses the services use as public static, non-final strings, so code can change
 * them at run time. JSONClient.post picks WS, WS1_5, WS2 or GOOGLE_MAPS_API per service; the other
 * fields give payment, static-map, image and terms addresses.
 */
package com.privodex.services.core;

/**
 * The Class WebClient.
 *
 * @param <R> The return object type
 */
public abstract class WebClient<R extends WSResult> {

    /**
     * The base URLs end with a slash because Retrofit resolves each endpoint path relative to the
     * base URL.
     */
    public static String WS = "https://mobile-api.food-orders.example/mobile/v1/";

    public static String WS1_5 = "https://mobile-api.food-orders.example/mobile/v1.5/";
    public static String WS2 = "https://mobile-api.food-orders.example/mobile/v2/";

    public static String DECIDIR_BUY_URL = "https://sps.decidir.com/services/t/1.1/FormPaymentAPI";
    public static String DECIDIR_REBUY_URL = "https://sps.decidir.com/services/t/1.1/FormPaymentTokenAPI";
    public static String GOOGLE_MAPS_API = "https://maps.googleapis.com/maps/api/geocode/";
    /**
     * Relative endpoint under GOOGLE_MAPS_API that asks for a JSON reply.
     */
    public static String GOOGLE_MAPS_API_ENDPOINT = "json";
    /**
     * Google's static maps, asked for one pixel to tell water from land.
     */
    public static String GOOGLE_STATIC_MAPS_API = "http://maps.googleapis.com/maps/api/staticmap";


    public static String AMAZON_IMAGES = "https://img.static-assets.example/";

    /**
     * These are joined once during class initialisation, so changing AMAZON_IMAGES later leaves
     * them unchanged.
     */
    public static String URL_IMAGE_PATH_SECTIONS = AMAZON_IMAGES + "menu-sections/";
    public static String URL_IMAGE_PATH_SMALL = AMAZON_IMAGES + "restaurants/small/";
    public static String URL_IMAGE_PATH_MEDIUM = AMAZON_IMAGES + "restaurants/medium/";
    public static String URL_IMAGE_PATH_LARGE = AMAZON_IMAGES + "restaurants/";
    public static String URL_PAYMENTS_IMAGES = AMAZON_IMAGES + "payment-methods/";
    public static String URL_PAYMENTS_IMAGES_RESULTS = AMAZON_IMAGES + "payment-methods/online-payments/results/";
    public static String URL_PAYMENTS_IMAGES_PROFILE = AMAZON_IMAGES + "payment-methods/online-payments/profile/";
    public static String URL_PAYMENTS_IMAGES_CHECKOUT = AMAZON_IMAGES + "payment-methods/online-payments/checkout/";
    public static String URL_CUSTOM_PHOTOS = AMAZON_IMAGES + "products/";
    public static String URL_FEATURED_PRODUCTS = AMAZON_IMAGES + "featured-products/";
    public static String URL_LANDINGS_IMAGES = AMAZON_IMAGES + "landings/";

    public static String URL_BANNER = AMAZON_IMAGES + "promos/";

    public static String URL_CONTEST = AMAZON_IMAGES + "contest/0km/icon/";

    public static String URL_SPECIAL_TAGS = AMAZON_IMAGES + "special-tags/android/";

    /**
     * Ends with a hyphen, so it is a prefix that needs a suffix before it forms a complete
     * address.
     */
    public static String TERMS_AND_LEGAL = "http://live.static-assets.example/stamps/mobile-terms-";
}

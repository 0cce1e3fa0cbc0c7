/*
 * Shows the restaurants in the static restaurants list as markers on a map, centered on a user
 * location taken from the session or stored preferences. It returns to the caller either the
 * restaurant whose info window was tapped or a cancel result. onCreate measures each row's
 * distance, sorts the list, then adds one marker per row whose title is the row index. markers,
 * restaurantLogos and restaurants stay aligned by that index, and the info window adapter and
 * click listener parse the title back to find their row. While the activity is resumed, logoLoader
 * downloads pending logos with Picasso and swaps each marker's placeholder icon for one drawn from
 * the logo, and any failure inside onCreate sets mapError, which stops that loader and is passed
 * back in the result.
 */
package com.privodex.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.SpecialTag;
import com.privodex.services.core.WebClient;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.GeoUtils;
import com.privodex.utils.Pair;
import com.privodex.utils.RatingIconProvider;
import com.privodex.utils.ResizeTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.R;

/**
 * Every exit goes through finishWithRestaurant or onBackPressed, so the caller always gets the
 * session back in the "extra_session" extra, whichever result code is set.
 */
public class MapActivity extends BaseActivity {
    private static final double[] distanceSteps = new double[] {
            5 * 36, 4 * 40, 3 * 48, 4 * 30, 4 * 24
    };
    /**
     * Static and shared: this activity removes a leading "header" row, sorts the list in place and
     * uses row positions as marker titles, so any other code reading it afterwards sees the
     * changed order.
     */
    public static ArrayList<Restaurant> restaurants;
    private GoogleMap map;
    private Marker userMarker;
    /**
     * Filled in the same order as restaurants after sorting, so markers.get(i) is the marker for
     * restaurants.get(i) and for restaurantLogos.get(i).
     */
    ArrayList<Marker> markers = new ArrayList<>();
    int refreshCount;
    /**
     * Created with the activity, so logoLoader runs on the thread that builds the activity, which
     * is where the marker icons are changed.
     */
    private Handler handler = new Handler();
    // Loads up to five pending logos per pass and redraws their markers, then schedules itself again.
    private Runnable logoLoader = new Runnable() {
        @Override
        public void run() {
            // count grows only for rows whose logo is not loaded, because the ++ sits behind the
            // && test; already loaded rows never use up the quota of five. For example, if rows 0,
            // 2, 3, 7, 8 and 9 are pending, this pass requests 0, 2, 3, 7 and 8, and row 9 waits
            // for a later pass. A row stays pending until its bitmap arrives, so a download still
            // running on the next pass is requested again.
            int count = 0;
            for (int i = 0; i < restaurants.size(); i++ ) {
                if (!restaurants.get(i).isLogoAlreadyLoaded() && (++count <= 5)) {
                    final ImageView iv = new ImageView(MapActivity.this);
                    // The row index travels with the ImageView as its tag and is parsed back in
                    // onBitmapLoaded, since the loop variable i keeps changing after the request
                    // is made.
                    iv.setTag(i);
                    // Held in imageTargets so the target stays strongly reachable while the
                    // download is running. Picasso holds targets weakly.
                    imageTarget = new Target() {

                        @Override
                        public void onPrepareLoad(Drawable arg0) {
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap logo, Picasso.LoadedFrom arg1) {
                            // Dropped first, so imageTargets holds only requests still waiting,
                            // even when the work below throws.
                            imageTargets.remove(this);
                            try {
                                int position = Integer.parseInt(iv.getTag().toString());
                                // Replaces the default logo for this row, so info windows opened
                                // from now on show the downloaded logo.
                                restaurantLogos.set(position, logo);
                                // A fresh marker layout is inflated each time, with attachToRoot
                                // false, so it is drawn off-screen and never added to the
                                // activity's views.
                                RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.map_marker, rootContainer, false);
                                ImageView markerLogo = (ImageView) rl.findViewById(R.id.marker_logo);
                                markerLogo.setImageBitmap(logo);
                                Bitmap bitmap = createMarkerBitmap(rl);
                                // The flag is set only after the icon bitmap is built, so if an
                                // earlier step throws, the row stays pending and a later pass
                                // requests it again.
                                restaurants.get(position).setLogoAlreadyLoaded(true);
                                iv.setImageBitmap(logo);
                                // Works only because markers was filled in the same sorted order
                                // as restaurants, so position picks this row's marker.
                                markers.get(position).setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable arg0) {
                            // The row's loaded flag stays false, so the next pass of logoLoader
                            // requests the logo again.
                            imageTargets.remove(this);
                        }
                    };
                    imageTargets.add(imageTarget);
                    // The URL is the small-image base path followed by the restaurant's logo name.
                    Picasso.with(getApplicationContext()).load(WebClient.URL_IMAGE_PATH_SMALL + restaurants.get(i).getLogo()).transform(new ResizeTransform((int) (1 * displayMetrics.density), 0)).into(imageTarget);
                }
            }
            refreshCount++;
            // Reschedules itself every 350 ms for as long as the activity is resumed, even after
            // every logo has loaded. onPause removes it and onResume posts it again.
            handler.postDelayed(this, 350);
        }
    };
    /**
     * One entry per marker, each starting as the shared default logo bitmap; the info window reads
     * from here when it opens.
     */
    ArrayList<Bitmap> restaurantLogos = new ArrayList<>();
    ArrayList<SpecialTag> specialTags;
    String specialTagsUrl = "";
    /**
     * Tag icon sizes in pixels, 19 dp times the screen density; at density 2.0 both are 38 px.
     */
    int tagHeight;
    int tagWidth;
    LatLng userLocation;
    LayoutInflater inflater;
    /**
     * Points at the most recently created target only; imageTargets is what keeps every pending
     * target reachable.
     */
    Target imageTarget;
    /**
     * Each pending Picasso target, removed in its own callback and cancelled in onDestroy.
     */
    ArrayList<Target> imageTargets = new ArrayList<>();
    ViewGroup rootContainer;
    /**
     * Set when onCreate throws; onResume then skips logoLoader, and onBackPressed reports the flag
     * to the caller.
     */
    boolean mapError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        rootContainer = (ViewGroup) findViewById(R.id.root_layout);
        try {
            setupCustomActionBar(getString(R.string.map_title), false, rootContainer, false);
            // The map comes from the extensions fragment, whose extended map accepts the
            // clustering settings and the extension marker types used below.
            SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
            map = smf.getExtendedMap();
            ClusteringSettings options = new ClusteringSettings();
            options.addMarkersDynamically(true);
            // Clustering is switched off, so each restaurant keeps its own marker on the map at
            // every zoom level.
            options.enabled(false);
            map.setClustering(options);
            map.getUiSettings().setZoomControlsEnabled(true);

            final Intent intent = getIntent();
            // On restore, the session and timeout start come from the saved state, and the
            // timeout check runs at once.
            if (savedInstanceState != null) {
                session = (Session) savedInstanceState.getSerializable("extra_session");
                calendar = (Calendar) savedInstanceState.getSerializable("calendar_timeout");

                // May call onBackPressed at once if the saved timeout start is too old, finishing
                // the activity while onCreate still runs.
                applyLoginResult();
            } else {
                session = (Session) intent.getSerializableExtra("extra_session");
                // On a fresh start, the timeout is measured from now.
                calendar = Calendar.getInstance();
            }

            // Removes a placeholder row named "header" before any index is used. An empty or null
            // list makes get(0) or the later loops throw, and the outer catch turns that into
            // mapError.
            if (restaurants != null && restaurants.get(0) != null && restaurants.get(0).getName().equals("header"))
                restaurants.remove(0);

            specialTags = session.getSpecialTag();
            specialTagsUrl = WebClient.URL_SPECIAL_TAGS;
            tagHeight = (int) (19 * displayMetrics.density);
            tagWidth = (int) (19 * displayMetrics.density);

            AppPreferences.setMapViewed(MapActivity.this, true);
            // Stored coordinates as strings; they are also used below for every distance,
            // whichever branch sets userLocation.
            Pair<String, String> coordinates = AppPreferences.getCoordinates(getApplicationContext());

            try {
                // For these four country codes, stored coordinates with a "0" part mean no saved
                // position. The map is then centered on the first row in its received order, since
                // the list is not sorted yet, and no user marker is drawn. Otherwise the stored
                // position is used and a user marker is added.
                if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("pa") || session.returnCountryCode().equals("ec")) {
                    if (coordinates.getFirst().equals("0") || coordinates.getSecond().equals("0")) {
                        if (restaurants != null && restaurants.get(0) != null) {
                            Double sourceLatitude = restaurants.get(0).getLatitude();
                            Double sourceLongitude = restaurants.get(0).getLongitude();
                            userLocation = new LatLng(sourceLatitude, sourceLongitude);
                        }
                    } else {
                        userLocation = new LatLng(Double.parseDouble(coordinates.getFirst()), Double.parseDouble(coordinates.getSecond()));
                        userMarker = map.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.user_location_title)));
                    }
                } else if (session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")) {
                    if (coordinates.getFirst().equals("0") || coordinates.getSecond().equals("0")) {
                        if (restaurants != null && restaurants.get(0) != null) {
                            Double sourceLatitude = restaurants.get(0).getLatitude();
                            Double sourceLongitude = restaurants.get(0).getLongitude();
                            userLocation = new LatLng(sourceLatitude, sourceLongitude);
                        }
                    } else {
                        userLocation = new LatLng(Double.parseDouble(coordinates.getFirst()), Double.parseDouble(coordinates.getSecond()));
                        userMarker = map.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.user_location_title)));
                    }
                } else {
                    // The order of preference is the entered street, then the home address, then
                    // the stored coordinates. An address without both coordinates sets no location
                    // at all, and the later branches are not tried.
                    if (session.getEnteredStreet() != null) {
                        if (session.getEnteredStreet().getLatitude() != null && session.getEnteredStreet().getLongitude() != null) {
                            double lat = Double.parseDouble(session.getEnteredStreet().getLatitude());
                            double lng = Double.parseDouble(session.getEnteredStreet().getLongitude());

                            // The address coordinates are saved to preferences and read back, so
                            // the distance loop below measures from this address and later screens
                            // see the same position.
                            AppPreferences.setCoordinates(getApplicationContext(), session.getEnteredStreet().getLatitude(), session.getEnteredStreet().getLongitude());
                            coordinates = AppPreferences.getCoordinates(getApplicationContext());
                            userLocation = new LatLng(lat, lng);
                            userMarker = map.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.user_location_title)));
                        }
                    } else if (session.getHomeAddress() != null) {
                        if (session.getHomeAddress().getLatitude() != null && session.getHomeAddress().getLongitude() != null) {
                            double lat = Double.parseDouble(session.getHomeAddress().getLatitude());
                            double lng = Double.parseDouble(session.getHomeAddress().getLongitude());

                            AppPreferences.setCoordinates(getApplicationContext(), session.getHomeAddress().getLatitude(), session.getHomeAddress().getLongitude());
                            coordinates = AppPreferences.getCoordinates(getApplicationContext());
                            userLocation = new LatLng(lat, lng);
                            userMarker = map.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.user_location_title)));
                        }
                    } else if (coordinates.getFirst() != null && coordinates.getSecond() != null) {
                        // Used only when the session has neither an entered street nor a home
                        // address.
                        userLocation = new LatLng(Double.parseDouble(coordinates.getFirst()), Double.parseDouble(coordinates.getSecond()));
                        userMarker = map.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.user_location_title)));
                    }
                }
            } catch (Exception e) {
                if (coordinates.getFirst() != null && coordinates.getSecond() != null) {
                    userLocation = new LatLng(Double.parseDouble(coordinates.getFirst()), Double.parseDouble(coordinates.getSecond()));
                    userMarker = map.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.user_location_title)));
                }
            }

            CameraUpdate center = CameraUpdateFactory.newLatLng(userLocation);
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(15.0F);
            // The camera jumps to the user location at once, then animates the zoom to level 15
            // around it.
            map.moveCamera(center);
            map.animateCamera(zoom);

            for (int i = 0; i < restaurants.size(); i++) {
                Double destineLatitude = restaurants.get(i).getLatitude();
                Double destineLongitude = restaurants.get(i).getLongitude();
                // Distances are measured from the stored preference coordinates, not from
                // userLocation; if either string is null or not a number, parseDouble throws and
                // the whole screen ends in mapError.
                Double distanceInfo = GeoUtils.haversineDistance(Double.parseDouble(coordinates.getFirst()), Double.parseDouble(coordinates.getSecond()), destineLatitude, destineLongitude);
                restaurants.get(i).setDistanceFromMe(distanceInfo);
            }

            // Sorted with Restaurant's own ordering before any marker is made, so the index
            // written into each marker title matches the sorted position used by markers,
            // restaurantLogos and the info window.
            Collections.sort(restaurants);

            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.map_marker, rootContainer, false);

            // One placeholder icon, drawn from the empty marker layout, is shared by every marker
            // until its logo arrives.
            Bitmap bitmap = createMarkerBitmap(rl);
            // Decoded once; every row in restaurantLogos starts with this same Bitmap object.
            Bitmap drawable = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.default_logo);

            for (int i = 0; i < restaurants.size(); i++) {
                LatLng ltlng = new LatLng(restaurants.get(i).getLatitude(), restaurants.get(i).getLongitude());

                // The title carries the row index as text, such as "12", which the info window and
                // click listener parse back with Integer.parseInt.
                Marker marker = map.addMarker(new MarkerOptions().position(ltlng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title("" + i));

                markers.add(marker);
                restaurantLogos.add(drawable);
                // Reset for every row, so logoLoader fetches all logos again for this screen even
                // if an earlier visit had loaded them.
                restaurants.get(i).setLogoAlreadyLoaded(false);
            }

            // Strings, colors and margins are read once here and captured by the adapter, instead
            // of on every info window.
            final int greenColor = getResources().getColor(R.color.green);
            final int redColor = getResources().getColor(R.color.red);
            final String closed = getString(R.string.closed);
            final String closingAt = getString(R.string.closing_at);
            getString(R.string.closes_today);
            getString(R.string.closed_today);
            final String isShippingAmount = getString(R.string.shipping);
            final String minDeliveryAmountString = getString(R.string.min_delivery);
            final String currency = session.getCurrencySymbol();
            // Discount text margins in pixels from dp values, for one-digit and longer discount
            // values.
            final int oneDigitLeftMargin = (int) (18 * displayMetrics.density);
            final int oneDigitTopMargin = (int) (7 * displayMetrics.density);
            final int oneDigitCentsLeftMargin = (int) (18 * displayMetrics.density);
            final int twoDigitsLeftMargin = (int) (13 * displayMetrics.density);
            final int twoDigitsCentsLeftMargin = (int) (18 * displayMetrics.density);
            final int twoDigitsTopMargin = (int) (7 * displayMetrics.density);
            // getInfoWindow builds the whole window. When it returns null, the map asks
            // getInfoContents, which also returns null, so the map's default window is used.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    View view = null;
                    try {

                        // The user's own marker has a non-numeric title, so parseInt throws there
                        // and the catch below returns null.
                        Restaurant restaurant = restaurants.get(Integer.parseInt(marker.getTitle()));

                        view = inflater.inflate(R.layout.map_info_window, rootContainer, false);

                        ImageView iv = (ImageView) view.findViewById(R.id.info_logo);
                        int pos = Integer.parseInt(marker.getTitle());
                        // Shows whatever logo is stored at the moment the window opens: the
                        // default logo until logoLoader has replaced it.
                        iv.setImageBitmap(restaurantLogos.get(pos));

                        TextView tv = (TextView) view.findViewById(R.id.restaurant_name);
                        tv.setText(restaurant.getName());
                        tv.setTypeface(robotoMedium);

                        ImageView favorite = (ImageView) view.findViewById(R.id.favorite_icon);
                        // The heart icon shows only when the favorites feature is on and the
                        // session has a user hash.
                        if (getResources().getBoolean(R.bool.favorites_enabled)) {
                            if (session.getUserHash() == null)
                                favorite.setVisibility(View.GONE);
                            else {
                                favorite.setVisibility(View.VISIBLE);
                                if (restaurant.isFavorite())
                                    favorite.setImageResource(R.drawable.favorite_on);
                                else
                                    favorite.setImageResource(R.drawable.favorite_off);
                            }
                        } else
                            favorite.setVisibility(View.GONE);

                        TextView openCloseText = (TextView) view.findViewById(R.id.open_close_text);
                        openCloseText.setTypeface(robotoLight);
                        // A value of 2 shows "closing at" with the hour and minute from
                        // getNextHour; above 2 shows the closed label; anything else hides the
                        // line. For a value whose part after "T" is "22:30:00", splitting on ":"
                        // gives "22" and "30", so the text reads closingAt plus " 22:30".
                        if (restaurant.getOpened() == 2) {
                            String formatedHour[] = restaurant.getNextHour().split("T")[1].split(":");
                            String time = closingAt + " " + formatedHour[0] + ":" + formatedHour[1];
                            openCloseText.setText(time);
                            openCloseText.setTextColor(greenColor);
                            openCloseText.setBackgroundResource(R.color.green_background);
                            openCloseText.setVisibility(View.VISIBLE);
                        } else if (restaurant.getOpened() > 2) {
                            openCloseText.setText(closed);
                            openCloseText.setTextColor(redColor);
                            openCloseText.setBackgroundResource(R.color.red_background);
                            openCloseText.setVisibility(View.VISIBLE);
                        } else
                            openCloseText.setVisibility(View.GONE);

                        ImageView noReviews = (ImageView) view.findViewById(R.id.no_reviews_image);
                        TextView noReviewsText = (TextView) view.findViewById(R.id.no_reviews_text);
                        noReviewsText.setTypeface(robotoLight);

                        TextView ratingText = (TextView) view.findViewById(R.id.rating_text);
                        // Locale.US keeps a dot as the decimal separator, and one decimal is
                        // shown; a score of 4.26 becomes "4.3".
                        ratingText.setText(String.format(Locale.US, "%.1f", restaurant.getGeneralScore()));
                        ratingText.setTypeface(robotoRegular);
                        ImageView ratingImage = (ImageView) view.findViewById(R.id.rating_image);
                        TextView ratingsCount = (TextView) view.findViewById(R.id.ratings_count);
                        ratingsCount.setTypeface(robotoLight);
                        // With at least one valid review, the rating icon and plural count show;
                        // otherwise the no-reviews image and text replace the score, icon and
                        // count.
                        if (restaurant.getValidReviewsCount() >= 1) {
                            ratingImage.setImageResource(RatingIconProvider.getInstance().getIconForRating(restaurant.getGeneralScore()));
                            ratingImage.setVisibility(View.VISIBLE);
                            ratingsCount.setText(getResources().getQuantityString(R.plurals.reviews_count, restaurant.getValidReviewsCount(), restaurant.getValidReviewsCount()));
                            ratingsCount.setVisibility(View.VISIBLE);
                        } else {
                            noReviews.setVisibility(View.VISIBLE);
                            noReviewsText.setVisibility(View.VISIBLE);
                            ratingText.setVisibility(View.GONE);
                            ratingImage.setVisibility(View.GONE);
                            ratingsCount.setVisibility(View.GONE);
                        }

                        TextView categoriesText = (TextView) view.findViewById(R.id.categories_text);
                        categoriesText.setTypeface(robotoLight);
                        String[] categoriesListString = restaurant.getTopCategoriesAsString();
                        // At most two top categories are shown, with dots removed and joined by
                        // the separator string.
                        if (categoriesListString.length == 0)
                            categoriesText.setVisibility(View.GONE);
                        else {
                            if (categoriesListString.length == 1)
                                categoriesText.setText(categoriesListString[0].replace(".", ""));
                            else
                                categoriesText.setText(categoriesListString[0].replace(".", "") + getString(R.string.separator) + categoriesListString[1].replace(".", ""));
                            categoriesText.setVisibility(View.VISIBLE);
                        }

                        TextView deliveryTimeText = (TextView) view.findViewById(R.id.delivery_info_text);
                        deliveryTimeText.setTypeface(robotoLight);
                        boolean hasDelivery = false;
                        if (restaurant.isDeliveryTimeEnabled()) {
                            hasDelivery = true;
                            // Times without "horas" are compacted: apostrophes, "Entre" and spaces
                            // are removed and each "y" becomes "-". For example, "Entre 30' y 45'"
                            // becomes "30-45", then " min" is appended.
                            if (!restaurant.getDeliveryTime().contains("horas")) {
                                String formatedDeliveryTime = restaurant.getDeliveryTime().replace("\'", "").replace("y", "-").replace("Entre", "").replace(" ", "") + " min";
                                deliveryTimeText.setText(formatedDeliveryTime);
                            } else
                                deliveryTimeText.setText(restaurant.getDeliveryTime());
                        }
                        // Shipping and minimum amounts are appended to whatever the delivery line
                        // already holds, each after the separator. The line's visibility depends
                        // only on hasDelivery, so these amounts show only when delivery time is
                        // enabled.
                        if (restaurant.isShippingEnabled()) {
                            if (restaurant.isRestaurantShippingAmountIsPerecentage())
                                deliveryTimeText.setText((deliveryTimeText.getText() + getString(R.string.separator) + paddedDecimalFormat.format(restaurant.getShippingAmount()) + "% " + isShippingAmount));
                            else
                                deliveryTimeText.setText((deliveryTimeText.getText() + getString(R.string.separator) + currency + paddedDecimalFormat.format(restaurant.getShippingAmount()) + " " + isShippingAmount));

                        }
                        if (restaurant.isMinDeliveryEnabled())
                            deliveryTimeText.setText((deliveryTimeText.getText() + getString(R.string.separator) + currency + paddedDecimalFormat.format(restaurant.getMinDeliveryAmount()) + " " + minDeliveryAmountString));
                        if (hasDelivery) {
                            deliveryTimeText.setVisibility(View.VISIBLE);
                        } else {
                            deliveryTimeText.setVisibility(View.GONE);
                        }
                        View discountBackground = view.findViewById(R.id.discount_background);
                        TextView discountPercentText = (TextView) view.findViewById(R.id.discount_percent_text);
                        TextView discountValueTextCents = (TextView) view.findViewById(R.id.discount_cents_text);
                        TextView discountValueTextInt = (TextView) view.findViewById(R.id.discount_value_text);

                        discountPercentText.setTypeface(robotoRegular);
                        discountValueTextCents.setTypeface(robotoRegular);
                        discountValueTextInt.setTypeface(robotoMedium);

                        // setTextSize without a unit takes scaled pixels, so these sizes follow
                        // the user's font scale.
                        discountValueTextInt.setTextSize(18);
                        discountValueTextCents.setTextSize(7);
                        discountPercentText.setTextSize(8);

                        if (restaurant.isDiscountEnabled()) {
                            discountBackground.setVisibility(View.VISIBLE);
                            discountPercentText.setVisibility(View.VISIBLE);
                            discountValueTextCents.setVisibility(View.VISIBLE);
                            discountValueTextInt.setVisibility(View.VISIBLE);

                            String discountValue = String.valueOf(restaurant.getDiscount());
                            discountValueTextInt.setText(discountValue);
                            RelativeLayout.LayoutParams discountValueTextIntLayoutParams = (RelativeLayout.LayoutParams) discountValueTextInt.getLayoutParams();
                            RelativeLayout.LayoutParams discountValueTextCentsLayoutParams = (RelativeLayout.LayoutParams) discountValueTextCents.getLayoutParams();
                            // When the discount value has a single character, it gets the
                            // one-digit margins; any longer value uses the two-digit margins.
                            if (discountValue.length() == 1) {
                                discountValueTextIntLayoutParams.setMargins(oneDigitLeftMargin, oneDigitTopMargin, 0, 0);
                                discountValueTextCentsLayoutParams.setMargins(oneDigitCentsLeftMargin, 0, 0, 0);
                            } else {
                                discountValueTextIntLayoutParams.setMargins(twoDigitsLeftMargin, twoDigitsTopMargin, 0, 0);
                                discountValueTextCentsLayoutParams.setMargins(twoDigitsCentsLeftMargin, 0, 0, 0);
                            }
                            discountValueTextInt.setLayoutParams(discountValueTextIntLayoutParams);
                            discountValueTextCents.setLayoutParams(discountValueTextCentsLayoutParams);
                        } else {

                            discountBackground.setVisibility(View.GONE);
                            discountPercentText.setVisibility(View.GONE);
                            discountValueTextCents.setVisibility(View.GONE);
                            discountValueTextInt.setVisibility(View.GONE);
                        }

                        TextView imageNew = (TextView) view.findViewById(R.id.new_label);
                        // The name is aligned with the "new" label's left edge and padded with
                        // eight spaces so its text starts after the label. Without the label, the
                        // name sits right of it with a 7 dp margin. The view is inflated fresh for
                        // each window, so these rules do not pile up.
                        if (restaurant.isNew()) {
                            imageNew.setVisibility(View.VISIBLE);

                            RelativeLayout.LayoutParams restaurantNameLayoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                            restaurantNameLayoutParams.setMargins(0, 0, 0, 0);
                            restaurantNameLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, imageNew.getId());

                            tv.setLayoutParams(restaurantNameLayoutParams);
                            tv.setText("        " + restaurant.getName());
                        } else {
                            imageNew.setVisibility(View.GONE);

                            RelativeLayout.LayoutParams restaurantNameLayoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                            restaurantNameLayoutParams.setMargins((int) (7 * displayMetrics.density), 0, 0, 0);
                            restaurantNameLayoutParams.addRule(RelativeLayout.RIGHT_OF, imageNew.getId());

                            tv.setLayoutParams(restaurantNameLayoutParams);
                        }

                        LinearLayout payment_layout = (LinearLayout) view.findViewById(R.id.payment_layout);
                        LinearLayout payment_overflow_layout = (LinearLayout) view.findViewById(R.id.payment_overflow_layout);

                        View paymentIconsText = view.findViewById(R.id.payment_icons_text);

                        boolean hasPaymentMethods = false;
                        // True when at least one payment method has a non-null options list; a
                        // method with null options adds no icons below.
                        for (PaymentMethod method : restaurant.getPaymentMethods()) {
                            if (method.getOptions() != null) {
                                hasPaymentMethods = true;
                                break;
                            }
                        }
                        // The icon area is built when there are special tags and the restaurant
                        // has marks, or when any payment method has options; otherwise the whole
                        // area is hidden.
                        if ((specialTags != null && restaurant.getMarks() != null) || hasPaymentMethods) {
                            int index = 0;
                            boolean isFirstLevel = true;
                            // Counts icon slots: each payment icon takes one and each shown
                            // special tag takes two. Items counted up to 8 go in payment_layout
                            // and the rest in payment_overflow_layout; with 10 payment icons, 8 go
                            // in the main row and 2 overflow.
                            int payment_count = 0;
                            boolean isThereSpecialTags = false;
                            boolean isThereMarks = false;
                            payment_layout.removeAllViews();
                            for (int j = 0; j < restaurant.getPaymentMethods().size(); j++) {
                                PaymentMethod paymentMethod = restaurant.getPaymentMethods().get(j);
                                if (paymentMethod.getOptions() != null) {
                                    for (int k = 0; k < paymentMethod.getOptions().size(); k++) {
                                        ++payment_count;
                                        final ImageView iv2 = new ImageView(getApplicationContext());
                                        final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (15 * displayMetrics.density));
                                        // Only the very first payment icon has no left margin; the
                                        // rest get 5 dp so they are spaced apart.
                                        if (isFirstLevel) {
                                            isFirstLevel = false;
                                            lp2.setMargins(0, 0, 0, 0);
                                        } else
                                            lp2.setMargins((int) (5 * displayMetrics.density), 0, 0, 0);
                                        imageTarget = new Target() {

                                            @Override
                                            public void onPrepareLoad(Drawable arg0) {
                                            }

                                            @Override
                                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                                                imageTargets.remove(this);
                                                try {
                                                    // Scales the icon to 15 dp high while keeping its
                                                    // aspect ratio, multiplying before dividing to keep
                                                    // integer precision. A 60 x 30 bitmap at density 2.0
                                                    // gives a height of 30 px and a width of 60 * 30 /
                                                    // 30 = 60 px.
                                                    int w = bitmap.getWidth() * (int) (15 * displayMetrics.density) / bitmap.getHeight();
                                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv2.getLayoutParams();
                                                    // Picasso can deliver a bitmap cached in memory
                                                    // synchronously, inside into(), before iv2 has
                                                    // layout params. The fallback then writes into lp2,
                                                    // the same object set on iv2 right after the
                                                    // request, so the computed width survives.
                                                    if (layoutParams != null) {
                                                        layoutParams.height = (int) (15 * displayMetrics.density);
                                                        layoutParams.width = w;
                                                    } else {
                                                        layoutParams = lp2;
                                                        layoutParams.height = (int) (15 * displayMetrics.density);
                                                        layoutParams.width = w;
                                                    }
                                                    iv2.setLayoutParams(layoutParams);
                                                    iv2.setImageBitmap(bitmap);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onBitmapFailed(Drawable arg0) {
                                                imageTargets.remove(this);
                                            }
                                        };
                                        imageTargets.add(imageTarget);
                                        // The request URL is the payment image base path plus the
                                        // option's image name with ".png" turned into "-and.png",
                                        // so "visa.png" loads "visa-and.png".
                                        Picasso.with(getApplicationContext()).load(WebClient.URL_PAYMENTS_IMAGES_RESULTS + paymentMethod.getOptions().get(k).getImage().replace(".png", "-and.png")).into(imageTarget);
                                        iv2.setLayoutParams(lp2);
                                        if (payment_count < 9) {
                                            payment_layout.addView(iv2);
                                        } else {
                                            // index marks that the overflow row already has its
                                            // first item; that first item gets no left margin so
                                            // the row starts flush.
                                            if (index == 0) {
                                                index = 1;
                                                lp2.setMargins(0, 0, 0, 0);
                                                iv2.setLayoutParams(lp2);
                                            }
                                            // Despite its name, this flag records that the
                                            // overflow row is in use; once set, every later
                                            // special tag also goes to the overflow row.
                                            isThereSpecialTags = true;
                                            payment_overflow_layout.addView(iv2);
                                        }
                                        isThereMarks = true;
                                    }
                                }
                            }

                            // Only tags that are active and that the restaurant carries are shown.
                            for (int l = 0; specialTags != null && l < specialTags.size(); l++) {
                                if (specialTags.get(l).isActive() && restaurant.containsTags(specialTags.get(l).getTag())) {
                                    final ImageView iv2 = new ImageView(getApplicationContext());
                                    final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(tagWidth, tagHeight);
                                    // The first tag after any payment icons gets a 5 dp gap;
                                    // clearing hasPaymentMethods means no later tag gets it.
                                    if (hasPaymentMethods) {
                                        hasPaymentMethods = false;
                                        lp2.setMargins((int) (5 * displayMetrics.density), 0, 0, 0);
                                    } else
                                        lp2.setMargins(0, 0, 0, 0);
                                    iv2.setLayoutParams(lp2);

                                    TextView tagText = new TextView(getApplicationContext());
                                    // The dimension is in pixels; dividing by density and
                                    // truncating to int gives a whole number that setTextSize
                                    // takes as scaled pixels.
                                    tagText.setTextSize(((int) (getApplicationContext().getResources().getDimension(R.dimen.tag_text_size) / getApplicationContext().getResources().getDisplayMetrics().density)));
                                    tagText.setTextColor(getApplicationContext().getResources().getColor(R.color.tag_text));
                                    tagText.setTypeface(robotoLight);
                                    LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp4.setMargins((int) (5 * displayMetrics.density), 0, (int) (5 * displayMetrics.density), 0);
                                    tagText.setLayoutParams(lp4);


                                    boolean addSpecialTagToLayout = true;
                                    // A tag with an image file loads it straight into its
                                    // ImageView and takes two slots. A tag with neither a file nor
                                    // the "stamp" name is still added, with no image, empty text
                                    // and no slots counted.
                                    if (specialTags.get(l).getFile() != null) {
                                        isThereMarks = true;
                                        payment_count += 2;
                                        Picasso.with(getApplicationContext()).load(specialTagsUrl + specialTags.get(l).getFile()).into(iv2);
                                        tagText.setText(specialTags.get(l).getName());
                                    } else if (specialTags.get(l).getTag().equals("stamp")) {
                                        // The stamp tag shows only when the stamp state is
                                        // "ACTIVE", or "ABANDONED" with an average above zero.
                                        if (restaurant.getStamps().getState().equals("ACTIVE") || (restaurant.getStamps().getState().equals("ABANDONED") && restaurant.getStamps().getAverage() > 0)) {
                                            isThereMarks = true;
                                            payment_count += 2;
                                            iv2.setImageResource(R.drawable.stamp_icon);
                                            if (!AppPreferences.getUserHash(getApplicationContext()).equals("")) {
                                                String imageText = specialTags.get(l).getHasStampsTag();
                                                // With a stored user hash, the template is split on
                                                // "@@" and its second and third parts follow the
                                                // stamps held and needed. "@@ of @@ stamps" splits
                                                // into "", " of " and " stamps", so 3 held and 10
                                                // needed read "3 of 10 stamps". Without a hash, each
                                                // "@@" in the other template becomes the needed
                                                // count.
                                                String imageTextSplitted[] = imageText.split("@@");
                                                tagText.setText(restaurant.getStamps().getHas() + imageTextSplitted[1] + restaurant.getStamps().getNeeded() + imageTextSplitted[2]);
                                            } else
                                                tagText.setText(specialTags.get(l).getNoStampsTag().replace("@@", "" + restaurant.getStamps().getNeeded()));
                                        } else
                                            addSpecialTagToLayout = false;
                                    }
                                    // Placement order: once overflow is in use, tags go there;
                                    // otherwise into the main row while fewer than 9 slots are
                                    // counted; otherwise they start the overflow row.
                                    if (isThereSpecialTags && addSpecialTagToLayout) {
                                        payment_overflow_layout.addView(iv2);
                                        payment_overflow_layout.addView(tagText);
                                    } else if (payment_count < 9 && addSpecialTagToLayout) {
                                        payment_layout.addView(iv2);
                                        payment_layout.addView(tagText);
                                    } else if (addSpecialTagToLayout) {
                                        if (index == 0) {
                                            index = 1;
                                            lp2.setMargins(0, 0, 0, 0);
                                            iv2.setLayoutParams(lp2);
                                        }
                                        payment_overflow_layout.addView(iv2);
                                        payment_overflow_layout.addView(tagText);
                                        isThereSpecialTags = true;
                                    }
                                }
                            }
                            // The caption and main row show only if at least one payment icon or
                            // special tag with a file or shown stamp was added.
                            if (isThereMarks) {
                                paymentIconsText.setVisibility(View.VISIBLE);
                                payment_layout.setVisibility(View.VISIBLE);
                            } else {
                                paymentIconsText.setVisibility(View.GONE);
                                payment_layout.setVisibility(View.GONE);
                            }
                            if (isThereSpecialTags)
                                payment_overflow_layout.setVisibility(View.VISIBLE);
                        } else {
                            paymentIconsText.setVisibility(View.GONE);
                            payment_layout.setVisibility(View.GONE);
                            payment_overflow_layout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // Any failure leaves no custom view, so the map falls back to its default
                        // window for this marker.
                        e.printStackTrace();
                        view = null;
                    }
                    return view;
                }

                @Override
                public View getInfoContents(Marker arg0) {
                    return null;
                }
            });

            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                    try {
                        // Tapping the window of the user's own marker throws on the non-numeric
                        // title and is ignored by the catch.
                        Restaurant restaurant = restaurants.get(Integer.parseInt(marker.getTitle()));
                        finishWithRestaurant(restaurant);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // The map is left in whatever state it reached, and onResume will not start
            // logoLoader.
            mapError = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every download still pending, so no callback runs against this finished
        // activity.
        for (Target target : imageTargets) {
            Picasso.with(this).cancelRequest(target);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning screen may hand back an updated session, which replaces the current one
        // before the base class handles the result.
        if (data != null && data.hasExtra("extra_session")) {
            session = (Session) data.getSerializableExtra("extra_session");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Leaves the screen once the session timeout has passed, otherwise restarts the timer.
    public void applyLoginResult() {
        Calendar rightNow = Calendar.getInstance();
        // ApiConfig.maxAttempts is read as minutes and converted to milliseconds; if it were 10,
        // the limit would be 600000 ms.
        long changeMins = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);
        // Compares the elapsed time since calendar with the limit. If the limit is reached, the
        // screen is closed as if back was pressed; otherwise the timer restarts from now.
        if (rightNow.getTime().getTime() - calendar.getTime().getTime() >= changeMins)
            onBackPressed();
        else
            calendar = Calendar.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the logo passes while the screen is not visible; onResume posts them again.
        handler.removeCallbacks(logoLoader);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the first pass at once instead of waiting 350 ms, unless onCreate failed.
        if (!mapError)
            handler.post(logoLoader);
        // Checked on every resume, so returning after the timeout closes the screen.
        applyLoginResult();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent; the session was read in onCreate, so extras in a new
        // intent are not applied here.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Cancel result carrying the session and whether the map failed to set up.
        Intent intent = new Intent();
        intent.putExtra("extra_session", session);
        intent.putExtra("mapError", mapError);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void finishWithRestaurant(Restaurant restaurant) {
        // OK result with the chosen restaurant and the current session.
        Intent intent = new Intent();
        intent.putExtra("extra_restaurant", restaurant);
        intent.putExtra("extra_session", session);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the session and the current time, and restarts the timer from that time; on
        // restore, onCreate checks the timeout against this save time.
        outState.putSerializable("extra_session", session);

        Calendar rightNow = Calendar.getInstance();
        outState.putSerializable("calendar_timeout", rightNow);
        calendar = rightNow;
        super.onSaveInstanceState(outState);
    }

    /**
     * Renders a layout into a fixed 60 dp square bitmap for use as a marker icon; at density 2.0
     * that is 120 x 120 px.
     */
    public Bitmap createMarkerBitmap(RelativeLayout rl) {
        // Refreshed from resources before use, since the pixel size below depends on it.
        displayMetrics = getResources().getDisplayMetrics();

        int markerWidth = (int) (60 * displayMetrics.density);
        int markerHeight = (int) (60 * displayMetrics.density);

        rl.setLayoutParams(new RelativeLayout.LayoutParams(markerWidth, markerHeight));

        // The layout position does not shift what draw paints, because View.draw paints in the
        // view's own coordinates starting at 0,0.
        int x = 10, y = 100;

        // Measuring with EXACTLY forces the layout to the marker size, whatever its XML asks for,
        // so the bitmap and the layout match.
        rl.measure(View.MeasureSpec.makeMeasureSpec(rl.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rl.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        rl.layout(x, y, x + rl.getMeasuredWidth(), y + rl.getMeasuredHeight());

        // ARGB_8888 keeps an alpha channel, so areas the layout does not paint stay transparent on
        // the map.
        Bitmap b = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        rl.draw(c);

        return b;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The action bar's up button behaves like back and returns the cancel result.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}

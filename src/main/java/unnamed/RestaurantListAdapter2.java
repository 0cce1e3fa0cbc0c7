/*
 * Binds a list of restaurants to list rows. Each row is either a landing header or a full card
 * showing logo, name, payment and special tags, opening status, rating, top categories, delivery
 * and shipping text, a discount badge and a favorite toggle. The constructor reads labels, colors,
 * feature flags and screen density once, picks an image base URL by density, and fills a 51-entry
 * star drawable table that getView indexes by average rating. getView reuses rows through a
 * ViewHolder kept in the row tag and loads remote images with Picasso. Favorite flags live in
 * favoriteStates, which runs parallel to the list by position; a click flips a flag, reports it to
 * the listener and posts an animation whose end calls notifyDataSetChanged. updateData swaps the
 * list, currency and mode, but leaves the redraw to the caller.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.SpecialTag;
import com.privodex.services.core.WebClient;
import com.privodex.utils.ResizeTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * getCount, getItem and getView read the restaurants field rather than the list handed to the
 * super constructor, so after updateData the rows follow the new list.
 */
public class RestaurantListAdapter2  extends ArrayAdapter{

    /**
     * The list that rows are drawn from. getCount, getItem and getRestaurant index it by position,
     * and favoriteStates must keep the same length.
     */
    private List<Restaurant> restaurants;
    private List<Restaurant> filteredRestaurants;
    /**
     * Prints amounts with at most two decimals and no trailing zeros. For example, 12.50 prints as
     * 12.5 and 10.0 prints as 10.
     */
    private DecimalFormat priceFormat = new DecimalFormat( "0.##" );
    /**
     * Placed before shipping and minimum order amounts in the visible text. Set by the constructor
     * and replaced by updateData.
     */
    private String currencySymbol;
    Context context;
    /**
     * Read once from string resources in the constructor. separator joins the two categories and
     * each piece of the delivery line, while categorySeparatorDescription joins the categories in
     * the spoken description.
     */
    String shippingLabel, categorySeparatorDescription,minDeliveryLabel, openingSoonLabel, openedLabel, justOpenedLabel, bannerLabel, secondaryLabel, separator;
    /**
     * Catalogue of tags that getView walks in order for every restaurant. A tag is drawn only when
     * it is active and the restaurant contains its tag value.
     */
    ArrayList<SpecialTag> specialTags;
    Typeface primaryTypeface, secondaryTypeface, ratingTypeface;
    /**
     * The three colors are the text colors of the opening status label. stampWidth and stampHeight
     * are the pixel size of a 19dp special tag icon, computed in the constructor.
     */
    int openedColor, justOpenedColor, openingSoonColor, stampWidth, stampHeight;
    DisplayMetrics displayMetrics;
    /**
     * Prefix joined to each restaurant's logo name to form the logo URL. The constructor chooses
     * it from the screen density.
     */
    String imageBaseUrl = "";
    /**
     * currencyAccessibilityText is appended to the spoken shipping and minimum order amounts.
     * specialTagsUrl is the prefix for special tag image files.
     */
    String currencyAccessibilityText, specialTagsUrl = "";
    /**
     * When false, the favorite icon and button stay hidden whatever favoriteMode is. Read from a
     * boolean resource in the constructor.
     */
    private boolean favoritesEnabled = false;
    /**
     * Read from a boolean resource. When false, the special tag loop in getView never runs, though
     * payment images can still show.
     */
    private boolean specialTagsEnabled = false;
    /**
     * Indexed by an average rating from 0 to 50. Each entry holds the star image for the multiple
     * of five at or below its index.
     */
    int[] ratingDrawables = new int[51];
    /**
     * One flag per list position. The click handler reads and writes it by the position stored in
     * the button tag.
     */
    private ArrayList<Boolean> favoriteStates = new ArrayList<Boolean>();
    private RestaurantListeners.RestaurantListener favoriteListener;
    /**
     * True shows the favorite controls, provided favoritesEnabled is also true. It also switches
     * stamp text to the has-of-needed format.
     */
    private boolean favoriteMode = false;
    String favoriteAddedDescription, favoriteRemovedDescription;

    // Picasso only keeps weak references to its targets, so they are held here
    HashMap<String,Target> targetsByUrl = new HashMap<String, Target>();

    /**
     * Returns the Restaurant at position from the restaurants field. A position outside the list
     * throws from List.get.
     */
    @Override
    public Object getItem(int position) {
        return getRestaurant(position);
    }

    /**
     * restaurants must be non-null, because its size and favorite flags build favoriteStates. The
     * favorite argument becomes favoriteMode.
     */
    public RestaurantListAdapter2(Activity context, ArrayList<Restaurant> restaurants,String currency, RestaurantListeners.RestaurantListener favoriteListener, boolean favorite, String currencyCode, ArrayList<SpecialTag> specialTags,Typeface secondaryTypeface, Typeface ratingTypeface,Typeface primaryTypeface) {
        // The layout resource can be 0 because getView is overridden and inflates
        // restaurant_list_item itself.
        super(context, 0,restaurants);

        this.context = context;
        this.currencySymbol = currency;
        setRestaurants(restaurants);
        setFilteredRestaurants(restaurants);

        favoritesEnabled = context.getResources().getBoolean(R.bool.favorites_enabled);
        specialTagsEnabled = context.getResources().getBoolean(R.bool.special_tags_enabled);

        shippingLabel = this.context.getString(R.string.shipping_label);
        categorySeparatorDescription = this.context.getString(R.string.category_separator_description);
        minDeliveryLabel = this.context.getString(R.string.min_delivery_label);
        openingSoonLabel = this.context.getString(R.string.opening_soon_label);
        openedLabel = this.context.getString(R.string.opened_label);
        justOpenedLabel = this.context.getString(R.string.just_opened_label);
        bannerLabel = this.context.getString(R.string.banner_label);
        secondaryLabel = this.context.getString(R.string.secondary_label);
        separator = this.context.getString(R.string.separator);
        this.specialTags = specialTags;
        this.specialTagsUrl = WebClient.URL_SPECIAL_TAGS;
        favoriteAddedDescription = this.context.getString(R.string.favorite_added_description);
        favoriteRemovedDescription = this.context.getString(R.string.favorite_removed_description);

        openingSoonColor = context.getResources().getColor(R.color.opening_soon_text);
        openedColor = context.getResources().getColor(R.color.opened_text);
        justOpenedColor = context.getResources().getColor(R.color.just_opened_text);

        // The resource is looked up by name, for example "acc_currency_" plus the currency code.
        // getStringId returns 0 when nothing matches, and the text is then left empty.
        int currencyStringId = getStringId("acc_currency_" + currencyCode, this.context);
        this.currencyAccessibilityText = currencyStringId != 0 ? this.context.getString(currencyStringId) : "";

        targetsByUrl.clear();

        this.primaryTypeface = primaryTypeface;
        this.secondaryTypeface = secondaryTypeface;
        this.ratingTypeface = ratingTypeface;


        favoriteMode = favorite;
        this.favoriteListener = favoriteListener;

        // Keeps a favorite flag for each position, built from the initial list and rebuilt by
        // updateData. The click
        // handler and getView index it by list position, so it must stay the same length as the
        // list.
        for (int i = 0; i < restaurants.size(); i++) {
            if(restaurants.get(i).isFavorite()){
                favoriteStates.add(true);
            }else{
                favoriteStates.add(false);
            }
        }

        displayMetrics = context.getResources().getDisplayMetrics();

        stampHeight = (int)(19 * displayMetrics.density);
        stampWidth = (int)(19 * displayMetrics.density);
        // The margin fields are declared below, but Java runs field initializers before the
        // constructor body, so these lines still see the raw dp values. Each one is converted to
        // pixels exactly once here. For example, at density 1.5 the 19dp stamp becomes 28 px (28.5
        // truncated) and the 18dp single-digit margin becomes 27 px.
        singleDigitLeftMargin = (int)(singleDigitLeftMargin * displayMetrics.density);
        singleDigitTopMargin = (int)(singleDigitTopMargin * displayMetrics.density);
        singleDigitTextLeftMargin = (int)(singleDigitTextLeftMargin * displayMetrics.density);
        multiDigitLeftMargin = (int)(multiDigitLeftMargin * displayMetrics.density);
        multiDigitTopMargin = (int)(multiDigitTopMargin * displayMetrics.density);
        multiDigitTextLeftMargin = (int)(multiDigitTextLeftMargin * displayMetrics.density);

        // LOW uses the small image path, MEDIUM and HIGH use the medium path, and XHIGH and above
        // use the large path. Any densityDpi that matches none of these constants falls to the
        // medium path.
        switch(displayMetrics.densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_SMALL;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_MEDIUM;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_LARGE;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_LARGE;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_LARGE;
                break;
            default:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_MEDIUM;
                break;
        }

        // Buckets each index down to a multiple of five. Indexes 0 to 4 map to rating_0, index 37
        // maps to rating_35, and only index 50 reaches the final else and maps to rating_50.
        for (int j = 0; j < ratingDrawables.length; j++) {

           if(j < 5){
            ratingDrawables[j] = R.drawable.rating_0;
            }else if(j >= 5 && j < 10){
            ratingDrawables[j] = R.drawable.rating_5;
            }else if(j >= 10 && j < 15){
            ratingDrawables[j] = R.drawable.rating_10;
            }else if(j >= 15 && j < 20){
            ratingDrawables[j] = R.drawable.rating_15;
            }else if(j >= 20 && j < 25){
            ratingDrawables[j] = R.drawable.rating_20;
            }else if(j >= 25 && j < 30){
            ratingDrawables[j] = R.drawable.rating_25;
            }else if(j >= 30 && j < 35){
            ratingDrawables[j] = R.drawable.rating_30;
            }else if(j >= 35 && j < 40){
            ratingDrawables[j] = R.drawable.rating_35;
            }else if(j >= 40 && j < 45){
            ratingDrawables[j] = R.drawable.rating_40;
            }else if(j >= 45 && j < 50){
            ratingDrawables[j] = R.drawable.rating_45;
            }else{
            ratingDrawables[j] = R.drawable.rating_50;
            }

       }
    }

    /**
     * Returns the list object the adapter draws from. getCount and getRestaurant both go through
     * this method.
     */
    public List<Restaurant> getRestaurants() {
        return restaurants;
    }

    /**
     * Changes only the list reference. favoriteStates is left as it was, so callers other than
     * updateData must keep the two the same length.
     */
    public void setRestaurants(List<Restaurant> restaurants) {
        this.restaurants = restaurants;
    }

    /**
     * Looks up a resource of type string in the app's own package by its name. Any exception is
     * logged and the result stays 0.
     */
    private int getStringId(String name, Context context) {
        int result = 0;

        try {
            result = context.getResources().getIdentifier(name, "string",
                  context.getPackageName());
        } catch (Exception e) {
            Log.e("MenuApp", "Failure to get string id.", e);

        }

        return result;
    }

    /**
     * Counts the restaurants field, so the row count follows setRestaurants and updateData.
     */
    @Override
    public int getCount() {
        return getRestaurants().size();
    }

    /**
     * Plain positional lookup. An index past the end throws IndexOutOfBoundsException.
     */
    public Restaurant getRestaurant(int position) {
        return getRestaurants().get(position);
    }

    /**
     * Replaces the list, the currency and the mode, and drops the held image targets.
     * favoriteStates is rebuilt from the new list.
     * Callers still need to call notifyDataSetChanged to redraw.
     */
    public void updateData(ArrayList<Restaurant> restaurants, String currency, boolean favorite){
        // favoriteStates is rebuilt immediately after the list is replaced, so both have the same
        // length before the next getView reads them.
        setRestaurants(restaurants);
        favoriteStates.clear();
        for (int i = 0; i < restaurants.size(); i++) {
            favoriteStates.add(restaurants.get(i).isFavorite());
        }
        setFilteredRestaurants(restaurants);
        this.currencySymbol = currency;
        targetsByUrl.clear();
        this.favoriteMode = favorite;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
        final Restaurant restaurant = getRestaurant(position);

        try {

            // A recycled row already carries its ViewHolder in its tag, so the lookups and
            // typeface setup below run only once per inflated row.
            if (convertView != null) {
                holder = (ViewHolder) row.getTag();
            } else {
                row = LayoutInflater.from(getContext()).inflate(R.layout.restaurant_list_item, parent, false);
                holder = new ViewHolder();
                holder.contentLayout =(RelativeLayout)row.findViewById(R.id.content_layout);
                holder.landingHeaderText = (TextView)row.findViewById(R.id.landing_header);
                holder.logoImage = (ImageView)row.findViewById(R.id.logo);

                holder.discountContainer = row.findViewById(R.id.discount_container);
                holder.discountSymbolText = (TextView)row.findViewById(R.id.discount_symbol);
                holder.discountPercentText = (TextView)row.findViewById(R.id.discount_percent);
                holder.discountValueText = (TextView)row.findViewById(R.id.discount_value);

                holder.nameText = (TextView)row.findViewById(R.id.name);
                holder.statusText = (TextView)row.findViewById(R.id.status);
                holder.ratingStarsImage = (ImageView)row.findViewById(R.id.rating_stars);
                holder.reviewCountText = (TextView)row.findViewById(R.id.review_count);
                holder.categoriesText = (TextView)row.findViewById(R.id.categories);
                holder.deliveryInfoText = (TextView)row.findViewById(R.id.delivery_info);

                holder.favoriteIcon =  (ImageView)row.findViewById(R.id.favorite_icon);
                holder.favoriteButton = row.findViewById(R.id.favorite_button);

                holder.noReviewsIcon = (ImageView)row.findViewById(R.id.no_reviews_icon);
                holder.noReviewsText = (TextView)row.findViewById(R.id.no_reviews_text);
                holder.ratingScoreText = (TextView)row.findViewById(R.id.rating_score);

                holder.tagsRowSecond = (LinearLayout)row.findViewById(R.id.tags_second_row);
                holder.tagsContainer = row.findViewById(R.id.tags_container);
                holder.tagsRowFirst = (LinearLayout)row.findViewById(R.id.tags_first_row);

                holder.nameText.setTypeface(primaryTypeface);
                holder.noReviewsText.setTypeface(secondaryTypeface);
                holder.ratingScoreText.setTypeface(ratingTypeface);
                holder.discountValueText.setTypeface(primaryTypeface);
                holder.landingHeaderText.setTypeface(secondaryTypeface);
                holder.statusText.setTypeface(secondaryTypeface);
                holder.reviewCountText.setTypeface(secondaryTypeface);
                holder.categoriesText.setTypeface(secondaryTypeface);
                holder.deliveryInfoText.setTypeface(secondaryTypeface);
                // Raises the favorite button above its siblings in the same parent, so it draws on
                // top and takes touches where views overlap.
                holder.favoriteButton.bringToFront();

                // Stores the holder so later binds of this recycled view can skip findViewById.
                row.setTag(holder);

            }


            // A non-empty landing header turns the row into a header. The card content is hidden
            // and every later step of this bind is skipped.
            if (restaurant.getLandingHeader() != null && !restaurant.getLandingHeader().equals("")) {
                holder.contentLayout.setVisibility(View.GONE);
                holder.landingHeaderText.setVisibility(View.VISIBLE);
                holder.landingHeaderText.setText(restaurant.getLandingHeader());

            }
            else {

                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.landingHeaderText.setVisibility(View.GONE);

                // Picasso's into(ImageView) replaces any pending load for the same view, so a
                // recycled row does not end up showing the previous restaurant's logo.
                Picasso.with(getContext()).load(imageBaseUrl + restaurant.getLogo()).transform(new ResizeTransform((int)(3 * displayMetrics.density),0)).into(holder.logoImage);
                holder.nameText.setText(restaurant.getName());

                // showTags becomes true when any payment method has a non-null options list, even
                // an empty one. It decides whether the tag block runs at all.
                boolean showTags = false;
                for(PaymentMethod pm : restaurant.getPaymentMethods()){
                    if(pm.getOptions() != null){
                        showTags = true;
                        break;
                    }
                }

                // && binds tighter than ||, so this is (special tags usable) OR (payment options
                // exist). The special tag loop below checks the first part again, so it is
                // skipped when only payment options exist.
                if(specialTagsEnabled && specialTags != null && restaurant.getMarks() != null || showTags){

                    boolean tagsVisible = false;
                    boolean tagSecondRowVisible = false;
                    boolean firstImage = true;
                    boolean firstTagInSecondRow = true;
                    // amountOfTags sets how many slots the first row holds. Each payment image
                    // adds 1 and each special tag with an image adds 2. A tag goes to the first
                    // row while the running count is below 9.
                    int amountOfTags = 0;

                    // Both rows are emptied first, because a recycled row still holds the tag
                    // views of its previous restaurant.
                    holder.tagsRowFirst.removeAllViews();
                    holder.tagsRowSecond.removeAllViews();

                    for(int i=0; i<restaurant.getPaymentMethods().size(); i++){

                        PaymentMethod pm = restaurant.getPaymentMethods().get(i);

                        if(pm.getOptions() != null)
                             for(int y=0; y<pm.getOptions().size(); y++){

                                 amountOfTags ++;

                                 final ImageView paymentImage = new ImageView(getContext());

                                 // Payment images are 15dp tall. Their width wraps until the
                                 // bitmap arrives and onBitmapLoaded sets it.
                                 LinearLayout.LayoutParams paymentImageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(15 * displayMetrics.density));

                                  // The first payment image sits flush left and every later one
                                  // gets a 5dp left gap.
                                  if (firstImage) {
                                      firstImage = false;
                                      paymentImageLayoutParams.setMargins(0,0,0,0);
                                  }
                                  else{
                                      paymentImageLayoutParams.setMargins((int)(5 * displayMetrics.density),0,0,0);
                                  }

                                 final LinearLayout.LayoutParams paymentImageParams = paymentImageLayoutParams;

                                 // Holds the resize logic for one payment image. It is kept alive
                                 // through targetsByUrl until the next clear.
                                 Target target = new Target() {

                                     @Override
                                     public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                        // scales the image width to keep its aspect ratio at a fixed height
                                        int realWidth = (bitmap.getWidth() * ((int)(15 * displayMetrics.density))) / bitmap.getHeight();

                                         // For example, at density 2 the height is 30 px, so a
                                         // 60×20 bitmap gets width 60*30/20 = 90. If the view has
                                         // no params yet, the shared paymentImageParams object is
                                         // reused instead.
                                         LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) paymentImage.getLayoutParams();
                                         if (layoutParams != null) {
                                             layoutParams.height = (int)(15 * displayMetrics.density);
                                             layoutParams.width = realWidth;
                                         } else {
                                             layoutParams = paymentImageParams;
                                             layoutParams.height = (int)(15 * displayMetrics.density);
                                             layoutParams.width = realWidth;
                                         }
                                         paymentImage.setLayoutParams(layoutParams);

                                          paymentImage.setImageBitmap(bitmap);
                                     }
                                     @Override
                                     public void onBitmapFailed(Drawable drawable) {

                                     }
                                     @Override
                                     public void onPrepareLoad(Drawable drawable) {

                                     }
                                 };

                                 // The map key is the base URL plus the option's image name plus
                                 // the restaurant name. It differs from the URL actually loaded on
                                 // the next line.
                                 targetsByUrl.put(WebClient.URL_PAYMENTS_IMAGES_RESULTS + pm.getOptions().get(y).getImage() + restaurant.getName(),target);

                                 // Every ".png" in the image name becomes "-and.png" before
                                 // loading. For example, card.png is requested as card-and.png.
                                 Picasso.with(getContext()).load(WebClient.URL_PAYMENTS_IMAGES_RESULTS + pm.getOptions().get(y).getImage().replace(".png","-and.png")).into(target);

                                 paymentImage.setVisibility(View.VISIBLE);
                                 paymentImage.setLayoutParams(paymentImageParams);

                                 // The count is raised before this check, so options 1 to 8 land
                                 // in the first row and the ninth onward go to the second row.
                                 if(amountOfTags < 9){
                                      holder.tagsRowFirst.addView(paymentImage);
                                 }else{

                                     // Only the first image of the second row loses its left
                                     // margin. The params object is shared with the target, so a
                                     // later onBitmapLoaded keeps the zero margin.
                                     if(firstTagInSecondRow){
                                         firstTagInSecondRow = false;
                                         paymentImageParams.setMargins(0,0,0,0);
                                         paymentImage.setLayoutParams(paymentImageParams);
                                     }
                                     tagSecondRowVisible = true;
                                     holder.tagsRowSecond.addView(paymentImage);
                                 }
                                 tagsVisible = true;

                             }
                    }


                    // The loop condition repeats the special tag guard, so when the block was
                    // entered only because of payment options, this loop does nothing.
                    for(int i=0; specialTagsEnabled && specialTags != null && restaurant.getMarks() != null && i<specialTags.size(); i++){

                        // A tag is drawn only when it is active in the catalogue and the
                        // restaurant's marks contain its tag value.
                        if(specialTags.get(i).isActive() && restaurant.containsTags(specialTags.get(i).getTag())) {

                            final ImageView tagImage = new ImageView(getContext());

                            LinearLayout.LayoutParams paymentTagParams = new LinearLayout.LayoutParams(stampWidth,stampHeight);

                            // showTags is reused as a one-shot flag. The first special tag after
                            // payment images gets a 5dp left margin, and every later one starts at
                            // zero.
                            if(showTags){
                                showTags = false;
                                paymentTagParams.setMargins((int)(5 * displayMetrics.density),0,0,0);
                            }else{
                                paymentTagParams.setMargins(0, 0, 0, 0);
                            }

                            tagImage.setLayoutParams(paymentTagParams);


                            TextView tagText = new TextView(getContext());
                            // getDimension returns pixels, so dividing by density turns the value
                            // back into dp. It is truncated to int, and setTextSize reads it as
                            // sp.
                            tagText.setTextSize((int) (getContext().getResources().getDimension(R.dimen.tag_text_size) / getContext().getResources().getDisplayMetrics().density));
                            tagText.setTextColor(getContext().getResources().getColor(R.color.tag_text));
                            tagText.setTypeface(secondaryTypeface);

                            LinearLayout.LayoutParams tagTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tagTextParams.setMargins((int)(5 * displayMetrics.density), 0, (int)(5 * displayMetrics.density), 0);
                            tagText.setLayoutParams(tagTextParams);

                            boolean insertTag = true;

                            // A tag with a file gets its image from the remote tag path and the
                            // catalogue name as its label. It takes two slots in the count.
                            if (specialTags.get(i).getFile() != null) {

                                amountOfTags = amountOfTags + 2;

                                Picasso.with(getContext()).load(specialTagsUrl + specialTags.get(i).getFile()).into(tagImage);

                                tagsVisible = true;
                                tagText.setText(specialTags.get(i).getName());

                            } else {

                                // A tag with no file is drawn only when its tag is "stamp". Any
                                // other tag without a file is still added below, with an empty
                                // image and empty text, and does not change the count.
                                if (specialTags.get(i).getTag().equals("stamp")) {

                                    // The stamp shows when the stamps state is ACTIVE, or when it
                                    // is ABANDONED with an average above zero. Any other state
                                    // sets insertTag to false.
                                    if (restaurant.getStamps().getState().equals("ACTIVE") || (restaurant.getStamps().getState().equals("ABANDONED") && restaurant.getStamps().getAverage() > 0)) {

                                        amountOfTags = amountOfTags + 2;

                                        tagImage.setImageResource(R.drawable.stamp);

                                        tagsVisible = true;

                                        if (isFavoriteMode()) {
                                            // The text is split on "@@" and only parts 1 and 2 are
                                            // used. For example, "@@ of @@ stamps" splits into "",
                                            // " of ", " stamps", which gives has + " of " + needed
                                            // + " stamps".
                                            String[] splitText = specialTags.get(i).getHasStampsTag().split("@@");
                                            tagText.setText(restaurant.getStamps().getHas() + splitText[1] + restaurant.getStamps().getNeeded() + splitText[2]);
                                        } else {
                                            // Outside favorite mode, every "@@" in the text
                                            // becomes the needed count. For example, with 5
                                            // needed, "Collect @@" becomes "Collect 5".
                                            tagText.setText(specialTags.get(i).getNoStampsTag().replace("@@", "" + restaurant.getStamps().getNeeded()));
                                        }


                                    } else {
                                        insertTag = false;
                                    }
                                }
                            }

                            // Once anything has gone to the second row, every later tag goes there
                            // too. The count check applies only before that. For example, 6
                            // payment images plus a stamp gives 8, which goes to the first row; 7
                            // plus a stamp gives 9, which goes to the second row.
                            if(tagSecondRowVisible && insertTag){
                                holder.tagsRowSecond.addView(tagImage);
                                holder.tagsRowSecond.addView(tagText);
                            }else{
                                if (amountOfTags < 9 && insertTag) {
                                    holder.tagsRowFirst.addView(tagImage);
                                    holder.tagsRowFirst.addView(tagText);
                                }else if(insertTag){

                                    if(firstTagInSecondRow){
                                        firstTagInSecondRow = false;
                                        paymentTagParams.setMargins(0,0,0,0);
                                        tagImage.setLayoutParams(paymentTagParams);
                                    }

                                    tagSecondRowVisible = true;
                                    holder.tagsRowSecond.addView(tagImage);
                                    holder.tagsRowSecond.addView(tagText);
                                }
                            }
                        }
                    }

                    // The container and first row show only if at least one payment image or
                    // special tag was created during this bind.
                    if(tagsVisible) {
                        holder.tagsContainer.setVisibility(View.VISIBLE);
                        holder.tagsRowFirst.setVisibility(View.VISIBLE);
                    }else {
                        holder.tagsContainer.setVisibility(View.GONE);
                        holder.tagsRowFirst.setVisibility(View.GONE);
                    }

                    // The second row is made visible only when a tag went into it. It is hidden
                    // only by the else branch below.
                    if(tagSecondRowVisible) {
                        holder.tagsRowSecond.setVisibility(View.VISIBLE);
                    }

                }else{
                    // Neither payment options nor usable special tags exist, so the whole tag area
                    // is hidden.
                    holder.tagsContainer.setVisibility(View.GONE);
                    holder.tagsRowFirst.setVisibility(View.GONE);
                    holder.tagsRowSecond.setVisibility(View.GONE);
                }

                // Both the feature flag and favoriteMode must be true for the favorite icon and
                // button to show.
                if(favoritesEnabled){

                    if(!favoriteMode) {
                        holder.favoriteIcon.setVisibility(View.GONE);
                        holder.favoriteButton.setVisibility(View.GONE);
                    } else {
                        holder.favoriteIcon.setVisibility(View.VISIBLE);
                        holder.favoriteButton.setVisibility(View.VISIBLE);
                    }

                } else{
            holder.favoriteIcon.setVisibility(View.GONE);
            holder.favoriteButton.setVisibility(View.GONE);

        }

                // A focusable child inside a ListView row stops the row from receiving item
                // clicks, so both views give up focus.
                holder.favoriteIcon.setFocusable(false);
                holder.favoriteButton.setFocusable(false);
                // The click handler reads the position from this tag, so it always follows the
                // latest bind of this recycled view.
                holder.favoriteButton.setTag(position);

                final ViewHolder rowHolder = holder;
                // The listener is replaced on every bind and captures this bind's restaurant and
                // holder. The listener is told the new state before the local flags change.
                holder.favoriteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Integer pos = (Integer) v.getTag();
                        // Flips the stored flag. The listener receives the new state, the
                        // restaurant's own flag is updated, and the matching animation is posted.
                        if (favoriteStates.get(pos)) {
                            favoriteListener.onRestaurantChecked(restaurant, false);
                            // Posting defers the animation until after this click returns. By then
                            // favoriteStates already holds the new value that notifyDataSetChanged
                            // will draw.
                            new Handler().post(new FavoriteRemoveAnimation(rowHolder));
                            restaurant.setFavorite(false);
                            favoriteStates.set(pos, false);
                        } else {
                            favoriteListener.onRestaurantChecked(restaurant, true);
                            new Handler().post(new FavoriteAddAnimation(rowHolder));
                            restaurant.setFavorite(true);
                            favoriteStates.set(pos, true);
                        }
                    }
                });

                // The icon and spoken description come from favoriteStates rather than from the
                // restaurant, so they match what the click handler last stored.
                if (favoriteStates.get(position)) {
                    int drawable = R.drawable.favorite_on;
                    holder.favoriteIcon.setImageResource(drawable);
                    holder.favoriteButton.setContentDescription(favoriteAddedDescription);
                } else {
                    int drawable = R.drawable.favorite_off;
                    holder.favoriteIcon.setImageResource(drawable);
                    holder.favoriteButton.setContentDescription(favoriteRemovedDescription);
                }

                // getOpened() equal to 2 shows the opening time, any value above 2 shows the
                // opened label, and lower values fall to the just-opened check or hide the label.
                if (restaurant.getOpened() == 2) {
                    // Takes the text after the first T and splits it on colons. For example, a
                    // time part of 21:30:00 gives hourArray 21, 30, 00, and the label reads "label
                    // 21:30".
                    String[] hourComplete= restaurant.getNextHour().split("T");
                    String[] hourArray = hourComplete[1].split(":");
                    holder.statusText.setText(openingSoonLabel + " " + hourArray[0] + ":" + hourArray[1]);
                    holder.statusText.setTextColor(openingSoonColor);
                    holder.statusText.setBackgroundResource(R.color.opening_soon_background);
                    holder.statusText.setVisibility(View.VISIBLE);
                } else if (restaurant.getOpened() > 2) {
                    holder.statusText.setText(openedLabel);
                    holder.statusText.setTextColor(openedColor);
                    holder.statusText.setBackgroundResource(R.color.opened_background);
                    holder.statusText.setVisibility(View.VISIBLE);
                } else if (restaurant.isJustOpened()) {
                    holder.statusText.setText(justOpenedLabel);
                    holder.statusText.setTextColor(justOpenedColor);
                    holder.statusText.setBackgroundResource(R.color.just_opened_background);
                    holder.statusText.setVisibility(View.VISIBLE);
                } else {
                    holder.statusText.setVisibility(View.GONE);
                }

                // With at least one valid review, the score, stars and review count show.
                // Otherwise only the no-reviews icon and text show.
                if (restaurant.getValidReviewsCount() >=  1) {

                    holder.noReviewsIcon.setVisibility(View.GONE);
                    holder.noReviewsText.setVisibility(View.GONE);
                    holder.ratingScoreText.setText(String.valueOf(restaurant.getGeneralScore()));
                    holder.ratingScoreText.setVisibility(View.VISIBLE);
                    String avgRating = restaurant.getAvgRating();
                    Integer rating;
                    if(avgRating.length() > 0){
                        // avgRating is read as an integer from 0 to 50 and used both as the star
                        // image index and, divided by ten, as the spoken rating. For example, "45"
                        // picks rating_45 and is described as 4. When the string is empty, the
                        // empty star image is shown.
                        rating = Integer.valueOf(avgRating);
                        // Integer.valueOf parses the whole string. An index outside 0..50 would
                        // not fit ratingDrawables.
                        holder.ratingStarsImage.setImageResource(ratingDrawables[rating]);
                        holder.ratingStarsImage.setContentDescription(context.getString(R.string.rating_description, rating / 10));
                    }else {
                        rating = 0;
                        holder.ratingStarsImage.setImageResource(ratingDrawables[rating]);
                        holder.ratingStarsImage.setContentDescription(null);
                    }
                    holder.ratingStarsImage.setVisibility(View.VISIBLE);
                    // getQuantityString picks the plural form that matches the count and passes
                    // the count in as the format argument.
                    String text = context.getResources().getQuantityString(R.plurals.reviews_count, restaurant.getValidReviewsCount(), restaurant.getValidReviewsCount());
                    holder.reviewCountText.setText(text);
                    holder.reviewCountText.setVisibility(View.VISIBLE);
                    holder.reviewCountText.setContentDescription(context.getString(R.string.reviews_description, restaurant.getValidReviewsCount()));

                } else {
                    holder.noReviewsIcon.setVisibility(View.VISIBLE);
                    holder.noReviewsText.setVisibility(View.VISIBLE);
                    holder.ratingStarsImage.setVisibility(View.GONE);
                    holder.ratingScoreText.setVisibility(View.GONE);
                    holder.reviewCountText.setVisibility(View.GONE);
                }

                // String.split drops trailing empty strings. An empty category string therefore
                // gives one empty entry, and only a string made only of commas gives length 0.
                String[] categories = restaurant.getTopCategories().split(",");

                if (categories.length == 0) {
                    holder.categoriesText.setVisibility(View.GONE);
                } else {
                    if (categories.length == 1) {

                        // Periods are stripped from every category before display. At most the
                        // first two categories are ever shown.
                        holder.categoriesText.setText(categories[0].replace(".", ""));
                        holder.categoriesText.setContentDescription(context.getString(R.string.categories_description, categories[0].replace(".", "")));

                    } else {

                        holder.categoriesText.setText(categories[0].replace(".", "") + separator + categories[1].replace(".", ""));
                        holder.categoriesText.setContentDescription(context.getString(R.string.categories_description, categories[0].replace(".", "") + categorySeparatorDescription + categories[1].replace(".", "")));

                    }

                    holder.categoriesText.setVisibility(View.VISIBLE);
                }

                // infoDelivery alone decides whether the delivery line shows, so the shipping and
                // minimum order text below appears only when delivery time is enabled.
                boolean infoDelivery = false;

                if (restaurant.isDeliveryTimeEnabled()) {

                    infoDelivery = true;

                    // Without that word, the text is compacted step by step. For example, "Entre
                    // 30 y 45'" loses the apostrophe, gets "-" in place of "y", loses its spaces
                    // to become "Entre30-45", and then loses "Entre" to show "30-45 mins".
                    if(!restaurant.getDeliveryTime().contains("horas")){
                        String time = restaurant.getDeliveryTime().replace("'", "").replace("y", "-").replace(" ", "").replace("Entre", "");

                        holder.deliveryInfoText.setText(time + " mins");
                        holder.deliveryInfoText.setContentDescription(context.getString(R.string.delivery_minutes_description, time));
                    }else{
                        holder.deliveryInfoText.setText(restaurant.getDeliveryTime());
                        holder.deliveryInfoText.setContentDescription(context.getString(R.string.delivery_time_description, restaurant.getDeliveryTime()));
                    }
                } else {
                    // Resets text and description, because the shipping and minimum order steps
                    // append to whatever is already there.
                    holder.deliveryInfoText.setText("");
                    holder.deliveryInfoText.setContentDescription("");
                }

                if (restaurant.isShippingEnabled()) {
                    if (restaurant.isRestaurantShippingAmountIsPerecentage()) {
                        CharSequence currentDeliveryText = holder.deliveryInfoText.getText();
                        // Appends separator, amount, a percent sign and the label. For example,
                        // 5.0 becomes "…separator5% label". The spoken part adds the currency text
                        // even in this percent case.
                        holder.deliveryInfoText.setText(currentDeliveryText + separator + priceFormat.format(restaurant.getShippingAmount()) + "% " + shippingLabel);

                        String currentDeliveryTextDescription = holder.deliveryInfoText.getContentDescription().toString();
                        CharSequence newDeliveryTextDescription = currentDeliveryTextDescription + context.getString(R.string.shipping_description, String.valueOf(priceFormat.format(restaurant.getShippingAmount())));
                        holder.deliveryInfoText.setContentDescription(newDeliveryTextDescription + currencyAccessibilityText);
                    } else {
                        CharSequence currentDeliveryText = holder.deliveryInfoText.getText();
                        // The fixed amount is prefixed with currencySymbol. For example, 2.5 with
                        // a symbol appends "separator" plus the symbol, then "2.5 label".
                        holder.deliveryInfoText.setText(currentDeliveryText + separator + currencySymbol + priceFormat.format(restaurant.getShippingAmount()) + " " + shippingLabel);

                        String currentDeliveryTextDescription = holder.deliveryInfoText.getContentDescription().toString();
                        CharSequence newDeliveryTextDescription = currentDeliveryTextDescription + context.getString(R.string.shipping_description, String.valueOf(priceFormat.format(restaurant.getShippingAmount())));
                        holder.deliveryInfoText.setContentDescription(newDeliveryTextDescription + currencyAccessibilityText);

                    }
                }

                // Appended after any shipping text, so the order on the line is delivery time,
                // then shipping, then minimum order.
                if (restaurant.isMinDeliveryEnabled()) {
                    CharSequence currentDeliveryText = holder.deliveryInfoText.getText();
                    holder.deliveryInfoText.setText(currentDeliveryText + separator + currencySymbol + priceFormat.format(restaurant.getMinDeliveryAmount()) + " "  + minDeliveryLabel);

                    String currentDeliveryTextDescription = holder.deliveryInfoText.getContentDescription().toString();
                    CharSequence newDeliveryTextDescription = currentDeliveryTextDescription + context.getString(R.string.min_delivery_description, String.valueOf(priceFormat.format(restaurant.getMinDeliveryAmount())));
                    holder.deliveryInfoText.setContentDescription(newDeliveryTextDescription + currencyAccessibilityText);
                }


                if (infoDelivery) {
                    holder.deliveryInfoText.setVisibility(View.VISIBLE);
                } else {
                    holder.deliveryInfoText.setVisibility(View.GONE);
                }

                // The discount badge views are either all filled by applyDiscount or all hidden.
                if (restaurant.isDiscountEnabled()) {
                    applyDiscount(restaurant, holder);
                } else {
                    holder.discountContainer.setVisibility(View.GONE);
                    holder.discountSymbolText.setVisibility(View.GONE);
                    holder.discountPercentText.setVisibility(View.GONE);
                    holder.discountValueText.setVisibility(View.GONE);
                }

            }

        } catch (Exception e) {
            // Any exception while binding is printed and swallowed, and the row is returned with
            // whatever was set before the failure.
            e.printStackTrace();
        }
        return row;
    }

    /**
     * These six fields hold dp values here. The constructor multiplies each by density, so
     * applyDiscount uses pixels.
     */
    private int singleDigitLeftMargin = 18;
    private int singleDigitTopMargin = 5;
    private int singleDigitTextLeftMargin = 17;

    private int multiDigitLeftMargin = 10;
    private int multiDigitTopMargin = 5;
    private int multiDigitTextLeftMargin = 16;

    /**
     * Sets the discount text, chooses margins by its digit count, and makes the whole badge
     * visible. It is only called when the discount is enabled.
     */
    private void applyDiscount(Restaurant restaurant, ViewHolder holder) {

        String discount = String.valueOf(restaurant.getDiscount());
        holder.discountValueText.setText(discount);

         RelativeLayout.LayoutParams discountValueLayoutParams =(RelativeLayout.LayoutParams) holder.discountValueText.getLayoutParams();
         RelativeLayout.LayoutParams discountPercentLayoutParams =(RelativeLayout.LayoutParams) holder.discountPercentText.getLayoutParams();
         RelativeLayout.LayoutParams discountSymbolLayoutParams =(RelativeLayout.LayoutParams) holder.discountSymbolText.getLayoutParams();

         // One character uses the single-digit margins. Anything longer, such as 15, 100 or a
         // minus sign with a digit, uses the multi-digit margins.
         if (discount.length() == 1) {

            discountValueLayoutParams.setMargins(singleDigitLeftMargin,singleDigitTopMargin,0,0);
            discountPercentLayoutParams.setMargins(singleDigitTextLeftMargin,0,0,0);
        } else {

            discountValueLayoutParams.setMargins(multiDigitLeftMargin,multiDigitTopMargin,0,0);
            discountPercentLayoutParams.setMargins(multiDigitTextLeftMargin,0,0,0);
        }

        holder.discountValueText.setContentDescription(context.getString(R.string.discount_description, restaurant.getDiscount()));
        // The params objects were changed in place. Setting them back on the views makes the new
        // margins take effect in layout.
        holder.discountValueText.setLayoutParams(discountValueLayoutParams);
        holder.discountPercentText.setLayoutParams(discountPercentLayoutParams);
        holder.discountSymbolText.setLayoutParams(discountSymbolLayoutParams);
        holder.discountContainer.setVisibility(View.VISIBLE);
        holder.discountSymbolText.setVisibility(View.VISIBLE);
        holder.discountPercentText.setVisibility(View.VISIBLE);
        holder.discountValueText.setVisibility(View.VISIBLE);
    }

    /**
     * Read by getView to choose between the two stamp text formats.
     */
    public boolean isFavoriteMode() {
        return favoriteMode;
    }

    /**
     * Stores the reference only. The constructor and updateData pass the same list that they give
     * to setRestaurants.
     */
    public void setFilteredRestaurants(List<Restaurant> filteredRestaurants) {
        this.filteredRestaurants = filteredRestaurants;
    }

    /**
     * A Runnable posted after a favorite is added. It plays the add animation on one row's heart
     * icon.
     */
    public class FavoriteAddAnimation implements Runnable {

        private ViewHolder holder;

        public FavoriteAddAnimation(ViewHolder holder) {

            // The holder is the one captured at bind time. Its icon gets the filled image and the
            // animation.
            this.holder = holder;

            //cargo a mano la animacion de la imagen del corazon que se agrega
            addAnimation = AnimationUtils.loadAnimation(context, R.anim.favorite_add);

            //pongo al menos uno de los listeners para actualizar el data set cuando termina la animacion
            addAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    // The filled heart is set when the animation starts, not at click time, so the
                    // icon changes together with the motion.
                    int drawable = R.drawable.favorite_on;
                    FavoriteAddAnimation.this.holder.favoriteIcon.setImageResource(drawable);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                    // Redraws all rows. getView then takes the icon and description from
                    // favoriteStates, which the click already updated.
                    notifyDataSetChanged();

                }
            });
        }

        @Override
        public void run() {
            // Starts the adapter-level addAnimation field. Each new instance's constructor sets
            // that field again with a freshly loaded animation.
            holder.favoriteIcon.startAnimation(addAnimation);
        }
    }

    /**
     * Same sequence as the add case, but with the remove animation and the empty heart.
     */
    public class FavoriteRemoveAnimation implements Runnable {

        private ViewHolder holder;

        public FavoriteRemoveAnimation(ViewHolder holder) {

            this.holder = holder;

            //cargo a mano la animacion de la imagen del corazon que se quita
            removeAnimation = AnimationUtils.loadAnimation(context, R.anim.favorite_remove);

            //pongo al menos uno de los listeners para actualizar el data set cuando termina la animacion
            removeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    // The empty heart image is applied as the remove animation begins.
                    int drawable = R.drawable.favorite_off;
                    FavoriteRemoveAnimation.this.holder.favoriteIcon.setImageResource(drawable);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                    // The list refresh happens only after the animation has finished, so the heart
                    // does not redraw in the middle of the motion.
                    notifyDataSetChanged();


                }
            });
        }

        @Override
        public void run() {
            // Starts whatever removeAnimation currently holds, which the newest
            // FavoriteRemoveAnimation constructor set.
            holder.favoriteIcon.startAnimation(removeAnimation);
        }
    }

    /**
     * Shared by all instances of the two animation Runnables and overwritten by each of their
     * constructors.
     */
    Animation addAnimation, removeAnimation;

    /**
     * Caches the views of one inflated row. It is stored in the row tag so recycled rows skip the
     * lookups.
     */
    static class ViewHolder {
        RelativeLayout contentLayout;
        TextView landingHeaderText;
        ImageView logoImage;
        View discountContainer;
        TextView discountSymbolText;
        TextView discountPercentText;
        TextView discountValueText;
        TextView nameText;
        TextView statusText;
        ImageView ratingStarsImage;
        TextView reviewCountText;
        TextView categoriesText;
        TextView deliveryInfoText;
        ImageView favoriteIcon;
        View favoriteButton;
        View tagsContainer;
        LinearLayout tagsRowFirst;
        LinearLayout tagsRowSecond;
        ImageView noReviewsIcon;
        TextView noReviewsText;
        TextView ratingScoreText;
    }

}

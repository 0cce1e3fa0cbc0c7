/*
 * Binds a list of restaurant rows and section headers for an Android list, and filters them by
 * restaurant name. The adapter keeps two lists: allItems, the full set, and displayedItems, the
 * subset that getCount and getView read. RestaurantFilter builds a subset off the UI thread and
 * publishes it back into displayedItems. A parallel list of favorite flags, indexed by displayed
 * position, is rebuilt in the constructor, updateData, showAllItems and after each filter result.
 * The favorite button's click handler flips that flag, informs the listener and queues an icon
 * animation whose end calls notifyDataSetChanged. Labels, colors, density-scaled margins and the
 * logo path are resolved once in the constructor so getView only reads fields.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.customtypeface.CustomTypefaceSpan;
import com.privodex.customtypeface.SpannableBuilder;
import com.privodex.model.PaymentMethod;
import com.privodex.model.PaymentMethodOption;
import com.privodex.model.Restaurant;
import com.privodex.model.SpecialTag;
import com.privodex.model.filter.Category;
import com.privodex.services.core.WebClient;
import com.privodex.utils.AccentStripper;
import com.privodex.utils.RatingIconProvider;
import com.privodex.utils.ResizeTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RestaurantListAdapter extends ArrayAdapter implements Filterable {

    /**
     * Created on the first getFilter call and reused for every later query.
     */
    private Filter filter;
    /**
     * Formats amounts with at most two decimals and no trailing zeros: 3.0 becomes "3", 2.5 stays
     * "2.5" and 2.456 becomes "2.46".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.##");
    /**
     * The six discount-badge margins start as dp values and are turned into pixels once in the
     * constructor. The single-digit set is used when the discount text has one character, the
     * double-digit set otherwise.
     */
    private int singleDigitLeftMargin = 18;
    private int singleDigitTextMargin = 17;
    private int singleDigitTopMargin = 8;
    private int doubleDigitLeftMargin = 11;
    private int doubleDigitTextMargin = 17;
    private int doubleDigitTopMargin = 8;
    /**
     * One flag per displayed position, true only for a restaurant row whose restaurant is a
     * favorite. Header rows always hold false, so the indexes match the positions that getView and
     * the click handler use.
     */
    private ArrayList<Boolean> favorites = new ArrayList<Boolean>();
    private int deliversBgColor;
    private int notDeliversBgColor;
    private int deliversTextColor;
    private int notDeliversTextColor;
    String deliversOneText;
    String deliversManyText;
    String notDeliversOneText;
    String notDeliversManyText;
    private String currencySymbol;
    /**
     * Base URL for logos, picked from the screen density in the constructor; getView appends the
     * logo name.
     */
    String imagePath = "";
    String specialTagsPath = "";
    DisplayMetrics displayMetrics;
    ArrayList<SpecialTag> specialTags;
    int iconHeight;
    int iconWidth;
    /**
     * When true, the not-delivers header gets no top margin instead of 10dp.
     */
    private boolean hideTopMargin = false;
    private boolean favoriteEnabled = false;
    /**
     * Maps a value from 0 to 50 to a background drawable in steps of five; filled in the
     * constructor.
     */
    int[] cardBackgrounds = new int[51];
    boolean useCategoryObjects = false;
    boolean showFavorites = false;
    boolean showMarks = false;
    /**
     * Keeps each payment-image Target reachable while Picasso loads it, keyed by image URL plus
     * restaurant name. Cleared whenever a new data set arrives.
     */
    HashMap<String, Target> targets = new HashMap<String, Target>();
    private IndexListeners.IndexListener resultsListener;
    Animation favoriteOnAnimation;
    Animation favoriteOffAnimation;
    /**
     * The full, unfiltered list; the filter always searches this one.
     */
    private List<RestaurantListItem> allItems;
    /**
     * The list the adapter actually shows. getCount, getItemAt and refreshFavorites read it, and
     * the filter, showAllItems and updateData replace it.
     */
    private List<RestaurantListItem> displayedItems;
    private RestaurantListeners.RestaurantListener favoriteListener;
    String shippingUnit;
    String categoryDescSeparator;
    String minDeliveryUnit;
    String openAtLabel;
    String openLaterLabel;
    String justOpenedLabel;
    String secondaryLabel;
    String tertiaryLabel;
    String categorySeparator;
    String favoriteDescription;
    String notFavoriteDescription;
    int openedTextColor;
    int openLaterTextColor;
    int justOpenedTextColor;
    String currencyName;
    Typeface boldTypeface;
    Typeface regularTypeface;
    Typeface scoreTypeface;

    /**
     * Reads every label, color and flag from resources once, so getView need not. It also stores
     * the callbacks and typefaces and derives the density-dependent sizes. Both lists start as the
     * given items list, and the favorite flags are built from it.
     */
    public RestaurantListAdapter(Activity context, ArrayList<RestaurantListItem> items, String currencySymbol, RestaurantListeners.RestaurantListener listener, boolean enableFavorites, IndexListeners.IndexListener resultsListener, String currency, ArrayList<SpecialTag> specialTags, boolean useCategoryObject, Typeface regularTypeface, Typeface scoreTypeface, Typeface boldTypeface)
    {
        // Resource id 0 is passed because rows are inflated in getView. Row count and items come
        // from displayedItems through the overrides below, not from the list handed to the
        // superclass.
        super(context, 0, items);
        this.currencySymbol = currencySymbol;
        showFavorites = getContext().getResources().getBoolean(R.bool.show_favorites);
        showMarks = getContext().getResources().getBoolean(R.bool.show_marks);
        // Both fields hold the same list object here. Filtering later points displayedItems at a
        // new list, while allItems keeps this one.
        setDisplayedItems(items);
        setAllItems(items);
        deliversBgColor = getContext().getResources().getColor(R.color.delivers_header_background);
        deliversTextColor = getContext().getResources().getColor(R.color.delivers_header_text);
        notDeliversBgColor = getContext().getResources().getColor(R.color.not_delivers_header_background);
        notDeliversTextColor = getContext().getResources().getColor(R.color.not_delivers_header_text);
        deliversManyText = getContext().getString(R.string.delivers_many);
        deliversOneText = getContext().getString(R.string.delivers_one);
        notDeliversManyText = getContext().getString(R.string.not_delivers_many);
        notDeliversOneText = getContext().getString(R.string.not_delivers_one);
        this.specialTags = specialTags;
        this.useCategoryObjects = useCategoryObject;

        shippingUnit = getContext().getString(R.string.shipping_unit);
        categoryDescSeparator = getContext().getString(R.string.category_description_separator);
        minDeliveryUnit = getContext().getString(R.string.min_delivery_unit);
        openAtLabel = getContext().getString(R.string.opens_at);
        openLaterLabel = getContext().getString(R.string.opens_later);
        justOpenedLabel = getContext().getString(R.string.just_opened);
        secondaryLabel = getContext().getString(R.string.secondary_label);
        tertiaryLabel = getContext().getString(R.string.tertiary_label);
        categorySeparator = getContext().getString(R.string.category_separator);
        favoriteDescription = getContext().getString(R.string.favorite_description);
        notFavoriteDescription = getContext().getString(R.string.not_favorite_description);
        openedTextColor = getContext().getResources().getColor(R.color.opens_at_text);
        openLaterTextColor = getContext().getResources().getColor(R.color.opens_later_text);
        justOpenedTextColor = getContext().getResources().getColor(R.color.just_opened_text);
        // The currency name is looked up by resource name, "acc_currency_" followed by the
        // currency code. With no matching string resource the name is left empty.
        int resourceId = getStringResourceId("acc_currency_" + currency, getContext());
        currencyName = resourceId != 0 ? getContext().getString(resourceId) : "";

        this.boldTypeface = boldTypeface;
        this.regularTypeface = regularTypeface;
        this.scoreTypeface = scoreTypeface;
        favoriteEnabled = enableFavorites;

        targets.clear();

        favoriteListener = listener;
        this.resultsListener = resultsListener;
        // A row is flagged only when it is not a header and its restaurant is a favorite. For
        // example, items [header, favorite, plain] give [false, true, false].
        for (int i = 0; i < items.size(); i++) {
            if(!items.get(i).getSelected() && items.get(i).getRestaurant().isFavorite())
                favorites.add(true);
            else
                favorites.add(false);
        }

        displayMetrics = context.getResources().getDisplayMetrics();
        // Compound assignment on an int truncates the float product. At density 1.5, 18 becomes 27
        // and 17 becomes 25, from 25.5.
        singleDigitLeftMargin *= displayMetrics.density;
        singleDigitTopMargin *= displayMetrics.density;
        singleDigitTextMargin *= displayMetrics.density;
        doubleDigitLeftMargin *= displayMetrics.density;
        doubleDigitTopMargin *= displayMetrics.density;
        doubleDigitTextMargin *= displayMetrics.density;

        // Low density gets the small logos and extra-high or above the large ones. Medium, high
        // and any other density get the medium ones.
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                imagePath = WebClient.URL_IMAGE_PATH_SMALL;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                imagePath = WebClient.URL_IMAGE_PATH_MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                imagePath = WebClient.URL_IMAGE_PATH_MEDIUM;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                imagePath = WebClient.URL_IMAGE_PATH_LARGE;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                imagePath = WebClient.URL_IMAGE_PATH_LARGE;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                imagePath = WebClient.URL_IMAGE_PATH_LARGE;
                break;
            default:
                imagePath = WebClient.URL_IMAGE_PATH_MEDIUM;
        }
        specialTagsPath = WebClient.URL_SPECIAL_TAGS;

        // Special-tag icons are 19dp square, for example 38 pixels on each side at density 2.
        iconHeight = (int) (19 * displayMetrics.density);
        iconWidth = (int) (19 * displayMetrics.density);

        // Index i lands on the drawable for the multiple of five at or below it. Indexes 0 to 4
        // use card_background_00, 23 uses card_background_20, and only 50 uses card_background_50.
        for(int i=0;i<cardBackgrounds.length;i++){

            if(i<5)
                cardBackgrounds[i] = R.drawable.card_background_00;
            else if(i>=5 && i<10)
                cardBackgrounds[i] = R.drawable.card_background_05;
            else if(i>=10 && i<15)
                cardBackgrounds[i] = R.drawable.card_background_10;
            else if(i>=15 && i<20)
                cardBackgrounds[i] = R.drawable.card_background_15;
            else if(i>=20 && i<25)
                cardBackgrounds[i] = R.drawable.card_background_20;
            else if(i>=25 && i<30)
                cardBackgrounds[i] = R.drawable.card_background_25;
            else if(i>=30 && i<35)
                cardBackgrounds[i] = R.drawable.card_background_30;
            else if(i>=35 && i<40)
                cardBackgrounds[i] = R.drawable.card_background_35;
            else if(i>=40 && i<45)
                cardBackgrounds[i] = R.drawable.card_background_40;
            else if(i>=45 && i<50)
                cardBackgrounds[i] = R.drawable.card_background_45;
            else
                cardBackgrounds[i] = R.drawable.card_background_50;
        }
    }

    /**
     * getIdentifier yields 0 when no string resource has that name. Any exception is logged and
     * also yields 0, which the constructor turns into an empty currency name.
     */
    private int getStringResourceId(String name, Context context) {
        int id = 0;
        try {
            id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        } catch (Exception e) {
            Log.e("OrderApp", "Failure to get string id.", e);
        }
        return id;
    }

    /**
     * Counts displayedItems, so after a non-empty query the list shows only matching restaurants
     * and no headers.
     */
    @Override
    public int getCount() {
        return getDisplayedItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * The position indexes displayedItems; a position at or past its size throws
     * IndexOutOfBoundsException.
     */
    public RestaurantListItem getItemAt(int position)
    {
        return getDisplayedItems().get(position);
    }

    /**
     * Replaces both lists with the new items, drops the image targets and rebuilds the favorite
     * flags from items. It does not call notifyDataSetChanged itself.
     */
    public void updateData(ArrayList<RestaurantListItem> items, String currencySymbol, boolean enableFavorites, ArrayList<SpecialTag> specialTags)
    {
        setDisplayedItems(items);
        setAllItems(items);
        targets.clear();
        this.currencySymbol = currencySymbol;
        this.specialTags = specialTags;
        favoriteEnabled = enableFavorites;
        favorites.clear();
        for (int i = 0; i < items.size(); i++) {
            if(!items.get(i).getSelected() && items.get(i).getRestaurant().isFavorite())
                favorites.add(true);
            else
                favorites.add(false);
        }
    }

    /**
     * Restores the unfiltered list and rebuilds favorites, without notifying the list.
     */
    public void showAllItems()
    {
        setDisplayedItems(getAllItems());
        refreshFavorites();
    }

    /**
     * Binds one row. A recycled convertView brings its ViewHolder in its tag; otherwise the layout
     * is inflated and its views are looked up once. Restaurant rows and header rows share one
     * layout and differ only in which container is visible. Each branch therefore sets every view
     * it shows, because a recycled row may carry state from the other kind of row or from another
     * restaurant.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final RestaurantListItem item = getItemAt(position);
        final Restaurant restaurant = item.getRestaurant();

        try{
            final ViewHolder holder;

            // A recycled row already carries the holder that was stored in its tag when it was
            // inflated below.
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                // attachToRoot is false because the list adds the returned view itself.
                view = LayoutInflater.from(getContext())
                    .inflate(R.layout.restaurant_list_item, parent, false);

                holder = new ViewHolder();
                holder.restaurantContainer = (RelativeLayout)view.findViewById(R.id.restaurant_container);
                holder.logo = (ImageView)view.findViewById(R.id.restaurant_logo);
                holder.discountBadge = view.findViewById(R.id.discount_badge);
                holder.discountLabel = (TextView)view.findViewById(R.id.discount_label);
                holder.discountPercent = (TextView)view.findViewById(R.id.discount_percent);
                holder.discountAmount = (TextView)view.findViewById(R.id.discount_amount);
                holder.name = (TextView)view.findViewById(R.id.restaurant_name);
                holder.openingStatus = (TextView)view.findViewById(R.id.opening_status);
                holder.scoreIcon = (ImageView)view.findViewById(R.id.score_icon);
                holder.reviewsCount = (TextView)view.findViewById(R.id.reviews_count);
                holder.categories = (TextView)view.findViewById(R.id.categories_text);
                holder.deliveryInfo = (TextView)view.findViewById(R.id.delivery_info);
                holder.favoriteIcon = (ImageView)view.findViewById(R.id.favorite_icon);
                holder.favoriteButton = view.findViewById(R.id.favorite_button);
                holder.newLabel = (TextView)view.findViewById(R.id.new_label);
                holder.noReviewsIcon = (ImageView)view.findViewById(R.id.no_reviews_icon);
                holder.noReviewsText = (TextView)view.findViewById(R.id.no_reviews_text);
                holder.score = (TextView)view.findViewById(R.id.score_text);
                holder.marksDivider = view.findViewById(R.id.marks_divider);
                holder.marksFirstLine = (LinearLayout)view.findViewById(R.id.marks_first_line);
                holder.marksSecondLine = (LinearLayout)view.findViewById(R.id.marks_second_line);

                // Typefaces are set only at inflation, since recycled rows keep them.
                holder.name.setTypeface(boldTypeface);
                holder.noReviewsText.setTypeface(regularTypeface);
                holder.score.setTypeface(scoreTypeface);
                holder.discountAmount.setTypeface(boldTypeface);
                holder.openingStatus.setTypeface(regularTypeface);
                holder.reviewsCount.setTypeface(regularTypeface);
                holder.categories.setTypeface(regularTypeface);
                holder.deliveryInfo.setTypeface(regularTypeface);

                // Header views live in the same inflated layout as the restaurant views.
                holder.headerContainer = (RelativeLayout) view.findViewById(R.id.header_container);
                holder.headerCount = (TextView) view.findViewById(R.id.header_count);
                holder.headerText = (TextView) view.findViewById(R.id.header_text);

                // Moves the button to the end of its parent's child order, so it draws over the
                // other row views.
                holder.favoriteButton.bringToFront();
                view.setTag(holder);
            }

            // A non-selected item is a restaurant row; selected items are drawn as section
            // headers.
            if (!item.getSelected()) {

                holder.headerContainer.setVisibility(View.GONE);
                holder.restaurantContainer.setVisibility(View.VISIBLE);
                // The logo URL is the density-based imagePath followed by the restaurant's logo
                // name.
                Picasso.with(getContext()).load(imagePath + restaurant.getLogo())
                    .transform(new ResizeTransform((int) (3 * displayMetrics.density), 0))
                    .into(holder.logo);

                holder.name.setText(restaurant.getName());
                // The favorite icon and button appear only when both the show_favorites resource
                // and favoriteEnabled are true.
                if(showFavorites){
                    if(!favoriteEnabled){
                        holder.favoriteIcon.setVisibility(View.GONE);
                        holder.favoriteButton.setVisibility(View.GONE);
                    }else{
                        holder.favoriteIcon.setVisibility(View.VISIBLE);
                        holder.favoriteButton.setVisibility(View.VISIBLE);
                    }
                }else{
                    holder.favoriteIcon.setVisibility(View.GONE);
                    holder.favoriteButton.setVisibility(View.GONE);
                }
                if (restaurant.isNew()) {
                    holder.newLabel.setVisibility(View.VISIBLE);
                    // Each branch clears the other branch's rule, so a recycled view carries only
                    // one of the ALIGN_LEFT and RIGHT_OF rules.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.name.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_LEFT, holder.newLabel.getId());
                    holder.name.setLayoutParams(layoutParams);
                    // With the name now aligned to the label's left edge, the eight leading spaces
                    // keep the text clear of the label.
                    holder.name.setText("        " + restaurant.getName());
                } else {
                    holder.newLabel.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.name.getLayoutParams();
                    // Without the label, the name sits 7dp to the right of where the label would
                    // be.
                    layoutParams.setMargins((int) (7 * displayMetrics.density), 0, 0, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, holder.newLabel.getId());
                    holder.name.setLayoutParams(layoutParams);
                }

                // Combines the name text currently shown, including any leading spaces set above,
                // with the gold label into one span-styled string.
                if(restaurant.isGoldVip()){
                    CustomTypefaceSpan boldSpan = new CustomTypefaceSpan("", boldTypeface);
                    CustomTypefaceSpan mediumSpan = new CustomTypefaceSpan("", regularTypeface);

                    SpannableString str = SpannableBuilder.buildDoubleSpacedSpannable(
                            getContext(),
                            holder.name.getText().toString(),
                            getContext().getString(R.string.gold_vip_label),
                            boldSpan,
                            mediumSpan
                    );
                    holder.name.setText(str);
                }

                // True when any payment method has a non-null options list. Those options are
                // shown as icons even when showMarks is off.
                boolean withPaymentMethods = false;

                for (PaymentMethod method : restaurant.getPaymentMethods()) {
                    if(method.getOptions() != null) {
                        withPaymentMethods = true;
                        break;
                    }
                }
                if ((showMarks && specialTags != null && restaurant.getMarks() != null) || withPaymentMethods){

                    boolean hasMarks = false;
                    boolean secondLineStarted = false;
                    boolean secondLineVisible = false;
                    // Marks are added as new child views on every bind. Both lines are emptied
                    // first so a recycled row does not keep the previous restaurant's icons.
                    holder.marksFirstLine.removeAllViews();
                    holder.marksSecondLine.removeAllViews();
                    // payment images take one slot each, special tags two; the first line holds fewer than nine
                    int totalImages = 0;
                    if(withPaymentMethods){
                        // Marks the very first payment icon, which gets no left margin; later
                        // icons get 5dp.
                        boolean first = true;
                        for(int i=0;i<restaurant.getPaymentMethods().size();i++){
                            PaymentMethod thisMethod = restaurant.getPaymentMethods().get(i);

                            if(thisMethod.getOptions() != null) {
                                for(int k=0;k<thisMethod.getOptions().size();k++){
                                    hasMarks = true;

                                    // The count rises before the check below, so the first eight
                                    // icons go on the first line and the ninth opens the second.
                                    totalImages++;
                                    // A new ImageView per option, 15dp tall, with its width
                                    // wrapping until the bitmap arrives and sets it.
                                    ImageView firstPaymentImage = new ImageView(getContext());
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (15 * displayMetrics.density));
                                    if (first) {
                                        first = false;
                                        params.setMargins(0, 0, 0, 0);
                                    } else {
                                        params.setMargins((int) (5 * displayMetrics.density), 0, 0, 0);
                                    }

                                    final LinearLayout.LayoutParams finalParams = params;
                                    final ImageView finalPaymentImage = firstPaymentImage;
                                    // Sizes the icon once its bitmap arrives. The height is fixed
                                    // at 15dp and the width keeps the bitmap's aspect ratio. If
                                    // the view has no layout params yet, the params built above
                                    // are reused.
                                    Target target = new Target() {

                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            // At density 2, a 120x60 bitmap gives a height of 30
                                            // and a width of 120 * 30 / 60 = 60 pixels.
                                            int newWidth = bitmap.getWidth() * (int) (15 * displayMetrics.density) / bitmap.getHeight();
                                            LinearLayout.LayoutParams paramsToSet = (LinearLayout.LayoutParams) finalPaymentImage.getLayoutParams();
                                            if (paramsToSet != null) {
                                                paramsToSet.height = (int) (15 * displayMetrics.density);
                                                paramsToSet.width = newWidth;
                                            } else {
                                                paramsToSet = finalParams;
                                                paramsToSet.height = (int) (15 * displayMetrics.density);
                                                paramsToSet.width = newWidth;
                                            }
                                            finalPaymentImage.setLayoutParams(paramsToSet);
                                            finalPaymentImage.setImageBitmap(bitmap);
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable errorDrawable) {

                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    };

                                    // Picasso keeps only a weak reference to a Target, so this map
                                    // holds it until the data set changes. Two options with the
                                    // same image on one restaurant share a key, and the later
                                    // Target replaces the earlier one in the map.
                                    targets.put(WebClient.URL_PAYMENTS_IMAGES_RESULTS + thisMethod.getOptions().get(k).getImage() + restaurant.getName(), target);
                                    // The requested file is the option's image name with ".png"
                                    // turned into "-and.png", so "card.png" becomes
                                    // "card-and.png". The map key above uses the unchanged name.
                                    Picasso.with(getContext()).load(WebClient.URL_PAYMENTS_IMAGES_RESULTS + thisMethod.getOptions().get(k).getImage().replace(".png", "-and.png")).into(target);
                                    firstPaymentImage.setVisibility(View.VISIBLE);
                                    firstPaymentImage.setLayoutParams(params);
                                    if (totalImages < 9) {
                                        holder.marksFirstLine.addView(firstPaymentImage);
                                    } else {
                                        secondLineVisible = true;
                                        // Only the first icon on the second line drops its left
                                        // margin, so that line starts flush.
                                        if (!secondLineStarted) {
                                            secondLineStarted = true;
                                            params.setMargins(0, 0, 0, 0);
                                            firstPaymentImage.setLayoutParams(params);
                                        }
                                        holder.marksSecondLine.addView(firstPaymentImage);
                                    }
                                }
                            }
                        }
                    }

                    // Special tags are added in the order of the specialTags list, and only for
                    // active tags that the restaurant carries.
                    if (showMarks && specialTags != null && restaurant.getMarks() != null) {

                        for(int i=0;i<specialTags.size();i++){
                            if(specialTags.get(i).isActive()){
                                if(restaurant.containsTags(specialTags.get(i).getTag())){

                                    boolean addStamp = true;
                                    ImageView image = new ImageView(getContext());
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconWidth, iconHeight);
                                    // Only the first tag after payment icons gets a 5dp left
                                    // margin. Clearing the flag here makes every later tag start
                                    // at 0.
                                    if(withPaymentMethods){
                                        withPaymentMethods = false;
                                        params.setMargins((int) (5 *displayMetrics.density), 0, 0, 0);
                                    }else{
                                        params.setMargins(0, 0, 0, 0);
                                    }
                                    image.setLayoutParams(params);

                                    TextView text = new TextView(getContext());
                                    // The dimension comes back in pixels and is divided by density
                                    // before setTextSize, which takes scaled units. At density 2,
                                    // a 24-pixel dimension gives 12. The int cast drops any
                                    // fraction.
                                    int textSize = (int) (getContext().getResources().getDimension(R.dimen.special_tag_text_size) / getContext().getResources().getDisplayMetrics().density);
                                    text.setTextSize(textSize);
                                    text.setTextColor(getContext().getResources().getColor(R.color.special_tag_text));
                                    text.setTypeface(regularTypeface);
                                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    textParams.setMargins((int) (5 *displayMetrics.density), 0, (int) (5 *displayMetrics.density), 0);
                                    text.setLayoutParams(textParams);
                                    // A tag with an image file costs two slots and shows its name
                                    // beside the icon.
                                    if(specialTags.get(i).getFile() != null){
                                        totalImages += 2;
                                        Picasso.with(getContext()).load(specialTagsPath + specialTags.get(i).getFile()).into(image);
                                        hasMarks=true;
                                        text.setText(specialTags.get(i).getName());
                                    }else{
                                        // A tag without a file is shown with an icon and text only
                                        // when it is the stamp tag. Any other file-less tag is
                                        // still added below, with an empty icon and no text, and
                                        // counts toward neither totalImages nor hasMarks.
                                        if(specialTags.get(i).getTag().equals("stamp")){
                                            // The stamp shows when the stamp state is ACTIVE, or
                                            // ABANDONED with an average above zero. Otherwise
                                            // addStamp becomes false and nothing is added for this
                                            // tag.
                                            if(restaurant.getStamps().getState().equals("ACTIVE") || (restaurant.getStamps().getState().equals("ABANDONED") && restaurant.getStamps().getAverage() > 0)){
                                                hasMarks=true;
                                                totalImages += 2;
                                                image.setImageResource(R.drawable.stamp_icon);
                                                // Which stamp template is used depends on
                                                // isFavoriteEnabled().
                                                if(isFavoriteEnabled()){
                                                    String hasText = specialTags.get(i).getHasStampsTag();
                                                    String[] splitHas = hasText.split("@@");
                                                    // The template is split on "@@", and its second and
                                                    // third pieces follow the has and needed counts.
                                                    // "x@@ of @@ left" with has 3 and needed 10 gives "3
                                                    // of 10 left"; the first piece is not used.
                                                    text.setText(restaurant.getStamps().getHas() + splitHas[1] + restaurant.getStamps().getNeeded() + splitHas[2]);
                                                }else{
                                                    String hasText = specialTags.get(i).getNoStampsTag();
                                                    // Each "@@" in the template becomes the needed
                                                    // count.
                                                    text.setText(hasText.replace("@@", "" + restaurant.getStamps().getNeeded()));
                                                }
                                            }else{
                                                addStamp = false;
                                            }
                                        }
                                    }

                                    // Once the second line is in use, every later mark goes there
                                    // too. With three payment icons, totalImages is 3; two file
                                    // tags bring it to 5 and 7, both on the first line. A third
                                    // tag makes 9 and opens the second line.
                                    if(secondLineVisible && addStamp){
                                        //add to second line
                                        holder.marksSecondLine.addView(image);
                                        holder.marksSecondLine.addView(text);
                                    }else if (totalImages < 9 && addStamp) {
                                        //add to first line
                                        holder.marksFirstLine.addView(image);
                                        holder.marksFirstLine.addView(text);
                                    }else if(addStamp){
                                        //need second line
                                        if (!secondLineStarted) {
                                            // The mark that opens the second line drops its left
                                            // margin so the line starts flush.
                                            secondLineStarted = true;
                                            params.setMargins(0, 0, 0, 0);
                                            image.setLayoutParams(params);
                                        }
                                        holder.marksSecondLine.addView(image);
                                        holder.marksSecondLine.addView(text);
                                        secondLineVisible = true;
                                    }
                                }
                            }
                        }
                    }
                    // The divider follows the first line, so both are hidden when no mark was
                    // added.
                    if(hasMarks) {
                        holder.marksDivider.setVisibility(View.VISIBLE);
                        holder.marksFirstLine.setVisibility(View.VISIBLE);
                    }else{
                        holder.marksDivider.setVisibility(View.GONE);
                        holder.marksFirstLine.setVisibility(View.GONE);
                    }
                    if(secondLineVisible)
                        holder.marksSecondLine.setVisibility(View.VISIBLE);
                    else
                        holder.marksSecondLine.setVisibility(View.GONE);
                }else{
                    // Neither payment icons nor tags apply, so every mark view is hidden in case a
                    // recycled row showed them.
                    holder.marksDivider.setVisibility(View.GONE);
                    holder.marksFirstLine.setVisibility(View.GONE);
                    holder.marksSecondLine.setVisibility(View.GONE);
                }

                // Keeping these non-focusable lets the list still receive clicks on the row
                // itself.
                holder.favoriteIcon.setFocusable(false);
                holder.favoriteButton.setFocusable(false);

                // The position is stored on the button and read back in onClick, so the flag
                // toggled is the one for this row's current position.
                holder.favoriteButton.setTag(position);
                final ViewHolder finalHolder = holder;
                holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer position = (Integer) v.getTag();

                        // The toggle is based on the favorites flag, not the restaurant's own
                        // flag. The listener is told first, then the animation is queued, then the
                        // restaurant and the flag are updated.
                        if(favorites.get(position)){
                            favoriteListener.onRestaurantChecked(restaurant, false);
                            // Posting runs the animation on a later pass of the current thread's
                            // looper, after this click returns.
                            new Handler().post(new FavoriteOffRunnable(finalHolder));
                            restaurant.setFavorite(false);
                            favorites.set(position, false);
                        }else{
                            favoriteListener.onRestaurantChecked(restaurant, true);
                            new Handler().post(new FavoriteOnRunnable(finalHolder));
                            restaurant.setFavorite(true);
                            favorites.set(position, true);
                        }
                    }
                });
                // Sets the icon and the accessibility description from the flag, since a recycled
                // row may show another restaurant's state.
                if(favorites.get(position)) {
                    holder.favoriteIcon.setImageResource(R.drawable.favorite_on);
                    holder.favoriteButton.setContentDescription(favoriteDescription);
                }else{
                    holder.favoriteIcon.setImageResource(R.drawable.favorite_off);
                    holder.favoriteButton.setContentDescription(notFavoriteDescription);
                }

                // A getOpened() value of 2 shows the next opening hour. Values above 2 show the
                // opens-later label, and lower values fall through to the just-opened check.
                if (restaurant.getOpened() == 2) {
                    String nextHourFull = restaurant.getNextHour();
                    // Takes the part after "T" in getNextHour() and keeps its hours and minutes,
                    // so a value ending in "T21:30:00" gives "21:30".
                    String[] nextHour = nextHourFull.split("T")[1].split(":");
                    holder.openingStatus.setText(openAtLabel + " " + nextHour[0] + ":" + nextHour[1]);
                    holder.openingStatus.setTextColor(openedTextColor);
                    holder.openingStatus.setBackgroundResource(R.color.opens_at_background);
                    holder.openingStatus.setVisibility(View.VISIBLE);
                } else if (restaurant.getOpened() > 2) {
                    holder.openingStatus.setText(openLaterLabel);
                    holder.openingStatus.setTextColor(openLaterTextColor);
                    holder.openingStatus.setBackgroundResource(R.color.opens_later_background);
                    holder.openingStatus.setVisibility(View.VISIBLE);
                }
                else if (restaurant.isJustOpened()) {
                    holder.openingStatus.setText(justOpenedLabel);
                    holder.openingStatus.setTextColor(justOpenedTextColor);
                    holder.openingStatus.setBackgroundResource(R.drawable.just_opened_background);
                    holder.openingStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.openingStatus.setVisibility(View.GONE);
                }

                // With at least one valid review, the score, its icon and the review count show;
                // with none, the no-reviews icon and text replace them.
                if (restaurant.getValidReviewsCount() >= 1) {
                    holder.noReviewsIcon.setVisibility(View.GONE);
                    holder.noReviewsText.setVisibility(View.GONE);
                    // Always one decimal with a period, whatever the device locale, so 3.87 shows
                    // as "3.9".
                    holder.score.setText(String.format(Locale.US, "%.1f", restaurant.getGeneralScore()));
                    holder.score.setVisibility(View.VISIBLE);
                    holder.scoreIcon.setImageResource(RatingIconProvider.getInstance().getIconForRating(restaurant.getGeneralScore()));
                    holder.scoreIcon.setVisibility(View.VISIBLE);
                    // The count both picks the plural form and fills the number into it.
                    String reviewString = getContext().getResources().getQuantityString(R.plurals.reviews_count, restaurant.getValidReviewsCount(), restaurant.getValidReviewsCount());
                    holder.reviewsCount.setText(reviewString);
                    holder.reviewsCount.setVisibility(View.VISIBLE);
                    holder.reviewsCount.setContentDescription(getContext().getString(R.string.reviews_description, restaurant.getValidReviewsCount()));
                } else {
                    holder.noReviewsIcon.setVisibility(View.VISIBLE);
                    holder.noReviewsText.setVisibility(View.VISIBLE);
                    holder.scoreIcon.setVisibility(View.GONE);
                    holder.score.setVisibility(View.GONE);
                    holder.reviewsCount.setVisibility(View.GONE);
                }

                // With category objects, at most the first three names are used. They are joined
                // by categorySeparator for display and by categoryDescSeparator for the
                // accessibility description.
                if(useCategoryObjects){
                    ArrayList<Category> categories = restaurant.getCategoriesObject();
                    if(categories.size() == 0){
                        holder.categories.setVisibility(View.GONE);
                    }else{
                        if(categories.size() == 1){
                            holder.categories.setText(categories.get(0).getName());
                            holder.categories.setContentDescription(getContext().getString(R.string.categories_description, categories.get(0).getName()));
                        }else if (categories.size() == 2){
                            holder.categories.setText(categories.get(0).getName() + categorySeparator + categories.get(1).getName());
                            holder.categories.setContentDescription(getContext().getString(R.string.categories_description, categories.get(0).getName() + categoryDescSeparator + categories.get(1).getName()));
                        }else{
                            holder.categories.setText(categories.get(0).getName() + categorySeparator + categories.get(1).getName() + categorySeparator + categories.get(2).getName());
                            holder.categories.setContentDescription(getContext().getString(R.string.categories_description, categories.get(0).getName() + categoryDescSeparator + categories.get(1).getName() + categoryDescSeparator + categories.get(2).getName()));
                        }
                        holder.categories.setVisibility(View.VISIBLE);
                    }
                }else{
                    // Otherwise the comma-separated top categories are used, at most two, with
                    // every period removed.
                    String topCategories = restaurant.getTopCategories();
                    // An empty string still splits into one empty element, so the view shows with
                    // no text. Length 0 only arises when the string holds nothing but commas.
                    String[] splitTopCategories = topCategories.split(",");
                    if(splitTopCategories.length == 0){
                        holder.categories.setVisibility(View.GONE);
                    }else{
                        if(splitTopCategories.length == 1){
                            holder.categories.setText(splitTopCategories[0].replace(".", ""));
                            holder.categories.setContentDescription(getContext().getString(R.string.categories_description, splitTopCategories[0].replace(".", "")));
                        }else{
                            holder.categories.setText(splitTopCategories[0].replace(".", "") + categorySeparator + splitTopCategories[1].replace(".", ""));
                            holder.categories.setContentDescription(getContext().getString(R.string.categories_description, splitTopCategories[0].replace(".", "") + categoryDescSeparator + splitTopCategories[1].replace(".", "")));
                        }
                        holder.categories.setVisibility(View.VISIBLE);
                    }
                }

                // deliveryInfo is visible only when the delivery time is enabled. Shipping and the
                // minimum order are appended to it but do not make it visible on their own.
                boolean hasDelivery = false;
                if(restaurant.isDeliveryTimeEnabled()){
                    hasDelivery = true;
                    // A time that does not mention "horas" is reduced to a minute range with "
                    // mins" appended.
                    if(!restaurant.getDeliveryTime().contains("horas")){
                        // "Entre 30' y 45'" loses its apostrophes, turns "y" into "-", and drops
                        // its spaces and "Entre", leaving "30-45", shown as "30-45 mins". Any
                        // other letter y in the text also becomes a dash.
                        String localDelivery = restaurant.getDeliveryTime().replace("'", "").replace("y", "-").replace(" ", "").replace("Entre", "") + " mins";
                        holder.deliveryInfo.setText(localDelivery);
                        holder.deliveryInfo.setContentDescription(getContext().getString(R.string.delivery_time_minutes_description, restaurant.getDeliveryTime().replace("'", "").replace("y", "-").replace(" ", "").replace("Entre", "")));
                    }else{
                        holder.deliveryInfo.setText(restaurant.getDeliveryTime());
                        holder.deliveryInfo.setContentDescription(getContext().getString(R.string.delivery_time_description, restaurant.getDeliveryTime()));
                    }
                } else {
                    // Cleared so the appends below start from empty text on a recycled row.
                    holder.deliveryInfo.setText("");
                    holder.deliveryInfo.setContentDescription("");
                }
                // Each enabled part is appended after categorySeparator. With the delivery time
                // disabled, the text therefore begins with the separator.
                if(restaurant.isShippingEnabled()){
                    if(restaurant.isRestaurantShippingAmountIsPerecentage()){
                        // A percentage fee shows as, for example, "2.5% " plus the unit; a fixed
                        // fee shows the currency symbol before the amount instead.
                        holder.deliveryInfo.setText(holder.deliveryInfo.getText() + categorySeparator + decimalFormat.format(restaurant.getShippingAmount()) + "% " + shippingUnit);
                        // The spoken description gets the formatted amount followed by the
                        // currency name, even for a percentage fee.
                        String contentDescription = holder.deliveryInfo.getContentDescription().toString() + getContext().getString(R.string.shipping_amount_description, String.valueOf(decimalFormat.format(restaurant.getShippingAmount())));
                        holder.deliveryInfo.setContentDescription(contentDescription + currencyName);
                    }else{
                        holder.deliveryInfo.setText(holder.deliveryInfo.getText() + categorySeparator + currencySymbol + decimalFormat.format(restaurant.getShippingAmount()) + " " + shippingUnit);
                        String contentDescription = holder.deliveryInfo.getContentDescription().toString() + getContext().getString(R.string.shipping_amount_description, String.valueOf(decimalFormat.format(restaurant.getShippingAmount())));
                        holder.deliveryInfo.setContentDescription(contentDescription + currencyName);
                    }
                }
                // The minimum order is appended the same way, with the currency symbol and its own
                // unit.
                if(restaurant.isMinDeliveryEnabled()){
                    holder.deliveryInfo.setText(holder.deliveryInfo.getText() + categorySeparator + currencySymbol + decimalFormat.format(restaurant.getMinDeliveryAmount()) + " " + minDeliveryUnit);
                    String contentDescription = holder.deliveryInfo.getContentDescription().toString() + getContext().getString(R.string.min_delivery_amount_description, String.valueOf(decimalFormat.format(restaurant.getMinDeliveryAmount())));
                    holder.deliveryInfo.setContentDescription(contentDescription + currencyName);
                }
                if(hasDelivery)
                    holder.deliveryInfo.setVisibility(View.VISIBLE);
                else
                    holder.deliveryInfo.setVisibility(View.GONE);

                //check if restaurant has discount to see if discount labels are displayed
                if (restaurant.isDiscountEnabled()) {
                    // bindDiscount positions and shows all four badge views; the else branch hides
                    // them for recycled rows.
                    bindDiscount(restaurant, holder);
                } else {
                    holder.discountBadge.setVisibility(View.GONE);
                    holder.discountLabel.setVisibility(View.GONE);
                    holder.discountPercent.setVisibility(View.GONE);
                    holder.discountAmount.setVisibility(View.GONE);
                }
            }else{
                // Header row: the restaurant container is hidden, and the header shows the count
                // held in item.getPosition() with singular or plural text.
                holder.restaurantContainer.setVisibility(View.GONE);
                holder.headerContainer.setVisibility(View.VISIBLE);
                // A note other than "delivers" or "not_delivers" leaves the header's colors and
                // text as they were, including any left over from a recycled row.
                if(item.getNote().equals("delivers")){
                    holder.headerContainer.setBackgroundColor(deliversBgColor);

                    // New params replace the old ones, so a top margin set for a not-delivers
                    // header does not stay on a delivers header in a recycled row.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 0);
                    holder.headerContainer.setLayoutParams(params);
                    holder.headerCount.setTextColor(deliversTextColor);
                    holder.headerText.setTextColor(deliversTextColor);
                    holder.headerCount.setText(String.valueOf(item.getPosition()));
                    holder.headerCount.setVisibility(View.VISIBLE);
                    holder.headerText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    // The singular text is used only when the count is exactly 1.
                    if(item.getPosition() == 1)
                        holder.headerText.setText(deliversOneText);
                    else
                        holder.headerText.setText(deliversManyText);
                }else if(item.getNote().equals("not_delivers")){
                    holder.headerContainer.setBackgroundColor(notDeliversBgColor);
                    holder.headerCount.setTextColor(notDeliversTextColor);
                    holder.headerCount.setVisibility(View.VISIBLE);
                    holder.headerText.setTextColor(notDeliversTextColor);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // A 10dp gap separates this header from the rows above unless
                    // setHideTopMargin(true) was called.
                    params.setMargins(0, hideTopMargin ? 0 : (int) (10 * displayMetrics.density), 0, 0);
                    holder.headerContainer.setLayoutParams(params);

                    holder.headerCount.setText(String.valueOf(item.getPosition()));
                    holder.headerText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    if(item.getPosition()==1)
                        holder.headerText.setText(notDeliversOneText);
                    else
                        holder.headerText.setText(notDeliversManyText);
                }
            }

        }catch(Exception e){
            // Any exception during binding is printed, and the view is still returned as far as it
            // was bound.
            e.printStackTrace();
        }
        return view;
    }

    public List<RestaurantListItem> getDisplayedItems() {
        return displayedItems;
    }

    public void setDisplayedItems(List<RestaurantListItem> displayedItems) {
        this.displayedItems = displayedItems;
    }

    /**
     * Re-reads six of the labels from the current resources. The other strings and colors keep
     * their constructor values, and rows pick up the new text on their next bind.
     */
    public void reloadLabels(){
        shippingUnit = getContext().getString(R.string.shipping_unit);
        minDeliveryUnit = getContext().getString(R.string.min_delivery_unit);
        openAtLabel = getContext().getString(R.string.opens_at);
        openLaterLabel = getContext().getString(R.string.opens_later);
        secondaryLabel = getContext().getString(R.string.secondary_label);
        tertiaryLabel = getContext().getString(R.string.tertiary_label);
    }

    //binds Restaurant object discount data to its view
    private void bindDiscount(Restaurant restaurant, ViewHolder holder) {
        // The badge layout depends on the length of the discount string: "5" uses the single-digit
        // margins, while "15" or anything longer uses the double-digit ones.
        String discountAmount = String.valueOf(restaurant.getDiscount());
        holder.discountAmount.setText(discountAmount);
        RelativeLayout.LayoutParams layoutParamsAmount = (RelativeLayout.LayoutParams) holder.discountAmount.getLayoutParams();
        RelativeLayout.LayoutParams layoutParamsPercent = (RelativeLayout.LayoutParams) holder.discountPercent.getLayoutParams();
        RelativeLayout.LayoutParams layoutParamsNoDigit = (RelativeLayout.LayoutParams) holder.discountLabel.getLayoutParams();
        if (discountAmount.length() == 1) {
            layoutParamsAmount.setMargins(singleDigitLeftMargin, singleDigitTopMargin, 0, 0);
            layoutParamsPercent.setMargins(singleDigitTextMargin, 0, 0, 0);
        } else {
            layoutParamsAmount.setMargins(doubleDigitLeftMargin, doubleDigitTopMargin, 0, 0);
            layoutParamsPercent.setMargins(doubleDigitTextMargin, 0, 0, 0);
        }
        // The spoken description is formatted from the numeric discount, not from the string
        // shown.
        holder.discountAmount.setContentDescription(getContext().getString(R.string.discount_description, restaurant.getDiscount()));
        holder.discountAmount.setLayoutParams(layoutParamsAmount);
        holder.discountPercent.setLayoutParams(layoutParamsPercent);
        holder.discountLabel.setLayoutParams(layoutParamsNoDigit);
        holder.discountBadge.setVisibility(View.VISIBLE);
        holder.discountLabel.setVisibility(View.VISIBLE);
        holder.discountPercent.setVisibility(View.VISIBLE);
        holder.discountAmount.setVisibility(View.VISIBLE);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new RestaurantFilter();
        }
        return filter;
    }

    public boolean isFavoriteEnabled() {
        return favoriteEnabled;
    }

    public void setFavoriteEnabled(boolean favoriteEnabled) {
        this.favoriteEnabled = favoriteEnabled;
    }

    /**
     * Rebuilds the flags from displayedItems, with headers always false as in the constructor.
     * With a null list, the flags are left empty.
     */
    public void refreshFavorites() {
        favorites.clear();
        if(getDisplayedItems() != null) {
            for (int i = 0; i < getDisplayedItems().size(); i++) {
                if(!getDisplayedItems().get(i).getSelected() && getDisplayedItems().get(i).getRestaurant().isFavorite())
                    favorites.add(true);
                else
                    favorites.add(false);
            }
        }
    }

    /**
     * Filters allItems by restaurant name. performFiltering runs on the filter's worker thread and
     * publishResults on the UI thread, so displayedItems changes only in publishResults.
     */
    private class RestaurantFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            FilterResults results = new FilterResults();

            // A null or empty query restores every item, headers included.
            if (charSequence == null || charSequence.length() == 0)
            {
                results.values = getAllItems();
                results.count = getAllItems().size();
            } else {
                List<RestaurantListItem> filterCriteria = new ArrayList<RestaurantListItem>();
                String accentStripped = "";

                for (RestaurantListItem item : getAllItems()) {
                    // With a query, header rows are always left out.
                    if (!item.getSelected()) {
                        accentStripped = AccentStripper.removeAccents(item.getRestaurant().getName().toUpperCase(Locale.getDefault()).trim());
                        // Matches when the uppercased, trimmed name, or that name after
                        // AccentStripper.removeAccents, contains the uppercased query. The query
                        // itself is not passed through removeAccents.
                        if (item.getRestaurant().getName().toUpperCase(Locale.getDefault()).trim().contains(charSequence.toString().toUpperCase(Locale.getDefault())) ||
                                accentStripped.contains(charSequence.toString().toUpperCase(Locale.getDefault()))) {


                            filterCriteria.add(item);
                        }
                    }
                }

                results.values = filterCriteria;
                results.count = filterCriteria.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // The flags are rebuilt for the new list before the listener is told the count and the
            // list is redrawn, so rows bind against matching flags.
            setDisplayedItems((List<RestaurantListItem>) results.values);
            refreshFavorites();
            resultsListener.onIndexSelected(results.count);
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById. It holds both the restaurant
     * views and the header views of the shared layout.
     */
    static class ViewHolder {
        RelativeLayout restaurantContainer;
        ImageView logo;
        View discountBadge;
        TextView discountLabel;
        TextView discountPercent;
        TextView discountAmount;
        TextView name;
        TextView openingStatus;
        ImageView noReviewsIcon;
        TextView noReviewsText;
        TextView score;
        ImageView scoreIcon;
        TextView reviewsCount;
        TextView categories;
        TextView deliveryInfo;
        ImageView favoriteIcon;
        View favoriteButton;
        TextView newLabel;
        View marksDivider;
        LinearLayout marksFirstLine;
        LinearLayout marksSecondLine;
        RelativeLayout headerContainer;
        TextView headerCount;
        TextView headerText;
    }

    /**
     * Plays the favorite-on animation on a row's icon. The constructor loads a fresh animation
     * into the adapter's shared field. The icon switches to the filled drawable when the animation
     * starts, and its end calls notifyDataSetChanged so the rows rebind from the favorites flags.
     */
    public class FavoriteOnRunnable implements Runnable{

        private ViewHolder holder;

        public FavoriteOnRunnable(ViewHolder h){
            holder = h;
            favoriteOnAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.favorite_on);
            favoriteOnAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    holder.favoriteIcon.setImageResource(R.drawable.favorite_on);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void run() {
            holder.favoriteIcon.startAnimation(favoriteOnAnimation);
        }
    }

    /**
     * Works like FavoriteOnRunnable, using the off animation and the favorite_off drawable.
     */
    public class FavoriteOffRunnable implements Runnable{

        private ViewHolder holder;

        public FavoriteOffRunnable(ViewHolder h){
            holder = h;
            favoriteOffAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.favorite_off);
            favoriteOffAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    holder.favoriteIcon.setImageResource(R.drawable.favorite_off);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void run() {
            holder.favoriteIcon.startAnimation(favoriteOffAnimation);
        }
    }

    public List<RestaurantListItem> getAllItems() {
        return allItems;
    }

    public void setAllItems(List<RestaurantListItem> allItems) {
        this.allItems = allItems;
    }

    /**
     * Takes effect on the next bind of a not-delivers header; it does not redraw anything itself.
     */
    public void setHideTopMargin(boolean hideTopMargin) {
        this.hideTopMargin = hideTopMargin;
    }
}

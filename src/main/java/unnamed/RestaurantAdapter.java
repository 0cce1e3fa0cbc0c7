/*
 * Binds a list of restaurant entries to Android list rows, filters them by name, and toggles
 * favorites. Two lists are shared: `restaurants` is what `getCount` and `getView` show, and
 * `allRestaurants` is the unfiltered source that the filter reads. The `favorites` flags are
 * indexed by position in `allRestaurants`, and `getView` looks them up through `indexOf`. An entry
 * marked selected is drawn as a delivery banner; any other entry with a restaurant is drawn as a
 * full card with logo, badges, opening status, score, categories, delivery info and discount. A
 * favorite click tells the listener and posts an animation runnable, and when that animation ends
 * it calls `notifyDataSetChanged` so rows are bound again from the updated flags.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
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

import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.SpecialTag;
import com.privodex.model.filter.Category;
import com.privodex.services.core.WebClient;
import com.privodex.utils.RatingIconProvider;
import com.privodex.utils.ResizeTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RestaurantAdapter extends ArrayAdapter implements Filterable {

	/**
	 * `restaurants` is the list shown by `getCount`, `getEntry` and `getView`; the filter replaces
	 * it. `allRestaurants` keeps the full list for filtering and for finding an entry's favorite
	 * flag with `indexOf`. After the constructor or `setRestaurants` both point to the same list
	 * object.
	 */
	private List<RestaurantListItem> restaurants, allRestaurants;
	Context context;
	private RestaurantAdapter.RestaurantFilter filter;
	/**
	 * Prints at most two decimals and drops trailing zeros. For example, 2.5 prints as "2.5", 3.0
	 * prints as "3" and 1.256 prints as "1.26".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.##");
	private String currency;
	private RestaurantListeners.RestaurantListener favoriteListener;
	/**
	 * These initial numbers are dp amounts. The constructor overwrites every one of them with the
	 * same amount converted to pixels for this screen.
	 */
	private int singleDigitDiscountLeft = 18, singleDigitBadgeLeft = 17, singleDigitDiscountTop = 8, multiDigitDiscountLeft = 11, multiDigitBadgeLeft = 17, multiDigitDiscountTop = 8;
	Typeface badgeTypeface;
	Typeface bodyTypeface, scoreTypeface, titleTypeface;
	String imagePath = "", openLabel, opensAtLabel;
	private int deliveryBgColor, deliveryTextColor, closedBackgroundColor, closedTextColor;
	private boolean compact = false, showDelivery = true;
	ArrayList<SpecialTag> specialTags;
	int[] iconIds = new int[51];
	String specialTagsUrl = "", currencyLabel, minDeliveryLabel, secondaryLabel, headerLabel, separator, minutesPluralLabel, minuteSingularLabel, notDeliveryPluralLabel, notDeliverySingularLabel, closedLabel;
	boolean showCategories = false;
	Animation favoriteAnimation, unfavoriteAnimation;
	/**
	 * Holds the Picasso targets for payment icons, keyed by image URL plus restaurant name.
	 * Picasso keeps only weak references to a Target, so this map keeps each target from being
	 * collected before its bitmap arrives. An equal key replaces the earlier target.
	 */
	HashMap<String, Target> pendingTargets = new HashMap<String, Target>();
	int soonColor, laterColor;
	/**
	 * One flag per entry of `allRestaurants`, in the same order. An entry with no restaurant gets
	 * false.
	 */
	private ArrayList<Boolean> favorites = new ArrayList<Boolean>();
	DisplayMetrics metrics;
	int iconHeight, iconWidth;


	/**
	 * Resolves colors, strings, pixel sizes and the image base path once here, so `getView` does
	 * not look them up again for each row. The given list becomes both the shown list and the full
	 * list.
	 */
	public RestaurantAdapter(Activity context, ArrayList<RestaurantListItem> restaurants, String currency, RestaurantListeners.RestaurantListener listener, ArrayList<SpecialTag> tags, boolean showCategories, Typeface body, Typeface score, Typeface title, Typeface badge) {
		super(context, 0, restaurants);

		this.context = context;
		this.currency =  currency;
		this.restaurants = restaurants;
		this.allRestaurants = restaurants;
		this.showCategories = showCategories;

		Resources res = context.getResources();
		deliveryBgColor = res.getColor(R.color.delivery_banner_background);
		deliveryTextColor = res.getColor(R.color.delivery_banner_text);
		closedBackgroundColor = res.getColor(R.color.closed_banner_background);
		closedTextColor = res.getColor(R.color.closed_banner_text);

		this.badgeTypeface = badge;
		this.titleTypeface = title;
		this.scoreTypeface = score;
		this.bodyTypeface = body;

		this.favoriteListener = listener;
		this.specialTags = tags;

		// Clears the target map, which is only ever filled by `getView`.
		pendingTargets.clear();

		currencyLabel = context.getString(R.string.shipping_label);
		minDeliveryLabel = context.getString(R.string.min_delivery_label);
		opensAtLabel = context.getString(R.string.opens_at_label);
		openLabel = context.getString(R.string.open_label);
		secondaryLabel = context.getString(R.string.secondary_label);
		headerLabel = context.getString(R.string.header_label);
		separator = context.getString(R.string.separator);

		minutesPluralLabel = context.getString(R.string.delivers_plural);
		minuteSingularLabel = context.getString(R.string.delivers_singular);
		notDeliveryPluralLabel = context.getString(R.string.not_delivers_plural);
		notDeliverySingularLabel = context.getString(R.string.not_delivers_singular);
		closedLabel = context.getString(R.string.closed_label);

		soonColor = res.getColor(R.color.opens_soon_text);
		laterColor = res.getColor(R.color.opens_later_text);

		// Builds one favorite flag per entry, so `favorites.get(i)` lines up with index i of
		// `allRestaurants`. For example, three entries where only the middle restaurant is a
		// favorite give [false, true, false].
		for (int i=0; i < restaurants.size(); i++) {
			if (restaurants.get(i).getRestaurant() != null) {
				if (restaurants.get(i).getRestaurant().isFavorite()) {
					favorites.add(true);
				} else {
					favorites.add(false);
				}
			} else {
				favorites.add(false);
			}
		}

		metrics = res.getDisplayMetrics();

		specialTagsUrl = WebClient.URL_SPECIAL_TAGS;
		// Converts 19dp to pixels, and the cast truncates. At density 2.0 this gives 38, and at
		// density 1.5 it gives 28.5, which becomes 28.
		iconHeight = (int)(19 * metrics.density);
		iconWidth =  (int)(19 * metrics.density);

		// Replaces the dp defaults with pixels. At density 3.0, for example, 18 becomes 54 and 8
		// becomes 24.
		singleDigitDiscountLeft =  (int)(18 * metrics.density);;
		singleDigitDiscountTop = (int)(8 * metrics.density);
		singleDigitBadgeLeft = (int)(17 * metrics.density);
		multiDigitDiscountLeft = (int)(11 * metrics.density);
		multiDigitDiscountTop = (int)(8 * metrics.density);
		multiDigitBadgeLeft = (int)(17 * metrics.density);

		// Chooses the logo base URL from the exact screen density bucket. A value of 120 uses the
		// small path, 160 and 240 use the medium path, and 320, 480 and any other value (such as
		// 213 or 640) use the large path.
		switch(metrics.densityDpi) {
			case 120:
				imagePath = WebClient.URL_IMAGE_PATH_SMALL;
				break;
			case 160:
				imagePath = WebClient.URL_IMAGE_PATH_MEDIUM;
				break;
			case 240:
				imagePath = WebClient.URL_IMAGE_PATH_MEDIUM;
				break;
			case 320:
				imagePath = WebClient.URL_IMAGE_PATH_LARGE;
				break;
			case 480:
				imagePath = WebClient.URL_IMAGE_PATH_LARGE;
				break;
			default:
				imagePath = WebClient.URL_IMAGE_PATH_LARGE;
		}

		// Fills a lookup in which each run of five indices shares one level icon. Indices 0–4 map
		// to level 0, 5–9 to level 1, and so on through 45–49 to level 9; index 50 maps to level
		// 10. For example, index 23 maps to level_icon_4.
		for (int i=0; i < iconIds.length; i++) {
			if (i<5) {
				iconIds[i] = R.drawable.level_icon_0;
			} else if (i>=5 && i<10){
				iconIds[i] = R.drawable.level_icon_1;
			} else if (i>=10 && i<15){
				iconIds[i] = R.drawable.level_icon_2;
			} else if (i>=15 && i<20){
				iconIds[i] = R.drawable.level_icon_3;
			} else if (i>=20 && i<25){
				iconIds[i] = R.drawable.level_icon_4;
			} else if (i>=25 && i<30){
				iconIds[i] = R.drawable.level_icon_5;
			} else if (i>=30 && i<35){
				iconIds[i] = R.drawable.level_icon_6;
			} else if (i>=35 && i<40){
				iconIds[i] = R.drawable.level_icon_7;
			} else if (i>=40 && i<45){
				iconIds[i] = R.drawable.level_icon_8;
			} else if (i>=45 && i<50){
				iconIds[i] = R.drawable.level_icon_9;
			} else {
				iconIds[i] = R.drawable.level_icon_10;
			}
		}
	}

	@Override
	public int getCount() {
		// Counts only the shown, possibly filtered, list.
		return restaurants.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	/**
	 * Indexes the shown list, so a position from the list view maps to a filtered entry and not to
	 * `allRestaurants`.
	 */
	public RestaurantListItem getEntry(int position){
		return restaurants.get(position);
	}

	/**
	 * Replaces both the shown and the unfiltered list with the same new list and rebuilds the
	 * favorite flags from it.
	 */
	public void setRestaurants(ArrayList<RestaurantListItem> newRestaurants) {
		restaurants = newRestaurants;
		allRestaurants = newRestaurants;
		// The targets kept for the old rows are dropped along with them. The favorite flags are
		// rebuilt in the order of the new list.
		pendingTargets.clear();
		favorites.clear();
		for (int i=0; i<restaurants.size(); i++) {
			if (restaurants.get(i).getRestaurant() != null) {
				if (restaurants.get(i).getRestaurant().isFavorite()) {
					favorites.add(true);
				} else {
					favorites.add(false);
				}
			} else {
				favorites.add(false);
			}
		}
	}

	/**
	 * Rebuilds only the favorite flags and leaves both row lists unchanged. Because the flags are
	 * read by `allRestaurants` index, the given list must be in the same order as
	 * `allRestaurants`.
	 */
	public void refreshFavorites(ArrayList<RestaurantListItem> newRestaurants) {
		favorites.clear();
		for (int i=0; i<newRestaurants.size(); i++) {
			if (newRestaurants.get(i).getRestaurant() != null) {
				if (newRestaurants.get(i).getRestaurant().isFavorite()) {
					favorites.add(true);
				} else {
					favorites.add(false);
				}
			} else {
				favorites.add(false);
			}
		}
	}

	/**
	 * Uses the view-holder pattern: a new row is inflated and its child views are cached in a tag,
	 * while a recycled row reuses that tag. Every branch resets the visibility it depends on,
	 * because a recycled row may still show the state of another entry. Any exception thrown while
	 * binding is printed, and the view is returned in whatever state binding reached.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
		final RestaurantListItem item = getEntry(position);
	    final Restaurant restaurant = item.getRestaurant();
		View view = convertView;

	    try {
			// Inflates a row and looks up its child views only when there is no view to recycle.
			// Typefaces are also applied only here, because they stay on the views across reuse.
			if (convertView == null) {
			    LayoutInflater inflater = LayoutInflater.from(getContext());
			    view = inflater.inflate(R.layout.restaurant_list_populated, parent, false);

			    holder = new ViewHolder();
			    holder.container = (RelativeLayout) view.findViewById(R.id.l_restaurant);
			    holder.topBanner = view.findViewById(R.id.lv_l_delivery);
			    holder.logo = (ImageView) view.findViewById(R.id.v_l_restaurant);
			    holder.discountBackground = view.findViewById(R.id.v_l_discount);
			    holder.discountSign = (TextView) view.findViewById(R.id.l_discount_percent);
			    holder.discountSuffix = (TextView) view.findViewById(R.id.l_discount_suffix);
			    holder.discountValue = (TextView) view.findViewById(R.id.l_discount_value);
			    holder.nameText = (TextView) view.findViewById(R.id.l_restaurant_name);
			    holder.openingStatus = (TextView) view.findViewById(R.id.l_delivery_time);
			    holder.scoreIcon = (ImageView) view.findViewById(R.id.v_l_star);
			    holder.reviewCountText = (TextView) view.findViewById(R.id.l_score_number);
			    holder.categoriesText = (TextView) view.findViewById(R.id.l_categories);
			    holder.deliveryInfoText = (TextView) view.findViewById(R.id.l_offer);
			    holder.favoriteIcon = (ImageView) view.findViewById(R.id.iv_l_favorite);
			    holder.favoriteButton = view.findViewById(R.id.v_l_favorite);
			    holder.newBadge = (TextView) view.findViewById(R.id.l_new);
			    holder.noReviewsIcon = (ImageView) view.findViewById(R.id.v_l_no_reviews);
			    holder.noReviewsText = (TextView) view.findViewById(R.id.l_no_reviews);
			    holder.scoreText = (TextView) view.findViewById(R.id.l_score_value);
			    holder.badgeRowExtra = (LinearLayout) view.findViewById(R.id.ll_whitespace_dynamic);
			    holder.bottomDivider = view.findViewById(R.id.lv_l_corner_fix);
			    holder.badgeRow = (LinearLayout) view.findViewById(R.id.ll_badge_dynamic);

			    holder.noReviewsText.setTypeface(bodyTypeface);
			    holder.scoreText.setTypeface(scoreTypeface);
			    holder.nameText.setTypeface(titleTypeface);
			    holder.discountValue.setTypeface(titleTypeface);
			    holder.openingStatus.setTypeface(bodyTypeface);
			    holder.reviewCountText.setTypeface(bodyTypeface);
			    holder.categoriesText.setTypeface(bodyTypeface);
			    holder.deliveryInfoText.setTypeface(bodyTypeface);

			    holder.deliveryBanner = (RelativeLayout) view.findViewById(R.id.l_delivery_banner);
				holder.bannerCountText = (TextView) view.findViewById(R.id.l_delivery_badge);
				holder.bannerCountText.setTypeface(badgeTypeface);
				holder.bannerText = (TextView) view.findViewById(R.id.l_delivery_text);
				holder.bannerText.setTypeface(bodyTypeface);

			    // Draws the favorite button above its siblings, so it is not covered by views
			    // declared after it and receives the touch.
			    holder.favoriteButton.bringToFront();

			    view.setTag(holder);
			} else {
			    holder = (ViewHolder) view.getTag();
			}

            // A selected entry is drawn only as a banner. The card parts are hidden and the banner
            // is shown.
            if (item.getSelected()) {
            	holder.container.setVisibility(View.GONE);
            	holder.favoriteIcon.setVisibility(View.GONE);
            	holder.favoriteButton.setVisibility(View.GONE);
            	holder.discountBackground.setVisibility(View.GONE);
            	holder.discountValue.setVisibility(View.GONE);
            	holder.topBanner.setVisibility(View.GONE);
            	
            	holder.deliveryBanner.setVisibility(View.VISIBLE);

            	// With delivery display turned off, every selected entry shows the closed label on
            	// the closed colors, with 15dp padding all round and no count.
            	if (!showDelivery) {
            		holder.deliveryBanner.setBackgroundColor(closedBackgroundColor);

            		RelativeLayout.LayoutParams deliveryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    deliveryParams.setMargins(0, 0, 0, 0);
                    int padding = (int)(15 * metrics.density);
                    holder.deliveryBanner.setPadding(padding, padding, padding, padding);
                    holder.deliveryBanner.setLayoutParams(deliveryParams);

                    holder.bannerCountText.setTextColor(closedTextColor);
                    holder.bannerText.setTextColor(closedTextColor);
                    holder.bannerCountText.setText("");
                    holder.bannerCountText.setVisibility(View.GONE);
                    holder.bannerText.setGravity(Gravity.CENTER);
                    holder.bannerText.setText(closedLabel);
            	} else {
	                // For a "delivers" note, the banner shows `getPosition()` as a count next to a
	                // singular or plural label. For example, 1 gives the singular label and 4
	                // gives the plural label. Margins and padding are reset to zero because a
	                // recycled banner may still carry the closed padding.
	                if (item.getNote().equals("delivers")) {
	                    // delivery with badge
	                    holder.deliveryBanner.setBackgroundColor(deliveryBgColor);

	                    RelativeLayout.LayoutParams deliveryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	                    deliveryParams.setMargins(0, 0, 0, 0);
	                    holder.deliveryBanner.setPadding(0, 0, 0, 0);
	                    holder.deliveryBanner.setLayoutParams(deliveryParams);

	                    holder.bannerCountText.setTextColor(deliveryTextColor);
	                    holder.bannerText.setTextColor(deliveryTextColor);

	                    holder.bannerCountText.setText(String.valueOf(item.getPosition()));
	                    holder.bannerCountText.setVisibility(View.VISIBLE);
	                    holder.bannerText.setGravity(Gravity.CENTER_VERTICAL);
	                    if (item.getPosition() == 1) {
	                        holder.bannerText.setText(minuteSingularLabel);
	                    } else {
	                        holder.bannerText.setText(minutesPluralLabel);
	                    }

	                    holder.bannerCountText.setVisibility(View.VISIBLE);
	                    holder.bannerText.setVisibility(View.VISIBLE);
	                } else if (item.getNote().equals("not_delivers")) {
	                    // no delivery with badge
	                    holder.deliveryBanner.setBackgroundColor(closedBackgroundColor);
	                    holder.bannerCountText.setTextColor(closedTextColor);
        				holder.bannerCountText.setVisibility(View.VISIBLE);
	                    holder.bannerText.setTextColor(closedTextColor);

	                    RelativeLayout.LayoutParams deliveryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	                    // The "not_delivers" banner gets a 10dp top margin unless the adapter is
	                    // compact. For example, at density 2.0 this is 20px, and 0 when compact.
	                    deliveryParams.setMargins(0, compact ? 0 : (int)(metrics.density * 10), 0, 0);
	                    holder.deliveryBanner.setPadding(0, 0, 0, 0);
	                    holder.deliveryBanner.setLayoutParams(deliveryParams);

	                    holder.bannerCountText.setText(String.valueOf(item.getPosition()));
	                    holder.bannerText.setGravity(Gravity.CENTER_VERTICAL);
	                    if (item.getPosition() == 1) {
	                        holder.bannerText.setText(notDeliverySingularLabel);
	                    } else {
	                        holder.bannerText.setText(notDeliveryPluralLabel);
	                    }

	                    holder.bannerCountText.setVisibility(View.VISIBLE);
	                    holder.bannerText.setVisibility(View.VISIBLE);
	                }
            	}
            } else {
            	// Restores the card views, since this row may have been bound as a banner before.
            	holder.container.setVisibility(View.VISIBLE);
            	holder.favoriteIcon.setVisibility(View.VISIBLE);
            	holder.favoriteButton.setVisibility(View.VISIBLE);
            	holder.discountBackground.setVisibility(View.VISIBLE);
            	holder.discountValue.setVisibility(View.VISIBLE);
            	holder.topBanner.setVisibility(View.VISIBLE);
            	
            	holder.deliveryBanner.setVisibility(View.GONE);
            	holder.bannerCountText.setVisibility(View.GONE);
            	holder.bannerText.setVisibility(View.GONE);
            	
            	if (restaurant != null) {

            		// set logo
            		Picasso.with(getContext()).load(imagePath+restaurant.getLogo()).transform(new ResizeTransform((int)(3*metrics.density), 0)).into(holder.logo);

            		// set name
            		holder.nameText.setText(restaurant.getName());

            		// With the new badge shown, the name is aligned to the badge's left edge and
            		// prefixed with eight spaces, so the text starts past the badge drawn under
            		// it. Passing 0 to `addRule` clears the `RIGHT_OF` rule. The other branch
            		// reverses this: it sets a 7dp left margin and puts the name to the right of
            		// the badge.
            		if (restaurant.isNew()) {
                    	holder.newBadge.setVisibility(View.VISIBLE);
                    	RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams)holder.nameText.getLayoutParams();
						nameParams.setMargins(0, 0, 0, 0);
						nameParams.addRule(RelativeLayout.RIGHT_OF, 0);
						nameParams.addRule(RelativeLayout.ALIGN_LEFT, holder.newBadge.getId());
						holder.nameText.setLayoutParams(nameParams);
						holder.nameText.setText("        "+restaurant.getName());
                    } else {
                    	holder.newBadge.setVisibility(View.GONE);
                    	RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams)holder.nameText.getLayoutParams();
						nameParams.setMargins((int)(7 * metrics.density), 0, 0, 0);
						nameParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
						nameParams.addRule(RelativeLayout.RIGHT_OF, holder.newBadge.getId());
						holder.nameText.setLayoutParams(nameParams);
                    }

            		// Set to true as soon as any payment method has a non-null options list, even
            		// an empty one. `getPaymentMethods()` must not be null, or the exception ends
            		// binding through the outer catch.
            		boolean hasOptions = false;

            		for (PaymentMethod item2: restaurant.getPaymentMethods()) {
            			if (item2.getOptions() != null) {
            				hasOptions = true;
            				break;
            			}	
            		}

            		// The badge rows are rebuilt only when there are tags to match and marks on
            		// the restaurant, or payment options. Otherwise, both rows and the divider are
            		// hidden.
            		if ((specialTags != null && restaurant.getMarks() != null) || hasOptions) {
            			// we have to display things

            			boolean complyFirst = false, added = false, complyExtra = false;
            			// `first` gives the first payment icon no left margin. `complyFirst` marks
            			// that the overflow row has received its first badge, and `complyExtra`
            			// marks that the overflow row has content.
            			boolean first = true;
            			// payment options count 1 each, special tags count 2 each
            			int count = 0;

            			// Recycled rows keep old badges, so both rows are cleared before new
            			// ones are added.
            			holder.badgeRow.removeAllViews();
            			holder.badgeRowExtra.removeAllViews();

            			for (int j=0; j < restaurant.getPaymentMethods().size(); j++) {
	            			PaymentMethod item2 = restaurant.getPaymentMethods().get(j);

	            			if (item2.getOptions() != null) {

	            				for (int k = 0; k < item2.getOptions().size(); k++) {
	            					// Each option icon adds one to `count`, which decides which
	            					// row the icon goes into.
	            					count = count + 1;
	            					// payment methods is NOT empty and we have options to show
	            					ImageView payemntmethodoption = new ImageView(context);
	            					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(metrics.density * 15));

	            					if (first) {
	            						first = false;
	            						param.setMargins(0, 0, 0, 0);
	            					} else {
	            						param.setMargins((int)(metrics.density * 5), 0, 0, 0);
	            					}

		            				final ImageView linkIn = payemntmethodoption;
		            				final LinearLayout.LayoutParams parameters = param;

		            				Target target = new Target() {
									    @Override
									    public void onBitmapLoaded (final Bitmap bitmap, Picasso.LoadedFrom from) {
									    	// Scales the bitmap to a 15dp height and keeps its
									    	// aspect ratio. The multiplication comes before the
									    	// integer division. For example, a 60x30 bitmap at
									    	// density 2.0 gives a height of 30 and a width of
									    	// 60*30/30 = 60.
									    	int width = (bitmap.getWidth() * (int)(metrics.density * 15)) / bitmap.getHeight();
									    	LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) linkIn.getLayoutParams();
									    	// When Picasso has the bitmap in memory, this callback
									    	// runs inside `into()`, before the icon's layout
									    	// params are set below. In that case there are no
									    	// params yet, so the captured `param` object is used
									    	// instead.
									    	if (par != null) {
							        			par.height = (int)(metrics.density * 15);
												par.width = width;
							        		} else {
							        			par = parameters;
												par.height = (int)(metrics.density * 15);
												par.width = width;
							        		}
											linkIn.setLayoutParams(par);
											linkIn.setImageBitmap(bitmap);
									    }
									    @Override
									    public void onBitmapFailed(Drawable errorDrawable) { }

									    @Override
									    public void onPrepareLoad(Drawable placeHolderDrawable) { }
									};

									// save backlink
									pendingTargets.put(WebClient.URL_PAYMENTS_IMAGES_RESULTS+item2.getOptions().get(k).getImage()+restaurant.getName(), target);

	            					// Loads a variant of the option image whose ".png" is replaced
	            					// by "-and.png". For example, "visa.png" is requested as
	            					// "visa-and.png".
	            					Picasso.with(getContext()).load(WebClient.URL_PAYMENTS_IMAGES_RESULTS+item2.getOptions().get(k).getImage().replace(".png", "-and.png")).into(target);
	            					
	            					payemntmethodoption.setVisibility(View.VISIBLE);
	            					payemntmethodoption.setLayoutParams(param);
	            					
	            					// Options 1 to 8 go into the first row, and the ninth and
	            					// later go into the overflow row. The first icon in the
	            					// overflow row loses its left margin so that row starts flush.
	            					// For example, with 10 options, options 9 and 10 are placed in
	            					// the overflow row.
	            					if (count < 9) {
	            						// includes category so it shouldn't be above 9 items
		            					holder.badgeRow.addView(payemntmethodoption);
	            					} else if (!complyFirst) {
	            						complyFirst = true;
	            						param.setMargins(0, 0, 0, 0);
	            						payemntmethodoption.setLayoutParams(param);

	            						holder.badgeRowExtra.addView(payemntmethodoption);
	            						complyExtra = true;
	            					} else {
	            						complyExtra = true;
	            						holder.badgeRowExtra.addView(payemntmethodoption);
	            					}
	            					added = true;
	            				}
	            			}
	            		}

	            		// Adds an icon and a label for each special tag that is active and present
	            		// on this restaurant. The tags are checked in the order of `specialTags`.
	            		for (int i=0; specialTags != null && i < specialTags.size(); i++) {
	            			boolean addIt = true;

	            			if (specialTags.get(i).isActive() && restaurant.containsTags(specialTags.get(i).getTag())) {
	            				// special tag active and restaurant contains it
	            				ImageView specialTagIcon = new ImageView(context);
	            				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(iconWidth, iconHeight);

	            				// Only the first tag icon drawn after payment icons gets a 5dp
	            				// left gap. Clearing `hasOptions` makes later tags start with no
	            				// margin.
	            				if (hasOptions) {
	            					hasOptions = false;
	            					param.setMargins((int)(metrics.density * 5), 0, 0, 0);
	            				} else {
	            					param.setMargins(0, 0, 0, 0);
	            				}

	            				specialTagIcon.setLayoutParams(param);

	            				TextView specialTagText = new TextView(context);
		            			// Converts the pixel dimension back to a density-independent
		            			// number, because `setTextSize` takes sp units. For example, 24px
		            			// at density 2.0 gives 12. The cast truncates, so 25px at density
		            			// 2.0 also gives 12.
		            			int fontSize = (int) (context.getResources().getDimension(R.dimen.special_tag_text_size) / context.getResources().getDisplayMetrics().density);
			            		specialTagText.setTextSize(fontSize);
		            			int textColor = context.getResources().getColor(R.color.special_tag_text);
			            		specialTagText.setTextColor(textColor);
			            		specialTagText.setTypeface(bodyTypeface);

			            		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	            				textParam.setMargins((int)(metrics.density * 5), 0, (int)(metrics.density * 5), 0);
	            				specialTagText.setLayoutParams(textParam);

	            				// A tag with an image file counts two toward the row limit and
	            				// loads its icon from the special-tag URL.
	            				if (specialTags.get(i).getFile() != null) {
	            					count = count + 2;
	            					added = true;

	            					Picasso.with(getContext()).load(specialTagsUrl+specialTags.get(i).getFile()).into(specialTagIcon);

		            				specialTagText.setText(specialTags.get(i).getName());
	            				} else if (specialTags.get(i).getTag().equals("stamp")) {
	            					// The stamp tag is shown when stamps are ACTIVE, or when they
	            					// are ABANDONED with an average above zero. In any other state
	            					// the tag is skipped.
	            					if (restaurant.getStamps().getState().equals("ACTIVE") || (restaurant.getStamps().getState().equals("ABANDONED") && restaurant.getStamps().getAverage() > 0)) {
	            						count = count + 2;
	            						added = true;

	            						specialTagIcon.setImageResource(R.drawable.stamp_icon);

		            					// The tag text is split on "@@". Parts 1 and 2 follow the
		            					// "has" and "needed" numbers, and part 0 is not used. A
		            					// text with fewer than three parts throws, and the outer
		            					// catch absorbs the exception.
		            					String[] components = specialTags.get(i).getHasStampsTag().split("@@");
		            					
		            					specialTagText.setText(restaurant.getStamps().getHas()+components[1]+restaurant.getStamps().getNeeded()+components[2]);
		            				} else {
		            					addIt = false;
		            				}
	            				}

	            				// Once anything has gone into the overflow row, later tags also go
	            				// there, so badges keep their order. Otherwise the limit is
	            				// checked after the tag's two points are added. For example, 6
	            				// options plus one tag gives 8, which stays in the first row, and
	            				// a second tag then gives 10 and goes to the overflow row.
	            				if (complyExtra && addIt) {
	            					holder.badgeRowExtra.addView(specialTagIcon);
	            					holder.badgeRowExtra.addView(specialTagText);
	            				} else if (count < 9 && addIt) {
	            					holder.badgeRow.addView(specialTagIcon);
	            					holder.badgeRow.addView(specialTagText);
	            				} else if (addIt) {
	            					if (!complyFirst) {
	            						complyFirst = true;
	            						param.setMargins(0, 0, 0, 0);
	            						specialTagIcon.setLayoutParams(param);
	            					}

	            					holder.badgeRowExtra.addView(specialTagIcon);
	            					holder.badgeRowExtra.addView(specialTagText);
	            					complyExtra = true;
	            				}
	            			}
	            		}

	            		// The first row and its divider are shown only if at least one badge was
	            		// counted. The overflow row is shown only if it received something.
	            		if (added) {
	            			holder.bottomDivider.setVisibility(View.VISIBLE);
	            			holder.badgeRow.setVisibility(View.VISIBLE);
	            		} else {
	            			holder.bottomDivider.setVisibility(View.GONE);
	            			holder.badgeRow.setVisibility(View.GONE);
	            		}

	            		if (complyExtra) {
	            			holder.badgeRowExtra.setVisibility(View.VISIBLE);
	            		} else {
	            			holder.badgeRowExtra.setVisibility(View.GONE);
	            		}
            		} else {
						holder.bottomDivider.setVisibility(View.GONE);
            			holder.badgeRow.setVisibility(View.GONE);
            			holder.badgeRowExtra.setVisibility(View.GONE);
            		}

					// Keeps the favorite views from taking focus, so the row itself can still be
					// focused and clicked in the list.
					holder.favoriteIcon.setFocusable(false);
					holder.favoriteButton.setFocusable(false);

					// The item's index in the full list is stored on the button so the click
					// handler reads the flag of the row it was bound for, since the view may be
					// reused.
					holder.favoriteButton.setTag(allRestaurants.indexOf(item));

					// A final copy of the holder, so the click handler can pass it to the
					// animation runnables.
					final ViewHolder h = holder;
					holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Checkbox is clicked
							int pos = (Integer)v.getTag();

							// The favorites list is indexed by full-list position and flipped after the
							// listener is told and the animation is posted.
							if (favorites.get(pos)) {
								// uncheck me.
								favoriteListener.onRestaurantChecked(restaurant, false);
								// The animation is posted to the handler instead of started
								// inline, so it runs after the click has been handled. The
								// restaurant and its flag are updated within this same click.
								new Handler().post(new UnfavoriteRunnable(h));
								
								restaurant.setFavorite(false);
								favorites.set(pos, false);
							} else {
								// check me!
								favoriteListener.onRestaurantChecked(restaurant, true);
								new Handler().post(new FavoriteRunnable(h));
								
								restaurant.setFavorite(true);
								favorites.set(pos, true);
							}
						}
					});

					// `indexOf` matches with `equals` and returns the first match. Duplicate
					// entries therefore share the flag of the first one. An entry missing from
					// `allRestaurants` gives -1, and the resulting exception ends binding through
					// the outer catch.
					if (favorites.get(allRestaurants.indexOf(item))) {
						int id = R.drawable.favorite_on;
						holder.favoriteIcon.setImageResource(id);
					} else {
						int id = R.drawable.favorite_off;
						holder.favoriteIcon.setImageResource(id);
					}

            		// An opened value of 2 shows an "opens at" time, taken from the part of
            		// `getNextHour()` after "T". For example, "…T13:45:00" gives "13:45". Values
            		// above 2 show the open label, and any other value hides the status.
            		if (restaurant.getOpened() == 2) {
            			String test = restaurant.getNextHour();
				    	String[] fixed = test.split("T");
				    	String[] time = fixed[1].split(":");
	            		holder.openingStatus.setText(opensAtLabel+" "+time[0]+":"+time[1]);
	            		holder.openingStatus.setTextColor(soonColor);
	            		holder.openingStatus.setBackgroundResource(R.color.opens_soon_background);
	            		holder.openingStatus.setVisibility(View.VISIBLE);
	            	} else if (restaurant.getOpened() > 2) {
						holder.openingStatus.setText(openLabel);
	            		holder.openingStatus.setTextColor(laterColor);
	            		holder.openingStatus.setBackgroundResource(R.color.opens_later_background);
	            		holder.openingStatus.setVisibility(View.VISIBLE);
	            	} else {
	            		holder.openingStatus.setVisibility(View.GONE);
	            	}

	            	// set score stuff
	            	if (restaurant.getValidReviewsCount() >= 1) {
	            		holder.noReviewsIcon.setVisibility(View.GONE);
	            		holder.noReviewsText.setVisibility(View.GONE);

	            		// `Locale.US` keeps a dot as the decimal mark, and the score is rounded to
	            		// one decimal. For example, 4.25 prints as "4.3" and 4 prints as "4.0".
	            		holder.scoreText.setText(String.format(Locale.US, "%.1f", restaurant.getGeneralScore()));

	            		holder.scoreText.setVisibility(View.VISIBLE);

	            		holder.scoreIcon.setImageResource(RatingIconProvider.getInstance().getIconForRating(restaurant.getGeneralScore()));
	            		holder.scoreIcon.setVisibility(View.VISIBLE);

	            		// Picks the plural form that matches the review count and puts the count
	            		// into it.
	            		String reviewCountText = context.getResources().getQuantityString(R.plurals.reviews_count,restaurant.getValidReviewsCount(),restaurant.getValidReviewsCount());
	            		holder.reviewCountText.setText(reviewCountText);
	            		holder.reviewCountText.setVisibility(View.VISIBLE);
	            	} else {
	            		holder.noReviewsIcon.setVisibility(View.VISIBLE);
	            		holder.noReviewsText.setVisibility(View.VISIBLE);

	            		holder.scoreIcon.setVisibility(View.GONE);
	            		holder.scoreText.setVisibility(View.GONE);
	            		holder.reviewCountText.setVisibility(View.GONE);
	            	}

	            	// set category
	            	if (showCategories) {
	            		ArrayList<Category> categories = restaurant.getCategoriesObject();

	            		if (categories.size() == 0) {
	            			holder.categoriesText.setVisibility(View.GONE);
	            		} else {
	            			if (categories.size() == 1) {
	            				holder.categoriesText.setText(categories.get(0).getName());
	            				holder.categoriesText.setContentDescription(context.getString(R.string.category_content_description, categories.get(0).getName()));
	            			} else if (categories.size() == 2){
	            				holder.categoriesText.setText(categories.get(0).getName()+separator+categories.get(1).getName());
	            			} else {
		            			holder.categoriesText.setText(categories.get(0).getName()+separator+categories.get(1).getName()+separator+categories.get(2).getName());
	            			}

	            			holder.categoriesText.setVisibility(View.VISIBLE);
	            		}
	            	} else {
	            		// Splits the comma-separated top categories and strips dots, showing at
	            		// most the first two. An empty string splits into one empty element, so
	            		// the text becomes blank instead of hidden. Only a string made entirely of
	            		// commas gives zero elements.
	            		String[] categories = restaurant.getTopCategories().split(",");

	            		if (categories.length == 0) {
	            			holder.categoriesText.setVisibility(View.GONE);
	            		} else {
	            			if (categories.length == 1) {
	            				holder.categoriesText.setText(categories[0].replace(".",""));
	            				holder.categoriesText.setContentDescription(context.getString(R.string.category_content_description, categories[0].replace(".","")));
	            			} else {
	            				holder.categoriesText.setText(categories[0].replace(".","")+separator+categories[1].replace(".", ""));
	            			}

	            			holder.categoriesText.setVisibility(View.VISIBLE);
	            		}
	            	}

	            	// set delivery info
	            	boolean show = false;

	            	if (restaurant.isDeliveryTimeEnabled()) {
	            		show = true;

	            		// Shortens a time range unless it contains "horas". For example, "Entre 30
	            		// y 45'" loses the quote, has "y" turned into "-", and loses its spaces
	            		// and "Entre", which gives "30-45" and then "30-45 min".
	            		if (!restaurant.getDeliveryTime().contains("horas")) {
		            		String deliveryTime = restaurant.getDeliveryTime().replace("'", "");
							deliveryTime = deliveryTime.replace("y", "-");
							deliveryTime = deliveryTime.replace(" ", "");
							deliveryTime = deliveryTime.replace("Entre", "");
			            	deliveryTime = deliveryTime+" min";
							holder.deliveryInfoText.setText(deliveryTime);
	            		} else {
			            	holder.deliveryInfoText.setText(restaurant.getDeliveryTime());
	            		}
	            	}

	            	if (restaurant.isShippingEnabled()) {
	            		if (restaurant.isRestaurantShippingAmountIsPerecentage()) {
	            			// Shipping is appended after a separator. A percentage prints the
	            			// amount followed by "%", for example 2.5 becomes "2.5% " plus the
	            			// label. A fixed amount gets the currency in front, for example "$"
	            			// and 3.0 give "$3 " plus the label.
	            			holder.deliveryInfoText.setText(holder.deliveryInfoText.getText() + separator + decimalFormat.format(restaurant.getShippingAmount()) + "% " + currencyLabel);
	            		} else {
	            			holder.deliveryInfoText.setText(holder.deliveryInfoText.getText() + separator + currency + decimalFormat.format(restaurant.getShippingAmount()) + " " + currencyLabel);
	            		}
	            	}

	            	if (restaurant.isMinDeliveryEnabled()) {
	            		// The minimum order is appended in the same way as a fixed shipping
	            		// amount, with the currency before it and its own label after it.
	            		holder.deliveryInfoText.setText(holder.deliveryInfoText.getText() + separator + currency + decimalFormat.format(restaurant.getMinDeliveryAmount()) + " " + minDeliveryLabel);
	            	}

	            	// Whether the delivery line is visible depends only on the delivery-time
	            	// setting, even when shipping or the minimum order added text.
	            	if (show) {
	            		holder.deliveryInfoText.setVisibility(View.VISIBLE);
	            	} else {
	            		holder.deliveryInfoText.setVisibility(View.GONE);
	            	}

	    			// set discount
					if (restaurant.isDiscountEnabled()) {
						bindDiscount(restaurant, holder);

					} else {
						holder.discountBackground.setVisibility(View.GONE);
						holder.discountSign.setVisibility(View.GONE);
						holder.discountSuffix.setVisibility(View.GONE);
						holder.discountValue.setVisibility(View.GONE);
					}
            	}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

		return view;
	}
	
	/**
	 * Places the discount number and its suffix with margins that depend on the digit count. For
	 * example, 5 prints as "5" and uses the single-digit margins, while 15 (or "-5") uses the
	 * multi-digit ones. All four discount views are then made visible.
	 */
	private void bindDiscount(Restaurant restaurant, ViewHolder holder){
		String discountText = String.valueOf(restaurant.getDiscount());
		holder.discountValue.setText(discountText);

        RelativeLayout.LayoutParams discountParams = (RelativeLayout.LayoutParams)holder.discountValue.getLayoutParams();
        RelativeLayout.LayoutParams suffixParams = (RelativeLayout.LayoutParams)holder.discountSuffix.getLayoutParams();
		if (discountText.length() == 1) {
			discountParams.setMargins(singleDigitDiscountLeft, singleDigitDiscountTop, 0, 0);
			suffixParams.setMargins(singleDigitBadgeLeft, 0, 0, 0);
		} else {
			discountParams.setMargins(multiDigitDiscountLeft, multiDigitDiscountTop, 0, 0);
			suffixParams.setMargins(multiDigitBadgeLeft, 0, 0, 0);
		}

		holder.discountValue.setLayoutParams(discountParams);
		holder.discountSuffix.setLayoutParams(suffixParams);

		holder.discountBackground.setVisibility(View.VISIBLE);
		holder.discountSign.setVisibility(View.VISIBLE);
		holder.discountSuffix.setVisibility(View.VISIBLE);
		holder.discountValue.setVisibility(View.VISIBLE);
	}

	/**
	 * Caches a row's child views so a recycled row skips the `findViewById` lookups. It is stored
	 * as the row view's tag.
	 */
	static class ViewHolder {
		RelativeLayout container;
		ImageView logo;
		View discountBackground;
		TextView discountSign, discountSuffix, discountValue;
		TextView nameText;
    	TextView openingStatus;
    	ImageView noReviewsIcon;
    	TextView noReviewsText;
    	TextView scoreText;
    	ImageView scoreIcon;
    	TextView reviewCountText;
    	TextView categoriesText;
    	TextView deliveryInfoText;
    	ImageView favoriteIcon;
    	View favoriteButton;
		TextView newBadge;
	    View topBanner;
        RelativeLayout deliveryBanner;
        TextView bannerCountText;
        TextView bannerText;

        View bottomDivider;
        LinearLayout badgeRow;
        LinearLayout badgeRowExtra;
    }

	/**
	 * Creates the filter on first use and returns that same instance afterwards.
	 */
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new RestaurantFilter();
		}
		return filter;
	}

	private class RestaurantFilter extends Filter
	{
	    @Override
	    protected FilterResults performFiltering(CharSequence constraint)
	    {
	        FilterResults results = new FilterResults();
	        // Matching is a case-insensitive substring test on the trimmed, upper-cased name in
	        // the default locale. The constraint itself is not trimmed. For example, "piz" matches
	        // "Pizza Roma". A null or empty constraint brings back the full list, including
	        // entries that have no restaurant.
	        if (constraint != null && constraint.length() != 0) {
	            List<RestaurantListItem> filterList = new ArrayList<RestaurantListItem>();
	            // Only entries that have a restaurant can match, so banner entries without one
	            // drop out of any filtered result.
	            for (RestaurantListItem R: allRestaurants)
	            {
	            	if (R.getRestaurant() != null && R.getRestaurant().getName().toUpperCase(Locale.getDefault()).trim().contains(constraint.toString().toUpperCase(Locale.getDefault())))
		                filterList.add(R);
	            }
	            results.values = filterList;
	            results.count = filterList.size();
	        }
	        else {
	            results.values = allRestaurants;
	            results.count = allRestaurants.size();
	        }
	        return results;
	    }
	    @SuppressWarnings("unchecked")
		@Override
	    protected void publishResults(CharSequence constraint, FilterResults results)
	    {
	        // Swaps the shown list for the result and redraws. `allRestaurants` and the favorite
	        // flags keep their full-list order, so `indexOf` still finds the right flag.
	        restaurants = (List<RestaurantListItem>) results.values;
	        notifyDataSetChanged();
	    }
	}

	/**
	 * Takes effect at the next bind of a not-delivering banner, where it removes the 10dp top
	 * margin.
	 */
	public void setCompact(boolean value){
		compact = value;
	}

	/**
	 * When set to false, selected entries show the closed banner at the next bind instead of the
	 * delivery note.
	 */
	public void setShowDelivery(boolean value){
		showDelivery = value;
	}

	/**
	 * Each instance loads a fresh favorite animation into the shared field. That animation
	 * switches the icon to "on" as it starts and calls `notifyDataSetChanged` when it ends, so
	 * every visible row is bound again from the flags.
	 */
	public class FavoriteRunnable implements Runnable {
		private RestaurantAdapter.ViewHolder holder;

		public FavoriteRunnable(ViewHolder holder) {
			this.holder = holder;
			favoriteAnimation = AnimationUtils.loadAnimation(context, R.anim.favorite);
			Animation.AnimationListener listener = new Animation.AnimationListener() {
		        public void onAnimationStart(Animation anim) { 					    		
		    		int id = R.drawable.favorite_on;
		    		holder.favoriteIcon.setImageResource(id);
		        }
		        public void onAnimationRepeat(Animation anim) { }
		        public void onAnimationEnd(Animation anim) { 
		        	notifyDataSetChanged();
		        }
		    };
		    favoriteAnimation.setAnimationListener(listener);
		}
		@Override
		public void run() {
			// Runs on the handler it was posted to, after the click that created it has finished.
			holder.favoriteIcon.startAnimation(favoriteAnimation);
		}
	}

	/**
	 * This is the mirror of `FavoriteRunnable`: it loads the unfavorite animation, switches the
	 * icon to "off" at the start, and notifies the adapter at the end.
	 */
	public class UnfavoriteRunnable implements Runnable {
		private RestaurantAdapter.ViewHolder holder;

		public UnfavoriteRunnable(ViewHolder holder) {
			this.holder = holder;
			unfavoriteAnimation = AnimationUtils.loadAnimation(context, R.anim.unfavorite);
			Animation.AnimationListener listener = new Animation.AnimationListener() {
		        public void onAnimationStart(Animation anim) { 					    		
		    		int id = R.drawable.favorite_off;
		    		holder.favoriteIcon.setImageResource(id);
		        }
		        public void onAnimationRepeat(Animation anim) { }
		        public void onAnimationEnd(Animation anim) { 
		        	notifyDataSetChanged();
		        }
		    };
		    unfavoriteAnimation.setAnimationListener(listener);					    		
		}
		@Override
		public void run() {
			// Starts the animation on the holder captured at click time. If that row has been
			// recycled since, the animation is shown on whichever entry the row now displays.
			holder.favoriteIcon.startAnimation(unfavoriteAnimation);
		}
	}
}
